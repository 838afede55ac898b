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

    public void setAppKey(@NotNull String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.appKey = str;
    }

    public void setAppName(@NotNull String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.appName = str;
    }

    public void setEntranceActivity(@NotNull String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.entranceActivity = str;
    }

    public void setRuleId(long j) {
        this.ruleId = j;
    }

    public static final class Companion {

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }

        /**
         * Matches the constructor's result except for a non-empty appKey.
         */
        @NotNull
        public final ServiceConfig createDefault() {
            ServiceConfig serviceConfig = new ServiceConfig();
            serviceConfig.setAppKey("YOUR_APP_KEY");
            serviceConfig.setAppName("");
            serviceConfig.setRuleId(0L);
            return serviceConfig;
        }

        /**
         * With no annotations, Gson matches the Java field names, including ruleId. Null input or
         * a parse failure gives new ServiceConfig(), whose appKey is empty rather than
         * createDefault's. The failure is not logged.
         */
        @NotNull
        public final ServiceConfig fromJson(@Nullable String str) {
            if (str == null) {
                return new ServiceConfig();
            }
            ServiceConfig serviceConfig;
            try {
                serviceConfig = new Gson().fromJson(str, ServiceConfig.class);
            } catch (Exception e) {
                serviceConfig = new ServiceConfig();
            }
            if (serviceConfig == null) {
                serviceConfig = new ServiceConfig();
            }
            return serviceConfig;
        }

        /**
         * Null and non-Map input give new ServiceConfig(). The rule id is read from the
         * "templateId" key, not "ruleId", and only an Integer counts: a Long or Double such as 5L
         * or 5.0 leaves it 0. String fields whose values are absent or not Strings become "".
         */
        @NotNull
        public final ServiceConfig fromMap(@Nullable Object obj) {
            if (obj instanceof Map == false) return new ServiceConfig();

            ServiceConfig serviceConfig = new ServiceConfig();
            Map<?, ?> map = (Map<?, ?>) obj;
            Object obj2 = map.get("appKey");
            String str = null;
            String str2 = obj2 instanceof String ? (String) obj2 : null;
            Object obj3 = map.get("appName");
            String str3 = obj3 instanceof String ? (String) obj3 : null;
            Object obj4 = map.get("templateId");
            Integer num = obj4 instanceof Integer ? (Integer) obj4 : null;
            Object obj5 = map.get("entranceActivity");
            if (obj5 instanceof String) str = (String) obj5;

            serviceConfig.setAppKey(str2 == null ? "" : str2);
            serviceConfig.setAppName(str3 == null ? "" : str3);
            serviceConfig.setRuleId(num != null ? num.intValue() : 0);
            serviceConfig.setEntranceActivity(str == null ? "" : str);
            return serviceConfig;
        }
    }

    @NotNull
    public static final Companion factory = new Companion(null);
}
