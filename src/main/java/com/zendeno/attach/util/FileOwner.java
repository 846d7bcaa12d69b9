package com.zendeno.attach.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

/**
 * Hands a file that this process wrote to another user (needs the rights to do so, e.g. root). POSIX only.
 */
public class FileOwner {

    private static final PosixFilePermission[] PERMISSION_BITS = {
        PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_READ,
        PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
        PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_READ
    };

    /**
     * @param mode the permission bits, e.g. 0600
     * @param uid the numeric id of the new owner
     * @param gid the numeric id of the new group, -1 to keep the group
     */
    public static void setOwner(File file, int mode, int uid, int gid) throws IOException {
        Path path = file.toPath();
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        for (int bit = 0; bit < PERMISSION_BITS.length; bit++) {
            if ((mode & (1 << bit)) != 0) {
                permissions.add(PERMISSION_BITS[bit]);
            }
        }
        Files.setPosixFilePermissions(path, permissions);
        Files.setAttribute(path, "unix:uid", uid);
        if (gid != -1) {
            Files.setAttribute(path, "unix:gid", gid);
        }
    }
}
