/*
 * Drives a full-screen bug report form that turns a title, a description, chosen field values, an
 * assignee and a set of attachments into a new issue through JIRAApiService. Callers enter through
 * start or startWithCallback, which pack a screenshot and optional action-record log data into
 * Intent extras. onCreate unpacks those extras, loads required field definitions from
 * JIRAFieldsCache and builds one tappable row per field. Row selections land in shared state
 * (dynamicFieldValues, selectedPriority, selectedAssignee, linkedIssueKey) that submitBug reads
 * later. Submission runs in a fixed order: resolve the assignee, gather logs and attachments off
 * the main thread, create the issue, upload attachments, link the chosen issue, then show the
 * result and notify any registered callback.
 */
package com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.example.flutter_garvira_plugin_impl.R
import jira.JiraApiService as JIRAApiService
import com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model.Attachment
import jira2.BugInfo
import jira2.IssueResult as BugReportResult
import com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model.DeviceInfo
import com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model.GarviraActionRecordSandbox
import jira2.JiraConfig as JIRAConfig
import com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model.JIRAConfigManager
import com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model.JIRAFieldsCache
import jira2.IssueSearchResult as JIRAIssueSearchResult
import jira2.Priority as JIRAPriority
import jira2.AssignableUser as JiraAssignableUser
import com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model.JiraAssigneeLocalStore
import jira2.JiraDynamicField
import jira2.JiraFieldMatchers
import jira2.JiraFieldValue
import com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model.LinkedIssueDefaults
import jira2.DescriptionFormatter.format as defaultBugDescriptionTemplate
import com.example.flutter_garvira_plugin_impl.garvira_plugin.ui.DokitSafeArea
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Bug report screen that files a JIRA issue with screenshot, logs and attachments.
 */
class BugReporterActivity : AppCompatActivity() {

    /**
     * One instance serves every request this screen makes; onDestroy cancels whatever it still has
     * pending.
     */
    private lateinit var apiService: JIRAApiService
    /**
     * Supplies the saved connection config; most actions reload it with loadConfig and quietly
     * stop when it returns null.
     */
    private lateinit var configManager: JIRAConfigManager

    private lateinit var etTitle: EditText
    private lateinit var etDescription: EditText
    /**
     * Holds only the linked-issue row; it is cleared and refilled together with
     * dynamicFieldsContainer in buildDynamicFieldRows.
     */
    private lateinit var linkedIssueContainer: LinearLayout
    private lateinit var dynamicFieldsContainer: LinearLayout
    /**
     * Horizontal strip of attachment tiles plus a trailing add button, rebuilt from scratch by
     * buildAttachmentStrip after every add or remove.
     */
    private lateinit var attachmentsRow: LinearLayout
    private lateinit var progressBar: ProgressBar
    /**
     * Disabled together with the toolbar submit button while showLoading(true) is in effect, so a
     * second submission cannot be started from either button mid-request.
     */
    private lateinit var btnSubmitBottom: Button

    /**
     * Decoded from the JPEG bytes passed in the intent, and re-encoded to JPEG each time the
     * preview strip or the submission attachment list is built.
     */
    private var screenshotBitmap: Bitmap? = null
    /**
     * Images the user picks in this session. Their list positions double as extraAttachmentIndex
     * in the preview tiles, so a removal by index must be followed by a strip rebuild.
     */
    private val extraAttachments = mutableListOf<Attachment>()
    /**
     * Free text from the caller; when it is non-blank it seeds the description ahead of the saved
     * last description.
     */
    private var extraInfo: String? = null
    /**
     * Name, file path and inline text of the action-record log; the path is tried first and the
     * inline content is the fallback when the path cannot be read.
     */
    private var actionRecordLogName: String? = null
    private var actionRecordLogPath: String? = null
    private var actionRecordLogContent: String? = null
    /**
     * Normalized metadata maps with the keys name, path and content, each key present only when
     * its value is non-empty.
     */
    private var actionRecordExtraAttachments = emptyList<Map<String, String>>()
    /**
     * Memoized timestamped file name for the recent-log attachment, so the preview tile, its
     * deferred builder and the submitted attachment all carry the same name.
     */
    private var generatedRecentLogName: String? = null
    /**
     * Memoized generated action-record log name; it must stay stable because
     * describeDeferredAttachmentUnavailable matches tiles to their source by file name.
     */
    private var generatedActionRecordLogName: String? = null
    /**
     * Key of the issue picked in the linked-issue row; it drives field prefill, assignee
     * resolution and the final issue link.
     */
    private var linkedIssueKey: String? = null
    /**
     * Account id derived from the linked issue's subtasks; it is used at submit only when the user
     * has not picked an assignee.
     */
    private var linkedAssigneeAccountId: String? = null
    private var linkedAssigneeDisplayLabel: String? = null
    /**
     * Explicit user choice; it takes precedence over any linked assignee in resolveFinalAssignee.
     */
    private var selectedAssignee: JiraAssignableUser? = null
    /**
     * Field key mapped to the chosen value for each dynamic row, sent as a copy in BugInfo.
     * Priority is kept separately in selectedPriority and never stored here.
     */
    private val dynamicFieldValues = mutableMapOf<String, JiraFieldValue>()
    /**
     * Priority shown in the priority row and submitted until the user picks another one.
     */
    private var selectedPriority: JIRAPriority = JIRAPriority.HIGH

    /**
     * Value text views by row key: real field keys plus the synthetic keys linked_issue,
     * assignee_picker and priority_fixed. An update through a key with no row is skipped by the
     * safe calls.
     */
    private val rowViews = mutableMapOf<String, TextView>()
    private var onReportComplete: ((BugReportResult) -> Unit)? = null
    /**
     * At most one preview dialog is tracked; previewAttachment ignores taps while it is showing.
     */
    private var attachmentPreviewDialog: AlertDialog? = null

    /**
     * Looks up the shared cache on every read instead of holding a reference.
     */
    private val fieldsCache: JIRAFieldsCache
        get() = JIRAFieldsCache.getInstance(this)

    /** Mutable holder shared between row builders and their callbacks. */
    private class MutableRef<T>(var value: T)

    /** Whether a display name looks like a raw JIRA account id rather than a readable name. */
    private fun isJiraAccountIdLikeDisplayName(displayName: String, accountId: String): Boolean {
        // Any one of the checks below is enough to treat the name as unreadable: a blank name, the
        // account id itself, a masked name containing an asterisk, or a name of eight or more
        // characters that appears inside the id.
        val name = displayName.trim()
        if (name.isEmpty()) return true
        if (name == accountId) return true
        if (name.contains("*")) return true
        if (name.length >= 8 && accountId.contains(name)) return true
        // A name made only of letters, digits, colons, underscores and hyphens that contains a
        // colon, such as abc:123-x, counts as an id; a name with a space never matches this
        // pattern.
        if (name.contains(":") && name.matches(Regex("[A-Za-z0-9:_-]+"))) return true
        // Finally, a run of 16 or more hex digits, such as 0123456789abcdef, counts as an id; a
        // run of 15 does not.
        return name.matches(Regex("[a-fA-F0-9]{16,}"))
    }

    /**
     * Builds the assignee row text for an auto-linked owner. The local store's label wins, then
     * the name with email when the name does not look like an account id; when neither is readable
     * a fixed fallback text with the same prefix is returned, so the row still shows that an owner
     * was linked.
     */
    private fun linkedAssigneeLabel(user: JiraAssignableUser): String {
        val localAssignee = JiraAssigneeLocalStore.findByAccountId(user.accountId)
        val localLabel = localAssignee?.displayLabel ?: when {
            isJiraAccountIdLikeDisplayName(user.displayName, user.accountId) -> null
            else -> user.displayNameWithEmail
        }
        return localLabel?.let { "客户端负责人：$it" } ?: "客户端负责人：已自动关联"
    }

    /**
     * Sets or clears both linked-assignee fields together; a null user resets the id and the label
     * to null.
     */
    private fun applyLinkedAssignee(user: JiraAssignableUser?) {
        linkedAssigneeAccountId = user?.accountId
        linkedAssigneeDisplayLabel = user?.let { linkedAssigneeLabel(it) }
    }

    /**
     * Fills one dynamic field from the linked issue. It returns false when the field is not among
     * the required fields or no allowed value matches, and the current row value is then left
     * untouched.
     */
    private fun applyLinkedIssueField(select: String?, version: String?, definition: JiraDynamicField?): Boolean {
        if (definition == null) return false
        val matched = LinkedIssueDefaults.INSTANCE.matchFieldValue(definition, select, version) ?: return false
        // Overwrites whatever default was chosen when the rows were built.
        dynamicFieldValues[definition.key] = matched
        rowViews[definition.key]?.text = matched.name
        return true
    }

    /**
     * Applies sprint and fix version from the linked issue. Both calls run before their results
     * are combined, so a sprint miss does not stop the fix version from being tried; true means at
     * least one field changed.
     */
    private fun applyLinkedIssueFields(full: JIRAIssueSearchResult): Boolean {
        val sprintApplied = applyLinkedIssueField(
            select = full.sprintId,
            version = full.sprintName,
            definition = fieldsCache.requiredFields.firstOrNull { JiraFieldMatchers.isSprintField(it) },
        )
        val versionApplied = applyLinkedIssueField(
            select = full.fixVersionId,
            version = full.fixVersionName,
            definition = fieldsCache.requiredFields.firstOrNull { JiraFieldMatchers.isFixVersionField(it) },
        )
        return sprintApplied || versionApplied
    }

    /** Sorts subtask candidates by summary, then by key. */
    private fun orderLinkedAssigneeCandidates(candidates: List<Pair<String, String>>): List<Pair<String, String>> {
        // Stable ordering makes candidate probing repeatable. Example: (APP-3, Android), (APP-2,
        // Android), (APP-1, iOS) become APP-2, APP-3, APP-1, because Android sorts before iOS and
        // ties fall back to the key.
        return candidates.sortedWith(compareBy<Pair<String, String>> { it.second }.thenBy { it.first })
    }

    /**
     * Second attempt used when the search result itself carried no usable sprint or fix version;
     * failures are only logged, leaving the current defaults in place.
     */
    private fun fetchAndApplyLinkedIssueFields(issueKey: String) {
        // With no stored config nothing is fetched.
        val config = configManager.loadConfig() ?: return
        apiService.fetchIssueSearchFields(
            config = config,
            issueKey = issueKey,
            success = { full -> runOnUiThread { applyLinkedIssueFields(full) } },
            error = { message ->
                Log.w("BugReporter", "关联工作项字段加载失败: $message")
            }
        )
    }

