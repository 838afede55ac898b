/*
 * Shared tuning values and lookup tables for camera transfer, thumbnails and settings keys. Every
 * member is static and final, and the two getters hand out the same arrays that the fields hold.
 */
package app.camera;

import com.ixribex.cameraptp.ptp.PtpCameraControl;

import org.jetbrains.annotations.NotNull;

public final class CameraConstants {
    /**
     * 1_073_741_824 is 2 to the 30th, which is exactly 1024 times CHUNK_SIZE.
     */
    public static final int MAX_TRANSFER_SIZE = 1_073_741_824;
    public static final int COMMAND_TIMEOUT_MS = 12000;
    public static final int CHUNK_SIZE = 1_048_576;
    public static final long THUMB_TIMEOUT_MS = 8000L;
    public static final int BATCH_SIZE = 200;
    public static final int PREVIEW_HEIGHT = 1080;
    /**
     * Side length, in pixels, of the thumbnails the native codec writes for ImageResizer.
     */
    public static final int THUMB_SIZE = 200;

    @NotNull
    public static final String CAMERA_CONTROL_TAG = "CameraControl";

    @NotNull
    public static final PtpCameraControl.CameraImageFormat[] SUPPORTED_IMAGE_FORMATS = new PtpCameraControl.CameraImageFormat[]{
            PtpCameraControl.CameraImageFormat.jpgImage,
            PtpCameraControl.CameraImageFormat.rawImage,
            PtpCameraControl.CameraImageFormat.hifImage
    };

    @NotNull
    public static final String[] RAW_FILE_EXTENSIONS = new String[]{"RAW", "NEF", "DNG", "3FR"};

    @NotNull
    public static final String PTP_MODE_KEY = "PTPMode";

    @NotNull
    public static final String HEIF_FETCH_THUMB_KEY = "HEIF_PTP_FETCH_THUMB";

    /**
     * Returns the stored array itself, not a copy, so writing to an element changes it for every
     * other reader, and getRawFileExtensions below works the same way.
     */
    public static final PtpCameraControl.CameraImageFormat[] getSupportedImageFormats() {
        return SUPPORTED_IMAGE_FORMATS;
    }

    public static final String[] getRawFileExtensions() {
        return RAW_FILE_EXTENSIONS;
    }
}
