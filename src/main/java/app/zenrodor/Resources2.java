/*
 * Exposes one Android string resource id through a static field.
 */
package app.zenrodor;

import com.cyvaza.pixcheese.R;

public final class Resources2 {
    public static final class StringRes {
        /**
         * This field is not final, so it can be reassigned at runtime.
         */
        public static int stringId = R.string.flutter_mix_push_notification_provider;
    }
}
