/*
 * Builds candidate folder paths under the public DCIM and Pictures directories, each combined with
 * every name in SCREENSHOT_FOLDER_NAMES. getScreenshotDirectories builds on
 * getStandardDirectories. Both drop repeats by absolute path and keep first-seen order. Only File
 * objects are created, and nothing checks that a folder exists.
 */
package app.telrarel;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.SourceDebugExtension;

import org.jetbrains.annotations.NotNull;

/**
 * 存储常见屏幕截图目录的单例对象。
 */
@SourceDebugExtension({"SMAP\nPathEnum.kt\nKotlin\n*S Kotlin\n*F\n+ 1 PathEnum.kt\ncn/cupster/shot_plugin/common/PathEnum\n+ 2 _Collections.kt\nkotlin/collections/CollectionsKt___CollectionsKt\n*L\n1#1,38:1\n1663#2,8:39\n1368#2:47\n1454#2,2:48\n1557#2:50\n1628#2,3:51\n1456#2,3:54\n1663#2,8:57\n*S KotlinDebug\n*F\n+ 1 PathEnum.kt\ncn/cupster/shot_plugin/common/PathEnum\n*L\n27#1:39,8\n32#1:47\n32#1:48,2\n33#1:50\n33#1:51,3\n32#1:54,3\n35#1:57,8\n*E\n"})
public final class ScreenshotDirectories {

    @NotNull
    public static final ScreenshotDirectories INSTANCE = new ScreenshotDirectories();

    /**
     * 常见的截屏文件夹名称
     */
    @NotNull
    public static final List<String> SCREENSHOT_FOLDER_NAMES = CollectionsKt.listOf("Screenshots", "ScreenShots", "Screenshot", "screen_shot", "screen-shot", "ScreenCapture", "ScreenCaptures", "截图", "截屏");

    /**
     * 获取去重后的 DCIM 和 Pictures 公共目录。
     *
     * @return 包含标准目录的列表
     */
    @NotNull
    public final List<File> getStandardDirectories() {
        // DCIM is placed first, so its entries lead both returned lists; listOfNotNull then drops
        // either directory if the platform returns null for it.
        File[] fileArr = new File[2];
        fileArr[0] = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        fileArr[1] = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        Iterable directories = CollectionsKt.listOfNotNull(fileArr);
        Collection distinctDirectories = new ArrayList();
        // Files are compared by absolute path string, so two File objects merge only when those
        // strings are equal, and the first occurrence is kept.
        HashSet seenPaths = new HashSet();
        for (Object directory : directories) {
            Object path = ((File) directory).getAbsolutePath();
            if (!seenPaths.contains(path)) {
                seenPaths.add(path);
                distinctDirectories.add(directory);
            }
        }
        return (List) distinctDirectories;
    }

    /**
     * 获取屏幕截屏目录。
     *
     * @return 去重后的截屏目录列表
     */
    @NotNull
    public final List<File> getScreenshotDirectories() {
        // With both standard directories present this yields 2 × 9 = 18 candidates: all nine names
        // under DCIM, then the same nine under Pictures. Names that differ only in case, such as
        // Screenshots and ScreenShots, stay separate entries.
        Iterable standardDirectories = getStandardDirectories();
        Collection candidates = new ArrayList();
        for (Object element : standardDirectories) {
            File base = (File) element;
            Iterable folderNames = SCREENSHOT_FOLDER_NAMES;
            // Presized to the folder-name count, since each name adds exactly one child.
            Collection children = new ArrayList(CollectionsKt.collectionSizeOrDefault(folderNames, 10));
            for (Object item : folderNames) {
                String folderName = (String) item;
                children.add(new File(base, folderName));
            }
            CollectionsKt.addAll(candidates, (Iterable) children);
        }
        Iterable allCandidates = (List) candidates;
        Collection distinctDirectories = new ArrayList();
        HashSet seenPaths = new HashSet();
        for (Object candidate : allCandidates) {
            Object path = ((File) candidate).getAbsolutePath();
            if (!seenPaths.contains(path)) {
                seenPaths.add(path);
                distinctDirectories.add(candidate);
            }
        }
        return (List) distinctDirectories;
    }
}
