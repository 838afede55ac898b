/*
 * Holds a link's URL, title and custom info string, read and written as JSON with Gson under the
 * same names as the fields. The static factory parses a JSON string directly, or converts a map to
 * JSON first. ConsultSession reads the URL and the custom info from it when it builds a
 * ConsultSource.
 */
package consult.session;

import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * 链接资源
 */
public final class LinkSource {

    /**
     * Gson calls this constructor, so keys absent from the JSON leave the fields as empty strings.
     */
    public LinkSource() {
    }

    @SerializedName("customInfo")
    @NotNull
    public String customInfo = "";

    @SerializedName("title")
    @NotNull
    public String title = "";

    @SerializedName("urlString")
    @NotNull
    public String urlString = "";

    @NotNull
    public String getCustomInfo() {
        return this.customInfo;
    }

    @NotNull
    public String getTitle() {
        return this.title;
    }

    @NotNull
    public String getUrlString() {
        return this.urlString;
    }

    public void setCustomInfo(@NotNull String customInfo) {
        // Null is rejected with an exception, so the three properties stay non-null when set
        // through setters.
        Intrinsics.checkNotNullParameter(customInfo, "<set-?>");
        this.customInfo = customInfo;
    }

    public void setTitle(@NotNull String title) {
        Intrinsics.checkNotNullParameter(title, "<set-?>");
        this.title = title;
    }

    public void setUrlString(@NotNull String urlString) {
        Intrinsics.checkNotNullParameter(urlString, "<set-?>");
        this.urlString = urlString;
    }

    /**
     * The output uses the serialized names, so fromJson accepts it.
     */
    @Override
    @NotNull
    public String toString() {
        String json = new Gson().toJson(this);
        Intrinsics.checkNotNullExpressionValue(json, "toJson(...)");
        return json;
    }

    public static final class Companion {

        public Companion(DefaultConstructorMarker marker) {
            // The marker is not used; construction goes through the plain constructor.
            this();
        }

        public Companion() {
        }

        @NotNull
        public final LinkSource fromJson(@NotNull String json) {
            Intrinsics.checkNotNullParameter(json, "json");
            // Unknown keys are ignored, and an empty input string yields null from Gson, which the
            // check below turns into an exception.
            LinkSource source = new Gson().fromJson(json, LinkSource.class);
            Intrinsics.checkNotNullExpressionValue(source, "fromJson(...)");
            return source;
        }

        /**
         * The map is converted to JSON, so its keys must match the serialized names. A value of
         * the wrong type throws from fromJson instead of defaulting.
         */
        @NotNull
        public final LinkSource fromMap(@NotNull Map<String, ? extends Object> map) {
            Intrinsics.checkNotNullParameter(map, "map");
            String json = new Gson().toJson(map);
            Intrinsics.checkNotNullExpressionValue(json, "toJson(...)");
            return fromJson(json);
        }
    }

    @NotNull
    public static final Companion factory = new Companion(null);
}
