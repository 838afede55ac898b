/*
 * When the large-image setting is on, this records each image Glide finishes loading. It passes
 * the model's string form, the size in megabytes, the width and the height to the shared
 * large-picture manager, tagged "Glide". Bitmaps are measured directly, and BitmapDrawables are
 * first turned into bitmaps. The listener only observes results and never consumes them.
 */
package app.glide;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import androidx.annotation.Nullable;

import com.didichuxing.doraemonkit.config.PerformanceSpInfoConfig;

import com.didichuxing.doraemonkit.util.ImageUtils;
import com.didichuxing.doraemonkit.util.ConvertUtils;

import com.didichuxing.doraemonkit.kit.largepicture.LargePictureManager;

public class GlideListener<R> implements RequestListener<R> {

    public final static String TAG = "GarviraGlideListener";

    @Override
    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<R> target, boolean isFirstResource) {
        // Both callbacks return false, so Glide still updates the target itself.
        return false;
    }

    @Override
    public boolean onResourceReady(R resource, Object model, Target<R> target, DataSource dataSource, boolean isFirstResource) {
        try {
            if (PerformanceSpInfoConfig.isLargeImgOpen()) {
                if (resource instanceof Bitmap) {
                    Bitmap bitmap = (Bitmap) resource;
                    // The unit passed is 1024 * 1024 = 1,048,576 bytes; for example, a 1000x1000
                    // ARGB_8888 bitmap reports 4,000,000 bytes from getByteCount.
                    double mb = ConvertUtils.byte2MemorySize(bitmap.getByteCount(), 1024 * 1024);
                    LargePictureManager.getInstance().saveImageInfo(model.toString(), mb, bitmap.getWidth(), bitmap.getHeight(), "Glide");

                } else if (resource instanceof BitmapDrawable) {
                    Bitmap bitmap = ImageUtils.drawable2Bitmap(((BitmapDrawable) resource));
                    double mb = ConvertUtils.byte2MemorySize(bitmap.getByteCount(), 1024 * 1024);
                    LargePictureManager.getInstance().saveImageInfo(model.toString(), mb, bitmap.getWidth(), bitmap.getHeight(), "Glide");
                }
            }
        } catch (Exception e) {
            // Any failure here, including a null model whose toString throws, is only printed, so
            // recording never affects the load.
            e.printStackTrace();
        }
        return false;
    }
}