    /**
     * Finds the client-side owner of the linked issue: it reads the issue's subtasks, orders them,
     * then probes each subtask's assignee. Every branch ends in a single call to done, with null
     * when no owner is found.
     */
    private fun resolveLinkedAssignee(config: JIRAConfig, done: (JiraAssignableUser?) -> Unit) {
        val parentKey = linkedIssueKey
        // No linked issue means nothing to resolve; the previous linked assignee is cleared before
        // null is reported.
        if (parentKey.isNullOrBlank()) {
            linkedAssigneeAccountId = null
            linkedAssigneeDisplayLabel = null
            done(null)
            return
        }

        apiService.fetchIssueSummary(
            config = config,
            issueKey = parentKey,
            onSuccess = { parentIssue ->
                val fields = parentIssue.optJSONObject("fields") ?: JSONObject()
                val subtasks = fields.optJSONArray("subtasks") ?: JSONArray()
                val candidates = mutableListOf<Pair<String, String>>()
                for (i in 0 until subtasks.length()) {
                    // Malformed subtask entries are skipped rather than failing the whole lookup;
                    // entries without a key are dropped as well, since the key is needed for the
                    // assignee request.
                    val item = subtasks.optJSONObject(i) ?: continue
                    val subtaskFields = item.optJSONObject("fields") ?: continue
                    val summary = subtaskFields.optString("summary", "")
                    val key = item.optString("key", "")
                    if (key.isNotBlank()) {
                        candidates.add(key to summary)
                    }
                }
                val orderedCandidates = orderLinkedAssigneeCandidates(candidates)
                Log.d(
                    "BugReporter",
                    "关联工作项按子任务经办人团队识别客户端负责人: issue=$parentKey candidates=${orderedCandidates.joinToString { "${it.first}:${it.second}" }}"
                )
                resolveLinkedAssigneeBySubtaskOwner(config, parentKey, orderedCandidates, done)
            },
            onError = { message ->
                Log.w("BugReporter", "关联工作项子任务加载失败: issue=$parentKey error=$message")
                done(null)
            }
        )
    }

    /**
     * Walks the candidates one at a time, each request started from the previous one's callback,
     * so only one assignee request is issued at a time. The first assignee accepted by
     * JiraAssigneeLocalStore.isClientAccount ends the walk; a non-client assignee or a failed
     * request moves on to the next index.
     */
    private fun resolveLinkedAssigneeBySubtaskOwner(
        config: JIRAConfig,
        issueKey: String,
        candidates: List<Pair<String, String>>,
        done: (JiraAssignableUser?) -> Unit
    ) {
        fun loadAt(index: Int) {
            // Past the last candidate, which includes an empty list at index 0, the walk reports
            // null.
            if (index >= candidates.size) {
                Log.w("BugReporter", "关联工作项子任务经办人均未命中客户端团队: issue=$issueKey")
                done(null)
                return
            }
            val (subtaskKey, summary) = candidates[index]
            apiService.fetchIssueAssignee(
                config = config,
                issueKey = subtaskKey,
                success = { assignee ->
                    val accountId = assignee?.accountId
                    if (JiraAssigneeLocalStore.isClientAccount(accountId)) {
                        Log.d(
                            "BugReporter",
                            "客户端负责人来自客户端团队子任务: issue=$issueKey clientSubtask=$subtaskKey summary=$summary assignee=${assignee?.displayName ?: "null"}"
                        )
                        done(assignee)
                    } else {
                        Log.d(
                            "BugReporter",
                            "跳过非客户端团队子任务: issue=$issueKey subtask=$subtaskKey summary=$summary assignee=${assignee?.displayName ?: "null"}"
                        )
                        // Advancing by one keeps the order from orderLinkedAssigneeCandidates as
                        // the priority order.
                        loadAt(index + 1)
                    }
                },
                error = { message ->
                    Log.w("BugReporter", "子任务经办人加载失败，继续检查下一个: subtask=$subtaskKey error=$message")
                    loadAt(index + 1)
                }
            )
        }
        loadAt(0)
    }

    /**
     * Returns null when no log name can be produced, which means neither a path nor inline content
     * was supplied. A path that is set but unreadable falls through to the inline content; when
     * both fail the result is null.
     */
    private fun buildActionRecordLogAttachment(): Attachment? {
        val attachmentName = getActionRecordLogAttachmentName() ?: return null
        actionRecordLogPath?.takeIf { it.isNotBlank() }?.let { path ->
            val bytes = readSandboxedFile(path)
            if (bytes != null) {
                return Attachment(attachmentName, bytes, "text/plain")
            }
        }
        actionRecordLogContent?.takeIf { it.isNotBlank() }?.let { content ->
            return Attachment(attachmentName, content.toByteArray(Charsets.UTF_8), "text/plain")
        }
        return null
    }

    /**
     * Entries whose name is blank or whose content cannot be obtained are dropped.
     */
    private fun buildActionRecordExtraAttachments(): List<Attachment> {
        return actionRecordExtraAttachments.mapNotNull { meta -> buildActionRecordExtraAttachment(meta) }
    }

    /**
     * Same path-then-inline rule as the main action-record log, driven by one metadata map instead
     * of the activity fields. Every result is labelled text/plain whatever the file actually
     * contains.
     */
    private fun buildActionRecordExtraAttachment(meta: Map<String, String>): Attachment? {
        val name = meta["name"]?.takeIf { it.isNotBlank() } ?: return null
        meta["path"]?.takeIf { it.isNotBlank() }?.let { path ->
            val bytes = readSandboxedFile(path)
            if (bytes != null) {
                return Attachment(name, bytes, "text/plain")
            }
        }
        meta["content"]?.takeIf { it.isNotBlank() }?.let { content ->
            return Attachment(name, content.toByteArray(Charsets.UTF_8), "text/plain")
        }
        return null
    }

