/*
 * Holds a commodity's description, note, picture URL, title, link and two flags, and moves them to
 * and from JSON with Gson. The static factory builds an instance either from a JSON string or from
 * a map that it first turns into JSON. Both paths therefore go through the same field mapping, set
 * by the serialized names, and toString emits that same JSON form.
 */
package consult.session;

import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * 商品信息
 */
public final class CommodityInfo {

    /**
     * Gson builds instances through this no-argument constructor, so keys absent from the input
     * keep the empty-string and false defaults below.
     */
    public CommodityInfo() {
    }

    @SerializedName("desc")
    @NotNull
    public String desc = "";

    @SerializedName("note")
    @NotNull
    public String note = "";

    @SerializedName("pictureUrl")
    @NotNull
    public String pictureUrl = "";

    @SerializedName("sendByUser")
    public boolean sendByUser;

    @SerializedName("show")
    public boolean show;

    @SerializedName("title")
    @NotNull
    public String title = "";

    @SerializedName("urlString")
    @NotNull
    public String urlString = "";

    @NotNull
    public final String getDesc() {
        return this.desc;
    }

    @NotNull
    public final String getNote() {
        return this.note;
    }

    @NotNull
    public final String getPictureUrl() {
        return this.pictureUrl;
    }

    public final boolean isSendByUser() {
        return this.sendByUser;
    }

    public final boolean isShow() {
        return this.show;
    }

    @NotNull
    public final String getTitle() {
        return this.title;
    }

    @NotNull
    public final String getUrlString() {
        return this.urlString;
    }

    public final void setDesc(@NotNull String desc) {
        // A null argument throws here before the field changes, so setters keep the string
        // properties non-null.
        Intrinsics.checkNotNullParameter(desc, "<set-?>");
        this.desc = desc;
    }

    public final void setNote(@NotNull String note) {
        Intrinsics.checkNotNullParameter(note, "<set-?>");
        this.note = note;
    }


    public final void setPictureUrl(@NotNull String pictureUrl) {
        Intrinsics.checkNotNullParameter(pictureUrl, "<set-?>");
        this.pictureUrl = pictureUrl;
    }

    public final void setSendByUser(boolean sendByUser) {
        this.sendByUser = sendByUser;
    }

    public final void setShow(boolean show) {
        this.show = show;
    }

    public final void setTitle(@NotNull String title) {
        Intrinsics.checkNotNullParameter(title, "<set-?>");
        this.title = title;
    }

    public final void setUrlString(@NotNull String urlString) {
        Intrinsics.checkNotNullParameter(urlString, "<set-?>");
        this.urlString = urlString;
    }

    /**
     * The output uses the same names that fromJson reads.
     */
    @Override
    @NotNull
    public String toString() {
        // A fresh Gson is built on each call, and the static factory field is left out because
        // Gson skips static fields by default.
        String json = new Gson().toJson(this);
        Intrinsics.checkNotNullExpressionValue(json, "toJson(...)");
        return json;
    }

    public static final class Companion {

        /**
         * The marker argument is not used; this delegates to the plain constructor.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }

        @NotNull
        public final CommodityInfo fromJson(@NotNull String json) {
            Intrinsics.checkNotNullParameter(json, "json");
            // Keys without a matching serialized name are ignored, and an empty input string
            // yields null from Gson, which the next check turns into an exception.
            CommodityInfo info = new Gson().fromJson(json, CommodityInfo.class);
            Intrinsics.checkNotNullExpressionValue(info, "fromJson(...)");
            return info;
        }

        @NotNull
        public final CommodityInfo fromMap(@NotNull Map<String, ? extends Object> map) {
            Intrinsics.checkNotNullParameter(map, "map");
            // The map is serialized and parsed back, so values are matched by key: for example
            // {"title": "Cup", "show": true} gives the title Cup with show set, and every other
            // field keeps its default.
            String json = new Gson().toJson(map);
            Intrinsics.checkNotNullExpressionValue(json, "toJson(...)");
            return fromJson(json);
        }
    }

    @NotNull
    public static final Companion factory = new Companion(null);


}
