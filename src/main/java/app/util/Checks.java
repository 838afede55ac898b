package app.util;

/**
 * Argument checks: each throws IllegalArgumentException with the given message when the argument
 * fails, and does nothing otherwise.
 */
public final class Checks {

    private Checks() {
    }

    public static void requireNotEmpty(String value, String message) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void requireNonNull(Object value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
    }
}
