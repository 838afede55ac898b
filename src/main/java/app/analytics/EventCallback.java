/*
 * Five hooks report events in different shapes: plain strings with an app id, a JSON object, or a
 * detailed breakdown with header, did and sid strings. Three of the hooks carry a success flag.
 */
package app.analytics;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface EventCallback {

    void onUserEvent(@NonNull String phase, @NonNull String appId);

    void onEvent(@NonNull String event, @NonNull String params, @NonNull String appId);

    void onJsonEvent(boolean success, @NonNull JSONObject params);

    /**
     * The only hook declared to throw JSONException, so callers must handle it.
     */
    void onDetailedEvent(boolean success, @Nullable String event, @NonNull String gzipOrEncodedEvent, @NonNull String params, @NonNull String header, @NonNull String did, @NonNull String sid) throws JSONException;

    void onSimpleEvent(boolean success, @Nullable JSONObject params);
}
