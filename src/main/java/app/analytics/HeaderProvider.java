/*
 * Builds a header map from a HeaderParams; returning null is allowed.
 */
package app.analytics;

import java.util.HashMap;

import t.FieldFilter;
import t.Nullable;

public interface HeaderProvider {

    @Nullable
    HashMap<String, String> provideHeaders(@FieldFilter HeaderParams header);
}
