// Stand-in for androidx.webkit.ProxyConfig and its Builder (androidx.webkit:webkit, which the registry here refuses).
// Holds the proxy rules in the order they were added; "direct://" stands for a direct connection, as in the library.
package androidx.webkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ProxyConfig {
    static final String DIRECT = "direct://";

    private final List<String> proxyRules;

    ProxyConfig(List<String> proxyRules) {
        this.proxyRules = Collections.unmodifiableList(new ArrayList<>(proxyRules));
    }

    List<String> getProxyRules() {
        return proxyRules;
    }

    @Override
    public String toString() {
        return "ProxyConfig" + proxyRules;
    }

    public static final class Builder {
        private final List<String> rules = new ArrayList<>();

        public Builder() {
        }

        public Builder addProxyRule(String proxyUrl) {
            rules.add(proxyUrl);
            return this;
        }

        public Builder addDirect() {
            rules.add(DIRECT);
            return this;
        }

        public ProxyConfig build() {
            return new ProxyConfig(rules);
        }
    }
}
