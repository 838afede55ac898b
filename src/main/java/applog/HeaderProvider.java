/*
 * Supplies extra header pairs for a RequestContext, or null; installed with
 * AppLog.setHeaderProvider.
 */
package applog;

import java.util.HashMap;

import annotation.NonNull;
import annotation.Nullable;

public interface HeaderProvider {
    @Nullable
    HashMap<String, String> provideHeaders(@NonNull RequestContext requestContext);
}
