/*
 * Submits user profile data to the Unicorn customer-service SDK and signs the user out.
 * updateUserInfo wraps an id and a data string in a YSFUserInfo through buildUserInfo and hands it
 * to Unicorn.setUserInfo together with a UserInfoCallback, which logs the later outcome.
 * buildJsonItem and buildContactArray produce JSON key/value items, such as contact entries.
 */
package app.chat.support;

import android.text.TextUtils;

import com.qiyukf.nimlib.sdk.RequestCallback;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.YSFUserInfo;

import app.chat.Logger2;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UnicornUserManager {
    @NotNull
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        public Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }

        @NotNull
        public final JSONObject buildJsonItem(@NotNull String key, @NotNull Object value, boolean hidden, int index, @Nullable String label, @Nullable String href) throws JSONException {
            Intrinsics.checkNotNullParameter(key, "key");
            Intrinsics.checkNotNullParameter(value, "value");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", key);
            jsonObject.put("value", value);
            if (hidden) {
                jsonObject.put("hidden", true);
            }
            if (index >= 0) {
                jsonObject.put("index", index);
            }
            if (!TextUtils.isEmpty(label)) {
                jsonObject.put("label", label);
            }
            if (!TextUtils.isEmpty(href)) {
                jsonObject.put("href", href);
            }
            return jsonObject;
        }
    }

    public final void updateUserInfo(@NotNull String userId, @Nullable String userInfoData) {
        Intrinsics.checkNotNullParameter(userId, "userId");
        YSFUserInfo buildUserInfo = buildUserInfo(userId, userInfoData);

        // A false return is logged here as a data-format error. An accepted request reports its
        // result through UserInfoCallback.
        if (!Unicorn.setUserInfo(buildUserInfo, new UserInfoCallback(buildUserInfo))) {
            Logger2.Companion.logError("用户资料格式不对");
        }
    }

    /**
     * A null data string returns an empty YSFUserInfo that does not carry the given userId.
     */
    public final YSFUserInfo buildUserInfo(String userId, String data) {
        YSFUserInfo userInfo = new YSFUserInfo();
        if (data == null) {
            return userInfo;
        }
        userInfo.userId = userId;
        userInfo.data = data;
        return userInfo;
    }

    @NotNull
    public final JSONArray buildContactArray(String name, String mobilePhone, String email) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        if (mobilePhone != null) {
            jsonArray.put(Companion.buildJsonItem("mobile_phone", mobilePhone, false, -1, null, null));
        }
        if (email != null) {
            jsonArray.put(Companion.buildJsonItem("email", email, false, -1, null, null));
        }
        return jsonArray;
    }

    public final void logout() {
        Unicorn.logout();
    }

    public static final class UserInfoCallback implements RequestCallback<Void> {

        /**
         * Kept so that onSuccess can log which userId was set.
         */
        public final YSFUserInfo userInfo;

        public UserInfoCallback(YSFUserInfo userInfo) {
            this.userInfo = userInfo;
        }

        public void onSuccess(Void result) {
            Logger2.Companion.logInfo("当前帐号：" + userInfo.userId);
        }

        public void onFailed(int code) {
            // Code 414 gets its own error message, and every other code logs the generic retry
            // message.
            if (code == 414) {
                // 鉴权失败
                Logger2.Companion.logError("鉴权失败");
            } else {
                Logger2.Companion.logError("设置用户资料失败，请重试");
            }
        }

        public void onException(Throwable exception) {
            Intrinsics.checkNotNullParameter(exception, "exception");
            // Exceptions are routed through onFailed with code 0, so they log the generic failure
            // message.
            onFailed(0);
        }
    }
}
