/*
 * Tells whether the calling thread runs the main Looper.
 */
package app.util;

import android.os.Looper;

public class MainThread {

    public static boolean isOnMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }
}
