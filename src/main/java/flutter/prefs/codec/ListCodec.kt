package flutter.prefs.codec

/**
 * Turns a list of strings into one String and back, so a list can be kept where only strings are
 * stored.
 */
interface ListCodec {
  fun encode(list: List<String?>): String

  fun decode(listString: String): List<String>
}
