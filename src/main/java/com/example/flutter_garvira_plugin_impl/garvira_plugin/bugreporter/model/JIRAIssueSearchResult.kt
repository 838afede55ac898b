package com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model

/**
 * An issue offered for linking. The status, fix version and sprint are known only when the search
 * asked for those fields.
 */
data class JIRAIssueSearchResult(
    val key: String,
    val summary: String,
    val statusName: String? = null,
    val fixVersionId: String? = null,
    val fixVersionName: String? = null,
    val sprintId: String? = null,
    val sprintName: String? = null
)
