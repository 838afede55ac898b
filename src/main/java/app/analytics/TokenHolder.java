/*
 * Holds a token: the setter takes a non-null string, and the getter may return null.
 */
package app.analytics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface TokenHolder {

    void setToken(@NonNull String token);

    @Nullable
    String getToken();
}
