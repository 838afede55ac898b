/*
 * Answers HTTP requests for the shared LogStore instance. getLogs returns stored logs as
 * {"logs":[...]}, filtered by an optional timeStamp from a JSON body, and clear empties the store.
 * Any empty, unparsable or missing time stamp becomes null before getLogsJson is called.
 */
package app.router;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response;

import e50.v_2;

import org.json.JSONArray;
import org.json.JSONObject;

import w90.l_2;

import app.analytics2.LogStore;

/**
 * 日志处理器
 * <p>
 * 处理日志查询和管理功能
 */
public final class LogHandler {

    @l_2
    public final Response getLogs(@l_2 String body) {
        try {
            Long timeStamp;
            // An empty body, invalid JSON, an empty timeStamp or an exception from v_2.d1 all give
            // null.
            if (body.length() > 0) {
                try {

                    JSONObject jsonBody = new JSONObject(body);
                    String timeStampStr = jsonBody.optString("timeStamp", "");
                    timeStamp = timeStampStr.length() > 0 ? v_2.d1(timeStampStr) : null;
                } catch (Exception e) {
                    timeStamp = null;
                }
            } else {
                timeStamp = null;
            }

            JSONArray logs = LogStore.Companion.getInstance().getLogsJson(timeStamp);
            JSONObject responseBody = new JSONObject();
            responseBody.put("logs", logs);
            String json = responseBody.toString();
            return this.jsonResponse(json);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @l_2
    public final Response clear() {
        // Unlike getLogs, the reply is the plain text success typed text/html, and an exception
        // from clear propagates directly without sneakyThrow.
        LogStore.Companion.getInstance().clear();
        Response response = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/html", "success");
        return response;
    }

    public final Response jsonResponse(String json) {
        Response response = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/json", json);
        return response;
    }

    // 不声明受检异常，原样抛出
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The erased cast rethrows thrown unchanged, checked or not.
        throw (T) thrown;
    }

}
