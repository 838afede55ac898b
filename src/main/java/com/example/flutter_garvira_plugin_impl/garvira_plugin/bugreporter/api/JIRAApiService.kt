package com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.android.volley.VolleyError
import com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model.Attachment
import com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model.BugInfo
import com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model.JIRAConfig
import com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model.JIRAIssueSearchResult
import com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model.JiraAssignableUser
import com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model.JiraDynamicField
import com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model.JiraFieldValue
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

/**
 * JIRA REST calls of the bug reporter. Volley requests answer on the main thread; the multipart
 * upload and the issue link use HttpURLConnection on a worker thread and post their callbacks to
 * the main thread. Errors reach the callers as display text.
 */
class JIRAApiService(context: Context) {

    /** Answer of POST issue. */
    data class CreatedIssue(val id: String, val key: String, val self: String)

    private val apiClient = JIRAApiClient(context)

    fun cancelAll() {
        apiClient.cancelAll()
    }

    // ─── used by JIRAFieldsCache ────────────────────────────────────────────

    /** GET of any REST endpoint, answering the JSON object. */
    fun getRawJson(
        config: JIRAConfig,
        endpoint: String,
        onSuccess: (JSONObject) -> Unit,
        onFailure: (String) -> Unit
    ) {
        apiClient.get(config, endpoint, onSuccess) { onFailure(describeVolleyError(it)) }
    }

    fun fetchPriorities(
        config: JIRAConfig,
        onSuccess: (JSONArray) -> Unit,
        onFailure: (String) -> Unit
    ) {
        apiClient.getArray(config, "priority", onSuccess) { onFailure(describeVolleyError(it)) }
    }

    fun fetchBoards(
        config: JIRAConfig,
        onSuccess: (JSONObject) -> Unit,
        onFailure: (String) -> Unit
    ) {
        apiClient.getAgile(config, "board", onSuccess) { onFailure(describeVolleyError(it)) }
    }

    /** All sprints of the board, fetched page by page; only the last 10 are kept. */
    fun fetchSprints(
        config: JIRAConfig,
        boardId: Int,
        onSuccess: (JSONObject) -> Unit,
        onFailure: (String) -> Unit
    ) {
        fetchSprintPages(config, boardId, 0, JSONArray(), onFailure, onSuccess)
    }

    // ─── used by BugReporterActivity ────────────────────────────────────────

    fun createIssue(
        config: JIRAConfig,
        bugInfo: BugInfo,
        fieldsMetaByKey: Map<String, JiraDynamicField>,
        issueTypeIdOverride: String?,
        success: (CreatedIssue) -> Unit,
        error: (String) -> Unit
    ) {
        // A payload that cannot be built (no issue type) fails before any request is sent.
        val fields = try {
            JiraIssuePayloadBuilder.buildFieldsObject(config, bugInfo, fieldsMetaByKey, issueTypeIdOverride)
        } catch (e: Exception) {
            error(e.message ?: "参数错误")
            return
        }
        apiClient.post(
            config, "issue", JSONObject().put("fields", fields),
            onSuccess = { json ->
                val key = json.optString("key", "")
                if (key.isBlank()) {
                    error("解析响应失败: 缺少 key")
                } else {
                    success(CreatedIssue(json.optString("id", ""), key, json.optString("self", "")))
                }
            },
            onError = { error(describeVolleyError(it)) }
        )
    }

    fun searchAssignableUsers(
        config: JIRAConfig,
        query: String,
        success: (List<JiraAssignableUser>) -> Unit,
        error: (String) -> Unit
    ) {
        val endpoint = "user/assignable/multiProjectSearch?projectKeys=" + encode(config.projectKey) +
            "&query=" + encode(query)
        apiClient.getArray(
            config, endpoint,
            onSuccess = { usersArray ->
                val users = ArrayList<JiraAssignableUser>()
                for (i in 0 until usersArray.length()) {
                    parseUser(usersArray.optJSONObject(i))?.let { users.add(it) }
                }
                success(users)
            },
            onError = { error(describeVolleyError(it)) }
        )
    }

