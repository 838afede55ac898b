/*
 * Drives the transfer server on port 9089 as a peer would, through the Http helper, while the
 * harness plays Dart on the flutter_garvira_plugin channel. Each test offers a file with
 * /transfer/request, waits for onTransferRequest and answers with acceptTransfer or
 * rejectTransfer. It then uploads one multipart chunk and reads the outcome from /transfer/status
 * and onFileReceived. The manager singleton is reset before launch and the service is stopped
 * after each test, so no peer or transfer carries over.
 */
package com.cyvaza.pixcheese;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.didichuxing.doraemonkit.kit.obvetra.ObveTraManager;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Device transfer: a peer offers a file to the phone's transfer server (9089), and Dart answers. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTransferTest {
    private static final String CHANNEL = "flutter_garvira_plugin";
    private static final String SERVER = "http://127.0.0.1:9089";

    @Rule
    public final AppHarness app = new AppHarness();

    /** The transfer manager lives once a process: each test starts as a new process would. */
    @Before
    public void startService() throws Exception {
        // Nulling the static instance before launch drops the last test's manager, so the service
        // started below builds a new one with no peers or transfers.
        Field instance = ObveTraManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app.launch();
        app.success(CHANNEL, "startTransferService", null);
        // The service must report isRunning before any request is sent to it.
        assertEquals(true, ((Map<?, ?>) app.success(CHANNEL, "getTransferServiceInfo", null)).get("isRunning"));
    }

    @After
    public void stopService() {
        app.success(CHANNEL, "stopTransferService", null);
    }

    /** The peer's offer of a file; Dart hears of it, and its transfer id comes back. */
    private String offer(String transferId, String name, int size) throws Exception {
        JSONObject request = new JSONObject().put("type", "transfer:request").put("transferId", transferId)
                .put("from", "peer-1").put("senderName", "Pixel Peer").put("senderPlatform", "android")
                .put("payload", new JSONObject().put("kind", "file").put("name", name).put("size", size).put("mime", "image/jpeg"));
        // The server answers success at once; the offer reaches Dart separately as
        // onTransferRequest, matched here by transferId.
        assertEquals(true, new JSONObject(Http.post(SERVER + "/transfer/request", request.toString()).text()).getBoolean("success"));
        assertTrue(AppHarness.await(() -> app.sent(CHANNEL, "onTransferRequest").stream()
                .anyMatch(r -> transferId.equals(((Map<?, ?>) r).get("transferId"))), 5000));
        return transferId;
    }

    private static String status(String transferId) throws Exception {
        // Status values seen here: pending before an answer, then accepted or rejected, and
        // completed once the upload has landed.
        return new JSONObject(Http.get(SERVER + "/transfer/status?transferId=" + transferId).text()).getString("status");
    }

    private static Http upload(String transferId, byte[] bytes) throws Exception {
        // Sends the whole file as chunk 0 of 1, with chunk_0 as the part's file name and
        // holiday.jpg in the fields, whatever name was offered.
        return Http.multipart(SERVER + "/transfer/upload", "chunk_0", bytes,
                "transferId", transferId, "chunkIndex", "0", "totalChunks", "1", "fileName", "holiday.jpg");
    }

    @Test
    public void anAnnouncedPeersAcceptedFileLandsOnThePhoneByteForByte() throws Exception {
        JSONObject peer = new JSONObject().put("peerId", "peer-1").put("name", "Pixel Peer").put("platform", "android")
                .put("ip", "127.0.0.1").put("transferPort", 9099).put("capabilities", new JSONArray().put("file").put("text"));
        Http.post(SERVER + "/transfer/announce", peer.toString());
        // With a fresh manager the announced peer is the only one, so it sits at index 0, and its
        // capabilities keep their order.
        JSONObject listed = new JSONObject(Http.get(SERVER + "/transfer/devices").text()).getJSONArray("devices").getJSONObject(0);
        assertEquals("peer-1", listed.getString("peerId"));
        assertEquals("text", listed.getJSONArray("capabilities").getString(1));

        byte[] bytes = new byte[300_000];
        for (int i = 0; i < bytes.length; i++) {
            // A repeating 0..250 pattern, so a dropped, repeated or shifted byte changes the
            // content.
            bytes[i] = (byte) (i % 251);
        }
        String id = offer("t-accept", "holiday.jpg", bytes.length);
        assertEquals("pending", status(id));
        app.success(CHANNEL, "acceptTransfer", Collections.singletonMap("transferId", id));
        assertEquals("accepted", status(id));

        // One chunk of one brings progress straight to 1.0.
        assertEquals(1.0, new JSONObject(upload(id, bytes).text()).getDouble("progress"), 0);
        assertTrue(AppHarness.await(() -> !app.sent(CHANNEL, "onFileReceived").isEmpty(), 5000));
        Map<?, ?> received = (Map<?, ?>) app.sent(CHANNEL, "onFileReceived").get(0);
        assertEquals("peer-1", received.get("fromDeviceId"));
        assertEquals("holiday.jpg", received.get("fileName"));
        // saved to the phone's Downloads through MediaStore
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver()
                .openInputStream(Uri.parse((String) received.get("filePath")))) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        assertEquals("completed", status(id));
    }

    @Test
    public void aRejectedOfferRefusesItsUpload() throws Exception {
        String id = offer("t-reject", "secret.jpg", 4);
        app.success(CHANNEL, "rejectTransfer", Collections.singletonMap("transferId", id));
        assertEquals("rejected", status(id));

        Http refused = upload(id, new byte[] {1, 2, 3, 4});
        // The upload for a rejected transfer is refused with 500 and an error naming its status.
        assertEquals(500, refused.status);
        assertEquals("Transfer not accepted: rejected", new JSONObject(refused.text()).getString("error"));
        AppHarness.idle(0);
        assertTrue(app.sent(CHANNEL, "onFileReceived").isEmpty());
    }

    @Test
    public void anAcceptedEmptyFileIsReceivedAndCompletes() throws Exception {
        String id = offer("t-empty", "empty.txt", 0);
        app.success(CHANNEL, "acceptTransfer", Collections.singletonMap("transferId", id));
        // A zero-byte offer and a zero-byte upload still succeed and complete.
        assertEquals(200, upload(id, new byte[0]).status);
        assertEquals("completed", status(id));
    }
}
