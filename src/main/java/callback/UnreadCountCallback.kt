package callback

/**
 * Told of the chat's unread message count whenever it changes.
 */
interface UnreadCountCallback {
    fun onUnreadCountChanged(count: Int)
}
