/*
 * Static JNI bridge to the native library PixCookModelIM, loaded once when the class initializes,
 * exposing image saving, reading, watermark, colour and GL-related native calls.
 * SaveImageWithPathAndMaxLen wraps the native save with a fallback to ImageResizer when the native
 * call fails for small target sizes. updateTexture forwards to the FlutterGlPlugin stored by
 * setGLPlugin. A polling thread watches system memory and sets the native low-memory flag once
 * memory runs short.
 */
package com.cyvaza.pixcheese.ndk;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.cyvaza.pixcheese.channel.flutter_gl.FlutterGlPlugin;

import app.camera.ImageResizer;

public class ImageCodec {
    static final String TAG = "ImageCodec";

    static {
        String simpleName = ImageCodec.class.getSimpleName();
        Log.i(simpleName, "System.loadLibrary PixCookModelIM begin");
        try {
            System.loadLibrary("PixCookModelIM");
            Log.i(simpleName, "System.loadLibrary PixCookModelIM success");
        } catch (Throwable e) {
            Log.e(TAG, "System.loadLibrary PixCookModelIM failed", e);
            throw e;
        }
    }

    public  native  static  void JNI_getAssetManager(AssetManager assetManager);
    public native static void JNI_SetResourcePath(String path);
    public native static ImageInfo JNI_SaveImageWithPathAndMaxLen(
            String sourcePath,
            String savePath,
            int maxLen,
            boolean fastMode,
            boolean userSetQuality,
            int desQuality
    ); // fastMode -> 快速模式
    public native static ImageInfo JNI_SaveImageWithBinaryAndWH(
            byte[] pBuff,
            int binaryLength,
            String fileName,
            String saveDirectory,
            int maxLen,
            int desQuality
    );
    public native static ImageInfo JNI_GetImageInfoWithPath(String path);
    public native static ImageInfo JNI_ReadImageWithFormat(String filePpath, int rot, int width, int format, int power);
    public native static byte[] JNI_GetWaterMark();
    public native static void JNI_SetIsSupportFloatTexture(boolean isSupport);
    public native static void JNI_SetLowMemoryWarning(boolean isLowMemory);
    public native static int JNI_LutImgColorSpaceTransformer(float[] floats1, float[] floats2, float[] floats3, byte[] bytes);
    public native static byte[] JNI_GetAIWaterMaskData(long windDetectOutsideRef,boolean isAdditionalOperation);
    public native static String JNI_GetGlProgram(String path);
    public native static void JNI_HandleExposureProcess(int exposure,String input,long width);
    public native static void JNI_HandleBlurProcess(int blur,String input,long height);

    /**
     * Set by setGLPlugin; updateTexture dereferences it without a check, so setGLPlugin must run
     * first.
     */
    static FlutterGlPlugin sGLPlugin;

    public static ImageInfo SaveImageWithPathAndMaxLen(String sourcePath, String savePath, int maxLen,
                                                       boolean fastMode) {
        // Uses 12 as desQuality when the caller gives none.
        return SaveImageWithPathAndMaxLen(sourcePath, savePath, maxLen, fastMode, 12);
    }

    public static ImageInfo SaveImageWithPathAndMaxLen(String sourcePath, String savePath, int maxLen,
                                                       boolean fastMode, int desQuality) {
        // userSetQuality is always true from this wrapper.
        ImageInfo jInfo = JNI_SaveImageWithPathAndMaxLen(sourcePath, savePath, maxLen, fastMode, true, desQuality);
        // JNI 处理失败时使用 Android 系统 API 保底处理
        // 仅当 JNI 失败且 maxLen <= 1080 时才使用
        if (jInfo.errorCode != 0 && maxLen <= 1080) {
            try {
                ImageResizer resizer = ImageResizer.INSTANCE;
                android.graphics.Bitmap resized = resizer.decodeSampledBitmapFromFile(sourcePath, maxLen, maxLen);

                if (resized != null && resized.getWidth() != 0) {
                    if (resizer.saveBitmapAsJpeg(resized, savePath, 100, maxLen)) {
                        jInfo.errorCode = 0;
                    }
                } else {
                    Log.e(TAG, "decodeSampledBitmapFromFile returned null or empty bitmap : " + sourcePath);
                }
            } catch (OutOfMemoryError oom) {
                Log.e(TAG, "decodeSampledBitmapFromFile OutOfMemory Error : " + sourcePath, oom);
            } catch (Exception e) {
                Log.e(TAG, "decodeSampledBitmapFromFile Error : " + sourcePath, e);
            }
        }
        return jInfo;
    }

    public static void setGLPlugin(FlutterGlPlugin glPlugin) {
        sGLPlugin = glPlugin;
    }

    public static void updateTexture(int width, int height,int size, int textureId, boolean waitDone) {
        Log.d(TAG, "handleProcess updateTexture " + height);
        // Needs setGLPlugin to have been called.
        sGLPlugin.updateTexture(width, height,size, textureId);

    }

    public static ImageInfo readImageWithFormat(String filePpath, int rot, int width, int format, int power) {
        return JNI_ReadImageWithFormat(filePpath, rot, width,  format, power);
    }

    private static volatile boolean runningMemoryMonitor = false;
    private static Thread memoryMonitorThread;
    /**
     * 2048L × 1024 × 1024 = 2,147,483,648 bytes, 2 GiB; the long literal keeps the product from
     * overflowing int, where it would wrap to -2,147,483,648.
     */
    private static long lowMemoryThreshold = 2048L * 1024 * 1024;

    public static synchronized void startMemoryMonitoring(Context context) {
        // synchronized with stopMemoryMonitoring so the flag and thread reference change together;
        // a second start while running returns at once.
        if(runningMemoryMonitor){
            return;
        }
        runningMemoryMonitor = true;
        // 内存监控线程
        memoryMonitorThread = new Thread(() -> {
            while (runningMemoryMonitor && !Thread.currentThread().isInterrupted()) {
                final android.app.ActivityManager activityManager =
                        (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                android.app.ActivityManager.MemoryInfo memInfo = new android.app.ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memInfo);

                // Example: availMem of 1.5 GiB is at most 2 GiB, so the native flag is set. The
                // loop then exits, but runningMemoryMonitor stays true, so later starts return
                // early until stopMemoryMonitoring runs; nothing here sets the flag back to false.
                if (memInfo.lowMemory || memInfo.availMem <= lowMemoryThreshold) {
                    // 内存不足，设置低内存标志
                    Log.w(TAG, "Application low memory warning");
                    JNI_SetLowMemoryWarning(true);
                    break;
                }

                try {
                    // Polls every 2000 ms.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    // An interrupt from stopMemoryMonitoring wakes the sleep and ends the loop.
                    break;
                }
            }
        });
        memoryMonitorThread.start();
    }

    public static synchronized void stopMemoryMonitoring() {
        // Clearing the flag as well as interrupting ends the loop at its next check even when the
        // interrupt arrives outside the sleep.
        runningMemoryMonitor  = false;
        if (memoryMonitorThread != null) {
            memoryMonitorThread.interrupt();
            memoryMonitorThread = null;
        }
    }

}
