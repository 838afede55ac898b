/*
 * Models a reply as a status code, action, message and string-keyed parameters, and converts it to
 * and from JSON text. The static Factory instance creates replies. Success variants use code 0
 * with message "success", error uses code 1 with "error", and parse rebuilds a reply from JSON.
 * Fields and params stay mutable and toJson reads them at call time, so later setters and addParam
 * calls show up in its output.
 */
package app.telrarel;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.internal.ProgressionUtilKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 表示截屏响应的类。
 *
 */
public final class ShotResponse {
    /**
     * 创建截屏响应的工厂。
     */
    public static final class Factory {

        /**
         * Ignores the marker and delegates to the no-argument constructor; the static companion
         * field is built this way with null.
         */
        public Factory(DefaultConstructorMarker marker) {
            this();
        }

        public Factory() {}

        /**
         * 创建成功响应，附带单个参数。
         *
         * @param action 响应操作
         * @param paramKey 要添加的参数的键
         * @param paramValue 要添加的参数的值
         * @return 成功的截屏响应
         */
        @NotNull
        public final ShotResponse successWithParam(@NotNull String action, @NotNull String paramKey, @NotNull String paramValue) {
            ShotResponse response = new ShotResponse(0, action, "success");
            response.addParam(paramKey, paramValue);
            return response;
        }

        /**
         * 创建成功的响应，附带多个参数。
         *
         * @param action    响应要执行的动作
         * @param keyValues 要添加的参数键-值对。每个键后面需跟随一个值（必须成对出现）
         * @return 成功响应的ShotResponse对象
         */
        @NotNull
        public final ShotResponse successWithParams(@NotNull String action, @NotNull String... keyValues) {
            Intrinsics.checkNotNullParameter(keyValues, "keyValues");
            int index = 0;
            ShotResponse response = new ShotResponse(0, action, "success");
            // 最后一个键的下标（步长为2）
            int last = ProgressionUtilKt.getProgressionLastElement(0, keyValues.length - 1, 2);
            if (last >= 0) {
                while (true) {
                    response.addParam(keyValues[index], keyValues[index + 1]);
                    if (index == last) {
                        return response;
                    }
                    index += 2;
                }
            }
            return response;
        }

        /**
         * 创建一个空的成功响应。
         * 
         * @param action 未使用
         * @return 一个空的成功响应
         */
        @NotNull
        public final ShotResponse emptySuccess(@NotNull String action) {
            return new ShotResponse(0, "", "success");
        }

        /**
         * 创建一个截屏响应。
         *
         * @param action 截屏响应中的动作
         * @return 带有指定动作的截屏响应
         */
        @NotNull
        public final ShotResponse error(@NotNull String action) {
            return new ShotResponse(1, action, "error");
        }

        /**
         * 解析数据并生成截屏响应。
         *
         * @param json JSON格式的数据
         * @return 解析数据后生成的截屏响应
         */
        @NotNull
        public final ShotResponse parse(@NotNull String json) {
            try {
                JSONObject data = new JSONObject(json);
                // Missing fields fall back to optInt's 0 and optString's empty string, so partial
                // JSON still yields a reply; only text that is not a JSON object reaches the
                // catch.
                ShotResponse response = new ShotResponse(data.optInt("code"), data.optString("action"), data.optString("message"));
                JSONObject jsonObject = data.optJSONObject("params");
                if (jsonObject != null) {
                    Iterator<String> keys = jsonObject.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Every value is stored as text. Numbers and booleans become their string
                        // form, and nested objects or arrays become JSON text, so value types do
                        // not survive a round trip.
                        String jsonValue = jsonObject.optString(key);
                        String value = jsonValue;
                        Intrinsics.checkNotNull(key);
                        Intrinsics.checkNotNull(value);
                        response.addParam(key, value);
                    }
                }
                return response;
            } catch (JSONException e) {
                // Unparseable input becomes a reply with code 1, message "error" and an empty
                // action instead of an exception.
                return ShotResponse.companion.error("");
            }
        }

