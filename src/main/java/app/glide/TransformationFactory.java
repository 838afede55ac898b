/*
 * Wraps request options and an existing transformation in a single bitmap Transformation object,
 * which callers obtain through one static call.
 */
package app.glide;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Transformation;
import com.didichuxing.doraemonkit.aop.bigimg.glide.DokitGlideTransform;

public class TransformationFactory {
    
    public static Transformation<Bitmap> create(Object baseRequestOptions, Object transformation) {
        return new DokitGlideTransform(baseRequestOptions, transformation);
    }
}
