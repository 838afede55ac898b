/*
 * Wraps an image loading listener so that completed loads are also recorded with
 * LargePictureManager.
 */
package garvira.image;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class ImageLoadingListenerFactory {
    public static ImageLoadingListener wrap(ImageLoadingListener listener) {
        return new ImageLoadingListenerWrapper(listener);
    }
}
