/*
 * Listens for USB attach and detach broadcasts and republishes them on the default EventBus, as
 * UsbAttachEvent or UsbDetachEvent, but only for devices whose vendor id
 * PtpConstants.isCompatibleVendor accepts. The constructor calls setupReceiver, which creates a
 * receiver and registers it against the context from BaseManager, and dispose unregisters it. The
 * receiver field is the shared state: unregisterUsbReceiver clears it, and setupReceiver replaces
 * it.
 */
package com.cyvaza.pixcheese.core_business.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.ixribex.cameraptp.ptp.PtpConstants;

import app.usb.UsbAttachEvent;
import app.usb.UsbDetachEvent;

import org.greenrobot.eventbus.EventBus;

public class UsbDeviceManager extends BaseManager {
    public static final String TAG = "UsbDeviceManager";

    public static String getTag() {
        return TAG;
    }

    public UsbDeviceManager(Context context) {
        super(context);
        // Registration happens during construction, so an instance starts listening as soon as it
        // exists and keeps listening until dispose is called.
        setupReceiver();
    }

    public UsbEventBroadcastReceiver receiver;

    /**
     * Expects receiver to be set already; setupReceiver assigns it just before calling this.
     */
    public final void registerUsbReceiver() {
        Context context = getContext();
        IntentFilter usbFilter = new IntentFilter();
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(receiver, usbFilter);
    }

    public final void setupReceiver() {
        // Any previous receiver is unregistered before a new one is created, so repeated calls
        // replace the registration instead of adding another.
        if (receiver != null) {
            unregisterUsbReceiver();
        }

        receiver = new UsbEventBroadcastReceiver();
        registerUsbReceiver();
    }

    public void dispose() {
        unregisterUsbReceiver();
    }

    public final void unregisterUsbReceiver() {
        // A failure, such as the platform rejecting a receiver that is not registered, is only
        // logged, and in that case the field keeps its old value.
        try {
            if (receiver != null) {
                getContext().unregisterReceiver(receiver);
                receiver = null;
            }

        } catch (Exception e) {
            Log.w(getTag(), "failed to unregister receiver.");
        }
    }


    /**
     * An inner class, so it can use the outer manager's getTag.
     */
    public class UsbEventBroadcastReceiver extends BroadcastReceiver {

        public final void onDeviceAttached(Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // The device extra can be missing; a null device or an incompatible vendor drops the
            // broadcast without posting anything.
            if (device != null && PtpConstants.isCompatibleVendor(device.getVendorId())) {
                Log.i(getTag(), "usb: attached " + device.getVendorId());
                // event
                UsbAttachEvent e = new UsbAttachEvent(intent);
                EventBus.getDefault().post(e);
            }
        }

        public final void onDeviceDetached(Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device != null && PtpConstants.isCompatibleVendor(device.getVendorId())) {
                Log.i(getTag(), "usb: detach " + device.getVendorId());
                // event
                UsbDetachEvent e = new UsbDetachEvent();
                EventBus.getDefault().post(e);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any other action is ignored.
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                onDeviceAttached(intent);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                onDeviceDetached(intent);
            }
        }
    }
}
