/*
 * Adapts Glide to the UnicornImageLoader interface. Asynchronous loads hand Glide an
 * ImageLoaderTarget that forwards the bitmap or a failure to the caller's listener, while
 * synchronous loads block on a Glide future. The held context is what every Glide.with call is
 * scoped to.
 */
package app.chat;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.qiyukf.unicorn.api.ImageLoaderListener;
import com.qiyukf.unicorn.api.UnicornImageLoader;

public final class GlideImageLoader implements UnicornImageLoader {

    public final Context context;

    public GlideImageLoader(Context applicationContext) {
        this.context = applicationContext;
    }

    @Override  // com.qiyukf.unicorn.api.UnicornImageLoader
    public void loadImage(String url, int width, int height, ImageLoaderListener imageLoaderListener) {
        // A non-positive size becomes Integer.MIN_VALUE, which equals Glide's
        // Target.SIZE_ORIGINAL, so that dimension loads at the image's own size; for example,
        // width 0 and height 200 request the original width at height 200.
        if (width <= 0) {
            width = Integer.MIN_VALUE;
        }
        if (height <= 0) {
            height = Integer.MIN_VALUE;
        }
        Glide.with(this.context).asBitmap().load(url).into(new ImageLoaderTarget(imageLoaderListener, width, height));
    }

    @Override  // com.qiyukf.unicorn.api.UnicornImageLoader
    public Bitmap loadImageSync(String url, int width, int height) {
        Bitmap bitmap;
        try {
            // submit().get() blocks the calling thread until the bitmap is decoded; any failure,
            // including interruption or a failed load, is printed and turned into a null return.
            bitmap = (Bitmap) Glide.with(this.context).asBitmap().load(url).submit().get();
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }
}
