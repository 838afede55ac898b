package com.cyvaza.pixcheese;

import android.app.Application;

import app.logging.AppEnvironment;
import app.startup.StartupConfig;
import qiyu.im.bridge.QiyuSdk;

/**
 * The app's process start: logging first, then the startup decision that MainActivity reads, with
 * its attempt recorded, then the chat's tracking of the current Activity.
 */
public class CheeseApplication extends Application {
    public static CheeseApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppEnvironment.initLogging();
        StartupConfig.resolveDecision(this);
        StartupConfig.beginCurrentAttempt(this);
        QiyuSdk.Companion.initSupport(this);
    }
}
