/*
 * Edits the JIRA connection settings in a form drawn edge to edge. onCreate wires the buttons,
 * carries older selections forward and fills the fields from the stored config. Project and
 * employee are held in fields and picked through dialogs, while URL, email and token stay in the
 * edit texts until save. save validates all four values, writes them through the config manager,
 * remembers the selections, clears cached JIRA field data and closes. testConnection checks the
 * typed values without saving them.
 */
package com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import com.example.flutter_garvira_plugin_impl.R
import com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model.JIRAConfigManager
import com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model.JIRAFieldsCache
import com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model.JiraAssigneeLocalStore
import com.example.flutter_garvira_plugin_impl.garvira_plugin.ui.DokitSafeArea
import jira.JiraApiService as JIRAApiService
import jira2.JiraConfig

/**
 * JIRA settings form: site URL, project, the reporting employee (whose email signs in) and the API
 * token. Saving stores them through JIRAConfigManager; the chosen project and employee are also
 * remembered in the "com.bugreporter" preferences, taking over values from the older
 * "jira_config_ui" file.
 */
class JIRAConfigActivity : AppCompatActivity() {

    private lateinit var configManager: JIRAConfigManager
    private lateinit var prefs: SharedPreferences
    private lateinit var etBaseUrl: EditText
    private lateinit var etEmail: EditText
    private lateinit var etApiToken: EditText
    private lateinit var tvProjectValue: TextView
    private lateinit var tvEmployeeValue: TextView

    /**
     * Null or blank means nothing is chosen; showSelections then shows the picker prompt instead.
     */
    private var selectedProjectKey: String? = null
    private var selectedEmployee: String? = null
    /**
     * Built on first use, so opening the form without testing never creates it.
     */
    private val apiService by lazy { JIRAApiService(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_jira_config)
        // Drawing behind the system bars is why the top bar and the scroll view get inset handling
        // next.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        DokitSafeArea.applyFixedTopBarInsets(findViewById<View>(R.id.jiraTopBar))
        DokitSafeArea.applyBottomMarginInsets(findViewById<View>(R.id.jiraConfigScrollView))

        configManager = JIRAConfigManager.getInstance(this)
        prefs = getSharedPreferences(JIRAConfigActivityKt.PREFS_FILE, Context.MODE_PRIVATE)
        // Must run before the selections are read below, or migrated values would only appear on
        // the next launch.
        migrateLegacyPrefs()

        etBaseUrl = findViewById(R.id.etBaseUrl)
        etEmail = findViewById(R.id.etEmail)
        etApiToken = findViewById(R.id.etApiToken)
        tvProjectValue = findViewById(R.id.tvProjectValue)
        tvEmployeeValue = findViewById(R.id.tvEmployeeValue)

        findViewById<ImageButton>(R.id.btnJiraClose).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnSave).setOnClickListener { save() }
        findViewById<ImageButton>(R.id.btnClearEmail).setOnClickListener { etEmail.text = null }
        findViewById<ImageButton>(R.id.btnClearToken).setOnClickListener { etApiToken.text = null }
        findViewById<View>(R.id.rowProject).setOnClickListener { pickProject() }
        findViewById<View>(R.id.rowEmployee).setOnClickListener { pickEmployee() }
        findViewById<TextView>(R.id.tvGetToken).setOnClickListener { openTokenPage() }