        @NotNull
        public final ShotResponse actionSuccess(@NotNull String action) {
            return new ShotResponse(Integer.valueOf(0), action, "success");
        }
    }

    /**
     * 构造方法
     *
     * @param code 要发送的代码
     * @param action 要发送的行动
     * @param message 要发送的消息
     */
    public ShotResponse(@Nullable Integer code, @NotNull String action, @Nullable String message) {
        this.code = code;
        this.action = action;
        this.message = message;
        this.params = new LinkedHashMap();
    }

    /**
     * 构造方法
     *
     * @param code 要发送的代码
     * @param action 要发送的行动
     * @param message 要发送的消息
     * @param n 默认参数掩码
     */
    public ShotResponse(Integer code, String action, String message, int n, DefaultConstructorMarker defaultConstructorMarker) {
        // The 1 bit of n replaces code with 0 and the 4 bit replaces message with "", while action
        // is always used as given. Example: n = 5 gives code 0 and message "" whatever was passed,
        // and n = 0 keeps all three arguments.
        this((n & 1) != 0 ? Integer.valueOf(0) : code, action, (n & 4) != 0 ? "" : message);
    }

    @NotNull
    public static final Factory companion = new Factory(null);
    @Nullable
    public Integer code;
    @NotNull
    public String action;
    @Nullable
    public String message;
    @NotNull
    public final Map<String, Object> params;

    /**
     * 获取操作
     *
     * @return 操作
     */
    @NotNull
    public final String getAction() {
        return action;
    }

    /**
     * 获取代码
     *
     * @return 代码
     */
    @Nullable
    public final Integer getCode() {
        return code;
    }

    /**
     * 获取消息
     *
     * @return 消息
     */
    @Nullable
    public final String getMessage() {
        return message;
    }

    @NotNull
    public final ShotResponse addParam(@NotNull String key, @NotNull Object value) {
        // Puts or overwrites the value for key and returns this for chaining; a repeated key keeps
        // its first position in the map but takes the new value.
        params.put(key, value);
        return this;
    }

    /**
     * 将所有参数添加到响应中。
     *
     * @param extraParams 要添加到ShotResponse的可空映射
     */
    public final void putAllParams(@Nullable Map<String, Object> extraParams) {
        if (extraParams == null) {
            return;
        }
        // Entries from extraParams overwrite existing params that have the same key.
        params.putAll(extraParams);
    }

    /**
     * 设置操作。
     *
     * @param action 要设置的操作
     */
    public final void setAction(@NotNull String action) {
        this.action = action;
    }

    /**
     * 设置响应对象的状态码。
     *
     * @param code 要设置的状态码
     */
    public final void setCode(@Nullable Integer code) {
        this.code = code;
    }

    /**
     * 设置消息。
     *
     * @param message 要设置的消息
     */
    public final void setMessage(@Nullable String message) {
        this.message = message;
    }

    /**
     * 将ShotResponse对象转换为JSON字符串。
     *
     * @return JSON字符串表示的ShotResponse对象
     */
    @NotNull
    public final String toJson() {
        try {
            JSONObject returnObj = new JSONObject();
            returnObj.put("message", message != null ? message : "");
            // A null message is written as "" and a null code as 0, so both keys appear even when
            // unset.
            returnObj.put("code", code != null ? code.intValue() : 0);
            returnObj.put("action", action);
            if (!params.isEmpty()) {
                // toMap copies params before wrapping, so the JSONObject does not share the live
                // map; an empty map still writes an empty "params" object instead of leaving the
                // key out.
                returnObj.put("params", new JSONObject(MapsKt.toMap(params)));
            } else {
                returnObj.put("params", new JSONObject());
            }
            return returnObj.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    @Override
    @NotNull
    public String toString() {
        return toJson();
    }
}
