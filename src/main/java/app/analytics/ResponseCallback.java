/*
 * Reports either a JSON response or a failure message; both may be null.
 */
package app.analytics;

import org.json.JSONObject;

import androidx.annotation.Nullable;

public interface ResponseCallback {

    void onResponse(@Nullable JSONObject obj);

    void onFailure(@Nullable String message);
}
