package app.analytics;

import t.FieldFilter;
import t.Nullable;

public interface TokenHolder {

    void setToken(@FieldFilter String token);

    /**
     * May return null; callers must check before using the token.
     */
    @Nullable
    String getToken();
}
