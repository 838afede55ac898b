/*
 * Checks the startup policy that chooses between an optimized and a legacy startup stage, with its
 * state kept in a private preferences file. Starting an attempt marks it as attempting with its
 * stage and id. A later resolve that finds an attempt not marked succeeded falls back to legacy.
 * markBootCompleted and markStageSucceeded record success, and the application's own start has
 * already begun an attempt when each test runs.
 */
package app.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The startup policy as the app's start runs it: the Application resolves and begins. */
@RunWith(RobolectricTestRunner.class)
public class StartupConfigTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        // This is the file the policy keeps its attempt markers in; the tests read it directly to
        // see what was recorded.
        return context.getSharedPreferences("android_flutter_startup_optimization", Context.MODE_PRIVATE);
    }

    /** markBootCompleted acts once a process: each test starts as a new process would. */
    @Before
    public void freshProcess() throws Exception {
        // The private static flag is cleared through reflection so that markBootCompleted acts
        // again in this test.
        java.lang.reflect.Field bootstrapped = StartupConfig.class.getDeclaredField("bootstrapped");
        bootstrapped.setAccessible(true);
        bootstrapped.setBoolean(null, false);
    }

    @Test
    public void freshStartRequestsStageOneAndMarksTheAttempt() {
        StartupDecision decision = StartupConfig.getCurrentDecision();
        assertEquals(StartupStage.OPTIMIZED, decision.getStage());
        assertEquals(FallbackReason.NONE, decision.getReason());
        assertEquals("--android-startup-stage=1", decision.getStageFlag());
        assertEquals("attempting", prefs().getString("attempt_state", null));
        assertEquals(1, prefs().getInt("attempt_stage", -1));
        // The stored attempt id is the attempt's start time in nanoseconds, which
        // markStageSucceeded later compares against.
        assertEquals(StartupConfig.getAttemptStartNanos(), prefs().getLong("attempt_id", -2));
    }

    @Test
    public void unfinishedAttemptFallsBackUntilBootCompletes() {
        // The application's start left its own attempt marked attempting. Resolving again
        // therefore sees an unfinished attempt and falls back to legacy, while still reporting
        // optimized as the requested stage.
        StartupDecision decision = StartupConfig.resolveDecision(context);
        assertEquals(StartupStage.LEGACY, decision.getStage());
        assertEquals(StartupStage.OPTIMIZED, decision.getRequestedStage());
        assertEquals(FallbackReason.PREVIOUS_ATTEMPT_INCOMPLETE, decision.getReason());
        assertEquals("--android-startup-stage=0", decision.getStageFlag());

        StartupConfig.markBootCompleted(context);
        assertEquals("succeeded", prefs().getString("attempt_state", null));
        assertEquals(0, prefs().getInt("attempt_stage", -1));
        assertEquals(StartupStage.OPTIMIZED, StartupConfig.resolveDecision(context).getStage());
    }

    @Test
    public void markerOfAnotherVersionOrStoredAsTextIsReadByItsValue() {
        // A version stored as the string 7 is ignored, while the string 1 counts as a current
        // attempt still running, so the version is compared by its value even when kept as text.
        prefs().edit().putString("attempt_version", "7").commit();
        assertEquals(FallbackReason.NONE, StartupConfig.resolveDecision(context).getReason());
        prefs().edit().putString("attempt_version", "1").commit();
        assertEquals(FallbackReason.PREVIOUS_ATTEMPT_INCOMPLETE, StartupConfig.resolveDecision(context).getReason());
    }

    @Test
    public void successCountsOnlyForTheCurrentAttemptAndOnlyOnce() {
        long attemptId = StartupConfig.getAttemptStartNanos();
        // A success for an id other than the current attempt's is refused and records nothing.
        assertFalse(StartupConfig.markStageSucceeded(context, StartupStage.OPTIMIZED, attemptId + 1));
        assertTrue(StartupConfig.markStageSucceeded(context, StartupStage.OPTIMIZED, attemptId));
        assertEquals("succeeded", prefs().getString("attempt_state", null));
        // A second success for the same attempt is refused, while a legacy success is accepted
        // even with id -1.
        assertFalse(StartupConfig.markStageSucceeded(context, StartupStage.OPTIMIZED, attemptId));
        assertTrue(StartupConfig.markStageSucceeded(context, StartupStage.LEGACY, -1));
    }
}
