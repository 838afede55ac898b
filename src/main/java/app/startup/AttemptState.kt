package app.startup

/**
 * The state of the stored attempt marker, saved as its value.
 */
enum class AttemptState(val value: String) {
    NONE("none"),
    ATTEMPTING("attempting"),
    SUCCEEDED("succeeded");

    companion object {
        /** An absent or unknown value reads as NONE. */
        fun parse(value: String?): AttemptState = entries.firstOrNull { it.value == value } ?: NONE
    }
}
