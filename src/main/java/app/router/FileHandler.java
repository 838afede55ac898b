/*
 * Backs a file browser over HTTP for the app's sandbox: listing, creating folders, deleting,
 * downloading, moving and uploading, answered as JSON or as a file stream. Clients name paths with
 * a leading INTERNAL_ROOT_LABEL or EXTERNAL_ROOT_LABEL, which resolvePath splits into a real root
 * directory and a relative part. A path without a label is taken as relative to filesRoot. Each
 * handler builds a File from root and relative part and refuses it unless isWithinRoot finds its
 * canonical path inside that root. Handled errors go out through errorResponse with status 500,
 * and other Throwables are rethrown through sneakyThrow.
 */
package app.router;

import android.content.Context;
import android.util.Log;

import e50.v_2;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response;

import j40.j_2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import q40.r1_2;
import q40.w_2;

import r30.n1_2;
import r30.r0_2;

import t30.x0_2;

import w90.l_2;
import w90.m_2;

/**
 * 文件处理器
 * <p>
 * 提供文件浏览、删除、下载、创建目录、移动、上传功能
 */
@r1_2("SMAP\nFileHandler.kt\nKotlin\n*S Kotlin\n*F\n+ 1 FileHandler.kt\ncom/didichuxing/doraemonkit/kit/sandboxviewer/handlers/FileHandler\n+ 2 fake.kt\nkotlin/jvm/internal/FakeKt\n+ 3 _Collections.kt\nkotlin/collections/CollectionsKt___CollectionsKt\n+ 4 _Maps.kt\nkotlin/collections/MapsKt___MapsKt\n*L\n1#1,283:1\n1#2:284\n1863#3,2:285\n1863#3,2:287\n216#4,2:289\n*S KotlinDebug\n*F\n+ 1 FileHandler.kt\ncom/didichuxing/doraemonkit/kit/sandboxviewer/handlers/FileHandler\n*L\n78#1:285,2\n105#1:287,2\n166#1:289,2\n*E\n")
public final class FileHandler {

    @l_2
    public final Context context;

    /**
     * This is the parent of the app's files directory, so listings also show its sibling folders.
     * It falls back to the files directory itself when there is no parent, so it is never null.
     */
    @l_2
    public final String filesRoot;

    /**
     * This is the parent of the app's external files directory. It is null when no external
     * directory or no parent is available; getRoots then leaves it out and resolvePath falls back
     * to filesRoot.
     */
    @m_2
    public final String externalRoot;

    /**
     * resolvePath maps this path prefix to filesRoot. For example, INTERNAL_ROOT_LABEL +
     * "/files/a.txt" resolves to filesRoot with a relative part built from "/files/a.txt".
     */
    @l_2
    public static final String INTERNAL_ROOT_LABEL = "[内部沙盒]";

    /**
     * Prefix mapped to externalRoot, or to filesRoot when externalRoot is null.
     */
    @l_2
    public static final String EXTERNAL_ROOT_LABEL = "[外部存储]";

    @l_2
    public static final String TAG = "FileHandler";

    @l_2
    public static final Companion Companion = new Companion(null);

    /**
     * Companion 类
     */
    public static final class Companion {
        /**
         * Delegates to the no-argument constructor. The argument is ignored, and the Companion
         * field passes null for it.
         */
        public Companion(w_2 marker) {
            this();
        }

        public Companion() {
        }
    }

    public FileHandler(@l_2 Context context) {
        this.context = context;
        // 内部沙盒根目录（files 目录的上级目录）
        String parent = context.getFilesDir().getParent();
        if (parent == null) {
            parent = context.getFilesDir().getAbsolutePath();
        }
        filesRoot = parent;
        // 外部存储根目录
        String externalPath = null;
        // getExternalFilesDir(null) can return null when external storage is unavailable, and
        // externalRoot then stays null.
        File externalDir = context.getExternalFilesDir(null);
        if (externalDir != null) {
            File externalParent = externalDir.getParentFile();
            if (externalParent != null) {
                externalPath = externalParent.getAbsolutePath();
            }
        }
        externalRoot = externalPath;
    }

