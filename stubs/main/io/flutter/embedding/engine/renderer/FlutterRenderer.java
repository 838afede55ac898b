// Stand-in for Flutter's engine (io.flutter, served by no registry): renders nothing; it tells its
// listeners when the first frame is shown, as the real renderer does.
package io.flutter.embedding.engine.renderer;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class FlutterRenderer {
    private final Set<FlutterUiDisplayListener> listeners = new CopyOnWriteArraySet<>();
    private boolean displaying;

    public void addIsDisplayingFlutterUiListener(FlutterUiDisplayListener listener) {
        listeners.add(listener);
        if (displaying) {
            listener.onFlutterUiDisplayed();
        }
    }

    public void removeIsDisplayingFlutterUiListener(FlutterUiDisplayListener listener) {
        listeners.remove(listener);
    }

    /** The first frame is on screen. */
    public void onFirstFrame() {
        if (displaying) {
            return;
        }
        displaying = true;
        for (FlutterUiDisplayListener listener : listeners) {
            listener.onFlutterUiDisplayed();
        }
    }
}
