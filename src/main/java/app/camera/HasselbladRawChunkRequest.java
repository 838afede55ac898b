/*
 * Immutable description of a request for one object's raw data: a handle, optional content text, a
 * required sender method and an optional ObjectInfo hint. HasselbladRawChunkContext carries the
 * same handle, content and sender fields, but it requires the ObjectInfo and adds progress
 * counters.
 */
package app.camera;

import com.ixribex.cameraptp.ptp.model.ObjectInfo;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HasselbladRawChunkRequest {

    public final int objectHandle;

    @Nullable
    public final String content;

    @NotNull
    public final String senderMethod;

    /**
     * May be null; unlike the context class, a request can be built without knowing the object's
     * info.
     */
    @Nullable
    public final ObjectInfo objectInfoHint;

    public HasselbladRawChunkRequest(int objectHandle, @Nullable String content, @NotNull String senderMethod, @Nullable ObjectInfo objectInfoHint) {
        // Only senderMethod is null-checked; content and objectInfoHint may be null.
        Intrinsics.checkNotNullParameter(senderMethod, "senderMethod");
        this.objectHandle = objectHandle;
        this.content = content;
        this.senderMethod = senderMethod;
        this.objectInfoHint = objectInfoHint;
    }

    public final int component1() {
        return objectHandle;
    }

    @Nullable
    public final String component2() {
        return content;
    }

    @NotNull
    public final String component3() {
        return senderMethod;
    }

    @Nullable
    public final ObjectInfo component4() {
        return objectInfoHint;
    }

    @NotNull
    public final HasselbladRawChunkRequest copy(int objectHandle, @Nullable String content, @NotNull String senderMethod, @Nullable ObjectInfo objectInfoHint) {
        Intrinsics.checkNotNullParameter(senderMethod, "senderMethod");
        return new HasselbladRawChunkRequest(objectHandle, content, senderMethod, objectInfoHint);
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) return true;
        if (!(other instanceof HasselbladRawChunkRequest)) return false;
        HasselbladRawChunkRequest that = (HasselbladRawChunkRequest) other;
        // Compares all four fields, and a null content or hint equals only null.
        return objectHandle == that.objectHandle
                && Intrinsics.areEqual(content, that.content)
                && Intrinsics.areEqual(senderMethod, that.senderMethod)
                && Intrinsics.areEqual(objectInfoHint, that.objectInfoHint);
    }

    @Override
    public int hashCode() {
        // Folds the fields in constructor order with multiplier 31 and treats a null content or
        // hint as 0, consistent with equals.
        int result = Integer.hashCode(objectHandle) * 31;
        result = ((result + (content == null ? 0 : content.hashCode())) * 31 + senderMethod.hashCode()) * 31;
        return result + (objectInfoHint != null ? objectInfoHint.hashCode() : 0);
    }

    /**
     * getObjectHandle, getContentText, getSender and getInfo return the same fields as component1
     * to component4.
     */
    public int getObjectHandle() {
        return objectHandle;
    }

    @Nullable
    public String getContentText() {
        return content;
    }

    @NotNull
    public String getSender() {
        return senderMethod;
    }

    @Nullable
    public ObjectInfo getInfo() {
        return objectInfoHint;
    }

    @Override
    @NotNull
    public String toString() {
        return "HasselbladRawChunkRequest(objectHandle=" + objectHandle + ", content=" + content + ", senderMethod="
                + senderMethod + ", objectInfoHint=" + objectInfoHint + ")";
    }
}
