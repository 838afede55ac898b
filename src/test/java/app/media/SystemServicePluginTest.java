/*
 * Drives the app's system service method channel end to end. Each test sets up Robolectric shadows
 * (permissions, settings, system service state, files), launches the app through AppHarness, sends
 * Dart-side calls and checks the replies and their side effects. Most calls go through
 * app.success, which waits for one reply and fails on an error or a missing handler. Calls whose
 * reply waits on the user's answer go through send, which only collects replies. The low memory
 * test reads what the app sent to Dart from the harness's record, and MemoryWarningManager's
 * static flag is cleared before each test.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.cyvaza.pixcheese.AppHarness;
import com.cyvaza.pixcheese.MainActivity;
import com.cyvaza.pixcheese.core_business.service.KeepAliveService;

import common.MemoryWarningManager;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;

/** The system service channel, as MainActivity attaches it. */
@RunWith(RobolectricTestRunner.class)
public class SystemServicePluginTest {
    /**
     * The name must match the channel MainActivity registers; under any other name every call is
     * answered as not implemented and app.success fails.
     */
    private static final String CHANNEL = "com.cyvaza.cheese.system.service";

    /**
     * The rule installs the recording Dart side before each test and removes it after, so launch,
     * success and sent work only inside a test.
     */
    @Rule
    public final AppHarness app = new AppHarness();

    private final Application context = RuntimeEnvironment.getApplication();

    /** MemoryWarningManager listens to the application once a process: each test starts as a new process would. */
    @Before
    public void freshProcess() throws Exception {
        // The field is private and static, so it is reached by reflection and set with a null
        // target. If it is renamed, getDeclaredField throws and every test in the class fails
        // before it starts. Clearing it lets each test's launch register the listener again, which
        // systemLowMemoryReachesDart depends on.
        java.lang.reflect.Field listening = MemoryWarningManager.class.getDeclaredField("listening");
        listening.setAccessible(true);
        listening.setBoolean(null, false);
    }

    /** A Dart-side call whose replies, however late and however many, are collected. */
    private static List<Object> send(MainActivity activity, String method, Object args) {
        // Unlike AppHarness.call, nothing here waits: the list is returned at once and fills as
        // replies arrive, so a test can check that no reply has come yet and later that exactly
        // one did.
        List<Object> replies = new ArrayList<>();
        activity.getFlutterEngine().getDartExecutor().sendFromDart(CHANNEL, new MethodCall(method, args),
                r -> replies.add(((MethodChannel.Envelope) r).value));
        return replies;
    }

    @Test
    public void deviceInfoComesFromTheSystem() {
        // The permission and the Settings values are in place before launch. Memory and IMEI are
        // set after launch on the activity's own system services, which the plugin reads at call
        // time.
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        Settings.Global.putString(context.getContentResolver(), Settings.Global.DEVICE_NAME, "Kitchen phone");
        MainActivity activity = app.launch().get();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // The 8,000,000,000 bytes come back as memoryMB 8000, so the plugin divides by 1,000,000;
        // dividing by 1024 × 1024 would give 7629.
        memory.totalMem = 8_000_000_000L;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setImei("356938035643809");

        Map<?, ?> info = (Map<?, ?>) app.success(CHANNEL, "DEVICE_INFO", null);
        assertEquals(8000L, info.get("memoryMB"));
        assertEquals("356938035643809", info.get("imei"));
        assertEquals("a1b2c3d4", app.success(CHANNEL, "ANDROID_ID", null));
        assertEquals("Kitchen phone", app.success(CHANNEL, "GET_PHONE_DEVICE_NAME", null));
    }

