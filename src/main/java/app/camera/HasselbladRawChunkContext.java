package app.camera;

import com.ixribex.cameraptp.ptp.model.ObjectInfo;

import n20.l0_2;

import o80.l_2;
import o80.m_2;

/**
 * Per-object state for receiving a raw file in chunks. The first five fields are fixed.
 * receivedLen, chunkIndex and totalWriteCostMs are mutable and have setters.
 */
public final class HasselbladRawChunkContext {
    public final int objectHandle;
    @l_2
    public final ObjectInfo objectInfo;
    @l_2
    public final String rawPath;
    @m_2
    public final String content;
    @l_2
    public final String senderMethod;
    /**
     * An int byte count reaches at most 2^31-1, about 2 GiB. MAX_TRANSFER_SIZE, at 2^30, stays
     * within it.
     */
    public int receivedLen;
    public int chunkIndex;
    public long totalWriteCostMs;

    /**
     * objectInfo, rawPath and senderMethod must be non-null, while content may be null.
     */
    public HasselbladRawChunkContext(
            int objectHandle,
            @l_2 ObjectInfo objectInfo,
            @l_2 String rawPath,
            @m_2 String content,
            @l_2 String senderMethod,
            int receivedLen,
            int chunkIndex,
            long totalWriteCostMs
    ) {
        l0_2.p(objectInfo, "objectInfo");
        l0_2.p(rawPath, "rawPath");
        l0_2.p(senderMethod, "senderMethod");
        this.objectHandle = objectHandle;
        this.objectInfo = objectInfo;
        this.rawPath = rawPath;
        this.content = content;
        this.senderMethod = senderMethod;
        this.receivedLen = receivedLen;
        this.chunkIndex = chunkIndex;
        this.totalWriteCostMs = totalWriteCostMs;
    }

    public final int component1() {
        return objectHandle;
    }

    @l_2
    public final ObjectInfo component2() {
        return objectInfo;
    }

    @l_2
    public final String component3() {
        return rawPath;
    }

    @m_2
    public final String component4() {
        return content;
    }

    @l_2
    public final String component5() {
        return senderMethod;
    }

    public final int component6() {
        return receivedLen;
    }

    public final int component7() {
        return chunkIndex;
    }

    public final long component8() {
        return totalWriteCostMs;
    }

    /**
     * Applies the same non-null checks as the constructor, and every field must be passed.
     */
    @l_2
    public final HasselbladRawChunkContext copy(
            int objectHandle,
            @l_2 ObjectInfo objectInfo,
            @l_2 String rawPath,
            @m_2 String content,
            @l_2 String senderMethod,
            int receivedLen,
            int chunkIndex,
            long totalWriteCostMs
    ) {
        l0_2.p(objectInfo, "objectInfo");
        l0_2.p(rawPath, "rawPath");
        l0_2.p(senderMethod, "senderMethod");
        return new HasselbladRawChunkContext(objectHandle, objectInfo, rawPath, content, senderMethod, receivedLen,
                chunkIndex, totalWriteCostMs);
    }

    @Override
    public boolean equals(@m_2 Object other) {
        if (this == other) return true;
        if (!(other instanceof HasselbladRawChunkContext)) return false;
        HasselbladRawChunkContext that = (HasselbladRawChunkContext) other;
        // The mutable fields take part in equals and hashCode, so updating them changes the hash.
        // An instance used as a HashMap key or HashSet element is not found again after a setter
        // runs.
        return objectHandle == that.objectHandle
                && l0_2.g(objectInfo, that.objectInfo)
                && l0_2.g(rawPath, that.rawPath)
                && l0_2.g(content, that.content)
                && l0_2.g(senderMethod, that.senderMethod)
                && receivedLen == that.receivedLen
                && chunkIndex == that.chunkIndex
                && totalWriteCostMs == that.totalWriteCostMs;
    }

    @Override
    public int hashCode() {
        // Fields are folded in declaration order with factor 31, and a null content adds 0.
        int result = ((Integer.hashCode(objectHandle) * 31 + objectInfo.hashCode()) * 31 + rawPath.hashCode()) * 31;
        result = (result + (content == null ? 0 : content.hashCode())) * 31 + senderMethod.hashCode();
        return ((result * 31 + Integer.hashCode(receivedLen)) * 31 + Integer.hashCode(chunkIndex)) * 31
                + Long.hashCode(totalWriteCostMs);
    }

    public int getChunkNumber() {
        return chunkIndex;
    }

    @m_2
    public String getContentText() {
        return content;
    }

    public int getHandle() {
        return objectHandle;
    }

    @l_2
    public ObjectInfo getInfo() {
        return objectInfo;
    }

    @l_2
    public String getRawFilePath() {
        return rawPath;
    }

    public int getReceivedLength() {
        return receivedLen;
    }

    @l_2
    public String getSender() {
        return senderMethod;
    }

    public long getWriteCostMs() {
        return totalWriteCostMs;
    }

    public void setChunkIndex(int chunkIndex) {
        this.chunkIndex = chunkIndex;
    }

    public void setReceivedLen(int receivedLen) {
        this.receivedLen = receivedLen;
    }

    @Override
    @l_2
    public String toString() {
        return "HasselbladRawChunkContext(objectHandle=" + objectHandle + ", objectInfo=" + objectInfo + ", rawPath="
                + rawPath + ", content=" + content + ", senderMethod=" + senderMethod + ", receivedLen=" + receivedLen
                + ", chunkIndex=" + chunkIndex + ", totalWriteCostMs=" + totalWriteCostMs + ")";
    }

    /**
     * Replaces the stored value rather than adding to it.
     */
    public void setTotalWriteCostMs(long totalWriteCostMs) {
        this.totalWriteCostMs = totalWriteCostMs;
    }
}