    /** Keys and summaries of the issue picker's suggestions for a key or keyword. */
    fun searchIssuePicker(
        config: JIRAConfig,
        keyword: String,
        success: (List<JIRAIssueSearchResult>) -> Unit,
        error: (String) -> Unit
    ) {
        val endpoint = "issue/picker?query=" + encode(keyword) +
            "&currentProjectId=&showSubTaskParent=true&showSubTasks=false"
        apiClient.get(
            config, endpoint,
            onSuccess = { json ->
                val results = ArrayList<JIRAIssueSearchResult>()
                val sections = json.optJSONArray("sections") ?: JSONArray()
                for (i in 0 until sections.length()) {
                    val issues = sections.optJSONObject(i)?.optJSONArray("issues") ?: continue
                    for (j in 0 until issues.length()) {
                        val issue = issues.optJSONObject(j) ?: continue
                        val key = issue.optString("key", "")
                        // The same issue can appear in several sections (history, current search).
                        if (key.isNotBlank() && results.none { it.key == key }) {
                            results.add(JIRAIssueSearchResult(key, issue.optString("summaryText", "")))
                        }
                    }
                }
                success(results)
            },
            onError = { error(describeVolleyError(it)) }
        )
    }

    /**
     * The project's open issues (subtasks left out) planned for one of the given fix versions, most
     * recently updated first. With no versions, the open issues of the project.
     */
    fun fetchRecentOpenRequirementIssues(
        config: JIRAConfig,
        fixVersionNames: List<JiraFieldValue>,
        success: (List<JIRAIssueSearchResult>) -> Unit,
        error: (String) -> Unit
    ) {
        val jql = buildString {
            append("project = ").append(quoteJql(config.projectKey))
            append(" AND statusCategory != Done")
            append(" AND issuetype not in subTaskIssueTypes()")
            val versions = fixVersionNames.map { it.name }.filter { it.isNotBlank() }
            if (versions.isNotEmpty()) {
                append(" AND fixVersion in (").append(versions.joinToString(", ") { quoteJql(it) }).append(")")
            }
            append(" ORDER BY updated DESC")
        }
        val endpoint = "search?jql=" + encode(jql) + "&maxResults=20&fields=" + encode(SEARCH_FIELDS)
        apiClient.get(
            config, endpoint,
            onSuccess = { json ->
                val issues = json.optJSONArray("issues") ?: JSONArray()
                val results = ArrayList<JIRAIssueSearchResult>()
                for (i in 0 until issues.length()) {
                    issues.optJSONObject(i)?.let { parseIssue(it) }?.let { results.add(it) }
                }
                success(results)
            },
            onError = { error(describeVolleyError(it)) }
        )
    }

    /** Summary, status, fix version and sprint of one issue. */
    fun fetchIssueSearchFields(
        config: JIRAConfig,
        issueKey: String,
        success: (JIRAIssueSearchResult) -> Unit,
        error: (String) -> Unit
    ) {
        val endpoint = "issue/" + encode(issueKey) + "?fields=" + encode(SEARCH_FIELDS)
        apiClient.get(
            config, endpoint,
            onSuccess = { json ->
                val parsed = parseIssue(json)
                if (parsed == null) error("解析工作项失败: $issueKey") else success(parsed)
            },
            onError = { error(describeVolleyError(it)) }
        )
    }

    /** The issue with its summary and subtasks, as JIRA returns it. */
    fun fetchIssueSubtasksSummary(
        config: JIRAConfig,
        issueKey: String,
        success: (JSONObject) -> Unit,
        error: (String) -> Unit
    ) {
        val endpoint = "issue/" + encode(issueKey) + "?fields=summary,subtasks"
        apiClient.get(config, endpoint, success) { error(describeVolleyError(it)) }
    }

    /** The issue's assignee, or null when it is unassigned. */
    fun fetchIssueAssignee(
        config: JIRAConfig,
        issueKey: String,
        success: (JiraAssignableUser?) -> Unit,
        error: (String) -> Unit
    ) {
        val endpoint = "issue/" + encode(issueKey) + "?fields=assignee"
        apiClient.get(
            config, endpoint,
            onSuccess = { json ->
                success(parseUser(json.optJSONObject("fields")?.optJSONObject("assignee")))
            },
            onError = { error(describeVolleyError(it)) }
        )
    }

