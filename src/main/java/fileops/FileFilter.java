/*
 * Holds immutable listing options and decides for each java.io.File whether it passes them.
 * Companion.fromMap builds a filter from a loosely typed map. It fills defaults (maxDepth 10,
 * sortAscending true, batchSize 50) for missing or wrongly typed entries. The masked constructor
 * applies those same defaults by bit, and copy$default keeps current values by bit. accepts first
 * classifies an entry as a directory or a file, then checks hidden, type, size, extension and MIME
 * in that order, rejecting at the first failure. recursive, maxDepth, sortBy, sortAscending,
 * batchSize and skipExifExtraction are only stored and exposed; accepts never reads them.
 */
package fileops;

import e50.v_2;

import j40.j_2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import q40.l0_2;
import q40.r1_2;
import q40.w_2;

import t30.j1_2;
import t30.u_2;

import w90.l_2;
import w90.m_2;

/**
 * Filter and listing options for file operations.
 */
@r1_2("SMAP\nFileOperationManager.kt\nKotlin\n*S Kotlin\n*F\n+ 1 FileOperationManager.kt\ncom/ixribex/usb_storage_picker/FileFilter\n+ 2 _Collections.kt\nkotlin/collections/CollectionsKt___CollectionsKt\n*L\n1#1,2101:1\n1549#2:2102\n1620#2,3:2103\n1747#2,3:2106\n*S KotlinDebug\n*F\n+ 1 FileOperationManager.kt\ncom/ixribex/usb_storage_picker/FileFilter\n*L\n2050#1:2102\n2050#1:2103,3\n2059#1:2106,3\n*E\n")
public final class FileFilter {

    /**
     * Static holder for fromMap, the map-based factory.
     */
    @l_2
    public static final Companion Companion = new Companion(null);
    /**
     * Stored as given, not copied. Null or an empty list turns the extension check in accepts off,
     * and the entries are lowercased at match time rather than here.
     */
    @m_2
    public final List<String> extensions;
    /**
     * Same ownership and null/empty rule as extensions, applied to the MIME check in accepts.
     */
    @m_2
    public final List<String> mimeTypes;
    public final boolean showHidden;
    public final boolean directoriesOnly;
    public final boolean filesOnly;
    public final boolean recursive;
    /**
     * Not read by accepts. It defaults to 10 when unset through the masked constructor or fromMap.
     */
    public final int maxDepth;
    @m_2
    public final String sortBy;
    public final boolean sortAscending;
    @m_2
    public final Long minSize;
    @m_2
    public final Long maxSize;
    /**
     * Not read by accepts. It defaults to 50 through the masked constructor or fromMap, and is
     * never range-checked.
     */
    public final int batchSize;
    public final boolean skipExifExtraction;

    /**
     * Mask 8191 sets all thirteen low bits (2^13 - 1), so every argument passed here is replaced
     * by its default. For example, the 0 given for maxDepth becomes 10 and the false for
     * sortAscending becomes true.
     */
    public FileFilter() {
        this(null, null, false, false, false, false, 0, null, false, null, null, 0, false, 8191, null);
    }

