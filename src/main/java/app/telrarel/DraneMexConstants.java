/*
 * Holds the shared string constants for a screen-capture plugin. They are the method and event
 * channel names, the screen-shot action name, parameter keys such as path, media URI, timestamp
 * and detection details, and the detection-source and confidence values. Every value is a static
 * final String, and the companion instance holds no state.
 */
package app.telrarel;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.jetbrains.annotations.NotNull;

/**
 * 截屏插件的常量。
 *
 */
public final class DraneMexConstants {
    /**
     * 方法通道的名称
     */
    @NotNull
    public static final String METHOD_CHANNEL = "shot_plugin_method_channel";
    /**
     * 事件通道的名称
     */
    @NotNull
    public static final String EVENT_CHANNEL = "shot_plugin_event_channel";
    /**
     * 截屏事件操作
     */
    @NotNull
    public static final String ACTION_SCREEN_SHOT = "action_screen_shot";
    /**
     * 截屏路径的参数键
     */
    @NotNull
    public static final String SHOT_PATH = "shot_path";
    /**
     * 截屏媒体URI的参数键
     */
    @NotNull
    public static final String SHOT_MEDIA_URI = "shot_media_uri";
    /**
     * 时间戳的参数键
     */
    @NotNull
    public static final String TIMESTAMP = "timestamp";
    /**
     * 检测来源的参数键
     */
    @NotNull
    public static final String DETECTION_SOURCE = "detectionSource";
    /**
     * 检测置信度的参数键
     */
    @NotNull
    public static final String DETECTION_CONFIDENCE = "detectionConfidence";
    /**
     * 显示名称的参数键
     */
    @NotNull
    public static final String DISPLAY_NAME = "displayName";
    /**
     * 截屏启用状态的参数键
     */
    @NotNull
    public static final String IS_SHOT_ENABLE = "isShotEnable";
    /**
     * 保护启用状态的参数键
     */
    @NotNull
    public static final String PROTECTION_ENABLED = "protectionEnabled";
    /**
     * 保存URI的参数键
     */
    @NotNull
    public static final String SAVED_URI = "savedUri";
    /**
     * Android 14屏幕截图回调的检测来源
     */
    @NotNull
    public static final String ANDROID14_SCREEN_CAPTURE_CALLBACK = "android14_screen_capture_callback";
    /**
     * 媒体存储的检测来源
     */
    @NotNull
    public static final String MEDIA_STORE = "media_store";
    /**
     * 文件观察者的检测来源
     */
    @NotNull
    public static final String FILE_OBSERVER = "file_observer";
    /**
     * 高置信度字符串
     */
    @NotNull
    public static final String HIGH = "high";
    /**
     * 最佳努力字符串
     */
    @NotNull
    public static final String BEST_EFFORT = "best_effort";

    /**
     * 伴随对象
     */
    @NotNull
    public static final Companion companion = new Companion(null);

    /**
     * Companion has no fields or methods of its own, so any instance behaves the same as the
     * static companion field.
     */
    public static final class Companion {
        /**
         * The marker argument is ignored and the call goes to the no-argument constructor; the
         * companion field passes null here.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {}
    }
}
