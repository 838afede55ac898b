/*
 * Resolves a MIME type from a file name or path by asking RawFormatRegistry first, then Android's
 * MimeTypeMap, and finally defaulting to application/octet-stream.
 */
package usbstorage;

import android.webkit.MimeTypeMap;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.SourceDebugExtension;

@SourceDebugExtension({"SMAP\nFileOperationManager.kt\nKotlin\n*S Kotlin\n*F\n+ 1 FileOperationManager.kt\ncom/ixribex/usb_storage_picker/FileOperationManagerKt\n+ 2 fake.kt\nkotlin/jvm/internal/FakeKt\n*L\n1#1,2080:1\n1#2:2081\n*E\n"})
public final class MimeTypeUtilKt {

    public static final String resolveMimeType(String fileName) {
        return getMimeType(fileName);
    }

    public static final String getMimeType(String filePath) {
        String platformMime;
        String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
        RawFormatRegistry registry = RawFormatRegistry.instance;
        // Throws if getFileExtensionFromUrl returns null, before any lookup happens.
        Intrinsics.checkNotNull(extension);
        String rawMime = registry.mimeTypeFor(extension);
        // Registry types override the platform map, so a raw-format extension gets the registry's
        // type even if Android knows another.
        if (rawMime != null) {
            return rawMime;
        } else {
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            return (platformMime = mimeTypeMap.getMimeTypeFromExtension(extension)) == null
                    ? "application/octet-stream"
                    : platformMime;
        }
    }
}
