/*
 * String keys for camera events and operations, plus four integer result codes. Each string key
 * holds the same text as its constant name, except CODE_KEY, so a key seen as text can be matched
 * back to its constant by name. The RESULT_ codes are mixed in among the string keys but form
 * their own set of four distinct ints.
 */
package app.camera;

import org.jetbrains.annotations.NotNull;

/**
 * Only constants live here; the class keeps no instance fields.
 */
public final class CameraEventKeys {

    @NotNull
    public static final String CAMERA_SENDER_CONNECT = "CAMERA_SENDER_CONNECT";
    @NotNull
    public static final String CAMERA_SDCARD_IMAGES = "CAMERA_SDCARD_IMAGES";
    @NotNull
    public static final String CAMERA_SDCARD_VIDEOS = "CAMERA_SDCARD_VIDEOS";
    @NotNull
    public static final String CAMERA_IMAGE_OBJECT_INFO = "CAMERA_IMAGE_OBJECT_INFO";
    @NotNull
    public static final String CAMERA_IMAGE_CONTENT_CHANGE = "CAMERA_IMAGE_CONTENT_CHANGE";
    /**
     * The value keeps the mixed-case spelling Canon exactly as in the constant name, so any text
     * comparison must match that case.
     */
    @NotNull
    public static final String CAMERA_Canon_ALL_RATING = "CAMERA_Canon_ALL_RATING";
    @NotNull
    public static final String CAMERA_SENDER_SDCARD_EMPTY = "CAMERA_SENDER_SDCARD_EMPTY";
    @NotNull
    public static final String CAMERA_NOT_SUPPORT_IMAGE_IMPORT_FORMAT = "CAMERA_NOT_SUPPORT_IMAGE_IMPORT_FORMAT";
    @NotNull
    public static final String CAMERA_NOT_SUPPORT_VIDEO_IMPORT_FORMAT = "CAMERA_NOT_SUPPORT_VIDEO_IMPORT_FORMAT";
    @NotNull
    public static final String CAMERA_SENDER_SDCARD_NOT_MATCH = "CAMERA_SENDER_SDCARD_NOT_MATCH";
    /**
     * Unlike most keys here, this one and the video key below have no CAMERA_ prefix, so filtering
     * keys by a CAMERA_ prefix would miss them.
     */
    @NotNull
    public static final String NOT_SUPPORT_IMAGE_IMPORT_SIZE_LIMIT = "NOT_SUPPORT_IMAGE_IMPORT_SIZE_LIMIT";
    @NotNull
    public static final String NOT_SUPPORT_VIDEO_IMPORT_SIZE_LIMIT = "NOT_SUPPORT_VIDEO_IMPORT_SIZE_LIMIT";
    @NotNull
    public static final String CAMERA_SENDER_SDCARD_LIST = "CAMERA_SENDER_SDCARD_LIST";
    @NotNull
    public static final String CAMERA_SENDER_SDCARD_VIDEO_LIST = "CAMERA_SENDER_SDCARD_VIDEO_LIST";
    @NotNull
    public static final String CAMERA_PROPERTY_INFO_DATA = "CAMERA_PROPERTY_INFO_DATA";
    @NotNull
    public static final String CAMERA_FULL_PROPERTY_INFO_DATA = "CAMERA_FULL_PROPERTY_INFO_DATA";
    @NotNull
    public static final String CAMERA_SONY_SENDER_CONNECT_MODE = "CAMERA_SONY_SENDER_CONNECT_MODE";
    @NotNull
    public static final String CAMERA_OPT_SEND_CAMERA_PROPERTY = "CAMERA_OPT_SEND_CAMERA_PROPERTY";
    @NotNull
    public static final String CAMERA_OPT_SET_SUPPORT_SONY_PTP_MTP = "CAMERA_OPT_SET_SUPPORT_SONY_PTP_MTP";
    @NotNull
    public static final String CAMERA_ON_DATA_RECEIVED_WITHOUT_CARD = "CAMERA_ON_DATA_RECEIVED_WITHOUT_CARD";
    @NotNull
    public static final String CAMERA_OPT_GET_STORAGE_IMAGE_INFO = "CAMERA_OPT_GET_STORAGE_IMAGE_INFO";
    @NotNull
    public static final String CAMERA_OPT_SYNC_GET_STORAGE_IMAGE_HANDLES = "CAMERA_OPT_SYNC_GET_STORAGE_IMAGE_HANDLES";
    @NotNull
    public static final String CAMERA_OPT_GET_STORAGE_VIDEO_INFO = "CAMERA_OPT_GET_STORAGE_VIDEO_INFO";
    @NotNull
    public static final String CAMERA_OPT_CONNECT_CAMERA = "CAMERA_OPT_CONNECT_CAMERA";
    @NotNull
    public static final String CAMERA_OPT_SHUT_DOWN = "CAMERA_OPT_SHUT_DOWN";
    @NotNull
    public static final String CAMERA_OPT_GET_THUMB = "CAMERA_OPT_GET_THUMB";
    @NotNull
    public static final String CAMERA_OPT_GET_THUMB_WITH_RATING = "CAMERA_OPT_GET_THUMB_WITH_RATING";
    @NotNull
    public static final String CAMERA_OPT_GET_THUMB_WITH_INFO = "CAMERA_OPT_GET_THUMB_WITH_INFO";
    @NotNull
    public static final String CAMERA_OPT_GET_ORIGIN_IMAGE = "CAMERA_OPT_GET_ORIGIN_IMAGE";
    @NotNull
    public static final String CAMERA_OPT_GET_ORIGIN_VIDEO = "CAMERA_OPT_GET_ORIGIN_VIDEO";
    @NotNull
    public static final String CAMERA_OPT_CREATE_LOG_DIR = "CAMERA_OPT_CREATE_LOG_DIR";
    /**
     * Has no CAMERA_ prefix either, so matching by prefix would skip it.
     */
    @NotNull
    public static final String CHANGE_IMAGE_STORE_DIR = "CHANGE_IMAGE_STORE_DIR";
    @NotNull
    public static final String CAMERA_OPT_SCAN_IMAGE = "CAMERA_OPT_SCAN_IMAGE";
    @NotNull
    public static final String CAMERA_OPT_SCAN_VIDEO = "CAMERA_OPT_SCAN_VIDEO";
    @NotNull
    public static final String CAMERA_OPT_GET_IMAGE_OBJECT_INFO = "CAMERA_OPT_GET_IMAGE_OBJECT_INFO";
    @NotNull
    public static final String CAMERA_OPT_GET_VIDEO_OBJECT_INFO = "CAMERA_OPT_GET_VIDEO_OBJECT_INFO";
    @NotNull
    public static final String CAMERA_OPT_GET_IMAGE_RATING_INFO = "CAMERA_OPT_GET_IMAGE_RATING_INFO";
    /**
     * Reverses the usual order, GET_OPT_ instead of CAMERA_OPT_GET_, so the text must be copied
     * exactly rather than rebuilt from the naming pattern.
     */
    @NotNull
    public static final String GET_OPT_IMAGE_LIST_RATING_INFO = "GET_OPT_IMAGE_LIST_RATING_INFO";
    @NotNull
    public static final String CAMERA_OPT_CLEAR_PENDING_TASKS = "CAMERA_OPT_CLEAR_PENDING_TASKS";
    @NotNull
    public static final String CAMERA_STATUS = "CAMERA_STATUS";
    @NotNull
    public static final String CAMERA_OPT_GET_IMAGE_OBJECT_INFO_CHECK_MATCH = "CAMERA_OPT_GET_IMAGE_OBJECT_INFO_CHECK_MATCH";
    @NotNull
    public static final String CAMERA_CONNECT_ERROR = "CAMERA_CONNECT_ERROR";
    @NotNull
    public static final String CAMERA_OPT_REJECT_THUMB_IMAGE = "CAMERA_OPT_REJECT_THUMB_IMAGE";
    /**
     * Separate from CAMERA_CONNECT_ERROR above; the two texts differ, so a handler for one does
     * not catch the other.
     */
    @NotNull
    public static final String CAMERA_ERROR = "CAMERA_ERROR";
    @NotNull
    public static final String CAMERA_OPT_SET_IMAGE_STORE_SDCARD_ID = "CAMERA_OPT_SET_IMAGE_STORE_SDCARD_ID";
    @NotNull
    public static final String CAMERA_ON_OBJECT_ADD = "CAMERA_ON_OBJECT_ADD";
    @NotNull
    public static final String CAMERA_IMAGE_QUALITY_INFO = "CAMERA_IMAGE_QUALITY_INFO";
    @NotNull
    public static final String CAMERA_IMAGE_DATA_THUMB = "CAMERA_IMAGE_DATA_THUMB";
    @NotNull
    public static final String CAMERA_OPT_GET_ALL_RATING_INFO = "CAMERA_OPT_GET_ALL_RATING_INFO";
    @NotNull
    public static final String CAMERA_VIDEO_DATA_THUMB = "CAMERA_VIDEO_DATA_THUMB";
    @NotNull
    public static final String CAMERA_OPT_FTP_UPLOAD_SERVER_CONNECTED = "CAMERA_OPT_FTP_UPLOAD_SERVER_CONNECTED";
    @NotNull
    public static final String CAMERA_IMAGE_DATA_ORIGIN = "CAMERA_IMAGE_DATA_ORIGIN";
    /**
     * The only key whose text is lower case and differs from its constant name, so it cannot be
     * matched by name like the others.
     */
    @NotNull
    public static final String CODE_KEY = "code";
    @NotNull
    public static final String CAMERA_VIDEO_DATA_ORIGIN = "CAMERA_VIDEO_DATA_ORIGIN";
    /**
     * Success is 0 and every failure code is negative, so the check code < 0 separates failure
     * from success; the four values 0, -1, -2 and -3 are distinct.
     */
    public static final int RESULT_OK = 0;
    @NotNull
    public static final String CAMERA_VIDEO_START = "CAMERA_VIDEO_START";
    /**
     * A general failure, kept apart from cancellation (-2) and timeout (-3) so a receiver can tell
     * the three cases apart.
     */
    public static final int RESULT_FAILED = -1;
    @NotNull
    public static final String CAMERA_VIDEO_END = "CAMERA_VIDEO_END";
    public static final int RESULT_CANCELLED = -2;
    @NotNull
    public static final String CAMERA_VIDEO_PROGRESS = "CAMERA_VIDEO_PROGRESS";
    /**
     * The lowest code here, so any new code needs a value outside 0 to -3.
     */
    public static final int RESULT_TIMEOUT = -3;
    @NotNull
    public static final String CAMERA_IMAGE_DATA_ORIGIN_THUMB = "CAMERA_IMAGE_DATA_ORIGIN_THUMB";
    @NotNull
    public static final String CAMERA_VIDEO_DATA_ORIGIN_THUMB = "CAMERA_VIDEO_DATA_ORIGIN_THUMB";
}
