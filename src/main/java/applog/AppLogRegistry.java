package applog;

import annotation.Nullable;

import core.AppLogInstances;
import core.Utils;

/**
 * 利用 {@link #getInstanceById(String)} 来访问非默认的
 * {@link AppLogApi} 实例，默认实例直接使用 {@link AppLog}
 */
public final class AppLogRegistry {
    /**
     * A null or empty id returns null without any lookup. The default instance is used directly
     * through AppLog rather than through this.
     */
    @Nullable
    public static AppLogApi getInstanceById(String instanceId) {
        return Utils.isNullOrEmpty(instanceId) ? null : AppLogInstances.getById(instanceId);
    }
}
