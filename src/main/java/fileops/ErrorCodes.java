/*
 * Maps exceptions to fixed numeric error codes, and codes to short text messages, through the
 * shared ErrorCodes.instance. toErrorCode tests exception types in a fixed order, so a type
 * checked early wins over a broader type checked later. getErrorMessage is a plain lookup that
 * falls back to "Unknown error".
 */
package fileops;

import com.ixribex.usb_storage_picker.DeviceDisconnectedException;
import com.ixribex.usb_storage_picker.FileCorruptedException;
import com.ixribex.usb_storage_picker.FileNotFoundException;
import com.ixribex.usb_storage_picker.SafPermissionRequiredException;
import com.ixribex.usb_storage_picker.UnsupportedFileSystemException;

import e50.v_2;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.util.concurrent.CancellationException;

import q40.l0_2;

import w90.l_2;

/**
 * Error codes and their messages.
 */
public final class ErrorCodes {

    /**
     * The single shared instance; both methods are instance methods, so callers go through
     * ErrorCodes.instance.
     */
    @l_2
    public static final ErrorCodes instance = new ErrorCodes();
    public static final int DEVICE_NOT_FOUND = 1001;
    public static final int PERMISSION_DENIED = 1002;
    public static final int FILE_NOT_FOUND = 1003;
    public static final int READ_ERROR = 1004;
    public static final int WRITE_ERROR = 1005;
    public static final int DEVICE_DISCONNECTED = 1006;
    public static final int UNSUPPORTED_FILE_SYSTEM = 1007;
    public static final int OPERATION_CANCELLED = 1008;
    public static final int CACHE_FULL = 1009;
    public static final int SAF_PERMISSION_REQUIRED = 1014;
    public static final int UNKNOWN_ERROR = 9999;

    /**
     * Checks run from the most specific type to the broadest. The first match decides the result,
     * so reordering them changes which code an exception receives. No path here ever returns
     * DEVICE_NOT_FOUND or WRITE_ERROR.
     */
    public final int toErrorCode(@l_2 Exception e) {
        l0_2.p(e, "e");
        if (e instanceof DeviceDisconnectedException) {
            return DEVICE_DISCONNECTED;
        }
        if (e instanceof UnsupportedFileSystemException) {
            return UNSUPPORTED_FILE_SYSTEM;
        }
        if (e instanceof FileCorruptedException) {
            return READ_ERROR;
        }
        // java.io.FileNotFoundException is an IOException, so it must be caught here, before the
        // general IOException branch, or it would come out as READ_ERROR.
        if (e instanceof FileNotFoundException || (e instanceof java.io.FileNotFoundException)) {
            return FILE_NOT_FOUND;
        }
        if (e instanceof SafPermissionRequiredException) {
            return SAF_PERMISSION_REQUIRED;
        }
        // java.nio.file.AccessDeniedException is also an IOException. Excluding it here keeps it
        // out of the message tests below and sends it to PERMISSION_DENIED.
        if (!(e instanceof SecurityException) && !(e instanceof AccessDeniedException)) {
            // For any other IOException, the "No space left" message test runs before the
            // "Permission denied" one, giving CACHE_FULL (1009), then PERMISSION_DENIED (1002). A
            // null message or a message matching neither gives READ_ERROR (1004). A
            // CancellationException gives 1008, and anything else gives 9999.
            return e instanceof IOException ? ((e.getMessage() != null && v_2.W2(e.getMessage(), "No space left", false, 2, null)) ? CACHE_FULL : ((e.getMessage() != null && v_2.W2(e.getMessage(), "Permission denied", false, 2, null)) ? PERMISSION_DENIED : READ_ERROR)) : e instanceof CancellationException ? OPERATION_CANCELLED : UNKNOWN_ERROR;
        }
        return PERMISSION_DENIED;
    }

    @l_2
    public final String getErrorMessage(int code) {
        // Any code without a case, including 9999 and the gap 1010 to 1013, returns "Unknown
        // error".
        switch (code) {
            case DEVICE_NOT_FOUND: return "Device not found";
            case PERMISSION_DENIED: return "Permission denied";
            case FILE_NOT_FOUND: return "File not found";
            case READ_ERROR: return "Read error";
            case WRITE_ERROR: return "Write error";
            case DEVICE_DISCONNECTED: return "Device disconnected";
            case UNSUPPORTED_FILE_SYSTEM: return "Unsupported file system";
            case OPERATION_CANCELLED: return "Operation cancelled";
            case CACHE_FULL: return "Cache is full";
            case SAF_PERMISSION_REQUIRED: return "SAF permission required";
            default: return "Unknown error";
        }
    }
}
