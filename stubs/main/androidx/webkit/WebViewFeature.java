// Stand-in for androidx.webkit.WebViewFeature (androidx.webkit:webkit, which the registry here refuses).
// Only the proxy-override feature, which the ProxyController stand-in beside it implements, is reported as supported.
package androidx.webkit;

public final class WebViewFeature {
    public static final String PROXY_OVERRIDE = "PROXY_OVERRIDE";

    private WebViewFeature() {
    }

    public static boolean isFeatureSupported(String feature) {
        return PROXY_OVERRIDE.equals(feature);
    }
}
