/*
 * Finds the jar files in a lib directory and wraps each in a Library, returning those that yielded
 * at least one constraint. The constructor fixes the directory once: a relative lib folder if it
 * exists, otherwise the first class path directory named lib. loadLibraries lists the jars through
 * listJarFiles and builds a new Library per file on every call, so repeated calls read the jars
 * again.
 */
package com.renlerex.csm.plugins.loadlibplugin.actions;

import com.renlerex.csm.plugins.loadlibplugin.Library;
import com.renlerex.csm.plugins.loadlibplugin.LoadConstraintLibrariesPlugin;
import com.renlerex.sae.redox.SAEClassLoader;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Loads the constraint libraries.
 * Looks for any .jar files from the lib folder.
 */
@ExtensionInterface
public final class LoadLibrariesAction
    extends AbstractPluginAction<LoadConstraintLibrariesPlugin>
{
    private static final long serialVersionUID = 1L;

    /**
     * Relative to the process working directory; if neither it nor a matching class path directory
     * exists, it keeps pointing at a missing folder and no jars are found.
     */
    private File libFolder = new File("lib");

    public LoadLibrariesAction(LoadConstraintLibrariesPlugin plugin)
    {
        super(plugin, null, null, null, 1);
        if (!libFolder.exists()) {
            // Fall back to a class path directory named "lib"
            File[] paths = SAEClassLoader.getInstance().getClassPathDirs();
            if (paths == null) {
                return;
            }
            for (int i = 0; i < paths.length; i++) {
                String name = paths[i].getName();
                // Matching is case-insensitive on the last path element only, and the first match
                // wins.
                if ("lib".equalsIgnoreCase(name)) {
                    libFolder = paths[i];
                    return;
                }
            }
        }
    }

    public void performAction(ActionEvent e)
    {
        // The returned libraries are discarded here.
        loadLibraries();
    }

    public Collection<Library> loadLibraries()
    {
        Vector<File> jarFiles = listJarFiles();
        ArrayList<Library> libraries = new ArrayList<Library>();
        Iterator<File> iter = jarFiles.iterator();
        while (iter.hasNext()) {
            File file = iter.next();
            Library library = null;
            try {
                // If the constructor throws NoClassDefFoundError, that file is skipped and the
                // loop goes on.
                library = new Library(file);
            } catch (NoClassDefFoundError e) {
                e.printStackTrace();
            }
            if ((library != null) && library.isRuleClasses()) {
                libraries.add(library);
            }
        }
        return libraries;
    }

    private Vector<File> listJarFiles()
    {
        JarFileFilter jarFileFilter = new JarFileFilter();
        File[] files = libFolder.listFiles(jarFileFilter);
        Vector<File> jarFiles = new Vector<File>();
        // listFiles returns null when the folder is missing or cannot be read, which yields an
        // empty list.
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                jarFiles.add(files[i]);
            }
        }
        return jarFiles;
    }

    public void refreshEnabledState()
    {
    }

    public void reactToPluginEvent(PluginStateChangedEvent event)
    {
    }

    private static class JarFileFilter
        implements FilenameFilter
    {
        @Override
        public boolean accept(File dir, String name)
        {
            // Case-sensitive, so a name ending in .JAR is not listed.
            return name.endsWith(".jar");
        }
    }
}
