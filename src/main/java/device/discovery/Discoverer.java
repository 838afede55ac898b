/*
 * Base for each discovery source. Subclasses keep the context and callback given at construction
 * and report found devices, lost devices and state changes through the callback, while their owner
 * drives start, stop and isEnabled.
 */
package device.discovery;

import android.content.Context;

public abstract class Discoverer {

    public interface Callback {
        void onDeviceFound(Discoverer sender, DeviceInfo2 deviceInfo2);
        void onDeviceLost(Discoverer sender, DeviceInfo2 deviceInfo2);
        void onTypeStateChanged(Discoverer sender, int type);
    }

    public Context context;
    public Callback listener;

    public Discoverer(Context context, Callback listener) {
        this.context = context;
        this.listener = listener;
    }

    public abstract int getType();
    public abstract boolean isEnabled();
    public abstract void start();
    public abstract void stop();
}
