/*
 * Pulls a JPEG image out of a byte array holding an ISO base media (HEIF-style) box structure.
 * extractJpeg first calls getItemJpegs, which runs parseBoxes over the whole array. parseBoxes and
 * its helpers fill one shared ParseState with item types (infe), item extents (iloc), the idat
 * content range and thmb references (iref). getItemJpegs then assembles the bytes of items typed
 * "jpeg". If none of those passes isJpeg, it falls back to scanForJpegs, which finds SOI markers
 * and walks JPEG segments up to EOI. In both paths the largest candidate that passes isJpeg is
 * returned.
 */
package app.camera;

import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HeifEmbeddedJpegExtractor {
    /**
     * Caps the number of sibling boxes parseBoxes walks at one nesting level.
     */
    public static final int MAX_BOX_COUNT = 8192;
    /**
     * Upper bound (512 KiB) used both for the assembled item size and for accepted candidates.
     */
    public static final int MAX_JPEG_SIZE = 524288;
    /**
     * Lower bound used by assembleItem and isJpeg, so tiny byte runs that merely start with FF D8
     * are rejected.
     */
    public static final int MIN_JPEG_SIZE = 128;

    @NotNull
    public static final HeifEmbeddedJpegExtractor INSTANCE = new HeifEmbeddedJpegExtractor();

    /**
     * Accumulator for one parse pass: getItemJpegs creates a fresh instance, parseBoxes and the
     * parse helpers write into it, and getItemJpegs and assembleItem read it afterwards.
     */
    public static final class ParseState {

        @NotNull
        public final HashMap<Integer, List<ItemExtent>> itemExtents = new HashMap<>();

        @NotNull
        public final HashMap<Integer, String> itemTypes = new HashMap<>();

        @NotNull
        public final ArrayList<Integer> thumbnailIds = new ArrayList<>();
        /**
         * Content bounds of the most recently seen idat box; both stay 0 when the data has no
         * idat.
         */
        public int idatStart;
        public int idatEnd;

        @NotNull
        public final HashMap<Integer, List<ItemExtent>> getItemExtents() {
            return itemExtents;
        }

        @NotNull
        public final HashMap<Integer, String> getItemTypes() {
            return itemTypes;
        }

        @NotNull
        public final ArrayList<Integer> getThumbnailIds() {
            return thumbnailIds;
        }

        public final int getIdatEnd() {
            return idatEnd;
        }

        public final void setIdatEnd(int idatEnd) {
            this.idatEnd = idatEnd;
        }

        public final int getIdatStart() {
            return idatStart;
        }

        public final void setIdatStart(int idatStart) {
            this.idatStart = idatStart;
        }
    }

    /**
     * One contiguous run of an item's bytes; offset already includes the iloc base offset.
     */
    public static final class ItemExtent {
        public final int constructionMethod;
        public final int offset;
        public final int length;

        public ItemExtent(int constructionMethod, int offset, int length) {
            this.constructionMethod = constructionMethod;
            this.offset = offset;
            this.length = length;
        }

        public final int getConstructionMethod() {
            return constructionMethod;
        }

        public final int getLength() {
            return length;
        }

        public final int getOffset() {
            return offset;
        }
    }

    /**
     * Concatenates an item's extents in order into one array, or returns null if the item has no
     * extents, any length is invalid, or any extent falls outside data. A partly valid item is
     * discarded whole.
     */
    public final byte[] assembleItem(byte[] data, ParseState parseState, int itemId) {
        List list = (List) parseState.getItemExtents().get(Integer.valueOf(itemId));
        if (list == null || list.isEmpty()) {
            return null;
        }
        Iterator it = list.iterator();
        int totalLength = 0;
        // Totals the lengths first so the result can be allocated once; the subtraction form keeps
        // the running sum from overflowing int. Example: extents of 300000 and 300000 bytes give
        // 300000 > 524288 - 300000, so null is returned before adding.
        while (it.hasNext()) {
            int length = ((ItemExtent) it.next()).getLength();
            if (length <= 0 || length > MAX_JPEG_SIZE - totalLength) {
                return null;
            }
            totalLength += length;
        }
        // Applies the same size window as isJpeg, so items outside it are dropped before any
        // copying.
        if (totalLength < MIN_JPEG_SIZE || totalLength > MAX_JPEG_SIZE) {
            return null;
        }
        byte[] result = new byte[totalLength];
        Iterator extentIterator = list.iterator();
        int destinationPos = 0;
        while (extentIterator.hasNext()) {
            ItemExtent itemExtent = (ItemExtent) extentIterator.next();
            // construction method 1 means the offset is relative to the idat box
            int sourceStart = itemExtent.getConstructionMethod() == 1 ? parseState.getIdatStart() + itemExtent.getOffset() : itemExtent.getOffset();
            int sourceEnd = itemExtent.getLength() + sourceStart;
            // Written as length > data.length - sourceStart rather than sourceEnd > data.length,
            // so a huge offset cannot wrap around and slip through.
            if (sourceStart < 0 || itemExtent.getLength() > data.length - sourceStart || itemExtent.getLength() <= 0) {
                return null;
            }
            ArraysKt.copyInto(data, result, destinationPos, sourceStart, sourceEnd);
            destinationPos += itemExtent.getLength();
        }
        return result;
    }

    /**
     * start must point at an FF D8 start-of-image marker. The method walks marker segments from
     * start + 2 and returns the bytes from start through the FF D9 end-of-image marker, or null if
     * the structure breaks or the data ends first.
     */
    public final byte[] extractJpegAt(byte[] data, int start) {
        int pos = start + 2;
        while (pos + 1 < data.length) {
            // Every segment must begin with 0xFF; any other byte means the walk lost sync, so no
            // image is reported.
            if (data[pos] != -1) {
                return null;
            }
            // skip fill bytes before the marker code
            while (pos < data.length && data[pos] == -1) {
                pos++;
            }
            if (pos >= data.length) {
                return null;
            }
            int marker = data[pos] & 255;
            int afterMarker = pos + 1;
            // 217 is EOI (0xD9); the returned slice includes it.
            if (marker == 217) {
                return ArraysKt.copyOfRange(data, start, afterMarker);
            }
            // 216 is a second SOI before any EOI, which ends this attempt.
            if (marker == 216) {
                return null;
            }
            // Markers 1 (TEM) and 208–215 (RST0–RST7) carry no length field, so only those fall
            // through to advance one byte past the marker.
            if (marker != 1 && (marker < 208 || marker >= 216)) {
                // 218 is SOS; its entropy-coded data has no length, so it is scanned byte by byte.
                if (marker == 218) {
                    // scan the entropy-coded data up to the end-of-image marker
                    int scanPos = afterMarker;
                    while (true) {
                        int nextPos = scanPos + 1;
                        if (nextPos >= data.length) {
                            return null;
                        }
                        if (data[scanPos] == -1) {
                            int code = data[nextPos] & 255;
                            if (code == 217) {
                                return ArraysKt.copyOfRange(data, start, scanPos + 2);
                            }
                            // FF 00 (a stuffed byte), FF FF fill and FF D0–D7 restart markers
                            // belong to the scan data and advance one byte; any other FF xx pair
                            // is stepped over as a two-byte marker and scanning goes on.
                            if (code != 0 && code != 255 && (code < 208 || code > 215)) {
                                scanPos += 2;
                                continue;
                            }
                        }
                        scanPos = nextPos;
                    }
                }
                // pos now points at the low length byte; the check makes sure both length bytes
                // exist.
                pos += 2;
                if (pos >= data.length) {
                    return null;
                }
                // Big-endian length that counts its own two bytes, so the next marker sits at
                // afterMarker + length. Example: FF E0 00 10 gives 16, which skips the two length
                // bytes plus 14 payload bytes.
                int segmentLength = ((data[afterMarker] & 255) << 8) | (data[pos] & 255);
                // A length under 2 would not move past its own field, so it is treated as corrupt.
                if (segmentLength < 2) {
                    return null;
                }
                pos = afterMarker + segmentLength;
                continue;
            }
            pos = afterMarker;
        }
        return null;
    }

    @Nullable
    public final byte[] extractJpeg(@Nullable byte[] data) {
        byte[] best;
        if (data == null || data.length < 16) {
            return null;
        }
        List itemJpegs = getItemJpegs(data);
        ArrayList candidates = new ArrayList();
        for (Object item : itemJpegs) {
            if (isJpeg((byte[]) item)) {
                candidates.add(item);
            }
        }
        Iterator it = candidates.iterator();
        if (it.hasNext()) {
            Object largest = it.next();
            if (it.hasNext()) {
                int largestLength = ((byte[]) largest).length;
                do {
                    Object candidate = it.next();
                    int candidateLength = ((byte[]) candidate).length;
                    // Strict comparison keeps the earliest candidate on equal lengths.
                    if (largestLength < candidateLength) {
                        largest = candidate;
                        largestLength = candidateLength;
                    }
                } while (it.hasNext());
            }
            best = (byte[]) largest;
        } else {
            best = null;
        }
        if (best != null) {
            return best;
        }
        List scanForJpegs = scanForJpegs(data);
        ArrayList scannedCandidates = new ArrayList();
        for (Object item : scanForJpegs) {
            if (isJpeg((byte[]) item)) {
                scannedCandidates.add(item);
            }
        }
        Iterator scannedIterator = scannedCandidates.iterator();
        if (!scannedIterator.hasNext()) {
            return null;
        }
        Object largestScanned = scannedIterator.next();
        if (scannedIterator.hasNext()) {
            int largestScannedLength = ((byte[]) largestScanned).length;
            do {
                Object candidate = scannedIterator.next();
                int candidateLength = ((byte[]) candidate).length;
                if (largestScannedLength < candidateLength) {
                    largestScanned = candidate;
                    largestScannedLength = candidateLength;
                }
            } while (scannedIterator.hasNext());
        }
        return (byte[]) largestScanned;
    }

    /**
     * Returns assembled jpeg items, limited to the IDs named in thmb references when at least one
     * of those is a jpeg item; otherwise all jpeg items. Items that fail assembleItem are dropped.
     */
    public final List<byte[]> getItemJpegs(byte[] data) {
        ParseState parseState = new ParseState();
        parseBoxes(data, 0, data.length, parseState, 0);
        if (parseState.getItemTypes().isEmpty() || parseState.getItemExtents().isEmpty()) {
            return CollectionsKt.emptyList();
        }
        Map<Integer, String> jpegItems = new LinkedHashMap<>();
        for (Map.Entry<Integer, String> entry : parseState.getItemTypes().entrySet()) {
            // Type match ignores case, so "JPEG" also counts.
            if (StringsKt.equals(entry.getValue(), "jpeg", true)) {
                jpegItems.put(entry.getKey(), entry.getValue());
            }
        }
        Set<Integer> set = jpegItems.keySet();
        if (set.isEmpty()) {
            return CollectionsKt.emptyList();
        }
        ArrayList<Integer> thumbnailIds = parseState.getThumbnailIds();
        boolean anyThumbnailIsJpeg = false;
        for (Integer thumbnailId : thumbnailIds) {
            if (set.contains(thumbnailId)) {
                anyThumbnailIsJpeg = true;
                break;
            }
        }
        List<Integer> itemIds;
        if (anyThumbnailIsJpeg) {
            itemIds = new ArrayList<>();
            // Reference order is kept, so an ID referenced twice is assembled twice.
            for (Integer thumbnailId : parseState.getThumbnailIds()) {
                if (set.contains(thumbnailId)) {
                    itemIds.add(thumbnailId);
                }
            }
        } else {
            // Order follows the iteration order of the HashMap of item types; it only matters for
            // length ties in extractJpeg.
            itemIds = CollectionsKt.toList(set);
        }
        ArrayList<byte[]> arrayList = new ArrayList<>();
        for (Number number : itemIds) {
            byte[] assembleItem = assembleItem(data, parseState, number.intValue());
            if (assembleItem != null) {
                arrayList.add(assembleItem);
            }
        }
        return arrayList;
    }

    /**
     * Checks the size window and the FF D8 start, then asks BitmapFactory for bounds only;
     * inJustDecodeBounds makes it read the header without allocating pixels. Positive width and
     * height are required.
     */
    public final boolean isJpeg(byte[] data) {
        if (data.length < MIN_JPEG_SIZE || data.length > MAX_JPEG_SIZE || data[0] != (byte) -1 || data[1] != (byte) -40) {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    /**
     * Walks sibling boxes in [start, end): each has a 32-bit size and a four-character type.
     * Recognised container types are descended into with depth + 1, and leaf types are handed to
     * their parsers. Nesting deeper than 16 levels is ignored.
     */
    public final void parseBoxes(byte[] data, int start, int end, ParseState parseState, int depth) {
        if (depth > 16) {
            return;
        }
        int boxCount = 0;
        while (true) {
            int headerEnd = start + 8;
            if (headerEnd > end || boxCount >= MAX_BOX_COUNT) {
                return;
            }
            int size32 = readU32(data, start);
            String type = readFourCc(data, start + 4);
            // readU32 returns a signed int, so a size of 2^31 or more turns negative here and
            // fails the headerSize check below.
            long boxSize = size32;
            int headerSize = 8;
            if (size32 == 1) {
                // 64-bit box size follows the type
                if (start + 16 > end) {
                    return;
                }
                boxSize = readU64(data, headerEnd);
                headerSize = 16;
            } else if (size32 == 0) {
                // box extends to the end of the enclosing range
                boxSize = end - start;
            }
            if (boxSize < headerSize) {
                return;
            }
            long boxEnd = boxSize + start;
            if (boxEnd > 2147483647L) {
                return;
            }
            int contentStart = start + headerSize;
            // Contents are clipped to the enclosing range, so a truncated final box is still
            // parsed before the walk stops at the boxEnd check below.
            int contentEnd = (int) Math.min((long) end, boxEnd);
            switch (type) {
                case "idat":
                    parseState.setIdatStart(contentStart);
                    parseState.setIdatEnd(contentEnd);
                    break;
                case "iinf": {
                    // iinf is a full box: 4 bytes of version and flags, then an entry count of 2
                    // bytes for version 0 or 4 bytes otherwise. The infe children follow.
                    int afterFullBoxHeader = contentStart + 4;
                    if (afterFullBoxHeader <= contentEnd) {
                        int entriesStart = afterFullBoxHeader + ((data[contentStart] & 255) == 0 ? 2 : 4);
                        if (entriesStart <= contentEnd) {
                            parseBoxes(data, entriesStart, contentEnd, parseState, depth + 1);
                        }
                    }
                    break;
                }
                case "iloc":
                    parseIloc(data, contentStart, contentEnd, parseState);
                    break;
                case "infe":
                    parseInfe(data, contentStart, contentEnd, parseState);
                    break;
                case "ipco":
                case "iprp":
                    parseBoxes(data, contentStart, contentEnd, parseState, depth + 1);
                    break;
                case "iref":
                    parseIref(data, contentStart, contentEnd, parseState);
                    break;
                case "meta": {
                    // meta is a full box, so its 4 version-and-flags bytes are skipped before its
                    // children.
                    int childrenStart = contentStart + 4;
                    if (childrenStart <= contentEnd) {
                        parseBoxes(data, childrenStart, contentEnd, parseState, depth + 1);
                    }
                    break;
                }
                default:
                    break;
            }
            // A box that does not advance or runs past the range ends this level.
            if (boxEnd <= start || boxEnd > end) {
                return;
            }
            start = (int) boxEnd;
            boxCount++;
        }
    }

    /**
     * ISO-8859-1 maps each byte to exactly one char, so any four bytes give a four-character
     * string that can be compared with type names.
     */
    public final String readFourCc(byte[] data, int pos) {
        return new String(data, pos, 4, Charsets.ISO_8859_1);
    }

    /**
     * Reads iloc: version and flags, then nibble pairs giving the byte widths of offset/length and
     * base offset/index. Index width exists only for versions 1 and 2. The item count is 16-bit
     * below version 2 and 32-bit otherwise.
     */
    public final void parseIloc(byte[] data, int start, int end, ParseState parseState) {
        if (end - start < 8) {
            return;
        }
        int version = data[start] & 255;
        byte offsetLengthSizes = data[start + 4];
        byte baseOffsetIndexSizes = data[start + 5];
        int itemCountPos = start + 6;
        int offsetSize = (offsetLengthSizes & 255) >> 4;
        int lengthSize = offsetLengthSizes & 15;
        int baseOffsetSize = (baseOffsetIndexSizes & 255) >> 4;
        int indexSize = (version == 1 || version == 2) ? baseOffsetIndexSizes & 15 : 0;
        int pos;
        int itemCount;
        if (version < 2) {
            pos = start + 8;
            if (pos > end) {
                return;
            }
            itemCount = readU16(data, itemCountPos);
        } else {
            pos = start + 10;
            if (pos > end) {
                return;
            }
            itemCount = readU32(data, itemCountPos);
        }
        // Fixed bytes per item: ID (2 or 4), construction method (2, versions 1 and 2 only), data
        // reference index (2), base offset, extent count (2). Example: version 1 with a 4-byte
        // base offset gives 2 + 2 + 2 + 4 + 2 = 12.
        int itemHeaderSize = (version < 2 ? 2 : 4) + ((version == 1 || version == 2) ? 2 : 0) + 2 + baseOffsetSize + 2;
        for (int item = 0; item < itemCount; item++) {
            if (pos >= end || itemHeaderSize > end - pos) {
                return;
            }
            int itemId;
            if (version < 2) {
                itemId = readU16(data, pos);
                pos += 2;
            } else {
                itemId = readU32(data, pos);
                pos += 4;
            }
            int constructionMethod;
            if (version == 1 || version == 2) {
                // Only the low 4 bits of the 16-bit field hold the method.
                constructionMethod = readU16(data, pos) & 15;
                pos += 2;
            } else {
                constructionMethod = 0;
            }
            // skip the data reference index
            int baseOffsetPos = pos + 2;
            int baseOffset = readSizedInt(data, baseOffsetPos, baseOffsetSize);
            int extentCountPos = baseOffsetPos + baseOffsetSize;
            pos = extentCountPos + 2;
            if (pos > end) {
                return;
            }
            int extentCount = readU16(data, extentCountPos);
            ArrayList<ItemExtent> extents = new ArrayList<>(extentCount);
            for (int extent = 0; extent < extentCount; extent++) {
                // Each extent needs index + offset + length bytes; a short extent ends parsing,
                // and the current item's extents are never stored.
                if (indexSize + offsetSize + lengthSize > end - pos) {
                    return;
                }
                if (indexSize > 0) {
                    pos += indexSize;
                }
                int extentOffset = readSizedInt(data, pos, offsetSize);
                int lengthPos = pos + offsetSize;
                int extentLength = readSizedInt(data, lengthPos, lengthSize);
                pos = lengthPos + lengthSize;
                // Widths other than 0, 2, 4 or 8 read as 0 through readSizedInt.
                extents.add(new ItemExtent(constructionMethod, baseOffset + extentOffset, extentLength));
            }
            parseState.getItemExtents().put(Integer.valueOf(itemId), extents);
        }
    }

    /**
     * Reads an infe entry: version and flags, then a 16-bit item ID (32-bit from version 3), a
     * 2-byte protection index, and from version 2 the item type.
     */
    public final void parseInfe(byte[] data, int start, int end, ParseState parseState) {
        int itemId;
        if (end - start < 8) {
            return;
        }
        int version = data[start] & 255;
        int pos = start + 4;
        if (version >= 3) {
            int afterId = start + 8;
            if (afterId > end) {
                return;
            }
            itemId = readU32(data, pos);
            pos = afterId;
        } else {
            int afterId = start + 6;
            if (afterId > end) {
                return;
            }
            itemId = readU16(data, pos);
            pos = afterId;
        }
        if (version >= 2) {
            // Six bytes cover the protection index plus the four-character type.
            if (pos + 6 > end) {
                return;
            }
            // item type follows the 2-byte protection index
            parseState.getItemTypes().put(Integer.valueOf(itemId), readFourCc(data, pos + 2));
        }
    }

    /**
     * Walks iref's child reference boxes, at most 256, using iref's version to choose 16-bit
     * (version 0) or 32-bit item IDs. Only thmb children are read; a size of 0 extends the child
     * to the end of iref.
     */
    public final void parseIref(byte[] data, int start, int end, ParseState parseState) {
        if (end - start < 4) {
            return;
        }
        int version = data[start] & 255;
        int pos = start + 4;
        for (int refBoxCount = 0; pos + 8 <= end && refBoxCount < 256; refBoxCount++) {
            int boxSize = readU32(data, pos);
            String type = readFourCc(data, pos + 4);
            if (boxSize == 0) {
                boxSize = end - pos;
            }
            if (boxSize < 8) {
                return;
            }
            int boxEnd = boxSize + pos;
            int contentEnd = Math.min(end, boxEnd);
            if (Intrinsics.areEqual(type, "thmb")) {
                readThumbnailRefs(data, pos + 8, contentEnd, version, parseState);
            }
            // A child that does not advance the position ends the walk.
            if (boxEnd <= pos) {
                return;
            }
            pos = boxEnd;
        }
    }

    /**
     * Layout is a from-item ID, a 16-bit reference count, then that many to-item IDs. The from ID
     * is skipped; only the to IDs are recorded. Reading stops at the first ID that would run past
     * end.
     */
    public final void readThumbnailRefs(byte[] data, int start, int end, int version, ParseState parseState) {
        int idSize = version == 0 ? 2 : 4;
        int countPos = start + idSize;
        if (countPos + 2 > end) {
            return;
        }
        int refCount = readU16(data, countPos);
        int pos = countPos + 2;
        for (int ref = 0; ref < refCount; ref++) {
            if (pos + idSize > end) {
                return;
            }
            parseState.getThumbnailIds().add(Integer.valueOf(idSize == 2 ? readU16(data, pos) : readU32(data, pos)));
            pos += idSize;
        }
    }

    /**
     * Sizes 2, 4 and 8 are read big-endian and every other size yields 0. The 8-byte case keeps
     * only the low 32 bits after the cast.
     */
    public final int readSizedInt(byte[] data, int pos, int size) {
        if (size == 0) {
            return 0;
        }
        if (size == 2) {
            return readU16(data, pos);
        }
        if (size != 4) {
            return size != 8 ? 0 : (int) readU64(data, pos);
        }
        return readU32(data, pos);
    }

    /**
     * Big-endian unsigned 16-bit value, 0 to 65535.
     */
    public final int readU16(byte[] data, int pos) {
        return (data[pos] & 255) << 8 | (data[pos + 1] & 255);
    }

    /**
     * Big-endian 32-bit value in an int, so values of 2^31 or more come out negative.
     */
    public final int readU32(byte[] data, int pos) {
        return ((data[pos + 1] & 255) << 16) | ((data[pos] & 255) << 24) | ((data[pos + 2] & 255) << 8) | (data[pos + 3] & 255);
    }

    public final long readU64(byte[] data, int pos) {
        // Each half is masked to unsigned before combining, so a negative readU32 result does not
        // sign-extend into the upper bits.
        return ((readU32(data, pos) & 4294967295L) << 32) | (4294967295L & readU32(data, pos + 4));
    }

    /**
     * Looks for FF D8 pairs. After a successful extraction it jumps past the whole image, so an
     * SOI nested inside it is not reported separately; after a failure it moves one byte.
     */
    public final List<byte[]> scanForJpegs(byte[] data) {
        ArrayList<byte[]> arrayList = new ArrayList<>();
        int pos = 0;
        while (pos < data.length - 1) {
            if (data[pos] == -1 && data[pos + 1] == -40) {
                byte[] extractJpegAt = extractJpegAt(data, pos);
                if (extractJpegAt != null) {
                    arrayList.add(extractJpegAt);
                    pos += extractJpegAt.length;
                } else {
                    pos++;
                }
            } else {
                pos++;
            }
        }
        return arrayList;
    }
}
