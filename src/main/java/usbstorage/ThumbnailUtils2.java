package usbstorage;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.system.Os;
import android.system.OsConstants;
import android.util.LruCache;
import android.util.Size;

import kotlin.text.StringsKt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.SourceDebugExtension;

import kotlin.io.CloseableKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.collections.CollectionsKt;

import kotlin.ranges.RangesKt;

@SourceDebugExtension({"SMAP\nThumbnailUtils.kt\nKotlin\n*S Kotlin\n*F\n+ 1 ThumbnailUtils.kt\ncom/example/usb_storage_picker/ThumbnailUtils\n+ 2 _Collections.kt\nkotlin/collections/CollectionsKt___CollectionsKt\n+ 3 fake.kt\nkotlin/jvm/internal/FakeKt\n*L\n1#1,968:1\n288#2,2:969\n1#3:971\n*S KotlinDebug\n*F\n+ 1 ThumbnailUtils.kt\ncom/example/usb_storage_picker/ThumbnailUtils\n*L\n287#1:969,2\n*E\n"})
public final class ThumbnailUtils2 {

    // Log tag passed to PhotoPickerLog for both the success and the failure messages below.
    @NotNull
    public static final String TAG = "ThumbnailUtils";

    // Single shared instance; the class holds no per-instance state, so calls through INSTANCE or
    // through this reach the same static caches.
    @NotNull
    public static final ThumbnailUtils2 INSTANCE = new ThumbnailUtils2();

    // Guards every read, write and eviction on both caches, so clearCaches empties them together
    // and no put slips in between.
    @NotNull
    public static final Object lock = new Object();

    // Finished JPEG bytes keyed by request key (source key plus size, quality and media type); its
    // capacity is counted in bytes, see defaultCacheSize.
    @NotNull
    public static final ByteCache byteCache;

    // Source width, height and rotation keyed by the source key alone, so requests for different
    // sizes of one source share one entry.
    @NotNull
    public static final MetadataCache metadataCache;
    // Counted in entries, because MetadataCache keeps LruCache's default size of one per item.
    public static final int METADATA_CACHE_SIZE = 512;

    static {
        // Both caches are created once, when the class loads, and are shared by all callers.
        ThumbnailUtils2 thumbnailUtils2 = INSTANCE;
        // Computed from the heap limit at class load, so the byte budget stays fixed for the life
        // of the process.
        int defaultCacheSize = thumbnailUtils2.defaultCacheSize();
        byteCache = new ByteCache(defaultCacheSize);
        metadataCache = new MetadataCache(METADATA_CACHE_SIZE);
    }

    // Entry point for default arguments: bit 64 of mask resets mediaType to 0 and bit 128 resets
    // cacheIdentity to null, other arguments pass through unchanged, and handler is ignored.
    public static /* synthetic */ byte[] getThumbnailBytes$default(ThumbnailUtils2 thumbnailUtils2, Context context, String filePath, String contentUriString, int maxWidth, int maxHeight, int quality, int mediaType, String cacheIdentity, int mask, Object handler) {
        if ((mask & 64) != 0) {
            mediaType = 0;
        }
        if ((mask & 128) != 0) {
            cacheIdentity = null;
        }
        return thumbnailUtils2.getThumbnailBytes(context, filePath, contentUriString, maxWidth, maxHeight, quality, mediaType, cacheIdentity);
    }

    // Returns compressed JPEG bytes sized for maxWidth by maxHeight, or null when the source
    // cannot be decoded or any step throws.
    @Nullable
    public final byte[] getThumbnailBytes(@NotNull Context context, @NotNull String filePath, @Nullable String contentUriString, int maxWidth, int maxHeight, int quality, int mediaType, @Nullable String cacheIdentity) {
        // These checks run before the try block, so a null context or path is the one input that
        // is not turned into a null result.
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(filePath, "filePath");
        try {
            // Source key: the caller's identity if one is given, else path plus size and
            // modification time, else the URI or path; it also keys the metadata cache.
            String cacheKey = buildCacheKey(cacheIdentity, filePath, contentUriString);
            // Example: source key K with a 256x256 request at quality 80 and mediaType 0 becomes
            // K|256|256|80|0, so each size and quality is cached separately.
            String requestKey = composeKey(cacheKey, maxWidth, maxHeight, quality, mediaType);
            byte[] cachedBytes = getCachedBytes(requestKey);
            if (cachedBytes != null) {
                return cachedBytes;
            }
            // RAW files never reach the local decoders; only the provider thumbnail is tried.
            // loadThumbnailFromProvider refuses targets whose smaller side is over 500, so a large
            // RAW request ends in null.
            if (RawFormatRegistry.instance.shouldTreatAsRaw(filePath, mediaType)) {
                byte[] providerBytes = loadThumbnailFromProvider(context, resolveContentUri(context, filePath, contentUriString), maxWidth, maxHeight, quality);
                if (providerBytes != null) {
                    putBytes(requestKey, providerBytes);
                    return providerBytes;
                }
                return null;
            }
            // The MIME type comes from the extension of filePath even when decoding from a URI, so
            // the path must carry a meaningful extension.
            String mimeType = getMimeType(filePath);
            Bitmap bitmap = null;
            if (contentUriString != null && StringsKt.startsWith(contentUriString, "content://", false)) {
                Uri parse = Uri.parse(contentUriString);
                Intrinsics.checkNotNullExpressionValue(parse, "parse(...)");
                bitmap = decodeUri(context, parse, maxWidth, maxHeight, mimeType, cacheKey);
            } else {
                bitmap = decodeFile(context, new File(filePath), maxWidth, maxHeight, mimeType, cacheKey);
            }
            // A failed decode is not cached, so the next request for the same key tries again.
            if (bitmap == null) {
                return null;
            }
            // compressBitmap recycles the bitmap, so it must not be used after this call.
            byte[] compressed = compressBitmap(bitmap, quality);
            // Only successful results are cached, under the full request key.
            putBytes(requestKey, compressed);
            PhotoPickerLog photoPickerLog = PhotoPickerLog.instance;
            photoPickerLog.info(TAG, "thumbnail.transcode.complete: display-ready source=" + cacheKey + ", target=" + maxWidth + "x" + maxHeight + ", quality=" + quality + ", bytes=" + compressed.length);
            return compressed;
        } catch (Exception e) {
            return null;
        }
    }

