/*
 * Debug-gated logging: each Companion method writes to the Android log under one fixed tag, but
 * only while the static debugEnabled switch is true.
 */
package app.chat;

import android.util.Log;

public final class Logger2 {
    /**
     * Defaults to false, so nothing is logged until some caller sets it; every Companion method
     * reads it through isDebug().
     */
    public static boolean debugEnabled;
    
    public static final Companion Companion = new Companion();

    public static final boolean isDebug() {
        return Logger2.debugEnabled;
    }

    public static final class Companion {
        public Companion() {
        }

        public final void logDebug(String msg) {
            if (Logger2.isDebug()) {
                Log.d("七鱼IM客服Chat", msg);
            }
        }

        public final void logError(String msg) {
            if (Logger2.isDebug()) {
                Log.e("七鱼IM客服Chat", msg);
            }
        }

        public final void logInfo(String msg) {
            if (Logger2.isDebug()) {
                Log.i("七鱼IM客服Chat", msg);
            }
        }
    }
}
