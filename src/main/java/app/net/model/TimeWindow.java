/*
 * Holds a start and end, an enabled flag and a label.
 */
package app.net.model;

public class TimeWindow{
    public long start;
    public long end;
    public boolean enabled;
    public String label;
}
