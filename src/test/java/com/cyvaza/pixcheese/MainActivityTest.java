/*
 * Checks MainActivity's start and its handling of intents and permission results through the
 * harness. Before each test the static bootstrapped flag of StartupConfig is cleared. The startup
 * tests then read the engine's entrypoint arguments, the startup_bootstrap channel answers and the
 * startup preference: stage 1 when no decision was resolved, stage 0 after resolveDecision. Other
 * tests feed new intents or permission results to the launched activity and check what reaches
 * Dart or a recorded MethodChannel.Result, and one waits for the platform log file.
 */
package com.cyvaza.pixcheese;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.startup.StartupConfig;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app's start: LaunchActivity opens MainActivity, whose engine carries the start channels. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final AppHarness app = new AppHarness();

    /** markBootCompleted acts once a process: each test starts as a new process would. */
    @Before
    public void freshProcess() throws Exception {
        // Setting the flag back to false by reflection must come before launch, so the one-time
        // boot marking can run again in this test.
        java.lang.reflect.Field bootstrapped = StartupConfig.class.getDeclaredField("bootstrapped");
        bootstrapped.setAccessible(true);
        bootstrapped.setBoolean(null, false);
    }

    private Object reply(String channel, String method, Object args) {
        AppHarness.Reply r = app.call(channel, method, args);
        // Folds notImplemented into a string so each answer compares as one value.
        return r.notImplemented ? "notImplemented" : r.value;
    }

    @Test
    public void startsWithTheDecisionAndAnswersBootstrapReady() {
        app.launch();
        assertEquals(Collections.singletonList("--android-startup-stage=1"), app.entrypointArgs);
        String channel = "com.cyvaza.pixcheese/startup_bootstrap";
        // The argument 0 answers false; the first 1 answers true and a repeated 1 false again, so
        // the ready signal counts once.
        assertEquals(false, reply(channel, "bootstrapReady", 0));
        assertEquals(true, reply(channel, "bootstrapReady", 1));
        assertEquals(false, reply(channel, "bootstrapReady", 1));
        assertEquals("notImplemented", reply(channel, "other", null));
    }

    @Test
    public void firstFrameAfterAnUnfinishedAttemptReleasesSplashAndMarksBootCompleted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resolving the decision before launch gives stage 0; after the first frame the splash is
        // released and attempt_state reads succeeded.
        StartupConfig.resolveDecision(context);
        MainActivity activity = app.launch().get();
        java.lang.reflect.Field splashReleased = MainActivity.class.getDeclaredField("splashReleased");
        splashReleased.setAccessible(true);
        assertEquals(true, splashReleased.get(activity));
        assertEquals(Collections.singletonList("--android-startup-stage=0"), app.entrypointArgs);
        assertEquals("succeeded", context.getSharedPreferences("android_flutter_startup_optimization",
                Context.MODE_PRIVATE).getString("attempt_state", null));
    }

    /**
     * A device with the given vendor and the fixed product 0x1234, wrapped in an attach intent.
     */
    private static Intent usbAttach(int vendorId) {
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, 0x1234, 0, 0, 0,
                "Maker", "Stick", "1.0", new UsbConfiguration[0], "0", false, false, false, false, false).build(new IUsbSerialReader.Default());
        return new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
    }

    @Test
    public void usbAttachOfANonPtpDeviceReachesDart() {
        ActivityController<MainActivity> main = app.launch();
        main.newIntent(usbAttach(0x0781));
        // Of the two attaches only 0x0781 reaches this channel; 0x04A9, the vendor the camera
        // tests attach, does not.
        main.newIntent(usbAttach(0x04A9));
        AppHarness.idle(0);
        List<Object> attach = app.sent("com.cyvaza.cheese.usb.attach", "USB_ATTACH_ON_ATTACHED");
        assertEquals(1, attach.size());
        Map<?, ?> payload = (Map<?, ?>) attach.get(0);
        assertEquals(0x0781, payload.get("vendorId"));
        assertEquals(0x1234, payload.get("productId"));
        assertEquals("/dev/bus/usb/001/002", payload.get("deviceName"));
        assertEquals("Stick", payload.get("productName"));
        assertEquals("Maker", payload.get("manufacturerName"));
        assertEquals(UsbManager.ACTION_USB_DEVICE_ATTACHED, payload.get("action"));
    }

    @Test
    public void chatNotificationIntentReachesTheChatOnce() {
        ActivityController<MainActivity> main = app.launch();
        main.newIntent(new Intent().putExtra("com.qiyukf.nim.EXTRA.NOTIFY_CONTENT", "message"));
        // After idling for up to 5 s, the notification extra must have led to exactly one
        // onMessageNotifyClick.
        AppHarness.idle(5000);
        assertEquals(1, app.sent("qiyu_im_service", "onMessageNotifyClick").size());
    }

    /**
     * Records a success value, an error code or the word notImplemented in order, so a test can
     * count how many answers a result got.
     */
    private static MethodChannel.Result recorder(List<Object> answers) {
        return new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answers.add(result);
            }

            @Override
            public void error(String code, String message, Object details) {
                answers.add(code);
            }

            @Override
            public void notImplemented() {
                answers.add("notImplemented");
            }
        };
    }

    @Test
    public void permissionResultReachesThePendingResultOnce() {
        MainActivity activity = app.launch().get();
        List<Object> answers = new ArrayList<>();
        activity.setPermissionResult(recorder(answers));
        activity.onRequestPermissionsResult(101, new String[0], new int[0]);
        // Code 101 with empty arrays answers false once; the second call finds no pending result
        // and adds nothing.
        activity.onRequestPermissionsResult(101, new String[0], new int[0]);
        assertEquals(Collections.singletonList(false), answers);

        answers.clear();
        activity.setPermissionResult(recorder(answers));
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        // Code 102 is ignored and leaves the result pending; 101 with a grant of 0,
        // PERMISSION_GRANTED, then answers true.
        activity.onRequestPermissionsResult(102, new String[1], new int[]{0});
        assertEquals(Collections.emptyList(), answers);
        activity.onRequestPermissionsResult(101, new String[1], new int[]{0});
        assertEquals(Collections.singletonList(true), answers);
    }

    @Test
    public void aNewPlatformLogFileStartsWithTheVersionLines() {
        app.launch();
        // Waits up to 3 s for exactly one file in logs/platform under the external files dir whose
        // text holds the version line with its full-width colon.
        java.io.File dir = new java.io.File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "logs/platform");
        assertEquals(true, AppHarness.await(() -> {
            java.io.File[] files = dir.listFiles();
            try {
                return files != null && files.length == 1 && new String(java.nio.file.Files.readAllBytes(
                        files[0].toPath()), "UTF-8").contains("VersionName：3.7.7");
            } catch (java.io.IOException e) {
                return false;
            }
        }, 3000));
    }
}
