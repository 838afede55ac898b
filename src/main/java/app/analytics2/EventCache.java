/*
 * Keeps a process-wide, newest-first list of tracking events capped at MAX_SIZE, reached through a
 * lazily created singleton. Callers add events directly or build them from a map, then read them
 * back as a JSON array, either all of them or only those newer than a timestamp. Every read and
 * write of the list takes the shared lock object, so the list must only be touched inside
 * synchronized(lock).
 */
package app.analytics2;

import app.logdata.TrackingEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import q40.DefaultConstructorMarker;
import q40.Intrinsics;
import r30.Lazy;
import r30.LazyKt;
import r30.LazyThreadSafetyMode;
import r30.Unit;
import t30.u_2;
import w90.NotNull;
import w90.Nullable;

public final class EventCache {
    public final static int MAX_SIZE = 500;

    @NotNull
    public final List<TrackingEvent> events = new ArrayList<>();

    @NotNull
    public final Object lock = new Object();

    @NotNull
    public static final Companion Companion = new Companion(null);

    @NotNull
    public static final Lazy<EventCache> lazyInstance = LazyKt.lazy(LazyThreadSafetyMode.SYNCHRONIZED, () -> EventCache.create());

    public static final Lazy getLazyInstance() {
        return lazyInstance;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }

        @NotNull
        public final EventCache getInstance() {
            return (EventCache) EventCache.getLazyInstance().getValue();
        }
    }

    public final void addEvent(@NotNull TrackingEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        synchronized(lock) {
            // Inserting at index 0 keeps the newest event first, which the early break in
            // getEventsJson relies on.
            events.add(0, event);
            // 限制缓存大小
            if (events.size() > MAX_SIZE) {
                // Each add can push the list at most one over the cap, so dropping the last
                // (oldest) entry restores it; for example, the 501st add leaves 500 events.
                events.remove(events.size() - 1);
            }
            Unit unit = Unit.INSTANCE;
        }
    }

    public final void addEventFromMap(@NotNull Map<String, ?> map) throws JSONException {
        Intrinsics.checkNotNullParameter(map, "map");
        TrackingEvent event = TrackingEvent.Companion.fromMap(map);
        this.addEvent(event);
    }

    public final void clear() {
        synchronized(lock) {
            events.clear();
            Unit unit = Unit.INSTANCE;
        }
    }

    @NotNull
    public final JSONArray getEventsJson(@Nullable Long sinceTimestamp) throws JSONException {
        JSONArray array = new JSONArray();
        synchronized(lock) {
            for (TrackingEvent event : u_2.V5(events)) {
                // Null and 0 both mean no filter, so every event is exported.
                if (sinceTimestamp == null || sinceTimestamp == 0L) {
                    array.put(event.toJson());
                } else {
                    long eventTimestamp = event.getTimestampMsValue();
                    // The comparison is strict, so an event stamped exactly at sinceTimestamp is
                    // left out.
                    if (eventTimestamp > sinceTimestamp) {
                        array.put(event.toJson());
                    } else {
                        break; // 由于按时间排序，后面的都是旧的
                    }
                }
            }
            Unit unit = Unit.INSTANCE;
        }
        return array;
    }

    public static final EventCache create() {
        return new EventCache();
    }

    public static JSONArray getEventsJson$default(EventCache cache, Long sinceTimestamp, int mask, Object handler) throws JSONException {
        // Bit 0 of mask marks the argument as omitted, so it defaults to null and all events are
        // returned.
        if ((mask & 1) != 0) {
            sinceTimestamp = null;
        }

        return cache.getEventsJson(sinceTimestamp);
    }
}
