package com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.ui

import com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model.BugReportResult

import o10.h2_2

interface BugReporterCallbackHolder {
    /**
     * This is nullable, so readers must handle the case where no callback is set.
     */
    val callback: ((BugReportResult) -> h2_2)?

    fun setCallback(callback: (BugReportResult) -> h2_2)
}
