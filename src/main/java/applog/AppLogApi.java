/*
 * Contract for one SDK instance: identity and user setters and getters, event tracking calls, view
 * and activity tagging, header and parameter setup, callback registration, init and flush. AppLog
 * creates the default implementation as an AppLogImpl and forwards most of its static methods here
 * one to one. A new operation therefore usually means a method here, its body in AppLogImpl, and a
 * static wrapper in AppLog. Some methods, such as stopTracking, getRemoteConfig and
 * setServiceState, have no static wrapper. They are reached through AppLog.getInstance() or
 * through an object from AppLog.createInstance().
 */
package applog;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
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

import core.AppSettings;
import core.DataSource;
import core.NetworkConfig;
import core.RemoteConfig;

import event.EventBuilder;
import event.EventFilter;

import intercept.Interceptor;

import network.ResponseHandler;

import processor.DataProcessor;

/**
 * No method here has a default body, so each implementation, AppLogImpl included, must supply all
 * of them.
 */
public interface AppLogApi {

    JSONObject getViewProperties(View view);

    void trackView(View view);

    void setAppId(@NonNull String appId);

    @NonNull
    String getAppId();

    @NonNull
    String getAppKey();

    void resetUser();

    void initWithParams(Context context, Map<String, String> params, boolean abTestEnable, RequestContext requestContext);

    String fetchValue(Context context, String fieldName, boolean isCached, RequestContext requestContext);

    String getSdkVersionName();


    void setUser(User user);

    void setUserUniqueId(String userUniqueId);

    @NonNull
    String getUserUniqueId();

    @Nullable
    User getUser();

    void onEventV3(@NonNull String event, @Nullable Bundle param);

    void setEventRecorder(EventRecorder recorder, SendCallback callback);

    void addEventRecorder(EventRecorder recorder);

    /**
     * Exposed statically as AppLog.startTracking.
     */
    void start();

    /**
     * No static wrapper in AppLog; call it on AppLog.getInstance() or on another instance.
     */
    void stopTracking();

    @Experimental
    void requestResult(@Nullable ResultCallback callback);

    void setResultCallback(@Nullable ResultCallback callback);

    @Deprecated
    void setLegacyMode(boolean legacyMode);

    @Nullable
    String getUdid();

    boolean isNewUser();

    void setContext(@NonNull Context context);

    /**
     * No static wrapper; only setContext and setContextInfo are wrapped by AppLog.
     */
    void initContext(@NonNull Context context);

    Context getContext();

    /**
     * 获取设备ID
     *
     * @return 设备 id
     */
    @NonNull
    String getDeviceId();

    /**
     * 获取 installId
     *
     * @return installId
     */
    @NonNull
    String getInstallId();

    /**
     * 获取会话 ID
     *
     * @return session id
     */
    @NonNull
    String getSessionId();

    @NonNull
    String getSsid();

    void setTagForObject(Object objectKey, String tag);

    void setViewName(@NonNull View view, @NonNull String name);

    void setViewPath(@NonNull View view, @NonNull String name);

    void setAppName(@NonNull String appName);

    /**
     * Nullable; like getNetworkConfig and setAppSettings below, it is reachable only through an
     * instance.
     */
    @Nullable
    RemoteConfig getRemoteConfig();

    NetworkConfig getNetworkConfig();

    void setAppSettings(AppSettings appSettings);

    /**
     * 获取公共请求头
     */
    @Nullable
    JSONObject getCustomHeader();

    /**
     * 设置公共请求头
     */
    void setCustomHeader(@NonNull String key, @NonNull String value);

    void setCommonParams(Map<String, String> params);

    @NonNull
    String getSdkVersion();

    @Deprecated
    String getLegacyDeviceId();

    @NonNull
    String getAppVersion();

    void setSdkName(String sdkName);

    /**
     * Not wrapped by AppLog, unlike setSdkName.
     */
    String getSdkName();

    void setLoginState(boolean isLogin, String type);

    boolean isViewTracked(View view);

    void setViewIgnored(View targetView);

    @NonNull
    String getSdkId();

    void setInterceptor(Interceptor interceptor);

    /**
     * Not wrapped by AppLog, unlike setInterceptor.
     */
    Interceptor getInterceptor();

    /**
     * 设置上报的数据来源
     */
    void setDataSource(@NonNull DataSource dataSource);

    /**
     * 获取上报的数据来源
     */
    @Nullable
    DataSource getDataSource();

    @Nullable
    ParamsSource getParamsSource();

    void setActivityFlags(@NonNull Activity activity, int typeFlags);

    /**
     * Takes an array of keys where setUserKey takes one; only setUserKey has a static wrapper.
     */
    void setUserKeyV2(String[] keys);

    void addHeaderInfo(JSONObject headerSupplement);

    @NonNull
    String getServerUrl();

