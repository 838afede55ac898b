// Stand-in for the customer-service chat SDK (Qiyu/Unicorn, an outside service no registry serves here):
// the image loader the app hands to the SDK for pictures in the chat.
package com.qiyukf.unicorn.api;

import android.graphics.Bitmap;

public interface UnicornImageLoader {
    void loadImage(String uri, int width, int height, ImageLoaderListener listener);

    Bitmap loadImageSync(String uri, int width, int height);
}
