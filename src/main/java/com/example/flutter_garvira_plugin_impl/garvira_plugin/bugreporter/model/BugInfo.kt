package com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model

import android.graphics.Bitmap

/**
 * One bug report as the reporter submits it. The attachment list and field map are stored as
 * passed.
 */
data class BugInfo(
    val title: String,
    val description: String,
    val deviceInfo: String,
    val logs: String,
    val screenshot: Bitmap? = null,
    val priority: JIRAPriority,
    val issueType: JIRAIssueType? = null,
    val linkedIssueKey: String? = null,
    val attachments: List<Attachment> = emptyList(),
    val dynamicFieldValues: Map<String, JiraFieldValue> = emptyMap(),
    val assigneeAccountId: String? = null
) {
    /**
     * The issue text: the trimmed description, then a note that the logs are attached, then the
     * reporter tag. The logs themselves are never inlined.
     */
    val fullDescription: String
        get() = buildString {
            append(description.trim())
            append("\n\n")
            append("技术日志：\n")
            append("见附件日志文件\n")
            append("\n[Bug Reporter]\n")
        }
}
