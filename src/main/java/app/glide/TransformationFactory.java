package app.glide;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Transformation;

public class TransformationFactory {
    
    /**
     * Both arguments pass through unchecked into a GlideTransformation.
     */
    public static Transformation<Bitmap> create(Object baseRequestOptions, Object transformation) {
        return new GlideTransformation(baseRequestOptions, transformation);
    }
}
