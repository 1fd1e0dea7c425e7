/*
 * Base Runnable type for autorun tasks, with a shared output-folder helper.
 */
package com.renlerex.saf.plugins.batchplugin.tasks;

import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;

@ExtensionInterface
public abstract class BatchTask implements Runnable {

    /**
     * Does nothing for a bare file name without a parent, or when the folder already exists.
     */
    protected static void createFoldersFor(String filePath) {
        File reportFile = new File(filePath);
        File parent = reportFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }
}
