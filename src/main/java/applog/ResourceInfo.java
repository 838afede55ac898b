/*
 * Describes a resource by its title, its path and a JSON payload.
 */
package applog;

import org.json.JSONObject;

public interface ResourceInfo {
    /**
     * 资源标题。
     */
    String title();

    /**
     * 资源路径。
     */
    String path();

    JSONObject getJsonData();
}
