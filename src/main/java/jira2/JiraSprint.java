/*
 * Holds a sprint's numeric id, name and state as a value object; equals, hashCode and toString all
 * use these three fields, so two sprints with the same id but a different name or state are
 * unequal.
 */
package jira2;

import java.util.Objects;

public final class JiraSprint {
    public final int id;
    public final java.lang.String name;
    public final java.lang.String state;
    
    public JiraSprint(int id, java.lang.String name, java.lang.String state) {
        super();
        this.id = id;
        this.name = name;
        this.state = state;
    }
    
    public final int getId() {
        return id;
    }
    
    public final java.lang.String getName() {
        return name;
    }
    
    public final java.lang.String getState() {
        return state;
    }
    
    public final int component1() {
        return id;
    }
    
    public final java.lang.String component2() {
        return name;
    }
    
    public final java.lang.String component3() {
        return state;
    }
    
    /**
     * All three values are given explicitly and a new sprint is returned, leaving this one
     * unchanged.
     */
    public final JiraSprint copy(int id, java.lang.String name, java.lang.String state) {
        return new JiraSprint(id, name, state);
    }
    
    @java.lang.Override()
    public boolean equals(java.lang.Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof JiraSprint)) {
            return false;
        }
        JiraSprint sprint = (JiraSprint) other;
        // id is a primitive int, so it is compared with != directly; name and state go through
        // Objects.equals, which treats two nulls as equal.
        if (id != sprint.id) {
            return false;
        }
        if (!Objects.equals(name, sprint.name)) {
            return false;
        }
        return Objects.equals(state, sprint.state);
    }
    
    @java.lang.Override()
    public int hashCode() {
        // Integer.hashCode(id) is id itself. For id 7 this gives (7 * 31 + name.hashCode()) * 31 +
        // state.hashCode(). A null name or state hashes as 0.
        return (Integer.hashCode(id) * 31 + Objects.hashCode(name)) * 31 + Objects.hashCode(state);
    }
    
    @java.lang.Override()
    public java.lang.String toString() {
        // A null name or state is printed as the text null.
        return "JiraSprint(id=" + id + ", name=" + name + ", state=" + state + ")";
    }
}
