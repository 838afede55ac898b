package app.event;

/**
 * An event posted on the app's event bus: what happened, and how much it matters.
 */
public interface Event {
    Name getName();

    Level getLevel();

    enum Name {
        USB_DEVICE_ATTACHED,
        USB_DEVICE_DETACHED
    }

    enum Level {
        NORMAL
    }
}
