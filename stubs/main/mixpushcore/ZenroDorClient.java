// Stand-in for the ZenroDor push SDK (an outside push service, served by no registry). It does the
// SDK's in-process part only: it keeps the app's receivers, delivers messages handed to it (by
// ZenroDorMessageReceiver, the vendor side) and keeps tapped ones, and registers with the chosen
// platform by making this device's registration id locally (kept in SharedPreferences). No network.
package mixpushcore;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrodor.core.ZenroDorMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ZenroDorClient {
    private static final String TAG = "ZenroDorClient";
    private static final String PREFS = "zenrodor_push";
    private static final ZenroDorClient INSTANCE = new ZenroDorClient();

    /** When true, the client's info lines reach the loggers; failures always do. */
    public static boolean debug;

    private final List<ZenroDorReceiver> receivers = new CopyOnWriteArrayList<>();
    private volatile ZenroDorReceiver receiver;
    private volatile Context context;
    private volatile String platformName;

    private ZenroDorClient() {
    }

    public static ZenroDorClient getInstance() {
        return INSTANCE;
    }

    /** Adds a receiver for every later event; adding one twice has no effect. */
    public void addReceiver(ZenroDorReceiver r) {
        if (r != null && !receivers.contains(r)) {
            receivers.add(r);
        }
    }

    /** Sets the main receiver, which also gets every event (once, if it was added as well). */
    public void setReceiver(ZenroDorReceiver r) {
        receiver = r;
    }

    /** Starts push on the given platform; register later reports a registration on it. */
    public void initPush(Context ctx, String defaultPlatform) {
        context = ctx.getApplicationContext();
        platformName = defaultPlatform;
        info("initPush platform=" + defaultPlatform);
    }

    /**
     * Registers this device: the id is made once per platform and kept, so later calls report the
     * same one. Receivers get onRegisterSucceed, then the callback gets the result.
     */
    public void register(Context ctx, ZenroDorRegisterCallback callback, boolean passThrough) {
        String name = platformName;
        if (context == null || name == null) {
            error("register before initPush", null);
            callback.onResult(null);
            return;
        }
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String key = "regId_" + name + (passThrough ? "_passThrough" : "");
        String regId = prefs.getString(key, null);
        if (regId == null) {
            regId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, regId).apply();
        }
        ZenroDorRegisterResult result = new ZenroDorRegisterResult(name, regId);
        info("registered platform=" + name + " regId=" + regId);
        for (ZenroDorReceiver r : targets()) {
            r.onRegisterSucceed(context, result);
        }
        callback.onResult(result);
    }

    /** Delivers a message that reached the device. */
    public void notifyMessageArrived(ZenroDorMessage message) {
        info("arrived " + message);
        for (ZenroDorReceiver r : targets()) {
            r.onNotificationArrived(context, message);
        }
    }

    /** Delivers a tapped notification; the message is kept for ZenroDorClickStore. */
    public void notifyMessageClicked(ZenroDorMessage message) {
        info("clicked " + message);
        ZenroDorClickStore.add(message);
        for (ZenroDorReceiver r : targets()) {
            r.onNotificationClicked(context, message);
        }
    }

    /** Delivers a tap that carries no message. */
    public void notifyOpenApp() {
        for (ZenroDorReceiver r : targets()) {
            r.openApp(context);
        }
    }

    private List<ZenroDorReceiver> targets() {
        List<ZenroDorReceiver> all = new ArrayList<>();
        ZenroDorReceiver main = receiver;
        if (main != null) {
            all.add(main);
        }
        for (ZenroDorReceiver r : receivers) {
            if (!all.contains(r)) {
                all.add(r);
            }
        }
        return all;
    }

    private void info(String content) {
        if (!debug) {
            return;
        }
        for (ZenroDorReceiver r : targets()) {
            if (r instanceof ZenroDorLogger) {
                ((ZenroDorLogger) r).log(TAG, content);
            }
        }
    }

    private void error(String content, Throwable throwable) {
        for (ZenroDorReceiver r : targets()) {
            if (r instanceof ZenroDorLogger) {
                ((ZenroDorLogger) r).log(TAG, content, throwable);
            }
        }
    }
}
