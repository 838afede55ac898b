/*
 * Writes startup trace events to the Android info log, each stamped with how long the current
 * process has been running.
 */
package app.startup;

import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;

import kotlin.jvm.JvmStatic;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class ColdStartTrace {

    static final ColdStartTrace INSTANCE = new ColdStartTrace();

    private ColdStartTrace() {
    }

    private static final String TAG = "AndroidColdStartTrace";
    /**
     * Read once at class load; it uses the same elapsed-realtime clock as
     * SystemClock.elapsedRealtime, so the difference is the process age.
     */
    private static final long processStartElapsedMs =
            Process.getStartElapsedRealtime();

    @JvmStatic
    public static void log(@NonNull String event) {
        log(event, "");
    }

    @JvmStatic
    public static void log(
            @NonNull String event,
            @NonNull String details
    ) {
        // Clamped to zero before logging, and blank details add nothing.
        long processAgeMs = SystemClock.elapsedRealtime() - processStartElapsedMs;
        Log.i(
                TAG,
                "event=" + event +
                        " processMs=" + RangesKt.coerceAtLeast(processAgeMs, 0L) +
                        (StringsKt.isBlank(details) ? "" : " " + details)
        );
    }
}
