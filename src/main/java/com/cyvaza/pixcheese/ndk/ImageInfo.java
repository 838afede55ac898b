/*
 * Carries what ImageCodec's native calls return for one image: an error code, original and output
 * sizes, stride, byte size, channel count, pixel data, crop rectangle and metadata such as
 * orientation, rating, colour sign and capture time. printInfo logs all of them on one debug line,
 * and toMap copies them into a map keyed by field name.
 */
package com.cyvaza.pixcheese.ndk;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class ImageInfo {
    public Rect2i cropRoi;
    public int oriWidth = 0;
    public int oriHeight = 0;
    public int width = 0;
    public int height = 0;
    public int stride = 0;
    public int size = 0;
    public byte[] data;
    public int channel = 0;
    /**
     * No initializer, so it starts at 0, the value ImageCodec treats as success and assigns after
     * a successful fallback save.
     */
    public int errorCode;
    /**
     * These three start at -1, while the size fields start at 0.
     */
    public int orientation = -1;
    public int imageRating = -1;
    public int imageFlag = -1;
    public String imageColorSign;
    public String captureTime;
    public void printInfo() {
        String info = "errorCode: " + errorCode + ", "
                + "oriWidth: " + oriWidth + ", "
                + "oriHeight: " + oriHeight + ", "
                + "width: " + width + ", "
                + "height: " + height + ", "
                + "stride: " + stride + ", "
                + "size: " + size + ", "
                + "channel: " + channel + ", "
                + "orientation: " + orientation + ", "
                + "imageRating: " + imageRating + ", "
                + "imageFlag: " + imageFlag + ", "
                + "imageColorSign: " + imageColorSign + ", "
                + "captureTime: " + captureTime + ", "
                + "cropRoi: " + (cropRoi != null ? cropRoi.toString() : "null") + ", "
                + "data length: " + (data != null ? data.length : "null");
        Log.d("ImageInfo", info);
    }

    public Map<String,Object> toMap() {
        Map<String,Object> info = new HashMap<>();
        info.put("errorCode",errorCode);
        info.put("oriWidth",oriWidth);
        info.put("oriHeight",oriHeight);
        info.put("width",width);
        info.put("height",height);
        info.put("stride",stride);
        info.put("size",size);
        info.put("channel",channel);
        info.put("orientation",orientation);
        info.put("imageRating",imageRating);
        info.put("imageFlag",imageFlag);
        info.put("imageColorSign",imageColorSign);
        info.put("captureTime",captureTime);
        // The cropRoi key is left out entirely when null, whereas null strings and null data still
        // get keys with null values.
        if(cropRoi != null) {
            info.put("cropRoi",cropRoi.toMap());
        }
        // The array reference goes into the map as is; HashMap.put makes no copy.
        info.put("data",data);
        return info;
    }
}
