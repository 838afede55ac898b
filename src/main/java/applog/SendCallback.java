/*
 * Three send outcomes, each with optional JSON; paired with an EventRecorder in
 * AppLog.setEventRecorder.
 */
package applog;

import org.json.JSONObject;

import androidx.annotation.Nullable;

public interface SendCallback {

    void onSendSuccess(@Nullable final JSONObject data);

    void onSendFailure(@Nullable final JSONObject data);

    void onSendRetry(@Nullable JSONObject data);
}
