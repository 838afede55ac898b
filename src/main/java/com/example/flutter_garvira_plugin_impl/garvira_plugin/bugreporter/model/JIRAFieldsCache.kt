/*
 * Holds per-account JIRA metadata for the bug reporter in one shared instance and refreshes it
 * from JIRA through the api service. fetchFields first runs the boards-then-sprints chain. It then
 * sends the createmeta and priorities requests side by side and calls its completion once both
 * have answered. Sprints must be loaded before createmeta is parsed, because the sprint field's
 * options are copied from the cached sprints list. parseCreateMeta fills issueTypes,
 * defaultIssueType, fixVersions and requiredFields, and fetchFields then indexes requiredFields by
 * key into fieldMetaByKey. Cached values are @Volatile and replaced by new lists rather than
 * mutated in place, and sprint failures never stop the other requests.
 */
package com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model

import android.content.Context

import jira.JiraApiService as JIRAApiService

import java.net.URLEncoder

import jira2.FieldType as JiraDynamicFieldType
import jira2.IssueType as JIRAIssueType
import jira2.JiraConfig as JIRAConfig
import jira2.JiraDynamicField
import jira2.JiraFieldMatchers
import jira2.JiraFieldValue
import jira2.JiraSprint
import jira2.Priority as JIRAPriority

import org.json.JSONArray
import org.json.JSONObject

/**
 * 账号级 JIRA 元数据缓存
 *
 * 缓存内容：
 * - 项目Bug 类型信息（issuetypes，用于解析 customfield 及 allowedValues）
 * - 优先级列表
 * - Sprint 列表（下拉选项）
 * - Bug 类型集合 & 默认 Bug 类型
 * - 经过解析的动态字段元数据（allowedValues 映射，如模块/影响版本/冲刺等）
 */
class JIRAFieldsCache private constructor(private val appContext: Context) {

    /**
     * The service is built from the application context that getInstance passes in.
     */
    private val api = JIRAApiService(appContext)

    // ─── 核心缓存数据 ──────────────────────────────────────────────────────────

    /** 所有 Bug 类型（非 subtask） */
    @Volatile var issueTypes: List<JIRAIssueType> = emptyList()
        private set

    /** 默认 Bug 类型（createmeta 中优先取“缺陷/故障”，其次 bug*，最后取首项） */
    @Volatile var defaultIssueType: JIRAIssueType? = null
        private set

    /** 所有优先级 */
    @Volatile var priorities: List<JIRAPriority> = emptyList()
        private set

    /** 未关闭的 Sprint 列表（过滤 state=closed，用于 UI 展示） */
    @Volatile var sprints: List<JiraSprint> = emptyList()
        private set

    /** 修复版本选项（取自 createmeta 的 fixVersions） */
    @Volatile var fixVersions: List<JiraFieldValue> = emptyList()
        private set

    /** 动态字段集合（required=true 或名称命中白名单且有可选项的字段，已过滤系统字段） */
    @Volatile var requiredFields: List<JiraDynamicField> = emptyList()
        private set

    /**
     * Resets every cached value, including the key index, so hasCache turns false until the next
     * successful parse.
     */
    fun clear() {
        issueTypes = emptyList()
        priorities = emptyList()
        sprints = emptyList()
        fixVersions = emptyList()
        requiredFields = emptyList()
        defaultIssueType = null
        fieldMetaByKey = emptyMap()
    }

    // ─── 刷新 ──────────────────────────────────────────────────────────────────

    /**
     * 刷新所有 JIRA 字段缓存（并发拉取）
     *
     * @param config      当前 JIRA 账号配置
     * @param completion  (success, errorMsg?)
     */
    fun fetchFields(config: JIRAConfig, completion: (Boolean, String?) -> Unit) {
        // Collects messages from all three branches; the two callbacks below add to the same list.
        val errors = mutableListOf<String>()

        // 先拉 boards + sprint，再并行拉其它缓存；全部完成后按 key 建立字段索引
        fetchSprintsChain(config) { _, e ->
            if (e != null) errors.add(e)

            // Each flag is set by its own callback, and finish runs after both but proceeds only
            // once both are true, so completion fires once whichever request returns first.
            var metaDone = false
            var prioDone = false

            fun finish() {
                if (!(metaDone && prioDone)) return
                // Rebuilt after both requests finish from whatever requiredFields holds then,
                // which is the earlier list when createmeta failed.
                fieldMetaByKey = requiredFields.associateBy { it.key }
                // Success only when no branch added a message; a sprint error "404" plus a
                // createmeta error "timeout" gives (false, "404; timeout"), the sprint message
                // first because that chain completes before the others start.
                completion(errors.isEmpty(), if (errors.isEmpty()) null else errors.joinToString("; "))
            }

            fetchIssueMetadata(config) { _, e2 ->
                metaDone = true
                e2?.let { errors.add(it) }
                finish()
            }
            fetchPriorities(config) { _, e3 ->
                prioDone = true
                e3?.let { errors.add(it) }
                finish()
            }
        }
    }

