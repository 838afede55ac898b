/*
 * Holds an app key, an app name, a rule id and an entrance activity name for configuring the
 * service. The static factory offers three ways to get one: a fixed default, lenient JSON parsing
 * that falls back to an empty config on failure, and a hand-written map reader that checks the
 * type of each value. The JSON reader and the map reader take the rule id from different keys.
 */
package consult.session;

import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.google.gson.Gson;

/** 服务配置信息 */
public final class ServiceConfig {

    public ServiceConfig() {
        this.entranceActivity = "";
    }

    @NotNull
    public String appKey = "";
    @NotNull
    public String appName = "";
    /**
     * This is zero when unset; fromJson reads it from the key ruleId, while fromMap takes it from
     * templateId.
     */
    public long ruleId;
    @NotNull
    public String entranceActivity = "";

    @NotNull
    public String getAppKey() {
        return this.appKey;
    }

    @NotNull
    public String getAppName() {
        return this.appName;
    }

    @NotNull
    public String getEntranceActivity() {
        return this.entranceActivity;
    }

    public long getRuleId() {
        return this.ruleId;
    }

    public void setAppKey(@NotNull String appKey) {
        Intrinsics.checkNotNullParameter(appKey, "<set-?>");
        this.appKey = appKey;
    }

    public void setAppName(@NotNull String appName) {
        Intrinsics.checkNotNullParameter(appName, "<set-?>");
        this.appName = appName;
    }

    public void setEntranceActivity(@NotNull String entranceActivity) {
        Intrinsics.checkNotNullParameter(entranceActivity, "<set-?>");
        this.entranceActivity = entranceActivity;
    }

    public void setRuleId(long ruleId) {
        this.ruleId = ruleId;
    }

    public static final class Companion {

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }

        @NotNull
        public final ServiceConfig createDefault() {
            ServiceConfig serviceConfig = new ServiceConfig();
            // Only the app key gets a non-empty value here; the name stays empty and the rule id
            // stays zero.
            serviceConfig.setAppKey("YOUR_APP_KEY");
            serviceConfig.setAppName("");
            serviceConfig.setRuleId(0L);
            return serviceConfig;
        }

        @NotNull
        public final ServiceConfig fromJson(@Nullable String json) {
            // A null string, a caught parse exception and a null Gson result, as for empty input,
            // all yield a fresh empty config, so parse errors do not reach the caller.
            if (json == null) {
                return new ServiceConfig();
            }
            ServiceConfig serviceConfig;
            try {
                serviceConfig = new Gson().fromJson(json, ServiceConfig.class);
            } catch (Exception e) {
                serviceConfig = new ServiceConfig();
            }
            if (serviceConfig == null) {
                serviceConfig = new ServiceConfig();
            }
            return serviceConfig;
        }

        @NotNull
        public final ServiceConfig fromMap(@Nullable Object obj) {
            // Null also fails the instanceof test, so it too gives an empty config.
            if (obj instanceof Map == false) return new ServiceConfig();

            ServiceConfig serviceConfig = new ServiceConfig();
            Map<?, ?> map = (Map<?, ?>) obj;
            Object rawAppKey = map.get("appKey");
            String entranceActivity = null;
            String appKey = rawAppKey instanceof String ? (String) rawAppKey : null;
            Object rawAppName = map.get("appName");
            String appName = rawAppName instanceof String ? (String) rawAppName : null;
            Object rawTemplateId = map.get("templateId");
            // Only an Integer is accepted, and any other number type counts as missing: templateId
            // 5 stored as an Integer gives rule id 5, but 5L gives 0.
            Integer templateId = rawTemplateId instanceof Integer ? (Integer) rawTemplateId : null;
            Object rawEntranceActivity = map.get("entranceActivity");
            if (rawEntranceActivity instanceof String) entranceActivity = (String) rawEntranceActivity;

            // Missing or non-String values become empty strings, so every string field of the
            // result is non-null.
            serviceConfig.setAppKey(appKey == null ? "" : appKey);
            serviceConfig.setAppName(appName == null ? "" : appName);
            serviceConfig.setRuleId(templateId != null ? templateId.intValue() : 0);
            serviceConfig.setEntranceActivity(entranceActivity == null ? "" : entranceActivity);
            return serviceConfig;
        }
    }

    @NotNull
    public static final Companion factory = new Companion(null);
}
