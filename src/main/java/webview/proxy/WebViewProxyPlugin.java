package webview.proxy;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ga.f_2;

import n20.l0_2;
import n20.w_2;

import q00.k_2;
import q00.l_2;

/**
 * Platform Channel plugin for WebView proxy control.
 *
 * 平台通道插件，用于 WebView 代理控制。
 */
public final class WebViewProxyPlugin implements l_2.c_2 {
    @o80.l_2
    public static final String CHANNEL_NAME = "com.cyvaza.cheese.webview.proxy";
    @o80.l_2
    public static final String LOG_TAG = "WebViewProxyPlugin";

    public l_2 channel;

    @o80.l_2
    public final WebViewProxyPlugin attachToEngine(@o80.l_2 io.flutter.embedding.engine.FlutterEngine flutterEngine) {
        l0_2.p(flutterEngine, "flutterEngine");
        l_2 methodChannel = new l_2(flutterEngine.m().n(), CHANNEL_NAME);
        this.channel = methodChannel;
        methodChannel.f(this);
        return this;
    }

    @Override
    public void onMethodCall(@o80.l_2 k_2 call, @o80.l_2 l_2.d_2 result) {
        l0_2.p(call, "call");
        l0_2.p(result, "result");
        String str = call.a;
        if (str != null) {
            // Dispatch is by hashCode first, then equals, so a colliding name still misses; any
            // unmatched or null method name falls through to notImplemented.
            switch (str.hashCode()) {
                case -2046632105:
                    if (str.equals("setWebViewProxy")) {
                        String str2 = (String) call.a("host");
                        Integer num = (Integer) call.a("port");
                        // A missing or empty host, or a missing port, is rejected before any proxy
                        // work; the port value itself is not range-checked.
                        if (str2 == null || str2.length() == 0 || num == null) {
                            result.error("INVALID_ARGS", "host and port required", null);
                            return;
                        } else {
                            setProxy(str2, num.intValue(), result);
                            return;
                        }
                    }
                    break;
                case -1832890174:
                    if (str.equals("clearWebViewProxy")) {
                        clearProxy(result);
                        return;
                    }
                    break;
                case -1136554582:
                    if (str.equals("isProxySupported")) {
                        // Uses the same feature check that gates setProxy and clearProxy.
                        result.success(Boolean.valueOf(ga.x_2.a("PROXY_OVERRIDE")));
                        return;
                    }
                    break;
            }
        }
        result.notImplemented();
    }

    /**
     * Set WebView proxy to the specified HTTP proxy.
     */
    public final void setProxy(String host, int port, l_2.d_2 result) {
        // Unsupported is an error here, while clearProxy treats it as success, since there is
        // nothing to clear.
        if (!ga.x_2.a("PROXY_OVERRIDE")) {
            Log.w(LOG_TAG, "PROXY_OVERRIDE feature not supported on this device");
            result.error("UNSUPPORTED", "WebView ProxyController not supported", null);
            return;
        }

        try {
            ga.e_2 config = new ga.e_2.a_2()
                    .d(host + ":" + port)
                    .b()
                    .f();
            // On success, result is answered only from the completion callback, which runs through
            // an executor that posts to the main looper. Only exceptions thrown synchronously map
            // to SET_PROXY_FAILED.
            f_2.b().c(
                    config,
                    command -> runOnMainThreadSet(command),
                    () -> reportProxySet(host, port, result)
            );
        } catch (Exception e) {
            Log.e(LOG_TAG, "setProxy failed: " + e.getMessage());
            result.error("SET_PROXY_FAILED", e.getMessage(), null);
        }
    }

    /**
     * A new Handler per call, always bound to the main looper, whatever thread calls this.
     */
    public static final void runOnMainThreadSet(Runnable command) {
        new Handler(Looper.getMainLooper()).post(command);
    }

    public static final void reportProxySet(String host, int port, l_2.d_2 result) {
        Log.i(LOG_TAG, "WebView proxy set to " + host + ":" + port + " (with direct fallback)");
        result.success(true);
    }

    /**
     * Clear WebView proxy override, restoring direct connections.
     */
    public final void clearProxy(l_2.d_2 result) {
        // With no proxy override support, no override can exist, so success is reported.
        if (!ga.x_2.a("PROXY_OVERRIDE")) {
            result.success(true);
            return;
        }

        try {
            // On success, result is answered only from the completion callback; only a synchronous
            // exception reaches the catch.
            f_2.b().a(
                    command -> runOnMainThread(command),
                    () -> reportProxyCleared(result)
            );
        } catch (Exception e) {
            Log.e(LOG_TAG, "clearProxy failed: " + e.getMessage());
            result.error("CLEAR_PROXY_FAILED", e.getMessage(), null);
        }
    }

    public static final void runOnMainThread(Runnable command) {
        new Handler(Looper.getMainLooper()).post(command);
    }

    public static final void reportProxyCleared(l_2.d_2 result) {
        Log.i(LOG_TAG, "WebView proxy cleared");
        result.success(true);
    }

    @o80.l_2
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        public Companion(w_2 marker) {
            this();
        }

        public Companion() {
        }
    }
}
