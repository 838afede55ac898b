/*
 * A single experimental hook that receives a non-null Result.
 */
package app.analytics;

import app.annotation.Experimental;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface ResultCallback {

    @Experimental
    void onResult(@NonNull Result result);

    /**
     * Immutable holder: its one field is final, set once in the constructor, and may be null.
     */
    final class Result {

        @Nullable
        public final String message;

        public Result(@Nullable String message) {
            this.message = message;
        }
    }
}
