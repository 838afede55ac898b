package com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model

/**
 * One option of a dynamic field: [id] picks it, [name] is shown, and [value] is the option's wire
 * value when JIRA gave one.
 */
data class JiraFieldValue(val id: String, val name: String, val value: String?)
