package com.zendeno.attach.util;

import java.nio.file.FileSystems;

/**
 * Whether the file system has POSIX owners and permissions.
 */
public class PosixFiles {

    public static final boolean supported = FileSystems.getDefault().supportedFileAttributeViews().contains("posix");
}
