// The start command's host, a stand-in for the phone and for the Dart side (Flutter's engine runs
// no Dart here). Under Robolectric it launches LaunchActivity as a launcher would, follows it to
// MainActivity, then reads standard input line by line:
//   <channel> <method> <JSON arguments>   a Dart-side call, sent through the engine's messenger on
//                                         the main looper; its reply is printed
//   !wait <ms>                            lets the main looper's clock run on
//   !sleep <ms>                           runs the main looper for ms of real time (work on other
//                                         threads, e.g. a camera's answers)
//   !new-intent <JSON>                    hands MainActivity a new intent: {"action":..,
//                                         "extras":{..}, "device":{"vendorId":..,"productId":..,..}}
//   !permission-result <code> <JSON ints> the user's answer to a permission request
// It prints every call the app makes to Dart, every EventChannel event and every Activity the app
// starts, and ends at the end of input.
package host.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.cyvaza.pixcheese.LaunchActivity;
import com.cyvaza.pixcheese.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConsoleHost {
    private static final PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
    private ActivityController<MainActivity> main;

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(ConsoleHost.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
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
        String[] parts = line.split("\\s+", 3);
        String rest = parts.length > 2 ? parts[2] : null;
        switch (parts[0]) {
            case "!wait":
                advance(Long.parseLong(parts[1]));
                return;
            case "!sleep":
                for (long end = System.currentTimeMillis() + Long.parseLong(parts[1]); System.currentTimeMillis() < end; Thread.sleep(5)) {
                    advance(0);
                }
                return;
            case "!new-intent":
                requireMain().newIntent(intentOf(new JSONObject(parts.length > 2 ? parts[1] + " " + rest : parts[1])));
                return;
            case "!permission-result": {
                JSONArray grants = new JSONArray(rest);
                int[] results = new int[grants.length()];
                for (int i = 0; i < results.length; i++) {
                    results[i] = grants.getInt(i);
                }
                requireMain().get().onRequestPermissionsResult(Integer.parseInt(parts[1]), new String[results.length], results);
                return;
            }
            default:
                call(parts[0], parts.length > 1 ? parts[1] : "", rest);
        }
    }

    private void call(String channel, String method, String json) throws Exception {
        Object args = json == null ? null : fromJson(new JSONTokener(json).nextValue());
        DartExecutor dart = requireMain().get().getFlutterEngine().getDartExecutor();
        AtomicReference<String> reply = new AtomicReference<>();
        dart.sendFromDart(channel, new MethodCall(method, args), r -> {
            if (r == null) {
                reply.set("not implemented");
            } else {
                MethodChannel.Envelope e = (MethodChannel.Envelope) r;
                reply.set(e.isSuccess ? "success " + toJson(e.value)
                        : "error " + e.errorCode + " " + e.errorMessage + " " + toJson(e.errorDetails));
            }
        });
        long deadline = System.currentTimeMillis() + 15000;
        while (reply.get() == null && System.currentTimeMillis() < deadline) {
            advance(0);
            Thread.sleep(5);
        }
        print("> " + channel + " " + method + ": " + (reply.get() == null ? "no reply" : reply.get()));
    }

    private ActivityController<MainActivity> requireMain() {
        if (main == null) {
            throw new IllegalStateException("MainActivity has not started");
        }
        return main;
    }

    /** Runs the main looper, with its clock moved on by ms, and follows the Activities started. */
    private void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            print("activity started " + started.getComponent().getClassName() + " " + toJson(extrasOf(started)));
            if (main == null && MainActivity.class.getName().equals(started.getComponent().getClassName())) {
                main = Robolectric.buildActivity(MainActivity.class, started).setup();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    private static Intent intentOf(JSONObject spec) throws Exception {
        Intent intent = new Intent(spec.optString("action", null));
        JSONObject extras = spec.optJSONObject("extras");
        if (extras != null) {
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                intent.putExtra(key, String.valueOf(extras.get(key)));
            }
        }
        JSONObject d = spec.optJSONObject("device");
        if (d != null) {
            UsbDevice device = new UsbDevice.Builder(d.optString("deviceName", "/dev/bus/usb/001/002"),
                    d.getInt("vendorId"), d.getInt("productId"), 0, 0, 0, d.optString("manufacturerName", null),
                    d.optString("productName", null), "1.0", new UsbConfiguration[0], "0",
                    false, false, false, false, false).build(new IUsbSerialReader.Default());
            intent.putExtra(UsbManager.EXTRA_DEVICE, device);
        }
        return intent;
    }

    private static Map<String, Object> extrasOf(Intent intent) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                map.put(key, String.valueOf(intent.getExtras().get(key)));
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
        } else if (value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        return JSONObject.quote(String.valueOf(value));
    }
}
