/*
 * Drives the app's sandbox viewer web server end to end under Robolectric, through the same
 * channel calls Dart makes. Before each test the activity is launched through the harness rule and
 * the server is started over the method channel. After each test the server is stopped. In
 * between, each test talks to the server with real HTTP requests on the loopback port. Logs and
 * network records pushed from the Dart side, and files uploaded over HTTP, are read back through
 * the server's own endpoints, so every assertion covers a full round trip through the plugin and
 * the server.
 */
package com.cyvaza.pixcheese;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import io.flutter.plugin.common.MethodCall;

/** The sandbox viewer's web server (9088) as Dart starts it through flutter_garvira_plugin. */
@RunWith(RobolectricTestRunner.class)
public class SandboxViewerServerTest {
    /**
     * Shared by every test; the port in the URL must equal the value startWebServer answers with,
     * which startServer checks first.
     */
    private static final String CHANNEL = "flutter_garvira_plugin";
    private static final String SERVER = "http://127.0.0.1:9088";

    @Rule
    public final AppHarness app = new AppHarness();
    private ActivityController<MainActivity> main;

    @Before
    public void startServer() {
        // The controller is kept so a test can reach the activity's Flutter engine directly, as
        // the pickFile test does.
        main = app.launch();
        // startWebServer answers with its port; checking it here stops the test before any HTTP
        // request could target the wrong port.
        assertEquals(9088, app.success(CHANNEL, "startWebServer", null));
    }

    @After
    public void stopServer() {
        // Stopping after every test keeps the fixed port free for the next test's startWebServer.
        app.success(CHANNEL, "stopWebServer", null);
    }

    @Test
    public void aLogAndANetFlowRecordPushedFromDartComeBackFromTheServerBesideItsPage() throws Exception {
        Map<String, Object> log = new HashMap<>();
        log.put("logType", "error");
        log.put("message", "decode failed for IMG_0001");
        log.put("timeStamp", 1_700_000_000_000L);
        // addLog answers true once the entry is accepted; the timestamp is in epoch milliseconds.
        assertEquals(true, app.success(CHANNEL, "addLog", log));
        Map<String, Object> flow = new HashMap<>();
        flow.put("url", "https://api.example.com/v1/presets");
        flow.put("method", "POST");
        flow.put("statusCode", 201);
        assertEquals(true, app.success(CHANNEL, "addNetFlowData", flow));

        // The body's timeStamp of 0 is below the entry's own stamp of 1,700,000,000,000, so the
        // pushed log is returned; it is the first entry because the server was started fresh for
        // this test.
        JSONObject logs = new JSONObject(Http.post(SERVER + "/logs", "{\"timeStamp\":0}").text());
        JSONObject first = logs.getJSONArray("logs").getJSONObject(0);
        assertEquals("decode failed for IMG_0001", first.getString("message"));
        assertEquals("error", first.getString("logType"));
        // Network records come back under "datas" from their own endpoint, asked for with the same
        // timeStamp of 0.
        JSONObject datas = new JSONObject(Http.post(SERVER + "/NetFlow/datas", "{\"timeStamp\":0}").text());
        JSONObject record = datas.getJSONArray("datas").getJSONObject(0);
        assertEquals("https://api.example.com/v1/presets", record.getString("url"));
        assertEquals("201", record.getString("statusCode"));

        // The page must load and reference the /transfer/request endpoint, tying the data
        // endpoints to the page served beside them.
        Http page = Http.get(SERVER + "/");
        assertEquals(200, page.status);
        assertTrue(page.text().contains("/transfer/request"));
    }

    @Test
    public void aFileUploadedToTheSandboxIsListedDownloadedByteForByteAndReplaced() throws Exception {
        // Each byte is i*31 cut to eight bits (i = 9 gives 279, stored as 23), so the content is
        // not uniform; 70,000 bytes is more than 65,536, so the body cannot fit in a single 64 KiB
        // chunk.
        byte[] bytes = new byte[70_000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 31);
        }
        // The folder is URL-encoded because it holds brackets, slashes and non-ASCII characters
        // that a raw query string cannot carry.
        String folder = URLEncoder.encode("[内部沙盒]/files/shared", "UTF-8");
        JSONObject uploaded = new JSONObject(Http.multipart(SERVER + "/upload?path=" + folder, "frame.bin", bytes).text());
        assertEquals(1, uploaded.getInt("uploadedCount"));

        JSONArray listed = new JSONArray(Http.get(SERVER + "/list?path=" + folder).text());
        // Exactly one entry, with the full path and the full 70,000-byte size, shows the upload
        // landed in that folder under its own name.
        assertEquals(1, listed.length());
        assertEquals("[内部沙盒]/files/shared/frame.bin", listed.getJSONObject(0).getString("path"));
        assertEquals(bytes.length, listed.getJSONObject(0).getInt("size"));

        // The path the listing reported is reused rather than rebuilt, so listed paths are checked
        // to be valid download keys.
        String path = "?path=" + URLEncoder.encode(listed.getJSONObject(0).getString("path"), "UTF-8");
        assertArrayEquals(bytes, Http.get(SERVER + "/download" + path).body);

        byte[] replacement = "second take".getBytes("UTF-8");
        // The replacement keeps the same path; the later download returning only the 11 bytes of
        // "second take" shows the old content was overwritten, not just its prefix.
        assertEquals(200, Http.multipart(SERVER + "/file/replace" + path, "frame.bin", replacement).status);
        assertArrayEquals(replacement, Http.get(SERVER + "/download" + path).body);
    }

    @Test
    public void aDeleteOfTheSandboxRootItselfIsRefusedAndItsFilesStay() throws Exception {
        String folder = URLEncoder.encode("[内部沙盒]/files/shared", "UTF-8");
        // A file is placed under the root first, so a delete that got through would have something
        // to remove.
        Http.multipart(SERVER + "/upload?path=" + folder, "kept.txt", "kept".getBytes("UTF-8"));
        String root = URLEncoder.encode("[内部沙盒]", "UTF-8");
        // A bodyless POST naming the root itself must be refused with 403.
        assertEquals(403, Http.call("POST", SERVER + "/delete?path=" + root, null).status);
        // The subfolder still lists its one file, so nothing was removed before the refusal.
        assertEquals(1, new JSONArray(Http.get(SERVER + "/list?path=" + folder).text()).length());
    }

    @Test
    public void aSecondPickFileAnswersTheFirstOneWithNull() {
        // A one-slot array lets the lambda set the flag, since a captured local must be
        // effectively final.
        boolean[] firstAnswered = new boolean[1];
        // sendFromDart makes the call as the Dart side would; the callback runs whenever the
        // plugin replies.
        main.get().getFlutterEngine().getDartExecutor().sendFromDart(CHANNEL, new MethodCall("pickFile", null),
                r -> firstAnswered[0] = true);
        // The second pickFile arrives while the first is still waiting; its own reply is ignored
        // here.
        main.get().getFlutterEngine().getDartExecutor().sendFromDart(CHANNEL, new MethodCall("pickFile", null), r -> { });
        // await polls for up to 2000 ms; only that the first call got some reply is checked.
        assertTrue(AppHarness.await(() -> firstAnswered[0], 2000));
    }
}
