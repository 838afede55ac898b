/*
 * Lets an HTTP client apply a preset and read preset data. applyPreset hands the request to
 * FlutterGarviraPluginImpl's applyPresetAsync. It then blocks the server thread on a
 * CountDownLatch until onPresetApplied runs or ten seconds pass. It reports the outcome in a
 * {code, data} envelope. getPresets and getCurrentPreset wrap what PresetDataManager returns in
 * the same envelope with code 200.
 */
package app.router;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import q40.k1_2;

import r30.h2_2;

import garvira.plugin.FlutterGarviraPluginImpl;

import app.analytics2.PresetDataManager;

import w90.l_2;

/**
 * 预设处理器
 * <p>
 * 处理预设应用功能
 */
public final class PresetHandler {

    @l_2
    public final Response applyPreset(@l_2 String body) {
        try {
            Response response;
            try {

                // An empty body is treated as {}. cakePresetId then defaults to null, isLite to
                // false and presetJson to an empty string.
                JSONObject requestBody = body.length() > 0 ? new JSONObject(body) : new JSONObject();
                String cakePresetId = requestBody.optString("cakePresetId", (String) null);
                boolean isLite = requestBody.optBoolean("isLite", false);
                String presetJson = requestBody.optString("presetJson", "");
                CountDownLatch latch = new CountDownLatch(1);
                // This holder lets the callback, which may run on another thread, pass its boolean
                // back. Writing it before countDown makes the write visible here once await
                // returns before the timeout.
                k1_2.a_2 success = new k1_2.a_2();
                FlutterGarviraPluginImpl.Companion plugin = FlutterGarviraPluginImpl.Companion;
                plugin.applyPresetAsync(cakePresetId, isLite, presetJson,
                        result -> PresetHandler.onPresetApplied(success, latch, (boolean) result));
                // 最多等待 10 秒获取应用结果
                latch.await(10L, TimeUnit.SECONDS);
                // The result of await is not checked. On timeout the reply still has code 200 and
                // reports whatever success.a holds at that moment.
                JSONObject data = new JSONObject();
                data.put("code", 200);
                JSONObject dataContent = new JSONObject();
                dataContent.put("success", success.a);
                dataContent.put("message", success.a ? "预设应用成功" : "预设应用失败");

                data.put("data", dataContent);
                response = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/json", data.toString());
            } catch (Exception e) {

                // A malformed body or an interrupted wait ends here with code 500 and the
                // exception message appended.
                JSONObject data = new JSONObject();
                data.put("code", 500);
                JSONObject dataContent = new JSONObject();
                dataContent.put("success", false);
                dataContent.put("message", "预设应用失败: " + e.getMessage());

                data.put("data", dataContent);
                response = NanoHTTPD.newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "application/json", data.toString());
            }


            return response;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @l_2
    public final Response getPresets() {
        try {
            JSONObject presetsData = PresetDataManager.Companion.getInstance().toJson();
            JSONObject responseBody = new JSONObject();
            responseBody.put("code", 200);
            responseBody.put("data", presetsData);
            Response response = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/json", responseBody.toString());
            return response;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @l_2
    public final Response getCurrentPreset() {
        try {
            JSONObject presetsData = PresetDataManager.Companion.getInstance().getVersions();
            JSONObject responseBody = new JSONObject();
            responseBody.put("code", 200);
            responseBody.put("data", presetsData);
            Response response = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/json", responseBody.toString());
            return response;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Called by the plugin callback. It stores the result first and counts down second, the order
     * the waiting thread relies on to read a settled value.
     */
    public static final h2_2 onPresetApplied(k1_2.a_2 success, CountDownLatch latch, boolean result) {
        success.a = result;
        latch.countDown();
        return h2_2.a;
    }

    // 不声明受检异常，原样抛出
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The erased cast rethrows thrown unchanged, checked or not.
        throw (T) thrown;
    }

}
