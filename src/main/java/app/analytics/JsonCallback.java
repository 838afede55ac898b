package app.analytics;

import org.json.JSONObject;

import t.FieldFilter;

/**
 * Deprecated but still the type used by setEventSink and getEventSink.
 */
@Deprecated
public interface JsonCallback {

    void onJson(@FieldFilter JSONObject params);

}
