package app.util;

/**
 * Class lookups for objects.
 */
public final class Classes {

    private Classes() {
    }

    /**
     * The runtime class of the given non-null object.
     */
    public static Class<?> classOf(Object instance) {
        return instance.getClass();
    }
}
