/*
 * Declares an empty marker interface whose use is restricted to the library group.
 */
package app.library;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface LibraryMarker {
}
