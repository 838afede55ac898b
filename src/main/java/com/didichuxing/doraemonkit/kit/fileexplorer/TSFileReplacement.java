/*
 * Overwrites an existing regular file with a stream's bytes by writing a hidden temporary file
 * beside it, syncing it to disk, copying the target's permission bits to it and renaming it over
 * the target. replace is synchronized on the class, so calls within one process run one at a time.
 * replaceText encodes a String as UTF-8 and passes it through the same path.
 */
package com.didichuxing.doraemonkit.kit.fileexplorer;

import android.system.ErrnoException;
import android.system.Os;
import android.system.StructStat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class TSFileReplacement {

    private static final int BUFFER_SIZE = 16 * 1024;

    private TSFileReplacement() {
    }

    public static byte[] encodeText(String content) {
        return content.getBytes(StandardCharsets.UTF_8);
    }

    public static synchronized void replace(InputStream source, File target) throws IOException {
        // Only an existing regular file can be replaced; a missing path or a directory fails
        // before anything is written.
        if (!target.exists() || !target.isFile()) {
            throw new IOException("Target file does not exist: " + target.getAbsolutePath());
        }
        File parent = target.getParentFile();
        if (parent == null) {
            throw new IOException("Target file has no parent directory: " + target.getAbsolutePath());
        }
        // The temp file sits in the target's directory so the rename stays on one filesystem; for
        // "data.json" its name is ".data.json.garvira-" plus random characters plus ".tmp".
        File tempFile = File.createTempFile("." + target.getName() + ".garvira-", ".tmp", parent);
        try {
            try (FileOutputStream output = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = source.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
                // Flushes the bytes to storage before the rename makes them visible under the
                // target's name.
                output.getFD().sync();
            }
            try {
                StructStat targetStat = Os.stat(target.getAbsolutePath());
                // Masking with 0777 keeps only the permission bits, e.g. st_mode 0100660 gives
                // 0660, so the new file keeps the old file's access rights.
                Os.chmod(tempFile.getAbsolutePath(), targetStat.st_mode & 0777);
                Os.rename(tempFile.getAbsolutePath(), target.getAbsolutePath());
            } catch (ErrnoException exception) {
                throw new IOException("Failed to replace file", exception);
            }
        } finally {
            // After a successful rename the temp path no longer exists, so this deletes only a
            // leftover from a failed step.
            if (tempFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                tempFile.delete();
            }
        }
    }

    public static void replaceText(String content, File target) throws IOException {
        byte[] bytes = encodeText(content);
        try (ByteArrayInputStream source = new ByteArrayInputStream(bytes)) {
            replace(source, target);
        }
    }
}
