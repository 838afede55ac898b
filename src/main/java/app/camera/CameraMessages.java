/*
 * Holds the names and numbers that camera messages are keyed by: four integer status codes, one
 * key string and a set of string message names, with no methods or state. Each field is a static
 * final compile-time constant, so the compiler copies its value into every class that uses it, and
 * changing a value means rebuilding those classes too. No two string values are equal, so a
 * received string maps back to at most one constant.
 */
package app.camera;

import org.jetbrains.annotations.NotNull;

/**
 * Only static constants live here; nothing reads or writes instance state.
 */
public final class CameraMessages {

    /**
     * Success is zero and every other outcome is negative, so a sign test separates success from
     * failure; the four values are distinct, so each can be its own switch case.
     */
    public static final int STATUS_OK = 0;
    public static final int STATUS_FAILED = -1;
    public static final int STATUS_CANCELLED = -2;
    public static final int STATUS_UNKNOWN = -3;

    /**
     * A key string rather than a message name: lower case, with no CAMERA_ prefix.
     */
    public static final @NotNull String CODE_KEY = "code";

    public static final @NotNull String ERROR = "CAMERA_ERROR";
    public static final @NotNull String OPT_CONNECT_CAMERA  = "CAMERA_OPT_CONNECT_CAMERA";
    public static final @NotNull String CONNECT_ERROR = "CAMERA_CONNECT_ERROR";
    public static final @NotNull String STATUS = "CAMERA_STATUS";

    public static final @NotNull String SDCARD_IMAGES = "CAMERA_SDCARD_IMAGES";
    public static final @NotNull String SDCARD_VIDEOS = "CAMERA_SDCARD_VIDEOS";

    public static final @NotNull String IMAGE_CONTENT_CHANGE = "CAMERA_IMAGE_CONTENT_CHANGE";

    public static final @NotNull String IMAGE_DATA_THUMB = "CAMERA_IMAGE_DATA_THUMB";
    public static final @NotNull String VIDEO_DATA_THUMB = "CAMERA_VIDEO_DATA_THUMB";
    public static final @NotNull String IMAGE_DATA_ORIGIN = "CAMERA_IMAGE_DATA_ORIGIN";
    public static final @NotNull String VIDEO_DATA_ORIGIN = "CAMERA_VIDEO_DATA_ORIGIN";

    public static final @NotNull String IMAGE_DATA_ORIGIN_THUMB = "CAMERA_IMAGE_DATA_ORIGIN_THUMB";
    public static final @NotNull String VIDEO_DATA_ORIGIN_THUMB = "CAMERA_VIDEO_DATA_ORIGIN_THUMB";

    public static final @NotNull String ON_DATA_RECEIVED_WITHOUT_CARD = "CAMERA_ON_DATA_RECEIVED_WITHOUT_CARD";
    /**
     * The value includes SENDER_ although the constant name does not, so matching by text, or
     * searching logs, has to use the value.
     */
    public static final @NotNull String SDCARD_VIDEO_LIST = "CAMERA_SENDER_SDCARD_VIDEO_LIST";
    public static final @NotNull String PROPERTY_INFO_DATA = "CAMERA_PROPERTY_INFO_DATA";
    public static final @NotNull String ON_OBJECT_ADD = "CAMERA_ON_OBJECT_ADD";
    /**
     * The value mixes case, so a case-sensitive string comparison needs it exactly as written.
     */
    public static final @NotNull String CANON_ALL_RATING = "CAMERA_Canon_ALL_RATING";
    public static final @NotNull String SENDER_CONNECT = "CAMERA_SENDER_CONNECT";
    public static final @NotNull String IMAGE_OBJECT_INFO = "CAMERA_IMAGE_OBJECT_INFO";
    public static final @NotNull String VIDEO_START = "CAMERA_VIDEO_START";
    public static final @NotNull String VIDEO_PROGRESS = "CAMERA_VIDEO_PROGRESS";
    public static final @NotNull String VIDEO_END = "CAMERA_VIDEO_END";
    public static final @NotNull String OPT_SEND_CAMERA_PROPERTY = "CAMERA_OPT_SEND_CAMERA_PROPERTY";
    public static final @NotNull String IMAGE_QUALITY_INFO = "CAMERA_IMAGE_QUALITY_INFO";
    public static final @NotNull String SONY_SENDER_CONNECT_MODE = "CAMERA_SONY_SENDER_CONNECT_MODE";
    public static final @NotNull String OPT_SET_SUPPORT_SONY_PTP_MTP = "CAMERA_OPT_SET_SUPPORT_SONY_PTP_MTP";
    public static final @NotNull String SENDER_SDCARD_EMPTY = "CAMERA_SENDER_SDCARD_EMPTY";
    public static final @NotNull String SENDER_SDCARD_NOT_MATCH = "CAMERA_SENDER_SDCARD_NOT_MATCH";
    public static final @NotNull String NOT_SUPPORT_IMAGE_IMPORT_FORMAT = "CAMERA_NOT_SUPPORT_IMAGE_IMPORT_FORMAT";
    public static final @NotNull String NOT_SUPPORT_VIDEO_IMPORT_FORMAT = "CAMERA_NOT_SUPPORT_VIDEO_IMPORT_FORMAT";
    /**
     * Unlike most values, this one and the next lack the CAMERA_ prefix, so a test on that prefix
     * does not match them; the same holds for CHANGE_IMAGE_STORE_DIR and
     * GET_OPT_IMAGE_LIST_RATING_INFO.
     */
    public static final @NotNull String NOT_SUPPORT_IMAGE_IMPORT_SIZE_LIMIT = "NOT_SUPPORT_IMAGE_IMPORT_SIZE_LIMIT";
    public static final @NotNull String NOT_SUPPORT_VIDEO_IMPORT_SIZE_LIMIT = "NOT_SUPPORT_VIDEO_IMPORT_SIZE_LIMIT";
    public static final @NotNull String SENDER_SDCARD_LIST = "CAMERA_SENDER_SDCARD_LIST";

