/*
 * Checks that a screen capture the system reports to the activity reaches Dart as a JSON event on
 * the shot_plugin_event_channel. The test first listens on the event channel and turns listening
 * on through the method channel. It then uses reflection to reach the capture observer the plugin
 * registered on the activity and calls it the way the platform does. Finally it reads back the
 * event the harness recorded.
 */
package com.cyvaza.pixcheese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** shot_plugin_method_channel: a screen capture the system reports to the activity reaches Dart. */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotPluginTest {
    @Rule
    public final AppHarness app = new AppHarness();

    /** What the system does on a screenshot: it calls the activity's registered capture observer. */
    private static void systemReportsScreenCapture(Activity activity) throws Exception {
        // Reads the activity's private handler field, then the handler's observer field; both are
        // framework internals, so the lookup fails if either field is absent.
        Field handlerField = Activity.class.getDeclaredField("mScreenCaptureCallbackHandler");
        handlerField.setAccessible(true);
        Object handler = handlerField.get(activity);
        Field observerField = handler.getClass().getDeclaredField("mObserver");
        observerField.setAccessible(true);
        Object observer = observerField.get(handler);
        Method onScreenCaptured = observer.getClass().getMethod("onScreenCaptured");
        // setAccessible lets the call through even when the observer's class is not public.
        onScreenCaptured.setAccessible(true);
        onScreenCaptured.invoke(observer);
    }

    @Test
    public void aScreenCaptureWhileListeningReachesDartAsAnEvent() throws Exception {
        Activity activity = app.launch().get();
        // Listening on the event channel first gives the plugin somewhere to send the event.
        app.success("shot_plugin_event_channel", "listen", null);
        app.success("shot_plugin_method_channel", "startScreenshotListening", null);

        systemReportsScreenCapture(activity);
        assertTrue(AppHarness.await(() -> !app.sent("shot_plugin_event_channel", "event").isEmpty(), 2000));
        JSONObject event = new JSONObject((String) app.sent("shot_plugin_event_channel", "event").get(0));
        assertEquals("action_screen_shot", event.getString("action"));
        // The event also names the Android 14 capture callback as its source.
        assertTrue(event.toString().contains("android14_screen_capture_callback"));
    }
}
