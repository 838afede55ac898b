package flutter.prefs.codec

import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream

class ListEncoder : ListCodec {
  /**
   * This method serializes the list into a String object
   * @param list a List of String
   * @return the Base64 encoded String of the input list
   */
  override fun encode(list: List<String?>): String {
    val byteArrayOutputStream = ByteArrayOutputStream()
    val objectOutputStream = ObjectOutputStream(byteArrayOutputStream)
    objectOutputStream.writeObject(list)
    objectOutputStream.flush()
    return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT)
  }

  /**
   * This method deserializes a String object into a List of String
   * @param listString a Base64 encoded String
   * @return a List of String
   */
  override fun decode(listString: String): List<String> {
    val bytes = Base64.decode(listString, Base64.DEFAULT)
    val objectInputStream = SafeObjectInputStream(ByteArrayInputStream(bytes))
    val o = objectInputStream.readObject()
    val list: MutableList<String> = ArrayList()
    for (item in o as List<Any?>) {
      if (item is String) {
        list.add(item)
      }
    }
    return list
  }
}
