// Stand-in for the customer-service chat SDK (Qiyu/Unicorn, an outside service no registry serves here):
// the SDK entry point. It works in-process: config and init are kept, the user set by setUserInfo is kept until
// logout, opening the service window starts the chat activity (a session is opened on first use and read
// messages clear the unread count), and unread-count listeners are told of changes. The service side is
// receiveServiceMessage: a help-desk message shows in the chat window when it is in front, else it is unread.
package com.qiyukf.unicorn.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.qiyukf.nimlib.sdk.RequestCallback;
import com.qiyukf.unicorn.ui.activity.ServiceMessageActivity;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Unicorn {
    private static final String TAG = "Unicorn";

    private static Context appContext;
    private static String appKey;
    private static YSFOptions options;
    private static UnicornImageLoader imageLoader;
    private static volatile boolean initialized;
    private static final List<UnreadCountChangeListener> unreadListeners = new CopyOnWriteArrayList<>();
    private static int unreadCount;
    private static YSFUserInfo currentUser;
    private static String sessionId;
    private static final List<String> serviceMessages = new ArrayList<>();
    private static ServiceMessageActivity chatWindow;

    private Unicorn() {
    }

    public static boolean config(Context context, String key, YSFOptions ysfOptions, UnicornImageLoader loader) {
        if (context == null || key == null || key.isEmpty()) {
            Log.e(TAG, "config: context and appKey are required");
            return false;
        }
        appContext = context.getApplicationContext();
        appKey = key;
        options = ysfOptions != null ? ysfOptions : new YSFOptions();
        imageLoader = loader;
        return true;
    }

    public static void initSdk() {
        if (appKey == null) {
            Log.e(TAG, "initSdk: config was not called");
            return;
        }
        initialized = true;
    }

    public static boolean isInit() {
        return initialized;
    }

    public static void addUnreadCountChangeListener(UnreadCountChangeListener listener, boolean add) {
        if (listener == null) {
            return;
        }
        if (add) {
            if (!unreadListeners.contains(listener)) {
                unreadListeners.add(listener);
            }
        } else {
            unreadListeners.remove(listener);
        }
    }

    public static int getUnreadCount() {
        return unreadCount;
    }

    public static void openServiceActivity(Context context, String title, ConsultSource source) {
        if (!initialized || context == null) {
            Log.e(TAG, "openServiceActivity: SDK not initialized");
            return;
        }
        if (sessionId == null) {
            sessionId = UUID.randomUUID().toString();
        }
        Intent intent = new Intent(context, ServiceMessageActivity.class);
        intent.putExtra(ServiceMessageActivity.EXTRA_TITLE, title);
        intent.putExtra(ServiceMessageActivity.EXTRA_SOURCE, source);
        intent.putExtra(ServiceMessageActivity.EXTRA_SESSION_ID, sessionId);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        // Messages shown in the window count as read.
        setUnreadCount(0);
    }

    public static boolean setUserInfo(YSFUserInfo userInfo, RequestCallback<Void> callback) {
        if (userInfo == null) {
            return false;
        }
        // The profile data is a JSON array of {key, value, ...} items; anything else is refused.
        if (userInfo.data != null && !userInfo.data.isEmpty()) {
            try {
                new JSONArray(userInfo.data);
            } catch (JSONException e) {
                return false;
            }
        }
        if (!initialized) {
            if (callback != null) {
                callback.onFailed(-1);
            }
            return true;
        }
        if (currentUser != null && currentUser.userId != null && !currentUser.userId.equals(userInfo.userId)) {
            // Another user: the session of the previous one is not continued.
            sessionId = null;
            serviceMessages.clear();
        }
        currentUser = userInfo;
        if (callback != null) {
            callback.onSuccess(null);
        }
        return true;
    }

    public static void logout() {
        currentUser = null;
        sessionId = null;
        serviceMessages.clear();
        setUnreadCount(0);
    }

    public static void clearCache() {
        if (appContext == null) {
            return;
        }
        deleteRecursively(new File(appContext.getCacheDir(), "unicorn"));
    }

    public static String currentSessionIdForMessages() {
        return sessionId;
    }

    /**
     * The service side: a message from the help desk. The chat window shows it when it is in front;
     * otherwise it raises the unread count and the listeners are told.
     */
    public static void receiveServiceMessage(String text) {
        if (!initialized) {
            Log.e(TAG, "receiveServiceMessage: SDK not initialized");
            return;
        }
        serviceMessages.add(text);
        if (chatWindow != null) {
            chatWindow.showMessages();
        } else {
            setUnreadCount(unreadCount + 1);
        }
    }

    /** The help desk's messages, oldest first. */
    public static List<String> serviceMessages() {
        return serviceMessages;
    }

    /** Set by the chat window as it comes to the front, null as it leaves: while in front, all is read. */
    public static void setChatWindow(ServiceMessageActivity window) {
        chatWindow = window;
        if (window != null) {
            setUnreadCount(0);
        }
    }


    private static void setUnreadCount(int count) {
        if (unreadCount == count) {
            return;
        }
        unreadCount = count;
        for (UnreadCountChangeListener listener : unreadListeners) {
            listener.onUnreadCountChange(count);
        }
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
