/*
 * Opens the Unicorn evaluation screen for the current session at most once per 30-second window.
 * tryOpenEvaluation takes the session id from UnicornMessageBuilder and compares the current time
 * with the time stored for that id in the static sessionTimes map. If the call is allowed, it
 * opens the evaluation on the activity ActivityHolder holds and records the time.
 */
package app.chat.support;

import com.qiyukf.unicorn.api.event.EventService;
import com.qiyukf.unicorn.api.msg.UnicornMessageBuilder;

import java.util.HashMap;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class EvaluationThrottle {

    @NotNull
    public static final Companion Companion = new Companion(null);
    /**
     * Static, so every instance shares one window per session. No entries are removed, so the map
     * grows by one entry for each distinct session id.
     */
    @NotNull
    public static final HashMap<String, Long> sessionTimes = new HashMap<>();

    public static final class Companion {
        public Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }

        @NotNull
        public final HashMap<String, Long> getSessionTimes() {
            return EvaluationThrottle.getSessionTimes();
        }
    }

    public static final HashMap getSessionTimes() {
        return sessionTimes;
    }

    /**
     * Returns true only when openEvaluation was actually called.
     */
    public final boolean tryOpenEvaluation() {
        boolean shouldOpen = true;
        // The evaluation is opened again for a session only after 30 seconds have passed.
        if (sessionTimes.containsKey(UnicornMessageBuilder.getSessionId())) {
            if (sessionTimes.containsKey(UnicornMessageBuilder.getSessionId())) {
                long currentTimeMillis = System.currentTimeMillis();
                Object lastOpened = sessionTimes.get(UnicornMessageBuilder.getSessionId());
                Intrinsics.checkNotNull(lastOpened);
                // Example: a session opened at 100000 ms and asked again at 125000 gives 25000,
                // which is blocked. At 130000 the difference is exactly 30000 and is still
                // blocked; at 130001 the evaluation opens.
                if (currentTimeMillis - ((Number) lastOpened).longValue() <= 30000) {
                    shouldOpen = false;
                }
            } else {
                shouldOpen = false;
            }
        }
        if (shouldOpen) {
            ActivityHolder.Companion companion = ActivityHolder.Companion;
            // The activity passed may be null if none was recorded or it was collected.
            EventService.openEvaluation(companion.getCurrentActivity(), UnicornMessageBuilder.getSessionId(), null);
            // The time is stored after opening, which restarts the window from now.
            sessionTimes.put(UnicornMessageBuilder.getSessionId(), System.currentTimeMillis());
        }
        return shouldOpen;
    }

}
