/*
 * Receives an error report: a non-null tag and an optional Throwable.
 */
package app.analytics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface ErrorCallback {

    void onError(@NonNull String tag, @Nullable Throwable throwable);
}
