/*
 * Wraps JIRA REST calls in callback methods that each report either a parsed result or a readable
 * error string. Most requests go through the shared apiClient, and its VolleyError failures are
 * turned into messages by describeVolleyError. createIssueLink and uploadAttachments instead open
 * an HttpURLConnection on a new thread, post their outcome back to the main looper, and read error
 * bodies with extractErrorMessage. Issue lookups build URL-encoded endpoints or JQL and reduce
 * responses to IssueSearchResult through parseSearchFields. fetchSprints pages recursively through
 * the agile sprint endpoint, collecting into one JSONArray that is passed from call to call.
 */
package jira

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.android.volley.VolleyError
import com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.api.JIRAApiClient
import com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.api.JiraIssuePayloadBuilder
import com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model.Attachment
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.UUID
import jira2.AssignableUser
import jira2.BugInfo
import jira2.CreateMetaResult
import jira2.CreateResponse
import jira2.IssueSearchResult
import jira2.IssueType
import jira2.JiraConfig
import jira2.JiraDynamicField
import jira2.JiraFieldValue
import jira2.SearchResponse
import org.json.JSONArray
import org.json.JSONObject

/**
 * JIRA API 门面：封装 createIssue / uploadAttachments / searchIssues 等请求。
 */
class JiraApiService(context: Context) {

    /**
     * The single client for every callback-style request in this class; cancelPending reaches only
     * the requests it has queued.
     */
    private val apiClient = JIRAApiClient(context)
    private val gson = Gson()

    /**
     * Cancels what apiClient has pending; the threads started by createIssueLink and
     * uploadAttachments are not touched by this call.
     */
    fun cancelPending() {
        apiClient.cancelAll()
    }

    /**
     * 使用构建器把 [BugInfo] 转成 JIRA createmeta 动态字段，创建 Bug Issue
     */
    fun createIssue(
        config: JiraConfig,
        bugInfo: BugInfo,
        jiraFieldMeta: Map<String, JiraDynamicField>,
        issueTypeIdOverride: String?,
        onSuccess: (CreateResponse) -> Unit,
        onError: (String) -> Unit
    ) {
        // Builder failures are reported through onError before any request is sent, with a generic
        // fallback when the exception has no message.
        val fields = try {
            JiraIssuePayloadBuilder.buildFieldsObject(config, bugInfo, jiraFieldMeta, issueTypeIdOverride)
        } catch (e: Exception) {
            onError(e.message ?: "参数错误")
            return
        }
        // The create endpoint expects the built fields wrapped as {"fields": {...}}.
        val requestBody = JSONObject().put("fields", fields)

        apiClient.postObject(
            config, "issue", requestBody,
            onSuccess = { responseJson ->
                try {
                    // The JSONObject is turned back into a string for Gson; a mapping failure
                    // becomes an onError message instead of escaping the callback.
                    val createResponse = gson.fromJson(
                        responseJson.toString(), CreateResponse::class.java
                    )
                    onSuccess(createResponse)
                } catch (e: Exception) {
                    onError("解析响应失败: ${e.message}")
                }
            },
            onError = { error -> onError(describeVolleyError(error)) }
        )
    }

    /**
     * 搜索可分配给项目的用户（Assignable Users）。
     */
    fun searchAssignableUsers(
        config: JiraConfig,
        query: String,
        onSuccess: (List<AssignableUser>) -> Unit,
        onError: (String) -> Unit
    ) {
        // Both the project key and the free-text query are form-encoded, so a query of "a b" is
        // sent as "a+b".
        val userSearchUrl = "user/assignable/multiProjectSearch?projectKeys=" +
            URLEncoder.encode(config.projectKeyValue, Charsets.UTF_8.name()) +
            "&query=" + URLEncoder.encode(query, Charsets.UTF_8.name())
        apiClient.getArray(
            config, userSearchUrl,
            onSuccess = { usersArray ->
                val users = ArrayList<AssignableUser>()
                for (i in 0 until usersArray.length()) {
                    // Array entries that are not objects are skipped.
                    val user = usersArray.optJSONObject(i) ?: continue
                    val accountId = user.optString("accountId", "")
                    val displayName = user.optString("displayName", "")
                    // Users without an accountId or a displayName are dropped; a blank
                    // emailAddress becomes a null email.
                    if (accountId.isNotBlank() && displayName.isNotBlank()) {
                        val email = user.optString("emailAddress", "").takeIf { it.isNotBlank() }
                        users.add(AssignableUser(accountId, displayName, email))
                    }
                }
                onSuccess(users)
            },
            onError = { error -> onError(describeVolleyError(error)) }
        )
    }

