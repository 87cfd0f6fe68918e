/*
 * Helpers for an update package. unzip extracts an archive below a directory, checkHash compares a
 * file with an expected SHA-256, clearDirectory empties a directory, and copy moves bytes for
 * unzip and DownloadTask. All of them except copy report failure as false instead of throwing.
 */
package com.cmic.sso.sdk.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File work of the SDK update.
 */
public class FileUtil {

    /** Deletes what the directory holds and keeps the directory; false when something stays. */
    public static boolean clearDirectory(String path) {
        // listFiles returns null when the path is missing or is not a directory, and that makes
        // the result false.
        File[] files = new File(path).listFiles();
        boolean cleared = files != null;
        if (cleared) {
            for (File file : files) {
                // A subdirectory is emptied first because File.delete cannot remove a non-empty
                // directory. The &= keeps the loop going after a failure, so everything deletable
                // is deleted and any single failure makes the result false.
                cleared &= (!file.isDirectory() || clearDirectory(file.getPath())) && file.delete();
            }
        }
        return cleared;
    }

    /** True when the file's SHA-256 hex is the given hash. */
    public static boolean checkHash(File file, String hash) {
        try {
            // The whole file is read into memory. The comparison ignores case, so an uppercase hex
            // hash also matches, and an unreadable file gives false.
            return DigestUtil.digest(Files.readAllBytes(file.toPath())).equalsIgnoreCase(hash);
        } catch (IOException e) {
            return false;
        }
    }

    /** Unzips into the directory; entries that would land outside it fail the whole unzip. */
    public static boolean unzip(String zipPath, String dir) {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath))) {
            // The trailing separator stops a sibling from passing as a prefix: with dir "/a/b",
            // "/a/bc/x" does not start with "/a/b/".
            String base = new File(dir).getCanonicalPath() + File.separator;
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                File target = new File(dir, entry.getName());
                // The canonical path resolves ".." and symlinks, so an entry named "../x" lands
                // outside base and ends the unzip with false. Files already extracted stay.
                if (!target.getCanonicalPath().startsWith(base)) {
                    return false;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // The parent is created here because an archive may list files without
                    // separate directory entries.
                    target.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(target)) {
                        // The ZipInputStream reads only to the end of the current entry, and only
                        // out is closed, so the loop can go on to the next entry.
                        copy(in, out);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
    }
}
