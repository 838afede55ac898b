// Stand-in for Flutter's engine (io.flutter, served by no registry): an Activity that hosts a
// FlutterEngine. As the real embedding does, it makes the engine in onCreate, lets
// configureFlutterEngine register the app's GeneratedPluginRegistrant, starts the Dart entrypoint
// with getDartEntrypointArgs(), and reports the first frame once the Activity is resumed.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import java.util.List;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Hosts a FlutterEngine: onCreate makes the engine, registers plugins, attaches them to this
 * Activity and starts the entrypoint, and lifecycle events and activity or permission results are
 * passed on to the engine.
 */
public class FlutterActivity extends Activity implements LifecycleOwner {
    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
        flutterEngine.attachToActivity(this);
        // A blank View takes the place of the FlutterView that Flutter's own activity shows.
        setContentView(new View(this));
        flutterEngine.getDartExecutor().executeDartEntrypoint(getDartEntrypointArgs());
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getDeclaredMethod("registerWith", FlutterEngine.class)
                    .invoke(null, flutterEngine);
        } catch (Exception e) {
            Log.w("FlutterActivity", "Tried to register plugins with FlutterEngine but could not find "
                    + "and invoke the GeneratedPluginRegistrant.", e);
        }
    }

    public List<String> getDartEntrypointArgs() {
        return null;
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public Context getContext() {
        return this;
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        // Flutter's engine reports the first frame when it has drawn it, but this stub reports it
        // on the next main-loop turn after each resume, and repeats are ignored by
        // FlutterRenderer. Flutter's activity also calls the lifecycle channel's appIsResumed
        // here, which this stub does not.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (flutterEngine != null) {
                flutterEngine.getRenderer().onFirstFrame();
            }
        });
    }

    @Override
    protected void onPause() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        if (flutterEngine != null) {
            flutterEngine.detachFromActivity();
            flutterEngine.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (flutterEngine != null) {
            flutterEngine.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (flutterEngine != null) {
            flutterEngine.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
