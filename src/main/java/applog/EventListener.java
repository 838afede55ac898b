/*
 * Callback for event, user-event, config-update, per-send and send-finished notifications,
 * registered through AppLog.addEventListener or setEventListener.
 */
package applog;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface EventListener {

    void onEvent(@NonNull String category, @NonNull String eventName, @NonNull String param);

    void onUserEvent(@NonNull String label, @NonNull String param);

    void onConfigUpdated(boolean isUpdate, @NonNull JSONObject appLog);

    /**
     * Declares JSONException, so implementations may parse the string arguments and let parse
     * failures reach the caller.
     */
    void onDataSent(boolean success, @Nullable String hours, @NonNull String label, @NonNull String eventType, @NonNull String param, @NonNull String object, @NonNull String result) throws JSONException;

    void onSendFinished(boolean isSuccess, @Nullable JSONObject param);
}
