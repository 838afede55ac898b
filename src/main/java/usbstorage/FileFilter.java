/*
 * Holds one immutable set of listing options and tests files against them. The options cover type,
 * hidden files, size, extensions and MIME types, plus sort, depth and batching settings. Instances
 * come from a loosely typed map through Companion.fromMap, from explicit arguments, or from
 * defaults chosen by a bit mask; copy and copyDefault derive variants. accepts is the only method
 * that reads the file system. The rest are accessors, several returning the same field under
 * different names, plus value-style equals, hashCode and toString over all thirteen fields.
 */
package usbstorage;

import kotlin.text.StringsKt;

import kotlin.io.FilesKt;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.SourceDebugExtension;
import kotlin.jvm.internal.DefaultConstructorMarker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.collections.SetsKt;
import kotlin.collections.CollectionsKt;

@SourceDebugExtension({"SMAP\nFileOperationManager.kt\nKotlin\n*S Kotlin\n*F\n+ 1 FileOperationManager.kt\ncom/ixribex/usb_storage_picker/FileFilter\n+ 2 _Collections.kt\nkotlin/collections/CollectionsKt___CollectionsKt\n*L\n1#1,2080:1\n1549#2:2081\n1620#2,3:2082\n1747#2,3:2085\n*S KotlinDebug\n*F\n+ 1 FileOperationManager.kt\ncom/ixribex/usb_storage_picker/FileFilter\n*L\n2029#1:2081\n2029#1:2082,3\n2038#1:2085,3\n*E\n"})
public final class FileFilter {

    // Stateless factory object whose fromMap parses option maps.
    @NotNull
    public static final Companion Companion = new Companion(null);
    // Null or empty means no extension restriction. Entries may carry a leading dot and any case;
    // accepts normalises both.
    @Nullable
    public final List<String> extensions;
    @Nullable
    public final List<String> mimeTypes;
    public final boolean showHidden;
    public final boolean directoriesOnly;
    public final boolean filesOnly;
    // accepts does not read recursive, maxDepth, sortBy, sortAscending, batchSize or
    // skipExifExtraction; these are only carried for callers through the accessors.
    public final boolean recursive;
    public final int maxDepth;
    @Nullable
    public final String sortBy;
    public final boolean sortAscending;
    // Inclusive byte bounds, checked only for entries treated as files; null disables a bound.
    // With minSize 100 and maxSize 200, files of 100 and 200 bytes pass, while 99 and 201 fail.
    @Nullable
    public final Long minSize;
    @Nullable
    public final Long maxSize;
    public final int batchSize;
    public final boolean skipExifExtraction;

    // Kotlin callers write FileFilter.fromMap(...) as for a Kotlin companion; this forwards there.
    @NotNull
    public static FileFilter fromMap(@Nullable Map<String, ? extends Object> map) {
        return Companion.fromMap(map);
    }

    // Mask 8191 has all thirteen low bits set, so every field takes its default: null lists and
    // size bounds, false flags, maxDepth 10, sortBy null, sortAscending true and batchSize 50.
    public FileFilter() {
        this(null, null, false, false, false, false, 0, null, false, null, null, 0, false, 8191, null);
    }

    // Each set bit in mask replaces the matching argument with its default value.
    public FileFilter(List extensions, List mimeTypes, boolean showHidden, boolean directoriesOnly, boolean filesOnly, boolean recursive, int maxDepth, String sortBy, boolean sortAscending, Long minSize, Long maxSize, int batchSize, boolean skipExifExtraction, int mask, DefaultConstructorMarker marker) {
        // For example, mask 2112 (64 plus 2048) gives maxDepth 10 and batchSize 50 and takes every
        // other argument as passed.
        this((mask & 1) != 0 ? null : extensions, (mask & 2) != 0 ? null : mimeTypes, (mask & 4) != 0 ? false : showHidden, (mask & 8) != 0 ? false : directoriesOnly, (mask & 16) != 0 ? false : filesOnly, (mask & 32) != 0 ? false : recursive, (mask & 64) != 0 ? 10 : maxDepth, (mask & 128) != 0 ? null : sortBy, (mask & 256) != 0 ? true : sortAscending, (mask & 512) != 0 ? null : minSize, (mask & 1024) != 0 ? null : maxSize, (mask & 2048) != 0 ? 50 : batchSize, (mask & 4096) != 0 ? false : skipExifExtraction);
    }

