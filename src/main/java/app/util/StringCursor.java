/*
 * Reads a string one character at a time, with a one-character pushback slot that next, peek,
 * hasNext and rest check before the string itself. save and restore take and roll back a snapshot
 * of both position and pushback, so a parser can try a branch and rewind. Null or empty input
 * reads as already exhausted.
 */
package app.util;

/**
 * Iterates over the characters of a string and allows to revert the iteration state to a previously saved one.
 */
public class StringCursor {

    private int position = 0;
    private int savedPosition = 0;
    private String input;
    private Character peeked;
    private Character savedPeeked;

    public StringCursor(String input) {
        this.input = input;
    }
    
    public static boolean isHexDigit(Character c) {
        if(c == null) return false;
        return ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'));
    }

    public static boolean isOctalDigit(Character c) {
        if(c == null) return false;
        return ((c >= '0' && c <= '7'));
    }

    /**
     * A pushed-back character is returned by the next call to next without moving position, and it
     * replaces any earlier pushback.
     */
    public void setPeeked(Character c) {
        this.peeked = c;
    }
    
    public boolean hasNext() {
        if(peeked != null) return true;
        if(input == null) return false;
        if(input.length() == 0) return false;
        if(position >= input.length()) return false;
        return true;
    }

    public boolean peekIs(char c) {
        if(peeked != null && peeked.charValue() == c) return true;
        if(input == null) return false;
        if(input.length() == 0) return false;
        if(position >= input.length()) return false;
        if (input.charAt(position) != c) return false;
        return true;
    }

    public int getPosition() {
        return position;
    }

    public void save() {
        savedPeeked = peeked;
        savedPosition = position;
    }

    /**
     * Returns null once both the pushback and the string are used up, so null marks the end.
     */
    public Character next() {
        if(peeked != null) {
            Character c = peeked;
            peeked = null;
            return c;
        }
        if(input == null) return null;
        if(input.length() == 0) return null;
        if(position >= input.length()) return null;
        char c = input.charAt(position);
        position = position+1;
        return c;
    }

    /**
     * The character is consumed even when it is not a hex digit and null is returned; a caller
     * wanting to undo must restore a saved state.
     */
    public Character nextHexDigit() {
        Character ch = next();
        if(ch == null)
            return null;
        if(isHexDigit(ch))
            return ch;
        return null;
    }
    
    public Character nextOctalDigit() {
        Character ch = next();
        if(ch == null)
            return null;
        if(isOctalDigit(ch))
            return ch;
        return null;
    }
    
    public Character peek() {
        if(peeked != null) {
            return peeked;
        }
        if(input == null) return null;
        if(input.length() == 0) return null;
        if(position >= input.length()) return null;
        return input.charAt(position);
    }

    public String rest() {
        String rest = input.substring(position);
        // Example: with input "abc", position 1 and pushback 'z', the result is "zbc".
        return peeked != null ? peeked+rest : rest;
    }

    public void restore() {
        peeked = savedPeeked;
        position = savedPosition;
    }
}
