package com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model

/** How a dynamic field's value is written into the create-issue payload. */
enum class JiraDynamicFieldType {
    SELECT,
    MULTI_SELECT,
    ARRAY,
    TEXT,
    NUMBER
}
