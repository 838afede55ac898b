// Stand-in for Flutter's engine (io.flutter, served by no registry): runs no Dart and draws
// nothing; it holds the messenger, the renderer's first-frame signal and the plugins, and hands
// each plugin its engine and Activity bindings as the real engine does.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.embedding.engine.systemchannels.LifecycleChannel;
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;

/**
 * Holds an application-context messenger, renderer and lifecycle channel, and a plugin registry
 * keyed by plugin class. Attaching an Activity creates a fresh Binding whose result and permission
 * listeners the two result methods poll, and destroy detaches and removes every plugin. Unlike
 * Flutter's engine, it loads no native code and runs no Dart.
 */
public class FlutterEngine {
    private final Context context;
    private final DartExecutor dartExecutor = new DartExecutor();
    private final FlutterRenderer renderer = new FlutterRenderer();
    private final LifecycleChannel lifecycleChannel = new LifecycleChannel(dartExecutor);
    private final Plugins plugins;

    public FlutterEngine(Context context) {
        this.context = context.getApplicationContext();
        this.plugins = new Plugins(); // after context: the plugin binding hands it on
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public FlutterRenderer getRenderer() {
        return renderer;
    }

    public LifecycleChannel getLifecycleChannel() {
        return lifecycleChannel;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    /**
     * Flutter's engine offers this through getActivityControlSurface() rather than as an engine
     * method, and there it also takes a Lifecycle; here only the Activity is passed.
     */
    public void attachToActivity(Activity activity) {
        plugins.attachToActivity(activity);
    }

    public void detachFromActivity() {
        plugins.detachFromActivity();
    }

    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean handled = false;
        for (RequestPermissionsResultListener l : new ArrayList<>(plugins.binding.permissionListeners)) {
            handled |= l.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        return handled;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        for (ActivityResultListener l : new ArrayList<>(plugins.binding.resultListeners)) {
            handled |= l.onActivityResult(requestCode, resultCode, data);
        }
        return handled;
    }

    /**
     * Flutter's destroy also shuts down the Dart executor and the native engine; this stub only
     * detaches and removes the plugins.
     */
    public void destroy() {
        plugins.removeAll();
    }

    private final class Plugins implements PluginRegistry {
        private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> attached = new LinkedHashMap<>();
        private final FlutterPlugin.FlutterPluginBinding pluginBinding = new FlutterPlugin.FlutterPluginBinding(
                context, dartExecutor, new FlutterPlugin.FlutterAssets() {
                    @Override
                    public String getAssetFilePathByName(String assetFileName) {
                        return "flutter_assets/" + assetFileName;
                    }

                    @Override
                    public String getAssetFilePathByName(String assetFileName, String packageName) {
                        return getAssetFilePathByName("packages/" + packageName + "/" + assetFileName);
                    }
                });
        private Binding binding = new Binding(null);

        @Override
        public void add(FlutterPlugin plugin) {
            if (attached.containsKey(plugin.getClass())) {
                return;
            }
            attached.put(plugin.getClass(), plugin);
            plugin.onAttachedToEngine(pluginBinding);
            if (plugin instanceof ActivityAware && binding.activity != null) {
                ((ActivityAware) plugin).onAttachedToActivity(binding);
            }
        }

        @Override
        public void removeAll() {
            detachFromActivity();
            for (FlutterPlugin plugin : new ArrayList<>(attached.values())) {
                plugin.onDetachedFromEngine(pluginBinding);
            }
            attached.clear();
        }

        void attachToActivity(Activity activity) {
            detachFromActivity();
            binding = new Binding(activity);
            for (FlutterPlugin plugin : new ArrayList<>(attached.values())) {
                if (plugin instanceof ActivityAware) {
                    ((ActivityAware) plugin).onAttachedToActivity(binding);
                }
            }
        }

        void detachFromActivity() {
            if (binding.activity == null) {
                return;
            }
            for (FlutterPlugin plugin : new ArrayList<>(attached.values())) {
                if (plugin instanceof ActivityAware) {
                    ((ActivityAware) plugin).onDetachedFromActivity();
                }
            }
            binding = new Binding(null);
        }
    }

    private static final class Binding implements ActivityPluginBinding {
        final Activity activity;
        final List<ActivityResultListener> resultListeners = new ArrayList<>();
        final List<RequestPermissionsResultListener> permissionListeners = new ArrayList<>();

        Binding(Activity activity) {
            this.activity = activity;
        }

        @Override
        public Activity getActivity() {
            return activity;
        }

        @Override
        public void addActivityResultListener(ActivityResultListener listener) {
            resultListeners.add(listener);
        }

        @Override
        public void removeActivityResultListener(ActivityResultListener listener) {
            resultListeners.remove(listener);
        }

        @Override
        public void addRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
            permissionListeners.add(listener);
        }

        @Override
        public void removeRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
            permissionListeners.remove(listener);
        }
    }
}
