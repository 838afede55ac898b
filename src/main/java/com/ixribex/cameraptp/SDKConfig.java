/*
 * Holds compile-time constants for logging switches, USB timeouts and the event-check period;
 * packet logging is always off because it is ANDed with false.
 */
package com.ixribex.cameraptp;

public class SDKConfig {
    public static final boolean LOG = true;
    public static final boolean LOG_PACKETS = LOG && false;
    public static final int USB_INTERRUPT_TIMEOUT = 100;
    public static final int USB_TRANSFER_TIMEOUT = 30000;
    public static final int EVENTCHECK_PERIOD = 300;
}
