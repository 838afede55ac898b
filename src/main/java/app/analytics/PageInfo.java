/*
 * Describes a page by its title, its path and a JSON data object.
 */
package app.analytics;

import org.json.JSONObject;

public interface PageInfo {

    String title();

    String path();

    JSONObject getData();
}
