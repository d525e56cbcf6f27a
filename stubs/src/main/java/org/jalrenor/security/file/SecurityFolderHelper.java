/* Stand-in for the maker's security library: POSIX permissions of security files and folders (no-op on non-POSIX file systems). */
package org.jalrenor.security.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public final class SecurityFolderHelper {

    public static final String PERMISSIONS_MODE_600 = "rw-------";
    public static final String PERMISSIONS_MODE_640 = "rw-r-----";
    private static final String PERMISSIONS_MODE_700 = "rwx------";

    private SecurityFolderHelper() {
    }

    public static void setPermissionsOnSecurityFile(Path file) throws IOException {
        setPermissionsOnSecurityFile(file, PERMISSIONS_MODE_600);
    }

    /**
     * @param mode permissions in "rwxr-x---" form
     */
    public static void setPermissionsOnSecurityFile(Path file, String mode) throws IOException {
        if (isPosix(file)) {
            Files.setPosixFilePermissions(file, PosixFilePermissions.fromString(mode));
        }
    }

    /**
     * Creates the folder when missing and restricts it to its owner.
     */
    public static void setPermissionsOnSecurityFolder(File folder) throws IOException {
        Files.createDirectories(folder.toPath());
        if (isPosix(folder.toPath())) {
            Files.setPosixFilePermissions(folder.toPath(), PosixFilePermissions.fromString(PERMISSIONS_MODE_700));
        }
    }

    /**
     * @throws IOException when the file grants any permission beyond the given mode
     */
    public static void checkPermissionsOnSecurityFile(File file, String mode) throws IOException {
        if (!isPosix(file.toPath())) {
            return;
        }
        Set<PosixFilePermission> extra = new HashSet<>(Files.getPosixFilePermissions(file.toPath()));
        extra.removeAll(PosixFilePermissions.fromString(mode));
        if (!extra.isEmpty()) {
            throw new IOException("File " + file.getAbsolutePath() + " must have permissions " + mode
                    + " or stricter, but also grants " + PosixFilePermissions.toString(extra));
        }
    }

    /**
     * @return the file's permissions as Unix mode bits (0640 for "rw-r-----"); 0644 on non-POSIX file systems
     */
    public static int getFilePermissionsMode(Path file) throws IOException {
        if (!isPosix(file)) {
            return 0644;
        }
        int mode = 0;
        for (PosixFilePermission permission : Files.getPosixFilePermissions(file)) {
            mode |= modeBit(permission);
        }
        return mode;
    }

    /**
     * @param mode Unix mode; bits above the nine permission bits are ignored
     */
    public static void setFilePermissionsMode(Path file, int mode) throws IOException {
        if (isPosix(file)) {
            Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
            for (PosixFilePermission permission : PosixFilePermission.values()) {
                if ((mode & modeBit(permission)) != 0) {
                    permissions.add(permission);
                }
            }
            Files.setPosixFilePermissions(file, permissions);
        }
    }

    /**
     * The enum runs owner read, write, execute, then group, then others: 0400 down to 0001.
     */
    private static int modeBit(PosixFilePermission permission) {
        return 0400 >> permission.ordinal();
    }

    private static boolean isPosix(Path path) {
        return Files.getFileAttributeView(path, PosixFileAttributeView.class) != null;
    }
}