    @Test
    public void storageInfoComesFromTheSystemAndTheAppsFiles() throws Exception {
        // The arguments are 1000 total blocks, 400 free and 300 available. The reply's free is 300
        // blocks, so it reports the blocks available to the app rather than all free blocks.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 400, 300);
        StorageStats stats = new StorageStats();
        stats.codeBytes = 50_000_000L;
        stats.dataBytes = 40_000_000L;
        // The expected app total is 50,000,000 + 40,000,000 = 90,000,000; counting these
        // 10,000,000 cache bytes on top would give 100,000,000.
        stats.cacheBytes = 10_000_000L;
        // The stats are keyed by the default volume, this package and this user, and the plugin's
        // query must use the same three for the shadow to return them.
        shadowOf(context.getSystemService(StorageStatsManager.class)).addStorageStats(
                StorageManager.UUID_DEFAULT, context.getPackageName(), Process.myUserHandle(), stats);
        // A single 1234-byte file in the files directory gives the breakdown an exact size and an
        // exact file count to check.
        Files.write(new File(context.getFilesDir(), "model.bin").toPath(), new byte[1234]);
        app.launch();

        Map<?, ?> device = (Map<?, ?>) app.success(CHANNEL, "GET_STORAGE_INFO", null);
        assertEquals(1000L * ShadowStatFs.BLOCK_SIZE, device.get("total"));
        assertEquals(300L * ShadowStatFs.BLOCK_SIZE, device.get("free"));
        // data bytes already hold the cache
        assertEquals(Collections.singletonMap("total_app_storage", 90_000_000L),
                app.success(CHANNEL, "GET_APP_STORAGE_INFO", null));
        Map<?, ?> breakdown = (Map<?, ?>) app.success(CHANNEL, "GET_APP_STORAGE_BREAKDOWN", null);
        // The first sandbox root is taken as the internal one, and the next assertion fails if the
        // plugin lists its roots in another order.
        Map<?, ?> internal = (Map<?, ?>) ((List<?>) breakdown.get("sandbox_roots")).get(0);
        assertEquals("internal", internal.get("relativePath"));
        Map<?, ?> files = null;
        // Scans every directory of the internal root. When several are named files the last one
        // wins; when none is, files stays null and the size check throws.
        for (Object dir : (List<?>) internal.get("directories")) {
            files = "files".equals(((Map<?, ?>) dir).get("relativePath")) ? (Map<?, ?>) dir : files;
        }
        assertEquals(1234L, files.get("logicalBytes"));
        assertEquals(1, files.get("fileCount"));
    }

    @Test
    public void networkTypesAndCellTowersComeFromTheSystem() {
        // Fine location is granted so the cell query reports granted and lists the tower.
        // Connectivity and telephony state are set before launch.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capabilities are attached to the shadow's current active network. With internet and
        // validated set, the reply lists a single active WIFI entry.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        // This is one registered LTE cell with MCC 460, MNC 01, TAC 4321 and cell identity 123456.
        shadowOf(context.getSystemService(TelephonyManager.class)).setAllCellInfo(Collections.singletonList(
                CellInfoLteBuilder.newBuilder().setRegistered(true).setCellIdentity(CellIdentityLteBuilder.newBuilder()
                        .setMcc("460").setMnc("01").setTac(4321).setCi(123456).build()).build()));
        app.launch();

        assertEquals(Collections.singletonList(Map.of("type", "WIFI", "isActive", true)),
                app.success(CHANNEL, "getNetworkTypes", null));
        Map<?, ?> cells = (Map<?, ?>) app.success(CHANNEL, "getCellularBaseStations", null);
        assertEquals("granted", cells.get("permissionState"));
        Map<?, ?> cell = (Map<?, ?>) ((List<?>) cells.get("baseStations")).get(0);
        // The reply carries the MCC as the string given, a carrier name the plugin supplies (none
        // is set on the cell), the TAC as 4321 and the cell identity under eci as 123456.
        assertEquals(Arrays.asList("LTE", "460", "联通", 4321, 123456), Arrays.asList(cell.get("radioType"),
                cell.get("mcc"), cell.get("carrierName"), cell.get("tac"), cell.get("eci")));
    }

