package app.analytics;

import t.FieldFilter;
import t.Nullable;

public interface ErrorCallback {

    /**
     * throwable may be null, so handlers must check before using it.
     */
    void onError(@FieldFilter String tag, @Nullable Throwable throwable);
}