    fun fetchCreateMeta(
        config: JiraConfig,
        onSuccess: (CreateMetaResult) -> Unit,
        onError: (String) -> Unit
    ) {
        // The expand value asks createmeta to include each issue type's fields, which feed the
        // dynamic field map used by createIssue.
        val keyEncoded = URLEncoder.encode(config.projectKeyValue, Charsets.UTF_8.name())
        val expandEncoded = URLEncoder.encode("projects.issuetypes.fields", Charsets.UTF_8.name())
        val endpoint = "issue/createmeta?projectKeys=$keyEncoded&expand=$expandEncoded"
        apiClient.getObject(
            config, endpoint,
            onSuccess = { createMetaJson ->
                try {
                    val parsed = parseIssueTypes(createMetaJson)
                    // An empty type list is reported as an error even though the HTTP call
                    // succeeded.
                    if (parsed.issueTypes.isEmpty()) {
                        onError("项目中没有可用的 Issue 类型")
                    } else {
                        onSuccess(parsed)
                    }
                } catch (e: Exception) {
                    onError("解析 createmeta 失败: ${e.message}")
                }
            },
            onError = { error -> onError(describeVolleyError(error)) }
        )
    }

    fun fetchSprints(
        config: JiraConfig,
        boardId: Int,
        onSuccess: (JSONObject) -> Unit,
        onError: (String) -> Unit
    ) {
        // Paging starts at offset 0 with a fresh accumulator; onSuccess receives the trimmed
        // object built at the last page.
        fetchSprintPages(config, boardId, 0, JSONArray(), onError, onSuccess)
    }

    fun fetchBoards(
        config: JiraConfig,
        onSuccess: (JSONObject) -> Unit,
        onError: (String) -> Unit
    ) {
        // The raw board response is handed to onSuccess without parsing.
        apiClient.getAgileObject(config, "board", onSuccess) {
            onError(describeVolleyError(it))
        }
    }

    fun fetchMyself(
        config: JiraConfig,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        // When the account has no displayName, "Unknown" is passed on.
        apiClient.getObject(
            config, "myself",
            onSuccess = { response ->
                onSuccess(response.optString("displayName", "Unknown"))
            },
            onError = { error -> onError(describeVolleyError(error)) }
        )
    }

    /** 仅验证认证：GET /myself 成功即认证通过 */
    fun fetchMyselfName(
        config: JiraConfig,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        // The response body is ignored; reaching onSuccess is the whole result.
        apiClient.getString(
            config, "myself",
            onSuccess = { onSuccess() },
            onError = { error -> onError(describeVolleyError(error)) }
        )
    }

    fun fetchPriorities(
        config: JiraConfig,
        onSuccess: (JSONArray) -> Unit,
        onError: (String) -> Unit
    ) {
        apiClient.getArray(config, "priority", onSuccess) {
            onError(describeVolleyError(it))
        }
    }

    /** 对任意 endpoint 发起 GET 请求，返回 JSON 对象 */
    fun fetchJson(
        config: JiraConfig,
        endpoint: String,
        onSuccess: (JSONObject) -> Unit,
        onError: (String) -> Unit
    ) {
        apiClient.getObject(config, endpoint, onSuccess) {
            onError(describeVolleyError(it))
        }
    }

