package com.cyvaza.pixcheese.core_business.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import keepalive.KeepAliveHelper;

/**
 * Registered by KeepAliveService for ACTION_SCREEN_OFF. With the screen off the app is not seen, so
 * the keep-alive work resumes as it does when the app goes to the background.
 */
public class ScreenLockReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            Log.d("ScreenLockReceiver", "screen off");
            KeepAliveHelper.getInstance().onStop();
        }
    }
}
