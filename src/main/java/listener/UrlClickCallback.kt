package listener

/**
 * Told when a link inside a chat message is tapped, with the title the app gives that link.
 */
interface UrlClickCallback {
    fun onUrlClick(url: String, title: String)
}
