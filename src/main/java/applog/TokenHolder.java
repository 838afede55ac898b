/*
 * Holds one token: the getter may return null, and the setter requires a non-null value.
 */
package applog;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface TokenHolder {

    @Nullable
    String getToken();

    void setToken(@NonNull String token);

}
