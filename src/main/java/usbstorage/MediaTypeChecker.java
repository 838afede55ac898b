/*
 * Answers two yes-or-no questions about files: whether a path's extension is recognised by
 * RawFormatRegistry, and whether a MIME string is one of three JPEG or PNG spellings.
 */
package usbstorage;

import kotlin.text.StringsKt;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MediaTypeChecker {
    @NotNull
    public static final MediaTypeChecker INSTANCE = new MediaTypeChecker();

    public final boolean isSupportedFile(@Nullable String filePath) {
        if (filePath == null || StringsKt.isBlank(filePath)) {
            return false;
        } else {
            // A path without a dot gives an empty extension; the extension's case is passed
            // through unchanged.
            String ext = StringsKt.substringAfterLast(filePath, '.', "");
            return RawFormatRegistry.instance.isRawExtension(ext);
        }
    }

    public final boolean isImageMimeType(@Nullable String mimeType) {
        return Intrinsics.areEqual(mimeType, "image/jpeg") || Intrinsics.areEqual(mimeType, "image/jpg") || Intrinsics.areEqual(mimeType, "image/png");
    }
}
