/*
 * Turns a PolicyInput into a StartupDecision, choosing LEGACY whenever the requested stage cannot
 * or should not be used. The checks run in a fixed order: non-main process, then unknown stage
 * code, then an unfinished previous attempt of the same implementation version. Only when none
 * applies are the requested and effective stages the same.
 */
package app.startup;

import androidx.annotation.NonNull;

final class StartupPolicy {
    public static final StartupPolicy INSTANCE = new StartupPolicy();
    private StartupPolicy() { }

    private StartupDecision fallback(
            StartupStage requested,
            FallbackReason reason,
            String process
    ) {
        return new StartupDecision(requested, StartupStage.LEGACY, reason, process);
    }

    public StartupDecision evaluate(
            @NonNull PolicyInput policyInput,
            @NonNull String currentProcess
    )
    {
        StartupStage requested = StartupStage.Companion.fromCode(policyInput.getStageCode());

        // Checked before the code is validated, so a secondary process with an unknown code
        // records LEGACY as its requested stage.
        if (!policyInput.isMainProcessFlag())
            return fallback(
                    requested == null ? StartupStage.LEGACY : requested,
                    FallbackReason.NON_MAIN_PROCESS,
                    currentProcess
            );

        if (requested == null)
            return fallback(StartupStage.LEGACY, FallbackReason.INVALID_STAGE, currentProcess);

        boolean previousAttemptIncomplete = policyInput.getPrevState() == AttemptState.ATTEMPTING &&
                policyInput.getPrevVersion() == policyInput.getImplVersion();
        // A LEGACY request is never blocked by an unfinished attempt, since it already is the
        // fallback stage.
        if (requested != StartupStage.LEGACY && previousAttemptIncomplete) {
            return fallback(
                    requested,
                    FallbackReason.PREVIOUS_ATTEMPT_INCOMPLETE,
                    currentProcess
            );
        }
        return new StartupDecision(
                requested,
                requested,
                FallbackReason.NONE,
                currentProcess
        );
    }
}