    // ─── createmeta（issuetype + 字段定义）────────────────────────────────────
    private fun fetchIssueMetadata(config: JIRAConfig, completion: (Boolean, String?) -> Unit) {
        val projectKey = config.projectKey
        // Both query values are URL-encoded; the expand value asks JIRA to nest field definitions
        // under each issue type, which parseCreateMeta reads.
        val ep = "issue/createmeta?" +
            "projectKeys=${URLEncoder.encode(projectKey, Charsets.UTF_8.name())}" +
            "&expand=${URLEncoder.encode("projects.issuetypes.fields", Charsets.UTF_8.name())}"

        api.fetchJson(config, ep,
            onSuccess = { json ->
                try {
                    // A parse exception reports its message, or a fixed fallback, and returns
                    // before the success call, so completion runs once; values assigned before the
                    // exception stay as set.
                    parseCreateMeta(json)
                } catch (e: Exception) {
                    completion(false, e.message ?: "parse createmeta")
                    return@fetchJson
                }
                completion(true, null)
            },
            onError = { msg -> completion(false, msg) })
    }

    // ─── 优先级 ────────────────────────────────────────────────────────────────
    private fun fetchPriorities(config: JIRAConfig, completion: (Boolean, String?) -> Unit) {
        api.fetchPriorities(
            config = config,
            onSuccess = { arr ->
                val list = mutableListOf<JIRAPriority>()
                for (i in 0 until arr.length()) {
                    // Non-object entries and entries lacking id or name are dropped.
                    val obj = arr.optJSONObject(i) ?: continue
                    val id = obj.optString("id", "")
                    val name = obj.optString("name", "")
                    // After the loop the list is sorted by numeric id, with non-numeric ids
                    // counting as 0: ids "3", "1", "x" become "x", "1", "3".
                    if (id.isNotBlank() && name.isNotBlank()) list.add(JIRAPriority(id, name))
                }
                if (list.size > 1) list.sortBy { it.id.toIntOrNull() ?: 0 }
                priorities = list
                completion(true, null)
            },
            onError = { msg -> completion(false, msg) }
        )
    }

    // ─── Sprint 链路（boards -> sprints）--------------------------------------
    private fun fetchSprintsChain(config: JIRAConfig, done: (Boolean, String?) -> Unit) {
        // 1) 查项目 board 列表，优先选 scrum 类型
        api.fetchBoards(
            config = config,
            onSuccess = { body ->
                val values = body.optJSONArray("values") ?: JSONArray()
                // 强制过滤 projectKey，防止拉到其它项目的看板
                val candidates = mutableListOf<Pair<Int, String>>() // boardId to type
                for (i in 0 until values.length()) {
                    // Boards lacking a location or placed in another project (case-insensitive
                    // compare) are skipped, and ids below zero, including the -1 default for a
                    // missing id, are dropped.
                    val obj = values.optJSONObject(i) ?: continue
                    val loc = obj.optJSONObject("location") ?: continue
                    val pKey = loc.optString("projectKey", "")
                    if (!pKey.equals(config.projectKey, ignoreCase = true)) continue
                    val id = obj.optInt("id", -1)
                    val type = obj.optString("type", "")
                    // The first scrum board wins, else the first candidate:
                    // [(5,"kanban"),(9,"scrum")] picks 9, [(5,"kanban")] picks 5.
                    if (id >= 0) candidates.add(id to type)
                }
                // 只有 scrum/不限制 都可以，这里优先 scrum
                val boardId: Int? = (candidates.firstOrNull { it.second.equals("scrum", ignoreCase = true) }
                    ?: candidates.firstOrNull())?.first

                if (boardId == null) {
                    // 无可用 board，直接标记 done，让调用方仍能继续
                    sprints = emptyList()
                    // Reporting success here lets fetchFields go on to createmeta and priorities
                    // with an empty sprint list.
                    done(true, null)
                    return@fetchBoards
                }

                // 2) 拉取该 board 的 sprint 列表
                api.fetchSprints(
                    config = config,
                    boardId = boardId,
                    onSuccess = { spBody ->
                        val arr = spBody.optJSONArray("values") ?: JSONArray()
                        val list = mutableListOf<JiraSprint>()
                        for (i in 0 until arr.length()) {
                            val o = arr.optJSONObject(i) ?: continue
                            val id = o.optInt("id", -1)
                            val name = o.optString("name", "")
                            val state = o.optString("state", "")
                            // Only entries with a non-negative id and a name are kept; afterwards
                            // those with state "closed" in any case are removed, while other
                            // states, including empty, remain.
                            if (id >= 0 && name.isNotBlank()) list.add(JiraSprint(id, name, state))
                        }
                        // 过滤掉 closed，其它都展示
                        sprints = list.filter { !it.state.equals("closed", ignoreCase = true) }
                        done(true, null)
                    },
                    onError = { e ->
                        sprints = emptyList()
                        done(true, e) // 不阻断其它缓存
                    }
                )
            },
            onError = { _ ->
                // 看板接口失败时降级为不拉 Sprint
                sprints = emptyList()
                done(true, null)
            }
        )
    }

