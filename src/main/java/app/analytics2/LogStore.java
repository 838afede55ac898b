/*
 * Keeps recent DebugLogModel entries in memory, newest first and capped at MAX_LOG_COUNT, with one
 * shared instance reached through Companion.getInstance. Each method here that reads or changes
 * the list holds lock. getLogsJson turns the entries into a JSON array, optionally only those
 * newer than a timestamp.
 */
package app.analytics2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.logdata.DebugLogModel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 日志存储服务
 * 内存单例，线程安全，最大存储 10000 条日志
 */
public final class LogStore {

    /**
     * addLog keeps the list at most this long by dropping the oldest entry, at the end, when an
     * insert goes past it.
     */
    public static final int MAX_LOG_COUNT = 10000;

    @NonNull
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);

    /**
     * SYNCHRONIZED mode makes concurrent first calls share the single LogStore built by
     * createInstance.
     */
    @NonNull
    public static final Lazy<LogStore> instanceLazy$delegate = LazyKt.lazy(LazyThreadSafetyMode.SYNCHRONIZED, () -> createInstance());

    // Newest entries are kept at the front
    @NonNull
    public final List<DebugLogModel> logs = new ArrayList<>();

    @NonNull
    public final Object lock = new Object();

    public static final Lazy getInstanceLazy() {
        return instanceLazy$delegate;
    }

    /**
     * Bit 1 of mask means since was not supplied, so null is passed and every log is returned.
     */
    public static JSONArray getLogsJson$default(LogStore store, Long since, int mask, Object marker) throws JSONException {
        return store.getLogsJson((mask & 1) != 0 ? null : since);
    }

    public static final LogStore createInstance() {
        return new LogStore();
    }

    public final void addLog(@NonNull DebugLogModel log) {
        Intrinsics.checkNotNullParameter(log, "log");
        synchronized (lock) {
            // Inserting at index 0 keeps the newest entry first, which the early stop in
            // getLogsJson depends on.
            logs.add(0, log);
            if (logs.size() > MAX_LOG_COUNT) {
                logs.remove(logs.size() - 1);
            }
        }
    }

    public final void addLogFromMap(@NonNull Map<String, ? extends Object> map) {
        Intrinsics.checkNotNullParameter(map, "map");
        addLog(DebugLogModel.Companion.fromMap(map));
    }

    public final void clear() {
        synchronized (lock) {
            logs.clear();
        }
    }

    public final int size() {
        int size;
        synchronized (lock) {
            size = logs.size();
        }
        return size;
    }

    // Returns all logs when since is null or 0, otherwise only those newer than since
    @NonNull
    public final JSONArray getLogsJson(@Nullable Long since) throws JSONException {
        // With a nonzero since, the scan stops at the first entry not newer than it, which relies
        // on entries nearer the front having larger timestamps. Example: timestamps 300, 200, 100
        // with since 200 return only the 300 entry.
        JSONArray array = new JSONArray();
        synchronized (lock) {
            for (DebugLogModel log : CollectionsKt.toList(logs)) {
                if (since == null || since.longValue() == 0L) {
                    array.put(log.toJson());
                    continue;
                }
                if (log.getTimestamp() <= since) {
                    break;
                }
                array.put(log.toJson());
            }
            return array;
        }
    }

    public static final class Companion {

        public Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }

        @NonNull
        public final LogStore getInstance() {
            return (LogStore) LogStore.getInstanceLazy().getValue();
        }
    }
}
