/*
 * Exercises the app's two camera paths through the harness, which launches MainActivity, makes
 * channel calls as Dart would with app.success or app.call, and polls app.sent for what the app
 * reported back. The FTP tests start the server on a temporary folder and upload with a real
 * FTPClient logged in the way a camera would. They then check the file on disk and the
 * CAMERA_FTP_ON_GET_IMAGE reports. The PTP tests point the ptp.camera.card property at a card
 * folder, register a USB device and hand its attach intent to the activity, then wait for the
 * connect report before asking for handles, thumbnails and originals. The main controller and the
 * property are per test and undone in close.
 */
package com.cyvaza.pixcheese;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The camera jobs: the FTP server a camera uploads to, and a PTP camera on USB (the stand-in's card). */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    /**
     * Channel names: FTP for the upload server, PTP for the USB camera; calls and reports use the
     * same name.
     */
    private static final String FTP = "com.cyvaza.cheese.camera.ftp";
    private static final String PTP = "com.cyvaza.cheese.camera.ptp";

    @Rule
    public final AppHarness app = new AppHarness();
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<MainActivity> main;

    /**
     * Runs after every test: clearing the property keeps a later test from seeing this test's
     * card, and the activity is torn down only when the test got as far as launching it.
     */
    @After
    public void close() {
        System.clearProperty("ptp.camera.card");
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    /**
     * Encodes a single-colour JPEG at quality 90; the blue part is width % 255, so different sizes
     * give different bytes, e.g. 64 gives 64 and 1200 gives 180.
     */
    private static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 120, width % 255));
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Starts the FTP server on dir and logs a client in as the camera does (binary, passive). */
    private FTPClient loggedInFtpClient(File dir) throws Exception {
        // The start answer carries isSuccess and the port the server listens on, which the client
        // then connects to on loopback.
        Map<?, ?> started = (Map<?, ?>) app.success(FTP, "CAMERA_OPT_FTP_START_SERVER", Map.of("saveDirPath", dir.getPath()));
        assertEquals(true, started.get("isSuccess"));
        FTPClient client = new FTPClient();
        client.connect("127.0.0.1", (Integer) started.get("port"));
        assertTrue(client.login("pix", "123456"));
        client.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
        client.enterLocalPassiveMode();
        return client;
    }

    @Test
    public void ftpUploadReachesDartAndDiskAndStopAnswers() throws Exception {
        main = app.launch();
        File dir = tmp.newFolder("ftp");
        FTPClient client = loggedInFtpClient(dir);
        byte[] image = jpeg(64, 48);
        assertTrue(client.storeFile("DSC_0001.JPG", new java.io.ByteArrayInputStream(image)));
        client.logout();
        client.disconnect();
        String path = new File(dir, "DSC_0001.JPG").getPath();
        // Polls for up to 10 s for a report whose arguments are exactly the saved path, which is
        // saveDirPath plus the client's file name.
        assertTrue(AppHarness.await(() -> app.sent(FTP, "CAMERA_FTP_ON_GET_IMAGE").contains(Map.of("filePath", path)), 10000));
        assertArrayEquals(image, Files.readAllBytes(new File(path).toPath()));
        // Stopping answers only isSuccess true, with no other keys.
        assertEquals(Map.of("isSuccess", true), app.success(FTP, "CAMERA_OPT_FTP_STOP_SERVER", null));
    }

    @Test
    public void aFailedUploadOverAPictureLeavesTheNextUploadReportedAndKept() throws Exception {
        main = app.launch();
        File dir = tmp.newFolder("ftp");
        FTPClient client = loggedInFtpClient(dir);
        byte[] image = jpeg(64, 48);
        assertTrue(client.storeFile("DSC_0001.JPG", new java.io.ByteArrayInputStream(image)));
        // the same name again, with a data connection that can't be opened (a closed port)
        java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        int port = closed.getLocalPort();
        closed.close();
        // PORT takes the address, then the port split into high and low bytes, e.g. 50000 becomes
        // 195,80 since 195 * 256 + 80 = 50000.
        client.sendCommand("PORT", "127,0,0,1," + (port >> 8) + "," + (port & 255));
        client.sendCommand("STOR", "DSC_0001.JPG");
        // 425 is the FTP reply for a data connection that could not be opened.
        assertEquals(425, client.getReply());
        assertTrue(client.storeFile("DSC_0001.JPG", new java.io.ByteArrayInputStream(image)));
        client.logout();
        client.disconnect();
        String path = new File(dir, "DSC_0001.JPG").getPath();
        // Only the two successful uploads are reported; the failed STOR adds no report.
        assertTrue(AppHarness.await(() -> app.sent(FTP, "CAMERA_FTP_ON_GET_IMAGE").size() == 2, 10000));
        app.success(FTP, "CAMERA_OPT_FTP_STOP_SERVER", null);
        // After the failed attempt the file still holds the full image from the last upload.
        assertArrayEquals(image, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void ipCheckAnswersSuccessAndNoChangeWhileTheNetworkStaysTheSame() throws Exception {
        main = app.launch();
        app.success(FTP, "CAMERA_OPT_FTP_START_SERVER", Map.of("saveDirPath", tmp.newFolder("ftp").getPath()));
        // The answer is kept and compared only after stopping, so the server is stopped even if
        // the comparison fails.
        Object answer = app.success(FTP, "CAMERA_OPT_FTP_IS_NEED_CHANGE_SERVER_IP", null);
        app.success(FTP, "CAMERA_OPT_FTP_STOP_SERVER", null);
        assertEquals(Map.of("isSuccess", true, "isNeedChange", false), answer);
    }

    /**
     * The card property and the device, registered with permission granted by the true argument,
     * must be in place before launch; the attach then reaches the running activity as a new
     * intent.
     */
    private UsbDevice attach(File card) {
        System.setProperty("ptp.camera.card", card.getPath());
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/003", 0x04A9, 0x3250, 0, 0, 0, "Canon Inc.", "EOS R6",
                "1.0", new UsbConfiguration[0], "0", false, false, false, false, false).build(new IUsbSerialReader.Default());
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        main = app.launch();
        main.newIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return device;
    }

    /**
     * Waits up to 10 s for the first PTP report of method, naming it in any failure, and returns
     * that report's arguments.
     */
    private Map<?, ?> awaitCall(String method) {
        assertTrue(method, AppHarness.await(() -> !app.sent(PTP, method).isEmpty(), 10000));
        return (Map<?, ?>) app.sent(PTP, method).get(0);
    }

    @Test
    public void attachedCameraReachesDartAsConnected() throws Exception {
        attach(tmp.newFolder("card"));
        Map<?, ?> connected = awaitCall("CAMERA_SENDER_CONNECT");
        // Code 0 marks success, and deviceName is the product name rather than the /dev path.
        assertEquals(0, connected.get("code"));
        assertEquals("EOS R6", connected.get("deviceName"));
        assertEquals(0x04A9, connected.get("vendorId"));
    }

    @Test
    public void missingCardFolderIsAConnectError() {
        // The folder named none is never created, so connecting fails with code -1 and later
        // thumbnail calls answer CAMERA_ERROR.
        attach(new File(tmp.getRoot(), "none"));
        assertEquals(-1, awaitCall("CAMERA_CONNECT_ERROR").get("code"));
        assertEquals("CAMERA_ERROR", app.call(PTP, "CAMERA_OPT_GET_THUMB", Map.of("objectHandle", 1)).errorCode);
    }

    @Test
    public void thumbnailsAndOriginsOfTwoFilesAreSavedAndReported() throws Exception {
        File card = tmp.newFolder("card");
        Files.write(new File(card, "IMG_0001.JPG").toPath(), jpeg(1200, 800));
        // a RAW file (fetched in 1 MiB chunks): a JPEG with 1.5 MiB of data after it
        byte[] raw = Arrays.copyOf(jpeg(640, 480), 1_600_000);
        Files.write(new File(card, "IMG_0002.DNG").toPath(), raw);
        attach(card);
        awaitCall("CAMERA_SENDER_CONNECT");
        // Handle 1 is IMG_0001.JPG, as the origin report below confirms, and the storage id shows
        // up in saved paths as 00010001.
        assertEquals(Arrays.asList(1, 2), app.success(PTP, "CAMERA_OPT_SYNC_GET_STORAGE_IMAGE_HANDLES", Map.of("storageId", 0x00010001)));
        for (int handle = 1; handle <= 2; handle++) {
            app.success(PTP, "CAMERA_OPT_GET_THUMB", Map.of("objectHandle", handle));
            // isThumb is true only for handle 2, so handle 1 is answered with
            // CAMERA_IMAGE_DATA_ORIGIN and handle 2 with CAMERA_IMAGE_DATA_ORIGIN_THUMB, which
            // carries both paths.
            app.success(PTP, "CAMERA_OPT_GET_ORIGIN_IMAGE", Map.of("objectHandle", handle, "isThumb", handle == 2));
        }
        assertTrue(AppHarness.await(() -> app.sent(PTP, "CAMERA_IMAGE_DATA_THUMB").size() == 2
                && app.sent(PTP, "CAMERA_IMAGE_DATA_ORIGIN").size() == 1 && app.sent(PTP, "CAMERA_IMAGE_DATA_ORIGIN_THUMB").size() == 1, 10000));
        for (Object sent : app.sent(PTP, "CAMERA_IMAGE_DATA_THUMB")) {
            Map<?, ?> thumb = (Map<?, ?>) sent;
            assertEquals(0, thumb.get("code"));
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile((String) thumb.get("saveThumbPath"), bounds);
            // Only the bounds are decoded; each thumbnail's longer side is 160 px whether the
            // source was 1200 x 800 or 640 x 480.
            assertEquals(160, Math.max(bounds.outWidth, bounds.outHeight));
        }
        Map<?, ?> origin = (Map<?, ?>) app.sent(PTP, "CAMERA_IMAGE_DATA_ORIGIN").get(0);
        assertEquals(0, origin.get("code"));
        assertEquals(1, origin.get("objectHandle"));
        assertEquals("IMG_0001.JPG", origin.get("fileName"));
        File saved = new File((String) origin.get("saveOriginPath"));
        // Originals go under the files dir in camera/origin, then the storage id as eight hex
        // digits, then the camera's file name.
        assertEquals(new File(main.get().getFilesDir(), "camera/origin/00010001/IMG_0001.JPG"), saved);
        assertArrayEquals(Files.readAllBytes(new File(card, "IMG_0001.JPG").toPath()), Files.readAllBytes(saved.toPath()));
        Map<?, ?> both = (Map<?, ?>) app.sent(PTP, "CAMERA_IMAGE_DATA_ORIGIN_THUMB").get(0);
        assertEquals(0, both.get("code"));
        assertEquals(2, both.get("objectHandle"));
        assertArrayEquals(raw, Files.readAllBytes(new File((String) both.get("saveOriginPath")).toPath()));
        // The RAW file's thumbnail gets a .JPG name with a (1) suffix under camera/thumb.
        assertTrue(((String) both.get("saveThumbPath")).endsWith("camera/thumb/00010001/IMG_0002(1).JPG"));
    }

    @Test
    public void detachReleasesTheCamera() throws Exception {
        UsbDevice device = attach(tmp.newFolder("card"));
        awaitCall("CAMERA_SENDER_CONNECT");
        // Detach arrives as a broadcast, unlike the attach, which came as a new intent.
        main.get().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        assertEquals(false, awaitCall("CAMERA_STATUS").get("connected"));
        assertEquals("CAMERA_ERROR", app.call(PTP, "CAMERA_OPT_GET_THUMB", Map.of("objectHandle", 1)).errorCode);
    }

    @Test
    public void aShutDownCameraIsSilentAndAReconnectedOneReportsEachNewObjectOnce() throws Exception {
        File card = tmp.newFolder("card");
        attach(card);
        awaitCall("CAMERA_SENDER_CONNECT");
        // Shutting down reports disconnected, and a file added afterwards draws no
        // CAMERA_ON_OBJECT_ADD within 1.5 s.
        app.success(PTP, "CAMERA_OPT_SHUT_DOWN", null);
        assertEquals(false, awaitCall("CAMERA_STATUS").get("connected"));
        Files.write(new File(card, "IMG_0001.JPG").toPath(), jpeg(64, 48));
        assertFalse(AppHarness.await(() -> !app.sent(PTP, "CAMERA_ON_OBJECT_ADD").isEmpty(), 1500));

        // Reconnecting answers true and repeats the connect report, hence the count of 2.
        assertEquals(true, app.success(PTP, "CAMERA_OPT_CONNECT_CAMERA", null));
        assertTrue(AppHarness.await(() -> app.sent(PTP, "CAMERA_SENDER_CONNECT").size() == 2, 10000));
        Files.write(new File(card, "IMG_0002.JPG").toPath(), jpeg(64, 48));
        assertTrue(AppHarness.await(() -> !app.sent(PTP, "CAMERA_ON_OBJECT_ADD").isEmpty(), 10000));
        AppHarness.await(() -> false, 1500); // a second report would come within the stand-in's 500 ms scan
        // Exactly one add report, for handle 2: IMG_0001.JPG, written while shut down, is never
        // reported, and IMG_0002.JPG only once.
        assertEquals(List.of(Map.of("objectHandle", 2, "storageId", 0x00010001)), app.sent(PTP, "CAMERA_ON_OBJECT_ADD"));
    }
}
