/*
 * ScreenConfig describes a simulated device screen by its dp size, dpi, orientation and cutout
 * flags, and can be passed through Android Parcels. The Parcel constructor reads the fields in
 * exactly the order that writeToParcel writes them, with the cutout type stored as its enum
 * ordinal. A fixed preset list supplies ready-made configurations. getPixelSize turns the dp size
 * into pixels using the caller's DisplayMetrics, not densityDpi.
 */
package com.example.flutter_garvira_plugin_impl.garvira_plugin.screensimulator.model

import android.os.Parcel
import android.os.Parcelable
import android.util.DisplayMetrics

/**
 * 屏幕配置数据模型
 * 定义不同设备的屏幕参数和特性
 */
data class ScreenConfig(
    val name: String,                    // 设备名称
    val widthDp: Int,                   // 宽度（dp）
    val heightDp: Int,                  // 高度（dp）
    val densityDpi: Int,                // 密度（dpi）
    val isLandscape: Boolean = false,   // 是否为横屏
    val hasCutout: Boolean = false,     // 是否有刘海屏
    val cutoutType: CutoutType = CutoutType.NONE  // 刘海类型
) : Parcelable {

    /**
     * The reads must match writeToParcel's order exactly. A null name becomes an empty string, and
     * an ordinal outside CutoutType's range throws.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        CutoutType.values()[parcel.readInt()]
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeInt(widthDp)
        parcel.writeInt(heightDp)
        parcel.writeInt(densityDpi)
        parcel.writeByte(if (isLandscape) 1 else 0)
        parcel.writeByte(if (hasCutout) 1 else 0)
        // Because the type is stored by ordinal, reordering CutoutType constants changes which
        // value the constructor decodes.
        parcel.writeInt(cutoutType.ordinal)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ScreenConfig> = object : Parcelable.Creator<ScreenConfig> {
            override fun createFromParcel(parcel: Parcel): ScreenConfig {
                return ScreenConfig(parcel)
            }

            override fun newArray(size: Int): Array<ScreenConfig?> {
                return arrayOfNulls(size)
            }
        }

        // 预定义的设备配置
        val presets: List<ScreenConfig> = listOf(
            // iPhone 系列
            ScreenConfig("iPhone SE (3rd)", 375, 667, 480),
            ScreenConfig("iPhone 14 / 15", 390, 844, 640, hasCutout = true),
            ScreenConfig("iPhone 14/15 Pro", 393, 852, 640, hasCutout = true),
            ScreenConfig("iPhone 14/15 Plus", 430, 932, 640, hasCutout = true),
            ScreenConfig("iPhone 14/15 Pro Max", 430, 932, 640, hasCutout = true),

            // iPad 系列
            ScreenConfig("iPad mini", 744, 1133, 320),
            ScreenConfig("iPad Air", 820, 1180, 320),
            ScreenConfig("iPad Pro 11\"", 834, 1194, 320),
            ScreenConfig("iPad Pro 12.9\"", 1024, 1366, 320),

            // 安卓手机
            ScreenConfig("Pixel 7", 393, 852, 640, hasCutout = true),
            ScreenConfig("Pixel 7 Pro", 412, 915, 640, hasCutout = true),
            ScreenConfig("Galaxy S23", 384, 854, 640, hasCutout = true),
            ScreenConfig("Galaxy S23 Ultra", 384, 854, 640, hasCutout = true),

            // 自定义配置
            ScreenConfig("Custom 1", 360, 640, 320),
            ScreenConfig("Custom 2", 360, 800, 320, hasCutout = true)
        )
    }

    /**
     * 刘海类型
     */
    enum class CutoutType {
        /**
         * NONE is the default, and no preset passes another type, even those with hasCutout set to
         * true.
         */
        NONE,           // 无刘海
        NOTCH,          // 传统刘海
        PUNCH_HOLE,     // 挖孔屏
        DYNAMIC_ISLAND  // 动态岛
    }

    /**
     * 获取屏幕像素尺寸
     * @param metrics 屏幕显示参数
     * @return Pair<宽度, 高度> 以像素为单位
     */
    fun getPixelSize(metrics: DisplayMetrics): Pair<Int, Int> {
        // The scale factor comes from the caller's metrics, so densityDpi plays no part in the
        // result.
        val density = metrics.density
        // The result is truncated, so 393 dp at density 2.75 gives 1080.75, which becomes 1080 px.
        val width = (widthDp * density).toInt()
        val height = (heightDp * density).toInt()

        // In landscape the axes are swapped, so 390×844 dp at density 3.0 gives (2532, 1170).
        return if (isLandscape) {
            Pair(height, width)
        } else {
            Pair(width, height)
        }
    }
}
