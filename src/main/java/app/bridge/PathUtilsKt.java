package app.bridge;

import b30.v_2;

import java.io.File;
import java.io.IOException;

import n20.l0_2;

public final class PathUtilsKt {

    public static final boolean isSubPath(File file, File dir) {
        return isCanonicalSubPath(file, dir);
    }

    /**
     * Both paths are canonical before comparing, so ".." segments and symbolic links are resolved
     * first; an IOException gives false.
     */
    public static final boolean isCanonicalSubPath(File file, File dir) {
        boolean isSub = false;
        try {
            String canonicalPath = file.getCanonicalPath();
            String dirCanonicalPath = dir.getCanonicalPath();
            l0_2.m(canonicalPath);
            l0_2.m(dirCanonicalPath);
            if (v_2.v2(canonicalPath, dirCanonicalPath, false, 2, null)) {
                isSub = true;
            }
        } catch (IOException e) {
        }
        return isSub;
    }
}
