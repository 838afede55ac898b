/*
 * Carries a user's identity, contact, merchant, app and device details, serialized with Gson under
 * snake_case keys. The static factory builds an instance from a JSON string, from a map whose data
 * entry holds the user, or as an all-empty record, and it logs parse failures rather than throwing
 * them. toJsonArray walks the instance fields by reflection and hands each non-null one to
 * UnicornUserManager to build an item, numbering the items from one. Every field is nullable, so
 * callers must check the values they read.
 */
package consult.session;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.Map;

import kotlin.jvm.internal.ArrayIteratorKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import org.json.JSONArray;
import org.json.JSONException;

import app.chat.Logger2;
import app.chat.support.UnicornUserManager;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/** 用户信息 */
public final class UserInfo {

    /**
     * Gson instantiates through this constructor, so absent keys leave fields null, unlike
     * createEmpty, which sets them to empty strings.
     */
    public UserInfo() {
    }

    @SerializedName("app_source")
    @Nullable
    public String appSource;
    @SerializedName("app_version")
    @Nullable
    public String appVersion;
    @SerializedName("device_id")
    @Nullable
    public String deviceId;
    @SerializedName("email")
    @Nullable
    public String email;
    @SerializedName("merchant_id")
    @Nullable
    public String merchantId;
    @SerializedName("merchant_name")
    @Nullable
    public String merchantName;
    @SerializedName("os_version")
    @Nullable
    public String osVersion;
    @SerializedName("phone")
    @Nullable
    public String phone;
    @SerializedName("platform")
    @Nullable
    public String platform;
    @SerializedName("user_id")
    @Nullable
    public String userId;
    @SerializedName("user_name")
    @Nullable
    public String userName;
    @SerializedName("utoken")
    @Nullable
    public String utoken;

    @Nullable
    public String getAppSource() {
        return this.appSource;
    }

    @Nullable
    public String getAppVersion() {
        return this.appVersion;
    }

    @Nullable
    public String getDeviceId() {
        return this.deviceId;
    }

    @Nullable
    public String getEmail() {
        return this.email;
    }

    @Nullable
    public String getMerchantId() {
        return this.merchantId;
    }

    @Nullable
    public String getMerchantName() {
        return this.merchantName;
    }

    @Nullable
    public String getOsVersion() {
        return this.osVersion;
    }

    @Nullable
    public String getPhone() {
        return this.phone;
    }

    @Nullable
    public String getPlatform() {
        return this.platform;
    }

    @Nullable
    public String getUserId() {
        return this.userId;
    }

    @Nullable
    public String getUserName() {
        return this.userName;
    }

    @Nullable
    public String getUtoken() {
        return this.utoken;
    }

    public void setAppSource(@Nullable String appSource) {
        this.appSource = appSource;
    }

    public void setAppVersion(@Nullable String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDeviceId(@Nullable String deviceId) {
        this.deviceId = deviceId;
    }

    public void setEmail(@Nullable String email) {
        this.email = email;
    }

    public void setMerchantId(@Nullable String merchantId) {
        this.merchantId = merchantId;
    }

    public void setMerchantName(@Nullable String merchantName) {
        this.merchantName = merchantName;
    }

    public void setOsVersion(@Nullable String osVersion) {
        this.osVersion = osVersion;
    }

    public void setPhone(@Nullable String phone) {
        this.phone = phone;
    }

    public void setPlatform(@Nullable String platform) {
        this.platform = platform;
    }

    public void setUserId(@Nullable String userId) {
        this.userId = userId;
    }

    public void setUserName(@Nullable String userName) {
        this.userName = userName;
    }

    public void setUtoken(@Nullable String utoken) {
        this.utoken = utoken;
    }

    @NotNull
    public final String toJson() {
        // Gson omits null fields by default, so a record with only userId set serializes to
        // {"user_id": "..."}, and the static factory is skipped because it is static.
        String json = new Gson().toJson(this);
        Intrinsics.checkNotNullExpressionValue(json, "toJson(...)");
        return json;
    }

    /** One item per non-null field, numbered in declaration order. */
    @NotNull
    public final JSONArray toJsonArray() throws IllegalAccessException, JSONException {
        JSONArray jSONArray = new JSONArray();
        int i = 0;
        Iterator<Field> it = ArrayIteratorKt.iterator(UserInfo.class.getDeclaredFields());
        while (it.hasNext()) {
            Field field = (Field) it.next();
            field.setAccessible(true);
            // Static fields such as factory are skipped, as is any field named Companion, so only
            // the twelve instance strings are considered.
            if (!Intrinsics.areEqual(field.getName(), "Companion") && !Modifier.isStatic(field.getModifiers())) {
                Object obj = field.get(this);
                // Null fields are skipped without using up a number, so the indices stay
                // contiguous: if only userId and phone are set, they get 1 and 2, in the order
                // getDeclaredFields returns them.
                if (obj != null) {
                    i++;
                    UnicornUserManager.Companion companion = UnicornUserManager.Companion;
                    // The Java field name is used, such as userId rather than the serialized key
                    // user_id, and the value goes in as its toString text.
                    String name = field.getName();
                    Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                    jSONArray.put(companion.buildJsonItem(name, obj.toString(), false, i, field.getName(), null));
                }
            }
        }
        return jSONArray;
    }

    public static final class Companion {

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }

        @NotNull
        public final UserInfo createEmpty() {
            UserInfo userInfo = new UserInfo();
            // Eleven fields are set to empty strings; deviceId stays null, so toJsonArray skips it
            // and Gson leaves it out of the JSON.
            userInfo.setMerchantId("");
            userInfo.setMerchantName("");
            userInfo.setUserId("");
            userInfo.setUserName("");
            userInfo.setPhone("");
            userInfo.setEmail("");
            userInfo.setUtoken("");
            userInfo.setAppVersion("");
            userInfo.setAppSource("");
            userInfo.setPlatform("");
            userInfo.setOsVersion("");
            return userInfo;
        }

        @NotNull
        public final UserInfo fromAny(@Nullable Object obj) {
            if (obj == null) return createEmpty();

            if (obj instanceof Map) {
                try {
                    // Only the data entry is used; when it is missing, the JSON is "null", Gson
                    // returns null, and the empty record is returned.
                    String json = new Gson().toJson(((Map<?, ?>) obj).get("data"));
                    UserInfo parsed = new Gson().fromJson(json, UserInfo.class);
                    return parsed != null ? parsed : createEmpty();
                } catch (Exception e) {
                    // Any failure during the round trip is logged with its message and replaced by
                    // an empty record.
                    Logger2.Companion.logError(Intrinsics.stringPlus("ChatUserInfoBean 解析失败： ", e.getMessage()));
                    return createEmpty();
                }
            } else if (!(obj instanceof String)) {
                // Objects that are neither a Map nor a String give an empty record.
                return createEmpty();
            } else {
                return fromJson((String) obj);
            }
        }

        @NotNull
        public final UserInfo fromJson(@Nullable String json) {
            // Null input gives the empty record rather than null.
            if (json == null) return createEmpty();
            try {
                // Keys use the snake_case names, so {"user_id": "42"} sets userId to 42.
                return new Gson().fromJson(json, UserInfo.class);
            } catch (Exception e) {
                Logger2.Companion.logError(Intrinsics.stringPlus("ChatUserInfoBean 解析失败： ", e.getMessage()));
                return createEmpty();
            }
        }
    }

    @NotNull
    public static final Companion factory = new Companion(null);
}
