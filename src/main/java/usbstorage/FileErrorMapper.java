/*
 * Maps exceptions from storage operations to fixed integer codes, and maps those codes back to
 * short English messages. toErrorCode tests the exception's type in a set order and, for plain I/O
 * failures, also scans the message text. getErrorMessage turns a code into display text. Both
 * methods are stateless and are reached through the shared INSTANCE.
 */
package usbstorage;

import kotlin.text.StringsKt;

import com.ixribex.usb_storage_picker.DeviceDisconnectedException;
import com.ixribex.usb_storage_picker.FileCorruptedException;
import com.ixribex.usb_storage_picker.FileNotFoundException;
import com.ixribex.usb_storage_picker.SafPermissionRequiredException;
import com.ixribex.usb_storage_picker.UnsupportedFileSystemException;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.util.concurrent.CancellationException;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class FileErrorMapper {
    /**
     * Codes run from 1001 to 1014, with 9999 as the catch-all. toErrorCode never returns 1001 or
     * 1005; only getErrorMessage handles those two.
     */
    public static final int ERROR_DEVICE_NOT_FOUND = 1001;
    public static final int ERROR_PERMISSION_DENIED = 1002;
    public static final int ERROR_FILE_NOT_FOUND = 1003;
    public static final int ERROR_READ = 1004;
    public static final int ERROR_WRITE = 1005;
    public static final int ERROR_DEVICE_DISCONNECTED = 1006;
    public static final int ERROR_UNSUPPORTED_FS = 1007;
    public static final int ERROR_CANCELLED = 1008;
    public static final int ERROR_CACHE_FULL = 1009;
    public static final int ERROR_SAF_PERMISSION = 1014;
    public static final int ERROR_UNKNOWN = 9999;

    @NotNull
    public static final FileErrorMapper INSTANCE = new FileErrorMapper();

    /**
     * The order of the checks matters. java.io.FileNotFoundException and AccessDeniedException are
     * both IOException subclasses, so they must be matched before the IOException branch.
     * Otherwise they would fall through to the message scan and come back as 1004.
     */
    public final int toErrorCode(@NotNull Exception e) {
        Intrinsics.checkNotNullParameter(e, "e");
        if (e instanceof DeviceDisconnectedException) {
            return ERROR_DEVICE_DISCONNECTED;
        } else if (e instanceof UnsupportedFileSystemException) {
            return ERROR_UNSUPPORTED_FS;
        } else if (e instanceof FileCorruptedException) {
            return ERROR_READ;
        } else if (!(e instanceof FileNotFoundException) && !(e instanceof java.io.FileNotFoundException)) {
            if (e instanceof SafPermissionRequiredException) {
                return ERROR_SAF_PERMISSION;
            } else if (!(e instanceof SecurityException) && !(e instanceof AccessDeniedException)) {
                if (!(e instanceof IOException)) {
                    // Any type outside the listed ones, such as an IllegalArgumentException,
                    // returns 9999.
                    return e instanceof CancellationException ? ERROR_CANCELLED : ERROR_UNKNOWN;
                } else {
                    // The scan is case-sensitive, and running out of space is tested before
                    // permission. An IOException with the message "write failed: No space left on
                    // device" returns 1009. One with a null message returns 1004.
                    String message = e.getMessage();
                    if (message != null && StringsKt.contains(message, "No space left", false)) {
                        return ERROR_CACHE_FULL;
                    }
                    if (message != null && StringsKt.contains(message, "Permission denied", false)) {
                        return ERROR_PERMISSION_DENIED;
                    }
                    return ERROR_READ;
                }
            } else {
                return ERROR_PERMISSION_DENIED;
            }
        } else {
            return ERROR_FILE_NOT_FOUND;
        }
    }

    /**
     * A code without a case, including 9999 or a negative number, gets "Unknown error".
     */
    @NotNull
    public final String getErrorMessage(int code) {
        switch (code) {
            case ERROR_DEVICE_NOT_FOUND:
                return "Device not found";
            case ERROR_PERMISSION_DENIED:
                return "Permission denied";
            case ERROR_FILE_NOT_FOUND:
                return "File not found";
            case ERROR_READ:
                return "Read error";
            case ERROR_WRITE:
                return "Write error";
            case ERROR_DEVICE_DISCONNECTED:
                return "Device disconnected";
            case ERROR_UNSUPPORTED_FS:
                return "Unsupported file system";
            case ERROR_CANCELLED:
                return "Operation cancelled";
            case ERROR_CACHE_FULL:
                return "Cache is full";
            case ERROR_SAF_PERMISSION:
                return "SAF permission required";
            default:
                return "Unknown error";
        }
    }
}
