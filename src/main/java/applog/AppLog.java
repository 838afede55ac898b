/*
 * Static entry point that forwards calls to one shared AppLogApi object held in the instance
 * field. Almost every public static method passes its arguments to instance unchanged and returns
 * that object's result unchanged. The interface covers user identity, event tracking, view
 * tagging, headers, callbacks and flushing. The instance is built once, at class load, by
 * createInstance, so getInstance and every wrapper reach the same object. The two init methods add
 * their own logic. They check and set the initialized flag under a class-wide lock, and they put
 * in a default app name before passing the config on.
 */
package applog;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.bytedance.applog.oneid.IDBindCallback;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import annotation.Experimental;
import annotation.Keep;
import annotation.NonNull;
import annotation.Nullable;

import config.Config;

import core.AppLogImpl;
import core.DataSource;
import core.Utils;

import event.EventBuilder;
import event.EventFilter;

import intercept.Interceptor;

import logging.LogConfig;

import network.ResponseHandler;

import processor.DataProcessor;

public final class AppLog {

    /**
     * Returns the field instance: the same object on every call, and the one every static method
     * here forwards to. Interface methods without a static wrapper, such as stopTracking,
     * getRemoteConfig or setServiceState, are reached through this object.
     */
    public static AppLogApi getInstance() {
        return instance;
    }

    public static JSONObject getViewProperties(View view) {
        return instance.getViewProperties(view);
    }

    public static void trackView(View view) {
        instance.trackView(view);
    }

    public static void setAppId(@NonNull String appId) {
        instance.setAppId(appId);
    }

    @NonNull
    public static String getAppId() {
        return instance.getAppId();
    }

    @NonNull
    public static String getAppKey() {
        return instance.getAppKey();
    }

    public static void resetUser() {
        instance.resetUser();
    }

    /**
     * Builds a new AppLogImpl on each call. The static field holds the result of one call made at
     * class load. Any later call gives a separate object that the static methods here never
     * forward to.
     */
    public static AppLogApi createInstance() {
        return new AppLogImpl();
    }

    /**
     * Forwards straight to the instance without the lock used by initAppLog and initWithActivity,
     * and leaves the initialized flag untouched.
     */
    public static void initWithParams(Context context, Map<String, String> params, boolean abTestEnable, RequestContext requestContext) {
        instance.initWithParams(context, params, abTestEnable, requestContext);
    }

    public static String fetchValue(Context context, String fieldName, boolean isCached, RequestContext requestContext) {
        return instance.fetchValue(context, fieldName, isCached, requestContext);
    }

    @Nullable
    public static String getSdkVersionName() {
        return instance.getSdkVersionName();
    }


    public static void setUser(User user) {
        instance.setUser(user);
    }

    public static void setUserUniqueId(String userUniqueId) {
        instance.setUserUniqueId(userUniqueId);
    }

    @NonNull
    public static String getUserUniqueId() {
        return instance.getUserUniqueId();
    }

    @Nullable
    public static User getUser() {
        return instance.getUser();
    }

    /**
     * Report event data
     *
     * @param event event name
     * @param param event data
     */
    public static void onEventV3(@NonNull String event, @Nullable Bundle param) {
        instance.onEventV3(event, param);
    }

    /**
     * The recorder and callback go in as a pair; removeCallbacks takes a matching recorder and
     * callback pair.
     */
    public static void setEventRecorder(EventRecorder recorder, SendCallback callback) {
        instance.setEventRecorder(recorder, callback);
    }

    public static void addEventRecorder(EventRecorder recorder) {
        instance.addEventRecorder(recorder);
    }

    /**
     * Calls the interface method start(). The interface also declares stopTracking, which has no
     * static wrapper here and must be called on getInstance().
     */
    public static void startTracking() {
        instance.start();
    }

    @Experimental
    public static void requestResult(@Nullable ResultCallback callback) {
        instance.requestResult(callback);
    }

    public static void setResultCallback(@Nullable ResultCallback resultCallback) {
        instance.setResultCallback(resultCallback);
    }

    @Deprecated
    public static void setLegacyMode(boolean enable) {
        instance.setLegacyMode(enable);
    }

    @Nullable
    public static String getUdid() {
        // Marked nullable, unlike the @NonNull id getters below, so callers must check the result
        // for null.
        return instance.getUdid();
    }

    public static boolean isNewUser() {
        return instance.isNewUser();
    }

    /**
     * The interface also declares initContext, which has no wrapper here.
     */
    public static void setContext(@NonNull Context context) {
        instance.setContext(context);
    }

    public static Context getContext() {
        return instance.getContext();
    }

    /**
     * 获取设备ID
     *
     * @return 设备 id
     */
    @NonNull
    public static String getDeviceId() {
        return instance.getDeviceId();
    }

