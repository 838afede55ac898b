/*
 * Turns encoded images into reduced bitmaps and writes bitmaps out as JPEG files, through one
 * shared instance with no mutable state. Both decoders run a bounds-only pass, let
 * calculateInSampleSize pick a power-of-two reduction and then decode for real. The buffer decoder
 * also stretches the result to the exact requested size, and if Android returns no bitmap it falls
 * back to the native ImageCodec, which writes cache files that are then read back.
 * saveBitmapAsJpeg can first scale the longer side to a limit.
 */
package app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.cyvaza.pixcheese.ndk.ImageCodec;
import com.cyvaza.pixcheese.ndk.ImageInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.SourceDebugExtension;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SourceDebugExtension("SMAP\nImageResizer.kt\nKotlin\n*S Kotlin\n*F\n+ 1 ImageResizer.kt\ncom/cyvaza/pixcheese/channel/camera/ImageResizer\n+ 2 fake.kt\nkotlin/jvm/internal/FakeKt\n*L\n1#1,157:1\n1#2:158\n*E\n")
public final class ImageResizer {
    @NotNull
    public static final String TAG = "ImageResizer";
    @NotNull
    public static final ImageResizer INSTANCE = new ImageResizer();

    /**
     * Returns the first power of two at which either halved side, divided by it, falls below its
     * request. For 4000x3000 asked at 300x300, the halves 2000 and 1500 pass at 1, 2 and 4, but
     * 2000/8 is 250, so 8 is returned and the decode comes out 500x375. An image no larger than
     * the request on both sides gets 1.
     */
    public final int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        Pair dimensions = TuplesKt.to(options.outHeight, options.outWidth);
        int height = ((Number) dimensions.getFirst()).intValue();
        int width = ((Number) dimensions.getSecond()).intValue();
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    @Nullable
    public final Bitmap decodeSampledBitmapFromByteBuffer(@NotNull Context context, int objectHandle, @NotNull ByteBuffer byteBuffer, int reqWidth, int reqHeight) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(byteBuffer, "byteBuffer");
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Only buffers with a backing array are decoded, and the whole array is used, so the
            // image must fill it from index zero; any other buffer gives null.
            if (byteBuffer.hasArray()) {
                byte[] bytes = byteBuffer.array();
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
                options.inJustDecodeBounds = false;
                Bitmap finalBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                if (finalBitmap != null) {
                    // Stretches to exactly reqWidth by reqHeight without keeping the aspect ratio.
                    return Bitmap.createScaledBitmap(finalBitmap, reqWidth, reqHeight, true);
                }
                // Android could not decode the data; let the native codec write a thumbnail file instead.
                String binaryPath = context.getCacheDir() + "/" + objectHandle + ".jpg";
                // Both files are named by objectHandle in the cache folder, so a later call with
                // the same handle writes over them.
                String thumbPath = context.getCacheDir() + "/" + objectHandle + "_thumb.jpg";
                // The native thumbnail is sized by CameraConstants.THUMB_SIZE, not by the request,
                // so this path can return another size. An errorCode of zero means success; on
                // failure finalBitmap, still null, is returned.
                ImageInfo imageInfo = ImageCodec.JNI_SaveImageWithBinaryAndWH(bytes, bytes.length, binaryPath, thumbPath, CameraConstants.THUMB_SIZE, CameraConstants.THUMB_SIZE);
                if (imageInfo != null && imageInfo.errorCode == 0) {
                    return BitmapFactory.decodeFile(thumbPath);
                }
                return finalBitmap;
            }
            return null;
        } catch (Throwable e) {
            Log.e(TAG, "decodeSampledBitmapFromByteBuffer objectHandle[" + objectHandle + "] catch err: " + Log.getStackTraceString(e));
            return null;
        }
    }

    @Nullable
    public final Bitmap decodeSampledBitmapFromFile(@NotNull String path, int reqWidth, int reqHeight) {
        Intrinsics.checkNotNullParameter(path, "path");
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(path, options);
        } catch (Throwable e) {
            Log.e(TAG, "decodeSampledBitmapFromFile path[" + path + "] catch err: " + Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * A limitSize of zero writes the bitmap unchanged, and any other value scales it first.
     * closeFinally closes the stream on both the normal and the throwing path.
     */
    public final boolean saveBitmapAsJpeg(@NotNull Bitmap bitmap, @NotNull String path, int quality, double limitSize) {
        Bitmap finalBitmap;
        boolean saved;
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        Intrinsics.checkNotNullParameter(path, "path");
        // An IOException or a failed compress gives false; any other exception propagates.
        try {
            float bitmapWidth = bitmap.getWidth();
            float aspect = bitmapWidth / bitmap.getHeight();
            if (limitSize == 0.0d) {
                File file = new File(path);
                File parentFile = file.getParentFile();
                if (parentFile != null) {
                    parentFile.mkdirs();
                }
                FileOutputStream out = new FileOutputStream(file);
                try {
                    saved = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                } catch (Throwable e) {
                    CloseableKt.closeFinally(out, e);
                    throw e;
                }
                CloseableKt.closeFinally(out, null);
            } else {
                // The longer side is scaled to limitSize, keeping the aspect ratio.
                double width;
                double height;
                // A square bitmap takes the else branch, so both sides become limitSize. For
                // 4000x3000 with a limit of 300, aspect is about 1.333, giving 300 by 225, and the
                // int casts below drop any fraction.
                if (bitmap.getWidth() > bitmap.getHeight()) {
                    width = limitSize;
                    height = limitSize / aspect;
                } else {
                    width = limitSize * aspect;
                    height = limitSize;
                }
                finalBitmap = Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true);
                Intrinsics.checkNotNullExpressionValue(finalBitmap, "createScaledBitmap(...)");
                File file = new File(path);
                File parentFile = file.getParentFile();
                if (parentFile != null) {
                    parentFile.mkdirs();
                }
                FileOutputStream out = new FileOutputStream(file);
                try {
                    saved = finalBitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                } catch (Throwable e) {
                    CloseableKt.closeFinally(out, e);
                    throw e;
                }
                CloseableKt.closeFinally(out, null);
            }
            return saved;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Bit 4 of mask sets quality to 100 and bit 8 sets limitSize to 300, so mask 12 uses both
     * defaults; other bits and the last argument are ignored.
     */
    public static boolean saveBitmapAsJpeg$default(ImageResizer imageResizer, Bitmap bitmap, String path, int quality, double limitSize, int mask, Object unused) {
        if ((mask & 4) != 0) {
            quality = 100;
        }
        if ((mask & 8) != 0) {
            limitSize = 300.0d;
        }
        return imageResizer.saveBitmapAsJpeg(bitmap, path, quality, limitSize);
    }
}
