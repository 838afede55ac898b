/*
 * Static front door to one process-wide analytics instance. The class builds a single AppLogImpl
 * when it is first loaded, and nearly every static method hands its arguments straight to that
 * object, sometimes under a different method name. Its only logic of its own is in init and
 * initWithActivity, which share a class lock and the volatile initialized flag, consult
 * Checks.warnIfInitialized before going on, and fill in a default app name. setVerbose is the one
 * setter routed to the static Logger instead of the instance. Interface members without a wrapper
 * here are reached through getInstance.
 */
package app.analytics;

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

import jg.Encryptor;
import lg.EventSchema;
import lg.EventSender;
import ng.NetworkClient;
import qg.Logger;
import sg.AppConfig;
import t.Experimental;
import t.FieldFilter;
import t.Internal;
import t.Nullable;
import tg.ConfigCallback;
import vg.AppLogImpl;
import vg.Checks;
import vg.EventFilter;

/**
 * Has only static members; the implicit constructor yields an object with no state of its own.
 */
public final class AppLogFacade {

    /**
     * Built once during class initialisation by createInstance, so getInstance and every wrapper
     * below act on the same AppLogImpl; being final, it cannot be replaced by a named instance.
     */
    public static final AppLogApi api = createInstance();

    /**
     * Written only inside the synchronized blocks of init and initWithActivity, and shared by
     * both; volatile makes the new value visible to threads reading it outside the lock.
     */
    public static volatile boolean initialized = false;

    /**
     * Returns the object the wrappers use, which is the way to reach interface members with no
     * wrapper here, such as stop, stopSession, getEngine and getEventSender.
     */
    public static AppLogApi getInstance() {
        return api;
    }

    /**
     * Pairs with unregisterEventCallback; both pass the callback reference through unchanged.
     */
    public static void registerEventCallback(EventCallback callback) {
        api.registerEventCallback(callback);
    }

    public static void sendJsonWithCallback(JSONObject json, ConfigCallback callback) {
        api.sendJsonWithCallback(json, callback);
    }

    public static void addTrackCallback(TrackCallback callback) {
        api.addTrackCallback(callback);
    }

    /**
     * Takes the same pair of listener types as removeListeners.
     */
    public static void setTrackListeners(TrackCallback trackCallback, ActionCallback actionCallback) {
        api.setTrackListeners(trackCallback, actionCallback);
    }

    public static Map<String, String> getCustomParams() {
        return api.getCustomParams();
    }

    public static void removeParam(String key) {
        api.removeParam(key);
    }

    public static void setUserListener(@Nullable ResultCallback listener) {
        api.setUserListener(listener);
    }

    public static void addLogCallback(LogCallback callback) {
        api.addLogCallback(callback);
    }

    @Deprecated
    public static boolean isInitialized() {
        return api.isInitialized();
    }

    public static void setCustomParams(Map<String, String> params) {
        api.setCustomParams(params);
    }

    public static void setUserId(String userId) {
        api.setUserId(userId);
    }

    public static void setEncryptor(Encryptor encryptor) {
        api.setEncryptor(encryptor);
    }

    @Nullable
    public static UserProfile getUserProfile() {
        return api.getUserProfile();
    }

    public static void setAccount(Account account) {
        api.setAccount(account);
    }

    @Nullable
    public static String getRegion() {
        return api.getRegion();
    }

    public static void setParamsProvider(ParamsProvider provider) {
        api.setParamsProvider(provider);
    }

    public static void setEventFilter(@FieldFilter EventFilter filter) {
        api.setEventFilter(filter);
    }

    public static NetworkClient getNetworkClient() {
        return api.getNetworkClient();
    }

    /**
     * The argument named property here lands in the interface's key parameter.
     */
    public static void setUserProperty(@FieldFilter String property, @FieldFilter String value) {
        api.setUserProperty(property, value);
    }

    public static void sendRaw(JSONObject event) {
        api.sendRaw(event);
    }

    public static boolean isStarted() {
        return api.isStarted();
    }

    public static void setDebug(boolean debug) {
        api.setDebug(debug);
    }

    /**
     * Unlike the other setters, this goes to the static Logger rather than to api.
     */
    public static void setVerbose(boolean verbose) {
        Logger.setVerbose(verbose);
    }

    public static void setEnableSync(boolean hasToken) {
        api.setEnableSync(hasToken);
    }

    /**
     * Varargs pass through as one array, so a call with no classes forwards an empty array, not
     * null.
     */
    public static void ignoreClasses(Class<?>... clazz) {
        api.ignoreClasses(clazz);
    }

