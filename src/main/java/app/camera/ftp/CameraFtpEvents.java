/*
 * String identifiers for camera FTP events and FTP server operations. Code that matches on them
 * sees the string values, not the field names.
 */
package app.camera.ftp;

import org.jetbrains.annotations.NotNull;

public final class CameraFtpEvents {

    /**
     * The first five values name FTP session steps: connect, login, image get, image delete and
     * disconnect.
     */
    @NotNull
    public static final String FTP_CONNECT = "CAMERA_FTP_ON_CONNECT";
    @NotNull
    public static final String FTP_LOGIN = "CAMERA_FTP_ON_LOGIN";
    @NotNull
    public static final String FTP_GET_IMAGE = "CAMERA_FTP_ON_GET_IMAGE";
    @NotNull
    public static final String FTP_DELETE_IMAGE = "CAMERA_FTP_ON_DELETE_IMAGE";
    @NotNull
    public static final String FTP_DISCONNECT = "CAMERA_FTP_ON_DISCONNECT";

    /**
     * The last three values name operations: starting the server, stopping it, and checking
     * whether its IP must change.
     */
    @NotNull
    public static final String OPT_FTP_START_SERVER = "CAMERA_OPT_FTP_START_SERVER";
    @NotNull
    public static final String OPT_FTP_STOP_SERVER = "CAMERA_OPT_FTP_STOP_SERVER";
    @NotNull
    public static final String OPT_FTP_NEED_CHANGE_SERVER_IP = "CAMERA_OPT_FTP_IS_NEED_CHANGE_SERVER_IP";

}
