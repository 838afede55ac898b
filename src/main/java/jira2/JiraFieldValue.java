/*
 * Holds one allowed value of a field as an id, a name and a value string, with getters, componentN
 * accessors in that order, a copy that takes all three anew, and equality over all three fields.
 */
package jira2;

import java.util.Objects;

public final class JiraFieldValue {
    public final java.lang.String id;
    public final java.lang.String name;
    public final java.lang.String value;
    
    public JiraFieldValue(java.lang.String id, java.lang.String name, java.lang.String value) {
        super();
        this.id = id;
        this.name = name;
        this.value = value;
    }
    
    public final java.lang.String getId() {
        return id;
    }
    
    public final java.lang.String getName() {
        return name;
    }
    
    public final java.lang.String getValue() {
        return value;
    }
    
    public final java.lang.String component1() {
        return id;
    }
    
    public final java.lang.String component2() {
        return name;
    }
    
    public final java.lang.String component3() {
        return value;
    }
    
    public final JiraFieldValue copy(java.lang.String id, java.lang.String name, java.lang.String value) {
        return new JiraFieldValue(id, name, value);
    }
    
    @java.lang.Override()
    public boolean equals(java.lang.Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof JiraFieldValue)) {
            return false;
        }
        JiraFieldValue fieldValue = (JiraFieldValue) other;
        if (!Objects.equals(id, fieldValue.id)) {
            return false;
        }
        if (!Objects.equals(name, fieldValue.name)) {
            return false;
        }
        // This last comparison decides the result once id and name match; Objects.equals makes two
        // null values equal.
        return Objects.equals(value, fieldValue.value);
    }
    
    @java.lang.Override()
    public int hashCode() {
        // id and name are dereferenced directly and must be non-null; only value may be null and
        // then adds 0, so a null value gives (id.hashCode() * 31 + name.hashCode()) * 31.
        int result = (id.hashCode() * 31 + name.hashCode()) * 31;
        return result + (value == null ? 0 : value.hashCode());
    }
    
    @java.lang.Override()
    public java.lang.String toString() {
        return "JiraFieldValue(id=" + id + ", name=" + name + ", value=" + value + ")";
    }
}
