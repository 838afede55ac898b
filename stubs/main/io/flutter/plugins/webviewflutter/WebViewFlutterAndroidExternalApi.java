// Stand-in for webview_flutter's Android API (a Flutter plugin, served by no registry). Web views
// are created by Dart code, which this host does not run, so no id names one.
package io.flutter.plugins.webviewflutter;

import android.webkit.WebView;

import io.flutter.embedding.engine.FlutterEngine;

public final class WebViewFlutterAndroidExternalApi {
    private WebViewFlutterAndroidExternalApi() {
    }

    public static WebView getWebView(FlutterEngine engine, long identifier) {
        return null;
    }
}
