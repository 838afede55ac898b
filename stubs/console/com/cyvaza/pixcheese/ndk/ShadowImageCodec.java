// Stand-in for the native image codec library PixCookModelIM (libPixCookModelIM.so, which no
// registry serves): a Robolectric shadow of ImageCodec. It replaces the static initializer, which
// loads the library and rethrows when it is missing, and does the work of the natives the app's
// jobs call with android.graphics: decode, scale the longer side down to maxLen, write JPEG at the
// asked quality, and fill ImageInfo. Registered in src/test/resources/robolectric.properties.
package com.cyvaza.pixcheese.ndk;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

@Implements(ImageCodec.class)
public class ShadowImageCodec {
    /** errorCode of a source that could not be read or decoded. */
    public static final int ERROR_DECODE = -1;
    /** errorCode of an output that could not be written. */
    public static final int ERROR_WRITE = -2;
    /** desQuality runs from 0 to 12 (ImageCodec's default is 12, the best). */
    private static final int MAX_QUALITY_LEVEL = 12;

    private static AssetManager assetManager;
    private static volatile boolean lowMemoryWarning;

    /** What the real initializer does, without loading the library. */
    @Implementation
    protected static void __staticInitializer__() {
        Log.i(ImageCodec.TAG, "PixCookModelIM stand-in: no native library loaded");
        ReflectionHelpers.setStaticField(ImageCodec.class, "lowMemoryThreshold", 2048L * 1024 * 1024);
        // Robolectric's native graphics looks up its JNI classes on the first file decode and aborts
        // the process when two threads do that at once (the plugins decode on several IO threads):
        // one decode of an empty file here, on the main thread, does it first.
        try (FileInputStream none = new FileInputStream("/dev/null")) {
            BitmapFactory.decodeFileDescriptor(none.getFD());
        } catch (IOException e) {
            Log.w(ImageCodec.TAG, "stand-in: no file decode before the plugins' own", e);
        }
    }

    @Implementation
    protected static void JNI_getAssetManager(AssetManager manager) {
        assetManager = manager;
    }

    @Implementation
    protected static void JNI_SetLowMemoryWarning(boolean isLowMemory) {
        lowMemoryWarning = isLowMemory;
    }

    /** The AssetManager last handed to JNI_getAssetManager. */
    public static AssetManager getAssetManager() {
        return assetManager;
    }

    /** The flag last handed to JNI_SetLowMemoryWarning. */
    public static boolean isLowMemoryWarning() {
        return lowMemoryWarning;
    }

    @Resetter
    public static void reset() {
        assetManager = null;
        lowMemoryWarning = false;
    }

    /**
     * Decodes sourcePath, scales its longer side down to maxLen and writes it to savePath as JPEG;
     * the written picture's pixels come back in data, as the read gives them (RGBA). There is no
     * separate fast mode; the crop region is left empty (no crop).
     */
    @Implementation
    protected static ImageInfo JNI_SaveImageWithPathAndMaxLen(String sourcePath, String savePath, int maxLen,
                                                              boolean fastMode, boolean userSetQuality,
                                                              int desQuality) {
        ImageInfo info = newInfo();
        BitmapFactory.Options bounds = readBounds(sourcePath, null, 0);
        Bitmap bitmap = decodeScaled(sourcePath, null, 0, bounds, maxLen);
        writeJpeg(info, bounds, bitmap, savePath, userSetQuality ? desQuality : MAX_QUALITY_LEVEL);
        return info.errorCode == 0 ? fillPixels(info, bitmap) : info;
    }

    /**
     * Keeps the given bytes in the file named by the first path (the one caller passes the
     * binary's cache file there), then writes the image, its longer side scaled down to maxLen, as
     * JPEG to the second path (the caller reads its thumbnail from there).
     */
    @Implementation
    protected static ImageInfo JNI_SaveImageWithBinaryAndWH(byte[] pBuff, int binaryLength, String fileName,
                                                            String saveDirectory, int maxLen, int desQuality) {
        ImageInfo info = newInfo();
        try (OutputStream out = new FileOutputStream(prepare(fileName))) {
            out.write(pBuff, 0, binaryLength);
        } catch (IOException e) {
            Log.e(ImageCodec.TAG, "stand-in: cannot keep binary " + fileName, e);
            info.errorCode = ERROR_WRITE;
            return info;
        }
        BitmapFactory.Options bounds = readBounds(null, pBuff, binaryLength);
        Bitmap bitmap = decodeScaled(null, pBuff, binaryLength, bounds, maxLen);
        return writeJpeg(info, bounds, bitmap, saveDirectory, desQuality);
    }

