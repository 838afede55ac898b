/*
 * Serves two HTTP endpoints over the shared event cache: one returns cached logs as JSON,
 * optionally filtered by a timestamp read from the request body, and the other empties the cache
 * and answers with plain text.
 */
package app.router;

import app.analytics2.EventCache;

import e50.StringsKt;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;
import org.json.JSONObject;

import w90.NotNull;

public final class LogHandler2 {
    
    public LogHandler2() {
        super();
    }
    
    // 按可选的 timeStamp 查询日志
    @NotNull
    public final NanoHTTPD.Response queryLogs(@NotNull String body) {
        try {
            Long timeStamp;
            // Any failure to read a timestamp falls back to null rather than an error: an empty
            // body, malformed JSON, or a missing or empty timeStamp field all query the cache with
            // null.
            if (body.length() > 0) {
                try {
                    String value = new JSONObject(body).optString("timeStamp", "");
                    if (value.length() > 0) {
                        // optString also turns numbers into text, so {"timeStamp":1000} and
                        // {"timeStamp":"1000"} both reach toLongOrNull as "1000".
                        timeStamp = StringsKt.toLongOrNull(value);
                    } else {
                        timeStamp = null;
                    }
                } catch (Exception e) {
                    timeStamp = null;
                }
            } else {
                timeStamp = null;
            }
            JSONArray logs = EventCache.Companion.getInstance().getLogs(timeStamp);
            JSONObject response = new JSONObject();
            response.put("logs", logs);
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json",
                    response.toString());
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    @NotNull
    public final NanoHTTPD.Response clearLogs() {
        EventCache.Companion.getInstance().clear();
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/plain", "success");
    }
    
    // 不声明受检异常而直接抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
