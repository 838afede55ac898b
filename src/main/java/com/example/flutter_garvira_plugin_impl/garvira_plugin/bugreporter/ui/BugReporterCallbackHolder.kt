/*
 * Holds an optional callback that receives a bug report result; readers must handle a null
 * callback.
 */
package com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.ui

import jira2.IssueResult as BugReportResult

import kotlin.Unit

interface BugReporterCallbackHolder {
    val callback: ((BugReportResult) -> Unit)?

    fun setCallback(callback: (BugReportResult) -> Unit)
}