    public FileFilter(@m_2 List<String> extensions, @m_2 List<String> mimeTypes, boolean showHidden, boolean directoriesOnly, boolean filesOnly, boolean recursive, int maxDepth, @m_2 String sortBy, boolean sortAscending, @m_2 Long minSize, @m_2 Long maxSize, int batchSize, boolean skipExifExtraction) {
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

    // Uses the default value for every parameter whose bit is set in the mask.
    public FileFilter(List extensions, List mimeTypes, boolean showHidden, boolean directoriesOnly, boolean filesOnly, boolean recursive, int maxDepth, String sortBy, boolean sortAscending, Long minSize, Long maxSize, int batchSize, boolean skipExifExtraction, int mask, w_2 marker) {
        // Bits follow parameter order from 1 (extensions) to 4096 (skipExifExtraction). For
        // example, mask 64 alone swaps only maxDepth for 10 and keeps every other argument. The
        // trailing marker argument is ignored.
        this((mask & 1) != 0 ? null : extensions, (mask & 2) != 0 ? null : mimeTypes, (mask & 4) != 0 ? false : showHidden, (mask & 8) != 0 ? false : directoriesOnly, (mask & 16) != 0 ? false : filesOnly, (mask & 32) != 0 ? false : recursive, (mask & 64) != 0 ? 10 : maxDepth, (mask & 128) != 0 ? null : sortBy, (mask & 256) != 0 ? true : sortAscending, (mask & 512) != 0 ? null : minSize, (mask & 1024) != 0 ? null : maxSize, (mask & 2048) != 0 ? 50 : batchSize, (mask & 4096) != 0 ? false : skipExifExtraction);
    }

    // Takes the current value for every parameter whose bit is set in the mask.
    public static FileFilter copy$default(FileFilter filter, List extensions, List mimeTypes, boolean showHidden, boolean directoriesOnly, boolean filesOnly, boolean recursive, int maxDepth, String sortBy, boolean sortAscending, Long minSize, Long maxSize, int batchSize, boolean skipExifExtraction, int mask, Object marker) {
        // To change only maxDepth, pass mask 8191 - 64 = 8127: every other bit keeps the filter's
        // current value and the given maxDepth is used. The marker argument is ignored.
        return filter.copy((mask & 1) != 0 ? filter.extensions : extensions, (mask & 2) != 0 ? filter.mimeTypes : mimeTypes, (mask & 4) != 0 ? filter.showHidden : showHidden, (mask & 8) != 0 ? filter.directoriesOnly : directoriesOnly, (mask & 16) != 0 ? filter.filesOnly : filesOnly, (mask & 32) != 0 ? filter.recursive : recursive, (mask & 64) != 0 ? filter.maxDepth : maxDepth, (mask & 128) != 0 ? filter.sortBy : sortBy, (mask & 256) != 0 ? filter.sortAscending : sortAscending, (mask & 512) != 0 ? filter.minSize : minSize, (mask & 1024) != 0 ? filter.maxSize : maxSize, (mask & 2048) != 0 ? filter.batchSize : batchSize, (mask & 4096) != 0 ? filter.skipExifExtraction : skipExifExtraction);
    }

    public final boolean isSortAscending() {
        return this.sortAscending;
    }

    /**
     * Returns the same field as getSortByName.
     */
    @m_2
    public final String getSortBy() {
        return this.sortBy;
    }

    /**
     * Whether the text after the last dot of the name is a known file
     * extension. A name without a dot has no extension.
     */
    public final boolean isKnownFileExtension(String name) {
        String extension = v_2.s5(name, '.', "");
        Locale locale = Locale.ROOT;
        CharSequence lower = extension.toLowerCase(locale);
        l0_2.o(lower, "this as java.lang.String).toLowerCase(Locale.ROOT)");
        // Rejects both an empty result and a result equal to the entire lowercased name. Only text
        // that differs from the whole name can count as an extension.
        if (lower.length() == 0 || l0_2.g(lower, name.toLowerCase(locale))) {
            return false;
        }
        // The built-in list is passed through RawFormatRegistry.Companion.withExtraExtensions, and
        // membership is tested in whatever collection that returns. The array and collection are
        // built anew on every call.
        Collection<String> knownExtensions = RawFormatRegistry.Companion.withExtraExtensions(j1_2.u(new String[]{"jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif", "svg", "ico", "mp4", "mov", "avi", "mkv", "wmv", "flv", "webm", "m4v", "3gp", "ts", "mp3", "wav", "aac", "flac", "m4a", "ogg", "wma", "opus", "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "rtf", "csv", "zip", "rar", "7z", "tar", "gz", "bz2", "json", "xml", "html", "htm", "css", "js", "ts", "py", "java", "kt", "swift", "c", "cpp", "h", "hpp", "md", "yaml", "yml", "ini", "conf", "log", "apk", "ipa", "exe", "dll", "so", "bin", "dat", "db", "sqlite"}));
        return knownExtensions.contains(lower);
    }

    /**
     * Returns true only if the entry survives every check that applies to it. Directories face
     * only the hidden and type checks, while files also face the size, extension and MIME checks.
     */
    public final boolean accepts(@l_2 File file) {
        boolean isDir;
        l0_2.p(file, "file");
        if (file.isDirectory()) {
            isDir = true;
        } else {
            // File.isDirectory and File.isFile are both false, for example when nothing exists at
            // the path, so in that case the name alone decides the classification.
            boolean isFile = file.isFile();
            if (!isFile) {
                String name = file.getName();
                l0_2.o(name, "getName(...)");
                // Neither a directory nor a regular file: treat it as a file
                // if the name has a known extension, otherwise as a directory.
                isDir = !isKnownFileExtension(name);
            } else {
                isDir = false;
            }
        }
        boolean isFileEntry = !isDir;

        // Applies to directories as well as files, so a hidden directory is dropped unless
        // showHidden is set.
        if (!this.showHidden && file.isHidden()) {
            return false;
        } else if (this.directoriesOnly && !isDir) {
            return false;
        } else if (this.filesOnly && isDir) {
            return false;
        } else {
            if (isFileEntry) {
                // File.length returns 0 for a path with no file behind it, so a minSize of 1
                // rejects such an entry.
                long length = file.length();
                Long minSizeValue = this.minSize;
                // Both bounds are inclusive. With minSize 100, a 100-byte file passes and a
                // 99-byte file is rejected.
                if (minSizeValue != null && length < minSizeValue.longValue()) {
                    return false;
                }
                Long maxSizeValue = this.maxSize;
                if (maxSizeValue != null && length > maxSizeValue.longValue()) {
                    return false;
                }
            }

            boolean accepted = true;
            if (isFileEntry) {
                List<String> extensionList = this.extensions;
                // Skipped when the list is null or empty, so such a filter places no extension
                // restriction.
                if (extensionList != null && !extensionList.isEmpty()) {
                    String extension = j_2.b0(file);
                    Locale locale = Locale.ROOT;
                    String lowerCase = extension.toLowerCase(locale);
                    l0_2.o(lowerCase, "this as java.lang.String).toLowerCase(Locale.ROOT)");
                    List<String> allowed = this.extensions;
                    // The allowed list is re-normalized on every call. Both sides are lowercased
                    // with Locale.ROOT, so letter case never decides a match.
                    ArrayList normalized = new ArrayList(u_2.b0(allowed, 10));
                    Iterator<String> it = allowed.iterator();
                    while (it.hasNext()) {
                        String lowerAllowed = ((String) it.next()).toLowerCase(locale);
                        l0_2.o(lowerAllowed, "this as java.lang.String).toLowerCase(Locale.ROOT)");
                        normalized.add(v_2.e4(lowerAllowed, "."));
                    }
                    // A file passing this test still has to pass the MIME test below, so the two
                    // lists combine as an AND.
                    if (!normalized.contains(lowerCase)) {
                        return false;
                    }
                }
            }

            if (isFileEntry) {
                List<String> mimeTypeList = this.mimeTypes;
                // The MIME type is derived from the name string by
                // FileOperationManagerKt.mimeTypeFromUrl, not from the file's contents.
                if (mimeTypeList != null && !mimeTypeList.isEmpty()) {
                    String name = file.getName();
                    l0_2.o(name, "getName(...)");
                    String mimeType = FileOperationManagerKt.mimeTypeFromUrl(name);
                    List<String> patterns = this.mimeTypes;
                    if (!(patterns instanceof Collection) || !patterns.isEmpty()) {
                        for (String pattern : patterns) {
                            if (v_2.N1(pattern, "/*", false, 2, null)) {
                                if (v_2.v2(mimeType, v_2.k4(pattern, "/*"), false, 2, null)) {
                                    return true;
                                }
                            } else if (l0_2.g(mimeType, pattern)) {
                                return true;
                            }
                        }
                        return false;
                    }
                    return false;
                }
            }
            // Reached by every directory that passes the first three checks, and by files that
            // pass size and extension checks when no MIME list is set.
            return accepted;
        }
    }

    @m_2
    public final List<String> getExtensions() {
        return this.extensions;
    }

    @m_2
    public final Long getMinSize() {
        return this.minSize;
    }

    @m_2
    public final Long getMaxSize() {
        return this.maxSize;
    }

    public final int getBatchSize() {
        return this.batchSize;
    }

    public final boolean skipExifExtraction() {
        return this.skipExifExtraction;
    }

    /**
     * Compares all thirteen fields in declaration order and returns false at the first difference.
     */
    @Override
    public boolean equals(@m_2 Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FileFilter)) {
            return false;
        }
        FileFilter fileFilter = (FileFilter) obj;
        if (!l0_2.g(this.extensions, fileFilter.extensions)) {
            return false;
        }
        if (!l0_2.g(this.mimeTypes, fileFilter.mimeTypes)) {
            return false;
        }
        if (this.showHidden != fileFilter.showHidden) {
            return false;
        }
        if (this.directoriesOnly != fileFilter.directoriesOnly) {
            return false;
        }
        if (this.filesOnly != fileFilter.filesOnly) {
            return false;
        }
        if (this.recursive != fileFilter.recursive) {
            return false;
        }
        if (this.maxDepth != fileFilter.maxDepth) {
            return false;
        }
        if (!l0_2.g(this.sortBy, fileFilter.sortBy)) {
            return false;
        }
        if (this.sortAscending != fileFilter.sortAscending) {
            return false;
        }
        if (!l0_2.g(this.minSize, fileFilter.minSize)) {
            return false;
        }
        if (!l0_2.g(this.maxSize, fileFilter.maxSize)) {
            return false;
        }
        if (this.batchSize != fileFilter.batchSize) {
            return false;
        }
        return this.skipExifExtraction == fileFilter.skipExifExtraction;
    }

    @m_2
    public final List<String> getMimeTypes() {
        return this.mimeTypes;
    }

    public final boolean isShowHidden() {
        return this.showHidden;
    }

    public final boolean isDirectoriesOnly() {
        return this.directoriesOnly;
    }

    /**
     * Folds the same thirteen fields in the same order with multiplier 31, with null reference
     * fields adding 0. Filters that are equal under equals therefore get equal hashes, as
     * hash-based collections require.
     */
    @Override
    public int hashCode() {
        List<String> extensionList = this.extensions;
        int maxSizeHash = 0;
        int result = (extensionList == null ? 0 : extensionList.hashCode()) * 31;
        List<String> mimeTypeList = this.mimeTypes;
        int flagsResult = (((((((((((result + (mimeTypeList == null ? 0 : mimeTypeList.hashCode())) * 31) + Boolean.hashCode(this.showHidden)) * 31) + Boolean.hashCode(this.directoriesOnly)) * 31) + Boolean.hashCode(this.filesOnly)) * 31) + Boolean.hashCode(this.recursive)) * 31) + Integer.hashCode(this.maxDepth)) * 31;
        String sortByValue = this.sortBy;
        int sortResult = (((flagsResult + (sortByValue == null ? 0 : sortByValue.hashCode())) * 31) + Boolean.hashCode(this.sortAscending)) * 31;
        Long minSizeValue = this.minSize;
        int minSizeResult = (sortResult + (minSizeValue == null ? 0 : minSizeValue.hashCode())) * 31;
        Long maxSizeValue = this.maxSize;
        if (maxSizeValue != null) {
            maxSizeHash = maxSizeValue.hashCode();
        }
        return ((((minSizeResult + maxSizeHash) * 31) + Integer.hashCode(this.batchSize)) * 31) + Boolean.hashCode(this.skipExifExtraction);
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

    /**
     * Returns the same field as getSortBy; isSortAscendingEnabled likewise mirrors
     * isSortAscending.
     */
    @m_2
    public final String getSortByName() {
        return this.sortBy;
    }

    public final boolean isSortAscendingEnabled() {
        return this.sortAscending;
    }

    /**
     * The new filter receives the same list objects that are passed in, so lists shared with the
     * original filter stay shared.
     */
    @l_2
    public final FileFilter copy(@m_2 List<String> extensions, @m_2 List<String> mimeTypes, boolean showHidden, boolean directoriesOnly, boolean filesOnly, boolean recursive, int maxDepth, @m_2 String sortBy, boolean sortAscending, @m_2 Long minSize, @m_2 Long maxSize, int batchSize, boolean skipExifExtraction) {
        return new FileFilter(extensions, mimeTypes, showHidden, directoriesOnly, filesOnly, recursive, maxDepth, sortBy, sortAscending, minSize, maxSize, batchSize, skipExifExtraction);
    }

    /**
     * One of several accessor pairs that return the same field; this one mirrors getBatchSize.
     */
    public final int getBatch() {
        return this.batchSize;
    }

    public final boolean isDirectoriesOnlyFlag() {
        return this.directoriesOnly;
    }

    @m_2
    public final List<String> getExtensionsList() {
        return this.extensions;
    }

    public final boolean isFilesOnlyFlag() {
        return this.filesOnly;
    }

    public final int getMaxDepthValue() {
        return this.maxDepth;
    }

    @Override
    @l_2
    public String toString() {
        return "FileFilter(extensions=" + this.extensions + ", mimeTypes=" + this.mimeTypes + ", showHidden=" + this.showHidden + ", directoriesOnly=" + this.directoriesOnly + ", filesOnly=" + this.filesOnly + ", recursive=" + this.recursive + ", maxDepth=" + this.maxDepth + ", sortBy=" + this.sortBy + ", sortAscending=" + this.sortAscending + ", minSize=" + this.minSize + ", maxSize=" + this.maxSize + ", batchSize=" + this.batchSize + ", skipExifExtraction=" + this.skipExifExtraction + ")";
    }

    @m_2
    public final Long getMaxSizeBytes() {
        return this.maxSize;
    }

    @m_2
    public final List<String> getMimeTypesList() {
        return this.mimeTypes;
    }

    @m_2
    public final Long getMinSizeBytes() {
        return this.minSize;
    }

    public final boolean isRecursiveFlag() {
        return this.recursive;
    }

    public final boolean isShowHiddenFlag() {
        return this.showHidden;
    }

    public final boolean isSkipExifExtractionFlag() {
        return this.skipExifExtraction;
    }

    @r1_2("SMAP\nFileOperationManager.kt\nKotlin\n*S Kotlin\n*F\n+ 1 FileOperationManager.kt\ncom/ixribex/usb_storage_picker/FileFilter$Companion\n+ 2 _Collections.kt\nkotlin/collections/CollectionsKt___CollectionsKt\n*L\n1#1,2101:1\n800#2,11:2102\n800#2,11:2113\n800#2,11:2124\n800#2,11:2135\n*S KotlinDebug\n*F\n+ 1 FileOperationManager.kt\ncom/ixribex/usb_storage_picker/FileFilter$Companion\n*L\n2002#1:2102,11\n2003#1:2113,11\n2004#1:2124,11\n2005#1:2135,11\n*E\n")
    public static final class Companion {
        public Companion() {
        }

        /**
         * The marker argument is ignored; this only delegates to the no-argument constructor.
         */
        public Companion(w_2 marker) {
            this();
        }

        @l_2
        public final FileFilter fromMap(@m_2 Map<String, ? extends Object> map) {
            // A null map yields the all-defaults filter, the same as the no-argument FileFilter
            // constructor.
            if (map == null) {
                return new FileFilter(null, null, false, false, false, false, 0, null, false, null, null, 0, false, 8191, null);
            }
            Iterable iterable;
            ArrayList extensions;
            // "allowedExtensions" wins whenever it holds a List, even an empty one. "extensions"
            // is consulted only when that key is absent or holds something other than a List.
            Object allowedExtensionsValue = map.get("allowedExtensions");
            if (allowedExtensionsValue instanceof List) {
                iterable = (List<?>) allowedExtensionsValue;
            } else {
                iterable = null;
            }
            List mimeTypes = null;
            if (iterable != null) {
                ArrayList allowedExtensions = new ArrayList();
                Iterator it = iterable.iterator();
                while (it.hasNext()) {
                    Object next = it.next();
                    // Non-String elements are dropped silently, so ["jpg", 5] becomes ["jpg"].
                    if (next instanceof String) {
                        allowedExtensions.add(next);
                    }
                }
                extensions = allowedExtensions;
            } else {
                Object extensionsValue = map.get("extensions");
                if (extensionsValue instanceof List) {
                    iterable = (List<?>) extensionsValue;
                } else {
                    iterable = null;
                }
                if (iterable != null) {
                    ArrayList fallbackExtensions = new ArrayList();
                    Iterator it = iterable.iterator();
                    while (it.hasNext()) {
                        Object next = it.next();
                        if (next instanceof String) {
                            fallbackExtensions.add(next);
                        }
                    }
                    extensions = fallbackExtensions;
                } else {
                    extensions = null;
                }
            }
            // Same precedence as for extensions: "allowedMimeTypes" is used if it is a List,
            // otherwise "mimeTypes". If neither key holds a List, mimeTypes stays null and the
            // MIME check is off.
            Object allowedMimeTypesValue = map.get("allowedMimeTypes");
            if (allowedMimeTypesValue instanceof List) {
                iterable = (List<?>) allowedMimeTypesValue;
            } else {
                iterable = null;
            }
            if (iterable != null) {
                ArrayList allowedMimeTypes = new ArrayList();
                Iterator it = iterable.iterator();
                while (it.hasNext()) {
                    Object next = it.next();
                    if (next instanceof String) {
                        allowedMimeTypes.add(next);
                    }
                }
                mimeTypes = allowedMimeTypes;
            } else {
                Object mimeTypesValue = map.get("mimeTypes");
                if (mimeTypesValue instanceof List) {
                    iterable = (List<?>) mimeTypesValue;
                } else {
                    iterable = null;
                }
                if (iterable != null) {
                    ArrayList fallbackMimeTypes = new ArrayList();
                    Iterator it = iterable.iterator();
                    while (it.hasNext()) {
                        Object next = it.next();
                        if (next instanceof String) {
                            fallbackMimeTypes.add(next);
                        }
                    }
                    mimeTypes = fallbackMimeTypes;
                }
            }
            // "showHiddenFiles" takes precedence over "showHidden". A non-Boolean value, such as
            // the string "true", counts as missing, and the result falls back to false.
            Object showHiddenFilesValue = map.get("showHiddenFiles");
            boolean skipExifExtraction;
            Boolean flag = null;
            if (showHiddenFilesValue instanceof Boolean) {
                flag = (Boolean) showHiddenFilesValue;
            }
            if (flag == null) {
                Object showHiddenValue = map.get("showHidden");
                if (showHiddenValue instanceof Boolean) {
                    flag = (Boolean) showHiddenValue;
                }
                if (flag == null) {
                    flag = Boolean.FALSE;
                }
            }
            boolean showHidden = flag.booleanValue();
            // For directoriesOnly, filesOnly and recursive, a missing or non-Boolean value gives
            // false.
            Object directoriesOnlyValue = map.get("directoriesOnly");
            if (directoriesOnlyValue instanceof Boolean) {
                flag = (Boolean) directoriesOnlyValue;
            } else {
                flag = null;
            }
            boolean directoriesOnly = flag != null ? flag.booleanValue() : false;
            Object filesOnlyValue = map.get("filesOnly");
            if (filesOnlyValue instanceof Boolean) {
                flag = (Boolean) filesOnlyValue;
            } else {
                flag = null;
            }
            boolean filesOnly = flag != null ? flag.booleanValue() : false;
            Object recursiveValue = map.get("recursive");
            if (recursiveValue instanceof Boolean) {
                flag = (Boolean) recursiveValue;
            } else {
                flag = null;
            }
            boolean recursive = flag != null ? flag.booleanValue() : false;
            Number number;
            // Any Number is accepted and truncated by intValue, so 2.9 gives 2. A missing or
            // non-numeric value gives 10.
            Object maxDepthValue = map.get("maxDepth");
            if (maxDepthValue instanceof Number) {
                number = (Number) maxDepthValue;
            } else {
                number = null;
            }
            int maxDepth = number != null ? number.intValue() : 10;
            Object sortByValue = map.get("sortBy");
            String sortBy = sortByValue instanceof String ? (String) sortByValue : null;
            Object sortAscendingValue = map.get("sortAscending");
            if (sortAscendingValue instanceof Boolean) {
                flag = (Boolean) sortAscendingValue;
            } else {
                flag = null;
            }
            // Defaults to true, so only an explicit Boolean false turns sortAscending off.
            if (flag == null) {
                flag = Boolean.TRUE;
            }
            boolean sortAscending = flag.booleanValue();
            Object minSizeValue = map.get("minSize");
            if (minSizeValue instanceof Number) {
                number = (Number) minSizeValue;
            } else {
                number = null;
            }
            // Converted with longValue, so 1.5 gives 1. A missing or non-numeric value gives null,
            // which accepts treats as no bound.
            Long minSize = number != null ? Long.valueOf(number.longValue()) : null;
            Object maxSizeValue = map.get("maxSize");
            if (maxSizeValue instanceof Number) {
                number = (Number) maxSizeValue;
            } else {
                number = null;
            }
            Long maxSize = number != null ? Long.valueOf(number.longValue()) : null;
            Object batchSizeValue = map.get("batchSize");
            if (batchSizeValue instanceof Number) {
                number = (Number) batchSizeValue;
            } else {
                number = null;
            }
            // A missing or non-numeric value gives 50; zero or negative numbers pass through
            // unchanged.
            int batchSize = number != null ? number.intValue() : 50;
            Object skipExifExtractionValue = map.get("skipExifExtraction");
            // A missing or non-Boolean value gives false.
            Boolean skipExifFlag = skipExifExtractionValue instanceof Boolean ? (Boolean) skipExifExtractionValue : null;
            if (skipExifFlag != null) {
                skipExifExtraction = skipExifFlag.booleanValue();
            } else {
                skipExifExtraction = false;
            }
            // The fields are not checked against each other. For example, minSize above maxSize,
            // or directoriesOnly together with filesOnly, are kept as given and make accepts
            // reject every file.
            return new FileFilter(extensions, mimeTypes, showHidden, directoriesOnly, filesOnly, recursive, maxDepth, sortBy, sortAscending, minSize, maxSize, batchSize, skipExifExtraction);
        }
    }
}