    /**
     * Same varargs handling as ignoreClasses.
     */
    public static void excludeClasses(Class<?>... clazz) {
        api.excludeClasses(clazz);
    }

    public static void setBlockedKeys(List<String> keys, boolean isBlocked) {
        api.setBlockedKeys(keys, isBlocked);
    }

    public static void init(@FieldFilter Context context, @FieldFilter InitConfig config) {
        // The class lock stops two threads from both passing the guard before either sets the
        // flag.
        synchronized (AppLogFacade.class) {
            // Continues only when Checks.warnIfInitialized returns false for the current flag;
            // otherwise nothing below runs and the config is left untouched.
            if (!Checks.warnIfInitialized(initialized,
                    "Default AppLog is initialized, please create another instance by `AppLog.newInstance()`")) {
                // Set before api.init runs, so if init throws, the flag stays true and later calls
                // through the facade still meet the guard.
                initialized = true;
                // Config must be non-null because getAppName is called on it; a null or empty name
                // is overwritten in the caller's own config object, for example "" becomes
                // applog_stats.
                if (TextUtils.isEmpty(config.getAppName())) {
                    // by default
                    config.setAppName("applog_stats");
                }
                api.init(context, config);
            }
        }
    }

    public static void setEventSender(EventSender sender) {
        api.setEventSender(sender);
    }

    /**
     * Shares init's lock, flag and default app name; only the final call differs, passing the
     * Activity along.
     */
    public static void initWithActivity(@FieldFilter Context context, @FieldFilter InitConfig config, Activity activity) {
        synchronized (AppLogFacade.class) {
            if (!Checks.warnIfInitialized(initialized,
                    "Default AppLog is initialized, please create another instance by `new AppLogInstance()`")) {
                initialized = true;
                if (TextUtils.isEmpty(config.getAppName())) {
                    // by default
                    config.setAppName("applog_stats");
                }
                // This branch is reached only under the same guard as init, so the flag checked
                // and set here is the one init uses.
                api.initWithActivity(context, config, activity);
            }
        }
    }

    public static void setChannel(@FieldFilter String channel) {
        api.setChannel(channel);
    }

    public static void tagView(@FieldFilter View view, @FieldFilter String tag) {
        api.tagView(view, tag);
    }

    public static void setHeaderProvider(HeaderProvider provider) {
        api.setHeaderProvider(provider);
    }

    public static void setViewLabel(@FieldFilter View view, @FieldFilter String label) {
        api.setViewLabel(view, label);
    }

    @Deprecated
    public static void setSandbox(boolean isSandbox) {
        api.setSandbox(isSandbox);
    }

    public static boolean isViewTracked(View view) {
        return api.isViewTracked(view);
    }

    public static void trackGesture(float x, float y, String action) {
        api.trackGesture(x, y, action);
    }

    public static boolean isClassIgnored(Class<?> clazz) {
        return api.isClassIgnored(clazz);
    }

    public static void setProcessName(@FieldFilter String processName) {
        api.setProcessName(processName);
    }

    public static boolean isReady() {
        return api.isReady();
    }

    public static void setExtra(String key, Object value) {
        api.setExtra(key, value);
    }

    public static boolean isEncryptionEnabled() {
        return api.isEncryptionEnabled();
    }

    /**
     * Requires a HashMap specifically, not any Map.
     */
    public static void setDefaultParams(HashMap<String, Object> params) {
        api.setDefaultParams(params);
    }

    /**
     * Re-declares the interface's checked exceptions and lets them propagate to the caller
     * unchanged.
     */
    public static void handleDeepLink(Uri uri) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException {
        api.handleDeepLink(uri);
    }

    public static boolean isAnonymous() {
        return api.isAnonymous();
    }

    @Experimental
    public static void setAbListener(@Nullable ResultCallback listener) {
        api.setAbListener(listener);
    }

    public static void unregisterEventCallback(EventCallback callback) {
        api.unregisterEventCallback(callback);
    }

    public static boolean isFirstLaunch() {
        return api.isFirstLaunch();
    }

    public static void setAutoTrack(boolean isAutoTrackEnabled) {
        api.setAutoTrack(isAutoTrackEnabled);
    }

    public static void removeTrackCallback(TrackCallback callback) {
        api.removeTrackCallback(callback);
    }

    public static boolean isRealtime() {
        return api.isRealtime();
    }

    /**
     * The boxed Long is forwarded without unboxing, so null reaches the instance instead of
     * failing here.
     */
    public static void setSessionTimeout(Long timeout) {
        api.setSessionTimeout(timeout);
    }

    public static void removeListeners(TrackCallback trackCallback, ActionCallback actionCallback) {
        api.removeListeners(trackCallback, actionCallback);
    }

