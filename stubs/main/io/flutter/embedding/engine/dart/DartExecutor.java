// Stand-in for Flutter's engine (io.flutter, served by no registry): the Dart side's entry. The
// messenger routes platform-side sends to the DartSide that a host sets (the console, a test), and
// Dart-side sends to the platform handlers.
package io.flutter.embedding.engine.dart;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.flutter.plugin.common.BinaryMessenger;

public final class DartExecutor implements BinaryMessenger {
    /** What plays Dart: receives every platform-side message and the entrypoint's start. */
    public interface DartSide {
        void onDartEntrypoint(List<String> args);

        void onMessage(String channel, Object message, BinaryReply reply);
    }

    private static volatile DartSide dartSide;

    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();

    /** Sets the Dart side of every engine made from now on, and of those already running. */
    public static void setDartSide(DartSide side) {
        dartSide = side;
    }

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public void executeDartEntrypoint(List<String> args) {
        DartSide side = dartSide;
        if (side != null) {
            side.onDartEntrypoint(args == null ? Collections.emptyList() : args);
        }
    }

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        DartSide side = dartSide;
        if (side != null) {
            side.onMessage(channel, message, callback == null ? reply -> { } : callback);
        } else if (callback != null) {
            callback.reply(null);
        }
    }

    /** A message from the Dart side: handled by the channel's platform handler, if any. */
    public void sendFromDart(String channel, Object message, BinaryReply callback) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            callback.reply(null);
            return;
        }
        handler.onMessage(message, callback);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }
}
