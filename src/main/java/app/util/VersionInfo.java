/*
 * Holds the fixed version string and returns it on request.
 */
package app.util;

public class VersionInfo {
    public static final String VERSION_NAME = "1.1.5.304";
    public static String getVersion() { return VERSION_NAME; }
}
