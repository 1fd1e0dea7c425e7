/*
 * Installs, tracks and loads extension packages, each kept as a folder under an install directory
 * and recorded in an encrypted store file there. installExtension extracts a product zip either
 * into a folder named by the product id, which it loads at once, or into an "<id>-update" folder
 * when an older copy is present. loadAllExtensions runs at load time: it promotes update folders,
 * deletes folders the store no longer lists, and loads the rest. Loading a folder checks jar
 * signatures, finds a ResourceProvider, checks the license, puts the library jars on the
 * application class loader, then reads Plugins/plugin.xml to load native libraries and plugin
 * classes with their layouts and document links. Every constructor registers itself as the shared
 * instance.
 */
package com.renlerex.saf.core;

import com.renlerex.resource.ResourceProvider;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.util.FileTypeFilter;
import com.renlerex.sae.util.Utils;
import com.renlerex.sae.util.ZipUtils;
import com.renlerex.saf.core.ui.PerspectivePanel;
import com.renlerex.saf.core.ui.ViewLayout;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.smp.data.dataobject.product.SMPProduct;
import com.renlerex.smp.data.dataobject.product.SMPVersion;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.Icon;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class loading and holding all plugins
 *
 */
@ExtensionInterface
public final class ExtensionHandler {
    private static final Logger LOG = LoggerFactory.getLogger(ExtensionHandler.class);
    /**
     * Overwritten by every constructor call, so getInstance returns the most recently constructed
     * handler; the default one is built only when none exists yet.
     */
    private static ExtensionHandler instance;
    /**
     * Cache for defaultProductsDir, computed at most once per JVM and shared by all instances.
     */
    private static File productsFolder = null;
    /**
     * Root folder that holds one subfolder per product, any pending "-update" folders and the
     * ".products" store file.
     */
    private final File installDir;

    /**
     * Computed by getExtensionStatus from the folders on disk and the store: for example, an
     * existing "<id>-update" folder gives InstallPending until loadAllExtensions promotes it.
     */
    public enum Status {
        UpToDate,
        UpdatesAvailable,
        NotInstalled,
        UninstallPending,
        InstallPending
    };

    /**
     * Providers of loaded extensions, appended in load order only after the combined signature
     * check passes; callers get a read-only view.
     */
    private final ArrayList<ResourceProvider> resourceProviders = new ArrayList<ResourceProvider>();
    private final Application application;
    /**
     * Persisted records of installed products; membership decides which folders survive
     * loadAllExtensions, and a record is changed by removing it and adding the new one.
     */
    private final EncryptedPersistedCollection<SMPProductInfo> productStore;
    /**
     * Filter used for every jar listing in this class, so only files of type "jar" are checked,
     * loaded or searched for providers.
     */
    private FileFilter jarFileFilter = new FileTypeFilter("jar");

    /**
     * Deprecated bcf bugfix.  Saves whether plugin was deprecated
     */
    private boolean pluginDeprecated = false;

    private ExtensionHandler() {
        this(defaultProductsDir(), Application.getApplication());
    }

    public ExtensionHandler(File installDir, Application app) {
        this.installDir = installDir;
        application = app;
        // The store file lives inside installDir, so each install directory keeps its own product
        // records.
        productStore = new EncryptedPersistedCollection<SMPProductInfo>(new File(installDir, ".products"));
        // Registering here makes a handler built with a custom folder and application the one
        // getInstance returns.
        setInstance(this);
    }

    public static ExtensionHandler getInstance() {
        if (instance == null) {
            instance = new ExtensionHandler();
        }
        return instance;
    }

    private static void setInstance(ExtensionHandler instance) {
        ExtensionHandler.instance = instance;
    }

    public Collection<SMPProductInfo> getProducts() {
        // Copies before sorting so the store's own collection is not reordered; the order comes
        // from SMPProductInfo's natural ordering.
        ArrayList<SMPProductInfo> list = new ArrayList<SMPProductInfo>(productStore.getItems());
        Collections.sort(list);
        return list;
    }

