package callback

/**
 * Told when the user opens the app from a chat message notification.
 */
interface NotifyCallback {
    fun onNotifyClick(data: Any)
}
