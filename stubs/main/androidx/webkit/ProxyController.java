// Stand-in for androidx.webkit.ProxyController (androidx.webkit:webkit, which the registry here refuses).
// The process-wide WebView proxy override: rules are checked as the library checks them ([scheme://]host[:port]
// or "direct://"; a bad rule throws IllegalArgumentException), the override is kept for the process, and the
// listener runs on the given executor once it is applied or cleared.
package androidx.webkit;

import java.net.URI;
import java.util.concurrent.Executor;

public final class ProxyController {
    private static final ProxyController INSTANCE = new ProxyController();

    private volatile ProxyConfig override;

    private ProxyController() {
    }

    public static ProxyController getInstance() {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            throw new UnsupportedOperationException("Proxy override not supported");
        }
        return INSTANCE;
    }

    public void setProxyOverride(ProxyConfig proxyConfig, Executor executor, Runnable listener) {
        if (proxyConfig == null || executor == null || listener == null) {
            throw new NullPointerException();
        }
        for (String rule : proxyConfig.getProxyRules()) {
            checkRule(rule);
        }
        override = proxyConfig;
        executor.execute(listener);
    }

    public void clearProxyOverride(Executor executor, Runnable listener) {
        if (executor == null || listener == null) {
            throw new NullPointerException();
        }
        override = null;
        executor.execute(listener);
    }

    @Override
    public String toString() {
        ProxyConfig current = override;
        return "ProxyController{override=" + (current == null ? "none" : current) + "}";
    }

    private static void checkRule(String rule) {
        if (rule == null || rule.isEmpty()) {
            throw new IllegalArgumentException("Invalid proxy rule: empty");
        }
        if (ProxyConfig.DIRECT.equals(rule)) {
            return;
        }
        URI uri;
        try {
            uri = new URI(rule.contains("://") ? rule : "http://" + rule);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid proxy rule: " + rule, e);
        }
        String scheme = uri.getScheme();
        boolean knownScheme = "http".equals(scheme) || "https".equals(scheme)
                || "socks".equals(scheme) || "socks4".equals(scheme) || "socks5".equals(scheme);
        if (!knownScheme || uri.getHost() == null || uri.getPort() > 65535
                || (uri.getPath() != null && !uri.getPath().isEmpty())) {
            throw new IllegalArgumentException("Invalid proxy rule: " + rule);
        }
    }
}
