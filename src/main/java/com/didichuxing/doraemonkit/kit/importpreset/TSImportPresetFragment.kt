/*
 * Shows a screen where a preset is pasted as JSON text. Tapping import trims the text and shows a
 * short toast if it is empty or parses as neither a JSON object nor a JSON array. Otherwise it
 * passes the trimmed string to FlutterGarviraPluginImpl.importPresetJson and closes the screen.
 * The views are bound in onViewCreated, so the click handler depends on that having run.
 */
package com.didichuxing.doraemonkit.kit.importpreset

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.didichuxing.doraemonkit.kit.core.BaseFragment
import com.didichuxing.doraemonkit.util.ToastUtils
import com.didichuxing.doraemonkit.widget.titlebar.HomeTitleBar
import com.example.flutter_garvira_plugin_impl.FlutterGarviraPluginImpl
import com.example.flutter_garvira_plugin_impl.R
import com.example.flutter_garvira_plugin_impl.garvira_plugin.ui.DokitSafeArea
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class TSImportPresetFragment : BaseFragment() {

    private lateinit var etPresetJson: EditText
    private lateinit var btnImport: Button

    override fun onRequestLayout(): Int = R.layout.fragment_import_preset

    /**
     * Insets are applied to the root view before the views are bound, and the title bar's right
     * action closes the fragment without importing anything.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        DokitSafeArea.applyRootInsets(view)
        val titleBar = findViewById<HomeTitleBar>(R.id.title_bar)
        titleBar.setTitle(R.string.import_preset_enter)
        titleBar.setListener(object : HomeTitleBar.OnTitleBarClickListener {
            override fun onRightClick() {
                finish()
            }
        })
        etPresetJson = findViewById(R.id.et_preset_json)
        btnImport = findViewById(R.id.btn_import)
        btnImport.setOnClickListener { onImportClick() }
    }

    private fun onImportClick() {
        val text = etPresetJson.text.toString().trim()
        if (text.isEmpty()) {
            ToastUtils.showShort("预设JSON不能为空")
            return
        }
        if (!isValidJson(text)) {
            ToastUtils.showShort("预设JSON有误")
            return
        }
        FlutterGarviraPluginImpl.importPresetJson(text)
        finish()
    }

    /**
     * Tries the text as an object first and, only if that throws, as an array. So "{}" and "[]"
     * both pass, while a bare value such as "42" fails both parses and returns false.
     */
    private fun isValidJson(jsonString: String): Boolean {
        return try {
            JSONObject(jsonString)
            true
        } catch (e: JSONException) {
            try {
                JSONArray(jsonString)
                true
            } catch (e: JSONException) {
                false
            }
        }
    }
}
