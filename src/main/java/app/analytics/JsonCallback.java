/*
 * Deprecated sink for a non-null JSON object, still used by setEventSink.
 */
package app.analytics;

import org.json.JSONObject;

import androidx.annotation.NonNull;

@Deprecated
public interface JsonCallback {

    void onJson(@NonNull JSONObject params);

}
