/*
 * Drives the WebView proxy channel through the launched app the way Dart would. A valid host and
 * port are applied to ProxyController. An empty host is refused as bad arguments, while a host
 * containing a space passes that check and fails only when set. Clearing then removes the
 * override.
 */
package webview.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.webkit.ProxyController;

import com.cyvaza.pixcheese.AppHarness;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** com.cyvaza.cheese.webview.proxy as MainActivity attaches it. */
@RunWith(RobolectricTestRunner.class)
public class WebViewProxyPluginTest {
    private static final String CHANNEL = "com.cyvaza.cheese.webview.proxy";

    @Rule
    public final AppHarness app = new AppHarness();

    @Test
    public void setsRefusesAndClearsTheProxy() {
        app.launch();
        assertEquals(true, app.success(CHANNEL, "setWebViewProxy", Map.of("host", "127.0.0.1", "port", 8888)));
        // ProxyController's description is the only view of the applied rule, so the host:port
        // pair is checked as text, and that text is also the failure message.
        assertTrue(ProxyController.getInstance().toString(), ProxyController.getInstance().toString().contains("127.0.0.1:8888"));
        assertEquals("INVALID_ARGS", app.call(CHANNEL, "setWebViewProxy", Map.of("host", "", "port", 8888)).errorCode);
        assertEquals("SET_PROXY_FAILED", app.call(CHANNEL, "setWebViewProxy", Map.of("host", "bad host", "port", 8888)).errorCode);
        assertEquals(true, app.success(CHANNEL, "clearWebViewProxy", null));
        assertTrue(ProxyController.getInstance().toString().contains("override=none"));
    }
}
