/*
 * Pairs a host string with an allowed flag, both set by the constructor and changeable later
 * through setters or the public fields.
 */
package app.net.model;

public class HostEntry {
    public String host;
    public boolean allowed;

    public HostEntry(String host, boolean allowed) {
        this.host = host;
        this.allowed = allowed;
    }

    public String getHost() {
        return host;
    }

    public boolean isAllowed() {
        return allowed;
    }

    public void setAllowed(boolean allowed) {
        this.allowed = allowed;
    }

    public void setHost(String host) {
        this.host = host;
    }
}
