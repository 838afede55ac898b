package app.hash;

public class HashCodeHasher implements Hasher {
    /**
     * Hash a string into another one.
     *
     * @param value The value to hash
     * @return The hashed value
     */
    @Override
    public String hash(String value) {
        // The 32-bit hash may be negative, so the output may start with '-'; "a" gives "97".
        return String.valueOf(value.hashCode());
    }
}
