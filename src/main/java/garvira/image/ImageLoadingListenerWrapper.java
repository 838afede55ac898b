/*
 * Forwards each of the four image loading callbacks to an optional inner listener, and does
 * nothing more when that listener is null. On completion, and only while the large-image setting
 * is on, it first records the bitmap's URI, memory size and dimensions with LargePictureManager,
 * tagged "ImageLoader". The inner listener is told only after that step. Any exception from the
 * recording step, such as a null bitmap, is printed and swallowed, so the inner callback still
 * fires.
 */
package garvira.image;

import android.graphics.Bitmap;
import android.view.View;

import androidx.annotation.Nullable;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import com.nostra13.universalimageloader.core.assist.FailReason;

import com.didichuxing.doraemonkit.config.PerformanceSpInfoConfig;

import com.didichuxing.doraemonkit.util.ConvertUtils;

import com.didichuxing.doraemonkit.kit.largepicture.LargePictureManager;

public class ImageLoadingListenerWrapper implements ImageLoadingListener {
    public static final String TAG = "GarviraImageLoadingListener";
    @Nullable
    public ImageLoadingListener listener;

    public ImageLoadingListenerWrapper(ImageLoadingListener listener) {
        this.listener = listener;
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        if (listener != null) {
            listener.onLoadingStarted(imageUri, view);
        }
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        if (listener != null) {
            listener.onLoadingFailed(imageUri, view, failReason);
        }
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        try {
            if (PerformanceSpInfoConfig.isLargeImgOpen()) {
                // size of the bitmap in MB
                double loadSize = ConvertUtils.byte2MemorySize(loadedImage.getByteCount(), 1024 * 1024);
                // The recorded size is the byte count divided by 1,048,576, so a 1000 by 1000
                // bitmap at four bytes per pixel (4,000,000 bytes) is recorded as about 3.81.
                LargePictureManager.getInstance().saveImageInfo(imageUri, loadSize, loadedImage.getWidth(), loadedImage.getHeight(), "ImageLoader");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (listener != null) {
            listener.onLoadingComplete(imageUri, view, loadedImage);
        }
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        if (listener != null) {
            listener.onLoadingCancelled(imageUri, view);
        }
    }
}
