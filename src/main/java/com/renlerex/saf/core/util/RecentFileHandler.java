package com.renlerex.saf.core.util;

import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

/**
 * Keeps a newest-first list of paths in Preferences under the keys prefix + index, where index 0
 * is the most recent entry.
 */
@ExtensionInterface
public class RecentFileHandler
{
    private final Preferences preferences;
    private final String prefix;
    private final int maxCount;

    boolean allowFolders = false;

    /**
     * The constructor for the file handler.
     *
     * @param preferences Preferences object for saving / loading the recent files
     * @param prefix String prefix for putting the file names in the Preferences object
     * @param numFiles how many files should be kept actively in the list, including old entries
     */
    public RecentFileHandler(Preferences preferences, String prefix, int numFiles)
    {
        this.preferences = preferences;
        this.prefix = prefix;
        maxCount = numFiles;
    }

    /**
     * @return the list of currently added recent files / directories.
     */
    public File[] getRecentFiles()
    {
        List<File> recentFiles = new ArrayList<File>();
        // Reads the keys prefix0 to prefix(maxCount - 1). Missing keys and paths that no longer
        // exist are skipped, so the array can be shorter than maxCount and the array positions
        // need not match the key indices.
        for (int i = 0; i < maxCount; i++) {
            String path = preferences.get(prefix + String.valueOf(i), null);
            if (path != null) {
                File file = new File(path);
                if (file.exists()) {
                    recentFiles.add(file);
                }
            }
        }

        return recentFiles.toArray(new File[recentFiles.size()]);
    }

    /**
     * Adds a new file / directory to the list, and moves it to the top.
     *
     * @param file the new file/directory
     */
    public void addRecentFile(File file)
    {
        // Null is ignored, and directories are only accepted when allowFolders is set. A path that
        // does not exist is not a directory, so it is accepted.
        if (file != null && (allowFolders || !file.isDirectory())) {
            String path = file.getAbsolutePath();
            LinkedList<String> pathList = new LinkedList<String>();
            for (int i = 0; i < maxCount; i++) {
                String text = preferences.get(prefix + String.valueOf(i), null);
                if (text != null) {
                    pathList.addLast(text);
                }
            }

            // remove old instances of the path
            pathList.remove(path);

            // add the path to the beginning
            pathList.addFirst(path);

            // keep at most maxCount entries in the list
            if (pathList.size() > maxCount) {
                // The list read back holds at most maxCount entries, so after adding one at the
                // front at most one entry is over the limit. For example, maxCount 5 with 5 stored
                // paths plus a new one gives 6, and the oldest is dropped.
                pathList.removeLast();
            }

            // save the list
            int i = 0;
            // Rewrites the entries compacted from key index 0, newest first. Entries for paths
            // that no longer exist are kept here, even though getRecentFiles hides them.
            for (String pathItem : pathList) {
                preferences.put(prefix + String.valueOf(i), pathItem);
                i++;
            }
        }
    }

    /**
     * Whether to allow adding folders to the list of recent files, or just files.
     * 
     * @param allow whether to allow adding folders into the recent files list
     */
    public void setAllowFolders(boolean allow)
    {
        allowFolders = allow;
    }

    /**
     * @return whether folders can also be added into the recent files list
     */
    public boolean isAllowFolders()
    {
        return allowFolders;
    }

    /**
     * For returning the folder where the last file was saved /opened.
     *
     * @return the folder (not file) of the most recent file, or null if no files are listed
     */
    public File getLastPath()
    {
        File[] files = getRecentFiles();
        if (files.length > 0) {
            // Parent of the newest existing entry. This is null when that entry has no parent,
            // such as a file system root.
            return files[0].getParentFile();
        }

        return null;
    }
}
