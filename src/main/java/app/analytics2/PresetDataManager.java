/*
 * Holds preset palette, beautify, version and group configuration data parsed from one JSON
 * string, shared through a lazily created singleton. Until loadJson succeeds, the getters return
 * empty defaults. Each load replaces only the sections present in the input and leaves the rest as
 * they were. toJson re-exports palette, beautify and groupConfig, while getVersions supplies a
 * zero-valued default when no versions were loaded. No lock guards these fields.
 */
package app.analytics2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import q40.DefaultConstructorMarker;
import q40.Intrinsics;
import r30.Lazy;
import r30.LazyKt;
import w90.NotNull;
import w90.Nullable;

public final class PresetDataManager {
    @NotNull
    public JSONArray palette = new JSONArray();

    @NotNull
    public JSONArray beautify = new JSONArray();
    
    @NotNull
    public JSONObject versions = new JSONObject();
    
    @NotNull
    public JSONObject groupConfig = new JSONObject();

    @Nullable
    public String rawJson;

    @NotNull
    public static final Companion Companion = new Companion(null);

    @NotNull
    public static final Lazy<PresetDataManager> lazyInstance = LazyKt.lazy(() -> PresetDataManager.create());

    public static final Lazy getLazyInstance() {
        return lazyInstance;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }

        @NotNull
        public final PresetDataManager getInstance() {
            return (PresetDataManager) getLazyInstance().getValue();
        }
    }

    @NotNull
    public final JSONArray getBeautify() {
        return this.beautify;
    }

    @NotNull
    public final JSONObject getGroupConfig() {
        return this.groupConfig;
    }

    @NotNull
    public final JSONArray getPalette() {
        return this.palette;
    }

    @Nullable
    public final String getRawJson() {
        return this.rawJson;
    }

    @NotNull
    public final JSONObject toJson() throws JSONException {
        // versions and rawJson are not part of this export.
        JSONObject obj = new JSONObject();
        obj.put("palette", this.palette);
        obj.put("beautify", this.beautify);
        obj.put("groupConfig", this.groupConfig);
        return obj;
    }

    @NotNull
    public final JSONObject getVersions() throws JSONException {
        // An empty versions object counts as not loaded, so callers get empty version strings and
        // presetVersion 0 instead of an empty object.
        if (this.versions.length() > 0) {
            return this.versions;
        } else {
            JSONObject result = new JSONObject();
            result.put("palettePresetVersion", "");
            result.put("beautifyPresetVersion", "");
            result.put("presetVersion", 0);
            return result;
        }
    }

    public final boolean loadJson(@NotNull String jsonString) {
        Intrinsics.checkNotNullParameter(jsonString, "jsonString");
        
        // An empty string is rejected before parsing and leaves all state, including rawJson,
        // untouched.
        if (jsonString.length() == 0) {
            return false;
        }
        
        try {
            // rawJson is stored before parsing, so it keeps the input even when parsing then fails
            // and false is returned.
            this.rawJson = jsonString;
            JSONObject json = new JSONObject(jsonString);
            // A missing key keeps the previous array. A present key whose value is not an array
            // throws into the catch. Because fields are assigned one by one, a failure partway
            // leaves the sections before it already updated.
            if (json.has("palette")) {
                this.palette = json.getJSONArray("palette");
            }
            if (json.has("beautify")) {
                this.beautify = json.getJSONArray("beautify");
            }
            
            // 读取版本信息
            if (json.has("versions") && !json.isNull("versions")) {
                this.versions = json.getJSONObject("versions");
            }
            
            // 读取分组配置
            if (json.has("groupConfig") && !json.isNull("groupConfig")) {
                this.groupConfig = json.getJSONObject("groupConfig");
            }

            String logMessage = "[PresetDataManager] Preset data initialized: palette=" + this.palette.length() + ", beautify=" + this.beautify.length();
            System.out.println((Object)logMessage);
            return true;

        } catch (Exception e) {
            String errorMsg = "[PresetDataManager] Failed to parse preset data: " + e.getMessage();
            System.out.println((Object)errorMsg);
            return false;
        }
    }

    public static final PresetDataManager create() {
        return new PresetDataManager();
    }
}