    /**
     * Links the new issue to another one: POST issueLink with the given link type name. The
     * callback receives null and the response body.
     */
    fun createIssueLink(
        config: JIRAConfig,
        inwardIssueKey: String,
        outwardIssueKey: String,
        inwardRelation: String = "Blocks",
        success: (String?, String?) -> Unit,
        error: (String) -> Unit
    ) {
        Thread {
            val mainHandler = Handler(Looper.getMainLooper())
            try {
                val conn = URL(config.apiBaseUrl + "issueLink").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Authorization", config.basicAuthHeader)
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("Accept", "application/json")
                conn.connectTimeout = 15_000
                conn.readTimeout = 30_000
                val body = JSONObject().apply {
                    put("type", JSONObject().put("name", inwardRelation))
                    put("inwardIssue", JSONObject().put("key", inwardIssueKey))
                    put("outwardIssue", JSONObject().put("key", outwardIssueKey))
                }
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                val response = readBody(conn, code)
                if (code in 200..299) {
                    mainHandler.post { success(null, response) }
                } else {
                    val msg = extractErrorMessage(response) ?: "创建 Issue Link 失败: HTTP $code"
                    mainHandler.post { error(msg) }
                }
            } catch (e: Exception) {
                mainHandler.post { error(e.localizedMessage ?: "创建 Issue Link 失败") }
            }
        }.start()
    }

    /**
     * Uploads all attachments in one multipart request (one "file" part each). The callback gets
     * (success, errorMessage) on the main thread.
     */
    fun uploadAttachments(
        config: JIRAConfig,
        issueKey: String,
        attachments: List<Attachment>,
        callback: (Boolean, String?) -> Unit
    ) {
        if (attachments.isEmpty()) {
            callback(true, null)
            return
        }
        Thread {
            val mainHandler = Handler(Looper.getMainLooper())
            try {
                val url = URL(config.apiBaseUrl + "issue/" + encode(issueKey) + "/attachments")
                val boundary = "----Boundary" + UUID.randomUUID().toString()
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Authorization", config.basicAuthHeader)
                // JIRA's XSRF check rejects attachment uploads without this header.
                conn.setRequestProperty("X-Atlassian-Token", "no-check")
                conn.setRequestProperty("Accept", "application/json")
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                conn.connectTimeout = 15_000
                conn.readTimeout = 60_000
                conn.outputStream.buffered().use { out ->
                    attachments.forEach { att ->
                        out.write("--$boundary\r\n".toByteArray(Charsets.UTF_8))
                        out.write(
                            "Content-Disposition: form-data; name=\"file\"; filename=\"${att.fileName}\"\r\n"
                                .toByteArray(Charsets.UTF_8)
                        )
                        out.write("Content-Type: ${att.mimeType}\r\n\r\n".toByteArray(Charsets.UTF_8))
                        out.write(att.data)
                        out.write("\r\n".toByteArray(Charsets.UTF_8))
                    }
                    out.write("--$boundary--\r\n".toByteArray(Charsets.UTF_8))
                    out.flush()
                }
                val code = conn.responseCode
                val response = readBody(conn, code)
                if (code in 200..299) {
                    mainHandler.post { callback(true, null) }
                } else {
                    val msg = extractErrorMessage(response) ?: "上传失败: HTTP $code"
                    mainHandler.post { callback(false, msg) }
                }
            } catch (e: Exception) {
                mainHandler.post { callback(false, e.localizedMessage ?: "上传失败") }
            }
        }.start()
    }

    // ─── helpers ────────────────────────────────────────────────────────────

    private fun fetchSprintPages(
        config: JIRAConfig,
        boardId: Int,
        startAt: Int,
        allValues: JSONArray,
        onFailure: (String) -> Unit,
        onComplete: (JSONObject) -> Unit
    ) {
        apiClient.getAgile(
            config, "board/$boardId/sprint?startAt=$startAt&maxResults=50",
            onSuccess = { response ->
                val page = response.optJSONArray("values") ?: JSONArray()
                for (i in 0 until page.length()) {
                    page.optJSONObject(i)?.let { allValues.put(it) }
                }
                val total = response.optInt("total", -1)
                val isLast = response.optBoolean("isLast", false)
                val nextStartAt = startAt + page.length()
                val hasMore = !(isLast || page.length() == 0 || (total >= 0 && nextStartAt >= total))
                if (hasMore) {
                    fetchSprintPages(config, boardId, nextStartAt, allValues, onFailure, onComplete)
                } else {
                    val from = maxOf(0, allValues.length() - 10)
                    val recent = JSONArray()
                    for (i in from until allValues.length()) recent.put(allValues.getJSONObject(i))
                    onComplete(JSONObject(response.toString()).apply {
                        put("values", recent)
                        put("startAt", from)
                        put("maxResults", recent.length())
                        if (has("total")) put("total", allValues.length())
                    })
                }
            },
            onError = { onFailure(describeVolleyError(it)) }
        )
    }

