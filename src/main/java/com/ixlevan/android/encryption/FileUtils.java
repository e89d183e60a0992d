/*
 * Copies and deletes files and directory trees with java.io, and throws IOException when a
 * directory can't be listed, made or removed rather than returning a flag. copyDirectory recurses
 * into subdirectories. deleteDirectory and forceDelete call each other to remove whole trees. copy
 * is the one stream loop that copyFile and FileCipher both use.
 */
package com.ixlevan.android.encryption;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File and directory operations of the encryption migrations.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /** Copies a file, making the target's directory when needed. */
    public static void copyFile(File src, File dst) throws IOException {
        File parent = dst.getParentFile();
        // It throws only when the directory is still missing after mkdirs; an existing directory
        // skips mkdirs because isDirectory is checked first.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Can't create " + parent);
        }
        InputStream in = new FileInputStream(src);
        try {
            copy(in, new FileOutputStream(dst));
        } finally {
            in.close();
        }
        // The time is set after copy has closed the output, so no later write can change it; the
        // boolean result of setLastModified is ignored.
        dst.setLastModified(src.lastModified());
    }

    /** Copies all of in to out and closes out. */
    static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            // out is closed even when reading or writing fails, which FileCipher relies on to
            // write a cipher stream's final block; in stays open for the caller.
            out.close();
        }
    }

    public static void copyFileToDirectory(File src, File dir) throws IOException {
        copyFile(src, new File(dir, src.getName()));
    }

    /** Copies the content of srcDir into dstDir, subdirectories included. */
    public static void copyDirectory(File srcDir, File dstDir) throws IOException {
        File[] files = srcDir.listFiles();
        // listFiles returns null for a missing path, a plain file or an I/O error, and all three
        // are reported the same way.
        if (files == null) {
            throw new IOException("Not a directory: " + srcDir);
        }
        if (!dstDir.isDirectory() && !dstDir.mkdirs()) {
            throw new IOException("Can't create " + dstDir);
        }
        for (File file : files) {
            File target = new File(dstDir, file.getName());
            if (file.isDirectory()) {
                copyDirectory(file, target);
            } else {
                copyFile(file, target);
            }
        }
    }

    /** Deletes what the directory holds and keeps the directory. */
    public static void cleanDirectory(File dir) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            throw new IOException("Not a directory: " + dir);
        }
        for (File file : files) {
            forceDelete(file);
        }
    }

    /** Deletes the directory and all it holds; a missing directory is left as it is. */
    public static void deleteDirectory(File dir) throws IOException {
        if (!dir.exists()) {
            return;
        }
        cleanDirectory(dir);
        if (!dir.delete()) {
            throw new IOException("Can't delete " + dir);
        }
    }

    /** Deletes a file or a whole directory. */
    public static void forceDelete(File file) throws IOException {
        // A file that is already gone is skipped, while a delete that fails throws rather than
        // being ignored.
        if (file.isDirectory()) {
            deleteDirectory(file);
        } else if (file.exists() && !file.delete()) {
            throw new IOException("Can't delete " + file);
        }
    }

    /**
     * The files below dir (not the directories), in a fixed order: each directory's entries by
     * name, a subdirectory's files where the subdirectory stands. Empty for a missing directory.
     */
    public static List<File> getFilesRecursiveOrdered(File dir) {
        List<File> result = new ArrayList<File>();
        File[] files = dir.listFiles();
        if (files == null) {
            return result;
        }
        // All entries share one parent, so sorting the Files orders them by name; e.g. entries b,
        // a/ holding x, and c give a/x, b, c.
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                result.addAll(getFilesRecursiveOrdered(file));
            } else {
                result.add(file);
            }
        }
        return result;
    }
}
