package app.library;

import t.c1_2;

/**
 * Declares no methods, so implementing it requires no code.
 */
@c1_2(c1_2.a_2.LIBRARY_GROUP)
public interface LibraryMarker {
}
