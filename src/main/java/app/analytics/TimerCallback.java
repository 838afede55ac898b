/*
 * Timer hooks: a tick carrying a seconds count, a completion with optional JSON, and a finish.
 */
package app.analytics;

import org.json.JSONObject;

import androidx.annotation.Nullable;

public interface TimerCallback {

    void onTick(long seconds);

    void onComplete(@Nullable JSONObject params);

    void onFinish();
}
