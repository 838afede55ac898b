package com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model

/** Outcome of a submission, handed to the app's BugReporterCallbackHolder. */
sealed class BugReportResult {
    data class Success(val issueKey: String, val issueUrl: String) : BugReportResult()
    data class Error(val message: String) : BugReportResult()
}