    public static final @NotNull String OPT_REJECT_THUMB_IMAGE = "CAMERA_OPT_REJECT_THUMB_IMAGE";
    public static final @NotNull String OPT_SET_IMAGE_STORE_SDCARD_ID = "CAMERA_OPT_SET_IMAGE_STORE_SDCARD_ID";
    public static final @NotNull String OPT_GET_STORAGE_IMAGE_INFO = "CAMERA_OPT_GET_STORAGE_IMAGE_INFO";
    public static final @NotNull String OPT_SYNC_GET_STORAGE_IMAGE_HANDLES = "CAMERA_OPT_SYNC_GET_STORAGE_IMAGE_HANDLES";
    public static final @NotNull String OPT_GET_STORAGE_VIDEO_INFO = "CAMERA_OPT_GET_STORAGE_VIDEO_INFO";
    public static final @NotNull String OPT_SHUT_DOWN = "CAMERA_OPT_SHUT_DOWN";

    public static final @NotNull String OPT_GET_THUMB = "CAMERA_OPT_GET_THUMB";
    public static final @NotNull String OPT_GET_THUMB_WITH_RATING = "CAMERA_OPT_GET_THUMB_WITH_RATING";
    public static final @NotNull String OPT_GET_THUMB_WITH_INFO = "CAMERA_OPT_GET_THUMB_WITH_INFO";

    public static final @NotNull String OPT_GET_ALL_RATING_INFO = "CAMERA_OPT_GET_ALL_RATING_INFO";
    public static final @NotNull String OPT_GET_ORIGIN_IMAGE = "CAMERA_OPT_GET_ORIGIN_IMAGE";
    public static final @NotNull String OPT_GET_ORIGIN_VIDEO = "CAMERA_OPT_GET_ORIGIN_VIDEO";
    public static final @NotNull String OPT_CREATE_LOG_DIR = "CAMERA_OPT_CREATE_LOG_DIR";
    public static final @NotNull String CHANGE_IMAGE_STORE_DIR = "CHANGE_IMAGE_STORE_DIR";
    public static final @NotNull String OPT_SCAN_IMAGE = "CAMERA_OPT_SCAN_IMAGE";
    public static final @NotNull String OPT_SCAN_VIDEO= "CAMERA_OPT_SCAN_VIDEO";
    public static final @NotNull String OPT_GET_IMAGE_OBJECT_INFO = "CAMERA_OPT_GET_IMAGE_OBJECT_INFO";
    public static final @NotNull String OPT_GET_VIDEO_OBJECT_INFO = "CAMERA_OPT_GET_VIDEO_OBJECT_INFO";
    public static final @NotNull String OPT_GET_IMAGE_RATING_INFO = "CAMERA_OPT_GET_IMAGE_RATING_INFO";
    /**
     * Here GET comes before OPT in both name and value, the reverse of the OPT_GET_ pattern around
     * it, so a search for OPT_GET_ does not find it.
     */
    public static final @NotNull String GET_OPT_IMAGE_LIST_RATING_INFO = "GET_OPT_IMAGE_LIST_RATING_INFO";
    public static final @NotNull String OPT_CLEAR_PENDING_TASKS = "CAMERA_OPT_CLEAR_PENDING_TASKS";
    public static final @NotNull String OPT_GET_IMAGE_OBJECT_INFO_CHECK_MATCH = "CAMERA_OPT_GET_IMAGE_OBJECT_INFO_CHECK_MATCH";

}
