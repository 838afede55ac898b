/*
 * Serves HTTP requests for the session event cache as JSON. It returns events for an optional time
 * stamp, reads and sets the recording switch, and clears the cache. Every method talks to the
 * instance from SessionEventCache.Companion.getInstance(), so all callers share one cache and one
 * switch. Results go through jsonResponse as 200 replies, and any Throwable is rethrown unchanged
 * through sneakyThrow.
 */
package app.router;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response;

import e50.v_2;

import org.json.JSONArray;
import org.json.JSONObject;

import w90.l_2;

import app.analytics2.SessionEventCache;

/**
 * 数据处理器
 * <p>
 * 处理数据记录功能（数据集合的内容和开关状态）
 */
public final class DataHandler {

    @l_2
    public final Response getDatas(@l_2 String body) {
        try {
            Long timeStamp;
            // An empty body, a body that is not JSON, a missing or empty timeStamp, or an
            // exception from v_2.d1 all leave timeStamp null, and that null is what getEventsJson
            // receives. For example, {"timeStamp":""} gives null.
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

            // The array is nested under the key datas, so a reply has the shape {"datas":[...]}.
            JSONArray dataArray = SessionEventCache.Companion.getInstance().getEventsJson(timeStamp);
            JSONObject responseBody = new JSONObject();
            responseBody.put("datas", dataArray);
            String json = responseBody.toString();
            return this.jsonResponse(json);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @l_2
    public final Response isEnabled() {
        try {

            boolean enabled = SessionEventCache.Companion.getInstance().isEnabled();
            JSONObject responseBody = new JSONObject();
            // The key is isEnable, the same key setEnabled reads, so a client can send back the
            // value it got here.
            responseBody.put("isEnable", enabled);
            String responseText = responseBody.toString();
            return this.jsonResponse(responseText);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @l_2
    public final Response setEnabled(@l_2 String body) {
        try {

            // This starts as true, so an empty body, unparsable JSON, a missing isEnable or a
            // non-boolean isEnable all switch recording on. Only an explicit false turns it off.
            boolean enabled = true;
            if (body.length() > 0) {
                try {
                    JSONObject jsonBody = new JSONObject(body);
                    enabled = jsonBody.optBoolean("isEnable", true);
                } catch (Exception e) {
                    // 请求体无法解析时保持默认开启
                }
            }

            SessionEventCache.Companion.getInstance().setEnabled(enabled);
            JSONObject responseBody = new JSONObject();
            // The reply echoes the value that was applied, not the raw request, so a bad body
            // comes back as true.
            responseBody.put("isEnable", enabled);
            String json = responseBody.toString();
            return this.jsonResponse(json);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @l_2
    public final Response clear() {
        try {
            SessionEventCache.Companion.getInstance().clear();
            JSONObject responseBody = new JSONObject();

            responseBody.put("success", true);
            String json = responseBody.toString();
            return this.jsonResponse(json);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final Response jsonResponse(String json) {
        // The status here is always 200. Failures inside the handlers are rethrown instead of
        // being reported through this method.
        Response response = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/json", json);
        return response;
    }

    // 不声明受检异常，原样抛出
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so thrown leaves unchanged whether it is checked or not. The
        // RuntimeException return type lets callers write throw sneakyThrow(...) so the compiler
        // treats the branch as ending.
        throw (T) thrown;
    }

}
