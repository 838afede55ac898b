/*
 * Holds one tracking event as six fields that are set once and never change, and turns loosely
 * typed input into such an event. Factory.fromMap reads a String-keyed map, fills a default for
 * every missing or wrongly typed entry, and always yields a complete event. toJson writes the
 * fields back out as a JSONObject, and toString renders them as text. equals and hashCode both use
 * all six fields, so two events built from the same values match. copy and copy$default build
 * changed copies and leave the original untouched.
 */
package app.logdata;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TrackingEvent {
    @NotNull
    public static final Factory Companion = new Factory(null);
    @NotNull
    public final String id;
    @NotNull
    public final String tag;
    @NotNull
    public final String eventName;
    /**
     * Epoch milliseconds. fromMap uses the current wall-clock time when the map gives no numeric
     * value.
     */
    public final long timestampMs;
    @NotNull
    public final JSONObject data;
    /**
     * Either the caller's own raw text or, when none was given, the JSON text of data.
     */
    @NotNull
    public final String raw;

    /**
     * Any null reference argument throws before a field is assigned, so no half-built event can
     * exist. The timestamp is not checked and may be any long, including zero or a negative value.
     */
    public TrackingEvent(@NotNull String id, @NotNull String tag, @NotNull String eventName, long timestampMs, @NotNull JSONObject data, @NotNull String raw) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(eventName, "eventName");
        Intrinsics.checkNotNullParameter(data, "data");
        Intrinsics.checkNotNullParameter(raw, "raw");
        this.id = id;
        this.tag = tag;
        this.eventName = eventName;
        this.timestampMs = timestampMs;
        this.data = data;
        this.raw = raw;
    }

    // Each set bit in the mask replaces the matching argument with this event's current value.
    public static TrackingEvent copy$default(TrackingEvent trackingEvent, String id, String tag, String eventName, long timestampMs, JSONObject data, String raw, int i, Object obj) {
        if ((i & 1) != 0) {
            id = trackingEvent.id;
        }
        if ((i & 2) != 0) {
            tag = trackingEvent.tag;
        }
        if ((i & 4) != 0) {
            eventName = trackingEvent.eventName;
        }
        if ((i & 8) != 0) {
            timestampMs = trackingEvent.timestampMs;
        }
        if ((i & 16) != 0) {
            data = trackingEvent.data;
        }
        if ((i & 32) != 0) {
            raw = trackingEvent.raw;
        }
        // For example, mask 62 sets every bit except 1, so only the id passed in differs from this
        // event.
        return trackingEvent.copy(id, tag, eventName, timestampMs, data, raw);
    }

    @NotNull
    public final String getId() {
        return this.id;
    }

    @NotNull
    public final String getTag() {
        return this.tag;
    }

    @NotNull
    public final String getEventName() {
        return this.eventName;
    }

    public final long getTimestampMs() {
        return this.timestampMs;
    }

    @NotNull
    public final JSONObject getData() {
        return this.data;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TrackingEvent)) {
            return false;
        }
        TrackingEvent event = (TrackingEvent) other;
        if (!Intrinsics.areEqual(this.id, event.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.tag, event.tag)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.eventName, event.eventName)) {
            return false;
        }
        if (this.timestampMs != event.timestampMs) {
            return false;
        }
        if (!Intrinsics.areEqual(this.data, event.data)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.raw, event.raw)) {
            return false;
        }
        return true;
    }

    @NotNull
    public final String getRaw() {
        return this.raw;
    }

    @NotNull
    public final TrackingEvent copy(@NotNull String id, @NotNull String tag, @NotNull String eventName, long timestampMs, @NotNull JSONObject data, @NotNull String raw) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(eventName, "eventName");
        Intrinsics.checkNotNullParameter(data, "data");
        Intrinsics.checkNotNullParameter(raw, "raw");
        return new TrackingEvent(id, tag, eventName, timestampMs, data, raw);
    }

    @Override
    public int hashCode() {
        // Folds the six field hashes with the usual multiply-by-31 step, so events that are equal
        // hash alike. For example, with every field hash at 1, the result is
        // ((((1*31+1)*31+1)*31+1)*31+1)*31+1.
        return (((((((((this.id.hashCode() * 31) + this.tag.hashCode()) * 31) + this.eventName.hashCode()) * 31) + Long.hashCode(this.timestampMs)) * 31) + this.data.hashCode()) * 31) + this.raw.hashCode();
    }

    /**
     * Each of these Value getters returns the same field as its plain getter.
     */
    @NotNull
    public final JSONObject getDataValue() {
        return this.data;
    }

    @NotNull
    public final String getEventNameValue() {
        return this.eventName;
    }

    @NotNull
    public final String getIdValue() {
        return this.id;
    }

    @NotNull
    public final String getRawValue() {
        return this.raw;
    }

    @NotNull
    public final String getTagValue() {
        return this.tag;
    }

    public final long getTimestampMsValue() {
        return this.timestampMs;
    }

    @NotNull
    public final JSONObject toJson() throws JSONException {
        // A new JSONObject is filled on each call. data is stored in it as the same object, not a
        // copy, so later changes to data also show through this result.
        JSONObject json = new JSONObject();
        json.put("id", this.id);
        json.put("tag", this.tag);
        json.put("event_name", this.eventName);
        json.put("timestamp_ms", this.timestampMs);
        // The timestamp is written twice, under "timestamp_ms" and "timeStamp", with the same
        // value.
        json.put("timeStamp", this.timestampMs);
        json.put("data", this.data);
        json.put("raw", this.raw);
        return json;
    }

    @Override
    @NotNull
    public String toString() {
        String idText = String.valueOf(this.id);
        String tagText = String.valueOf(this.tag);
        String eventNameText = String.valueOf(this.eventName);
        long timestamp = this.timestampMs;
        String dataText = this.data.toString();
        String rawText = this.raw;
        // data appears as its compact JSON text, and raw is printed as it stands.
        return "TrackingEventModel(id=" + idText + ", tag=" + tagText + ", eventName=" + eventNameText + ", timestampMs=" + timestamp + ", data=" + dataText + ", raw=" + rawText + ")";
    }

    public static final class Factory {
        public Factory() {
        }

        public Factory(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        @NotNull
        public final TrackingEvent fromMap(@NotNull Map<String, ? extends Object> map) throws JSONException {
            String rawText;
            Intrinsics.checkNotNullParameter(map, "map");
            Object tagObject = map.get("tag");
            // A non-String tag, such as the number 3, is ignored and "TrackingData" is used
            // instead.
            String tag = tagObject instanceof String ? (String) tagObject : null;
            if (tag == null) {
                tag = "TrackingData";
            }
            Object eventNameObject = map.get("eventName");
            String eventName = eventNameObject instanceof String ? (String) eventNameObject : null;
            if (eventName == null) {
                eventName = "";
            }
            Object timestampObject = map.get("timestampMs");
            Number number = timestampObject instanceof Number ? (Number) timestampObject : null;
            // Any Number is accepted and cut to a long, so 12.9 becomes 12.
            long timestampMs = number != null ? number.longValue() : System.currentTimeMillis();
            Object eventIdObject = map.get("eventId");
            String id = eventIdObject instanceof String ? (String) eventIdObject : null;
            // The id is the first String among eventId and id. Otherwise it is the timestamp as
            // decimal text, so timestampMs 1500 with no id strings gives "1500".
            if (id == null) {
                Object idObject = map.get("id");
                String fallbackId = idObject instanceof String ? (String) idObject : null;
                id = fallbackId == null ? String.valueOf(timestampMs) : fallbackId;
            }
            Object propertiesObject = map.get("properties");
            Map properties = propertiesObject instanceof Map ? (Map) propertiesObject : null;
            if (properties == null) {
                // A missing or non-Map properties entry gives an empty data object.
                properties = MapsKt.emptyMap();
            }
            JSONObject data = new JSONObject();
            for (Map.Entry entry : (Set<Map.Entry>) properties.entrySet()) {
                Object key = entry.getKey();
                Object value = entry.getValue();
                // Entries with a null key are dropped, and other keys are stored under their
                // toString(). A null value given to JSONObject.put removes that key, so it never
                // appears in data.
                if (key != null) {
                    data.put(key.toString(), value);
                }
            }
            Object rawObject = map.get("raw");
            if (!(rawObject instanceof String)) {
                rawObject = null;
            }
            String rawString = (String) rawObject;
            // With no raw String in the map, raw becomes the JSON text of the data built above.
            if (rawString == null || (rawText = rawString) == null) {
                rawText = data.toString();
                Intrinsics.checkNotNullExpressionValue(rawText, "toString(...)");
            }
            return new TrackingEvent(id, tag, eventName, timestampMs, data, rawText);
        }
    }
}
