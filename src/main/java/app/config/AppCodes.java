/*
 * Holds app-wide constants: a tag, an intent action and extra key, a timeout in milliseconds, and
 * two integer codes. BASE_CODE is fixed, while CURRENT_CODE is mutable static state that its
 * setter can replace at any time.
 */
package app.config;

import org.jetbrains.annotations.NotNull;

public final class AppCodes {

    public static final int getBaseCode() {
        return BASE_CODE;
    }

    @NotNull
    public static final String MAIN_ACTIVITY_TAG = "MainActivity";

    private static final int BASE_CODE = 101;
    private static int CURRENT_CODE = 102;

    public static final int getCurrentCode() {
        return CURRENT_CODE;
    }

    public static final void setCurrentCode(int currentCode) {
        CURRENT_CODE = currentCode;
    }

    @NotNull
    public static final String USB_ATTACH_ACTION = "com.cyvaza.cheese.usb.attach";
    @NotNull
    public static final String ON_ATTACHED_EXTRA = "USB_ATTACH_ON_ATTACHED";
    public static final long TIMEOUT_MS = 5000L;
}
