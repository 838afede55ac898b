// Stand-in for Flutter's engine (io.flutter, served by no registry): a named stream of events to
// the Dart side. The Dart side sends "listen" and "cancel" method calls; each event travels as a
// MethodChannel.Envelope, and the end of the stream as null.
package io.flutter.plugin.common;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Dart-side listen and cancel calls start and stop the handler's stream through one active Sink. A
 * new listen cancels the old stream first, and a replaced Sink drops whatever it is given. Calls
 * and events pass as objects rather than being encoded with a MethodCodec as in Flutter's class.
 */
public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        AtomicReference<EventSink> activeSink = new AtomicReference<>();
        messenger.setMessageHandler(name, (message, reply) -> {
            MethodCall call = (MethodCall) message;
            try {
                if ("listen".equals(call.method)) {
                    EventSink sink = new Sink(activeSink);
                    EventSink previous = activeSink.getAndSet(sink);
                    if (previous != null) {
                        handler.onCancel(null);
                    }
                    handler.onListen(call.arguments, sink);
                    reply.reply(MethodChannel.Envelope.success(null));
                } else if ("cancel".equals(call.method)) {
                    if (activeSink.getAndSet(null) == null) {
                        reply.reply(MethodChannel.Envelope.error("error", "No active stream to cancel", null));
                        return;
                    }
                    handler.onCancel(call.arguments);
                    reply.reply(MethodChannel.Envelope.success(null));
                } else {
                    reply.reply(null);
                }
            } catch (RuntimeException e) {
                reply.reply(MethodChannel.Envelope.error("error", e.getMessage(), null));
            }
        });
    }

    private final class Sink implements EventSink {
        private final AtomicReference<EventSink> activeSink;

        Sink(AtomicReference<EventSink> activeSink) {
            this.activeSink = activeSink;
        }

        private boolean active() {
            return activeSink.get() == this;
        }

        @Override
        public void success(Object event) {
            if (active()) {
                messenger.send(name, MethodChannel.Envelope.success(event), null);
            }
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            if (active()) {
                messenger.send(name, MethodChannel.Envelope.error(errorCode, errorMessage, errorDetails), null);
            }
        }

        @Override
        public void endOfStream() {
            if (active()) {
                messenger.send(name, null, null);
            }
        }
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }
}
