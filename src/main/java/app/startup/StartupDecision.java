/*
 * Immutable result of the startup policy: the stage that was requested, the stage actually used,
 * why they differ, and which process decided. StartupConfig keeps one as its shared current
 * decision and compares its effective stage and process when attempts begin or succeed. It also
 * checks isPreviousAttemptIncomplete before clearing a stale record.
 */
package app.startup;

import androidx.annotation.NonNull;

import java.util.Locale;

public final class StartupDecision {
    private final StartupStage requestedStage;
    private final StartupStage effectiveStage;
    private final FallbackReason fallbackReason;
    private final String processName;

    /**
     * Arguments are not checked, but equals and hashCode call methods on every field, so none may
     * be null.
     */
    public StartupDecision(StartupStage requestedStage, StartupStage effectiveStage, FallbackReason fallbackReason, String processName) {
        this.requestedStage = requestedStage;
        this.effectiveStage = effectiveStage;
        this.fallbackReason = fallbackReason;
        this.processName = processName;
    }

    public StartupStage getRequestedStage() {
        return requestedStage;
    }

    public StartupStage getEffectiveStage() {
        return effectiveStage;
    }

    public FallbackReason getFallbackReason() {
        return fallbackReason;
    }

    public String getProcessName() {
        return processName;
    }

    @NonNull
    public StartupDecision copy(
            @NonNull StartupStage requestedStage,
            @NonNull StartupStage effectiveStage,
            @NonNull FallbackReason fallbackReason,
            @NonNull String processName
    ) {
        return new StartupDecision(requestedStage, effectiveStage, fallbackReason, processName);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StartupDecision)) {
            return false;
        }
        StartupDecision other = (StartupDecision) o;
        // Process names compare by content; the enums compare by identity.
        return requestedStage == other.requestedStage
                && effectiveStage == other.effectiveStage
                && fallbackReason == other.fallbackReason
                && processName.equals(other.processName);
    }

    @NonNull
    public String describe() {
        // Enum names are lowercased with Locale.ROOT, so a LEGACY stage prints as legacy.
        return "requested=" + requestedStage.name().toLowerCase(Locale.ROOT)
                + " effective=" + effectiveStage.name().toLowerCase(Locale.ROOT)
                + " fallback=" + fallbackReason.name().toLowerCase(Locale.ROOT)
                + " process=" + processName;
    }

    @NonNull
    public String getStageFlag() {
        // Exposes the effective stage's numeric code as a command-line style flag; code 1 gives
        // --android-startup-stage=1.
        return "--android-startup-stage=" + effectiveStage.getCode();
    }

    /**
     * Returns the same field as getEffectiveStage; the attempt and bootstrap code read the
     * effective stage through this name.
     */
    public StartupStage getStage() {
        return effectiveStage;
    }

    @Override
    public int hashCode() {
        return ((requestedStage.hashCode() * 31 + effectiveStage.hashCode()) * 31 + fallbackReason.hashCode()) * 31
                + processName.hashCode();
    }

    public FallbackReason getReason() {
        return fallbackReason;
    }

    public String getProcess() {
        return processName;
    }

    public StartupStage getRequested() { return requestedStage; }

    /**
     * True only for the fallback chosen when the previous attempt, of the same implementation
     * version, was left ATTEMPTING.
     */
    public boolean isPreviousAttemptIncomplete() {
        return fallbackReason == FallbackReason.PREVIOUS_ATTEMPT_INCOMPLETE;
    }

    @NonNull
    @Override
    public String toString() {
        return "AndroidStartupDecision(requestedStage=" + requestedStage + ", effectiveStage=" + effectiveStage
                + ", fallbackReason=" + fallbackReason + ", processName=" + processName + ")";
    }

}
