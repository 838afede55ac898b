/*
 * Exercises the USB storage picker plugin through four channels: a method channel for calls and
 * three event channels for device changes, directory streams and copy progress. Devices and
 * volumes are placed in Robolectric's shadow UsbManager and StorageManager before the activity
 * launches, and files live in a temporary folder. System answers such as permission grants and
 * mount broadcasts are delivered the way the platform delivers them. Calls answered at once go
 * through the harness's success or call. Calls the plugin answers later go through send, whose
 * reply slot the test polls. Each event channel is listened to before the actions whose events it
 * must record.
 */
package com.cyvaza.pixcheese;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The USB storage picker plugin (com.ixribex.usb_storage_picker) as the app registers it. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class UsbStoragePickerTest {
    private static final String METHODS = "com.ixribex.usb_storage_picker/methods";
    private static final String DEVICES = "com.ixribex.usb_storage_picker/device_events";
    private static final String STREAM = "com.ixribex.usb_storage_picker/directory_stream";
    private static final String COPY = "com.ixribex.usb_storage_picker/copy_progress";

    /**
     * Two rules: the harness, and a temporary folder that holds every device root and file and is
     * removed after each test.
     */
    @Rule
    public final AppHarness app = new AppHarness();
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The application context is used for system services, broadcasts and the cache directory.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each test sets this when it launches, after its devices are in place; send reaches the
     * Flutter engine through it.
     */
    private ActivityController<MainActivity> main;

    /** A Dart-side call answered later: its reply lands in the array's slot. */
    private MethodChannel.Envelope[] send(String method, Object args) {
        // The slot stays null until the plugin replies; an array is used because the lambda cannot
        // assign a local.
        MethodChannel.Envelope[] reply = new MethodChannel.Envelope[1];
        main.get().getFlutterEngine().getDartExecutor().sendFromDart(METHODS, new MethodCall(method, args),
                r -> reply[0] = (MethodChannel.Envelope) r);
        // The harness's idle step runs before returning, so a test can read a still-null slot as a
        // reply that is pending.
        AppHarness.idle(0);
        return reply;
    }

    private <T> T ok(String method, Object args) {
        // This is an unchecked cast to the caller's target type, so a wrong type fails only where
        // the value is used.
        return (T) app.success(METHODS, method, args);
    }

    private static File write(File dir, String name, int size) throws IOException {
        byte[] bytes = new byte[size];
        // Seeding with the size makes content repeatable per size, and files of different sizes
        // differ in content, which the byte comparisons in the copy tests rely on.
        new Random(size).nextBytes(bytes);
        File file = new File(dir, name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static List<Object> values(List<Map<String, Object>> maps, String key) {
        List<Object> values = new ArrayList<>();
        // A missing key adds null, so the result keeps one entry per map, in order.
        maps.forEach(map -> values.add(map.get(key)));
        return values;
    }

    @Test
    public void listsAMassStorageDeviceThenItsMountedVolume_andAnswersTheUsbPermissionRequest() throws Exception {
        UsbManager usb = context.getSystemService(UsbManager.class);
        // One configuration with a single interface of the mass-storage class, which the test
        // expects to be reported as usbMassStorage.
        UsbConfiguration config = new UsbConfiguration(1, "bulk only", 0, 50);
        config.setInterfaces(new Parcelable[] {new UsbInterface(0, 0, "storage", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 80)});
        UsbDevice stick = new UsbDevice.Builder("/dev/bus/usb/001/005", 0x0781, 0x5581, 0, 0, 0, "Maker", "Stick",
                "1.0", new UsbConfiguration[] {config}, "0", false, false, false, false, false).build(new IUsbSerialReader.Default());
        // false adds the device without permission, so it is listed as permissionRequired.
        shadowOf(usb).addOrUpdateUsbDevice(stick, false);
        main = app.launch();
        // Listening before any change so both connected events are in the record checked at the
        // end.
        app.success(DEVICES, "listen", null);

        List<Map<String, Object>> devices = ok("getConnectedDevices", null);
        assertEquals(Arrays.asList(stick.getDeviceName()), values(devices, "id"));
        assertEquals("usbMassStorage", devices.get(0).get("sourceType"));
        assertEquals("permissionRequired", devices.get(0).get("status"));

        // The user's answer reaches the app as the system gives it: a broadcast to its PendingIntent.
        MethodChannel.Envelope[] granted = send("requestPermission", Map.of("deviceId", stick.getDeviceName()));
        // The request is still unanswered: the reply waits for the permission broadcast.
        assertNull(granted[0]);
        // The shadow grants permission before the broadcast, so the later hasPermission call sees
        // it.
        shadowOf(usb).addOrUpdateUsbDevice(stick, true);
        // FLAG_NO_CREATE returns the PendingIntent the plugin already made for this action and
        // package instead of creating one; if none existed, answer would be null and send would
        // throw.
        PendingIntent answer = PendingIntent.getBroadcast(context, 0,
                new Intent("com.ixribex.usb_storage_picker.USB_PERMISSION").setPackage(context.getPackageName()),
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE);
        // The fill-in intent carries the device and the grant, as the system's answer does.
        answer.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, stick).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // await polls up to 5000 ms for the reply callback.
        assertTrue(AppHarness.await(() -> granted[0] != null, 5000));
        assertEquals(true, granted[0].value);
        assertEquals(true, ok("hasPermission", Map.of("deviceId", stick.getDeviceName())));

        // The system mounts the stick: its volume replaces the USB entry, with no "disconnected".
        File root = tmp.newFolder("ABCD-1234");
        // The volume is mounted with the temporary folder as its root, and its uuid argument
        // ABCD-1234 is what getConnectedDevices then reports as the id.
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolume("public:8,1", root, root,
                "USB drive", false, true, false, false, false, 0, Process.myUserHandle(), null, "ABCD-1234", Environment.MEDIA_MOUNTED));
        // The mount broadcast carries the root as its data URI.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(root)));
        AppHarness.idle(0);
        devices = ok("getConnectedDevices", null);
        // Only the volume is listed: the USB entry was replaced, not kept beside it.
        assertEquals(Arrays.asList("ABCD-1234"), values(devices, "id"));
        assertEquals(root.getPath(), devices.get(0).get("rootPath"));
        assertEquals("storageVolume", devices.get(0).get("sourceType"));
        // The vendor id 0x0781 carries over from the USB device to the volume entry.
        assertEquals(0x0781, devices.get(0).get("vendorId"));
        // Exactly two connected events with no disconnected one between them, so the swap was not
        // reported as a removal.
        assertEquals(Arrays.asList(Map.of("type", "connected", "deviceId", stick.getDeviceName()),
                Map.of("type", "connected", "deviceId", "ABCD-1234")), app.sent(DEVICES, "event"));
    }

    /**
     * Builds the same mass-storage device as the first test's; only the device path differs, and
     * that path serves as its id.
     */
    private static UsbDevice massStorage(String name) {
        UsbConfiguration config = new UsbConfiguration(1, "bulk only", 0, 50);
        config.setInterfaces(new Parcelable[] {new UsbInterface(0, 0, "storage", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 80)});
        return new UsbDevice.Builder(name, 0x0781, 0x5581, 0, 0, 0, "Maker", "Stick",
                "1.0", new UsbConfiguration[] {config}, "0", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    @Test
    public void aUsbPermissionAnswerReachesOnlyTheRequestForItsDevice() throws Exception {
        UsbManager usb = context.getSystemService(UsbManager.class);
        UsbDevice first = massStorage("/dev/bus/usb/001/005");
        UsbDevice second = massStorage("/dev/bus/usb/001/006");
        shadowOf(usb).addOrUpdateUsbDevice(first, false);
        shadowOf(usb).addOrUpdateUsbDevice(second, false);
        main = app.launch();

        // Both requests stay pending at once, each waiting for the answer naming its own device.
        MethodChannel.Envelope[] firstAnswer = send("requestPermission", Map.of("deviceId", first.getDeviceName()));
        MethodChannel.Envelope[] secondAnswer = send("requestPermission", Map.of("deviceId", second.getDeviceName()));
        // Both answers go through the one PendingIntent; only EXTRA_DEVICE in the fill-in intent
        // says which request is settled.
        PendingIntent answer = PendingIntent.getBroadcast(context, 0,
                new Intent("com.ixribex.usb_storage_picker.USB_PERMISSION").setPackage(context.getPackageName()),
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE);
        answer.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, first).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertTrue(AppHarness.await(() -> firstAnswer[0] != null, 5000));
        assertEquals(true, firstAnswer[0].value);
        // The first device's grant left the second request unanswered.
        assertNull(secondAnswer[0]);
        answer.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, second).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        assertTrue(AppHarness.await(() -> secondAnswer[0] != null, 5000));
        // A refusal answers with the value false rather than an error.
        assertEquals(false, secondAnswer[0].value);
    }

    @Test
    public void aSecondFolderPickerRequestAnswersThePendingOneFalse() throws Exception {
        // A mounted volume whose id is ABCD-1234, so the request can find the device by that id.
        File root = tmp.newFolder("ABCD-1234");
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolume("public:8,1", root, root,
                "USB drive", false, true, false, false, false, 0, Process.myUserHandle(), null, "ABCD-1234", Environment.MEDIA_MOUNTED));
        main = app.launch();

        // With this access mode the request waits on a folder picker rather than a USB broadcast.
        Map<String, Object> args = Map.of("deviceId", "ABCD-1234", "accessMode", "securityScopedFolder");
        MethodChannel.Envelope[] first = send("requestPermission", args);
        assertNull(first[0]);
        MethodChannel.Envelope[] second = send("requestPermission", args);
        // Only one picker can be pending: the second request settles the first with false and
        // stays pending itself.
        assertTrue(AppHarness.await(() -> first[0] != null, 5000));
        assertEquals(false, first[0].value);
        assertNull(second[0]);
    }

    @Test
    public void listsWithFiltersAndSort_andStreamsTheDirectoryToComplete() throws Exception {
        // Each file tests a filter: b.png, d.jpg, c.JPG and a.jpg pass; tiny.jpg is under minSize
        // 10; .hidden.jpg is a dot file and is dropped despite its 500 bytes; notes.txt has the
        // wrong extension; sub.jpg is a directory that filesOnly removes.
        File dir = tmp.newFolder("DCIM");
        write(dir, "a.jpg", 100);
        write(dir, "b.png", 400);
        write(dir, "c.JPG", 200);
        write(dir, "d.jpg", 300);
        write(dir, "tiny.jpg", 5);
        write(dir, ".hidden.jpg", 500);
        write(dir, "notes.txt", 600);
        new File(dir, "sub.jpg").mkdir();
        main = app.launch();

        List<Map<String, Object>> listed = ok("listDirectory", Map.of("path", dir.getPath(), "filter", Map.of(
                "allowedExtensions", List.of("jpg", "png"), "filesOnly", true, "minSize", 10, "sortBy", "size", "sortAscending", false)));
        // Descending sizes 400, 300, 200, 100; c.JPG passing shows the extension match ignores
        // case.
        assertEquals(Arrays.asList("b.png", "d.jpg", "c.JPG", "a.jpg"), values(listed, "name"));
        // Size arrives as a Number whose boxed type is not fixed, so it is compared as a long.
        assertEquals(400L, ((Number) listed.get(0).get("size")).longValue());

        // Listening first so both the batch and the end event are recorded.
        app.success(STREAM, "listen", null);
        // The call answers true at once; the listing then arrives as events carrying the given
        // deviceId.
        assertEquals(true, ok("startListDirectoryStream", Map.of("path", dir.getPath(), "streamId", "s1", "deviceId", "ABCD-1234",
                "filter", Map.of("allowedExtensions", List.of("png"), "filesOnly", true))));
        // Exactly two events: one batch holding b.png, the only png, then the completion marker
        // with total 1.
        assertTrue(AppHarness.await(() -> app.sent(STREAM, "event").size() == 2, 5000));
        Map<String, Object> batch = (Map<String, Object>) app.sent(STREAM, "event").get(0);
        assertEquals(Arrays.asList("b.png"), values((List<Map<String, Object>>) batch.get("files"), "name"));
        assertEquals("ABCD-1234", batch.get("deviceId"));
        assertEquals(Map.of("complete", true, "total", 1), app.sent(STREAM, "event").get(1));
    }

    @Test
    public void aStreamCancelledAtOnceEndsCancelledAndNeverComplete() throws Exception {
        File dir = tmp.newFolder("DCIM");
        // 300 files make the listing long enough that the cancel can arrive while it runs.
        for (int i = 0; i < 300; i++) {
            write(dir, "IMG_" + i + ".jpg", 100);
        }
        main = app.launch();
        app.success(STREAM, "listen", null);
        send("startListDirectoryStream", Map.of("path", dir.getPath(), "streamId", "s1"));
        // The cancel is sent right after the start, without waiting for any batch.
        send("cancelListDirectory", Map.of("streamId", "s1"));
        assertTrue(AppHarness.await(() -> app.sent(STREAM, "event").contains(Map.of("error", "STREAM_CANCELLED")), 5000));
        // The condition never holds, so this simply waits 300 ms for any late event to arrive
        // before the check.
        AppHarness.await(() -> false, 300); // what else comes
        List<Object> ends = new ArrayList<>(app.sent(STREAM, "event"));
        // Batches sent before the cancel took effect are allowed; only end events are compared.
        ends.removeIf(event -> ((Map<?, ?>) event).containsKey("files"));
        // STREAM_CANCELLED is the only end event; no completion marker follows a cancel.
        assertEquals(List.of(Map.of("error", "STREAM_CANCELLED")), ends);
    }

    @Test
    public void copiesToCacheWithProgress_andFromAManifest() throws Exception {
        File dir = tmp.newFolder("DCIM");
        // At 100,000 bytes the photo is reported in more than one progress step.
        File photo = write(dir, "a.jpg", 100_000);
        File other = write(dir, "b.png", 3000);
        main = app.launch();
        app.success(COPY, "listen", null);

        Map<String, Object> copied = ok("copyFilesToCache", Map.of("deviceId", "ABCD-1234",
                "filePaths", List.of(photo.getPath(), new File(dir, "gone.jpg").getPath())));
        List<Map<String, Object>> files = (List<Map<String, Object>>) copied.get("files");
        File cached = new File((String) files.get(0).get("cachePath"));
        // The copy lands one folder below usb_storage_cache in the app's cache directory, so that
        // directory is its grandparent.
        assertEquals(new File(context.getCacheDir(), "usb_storage_cache"), cached.getParentFile().getParentFile());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(cached.toPath()));
        assertEquals(1, files.size());
        List<Map<String, Object>> events = (List) app.sent(COPY, "event");
        // The second event is a partial copying update, with bytesCopied still under the 100,000
        // total.
        assertEquals("copying", events.get(1).get("status"));
        assertTrue(((Number) events.get(1).get("bytesCopied")).longValue() < 100_000);
        // The last two events are the photo's completion and then the missing file's error with
        // code 1003.
        assertEquals("completed", events.get(events.size() - 2).get("status"));
        assertEquals("error", events.get(events.size() - 1).get("status"));
        assertEquals(1003, events.get(events.size() - 1).get("errorCode"));

        File manifest = new File(tmp.getRoot(), "manifest.txt");
        // One path padded with a blank line and spaces; the manifest reader must trim it and skip
        // the empty line.
        Files.write(manifest.toPath(), ("\n  " + other.getPath() + "  \n").getBytes());
        File target = new File(tmp.getRoot(), "picked");
        copied = ok("copyFilesFromManifest", Map.of("manifestPath", manifest.getPath(),
                "deviceId", "ABCD-1234", "targetDirectory", target.getPath()));
        files = (List<Map<String, Object>>) copied.get("files");
        // With targetDirectory the file is copied straight into that folder under its own name,
        // and cachePath reports that location.
        assertEquals(new File(target, "b.png").getPath(), files.get(0).get("cachePath"));
        assertArrayEquals(Files.readAllBytes(other.toPath()), Files.readAllBytes(new File(target, "b.png").toPath()));
        // A manifest that does not exist fails the call with COPY_MANIFEST_ERROR.
        assertEquals("COPY_MANIFEST_ERROR", app.call(METHODS, "copyFilesFromManifest", Map.of("manifestPath",
                new File(tmp.getRoot(), "none.txt").getPath(), "deviceId", "ABCD-1234")).errorCode);
    }

    @Test
    public void sameNamedFilesFromTwoFoldersCopyToTwoCacheFiles() throws Exception {
        // Same name in two folders with sizes 100 and 200, so the contents differ; if the second
        // copy overwrote the first, the first comparison would fail.
        File one = write(tmp.newFolder("DCIM"), "a.jpg", 100);
        File two = write(tmp.newFolder("Camera"), "a.jpg", 200);
        main = app.launch();

        Map<String, Object> copied = ok("copyFilesToCache", Map.of("deviceId", "ABCD-1234",
                "filePaths", List.of(one.getPath(), two.getPath())));
        List<Map<String, Object>> files = (List<Map<String, Object>>) copied.get("files");
        assertArrayEquals(Files.readAllBytes(one.toPath()), Files.readAllBytes(new File((String) files.get(0).get("cachePath")).toPath()));
        assertArrayEquals(Files.readAllBytes(two.toPath()), Files.readAllBytes(new File((String) files.get(1).get("cachePath")).toPath()));
    }

    @Test
    public void copyResultTimestampIsUtc() throws Exception {
        File photo = write(tmp.newFolder("DCIM"), "a.jpg", 100);
        main = app.launch();
        // The default zone is saved and restored in finally, so later tests keep the runner's
        // zone.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            Map<String, Object> copied = ok("copyFilesToCache", Map.of("deviceId", "ABCD-1234", "filePaths", List.of(photo.getPath())));
            long stamped = Instant.parse((String) copied.get("timestamp")).toEpochMilli();
            // Tokyo is nine hours ahead of UTC, so a local time marked as UTC would miss by
            // 32,400,000 ms, far outside the 60,000 ms allowed.
            assertTrue(Math.abs(System.currentTimeMillis() - stamped) < 60_000);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void cancelCopyStopsTheRunningCopyBeforeItsNextFile() throws Exception {
        File dir = tmp.newFolder("DCIM");
        // A pipe stands in for a slow stick: the copy waits on it until the test writes.
        File slow = new File(dir, "slow.jpg");
        // mkfifo must exit with 0; reading the named pipe blocks until a writer opens it, so the
        // copy stalls on slow.jpg.
        assertEquals(0, new ProcessBuilder("mkfifo", slow.getPath()).start().waitFor());
        File next = write(dir, "next.jpg", 100);
        File target = new File(tmp.getRoot(), "picked");
        main = app.launch();
        app.success(COPY, "listen", null);

        // The reply stays pending while the copy is stuck on the pipe.
        MethodChannel.Envelope[] copy = send("copyFilesToCache", Map.of("deviceId", "ABCD-1234",
                "filePaths", List.of(slow.getPath(), next.getPath()), "targetDirectory", target.getPath()));
        // A first progress event shows the copy has begun before the cancel is sent.
        assertTrue(AppHarness.await(() -> !app.sent(COPY, "event").isEmpty(), 5000));
        // cancelCopy answers at once; the running copy only sees the request later.
        app.success(METHODS, "cancelCopy", null);
        // Writing three bytes and closing the pipe ends the blocked read, letting the copy go on
        // to where it checks for the cancel.
        try (FileOutputStream pipe = new FileOutputStream(slow)) {
            pipe.write(new byte[] {1, 2, 3});
        }
        assertTrue(AppHarness.await(() -> copy[0] != null, 5000));
        // The cancelled copy fails with COPY_ERROR; slow.jpg was finished and next.jpg was never
        // begun.
        assertEquals("COPY_ERROR", copy[0].errorCode);
        assertTrue(new File(target, "slow.jpg").exists());
        assertFalse(new File(target, "next.jpg").exists());
    }

    @Test
    public void thumbnailIsAScaledDecodableJpeg_andCallsAreAnsweredAfterDispose() throws Exception {
        File dir = tmp.newFolder("DCIM");
        File png = new File(dir, "red.png");
        // A solid red 400 by 300 image, wider than tall, saved as PNG.
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        main = app.launch();

        // dispose answers null, and the calls that follow are still answered.
        assertNull(ok("dispose", null));
        byte[] jpeg = ok("getFileThumbnail", Map.of("filePath", png.getPath(), "width", 100, "height", 100));
        Bitmap thumb = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertNotNull(thumb);
        // The thumbnail fits within 100 by 100 and stays landscape; 400 by 300 scaled to fit would
        // give at most 100 by 75.
        assertTrue(thumb.getWidth() <= 100 && thumb.getHeight() <= 100 && thumb.getWidth() > thumb.getHeight());
        int centre = thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2);
        // Thresholds rather than exact values allow for JPEG loss at the centre pixel.
        assertTrue(Color.red(centre) > 200 && Color.green(centre) < 50);
        // An unfiltered listing still works after dispose and shows the one file.
        assertEquals(Arrays.asList("red.png"), values(ok("listDirectory", Map.of("path", dir.getPath())), "name"));
    }
}
