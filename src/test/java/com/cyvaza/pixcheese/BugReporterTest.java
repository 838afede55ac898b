/*
 * Tests the bug reporter and its JIRA settings screen, from the channel call to what lands on the
 * JiraStandIn server on a loopback port. Screens are opened from the activities the plugin starts,
 * their views are filled and clicked, and work on other threads is awaited by polling with
 * AppHarness.await. The settings manager and field cache are singletons reset before each test.
 * The filed issue is read back over HTTP with the same Basic credentials to check its fields,
 * attachment and link.
 */
package com.cyvaza.pixcheese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.flutter_garvira_plugin_impl.R;
import com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model.JIRAConfigManager;
import com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model.JIRAFieldsCache;
import com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.ui.BugReporterActivity;
import com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.ui.JIRAConfigActivity;

import host.jira.JiraStandIn;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import jira2.JiraConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The bug reporter and its JIRA settings screen, against the JIRA stand-in on a loopback port. */
@RunWith(RobolectricTestRunner.class)
public class BugReporterTest {
    private static final String CHANNEL = "flutter_garvira_plugin";

    @Rule
    public final AppHarness app = new AppHarness();
    /**
     * A new server is started for each test and stopped after it, so no issue carries over between
     * tests.
     */
    private JiraStandIn jira;

