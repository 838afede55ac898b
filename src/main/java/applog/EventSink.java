/*
 * Output target with three write calls, each given a long timestamp and a non-null name; set with
 * AppLog.setEventSink.
 */
package applog;

import org.json.JSONObject;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface EventSink {

    void writeEvent(long timestamp, @NonNull String name, @Nullable JSONObject params);

    void writeName(long timestamp, @NonNull String name);

    void writeEventWithData(long timestamp, @NonNull String name, @Nullable JSONObject params);

}
