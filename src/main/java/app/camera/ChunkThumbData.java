/*
 * Immutable carrier for a thumbnail given either as a byte array with a length or as a file path.
 * hasThumb reports whether either form is usable; the other members are accessors, copy and value
 * semantics.
 */
package app.camera;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ChunkThumbData {

    @Nullable
    public final byte[] thumbBytes;
    public final int thumbLen;

    @Nullable
    public final String thumbPath;

    public ChunkThumbData(@Nullable byte[] thumbBytes, int thumbLen, @Nullable String thumbPath) {
        this.thumbBytes = thumbBytes;
        this.thumbLen = thumbLen;
        this.thumbPath = thumbPath;
    }

    @Nullable
    public final byte[] getThumbBytes() {
        return this.thumbBytes;
    }

    public final int getThumbLen() {
        return this.thumbLen;
    }

    @Nullable
    public final String getThumbPath() {
        return this.thumbPath;
    }

    @NotNull
    public final ChunkThumbData copy(@Nullable byte[] thumbBytes, int thumbLen, @Nullable String thumbPath) {
        return new ChunkThumbData(thumbBytes, thumbLen, thumbPath);
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) return true;
        if (!(other instanceof ChunkThumbData)) return false;
        ChunkThumbData that = (ChunkThumbData) other;
        // Arrays are compared by reference here, so two instances whose bytes are equal but held
        // in different arrays are unequal, even though hashCode hashes the contents.
        return Intrinsics.areEqual(this.thumbBytes, that.thumbBytes)
                && this.thumbLen == that.thumbLen
                && Intrinsics.areEqual(this.thumbPath, that.thumbPath);
    }

    /**
     * Returns the same field as getThumbBytes; the next two likewise mirror getThumbLen and
     * getThumbPath.
     */
    @Nullable
    public final byte[] getThumbBytesValue() {
        return this.thumbBytes;
    }

    public final int getThumbLength() {
        return this.thumbLen;
    }

    @Nullable
    public final String getThumbPathValue() {
        return this.thumbPath;
    }

    @Override
    public int hashCode() {
        int h = this.thumbBytes == null ? 0 : Arrays.hashCode(this.thumbBytes);
        h = h * 31 + Integer.hashCode(this.thumbLen);
        h = h * 31 + (this.thumbPath != null ? this.thumbPath.hashCode() : 0);
        return h;
    }

    public final boolean hasThumb() {
        // True if the bytes exist with a positive length or the path is non-empty; bytes with
        // thumbLen 0 and path "" give false. thumbLen is not checked against the array length.
        return (this.thumbBytes != null && this.thumbLen > 0) || (this.thumbPath != null && this.thumbPath.length() > 0);
    }

    @Override
    @NotNull
    public String toString() {
        // Prints every byte of the array, so a large thumbnail yields a very long string.
        return "ChunkThumbData(thumbBytes=" + Arrays.toString(this.thumbBytes)
                + ", thumbLen=" + this.thumbLen
                + ", thumbPath=" + this.thumbPath + ')';
    }
}
