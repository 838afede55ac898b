/*
 * Contract for one analytics instance. It covers start-up through three init variants and event
 * tracking from strings, JSON, Bundles, views, activities, dialogs, pages and gestures. It also
 * covers listener registration in add/remove and register/unregister pairs, identity and session
 * getters, and configuration setters. In the shown code AppLogFacade holds one implementation, an
 * AppLogImpl, and forwards its static methods to it, while AppLogFactory looks instances up by
 * name in AppLogRegistry. Several getters are declared nullable, so callers must handle a missing
 * region, profile, config, provider or runtime state.
 */
package app.analytics;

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

import jg.Encryptor;
import lg.EventSchema;
import lg.EventSender;
import ng.NetworkClient;
import sg.AppConfig;
import t.Experimental;
import t.FieldFilter;
import t.Internal;
import t.Nullable;
import tg.ConfigCallback;
import vg.Engine;
import vg.EventFilter;
import vg.EventObserver;
import vg.RuntimeState;

public interface AppLogApi {

    /**
     * One of three start-up entry points beside init and initWithActivity; it takes raw string
     * parameters and a HeaderParams instead of an InitConfig, and AppLogFacade forwards it without
     * its init guard.
     */
    void initWithParams(Context context, Map<String, String> params, boolean isTop, HeaderParams headerParams);

    void setPageName(@FieldFilter String pageName);

    void trackBundleEvent(@FieldFilter String event, @Nullable Bundle params);

    /**
     * AppLogFacade has no static wrapper for this, so it is reached through
     * AppLogFacade.getInstance or another AppLogApi reference.
     */
    void stop();

    void setDefaultParams(HashMap<String, Object> params);

    void setLoginState(boolean login, String userId);

    void setPendingEvent(JSONObject pending);

    void removeParam(String key);

    /**
     * Experimental, and the listener may be null by contract.
     */
    @Experimental
    void setAbListener(@Nullable ResultCallback listener);

    void setEventSink(JsonCallback sink);

    void setAppKey(String appKey);

    void sendPending(JSONObject query);

    /**
     * No static wrapper exists in AppLogFacade, unlike setEventSender.
     */
    EventSender getEventSender();

    void stopSession(@FieldFilter Context context);

    @FieldFilter
    AppConfig getConfig();

    void sendRaw(JSONObject event);

    void setCustomParams(Map<String, String> customParams);

    @Internal
    void onResume();

    void setChannel(@FieldFilter String channel);

    @Nullable
    ParamsProvider getParamsProvider();

    void unbindView(View view);

    void setJsonPayload(JSONObject payload);

    void setDebug(boolean debug);

    void setTag(Object key, String tag);

    void tagView(@FieldFilter View view, @FieldFilter String tag);

    String getHeaderValue(Context context, String key, boolean needToken, HeaderParams params);

    @FieldFilter
    String getAbTestVersions();

    void setIgnoredKeys(String[] filters);

    void setUserProfile(UserProfile profile);

    /**
     * Deprecated, and separate from AppLogFacade's own initialized flag.
     */
    @Deprecated
    boolean isInitialized();

    void addLogCallback(LogCallback callback);

    boolean isClassIgnored(Class<?> clazz);

    /**
     * The first argument is a JSONObject even though it is named url.
     */
    void setConfigCallback(JSONObject url, ConfigCallback callback);

    @Nullable
    UserProfile getUserProfile();

    void setTagName(String tagName);

    void setHeaderProvider(HeaderProvider headerProvider);

    void clearPending();

    void setPrivacy(@FieldFilter String privacy);

    void trackViewAction(View view, String eventName);

    boolean isViewTracked(View view);

    void setProcessName(@FieldFilter String processName);

    void removeLogCallback(LogCallback callback);

    void setBlockedKeys(List<String> blockedKeys, boolean isBlocked);

    void setExtraJson(JSONObject params);

    @Nullable
    String getRegion();

    boolean isRealtime();

    void startSession(@FieldFilter Context context);

    void setEnableSync(boolean hasToken);

    EventSchema getEventSchema(@FieldFilter String event);

    void setRetryCount(int retryCount);

    void trackViewEvent(View view, JSONObject params);

    void addTrackCallback(TrackCallback callback);

    @FieldFilter
    String getInstallId();

    String getLogId();

    @FieldFilter
    JSONObject getDeviceInfo();

    @FieldFilter
    String getSdkVersion();

    /**
     * Returns the deprecated JsonCallback type, as setEventSink accepts it.
     */
    JsonCallback getEventSink();

    void setObjectJson(Object object, JSONObject extra);

    @Nullable
    JSONObject getConfigJson();

    @FieldFilter
    String getUuid();

    /**
     * The interval is an int count of seconds.
     */
    void setTimer(int second, TimerCallback timer);

    @Nullable
    EventFilter getNetworkHandler();

