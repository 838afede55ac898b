package garvira.image;

import listener.ImageLoadingListener;

public class ImageLoadingListenerFactory {
    public static ImageLoadingListener wrap(ImageLoadingListener listener) {
        return new ImageLoadingListenerWrapper(listener);
    }
}
