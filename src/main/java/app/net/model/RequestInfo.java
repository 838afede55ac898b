/*
 * Holds a name, numeric code and key/value pair; toString prints all four inside brackets.
 */
package app.net.model;

import java.io.Serializable;

public class RequestInfo implements Serializable {
    public String name;
    public int code;
    public String key;
    public String value;

    @Override
    public String toString() {
        return String.format("[%s %d  %s %s]", name, code, key, value);
    }
}
