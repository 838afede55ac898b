/*
 * Decides at process start which startup stage the app uses, and records each attempt in private
 * SharedPreferences so that a launch that never finished can be detected next time.
 * resolveDecision computes and stores the shared current decision. beginCurrentAttempt then writes
 * an ATTEMPTING record with a nanosecond id, or downgrades the decision to LEGACY if that write
 * fails. markStageSucceeded later overwrites the record with SUCCEEDED once the id checks out, and
 * markBootCompleted clears an earlier incomplete record. The decision, attempt start and
 * bootstrapped flag are static volatile state shared across threads; the methods that change
 * attempts are synchronized.
 */
package app.startup;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import app.logging.AppEnvironment;

import kotlin.jvm.JvmStatic;
import kotlin.text.StringsKt;

import java.util.Locale;
import java.util.Map;

public final class StartupConfig {
    public static final StartupConfig INSTANCE;

    /**
     * Placeholder whose process name is "unresolved"; while it is current, its LEGACY stage means
     * beginCurrentAttempt records nothing.
     */
    private static final StartupDecision LEGACY_DECISION;
    private static final String TAG = "AndroidStartupConfig";

    private static final String PREFERENCES_NAME = "android_flutter_startup_optimization";
    /**
     * These four keys are written together by every writeAttempt call. Each launch's policy reads
     * the state and version keys, and success validation also reads the stage and id keys.
     */
    private static final String ATTEMPT_KEY = "attempt_stage";
    private static final String ATTEMPT_IMPL_VERSION_KEY = "attempt_version";
    private static final String ATTEMPT_ID_KEY = "attempt_id";
    private static final String ATTEMPT_STATE_KEY = "attempt_state";

    /**
     * Stored with the LEGACY success record; it can never match an attempt, because AttemptMatcher
     * requires a non-negative expected id.
     */
    private static final long NO_ATTEMPT_ID = -1;

    /**
     * Written with every record and compared on read, so a stored attempt from another version is
     * neither treated as incomplete nor accepted as valid.
     */
    private static final int IMPL_VERSION = 1;

    /**
     * Replaced from several entry points; volatile makes each new decision visible to readers that
     * take no lock.
     */
    private static volatile StartupDecision currentDecision;

    static {
        INSTANCE = new StartupConfig();
        LEGACY_DECISION = new StartupDecision(
                StartupStage.LEGACY,
                StartupStage.LEGACY,
                FallbackReason.CONFIG_READ_FAILED,
                "unresolved"
        );
        currentDecision = LEGACY_DECISION;
    }
    private StartupConfig() {
    }

    /**
     * Id of the attempt begun in this process, taken from elapsedRealtimeNanos; -1 when no attempt
     * is active or the last write failed.
     */
    private static volatile long attemptStartNanos = -1;

    /**
     * Set once markBootCompleted has queued its clearing write, so later calls skip that write.
     */
    private static volatile boolean bootstrapped = false;

    @JvmStatic
    @NonNull
    public static StartupDecision resolveDecision(@NonNull Context context) {
        // An empty name from a failed lookup cannot equal the package name, so it is handled like
        // a secondary process.
        String processName = INSTANCE.getProcessNameCompat();
        // Only the main process, whose name equals the package name, reads stored attempt state.
        // Other processes get a NON_MAIN_PROCESS decision with effective stage LEGACY.
        StartupDecision decision = processName.equals(context.getPackageName()) ?
                INSTANCE.computeDecision(context, processName) :
                StartupPolicy.INSTANCE.evaluate(new PolicyInput(1, false, AttemptState.NONE, -1, 1), processName);
        // Stored as the shared decision that later attempt and success calls are checked against.
        return currentDecision = decision;
    }

    /**
     * Records an attempt for the current effective stage; if that fails, the current decision
     * falls back to the legacy stage.
     */
    @JvmStatic
    @NonNull
    public static synchronized StartupDecision beginCurrentAttempt(@NonNull Context context) {
        StartupStage stage = currentDecision.getStage();
        // LEGACY needs no record. For any other stage, a failed write downgrades the effective
        // stage to LEGACY but keeps the requested stage and process name, with ATTEMPT_MARK_FAILED
        // as the reason.
        if (stage != StartupStage.LEGACY && !beginAttempt(context, stage)) {
            currentDecision = currentDecision.copy(
                    currentDecision.getRequestedStage(),
                    StartupStage.LEGACY,
                    FallbackReason.ATTEMPT_MARK_FAILED,
                    currentDecision.getProcessName()
            );
        }
        return currentDecision;
    }

