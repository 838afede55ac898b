package image;

import android.content.Context;

/**
 * The cache sizes of the app's image manager, in bytes: one for bitmaps held in memory and one for
 * files kept on disk.
 */
public final class ImageConfig {

    public final Context context;
    public final int memoryCacheSize;
    public final int diskCacheSize;

    private ImageConfig(Builder builder) {
        this.context = builder.context;
        this.memoryCacheSize = builder.memoryCacheSize;
        this.diskCacheSize = builder.diskCacheSize;
    }

    public static final class Builder {
        private final Context context;
        private int memoryCacheSize;
        private int diskCacheSize;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder memoryCacheSize(int bytes) {
            this.memoryCacheSize = bytes;
            return this;
        }

        public Builder diskCacheSize(int bytes) {
            this.diskCacheSize = bytes;
            return this;
        }

        public ImageConfig build() {
            return new ImageConfig(this);
        }
    }
}
