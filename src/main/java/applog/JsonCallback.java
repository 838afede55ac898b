/*
 * Deprecated callback taking a non-null JSONObject, set through AppLog.setJsonCallback.
 */
package applog;

import org.json.JSONObject;

import androidx.annotation.NonNull;

@Deprecated
public interface JsonCallback {
    void handleJson(@NonNull JSONObject data);
}
