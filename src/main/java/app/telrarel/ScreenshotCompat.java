/*
 * Decides whether a media item looks like a screen capture from its file path, media URI, display
 * name and MIME type, using trimmed strings lowercased with Locale.ROOT. isScreenshot requires
 * image evidence, from the MIME type or an extension on the path or display name. It also requires
 * a keyword hit somewhere in the joined path, URI and name. The boolean helpers and resolvePath
 * turn null or blank input into false or an empty string. resolveName and resolvePath derive a
 * lowercase name key and an absolute path.
 */
package app.telrarel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.SourceDebugExtension;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 用于判断是否为截屏的兼容工具类。
 *
 */
@SourceDebugExtension({"SMAP\nScreenshotCompat.kt\nKotlin\n*S Kotlin\n*F\n+ 1 ScreenshotCompat.kt\ncn/cupster/shot_plugin/common/ScreenshotCompat\n+ 2 _Arrays.kt\nkotlin/collections/ArraysKt___ArraysKt\n+ 3 fake.kt\nkotlin/jvm/internal/FakeKt\n+ 4 _Collections.kt\nkotlin/collections/CollectionsKt___CollectionsKt\n*L\n1#1,114:1\n11483#2,9:115\n13409#2:124\n13410#2:127\n11492#2:128\n1#3:125\n1#3:126\n1755#4,3:129\n295#4,2:132\n*S KotlinDebug\n*F\n+ 1 ScreenshotCompat.kt\ncn/cupster/shot_plugin/common/ScreenshotCompat\n*L\n52#1:115,9\n52#1:124\n52#1:127\n52#1:128\n52#1:126\n60#1:129,3\n88#1:132,2\n*E\n"})
public final class ScreenshotCompat {

    @NotNull
    public static final ScreenshotCompat INSTANCE = new ScreenshotCompat();

    // Entries are matched as plain substrings of lowercased text, so the Latin entries must stay
    // lowercase to match at all; the non-Latin-script entries have no case and are matched as
    // written.
    @NotNull
    public static final List<String> SCREENSHOT_KEYWORDS = CollectionsKt.listOf("screenshot", "screen_shot", "screen-shot", "screen capture", "screen_capture", "screen-capture", "screen shot", "截图", "截屏", "錄屏截圖", "스크린샷", "スクリーンショット");

    // Compared with the text after the last dot of a lowercased name, so entries must be lowercase
    // and have no leading dot.
    @NotNull
    public static final Set<String> IMAGE_EXTENSIONS = SetsKt.setOf("png", "jpg", "jpeg", "webp", "heic", "heif");