    // ─── 内部：解析 createmeta ──────────────────────────────────────────────────

    private fun parseCreateMeta(json: JSONObject) {
        // Only the first project in the response is read.
        val projects = json.optJSONArray("projects") ?: JSONArray()
        // An empty response clears requiredFields but leaves issueTypes and the other values from
        // earlier runs.
        if (projects.length() == 0) { requiredFields = emptyList(); return }
        val proj = projects.getJSONObject(0)
        val issuetypes = proj.optJSONArray("issuetypes") ?: JSONArray()

        // 缓存所有非子任务 Bug 类型
        val result = mutableListOf<JIRAIssueType>()
        for (i in 0 until issuetypes.length()) {
            val obj = issuetypes.optJSONObject(i) ?: continue
            // Subtask types are left out both here and in the default selection below.
            if (obj.optBoolean("subtask", false)) continue
            val id = obj.optString("id", "")
            val name = obj.optString("name", "")
            if (id.isNotBlank() && name.isNotBlank()) result.add(JIRAIssueType(id, name))
        }
        this.issueTypes = result

        // 选择默认 Bug（优先“缺陷/故障”，其次 bug，最后首项）
        var selected: JSONObject? = null
        // One pass tracks three candidates; bugMatch and firstNonSubtask keep only their first
        // hits, and the bug match is case-insensitive.
        var bugMatch: JSONObject? = null
        var firstNonSubtask: JSONObject? = null
        for (i in 0 until issuetypes.length()) {
            val it = issuetypes.optJSONObject(i) ?: continue
            if (it.optBoolean("subtask", false)) continue
            if (firstNonSubtask == null) firstNonSubtask = it
            val nm = it.optString("name", "")
            // A "缺陷"/"故障" entry wins over any "bug" entry, whatever their order. Subtasks are
            // skipped here.
            if (nm.contains("缺陷") || nm.contains("故障")) { selected = it; break }
            if (bugMatch == null && nm.lowercase().contains("bug")) bugMatch = it
        }
        // Names ["Task", "Bug", "故障"] pick "故障"; ["Task", "bug fix"] pick "bug fix".
        if (selected == null) selected = bugMatch
        // If nothing matches, the first non-subtask entry is used, whatever its name.
        if (selected == null) selected = firstNonSubtask

        // Reached only when no non-subtask type exists; requiredFields is cleared and
        // defaultIssueType keeps its old value.
        if (selected == null) { requiredFields = emptyList(); return }
        defaultIssueType = JIRAIssueType(selected.optString("id", ""), selected.optString("name", ""))

        // Field definitions come only from the selected default type, so fields of other issue
        // types are not cached.
        val fields = selected.optJSONObject("fields") ?: JSONObject()
        // 系统字段黑名单
        val skipKeys = setOf("summary", "description", "project", "reporter", "priority")
        // 业务动态字段白名单（无论 required 与否都保留）
        val allowNameKeywords = listOf(
            "Bug类型",
            "类型", "模块", "工作类型", "Sprint", "sprint", "冲刺", "fixVersion", "修复版本", "版本"
        )

        val dynamicFields = mutableListOf<JiraDynamicField>()

        // Each key is a field id; non-object definitions are skipped and the display name falls
        // back to the key.
        fields.keys().forEach { key ->
            val f = fields.optJSONObject(key) ?: return@forEach
            val name = f.optString("name", key)
            val required = f.optBoolean("required", false)
            val schema = f.optJSONObject("schema") ?: JSONObject()
            val type = schema.optString("type", "")

            // 基础过滤：仅 required=true 或名称命中白名单时纳入
            val isAllowHit = allowNameKeywords.any { name.contains(it) } ||
                    JiraFieldMatchers.containsRiskKeyword(name) ||
                    key.equals("customfield_12448", ignoreCase = true)
            // Keyword matching is by substring of the display name, so "影响版本" hits through "版本";
            // keys in skipKeys are dropped even when whitelisted.
            if (key in skipKeys) return@forEach
            if (!required && !isAllowHit) return@forEach

            // 解析静态可选项（allowedValues）
            val optionValues: List<JiraFieldValue> = when {
                // Options for issuetype come from the issueTypes parsed above, not from this
                // field's allowedValues; a null name falls back to the id.
                key.equals("issuetype", ignoreCase = true) -> {
                    // 优先输出缓存的 Bug类型全集（用于展示全部可用类型）
                    issueTypes.map { JiraFieldValue(it.id, it.name ?: it.id, null) }
                }
                // Sprint options come from the cached sprints, with the numeric sprint id turned
                // into text as the option id.
                key == "customfield_10020" || name.lowercase().contains("sprint") || name.contains("冲刺") -> {
                    // Sprint 动态选项：使用已缓存的 sprint 列表
                    sprints.map { JiraFieldValue(it.id.toString(), it.name, null) }
                }
                // Entries with a blank id are skipped, while a blank name is kept as is.
                key == "fixVersions" -> {
                    val av = f.optJSONArray("allowedValues")
                    if (av != null && av.length() > 0) {
                        (0 until av.length()).mapNotNull { k ->
                            val o = av.optJSONObject(k) ?: return@mapNotNull null
                            val id = o.optString("id", "")
                            val nm = o.optString("name", "")
                            if (id.isNotBlank()) JiraFieldValue(id, nm, null) else null
                        }
                    } else emptyList()
                }
                else -> {
                    val av = f.optJSONArray("allowedValues")
                    if (av != null) {
                        (0 until av.length()).mapNotNull { k ->
                            val o = av.optJSONObject(k) ?: return@mapNotNull null
                            // 无 id 的选项跳过；名称缺省时使用 value
                            val rawId = if (o.has("id")) o.optString("id", "") else {
                                val n = o.optInt("id", -1)
                                if (n >= 0) n.toString() else ""
                            }
                            // Options without a usable id are dropped.
                            if (rawId.isBlank()) return@mapNotNull null
                            // The name falls back to "value", then to the id:
                            // {"id":"7","value":"UI"} gives name "UI" and wire value "UI".
                            val nm = o.optString("name", o.optString("value", rawId))
                            val wire = if (o.has("value")) o.optString("value", null) else null
                            JiraFieldValue(rawId, nm, wire)
                        }
                    } else emptyList()
                }
            }

            // An array schema wins over having options: an array field with options is ARRAY, and
            // a single-value field with options is SELECT.
            val fieldType = when {
                type == "array" -> JiraDynamicFieldType.ARRAY
                optionValues.isNotEmpty() -> JiraDynamicFieldType.SELECT
                type == "number" -> JiraDynamicFieldType.NUMBER
                else -> JiraDynamicFieldType.TEXT
            }

            // Only fields with at least one option are stored, so a required free-text field is
            // not cached.
            if (optionValues.isNotEmpty()) {
                if (key == "fixVersions") {
                    fixVersions = optionValues.toList()
                }
                // The stored required flag is also true for optional fields that hit the
                // whitelist.
                dynamicFields.add(JiraDynamicField(key, name, required || isAllowHit, fieldType, optionValues))
            }
        }

        // 排序：按字段名称排序
        if (dynamicFields.size > 1) dynamicFields.sortBy { it.name }
        // Sorted by display name before publishing, so the order does not follow the JSON key
        // order.
        requiredFields = dynamicFields
    }

    // ─── 便捷 getter ─────────────────────────────────────────────────────────

    /** 是否有有效缓存 */
    val hasCache: Boolean get() = issueTypes.isNotEmpty()
    // 按字段 key 索引的动态字段
    @Volatile
    var fieldMetaByKey: Map<String, JiraDynamicField> = emptyMap()
        /**
         * Filled only by fetchFields after both branches finish, and emptied by clear.
         */
        private set

    companion object {
        @Volatile private var instance: JIRAFieldsCache? = null
        fun getInstance(context: Context): JIRAFieldsCache {
            // Double-checked locking: the volatile field lets the unsynchronized first read see a
            // fully built object, and only the application context is kept.
            return instance ?: synchronized(this) {
                instance ?: JIRAFieldsCache(context.applicationContext).also { instance = it }
            }
        }
    }
}
