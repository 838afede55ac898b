/*
 * Callback given to AppLog.setSyncCallback along with a flags value; it has timer, sync and data
 * hooks.
 */
package applog;

import org.json.JSONObject;

import androidx.annotation.Nullable;

public interface SyncCallback {

    void onTimer(long type);

    void onSync();

    void onData(@Nullable JSONObject data);
}
