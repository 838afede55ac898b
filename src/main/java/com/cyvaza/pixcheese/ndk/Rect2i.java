package com.cyvaza.pixcheese.ndk;

import java.util.HashMap;
import java.util.Map;

/**
 * An integer rectangle (origin x/y, width, height) that the native codec puts in
 * ImageInfo.cropRoi. The field names are the ones its readers use. An empty rectangle (no width or
 * no height) means no crop.
 */
public class Rect2i {
    public int x = 0;
    public int y = 0;
    public int width = 0;
    public int height = 0;

    public Rect2i() {
    }

    public Rect2i(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public boolean isEmpty() {
        return width <= 0 || height <= 0;
    }

    /**
     * The keys match the field names, as ImageInfo.toMap does.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("x", x);
        map.put("y", y);
        map.put("width", width);
        map.put("height", height);
        return map;
    }

    @Override
    public String toString() {
        return "Rect2i{x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + "}";
    }
}
