// Stand-in for webview_flutter's Android API (a Flutter plugin, served by no registry). As the
// plugin's instance list does, it keeps the web views that Dart's WebView widgets make, by engine
// and the id Dart gives each; Dart code does not run here, so the console plays it (!webview).
package io.flutter.plugins.webviewflutter;

import android.webkit.WebView;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class WebViewFlutterAndroidExternalApi {
    private static final Map<FlutterEngine, Map<Long, WebView>> webViews = new WeakHashMap<>();

    private WebViewFlutterAndroidExternalApi() {
    }

    /** A web view made for a Dart WebView widget of that engine, kept under the widget's id. */
    public static void addWebView(FlutterEngine engine, long identifier, WebView webView) {
        webViews.computeIfAbsent(engine, e -> new HashMap<>()).put(identifier, webView);
    }

    public static WebView getWebView(FlutterEngine engine, long identifier) {
        return webViews.getOrDefault(engine, Map.of()).get(identifier);
    }
}