    @NotNull
    public final String resolveName(@NotNull String filePath, @NotNull String mediaUri, @NotNull String displayName, @NotNull String source) {
        String lowered;
        Object found;
        // 取第一个非空白的候选值
        Iterator iterator = CollectionsKt.listOf(filePath, mediaUri, displayName).iterator();
        do {
            if (!iterator.hasNext()) {
                found = null;
                break;
            }
            Object element = iterator.next();
            if (!StringsKt.isBlank((String) element)) {
                found = element;
                break;
            }
        } while (true);
        String first = (String) found;
        String result = null;
        if (first != null) {
            String trimmed = StringsKt.trim((CharSequence) first).toString();
            if (trimmed != null) {

                lowered = trimmed.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowered, "toLowerCase(...)");
                result = lowered;
            } else {
                result = null;
            }
        }
        String resolved = result;
        if (resolved == null) {
            resolved = "";
        }
        // A non-blank candidate stays non-blank after trimming, so resolved is blank only when no
        // candidate was found; that is the sole path into the source fallback.
        if (!StringsKt.isBlank(resolved)) {
            result = resolved;
        } else {
            String trimmedSource = StringsKt.trim((CharSequence) source).toString();


            lowered = trimmedSource.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowered, "toLowerCase(...)");
            result = lowered;
        }
        return result;
    }

    // Trims each non-null argument and drops empty ones. It joins the rest with single spaces,
    // lowercases the result and reports whether any keyword occurs in it. Example:
    // ("/DCIM/ScreenShots/a.PNG", null) becomes "/dcim/screenshots/a.png", which contains
    // "screenshot", so the result is true.
    public final boolean containsScreenshotKeyword(@NotNull String... values) {
        //用于过滤非空字符串的临时集合。
        Collection nonEmptyValues = new ArrayList();
        String[] valueArray = values;
        //将字符串数组合并成一个字符串，用空格分隔每个元素。
        int length = values.length;

        for (int index = 0; index < length; index++) {
            //获取当前遍历到的字符串，并去除首尾空白。
            String value = valueArray[index];

            String trimmed;
            if (value != null) {
                trimmed = StringsKt.trim((CharSequence) value).toString();
            } else {
                trimmed = null;
            }
            if (trimmed != null && trimmed.length() > 0) nonEmptyValues.add(trimmed);
        }
        // A limit of -1 means no truncation, so the "..." marker is never added. Because arguments
        // are joined by a space, a keyword with a space can match across two of them: ("my
        // screen", "shot.png") gives "my screen shot.png", which contains "screen shot".
        String combined = CollectionsKt.joinToString((List) nonEmptyValues, " ", "", "", -1, "...", null);

        String normalized = combined.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(normalized, "toLowerCase(...)");
        // No arguments, or only null and blank ones, leave an empty string and return false before
        // any keyword is tried.
        if (StringsKt.isBlank(normalized)) {
            return false;
        }
        Iterable keywords = SCREENSHOT_KEYWORDS;
        if (!(keywords instanceof Collection) || !((Collection) keywords).isEmpty()) {
            Iterator keywordIterator = keywords.iterator();
            while (true) {
                if (!keywordIterator.hasNext()) {
                    break;
                }
                Object element = keywordIterator.next();
                String keyword = (String) element;
                if (StringsKt.contains(normalized, keyword, false)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Null or blank names return false before any lookup; otherwise the trimmed, lowercased name
    // is checked by its final extension.
    public final boolean hasImageExtension(@Nullable String name) {
        String lowered;
        String extension;
        if (name != null) {
            String trimmed = StringsKt.trim((CharSequence) name).toString();
            if (trimmed != null) {

                extension = trimmed.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(extension, "toLowerCase(...)");
                lowered = extension;
            } else {
                lowered = null;
            }
        } else {
            lowered = null;
        }
        extension = lowered;
        String normalized = extension != null ? extension : "";
        if (StringsKt.isBlank(normalized)) {
            return false;
        }

        // A name with no dot yields the empty default, which is not in the set; " shot.TAR.Png "
        // becomes "shot.tar.png" and yields "png", so the result is true.
        String item = StringsKt.substringAfterLast(normalized, '.', "");
        return IMAGE_EXTENSIONS.contains(item);
    }

    // Both tests must pass. mediaUri is checked only for keywords, never for an extension, and an
    // image MIME type skips the two extension checks. Example: path "/x/screenshot_1.jpg" with a
    // null MIME type passes on extension and keyword.
    public final boolean isScreenshot(@Nullable String filePath, @Nullable String mediaUri, @Nullable String displayName, @Nullable String mimeType) {
        return (isImageMimeType(mimeType) || hasImageExtension(filePath) || hasImageExtension(displayName)) && (containsScreenshotKeyword(filePath, mediaUri, displayName));
    }

    // Null, blank or non-image types return false; " Image/PNG " is trimmed and lowercased to
    // "image/png" and returns true.
    public final boolean isImageMimeType(@Nullable String mimeType) {
        String lowered;
        String trimmed;
        if (mimeType != null) {

            trimmed = StringsKt.trim((CharSequence) mimeType).toString();
            if (trimmed != null) {
                trimmed = trimmed.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(trimmed, "toLowerCase(...)");
                lowered = trimmed;
            } else {
                lowered = null;
            }
        } else {
            lowered = null;
        }
        return StringsKt.startsWith(lowered == null ? "" : lowered, "image/", false);
    }

    @NotNull
    public final String resolvePath(@NotNull File baseDirectory, @Nullable String relativePath) {
        String path;
        String trimmed;
        String normalized;
        if (relativePath != null) {

            trimmed = StringsKt.trim((CharSequence) relativePath).toString();
            if (trimmed != null) {
                path = trimmed;
                normalized = StringsKt.replace(path, (char) '\\', File.separatorChar, false);
            } else {
                normalized = null;
            }
        } else {
            normalized = null;
        }
        String candidate = normalized != null ? normalized : "";
        if (StringsKt.isBlank(candidate)) {
            return "";
        }
        path = new File(baseDirectory, candidate).getAbsolutePath();
        Intrinsics.checkNotNullExpressionValue(path, "getAbsolutePath(...)");
        return path;
    }
}
