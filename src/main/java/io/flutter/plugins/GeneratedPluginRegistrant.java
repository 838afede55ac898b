/*
 * Adds the app's five plugins to a Flutter engine one at a time, each in its own try block. A
 * plugin whose construction or addition throws an Exception is logged and skipped, and the later
 * ones are still added. Only Exceptions are caught, so an Error still ends the whole call. Plugins
 * reach the engine in the order written here.
 */
package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * The app's plugin list, registered by FlutterActivity.configureFlutterEngine as Flutter's tooling
 * generates it: each plugin is added to the engine, and one that fails to attach is logged.
 */
public final class GeneratedPluginRegistrant {
    /**
     * Log tag shared by every failure message below.
     */
    private static final String TAG = "GeneratedPluginRegistrant";

    public static void registerWith(FlutterEngine flutterEngine) {
        try {
            flutterEngine.getPlugins().add(new app.dranemex.DraneMex());
        } catch (Exception e) {
            // Each message names both the plugin's registered name and its class, so a log line
            // shows which of the five failed.
            Log.e(TAG, "Error registering plugin DraneMex, app.dranemex.DraneMex", e);
        }
        try {
            flutterEngine.getPlugins().add(new app.zenrodor.FlutterZenroDorPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin FlutterZenroDorPlugin, app.zenrodor.FlutterZenroDorPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new qiyu.im.bridge.FlutterImPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin qiyu_im_service, qiyu.im.bridge.FlutterImPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.example.flutter_garvira_plugin_impl.FlutterGarviraPluginImpl());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin flutter_garvira_plugin_impl, com.example.flutter_garvira_plugin_impl.FlutterGarviraPluginImpl", e);
        }
        try {
            flutterEngine.getPlugins().add(new usbstorage.UsbStoragePickerPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin usb_storage_picker, usbstorage.UsbStoragePickerPlugin", e);
        }
    }
}
