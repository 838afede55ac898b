/*
 * Holds one field definition as a value object: key, display name, required flag, field type and
 * allowed values, all set once by the constructor and read through getters or positional
 * componentN accessors. Equality, hashing and toString all cover these five fields in constructor
 * order, so two definitions built from the same inputs compare equal.
 */
package jira2;

import java.util.List;
import java.util.Objects;

/**
 * 动态字段定义
 */
public final class JiraDynamicField {
    public final String key;
    public final String name;
    public final boolean isRequired;
    public final FieldType fieldType;
    /**
     * Stored as the reference passed to the constructor, so later changes to that list show
     * through the getter, equals and hashCode.
     */
    public final List<JiraFieldValue> allowedValues;
    
    public JiraDynamicField(String key, String name, boolean isRequired, FieldType fieldType,
            List<JiraFieldValue> allowedValues) {
        super();
        this.key = key;
        this.name = name;
        this.isRequired = isRequired;
        this.fieldType = fieldType;
        this.allowedValues = allowedValues;
    }
    
    public final String getKey() {
        return key;
    }
    
    public final String getName() {
        return name;
    }
    
    public final boolean isRequired() {
        return isRequired;
    }
    
    public final FieldType getFieldType() {
        return fieldType;
    }
    
    public final List<JiraFieldValue> getAllowedValues() {
        return allowedValues;
    }
    
    /**
     * component1 to component5 return the fields in constructor order, from key through
     * allowedValues.
     */
    public final String component1() {
        return key;
    }
    
    public final String component2() {
        return name;
    }
    
    public final boolean component3() {
        return isRequired;
    }
    
    public final FieldType component4() {
        return fieldType;
    }
    
    public final List<JiraFieldValue> component5() {
        return allowedValues;
    }
    
    /**
     * Every field is given explicitly and a new instance is built; nothing is carried over from
     * this one.
     */
    public final JiraDynamicField copy(String key, String name, boolean isRequired, FieldType fieldType,
            List<JiraFieldValue> allowedValues) {
        return new JiraDynamicField(key, name, isRequired, fieldType, allowedValues);
    }
    
    @java.lang.Override()
    public boolean equals(java.lang.Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof JiraDynamicField)) {
            return false;
        }
        JiraDynamicField field = (JiraDynamicField) other;
        if (!Objects.equals(key, field.key)) {
            return false;
        }
        if (!Objects.equals(name, field.name)) {
            return false;
        }
        if (isRequired != field.isRequired) {
            return false;
        }
        // fieldType is compared by reference with !=, not with equals.
        if (fieldType != field.fieldType) {
            return false;
        }
        return Objects.equals(allowedValues, field.allowedValues);
    }
    
    @java.lang.Override()
    public int hashCode() {
        // Each step multiplies the running total by 31 and adds the next field's hash; key, name,
        // fieldType and allowedValues are dereferenced directly, so all four must be non-null when
        // hashing.
        return (((key.hashCode() * 31 + name.hashCode()) * 31 + Boolean.hashCode(isRequired)) * 31
                + fieldType.hashCode()) * 31 + allowedValues.hashCode();
    }
    
    @java.lang.Override()
    public java.lang.String toString() {
        return "JiraDynamicField(key=" + key + ", name=" + name + ", isRequired=" + isRequired + ", fieldType="
                + fieldType + ", allowedValues=" + allowedValues + ")";
    }
}