        val config = configManager.loadConfig()
        etBaseUrl.setText(config?.baseURL.orEmpty())
        etEmail.setText(config?.email.orEmpty())
        etApiToken.setText(config?.apiToken.orEmpty())
        // The saved config's project wins; the remembered selection is used only when loadConfig
        // returns null.
        selectedProjectKey = config?.projectKey ?: prefs.getString(JIRAConfigActivityKt.KEY_SELECTED_PROJECT, null)
        selectedEmployee = prefs.getString(JIRAConfigActivityKt.KEY_SELECTED_EMPLOYEE, null)
        showSelections()
    }

    /** Copies the project and employee choices from the older preferences file once. */
    private fun migrateLegacyPrefs() {
        val legacy = getSharedPreferences(JIRAConfigActivityKt.LEGACY_PREFS_FILE, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        var changed = false
        for (key in listOf(JIRAConfigActivityKt.KEY_SELECTED_PROJECT, JIRAConfigActivityKt.KEY_SELECTED_EMPLOYEE)) {
            val value = legacy.getString(key, null)
            // Blank legacy values and keys already present in the new file are skipped, so runs
            // after the first copy change nothing.
            if (!value.isNullOrBlank() && !prefs.contains(key)) {
                editor.putString(key, value)
                changed = true
            }
        }
        // The legacy file is left as is, and nothing is written when there was nothing to copy.
        if (changed) editor.apply()
    }

    private fun showSelections() {
        tvProjectValue.text = selectedProjectKey?.takeIf { it.isNotBlank() }
            ?: getString(R.string.jira_pick_project)
        tvEmployeeValue.text = selectedEmployee?.takeIf { it.isNotBlank() }
            ?: getString(R.string.jira_pick_employee)
    }

    private fun pickProject() {
        val input = EditText(this).apply {
            hint = getString(R.string.jira_project_key_hint)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            // Prefilled with the current choice, so pressing OK without editing keeps it.
            setText(selectedProjectKey.orEmpty())
        }
        // On OK the text is trimmed and upper-cased, so " abc " becomes ABC; an empty entry resets
        // the choice to null.
        AlertDialog.Builder(this)
            .setTitle(R.string.jira_pick_project)
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                selectedProjectKey = input.text?.toString()?.trim()?.uppercase()?.takeIf { it.isNotEmpty() }
                showSelections()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Offers the team directory and a custom entry. Picking a member fills in their email; the
     * custom entry keeps whatever email is typed.
     */
    private fun pickEmployee() {
        // Members are listed team by team in enum order: CLIENT, then WEB, then SERVER.
        val members = JiraAssigneeLocalStore.Team.values().flatMap { JiraAssigneeLocalStore.findByTeam(it) }
        // The custom entry is appended last, so its index equals members.size: with three members,
        // rows 0 to 2 are people and row 3 is custom.
        val labels = members.map { it.displayLabel } + getString(R.string.jira_employee_custom)
        AlertDialog.Builder(this)
            .setTitle(R.string.jira_pick_employee)
            .setItems(labels.toTypedArray()) { _, which ->
                if (which < members.size) {
                    val member = members[which]
                    selectedEmployee = member.name
                    // A member without an email leaves whatever is already in the email field.
                    member.email?.takeIf { it.isNotBlank() }?.let { etEmail.setText(it) }
                } else {
                    // The custom choice keeps the typed email and only moves focus there.
                    selectedEmployee = null
                    etEmail.requestFocus()
                }
                showSelections()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun openTokenPage() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(API_TOKEN_PAGE)))
        } catch (e: Exception) {
            Toast.makeText(this, API_TOKEN_PAGE, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The layout's test-connection button: GET myself with the settings as typed, answered by a
     * toast with the account's name or the failure.
     */
    fun testConnection(@Suppress("UNUSED_PARAMETER") view: View) {
        // Built from the field values as they stand, without saving them.
        val config = JiraConfig(
            etBaseUrl.text?.toString()?.trim().orEmpty(), selectedProjectKey?.trim().orEmpty(),
            etEmail.text?.toString()?.trim(), etApiToken.text?.toString()?.trim()
        )
        val show = { text: String -> Toast.makeText(this, getString(R.string.jira_test_connection) + ": " + text, Toast.LENGTH_LONG).show() }
        // The same toast lambda serves as both result callbacks, so success and failure differ
        // only in the text after the prefix.
        apiService.fetchMyself(config, show, show)
    }

    private fun save() {
        val baseUrl = etBaseUrl.text?.toString()?.trim().orEmpty()
        val email = etEmail.text?.toString()?.trim().orEmpty()
        val token = etApiToken.text?.toString()?.trim().orEmpty()
        val project = selectedProjectKey?.trim().orEmpty()
        // Fields are checked in form order and only the first gap is reported: with both URL and
        // token empty, only the URL hint is shown.
        val missing = when {
            baseUrl.isEmpty() -> R.string.jira_hint_url
            project.isEmpty() -> R.string.jira_pick_project
            email.isEmpty() -> R.string.jira_hint_email
            token.isEmpty() -> R.string.jira_hint_token
            else -> null
        }
        if (missing != null) {
            Toast.makeText(this, missing, Toast.LENGTH_SHORT).show()
            return
        }
        configManager.saveConfig(JiraConfig(baseUrl, project, email, token))
        // A null employee is written as null, which removes the key, so choosing the custom entry
        // forgets an earlier member.
        prefs.edit()
            .putString(JIRAConfigActivityKt.KEY_SELECTED_PROJECT, project)
            .putString(JIRAConfigActivityKt.KEY_SELECTED_EMPLOYEE, selectedEmployee)
            .apply()
        // Fields, sprints and priorities belong to the old project or account.
        JIRAFieldsCache.getInstance(this).clear()
        Toast.makeText(this, "JIRA 配置已保存", Toast.LENGTH_SHORT).show()
        finish()
    }

    companion object {
        private const val API_TOKEN_PAGE = "https://id.atlassian.com/manage-profile/security/api-tokens"

        fun start(context: Context) {
            val intent = Intent(context, JIRAConfigActivity::class.java)
            // The plugin passes the application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // FLAG_ACTIVITY_NEW_TASK is needed because a non-activity context has no task to start
            // the activity into.
            context.startActivity(intent)
        }
    }
}
