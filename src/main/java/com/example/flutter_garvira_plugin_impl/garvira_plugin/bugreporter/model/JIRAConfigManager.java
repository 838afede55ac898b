/*
 * Holds one process-wide store for the JIRA connection settings, backed by a single private
 * SharedPreferences file. loadConfig rebuilds a JiraConfig from the four keys and hands it out
 * only when JiraConfig itself reports it configured. isConfigured is that same test, and
 * saveConfig trims the values before writing them.
 */
package com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import jira2.JiraConfig;

/**
 * Keeps the reporter's JIRA settings (base URL, project key, account email and API token) in the
 * app's private preferences. One instance per process.
 */
public final class JIRAConfigManager {
    private static final String PREFS_FILE = "com.bugreporter";
    private static final String KEY_BASE_URL = "com.bugreporter.jiraBaseURL";
    private static final String KEY_PROJECT_KEY = "com.bugreporter.jiraProjectKey";
    private static final String KEY_EMAIL = "com.bugreporter.jiraEmail";
    private static final String KEY_API_TOKEN = "com.bugreporter.jiraApiToken";

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile JIRAConfigManager instance;

    private final SharedPreferences prefs;

    private JIRAConfigManager(Context context) {
        // The application context keeps the singleton from holding on to an activity.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Only the first call's context is used; later calls get the existing instance.
     */
    public static JIRAConfigManager getInstance(Context context) {
        if (instance == null) {
            synchronized (JIRAConfigManager.class) {
                if (instance == null) {
                    instance = new JIRAConfigManager(context);
                }
            }
        }
        return instance;
    }

    /** True when all four settings are stored and non-blank. */
    public boolean isConfigured() {
        JiraConfig config = loadConfig();
        return config != null;
    }

    /** The stored settings, or null while any of them is missing. */
    @Nullable
    public JiraConfig loadConfig() {
        // Email and token default to null rather than empty; JiraConfig decides whether either
        // counts as missing.
        JiraConfig config = new JiraConfig(
                prefs.getString(KEY_BASE_URL, ""),
                prefs.getString(KEY_PROJECT_KEY, ""),
                prefs.getString(KEY_EMAIL, null),
                prefs.getString(KEY_API_TOKEN, null));
        return config.isConfigured() ? config : null;
    }

    public void saveConfig(JiraConfig config) {
        // A null email or token is written as null, which the SharedPreferences editor treats as
        // removing the key. apply updates memory at once and writes to disk in the background.
        prefs.edit()
                .putString(KEY_BASE_URL, config.getBaseURL().trim())
                .putString(KEY_PROJECT_KEY, config.getProjectKey().trim())
                .putString(KEY_EMAIL, config.getEmail() == null ? null : config.getEmail().trim())
                .putString(KEY_API_TOKEN, config.getApiToken() == null ? null : config.getApiToken().trim())
                .apply();
    }
}
