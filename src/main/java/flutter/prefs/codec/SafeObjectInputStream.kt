package flutter.prefs.codec

import java.io.InputStream
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.io.ObjectStreamClass

/**
 * An ObjectInputStream for stored lists of strings: it resolves only the classes such a list is
 * written with (a java.util or Kotlin list, its backing arrays, String) and refuses every other class, so a
 * stored value can't make it build any other object.
 */
class SafeObjectInputStream(input: InputStream) : ObjectInputStream(input) {
  override fun resolveClass(desc: ObjectStreamClass): Class<*> {
    val name = desc.name
    if (name == "java.lang.String" || name == "[Ljava.lang.Object;" || name == "[Ljava.lang.String;" ||
      ((name.startsWith("java.util.") || name.startsWith("kotlin.collections.")) &&
        List::class.java.isAssignableFrom(super.resolveClass(desc)))
    ) {
      return super.resolveClass(desc)
    }
    throw InvalidClassException(name, "not part of a list of strings")
  }
}