    private fun readSandboxedFile(path: String): ByteArray? {
        // Paths are checked against GarviraActionRecordSandbox before any file access. A rejected
        // path yields null, just like a missing file.
        if (!GarviraActionRecordSandbox.INSTANCE.isAllowed(this, path)) {
            Log.w("BugReporter", "操作录制日志路径不在允许范围，已忽略: $path")
            return null
        }
        return try {
            val file = File(path)
            // Directories and missing paths give null instead of throwing.
            if (!file.exists() || !file.isFile) return null
            file.readBytes()
        } catch (e: Exception) {
            Log.w("BugReporter", "读取操作录制日志失败: ${e.message}")
            null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bug_reporter)

        // Intent extras must be read first, because populateDescription and buildAttachmentStrip
        // below depend on the fields set here.
        readActionRecordPayload()

        // Drawing edge to edge removes automatic system-bar padding; the listener below supplies
        // it for the scroll content.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val topBar = findViewById<View>(R.id.topBar)
        val scrollView = findViewById<ScrollView>(R.id.scrollView)
        // Cache original paddings (from layout) before any inset modifications
        val topBarHeight = (56 * resources.displayMetrics.density).toInt()
        val originalScrollPaddingBottom = scrollView.paddingBottom
        DokitSafeArea.applyFixedTopBarInsets(topBar)
        // Keep the scroll content below the fixed top bar and above the bottom system bar
        ViewCompat.setOnApplyWindowInsetsListener(scrollView) { v, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            val bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            // Example: a 154 px top bar plus a 66 px status bar gives 220 px of top padding; left
            // and right padding are forced to zero.
            v.setPadding(0, topBarHeight + top, 0, originalScrollPaddingBottom + bottom)
            insets
        }
        // Requested after the view is attached so the listener gets an insets pass.
        scrollView.post { ViewCompat.requestApplyInsets(scrollView) }

        // Created before any click listener can fire, since every action below goes through it.
        apiService = JIRAApiService(this)
        configManager = JIRAConfigManager.getInstance(this)

        findViewById<ImageButton>(R.id.btnClose).setOnClickListener { closeWithoutSubmit() }
        findViewById<Button>(R.id.btnToolbarSubmit).setOnClickListener { submitBug() }
        btnSubmitBottom = findViewById(R.id.btnSubmitBottom)
        DokitSafeArea.applyBottomMarginInsets(btnSubmitBottom)
        btnSubmitBottom.setOnClickListener { submitBug() }

        etTitle = findViewById(R.id.etTitle)
        etDescription = findViewById(R.id.etDescription)
        enableDescriptionNestedScroll(etDescription)
        linkedIssueContainer = findViewById(R.id.linkedIssueContainer)
        dynamicFieldsContainer = findViewById(R.id.dynamicFieldsContainer)
        attachmentsRow = findViewById(R.id.attachmentsRow)
        progressBar = findViewById(R.id.progressBar)

        findViewById<ImageButton>(R.id.btnClearTitle).setOnClickListener { etTitle.text = null }
        findViewById<ImageButton>(R.id.btnClearDescription).setOnClickListener { etDescription.text = null }

        // Runs before the config check; the decoded bitmap is only used later by the attachment
        // strip and by submission.
        loadScreenshot()

        // Without a stored config the screen closes at once and none of the field, description or
        // attachment setup runs.
        if (!configManager.isConfigured()) {
            Toast.makeText(this, "JIRA 未配置", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Field rows appear asynchronously when the cache fetch returns; the description and the
        // attachment strip are built without waiting for it.
        loadFieldsAndUi()
        populateDescription()
        buildAttachmentStrip()
    }

    /**
     * Lets a long description scroll inside the outer ScrollView. While the text can scroll either
     * way, the parent is told not to intercept touches until the finger lifts or the gesture is
     * cancelled. Returning false keeps the normal EditText touch handling, such as cursor
     * placement.
     */
    private fun enableDescriptionNestedScroll(descriptionView: EditText) {
        descriptionView.setOnTouchListener { v, event ->
            if (v.canScrollVertically(1) || v.canScrollVertically(-1)) {
                v.parent.requestDisallowInterceptTouchEvent(
                    event.action != MotionEvent.ACTION_UP && event.action != MotionEvent.ACTION_CANCEL
                )
            }
            false
        }
    }

    private fun loadScreenshot() {
        // No extra means no screenshot; the bitmap stays null and no screenshot tile or attachment
        // is created.
        val bytes = intent.getByteArrayExtra(EXTRA_SCREENSHOT_BYTE_ARRAY) ?: return
        screenshotBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    /**
     * Shows the spinner while required fields load. A failed fetch shows the error and closes the
     * screen, because the rows cannot be built without field definitions.
     */
    private fun loadFieldsAndUi() {
        val config = configManager.loadConfig() ?: run {
            finish()
            return
        }
        showLoading(true)
        fieldsCache.fetchFields(config) { ok, error ->
            runOnUiThread {
                showLoading(false)
                if (!ok) {
                    Toast.makeText(this, "加载 JIRA 字段失败: $error", Toast.LENGTH_LONG).show()
                    finish()
                    return@runOnUiThread
                }
                buildDynamicFieldRows()
            }
        }
    }

    /**
     * Chooses the starting description in priority order: the action-record sections kept from
     * extraInfo wrapped in the device-info template, then the last submitted description, then the
     * template with an empty body.
     */
    private fun populateDescription() {
        val prefs = getSharedPreferences("bug_reporter", Context.MODE_PRIVATE)
        val lastDescription = prefs.getString(PREF_LAST_DESC, null)
        // Blank extraInfo and a blank kept result both count as absent and fall through to the
        // next source.
        val keptActionRecordSections = extraInfo
            ?.takeIf { it.isNotBlank() }
            ?.let { ActionRecordSections.INSTANCE.keepLastActionRecordSections(it) }
        val actionRecordContent = keptActionRecordSections?.takeIf { it.isNotBlank() }
        when {
            actionRecordContent != null -> {
                etDescription.setText(
                    defaultBugDescriptionTemplate(DeviceInfo.collect(this), actionRecordContent)
                )
            }
            !lastDescription.isNullOrBlank() -> {
                etDescription.setText(lastDescription)
            }
            else -> {
                etDescription.setText(defaultBugDescriptionTemplate(DeviceInfo.collect(this), ""))
            }
        }
    }

    /**
     * Rebuilds every row from the cache, so earlier selections in dynamicFieldValues are discarded
     * and defaults re-applied. Row order is linked issue (own container), assignee, issue type,
     * priority, then the remaining fields by fieldSortIndex; without an issue type field the
     * priority row goes last.
     */
    private fun buildDynamicFieldRows() {
        linkedIssueContainer.removeAllViews()
        dynamicFieldsContainer.removeAllViews()
        rowViews.clear()
        dynamicFieldValues.clear()

        val inflater = LayoutInflater.from(this)
        val appVer = appVersion()
        val cache = fieldsCache
        // Shared by every addRow call in this pass: the sprint row writes its chosen name here and
        // the later fix-version row reads it as a fallback default.
        val linkedFixVersionName = MutableRef<String?>(null)

        // Linked issue row
        addLinkedIssueRow(inflater)

        // Required dynamic fields without priority; the issue type row goes first
        val required = cache.requiredFields.filter { !it.key.equals("priority", ignoreCase = true) }
        val issueTypeDef = required.firstOrNull { it.key.equals("issuetype", ignoreCase = true) }
        val otherFields = required.filter { !it.key.equals("issuetype", ignoreCase = true) }
        // The sort is stable, so fields with equal index keep the cache's order; sprint (2) sorts
        // before fix version (4), which lets the fix-version default see the sprint name.
        val sorted = otherFields.sortedBy { fieldSortIndex(it) }

        addAssigneeRow(inflater, linkedFixVersionName, appVer)

        if (issueTypeDef != null) {
            // Registered under the field's own key so the row text and dynamicFieldValues share
            // it.
            addRow(inflater, linkedFixVersionName, appVer, issueTypeDef.name, issueTypeDef.key, issueTypeDef) {
                showFieldPicker(issueTypeDef)
            }
            // priority_fixed is a display-only key; addRow gets no definition, so no default lands
            // in dynamicFieldValues and the shown value comes from selectedPriority.
            addRow(inflater, linkedFixVersionName, appVer, getString(R.string.bug_reporter_priority), "priority_fixed", null) {
                showPriorityPicker()
            }
            rowViews["priority_fixed"]?.text = selectedPriority.mapToJiraPriorityName()
        }

        sorted.forEach { field ->
            addRow(inflater, linkedFixVersionName, appVer, field.name, field.key, field) {
                showFieldPicker(field)
            }
        }

        // Same priority row as above, placed at the end when the cache has no issue type field.
        if (issueTypeDef == null) {
            addRow(inflater, linkedFixVersionName, appVer, getString(R.string.bug_reporter_priority), "priority_fixed", null) {
                showPriorityPicker()
            }
            rowViews["priority_fixed"]?.text = selectedPriority.mapToJiraPriorityName()
        }
    }

    /**
     * The assignee row shows the manual choice or a placeholder; a linked assignee label is
     * written later by selectLinkedIssue.
     */
    private fun addAssigneeRow(
        inflater: LayoutInflater,
        linkedFixVersionName: MutableRef<String?>,
        appVer: String,
    ) {
        addRow(
            inflater = inflater,
            linkedFixVersionName = linkedFixVersionName,
            appVer = appVer,
            label = getString(R.string.bug_reporter_assignee_label),
            key = "assignee_picker",
            definition = null,
        ) { showAssigneeSearchDialog() }
        rowViews["assignee_picker"]?.text = selectedAssignee?.displayNameWithEmail
            ?: getString(R.string.bug_reporter_assignee_placeholder)
    }

    /**
     * Inflated into its own container and built without addRow, so no default-value logic applies
     * to it.
     */
    private fun addLinkedIssueRow(inflater: LayoutInflater) {
        val rowView = inflater.inflate(R.layout.bug_reporter_select_row, linkedIssueContainer, false)
        val title = rowView.findViewById<TextView>(R.id.tvRowLabel)
        title.text = getString(R.string.bug_reporter_linked_issue_label)
        val valueView = rowView.findViewById<TextView>(R.id.tvRowValue)
        rowViews["linked_issue"] = valueView
        rowView.setOnClickListener { showLinkedIssueMenu() }
        linkedIssueContainer.addView(rowView)
        valueView.text = getString(R.string.bug_reporter_linked_issue_placeholder)
    }

    /**
     * Inflates one tappable row and registers its value view under key, replacing any earlier view
     * with that key. For rows with a field definition a default is chosen and stored at once;
     * risk-level and bug-type fields without a default show a please-select prompt instead of a
     * value.
     */
    private fun addRow(
        inflater: LayoutInflater,
        linkedFixVersionName: MutableRef<String?>,
        appVer: String,
        label: String,
        key: String,
        definition: JiraDynamicField?,
        onClick: () -> Unit
    ) {
        val rowView = inflater.inflate(R.layout.bug_reporter_select_row, dynamicFieldsContainer, false)
        val title = rowView.findViewById<TextView>(R.id.tvRowLabel)
        title.text = label
        val valueView = rowView.findViewById<TextView>(R.id.tvRowValue)
        rowViews[key] = valueView
        rowView.setOnClickListener { onClick() }
        dynamicFieldsContainer.addView(rowView)

        definition?.let { def ->
            val pick = pickDefault(appVer, linkedFixVersionName, def)
            if (pick != null) {
                dynamicFieldValues[def.key] = pick
                valueView.text = pick.name
                // Records the sprint name for the fix-version fallback in pickDefault.
                if (JiraFieldMatchers.isSprintField(def)) {
                    linkedFixVersionName.value = pick.name
                }
            } else if (JiraFieldMatchers.isRiskLevelField(def) || JiraFieldMatchers.isBugTypeField(def)) {
                valueView.text = "请选择"
            }
        }
    }

    /**
     * Lower indices sort first, and unmatched fields get 50, so they follow every recognised one.
     * Example: a field passing the sprint check scores 2 and sorts before one passing the
     * fix-version check at 4.
     */
    private fun fieldSortIndex(field: JiraDynamicField): Int {
        val lower = field.name.lowercase()
        return when {
            JiraFieldMatchers.isSprintField(field) -> 2
            JiraFieldMatchers.isRiskLevelField(field) -> 3
            JiraFieldMatchers.isFixVersionField(field) -> 4
            JiraFieldMatchers.isBugTypeField(field) -> 5
            // Checked on the lower-cased display name, only after every matcher check has failed.
            lower.contains("模块") -> 6
            else -> 50
        }
    }

    /**
     * Default chain: BugReporterFieldDefaults.selectDefault with the app version; for fixVersions
     * only (case ignored), the allowed value whose name equals the sprint name chosen earlier;
     * then the first allowed value, except for risk-level and bug-type fields, which stay unset so
     * the user must choose. Returns null when nothing matches or allowedValues is empty.
     */
    private fun pickDefault(
        appVersion: String,
        linkedFixVersionName: MutableRef<String?>,
        field: JiraDynamicField
    ): JiraFieldValue? {
        var selected = BugReporterFieldDefaults.INSTANCE.selectDefault(field, appVersion)
        if (selected == null && field.key.equals("fixVersions", ignoreCase = true)) {
            linkedFixVersionName.value?.let { linked ->
                selected = field.allowedValues.firstOrNull { it.name == linked }
            }
        }
        if (selected == null && !JiraFieldMatchers.isRiskLevelField(field) && !JiraFieldMatchers.isBugTypeField(field)) {
            selected = field.allowedValues.firstOrNull()
        }
        return selected
    }

    /**
     * Lists every allowed value; picking one overwrites the stored value and the row text.
     * Risk-level and bug-type fields also get a clear button that removes the stored value,
     * matching their no-default rule in pickDefault.
     */
    private fun showFieldPicker(field: JiraDynamicField) {
        val names = field.allowedValues.map { it.name }.toTypedArray()
        val builder = AlertDialog.Builder(this)
            .setTitle(field.name)
            .setItems(names) { _, which ->
                val value = field.allowedValues[which]
                dynamicFieldValues[field.key] = value
                rowViews[field.key]?.text = value.name
            }
            .setNegativeButton(R.string.cancel, null)
        if (JiraFieldMatchers.isRiskLevelField(field) || JiraFieldMatchers.isBugTypeField(field)) {
            builder.setNeutralButton(R.string.clear) { _, _ ->
                dynamicFieldValues.remove(field.key)
                rowViews[field.key]?.text = "请选择"
            }
        }
        builder.show()
    }

    /**
     * Offers the cache's priorities minus any that map to P4. When that leaves nothing, for
     * example with an empty cache, a fixed list of four priorities is offered instead. The tapped
     * index goes into options, so labels and options must stay in the same order.
     */
    private fun showPriorityPicker() {
        val filtered = fieldsCache.priorities.filter { it.mapToJiraPriorityName() != "P4" }
        val options = if (filtered.isEmpty()) {
            listOf(JIRAPriority.HIGHEST, JIRAPriority.HIGH, JIRAPriority.MEDIUM, JIRAPriority.LOW)
        } else {
            filtered
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.bug_reporter_pick_priority)
            .setItems(options.map { it.mapToJiraPriorityName() }.toTypedArray()) { _, which ->
                selectedPriority = options[which]
                rowViews["priority_fixed"]?.text = selectedPriority.mapToJiraPriorityName()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * The first three choices open a locally stored team list; the fourth, and any other index,
     * opens free-text search. Clear removes the manual choice and falls back to the linked label.
     */
    private fun showAssigneeSearchDialog() {
        val options = arrayOf(
            getString(R.string.bug_reporter_assignee_team_client),
            getString(R.string.bug_reporter_assignee_team_web),
            getString(R.string.bug_reporter_assignee_team_server),
            getString(R.string.bug_reporter_search)
        )
        AlertDialog.Builder(this)
            .setTitle(R.string.bug_reporter_assignee_pick_title)
            .setItems(options) { _, which ->
                when (which) {
                    0 -> showLocalAssigneeTeamPicker(JiraAssigneeLocalStore.Team.CLIENT)
                    1 -> showLocalAssigneeTeamPicker(JiraAssigneeLocalStore.Team.WEB)
                    2 -> showLocalAssigneeTeamPicker(JiraAssigneeLocalStore.Team.SERVER)
                    else -> showAssigneeKeywordSearchDialog()
                }
            }
            .setNeutralButton(R.string.clear) { _, _ -> clearSelectedAssignee() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * A team with no stored members only shows a toast.
     */
    private fun showLocalAssigneeTeamPicker(team: JiraAssigneeLocalStore.Team) {
        val matches = JiraAssigneeLocalStore.findByTeam(team)
        if (matches.isEmpty()) {
            Toast.makeText(this, R.string.bug_reporter_assignee_empty, Toast.LENGTH_SHORT).show()
            return
        }
        showLocalAssigneePicker(matches)
    }

    /**
     * One search result row. Local entries may still need a remote lookup when they lack an
     * account id, Remote entries already carry one; label is the text shown in the list.
     */
    sealed class AssigneeSearchItem(val label: String) {
        class Local(val assignee: JiraAssigneeLocalStore.LocalAssignee) : AssigneeSearchItem(assignee.displayLabel)
        class Remote(val assignee: JiraAssignableUser) : AssigneeSearchItem(assignee.displayNameWithEmail)
    }

    /**
     * Builds a dialog with a search box, a status line and a result list. The lists, adapter,
     * handler, generation counter and dialog reference exist only for this dialog and are shared
     * with the text watcher and search callbacks through parameters and MutableRef.
     */
    private fun showAssigneeKeywordSearchDialog() {
        val dialogPadding = 20.dp()
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dialogPadding, 12.dp(), dialogPadding, 4.dp())
        }
        val input = EditText(this).apply {
            hint = getString(R.string.bug_reporter_assignee_search_hint)
        }
        val statusView = TextView(this).apply {
            text = getString(R.string.bug_reporter_assignee_search_hint)
            setPadding(0, 12.dp(), 0, 8.dp())
        }
        val listView = ListView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                280.dp()
            )
        }
        // Backing list for the adapter; renderAssigneeSearchResult mutates it in place and then
        // notifies the adapter.
        val displayed = mutableListOf<String>()
        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_list_item_1,
            displayed
        )
        // Parallel to displayed: position n in the list view maps to searchItems[n].
        val searchItems = mutableListOf<AssigneeSearchItem>()
        val handler = Handler(Looper.getMainLooper())
        // Bumped on every text change; a remote result is applied only while it still carries the
        // latest value.
        val searchGeneration = MutableRef(0)
        // Filled after create() so the item listener can dismiss the dialog it lives in.
        val dialogRef = MutableRef<AlertDialog?>(null)

        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ ->
            val item = searchItems[position]
            when (item) {
                is AssigneeSearchItem.Local -> {
                    // May start a remote lookup if the local entry has no account id.
                    applyLocalSelection(item.assignee)
                }
                is AssigneeSearchItem.Remote -> {
                    selectedAssignee = item.assignee
                    rowViews["assignee_picker"]?.text = item.assignee.displayNameWithEmail
                }
            }
            dialogRef.value?.dismiss()
        }

        input.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    performAssigneeSearch(handler, searchGeneration, searchItems, displayed, adapter, statusView, listView, s?.toString().orEmpty())
                }
            }
        )

        container.addView(input)
        container.addView(statusView)
        container.addView(listView)
        // Initial state: list hidden, hint shown.
        renderAssigneeSearchResult(
            searchItems = searchItems,
            displayed = displayed,
            adapter = adapter,
            statusView = statusView,
            listView = listView,
            items = emptyList(),
            status = getString(R.string.bug_reporter_assignee_search_hint),
            showList = false
        )

        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.bug_reporter_search)
            .setView(container)
            .setNegativeButton(R.string.cancel, null)
            .create()

        dialogRef.value = dialog
        // Dismissal removes any debounced search still pending on this handler.
        dialog.setOnDismissListener { handler.removeCallbacksAndMessages(null) }
        dialog.show()
    }

    /**
     * Handles one text change. Pending remote searches are removed and the generation advanced
     * first, so older in-flight responses are ignored. Empty input restores the hint, local store
     * matches show at once with no network call, and otherwise a remote search is posted after 300
     * ms. Example: typing a, l, i quickly posts three times, the first two posts are removed, and
     * only the search for ali runs, with token 3 if the counter started at 0.
     */
    private fun performAssigneeSearch(
        handler: Handler,
        searchGeneration: MutableRef<Int>,
        searchItems: MutableList<AssigneeSearchItem>,
        displayed: MutableList<String>,
        adapter: ArrayAdapter<String>,
        statusView: TextView,
        listView: ListView,
        keyword: String,
    ) {
        val query = keyword.trim()
        handler.removeCallbacksAndMessages(null)
        searchGeneration.value += 1

        if (query.isEmpty()) {
            renderAssigneeSearchResult(
                searchItems = searchItems,
                displayed = displayed,
                adapter = adapter,
                statusView = statusView,
                listView = listView,
                items = emptyList(),
                status = getString(R.string.bug_reporter_assignee_search_hint),
                showList = false
            )
            return
        }

        val local = JiraAssigneeLocalStore.search(query)
        if (local.isNotEmpty()) {
            renderAssigneeSearchResult(
                searchItems = searchItems,
                displayed = displayed,
                adapter = adapter,
                statusView = statusView,
                listView = listView,
                items = local.map { AssigneeSearchItem.Local(it) },
                status = "",
                showList = true
            )
            return
        }

        // Captured before the delay, so any later keystroke makes this token stale.
        val token = searchGeneration.value
        handler.postDelayed(
            {
                searchRemoteAssignees(
                    searchItems = searchItems,
                    displayed = displayed,
                    adapter = adapter,
                    statusView = statusView,
                    listView = listView,
                    searchGeneration = searchGeneration,
                    query = query,
                    token = token
                )
            },
            300L
        )
    }

    /**
     * Replaces both parallel lists together so positions stay aligned. showList true hides the
     * status text and shows the list; false does the reverse.
     */
    private fun renderAssigneeSearchResult(
        searchItems: MutableList<AssigneeSearchItem>,
        displayed: MutableList<String>,
        adapter: ArrayAdapter<String>,
        statusView: TextView,
        listView: ListView,
        items: List<AssigneeSearchItem>,
        status: String,
        showList: Boolean,
    ) {
        searchItems.clear()
        searchItems.addAll(items)
        displayed.clear()
        displayed.addAll(items.map { it.label })
        adapter.notifyDataSetChanged()
        statusView.text = status
        statusView.visibility = if (showList) View.GONE else View.VISIBLE
        listView.visibility = if (showList) View.VISIBLE else View.GONE
    }

    /**
     * Runs from the handler post on the main looper. It shows a searching status, then applies
     * results only while token still equals the generation counter; an empty result shows the
     * empty message and an error shows its message in the status line.
     */
    private fun searchRemoteAssignees(
        searchItems: MutableList<AssigneeSearchItem>,
        displayed: MutableList<String>,
        adapter: ArrayAdapter<String>,
        statusView: TextView,
        listView: ListView,
        searchGeneration: MutableRef<Int>,
        query: String,
        token: Int,
    ) {
        val config = configManager.loadConfig()
        // A missing config ends the search with a status message instead of a request.
        if (config == null) {
            renderAssigneeSearchResult(
                searchItems = searchItems,
                displayed = displayed,
                adapter = adapter,
                statusView = statusView,
                listView = listView,
                items = emptyList(),
                status = "JIRA 未配置",
                showList = false
            )
            return
        }
        renderAssigneeSearchResult(
            searchItems = searchItems,
            displayed = displayed,
            adapter = adapter,
            statusView = statusView,
            listView = listView,
            items = emptyList(),
            status = "搜索中...",
            showList = false
        )
        apiService.searchAssignableUsers(
            config = config,
            query = query,
            onSuccess = { users ->
                runOnUiThread {
                    // Stale response from an earlier query: discarded without touching the lists.
                    if (token != searchGeneration.value) return@runOnUiThread
                    if (users.isEmpty()) {
                        renderAssigneeSearchResult(
                            searchItems = searchItems,
                            displayed = displayed,
                            adapter = adapter,
                            statusView = statusView,
                            listView = listView,
                            items = emptyList(),
                            status = getString(R.string.bug_reporter_assignee_empty),
                            showList = false
                        )
                    } else {
                        renderAssigneeSearchResult(
                            searchItems = searchItems,
                            displayed = displayed,
                            adapter = adapter,
                            statusView = statusView,
                            listView = listView,
                            items = users.map { AssigneeSearchItem.Remote(it) },
                            status = "",
                            showList = true
                        )
                    }
                }
            },
            onError = { message ->
                runOnUiThread {
                    if (token != searchGeneration.value) return@runOnUiThread
                    renderAssigneeSearchResult(
                        searchItems = searchItems,
                        displayed = displayed,
                        adapter = adapter,
                        statusView = statusView,
                        listView = listView,
                        items = emptyList(),
                        status = message,
                        showList = false
                    )
                }
            }
        )
    }

    /**
     * A local entry with an account id becomes the manual assignee directly. One without an id
     * triggers a remote search by email, or by name when the email is blank, and the user picks
     * from those results.
     */
    private fun applyLocalSelection(assignee: JiraAssigneeLocalStore.LocalAssignee) {
        val accountId = assignee.accountId
        if (!accountId.isNullOrBlank()) {
            selectedAssignee = JiraAssignableUser(
                accountId,
                assignee.name,
                assignee.email
            )
            rowViews["assignee_picker"]?.text = selectedAssignee?.displayNameWithEmail
        } else {
            searchAssignableUsers(assignee.email?.takeIf { it.isNotBlank() } ?: assignee.name)
        }
    }

    /**
     * Picking a user sets the manual assignee; the tapped index maps straight into users.
     */
    private fun showAssigneePicker(users: List<JiraAssignableUser>) {
        val names = users.map { it.displayNameWithEmail }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(R.string.bug_reporter_assignee_pick_title)
            .setItems(names) { _, which ->
                val user = users[which]
                selectedAssignee = user
                rowViews["assignee_picker"]?.text = user.displayNameWithEmail
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Picking routes through applyLocalSelection, so entries without an account id still end in a
     * remote lookup.
     */
    private fun showLocalAssigneePicker(matches: List<JiraAssigneeLocalStore.LocalAssignee>) {
        AlertDialog.Builder(this)
            .setTitle(R.string.bug_reporter_assignee_pick_title)
            .setItems(matches.map { it.displayLabel }.toTypedArray()) { _, which ->
                applyLocalSelection(matches[which])
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Converts dp to pixels with truncation; at density 2.75, 20.dp() gives 55.
     */
    private fun Int.dp(): Int = (this * resources.displayMetrics.density).toInt()

    /**
     * Only the manual choice is cleared; a linked assignee, if any, remains and its label shows in
     * the row again.
     */
    private fun clearSelectedAssignee() {
        selectedAssignee = null
        rowViews["assignee_picker"]?.text = linkedAssigneeDisplayLabel
            ?: getString(R.string.bug_reporter_assignee_placeholder)
    }

    /**
     * Used when a local entry lacks an account id; it shows the screen spinner, opens
     * showAssigneePicker on results and shows a toast for no results or an error.
     */
    private fun searchAssignableUsers(keyword: String) {
        val config = configManager.loadConfig() ?: return
        showLoading(true)
        apiService.searchAssignableUsers(
            config = config,
            query = keyword,
            onSuccess = { users ->
                runOnUiThread {
                    showLoading(false)
                    if (users.isEmpty()) {
                        Toast.makeText(this, R.string.bug_reporter_assignee_empty, Toast.LENGTH_SHORT).show()
                    } else {
                        showAssigneePicker(users)
                    }
                }
            },
            onError = { message ->
                runOnUiThread {
                    showLoading(false)
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                }
            }
        )
    }

    private fun searchAssigneesWithLocalFallback(keyword: String) {
        val local = JiraAssigneeLocalStore.search(keyword)
        if (local.isNotEmpty()) {
            showLocalAssigneePicker(local)
            return
        }
        searchAssignableUsers(keyword)
    }

    /**
     * Offers recent open issues first, filtered by the cache's fixVersions; if that request fails
     * the screen falls back to the keyword search dialog instead of showing an error.
     */
    private fun showLinkedIssueMenu() {
        val config = configManager.loadConfig() ?: return
        showLoading(true)
        apiService.fetchRecentOpenRequirementIssues(
            config = config,
            fixVersionNames = fieldsCache.fixVersions,
            success = { issues ->
                runOnUiThread {
                    showLoading(false)
                    showLinkedIssuePicker(issues)
                }
            },
            error = { message ->
                runOnUiThread {
                    showLoading(false)
                    Log.w("BugReporter", "最近关联工作项加载失败，回退搜索: $message")
                    showLinkedIssueSearch()
                }
            }
        )
    }

    /**
     * labels and actions are appended in lockstep so the tapped index runs the matching action. A
     * search entry is always appended, and a clear entry only when an issue is already linked.
     */
    private fun showLinkedIssuePicker(issues: List<JIRAIssueSearchResult>) {
        val labels = mutableListOf<String>()
        val actions = mutableListOf<() -> Unit>()
        issues.forEach { issue ->
            labels.add(linkedIssueOptionTitle(issue))
            actions.add { selectLinkedIssue(issue) }
        }
        labels.add(if (issues.isEmpty()) "搜索工作项" else "搜索更多...")
        actions.add { showLinkedIssueSearch() }
        if (!linkedIssueKey.isNullOrBlank()) {
            labels.add("清除已关联")
            actions.add {
                // Clearing the link also resets the linked and manual assignee and both row texts,
                // so no owner from the old issue carries over.
                linkedIssueKey = null
                linkedAssigneeAccountId = null
                linkedAssigneeDisplayLabel = null
                selectedAssignee = null
                rowViews["linked_issue"]?.text = getString(R.string.bug_reporter_linked_issue_placeholder)
                rowViews["assignee_picker"]?.text = getString(R.string.bug_reporter_assignee_placeholder)
            }
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.bug_reporter_linked_issue)
            .setItems(labels.toTypedArray()) { _, which -> actions[which]() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Example: key APP-12, summary Login, status Open, fix version 1.2 and no sprint give APP-12
     * Login（Open · 1.2）; when all three extras are blank the bracketed suffix is omitted.
     */
    private fun linkedIssueOptionTitle(issue: JIRAIssueSearchResult): String {
        val parts = listOfNotNull(
            issue.statusName?.takeIf { it.isNotBlank() },
            issue.fixVersionName?.takeIf { it.isNotBlank() },
            issue.sprintName?.takeIf { it.isNotBlank() },
        )
        val suffix = if (parts.isEmpty()) "" else "（${parts.joinToString(" · ")}）"
        return "${issue.key} ${issue.summary}$suffix"
    }

    /**
     * Input is trimmed and only a non-empty keyword starts a search.
     */
    private fun showLinkedIssueSearch() {
        val input = EditText(this)
        input.hint = "KEY 或关键词"
        AlertDialog.Builder(this)
            .setTitle(R.string.bug_reporter_search_issue)
            .setView(input)
            .setPositiveButton("搜索") { _, _ ->
                val keyword = input.text?.toString()?.trim().orEmpty()
                if (keyword.isNotEmpty()) searchIssues(keyword)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Results open an untitled picker listing key and summary, and a tap links that issue; no
     * results shows a toast.
     */
    private fun searchIssues(keyword: String) {
        val config = configManager.loadConfig() ?: return
        showLoading(true)
        apiService.searchIssuePicker(
            config = config,
            query = keyword,
            onSuccess = { issues ->
                runOnUiThread {
                    showLoading(false)
                    if (issues.isEmpty()) {
                        Toast.makeText(this, "无结果", Toast.LENGTH_SHORT).show()
                        return@runOnUiThread
                    }
                    val labels = issues.map { "${it.key}  ${it.summary}" }.toTypedArray()
                    AlertDialog.Builder(this)
                        .setItems(labels) { _, which -> selectLinkedIssue(issues[which]) }
                        .show()
                }
            },
            onError = { message ->
                runOnUiThread {
                    showLoading(false)
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                }
            }
        )
    }

    /**
     * Sets the link and clears the previous issue's linked assignee at once. Sprint and fix
     * version come from the search result, and the full field set is fetched only when neither
     * applies. The owner lookup is asynchronous; its result is dropped if another issue was linked
     * meanwhile, and it changes the row only when no manual assignee is set.
     */
    private fun selectLinkedIssue(issue: JIRAIssueSearchResult) {
        linkedIssueKey = issue.key
        linkedAssigneeAccountId = null
        linkedAssigneeDisplayLabel = null
        rowViews["linked_issue"]?.text = "${issue.key}: ${issue.summary}"
        if (!applyLinkedIssueFields(issue)) {
            fetchAndApplyLinkedIssueFields(issue.key)
        }
        val config = configManager.loadConfig() ?: return
        resolveLinkedAssignee(config) { assignee ->
            runOnUiThread {
                if (linkedIssueKey != issue.key) return@runOnUiThread
                applyLinkedAssignee(assignee)
                if (selectedAssignee == null) {
                    rowViews["assignee_picker"]?.text = linkedAssigneeDisplayLabel
                        ?: getString(R.string.bug_reporter_assignee_placeholder)
                }
            }
        }
    }

    /**
     * Tile order follows buildPreviewAttachments, and the add button is always last.
     */
    private fun buildAttachmentStrip() {
        attachmentsRow.removeAllViews()
        buildPreviewAttachments().forEach { item ->
            attachmentsRow.addView(createAttachmentPreviewView(item))
        }
        val add = LayoutInflater.from(this).inflate(
            R.layout.bug_reporter_add_attachment,
            attachmentsRow,
            false
        )
        add.setOnClickListener { pickImage() }
        attachmentsRow.addView(add)
    }

    /**
     * Re-encodes the picked image as JPEG at quality 80 under a timestamped name, so every picked
     * image is sent as image/jpeg. Any failure, including decoding, shows the exception message
     * and adds nothing.
     */
    private fun addAttachment(uri: Uri) {
        try {
            @Suppress("DEPRECATION")
            val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri)
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)
            extraAttachments.add(
                Attachment(
                    fileName = "attachment_${System.currentTimeMillis()}.jpg",
                    data = stream.toByteArray(),
                    mimeType = "image/jpeg"
                )
            )
            buildAttachmentStrip()
        } catch (e: Exception) {
            Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Assembles the submission list in a fixed order: screenshot, picked images, action-record
     * log, action-record extras, then recent logs. Action-record files are read here, which is why
     * submitBug calls this on a background thread.
     */
    private fun buildAttachmentList(logs: String): List<Attachment> {
        val attachments = mutableListOf<Attachment>()
        screenshotBitmap?.let { bmp ->
            val stream = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, stream)
            attachments.add(
                Attachment("screenshot.jpg", stream.toByteArray(), "image/jpeg")
            )
        }
        attachments.addAll(extraAttachments)
        buildActionRecordLogAttachment()?.let { attachments.add(it) }
        attachments.addAll(buildActionRecordExtraAttachments())
        // Logs are attached only when a provider exists and the collected text is non-blank,
        // reusing the name the preview tile already showed.
        if (BugReporterService.logProvider != null && logs.isNotBlank()) {
            val logName = generatedRecentLogName
                ?: "logs_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}.txt"
            generatedRecentLogName = logName
            attachments.add(
                Attachment(
                    fileName = logName,
                    data = logs.toByteArray(Charsets.UTF_8),
                    mimeType = "text/plain"
                )
            )
        }
        return attachments
    }

    /**
     * Mirrors buildAttachmentList for display. The screenshot and picked images carry their bytes;
     * action-record and log entries carry empty bytes plus a deferred builder, so nothing is read
     * until a tile is tapped. The log tile appears whenever a provider exists, even if the logs
     * turn out blank and are left out at submit.
     */
    private fun buildPreviewAttachments(): List<AttachmentPreviewItem> {
        val attachments = mutableListOf<AttachmentPreviewItem>()
        screenshotBitmap?.let { bmp ->
            val stream = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, stream)
            attachments.add(
                AttachmentPreviewItem("screenshot.jpg", stream.toByteArray(), "image/jpeg")
            )
        }
        extraAttachments.forEachIndexed { index, attachment ->
            attachments.add(
                AttachmentPreviewItem(
                    fileName = attachment.fileName,
                    data = attachment.data,
                    mimeType = attachment.mimeType,
                    extraAttachmentIndex = index
                )
            )
        }
        getActionRecordLogAttachmentName()?.let { attachmentName ->
            attachments.add(
                AttachmentPreviewItem(
                    fileName = attachmentName,
                    data = EMPTY_BYTES,
                    mimeType = "text/plain",
                    dataDeferred = true,
                    deferredBuilder = { buildActionRecordLogAttachment() }
                )
            )
        }
        for (meta in actionRecordExtraAttachments) {
            val name = meta["name"]?.takeIf { it.isNotBlank() } ?: continue
            attachments.add(
                AttachmentPreviewItem(
                    fileName = name,
                    data = EMPTY_BYTES,
                    mimeType = "text/plain",
                    dataDeferred = true,
                    deferredBuilder = { buildActionRecordExtraAttachment(meta) }
                )
            )
        }
        if (BugReporterService.logProvider != null) {
            val logName = generatedRecentLogName
                ?: "logs_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}.txt"
            generatedRecentLogName = logName
            attachments.add(
                AttachmentPreviewItem(
                    fileName = logName,
                    data = EMPTY_BYTES,
                    mimeType = "text/plain",
                    dataDeferred = true,
                    deferredBuilder = { buildRecentLogAttachment(logName) }
                )
            )
        }
        return attachments
    }

    /**
     * Collects logs at tap time; blank logs give null, which the deferred opener reports as
     * unavailable.
     */
    private fun buildRecentLogAttachment(fileName: String): Attachment? {
        val logs = collectLogs()
        if (logs.isBlank()) return null
        return Attachment(
            fileName = fileName,
            data = logs.toByteArray(Charsets.UTF_8),
            mimeType = "text/plain"
        )
    }

    /**
     * Builds a square tile PREVIEW_TILE_DP on each side: a thumbnail when the data decodes as an
     * image, otherwise a type label, with the file name below. Only user-picked images get a
     * delete button, because only they carry extraAttachmentIndex.
     */
    private fun createAttachmentPreviewView(item: AttachmentPreviewItem): View {
        val cell = FrameLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                PREVIEW_TILE_DP.dp(),
                PREVIEW_TILE_DP.dp()
            ).apply { marginEnd = 8.dp() }
        }
        val content = LinearLayout(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(4.dp(), 4.dp(), 4.dp(), 4.dp())
            background = attachmentTileBackground()
            isClickable = true
            setOnClickListener { previewAttachment(item) }
        }
        val previewBitmap = decodePreviewImage(item)
        if (previewBitmap != null) {
            content.addView(
                ImageView(this).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0,
                        1f
                    )
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    setImageBitmap(previewBitmap)
                }
            )
        } else {
            content.addView(
                TextView(this).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0,
                        1f
                    )
                    gravity = Gravity.CENTER
                    text = previewTypeLabel(item)
                    setTextColor(ContextCompat.getColor(this@BugReporterActivity, R.color.bug_reporter_accent_yellow))
                    textSize = 16f
                }
            )
        }
        content.addView(
            TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    32.dp()
                )
                gravity = Gravity.CENTER
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.MIDDLE
                text = item.fileName
                setTextColor(ContextCompat.getColor(this@BugReporterActivity, R.color.bug_reporter_text_primary))
                textSize = 10f
            }
        )
        cell.addView(content)

        val extraIndex = item.extraAttachmentIndex
        if (extraIndex != null) {
            val deleteButton = ImageButton(this).apply {
                layoutParams = FrameLayout.LayoutParams(28.dp(), 28.dp(), Gravity.TOP or Gravity.END)
                background = attachmentDeleteBackground()
                setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
                setColorFilter(Color.WHITE)
                contentDescription = "删除附件"
                setPadding(7.dp(), 7.dp(), 7.dp(), 7.dp())
                // The captured index is the position at build time; the strip rebuild after
                // removal gives every tile its new index.
                setOnClickListener { removeExtraAttachment(extraIndex) }
            }
            cell.addView(deleteButton)
        }

        return cell
    }

    /**
     * Two-pass decode: the first pass reads only the dimensions, the second decodes downsampled
     * toward tile size. Deferred items have empty data and never decode here.
     */
    private fun decodePreviewImage(item: AttachmentPreviewItem): Bitmap? {
        if (!item.mimeType.startsWith("image/") || item.data.isEmpty()) return null
        val previewSize = PREVIEW_TILE_DP.dp()
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(item.data, 0, item.data.size, bounds)
        val options = BitmapFactory.Options().apply {
            inSampleSize = calculateInSampleSize(bounds.outWidth, bounds.outHeight, previewSize)
        }
        return BitmapFactory.decodeByteArray(item.data, 0, item.data.size, options)
    }

    /**
     * Anything that is neither text nor video is labelled FILE, including image data that failed
     * to decode.
     */
    private fun previewTypeLabel(item: AttachmentPreviewItem): String {
        return when {
            item.mimeType.startsWith("text/") -> "TXT"
            item.mimeType.startsWith("video/") -> "VIDEO"
            else -> "FILE"
        }
    }

    private fun attachmentTileBackground(): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 8.dp().toFloat()
            setColor(ContextCompat.getColor(this@BugReporterActivity, R.color.bug_reporter_surface))
            setStroke(1.dp(), Color.parseColor("#4DFFFFFF"))
        }
    }

    private fun attachmentDeleteBackground(): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.parseColor("#CC000000"))
            setStroke(1.dp(), Color.parseColor("#66FFFFFF"))
        }
    }

    /**
     * Doubles the sample size while halving the largest side still stays at or above the target.
     * Example: 1080 x 2400 with a 288 px target gives 2400/2=1200, 2400/4=600, 2400/8=300, all at
     * least 288, then 2400/16=150 stops the loop, returning 8. Non-positive sizes, as from a
     * failed bounds decode, give 1.
     */
    private fun calculateInSampleSize(width: Int, height: Int, targetSize: Int): Int {
        if (width <= 0 || height <= 0 || targetSize <= 0) return 1
        var sampleSize = 1
        val largestSide = maxOf(width, height)
        while (largestSide / (sampleSize * 2) >= targetSize) {
            sampleSize *= 2
        }
        return sampleSize
    }

    /**
     * Opens at most one preview at a time. Deferred items are built and handed to the system
     * viewer; decodable images open in an image dialog; text MIME types show the bytes decoded as
     * UTF-8; anything else shows the file name and byte count.
     */
    private fun previewAttachment(item: AttachmentPreviewItem) {
        if (attachmentPreviewDialog?.isShowing == true) return
        if (item.dataDeferred) {
            openDeferredAttachment(item)
            return
        }
        val previewBitmap = decodePreviewImage(item)
        val dialog = if (previewBitmap != null) {
            AlertDialog.Builder(this)
                .setTitle(item.fileName)
                .setView(
                    ImageView(this).apply {
                        adjustViewBounds = true
                        setPadding(12.dp(), 12.dp(), 12.dp(), 12.dp())
                        setImageBitmap(previewBitmap)
                    }
                )
                .setPositiveButton("关闭", null)
                .create()
        } else {
            val text = item.data.toString(Charsets.UTF_8).takeIf {
                item.mimeType.startsWith("text/")
            } ?: "该附件不是文本或图片，暂不支持直接预览。\n\n文件名：${item.fileName}\n大小：${item.data.size} bytes"
            AlertDialog.Builder(this)
                .setTitle(item.fileName)
                .setView(
                    ScrollView(this).apply {
                        addView(
                            TextView(this@BugReporterActivity).apply {
                                setTextColor(ContextCompat.getColor(this@BugReporterActivity, R.color.bug_reporter_text_primary))
                                textSize = 12f
                                setPadding(16.dp(), 12.dp(), 16.dp(), 12.dp())
                                setText(text)
                            }
                        )
                    }
                )
                .setPositiveButton("关闭", null)
                .create()
        }
        showSingleAttachmentPreviewDialog(dialog)
    }

    /**
     * Tracks the dialog so taps are ignored while it shows. The identity check stops a dismiss
     * from an older dialog from clearing a newer one's reference.
     */
    private fun showSingleAttachmentPreviewDialog(dialog: AlertDialog) {
        attachmentPreviewDialog = dialog
        dialog.setOnDismissListener {
            if (attachmentPreviewDialog === dialog) {
                attachmentPreviewDialog = null
            }
        }
        dialog.show()
    }

    /**
     * Builds the content on a new thread, since builders read files or collect logs. A null result
     * or an exception becomes a reason text; back on the main thread either the real attachment or
     * a generated text file explaining the reason opens in the system viewer.
     */
    private fun openDeferredAttachment(item: AttachmentPreviewItem) {
        val builder = item.deferredBuilder
        if (builder == null) {
            openAttachmentUnavailableInfo(item, "附件没有可用的延迟构建器。")
            return
        }
        showLoading(true)
        Thread {
            var opened: Attachment? = null
            var failedReason: String? = null
            try {
                opened = builder.invoke()
                if (opened == null) {
                    failedReason = describeDeferredAttachmentUnavailable(item)
                }
            } catch (e: Exception) {
                failedReason = "打开附件失败: ${e.message ?: e.javaClass.simpleName}"
                Log.w("BugReporter", failedReason)
            }
            // Copied into vals so the main-thread lambda captures fixed values instead of the
            // mutable vars.
            val openedAttachment = opened
            val unavailableReason = failedReason
            runOnUiThread {
                showLoading(false)
                if (openedAttachment == null) {
                    openAttachmentUnavailableInfo(item, unavailableReason ?: "附件内容暂不可用。")
                } else {
                    openAttachmentWithSystemViewer(openedAttachment)
                }
            }
        }.start()
    }

    /**
     * Re-inspects the source to explain a failed build. The tile is matched to its metadata by
     * file name, so the log and extra names must be stable. Checks run in order: sandbox,
     * existence, file type, then a generic read failure; without a path the reason depends on
     * whether this is the recent-log tile.
     */
    private fun describeDeferredAttachmentUnavailable(item: AttachmentPreviewItem): String {
        val meta = if (item.fileName == getActionRecordLogAttachmentName()) {
            mapOf("path" to actionRecordLogPath)
        } else {
            actionRecordExtraAttachments.firstOrNull { it["name"] == item.fileName }
        }
        val path = meta?.get("path")?.takeIf { it.isNotBlank() }
        if (path != null) {
            val file = File(path)
            return when {
                !GarviraActionRecordSandbox.INSTANCE.isAllowed(this, path) -> "路径不在允许范围: $path"
                !file.exists() -> "文件不存在: $path"
                !file.isFile -> "路径不是文件: $path"
                else -> "文件读取失败: $path"
            }
        }
        return if (item.fileName == generatedRecentLogName) {
            "当前没有可用的 GarviRa 运行日志内容。"
        } else {
            "没有路径或内联内容可读取。"
        }
    }

    /**
     * Writes the attachment to the cache and opens it through a chooser with read permission
     * granted. The FileProvider authority is the package name plus a fixed suffix, and a plain
     * file Uri is used if that lookup throws. The MIME type comes from the attachment, then the
     * file extension, then a wildcard.
     */
    private fun openAttachmentWithSystemViewer(attachment: Attachment) {
        val file = writeAttachmentPreviewFile(attachment) ?: run {
            Toast.makeText(this, "附件写入失败", Toast.LENGTH_SHORT).show()
            return
        }
        val uri = try {
            FileProvider.getUriForFile(
                this,
                "${packageName}.flutter_garvira_fileprovider",
                file
            )
        } catch (e: Exception) {
            Log.w("BugReporter", "FileProvider 打开失败，回退 file Uri: ${e.message}")
            StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
            Uri.fromFile(file)
        }
        val mimeType = attachment.mimeType.takeIf { it.isNotBlank() }
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension)
            ?: "*/*"
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mimeType)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            startActivity(Intent.createChooser(intent, "打开文件"))
        } catch (e: Exception) {
            Log.w("BugReporter", "没有可打开附件的应用: ${e.message}")
            Toast.makeText(this, "没有可打开该文件的应用", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Turns a failure into a small text file named after the original, so the user sees the reason
     * through the same viewer flow as real attachments.
     */
    private fun openAttachmentUnavailableInfo(item: AttachmentPreviewItem, reason: String) {
        val text = buildString {
            appendLine("附件内容暂不可用")
            appendLine()
            appendLine("文件名: ${item.fileName}")
            appendLine("原因: $reason")
        }
        val placeholder = Attachment(
            fileName = "unavailable_${safeAttachmentFileName(item.fileName)}.txt",
            data = text.toByteArray(Charsets.UTF_8),
            mimeType = "text/plain"
        )
        openAttachmentWithSystemViewer(placeholder)
    }

    /**
     * Files go into a cache subfolder and are overwritten by name, so two attachments with the
     * same sanitized name share one file. Returns null on any write failure.
     */
    private fun writeAttachmentPreviewFile(attachment: Attachment): File? {
        return try {
            val dir = File(cacheDir, "bug_reporter_previews").apply { if (!exists()) mkdirs() }
            val target = File(dir, safeAttachmentFileName(attachment.fileName))
            target.writeBytes(attachment.data)
            target
        } catch (e: Exception) {
            Log.w("BugReporter", "写入附件预览文件失败: ${e.message}")
            null
        }
    }

    /**
     * Replaces characters not allowed in file names with underscores. Example: logs/a:b?.txt
     * becomes logs_a_b_.txt; a name that is blank after trimming gets a timestamped default.
     */
    private fun safeAttachmentFileName(fileName: String): String {
        return fileName
            .replace(Regex("[\\\\/:*?\"<>|]"), "_")
            .trim()
            .ifEmpty { "attachment_${System.currentTimeMillis()}.txt" }
    }

    /**
     * Indices outside the list are ignored.
     */
    private fun removeExtraAttachment(index: Int) {
        if (index !in extraAttachments.indices) return
        extraAttachments.removeAt(index)
        buildAttachmentStrip()
    }

    /**
     * The result arrives in onActivityResult under PICK_IMAGE_REQUEST.
     */
    private fun pickImage() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(intent, PICK_IMAGE_REQUEST)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Cancelled picks and results without a Uri are ignored.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && uri != null) {
            addAttachment(uri)
        }
    }

    /**
     * Returns an empty string when no log provider is registered.
     */
    private fun collectLogs(): String {
        return BugReporterService.logProvider?.getRecentLogs(1800L, 1000).orEmpty()
    }

    /**
     * Empty on lookup failure or a null version name; pickDefault then receives an empty version.
     */
    private fun appVersion(): String {
        return try {
            packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Null when neither a path nor inline content was given, so no log tile or attachment exists.
     * Otherwise the caller's name wins, then a timestamped name generated once and reused on every
     * later call.
     */
    private fun getActionRecordLogAttachmentName(): String? {
        val hasContent = !actionRecordLogPath.isNullOrBlank() ||
            !actionRecordLogContent.isNullOrBlank()
        if (!hasContent) return null
        return actionRecordLogName?.takeIf { it.isNotBlank() }
            ?: generatedActionRecordLogName
            ?: "action_record_logs_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}.txt".also {
                generatedActionRecordLogName = it
            }
    }

    /**
     * Reads the serialized list with the typed API on SDK 33 and later and the deprecated one
     * before. Each entry must be a map with a resolvable name and at least one of path or content,
     * or it is dropped; empty values are removed so later lookups treat them as absent.
     */
    private fun readActionRecordExtraAttachments(): List<Map<String, String>> {
        val rawList = if (Build.VERSION.SDK_INT >= 33) {
            intent.getSerializableExtra(
                EXTRA_ACTION_RECORD_EXTRA_ATTACHMENTS,
                ArrayList::class.java,
            )
        } else {
            @Suppress("DEPRECATION")
            intent.getSerializableExtra(EXTRA_ACTION_RECORD_EXTRA_ATTACHMENTS)
        } as? List<*> ?: return emptyList()

        return rawList.mapNotNull { item ->
            val map = item as? Map<*, *> ?: return@mapNotNull null
            val path = (map["path"] as? String)?.takeIf { it.isNotBlank() }
            val content = (map["content"] as? String)?.takeIf { it.isNotBlank() }
            val name = resolveExtraLogAttachmentName(map, path)
                ?: return@mapNotNull null
            if (path == null && content == null) {
                return@mapNotNull null
            }
            Log.d(
                "BugReporter",
                "读取录制关联额外附件: rawName=${map["name"]}, pathName=${path?.let { File(it).name }}, resolved=$name"
            )
            mapOf(
                "name" to name,
                "path" to (path ?: ""),
                "content" to (content ?: "")
            ).filterValues { it.isNotEmpty() }
        }
    }

    /**
     * Copies every action-record extra into fields once; later code reads the fields, not the
     * intent.
     */
    private fun readActionRecordPayload() {
        extraInfo = intent.getStringExtra(EXTRA_INFO)
        actionRecordLogName = intent.getStringExtra(EXTRA_ACTION_RECORD_LOG_NAME)
        actionRecordLogPath = intent.getStringExtra(EXTRA_ACTION_RECORD_LOG_PATH)
        actionRecordLogContent = intent.getStringExtra(EXTRA_ACTION_RECORD_LOG_CONTENT)
        actionRecordExtraAttachments = readActionRecordExtraAttachments()
    }

    /**
     * Requires a non-blank trimmed title. The description is saved for next time before the
     * request, so it is kept even if submission fails. Assignee resolution comes first, then logs
     * and attachments are built on a new thread, and issue creation starts back on the main
     * thread; the spinner stays on until a result dialog appears.
     */
    private fun submitBug() {
        val title = etTitle.text?.toString()?.trim().orEmpty()
        if (title.isEmpty()) {
            Toast.makeText(this, "请填写标题", Toast.LENGTH_SHORT).show()
            return
        }
        val config = configManager.loadConfig() ?: return
        showLoading(true)

        val description = etDescription.text?.toString()?.trim().orEmpty()
        getSharedPreferences("bug_reporter", Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_LAST_DESC, description)
            .apply()

        resolveFinalAssignee(config) { assigneeAccountId ->
        Thread {
            // Log collection and attachment file reads happen off the main thread.
            val logs = collectLogs()
            val attachments = buildAttachmentList(logs)

            runOnUiThread {
                // Skips issue creation if the screen is closing by the time the background work
                // finishes.
                if (isFinishing || isDestroyed) return@runOnUiThread
                // Positional arguments must follow BugInfo's constructor order; the field map is
                // copied so later row changes do not alter the submitted values.
                val bugInfo = BugInfo(
                    title,
                    description,
                    DeviceInfo.collect(this),
                    logs,
                    screenshotBitmap,
                    selectedPriority,
                    fieldsCache.defaultIssueType,
                    linkedIssueKey,
                    attachments,
                    dynamicFieldValues.toMap(),
                    assigneeAccountId,
                    null
                )
                // Field metadata and the cache's default issue type id are passed alongside
                // BugInfo.
                apiService.createIssue(
                    config = config,
                    bugInfo = bugInfo,
                    jiraFieldMeta = fieldsCache.fieldMetaByKey,
                    issueTypeIdOverride = fieldsCache.defaultIssueType?.id,
                    onSuccess = { response ->
                        runOnUiThread {
                            uploadAndLink(config, response.key, bugInfo)
                        }
                    },
                    onError = { error ->
                        runOnUiThread {
                            showLoading(false)
                            // The error dialog leaves the screen open so the user can retry; the
                            // result still reaches a registered callback.
                            showErrorDialog(BugReportResult.Error(error, null))
                        }
                    }
                )
            }
        }.start()
        }
    }

    /**
     * Precedence: a non-blank manual assignee, then a previously resolved linked owner, then a
     * fresh lookup from the linked issue, whose result is also stored. With no linked issue the
     * lookup reports null and the issue is created without an assignee id.
     */
    private fun resolveFinalAssignee(config: JIRAConfig, done: (String?) -> Unit) {
        val selected = selectedAssignee?.accountId?.takeIf { it.isNotBlank() }
        if (selected != null) {
            done(selected)
            return
        }
        val linked = linkedAssigneeAccountId?.takeIf { it.isNotBlank() }
        if (linked != null) {
            done(linked)
            return
        }
        resolveLinkedAssignee(config) { assignee ->
            applyLinkedAssignee(assignee)
            done(assignee?.accountId)
        }
    }

    /**
     * Uploads attachments when there are any, then links the issue, then shows success. The upload
     * callback ignores its outcome arguments, so linking and the success dialog follow even when
     * an upload fails.
     */
    private fun uploadAndLink(config: JIRAConfig, issueKey: String, bugInfo: BugInfo) {
        if (bugInfo.attachments.isEmpty()) {
            linkIssue(config, issueKey, bugInfo.linkedIssueKey) {
                finishUploadedIssue(issueKey, config)
            }
            return
        }
        apiService.uploadAttachments(
            config = config,
            issueKey = issueKey,
            attachments = bugInfo.attachments,
            onComplete = { _, _ ->
                runOnUiThread {
                    linkIssue(config, issueKey, bugInfo.linkedIssueKey) {
                        finishUploadedIssue(issueKey, config)
                    }
                }
            }
        )
    }

    /**
     * Creates a Blocks link with the new issue as inward and the linked issue as outward. A blank
     * key skips linking, and done runs after both a successful and a failed link.
     */
    private fun linkIssue(
        config: JIRAConfig,
        newKey: String,
        linkedIssueKey: String?,
        done: () -> Unit
    ) {
        if (linkedIssueKey.isNullOrBlank()) {
            done()
            return
        }
        apiService.createIssueLink(
            config = config,
            inwardIssueKey = newKey,
            outwardIssueKey = linkedIssueKey,
            linkTypeName = "Blocks",
            onSuccess = { _, _ -> done() },
            onError = { _ -> done() }
        )
    }

    /**
     * The base URL loses any trailing slashes before /browse/ and the key are appended, so a base
     * ending in a slash does not produce a double slash.
     */
    private fun finishUploadedIssue(issueKey: String, config: JIRAConfig) {
        showLoading(false)
        showSuccessDialog(
            BugReportResult.Success(
                issueKey,
                "${config.baseURL.trimEnd('/')}/browse/$issueKey"
            )
        )
    }

    /**
     * Also disables both submit buttons, which is what blocks repeat submissions while a request
     * runs.
     */
    private fun showLoading(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
        btnSubmitBottom.isEnabled = !show
        findViewById<Button>(R.id.btnToolbarSubmit).isEnabled = !show
    }

    /**
     * Non-cancelable, so the user must pick view or close; both finish the screen, view first
     * opening the issue URL. The result goes to the callback only if the application implements
     * BugReporterCallbackHolder.
     */
    private fun showSuccessDialog(result: BugReportResult.Success) {
        AlertDialog.Builder(this)
            .setTitle("提交成功")
            .setMessage("Issue 已创建: ${result.issueKey}")
            .setPositiveButton("查看") { _, _ ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(result.issueUrl)))
                finish()
            }
            .setNegativeButton("关闭") { _, _ -> finish() }
            .setCancelable(false)
            .show()
        val holder = application as? BugReporterCallbackHolder
        holder?.callback?.invoke(result)
    }

    private fun showErrorDialog(result: BugReportResult.Error) {
        AlertDialog.Builder(this)
            .setTitle("提交失败")
            .setMessage(result.message)
            .setPositiveButton("确定", null)
            .show()
        val holder = application as? BugReporterCallbackHolder
        holder?.callback?.invoke(result)
    }

    /**
     * Dismisses any preview dialog before the window goes away and cancels pending API requests.
     */
    override fun onDestroy() {
        attachmentPreviewDialog?.dismiss()
        attachmentPreviewDialog = null
        apiService.cancelPending()
        super.onDestroy()
    }

    private fun closeWithoutSubmit() {
        finish()
    }

    /**
     * Preview tile model: data holds the bytes of immediate items, while deferred items carry
     * empty data and a builder invoked on tap. extraAttachmentIndex is set only for user-picked
     * images and enables their delete button.
     */
    data class AttachmentPreviewItem(
        val fileName: String,
        val data: ByteArray,
        val mimeType: String,
        val dataDeferred: Boolean = false,
        val extraAttachmentIndex: Int? = null,
        val deferredBuilder: (() -> Attachment?)? = null,
    )

    companion object {
        private const val EXTRA_SCREENSHOT_BYTE_ARRAY = "screenshot_byte_array"
        private const val EXTRA_INFO = "extra_info"
        private const val EXTRA_ACTION_RECORD_LOG_NAME = "action_record_log_name"
        private const val EXTRA_ACTION_RECORD_LOG_PATH = "action_record_log_path"
        private const val EXTRA_ACTION_RECORD_LOG_CONTENT = "action_record_log_content"
        private const val EXTRA_ACTION_RECORD_EXTRA_ATTACHMENTS = "action_record_extra_attachments"
        /**
         * Request code matched in onActivityResult.
         */
        private const val PICK_IMAGE_REQUEST = 1
        /**
         * Tile edge in dp, also the decode target for thumbnails.
         */
        private const val PREVIEW_TILE_DP = 96
        /**
         * Shared empty payload for deferred preview items.
         */
        private val EMPTY_BYTES = ByteArray(0)

        /**
         * Caller-side counterpart of readActionRecordExtraAttachments: keeps map entries with a
         * resolvable name and a non-blank path or content, and writes them as HashMaps so the list
         * can travel as a Serializable extra. Absent or blank values are left out instead of
         * stored empty.
         */
        private fun normalizeActionRecordAttachments(rawAttachments: List<*>?): List<HashMap<String, String>> {
            if (rawAttachments.isNullOrEmpty()) {
                return emptyList()
            }
            return rawAttachments.mapNotNull { item ->
                val map = item as? Map<*, *> ?: return@mapNotNull null
                val path = map["path"] as? String
                val content = map["content"] as? String
                val name = resolveExtraLogAttachmentName(map, path)
                    ?: return@mapNotNull null
                if (path.isNullOrBlank() && content.isNullOrBlank()) {
                    return@mapNotNull null
                }
                Log.d(
                    "BugReporter",
                    "录制关联额外附件命名: rawName=${map["name"]}, pathName=${path?.let { File(it).name }}, resolved=$name"
                )
                hashMapOf("name" to name).apply {
                    if (!path.isNullOrBlank()) put("path", path)
                    if (!content.isNullOrBlank()) put("content", content)
                }
            }
        }

        /**
         * Name preference: originalName, fileName, filename, then the last segment of path, then
         * name; the first non-blank one wins. Example: with only name=a and path=/x/y/log.txt
         * present the result is log.txt. The chosen name then loses a leading action_record_
         * prefix.
         */
        private fun resolveExtraLogAttachmentName(map: Map<*, *>, path: String?): String? {
            val preferred = listOf("originalName", "fileName", "filename")
                .asSequence()
                .mapNotNull { key -> (map[key] as? String)?.trim()?.takeIf { it.isNotEmpty() } }
                .firstOrNull()
                ?: path?.trim()?.takeIf { it.isNotEmpty() }
                    ?.let { File(it).name }
                    ?.takeIf { it.isNotEmpty() }
                ?: (map["name"] as? String)?.trim()?.takeIf { it.isNotEmpty() }
            return stripWrongActionRecordPrefix(preferred)
        }

        private fun stripWrongActionRecordPrefix(name: String?): String? {
            val raw = name?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            // Example: action_record_trace.txt becomes trace.txt; a name equal to the bare prefix
            // would become empty, so the original is kept.
            return raw.removePrefix("action_record_").takeIf { it.isNotEmpty() } ?: raw
        }

        /**
         * Key under the bug_reporter preferences file for the last submitted description.
         */
        private const val PREF_LAST_DESC = "com.bugreporter.lastDescription"

        /**
         * Entry point for callers. FLAG_ACTIVITY_NEW_TASK lets it be started from a non-activity
         * context. Blank strings are never put into the intent, so the activity reads them back as
         * null.
         */
        fun start(
            context: Context,
            screenshot: Bitmap? = null,
            extraInfo: String? = null,
            actionRecordLogName: String? = null,
            actionRecordLogPath: String? = null,
            actionRecordLogContent: String? = null,
            actionRecordExtraAttachments: List<*>? = null
        ) {
            val intent = Intent(context, BugReporterActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                if (screenshot != null) {
                    val stream = ByteArrayOutputStream()
                    // The screenshot crosses into the activity as JPEG bytes, in the same
                    // format used when it is attached.
                    screenshot.compress(Bitmap.CompressFormat.JPEG, 80, stream)
                    putExtra(EXTRA_SCREENSHOT_BYTE_ARRAY, stream.toByteArray())
                }
                if (!extraInfo.isNullOrBlank()) {
                    putExtra(EXTRA_INFO, extraInfo)
                }
                if (!actionRecordLogName.isNullOrBlank()) {
                    putExtra(EXTRA_ACTION_RECORD_LOG_NAME, actionRecordLogName)
                }
                if (!actionRecordLogPath.isNullOrBlank()) {
                    putExtra(EXTRA_ACTION_RECORD_LOG_PATH, actionRecordLogPath)
                }
                if (!actionRecordLogContent.isNullOrBlank()) {
                    putExtra(EXTRA_ACTION_RECORD_LOG_CONTENT, actionRecordLogContent)
                }
                // Only a non-empty normalized list is attached; wrapping it in an ArrayList makes
                // it Serializable.
                val normalizedAttachments = normalizeActionRecordAttachments(actionRecordExtraAttachments)
                if (normalizedAttachments.isNotEmpty()) {
                    putExtra(
                        EXTRA_ACTION_RECORD_EXTRA_ATTACHMENTS,
                        ArrayList(normalizedAttachments)
                    )
                }
            }
            context.startActivity(intent)
        }

        /**
         * Starts the screen and registers onComplete on the application only when it implements
         * BugReporterCallbackHolder; otherwise the callback is dropped. The screenshot is the only
         * payload passed on.
         */
        fun startWithCallback(
            context: Context,
            screenshot: Bitmap? = null,
            onComplete: (BugReportResult) -> Unit
        ) {
            start(context, screenshot)
            val app = context.applicationContext
            (app as? BugReporterCallbackHolder)?.setCallback(onComplete)
        }
    }
}
