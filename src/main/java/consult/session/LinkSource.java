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
     * Gson builds instances through this constructor, so keys missing from the JSON keep "".
     */
    public LinkSource() {
    }

    @SerializedName("customInfo")
    @NotNull
    public String customInfo = "";

    /**
     * ConsultSession.toConsultSource does not use this title; it passes sessionTitle instead.
     */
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

    public void setCustomInfo(@NotNull String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.customInfo = str;
    }

    public void setTitle(@NotNull String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.title = str;
    }

    public void setUrlString(@NotNull String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.urlString = str;
    }

    /**
     * The output uses the serialized names, so fromJson4 accepts it.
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
            this();
        }

        public Companion() {
        }

        @NotNull
        public final LinkSource fromJson4(@NotNull String str) {
            Intrinsics.checkNotNullParameter(str, "json");
            Object fromJson = new Gson().fromJson(str, LinkSource.class);
            Intrinsics.checkNotNullExpressionValue(fromJson, "fromJson(...)");
            return (LinkSource) fromJson;
        }

        /**
         * The map is converted to JSON, so its keys must match the serialized names. A value of
         * the wrong type throws from fromJson4 instead of defaulting.
         */
        @NotNull
        public final LinkSource fromMap(@NotNull Map<String, ? extends Object> map) {
            Intrinsics.checkNotNullParameter(map, "map");
            String json = new Gson().toJson(map);
            Intrinsics.checkNotNullExpressionValue(json, "toJson(...)");
            return fromJson4(json);
        }
    }

    @NotNull
    public static final Companion factory = new Companion(null);
}