    void setSdkParam(@Nullable String key, @Nullable String value);

    void removeEventRecorder(EventRecorder eventRecorder);


    void setEnabled(boolean enabled);

    boolean isPaused();

    boolean isEnabled();

    boolean isEncrypted();

    boolean isRunning();

    /**
     * Reports the instance's own state. It is separate from AppLog.initialized, which only
     * AppLog's two init methods assign.
     */
    boolean isInitialized();

    void setPaused(boolean paused);

    /**
     * getServiceState and setServiceState use a plain int and have no static wrappers.
     */
    int getServiceState();

    void setServiceState(int state);

    void onUserProfile(JSONObject jsonObject);

    boolean isAutoTrackEnabled();

    void setProcessName(@Nullable String processName);

    void sendJson(JSONObject jsonObject, ResponseHandler handler);

    void sendWithCallback(JSONObject data, ResponseHandler handler);

    void addEventListener(EventListener listener);

    void removeCallbacks(EventRecorder recorder, SendCallback callback);
    
    void removeEventSink(EventSink sink);

    void setJsonCallback(JsonCallback callback);

    JsonCallback getJsonCallback();

    void bindViewEvent(View view, String eventData);

    void setEventListener(EventListener listener);

    void bindObjectProperties(Object object, JSONObject jsonObject);

    void trackJson(@NonNull String event, @Nullable JSONObject eventJson);

    void trackEventData(@NonNull String event, @Nullable JSONObject eventJson);

    EventBuilder createEvent(@NonNull String eventName);

    void trackEventDelayed(@NonNull String event, @Nullable Bundle eventJson, int delay);

    void trackJsonDelayed(@NonNull String event, @Nullable JSONObject eventJson, int delay);

    void setSyncCallback(int flags, SyncCallback callback);

    void setEventFilter(EventFilter eventFilter);

    /**
     * Not wrapped by AppLog, unlike setEventFilter.
     */
    EventFilter getEventFilter();

    void setDeviceToken(@NonNull String deviceToken);

    void setCustomParams(HashMap<String, Object> customParams);

    void setUserToken(@NonNull String userToken);

    void setUserId(Long userId);

    void setAbConfig(JSONObject abTestConfig);

    void setUseLocation(boolean useLocation);

    void setLocation(float latitude, float longitude, String countryCode);

    @Deprecated
    boolean isDebugMode();

    boolean isReady();

    void setCustomValue(String key, Object value);

    Map<String, String> getCustomParams();

    void setParamsSource(ParamsSource paramsSource);

    void ignoreClasses(Class<?>... c);

    void excludeClasses(Class<?>... classes);

    boolean isClassIgnored(Class<?> c);

    void setSessionTimeout(long timeout);

    void clearData();

    void trackDialog(Dialog dialog, String eventDescription);

    void setHeaderData(JSONObject header);

    @NonNull
    Config getConfig();

    void setEventTag(@NonNull String tag);

    void bindDeviceIds(Map<String, String> ids, IDBindCallback callback);

    void setViewProperties(View view, JSONObject properties);

    void bindViewProperties(View view, JSONObject params);

    @Nullable
    <T> T getValue(String key, T defaultValue);

    void setObjectTag(Object tag);

    <T> T getValueOfType(String key, T defaultValue,
                         Class<T> returnClass);

    void setContextInfo(@NonNull Context context);

    @NonNull
    JSONObject getAppInfo();

    void setHeaderProvider(HeaderProvider headerProvider);

    void setHeaderWhitelist(List<String> whiteList, boolean mustContainTags);

    /**
     * Reached through AppLog, this runs under the AppLog.class lock, after the initialized check,
     * with an empty app name already replaced by applog_stats. A direct call on an instance skips
     * all of that.
     */
    void initAppLog(@NonNull Context context, @NonNull StartConfig config);

    /**
     * AppLog wraps it the same way as initAppLog, with the same lock and flag.
     */
    void initWithActivity(@NonNull Context context, @NonNull StartConfig config, Activity activity);

    void setEventSink(EventSink eventSink);

    void setUserKey(@NonNull String key);

    void flushEvents();

    void trackActivity(Activity activity);

    void setDataPath(String dataPath);

    void setStoragePath(String storagePath);

    void setBuildNumber(String buildNumber);

    void setProfile(JSONObject profile);

    void trackActivityJson(Activity activity, JSONObject ext);

    void setAccount(Account account);

    /**
     * Declares five checked exceptions, which AppLog.handleDeepLink also declares and passes on.
     */
    void handleDeepLink(Uri uri) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException;

    void setHeaderJson(JSONObject json);

    void trackCustom(String event, JSONObject custom);

    @Keep
    void flush();

    @Keep
    void flushImmediately();

    @Nullable
    StartConfig getAppLogConfig();

    DataProcessor getDataProcessor();
}
