package app.analytics;

import org.json.JSONObject;

import t.FieldFilter;
import t.Nullable;

public interface TrackCallback {

    /**
     * value and extValue are long, while extValueLong is passed as a String.
     */
    void onTrackEvent(@FieldFilter String appName, @FieldFilter String label, String category, long value, long extValue, String extValueLong);

    void onTrackJson(@FieldFilter String category, @Nullable JSONObject extr);
}