    /**
     * 获取 installId
     *
     * @return installId
     */
    @NonNull
    public static String getInstallId() {
        return instance.getInstallId();
    }

    /**
     * 获取会话 ID
     *
     * @return session id
     */
    @NonNull
    public static String getSessionId() {
        return instance.getSessionId();
    }

    @NonNull
    public static String getSsid() {
        return instance.getSsid();
    }

    public static void setTagForObject(Object objectKey, String tag) {
        instance.setTagForObject(objectKey, tag);
    }

    public static void setViewName(@NonNull View view, @NonNull String viewName) {
        instance.setViewName(view, viewName);
    }

    public static void setViewPath(@NonNull View view, @NonNull String viewPath) {
        instance.setViewPath(view, viewPath);
    }

    public static void setAppName(@NonNull String appName) {
        instance.setAppName(appName);
    }

    /**
     * 获取公共请求头
     *
     * @return 公共请求头
     */
    @Nullable
    public static JSONObject getCustomHeader() {
        return instance.getCustomHeader();
    }

    /**
     * 设置公共请求头
     */
    public static void setCustomHeader(@NonNull String key, @NonNull String value) {
        instance.setCustomHeader(key, value);
    }

    public static void setCommonParams(Map<String, String> params) {
        instance.setCommonParams(params);
    }

    @NonNull
    public static String getSdkVersion() {
        return instance.getSdkVersion();
    }

    @Deprecated
    public static String getLegacyDeviceId() {
        return instance.getLegacyDeviceId();
    }

    @NonNull
    public static String getAppVersion() {
        return instance.getAppVersion();
    }

    /**
     * Only the setter is wrapped; getSdkName is declared on the interface alone.
     */
    public static void setSdkName(String name) {
        instance.setSdkName(name);
    }

    public static void setLoginState(boolean loginState, String loginId) {
        instance.setLoginState(loginState, loginId);
    }


    public static boolean isViewTracked(View view) {
        return instance.isViewTracked(view);
    }

    public static void setViewIgnored(View view) {
        instance.setViewIgnored(view);
    }

    @NonNull
    public static String getSdkId() {
        return instance.getSdkId();
    }

    /**
     * getInterceptor exists only on the interface.
     */
    public static void setInterceptor(Interceptor interceptor) {
        instance.setInterceptor(interceptor);
    }

    /**
     * 设置上报的数据来源
     */
    public static void setDataSource(@NonNull DataSource dataSource) {
        instance.setDataSource(dataSource);
    }

    /**
     * 获取上报的数据来源
     */
    @Nullable
    public static DataSource getDataSource() {
        return instance.getDataSource();
    }

    @Nullable
    public static ParamsSource getParamsSource() {
        return instance.getParamsSource();
    }

    public static void setActivityFlags(@NonNull Activity activity, int flags) {
        instance.setActivityFlags(activity, flags);
    }

    public static void addHeaderInfo(JSONObject jsonObject) {
        instance.addHeaderInfo(jsonObject);
    }

    @NonNull
    public static String getServerUrl() {
        return instance.getServerUrl();
    }

    public static void setSdkParam(@Nullable String key, @Nullable String value) {
        instance.setSdkParam(key, value);
    }

    public static void removeEventRecorder(EventRecorder recorder) {
        instance.removeEventRecorder(recorder);
    }

    public static void setEnabled(boolean enabled) {
        instance.setEnabled(enabled);
    }

    /**
     * 返回是否暂停
     */
    public static boolean isPaused() {
        return instance.isPaused();
    }

    public static boolean isEnabled() {
        return instance.isEnabled();
    }

    public static boolean isEncrypted() {
        return instance.isEncrypted();
    }

    public static boolean isRunning() {
        return instance.isRunning();
    }

    public static void setPaused(boolean paused) {
        instance.setPaused(paused);
    }

    public static void onUserProfile(JSONObject jsonObject) {
        instance.onUserProfile(jsonObject);
    }

    public static boolean isAutoTrackEnabled() {
        return instance.isAutoTrackEnabled();
    }

    public static void setProcessName(@Nullable String processName) {
        instance.setProcessName(processName);
    }

    public static void sendJson(JSONObject jsonObject, ResponseHandler handler) {
        instance.sendJson(jsonObject, handler);
    }

    public static void sendWithCallback(JSONObject data, ResponseHandler handler) {
        instance.sendWithCallback(data, handler);
    }

    public static void addEventListener(EventListener listener) {
        instance.addEventListener(listener);
    }

    public static void removeCallbacks(EventRecorder recorder, SendCallback callback) {
        instance.removeCallbacks(recorder, callback);
    }

    public static void removeEventSink(EventSink sink) {
        instance.removeEventSink(sink);
    }

    public static void setJsonCallback(JsonCallback callback) {
        instance.setJsonCallback(callback);
    }

