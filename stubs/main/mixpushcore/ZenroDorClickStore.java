// Stand-in for the ZenroDor push SDK (an outside push service, served by no registry): keeps the
// messages whose notifications were tapped, oldest first, so an app that starts from a tap can
// still read them.
package mixpushcore;

import com.zenrodor.core.ZenroDorMessage;

import java.util.ArrayList;
import java.util.List;

public final class ZenroDorClickStore {
    private static final List<ZenroDorMessage> clicked = new ArrayList<>();

    private ZenroDorClickStore() {
    }

    static synchronized void add(ZenroDorMessage message) {
        clicked.add(message);
    }

    /** A copy of the tapped messages, oldest first. */
    public static synchronized List<ZenroDorMessage> pendingClickMessages() {
        return new ArrayList<>(clicked);
    }
}
