package com.renlerex.sae.util;

import com.renlerex.sae.redox.ExternalFile;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A polling TimerTask. A file is reported once its timestamp has stayed the same for two
 * consecutive runs and it can be opened. The callbacks run on the timer thread, outside the lock.
 */
@ExtensionInterface
public abstract class FileWatcher extends TimerTask {
    private static final Logger logger = LoggerFactory.getLogger(FileWatcher.class);

    /**
     * Also serves as the lock for lastModifiedTimes. Every watched file must have an entry there,
     * or unboxing in run throws NullPointerException.
     */
    private final ArrayList<ExternalFile> watchedFiles = new ArrayList<ExternalFile>();
    private final HashMap<ExternalFile, Long> lastModifiedTimes = new HashMap<ExternalFile, Long>();
    /**
     * Written only from run via queueForUpdate, outside the lock. Entries survive clear and
     * deleteFile.
     */
    private final HashMap<ExternalFile, Long> pendingModifiedTimes = new HashMap<ExternalFile, Long>();

    public void clear() {
        synchronized (watchedFiles) {
            watchedFiles.clear();
            lastModifiedTimes.clear();
        }
    }

    /**
     * Register a file for watching
     *
     * @param file file to watch
     */
    public void addFile(ExternalFile file) {
        // Entries without a File are ignored and never watched.
        if (file.getFile() == null) {
            return;
        }
        synchronized (watchedFiles) {
            watchedFiles.add(file);
            // A file that does not exist yet is recorded with timestamp 0.
            lastModifiedTimes.put(file, file.getFile().exists() ? file.getFile().lastModified() : 0);
        }
    }

    /**
     * Unregister a file from watching
     *
     * @param file file to remove
     * @return true, if the removal succeeded, false if it failed (i.e. file wasn't registered)
     */
    public boolean deleteFile(ExternalFile file) {
        boolean isRemoved;
        synchronized (watchedFiles) {
            lastModifiedTimes.remove(file);
            isRemoved = watchedFiles.remove(file);
        }
        return isRemoved;
    }

    /* Checks the watched files for modifications and deletions. */
    @Override
    public final void run() {
        ArrayList<ExternalFile> modifiedFiles = null;
        ArrayList<ExternalFile> deletedFiles = null;

        synchronized (watchedFiles) {
            if (watchedFiles.isEmpty()) {
                // nothing was registered
            }
            for (ExternalFile file: watchedFiles) {
                // A missing file is reported as deleted and skipped before its timestamp is read,
                // so its last recorded time is kept.
                if (!file.getFile().exists()) {
                    if (deletedFiles == null) {
                        deletedFiles = new ArrayList<ExternalFile>();
                    }
                    deletedFiles.add(file);
                    continue;
                }
                // See if the file was modified during last two check intervals and no more.
                final long currentTimestamp = file.getFile().lastModified();
                long previousTimestamp = lastModifiedTimes.get(file);
                lastModifiedTimes.put(file, currentTimestamp);

                final Long lastPendingTimestamp = pendingModifiedTimes.get(file);
                // True when the file was already queued at this exact timestamp, so it is not
                // reported again until it changes.
                boolean stillPending = lastPendingTimestamp != null &&
                    lastPendingTimestamp == file.getFile().lastModified();

                if (!file.getFile().exists()) {
                    if (deletedFiles == null) {
                        deletedFiles = new ArrayList<ExternalFile>();
                    }
                    deletedFiles.add(file);
                }
                else if ((file.getTimeStamp() != currentTimestamp)
                    && !stillPending) {
                    // A file still changing, or one that cannot be opened, is only logged. For
                    // example, a run that sees 100 after 90 only logs; the next run that sees 100
                    // again queues the file.
                    if (currentTimestamp != previousTimestamp || !isFileReadable(file.getFile())) {
                        logger.info("Detected change in {}.", file.getFile());
                    } else {
                        if (modifiedFiles == null) {
                            modifiedFiles = new ArrayList<ExternalFile>();

                        }
                        logger.debug("Added {} to list of modified files. File size {}", file.getFile(),
                            file.getFile().length());
                        modifiedFiles.add(file);
                    }
                }
            }
        }
        if (modifiedFiles != null && !modifiedFiles.isEmpty()) {
            try {
                // Queued before onChange, so the timestamp is recorded as pending even if onChange
                // throws.
                queueForUpdate(modifiedFiles);
                onChange(modifiedFiles);
            }
            catch (Exception e) {
                // Exceptions are caught here because an exception escaping a TimerTask ends the
                // Timer thread and stops all later checks.
                logger.error("Problem in model update", e);
            }
        }

        if (deletedFiles != null && !deletedFiles.isEmpty()) {
            try {
                filesDeleted(deletedFiles);
            }
            catch (Exception e) {
                logger.error("", e);
            }
        }
    }

    /**
     * Tests whether the file can currently be opened for reading.
     *
     * @param file file to test
     * @return true iff file is readable
     */
    private boolean isFileReadable(File file) {
        try {
            // Opening and closing the stream is the whole test. Any failure to open counts as
            // unreadable.
            FileInputStream inputStream = new FileInputStream(file);
            inputStream.close();
            return true;
        }
        catch (FileNotFoundException e) {
            // nothing to do here
        }
        catch (IOException e) {
            // nothing to do here
        }
        return false;
    }

    /**
     * Set the given list of files pending to be updated.
     *
     * @param modifiedFiles Set of modified files.
     */
    private void queueForUpdate(ArrayList<ExternalFile> modifiedFiles) {
        for (ExternalFile file : modifiedFiles) {
            // Uses the timestamp recorded in run, so a later change is still reported.
            Long seenTimestamp;
            synchronized (watchedFiles) {
                seenTimestamp = lastModifiedTimes.get(file);
            }
            pendingModifiedTimes.put(file, seenTimestamp);
            logger.debug("{} modified {} added to update queue.", file.getFile(),
                formatTimestamp(file.getFile().lastModified()));
        }
    }

    private static String formatTimestamp(Long timestamp) {
        Date date = new Date(timestamp);
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
        return formatter.format(date);
    }

    /**
     * Called on the timer thread with a list made for this run only, never null or empty.
     */
    protected abstract void onChange(ArrayList<ExternalFile> modifiedFiles);

    /**
     * Called on the timer thread with a list made for this run only, never null or empty.
     */
    protected abstract void filesDeleted(ArrayList<ExternalFile> deletedFiles);
}
