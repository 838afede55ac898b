package com.cyvaza.pixcheese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import app.startup.StartupConfig;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app's start: LaunchActivity opens MainActivity, whose engine carries the start channels. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The Dart side: what the app sent it, as "channel method" with the arguments. */
    private final List<Object[]> toDart = Collections.synchronizedList(new ArrayList<>());
    private List<String> entrypointArgs;

    /** markBootCompleted acts once a process: each test starts as a new process would. */
    @Before
    public void freshProcess() throws Exception {
        java.lang.reflect.Field bootstrapped = StartupConfig.class.getDeclaredField("bootstrapped");
        bootstrapped.setAccessible(true);
        bootstrapped.setBoolean(null, false);
    }

    @Before
    public void playDart() {
        DartExecutor.setDartSide(new DartExecutor.DartSide() {
            @Override
            public void onDartEntrypoint(List<String> args) {
                entrypointArgs = args;
            }

            @Override
            public void onMessage(String channel, Object message, BinaryMessenger.BinaryReply reply) {
                if (message instanceof MethodCall) {
                    MethodCall call = (MethodCall) message;
                    toDart.add(new Object[]{channel + " " + call.method, call.arguments});
                }
                reply.reply(null);
            }
        });
    }

    @After
    public void stopDart() {
        DartExecutor.setDartSide(null);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private ActivityController<MainActivity> launch() {
        Robolectric.buildActivity(LaunchActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        idle(500);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("LaunchActivity opens MainActivity after 500 ms", started);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, started).setup();
        idle(0);
        return main;
    }

    private static Object reply(ActivityController<MainActivity> main, String channel, String method, Object args) {
        Object[] reply = new Object[1];
        main.get().getFlutterEngine().getDartExecutor().sendFromDart(channel, new MethodCall(method, args), r -> reply[0] = r);
        return reply[0] == null ? "notImplemented" : ((MethodChannel.Envelope) reply[0]).value;
    }

    @Test
    public void startsWithTheDecisionAndAnswersBootstrapReady() {
        ActivityController<MainActivity> main = launch();
        assertEquals(Collections.singletonList("--android-startup-stage=1"), entrypointArgs);
        String channel = "com.cyvaza.pixcheese/startup_bootstrap";
        assertEquals(false, reply(main, channel, "bootstrapReady", 0));
        assertEquals(true, reply(main, channel, "bootstrapReady", 1));
        assertEquals(false, reply(main, channel, "bootstrapReady", 1));
        assertEquals("notImplemented", reply(main, channel, "other", null));
    }

    @Test
    public void firstFrameAfterAnUnfinishedAttemptReleasesSplashAndMarksBootCompleted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StartupConfig.resolveDecision(context);
        MainActivity activity = launch().get();
        java.lang.reflect.Field splashReleased = MainActivity.class.getDeclaredField("splashReleased");
        splashReleased.setAccessible(true);
        assertEquals(true, splashReleased.get(activity));
        assertEquals(Collections.singletonList("--android-startup-stage=0"), entrypointArgs);
        assertEquals("succeeded", context.getSharedPreferences("android_flutter_startup_optimization",
                Context.MODE_PRIVATE).getString("attempt_state", null));
    }

    private static Intent usbAttach(int vendorId) {
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, 0x1234, 0, 0, 0,
                "Maker", "Stick", "1.0", new UsbConfiguration[0], "0", false, false, false, false, false).build(new IUsbSerialReader.Default());
        return new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
    }

    @Test
    public void usbAttachOfANonPtpDeviceReachesDart() {
        ActivityController<MainActivity> main = launch();
        main.newIntent(usbAttach(0x0781));
        main.newIntent(usbAttach(0x04A9));
        idle(0);
        List<Object[]> attach = new ArrayList<>();
        for (Object[] call : toDart) {
            if (call[0].equals("com.cyvaza.cheese.usb.attach USB_ATTACH_ON_ATTACHED")) {
                attach.add(call);
            }
        }
        assertEquals(1, attach.size());
        Map<?, ?> payload = (Map<?, ?>) attach.get(0)[1];
        assertEquals(0x0781, payload.get("vendorId"));
        assertEquals(0x1234, payload.get("productId"));
        assertEquals("/dev/bus/usb/001/002", payload.get("deviceName"));
        assertEquals("Stick", payload.get("productName"));
        assertEquals("Maker", payload.get("manufacturerName"));
        assertEquals(UsbManager.ACTION_USB_DEVICE_ATTACHED, payload.get("action"));
    }

    @Test
    public void chatNotificationIntentReachesTheChatOnce() {
        ActivityController<MainActivity> main = launch();
        main.newIntent(new Intent().putExtra("com.qiyukf.nim.EXTRA.NOTIFY_CONTENT", "message"));
        idle(5000);
        int clicks = 0;
        for (Object[] call : toDart) {
            clicks += call[0].equals("qiyu_im_service onMessageNotifyClick") ? 1 : 0;
        }
        assertEquals(1, clicks);
    }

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
        MainActivity activity = launch().get();
        List<Object> answers = new ArrayList<>();
        activity.setPermissionResult(recorder(answers));
        activity.onRequestPermissionsResult(101, new String[0], new int[0]);
        activity.onRequestPermissionsResult(101, new String[0], new int[0]);
        assertEquals(Collections.singletonList(false), answers);

        answers.clear();
        activity.setPermissionResult(recorder(answers));
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        activity.onRequestPermissionsResult(102, new String[1], new int[]{0});
        assertEquals(Collections.emptyList(), answers);
        activity.onRequestPermissionsResult(101, new String[1], new int[]{0});
        assertEquals(Collections.singletonList(true), answers);
    }
}
