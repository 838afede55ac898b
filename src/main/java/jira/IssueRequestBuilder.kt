package jira

import jira2.BugInfo
import jira2.FieldType
import jira2.JiraConfig
import jira2.JiraDynamicField
import jira2.JiraFieldValue
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the "fields" object of a create-issue request from a [BugInfo], the createmeta metadata
 * of its dynamic fields and an optional summary that replaces the bug's title.
 */
object IssueRequestBuilder {

    fun build(
        config: JiraConfig,
        bugInfo: BugInfo,
        jiraFieldMeta: Map<String, JiraDynamicField>,
        summary: String?
    ): JSONObject {
        val fields = JSONObject()
        fields.put("project", JSONObject().put("key", config.projectKeyValue))
        fields.put("summary", summary ?: bugInfo.title)
        // Atlassian Document Format: the whole report text is one text node in one paragraph.
        val text = JSONObject().put("type", "text").put("text", bugInfo.buildReportText())
        val paragraph = JSONObject().put("type", "paragraph").put("content", JSONArray().put(text))
        fields.put(
            "description",
            JSONObject().put("type", "doc").put("version", 1).put("content", JSONArray().put(paragraph))
        )

        // The issue type comes from the "issuetype" dynamic value, else from the bug's own type;
        // with neither, no request can be built.
        val issueTypeId = bugInfo.dynamicFieldValues["issuetype"]?.id
            ?: bugInfo.issueType?.id
            ?: error("未指定事务类型(issuetype)")
        fields.put("issuetype", JSONObject().put("id", issueTypeId))
        fields.put("priority", JSONObject().put("id", bugInfo.priority.id))
        val assignee = bugInfo.assigneeAccountId
        if (!assignee.isNullOrBlank()) fields.put("assignee", JSONObject().put("accountId", assignee))

        for ((key, value) in bugInfo.dynamicFieldValues) {
            if (key == "issuetype") continue
            // A field without metadata is taken as an array of ids for fixVersions and as a single
            // option otherwise.
            val meta = jiraFieldMeta[key]
                ?: JiraDynamicField(key, key, false, if (key == "fixVersions") FieldType.ARRAY else FieldType.SELECT, emptyList())
            putField(fields, key, value, meta)
        }
        return fields
    }

    private fun putField(fields: JSONObject, key: String, value: JiraFieldValue, meta: JiraDynamicField) {
        val name = meta.name ?: key
        // A sprint takes its bare integer id; a non-numeric id leaves the field out.
        if (key == "customfield_10020" || name.lowercase().contains("sprint") || name.contains("冲刺")) {
            value.id.toIntOrNull()?.let { fields.put(key, it) }
            return
        }
        when (meta.fieldType) {
            FieldType.SELECT -> {
                val option = JSONObject().put("id", value.id)
                value.value?.takeIf { it.isNotBlank() }?.let { option.put("value", it) }
                fields.put(key, option)
            }
            FieldType.MULTI_SELECT, FieldType.ARRAY -> fields.put(key, JSONArray().put(JSONObject().put("id", value.id)))
            FieldType.TEXT -> fields.put(key, value.name)
            FieldType.NUMBER -> value.id.toDoubleOrNull()?.let { fields.put(key, it) }
            null -> {}
        }
    }
}