    /**
     * Returns the loaded plugins only for a fresh install; a staged update, an up-to-date or
     * pending product, or any failure gives null.
     */
    public PlugInInterface[] installExtension(SMPProduct smpProduct, File zipFile) {
        Status status = getExtensionStatus(smpProduct);
        if (status == Status.UpToDate || status == Status.InstallPending) {
            // nothing to do
        } else if (status == Status.UpdatesAvailable || status == Status.UninstallPending) {
            // extract
            SMPProductInfo productInfo = new SMPProductInfo(smpProduct);
            // The live folder is left untouched; the staged copy in "<id>-update" replaces it the
            // next time loadAllExtensions runs.
            String name = smpProduct.getProductId() + "-update";
            File dir = new File(installDir, name);
            try {
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                ZipUtils.extract(zipFile, dir);
                // Removing before adding lets the new record replace one that compares equal, so
                // the store holds the newer product info.
                productStore.remove(productInfo);
                productStore.add(productInfo);
            } catch (Exception e) {
                LOG.error("", e);
                try {
                    // Deleting the partial folder keeps getExtensionStatus from reporting
                    // InstallPending for an extraction that failed.
                    Utils.deleteRecursive(dir);
                } catch (Exception ex) {
                    LOG.error("Error removing incomplete update {}", name, ex);
                }
            }

        } else if (status == Status.NotInstalled) {
            // extract and load
            SMPProductInfo productInfo = new SMPProductInfo(smpProduct);
            try {
                String name = smpProduct.getProductId().toString();
                File dir = new File(installDir, name);
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                ZipUtils.extract(zipFile, dir);
                productStore.add(productInfo);

                // A new product has no older classes loaded, so its plugins are loaded and
                // registered with the application at once.
                return loadFromFolder(dir);
            } catch (Exception e) {
                LOG.error("", e);
            }
        }
        return null;
    }

    private PlugInInterface[] loadFromFolder(File folder) {
        // Plugins are handed to the application only when at least one was loaded; an empty result
        // leaves the application unchanged.
        PlugInInterface[] plugins = loadExtension(folder);
        if (plugins.length > 0) {
            application.addPlugins(plugins);
            application.addViewsFromPlugIns(plugins, true);
        }
        return plugins;
    }

    public void removeExtension(SMPProduct product) {
        // The record is read before it is removed so its stored layout names are still available
        // for cleanup.
        SMPProductInfo productInfo = findProductInfo(product.getProductId());
        String[] layoutNames = productInfo != null ? productInfo.getLayoutNames() : null;
        // Only the record is removed; the folder stays until loadAllExtensions deletes folders the
        // store does not list, so until then getExtensionStatus reports UninstallPending.
        productStore.remove(new SMPProductInfo(product));
        if (layoutNames != null) {
            // Each stored layout name is removed from every perspective panel that has a layout by
            // that name.
            for (String layoutName : layoutNames) {
                Perspective[] perspectives = application.getPerspectives();
                for (Perspective perspective : perspectives) {
                    PerspectivePanel panel = perspective.getPerspectivePanel();
                    ViewLayout layout = panel.getLayout(layoutName);
                    if (layout != null) {
                        panel.removeLayout(layout);
                    }
                }
            }
        }
    }

    public Status getExtensionStatus(SMPProduct product) {
        // A product with no versions is compared against "0.0.0"; otherwise the first entry of its
        // version list is the offered version.
        Status status = Status.NotInstalled;
        String version = "0.0.0";
        List<SMPVersion> list = product.getVersionList();
        if (list != null && !list.isEmpty()) {
            version = list.get(0).getNumber();
        }
        // check installed version
        if (hasFolderWithSuffix(product, "-update")) {
            status = Status.InstallPending;
        } else if (hasFolderWithSuffix(product, "")) {
            // Folder present but no record, as after removeExtension, stays UninstallPending; with
            // a record, the record's own isUpToDate check against the offered version picks
            // UpToDate or UpdatesAvailable.
            status = Status.UninstallPending;
            SMPProductInfo productInfo = findProductInfo(product.getProductId());
            if (productInfo != null) {
                if (productInfo.isUpToDate(version)) {
                    status = Status.UpToDate;
                } else {
                    status = Status.UpdatesAvailable;
                }
            }
        }
        return status;
    }

