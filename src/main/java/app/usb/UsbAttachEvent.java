/*
 * An event carrying the Intent received when a USB device is attached, reported as
 * USB_DEVICE_ATTACHED at NORMAL level.
 */
package app.usb;

import android.content.Intent;

import app.event.Event;

public class UsbAttachEvent implements Event {
	
	private Intent intent;
	
	public UsbAttachEvent(Intent intent) {
		super();
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent;
	}
	
	@Override
	public Event.Name getName() {
		return Event.Name.USB_DEVICE_ATTACHED;
	}

	@Override
	public Event.Level getLevel() {
		return Event.Level.NORMAL;
	}
}
