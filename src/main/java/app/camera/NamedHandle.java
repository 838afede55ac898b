/*
 * Pairs an integer handle with a name and compares on both, so instances can serve as set elements
 * or map keys.
 */
package app.camera;

import java.util.Objects;

public class NamedHandle {
    /**
     * Both fields are public and mutable, and hashCode uses them, so changing one while the object
     * is a hash key hides it from lookups.
     */
    public int handle;
    public String name;

    public NamedHandle(int handle, String name) {
        this.handle = handle;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getHandle() {
        return handle;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NamedHandle that = (NamedHandle) o;
        return handle == that.handle && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        int result = Integer.hashCode(handle);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }
}
