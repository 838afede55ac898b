/*
 * Checks the pre-copy channel against the assets the app packages: effect configs and every model
 * listed in ts_resources/resources.json are copied into caller-given folders. A second run leaves
 * files that already exist untouched while still reporting the same counts. The built-in-model
 * check is then asked about a copied file's name and about a name that was never copied.
 */
package zaltelix;

import static org.junit.Assert.assertEquals;

import com.cyvaza.pixcheese.AppHarness;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** com.cyvaza.cheese.pre_copy as MainActivity attaches it, on the assets the app ships. */
@RunWith(RobolectricTestRunner.class)
public class ZalteLixPluginTest {
    private static final String CHANNEL = "com.cyvaza.cheese.pre_copy";

    @Rule
    public final AppHarness app = new AppHarness();
    @Rule
    public final TemporaryFolder dir = new TemporaryFolder();

    /**
     * Reads a packaged asset as UTF-8 text, so a copied config can be compared with its source as
     * text.
     */
    private static String asset(String path) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void copiesConfigsAndListedModelsOnceAndKnowsTheBuiltinOnes() throws Exception {
        app.launch();
        Map<String, String> configs = Map.of("targetDir", new File(dir.getRoot(), "config").getPath());
        Map<String, String> models = Map.of("targetDir", new File(dir.getRoot(), "models").getPath());
        assertEquals(1, app.success(CHANNEL, "zalteLixEffectConfigs", configs));
        File config = new File(configs.get("targetDir"), "effect_config.json");
        assertEquals(asset("effect/config/effect_config.json"), Files.readString(config.toPath()));
        JSONArray listed = new JSONArray(asset("ts_resources/resources.json"));
        assertEquals(listed.length(), app.success(CHANNEL, "zalteLixModels", models));
        File firstModel = null;
        for (int i = 0; i < listed.length(); i++) {
            JSONObject entry = listed.getJSONObject(i);
            // Each listing entry places its model at <md5>/<hash> under the target folder; only
            // the length is compared with the listed size, not the content.
            File model = new File(models.get("targetDir"), entry.getString("md5") + "/" + entry.getString("hash"));
            assertEquals(entry.getLong("size"), model.length());
            firstModel = firstModel == null ? model : firstModel;
        }

        // Overwriting a config and one model with different content shows whether copying skips
        // existing files: the counts stay the same, but these contents must survive.
        Files.writeString(config.toPath(), "kept");
        Files.writeString(firstModel.toPath(), "kept");
        assertEquals(1, app.success(CHANNEL, "zalteLixEffectConfigs", configs));
        assertEquals(listed.length(), app.success(CHANNEL, "zalteLixModels", models));
        assertEquals("kept", Files.readString(config.toPath()));
        assertEquals("kept", Files.readString(firstModel.toPath()));

        assertEquals(true, app.success(CHANNEL, "isBuiltinModelReady", Map.of("fileId", firstModel.getName())));
        // Prefixing the copied file's name yields an id that no copied model has, so it must
        // report not ready.
        assertEquals(false, app.success(CHANNEL, "isBuiltinModelReady", Map.of("fileId", "0" + firstModel.getName())));
    }
}
