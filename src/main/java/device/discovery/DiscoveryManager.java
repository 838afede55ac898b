/*
 * Builds four discoverers, each with this manager as its callback, and forwards their found, lost
 * and state events to a single DiscoveryListener, tagging each state change with the sender's
 * type. Queries and start/stop calls either cover the whole list or pick discoverers whose
 * getType() matches.
 */
package device.discovery;

import android.content.Context;

import bluetooth.BluetoothDiscoverer;
import app.nsd.NetServiceDiscovery;
import usb.UsbDiscoverer;
import wifi.WifiDiscoverer;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryManager implements Discoverer.Callback {

    public interface DiscoveryListener {
        void onDeviceFound(DeviceInfo2 tInfo);
        void onDeviceLost(DeviceInfo2 tInfo);
        void onTypeStateChanged(int type, int state);
    }

    public List<Discoverer> discoverers;
    public DiscoveryListener listener;

    public DiscoveryManager(Context context, DiscoveryListener listener) {
        this.listener = listener;

        discoverers = new ArrayList<>();
        discoverers.add(new NetServiceDiscovery(context, this));
        discoverers.add(new UsbDiscoverer(context, this));
        discoverers.add(new WifiDiscoverer(context, this));
        discoverers.add(new BluetoothDiscoverer(context, this));
    }

    @Override
    public void onDeviceFound(Discoverer sender, DeviceInfo2 info) {
        // Events are dropped while the public listener field is null.
        if (listener != null) {
            listener.onDeviceFound(info);
        }
    }

    @Override
    public void onDeviceLost(Discoverer sender, DeviceInfo2 info) {
        if (listener != null) {
            listener.onDeviceLost(info);
        }
    }

    @Override
    public void onTypeStateChanged(Discoverer sender, int state) {
        if (listener != null) {
            // The int a discoverer reports is passed on as the state, paired with the sender's own
            // getType().
            listener.onTypeStateChanged(sender.getType(), state);
        }
    }

    public boolean isAllEnabled() {
        return isEnabled(0);
    }

    // A type of 0 selects every discoverer.
    public boolean isEnabled(int type) {
        // With 0 this is true only when every discoverer is enabled, which also holds for an empty
        // list. Otherwise only the first discoverer of that type decides, and an unmatched type
        // gives false.
        if (type == 0) {
            for (Discoverer discoverer : discoverers) {
                if (!discoverer.isEnabled()) {
                    return false;
                }
            }
            return true;
        } else {
            for (Discoverer discoverer : discoverers) {
                if (type == discoverer.getType()) {
                    return discoverer.isEnabled();
                }
            }
        }

        return false;
    }

    public boolean isAllDisabled() {
        return isDisabled(0);
    }

    /**
     * With 0 this is true only when no discoverer is enabled. An unmatched type gives true, the
     * opposite of isEnabled, and a mixed set makes both isEnabled(0) and isDisabled(0) false.
     */
    public boolean isDisabled(int type) {
        if (type == 0) {
            for (Discoverer discoverer : discoverers) {
                if (discoverer.isEnabled()) {
                    return false;
                }
            }
        } else {
            for (Discoverer discoverer : discoverers) {
                if (type == discoverer.getType()) {
                    return !discoverer.isEnabled();
                }
            }
        }

        return true;
    }

    public void startAll() {
        start(0);
    }

    public void start(int type) {
        for (Discoverer discoverer : discoverers) {
            // Only discoverers that are not yet enabled are started, so repeating the call does
            // not restart running ones. Every matching discoverer is started, not just the first.
            if (!discoverer.isEnabled() && (type == 0 || type == discoverer.getType())) {
                discoverer.start();
            }
        }
    }

    public void stopAll() {
        stop(0);
    }

    public void stop(int type) {
        for (Discoverer discoverer : discoverers) {
            // Only enabled discoverers are stopped, so stopping twice calls stop once.
            if (discoverer.isEnabled() && (type == 0 || type == discoverer.getType())) {
                discoverer.stop();
            }
        }
    }
}
