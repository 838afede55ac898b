package app.camera;

import java.util.Arrays;

import n20.l0_2;

import o80.l_2;
import o80.m_2;

/**
 * Holds a thumbnail either as bytes with a length or as a file path. Either one alone is enough
 * for hasThumb.
 */
public final class ChunkThumbData {

    @m_2
    public final byte[] thumbBytes;
    public final int thumbLen;

    @m_2
    public final String thumbPath;

    public ChunkThumbData(@m_2 byte[] thumbBytes, int thumbLen, @m_2 String thumbPath) {
        this.thumbBytes = thumbBytes;
        this.thumbLen = thumbLen;
        this.thumbPath = thumbPath;
    }

    @m_2
    public final byte[] getThumbBytes() {
        return this.thumbBytes;
    }

    public final int getThumbLen() {
        return this.thumbLen;
    }

    @m_2
    public final String getThumbPath() {
        return this.thumbPath;
    }

    @l_2
    public final ChunkThumbData copy(@m_2 byte[] thumbBytes, int thumbLen, @m_2 String thumbPath) {
        return new ChunkThumbData(thumbBytes, thumbLen, thumbPath);
    }

    @Override
    public boolean equals(@m_2 Object other) {
        if (this == other) return true;
        if (!(other instanceof ChunkThumbData)) return false;
        ChunkThumbData that = (ChunkThumbData) other;
        return l0_2.g(this.thumbBytes, that.thumbBytes)
                && this.thumbLen == that.thumbLen
                && l0_2.g(this.thumbPath, that.thumbPath);
    }

    @m_2
    public final byte[] getThumbBytesValue() {
        return this.thumbBytes;
    }

    public final int getThumbLength() {
        return this.thumbLen;
    }

    @m_2
    public final String getThumbPathValue() {
        return this.thumbPath;
    }

    @Override
    public int hashCode() {
        int h = this.thumbBytes == null ? 0 : Arrays.hashCode(this.thumbBytes);
        // Uses the same fields in the same order as equals.
        h = h * 31 + Integer.hashCode(this.thumbLen);
        h = h * 31 + (this.thumbPath != null ? this.thumbPath.hashCode() : 0);
        return h;
    }

    public final boolean hasThumb() {
        // thumbLen is not checked against thumbBytes.length, so an empty array with thumbLen 5
        // still counts as a thumbnail.
        return (this.thumbBytes != null && this.thumbLen > 0) || (this.thumbPath != null && this.thumbPath.length() > 0);
    }

    @Override
    @l_2
    public String toString() {
        // Arrays.toString prints every byte at several characters each. A thumbnail of tens of
        // kilobytes yields a string of hundreds of thousands of characters.
        return "ChunkThumbData(thumbBytes=" + Arrays.toString(this.thumbBytes)
                + ", thumbLen=" + this.thumbLen
                + ", thumbPath=" + this.thumbPath + ')';
    }
}
