package app.analytics;

import t.Experimental;
import t.FieldFilter;
import t.Nullable;

public interface ResultCallback {

    @Experimental
    void onResult(@FieldFilter Result result);

    /**
     * Immutable: message is final, set only in the constructor, and may be null.
     */
    final class Result {

        @Nullable
        public final String message;

        public Result(@Nullable String message) {
            this.message = message;
        }
    }
}
