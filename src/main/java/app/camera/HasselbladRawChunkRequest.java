package app.camera;

import com.ixribex.cameraptp.ptp.model.ObjectInfo;

import n20.l0_2;

import o80.l_2;
import o80.m_2;

/**
 * Immutable request. Only senderMethod is required, and content and objectInfoHint may be null.
 */
public final class HasselbladRawChunkRequest {

    public final int objectHandle;

    @m_2
    public final String content;

    @l_2
    public final String senderMethod;

    @m_2
    public final ObjectInfo objectInfoHint;

    public HasselbladRawChunkRequest(int objectHandle, @m_2 String content, @l_2 String senderMethod, @m_2 ObjectInfo objectInfoHint) {
        l0_2.p(senderMethod, "senderMethod");
        this.objectHandle = objectHandle;
        this.content = content;
        this.senderMethod = senderMethod;
        this.objectInfoHint = objectInfoHint;
    }

    public final int component1() {
        return objectHandle;
    }

    @m_2
    public final String component2() {
        return content;
    }

    @l_2
    public final String component3() {
        return senderMethod;
    }

    @m_2
    public final ObjectInfo component4() {
        return objectInfoHint;
    }

    /**
     * Every field must be passed, and only senderMethod is checked for null.
     */
    @l_2
    public final HasselbladRawChunkRequest copy(int objectHandle, @m_2 String content, @l_2 String senderMethod, @m_2 ObjectInfo objectInfoHint) {
        l0_2.p(senderMethod, "senderMethod");
        return new HasselbladRawChunkRequest(objectHandle, content, senderMethod, objectInfoHint);
    }

    /**
     * objectInfoHint takes part in equality, so two requests for the same handle differ when only
     * one carries a hint.
     */
    @Override
    public boolean equals(@m_2 Object other) {
        if (this == other) return true;
        if (!(other instanceof HasselbladRawChunkRequest)) return false;
        HasselbladRawChunkRequest that = (HasselbladRawChunkRequest) other;
        return objectHandle == that.objectHandle
                && l0_2.g(content, that.content)
                && l0_2.g(senderMethod, that.senderMethod)
                && l0_2.g(objectInfoHint, that.objectInfoHint);
    }

    @Override
    public int hashCode() {
        // Computes ((handle*31 + content)*31 + sender)*31 + hint, with a null content or hint
        // counting as 0.
        int result = Integer.hashCode(objectHandle) * 31;
        result = ((result + (content == null ? 0 : content.hashCode())) * 31 + senderMethod.hashCode()) * 31;
        return result + (objectInfoHint != null ? objectInfoHint.hashCode() : 0);
    }

    public int getObjectHandle() {
        return objectHandle;
    }

    @m_2
    public String getContentText() {
        return content;
    }

    @l_2
    public String getSender() {
        return senderMethod;
    }

    @m_2
    public ObjectInfo getInfo() {
        return objectInfoHint;
    }

    @Override
    @l_2
    public String toString() {
        return "HasselbladRawChunkRequest(objectHandle=" + objectHandle + ", content=" + content + ", senderMethod="
                + senderMethod + ", objectInfoHint=" + objectInfoHint + ")";
    }
}
