package com.cyvaza.pixcheese;

import android.app.Application;

import app.logging.AppEnvironment;
import app.startup.StartupConfig;

/**
 * The app's process start: logging first, then the startup decision that MainActivity reads, with
 * its attempt recorded.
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
    }
}
