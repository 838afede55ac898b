package app.startup

/**
 * A startup stage, passed to Dart as its code. LEGACY is the plain start every fallback goes to.
 */
enum class StartupStage(val code: Int) {
    LEGACY(0),
    OPTIMIZED(1);

    fun isAvailable(): Boolean = true

    companion object {
        /** null for a code that names no stage. */
        fun fromCode(code: Int): StartupStage? = entries.firstOrNull { it.code == code }
    }
}
