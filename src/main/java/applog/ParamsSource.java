/*
 * Supplies a string-to-string map, set with AppLog.setParamsSource and read back with
 * getParamsSource.
 */
package applog;

import java.util.Map;

public interface ParamsSource {
    Map<String, String> getParams();
}
