package applog;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The throwable may be null when a plain message is logged.
 */
public interface Logger2 {
    /**
     * log 输出。
     *
     * @param message 消息
     * @param t       异常
     */
    void log(@NonNull final String message, @Nullable final Throwable t);
}
