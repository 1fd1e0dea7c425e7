package com.renlerex.saf.core;

import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class loader of SMC and Viewer Pro sessions. It loads the application's classes through its
 * parent, and the extensions' jars that {@link ExtensionHandler} adds to it, together with the jars
 * in the "ext" folder of the installation.
 */
@ExtensionInterface
public class ApplicationClassLoader
    extends URLClassLoader
{
    static
    {
        registerAsParallelCapable();
    }

    public ApplicationClassLoader() throws MalformedURLException
    {
        super(new URL[0], Application.class.getClassLoader());
        File extDir = new File(Application.getInstallationFolder(), "ext");
        File[] jars = extDir.listFiles(new FileFilter()
        {
            @Override
            public boolean accept(File f)
            {
                return f.isFile() && f.getName().toLowerCase().endsWith(".jar");
            }
        });
        if (jars != null)
        {
            for (File jar : jars)
            {
                addURL(jar.toURI().toURL());
            }
        }
    }

    /**
     * Adds a jar or folder to the ones that classes and resources are loaded from.
     */
    @Override
    public void addURL(URL url)
    {
        for (URL u : getURLs())
        {
            if (u.equals(url))
            {
                return;
            }
        }
        super.addURL(url);
    }
}
