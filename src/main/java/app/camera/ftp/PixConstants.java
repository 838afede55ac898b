/*
 * Holds the FTP user name, password and port as compile-time constants.
 */
package app.camera.ftp;

import org.jetbrains.annotations.NotNull;

public final class PixConstants {
    @NotNull
    public static final String FTP_PASSWORD = "123456";
    @NotNull
    public static final String FTP_USER_NAME = "pix";
    /**
     * A static final int set from a literal is inlined into callers at compile time.
     */
    public static final int FTP_PORT = 12345;
}
