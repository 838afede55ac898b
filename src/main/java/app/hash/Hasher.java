package app.hash;

/**
 * Both implementations here are deterministic: equal inputs give equal outputs, though collisions
 * remain possible.
 */
public interface Hasher {

    /**
     * Hash a string into another one.
     * @param value The value to hash
     * @return The hashed value
     */
    String hash(String value);
}
