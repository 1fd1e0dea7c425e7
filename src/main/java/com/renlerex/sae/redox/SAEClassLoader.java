/*
 * Single class loader that extends its class path with every .jar file found directly inside the
 * directories on the context class loader's class path. The constructor records itself as the only
 * instance, which makes a second construction throw. It gathers class path URLs either from a
 * URLClassLoader parent or from java.class.path when the parent is the system loader, and passes
 * each existing directory to addJarsFrom. getInstance creates the instance on first use.
 */
package com.renlerex.sae.redox;

import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.io.FilenameFilter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;


/**
 * SAEClassLoader adds the jar files found in the class path directories of the context class loader to its class path.
 */
@ExtensionInterface
public class SAEClassLoader extends URLClassLoader {
    private static final Logger logger = LoggerFactory.getLogger(SAEClassLoader.class);

	private static SAEClassLoader instance = null;
	private File[] classPathDirs;
	
	static {
		// Parallel-capable registration lets class loading lock per class name; if it fails, only
		// a warning is logged.
		if (!ClassLoader.registerAsParallelCapable()) {
			logger.warn("Could not register as parallel capable");
		}
	}

	public SAEClassLoader() {
		super(new URL[0]);
		if (instance != null) {
			throw new IllegalStateException("SAEClassLoader is singleton.");
		}
		instance = this;
		System.out.println("Working dir = "
				+ new File(System.getProperty("user.dir")).toString());

        ClassLoader parent = Thread.currentThread().getContextClassLoader();

        URL[] urls = null;
        if (parent instanceof URLClassLoader) {
            urls = ((URLClassLoader) parent).getURLs();
        } else if (parent == ClassLoader.getSystemClassLoader()) {
            // The system class loader is no URLClassLoader since Java 9: its class path is
            // java.class.path.
            ArrayList<URL> entries = new ArrayList<URL>();
            // Each entry becomes a file URL; entries that are jar files are skipped later because
            // they are not directories.
            for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
                try {
                    entries.add(new File(entry).toURI().toURL());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
            urls = entries.toArray(new URL[entries.size()]);
        }

        if (urls != null) {
            ArrayList<File> result = new ArrayList<File>();

            for (int i = 0; i < urls.length; i++) {
                try {
                    String encoding = System.getProperty("file.encoding");
                    // Plus signs are escaped first so that URLDecoder keeps them literal instead
                    // of turning them into spaces, e.g. lib+x stays lib+x; decoding uses the
                    // file.encoding system property.
                    String path = URLDecoder.decode(urls[i].getFile().replace("+", "%2B"),
                            encoding);
                    if (path.length() > 0) {
						File dir = new File(path);
						if (dir.exists() && dir.isDirectory()) {
							result.add(dir);
							System.out.println("Adding jars from "
									+ dir.getAbsolutePath() + " to classpath");
							addJarsFrom(dir);
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			// Stays null when the context loader is neither a URLClassLoader nor the system one.
			classPathDirs = result.toArray(new File[result.size()]);
		}
	}

	/**
	 * Directories found during construction, in class path order.
	 */
	public File[] getClassPathDirs() {
		return classPathDirs;
	}

	private void addJarsFrom(File dirWithJars) {
		// Only direct children whose names end in .jar are added, so subdirectories are not
		// searched; listFiles returns null on an I/O error, which adds nothing.
		File[] files = dirWithJars.listFiles(new FilenameFilter() {

			public boolean accept(File file, String name) {
				return name.endsWith(".jar");
			}

		});

		if (files != null) {
			for (int i = 0; i < files.length; i++) {

				try {

					URL u = files[i].toURI().toURL();

					this.addURL(u);
					System.out.println(u.toString());
                } catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
		}

	}

	public static SAEClassLoader getInstance() {
		if (instance == null) {
			new SAEClassLoader();
        }
        return instance;
    }

}
