package app.analytics;

import org.json.JSONException;
import org.json.JSONObject;

import t.FieldFilter;
import t.Nullable;

/**
 * onDetailedEvent may throw JSONException and its event argument may be null. onSimpleEvent may
 * receive null params.
 */
public interface EventCallback {

    void onUserEvent(@FieldFilter String phase, @FieldFilter String appId);

    void onEvent(@FieldFilter String event, @FieldFilter String params, @FieldFilter String appId);

    void onJsonEvent(boolean success, @FieldFilter JSONObject params);

    void onDetailedEvent(boolean success, @Nullable String event, @FieldFilter String gzipOrEncodedEvent, @FieldFilter String params, @FieldFilter String header, @FieldFilter String did, @FieldFilter String sid) throws JSONException;

    void onSimpleEvent(boolean success, @Nullable JSONObject params);
}
