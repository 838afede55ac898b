/*
 * Decides whether a path may be read by canonicalizing it and testing it against a list of log
 * directories under the app's cache, files and external storage. isAllowed builds that list
 * through allowedRoots on every call and asks isInside about each root in turn, accepting on the
 * first match.
 */
package com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

/**
 * 把候选路径收敛到已知日志目录内，避免绝对路径解析出任意文件。
 */
public final class GarviraActionRecordSandbox {
    @NotNull
    public static final GarviraActionRecordSandbox INSTANCE;

    @NotNull
    private static final String SANDBOX_DIR_NAME = "garvira_action_record";

    // target 是否为 root 本身或位于 root 目录之下
    private final boolean isInside(File target, File root) {
        boolean inside;
        String base;
        try {
            // If a root cannot be canonicalized, that root matches nothing instead of failing the
            // whole check.
            base = root.getCanonicalFile().getAbsolutePath();
        } catch (Exception e) {
            return false;
        }

        // The trailing separator keeps a sibling such as "garvira_action_record2" from passing as
        // inside "garvira_action_record".
        String prefix = base + File.separator;
        // The target is not canonicalized here; isAllowed passes an already canonical file, which
        // is what lets this plain prefix test hold against ".." segments and symbolic links.
        String targetPath = target.getAbsolutePath();
        if (Intrinsics.areEqual(targetPath, base)) {
            inside = true;
        } else {
            Intrinsics.checkNotNull(targetPath);
            inside = StringsKt.startsWith(targetPath, prefix, false);
        }

        return inside;
    }

    @NotNull
    public final List<File> allowedRoots(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        List roots = new ArrayList();
        roots.add(new File(context.getCacheDir(), "garvira_action_record"));
        File externalCacheDir = context.getExternalCacheDir();
        if (externalCacheDir != null) {
            roots.add(new File(externalCacheDir, "garvira_action_record"));
        }

        // Both roots hang off the parent of filesDir, so the "files/logs" entry is the logs folder
        // inside filesDir itself.
        File parentDir = context.getFilesDir().getParentFile();
        if (parentDir != null) {
            roots.add(new File(parentDir, "app_flutter/logs"));
            roots.add(new File(parentDir, "files/logs"));
        }

        File externalFilesDir = context.getExternalFilesDir((String)null);
        if (externalFilesDir != null) {
            roots.add(new File(externalFilesDir, "logs"));
        }

        return roots;
    }

    public final boolean isAllowed(@NotNull Context context, @NotNull String path) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(path, "path");
        if (StringsKt.isBlank(path)) {
            return false;
        } else {
            File canonical;
            try {
                File file = new File(path);
                // Canonicalizing first resolves "..", so cache/garvira_action_record/../x becomes
                // cache/x and then fails every root; an I/O error here rejects the path.
                canonical = file.getCanonicalFile();
            } catch (Exception e) {
                return false;
            }

            Iterator iterator = allowedRoots(context).iterator();
            boolean matched;
            do {
                if (!iterator.hasNext()) {
                    return false;
                }

                File root = (File)iterator.next();
                GarviraActionRecordSandbox sandbox = INSTANCE;
                Intrinsics.checkNotNull(canonical);
                matched = sandbox.isInside(canonical, root);
            } while(!matched);

            return true;
        }
    }

    private GarviraActionRecordSandbox() {
    }

    static {
        GarviraActionRecordSandbox instance = new GarviraActionRecordSandbox();
        INSTANCE = instance;
    }
}
