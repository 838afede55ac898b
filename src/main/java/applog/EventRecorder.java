/*
 * Callback with two entry points, one taking an event as strings and two longs, the other a
 * category with optional JSON; attached via AppLog.addEventRecorder or setEventRecorder.
 */
package applog;

import org.json.JSONObject;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface EventRecorder {
    void recordEvent(@NonNull String eventV3,
                     @NonNull String label,
                     String value,
                     long extraData,
                     long duration,
                     String eventData);

    void recordJson(@NonNull String category, @Nullable JSONObject object);
}
