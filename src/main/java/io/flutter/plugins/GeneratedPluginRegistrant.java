package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * The app's plugin list, registered by FlutterActivity.configureFlutterEngine as Flutter's tooling
 * generates it: each plugin is added to the engine, and one that fails to attach is logged.
 */
public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    public static void registerWith(FlutterEngine flutterEngine) {
        try {
            flutterEngine.getPlugins().add(new usbstorage.UsbStoragePickerPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin usb_storage_picker, usbstorage.UsbStoragePickerPlugin", e);
        }
    }
}
