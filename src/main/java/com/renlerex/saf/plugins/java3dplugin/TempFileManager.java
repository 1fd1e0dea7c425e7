package com.renlerex.saf.plugins.java3dplugin;

import com.renlerex.sae.util.Utils;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to dump images (Snapshot) that are serialized into a temporary file in order to save memory.
 *
 */
@ExtensionInterface
final class TempFileManager
{
    /**
     * Matches names that begin with "renlerex" and end with ".tmp", the same prefix and suffix used
     * by createTempFile here.
     */
    private static final String tempFilePattern = Pattern.quote("renlerex") + ".*" + Pattern.quote(".tmp");
    private static final Logger log = LoggerFactory.getLogger(TempFileManager.class);
    
    private boolean available;
    private final ArrayList<TempFileEntry> tempFiles = new ArrayList<>();
    /**
     * Create and initialize the image store.
     */
    TempFileManager()
    {
        // check if tmp is writable and clean it
        try {
            // The probe file only tests that the temp folder is writable and locates it; it is
            // deleted at once.
            final File tempFile = File.createTempFile("renlerex", ".tmp");
            tempFile.delete();
            available = true;

            // Cleaning runs on its own thread so construction does not wait for the folder scan.
            Thread thread = new Thread() {
                @Override
                public void run()
                {
                    cleanTmpFolder(tempFile.getParentFile());
                }
            };
            thread.setName("cleanTmpFolderAtSMCStartThread");
            thread.start();
        }
        catch (Exception e) {
            available = false;
            e.printStackTrace();
        }
    }

    /**
     * Tells if an image store is available.
     * 
     * @return true if the temporary directory is writable
     */
    boolean isAvailable()
    {
        return available;
    }

    /*
     * Deletes the temporary files created by this store, closing their streams first.
     */
    void deleteCreatedFiles()
    {
        log.info("Cleaning created files");
        // Only files that still exist are handled, and each stream is closed before its file is
        // deleted.
        for (TempFileEntry tempFile : tempFiles) {
            // clean only files that still exist...
            if (TempFileEntry.getFile(tempFile).exists()) {
                try {
                    // ... after closing the stream
                    tempFile.stream.close();
                    boolean deleted = TempFileEntry.getFile(tempFile).delete();
                    log.debug("Deleting of {} success: {}", TempFileEntry.getFile(tempFile), deleted);
                }
                catch (IOException e) {
                    log.error("Problem closing stream {}", e);
                }
            }
        }
        // The list is emptied even when some deletions failed.
        tempFiles.clear();
    }

    /**
     * Cleans old temporary files from tmp folder.
     */
    private void cleanTmpFolder(File tempFolder)
    {
        // files created by this instance are kept
        List<File> keptFiles;
        synchronized (tempFiles) {
            keptFiles = tempFiles.stream().map(TempFileEntry::getFile).collect(Collectors.toList());
        }
        // 48 * 60 * 60 * 1000 is 172,800,000 ms, which is 48 hours.
        Utils.cleanTempFiles(tempFolder, tempFilePattern, 48 * 60 * 60 * 1000, keptFiles);
    }

    /**
     * Copies a given stream to a single image file of the image store
     * 
     * @param stream
     *            Single image input in PNG format
     */
    File storeStream(InputStream stream)
    {
        File tempFile = null;
        FileOutputStream tempFileStream;
        try {
            tempFile = File.createTempFile("renlerex", ".tmp");
            tempFileStream = new FileOutputStream(tempFile);
            // The entry is registered before copying, so its file and stream are handled by
            // deleteCreatedFiles even if the copy fails. The stream stays open until then.
            synchronized (tempFiles) {
                tempFiles.add(new TempFileEntry(tempFile, tempFileStream));
            }
            Utils.copy(stream, tempFileStream);
        }
        catch (Exception e) {
            e.printStackTrace();
            // After any failure the store reports itself unavailable, so later snapshots keep
            // their data in memory.
            available = false;
            tempFile = null;
        }

        return tempFile;
    }

    /**
     * Copy the given image file to a given stream
     * 
     * @param tempFile
     *            File of the image
     * @param stream
     *            Stream to copy the image to
     */
    void copyFileTo(File tempFile, OutputStream stream)
        throws IOException
    {
        Utils.copy(new FileInputStream(tempFile), stream);
    }
    
    private static class TempFileEntry
    {
        private File file;
        private FileOutputStream stream;
        
        TempFileEntry(File file, FileOutputStream stream)
        {
            this.file = file;
            this.stream = stream;
        }
        
        /**
         * Hash and equality use only the file; the stream is ignored.
         */
        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((file == null) ? 0 : file.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            TempFileEntry other = (TempFileEntry)obj;
            if (file == null) {
                if (other.file != null) {
                    return false;
                }
            }
            else if (!file.equals(other.file)) {
                return false;
            }
            return true;
        }

        static File getFile(TempFileEntry source) {
            return source.file;
        }
        
        
    }
}