    /** The reporter's settings and field cache live once a process: each test starts as a new process would. */
    @Before
    public void freshProcess() throws Exception {
        // Both classes keep a private static instance. Nulling it makes the next getInstance build
        // a new one, so settings saved in one test are not seen in the next.
        for (Class<?> c : new Class<?>[] {JIRAConfigManager.class, JIRAFieldsCache.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The tests reach this server only through jira.baseUrl().
        jira = JiraStandIn.start(0);
    }

    @After
    public void stopJira() {
        jira.stop();
    }

    private <T extends Activity> T open(Class<T> type) {
        // Takes the next started activity off the queue, so each call consumes one start. The
        // assertion fails if the plugin started an activity of another class.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        // setup runs the activity through create, start and resume so its views exist when the
        // test touches them.
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** The first view under root that passes the test. */
    private static View find(View root, Predicate<View> test) {
        // Searches depth-first, checking each view before its children, so the first match in
        // layout order wins; the result is null when nothing under root matches.
        if (test.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View withText(View root, String text) {
        // Matches the whole text exactly, so a prefix or surrounding spaces do not match.
        return find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    private static boolean toastShows(String text) {
        // Connection tests answer after network work, so the looper is run until the latest toast
        // shows the text, for up to 10 s.
        return AppHarness.await(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    @Test
    public void theSettingsScreenTestsTheConnectionRefusesAnEmptyFieldAndSaves() {
        app.launch();
        assertEquals(true, app.success(CHANNEL, "presentJIRAConfig", null));
        JIRAConfigActivity screen = open(JIRAConfigActivity.class);
        ((EditText) screen.findViewById(R.id.etBaseUrl)).setText(jira.baseUrl());
        ((EditText) screen.findViewById(R.id.etEmail)).setText("ada@example.com");
        EditText token = screen.findViewById(R.id.etApiToken);
        token.setText("guess");
        // The project key is entered in a dialog. The typed app is shown as APP, so the screen
        // upper-cases the key.
        screen.findViewById(R.id.rowProject).performClick();
        AlertDialog projectDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(projectDialog.getWindow().getDecorView(), v -> v instanceof EditText)).setText("app");
        projectDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.idle(0);
        assertEquals("APP", ((TextView) screen.findViewById(R.id.tvProjectValue)).getText().toString());

        View test = withText(screen.getWindow().getDecorView(), screen.getString(R.string.jira_test_connection));
        test.performClick();
        // With the wrong token the server refuses and the toast reports the authentication
        // failure. With ada-token the toast shows the display name the server returns.
        assertTrue(toastShows("测试连接: 认证失败，请检查邮箱和 API Token"));
        token.setText("ada-token");
        test.performClick();
        assertTrue(toastShows("测试连接: Ada Tester"));

        ((EditText) screen.findViewById(R.id.etEmail)).setText(" ");
        // A blank email is refused: a hint toast shows, the screen stays open and nothing is
        // saved, so the channel still reports unconfigured.
        screen.findViewById(R.id.btnSave).performClick();
        assertEquals(screen.getString(R.string.jira_hint_email), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertEquals(false, app.success(CHANNEL, "isJIRAConfigured", null));

        ((EditText) screen.findViewById(R.id.etEmail)).setText("ada@example.com");
        // With every field filled, saving closes the screen and the channel reports configured.
        screen.findViewById(R.id.btnSave).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(true, app.success(CHANNEL, "isJIRAConfigured", null));
    }

    @Test
    public void theReporterFilesTheIssueWithItsScreenshotAndItsLinkOnJira() throws Exception {
        app.launch();
        Map<String, Object> report = new HashMap<>();
        Bitmap shot = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        shot.compress(Bitmap.CompressFormat.PNG, 100, png);
        // A red 40×30 PNG is sent as the screenshot bytes.
        report.put("screenshot", png.toByteArray());

        // Unconfigured, the user is asked to set JIRA up first.
        assertEquals(true, app.success(CHANNEL, "presentBugReporter", report));
        // The call still answers true, but it only shows this prompt and starts no activity.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertTrue(withText(prompt.getWindow().getDecorView(), "JIRA 未配置") != null);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        prompt.dismiss();

        // Saving through the manager configures the reporter directly, without going through the
        // settings screen.
        JIRAConfigManager.getInstance(RuntimeEnvironment.getApplication())
                .saveConfig(new JiraConfig(jira.baseUrl(), "APP", "ada@example.com", "ada-token"));
        assertEquals(true, app.success(CHANNEL, "presentBugReporter", report));
        BugReporterActivity reporter = open(BugReporterActivity.class);
        ViewGroup fields = reporter.findViewById(R.id.dynamicFieldsContainer);
        // The issue fields are loaded from the server after the screen opens, so the test waits
        // until the container has children before filling the form.
        assertTrue(AppHarness.await(() -> fields.getChildCount() > 0, 10000));
        ((EditText) reporter.findViewById(R.id.etTitle)).setText("Import stops at 99%");

        // The first row of the linked issue container opens a picker of issues from the server.
        // The wait excludes the earlier prompt, so the dialog found is the picker.
        ViewGroup linkedRow = (ViewGroup) ((ViewGroup) reporter.findViewById(R.id.linkedIssueContainer)).getChildAt(0);
        linkedRow.performClick();
        assertTrue(AppHarness.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog() != prompt, 10000));
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Each picker entry shows the key and summary, then status, version and sprint inside
        // full-width parentheses.
        assertEquals("APP-1 Import photos from the camera（In Progress · 1.1.0 · APP Sprint 2）",
                picker.getListView().getAdapter().getItem(0).toString());
        picker.getListView().performItemClick(null, 0, 0);
        TextView linked = (TextView) linkedRow.getChildAt(1);
        // The chosen key appears in the row's second child and is checked by prefix.
        assertTrue(AppHarness.await(() -> linked.getText().toString().startsWith("APP-1"), 5000));

        reporter.findViewById(R.id.btnToolbarSubmit).performClick();
        // Filing takes several server requests, so up to 15 s is allowed for the dialog that names
        // the new key.
        assertTrue(AppHarness.await(() -> withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Issue 已创建: APP-4") != null, 15000));

        // The Basic credentials are the email and token joined by a colon and Base64-encoded, the
        // same pair the saved config holds.
        String auth = "Basic " + Base64.getEncoder().encodeToString("ada@example.com:ada-token".getBytes(StandardCharsets.UTF_8));
        JSONObject issue = new JSONObject(Http.get(jira.baseUrl() + "/rest/api/3/issue/APP-4", "Authorization", auth).text())
                .getJSONObject("fields");
        assertEquals("Import stops at 99%", issue.getString("summary"));
        assertEquals("Bug", issue.getJSONObject("issuetype").getString("name"));
        assertEquals("High", issue.getJSONObject("priority").getString("name"));
        // Bug, High, the sprint APP Sprint 2 in customfield_10020 and the reporter's name are all
        // set without the test choosing them.
        assertEquals("APP Sprint 2", issue.getJSONArray("customfield_10020").getJSONObject(0).getString("name"));
        assertEquals("Ada Tester", issue.getJSONObject("reporter").getString("displayName"));
        JSONObject attachment = issue.getJSONArray("attachment").getJSONObject(0);
        // The PNG screenshot arrives as a JPEG named screenshot.jpg. Fetching and decoding its
        // bytes shows that the width of 40 is kept.
        assertEquals("screenshot.jpg", attachment.getString("filename"));
        assertEquals("image/jpeg", attachment.getString("mimeType"));
        byte[] jpeg = Http.get(attachment.getString("content"), "Authorization", auth).body;
        assertEquals(40, android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        // The link is of type Blocks with APP-1 as the outward issue, from the choice made in the
        // picker.
        JSONObject link = issue.getJSONArray("issuelinks").getJSONObject(0);
        assertEquals("Blocks", link.getJSONObject("type").getString("name"));
        assertEquals("APP-1", link.getJSONObject("outwardIssue").getString("key"));
    }

    @Test
    public void theToolbarSubmitIsDisabledWhileTheIssueIsFiled() {
        app.launch();
        JIRAConfigManager.getInstance(RuntimeEnvironment.getApplication())
                .saveConfig(new JiraConfig(jira.baseUrl(), "APP", "ada@example.com", "ada-token"));
        assertEquals(true, app.success(CHANNEL, "presentBugReporter", new HashMap<String, Object>()));
        BugReporterActivity reporter = open(BugReporterActivity.class);
        ViewGroup fields = reporter.findViewById(R.id.dynamicFieldsContainer);
        assertTrue(AppHarness.await(() -> fields.getChildCount() > 0, 10000));
        ((EditText) reporter.findViewById(R.id.etTitle)).setText("Import stops at 99%");

        View toolbarSubmit = reporter.findViewById(R.id.btnToolbarSubmit);
        toolbarSubmit.performClick();
        // The button is disabled right after the click, before filing finishes, so a second tap
        // cannot start another filing.
        assertFalse(toolbarSubmit.isEnabled());
        // The wait also covers the moment before any dialog exists, since getLatestDialog can
        // still be null.
        assertTrue(AppHarness.await(() -> ShadowDialog.getLatestDialog() != null && withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Issue 已创建: APP-4") != null, 15000));
    }
}