    @Test
    public void keepAliveStartsTheServiceAndStopKeepAliveStopsIt() {
        // Foreground service, its media playback type and notifications are granted so that
        // starting the service and posting its notification go through.
        shadowOf(context).grantPermissions(Manifest.permission.FOREGROUND_SERVICE,
                Manifest.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK, Manifest.permission.POST_NOTIFICATIONS);
        app.launch();

        assertEquals(true, app.success(CHANNEL, "APP_KEEP_ALIVE", Map.of("isKeepAlive", true)));
        // The call starts KeepAliveService by intent. Robolectric only records that intent, so the
        // service is then built and run by hand from it.
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), started.getComponent().getClassName());
        // Running onCreate and onStartCommand is what makes the service post its foreground
        // notification.
        KeepAliveService service = Robolectric.buildService(KeepAliveService.class, started).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Once the service is running, a second keep-alive request answers with a text message
        // instead of true.
        assertEquals("保活已经开启", app.success(CHANNEL, "APP_KEEP_ALIVE", Map.of("isKeepAlive", true)));

        // Stopping answers true and records a stop of the same service. A keep-alive call with
        // false then answers with a different text.
        assertEquals(true, app.success(CHANNEL, "STOP_KEEP_ALIVE", null));
        assertEquals(KeepAliveService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        assertEquals("保活已经关闭", app.success(CHANNEL, "APP_KEEP_ALIVE", Map.of("isKeepAlive", false)));
    }

    @Test
    public void imagePermissionIsAskedThenAnsweredOnce() {
        MainActivity activity = app.launch().get();
        // Sent with send because the reply waits for the user's answer; app.success would give up
        // after 10 s with no reply.
        List<Object> replies = send(activity, "REQUEST_IMAGE_PERMISSION", null);
        // After the looper runs there is still no reply, only a request for READ_MEDIA_IMAGES
        // under code 101.
        AppHarness.idle(0);
        assertEquals(Collections.emptyList(), replies);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(101, asked.requestCode);
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, asked.requestedPermissions[0]);

        // The permission is granted on the shadow first, so any check the plugin makes inside the
        // callback sees it held.
        shadowOf(context).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // The result is delivered twice, yet the pending call's list ends with a single true.
        activity.onRequestPermissionsResult(101, asked.requestedPermissions, granted);
        activity.onRequestPermissionsResult(101, asked.requestedPermissions, granted);
        assertEquals(Collections.singletonList(true), replies);
        // With the permission now held, a new request answers true within the normal wait.
        assertEquals(true, app.success(CHANNEL, "REQUEST_IMAGE_PERMISSION", null));
    }

    @Test
    public void heicToJpgWritesAnUprightJpegWithExifAndThumbnail() throws Exception {
        app.launch();
        File dir = new File(context.getCacheDir(), "photos");
        assertTrue(dir.mkdirs());
        // An iPhone photo held sideways: stored 40x20, left half red, to be shown turned 90° clockwise.
        // ImageDecoder reads it by content, so a JPEG under the .heic name stands in for HEIC.
        File heic = new File(dir, "IMG_0001.heic");
        // The bitmap is stored 40 wide by 20 high. The loop paints columns 0–19 red, which is the
        // left half, and the rest stays blue.
        Bitmap photo = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 20; y++) {
                photo.setPixel(x, y, Color.RED);
            }
        }
        try (FileOutputStream out = new FileOutputStream(heic)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(heic.getPath());
        // Rotate 90 and a make tag are written into the file's EXIF so the converter's handling of
        // both can be checked.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.setAttribute(ExifInterface.TAG_MAKE, "Cheese");
        exif.saveAttributes();
        File jpg = new File(dir, "IMG_0001.jpg");
        File thumb = new File(dir, "IMG_0001_thumb.jpg");

        // thumbnailMaxLen 10 bounds the thumbnail's longer side.
        assertEquals(true, app.success(CHANNEL, "CONVERT_HEIC_TO_JPG", Map.of("inputFilePath", heic.getPath(),
                "outputFilePath", jpg.getPath(), "thumbnailOutputFilePath", thumb.getPath(), "thumbnailMaxLen", 10)));
        Bitmap upright = BitmapFactory.decodeFile(jpg.getPath());
        // Turning the stored 40×20 image 90° clockwise gives 20 wide by 40 high, and the red left
        // half moves to the top.
        assertEquals(Arrays.asList(20, 40), Arrays.asList(upright.getWidth(), upright.getHeight()));
        // Point (10, 5) lies in the top half and (10, 35) in the bottom half; the loose thresholds
        // allow for JPEG compression.
        assertTrue("red on top", Color.red(upright.getPixel(10, 5)) > 200 && Color.blue(upright.getPixel(10, 5)) < 60);
        assertTrue("blue below", Color.blue(upright.getPixel(10, 35)) > 200 && Color.red(upright.getPixel(10, 35)) < 60);
        ExifInterface copied = new ExifInterface(jpg.getPath());
        assertEquals("Cheese", copied.getAttribute(ExifInterface.TAG_MAKE));
        // The make tag is copied, but orientation is reset to normal because the pixels are
        // already turned; rotate 90 left in place would turn the image twice in viewers.
        assertEquals(ExifInterface.ORIENTATION_NORMAL, copied.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        Bitmap small = BitmapFactory.decodeFile(thumb.getPath());
        // Scaling the upright image's longer side from 40 down to 10 is a factor of 0.25, which
        // makes the 20-pixel side 5.
        assertEquals(Arrays.asList(5, 10), Arrays.asList(small.getWidth(), small.getHeight()));

        File missingJpg = new File(dir, "missing.jpg");
        // A missing input answers false rather than an error, and no output file is written.
        assertEquals(false, app.success(CHANNEL, "CONVERT_HEIC_TO_JPG", Map.of(
                "inputFilePath", new File(dir, "missing.heic").getPath(), "outputFilePath", missingJpg.getPath())));
        assertFalse(missingJpg.exists());
        // The directory then holds only the first call's input and its two outputs, so no
        // temporary or partial files are left behind.
        String[] left = dir.list();
        Arrays.sort(left);
        assertEquals(Arrays.asList("IMG_0001.heic", "IMG_0001.jpg", "IMG_0001_thumb.jpg"), Arrays.asList(left));
    }

    @Test
    public void heicToJpgKeepsASouthWestLocation() throws Exception {
        app.launch();
        File dir = new File(context.getCacheDir(), "gps");
        assertTrue(dir.mkdirs());
        // An 8×8 JPEG is enough, since only its location tags matter here.
        File heic = new File(dir, "IMG_0002.heic");
        try (FileOutputStream out = new FileOutputStream(heic)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(heic.getPath());
        // South latitude and west longitude are written as positive degree, minute and second
        // rationals with S and W refs. A conversion that dropped the refs would move the point to
        // the north-east.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "33/1,27/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "70/1,39/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
        exif.saveAttributes();
        File jpg = new File(dir, "IMG_0002.jpg");

        assertEquals(true, app.success(CHANNEL, "CONVERT_HEIC_TO_JPG", Map.of("inputFilePath", heic.getPath(),
                "outputFilePath", jpg.getPath())));
        ExifInterface copied = new ExifInterface(jpg.getPath());
        assertEquals("S", copied.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        assertEquals("W", copied.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
    }

    @Test
    public void systemLowMemoryReachesDart() {
        app.launch();
        // One low memory callback and two trim callbacks are raised on the application itself,
        // where MemoryWarningManager listens.
        context.onLowMemory();
        context.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        context.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        // The warnings reach Dart through the main looper, so the looper is run before reading
        // what was sent.
        AppHarness.idle(0);
        // Three callbacks give two LOW_MEMORY_WARNING calls with null arguments, so one of the
        // three is not forwarded to Dart.
        assertEquals(Arrays.asList(null, null), app.sent(CHANNEL, "LOW_MEMORY_WARNING"));
    }

    @Test
    public void updateNotificationIsPostedOnceTheUserAllowsIt() {
        MainActivity activity = app.launch().get();
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // The call answers at once with a path string and posts nothing yet, because notification
        // permission is not held and is asked of the user instead.
        assertEquals("update/device/", app.success(CHANNEL, "APP_UPDATE_DEVICE",
                Map.of("title", "PixCheese 2.0", "content", "Tap to update")));
        assertEquals(0, shadowOf(notifications).size());

        // The request the call made is answered as granted. The notification is posted only after
        // the looper runs.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        AppHarness.idle(0);
        // The posted notification carries the title and content from the call's arguments.
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("PixCheese 2.0", shadowOf(posted).getContentTitle());
        assertEquals("Tap to update", shadowOf(posted).getContentText());
    }

    @Test
    public void sceneKeepOnAppConfigAndWebViewCallsAnswer() {
        MainActivity activity = app.launch().get();
        // SCENE_KEEP_ON takes a bare boolean: true sets FLAG_KEEP_SCREEN_ON on the activity's
        // window and false clears it, and each call answers true.
        assertEquals(true, app.success(CHANNEL, "SCENE_KEEP_ON", true));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(true, app.success(CHANNEL, "SCENE_KEEP_ON", false));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // App config init and webview destroy are checked only for answering true.
        assertEquals(true, app.success(CHANNEL, "APP_CONFIG_INIT", Map.of("environment", "dev")));
        assertEquals(true, app.success(CHANNEL, "DESTROY_WEBVIEW", null));
    }
}
