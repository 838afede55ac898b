/*
 * Two tracking hooks: one with app name, label, category and numeric values, and one with a
 * category and optional extra JSON.
 */
package app.analytics;

import org.json.JSONObject;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface TrackCallback {

    void onTrackEvent(@NonNull String appName, @NonNull String label, String category, long value, long extValue, String extValueLong);

    void onTrackJson(@NonNull String category, @Nullable JSONObject extr);
}
