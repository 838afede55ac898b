/*
 * Three hooks, each taking a long number and a string id: one per logged event, one for a drop,
 * and one for an update with optional header JSON.
 */
package app.analytics;

import org.json.JSONObject;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface LogCallback {

    void onLogEvent(long userId, @NonNull String iid, @Nullable JSONObject eventInfo);

    void onLogDrop(long creationNumber, @NonNull String uuid);

    void onLogUpdate(long creationNumber, @NonNull String uuid, @Nullable JSONObject headerInfo);
}
