package com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model

/** A user JIRA allows as assignee of the project's issues. */
data class JiraAssignableUser(
    val accountId: String,
    val displayName: String,
    val email: String? = null
) {
    /** "Name (email)", or just the name when the email is blank. */
    val displayLabel: String
        get() = if (email.isNullOrBlank()) displayName else "$displayName ($email)"
}
