package app.startup

/**
 * Why a decision's effective stage fell back to LEGACY; NONE when it did not.
 */
enum class FallbackReason {
    NONE,
    CONFIG_READ_FAILED,
    ATTEMPT_MARK_FAILED,
    NON_MAIN_PROCESS,
    INVALID_STAGE,
    PREVIOUS_ATTEMPT_INCOMPLETE
}
