/*
 * A payload-free event reported as USB_DEVICE_DETACHED at NORMAL level.
 */
package app.usb;

import app.event.Event;

public class UsbDetachEvent implements Event {

    @Override
    public Event.Name getName() {
        return Event.Name.USB_DEVICE_DETACHED;
    }

    @Override
    public Event.Level getLevel() {
        return Event.Level.NORMAL;
    }
}