    // Stores the arguments as given. Nothing here checks combinations: with both filesOnly and
    // directoriesOnly set, accepts rejects every entry, and a minSize above maxSize rejects every
    // file.
    public FileFilter(@Nullable List<String> extensions, @Nullable List<String> mimeTypes, boolean showHidden, boolean directoriesOnly, boolean filesOnly, boolean recursive, int maxDepth, @Nullable String sortBy, boolean sortAscending, @Nullable Long minSize, @Nullable Long maxSize, int batchSize, boolean skipExifExtraction) {
        this.extensions = extensions;
        this.mimeTypes = mimeTypes;
        this.showHidden = showHidden;
        this.directoriesOnly = directoriesOnly;
        this.filesOnly = filesOnly;
        this.recursive = recursive;
        this.maxDepth = maxDepth;
        this.sortBy = sortBy;
        this.sortAscending = sortAscending;
        this.minSize = minSize;
        this.maxSize = maxSize;
        this.batchSize = batchSize;
        this.skipExifExtraction = skipExifExtraction;
    }

    // Each set bit in mask keeps the matching value of the given filter instead of the argument.
    public static FileFilter copyDefault(FileFilter filter, List extensions, List mimeTypes, boolean showHidden, boolean directoriesOnly, boolean filesOnly, boolean recursive, int maxDepth, String sortBy, boolean sortAscending, Long minSize, Long maxSize, int batchSize, boolean skipExifExtraction, int mask, Object marker) {
        // To change only sortBy, a caller passes mask 8063, which is 8191 with bit 128 cleared.
        // Every other field is then kept from filter.
        return filter.copy((mask & 1) != 0 ? filter.extensions : extensions, (mask & 2) != 0 ? filter.mimeTypes : mimeTypes, (mask & 4) != 0 ? filter.showHidden : showHidden, (mask & 8) != 0 ? filter.directoriesOnly : directoriesOnly, (mask & 16) != 0 ? filter.filesOnly : filesOnly, (mask & 32) != 0 ? filter.recursive : recursive, (mask & 64) != 0 ? filter.maxDepth : maxDepth, (mask & 128) != 0 ? filter.sortBy : sortBy, (mask & 256) != 0 ? filter.sortAscending : sortAscending, (mask & 512) != 0 ? filter.minSize : minSize, (mask & 1024) != 0 ? filter.maxSize : maxSize, (mask & 2048) != 0 ? filter.batchSize : batchSize, (mask & 4096) != 0 ? filter.skipExifExtraction : skipExifExtraction);
    }

    // getSortAscending, isSortAscending and the other paired accessors below return the same
    // fields under different names; each one is a plain read.
    public final boolean getSortAscending() {
        return this.sortAscending;
    }

    @Nullable
    public final String getSortBy() {
        return this.sortBy;
    }