    @NonNull
    private String getProcessNameCompat() {
        try {
            final String name = Application.getProcessName();
            // A null name is mapped to an empty string, the same result as a thrown error.
            return name == null ? "" : name;
        } catch (RuntimeException e) {
            AppEnvironment.infoWithTag(TAG, "process name failed error=" + e.getClass().getSimpleName());
            return "";
        }
    }

    @NonNull
    private StartupDecision computeDecision(@NonNull Context context, @NonNull String processName) {
        // Stage code 1 is the only stage ever requested here. A code with no stage, or a stage not
        // available on this device, goes through fallbackDecision, which evaluates it as though no
        // earlier attempt were stored.
        StartupStage stage = StartupStage.Companion.fromCode(1);
        if (stage == null || !stage.isAvailable()) {
            return fallbackDecision(1, processName);
        }
        try {
            // getAll reads every value at once, so each key is type-checked by the helpers instead
            // of failing on a mistyped entry.
            Map<String, ?> state = getPrefs(context).getAll();
            // Example: a stored state that parses to ATTEMPTING with stored version 1 equals
            // IMPL_VERSION 1, so the policy falls back to LEGACY with PREVIOUS_ATTEMPT_INCOMPLETE.
            // With stored version 0, or none (-1), the requested stage is used.
            PolicyInput input = new PolicyInput(
                    1,
                    true,
                    AttemptState.Companion.parse(getStringOrNull(state, ATTEMPT_STATE_KEY)),
                    getIntOr(state, ATTEMPT_IMPL_VERSION_KEY, -1),
                    IMPL_VERSION
            );
            return StartupPolicy.INSTANCE.evaluate(input, processName);
        } catch (RuntimeException e) {
            AppEnvironment.infoWithTag(TAG, "resolve failed error=" + e.getClass().getSimpleName());
            return new StartupDecision(
                    StartupStage.LEGACY,
                    StartupStage.LEGACY,
                    FallbackReason.CONFIG_READ_FAILED,
                    processName
            );
        }
    }

    public static synchronized boolean beginAttempt(
            @NonNull Context context,
            @NonNull StartupStage stage
    ) {
        // LEGACY records nothing and clears any earlier attempt id, so a later success check
        // cannot match it.
        if (stage == StartupStage.LEGACY) {
            attemptStartNanos = -1;
            return true;
        }

        // Refuses the attempt unless the shared decision belongs to the main process and has
        // exactly this effective stage.
        if (!INSTANCE.isProcessAndStageCurrent(context, stage)) {
            AppEnvironment.infoWithTag(
                    TAG,
                    "reject unsafe attempt stage=" + stage.name().toLowerCase(Locale.ROOT)
            );
            return false;
        }
        // The elapsed nanosecond time serves as the attempt id; it is kept in memory and written
        // to storage so that the later match can compare both.
        attemptStartNanos = SystemClock.elapsedRealtimeNanos();
        // Written synchronously, so the ATTEMPTING record is on disk before startup continues. If
        // the process dies before success is recorded, the next launch finds the record and falls
        // back.
        AttemptUpdate update = new AttemptUpdate(
                stage,
                AttemptState.ATTEMPTING,
                attemptStartNanos,
                true
        );
        boolean written = INSTANCE.writeAttempt(context, update);
        if (!written) {
            // A failed write leaves no active attempt, so no later success can match.
            attemptStartNanos =-1;
        }
        return written;
    }

    private boolean isProcessAndStageCurrent(
            @NonNull Context context,
            @NonNull StartupStage stage
    ) {
        // Read once into a local, so both checks see the same decision even if another thread
        // replaces it.
        StartupDecision decision = currentDecision;
        return decision.getProcess().equals(context.getPackageName()) &&
                decision.getStage() == stage;
    }

