/*
 * Connects consumers of InfoEntry lists to an InfoController through a CallbackToFlowAdapter.
 * addListener asks the controller for the activity's info list and hands it, with the executor and
 * consumer, to the adapter. removeListener passes just the consumer to the adapter. Both fields
 * are fixed at construction, and the one-argument constructor supplies a new adapter.
 */
package app.detection;

import android.app.Activity;

import app.annotation.ApiMarker;
import app.controller.InfoController;
import app.controller.InfoEntry;
import app.flowadapter.CallbackToFlowAdapter;
import app.function.ValueConsumer;

import java.util.List;
import java.util.concurrent.Executor;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

@ApiMarker
public final class ScreenshotMonitor {
    @NotNull
    public final InfoController controller;
    @NotNull
    public final CallbackToFlowAdapter registry;

    public ScreenshotMonitor(@NotNull InfoController controller) {
        this(controller, new CallbackToFlowAdapter());
    }

    public ScreenshotMonitor(InfoController controller, CallbackToFlowAdapter registry) {
        this.controller = controller;
        this.registry = registry;
    }

    public final void addListener(@NotNull Activity activity, @NotNull Executor executor, @NotNull ValueConsumer<List<InfoEntry>> consumer) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(executor, "executor");
        Intrinsics.checkNotNullParameter(consumer, "consumer");
        // infoList(activity) is evaluated here, once per addListener call and only after all three
        // null checks pass.
        this.registry.connect(executor, consumer, this.controller.infoList(activity));
    }

    public final void removeListener(@NotNull ValueConsumer<List<InfoEntry>> consumer) {
        Intrinsics.checkNotNullParameter(consumer, "consumer");
        this.registry.disconnect(consumer);
    }
}
