/*
 * Receives a response either as JSON or as text; both arguments may be null.
 */
package applog;

import org.json.JSONObject;

import androidx.annotation.Nullable;

public interface ResponseCallback {
    void onJson(@Nullable JSONObject response);

    void onText(@Nullable String text);
}