    public static JsonCallback getJsonCallback() {
        return instance.getJsonCallback();
    }

    public static void bindViewEvent(View view, String eventData) {
        instance.bindViewEvent(view, eventData);
    }

    public static void setEventListener(EventListener listener) {
        instance.setEventListener(listener);
    }

    public static void bindObjectProperties(Object object, JSONObject jsonObject) {
        instance.bindObjectProperties(object, jsonObject);
    }

    public static void trackJson(@NonNull String event, @Nullable JSONObject eventJson) {
        instance.trackJson(event, eventJson);
    }

    public static void trackEventData(@NonNull String event, @Nullable JSONObject eventJson) {
        instance.trackEventData(event, eventJson);
    }

    public static EventBuilder createEvent(@NonNull String eventName) {
        return instance.createEvent(eventName);
    }

    public static void trackEventDelayed(@NonNull String event, @Nullable Bundle eventData, int delay) {
        instance.trackEventDelayed(event, eventData, delay);
    }

    public static void trackJsonDelayed(@NonNull String event, @Nullable JSONObject eventJson, int delay) {
        instance.trackJsonDelayed(event, eventJson, delay);
    }

    public static void setSyncCallback(int flags, SyncCallback callback) {
        instance.setSyncCallback(flags, callback);
    }

    /**
     * getEventFilter exists only on the interface.
     */
    public static void setEventFilter(EventFilter filter) {
        instance.setEventFilter(filter);
    }

    public static void setDeviceToken(@NonNull String deviceToken) {
        instance.setDeviceToken(deviceToken);
    }

    public static void setCustomParams(HashMap<String, Object> params) {
        instance.setCustomParams(params);
    }

    public static void setUserToken(@NonNull String userToken) {
        instance.setUserToken(userToken);
    }

    public static void setUserId(Long userId) {
        instance.setUserId(userId);
    }

    public static void setAbConfig(JSONObject config) {
        instance.setAbConfig(config);
    }

    public static void setUseLocation(boolean useLocation) {
        instance.setUseLocation(useLocation);
    }

    public static void setLocation(float latitude, float longitude, String country) {
        instance.setLocation(latitude, longitude, country);
    }

    /**
     * Unlike the other setters in this class, it goes to the static switch in LogConfig rather
     * than to instance.
     */
    public static void setDebugMode(boolean enable) {
        LogConfig.setEnabled(enable);
    }

    @Deprecated
    public static boolean isDebugMode() {
        return instance.isDebugMode();
    }

    /**
     * Asks the instance; this is separate from the static initialized flag in this class.
     */
    public static boolean isReady() {
        return instance.isReady();
    }

    public static void setCustomValue(String key, Object value) {
        instance.setCustomValue(key, value);
    }

    public static Map<String, String> getCustomParams() {
        return instance.getCustomParams();
    }

    public static void setParamsSource(ParamsSource ParamsSource) {
        instance.setParamsSource(ParamsSource);
    }

    /**
     * Varargs: a call with no classes passes an empty array through.
     */
    public static void ignoreClasses(Class<?>... c) {
        instance.ignoreClasses(c);
    }

    public static void excludeClasses(Class<?>... classes) {
        instance.excludeClasses(classes);
    }

    public static boolean isClassIgnored(Class<?> c) {
        return instance.isClassIgnored(c);
    }

    public static void setSessionTimeout(long timeout) {
        instance.setSessionTimeout(timeout);
    }

    public static void clearData() {
        instance.clearData();
    }

    public static void trackDialog(Dialog dialog, String description) {
        instance.trackDialog(dialog, description);
    }

    public static void setHeaderData(JSONObject header) {
        instance.setHeaderData(header);
    }

    @NonNull
    public static Config getConfig() {
        return instance.getConfig();
    }

    public static void setEventTag(@NonNull String eventTag) {
        instance.setEventTag(eventTag);
    }

    public static void bindDeviceIds(Map<String, String> eventJson, IDBindCallback idBindCallback) {
        instance.bindDeviceIds(eventJson, idBindCallback);
    }

    public static void setViewProperties(View view, JSONObject properties) {
        instance.setViewProperties(view, properties);
    }

    public static void bindViewProperties(View view, JSONObject properties) {
        instance.bindViewProperties(view, properties);
    }

    /**
     * T is inferred from defaultValue and from the assignment target.
     */
    @Nullable
    public static <T> T getValue(String key, T defaultValue) {
        return instance.getValue(key, defaultValue);
    }

    public static void setObjectTag(Object objectKey) {
        instance.setObjectTag(objectKey);
    }

    /**
     * Takes the Class explicitly, which fixes T even when defaultValue is null and gives nothing
     * to infer from.
     */
    public static <T> T getValueOfType(String key, T defaultValue, Class<T> returnClass) {
        return instance.getValueOfType(key, defaultValue, returnClass);
    }

