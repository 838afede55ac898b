/*
 * Exercises the push plugin through its method and event channels after a full launch. It covers
 * initialization and register ids, and messages and taps delivered as broadcasts to the push SDK's
 * receiver and forwarded to Dart as events. It also covers the notification permission request,
 * whose reply waits for the user's answer. Events are read back from what AppHarness recorded on
 * the event channel.
 */
package app.zenrodor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.cyvaza.pixcheese.AppHarness;
import com.cyvaza.pixcheese.LaunchActivity;
import com.cyvaza.pixcheese.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The push plugin, through its channels as the app registers it. */
@RunWith(RobolectricTestRunner.class)
public class FlutterZenroDorPluginTest {
    private static final String METHODS = "flutter_mix_push/methods";
    private static final String EVENTS = "flutter_mix_push/events";

    @Rule
    public final AppHarness app = new AppHarness();

    @Test
    public void registerIdIsKeptOnRepeatAndAnotherForPassThrough() {
        app.launch();
        // Initializing with mi as the default platform answers null, and the register id then
        // names that platform.
        assertNull(app.success(METHODS, "initialize", Map.of("defaultAndroidPlatform", "mi")));
        Map<?, ?> id = (Map<?, ?>) app.success(METHODS, "getRegisterId", Map.of());
        assertEquals("mi", id.get("platformName"));
        assertNotNull(id.get("regId"));
        // A repeated request returns an equal map, while passThrough true yields a different id.
        assertEquals(id, app.success(METHODS, "getRegisterId", Map.of()));
        Map<?, ?> passThrough = (Map<?, ?>) app.success(METHODS, "getRegisterId", Map.of("passThrough", true));
        assertNotEquals(id.get("regId"), passThrough.get("regId"));
    }

    /** As the push service delivers: a broadcast to the push SDK's receiver, the message in its extras. */
    private static void deliver(String action, String title) {
        // The package is set so the broadcast reaches only receivers inside this app.
        Intent intent = new Intent(action).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Without a title no extras are added, which gives a tap that carries no message.
        if (title != null) {
            intent.putExtra("title", title).putExtra("description", "Half price").putExtra("platform", "mi")
                    .putExtra("payload", "{\"id\":7}");
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Receivers run on the main looper, so the looper is run before the caller looks for
        // events.
        AppHarness.idle(0);
    }

    private Map<?, ?> lastEvent(String type) {
        Map<?, ?> last = null;
        // Scans every recorded event in order and keeps the last one of the type, so a later
        // delivery of the same type replaces an earlier one.
        for (Object event : app.sent(EVENTS, "event")) {
            if (type.equals(((Map<?, ?>) event).get("eventType"))) {
                last = (Map<?, ?>) event;
            }
        }
        assertNotNull(type + " reached Dart", last);
        return last;
    }

    @Test
    public void deliveredMessageAndTapsReachDartAndATapOpensTheApp() {
        app.launch();
        // Listening first opens the event stream, so the arrival and tap events have somewhere to
        // go.
        app.success(EVENTS, "listen", null);
        app.success(METHODS, "initialize", Map.of());
        // The expected message adds passThrough false, which the broadcasts never carry, so the
        // plugin sets it itself.
        Map<String, Object> message = Map.of("title", "Sale", "description", "Half price", "platform", "mi",
                "payload", "{\"id\":7}", "passThrough", false);

        deliver("mixpushcore.action.MESSAGE_ARRIVED", "Sale");
        assertEquals(message, lastEvent("notificationArrived").get("message"));

        deliver("mixpushcore.action.MESSAGE_CLICKED", "Sale");
        assertEquals(message, lastEvent("notificationClicked").get("message"));
        // A tap also keeps its message as the launch click message and opens LaunchActivity.
        assertEquals(message, app.success(METHODS, "getLaunchClickMessage", null));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), opened.getComponent().getClassName());

        // A tap broadcast without extras still opens the app, but it is reported as openApp
        // instead of notificationClicked.
        deliver("mixpushcore.action.MESSAGE_CLICKED", null);
        assertNotNull(lastEvent("openApp"));
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void notificationPermissionIsAskedAndTheAnswerReachesDart() {
        MainActivity activity = app.launch().get();
        // Notifications are turned off after launch, so the check must be made at call time.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .setNotificationsEnabled(false);
        assertEquals(false, app.success(METHODS, "areNotificationsEnabled", null));

        Object[] answer = new Object[1];
        // The reply is caught raw rather than through app.success, because it comes only after the
        // user answers and success would give up after 10 s.
        activity.getFlutterEngine().getDartExecutor().sendFromDart(METHODS,
                new MethodCall("requestNotificationPermission", null), r -> answer[0] = r);
        AppHarness.idle(0);
        assertNull("the user has not answered yet", answer[0]);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);

        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(true, ((MethodChannel.Envelope) answer[0]).value);
    }
}
