/*
 * Answers the Flutter side's bootstrap-ready call on a method channel by marking the current
 * startup stage as succeeded. The constructor registers the handler, and dispose unregisters it.
 * Each call reads StartupConfig's current decision at that moment, so the result depends on the
 * decision already being resolved and the attempt already begun.
 */
package app.startup;

import android.content.Context;

import androidx.annotation.NonNull;

import app.logging.AppEnvironment;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class StartupBootstrapHandler {
    private static final String CHANNEL_NAME = "com.cyvaza.pixcheese/startup_bootstrap";
    private static final String BOOTSTRAP_TAG = "AndroidStartupBootstrap";
    private static final String READY_METHOD = "bootstrapReady";

    private final Context appContext;
    private final MethodChannel channel;
    private final long startedAtMs;

    public StartupBootstrapHandler(
            @NonNull Context context,
            @NonNull BinaryMessenger messenger,
            long startedAtMs
    ) {
        this.startedAtMs = startedAtMs;
        appContext = context.getApplicationContext();
        channel = new MethodChannel(messenger, CHANNEL_NAME);
        channel.setMethodCallHandler(this::onMethodCall);
    }

    public void dispose() {
        channel.setMethodCallHandler(null);
    }

    private void onMethodCall(
            @NonNull MethodCall call,
            @NonNull MethodChannel.Result result
    ) {
        if (!READY_METHOD.equals(call.method)) {
            result.notImplemented();
            return;
        }
        Object arguments = call.arguments;
        // Any argument that is not an Integer, including null, counts as no reported stage and
        // leads to rejection.
        Integer reportedStage = arguments instanceof Integer ? (Integer) arguments : null;
        StartupDecision decision = StartupConfig.getCurrentDecision();
        int effectiveStage = decision.getStage().getCode();
        // Success is recorded only when Flutter reports exactly the effective stage and that stage
        // is not LEGACY. startedAtMs is passed as the attempt id, so markStageSucceeded must find
        // it equal to both the stored id and the in-memory attempt start.
        if (reportedStage != null && reportedStage == effectiveStage && decision.getStage() != StartupStage.LEGACY) {
            result.success(
                    StartupConfig.markStageSucceeded(
                            appContext,
                            decision.getStage(),
                            startedAtMs
                    )
            );
            return;
        }
        AppEnvironment.errorWithTag(
                BOOTSTRAP_TAG,
                "reject bootstrap ready reported=" + reportedStage
                        + " effective=" + effectiveStage
        );
        // A rejected report still answers through success(false) rather than an error, so the
        // caller always receives a boolean.
        result.success(false);
    }
}