    /**
     * Linear search over the store; returns the first record whose id equals the given id, or
     * null.
     */
    private SMPProductInfo findProductInfo(String id) {
        Collection<SMPProductInfo> products = productStore.getItems();
        for (SMPProductInfo info : products) {
            if (info.getId().equals(id)) {
                return info;
            }
        }
        return null;
    }


    /**
     * With an empty suffix this tests the live folder "<id>"; with "-update" it tests the staged
     * one.
     */
    private boolean hasFolderWithSuffix(SMPProduct product, String suffix) {
        File dir = new File(installDir, product.getProductId() + suffix);
        return (dir.exists() && dir.isDirectory());
    }

    PlugInInterface[] loadAllExtensions() {
        ArrayList<PlugInInterface> plugins = new ArrayList<PlugInInterface>();
        // Plugins named by the saf.plugins property come first in the result, before any installed
        // product.
        loadPluginsFromProperty(plugins);
        if (installDir != null && installDir.exists() && installDir.isDirectory()) {

            File[] listFiles = installDir.listFiles();
            if (listFiles != null) {

                // move all update folders to their respective location
                for (File dir : listFiles) {
                    String name = dir.getName();
                    if (dir.isDirectory() && name.endsWith("-update")) {
                        // Strips the suffix to find the live folder, for example "abc-update"
                        // gives "abc", which is deleted and replaced by the rename.
                        String packName = name.substring(0, name.length() - "-update".length());
                        final File source = new File(installDir, packName);

                        try {
                            Utils.deleteRecursive(source);
                            dir.renameTo(source);
                        } catch (Exception exception) {
                            LOG.error("Error processing update", exception);
                        }
                    }
                }

                // load all remaining folders
                for (File dir : listFiles) {
                    if (dir.isDirectory()) {
                        try {
                            String name = dir.getName();
                            // A record built from the folder name alone is used for the membership
                            // test; folders not in the store and not pending updates are deleted,
                            // which completes a removeExtension.
                            if (productStore.contains(new SMPProductInfo(name, "", ""))) {
                                plugins.addAll(Arrays.asList(loadExtension(dir)));
                            } else if (!name.endsWith("-update")) {
                                try {
                                    Utils.deleteRecursive(dir);
                                } catch (Exception e) {
                                    LOG.error("Error in removing produt {}", name, e);
                                }
                            }
                        } catch (NumberFormatException e) {
                            // ignore
                        }
                    }
                }
            }
        }
        return plugins.toArray(new PlugInInterface[plugins.size()]);
    }

