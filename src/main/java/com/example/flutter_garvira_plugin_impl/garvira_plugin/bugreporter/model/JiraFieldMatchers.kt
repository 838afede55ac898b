package com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model

import java.util.Locale

/**
 * Recognises the special dynamic fields by key or by name, ignoring case.
 */
object JiraFieldMatchers {

    private const val SPRINT_FIELD_KEY = "customfield_10020"
    private const val RISK_FIELD_KEY = "customfield_12448"
    private val riskKeywords = listOf("风险等级", "风险", "risk", "severity")

    fun isSprintField(field: JiraDynamicField): Boolean {
        val name = field.name.lowercase(Locale.ROOT)
        return field.key.equals(SPRINT_FIELD_KEY, ignoreCase = true) ||
            name.contains("sprint") || name.contains("冲刺")
    }

    fun isFixVersionField(field: JiraDynamicField): Boolean {
        val name = field.name.lowercase(Locale.ROOT)
        return field.key.equals("fixVersions", ignoreCase = true) ||
            name.contains("fixversion") || name.contains("修复版本")
    }

    fun isRiskLevelField(field: JiraDynamicField): Boolean {
        return field.key.equals(RISK_FIELD_KEY, ignoreCase = true) ||
            isRiskLevelFieldName(field.name) || isRiskLevelFieldName(field.key)
    }

    /** A field is a bug-type field when its name mentions the bug type (not the issue type). */
    fun isBugTypeField(field: JiraDynamicField): Boolean {
        if (field.key.equals("issuetype", ignoreCase = true)) return false
        val name = field.name.trim().lowercase(Locale.ROOT)
        return name.contains("bug类型") || name.contains("bug 类型") || name.contains("缺陷类型") ||
            name.contains("bug type")
    }

    /** True when the trimmed, lower-cased name contains a risk keyword. */
    fun isRiskLevelFieldName(rawName: String): Boolean {
        val lower = rawName.trim().lowercase(Locale.ROOT)
        if (lower.isEmpty()) return false
        return riskKeywords.any { lower.contains(it.lowercase(Locale.ROOT)) }
    }
}
