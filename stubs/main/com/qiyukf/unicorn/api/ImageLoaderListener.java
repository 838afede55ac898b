// Stand-in for the customer-service chat SDK (Qiyu/Unicorn, an outside service no registry serves here):
// the outcome of an image load made through the app's UnicornImageLoader.
package com.qiyukf.unicorn.api;

import android.graphics.Bitmap;

public interface ImageLoaderListener {
    void onLoadComplete(Bitmap bitmap);

    void onLoadFailed(Throwable throwable);
}
