package app.analytics;

import org.json.JSONObject;

import t.FieldFilter;
import t.Nullable;

public interface LogCallback {

    /**
     * eventInfo may be null. onLogDrop and onLogUpdate identify the entry by a long creationNumber
     * and a uuid string.
     */
    void onLogEvent(long userId, @FieldFilter String iid, @Nullable JSONObject eventInfo);

    void onLogDrop(long creationNumber, @FieldFilter String uuid);

    void onLogUpdate(long creationNumber, @FieldFilter String uuid, @Nullable JSONObject headerInfo);
}