    private boolean isAttemptValid(
            @NonNull Context context,
            @NonNull StartupStage stage,
            long attemptId
    ) {
        try {
            Map<String, ?> state = getPrefs(context).getAll();
            // All four conditions must hold: the id matches the in-memory and stored ids, the
            // stored version is current, the stored stage equals this stage, and the record still
            // says ATTEMPTING. A second success for the same attempt fails, because the first
            // rewrites the state to SUCCEEDED.
            return AttemptMatcher.INSTANCE.isAttemptMatch(
                    attemptStartNanos,
                    getLongOr(state, ATTEMPT_ID_KEY, NO_ATTEMPT_ID),
                    attemptId
            ) &&
                    getIntOr(state, ATTEMPT_IMPL_VERSION_KEY, -1) == IMPL_VERSION &&
                    getIntOr(state, ATTEMPT_KEY, -1) == stage.getCode() &&
                    AttemptState.Companion.parse(getStringOrNull(state, ATTEMPT_STATE_KEY)) ==
                            AttemptState.ATTEMPTING;
        } catch (RuntimeException e) {
            AppEnvironment.infoWithTag(
                    TAG,
                    "validate attempt failed error=" + e.getClass().getSimpleName()
            );
            return false;
        }
    }

    public static void markBootCompleted(@NonNull Context context) {
        // Runs only when this launch fell back because the previous attempt never finished. It
        // overwrites that record with a LEGACY SUCCEEDED entry and id -1, so the next launch is no
        // longer forced to LEGACY.
        if (currentDecision.isPreviousAttemptIncomplete() && !bootstrapped) {
            // The write uses apply, which reports true unless an exception is thrown, so
            // bootstrapped becomes true after the first call that reaches this point.
            bootstrapped = INSTANCE.writeAttempt(
                    context,
                    new AttemptUpdate(StartupStage.LEGACY, AttemptState.SUCCEEDED, NO_ATTEMPT_ID, false)
            );
        }
    }

    public static synchronized boolean markStageSucceeded(
            @NonNull Context context,
            @NonNull StartupStage stage,
            long attemptId
    ) {
        // LEGACY has no attempt record to confirm, so success is reported without writing
        // anything.
        if (stage == StartupStage.LEGACY)
            return true;
        if (!INSTANCE.isProcessAndStageCurrent(context, stage)) {
            AppEnvironment.errorWithTag(
                    TAG,
                    "ignore disallowed success stage=" + stage.name().toLowerCase(Locale.ROOT)
            );
            return false;
        }
        if (!INSTANCE.isAttemptValid(context, stage, attemptId)) {
            AppEnvironment.errorWithTag(
                    TAG,
                    "ignore unmatched success stage=" + stage.name().toLowerCase(Locale.ROOT) +
                            " attemptId=" + attemptId
            );
            return false;
        }
        // Applied asynchronously; the result is true unless building or queuing the edit throws.
        return INSTANCE.writeAttempt(
                context,
                new AttemptUpdate(stage, AttemptState.SUCCEEDED, attemptId, false)
        );
    }

    @NonNull
    public static StartupDecision getCurrentDecision() {
        return currentDecision;
    }

    @JvmStatic
    public static long getAttemptStartNanos() {
        return attemptStartNanos;
    }

