/*
 * Turns the entries held by LogDataManager into plain text. getRecentLogs keeps entries stamped
 * within the last timeInterval seconds, formats each as one line and joins them with newlines. Any
 * failure is rethrown unchanged through sneakyThrow.
 */
package com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.bridge;

import com.didichuxing.doraemonkit.kit.sandboxviewer.data.LogDataManager;
import com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.ui.BugReporterLogProvider;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

public final class GarviraLogProvider implements BugReporterLogProvider {

    @Override
    @NotNull
    public String getRecentLogs(long timeInterval, int limit) {
        try {
            LogDataManager logDataManager = LogDataManager.Companion.getInstance();
            // timeInterval is in seconds and timeStamp in milliseconds, so an interval of 60 gives
            // a cutoff of now minus 60000 ms.
            long startTime = System.currentTimeMillis() - (timeInterval * 1000);

            JSONArray logs = logDataManager.getLogs(0L);
            if (logs.length() == 0) {
                return "";
            }

            List formatList = new ArrayList();
            int count = 0;

            // Stops once limit entries have been kept, taking them in array order; a limit of zero
            // or less keeps none and returns an empty string.
            for (int i = 0, len = logs.length(); i < len && count < limit; i++) {
                JSONObject logItem = logs.getJSONObject(i);
                // An entry with no timeStamp counts as 0, so it is dropped unless the cutoff is
                // zero or negative.
                if (logItem.optLong("timeStamp", 0L) >= startTime) {
                    String time = logItem.optString("time", "");
                    String logType = logItem.optString("logType", "");
                    String message = logItem.optString("message", "");
                    String file = logItem.optString("file", "");
                    String line = logItem.optString("line", "");

                    StringBuilder logLine = new StringBuilder();
                    logLine.append("[" + time + "] [" + logType + "]");

                    Intrinsics.checkNotNull(file);
                    // The file:line part appears only for a non-empty file, giving "[t] [E]
                    // Main.kt:42 boom" or just "[t] [E] boom".
                    if (file.length() > 0) {
                        logLine.append(" " + file + ":" + line);
                    }
                    logLine.append(" " + message);

                    String formatted = logLine.toString();
                    Intrinsics.checkNotNullExpressionValue(formatted, "toString(...)");
                    formatList.add(formatted);
                    count++;
                }
            }

            // A limit of -1 means the joined text is never truncated, so the "..." marker is not
            // used.
            return CollectionsKt.joinToString(formatList, "\n", "", "", -1, "...", null);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // 不声明受检异常（如 JSONException）而原样抛出
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes this cast unchecked; the RuntimeException return type only lets callers
        // write throw, since nothing is ever returned.
        throw (T) thrown;
    }
}
