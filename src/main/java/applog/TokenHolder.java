package applog;

import annotation.NonNull;
import annotation.Nullable;

/**
 * getToken may return null; setToken expects a non-null token.
 */
public interface TokenHolder {

    @Nullable
    String getToken();

    void setToken(@NonNull String token);

}