    @NonNull
    private SharedPreferences getPrefs(@NonNull Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, android.content.Context.MODE_PRIVATE);
    }

    /**
     * Accepts any boxed number, truncated to int, and numeric strings. For example, "7" gives 7,
     * while "x", a missing key or any other type gives defaultValue.
     */
    private int getIntOr(@NonNull Map<String, ?> state, @NonNull String key, int defaultValue) {
        Object value = state.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        } else if(value instanceof String) {
            Integer parsed = StringsKt.toIntOrNull((String) value);
            return parsed != null ? parsed : defaultValue;
        }
        return defaultValue;
    }

    /**
     * Same conversion as getIntOr but to long, so an id written with putLong is read back
     * unchanged.
     */
    private long getLongOr(@NonNull Map<String, ?> state, @NonNull String key, long defaultValue) {
        Object value = state.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        } else if (value instanceof String) {
            Long parsed = StringsKt.toLongOrNull((String) value);
            return parsed != null ? parsed : defaultValue;
        }
        return defaultValue;
    }

    /**
     * Any value that is not a string is treated as absent.
     */
    private String getStringOrNull(@NonNull Map<String, ?> state, @NonNull String key) {
        Object value = state.get(key);
        if (value instanceof String)
            return (String) value;
        return null;
    }

    /**
     * Evaluates the given code as a main process with no stored attempt. The only fallback the
     * policy can then choose is INVALID_STAGE, for a code with no stage.
     */
    @NonNull
    private StartupDecision fallbackDecision(
            int requestedCode,
            @NonNull String processName
    ) {
        PolicyInput input = new PolicyInput(
                requestedCode,
                true,
                AttemptState.NONE,
                -1,
                1
        );
        return StartupPolicy.INSTANCE.evaluate(input, processName);
    }

    private boolean writeAttempt(
            @NonNull Context context,
            @NonNull AttemptUpdate update
    ) {
        try {
            // All four keys are written together, so the stored stage, version, id and state
            // always describe the same attempt.
            SharedPreferences.Editor editor = getPrefs(context)
                    .edit()
                    .putInt(ATTEMPT_KEY, update.getStageKind().getCode())
                    .putInt(ATTEMPT_IMPL_VERSION_KEY, IMPL_VERSION)
                    .putLong(ATTEMPT_ID_KEY, update.getAttemptNumber())
                    .putString(ATTEMPT_STATE_KEY, update.getStateKind().getValue());
            // commit blocks and returns whether the write reached disk. apply queues the write and
            // returns at once, so the asynchronous path cannot report a disk failure.
            if (update.isSynchronous()) {
                boolean committed = editor.commit();
                if (!committed) {
                    AppEnvironment.infoWithTag(
                            TAG,
                            "commit attempt failed stage=" + update.getStageKind().name().toLowerCase(Locale.ROOT) +
                                    " state=" + update.getStateKind().getValue()
                    );
                }
                return committed;
            } else
                editor.apply();
            return true;
        } catch (RuntimeException e) {
            AppEnvironment.infoWithTag(
                    TAG,
                    "update attempt failed stage=" + update.getStageKind().name().toLowerCase(Locale.ROOT) +
                            " state=" + update.getStateKind().getValue() +
                            " error=" + e.getClass().getSimpleName()
            );
            return false;
        }
    }

    /**
     * Immutable description of one record to write; writeAttempt reads it through getStageKind,
     * getStateKind, getAttemptNumber and isSynchronous, which return the same fields as the
     * component accessors.
     */
    private static final class AttemptUpdate {
        private final StartupStage stage;
        private final AttemptState state;
        private final long attemptId;
        private final boolean commitSynchronously;

        AttemptUpdate(
                @NonNull StartupStage stage,
                @NonNull AttemptState state,
                long attemptId,
                boolean commitSynchronously
        ) {
            this.stage = stage;
            this.state = state;
            this.attemptId = attemptId;
            this.commitSynchronously = commitSynchronously;
        }

        @NonNull
        public StartupStage component1() {
            return stage;
        }

        @NonNull
        public AttemptState component2() {
            return state;
        }

        public long component3() {
            return attemptId;
        }

        public boolean component4() {
            return commitSynchronously;
        }

        @NonNull
        public AttemptUpdate copy(
                @NonNull StartupStage stage,
                @NonNull AttemptState state,
                long attemptId,
                boolean commitSynchronously
        ) {
            return new AttemptUpdate(stage, state, attemptId, commitSynchronously);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof AttemptUpdate)) {
                return false;
            }
            AttemptUpdate other = (AttemptUpdate) o;
            return stage == other.stage
                    && state == other.state
                    && attemptId == other.attemptId
                    && commitSynchronously == other.commitSynchronously;
        }

        @Override
        public int hashCode() {
            return ((stage.hashCode() * 31 + state.hashCode()) * 31 + Long.hashCode(attemptId)) * 31
                    + Boolean.hashCode(commitSynchronously);
        }

        @NonNull
        @Override
        public String toString() {
            return "AttemptUpdate(stage=" + stage + ", state=" + state + ", attemptId=" + attemptId
                    + ", commitSynchronously=" + commitSynchronously + ")";
        }

        public StartupStage getStageKind() {
            return stage;
        }

        public AttemptState getStateKind() {
            return state;
        }

        long getAttemptNumber() {
            return attemptId;
        }

        boolean isSynchronous() {
            return commitSynchronously;
        }
    }
}
