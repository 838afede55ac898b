/*
 * Immutable input to StartupPolicy.evaluate: the requested stage code, whether this is the main
 * process, the state and implementation version of the previous stored attempt, and the current
 * implementation version. StartupConfig builds it from stored preferences or from fixed values.
 * The policy reads it through the short accessors (getStageCode, isMainProcessFlag, getPrevState,
 * getPrevVersion, getImplVersion), which return the same fields as the longer getters.
 */
package app.startup;

import androidx.annotation.NonNull;

public final class PolicyInput {
    private final int requestedStageCode;
    private final boolean isMainProcess;
    private final AttemptState previousAttemptState;
    /**
     * StartupConfig passes -1 when no version is stored, so it cannot equal a current version of 1
     * and no previous attempt counts as incomplete.
     */
    private final int previousAttemptVersion;
    private final int currentImplementationVersion;

    public PolicyInput(
            int requestedStageCode,
            boolean isMainProcess,
            @NonNull AttemptState previousAttemptState,
            int previousAttemptVersion,
            int currentImplementationVersion
    )
    {
        this.requestedStageCode = requestedStageCode;
        this.isMainProcess = isMainProcess;
        this.previousAttemptState = previousAttemptState;
        this.previousAttemptVersion = previousAttemptVersion;
        this.currentImplementationVersion = currentImplementationVersion;
    }

    public int getRequestedStageCode() {
        return requestedStageCode;
    }

    public boolean isMainProcessValue() {
        return isMainProcess;
    }

    public AttemptState getPreviousAttemptState() {
        return previousAttemptState;
    }

    public int getPreviousAttemptVersion() {
        return previousAttemptVersion;
    }

    public int getCurrentImplementationVersion() {
        return currentImplementationVersion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PolicyInput)) {
            return false;
        }
        // States are enums and compare by identity; all five fields must match.
        PolicyInput other = (PolicyInput) o;
        return requestedStageCode == other.requestedStageCode
                && isMainProcess == other.isMainProcess
                && previousAttemptState == other.previousAttemptState
                && previousAttemptVersion == other.previousAttemptVersion
                && currentImplementationVersion == other.currentImplementationVersion;
    }

    /**
     * Builds a new instance only from its arguments, so none of this object's values carry over
     * and every field must be passed.
     */
    @NonNull
    public PolicyInput copy(
            int requestedStageCode,
            boolean isMainProcess,
            @NonNull AttemptState previousAttemptState,
            int previousAttemptVersion,
            int currentImplementationVersion
    ) {
        return new PolicyInput(
                requestedStageCode,
                isMainProcess,
                previousAttemptState,
                previousAttemptVersion,
                currentImplementationVersion
        );
    }

    public int getImplVersion() { return currentImplementationVersion; }

    @Override
    public int hashCode() {
        // Folds the fields in declaration order with multiplier 31, using the same fields as
        // equals so equal inputs hash alike.
        return (((Integer.hashCode(requestedStageCode) * 31 + Boolean.hashCode(isMainProcess)) * 31
                + previousAttemptState.hashCode()) * 31 + Integer.hashCode(previousAttemptVersion)) * 31
                + Integer.hashCode(currentImplementationVersion);
    }

    @NonNull
    public AttemptState getPrevState() { return previousAttemptState; }

    public int getPrevVersion() { return previousAttemptVersion; }

    public int getStageCode() { return requestedStageCode; }

    public boolean isMainProcessFlag() { return isMainProcess; }

    @NonNull
    @Override
    public String toString() {
        return "AndroidStartupPolicyInput(requestedStageCode=" + requestedStageCode + ", isMainProcess=" + isMainProcess
                + ", previousAttemptState=" + previousAttemptState + ", previousAttemptVersion=" + previousAttemptVersion
                + ", currentImplementationVersion=" + currentImplementationVersion + ")";
    }
}
