// The start command's host, a stand-in for the phone and for the Dart side (Flutter's engine runs
// no Dart here). Under Robolectric it launches LaunchActivity as a launcher would, follows it to
// MainActivity, then reads standard input line by line:
//   <channel> <method> <JSON arguments>   a Dart-side call, sent through the engine's messenger on
//                                         the main looper; its reply is printed (a reply later
//                                         than 15 s is printed when it arrives); {"@file":<path>}
//                                         in the arguments is a byte array, that file's bytes
//   !wait <ms>                            lets the main looper's clock run on
//   !sleep <ms>                           runs the main looper for ms of real time (work on other
//                                         threads, e.g. a camera's answers)
//   !new-intent <JSON>                    hands MainActivity a new intent: {"action":..,"data":..,
//                                         "extras":{..}, "device":{"vendorId":..,"productId":..,
//                                         "deviceName":..,"massStorage":true,..}}; a USB attach or
//                                         detach also registers the device with UsbManager (or
//                                         drops it) and is broadcast to the app's receivers
//   !grant <permission> ...               grants runtime permissions
//   !permission-result <code> <JSON ints> the user's answer to the pending permission request
//   !activity-result <code> <result> <JSON intent>  answers the Activity that started that request
//   !usb-permission <deviceName> <true|false>  the user's answer to the app's USB permission request
//   !volume {"path":..,"uuid":..}         mounts a removable volume at a folder
//   !unmount <uuid>                       removes it
//   !low-memory                           the system's low-memory signal
//   !screenshot                           the user takes a screenshot
//   !push arrived|clicked <JSON message>  a push message delivered, or its notification tapped
//   !chat-message <text>                  a message from the chat's help desk
//   !screen                               opens the Activity the app started last, as the phone
//                                         would, and prints what it or the dialog over it shows
//   !tap <text or id name>                the user taps that view, list item or dialog button
//   !type <id name or -> <text>           the user types into that field (-: the first one shown)
//   !webview <id>                         Dart makes a WebView widget with that id in MainActivity
// It prints every call the app makes to Dart, every EventChannel event, every Activity the app
// starts (by class, or by action when it names none) or finishes, every notification it posts
// (title: text), every toast, a web view's attach, detach and destroy, and a failure of the run,
// and ends at the end of input. A screen opened over another pauses and stops it; a screen that
// finishes is paused, stopped and destroyed, and the one it covered resumed. The phone holds
// storage stats for the app package, measured before each call, and this machine's memory, read
// from /proc/meminfo when the app asks.
package host.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.IScreenCaptureObserver;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvaza.pixcheese.LaunchActivity;
import com.cyvaza.pixcheese.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.webviewflutter.WebViewFlutterAndroidExternalApi;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleHost.PhoneActivityManager.class)
public class ConsoleHost {
    private static final PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
    /** Activity's prefix for the results of its permission requests. */
    private static final String REQUEST_PERMISSIONS_WHO = "@android:requestPermissions:";
    private Application app;
    /** The USB permission requests the user has not answered yet: device and reply, by device name. */
    private final Map<String, Pair<UsbDevice, PendingIntent>> usbRequests = new HashMap<>();
    private ActivityController<MainActivity> main;
    private final Map<Notification, Boolean> notificationsShown = new IdentityHashMap<>();
    private Intent startedScreen;
    /** The screens opened over MainActivity, the front one last. */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /** The Activity that started each request for a result, by request code, as the system keeps it. */
    private final Map<Integer, Activity> askers = new HashMap<>();
    private int toastsShown;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ConsoleHost.class);
        for (Failure failure : result.getFailures()) {
            print("! " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DartExecutor.setDartSide(new DartExecutor.DartSide() {
            @Override
            public void onDartEntrypoint(List<String> args) {
                print("dart main " + toJson(args));
            }

            @Override
            public void onMessage(String channel, Object message, io.flutter.plugin.common.BinaryMessenger.BinaryReply reply) {
                if (message instanceof MethodCall) {
                    MethodCall call = (MethodCall) message;
                    print("< call " + channel + " " + call.method + " " + toJson(call.arguments));
                    reply.reply(null);
                } else if (message instanceof MethodChannel.Envelope) {
                    MethodChannel.Envelope e = (MethodChannel.Envelope) message;
                    print(e.isSuccess ? "< event " + channel + " " + toJson(e.value)
                            : "< event-error " + channel + " " + e.errorCode + " " + e.errorMessage);
                } else if (message == null) {
                    print("< end-of-stream " + channel);
                } else {
                    print("< message " + channel + " " + toJson(message));
                }
            }
        });
        // The system's side of UsbManager.requestPermission: the request waits for !usb-permission.
        ShadowServiceManager.addBinderService(Context.USB_SERVICE, IUsbManager.class,
                ReflectionHelpers.createDelegatingProxy(IUsbManager.class, new Object() {
                    public void requestDevicePermission(UsbDevice device, String packageName, PendingIntent reply) {
                        usbRequests.put(device.getDeviceName(), Pair.create(device, reply));
                    }
                }));
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        instrumentation.addMonitor(new Instrumentation.ActivityMonitor() {
            @Override
            public Instrumentation.ActivityResult onStartActivity(Context who, Intent intent, Bundle options) {
                if (who instanceof Activity) {
                    Object request = ReflectionHelpers.callInstanceMethod(Shadow.extract(instrumentation),
                            "getTargetAndRequestCodeForIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
                    askers.put(ReflectionHelpers.getField(request, "requestCode"), (Activity) who);
                }
                return null;
            }
        });
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(LaunchActivity.class, launcher).setup();
        print("activity started " + LaunchActivity.class.getName());
        advance(600);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                handle(line);
            } catch (Exception e) {
                print("! " + e);
            }
            advance(0);
        }
        print("end");
    }

    private void handle(String line) throws Exception {
        String[] parts = line.split("\\s+", 2);
        String rest = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "!wait":
                advance(Long.parseLong(rest));
                return;
            case "!sleep":
                runFor(Long.parseLong(rest), () -> false);
                return;
            case "!new-intent":
                newIntent(intentOf(new JSONObject(rest)));
                return;
            case "!grant":
                shadowOf(app).grantPermissions(rest.split("\\s+"));
                return;
            case "!screen":
                printScreen(top());
                return;
            case "!tap":
                tap(top(), rest);
                return;
            case "!type": {
                String[] args = rest.split("\\s+", 2);
                View field = find(top(), v -> v instanceof EditText && (args[0].equals("-") || args[0].equals(idName(v))));
                ((EditText) field).setText(args.length > 1 ? args[1] : "");
                return;
            }
            case "!permission-result": {
                String[] args = rest.split("\\s+", 2);
                JSONArray grants = new JSONArray(args[1]);
                int[] results = new int[grants.length()];
                ShadowActivity.PermissionsRequest asked = shadowOf(asker(args[0])).getLastRequestedPermission();
                String[] names = Arrays.copyOf(asked == null ? new String[0] : asked.requestedPermissions, results.length);
                for (int i = 0; i < results.length; i++) {
                    results[i] = grants.getInt(i);
                    if (results[i] == PackageManager.PERMISSION_GRANTED && names[i] != null) {
                        shadowOf(app).grantPermissions(names[i]);
                    }
                }
                activityResult(REQUEST_PERMISSIONS_WHO, args[0], Activity.RESULT_OK,
                        new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
                return;
            }
            case "!push": {
                // As the push service delivers: a broadcast to the push SDK's receiver, the message in its extras.
                String[] args = rest.split("\\s+", 2);
                if (!args[0].matches("arrived|clicked")) {
                    throw new IllegalArgumentException("usage: !push arrived|clicked <JSON message>");
                }
                Intent intent = new Intent(args[0].equals("arrived") ? mixpushcore.ZenroDorMessageReceiver.ACTION_ARRIVED
                        : mixpushcore.ZenroDorMessageReceiver.ACTION_CLICKED);
                JSONObject message = new JSONObject(args.length > 1 ? args[1] : "{}");
                for (Iterator<String> keys = message.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Object value = message.get(key);
                    if (value instanceof Boolean) {
                        intent.putExtra(key, (boolean) value);
                    } else if (value != JSONObject.NULL) {
                        intent.putExtra(key, String.valueOf(value));
                    }
                }
                RuntimeEnvironment.getApplication().sendBroadcast(intent.setPackage(RuntimeEnvironment.getApplication().getPackageName()));
                return;
            }
            case "!chat-message":
                // As the help desk sends: a message to this device's chat.
                com.qiyukf.unicorn.api.Unicorn.receiveServiceMessage(rest);
                return;
            case "!activity-result": {
                String[] args = rest.split("\\s+", 3);
                activityResult(null, args[0], Integer.parseInt(args[1]), args.length > 2 ? intentOf(new JSONObject(args[2])) : null);
                return;
            }
            case "!usb-permission": {
                String[] args = rest.split("\\s+");
                Pair<UsbDevice, PendingIntent> request = usbRequests.remove(args[0]);
                if (request == null) {
                    throw new IllegalStateException("no USB permission request for " + args[0]);
                }
                boolean granted = Boolean.parseBoolean(args[1]);
                if (granted) {
                    app.getSystemService(UsbManager.class).grantPermission(request.first);
                }
                request.second.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, request.first)
                        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
                return;
            }
            case "!volume": {
                JSONObject spec = new JSONObject(rest);
                File root = new File(spec.getString("path"));
                StorageVolume volume = new StorageVolume.Builder(spec.getString("uuid"), root,
                        spec.optString("description", "USB drive"), Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                        .setRemovable(true).setUuid(spec.getString("uuid")).build();
                // StatFs on the volume reports the folder's file system.
                ShadowStatFs.registerStats(root, (int) (root.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                        (int) (root.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (root.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
                shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(volume);
                broadcastMedia(Intent.ACTION_MEDIA_MOUNTED, volume);
                return;
            }
            case "!unmount": {
                StorageManager storage = app.getSystemService(StorageManager.class);
                ShadowStorageManager shadow = shadowOf(storage);
                List<StorageVolume> volumes = new ArrayList<>(storage.getStorageVolumes());
                shadow.resetStorageVolumeList();
                for (StorageVolume volume : volumes) {
                    if (rest.equals(volume.getUuid())) {
                        ShadowStatFs.unregisterStats(volume.getPathFile());
                        broadcastMedia(Intent.ACTION_MEDIA_UNMOUNTED, volume);
                    } else {
                        shadow.addStorageVolume(volume);
                    }
                }
                return;
            }
            case "!low-memory":
                for (ComponentCallbacks2 component : new ComponentCallbacks2[] {app, requireMain().get()}) {
                    component.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
                    component.onLowMemory();
                }
                return;
            case "!webview": {
                // As a Dart WebView widget does: the plugin makes the web view, shown in MainActivity's content.
                WebView webView = new WebView(requireMain().get()) {
                    @Override
                    protected void onAttachedToWindow() {
                        super.onAttachedToWindow();
                        print("webview " + rest + " attached");
                    }

                    @Override
                    protected void onDetachedFromWindow() {
                        super.onDetachedFromWindow();
                        print("webview " + rest + " detached");
                    }

                    @Override
                    public void destroy() {
                        super.destroy();
                        print("webview " + rest + " destroyed");
                    }
                };
                WebViewFlutterAndroidExternalApi.addWebView(requireMain().get().getFlutterEngine(), Long.parseLong(rest), webView);
                ((ViewGroup) requireMain().get().findViewById(android.R.id.content)).addView(webView);
                return;
            }
            case "!screenshot": {
                // What the system does on a capture: the observer the activity registered runs its callbacks.
                Object handler = ReflectionHelpers.getField(requireMain().get(), "mScreenCaptureCallbackHandler");
                if (handler != null) {
                    ((IScreenCaptureObserver) ReflectionHelpers.getField(handler, "mObserver")).onScreenCaptured();
                }
                return;
            }
            default: {
                String[] args = rest.split("\\s+", 2);
                call(parts[0], args[0], args.length > 1 ? args[1] : null);
            }
        }
    }

    /** As the phone hands an intent on: a USB attach or detach also reaches UsbManager and the app's receivers. */
    private void newIntent(Intent intent) {
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
        boolean detached = UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction());
        if (device != null && (detached || UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction()))) {
            ShadowUsbManager usb = shadowOf(app.getSystemService(UsbManager.class));
            if (detached) {
                usb.removeUsbDevice(device);
            } else {
                usb.addOrUpdateUsbDevice(device, false);
            }
            app.sendBroadcast(new Intent(intent));
        }
        requireMain().newIntent(intent);
    }

    private void broadcastMedia(String action, StorageVolume volume) {
        app.sendBroadcast(new Intent(action, Uri.fromFile(volume.getPathFile())).putExtra(StorageVolume.EXTRA_STORAGE_VOLUME, volume));
    }

    /** Delivers a result as the system does, to the Activity that asked (who names a permission request, or null). */
    private void activityResult(String who, String requestCode, int resultCode, Intent data) {
        shadowOf(asker(requestCode)).internalCallDispatchActivityResult(who, Integer.parseInt(requestCode), resultCode, data);
    }

    /** The Activity that started the request with that code, else MainActivity. */
    private Activity asker(String requestCode) {
        return askers.getOrDefault(Integer.parseInt(requestCode), requireMain().get());
    }

    private void call(String channel, String method, String json) throws Exception {
        Object args = json == null ? null : fromJson(new JSONTokener(json).nextValue());
        DartExecutor dart = requireMain().get().getFlutterEngine().getDartExecutor();
        storageStats();
        String head = "> " + channel + " " + method;
        AtomicReference<String> reply = new AtomicReference<>();
        dart.sendFromDart(channel, new MethodCall(method, args), r -> {
            String text;
            if (r == null) {
                text = "not implemented";
            } else {
                MethodChannel.Envelope e = (MethodChannel.Envelope) r;
                text = e.isSuccess ? "success " + toJson(e.value)
                        : "error " + e.errorCode + " " + e.errorMessage + " " + toJson(e.errorDetails);
            }
            if (!reply.compareAndSet(null, text)) {
                print(head + " (late): " + text);
            }
        });
        runFor(15000, () -> reply.get() != null);
        reply.compareAndSet(null, "no reply");
        print(head + ": " + reply.get());
    }

    /** The phone's storage stats of the app package, measured from its folders. */
    private void storageStats() throws IOException {
        StorageStats stats = new StorageStats();
        stats.codeBytes = sizeOf(new File(app.getApplicationInfo().sourceDir));
        stats.dataBytes = sizeOf(app.getDataDir());
        stats.cacheBytes = sizeOf(app.getCacheDir());
        shadowOf(app.getSystemService(StorageStatsManager.class))
                .addStorageStats(StorageManager.UUID_DEFAULT, app.getPackageName(), Process.myUserHandle(), stats);
    }

    private static long sizeOf(File file) throws IOException {
        if (!file.exists()) {
            return 0;
        }
        try (Stream<Path> paths = Files.walk(file.toPath())) {
            return paths.map(Path::toFile).filter(File::isFile).mapToLong(File::length).sum();
        }
    }

    private ActivityController<MainActivity> requireMain() {
        if (main == null) {
            throw new IllegalStateException("MainActivity has not started");
        }
        return main;
    }

    /** Runs the main looper for up to ms of real time, until done (work on other threads answers meanwhile). */
    private void runFor(long ms, java.util.function.BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(5)) {
            advance(0);
        }
    }

    /** Runs the main looper, with its clock moved on by ms, and follows the Activities started. */
    private void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            ComponentName component = started.getComponent();
            print("activity started " + (component != null ? component.getClassName() : started.getAction())
                    + " " + toJson(extrasOf(started)));
            if (main == null && component != null && MainActivity.class.getName().equals(component.getClassName())) {
                main = Robolectric.buildActivity(MainActivity.class, started).setup();
                shadowOf(Looper.getMainLooper()).idle();
            } else if (component != null) {
                startedScreen = started;
            }
        }
        for (ActivityController<? extends Activity> finished : new ArrayList<>(screens)) {
            if (finished.get().isFinishing()) {
                // As on a phone: the finished screen pauses, the one it covered comes back, then it stops and goes.
                print("activity finished " + finished.get().getClass().getName());
                boolean inFront = finished == front();
                screens.remove(finished);
                if (inFront) {
                    finished.pause();
                    front().restart().resume();
                    finished.stop();
                }
                finished.destroy();
            }
        }
        for (; toastsShown < ShadowToast.shownToastCount(); toastsShown++) {
            print("toast " + ShadowToast.getTextOfLatestToast());
        }
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (notificationsShown.put(n, true) == null) {
                print("notification " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                        + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    }

    /**
     * The window on top: a showing dialog, else the Activity started last (opened now if it is not
     * yet), once the user has looked for a second (answers from other threads arrive meanwhile).
     */
    @SuppressWarnings("unchecked")
    private View top() throws Exception {
        runFor(1000, () -> false);
        if (startedScreen != null) {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(startedScreen.getComponent().getClassName());
            ActivityController<? extends Activity> covered = front();
            covered.pause();
            screens.add(Robolectric.buildActivity(type, startedScreen).setup());
            covered.stop();
            startedScreen = null;
            advance(0);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        if (screens.isEmpty()) {
            throw new IllegalStateException("no screen over MainActivity");
        }
        return front().get().getWindow().getDecorView();
    }

    /** The Activity in front: the screen opened last, else MainActivity. */
    private ActivityController<? extends Activity> front() {
        return screens.isEmpty() ? requireMain() : screens.get(screens.size() - 1);
    }

    private static String idName(View v) {
        try {
            return v.getId() == View.NO_ID ? null : v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String textOf(View v) {
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }

    /** The first shown view under root that passes the test. */
    private static View find(View root, java.util.function.Predicate<View> test) {
        if (!root.isShown()) {
            return null;
        }
        if (test.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Each shown text, field and list item: its id name, class and text. */
    private static void printScreen(View v) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof AbsListView && ((AbsListView) v).getAdapter() != null) {
            for (int i = 0; i < ((AbsListView) v).getAdapter().getCount(); i++) {
                print("item " + JSONObject.quote(String.valueOf(((AbsListView) v).getAdapter().getItem(i))));
            }
            return;
        }
        String text = textOf(v);
        if (text != null && (!text.isEmpty() || v instanceof EditText)) {
            print((idName(v) == null ? "-" : idName(v)) + " " + v.getClass().getSimpleName() + " " + JSONObject.quote(text)
                    + (v instanceof EditText && text.isEmpty() ? " hint " + JSONObject.quote(String.valueOf(((EditText) v).getHint())) : ""));
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            printScreen(((ViewGroup) v).getChildAt(i));
        }
    }

    /** Taps the list item showing the text, else the view with that text or id name (or the row holding it). */
    private static void tap(View root, String target) {
        View list = find(root, v -> v instanceof AbsListView && ((AbsListView) v).getAdapter() != null);
        for (int i = 0; list != null && i < ((AbsListView) list).getAdapter().getCount(); i++) {
            if (target.equals(String.valueOf(((AbsListView) list).getAdapter().getItem(i)))) {
                ((AbsListView) list).performItemClick(null, i, i);
                return;
            }
        }
        View v = find(root, c -> target.equals(textOf(c)) || target.equals(idName(c)));
        if (v == null) {
            throw new IllegalArgumentException("nothing shows " + target);
        }
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c.isClickable()) {
                c.performClick();
                return;
            }
        }
    }

    private static Intent intentOf(JSONObject spec) throws Exception {
        Intent intent = new Intent(spec.optString("action", null));
        if (spec.has("data")) {
            intent.setData(Uri.parse(spec.getString("data")));
        }
        JSONObject extras = spec.optJSONObject("extras");
        if (extras != null) {
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                intent.putExtra(key, String.valueOf(extras.get(key)));
            }
        }
        JSONObject d = spec.optJSONObject("device");
        if (d != null) {
            // One configuration; a mass-storage device has its interface of class 8 (bulk-only SCSI).
            UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
            UsbInterface storage = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_MASS_STORAGE, 6, 0x50);
            storage.setEndpoints(new UsbEndpoint[0]);
            configuration.setInterfaces(d.optBoolean("massStorage") ? new UsbInterface[] {storage} : new UsbInterface[0]);
            UsbDevice device = new UsbDevice.Builder(d.optString("deviceName", "/dev/bus/usb/001/002"),
                    d.getInt("vendorId"), d.getInt("productId"), 0, 0, 0, d.optString("manufacturerName", null),
                    d.optString("productName", null), "1.0", new UsbConfiguration[] {configuration}, "0",
                    false, false, false, false, false).build(new IUsbSerialReader.Default());
            intent.putExtra(UsbManager.EXTRA_DEVICE, device);
        }
        return intent;
    }

    private static Map<String, Object> extrasOf(Intent intent) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                map.put(key, intent.getExtras().get(key));
            }
        }
        return map;
    }

    private static synchronized void print(String line) {
        out.println(line);
    }

    static Object fromJson(Object json) throws Exception {
        if (json == JSONObject.NULL) {
            return null;
        } else if (json instanceof JSONObject && ((JSONObject) json).has("@file") && ((JSONObject) json).length() == 1) {
            // Dart's Uint8List: a file's bytes.
            return Files.readAllBytes(Path.of(((JSONObject) json).getString("@file")));
        } else if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            JSONObject o = (JSONObject) json;
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(o.get(key)));
            }
            return map;
        } else if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            JSONArray a = (JSONArray) json;
            for (int i = 0; i < a.length(); i++) {
                list.add(fromJson(a.get(i)));
            }
            return list;
        } else if (json instanceof Long && (Long) json == ((Long) json).intValue()) {
            return ((Long) json).intValue();
        }
        return json;
    }

    static String toJson(Object value) {
        if (value == null) {
            return "null";
        } else if (value instanceof byte[]) {
            return "\"<" + ((byte[]) value).length + " bytes>\"";
        } else if (value instanceof Map) {
            StringBuilder b = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                b.append(b.length() > 1 ? "," : "").append(JSONObject.quote(String.valueOf(e.getKey())))
                        .append(':').append(toJson(e.getValue()));
            }
            return b.append('}').toString();
        } else if (value instanceof Iterable) {
            StringBuilder b = new StringBuilder("[");
            for (Object item : (Iterable<?>) value) {
                b.append(b.length() > 1 ? "," : "").append(toJson(item));
            }
            return b.append(']').toString();
        } else if (value.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
            return toJson(items);
        } else if (value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        return JSONObject.quote(String.valueOf(value));
    }

    /** The phone's ActivityManager, whose memory is this machine's, read from /proc/meminfo when the app asks. */
    @Implements(ActivityManager.class)
    public static class PhoneActivityManager extends ShadowActivityManager {
        @Implementation(minSdk = 34, methodName = "getMemoryInfo")
        @Override
        protected void getMemoryInfoU(ActivityManager.MemoryInfo outInfo) {
            Map<String, Long> kib = new HashMap<>();
            try {
                for (String line : Files.readAllLines(Path.of("/proc/meminfo"))) {
                    String[] fields = line.split(":?\\s+");
                    kib.put(fields[0], Long.parseLong(fields[1]));
                }
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            outInfo.totalMem = kib.get("MemTotal") * 1024;
            outInfo.availMem = kib.get("MemAvailable") * 1024;
        }
    }
}
