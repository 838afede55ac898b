/*
 * Bridges HTTP requests to route operations that must run on the Android main thread. Each request
 * handler posts a task through mainHandler, then blocks its own thread on a one-count latch for up
 * to 5 seconds. The posted task calls the route API with a callback that stores the JSON reply in
 * a shared reference and releases the latch. The handler then wraps whatever the reference holds,
 * or its preset default if no reply came, in a JSON response.
 */
package app.router;

import android.os.Handler;
import android.os.Looper;

import garvira.plugin.FlutterGarviraPluginImpl;

import fi.iki.elonen.NanoHTTPD;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import q40.Ref;

import r30.Unit;

import w90.NotNull;

/**
 * 处理路由列表查询与路由调用请求的Handler
 */
public final class RouterHandler {
    
    @NotNull
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    
    public RouterHandler() {
        super();
    }
    
    public static final void requestRouteList(Ref.ObjectRef<String> result, CountDownLatch latch) {
        FlutterGarviraPluginImpl.Companion.fetchRoutes(json -> onRouteListReceived(result, latch, json));
    }
    
    /**
     * The reply is stored before the latch is released, so the waiting thread sees it once await
     * returns.
     */
    public static final Unit onRouteListReceived(Ref.ObjectRef<String> result, CountDownLatch latch, String json) {
        result.element = json;
        latch.countDown();
        return Unit.INSTANCE;
    }
    
    public static final void requestRouteCall(String name, String cate, Map<String, Object> params,
                                              Ref.ObjectRef<String> result, CountDownLatch latch) {
        FlutterGarviraPluginImpl.Companion.callRoute(name, cate, params,
                callResult -> onRouteCallResult(result, latch, callResult));
    }
    
    public static final Unit onRouteCallResult(Ref.ObjectRef<String> result, CountDownLatch latch, String json) {
        result.element = json;
        latch.countDown();
        return Unit.INSTANCE;
    }
    
    // 在主线程获取路由列表，最多等待5秒
    @NotNull
    public final NanoHTTPD.Response handleRouteList(@NotNull String body) {
        try {
            Ref.ObjectRef<String> result = new Ref.ObjectRef<>();
            // Default used when no reply arrives within 5 seconds, giving an empty datas list.
            result.element = "[]";
            CountDownLatch latch = new CountDownLatch(1);
            mainHandler.post(() -> requestRouteList(result, latch));
            try {
                // A timeout is not checked here; an interrupted wait is only logged, and the
                // response is built from whatever the reference holds.
                latch.await(5L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            JSONArray routes;
            try {
                // A reply that is not a JSON array also yields an empty list.
                routes = new JSONArray(result.element);
            } catch (Exception e) {
                routes = new JSONArray();
            }
            JSONObject response = new JSONObject();
            response.put("datas", routes);
            return newJsonResponse(response.toString());
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    // 在主线程调用指定路由，最多等待5秒
    @NotNull
    public final NanoHTTPD.Response handleRouteCall(@NotNull String body) {
        try {
            Ref.ObjectRef<String> result = new Ref.ObjectRef<>();
            result.element = "";
            CountDownLatch latch = new CountDownLatch(1);
            JSONObject request;
            try {
                // A malformed body becomes an empty object, so name and cate fall back to empty
                // strings and params to an empty map.
                request = new JSONObject(body);
            } catch (Exception e) {
                request = new JSONObject();
            }
            JSONObject router = request.optJSONObject("router");
            if (router == null) {
                router = new JSONObject();
            }
            JSONObject paramsJson = request.optJSONObject("params");
            if (paramsJson == null) {
                paramsJson = new JSONObject();
            }
            String name = router.optString("name", "");
            String cate = router.optString("cate", "");
            Map<String, Object> params = new LinkedHashMap<>();
            // Copies params in the object's key iteration order; e.g.
            // {"router":{"name":"home","cate":"page"},"params":{"id":3}} calls the route with name
            // home, cate page and {id=3}.
            Iterator<String> keys = paramsJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = paramsJson.opt(key);
                if (value == null) {
                    value = "";
                }
                params.put(key, value);
            }
            mainHandler.post(() -> requestRouteCall(name, cate, params, result, latch));
            boolean answered = false;
            try {
                answered = latch.await(5L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            JSONObject response = new JSONObject();
            // code reports only whether the callback arrived in time; data is the raw reply
            // string, empty on timeout.
            response.put("code", answered ? "success" : "error");
            response.put("data", result.element);
            return newJsonResponse(response.toString());
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    public final NanoHTTPD.Response newJsonResponse(String json) {
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", json);
    }
    
    // 不声明受检异常而直接抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
