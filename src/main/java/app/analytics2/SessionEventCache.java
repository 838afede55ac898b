/*
 * Keeps a process-wide, newest-first list of HTTP traffic records capped at MAX_SIZE, reached
 * through a lazily created singleton. Records come in directly or built from a map, and are read
 * back as a JSON array, either all of them or only those newer than a timestamp. The enabled flag
 * gates recording only: while it is false, addEvent drops input, but stored records can still be
 * read, counted and cleared. Access to the list is guarded by the lock object.
 */
package app.analytics2;

import app.logdata.NetFlowHttpModel;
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

public final class SessionEventCache {
    public final static int MAX_SIZE = 500;

    @NotNull
    public final List<NetFlowHttpModel> events = new ArrayList<>();

    @NotNull
    public final Object lock = new Object();

    /**
     * Defaults to true, so recording starts as soon as the instance exists.
     */
    public boolean enabled = true;

    @NotNull
    public static final Companion Companion = new Companion(null);

    @NotNull
    public static final Lazy<SessionEventCache> lazyInstance = LazyKt.lazy(LazyThreadSafetyMode.SYNCHRONIZED,
            () -> SessionEventCache.create())
    ;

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
        public final SessionEventCache getInstance() {
            return (SessionEventCache) getLazyInstance().getValue();
        }
    }

    public final void addEvent(@NotNull NetFlowHttpModel data) {
        Intrinsics.checkNotNullParameter(data, "data");
        // The flag is checked before the lock is taken, so calls made while disabled return
        // without waiting on it.
        if (!enabled) return;
        
        synchronized(lock) {
            // Newest first, which the early break in getEventsJson depends on.
            events.add(0, data);
            // 限制缓存大小
            if (events.size() > MAX_SIZE) {
                // Each add can go at most one over the cap, so removing the last (oldest) record
                // keeps the size at 500.
                events.remove(events.size() - 1);
            }
            Unit unit = Unit.INSTANCE;
        }
    }

    public final void addEventFromMap(@NotNull Map<String, ?> map) {
        Intrinsics.checkNotNullParameter(map, "map");
        Map<String, ?> stringMap = map;
        // fromMap still runs while recording is disabled, and addEvent then discards its result.
        NetFlowHttpModel event = NetFlowHttpModel.Companion.fromMap(stringMap);
        addEvent(event);
    }

    public final void clear() {
        synchronized(lock) {
            events.clear();
            Unit unit = Unit.INSTANCE;
        }
    }

    public final int size() {
        // Locked so the count reflects a consistent list during concurrent adds or clears.
        synchronized(lock) {
            return events.size();
        }
    }

    @NotNull
    public final JSONArray getEventsJson(@Nullable Long sinceTimestamp) throws JSONException {
        JSONArray array = new JSONArray();
        synchronized(lock) {
            for (NetFlowHttpModel event : u_2.V5(events)) {
                // Null or 0 exports every record.
                if (sinceTimestamp == null || sinceTimestamp == 0L) {
                    array.put(event.toJson());
                } else {
                    long eventTimestamp = event.getTimeStamp();
                    // getTimeStamp is compared strictly, so a record at exactly sinceTimestamp is
                    // excluded.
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

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public static final SessionEventCache create() {
        return new SessionEventCache();
    }

    public static JSONArray getEventsJson$default(SessionEventCache cache, Long sinceTimestamp, int mask, Object handler) throws JSONException {
        // Bit 0 of mask means the argument was omitted, so it defaults to null and all records are
        // returned.
        if ((mask & 1) != 0) {
            sinceTimestamp = null;
        }

        return cache.getEventsJson(sinceTimestamp);
    }
}
