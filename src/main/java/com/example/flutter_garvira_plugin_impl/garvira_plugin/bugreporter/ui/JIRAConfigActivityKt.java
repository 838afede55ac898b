package com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.ui;

import kotlin.Metadata;

import org.jetbrains.annotations.NotNull;

/* compiled from: JIRAConfigActivity.kt */
@Metadata(d1 = "\0\n\n\0\n\u0002\u0010\u000e\n\u0002\b\u0004\"\u000e\u0010\0\u001a\u00020\u0001X\u0082T\u00a2\u0006\u0002\n\0\"\u000e\u0010\u0002\u001a\u00020\u0001X\u0082T\u00a2\u0006\u0002\n\0\"\u000e\u0010\u0003\u001a\u00020\u0001X\u0082T\u00a2\u0006\u0002\n\0\"\u000e\u0010\u0004\u001a\u00020\u0001X\u0082T\u00a2\u0006\u0002\n\0\u00a8\u0006\u0005", d2 = {"PREFS_FILE", "", "KEY_SELECTED_PROJECT", "KEY_SELECTED_EMPLOYEE", "LEGACY_PREFS_FILE", "flutter_garvira_plugin_impl_release"}, k = 2, mv = {2, 0, 0}, xi = 48)
public final class JIRAConfigActivityKt {
    @NotNull
    static final String KEY_SELECTED_EMPLOYEE = "com.bugreporter.selectedJiraEmployee";
    @NotNull
    static final String KEY_SELECTED_PROJECT = "com.bugreporter.selectedProjectKey";
    @NotNull
    static final String LEGACY_PREFS_FILE = "jira_config_ui";
    @NotNull
    static final String PREFS_FILE = "com.bugreporter";
}
