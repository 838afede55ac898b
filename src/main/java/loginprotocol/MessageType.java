/*
 * Lists message kinds, each given a label and a code that are both discarded.
 */
package loginprotocol;

import androidx.annotation.NonNull;

public enum MessageType {
    LOGIN("login", 1),
    BROADCAST("broadcast", 2),
    NOTIFY("notify", 3),
    DATA("data", 4),
    AUTOTEST("autotest", 5),
    HEART_BEAT("heart_beat", 1);

    // The arguments are not stored.
    MessageType(String value, int code) {}

    @Override
    @NonNull
    public String toString() {
        // The parent result is dropped; name() returns, for example, "HEART_BEAT".
        super.toString();
        return name();
    }
}
