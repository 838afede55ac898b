/*
 * Exposes WebView proxy control to Flutter over a method channel. attachToEngine registers this
 * object as the handler, onMethodCall checks arguments and routes each method name, and setProxy
 * or clearProxy ask the AndroidX ProxyController to change the override. Each call is answered
 * either at once, for bad arguments, unsupported devices and exceptions, or later from the
 * controller's completion listener, which is posted to the main thread.
 */
package webview.proxy;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

/**
 * Platform Channel plugin for WebView proxy control.
 *
 * 平台通道插件，用于 WebView 代理控制。
 */
public final class WebViewProxyPlugin implements MethodChannel.MethodCallHandler {
    @NotNull
    public static final String CHANNEL_NAME = "com.cyvaza.cheese.webview.proxy";
    @NotNull
    public static final String LOG_TAG = "WebViewProxyPlugin";

    public MethodChannel channel;

    /**
     * Must run before any call can arrive. It creates the channel on the engine's binary messenger
     * under CHANNEL_NAME, replaces any earlier channel field and returns this for chaining.
     */
    @NotNull
    public final WebViewProxyPlugin attachToEngine(@NotNull io.flutter.embedding.engine.FlutterEngine flutterEngine) {
        Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
        MethodChannel methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL_NAME);
        this.channel = methodChannel;
        methodChannel.setMethodCallHandler(this);
        return this;
    }

    @Override
    public void onMethodCall(@NotNull MethodCall call, @NotNull MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        String method = call.method;
        if (method != null) {
            // Dispatches on the name's hash code, and each case still compares the full string
            // with equals because different names can share a hash. A mismatch breaks out to
            // notImplemented, as does a null or unknown method.
            switch (method.hashCode()) {
                case -2046632105:
                    if (method.equals("setWebViewProxy")) {
                        String host = call.argument("host");
                        Integer port = call.argument("port");
                        // An empty host or a missing port is rejected before the controller is
                        // touched; port is read as an Integer argument.
                        if (host == null || host.length() == 0 || port == null) {
                            result.error("INVALID_ARGS", "host and port required", null);
                            return;
                        } else {
                            setProxy(host, port.intValue(), result);
                            return;
                        }
                    }
                    break;
                case -1832890174:
                    if (method.equals("clearWebViewProxy")) {
                        clearProxy(result);
                        return;
                    }
                    break;
                case -1136554582:
                    if (method.equals("isProxySupported")) {
                        // Replies with whether the WebView supports proxy override, without
                        // changing anything.
                        result.success(Boolean.valueOf(WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)));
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
    public final void setProxy(String host, int port, MethodChannel.Result result) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            Log.w(LOG_TAG, "PROXY_OVERRIDE feature not supported on this device");
            result.error("UNSUPPORTED", "WebView ProxyController not supported", null);
            return;
        }

        try {
            // A single host:port rule followed by addDirect, so connections fall back to direct
            // when the proxy cannot be used. An invalid rule or a controller failure lands in the
            // catch and is reported as SET_PROXY_FAILED.
            ProxyConfig config = new ProxyConfig.Builder()
                    .addProxyRule(host + ":" + port)
                    .addDirect()
                    .build();
            // The executor posts the completion listener to the main looper, so reportProxySet and
            // its success reply run on the main thread.
            ProxyController.getInstance().setProxyOverride(
                    config,
                    command -> runOnMainThreadSet(command),
                    () -> reportProxySet(host, port, result)
            );
        } catch (Exception e) {
            Log.e(LOG_TAG, "setProxy failed: " + e.getMessage());
            result.error("SET_PROXY_FAILED", e.getMessage(), null);
        }
    }

    public static final void runOnMainThreadSet(Runnable command) {
        new Handler(Looper.getMainLooper()).post(command);
    }

    public static final void reportProxySet(String host, int port, MethodChannel.Result result) {
        Log.i(LOG_TAG, "WebView proxy set to " + host + ":" + port + " (with direct fallback)");
        result.success(true);
    }

    /**
     * Clear WebView proxy override, restoring direct connections.
     */
    public final void clearProxy(MethodChannel.Result result) {
        // Without proxy override support there is no override to clear, so this reports success,
        // unlike setProxy, which returns an error.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            result.success(true);
            return;
        }

        try {
            // Completes on the main thread in the same way as setProxy; failures are reported as
            // CLEAR_PROXY_FAILED.
            ProxyController.getInstance().clearProxyOverride(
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

    public static final void reportProxyCleared(MethodChannel.Result result) {
        Log.i(LOG_TAG, "WebView proxy cleared");
        result.success(true);
    }

    @NotNull
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        /**
         * Companion carries no state, and the marker constructor only delegates to the no-argument
         * one.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }
    }
}
