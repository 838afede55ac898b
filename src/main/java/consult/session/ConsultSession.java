/*
 * Describes a consult session: a title, group and staff ids, a VIP level, a robot flag, an
 * optional link source and an optional commodity, all carried through JSON with Gson. Instances
 * come from the static factory, either from a JSON string or from an arbitrary object that is used
 * only when it is a Map. toConsultSource maps the session onto the library's ConsultSource and
 * reads the nested LinkSource, so it returns nothing until a link source is set.
 */
package consult.session;

import com.qiyukf.unicorn.api.ConsultSource;

import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * 会话信息
 */
public final class ConsultSession {

    /**
     * Gson builds instances through this constructor, so missing keys keep zero, false and the
     * empty title.
     */
    public ConsultSession() {
    }

    @SerializedName("commonQuestionTemplateId")
    public int commonQuestionTemplateId;
    @SerializedName("sessionTitle")
    @NotNull
    public String sessionTitle = "";
    /**
     * A nested JSON object is decoded with LinkSource's serialized names, and this stays null when
     * the key is absent.
     */
    @SerializedName("source")
    @Nullable
    public LinkSource source;
    @SerializedName("commodityInfo")
    @Nullable
    public CommodityInfo commodityInfo;
    @SerializedName("openRobotInShuntMode")
    public boolean openRobotInShuntMode;
    @SerializedName("vipLevel")
    public int vipLevel;
    @SerializedName("groupId")
    public long groupId;
    @SerializedName("staffId")
    public long staffId;

    @Nullable
    public CommodityInfo getCommodityInfo() {
        return commodityInfo;
    }

    public int getCommonQuestionTemplateId() {
        return commonQuestionTemplateId;
    }

    public long getGroupId() {
        return groupId;
    }

    public boolean getOpenRobotInShuntMode() {
        return openRobotInShuntMode;
    }

    @NotNull
    public String getSessionTitle() {
        return sessionTitle;
    }

    @Nullable
    public LinkSource getSource() {
        return source;
    }

    public long getStaffId() {
        return staffId;
    }

    public int getVipLevel() {
        return vipLevel;
    }

    public void setCommodityInfo(@Nullable CommodityInfo commodityInfo) {
        this.commodityInfo = commodityInfo;
    }

    public void setCommonQuestionTemplateId(int commonQuestionTemplateId) {
        this.commonQuestionTemplateId = commonQuestionTemplateId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public void setOpenRobotInShuntMode(boolean openRobotInShuntMode) {
        this.openRobotInShuntMode = openRobotInShuntMode;
    }

    public void setSessionTitle(@NotNull String sessionTitle) {
        Intrinsics.checkNotNullParameter(sessionTitle, "<set-?>");
        this.sessionTitle = sessionTitle;
    }

    public void setSource(@Nullable LinkSource linkSource) {
        this.source = linkSource;
    }

    public void setStaffId(long staffId) {
        this.staffId = staffId;
    }

    public void setVipLevel(int vipLevel) {
        this.vipLevel = vipLevel;
    }

    @Nullable
    public ConsultSource toConsultSource() {
        // The field is read once into a local, so the null check and the later reads see the same
        // object.
        LinkSource linkSource = this.source;
        if (linkSource == null) {
            // Without a link source there is nothing to build, so callers must handle a null
            // result.
            return null;
        }
        Intrinsics.checkNotNull(linkSource);
        String urlString = linkSource.getUrlString();
        // The session title is passed, not the link's own title: a source with urlString "u" and
        // customInfo "c" in a session titled "T" gives ConsultSource("u", "T", "c").
        ConsultSource consultSource = new ConsultSource(urlString, this.sessionTitle, linkSource.getCustomInfo());
        // Only the group, staff and VIP values are copied; the commodity, template id and robot
        // flag do not reach the result.
        consultSource.groupId = this.groupId;
        consultSource.staffId = this.staffId;
        consultSource.vipLevel = this.vipLevel;
        return consultSource;
    }

    /**
     * The output uses the serialized names, so fromJson can read it back.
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
        public final ConsultSession fromJson(@NotNull String json) {
            Intrinsics.checkNotNullParameter(json, "json");
            // A value whose type does not match its field throws from Gson, and nothing here
            // catches it.
            ConsultSession session = new Gson().fromJson(json, ConsultSession.class);
            Intrinsics.checkNotNullExpressionValue(session, "fromJson(...)");
            return session;
        }

        @NotNull
        public final ConsultSession fromMap(@Nullable Object obj) {
            // Null and any object that is not a Map give a default session instead of an error.
            if (obj == null || !(obj instanceof Map)) {
                return new ConsultSession();
            }
            // Nested maps under source and commodityInfo become LinkSource and CommodityInfo
            // objects through this JSON round trip.
            String json = new Gson().toJson(obj);
            Intrinsics.checkNotNullExpressionValue(json, "toJson(...)");
            return fromJson(json);
        }
    }

    @NotNull
    public static final Companion factory = new Companion(null);
}
