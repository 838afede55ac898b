/*
 * Receives three notifications (success, progress, cancel), each with a JSON payload that may be
 * null.
 */
package app.analytics;

import org.json.JSONObject;

import androidx.annotation.Nullable;

public interface ActionCallback {

    void onSuccess(@Nullable JSONObject data);

    void onProgress(@Nullable JSONObject data);

    void onCancel(@Nullable JSONObject data);

}