    /**
     * Both the key and the id are declared nullable.
     */
    void setAccountId(@Nullable String accountIdKey, @Nullable String accountId);

    void setViewLabel(@FieldFilter View view, @FieldFilter String label);

    void trackJson(@FieldFilter String event, @Nullable JSONObject params);

    @FieldFilter
    String getUserUniqueId();

    void removeTrackCallback(TrackCallback callback);

    /**
     * Takes the same TrackCallback and ActionCallback pair that setTrackListeners receives.
     */
    void removeListeners(TrackCallback trackCallback, ActionCallback actionCallback);

    void registerEventCallback(EventCallback callback);

    void initWithActivity(@FieldFilter Context context, @FieldFilter InitConfig config, Activity activity);

    void trackPage(@FieldFilter String refer);

    boolean isAnonymous();

    void setAccount(Account account);

    /**
     * AppLogFacade has no static wrapper for this getter.
     */
    Engine getEngine();

    void setUserProperty(@FieldFilter String key, @FieldFilter String value);

    void setAutoTrack(boolean autoTrackEnabled);

    /**
     * Marked internal; AppLogFacade exposes it under the name flushEvents.
     */
    @Internal
    void flush();

    void unregisterEventCallback(EventCallback callback);

    void setEventFilter(@FieldFilter EventFilter filter);

    void bindView(View view);

    Context getContext();

    @FieldFilter
    String getSessionId();

    void setMarker(@Nullable String marker);

    @FieldFilter
    String getDid();

    void setEncryptor(Encryptor encryptor);

    @FieldFilter
    String getClientId();

    void setObjectTag(Object tag);

    void setApplicationContext(@FieldFilter Context context);

    void setUserId(String userId);

    void excludeClasses(Class<?>... classes);

    void init(@FieldFilter Context context, @FieldFilter InitConfig config);

    void clearAll();

    void setEventJson(JSONObject params);

    @FieldFilter
    String getAppKey();

    void setBuildId(@FieldFilter String buildId);

    boolean isFirstLaunch();

    @FieldFilter
    String getUserId();

    /**
     * Takes a boxed Long, so null is a legal argument at the type level.
     */
    void setSessionTimeout(Long timeoutMillis);

    /**
     * The delay is an int in milliseconds, as in trackEventDelayed.
     */
    void trackBundleWithDelay(@FieldFilter String event, @Nullable Bundle params, int delayMillis);

    NetworkClient getNetworkClient();

    void setRemoteConfig(String key, JSONObject config);

    /**
     * The result is declared nullable even though a default value is supplied.
     */
    @Nullable
    <T> T getValue(String key, T defValue);

    JSONObject getViewJson(View view);

    void trackGesture(float x, float y, String action);

    int getRetryCount();

    void clearCache();

    void setUserListener(@Nullable ResultCallback listener);

    void ignoreClasses(Class<?>... classes);

    void setDurationLimit(long limitMillis);

    Map<String, String> getCustomParams();

    <T> T getValueAs(String key, T defValue, Class<T> clz);

    void setEventSender(EventSender sender);

    @Nullable
    RuntimeState getRuntimeState();

    void setEventPrefix(String eventPrefix);

    void setExtra(String extra, Object value);

    @Deprecated
    void setSandbox(boolean isSandbox);

    boolean isStarted();

    boolean isReady();

    /**
     * AppLogFacade exposes this as startTracking.
     */
    void start();

    void requestPermission(@FieldFilter Activity activity, int requestCode);

    void trackActivityEvent(Activity activity, JSONObject params);

    boolean isOptOut();

    Encryptor getEncryptor();

    boolean isEncryptionEnabled();

    @Deprecated
    String getLegacyId();

    boolean isDebug();

    void trackActivity(Activity activity);

    void setViewJson(View view, JSONObject extra);

    void addEventObserver(EventObserver observer);

    void trackEventDelayed(@FieldFilter String event, @Nullable JSONObject params, int delayMillis);

    void setParamsProvider(ParamsProvider provider);

    @Nullable
    InitConfig getInitConfig();

    /**
     * Takes a map of string IDs and reports back through an IDBindCallback.
     */
    void bindIdentity(Map<String, String> mapIDs, IDBindCallback callback);

    void trackDialog(Dialog dialog, String property);

    /**
     * Declares reflection-related checked exceptions plus JSONException, so every caller must
     * catch or propagate them.
     */
    void handleDeepLink(Uri uri) throws IllegalAccessException, InstantiationException, NoSuchMethodException,
            InvocationTargetException, JSONException;

    /**
     * Carries no nullable annotation here, though AppLogFacade's wrapper marks its result
     * nullable.
     */
    String getSessionKey();

    void sendJsonWithCallback(JSONObject query, ConfigCallback callback);

    void trackEventWithParams(@FieldFilter String event, @Nullable JSONObject params);

    void setTrackListeners(TrackCallback trackCallback, ActionCallback actionCallback);

    @FieldFilter
    String getVersionName();
}
