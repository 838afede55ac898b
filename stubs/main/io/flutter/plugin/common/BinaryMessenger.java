// Stand-in for Flutter's engine (io.flutter, served by no registry): the messenger between the
// Dart side and the platform side. Messages travel in-process as objects, with no codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sends a platform-side message to the Dart side of the channel. */
    void send(String channel, Object message, BinaryReply callback);

    /** Sets (or, with null, clears) the platform-side handler of the channel. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        /** null means that nobody handled the message. */
        void reply(Object reply);
    }
}
