/*
 * Drives the customer-service chat plugin over the qiyu_im_service channel. The tests cover
 * registering an app key, setting user info, opening the chat window and relaying unread counts.
 * The window opening is observed as the next activity Robolectric recorded as started. Unread
 * counts are observed as the onUnreadCountChange calls the plugin sends to Dart. Before each test
 * the SDK's static initialized flag is cleared.
 */
package qiyu.im.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cyvaza.pixcheese.AppHarness;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.ui.activity.ServiceMessageActivity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The customer-service chat plugin, through its channel as the app registers it. */
@RunWith(RobolectricTestRunner.class)
public class FlutterImPluginTest {
    private static final String CHANNEL = "qiyu_im_service";
    /**
     * Shared session arguments; the title arrives in the window intent's title extra.
     */
    private static final Map<String, Object> SESSION = Map.of("sessionTitle", "Help");

    @Rule
    public final AppHarness app = new AppHarness();

    /** The chat SDK stays initialized for the process: each test starts as a new process would. */
    @Before
    public void freshProcess() throws Exception {
        // The field is static, hence the null receiver; setting it false lets registerApp
        // initialize again.
        Field initialized = Unicorn.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
    }

    private static Intent nextStarted() {
        // Takes the next started activity intent, or null if none was started since the last take.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void registeredWithAnEmptyKeyNothingOpensWithAKeyTheWindowOpens() {
        app.launch();
        // With an empty key, opening the window starts nothing.
        app.success(CHANNEL, "registerApp", Map.of("appKey", ""));
        app.success(CHANNEL, "openServiceWindow", SESSION);
        assertNull(nextStarted());

        // Registering again with a non-empty key in the same test makes the same call open the
        // chat activity.
        app.success(CHANNEL, "registerApp", Map.of("appKey", "key-1"));
        app.success(CHANNEL, "openServiceWindow", SESSION);
        Intent window = nextStarted();
        assertEquals(ServiceMessageActivity.class.getName(), window.getComponent().getClassName());
        assertEquals("Help", window.getStringExtra(ServiceMessageActivity.EXTRA_TITLE));
    }

    private String openedSession() {
        app.success(CHANNEL, "openServiceWindow", SESSION);
        // The session id extra tells which user's session the window opened.
        return nextStarted().getStringExtra(ServiceMessageActivity.EXTRA_SESSION_ID);
    }

    @Test
    public void userInfoIsSetAndBadJsonIsRefused() {
        app.launch();
        app.success(CHANNEL, "registerApp", Map.of("appKey", "key-1"));
        app.success(CHANNEL, "updateUserInfo", Map.of("userId", "u1", "data", "[{\"key\":\"real_name\",\"value\":\"Ann\"}]"));
        String session = openedSession();
        // Malformed data is refused whole, so u2 is not applied and u1's session stays.
        app.success(CHANNEL, "updateUserInfo", Map.of("userId", "u2", "data", "not json"));
        assertEquals("refused: u1 keeps the session", session, openedSession());
        app.success(CHANNEL, "updateUserInfo", Map.of("userId", "u2", "data", "[]"));
        // An empty JSON array is valid, so u2 is set and a different session opens.
        assertNotEquals("set: u2 gets another session", session, openedSession());
    }

    private Object lastUnreadSent() {
        List<Object> sent = app.sent(CHANNEL, "onUnreadCountChange");
        // The latest count sent, or null when none has been sent.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    @Test
    public void unreadCountReachesDartAndOpeningTheChatClearsIt() {
        app.launch();
        app.success(CHANNEL, "registerApp", Map.of("appKey", "key-1"));
        // The help desk writes while the chat is closed.
        Unicorn.receiveServiceMessage("Hello");
        // Each message received while the chat is closed raises the count and pushes it to Dart;
        // after two, the last push is 2.
        Unicorn.receiveServiceMessage("How can we help?");
        assertEquals(2, lastUnreadSent());
        assertEquals(2, app.success(CHANNEL, "getUnreadCount", null));

        app.success(CHANNEL, "openServiceWindow", SESSION);
        // Opening the window resets the count and pushes 0.
        assertEquals(0, lastUnreadSent());
        assertEquals(0, app.success(CHANNEL, "getUnreadCount", null));
    }
}
