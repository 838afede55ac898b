package com.cyvaza.pixcheese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The tests' phone and Dart side: launches the app as a launcher does (LaunchActivity, then the
 * MainActivity it opens), sends Dart-side calls through the engine's messenger and records what
 * the app sends to Dart. Use as a JUnit {@code @Rule}.
 */
public class AppHarness extends ExternalResource {
    /** What the app sent to Dart: a method call, an event, an event error or an end of stream. */
    public static final class ToDart {
        public final String channel;
        /** The method of a call; "event", "event-error" or "end" for an event channel. */
        public final String method;
        /** A call's arguments, an event's value, or an event error's code. */
        public final Object value;

        ToDart(String channel, String method, Object value) {
            this.channel = channel;
            this.method = method;
            this.value = value;
        }
    }

    /** A Dart-side call's answer. */
    public static final class Reply {
        public final boolean notImplemented;
        /** The error code, or null on success. */
        public final String errorCode;
        public final String errorMessage;
        /** The success value, or an error's details. */
        public final Object value;

        Reply(MethodChannel.Envelope e) {
            notImplemented = e == null;
            errorCode = e == null || e.isSuccess ? null : e.errorCode;
            errorMessage = e == null ? null : e.errorMessage;
            value = e == null ? null : e.isSuccess ? e.value : e.errorDetails;
        }
    }

    public final List<ToDart> toDart = Collections.synchronizedList(new ArrayList<>());
    public List<String> entrypointArgs;
    private ActivityController<MainActivity> main;

    @Override
    protected void before() {
        DartExecutor.setDartSide(new DartExecutor.DartSide() {
            @Override
            public void onDartEntrypoint(List<String> args) {
                entrypointArgs = args;
            }

            @Override
            public void onMessage(String channel, Object message, BinaryMessenger.BinaryReply reply) {
                if (message instanceof MethodCall) {
                    MethodCall call = (MethodCall) message;
                    toDart.add(new ToDart(channel, call.method, call.arguments));
                } else if (message instanceof MethodChannel.Envelope) {
                    MethodChannel.Envelope e = (MethodChannel.Envelope) message;
                    toDart.add(new ToDart(channel, e.isSuccess ? "event" : "event-error", e.isSuccess ? e.value : e.errorCode));
                } else if (message == null) {
                    toDart.add(new ToDart(channel, "end", null));
                }
                reply.reply(null);
            }
        });
    }

    @Override
    protected void after() {
        DartExecutor.setDartSide(null);
    }

    /** Runs the main looper, with its clock moved on by ms. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Starts the app from the launcher and returns the MainActivity that LaunchActivity opens. */
    public ActivityController<MainActivity> launch() {
        Robolectric.buildActivity(LaunchActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        idle(500);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("LaunchActivity opens MainActivity after 500 ms", started);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        main = Robolectric.buildActivity(MainActivity.class, started).setup();
        idle(0);
        return main;
    }

    /** A Dart-side call; waits (running the main looper) up to 10 s for work on other threads. */
    public Reply call(String channel, String method, Object args) {
        MethodChannel.Envelope[] answer = new MethodChannel.Envelope[1];
        boolean[] answered = new boolean[1];
        main.get().getFlutterEngine().getDartExecutor().sendFromDart(channel, new MethodCall(method, args), r -> {
            answer[0] = (MethodChannel.Envelope) r;
            answered[0] = true;
        });
        if (!await(() -> answered[0], 10000)) {
            throw new AssertionError(channel + " " + method + " gave no reply");
        }
        return new Reply(answer[0]);
    }

    /** A Dart-side call's success value; fails on an error or not implemented. */
    public Object success(String channel, String method, Object args) {
        Reply r = call(channel, method, args);
        if (r.notImplemented || r.errorCode != null) {
            throw new AssertionError(channel + " " + method + ": " + (r.notImplemented ? "not implemented"
                    : "error " + r.errorCode + " " + r.errorMessage));
        }
        return r.value;
    }

    /** Runs the main looper until the condition holds or ms of real time have passed. */
    public static boolean await(BooleanSupplier condition, long ms) {
        long deadline = System.currentTimeMillis() + ms;
        while (true) {
            idle(0);
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** What the app sent to Dart on a channel under a method ("event" for events), in order. */
    public List<Object> sent(String channel, String method) {
        List<Object> values = new ArrayList<>();
        synchronized (toDart) {
            for (ToDart d : toDart) {
                if (d.channel.equals(channel) && d.method.equals(method)) {
                    values.add(d.value);
                }
            }
        }
        return values;
    }
}
