/*
 * Per-object state for a chunked raw transfer. The handle, ObjectInfo, raw path, optional content
 * and sender method are fixed at construction. receivedLen, chunkIndex and totalWriteCostMs are
 * public mutable counters, changed through setters or direct writes. Equality and hashing cover
 * all eight fields, the mutable ones included, and several getters are plain aliases of the
 * componentN accessors.
 */
package app.camera;

import com.ixribex.cameraptp.ptp.model.ObjectInfo;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HasselbladRawChunkContext {
    public final int objectHandle;
    @NotNull
    public final ObjectInfo objectInfo;
    @NotNull
    public final String rawPath;
    @Nullable
    public final String content;
    @NotNull
    public final String senderMethod;
    /**
     * These three fields are public and non-final, so any holder of the object can change progress
     * without going through the setters.
     */
    public int receivedLen;
    public int chunkIndex;
    public long totalWriteCostMs;

    public HasselbladRawChunkContext(
            int objectHandle,
            @NotNull ObjectInfo objectInfo,
            @NotNull String rawPath,
            @Nullable String content,
            @NotNull String senderMethod,
            int receivedLen,
            int chunkIndex,
            long totalWriteCostMs
    ) {
        // Only the three reference fields declared not-null are checked; content may be null, and
        // the ints and the long need no check.
        Intrinsics.checkNotNullParameter(objectInfo, "objectInfo");
        Intrinsics.checkNotNullParameter(rawPath, "rawPath");
        Intrinsics.checkNotNullParameter(senderMethod, "senderMethod");
        this.objectHandle = objectHandle;
        this.objectInfo = objectInfo;
        this.rawPath = rawPath;
        this.content = content;
        this.senderMethod = senderMethod;
        this.receivedLen = receivedLen;
        this.chunkIndex = chunkIndex;
        this.totalWriteCostMs = totalWriteCostMs;
    }

    /**
     * component1 to component8 follow constructor order, so destructuring depends on that order
     * staying fixed.
     */
    public final int component1() {
        return objectHandle;
    }

    @NotNull
    public final ObjectInfo component2() {
        return objectInfo;
    }

    @NotNull
    public final String component3() {
        return rawPath;
    }

    @Nullable
    public final String component4() {
        return content;
    }

    @NotNull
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
     * Takes every field explicitly; to change one value, pass the current values of the other
     * seven.
     */
    @NotNull
    public final HasselbladRawChunkContext copy(
            int objectHandle,
            @NotNull ObjectInfo objectInfo,
            @NotNull String rawPath,
            @Nullable String content,
            @NotNull String senderMethod,
            int receivedLen,
            int chunkIndex,
            long totalWriteCostMs
    ) {
        Intrinsics.checkNotNullParameter(objectInfo, "objectInfo");
        Intrinsics.checkNotNullParameter(rawPath, "rawPath");
        Intrinsics.checkNotNullParameter(senderMethod, "senderMethod");
        return new HasselbladRawChunkContext(objectHandle, objectInfo, rawPath, content, senderMethod, receivedLen,
                chunkIndex, totalWriteCostMs);
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) return true;
        if (!(other instanceof HasselbladRawChunkContext)) return false;
        HasselbladRawChunkContext that = (HasselbladRawChunkContext) other;
        // Includes receivedLen, chunkIndex and totalWriteCostMs, so a context that advances after
        // being put in a HashSet or used as a HashMap key no longer finds its own entry.
        return objectHandle == that.objectHandle
                && Intrinsics.areEqual(objectInfo, that.objectInfo)
                && Intrinsics.areEqual(rawPath, that.rawPath)
                && Intrinsics.areEqual(content, that.content)
                && Intrinsics.areEqual(senderMethod, that.senderMethod)
                && receivedLen == that.receivedLen
                && chunkIndex == that.chunkIndex
                && totalWriteCostMs == that.totalWriteCostMs;
    }

    @Override
    public int hashCode() {
        // Folds the fields in constructor order with multiplier 31 and counts a null content as 0,
        // matching what equals compares.
        int result = ((Integer.hashCode(objectHandle) * 31 + objectInfo.hashCode()) * 31 + rawPath.hashCode()) * 31;
        result = (result + (content == null ? 0 : content.hashCode())) * 31 + senderMethod.hashCode();
        return ((result * 31 + Integer.hashCode(receivedLen)) * 31 + Integer.hashCode(chunkIndex)) * 31
                + Long.hashCode(totalWriteCostMs);
    }

    /**
     * Alias for component7; getHandle, getInfo, getRawFilePath, getReceivedLength, getSender and
     * getWriteCostMs likewise return the same fields as their componentN counterparts.
     */
    public int getChunkNumber() {
        return chunkIndex;
    }

    @Nullable
    public String getContentText() {
        return content;
    }

    public int getHandle() {
        return objectHandle;
    }

    @NotNull
    public ObjectInfo getInfo() {
        return objectInfo;
    }

    @NotNull
    public String getRawFilePath() {
        return rawPath;
    }

    public int getReceivedLength() {
        return receivedLen;
    }

    @NotNull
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
    @NotNull
    public String toString() {
        return "HasselbladRawChunkContext(objectHandle=" + objectHandle + ", objectInfo=" + objectInfo + ", rawPath="
                + rawPath + ", content=" + content + ", senderMethod=" + senderMethod + ", receivedLen=" + receivedLen
                + ", chunkIndex=" + chunkIndex + ", totalWriteCostMs=" + totalWriteCostMs + ")";
    }

    /**
     * Replaces the total rather than adding to it, so a caller accumulating cost must add the new
     * time to getWriteCostMs first.
     */
    public void setTotalWriteCostMs(long totalWriteCostMs) {
        this.totalWriteCostMs = totalWriteCostMs;
    }
}
