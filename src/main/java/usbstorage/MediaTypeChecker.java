package usbstorage;

import b30.v_2;

import n20.l0_2;

import o80.l_2;
import o80.m_2;

public final class MediaTypeChecker {
    @l_2
    public static final MediaTypeChecker INSTANCE = new MediaTypeChecker();

    /**
     * Null input is rejected. Otherwise only extensions registered in RawFormatRegistry count as
     * supported.
     */
    public final boolean isSupportedFile(@m_2 String filePath) {
        if (filePath == null || v_2.x3(filePath)) {
            return false;
        } else {
            String ext = v_2.s5(filePath, '.', "");
            return RawFormatRegistry.INSTANCE.isRawExtension(ext);
        }
    }

    public final boolean isImageMimeType(@m_2 String mimeType) {
        // True only for these three JPEG and PNG strings. Other image types are not included.
        return l0_2.g(mimeType, "image/jpeg") || l0_2.g(mimeType, "image/jpg") || l0_2.g(mimeType, "image/png");
    }
}
