// Stand-in for Flutter's engine (io.flutter, served by no registry): tells the Dart side the app's
// lifecycle state on "flutter/lifecycle".
package io.flutter.embedding.engine.systemchannels;

import io.flutter.plugin.common.BinaryMessenger;

public final class LifecycleChannel {
    private final BinaryMessenger messenger;

    public LifecycleChannel(BinaryMessenger messenger) {
        this.messenger = messenger;
    }

    public void appIsResumed() {
        messenger.send("flutter/lifecycle", "AppLifecycleState.resumed", null);
    }
}