    @Implementation
    protected static ImageInfo JNI_GetImageInfoWithPath(String path) {
        ImageInfo info = newInfo();
        BitmapFactory.Options bounds = readBounds(path, null, 0);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            info.errorCode = ERROR_DECODE;
            return info;
        }
        info.oriWidth = info.width = bounds.outWidth;
        info.oriHeight = info.height = bounds.outHeight;
        info.size = (int) new File(path).length();
        return info;
    }

    /**
     * Reads the image with its longer side scaled down to maxLen and returns its pixels in data,
     * as RGBA (4 channels, stride width * 4) whatever the format. The parameters are named as
     * ImageCovertPlugin passes them; checkJpegWarnEOF and minSupportSize are not used here.
     */
    @Implementation
    protected static ImageInfo JNI_ReadImageWithFormat(String filePath, int maxLen, int format,
                                                       int checkJpegWarnEOF, int minSupportSize) {
        ImageInfo info = newInfo();
        BitmapFactory.Options bounds = readBounds(filePath, null, 0);
        Bitmap bitmap = decodeScaled(filePath, null, 0, bounds, maxLen);
        if (bitmap == null) {
            info.errorCode = ERROR_DECODE;
            return info;
        }
        info.oriWidth = bounds.outWidth;
        info.oriHeight = bounds.outHeight;
        info.width = bitmap.getWidth();
        info.height = bitmap.getHeight();
        info.size = fillPixels(info, bitmap).data.length;
        return info;
    }

    /** Puts the bitmap's pixels in info's data as RGBA (4 channels, stride width * 4). */
    private static ImageInfo fillPixels(ImageInfo info, Bitmap bitmap) {
        // (getPixels, not copyPixelsToBuffer: the host's native bitmaps keep their bytes as BGRA)
        int[] argb = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(argb, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        ByteBuffer pixels = ByteBuffer.allocate(argb.length * 4);
        for (int color : argb) {
            pixels.putInt(color << 8 | color >>> 24);
        }
        info.channel = 4;
        info.stride = bitmap.getWidth() * 4;
        info.data = pixels.array();
        return info;
    }

    private static ImageInfo newInfo() {
        ImageInfo info = new ImageInfo();
        info.cropRoi = new Rect2i();
        return info;
    }

    private static BitmapFactory.Options readBounds(String path, byte[] data, int length) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        if (path != null) {
            // (checked first: Robolectric's legacy graphics "decodes" any path, even a missing one)
            if (new File(path).isFile()) {
                BitmapFactory.decodeFile(path, options);
            }
        } else {
            BitmapFactory.decodeByteArray(data, 0, length, options);
        }
        return options;
    }

    /** Decodes with power-of-two sampling, then scales so that the longer side is at most maxLen. */
    private static Bitmap decodeScaled(String path, byte[] data, int length, BitmapFactory.Options bounds,
                                       int maxLen) {
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        int longer = Math.max(bounds.outWidth, bounds.outHeight);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (maxLen > 0 && longer / (options.inSampleSize * 2) >= maxLen) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = path != null ? BitmapFactory.decodeFile(path, options)
                : BitmapFactory.decodeByteArray(data, 0, length, options);
        if (bitmap == null) {
            return null;
        }
        int decodedLonger = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (maxLen > 0 && decodedLonger > maxLen) {
            float scale = (float) maxLen / decodedLonger;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        return bitmap;
    }

    private static ImageInfo writeJpeg(ImageInfo info, BitmapFactory.Options bounds, Bitmap bitmap,
                                       String savePath, int qualityLevel) {
        if (bitmap == null) {
            info.errorCode = ERROR_DECODE;
            return info;
        }
        int quality = Math.max(0, Math.min(MAX_QUALITY_LEVEL, qualityLevel)) * 100 / MAX_QUALITY_LEVEL;
        File out = prepare(savePath);
        try (OutputStream stream = new FileOutputStream(out)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)) {
                info.errorCode = ERROR_WRITE;
                return info;
            }
        } catch (IOException e) {
            Log.e(ImageCodec.TAG, "stand-in: cannot write " + savePath, e);
            info.errorCode = ERROR_WRITE;
            return info;
        }
        info.errorCode = 0;
        info.oriWidth = bounds.outWidth;
        info.oriHeight = bounds.outHeight;
        info.width = bitmap.getWidth();
        info.height = bitmap.getHeight();
        info.size = (int) out.length();
        return info;
    }

    private static File prepare(String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        return file;
    }
}
