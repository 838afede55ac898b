package keepalive

/**
 * Registered with KeepAliveHelper by the keep-alive service. onResume: the app went to the
 * background, so the keep-alive work resumes; onPause: the app is in the foreground again.
 */
interface KeepAliveCallback {
    fun onResume()

    fun onPause()
}
