package image;

/**
 * The process-wide image manager; it keeps the configuration that was set last.
 */
public final class ImageManager {

    private static final ImageManager INSTANCE = new ImageManager();

    private volatile ImageConfig config;

    private ImageManager() {
    }

    public static ImageManager instance() {
        return INSTANCE;
    }

    public void setConfig(ImageConfig config) {
        this.config = config;
    }
}