    fun searchIssues(
        config: JiraConfig,
        jql: String,
        onSuccess: (SearchResponse) -> Unit,
        onError: (String) -> Unit
    ) {
        // Results are capped at 20 and only the summary field is requested, so the mapped
        // SearchResponse carries little beyond keys and summaries.
        val encodedJql = URLEncoder.encode(jql, "UTF-8")
        val endpoint = "search?jql=$encodedJql&maxResults=20&fields=summary"
        apiClient.getObject(
            config, endpoint,
            onSuccess = { responseJson ->
                try {
                    val searchResponse = gson.fromJson(
                        responseJson.toString(), SearchResponse::class.java
                    )
                    onSuccess(searchResponse)
                } catch (e: Exception) {
                    onError("解析响应失败: ${e.message}")
                }
            },
            onError = { error -> onError(describeVolleyError(error)) }
        )
    }

    fun searchIssuePicker(
        config: JiraConfig,
        query: String,
        onSuccess: (List<IssueSearchResult>) -> Unit,
        onError: (String) -> Unit
    ) {
        val encoded = URLEncoder.encode(query, Charsets.UTF_8.name())
        // No current project is set; subtask parents are included and subtasks themselves are
        // excluded from the picker results.
        val endpoint = "issue/picker?query=$encoded&currentProjectId=&showSubTaskParent=true&showSubTasks=false"
        apiClient.getObject(
            config, endpoint,
            onSuccess = { json ->
                val results = ArrayList<IssueSearchResult>()
                val sections = json.optJSONArray("sections") ?: JSONArray()
                for (i in 0 until sections.length()) {
                    // Picker results come grouped in sections; sections or issues that are not
                    // objects are skipped.
                    val section = sections.optJSONObject(i) ?: continue
                    val issues = section.optJSONArray("issues") ?: continue
                    for (j in 0 until issues.length()) {
                        val issue = issues.optJSONObject(j) ?: continue
                        val key = issue.optString("key", "")
                        val summaryText = issue.optString("summaryText", "")
                        // Entries with a blank key are dropped, while an empty summaryText is kept
                        // as is.
                        if (key.isNotBlank()) {
                            results.add(IssueSearchResult(key, summaryText))
                        }
                    }
                }
                onSuccess(results)
            },
            onError = { error -> onError(describeVolleyError(error)) }
        )
    }

    fun fetchAssignee(
        config: JiraConfig,
        issueKey: String,
        onSuccess: (String?) -> Unit,
        onError: (String) -> Unit
    ) {
        val encodedKey = URLEncoder.encode(issueKey, Charsets.UTF_8.name())
        // Only the assignee field is requested; the callback gets its accountId, or null when the
        // issue is unassigned or the id is blank.
        val endpoint = "issue/$encodedKey?fields=assignee"
        apiClient.getObject(
            config, endpoint,
            onSuccess = { json ->
                val fields = json.optJSONObject("fields") ?: JSONObject()
                val accountId = fields.optJSONObject("assignee")
                    ?.optString("accountId", null)
                    ?.takeIf { it.isNotBlank() }
                onSuccess(accountId)
            },
            onError = { error -> onError(describeVolleyError(error)) }
        )
    }

    fun fetchIssueSummary(
        config: JiraConfig,
        issueKey: String,
        onSuccess: (JSONObject) -> Unit,
        onError: (String) -> Unit
    ) {
        val encodedKey = URLEncoder.encode(issueKey, Charsets.UTF_8.name())
        val endpoint = "issue/$encodedKey?fields=summary,subtasks"
        apiClient.getObject(config, endpoint, onSuccess) {
            onError(describeVolleyError(it))
        }
    }

    /** Summary, status, last fix version and sprint of one issue (a linked issue's defaults). */
    fun fetchIssueSearchFields(config: JiraConfig, issueKey: String, success: (IssueSearchResult) -> Unit, error: (String) -> Unit) {
        // Going through fetchJson means HTTP failures already arrive as described messages; a
        // response with a blank key is reported as a parse error.
        fetchJson(config, "issue/" + URLEncoder.encode(issueKey, Charsets.UTF_8.name()) + "?fields=$SEARCH_FIELDS", { json ->
            val parsed = parseSearchFields(json)
            if (parsed == null) error("解析工作项失败: $issueKey") else success(parsed)
        }, error)
    }

