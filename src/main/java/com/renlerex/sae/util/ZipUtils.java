package com.renlerex.sae.util;

import com.renlerex.util.extensions.ExtensionInterface;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@ExtensionInterface
public final class ZipUtils {

    private static void writeEntry(InputStream is, File destDir, String entryName) throws IOException {
        byte[] data = new byte[4096];
        BufferedOutputStream dest = new BufferedOutputStream(
                new FileOutputStream(new File(destDir, entryName)));
        int count = -1;
        try {
            // On a ZipInputStream, -1 marks the end of the current entry, not the end of the archive.
            while ((count = is.read(data)) != -1) {
                dest.write(data, 0, count);
            }
        }
        finally {
            // Only the file stream is closed; the zip stream must stay open to read the next entry.
            dest.close();
        }
    }

    private static void ensureDirectory(File parent, String name) {
        File dir = new File(parent, name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    private static String parentPath(String name) {
        // Zip entry names always use '/'. For example, "a/b/c.txt" gives "a/b" and "c.txt" gives
        // null.
        int idx = name.lastIndexOf('/');
        if (idx == -1) {
            return null;
        }
        return name.substring(0, idx);
    }

    /**
     * Extracts the contents of a zipFile to the destination directory.
     * zipFile will not be changed.
     *
     * @param zipFile the archive to extract
     * @param destDir directory to write contents to
     * @throws IOException
     */
    public static void extract(File zipFile, File destDir) throws IOException {
        // The FileInputStream is closed through ZipInputStream.close at the end of extract.
        ZipUtils.extract(new FileInputStream(zipFile), destDir);
    }

    /**
     * Extracts the contents from the inputstream to the destination directory.
     *
     * @param is the inputstream to read the archive from
     * @param destDir diretory to write contents to
     * @throws IOException
     */
    public static void extract(InputStream is, File destDir) throws IOException {
        ZipInputStream zipInput = new ZipInputStream(is);
        ZipEntry entry;

        try {
        while ((entry = zipInput.getNextEntry()) != null) {
            String entryName = entry.getName();
            // Reject entries that would be written outside of the destination directory
            String destPath = destDir.getCanonicalPath();
            // Canonical paths resolve "..", so an entry like "../x" resolves outside destDir.
            String targetPath = new File(destDir, entryName).getCanonicalPath();
            // The separator is appended so that "/dest2/x" does not pass as a child of "/dest".
            if (!targetPath.equals(destPath) && !targetPath.startsWith(destPath + File.separator)) {
                zipInput.close();
                throw new IOException("Entry is outside of the target directory: " + entryName);
            }
            if (entry.isDirectory()) {
                ensureDirectory(destDir, entryName);
            }
            else {
                // Parent folders are created even when the archive holds no directory entries for
                // them.
                String parentName = parentPath(entryName);
                if (parentName != null) {
                    ensureDirectory(destDir, parentName);
                }
                writeEntry(zipInput, destDir, entryName);
            }
        }
        }
        finally {
            zipInput.close();
        }
    }

    /**
     * Creates a zip file from the given folder.
     *
     * @param absolutePath Absolute path to the folder.
     *  Folder is used as a base for relative addressing in zip file,
     *  so it is source folder itself and its content that will be added to
     *  zip file, not it parents.
     * @param destinationFile Destination file. If already exists, it will be overwritten.
     * @throws IOException
     */
    public static void zipDirectory(File absolutePath, File destinationFile) throws IOException {
        try {

            List<String> filesListInDir = new ArrayList<String>();
            // Only regular files are collected, so empty folders produce no entries.
            collectFiles(absolutePath, filesListInDir);

            FileOutputStream fos = new FileOutputStream(destinationFile);

            // Create a stream to compress data
            ZipOutputStream zos = new ZipOutputStream(fos);
            try {

            for (String filePath : filesListInDir) {
                // This strips the base path and one separator. For example, base "/tmp/src" and
                // "/tmp/src/a/b.txt" give "a/b.txt".
                String updatedPath = filePath.substring(absolutePath.getAbsolutePath().length() + 1, filePath.length());
                if ('/' != File.separatorChar) {
                    updatedPath = updatedPath.replace(File.separatorChar, '/');
                }
                // Zip entries should always use '/' as path separator, regardless of the underlying platform
                ZipEntry ze = new ZipEntry(updatedPath);
                zos.putNextEntry(ze);
                FileInputStream in = new FileInputStream(filePath);
                try {

                // Transfer bytes from the file to the ZIP file

                int len;

                byte[] buffer = new byte[1024];

                while ((len = in.read(buffer)) > 0) {

                    zos.write(buffer, 0, len);

                }

                // Complete the entry

                zos.closeEntry();

                }
                finally {
                    in.close();
                }

            }
            }
            finally {

            // Complete the ZIP file

            zos.close();
            fos.close();
            }


        }

        catch (IOException ioe) {

            ioe.printStackTrace();
            throw ioe;

        }
    }

    private static void collectFiles(File absolutePath, List<String> filesListInDir) {
        File[] files = absolutePath.listFiles();
        // listFiles returns null for a non-directory or on an I/O error; nothing is added then.
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    filesListInDir.add(file.getAbsolutePath());
                }
                else {
                    // Anything that is not a regular file is treated as a directory and descended
                    // into.
                    collectFiles(file, filesListInDir);
                }
            }
        }
    }


}