    // Decodes a local file by MIME prefix: image types go to a BitmapFactory path or to an
    // ImageDecoder-first fallback, video types get a frame thumbnail, and anything else, such as
    // application/octet-stream for unknown extensions, gives null.
    public final Bitmap decodeFile(Context context, File file, int maxWidth, int maxHeight, String mimeType, String cacheKey) {
        // Missing or unreadable files give null before any decoder runs.
        if (!file.exists() || !file.canRead()) {
            return null;
        }
        try {
            if (StringsKt.startsWith(mimeType, "image/", false)) {
                // Types that MediaTypeChecker accepts use the subsampling descriptor decoder with
                // EXIF rotation; other image types try ImageDecoder first and then that same
                // decoder.
                return MediaTypeChecker.INSTANCE.isImageMimeType(mimeType) ? decodeFilePath(file.getAbsolutePath(), maxWidth, maxHeight, cacheKey) : decodeFileWithFallback(context, file, maxWidth, maxHeight, cacheKey);
            }
            if (StringsKt.startsWith(mimeType, "video/", false)) {
                return decodeVideoFrame(file, maxWidth, maxHeight);
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    // Decodes a content URI. Types that MediaTypeChecker accepts get exactly one attempt through
    // the descriptor decoder; all others walk a chain of decoders, and each null or exception
    // moves on to the next.
    public final Bitmap decodeUri(Context context, Uri uri, int maxWidth, int maxHeight, String mimeType, String cacheKey) {
        if (MediaTypeChecker.INSTANCE.isImageMimeType(mimeType)) {
            try {
                return decodeWithDescriptor(context, uri, maxWidth, maxHeight, cacheKey);
            } catch (Exception e) {
                return null;
            }
        }
        // Large targets skip the low-resolution provider and EXIF thumbnails
        boolean largeTarget = Math.min(maxWidth, maxHeight) > 500;
        try {
            // First choice is ImageDecoder with target sizing.
            Bitmap decodedViaImageDecoder = decodeViaImageDecoder(context, uri, maxWidth, maxHeight);
            if (decodedViaImageDecoder != null) {
                return decodedViaImageDecoder;
            }
        } catch (Exception e2) {
        }
        // Provider thumbnail, used only when the smaller target side is at most 500; for 1080x1080
        // this step and the EXIF step are both skipped.
        if (!largeTarget) {
            try {
                Bitmap loadThumbnail = context.getContentResolver().loadThumbnail(uri, new Size(maxWidth, maxHeight), null);
                Intrinsics.checkNotNullExpressionValue(loadThumbnail, "loadThumbnail(...)");
                return loadThumbnail;
            } catch (Exception e3) {
            }
        }
        // Full decode with subsampling, EXIF rotation and metadata caching.
        try {
            Bitmap decodedWithDescriptor = decodeWithDescriptor(context, uri, maxWidth, maxHeight, cacheKey);
            if (decodedWithDescriptor != null) {
                return decodedWithDescriptor;
            }
        } catch (Exception e4) {
        }
        // Last resort for small JPEG targets: the thumbnail embedded in the EXIF data.
        if (!largeTarget && (Intrinsics.areEqual(mimeType, "image/jpeg") || Intrinsics.areEqual(mimeType, "image/jpg"))) {
            try {
                Bitmap embeddedThumbnail = decodeEmbeddedFromUri(context, uri, maxWidth, maxHeight);
                if (embeddedThumbnail != null) {
                    return embeddedThumbnail;
                }
            } catch (Exception e5) {
            }
        }
        // Reached only when every attempted step returned null or threw.
        PhotoPickerLog.instance.error(TAG, "getThumbnailFromUri: All methods failed for " + uri);
        return null;
    }

    // Extracts a frame scaled to the requested size with the platform helper; any exception gives
    // null.
    public final Bitmap decodeVideoFrame(File file, int width, int height) {
        try {
            return ThumbnailUtils.createVideoThumbnail(file, new Size(width, height), null);
        } catch (Exception e) {
            return null;
        }
    }

    // Compares relative paths case-sensitively while ignoring trailing slashes; null or blank on
    // either side never matches. Example: DCIM/Camera/ and DCIM/Camera match, dcim/Camera/ does
    // not.
    public final boolean pathsMatch(String expected, String actual) {
        if (expected == null || StringsKt.isBlank(expected) || actual == null || StringsKt.isBlank(actual)) {
            return false;
        }
        return StringsKt.equals(StringsKt.trimEnd(expected, '/'), StringsKt.trimEnd(actual, '/'), false);
    }

    // Writes go through lock, like all other cache access.
    public final void putMetadata(String cacheKey, DecodeMetadata metadata) {
        synchronized (lock) {
            metadataCache.put(cacheKey, metadata);
        }
    }

    public final void putBytes(String cacheKey, byte[] bytes) {
        synchronized (lock) {
            byteCache.put(cacheKey, bytes);
        }
    }

    // Finds a MediaStore content URI for a path under /storage, and returns null for other paths,
    // blank file names or no match. It first queries by exact display name and relative directory,
    // then scans every row with the same display name for a matching relative path or _data value.
    public final String findMediaStoreUri(Context context, String filePath) {
        Cursor query;
        String name = new File(filePath).getName();
        Intrinsics.checkNotNull(name);
        if (StringsKt.isBlank(name)) {
            return null;
        }
        // Null for paths outside /storage, so no query is made for them.
        String volumeName = resolveVolumeName(context, filePath);
        if (volumeName == null) {
            return null;
        }
        // Example: /storage/emulated/0/DCIM/Camera/a.jpg gives DCIM/Camera/; a file directly in
        // the volume root gives an empty string, which skips the exact query below.
        String relativeDirectory = relativeDirectory(filePath);
        Uri contentUri = MediaStore.Files.getContentUri(volumeName);
        String[] projection = {"_id", "_display_name", "relative_path", "_data"};
        try {
            if (relativeDirectory != null && !StringsKt.isBlank(relativeDirectory)) {
                // Exact match on both columns, so the directory must carry the trailing slash that
                // relativeDirectory adds.
                query = context.getContentResolver().query(contentUri, projection, "_display_name = ? AND relative_path = ?", new String[]{name, relativeDirectory}, null);
                if (query != null) {
                    String uri = null;
                    try {
                        int columnIndexOrThrow = query.getColumnIndexOrThrow("_id");
                        // Only the first row is used; further rows with the same name and
                        // directory are ignored.
                        if (query.moveToFirst()) {
                            uri = ContentUris.withAppendedId(contentUri, query.getLong(columnIndexOrThrow)).toString();
                            Intrinsics.checkNotNullExpressionValue(uri, "toString(...)");
                        }
                    } catch (Throwable t) {
                        // Closes the cursor while keeping the original exception; the outer catch
                        // then swallows it, so the fallback query still runs.
                        CloseableKt.closeFinally(query, t);
                        throw t;
                    }
                    CloseableKt.closeFinally(query, null);
                    if (uri != null) {
                        return uri;
                    }
                }
            }
        } catch (Exception e) {
        }
        // Fall back to matching by display name only
        try {
            query = context.getContentResolver().query(contentUri, projection, "_display_name = ?", new String[]{name}, null);
            if (query == null) {
                return null;
            }
            String matchedUri = null;
            try {
                int idColumn = query.getColumnIndexOrThrow("_id");
                // getColumnIndex returns -1 for an absent column, so a missing relative_path or
                // _data column is read as null instead of failing.
                int relativePathColumn = query.getColumnIndex("relative_path");
                int dataColumn = query.getColumnIndex("_data");
                // Rows are scanned in provider order, and the first match wins.
                while (query.moveToNext()) {
                    String dataPath = null;
                    String relativePath = relativePathColumn >= 0 ? query.getString(relativePathColumn) : null;
                    if (dataColumn >= 0) {
                        dataPath = query.getString(dataColumn);
                    }
                    ThumbnailUtils2 thumbnailUtils2 = INSTANCE;
                    // With an empty relative directory pathsMatch is false, so root-level files
                    // match only when _data equals the full path.
                    if (thumbnailUtils2.pathsMatch(relativeDirectory, relativePath) || Intrinsics.areEqual(dataPath, filePath)) {
                        matchedUri = ContentUris.withAppendedId(contentUri, query.getLong(idColumn)).toString();
                        Intrinsics.checkNotNullExpressionValue(matchedUri, "toString(...)");
                        break;
                    }
                }
            } catch (Throwable t) {
                CloseableKt.closeFinally(query, t);
                throw t;
            }
            CloseableKt.closeFinally(query, null);
            // Null when no row matched; the cursor is already closed here.
            return matchedUri;
        } catch (Exception e2) {
            return null;
        }
    }

    // Maps a /storage path to the volume name passed to MediaStore.Files.getContentUri. Example:
    // /storage/ABCD-1234/x.jpg gives the listed external volume whose name equals ABCD-1234
    // ignoring case, spelled as listed. It gives ABCD-1234 itself when no name matches or when the
    // listing throws.
    public final String resolveVolumeName(Context context, String filePath) {
        String extractedVolumeName = extractVolumeName(filePath);
        if (extractedVolumeName == null) {
            return null;
        }
        // Every emulated path maps to external_primary, whatever user number follows.
        if (StringsKt.startsWith(filePath, "/storage/emulated/", false)) {
            return "external_primary";
        }
        try {
            Set<String> externalVolumeNames = MediaStore.getExternalVolumeNames(context);
            Intrinsics.checkNotNullExpressionValue(externalVolumeNames, "getExternalVolumeNames(...)");
            String match = null;
            for (String externalVolumeName : externalVolumeNames) {
                // Case-insensitive comparison; the first listed name that matches wins.
                if (StringsKt.equals(externalVolumeName, extractedVolumeName, true)) {
                    match = externalVolumeName;
                    break;
                }
            }
            return match == null ? extractedVolumeName : match;
        } catch (Exception e) {
            return extractedVolumeName;
        }
    }

    // Identity for a source across requests. Example: an existing /x/a.jpg of 1000 bytes last
    // modified at time T gives /x/a.jpg|1000|T, so rewriting the file gives a new key and stale
    // cache entries are not reused.
    public final String buildCacheKey(String cacheIdentity, String filePath, String contentUriString) {
        if (cacheIdentity != null && !StringsKt.isBlank(cacheIdentity)) {
            return cacheIdentity;
        }
        File file = new File(filePath);
        if (file.exists()) {
            return filePath + "|" + file.length() + "|" + file.lastModified();
        }
        // For a missing file the URI string is preferred over the path.
        return contentUriString == null ? filePath : contentUriString;
    }

    public final String resolveContentUri(Context context, String filePath, String contentUriString) {
        if (contentUriString != null && !StringsKt.isBlank(contentUriString) && StringsKt.startsWith(contentUriString, "content://", false)) {
            return contentUriString;
        }
        String uri = findMediaStoreUri(context, filePath);
        return uri;
    }

    // Moves the descriptor back to offset 0 after a pass has read through it; returns false for
    // descriptors that cannot seek, and decodeFromDescriptor then gives up.
    public final boolean rewindDescriptor(FileDescriptor fileDescriptor) {
        try {
            Os.lseek(fileDescriptor, 0L, OsConstants.SEEK_SET);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Takes ownership: the input bitmap is recycled whenever a new one is made, so callers must
    // use only the returned bitmap. Zero degrees returns the input untouched.
    public final Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap createBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        Intrinsics.checkNotNullExpressionValue(createBitmap, "createBitmap(...)");
        if (!Intrinsics.areEqual(createBitmap, bitmap)) {
            bitmap.recycle();
        }
        return createBitmap;
    }

    // Shrinks the bitmap to fit inside maxWidth by maxHeight, keeping the aspect ratio and never
    // enlarging it. Example: 500x375 into 200x200 uses factor min(0.4, 0.533) = 0.4 and gives
    // 200x150. Like rotateBitmap, it recycles the input when it makes a new bitmap.
    public final Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= maxWidth && height <= maxHeight) {
            return bitmap;
        }
        float min = Math.min(maxWidth / (float) width, maxHeight / (float) height);
        Bitmap createScaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (width * min), (int) (height * min), true);
        Intrinsics.checkNotNullExpressionValue(createScaledBitmap, "createScaledBitmap(...)");
        if (!Intrinsics.areEqual(createScaledBitmap, bitmap)) {
            bitmap.recycle();
        }
        return createScaledBitmap;
    }

    // Fetches a provider thumbnail and compresses it. It returns null for non-content URIs,
    // non-positive sizes and targets whose smaller side is over 500. It does not touch the byte
    // cache; the caller stores the result.
    public final byte[] loadThumbnailFromProvider(Context context, String contentUriString, int width, int height, int quality) {
        if (contentUriString == null || StringsKt.isBlank(contentUriString) || !StringsKt.startsWith(contentUriString, "content://", false) || width <= 0 || height <= 0) {
            return null;
        }
        if (Math.min(width, height) > 500) {
            return null;
        }
        try {
            Bitmap loadThumbnail = context.getContentResolver().loadThumbnail(Uri.parse(contentUriString), new Size(width, height), null);
            Intrinsics.checkNotNullExpressionValue(loadThumbnail, "loadThumbnail(...)");
            byte[] compressed = compressBitmap(loadThumbnail, quality);
            PhotoPickerLog.instance.info(TAG, "thumbnail.transcode.complete: display-ready source=" + contentUriString + ", target=" + width + "x" + height + ", quality=" + quality + ", bytes=" + compressed.length);
            return compressed;
        } catch (Exception e) {
            return null;
        }
    }

    // Encodes as JPEG at the given quality (0 to 100 for Bitmap.compress) and always recycles the
    // bitmap, even if compression throws.
    public final byte[] compressBitmap(Bitmap bitmap, int quality) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
            return byteArrayOutputStream.toByteArray();
        } finally {
            bitmap.recycle();
        }
    }

    // Directory part relative to the volume root, with a trailing slash to match the relative_path
    // form queried in findMediaStoreUri; null when stripping leaves nothing.
    public final String relativeDirectory(String filePath) {
        String strippedPath = stripStorageRoot(filePath);
        if (strippedPath == null || StringsKt.isBlank(strippedPath)) {
            return null;
        }
        // substringBeforeLast returns the empty default when the stripped path has no slash, which
        // means the file sits at the volume root.
        String directory = StringsKt.substringBeforeLast(strippedPath, '/', "");
        if (StringsKt.isBlank(directory)) {
            return "";
        }
        return !StringsKt.endsWith(directory, "/", false) ? directory + "/" : directory;
    }

    // Request key: the source key with target size, quality and media type appended, separated by
    // pipes.
    public final String composeKey(String cacheIdentity, int maxWidth, int maxHeight, int quality, int mediaType) {
        return cacheIdentity + "|" + maxWidth + "|" + maxHeight + "|" + quality + "|" + mediaType;
    }

    // Finds the largest power of two that keeps both decoded sides at least the requested size, by
    // dividing the half-dimensions. Example: 4000x3000 for 200x200 goes 1, 2, 4, 8 and stops at 8
    // because 1500/8 = 187 is below 200, giving a decode of about 500x375 that scaleBitmap then
    // shrinks. Sources already within the request give 1.
    public final int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while (halfHeight / inSampleSize >= reqHeight) {
                if (halfWidth / inSampleSize < reqWidth) {
                    break;
                }
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    // Same computation, with the source size taken from the outWidth and outHeight of a
    // bounds-only decode.
    public final int inSampleSizeFor(@NotNull BitmapFactory.Options options, int width, int height) {
        return calculateInSampleSize(options.outWidth, options.outHeight, width, height);
    }

    // Byte budget of one thirty-second of the heap limit, clamped to between 4 MiB and 24 MiB.
    // Example: a 256 MiB heap gives 8 MiB; a 1 GiB heap would give 32 MiB and is capped at 24 MiB.
    public final int defaultCacheSize() {
        return (int) RangesKt.coerceAtMost(RangesKt.coerceAtLeast(Runtime.getRuntime().maxMemory() / 32, 4194304L), 25165824L);
    }

    // Holds lock across both evictions, so no reader sees one cache cleared and the other not.
    public final void clearCaches() {
        synchronized (lock) {
            byteCache.evictAll();
            metadataCache.evictAll();
        }
    }

    // Full decode with the sample size taken from cached source dimensions, then an exact
    // downscale and rotation; the descriptor must already be at the start of the image data.
    public final Bitmap decodeWithMetadata(FileDescriptor descriptor, DecodeMetadata metadata, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = INSTANCE.calculateInSampleSize(metadata.getWidth(), metadata.getHeight(), width, height);
        Bitmap decodeFileDescriptor = BitmapFactory.decodeFileDescriptor(descriptor, null, options);
        if (decodeFileDescriptor == null) {
            return null;
        }
        ThumbnailUtils2 thumbnailUtils2 = INSTANCE;
        // Scaling happens before rotation, so the unrotated width and height are compared with the
        // bounds.
        return thumbnailUtils2.rotateBitmap(thumbnailUtils2.scaleBitmap(decodeFileDescriptor, width, height), metadata.getOrientation());
    }

    // On a metadata hit the descriptor is decoded once from its current position. On a miss it
    // reads the bounds, rewinds, reads the EXIF orientation, stores the metadata under cacheKey
    // and rewinds again before the full decode. Skipping either rewind would start the next reader
    // in the middle of the file.
    public final Bitmap decodeFromDescriptor(FileDescriptor descriptor, int width, int height, String cacheKey) {
        DecodeMetadata cachedMetadata = getCachedMetadata(cacheKey);
        if (cachedMetadata != null) {
            return INSTANCE.decodeWithMetadata(descriptor, cachedMetadata, width, height);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(descriptor, null, options);
        int sourceWidth = options.outWidth;
        // Zero or negative bounds mean BitmapFactory could not parse the header; nothing is cached
        // in that case.
        if (sourceWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        if (!rewindDescriptor(descriptor)) {
            return null;
        }
        // Metadata is cached before the final decode, so it stays cached even when that decode
        // fails.
        DecodeMetadata decodeMetadata = new DecodeMetadata(sourceWidth, options.outHeight, readOrientation(descriptor));
        putMetadata(cacheKey, decodeMetadata);
        return !rewindDescriptor(descriptor) ? null : decodeWithMetadata(descriptor, decodeMetadata, width, height);
    }

    // Opens the file, decodes through its descriptor and closes the stream whether decoding
    // succeeds or throws; open or decode errors give null.
    public final Bitmap decodeFilePath(String filePath, int maxWidth, int maxHeight, String cacheKey) {
        try {
            FileInputStream fileInputStream = new FileInputStream(filePath);
            Bitmap decodeFromDescriptor;
            try {
                ThumbnailUtils2 thumbnailUtils2 = INSTANCE;
                FileDescriptor fd = fileInputStream.getFD();
                Intrinsics.checkNotNullExpressionValue(fd, "getFD(...)");
                decodeFromDescriptor = thumbnailUtils2.decodeFromDescriptor(fd, maxWidth, maxHeight, cacheKey);
            } catch (Throwable t) {
                CloseableKt.closeFinally(fileInputStream, t);
                throw t;
            }
            CloseableKt.closeFinally(fileInputStream, null);
            return decodeFromDescriptor;
        } catch (Exception e) {
            return null;
        }
    }

    // Same as decodeFilePath, but for a content URI opened read-only through the resolver; a null
    // descriptor from the resolver gives null.
    public final Bitmap decodeWithDescriptor(Context context, Uri uri, int maxWidth, int maxHeight, String cacheKey) {
        try {
            ParcelFileDescriptor openFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            if (openFileDescriptor == null) {
                return null;
            }
            Bitmap decodeFromDescriptor;
            try {
                ThumbnailUtils2 thumbnailUtils2 = INSTANCE;
                FileDescriptor fileDescriptor = openFileDescriptor.getFileDescriptor();
                Intrinsics.checkNotNullExpressionValue(fileDescriptor, "getFileDescriptor(...)");
                decodeFromDescriptor = thumbnailUtils2.decodeFromDescriptor(fileDescriptor, maxWidth, maxHeight, cacheKey);
            } catch (Throwable t) {
                CloseableKt.closeFinally(openFileDescriptor, t);
                throw t;
            }
            CloseableKt.closeFinally(openFileDescriptor, null);
            return decodeFromDescriptor;
        } catch (Exception e) {
            return null;
        }
    }

    // ImageDecoder needs API 28; this source reads the URI through the content resolver.
    @TargetApi(28)
    public final Bitmap decodeViaImageDecoder(Context context, Uri uri, int maxWidth, int maxHeight) {
        try {
            ContentResolver contentResolver = context.getContentResolver();
            ImageDecoder.Source createSource = ImageDecoder.createSource(contentResolver, uri);
            Intrinsics.checkNotNullExpressionValue(createSource, "createSource(...)");
            return decodeSource(createSource, maxWidth, maxHeight);
        } catch (Exception e) {
            return null;
        }
    }

    @TargetApi(28)
    public final Bitmap decodeFileViaImageDecoder(Context context, File file, int maxWidth, int maxHeight) {
        try {
            ImageDecoder.Source createSource = ImageDecoder.createSource(file);
            Intrinsics.checkNotNullExpressionValue(createSource, "createSource(...)");
            return decodeSource(createSource, maxWidth, maxHeight);
        } catch (Exception e) {
            return null;
        }
    }

    // Decodes in one pass, with configureDecoder choosing the target size; it throws on failure,
    // and both callers catch that.
    @TargetApi(28)
    public final Bitmap decodeSource(ImageDecoder.Source source, int maxWidth, int maxHeight) throws IOException {
        Bitmap decodeBitmap = ImageDecoder.decodeBitmap(source, (decoder, info, imageSource) -> ThumbnailUtils2.configureDecoder(maxWidth, maxHeight, decoder, info, imageSource));
        Intrinsics.checkNotNullExpressionValue(decodeBitmap, "decodeBitmap(...)");
        return decodeBitmap;
    }

    // Downscales oversized images to fit the target while keeping the aspect ratio
    public static final void configureDecoder(int maxWidth, int maxHeight, ImageDecoder decoder, ImageDecoder.ImageInfo imageInfo, ImageDecoder.Source source) {
        Intrinsics.checkNotNullParameter(decoder, "decoder");
        Intrinsics.checkNotNullParameter(imageInfo, "info");
        Intrinsics.checkNotNullParameter(source, "<unused var>");
        int width = imageInfo.getSize().getWidth();
        int height = imageInfo.getSize().getHeight();
        if (width > maxWidth || height > maxHeight) {
            // Example: 4000x3000 into 200x200 gives factor 0.05 and a 200x150 decode. Each side is
            // held at least 1, so extreme aspect ratios never ask for a zero size; images already
            // within bounds decode at full size.
            float minOf = Math.min(maxWidth / (float) width, maxHeight / (float) height);
            decoder.setTargetSize(RangesKt.coerceAtLeast((int) (width * minOf), 1), RangesKt.coerceAtLeast((int) (height * minOf), 1));
        }
        decoder.setAllocator(1);
    }

    // Drops /storage/<volume>/ or /storage/emulated/<n>/ from the front. Example:
    // /storage/emulated/0/DCIM/a.jpg gives DCIM/a.jpg, and /storage/ABCD-1234/Music/b.mp3 gives
    // Music/b.mp3; paths without such a prefix come back unchanged.
    public final String stripStorageRoot(String filePath) {
        MatchResult match = new Regex("^/storage/(?:emulated/\\d+|[^/]+)/(.+)$").find(filePath, 0);
        if (match != null) {
            List<String> groups = match.getGroupValues();
            if (groups != null) {
                String relativePath = CollectionsKt.getOrNull(groups, 1);
                return relativePath == null ? filePath : relativePath;
            }
        }
        return filePath;
    }

    // Returns the first segment after /storage/, so /storage/emulated/0/a.jpg gives emulated,
    // which resolveVolumeName replaces; null for paths that do not start with /storage/.
    public final String extractVolumeName(String filePath) {
        MatchResult match = new Regex("^/storage/([^/]+)").find(filePath, 0);
        if (match != null) {
            List<String> groups = match.getGroupValues();
            if (groups != null) {
                return (String) CollectionsKt.getOrNull(groups, 1);
            }
        }
        return null;
    }

    // Lookup under lock; null on a miss.
    public final DecodeMetadata getCachedMetadata(String cacheKey) {
        DecodeMetadata decodeMetadata;
        synchronized (lock) {
            decodeMetadata = metadataCache.get(cacheKey);
        }
        return decodeMetadata;
    }

    // Lookup under lock; a hit also marks the entry as most recently used, which sets LruCache's
    // eviction order.
    public final byte[] getCachedBytes(String cacheKey) {
        byte[] bytes;
        synchronized (lock) {
            bytes = byteCache.get(cacheKey);
        }
        return bytes;
    }

    // EXIF orientation in degrees, or 0 when the EXIF data cannot be read.
    public final int readOrientation(FileDescriptor fileDescriptor) {
        try {
            return orientationDegrees(new ExifInterface(fileDescriptor));
        } catch (Exception e) {
            return 0;
        }
    }

    // Uses the small preview stored in EXIF, scaled to fit and rotated by the image's orientation.
    // For targets whose smaller side is over 500, a preview whose longer side is under 400 is
    // recycled and null is returned.
    public final Bitmap decodeEmbeddedThumbnail(FileDescriptor fileDescriptor, int width, int height) {
        try {
            ExifInterface exifInterface = new ExifInterface(fileDescriptor);
            byte[] thumbnailBytes = exifInterface.getThumbnailBytes();
            if (thumbnailBytes == null || thumbnailBytes.length == 0) {
                return null;
            }
            Bitmap decodeByteArray = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length);
            if (decodeByteArray == null) {
                return null;
            }
            boolean largeTarget = Math.min(width, height) > 500;
            if (largeTarget && Math.max(decodeByteArray.getWidth(), decodeByteArray.getHeight()) < 400) {
                decodeByteArray.recycle();
                return null;
            }
            return INSTANCE.rotateBitmap(INSTANCE.scaleBitmap(decodeByteArray, width, height), orientationDegrees(exifInterface));
        } catch (Exception e) {
            return null;
        }
    }

    // Opens the URI read-only, reads its embedded EXIF thumbnail and closes the descriptor in
    // every case; errors give null.
    public final Bitmap decodeEmbeddedFromUri(Context context, Uri uri, int maxWidth, int maxHeight) {
        try {
            ParcelFileDescriptor openFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            if (openFileDescriptor == null) {
                return null;
            }
            Bitmap embeddedThumbnail;
            try {
                ThumbnailUtils2 thumbnailUtils2 = INSTANCE;
                FileDescriptor fileDescriptor = openFileDescriptor.getFileDescriptor();
                Intrinsics.checkNotNullExpressionValue(fileDescriptor, "getFileDescriptor(...)");
                embeddedThumbnail = thumbnailUtils2.decodeEmbeddedThumbnail(fileDescriptor, maxWidth, maxHeight);
            } catch (Throwable t) {
                CloseableKt.closeFinally(openFileDescriptor, t);
                throw t;
            }
            CloseableKt.closeFinally(openFileDescriptor, null);
            return embeddedThumbnail;
        } catch (Exception e) {
            return null;
        }
    }

    // Tries ImageDecoder on the file first, then the BitmapFactory path, which also caches
    // metadata under cacheKey.
    public final Bitmap decodeFileWithFallback(Context context, File file, int maxWidth, int maxHeight, String cacheKey) {
        try {
            Bitmap decodedViaImageDecoder = decodeFileViaImageDecoder(context, file, maxWidth, maxHeight);
            if (decodedViaImageDecoder != null) {
                return decodedViaImageDecoder;
            }
        } catch (Exception e) {
        }
        String absolutePath = file.getAbsolutePath();
        Intrinsics.checkNotNullExpressionValue(absolutePath, "getAbsolutePath(...)");
        return decodeFilePath(absolutePath, maxWidth, maxHeight, cacheKey);
    }

    // Maps the lowercased extension to a MIME type, asking RawFormatRegistry first so that RAW
    // extensions take its answer. Example: IMG_1.JPG gives image/jpeg; a name without a dot has an
    // empty extension and gives application/octet-stream.
    public final String getMimeType(String filePath) {
        String lowerCase = StringsKt.substringAfterLast(filePath, '.', "").toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "this as java.lang.String).toLowerCase(Locale.ROOT)");
        String mimeTypeFor = RawFormatRegistry.instance.mimeTypeFor(lowerCase);
        if (mimeTypeFor != null) {
            return mimeTypeFor;
        }
        switch (lowerCase) {
            case "avi":
                return "video/x-msvideo";
            case "bmp":
                return "image/bmp";
            case "gif":
                return "image/gif";
            case "heic":
            case "heif":
                return "image/heif";
            case "jpeg":
            case "jpg":
                return "image/jpeg";
            case "m4v":
            case "mp4":
                return "video/mp4";
            case "mkv":
                return "video/x-matroska";
            case "mov":
                return "video/quicktime";
            case "png":
                return "image/png";
            case "webp":
                return "image/webp";
            // Unknown extensions land here, and decodeFile returns null for this type.
            default:
                return "application/octet-stream";
        }
    }

    // Maps EXIF orientation 3, 6 and 8 to 180, 90 and 270 degrees; every other value, including
    // the default of 1 used when the tag is missing, gives 0.
    public final int orientationDegrees(ExifInterface exifInterface) {
        int attributeInt = exifInterface.getAttributeInt("Orientation", 1);
        if (attributeInt == 3) {
            return 180;
        }
        if (attributeInt == 6) {
            return 90;
        }
        return attributeInt != 8 ? 0 : 270;
    }

    // Immutable record of a source's decoded width, height and rotation in degrees, used to skip
    // the bounds and EXIF passes on later requests for the same source key.
    public static final class DecodeMetadata {
        public final int sourceWidth;
        public final int sourceHeight;
        public final int rotation;

        public DecodeMetadata(int sourceWidth, int sourceHeight, int rotation) {
            this.sourceWidth = sourceWidth;
            this.sourceHeight = sourceHeight;
            this.rotation = rotation;
        }

        /**
         * Copy helper for optional arguments: bits 1, 2 and 4 of mask keep this object's width,
         * height and rotation instead of the passed values; handler is ignored.
         */
        public static DecodeMetadata copy$default(DecodeMetadata metadata, int sourceWidth, int sourceHeight, int rotation, int mask, Object handler) {
            return metadata.copy((mask & 1) != 0 ? metadata.sourceWidth : sourceWidth, (mask & 2) != 0 ? metadata.sourceHeight : sourceHeight, (mask & 4) != 0 ? metadata.rotation : rotation);
        }

        public final int getSourceWidth() {
            return this.sourceWidth;
        }

        public final int getSourceHeight() {
            return this.sourceHeight;
        }

        public final int getRotation() {
            return this.rotation;
        }

        /**
         * getWidth, getHeight and getOrientation return the same fields as the getters named after
         * the source.
         */
        public final int getWidth() {
            return this.sourceWidth;
        }

        public final int getHeight() {
            return this.sourceHeight;
        }

        public final int getOrientation() {
            return this.rotation;
        }

        @NotNull
        public final DecodeMetadata copy(int sourceWidth, int sourceHeight, int rotation) {
            return new DecodeMetadata(sourceWidth, sourceHeight, rotation);
        }

        /**
         * Value equality on all three fields, consistent with hashCode.
         */
        @Override
        public boolean equals(@Nullable Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof DecodeMetadata)) {
                return false;
            }
            DecodeMetadata decodeMetadata = (DecodeMetadata) object;
            if (this.sourceWidth != decodeMetadata.sourceWidth) {
                return false;
            }
            return this.sourceHeight == decodeMetadata.sourceHeight && this.rotation == decodeMetadata.rotation;
        }

        @Override
        public int hashCode() {
            return (((Integer.hashCode(this.sourceWidth) * 31) + Integer.hashCode(this.sourceHeight)) * 31) + Integer.hashCode(this.rotation);
        }

        @Override
        @NotNull
        public String toString() {
            return "DecodeMetadata(sourceWidth=" + this.sourceWidth + ", sourceHeight=" + this.sourceHeight + ", rotation=" + this.rotation + ")";
        }
    }

    // Byte-array cache sized by the total length of the stored thumbnails
    private static final class ByteCache extends LruCache<String, byte[]> {
        /**
         * maxSize is a byte total, because sizeOf counts the array length.
         */
        public ByteCache(int maxSize) {
            super(maxSize);
        }

        @Override
        public int sizeOf(@NotNull String key, @NotNull byte[] value) {
            Intrinsics.checkNotNullParameter(key, "key");
            Intrinsics.checkNotNullParameter(value, "value");
            // Empty arrays count as 1, so every entry uses some of the budget.
            return RangesKt.coerceAtLeast(value.length, 1);
        }
    }

    // Cache counted in entries: with no sizeOf override each item counts as 1, which caps it at
    // METADATA_CACHE_SIZE sources.
    private static final class MetadataCache extends LruCache<String, DecodeMetadata> {
        public MetadataCache(int maxSize) {
            super(maxSize);
        }
    }
}
