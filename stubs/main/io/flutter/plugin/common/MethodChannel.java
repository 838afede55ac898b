// Stand-in for Flutter's engine (io.flutter, served by no registry): a named channel of method
// calls, both ways, over the in-process BinaryMessenger.
package io.flutter.plugin.common;

import android.util.Log;

/**
 * Sends and answers method calls on a named channel of the in-process messenger, passing calls and
 * replies as objects.
 */
public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        // Unlike Flutter, no MethodCodec encodes the call or the reply into bytes; the MethodCall
        // and Envelope objects cross the messenger as they are.
        messenger.send(name, new MethodCall(method, arguments),
                callback == null ? null : reply -> Envelope.deliver(reply, callback));
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        messenger.setMessageHandler(name, (message, reply) -> {
            try {
                handler.onMethodCall((MethodCall) message, new Result() {
                    @Override
                    public void success(Object result) {
                        reply.reply(Envelope.success(result));
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        reply.reply(Envelope.error(errorCode, errorMessage, errorDetails));
                    }

                    @Override
                    public void notImplemented() {
                        reply.reply(null);
                    }
                });
            } catch (RuntimeException e) {
                Log.e("MethodChannel#" + name, "Failed to handle method call", e);
                reply.reply(Envelope.error("error", e.getMessage(), Log.getStackTraceString(e)));
            }
        });
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    /** A reply or an event as it crosses the messenger: a value, or an error. */
    public static final class Envelope {
        public final boolean isSuccess;
        public final Object value;
        public final String errorCode;
        public final String errorMessage;
        public final Object errorDetails;

        private Envelope(boolean isSuccess, Object value, String code, String message, Object details) {
            this.isSuccess = isSuccess;
            this.value = value;
            this.errorCode = code;
            this.errorMessage = message;
            this.errorDetails = details;
        }

        public static Envelope success(Object value) {
            return new Envelope(true, value, null, null, null);
        }

        public static Envelope error(String code, String message, Object details) {
            return new Envelope(false, null, code, message, details);
        }

        static void deliver(Object reply, Result callback) {
            if (reply == null) {
                callback.notImplemented();
                return;
            }
            Envelope envelope = (Envelope) reply;
            if (envelope.isSuccess) {
                callback.success(envelope.value);
            } else {
                callback.error(envelope.errorCode, envelope.errorMessage, envelope.errorDetails);
            }
        }
    }
}
