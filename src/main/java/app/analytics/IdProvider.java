/*
 * Supplies an app id and an app name, either of which may be null.
 */
package app.analytics;

import androidx.annotation.Nullable;

public interface IdProvider {

    @Nullable
    String getAppId();

    @Nullable
    String getAppName();
}
