/*
 * Wraps a native camera discovery library that is shared by every instance in the process. The
 * constructor calls acquire, which runs native init only on the first reference and counts each
 * reference; releaseRef, also reached from finalize, lowers the count and calls native release
 * when it reaches zero. The vendor-specific start and stop methods are native. The native side
 * reports results by calling notifyDeviceFound, notifyDeviceLost and notifyError, which parse JSON
 * into DeviceInfo2 and forward it to the listener. fetchUrl is a separate blocking HTTP GET
 * helper.
 */
package com.ixribex.camerawirelesscontrol.cameradiscovery;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import device.discovery.DeviceInfo2;

public class NativeDiscoverer {

    public void setListener(DiscoveryListener listener) {
        this.listener = listener;
    }

    public interface DiscoveryListener {
        void onDeviceFound(DeviceInfo2 info);
        void onError(int type);
        void onDeviceLost(DeviceInfo2 info);
    }

    /**
     * Can be null; the notify methods then drop events instead of failing.
     */
    public DiscoveryListener listener;

    static {
        System.loadLibrary("camerawirelesscontrol");
    }

    /**
     * Each instance adds one reference, so it must be balanced by releaseRef (or finalize) before
     * the native library is released.
     */
    public NativeDiscoverer() {
        acquire();
    }

    // Initializes the native library on first use and counts the reference. The class lock guards
    // the shared count and flag across instances and the finalizer thread.
    public final void acquire() {
        synchronized (NativeDiscoverer.class) {
            if (!initialized) {
                init();
                initialized = true;
            }
            refCount++;
        }
    }

    /**
     * Blocks until the request finishes and returns the body with every line ending in a newline.
     * For a non-200 status, such as 404, or for any exception, it logs and returns what was read
     * so far, often an empty string.
     */
    public String fetchUrl(String urlStr) {
        StringBuilder result = new StringBuilder();
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");

            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line).append("\n");
                }
                reader.close();
            } else {
                System.err.println("Failed to fetch data. Response code: " + responseCode);
            }

            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Shared by all instances and changed only under the class lock in acquire and releaseRef.
     */
    public static int refCount = 0;
    public static boolean initialized = false;

    public native void init();
    public native void ricohStartDiscover();
    public native void ricohStopDiscover();
    public native void fujiStartDiscover();
    public native void fujiStopDiscover();
    public native void sonyStartDiscover();
    public native void sonyStopDiscover();
    public native void release();

    /**
     * Called from native code with a JSON description. If parsing gives null, or no listener is
     * set, the event is dropped.
     */
    public void notifyDeviceFound(String json) {
        DeviceInfo2 info = DeviceInfo2.fromJson(json);
        if(listener != null && info != null) {
            listener.onDeviceFound(info);
        }
    }

    public void notifyDeviceLost(String json) {
        DeviceInfo2 info = DeviceInfo2.fromJson(json);
        if(listener != null && info != null) {
            listener.onDeviceLost(info);
        }
    }

    public void notifyError(int errCode) {
        if(listener != null) {
            listener.onError(errCode);
        }
    }

    // Releases the native library once the last reference is gone
    public final void releaseRef() {
        synchronized (NativeDiscoverer.class) {
            refCount--;
            // Release happens only on the step down to exactly zero. A later acquire finds
            // initialized false and runs init again.
            if (refCount == 0 && initialized) {
                release();
                initialized = false;
            }
        }
    }

    @Override
    public void finalize() throws Throwable {
        try {
            releaseRef();
        } finally {
            super.finalize();
        }
    }
}
