/*
 * Builds the "fields" JSON object for a Jira create-issue request from bug details and per-field
 * values. buildFieldsObject first writes the fixed fields: project, summary, description,
 * issuetype, priority and an optional assignee. It then walks the dynamic values. Each value takes
 * its metadata from the caller's map or from inferMeta, and putDynamicField picks its JSON shape
 * from that metadata.
 */
package com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.api

import jira2.BugInfo
import jira2.JiraConfig as JIRAConfig
import jira2.JiraDynamicField
import jira2.FieldType as JiraDynamicFieldType
import jira2.JiraFieldValue
import org.json.JSONArray
import org.json.JSONObject

/**
 * 封装 Jira 创建 issue payload 的构造逻辑。
 */
object JiraIssuePayloadBuilder {

    private fun inferMeta(key: String, value: JiraFieldValue): JiraDynamicField {
        // Only fixVersions becomes ARRAY; every other key, custom or not, gets SELECT and is sent
        // as an {"id": ...} object.
        val type = when {
            key == "fixVersions" -> JiraDynamicFieldType.ARRAY
            key == "customfield_10020" || key.contains("customfield") -> JiraDynamicFieldType.SELECT
            else -> JiraDynamicFieldType.SELECT
        }
        return JiraDynamicField(key, key, false, type, emptyList())
    }

    private fun putDynamicField(fields: JSONObject, key: String, value: JiraFieldValue, meta: JiraDynamicField) {
        when {
            // Checked before the field type, so a sprint field of any type is sent as a bare
            // integer. For example, id "42" gives 42, while a non-numeric id leaves the field out.
            key == "customfield_10020" || meta.name.lowercase().contains("sprint") || meta.name.contains("冲刺") -> {
                value.id.toIntOrNull()?.let { fields.put(key, it) }
            }
            else -> when (meta.fieldType) {
                JiraDynamicFieldType.SELECT -> {
                    val obj = JSONObject().put("id", value.id)
                    // A null or blank value is omitted, giving just {"id": ...}.
                    value.value?.takeIf { it.isNotBlank() }?.let { obj.put("value", it) }
                    fields.put(key, obj)
                }
                JiraDynamicFieldType.MULTI_SELECT, JiraDynamicFieldType.ARRAY -> {
                    // Only the single chosen id is sent, wrapped in a one-element array.
                    val arr = JSONArray().put(JSONObject().put("id", value.id))
                    fields.put(key, arr)
                }
                JiraDynamicFieldType.TEXT -> fields.put(key, value.name)
                // A non-numeric id drops the field; "3.5" is sent as 3.5.
                JiraDynamicFieldType.NUMBER -> value.id.toDoubleOrNull()?.let { fields.put(key, it) }
            }
        }
    }

    fun buildFieldsObject(
        config: JIRAConfig,
        bugInfo: BugInfo,
        dynamicFieldMeta: Map<String, JiraDynamicField>,
        defaultIssueTypeId: String?
    ): JSONObject {
        val descriptionText = bugInfo.buildReportText()

        val fields = JSONObject().apply {
            put("project", JSONObject().put("key", config.projectKey))
            put("summary", bugInfo.title)
            put("description", JSONObject().apply {
                put("type", "doc")
                put("version", 1)
                put("content", JSONArray().apply {
                    put(JSONObject().apply {
                        put("type", "paragraph")
                        put("content", JSONArray().apply {
                            put(JSONObject().apply {
                                put("type", "text")
                                // The whole report text goes into one text node of a single
                                // paragraph.
                                put("text", descriptionText)
                            })
                        })
                    })
                })
            })

            // issuetype
            val issueTypeId = (
                bugInfo.dynamicFieldValues["issuetype"]?.id
                    ?: defaultIssueTypeId
                    ?: bugInfo.issueType?.id
                    ?: error("未指定事务类型(issuetype)")
                )
            // The issue type comes from the dynamic value first, then from defaultIssueTypeId,
            // then from bugInfo.issueType. If all three are null, error() throws
            // IllegalStateException and no payload is returned.
            put("issuetype", JSONObject().put("id", issueTypeId))

            put("priority", JSONObject().put("id", bugInfo.priority.id))
            val acc = bugInfo.assigneeAccountId
            if (!acc.isNullOrBlank()) put("assignee", JSONObject().put("accountId", acc))

            // 其它动态字段
            bugInfo.dynamicFieldValues.forEach { (fieldKey, fieldValue) ->
                if (fieldKey == "issuetype") return@forEach // 已处理
                val meta = dynamicFieldMeta[fieldKey] ?: inferMeta(fieldKey, fieldValue)
                // Runs after the fixed fields, so a dynamic key such as "priority" replaces the
                // value put above.
                putDynamicField(this, fieldKey, fieldValue, meta)
            }
        }
        return fields
    }
}