    /**
     * 排序键：目录排在文件之前
     */
    public static final Comparable directoryFirstKey(File file) {
        // Returns a Boolean: false for directories and true for files, so ascending order puts
        // directories first.
        return !file.isDirectory();
    }

    /**
     * 排序键：忽略大小写的文件名
     */
    public static final Comparable lowerCaseNameKey(File file) {
        // Locale.ROOT keeps case folding independent of the device language, so the sort order
        // does not change with the locale.
        return file.getName().toLowerCase(Locale.ROOT);
    }

    /**
     * 获取所有可用的根目录列表
     */
    public final List<r0_2<String, String>> getRoots() {
        // The internal root always comes first. The external one is added only when externalRoot
        // is set and that directory exists at call time, so the result has one or two entries.
        List<r0_2<String, String>> roots = new ArrayList<>();
        roots.add(new r0_2<>(INTERNAL_ROOT_LABEL, filesRoot));
        String external = externalRoot;
        if (external != null && new File(external).exists()) {
            roots.add(new r0_2<>(EXTERNAL_ROOT_LABEL, external));
        }
        return roots;
    }

    @l_2
    public final Response handleMkdir(@l_2 Map<String, String> params) {
        try {
            String pathParam = params.get("path");
            if (pathParam != null) {
                // The value is URL-decoded here on top of whatever decoding the params map already
                // had, so a '+' in a name becomes a space.
                String path = URLDecoder.decode(pathParam, "UTF-8");
                if (path != null) {
                    r0_2<String, String> resolved = resolvePath(path);
                    String root = resolved.a();
                    String relative = resolved.b();
                    File dir = new File(root, relative);
                    // The canonical check runs before mkdirs, so a path such as
                    // INTERNAL_ROOT_LABEL + "/../x" is rejected before anything is created.
                    if (!isWithinRoot(root, dir)) {
                        return errorResponse("Invalid path: " + path);
                    }
                    // mkdirs also returns false when the directory already exists, so success
                    // false covers both that case and failure.
                    boolean created = dir.mkdirs();
                    JSONObject result = new JSONObject();
                    result.put("success", created);
                    String json = result.toString();
                    return jsonResponse(json);
                }
            }
            return errorResponse("Missing path parameter");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @l_2
    public final Response handleDelete(@l_2 Map<String, String> params) {
        try {
            String pathParam = params.get("path");
            if (pathParam != null) {
                String path = URLDecoder.decode(pathParam, "UTF-8");
                if (path != null) {
                    r0_2<String, String> resolved = resolvePath(path);
                    String root = resolved.a();
                    String relative = resolved.b();
                    File file = new File(root, relative);
                    // Besides lying inside the root, the target may not be the root itself. A bare
                    // label or an empty path resolves to the root and is rejected here.
                    if (!isWithinRoot(root, file) || file.getCanonicalPath().equals(new File(root).getCanonicalPath())) {
                        return errorResponse("Invalid path: " + path);
                    }
                    if (!file.exists()) {
                        return errorResponse("File not found: " + path);
                    } else {
                        boolean removed;
                        // Directories go through j_2.Y and plain files through File.delete. Either
                        // boolean is reported as success.
                        if (file.isDirectory()) {
                            removed = j_2.Y(file);
                        } else {
                            removed = file.delete();
                        }

                        JSONObject result = new JSONObject();
                        result.put("success", removed);
                        String json = result.toString();
                        return jsonResponse(json);
                    }
                }
            }

            return errorResponse("Missing path parameter");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @l_2
    public final Response handleDownload(@l_2 Map<String, String> params) {
        try {
            String pathParam = params.get("path");
            if (pathParam != null) {
                String path = URLDecoder.decode(pathParam, "UTF-8");
                if (path != null) {
                    r0_2<String, String> resolved = resolvePath(path);
                    String root = resolved.a();
                    String relative = resolved.b();
                    File file = new File(root, relative);
                    if (!isWithinRoot(root, file)) {
                        return errorResponse("Invalid path: " + path);
                    }
                    // A directory is answered with File not found, because only regular files are
                    // streamed.
                    if (file.exists() && file.isFile()) {

                        Response response;
                        try {
                            FileInputStream stream = new FileInputStream(file);
                            // The file is streamed in chunks, and Content-Length is added as well,
                            // set to the file size at this moment.
                            response = NanoHTTPD.newChunkedResponse(Response.Status.OK, "application/octet-stream", stream);
                            response.addHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
                            response.addHeader("Content-Length", String.valueOf(file.length()));
                        } catch (Exception e) {
                            Log.e("FileHandler", "Download error: " + e.getMessage());
                            response = errorResponse("Failed to download file: " + e.getMessage());
                        }

                        return response;

                    } else {
                        return errorResponse("File not found: " + path);
                    }
                }
            }

            return errorResponse("Missing path parameter");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @l_2
    public final Response handleList(@l_2 Map<String, String> params) {
        try {
            String pathParam = params.get("path");
            // A missing or empty path means the top level. The reply is then the list of roots
            // instead of a directory listing.
            String decodedPath = "";
            if (pathParam != null) {
                String decoded = URLDecoder.decode(pathParam, "UTF-8");
                if (decoded != null) {
                    decodedPath = decoded;
                }
            }

            String path = decodedPath;
            if (path.length() == 0) {
                JSONArray roots = new JSONArray();
                Iterator<r0_2<String, String>> rootIterator = getRoots().iterator();

                while (rootIterator.hasNext()) {
                    String label = rootIterator.next().a();
                    JSONObject rootObj = new JSONObject();
                    // Both path and name are the label, e.g. {"path":"[外部存储]","name":"[外部存储]"}, so
                    // a client opens a root by sending its label back.
                    rootObj.put("path", label);
                    rootObj.put("name", label);
                    roots.put(rootObj);
                }

                String json = roots.toString();
                return jsonResponse(json);
            } else {
                r0_2<String, String> resolved = resolvePath(path);
                String root = resolved.a();
                String relative = resolved.b();
                // An empty relative part, as for a bare label, lists the root directory itself.
                String dirPath = relative.length() == 0 ? root : (new File(root, relative)).getAbsolutePath();
                File dir = new File(dirPath);
                if (!isWithinRoot(root, dir)) {
                    return errorResponse("Invalid path: " + path);
                }
                // A path that does not exist or is a file yields an empty array, not an error.
                if (dir.exists() && dir.isDirectory()) {
                    String pathPrefix;
                    // The prefix is taken from the client's own path, so returned paths carry the
                    // same label and can be passed straight back to these handlers.
                    if (v_2.v2(path, INTERNAL_ROOT_LABEL, false, 2, null)) {
                        pathPrefix = INTERNAL_ROOT_LABEL;
                    } else if (v_2.v2(path, EXTERNAL_ROOT_LABEL, false, 2, null)) {
                        pathPrefix = EXTERNAL_ROOT_LABEL;
                    } else {
                        pathPrefix = "";
                    }

                    JSONArray files = new JSONArray();
                    // listFiles returns null on an I/O error or when access is denied; the array
                    // then stays empty.
                    File[] filesArr = dir.listFiles();
                    if (filesArr != null) {
                        // 目录在前，同类按名称（忽略大小写）排序
                        List<File> sortedFiles = t30.l_2.Lv(filesArr,
                                x30.a_2.h(file -> directoryFirstKey(file), file -> lowerCaseNameKey(file)));

                        for (File file : sortedFiles) {
                            JSONObject fileObj = new JSONObject();
                            // Each entry's path is built from its absolute path and root via
                            // v_2.e4, then v_2.X5 with '/', and is joined to the label with '/'
                            // when there is one.
                            String relPath = v_2.e4(file.getAbsolutePath(), root);
                            String fullPath = v_2.X5(relPath, '/');
                            String displayPath;
                            if (pathPrefix.length() > 0) {
                                displayPath = pathPrefix + "/" + fullPath;
                            } else {
                                displayPath = fullPath;
                            }

                            fileObj.put("path", displayPath);
                            fileObj.put("name", file.getName());
                            if (file.isFile()) {
                                // Only regular files get a size key; directory entries have none.
                                fileObj.put("size", file.length());
                            }

                            files.put(fileObj);
                        }
                    }

                    String json = files.toString();
                    return jsonResponse(json);
                } else {
                    String json = new JSONArray().toString();
                    return jsonResponse(json);
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @l_2
    public final Response handleMove(@l_2 Map<String, String> params) {
        try {
            String oldPath = params.get("oldPath");
            boolean success = false;
            if (oldPath != null) {
                String oldPathDecoded = URLDecoder.decode(oldPath, "UTF-8");
                if (oldPathDecoded != null) {
                    String newPath = params.get("newPath");
                    if (newPath != null) {
                        String newPathDecoded = URLDecoder.decode(newPath, "UTF-8");
                        if (newPathDecoded != null) {
                            r0_2<String, String> oldResolved = resolvePath(oldPathDecoded);
                            String oldRoot = oldResolved.a();
                            String oldRelative = oldResolved.b();
                            r0_2<String, String> newResolved = resolvePath(newPathDecoded);
                            String newRoot = newResolved.a();
                            String newRelative = newResolved.b();
                            File oldFile = new File(oldRoot, oldRelative);
                            File newFile = new File(newRoot, newRelative);
                            if (!isWithinRoot(oldRoot, oldFile)) {
                                return errorResponse("Invalid path: " + oldPathDecoded);
                            }
                            if (!isWithinRoot(newRoot, newFile)) {
                                return errorResponse("Invalid path: " + newPathDecoded);
                            }
                            if (!oldFile.exists()) {
                                return errorResponse("Source file not found: " + oldPathDecoded);
                            }

                            try {
                                // Within one root a plain rename is tried. renameTo reports most
                                // failures by returning false rather than throwing.
                                if (oldRoot.equals(newRoot)) {
                                    success = oldFile.renameTo(newFile);
                                } else {
                                    // 跨根目录时先复制（覆盖）再删除源文件
                                    copyTree(oldFile, newFile);
                                    // success reflects only the result of j_2.Y on the source. Any
                                    // exception in copyTree skips this line and ends in the catch
                                    // with success false.
                                    success = j_2.Y(oldFile);
                                }
                            } catch (Exception e) {
                                Log.e("FileHandler", "Move error: " + e.getMessage());
                                success = false;
                            }

                            JSONObject result = new JSONObject();
                            result.put("success", success);
                            String json = result.toString();
                            return jsonResponse(json);
                        }
                    }

                    // Reached when oldPath is present but newPath is missing.
                    return errorResponse("Missing newPath parameter");
                }
            }

            return errorResponse("Missing oldPath parameter");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @l_2
    public final Response handleUpload(@l_2 Map<String, String> params, @l_2 Map<String, String> files) {
        try {
            String pathParam = params.get("path");
            String targetPathDecoded = "";
            if (pathParam != null) {
                String decoded = URLDecoder.decode(pathParam, "UTF-8");
                if (decoded != null) {
                    targetPathDecoded = decoded;
                }
            }

            String targetPath = targetPathDecoded;
            r0_2<String, String> resolved;
            // With no path, the upload goes into filesRoot. A bare label resolves to its root with
            // an empty relative part.
            if (targetPath.length() == 0) {
                resolved = new r0_2<>(filesRoot, "");
            } else {
                resolved = resolvePath(targetPath);
            }

            String root = resolved.a();
            String relative = resolved.b();
            File targetDir = relative.length() == 0 ? new File(root) : new File(root, relative);
            if (!isWithinRoot(root, targetDir)) {
                return errorResponse("Invalid path: " + targetPath);
            }
            if (!targetDir.exists()) {
                // The result of mkdirs is not checked; if it fails, the later copies fail and are
                // only logged.
                targetDir.mkdirs();
            }

            boolean success = false;
            int uploadedCount = 0;
            // Each value in files is taken as a temporary file path, and the stored name comes
            // from params under the same key.
            Iterator<Map.Entry<String, String>> entryIterator = files.entrySet().iterator();

            while (entryIterator.hasNext()) {
                Map.Entry<String, String> entry = entryIterator.next();
                String key = entry.getKey();
                String filePath = entry.getValue();
                // Only keys that pass v_2.v2 with "file" are handled; other entries are skipped.
                if (v_2.v2(key, "file", false, 2, null)) {
                    File tempFile = new File(filePath);
                    if (tempFile.exists()) {
                        String fileName = params.get(key);
                        if (fileName == null) {
                            // Without a client-supplied name, a name built from uploaded_file_ and
                            // the current milliseconds is used.
                            fileName = "uploaded_file_" + System.currentTimeMillis();
                        }

                        File targetFile = new File(targetDir, fileName);
                        // Each name is checked separately, because a name holding separators or ..
                        // could end outside the root. Such entries are skipped and not counted.
                        if (!isWithinRoot(root, targetFile)) {
                            Log.e("FileHandler", "Upload error: invalid file name " + fileName);
                            continue;
                        }

                        try {
                            // The temporary file is deleted only after j_2.T returns. An exception
                            // keeps the temporary file and leaves that upload uncounted.
                            j_2.T(tempFile, targetFile, true, 0, 4, null);
                            tempFile.delete();
                            ++uploadedCount;
                            // success becomes true once any single file is stored. A partial
                            // upload therefore reports success, with uploadedCount below the
                            // number of files sent.
                            success = true;
                            Log.d("FileHandler", "Uploaded file: " + targetFile.getAbsolutePath());
                        } catch (Exception e) {
                            Log.e("FileHandler", "Upload error: " + e.getMessage());
                        }
                    }
                }
            }

            JSONObject result = new JSONObject();
            result.put("success", success);
            result.put("uploadedCount", uploadedCount);
            String json = result.toString();
            return jsonResponse(json);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final Response errorResponse(String message) {
        // The body is {"error": message}, and the status is 500 for every handled error, including
        // not found and bad input.
        String json = (new JSONObject(x0_2.k(n1_2.a("error", message)))).toString();
        Response response = NanoHTTPD.newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "application/json", json);
        return response;
    }

    public final Response jsonResponse(String json) {
        Response response = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/json", json);
        return response;
    }

    public final r0_2<String, String> resolvePath(String path) {
        // A label is matched with v_2.v2, removed with v_2.e4, and the rest passed through v_2.X5
        // with '/'. A path without a label is used unchanged as relative to filesRoot.
        if (v_2.v2(path, INTERNAL_ROOT_LABEL, false, 2, null)) {
            String relative = v_2.e4(path, INTERNAL_ROOT_LABEL);
            String normalizedRelative = v_2.X5(relative, '/');
            return new r0_2<>(filesRoot, normalizedRelative);
        } else if (v_2.v2(path, EXTERNAL_ROOT_LABEL, false, 2, null)) {
            String relative = v_2.e4(path, EXTERNAL_ROOT_LABEL);
            String normalizedRelative = v_2.X5(relative, '/');
            // External paths fall back to filesRoot when no external root exists, so they still
            // resolve, but into the internal sandbox.
            String root = externalRoot != null ? externalRoot : filesRoot;
            return new r0_2<>(root, normalizedRelative);
        } else {
            return new r0_2<>(filesRoot, path);
        }
    }

    // 判断文件规范路径是否位于根目录之内
    private static boolean isWithinRoot(String root, File file) throws IOException {
        // Both sides are canonical, so .. segments and symbolic links are resolved before
        // comparing. getCanonicalPath can throw IOException, which reaches the handlers' catch
        // blocks and is rethrown.
        String base = new File(root).getCanonicalPath();
        String target = file.getCanonicalPath();
        // A separator is added before startsWith so a sibling with a shared prefix fails. With
        // root /data/app, /data/app2/x is refused while /data/app/x passes.
        return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    // 递归复制（覆盖）文件或目录
    private static void copyTree(File source, File target) {
        if (source.isDirectory()) {
            // Directories are recreated in target and filled child by child, depth first. Files
            // already in target but absent from source are left in place.
            target.mkdirs();
            File[] children = source.listFiles();
            // A null child list, e.g. for an unreadable folder, copies nothing below it and raises
            // no error.
            if (children != null) {
                for (File child : children) {
                    copyTree(child, new File(target, child.getName()));
                }
            }
        } else {
            j_2.T(source, target, true, 0, 4, null);
        }
    }

    // 不声明受检异常，原样抛出
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The erased cast rethrows thrown unchanged. The return type only lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }

}
