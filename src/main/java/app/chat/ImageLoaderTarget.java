/*
 * Glide target that decodes to the fixed size given at construction and passes the outcome to an
 * ImageLoaderListener, checking for a null listener before each callback.
 */
package app.chat;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.qiyukf.unicorn.api.ImageLoaderListener;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public final class ImageLoaderTarget extends CustomTarget<Bitmap> {

    public final ImageLoaderListener listener;

    public ImageLoaderTarget(ImageLoaderListener imageLoaderListener, int width, int height) {
        super(width, height);
        this.listener = imageLoaderListener;
    }

    /**
     * Left empty because the bitmap is handed straight to the listener and this target keeps no
     * reference to it, so there is nothing to release when Glide clears the load.
     */
    @Override
    public void onLoadCleared(Drawable drawable) {
    }

    @Override
    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
        ImageLoaderListener imageLoaderListener = this.listener;
        if (imageLoaderListener != null) {
            imageLoaderListener.onLoadComplete(resource);
        }
    }

    @Override
    public void onLoadFailed(Drawable drawable) {
        ImageLoaderListener imageLoaderListener = this.listener;
        if (imageLoaderListener != null) {
            // The error drawable and Glide's own cause are discarded; the listener always gets a
            // new Throwable carrying this fixed user-facing message.
            imageLoaderListener.onLoadFailed(new Throwable("加载失败, 请检查网络或稍后再试"));
        }
    }
}
