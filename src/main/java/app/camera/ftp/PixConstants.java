package app.camera.ftp;

import org.jetbrains.annotations.NotNull;

/**
 * Shared fixed values for the camera FTP code; callers depend on these exact values.
 */
public final class PixConstants {
    @NotNull
    public static final String defaultPassword = "123456";
    @NotNull
    public static final String pixChannel = "pix";
    public static final int numericCode = 12345;
}