    public static void setContextInfo(@NonNull Context kInitContext) {
        instance.setContextInfo(kInitContext);
    }

    @NonNull
    public static JSONObject getAppInfo() {
        return instance.getAppInfo();
    }

    public static void setHeaderProvider(HeaderProvider headerProvider) {
        instance.setHeaderProvider(headerProvider);
    }

    public static void setHeaderWhitelist(List<String> whiteList, boolean mustContainTags) {
        instance.setHeaderWhitelist(whiteList, mustContainTags);
    }

    /**
     * Sets up the default instance. The whole call holds the AppLog.class lock and the flag is set
     * inside it, so two threads cannot both read initialized as false. The second thread waits
     * until the first one's instance.initAppLog has returned.
     */
    public static void initAppLog(@NonNull Context context, @NonNull StartConfig config) {
        synchronized (AppLog.class) {
            // 默认实例只能初始化一次
            if (Utils.warnIfInitialized(initialized, "Default AppLog is initialized, please create another instance by `AppLog.newInstance()`")) {
                return;
            }
            // The flag is set before the instance runs. If instance.initAppLog throws, the flag
            // stays true, and a retry through either init method finds it already set.
            initialized = true;

            // TextUtils.isEmpty is true for null and for a zero-length name. For example, a config
            // with no name reaches the instance named applog_stats. This writes into the caller's
            // own config object.
            if (TextUtils.isEmpty(config.getAppName())) {
                config.setAppName("applog_stats");
            }
            // Runs under the lock, so a slow init holds back any concurrent initAppLog or
            // initWithActivity call.
            instance.initAppLog(context, config);
        }
    }

    /**
     * Same steps as initAppLog, with the activity passed on as well. Both methods share the lock
     * and the initialized flag, so after either one has run, the other is checked against a true
     * flag.
     */
    public static void initWithActivity(@NonNull Context context, @NonNull StartConfig config, Activity activity) {
        synchronized (AppLog.class) {
            // 默认实例只能初始化一次
            if (Utils.warnIfInitialized(initialized, "Default AppLog is initialized, please create another instance by `new AppLogInstance()`")) {
                return;
            }
            initialized = true;

            // Same default-name rule as in initAppLog; the caller's config is changed in place.
            if (TextUtils.isEmpty(config.getAppName())) {
                config.setAppName("applog_stats");
            }
            instance.initWithActivity(context, config, activity);
        }
    }

    public static void setEventSink(EventSink sink) {
        instance.setEventSink(sink);
    }

    /**
     * The interface also has setUserKeyV2, which takes an array of keys and has no wrapper here.
     */
    public static void setUserKey(@NonNull String userKey) {
        instance.setUserKey(userKey);
    }

    public static void flushEvents() {
        instance.flushEvents();
    }

    public static void trackActivity(Activity activity) {
        instance.trackActivity(activity);
    }

    public static void setDataPath(String dataPath) {
        instance.setDataPath(dataPath);
    }

    public static void setStoragePath(String storagePath) {
        instance.setStoragePath(storagePath);
    }

    public static void setBuildNumber(String buildNumber) {
        instance.setBuildNumber(buildNumber);
    }

    public static void setProfile(JSONObject profile) {
        instance.setProfile(profile);
    }

    public static void trackActivityJson(Activity activity, JSONObject ext) {
        instance.trackActivityJson(activity, ext);
    }

    public static void setAccount(Account account) {
        instance.setAccount(account);
    }

    /**
     * Passes the instance's checked exceptions straight through, so callers must catch or declare
     * all five.
     */
    public static void handleDeepLink(Uri uri) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException {
        instance.handleDeepLink(uri);
    }

    public static void setHeaderJson(JSONObject header) {
        instance.setHeaderJson(header);
    }

    public static void trackCustom(String event, JSONObject custom) {
        instance.trackCustom(event, custom);
    }

    @Keep
    public static void flush() {
        instance.flush();
    }

    @Keep
    public static void flushImmediately() {
        instance.flushImmediately();
    }

    @Nullable
    public static StartConfig getAppLogConfig() {
        return instance.getAppLogConfig();
    }

    public static DataProcessor getDataProcessor() {
        return instance.getDataProcessor();
    }

    /**
     * Volatile, so a read outside the lock sees the last write. In this class, only initAppLog and
     * initWithActivity assign it, both inside synchronized(AppLog.class). initWithParams and
     * instances from createInstance leave it alone.
     */
    public static volatile boolean initialized = false;
    /**
     * Created during class initialization, after initialized is set to false, triggered by the
     * first use of any static member. Being final, it cannot be replaced at run time; changing the
     * implementation means changing createInstance.
     */
    public static final AppLogApi instance = createInstance();
}
