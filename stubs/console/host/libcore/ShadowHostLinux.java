// Stand-in for the phone's file system calls rename(2) and chmod(2): a Robolectric shadow of libcore's
// Linux (the Os behind android.system.Os), whose natives Robolectric leaves as no-ops. It extends
// Robolectric's own ShadowLinux, keeping its stat, mkdir and open, and does rename and chmod on the
// host's file system, throwing ErrnoException where the host fails. Registered in
// src/test/resources/robolectric.properties.
package host.libcore;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowHostLinux extends ShadowLinux {
    /** Moves oldPath to newPath in one step, replacing what newPath named, as rename(2) does. */
    @Implementation
    protected void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw errno("rename", e);
        }
    }

    /** Sets the permission bits of mode (0777; set-id and sticky bits are not kept). */
    @Implementation
    protected void chmod(String path, int mode) throws ErrnoException {
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        // (the constants run from OWNER_READ, 0400, down to OTHERS_EXECUTE, 0001)
        for (PosixFilePermission permission : PosixFilePermission.values()) {
            if ((mode & 0400 >> permission.ordinal()) != 0) {
                permissions.add(permission);
            }
        }
        try {
            Files.setPosixFilePermissions(Paths.get(path), permissions);
        } catch (IOException e) {
            throw errno("chmod", e);
        }
    }

    private static ErrnoException errno(String functionName, IOException e) {
        int errno = e instanceof NoSuchFileException ? OsConstants.ENOENT
                : e instanceof AccessDeniedException ? OsConstants.EACCES
                : e instanceof DirectoryNotEmptyException ? OsConstants.ENOTEMPTY : OsConstants.EIO;
        return new ErrnoException(functionName, errno, e);
    }
}
