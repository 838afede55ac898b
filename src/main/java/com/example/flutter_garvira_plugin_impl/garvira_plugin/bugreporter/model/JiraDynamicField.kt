package com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model

/** A field of the bug issue type's createmeta, with the options the reporter offers. */
data class JiraDynamicField(
    val key: String,
    val name: String,
    val required: Boolean,
    val fieldType: JiraDynamicFieldType,
    val allowedValues: List<JiraFieldValue>
)