    private fun parseUser(user: JSONObject?): JiraAssignableUser? {
        if (user == null) return null
        val accountId = user.optString("accountId", "")
        if (accountId.isBlank()) return null
        return JiraAssignableUser(
            accountId = accountId,
            displayName = user.optString("displayName", ""),
            email = user.optString("emailAddress", "").takeIf { it.isNotBlank() }
        )
    }

    /** Reads key, summary, status, the last fix version and the active (else last) sprint. */
    private fun parseIssue(issue: JSONObject): JIRAIssueSearchResult? {
        val key = issue.optString("key", "")
        if (key.isBlank()) return null
        val fields = issue.optJSONObject("fields") ?: JSONObject()
        val status = fields.optJSONObject("status")?.optString("name", "")?.takeIf { it.isNotBlank() }
        val versions = fields.optJSONArray("fixVersions")
        val version = if (versions != null && versions.length() > 0) versions.optJSONObject(versions.length() - 1) else null
        val sprints = fields.optJSONArray(SPRINT_FIELD)
        var sprint: JSONObject? = null
        if (sprints != null) {
            for (i in 0 until sprints.length()) {
                val candidate = sprints.optJSONObject(i) ?: continue
                if (sprint == null || candidate.optString("state", "").equals("active", ignoreCase = true) ||
                    !sprint.optString("state", "").equals("active", ignoreCase = true)
                ) {
                    sprint = candidate
                }
            }
        }
        return JIRAIssueSearchResult(
            key = key,
            summary = fields.optString("summary", ""),
            statusName = status,
            fixVersionId = version?.optString("id", "")?.takeIf { it.isNotBlank() },
            fixVersionName = version?.optString("name", "")?.takeIf { it.isNotBlank() },
            sprintId = sprint?.opt("id")?.toString()?.takeIf { it.isNotBlank() },
            sprintName = sprint?.optString("name", "")?.takeIf { it.isNotBlank() }
        )
    }

    private fun readBody(conn: HttpURLConnection, code: Int): String? {
        return try {
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            stream?.bufferedReader()?.use { it.readText() }
        } catch (_: Exception) {
            null
        }
    }

    /** errorMessages first, then the errors map; null for an empty or non-JSON body. */
    private fun extractErrorMessage(body: String?): String? {
        if (body.isNullOrBlank()) return null
        return try {
            val json = JSONObject(body)
            val msgs = json.optJSONArray("errorMessages")
            if (msgs != null && msgs.length() > 0) {
                return (0 until msgs.length()).joinToString("; ") { msgs.getString(it) }
            }
            val errs = json.optJSONObject("errors")
            if (errs != null && errs.length() > 0) {
                return errs.keys().asSequence().joinToString("; ") { k -> "$k: ${errs.optString(k)}" }
            }
            null
        } catch (_: Exception) {
            null
        }
    }

    private fun describeVolleyError(error: VolleyError): String {
        val networkResponse = error.networkResponse
            ?: return "网络错误: ${error.message ?: "请检查网络连接"}"
        val code = networkResponse.statusCode
        return when (code) {
            400 -> extractErrorMessage(networkResponse.data?.let { String(it, Charsets.UTF_8) }) ?: "请求参数错误"
            401 -> "认证失败，请检查邮箱和 API Token"
            403 -> "权限不足，无法访问该项目"
            404 -> "项目或 Issue 不存在"
            else -> "请求失败 ($code): ${error.message ?: "未知错误"}"
        }
    }

    private fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())

    private fun quoteJql(value: String): String = "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    companion object {
        /** The sprint custom field of JIRA Cloud. */
        private const val SPRINT_FIELD = "customfield_10020"
        private const val SEARCH_FIELDS = "summary,status,fixVersions,$SPRINT_FIELD"
    }
}
