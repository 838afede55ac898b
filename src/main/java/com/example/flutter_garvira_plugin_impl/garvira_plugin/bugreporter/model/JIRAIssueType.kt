package com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model

/** An issue type from createmeta; the name may be missing. */
data class JIRAIssueType(val id: String, val name: String?)
