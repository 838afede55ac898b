/*
 * Holds palette, beautify, version and group settings parsed from one JSON string into a lazily
 * created singleton. Until initWithJsonString succeeds, the getters return empty arrays and
 * objects. After that, getPresetDefinitions bundles palette, beautify and groupConfig into one
 * object, while versionInfo is read separately. No locking guards these fields.
 */
package com.didichuxing.doraemonkit.kit.sandboxviewer.data

import org.json.JSONArray
import org.json.JSONObject

class PresetDataManager private constructor() {

    companion object {
        val instance: PresetDataManager by lazy { PresetDataManager() }
    }

    var presetDataJson: String? = null
        private set
    var paletteDefinitions: JSONArray = JSONArray()
        private set
    var beautifyDefinitions: JSONArray = JSONArray()
        private set
    private var _versionInfo: JSONObject = JSONObject()
    val versionInfo: JSONObject
        get() = if (_versionInfo.length() > 0) _versionInfo else JSONObject().apply {
            put("palettePresetVersion", "")
            put("beautifyPresetVersion", "")
            put("presetVersion", 0)
        }
    var groupConfig: JSONObject = JSONObject()
        private set

    fun initWithJsonString(jsonString: String): Boolean {
        if (jsonString.isEmpty()) return false
        return try {
            // Stored before parsing, so the raw string is kept even when parsing fails and false
            // is returned; keys absent from the JSON leave earlier values in place.
            presetDataJson = jsonString
            val json = JSONObject(jsonString)
            if (json.has("palette")) {
                paletteDefinitions = json.getJSONArray("palette")
            }
            if (json.has("beautify")) {
                beautifyDefinitions = json.getJSONArray("beautify")
            }
            // Versions and groupConfig are skipped when null, but a null palette or beautify makes
            // getJSONArray throw; fields set before the throw stay updated.
            if (json.has("versions") && !json.isNull("versions")) {
                _versionInfo = json.getJSONObject("versions")
            }
            if (json.has("groupConfig") && !json.isNull("groupConfig")) {
                groupConfig = json.getJSONObject("groupConfig")
            }
            println("[PresetDataManager] Preset data initialized: palette=${paletteDefinitions.length()}, beautify=${beautifyDefinitions.length()}")
            true
        } catch (e: Exception) {
            println("[PresetDataManager] Failed to parse preset data: ${e.message}")
            false
        }
    }

    fun getPresetDefinitions(): JSONObject {
        return JSONObject().apply {
            put("palette", paletteDefinitions)
            put("beautify", beautifyDefinitions)
            put("groupConfig", groupConfig)
        }
    }
}