    /**
     * The argument named phase is passed as the interface's event parameter.
     */
    public static EventSchema getEventSchema(@FieldFilter String phase) {
        return api.getEventSchema(phase);
    }

    public static void setLoginState(boolean login, String userId) {
        api.setLoginState(login, userId);
    }

    public static String getHeaderValue(Context context, String key, boolean needToken, HeaderParams params) {
        return api.getHeaderValue(context, key, needToken, params);
    }

    /**
     * Public and returns a new AppLogImpl on every call; only the call made while initialising api
     * is tied to the wrappers here, so later results are separate objects.
     */
    public static AppLogApi createInstance() {
        return new AppLogImpl();
    }

    public static void setBuildId(@FieldFilter String buildId) {
        api.setBuildId(buildId);
    }

    public static void removeLogCallback(LogCallback callback) {
        api.removeLogCallback(callback);
    }

    /**
     * Touches neither initialized nor any field of this class.
     */
    public static void clearCache() {
        api.clearCache();
    }

    public static void setPendingEvent(JSONObject pending) {
        api.setPendingEvent(pending);
    }

    public static void bindIdentity(Map<String, String> mapIDs, IDBindCallback callback) {
        api.bindIdentity(mapIDs, callback);
    }

    public static void requestPermission(@FieldFilter Activity activity, int requestCode) {
        api.requestPermission(activity, requestCode);
    }

    public static void setUserProfile(UserProfile profile) {
        api.setUserProfile(profile);
    }

    @Internal
    public static void onResume() {
        api.onResume();
    }

    public static void trackPage(@FieldFilter String refer) {
        api.trackPage(refer);
    }

    public static void setPageName(@FieldFilter String pageName) {
        api.setPageName(pageName);
    }

    /**
     * Forwards to the interface method flush.
     */
    @Internal
    public static void flushEvents() {
        api.flush();
    }

    public static void trackBundleEvent(@FieldFilter String event, @Nullable Bundle params) {
        api.trackBundleEvent(event, params);
    }

    public static void setDurationLimit(long limitMillis) {
        api.setDurationLimit(limitMillis);
    }

    /**
     * May return null even though a default is passed.
     */
    @Nullable
    public static <T> T getValue(String key, T defValue) {
        return api.getValue(key, defValue);
    }

    /**
     * The delay is int milliseconds, forwarded as given, including negative values.
     */
    public static void trackBundleWithDelay(@FieldFilter String event, @Nullable Bundle params, int delayMillis) {
        api.trackBundleWithDelay(event, params, delayMillis);
    }

    public static void setMarker(@Nullable String marker) {
        api.setMarker(marker);
    }

    public static void trackJson(@FieldFilter String event, @Nullable JSONObject params) {
        api.trackJson(event, params);
    }

    /**
     * The argument named market fills the interface's accountIdKey parameter.
     */
    public static void setAccountId(@Nullable String market, @Nullable String accountId) {
        api.setAccountId(market, accountId);
    }

    @Nullable
    public static ParamsProvider getParamsProvider() {
        return api.getParamsProvider();
    }

    /**
     * Same delay handling as trackBundleWithDelay, but with a JSONObject payload.
     */
    public static void trackEventDelayed(@FieldFilter String event, @Nullable JSONObject params, int delayMillis) {
        api.trackEventDelayed(event, params, delayMillis);
    }

    public static void trackDialog(Dialog dialog, String property) {
        api.trackDialog(dialog, property);
    }

    @Deprecated
    public static String getLegacyId() {
        return api.getLegacyId();
    }

    public static void trackEventWithParams(@FieldFilter String event, @Nullable JSONObject params) {
        api.trackEventWithParams(event, params);
    }

    public static void trackViewAction(View view, String eventName) {
        api.trackViewAction(view, eventName);
    }

    public static void setApplicationContext(@FieldFilter Context context) {
        api.setApplicationContext(context);
    }

    public static void setTag(Object key, String tag) {
        api.setTag(key, tag);
    }

    @Nullable
    public static EventFilter getNetworkHandler() {
        return api.getNetworkHandler();
    }

    /**
     * Any Context is accepted despite the parameter name.
     */
    public static void startSession(@FieldFilter Context someActivity) {
        api.startSession(someActivity);
    }

    public static void trackViewEvent(View view, JSONObject params) {
        api.trackViewEvent(view, params);
    }

    public static void setAppKey(String appKey) {
        api.setAppKey(appKey);
    }

    /**
     * Forwards to the interface method start.
     */
    public static void startTracking() {
        api.start();
    }