    /**
     * Flattens the layout names of all given plugins, in plugin order, into one array.
     */
    private String[] collectLayoutNames(ArrayList<PlugInInterface> plugins) {
        ArrayList<String> result = new ArrayList<String>();
        for (PlugInInterface plugin : plugins) {
            ViewLayout[] layouts = plugin.getLayouts();
            for (ViewLayout viewLayout : layouts) {
                result.add(viewLayout.getName());
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Never throws: any Throwable is logged and gives an empty array. After loading, the layout
     * names are saved on the product record so removeExtension can later remove them.
     */
    PlugInInterface[] loadExtension(File dir) {
        ArrayList<PlugInInterface> plugins = new ArrayList<PlugInInterface>();
        try {
            String productId = loadExtensionContent(dir, plugins);
            if (productId != null) {
                String[] layoutNames = collectLayoutNames(plugins);
                applyLayoutNames(productId, layoutNames);
            }

            return plugins.toArray(new PlugInInterface[plugins.size()]);
        } catch (Throwable t) {
            LOG.error("Error loading extension from {}", dir.getAbsolutePath(), t);
        }
        return new PlugInInterface[0];
    }

    /**
     * The record is removed and re-added so the changed layout names are written back to the
     * persisted store.
     */
    private void applyLayoutNames(String productId, String[] layoutNames) {
        SMPProductInfo productInfo = findProductInfo(productId);
        if (productInfo != null) {
            productInfo.setLayoutNames(layoutNames);
            productStore.remove(productInfo);
            productStore.add(productInfo);
        }
    }

    /**
     * The property holds whitespace-separated URLs, each opened and parsed as a plugin.xml
     * document; with no folder, native entries are skipped because loadNativeLibraries needs a
     * non-null folder.
     */
    private void loadPluginsFromProperty(ArrayList<PlugInInterface> plugins) {
        String property = System.getProperty("saf.plugins");
        if (property != null) {
            // Default delimiters are space, tab, newline, carriage return and form feed, so "a.xml
            // b.xml" gives two tokens.
            StringTokenizer tokenizer = new StringTokenizer(property);
            while (tokenizer.hasMoreElements()) {
                String token = tokenizer.nextToken();
                try {
                    InputStream stream = new URL(token).openStream();
                    try {
                        getPlugins(null, stream, plugins);
                    } finally {
                        // Closing in finally releases the connection even when parsing throws; the
                        // error is then logged and the next token is still processed.
                        stream.close();
                    }
                } catch (JDOMException e) {
                    LOG.error("", e);
                } catch (IOException e) {
                    LOG.error("", e);
                } catch (Exception e) {
                    LOG.error("", e);
                }
            }
        }
    }

    /**
     * Loads an extension 
     * 
     * @param dir the extension folder
     * @param plugins receives the loaded plugins
     * @return productId, or null if no resource provider is found, the product is not licensed
     *         or the libraries or resources could not be verified
     */
    private String loadExtensionContent(File dir, ArrayList<PlugInInterface> plugins) {
        try {
            File resDir = new File(dir, "Resources");
            // Resource jars are verified before any class is loaded from them to find the
            // provider.
            if (!verifySignatures(resDir)) {
                return null;
            }

            ResourceProvider resourceProvider = findResourceProvider(dir);

            if (resourceProvider == null) {
                return null;
            }

            String id = resourceProvider.getProductId();
            // An unlicensed product yields null, so loadExtension records no layout names for it
            // and loads no plugins.
            if (!Application.getApplication().isLicensedId(id)) {
                LOG.warn("{} is not licensed to the user", resourceProvider.getName());
                return null;
            }

            File libsDir = new File(dir, "Libraries");
            // A missing folder counts as verified, because verifySignatures skips folders it
            // cannot list.
            if (!verifySignatures(libsDir)) {
                return null;
            }

            // Check signatures for both libraries and resources at the same time.
            // Resources are verified before the resource provider is loaded, and plugins are
            // loaded only if this returns true.
            boolean verified = verifySignatures(libsDir, resDir);
            if (verified) {

                // WARNING: resourceProviders are added only if the signatures are verified!
                resourceProviders.add(resourceProvider);

                // load dependencies
                if (libsDir.exists()) {
                    // Library jars must be on the class path before plugin.xml is read, because
                    // plugin classes are then loaded by name through the same class loader.
                    loadLibrariesFrom(libsDir, plugins);
                }

                File pluginsDir = new File(dir, "Plugins");
                if (pluginsDir.exists()) {
                    File pluginsFile = new File(pluginsDir, "plugin.xml");
                    if (pluginsFile.exists()) {
                        loadPluginXml(pluginsDir, pluginsFile, plugins);
                    }
                }
            }
            return id;
        } catch (IOException e) {
            LOG.error("", e);
        } catch (ClassNotFoundException e) {
            LOG.error("", e);
        }
        return null;
    }

    /**
     * Verifies all jars in a given directory. Returns true if all jars are verified, or false if any of them fail. 
     */
    private boolean verifySignatures(File... directories) {
        // Returns false at the first jar whose URL fails CertificateLoader.verifyUrl; folders that
        // cannot be listed are skipped.
        for (File folder : directories) {
            File[] jars = folder.listFiles(jarFileFilter);
            if (jars == null) {
                continue;
            }
            for (File jar : jars) {
                URL jarUrl = null;
                try {
                    jarUrl = jar.toURI().toURL();
                } catch (MalformedURLException e) {
                    LOG.error("", e);
                }
                // Timing is measured per jar only for the debug messages below.
                long startTime = System.currentTimeMillis();

                if (jarUrl != null && !CertificateLoader.verifyUrl(jarUrl)) {
                    LOG.debug("Wrong signature in {} signature. Time = {} ms", jar,
                              System.currentTimeMillis() - startTime);
                    return false;
                }

                LOG.debug("Verifying jar {} signature. Time = {} ms", jar, System.currentTimeMillis() - startTime);
            }
        }
        return true;
    }

    private void loadLibrariesFrom(File libsDir, ArrayList<PlugInInterface> plugins) {
        // Missing or unreadable folders give a null listing, which is logged instead of loading
        // anything.
        File[] listFiles = libsDir.listFiles(jarFileFilter);
        if (listFiles != null) {
            try {
                loadJars(listFiles);
            } catch (MalformedURLException e) {
                LOG.error("", e);
            }
        } else {
            LOG.error("Could not list files: {}", jarFileFilter.toString());
        }
    }

    /**
     * Prefers a jar whose name ends with the default language code plus ".jar", for example
     * "texts_de.jar" under a German locale; otherwise the first listed jar is used.
     */
    private ResourceProvider findResourceProvider(File dir) throws IOException, ClassNotFoundException {
        File file = new File(dir, "Resources");
        String languageCode = Locale.getDefault().getLanguage();
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles(jarFileFilter);
            if (files != null && files.length > 0) {
                for (File jarFile : files) {
                    if (jarFile.getName().endsWith(languageCode + ".jar")) {
                        return loadProviderFromJar(jarFile);
                    }
                }
                return loadProviderFromJar(files[0]);
            }
        }
        return null;
    }

    /**
     * Scans entries in jar order and returns the first class that yields a provider; the jar is
     * added to the application class loader before each class is tried, and stays there even if no
     * provider is found.
     */
    private ResourceProvider loadProviderFromJar(File jarFile) throws IOException, ClassNotFoundException {
        JarFile jar = new JarFile(jarFile);
        try {
            Enumeration<JarEntry> jarEntries = jar.entries();
            while (jarEntries.hasMoreElements()) {
                JarEntry entry = jarEntries.nextElement();
                if (entry.getName().endsWith(".class")) {
                    ClassLoader classLoader = addToClassPath(jarFile);
                    String name = entry.getName();
                    // Entry paths become class names with the suffix kept, for example
                    // "com/x/P.class" gives "com.x.P.class".
                    name = name.replace('/', '.');
                    try {
                        ResourceProvider provider = instantiateProvider(classLoader, name);
                        if (provider != null) {
                            return provider;
                        }
                    } catch (ClassNotFoundException e) {
                        LOG.error("", e);
                    } catch (InstantiationException e) {
                        LOG.error("", e);
                    } catch (IllegalAccessException e) {
                        LOG.error("", e);
                    }
                }
            }
        } finally {
            jar.close();
        }
        return null;
    }

    private ResourceProvider instantiateProvider(ClassLoader loader, String name)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        // Names containing '$' (inner and anonymous classes) are skipped; the 6 characters cut off
        // are ".class", so "com.x.P.class" loads "com.x.P".
        if (name.endsWith(".class") && !name.contains("$")) {
            Class<?> clazz = loader.loadClass(name.substring(0, name.length() - 6));
            if (ResourceProvider.class.isAssignableFrom(clazz)) {
                int modifiers = clazz.getModifiers();
                // Only public, non-abstract ResourceProvider types are created, through their
                // no-argument constructor.
                if (!Modifier.isAbstract(modifiers) && Modifier.isPublic(modifiers)) {
                    return (ResourceProvider) clazz.newInstance();
                }
            }
        }
        return null;
    }

    /**
     * Every exception is logged, so a broken plugin.xml loses the plugins of this folder without
     * stopping other folders from loading.
     */
    void loadPluginXml(File dir, File file, ArrayList<PlugInInterface> plugins) {
        try {
            InputStream stream = new FileInputStream(file);
            try {
                getPlugins(dir, stream, plugins);
            } finally {
                stream.close();
            }
        } catch (FileNotFoundException e) {
            LOG.error("", e);
        } catch (JDOMException e) {
            LOG.error("", e);
        } catch (IOException e) {
            LOG.error("", e);
        } catch (Exception e) {
            LOG.error("", e);
        }
    }

    protected void getPlugins(File libDir, InputStream stream, ArrayList<PlugInInterface> plugins)
            throws JDOMException, IOException {

        SAXBuilder builder = new SAXBuilder();
        Document doc = builder.build(stream);
        // Expects a root element with a "runtime" child holding "library" elements; without
        // "runtime" the call below throws, which callers catch and log.
        Element runtime = doc.getRootElement().getChild("runtime");
        List libraries = runtime.getChildren("library");
        loadLibraries(libDir, plugins, libraries);
    }

    private void loadLibraries(File libDir, ArrayList<PlugInInterface> plugins, List libraries) {
        LOG.debug("Instantiating plugins from: {}", libDir);
        // For each library, its native libraries are handled before its plugin classes are
        // created.
        for (Object object : libraries) {
            Element library = (Element) object;
            loadNativeLibraries(libDir, library);
            loadPluginClasses(libDir, plugins, library);
        }
    }

    private void loadNativeLibraries(File libDir, Element library) {
        List natives = library.getChildren("native");
        String key = platformKey();
        for (Object object : natives) {
            Element element = (Element) object;
            String os = element.getAttributeValue("os");
            // Only entries whose os attribute equals platformKey, such as "win64", and only when a
            // plugin folder is known.
            if (key.equals(os) && libDir != null) {
                // Native files are looked up in the "Libraries" folder beside the plugin folder,
                // that is, the extension's own library folder.
                String libraryPath = new File(libDir.getParentFile(), "Libraries").getAbsolutePath();
                String name = element.getAttributeValue("name");
                // The load attribute defaults to "true"; with "false" the file is not loaded but
                // its folder is still added to the library path below.
                if ("true".equals(element.getAttributeValue("load", "true"))) {
                    String fullLibraryPath = libraryPath + File.separatorChar + name;
                    try {
                        System.load(fullLibraryPath);
                        LOG.info("Successfully loaded native library: {}", fullLibraryPath);
                    } catch (Error e) {
                        LOG.error("Failed to load native library: {}", fullLibraryPath);
                    }
                }

                try {
                    addLibraryPath(libraryPath);
                } catch (IllegalArgumentException e) {
                    LOG.error("", e);
                } catch (IllegalAccessException e) {
                    LOG.error("", e);
                } catch (NoSuchFieldException e) {
                    LOG.error("", e);
                } catch (SecurityException e) {
                    LOG.error("", e);
                }

            }
        }
    }

    /**
     * Appends the folder to java.library.path, for example "/a" plus ":/b" on Unix, then clears
     * ClassLoader's cached sys_paths field so the next native lookup reads the property again.
     * Repeated calls append the same folder again.
     */
    private void addLibraryPath(String pathToAdd) throws IllegalAccessException, NoSuchFieldException {
        String path = System.getProperty("java.library.path");
        if (path == null) {
            path = pathToAdd;
        } else {
            path += File.pathSeparator + pathToAdd;
        }
        System.setProperty("java.library.path", path);
        Field field = ClassLoader.class.getDeclaredField("sys_paths");
        field.setAccessible(true);
        field.set(null, null);
    }

    private String platformKey() {
        // Any non-Windows system gets the "mac" prefix, so a 64-bit VM gives "win64" or "mac64".
        String os = Utils.isWindows ? "win" : "mac";
        String arch = Utils.is64BitVM ? "64" : "32";
        return os + arch;
    }

    /**
     * Each plugin element's name attribute names a class loaded through the application class
     * loader; abstract classes are skipped, and a failure is logged so the remaining plugins still
     * load.
     */
    private void loadPluginClasses(File libDir, ArrayList<PlugInInterface> plugins, Element library) {
        List classes = library.getChildren("plugin");

        for (Object plugin : classes) {
            Element element = (Element) plugin;
            String name = element.getAttribute("name").getValue();
            try {
                LOG.debug("Loading plugin class: {}", name);
                Class c = Application.getClassLoader().loadClass(name);
                if (!Modifier.isAbstract(c.getModifiers())) {
                    LOG.debug("Instantiating plugin: {}", name);
                    DefaultPlugIn plug = instantiatePlugin(c);
                    // The check runs before the plugin is added, so an incompatible plugin never
                    // reaches the result list.
                    checkCompatibility(name, plug);
                    plugins.add(plug);
                    addLayouts(plug, element);
                    addDocumentLinks(plug, libDir, element);
                }
            } catch (Throwable t) {
                LOG.error("", t);
                int idx = name.lastIndexOf('.');
                // Logs the simple class name, for example "a.b.MyPlugin" gives "MyPlugin"; with no
                // dot, lastIndexOf is -1 and the whole name is kept.
                String ejectedClassName = name.substring(idx + 1);
                LOG.error("Loading of {} failed: {}", ejectedClassName, t.toString());
            }
        }
    }

    /**
     * Tries a static public getInstance first so singleton plugins hand back their shared
     * instance; a missing method, an exception or a null result falls back to the no-argument
     * constructor.
     */
    private DefaultPlugIn instantiatePlugin(Class<? extends DefaultPlugIn> clazz)
            throws InstantiationException, IllegalAccessException {
        DefaultPlugIn plug = null;
        try {
            Method method;
            method = clazz.getMethod("getInstance");
            // A null target is used because getInstance is called as a static method.
            plug = (DefaultPlugIn) method.invoke(null, null);
            if (plug == null) {
                plug = clazz.newInstance();
            }
        } catch (Throwable t) {
            LOG.debug("Instantiating of {} didn't work with getInstance. Using constructor", clazz.getName());
            plug = clazz.newInstance();
        }
        return plug;
    }

    private void checkCompatibility(String name, DefaultPlugIn plug) throws IncompatibleExtensionVersionException {
        // Only this one plugin class is version-checked, with a minimum of "1.1.2".
        if ("com.renlerex.saf.plugins.bcfconnectorplugin.BCFConnectorPlugin".equals(name)) {
            try {
                checkVersion(plug, "1.1.2", "Outdated BCF Version.");
            } catch (IncompatibleExtensionVersionException e) {
                // On failure the related accessor is removed and the deprecated flag set before
                // rethrowing, so loadPluginClasses logs and skips the plugin.
                PresentationPlugin.getInstance().removeBCFAccessor();
                setPluginDeprecated(true);
                throw e;
            }
        }
    }

    private void checkVersion(DefaultPlugIn plug, String requiredVersion, String prefix)
            throws IncompatibleExtensionVersionException {
        String version = pluginVersion(plug);
        // A "DEBUG" version, given when the package has no specification version, skips the check.
        if (!"DEBUG".equals(version)) {
            if (!Utils.isVersionNumberGreaterThanOrEqual(version, requiredVersion)) {
                // The prefix is joined without a space, for example "Outdated BCF Version.Current
                // version is: 1.0.0. Version needed 1.1.2 or higher".
                throw new IncompatibleExtensionVersionException(prefix + "Current version is: " + version
                        + ". Version needed " + requiredVersion + " or higher");
            }
        }
    }

    /**
     * Reads the package specification version of the plugin class and keeps the part before the
     * first '-', so "1.2.0-SNAPSHOT" gives "1.2.0"; no package or no version gives "DEBUG".
     */
    private String pluginVersion(DefaultPlugIn plug) {
        String version = null;

        @SuppressWarnings("rawtypes")
        Class c = plug.getClass();
        Package p = c.getPackage();
        if (p != null) {
            version = p.getSpecificationVersion();
        }
        if (version == null) {
            return "DEBUG";
        } else {
            return version.split("-")[0];
        }
    }

    /**
     * checkCompatibility sets this to true; nothing in this class sets it back to false.
     */
    public boolean isPluginDeprecated() {
        return this.pluginDeprecated;
    }

    public void setPluginDeprecated(boolean value) {
        this.pluginDeprecated = value;
    }

    private void loadJars(File[] jars) throws MalformedURLException {

        // Jars that no longer exist are reported on standard error and skipped; the others are
        // added in listing order.
        for (File jar : jars) {
            if (jar.exists()) {
                addToClassPath(jar);
            } else {
                System.err.println("library " + jar.getAbsolutePath() + " doesn't exist");
            }
        }
    }

    /**
     * The jar is added only when the application loader is an ApplicationClassLoader; any other
     * loader is returned unchanged.
     */
    private ClassLoader addToClassPath(File jarFile) throws MalformedURLException {
        ClassLoader classLoader = Application.getClassLoader();
        if (classLoader instanceof ApplicationClassLoader) {
            ((ApplicationClassLoader) classLoader).addURL(jarFile.toURI().toURL());
        }
        return classLoader;
    }

    /**
     * Builds the products folder below the user home directory, with an edition name chosen by
     * Session.isViewer plus the preference version. A failed mkdirs is only reported, and the path
     * is still cached and returned.
     */
    private static final File defaultProductsDir() {
        if (productsFolder == null) {
            String edition = Session.isViewer() ? "SMV" : "SMC";
            String docDir = Application.getUserHomeDirectory();
            File folder =
                new File(docDir + File.separator + "Renlerex" + File.separator + edition
                        + Application.PREFERENCE_VERSION + File.separator + "Products");
            if (!folder.exists()) {
                if (!folder.mkdirs()) {
                    System.err.println("Cannot create folder: " + folder.getAbsolutePath());
                }
            }
            productsFolder = folder.getAbsoluteFile();
        }

        return productsFolder;
    }

    /**
     * Picks one document per plugin: the first doc element, replaced by the first one whose lang
     * equals the default language. With docs "en" then "de", a German locale picks "de" and a
     * French locale keeps "en".
     */
    private static void addDocumentLinks(DefaultPlugIn plug, File libDir, Element element)
            throws MalformedURLException {
        List docs = element.getChildren("doc");

        // The plugin folder is passed in here, so relative document paths resolve under its
        // "Documents" subfolder.
        File docDir = new File(libDir, "Documents");
        String likeLanguage = Locale.getDefault().getLanguage();
        String localized = null;
        String name = null;

        for (Object object : docs) {
            Element e = (Element) object;
            String url = e.getAttributeValue("url");
            String title = e.getAttributeValue("name");
            boolean exactMatch = likeLanguage.equals(e.getAttributeValue("lang"));

            if (localized == null || exactMatch) {
                localized = url;
                name = title;
                if (exactMatch) {
                    break;
                }
            }
        }
        addDocumentLink(plug, docDir, localized, name);
    }

    private static void addDocumentLink(DefaultPlugIn plug, File docDir, String localized, String name)
            throws MalformedURLException {
        if (localized != null && localized.length() > 0) {
            // URLs not starting with "http" are treated as file paths under the documents folder
            // and turned into file URLs.
            if (!localized.startsWith("http")) {
                localized = new File(docDir, localized).toURI().toURL().toString();
            }
            // Without a title, the resolved URL is used as the link name.
            if (name == null) {
                name = localized;
            }
            Icon ico = null;
            // A missing icon only logs a warning; the link is still added with a null icon.
            try {
                ico = plug.getIcon();
            } catch (Exception e) {
                LOG.warn("Plugin {} icon not found.", name);
            }
            plug.addLink(new Link(name, localized, ico));
        }
    }

    /**
     * Each layout element becomes a ViewLayout on the plugin; their names are later collected by
     * collectLayoutNames and stored for removal.
     */
    private static void addLayouts(DefaultPlugIn plug, Element element) {
        List layouts = element.getChildren("layout");
        for (Object object : layouts) {
            Element layout = (Element) object;
            plug.addLayout(new ViewLayout(layout));
        }
    }

    public List<ResourceProvider> getResourceProviders() {
        // Read-only view backed by the live list, so providers added later show up in it.
        return Collections.unmodifiableList(resourceProviders);
    }
}
