/*
 * Tests whether a file is a given directory or lies under it. Both paths are canonicalized before
 * the prefix test, so symbolic links and ".." segments are resolved first.
 */
package app.bridge;

import kotlin.text.StringsKt;

import java.io.File;
import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

public final class PathUtilsKt {

    public static final boolean isSubPath(File file, File dir) {
        return isCanonicalSubPath(file, dir);
    }

    public static final boolean isCanonicalSubPath(File file, File dir) {
        boolean isSub = false;
        try {
            String canonicalPath = file.getCanonicalPath();
            String dirCanonicalPath = dir.getCanonicalPath();
            Intrinsics.checkNotNull(canonicalPath);
            Intrinsics.checkNotNull(dirCanonicalPath);
            // The trailing separator stops a sibling such as /data/app2 from matching /data/app,
            // while the equality test still counts the directory itself as inside.
            String dirPrefix = dirCanonicalPath.endsWith(File.separator) ? dirCanonicalPath : dirCanonicalPath + File.separator;
            if (canonicalPath.equals(dirCanonicalPath) || StringsKt.startsWith(canonicalPath, dirPrefix, false)) {
                isSub = true;
            }
        } catch (IOException e) {
        }
        // If either canonicalization throws IOException, the result stays false.
        return isSub;
    }
}