    // Takes the text after the last dot and lower-cases it with the root locale, so results don't
    // depend on the device language. A name without a dot, or ending in a dot, gives an empty
    // extension and returns false. For example, "IMG_01.JPG" yields "jpg" and is found, while
    // "README" returns false.
    public final boolean isKnownExtension(String fileName) {
        Locale locale = Locale.ROOT;
        CharSequence extension = StringsKt.substringAfterLast(fileName, '.', "").toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(extension, "this as java.lang.String).toLowerCase(Locale.ROOT)");
        if (extension.length() == 0) {
            return false;
        }
        CharSequence lowerName = fileName.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(lowerName, "this as java.lang.String).toLowerCase(Locale.ROOT)");
        // The built-in set of common media, document, archive, source and binary extensions goes
        // to RawFormatRegistry.withExtraExtensions. The extension is then looked up in the set
        // that call returns.
        return !Intrinsics.areEqual(extension, lowerName) && RawFormatRegistry.instance.withExtraExtensions(SetsKt.setOf(new String[]{"jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif", "svg", "ico", "mp4", "mov", "avi", "mkv", "wmv", "flv", "webm", "m4v", "3gp", "ts", "mp3", "wav", "aac", "flac", "m4a", "ogg", "wma", "opus", "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "rtf", "csv", "zip", "rar", "7z", "tar", "gz", "bz2", "json", "xml", "html", "htm", "css", "js", "ts", "py", "java", "kt", "swift", "c", "cpp", "h", "hpp", "md", "yaml", "yml", "ini", "conf", "log", "apk", "ipa", "exe", "dll", "so", "bin", "dat", "db", "sqlite"})).contains(extension);
    }

    // Runs the rejections in a fixed order: hidden, directory or file restriction, size bounds,
    // extension list, then MIME patterns. The first failing test returns false; passing them all
    // returns true. Entries treated as directories skip the size, extension and MIME tests, so
    // those settings only narrow files.
    public final boolean accepts(@NotNull File file) {
        Intrinsics.checkNotNullParameter(file, "file");
        boolean sizeOk = true;
        boolean ignoreCase = false;
        // Entries that are neither regular files nor named with a known extension count as directories.
        boolean treatAsDirectory = file.isDirectory() || !(file.isFile() || isKnownExtension(file.getName()));
        // So a path that does not exist but is named "clip.mp4" is treated as a file, while one
        // named "Camera" counts as a directory.
        boolean treatAsFile = !treatAsDirectory;
        // Hidden status comes from File.isHidden. With showHidden false, such entries are dropped
        // before any other test.
        if (!this.showHidden && file.isHidden()) {
            return false;
        }
        if (this.directoriesOnly && !treatAsDirectory) {
            return false;
        }
        if (this.filesOnly && treatAsDirectory) {
            return false;
        }
        if (treatAsFile) {
            // File.length returns 0 for a path that does not exist, so such an entry fails any
            // positive minSize.
            long length = file.length();
            Long min = this.minSize;
            if (min != null && length < min.longValue()) {
                sizeOk = false;
            }
            if (!sizeOk) {
                return false;
            }
            Long max = this.maxSize;
            if (max != null && length > max.longValue()) {
                sizeOk = false;
            }
            if (!sizeOk) {
                return false;
            }
        }
        if (treatAsFile && this.extensions != null && (!this.extensions.isEmpty())) {
            // getExtension gives the text after the last dot of the name, or an empty string if
            // there is none.
            String fileExtension = FilesKt.getExtension(file).toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(fileExtension, "this as java.lang.String).toLowerCase(Locale.ROOT)");
            List<String> list = this.extensions;
            // Allowed entries are normalised on every call, lower-cased and stripped of one
            // leading dot, so ".JPG" in the list matches "photo.jpg".
            ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
            for (String allowed : list) {
                String lowered = allowed.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowered, "this as java.lang.String).toLowerCase(Locale.ROOT)");
                arrayList.add(StringsKt.removePrefix(lowered, "."));
            }
            if (!arrayList.contains(fileExtension)) {
                return false;
            }
        }
        if (treatAsFile && this.mimeTypes != null && (!this.mimeTypes.isEmpty())) {
            // The MIME type comes from the name alone through resolveMimeType, which falls back to
            // application/octet-stream, so file contents are never read.
            String resolveMimeType = MimeTypeUtilKt.resolveMimeType(file.getName());
            List<String> patterns = this.mimeTypes;
            if (!patterns.isEmpty()) {
                Iterator<String> it = patterns.iterator();
                while (it.hasNext()) {
                    String pattern = it.next();
                    if (StringsKt.endsWith(pattern, "/*", ignoreCase) ? StringsKt.startsWith(resolveMimeType, StringsKt.removeSuffix(pattern, "/*"), ignoreCase) : Intrinsics.areEqual(resolveMimeType, pattern)) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        }
        return true;
    }

    @Nullable
    public final List<String> getExtensions() {
        return this.extensions;
    }

    @Nullable
    public final Long getMinSize() {
        return this.minSize;
    }

    @Nullable
    public final Long getMaxSize() {
        return this.maxSize;
    }

    public final int getBatchSize() {
        return this.batchSize;
    }

    public final boolean isSkipExifExtraction() {
        return this.skipExifExtraction;
    }

    // Compares all thirteen fields. List and Long fields compare by equals, with two nulls counted
    // as equal, so two filters built from equal maps compare equal.
    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FileFilter)) {
            return false;
        }
        FileFilter fileFilter = (FileFilter) obj;
        if (Intrinsics.areEqual(this.extensions, fileFilter.extensions) && Intrinsics.areEqual(this.mimeTypes, fileFilter.mimeTypes) && this.showHidden == fileFilter.showHidden && this.directoriesOnly == fileFilter.directoriesOnly && this.filesOnly == fileFilter.filesOnly && this.recursive == fileFilter.recursive && this.maxDepth == fileFilter.maxDepth && Intrinsics.areEqual(this.sortBy, fileFilter.sortBy) && this.sortAscending == fileFilter.sortAscending && Intrinsics.areEqual(this.minSize, fileFilter.minSize) && Intrinsics.areEqual(this.maxSize, fileFilter.maxSize) && this.batchSize == fileFilter.batchSize && this.skipExifExtraction == fileFilter.skipExifExtraction) {
            return true;
        }
        return false;
    }

    @Nullable
    public final List<String> getMimeTypes() {
        return this.mimeTypes;
    }

    public final boolean isShowHidden() {
        return this.showHidden;
    }

    public final boolean isDirectoriesOnly() {
        return this.directoriesOnly;
    }

    public final boolean isFilesOnly() {
        return this.filesOnly;
    }

    public final boolean isRecursive() {
        return this.recursive;
    }

    public final int getMaxDepth() {
        return this.maxDepth;
    }

    // Same field as getSortBy, under another name.
    @Nullable
    public final String getSortKey() {
        return this.sortBy;
    }

    public final boolean isSortAscending() {
        return this.sortAscending;
    }

    // Builds a new filter from the arguments alone and never consults the receiver's values, which
    // is why copyDefault resolves the mask before calling it.
    @NotNull
    public final FileFilter copy(@Nullable List<String> extensions, @Nullable List<String> mimeTypes, boolean showHidden, boolean directoriesOnly, boolean filesOnly, boolean recursive, int maxDepth, @Nullable String sortBy, boolean sortAscending, @Nullable Long minSize, @Nullable Long maxSize, int batchSize, boolean skipExifExtraction) {
        return new FileFilter(extensions, mimeTypes, showHidden, directoriesOnly, filesOnly, recursive, maxDepth, sortBy, sortAscending, minSize, maxSize, batchSize, skipExifExtraction);
    }

    public final int getBatchLimit() {
        return this.batchSize;
    }

    public final boolean getDirectoriesOnly() {
        return this.directoriesOnly;
    }

    @Nullable
    public final List<String> getAllowedExtensions() {
        return this.extensions;
    }

    public final boolean getFilesOnly() {
        return this.filesOnly;
    }

    public final int getMaxDepthValue() {
        return this.maxDepth;
    }

    @Nullable
    public final Long getMaxSizeValue() {
        return this.maxSize;
    }

    @Nullable
    public final List<String> getAllowedMimeTypes() {
        return this.mimeTypes;
    }

    @Nullable
    public final Long getMinSizeValue() {
        return this.minSize;
    }

    public final boolean getRecursive() {
        return this.recursive;
    }

    public final boolean getShowHidden() {
        return this.showHidden;
    }

    public final boolean getSkipExifExtraction() {
        return this.skipExifExtraction;
    }

    // Combines the same thirteen fields as equals by chaining with multiplication by 31, with null
    // contributing 0, so equal filters hash alike.
    @Override
    public int hashCode() {
        List<String> list = this.extensions;
        int i = 0;
        int hashCode = (((((((((((((list == null ? 0 : list.hashCode()) * 31) + (this.mimeTypes == null ? 0 : this.mimeTypes.hashCode())) * 31) + Boolean.hashCode(this.showHidden)) * 31) + Boolean.hashCode(this.directoriesOnly)) * 31) + Boolean.hashCode(this.filesOnly)) * 31) + Boolean.hashCode(this.recursive)) * 31) + Integer.hashCode(this.maxDepth)) * 31;
        String str = this.sortBy;
        int hashCode2 = (((hashCode + (str == null ? 0 : str.hashCode())) * 31) + Boolean.hashCode(this.sortAscending)) * 31;
        Long l = this.minSize;
        int hashCode3 = (hashCode2 + (l == null ? 0 : l.hashCode())) * 31;
        Long l2 = this.maxSize;
        if (l2 != null) {
            i = l2.hashCode();
        }
        return ((((hashCode3 + i) * 31) + Integer.hashCode(this.batchSize)) * 31) + Boolean.hashCode(this.skipExifExtraction);
    }

    // Lists every field in declaration order, printing null for unset lists, bounds and sort key.
    @Override
    @NotNull
    public String toString() {
        return "FileFilter(extensions=" + this.extensions + ", mimeTypes=" + this.mimeTypes + ", showHidden=" + this.showHidden + ", directoriesOnly=" + this.directoriesOnly + ", filesOnly=" + this.filesOnly + ", recursive=" + this.recursive + ", maxDepth=" + this.maxDepth + ", sortBy=" + this.sortBy + ", sortAscending=" + this.sortAscending + ", minSize=" + this.minSize + ", maxSize=" + this.maxSize + ", batchSize=" + this.batchSize + ", skipExifExtraction=" + this.skipExifExtraction + ")";
    }

    // Parses option maps whose values may be of any type. A value of the wrong type is handled
    // exactly like a missing key.
    @SourceDebugExtension({"SMAP\nFileOperationManager.kt\nKotlin\n*S Kotlin\n*F\n+ 1 FileOperationManager.kt\ncom/ixribex/usb_storage_picker/FileFilter$Companion\n+ 2 _Collections.kt\nkotlin/collections/CollectionsKt___CollectionsKt\n*L\n1#1,2080:1\n800#2,11:2081\n800#2,11:2092\n800#2,11:2103\n800#2,11:2114\n*S KotlinDebug\n*F\n+ 1 FileOperationManager.kt\ncom/ixribex/usb_storage_picker/FileFilter$Companion\n*L\n1981#1:2081,11\n1982#1:2092,11\n1983#1:2103,11\n1984#1:2114,11\n*E\n"})
    public static final class Companion {
        // Ignores the marker and runs the no-argument constructor.
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        @NotNull
        public final FileFilter fromMap(@Nullable Map<String, ? extends Object> map) {
            // A null map produces the same all-default filter as the no-argument constructor. An
            // empty map does too, since every missing key falls back to the same defaults.
            if (map == null) {
                return new FileFilter(null, null, false, false, false, false, 0, null, false, null, null, 0, false, 8191, null);
            }
            // "allowedExtensions" wins over "extensions": if it holds any List, even an empty one,
            // the other key is not read. Non-String items are dropped, so ["jpg", 5, null] becomes
            // ["jpg"].
            Object value = map.get("allowedExtensions");
            List rawList = value instanceof List ? (List) value : null;
            ArrayList extensions;
            if (rawList != null) {
                extensions = new ArrayList();
                for (Object item : rawList) {
                    if (item instanceof String) {
                        extensions.add(item);
                    }
                }
            } else {
                value = map.get("extensions");
                rawList = value instanceof List ? (List) value : null;
                if (rawList != null) {
                    extensions = new ArrayList();
                    for (Object item : rawList) {
                        if (item instanceof String) {
                            extensions.add(item);
                        }
                    }
                } else {
                    extensions = null;
                }
            }
            // MIME types follow the same precedence: "allowedMimeTypes" first, then "mimeTypes",
            // with non-String items dropped.
            value = map.get("allowedMimeTypes");
            rawList = value instanceof List ? (List) value : null;
            ArrayList mimeTypes;
            if (rawList != null) {
                mimeTypes = new ArrayList();
                for (Object item : rawList) {
                    if (item instanceof String) {
                        mimeTypes.add(item);
                    }
                }
            } else {
                value = map.get("mimeTypes");
                rawList = value instanceof List ? (List) value : null;
                if (rawList != null) {
                    mimeTypes = new ArrayList();
                    for (Object item : rawList) {
                        if (item instanceof String) {
                            mimeTypes.add(item);
                        }
                    }
                } else {
                    mimeTypes = null;
                }
            }
            // "showHiddenFiles" takes precedence. "showHidden" is read only when the first key is
            // missing or not a Boolean.
            value = map.get("showHiddenFiles");
            Boolean bool = value instanceof Boolean ? (Boolean) value : null;
            boolean recursive = false;
            boolean showHidden = bool != null ? bool.booleanValue() : false;
            if (bool == null) {
                value = map.get("showHidden");
                if (value instanceof Boolean) {
                    bool = (Boolean) value;
                } else {
                    bool = null;
                }
                if (bool != null) {
                    showHidden = bool.booleanValue();
                }
            }
            value = map.get("directoriesOnly");
            if (value instanceof Boolean) {
                bool = (Boolean) value;
            } else {
                bool = null;
            }
            boolean directoriesOnly = bool != null ? bool.booleanValue() : false;
            value = map.get("filesOnly");
            if (value instanceof Boolean) {
                bool = (Boolean) value;
            } else {
                bool = null;
            }
            boolean filesOnly = bool != null ? bool.booleanValue() : false;
            value = map.get("recursive");
            if (value instanceof Boolean) {
                bool = (Boolean) value;
            } else {
                bool = null;
            }
            if (bool != null) {
                recursive = bool.booleanValue();
            }
            value = map.get("maxDepth");
            Number number = value instanceof Number ? (Number) value : null;
            // Any Number is accepted and narrowed. A Double 3.9 becomes depth 3, and a Long beyond
            // the int range wraps as intValue does.
            int maxDepth = number != null ? number.intValue() : 10;
            value = map.get("sortBy");
            String sortBy = value instanceof String ? (String) value : null;
            value = map.get("sortAscending");
            if (value instanceof Boolean) {
                bool = (Boolean) value;
            } else {
                bool = null;
            }
            boolean sortAscending = bool != null ? bool.booleanValue() : true;
            value = map.get("minSize");
            number = value instanceof Number ? (Number) value : null;
            // Size bounds stay null when absent, so accepts skips them. A Double 1.5E3 becomes
            // 1500.
            Long minSize = number != null ? Long.valueOf(number.longValue()) : null;
            value = map.get("maxSize");
            number = value instanceof Number ? (Number) value : null;
            Long maxSize = number != null ? Long.valueOf(number.longValue()) : null;
            value = map.get("batchSize");
            number = value instanceof Number ? (Number) value : null;
            // batchSize defaults to 50 and, like maxDepth, is not range-checked here.
            int batchSize = number != null ? number.intValue() : 50;
            value = map.get("skipExifExtraction");
            if (value instanceof Boolean) {
                bool = (Boolean) value;
            } else {
                bool = null;
            }
            return new FileFilter(extensions, mimeTypes, showHidden, directoriesOnly, filesOnly, recursive, maxDepth, sortBy, sortAscending, minSize, maxSize, batchSize, bool != null ? bool.booleanValue() : false);
        }

        public Companion() {
        }
    }
}