    /** The issue's assignee with name and email, or null when it is unassigned. */
    fun fetchIssueAssignee(config: JiraConfig, issueKey: String, success: (AssignableUser?) -> Unit, error: (String) -> Unit) {
        // An unassigned issue has no assignee object, so user is null and the callback receives
        // null.
        fetchJson(config, "issue/" + URLEncoder.encode(issueKey, Charsets.UTF_8.name()) + "?fields=assignee", { json ->
            val user = json.optJSONObject("fields")?.optJSONObject("assignee")
            val accountId = user?.optString("accountId", "")
            success(
                if (user == null || accountId.isNullOrBlank()) null
                else AssignableUser(accountId, user.optString("displayName", ""), user.optString("emailAddress", "").takeIf { it.isNotBlank() })
            )
        }, error)
    }

    /**
     * The project's open issues (subtasks left out) planned for one of the given fix versions, most
     * recently updated first; with no versions, the project's open issues.
     */
    fun fetchRecentOpenRequirementIssues(
        config: JiraConfig, fixVersionNames: List<JiraFieldValue>, success: (List<IssueSearchResult>) -> Unit, error: (String) -> Unit
    ) {
        // Wraps a value in JQL double quotes, escaping backslashes before quotes so the added
        // escapes are not doubled: ab"c becomes "ab\"c".
        val quote = { v: String -> "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"") + "\"" }
        // Blank version names are dropped; when none remain, the fixVersion clause is left out
        // entirely.
        val versions = fixVersionNames.map { it.name }.filter { it.isNotBlank() }
        // With versions 1.0 and 2.0 the clause added below reads AND fixVersion in ("1.0", "2.0").
        val jql = "project = " + quote(config.projectKeyValue) +
            " AND statusCategory != Done AND issuetype not in subTaskIssueTypes()" +
            (if (versions.isEmpty()) "" else " AND fixVersion in (" + versions.joinToString(", ") { quote(it) } + ")") +
            " ORDER BY updated DESC"
        // The finished JQL is encoded once as a whole, after the quoting above.
        val endpoint = "search?jql=" + URLEncoder.encode(jql, Charsets.UTF_8.name()) + "&maxResults=20&fields=$SEARCH_FIELDS"
        fetchJson(config, endpoint, { json ->
            val issues = json.optJSONArray("issues") ?: JSONArray()
            // Entries that are not objects, or whose key is blank, are dropped from the list.
            success((0 until issues.length()).mapNotNull { i -> issues.optJSONObject(i)?.let { parseSearchFields(it) } })
        }, error)
    }

    /** Key, summary, status, the last fix version and the active (else the last) sprint of an issue. */
    private fun parseSearchFields(issue: JSONObject): IssueSearchResult? {
        val key = issue.optString("key", "")
        if (key.isBlank()) return null
        val fields = issue.optJSONObject("fields") ?: JSONObject()
        val versions = fields.optJSONArray("fixVersions") ?: JSONArray()
        // Takes the last fix version; on an empty array the index is -1, optJSONObject returns
        // null, and both version values come out null.
        val version = versions.optJSONObject(versions.length() - 1)
        val sprints = fields.optJSONArray("customfield_10020") ?: JSONArray()
        val sprintList = (0 until sprints.length()).mapNotNull { sprints.optJSONObject(it) }
        // The last sprint whose state is active, ignoring case, wins; otherwise the last listed
        // one. Sprints [closed A, active B, future C] give B, and [closed A, future C] give C.
        val sprint = sprintList.lastOrNull { it.optString("state", "").equals("active", ignoreCase = true) }
            ?: sprintList.lastOrNull()
        // Reads a property as text and maps a missing or blank value to null; numeric ids become
        // strings, so an id of 42 gives "42".
        val text = { o: JSONObject?, name: String -> o?.opt(name)?.toString()?.takeIf { it.isNotBlank() } }
        return IssueSearchResult(
            key, fields.optString("summary", ""), text(fields.optJSONObject("status"), "name"),
            text(version, "id"), text(version, "name"), text(sprint, "id"), text(sprint, "name")
        )
    }