    /**
     * The argument named filter becomes the interface's query parameter.
     */
    public static void sendPending(JSONObject filter) {
        api.sendPending(filter);
    }

    public static void setEventPrefix(String eventPrefix) {
        api.setEventPrefix(eventPrefix);
    }

    /**
     * Forwards to the interface method getContext.
     */
    public static Context getAppContext() {
        return api.getContext();
    }

    public static void setExtraJson(JSONObject params) {
        api.setExtraJson(params);
    }

    public static void setPrivacy(@FieldFilter String privacy) {
        api.setPrivacy(privacy);
    }

    public static void setEventJson(JSONObject params) {
        api.setEventJson(params);
    }

    public static void setRemoteConfig(String key, JSONObject config) {
        api.setRemoteConfig(key, config);
    }

    public static boolean isOptOut() {
        return api.isOptOut();
    }

    public static void setJsonPayload(JSONObject params) {
        api.setJsonPayload(params);
    }

    public static void unbindView(View view) {
        api.unbindView(view);
    }

    public static void setTagName(String tagName) {
        api.setTagName(tagName);
    }

    public static void setViewJson(View view, JSONObject extra) {
        api.setViewJson(view, extra);
    }

    public static void clearPending() {
        api.clearPending();
    }

    public static void trackActivity(Activity activity) {
        api.trackActivity(activity);
    }

    public static void setTimer(int second, TimerCallback timer) {
        api.setTimer(second, timer);
    }

    public static void trackActivityEvent(Activity activity, JSONObject params) {
        api.trackActivityEvent(activity, params);
    }

    /**
     * The Class token gives the instance the runtime type it needs to return T.
     */
    public static <T> T getValueAs(String key, T defValue, Class<T> clz) {
        return api.getValueAs(key, defValue, clz);
    }

    /**
     * Unlike init and initWithActivity, this is not synchronized and neither checks nor sets
     * initialized, so it reaches the instance whatever the flag holds.
     */
    public static void initWithParams(Context context, Map<String, String> params, boolean isTop, HeaderParams headerParams) {
        api.initWithParams(context, params, isTop, headerParams);
    }

    public static void setObjectTag(Object tag) {
        api.setObjectTag(tag);
    }

    public static JsonCallback getEventSink() {
        return api.getEventSink();
    }

    public static void setEventSink(JsonCallback sink) {
        api.setEventSink(sink);
    }

    public static void setObjectJson(Object obj, JSONObject params) {
        api.setObjectJson(obj, params);
    }

    @Nullable
    public static JSONObject getConfigJson() {
        return api.getConfigJson();
    }

    /**
     * Leaves initialized as it is, so a later init through the facade still meets the guard.
     */
    public static void clearAll() {
        api.clearAll();
    }

    @FieldFilter
    public static AppConfig getConfig() {
        return api.getConfig();
    }

    @FieldFilter
    public static String getAbTestVersions() {
        return api.getAbTestVersions();
    }

    public static void setConfigCallback(JSONObject url, ConfigCallback callback) {
        api.setConfigCallback(url, callback);
    }

    @FieldFilter
    public static String getSessionId() {
        return api.getSessionId();
    }

    @FieldFilter
    public static String getAppKey() {
        return api.getAppKey();
    }

    @FieldFilter
    public static String getClientId() {
        return api.getClientId();
    }

    /**
     * Forwards the view unchanged; any null handling belongs to the instance.
     */
    public static JSONObject getViewJson(View view) {
        return api.getViewJson(view);
    }

    @FieldFilter
    public static String getUserUniqueId() {
        return api.getUserUniqueId();
    }

    @FieldFilter
    public static String getDid() {
        return api.getDid();
    }

    @FieldFilter
    public static String getInstallId() {
        return api.getInstallId();
    }

    @FieldFilter
    public static String getVersionName() {
        return api.getVersionName();
    }

    /**
     * Marked nullable here although the interface method carries no such annotation.
     */
    @Nullable
    public static String getSessionKey() {
        return api.getSessionKey();
    }

    @FieldFilter
    public static String getUuid() {
        return api.getUuid();
    }

    @FieldFilter
    public static JSONObject getDeviceInfo() {
        return api.getDeviceInfo();
    }

    @FieldFilter
    public static String getSdkVersion() {
        return api.getSdkVersion();
    }

    /**
     * Nullable, so callers must handle a config that has not been set.
     */
    @Nullable
    public static InitConfig getInitConfig() {
        return api.getInitConfig();
    }

    /**
     * The counterpart call is unbindView, which also forwards the view unchanged.
     */
    public static void bindView(View view) {
        api.bindView(view);
    }

    @FieldFilter
    public static String getUserId() {
        return api.getUserId();
    }
}
