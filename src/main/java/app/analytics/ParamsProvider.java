/*
 * Supplies a string-to-string parameter map; it is registered through setParamsProvider.
 */
package app.analytics;

import java.util.Map;

public interface ParamsProvider {
    Map<String, String> getParams();
}