    /**
     * 创建 Issue Link（默认类型 Blocks）。
     */
    fun createIssueLink(
        config: JiraConfig,
        inwardIssueKey: String,
        outwardIssueKey: String,
        linkTypeName: String = "Blocks",
        onSuccess: (String?, String?) -> Unit,
        onError: (String) -> Unit
    ) {
        // The blocking connection runs on its own thread; results are posted through a main-looper
        // Handler, so callbacks run on the main thread.
        Thread {
            val mainHandler = Handler(Looper.getMainLooper())
            try {
                // The URL is plain concatenation, so config.apiUrl must already end with the path
                // separator.
                val url = URL(config.apiUrl + "issueLink")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Authorization", config.basicAuthHeader)
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("Accept", "application/json")
                conn.connectTimeout = 15_000
                conn.readTimeout = 30_000

                // The link type is chosen by name, and both issues are given by key.
                val body = JSONObject().apply {
                    put("type", JSONObject().put("name", linkTypeName))
                    put("inwardIssue", JSONObject().put("key", inwardIssueKey))
                    put("outwardIssue", JSONObject().put("key", outwardIssueKey))
                }
                // Writing and closing the output stream sends the JSON body before the response is
                // read.
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }

                // Reading responseCode blocks until the server answers or the read timeout
                // expires.
                val code = conn.responseCode
                // 读取响应 body，失败时视为无 body
                val response = try {
                    // Non-2xx bodies are read from errorStream because inputStream throws for
                    // error codes; a null errorStream leaves response null.
                    val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                    stream?.bufferedReader()?.use { it.readText() }
                } catch (_: Exception) {
                    null
                }
                if (code in 200..299) {
                    // The first success argument is always null here; the second is the raw
                    // response text, which may be null.
                    mainHandler.post { onSuccess(null, response) }
                } else {
                    // extractErrorMessage returns null for empty or unrecognised bodies, which
                    // selects the HTTP-code fallback message.
                    val msg = extractErrorMessage(response, code)
                    mainHandler.post { onError(msg ?: "创建 Issue Link 失败: HTTP $code") }
                }
            } catch (e: Exception) {
                // Bad URLs, connect or read timeouts and I/O failures all end up here and are
                // reported on the main thread.
                mainHandler.post { onError(e.localizedMessage ?: "创建 Issue Link 失败") }
            }
        }.start()
    }

    /**
     * 上传附件到 JIRA Issue。
     *
     * 走标准 multipart/form-data：
     *  POST issue/{issueKey}/attachments
     *  Header: X-Atlassian-Token: no-check
     *
     * @param onComplete (success, errorMessage)
     */
    fun uploadAttachments(
        config: JiraConfig,
        issueKey: String,
        attachments: List<Attachment>,
        onComplete: (Boolean, String?) -> Unit
    ) {
        // An empty list completes at once on the caller's thread without any request.
        if (attachments.isEmpty()) {
            onComplete(true, null)
            return
        }
        Thread {
            val mainHandler = Handler(Looper.getMainLooper())
            try {
                val url = URL(config.apiUrl + "issue/" + issueKey + "/attachments")
                // A random boundary per request keeps the delimiter from plausibly occurring
                // inside the file bytes.
                val boundary = "----Boundary" + UUID.randomUUID().toString()
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Authorization", config.basicAuthHeader)
                // JIRA's attachment endpoint refuses uploads without this header because of its
                // XSRF check.
                conn.setRequestProperty("X-Atlassian-Token", "no-check")
                conn.setRequestProperty("Accept", "application/json")
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                conn.connectTimeout = 15_000
                conn.readTimeout = 30_000

                // All attachments go in one request, each as a part named "file", so any failure
                // fails the whole batch.
                conn.outputStream.buffered().use { out ->
                    attachments.forEach { att ->
                        out.write("--$boundary\r\n".toByteArray(Charsets.UTF_8))
                        out.write(
                            "Content-Disposition: form-data; name=\"file\"; filename=\"${att.fileName}\"\r\n"
                                .toByteArray(Charsets.UTF_8)
                        )
                        out.write("Content-Type: ${att.mimeType}\r\n\r\n".toByteArray(Charsets.UTF_8))
                        // File bytes are written raw, with no transfer encoding, followed by the
                        // CRLF that ends the part.
                        out.write(att.data)
                        out.write("\r\n".toByteArray(Charsets.UTF_8))
                    }
                    // The boundary followed by "--" closes the multipart body; without it the
                    // server cannot tell that the last part has ended.
                    out.write("--$boundary--\r\n".toByteArray(Charsets.UTF_8))
                    out.flush()
                }

                val code = conn.responseCode
                // 读取响应 body，失败时视为无 body
                val resp = try {
                    val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                    stream?.bufferedReader()?.use { it.readText() }
                } catch (_: Exception) {
                    null
                }
                if (code in 200..299) {
                    mainHandler.post { onComplete(true, null) }
                } else {
                    // Falls back to the HTTP code when the body yields no JIRA messages.
                    val msg = extractErrorMessage(resp, code) ?: "上传失败: HTTP $code"
                    mainHandler.post { onComplete(false, msg) }
                }
            } catch (e: Exception) {
                mainHandler.post { onComplete(false, e.localizedMessage ?: "上传失败") }
            }
        }.start()
    }

    /** 通用 errorMessages / errors 拼装，用于非 Volley 的请求路径 */
    private fun extractErrorMessage(body: String?, @Suppress("UNUSED_PARAMETER") code: Int): String? {
        // Blank bodies and bodies that are not JSON give null, so the caller uses its own HTTP
        // fallback text.
        if (body.isNullOrBlank()) return null
        return try {
            val json = JSONObject(body)
            // errorMessages wins when non-empty, joined with "; ": ["A","B"] gives "A; B". The
            // return inside let leaves the whole function.
            json.optJSONArray("errorMessages")?.let { msgs ->
                if (msgs.length() > 0) return (0 until msgs.length()).joinToString("; ") { msgs.getString(it) }
            }
            // Otherwise the field errors map is joined as key: value pairs, for example "summary:
            // required".
            json.optJSONObject("errors")?.let { errs ->
                if (errs.length() > 0) return errs.keys().asSequence().joinToString("; ") { k -> "$k: ${errs.optString(k)}" }
            }
            null
        } catch (_: Exception) { null }
    }

    /**
     * 错误描述（Volley 路径）。HTTP 状态码
     * （400 / 401 / 403 / 404 等）在此集中映射为中文。
     */
    private fun describeVolleyError(error: VolleyError): String {
        // No networkResponse means no HTTP reply arrived, as with a timeout or no connection.
        val networkResponse = error.networkResponse
        return if (networkResponse == null) {
            "网络错误: ${error.message ?: "请检查网络连接"}"
        } else {
            val code = networkResponse.statusCode
            // The raw response bytes are decoded as UTF-8 for the 400 case below.
            val body = networkResponse.data?.let { String(it, Charsets.UTF_8) }
            when (code) {
                // Only 400 reads the body, trying errorMessages, then the errors map, then a
                // generic text; other codes map to fixed messages.
                400 -> {
                    if (body != null) {
                        try {
                            val errBody = JSONObject(body)
                            val msgs = errBody.optJSONArray("errorMessages")
                            if (msgs != null && msgs.length() > 0) {
                                (0 until msgs.length()).joinToString("; ") { msgs.getString(it) }
                            } else {
                                errBody.optJSONObject("errors")?.let { errors ->
                                    if (errors.length() > 0) {
                                        errors.keys().asSequence().joinToString("; ") { key ->
                                            "$key: ${errors.optString(key)}"
                                        }
                                    } else "请求参数错误"
                                } ?: "请求参数错误"
                            }
                        } catch (_: Exception) {
                            "请求参数错误"
                        }
                    } else "请求参数错误"
                }
                401 -> "认证失败，请检查邮箱和 API Token"
                403 -> "权限不足，无法创建 Issue"
                404 -> "项目或 Issue 类型不存在"
                else -> "请求失败 ($code): ${error.message ?: "未知错误"}"
            }
        }
    }

    /**
     * Each page's success callback appends to the shared allValues and then requests the next
     * offset, so the pages arrive in order.
     */
    private fun fetchSprintPages(
        config: JiraConfig,
        boardId: Int,
        startAt: Int,
        allValues: JSONArray,
        onError: (String) -> Unit,
        onComplete: (JSONObject) -> Unit
    ) {
        apiClient.getAgileObject(
            config, "board/$boardId/sprint?startAt=$startAt&maxResults=50",
            onSuccess = { response ->
                val page = response.optJSONArray("values") ?: JSONArray()
                for (i in 0 until page.length()) {
                    // Non-object entries are not kept, although nextStartAt still counts them
                    // through page.length().
                    page.optJSONObject(i)?.let { allValues.put(it) }
                }

                val total = response.optInt("total", -1)
                val isLast = response.optBoolean("isLast", false)
                val nextStartAt = startAt + page.length()
                val hasMore = !(isLast || page.length() == 0 || (total >= 0 && nextStartAt >= total))

                if (hasMore) {
                    fetchSprintPages(config, boardId, nextStartAt, allValues, onError, onComplete)
                } else {
                    // 仅保留最后 10 条 Sprint
                    val from = maxOf(0, allValues.length() - 10)
                    val recentOnly = JSONArray().apply {
                        for (i in from until allValues.length()) {
                            put(allValues.getJSONObject(i))
                        }
                    }

                    // Copies the last page's response so its other top-level keys survive, then
                    // overwrites the paging values to describe the trimmed list; total is replaced
                    // with the collected count only when the server sent one.
                    val responseWithAllValues = JSONObject(response.toString()).apply {
                        put("values", recentOnly)
                        put("startAt", from)
                        put("maxResults", recentOnly.length())
                        if (has("total")) put("total", allValues.length())
                    }
                    onComplete(responseWithAllValues)
                }
            },
            onError = { error -> onError(describeVolleyError(error)) }
        )
    }

    /**
     * parseIssueTypes lives here so the createmeta parsing can be called without a service
     * instance or a Context.
     */
    companion object {
        /** Fields read for linked-issue suggestions; customfield_10020 is the sprint field. */
        private const val SEARCH_FIELDS = "summary,status,fixVersions,customfield_10020"

        /**
         * 从 createmeta 响应中解析第一个项目的非子任务 Issue 类型，
         * 并优先选出名称像 Bug 的类型作为默认类型。
         */
        fun parseIssueTypes(json: JSONObject): CreateMetaResult {
            val projects = json.optJSONArray("projects") ?: JSONArray()
            // With no projects the result is an empty list and no default, which fetchCreateMeta
            // reports as an error.
            if (projects.length() == 0) {
                return CreateMetaResult(emptyList(), null)
            }
            // Only the first project in the response is read.
            val issueTypesJson = projects.getJSONObject(0).optJSONArray("issuetypes") ?: JSONArray()
            val issueTypes = ArrayList<IssueType>()
            for (i in 0 until issueTypesJson.length()) {
                val typeJson = issueTypesJson.optJSONObject(i)
                // Subtask types are excluded, and any type missing its id or name is skipped.
                if (typeJson != null && !typeJson.optBoolean("subtask", false)) {
                    val id = typeJson.optString("id", "")
                    if (id.isNotBlank()) {
                        val name = typeJson.optString("name", "")
                        if (name.isNotBlank()) {
                            issueTypes.add(IssueType(id, name))
                        }
                    }
                }
            }
            // The default is the first type whose name contains one of the listed Chinese terms
            // or, ignoring case under Locale.ROOT, "bug"; otherwise the first type. [Task, Story,
            // Bug] gives Bug, and [Task, Story] gives Task.
            val bugType = issueTypes.firstOrNull { type ->
                val name = type.name ?: ""
                name.contains("缺陷") ||
                    name.lowercase(Locale.ROOT).contains("bug") ||
                    name.contains("故障")
            }
            return CreateMetaResult(issueTypes, bugType ?: issueTypes.firstOrNull())
        }
    }
}
