/*
 * Reads a jar file's manifest and, when its main attributes contain an SMC-Rule entry, records the
 * specification title, version and vendor and turns the listed public, concrete classes that are
 * Constraint, RuleLogic or RuleInterface types into Constraint objects. The constructor does all
 * the work in one pass: open the jar, check the attribute, parse the specification, list class
 * names, instantiate matching classes, sort them by display name, then pass the file to the
 * CheckingPlugin instance. Afterwards the object only answers getters, and isRuleClasses tells
 * callers whether any constraint was produced.
 */
package com.renlerex.csm.plugins.loadlibplugin;

import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.redox.Item;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.checkingplugin.rule.RuleLogic;
import com.renlerex.saf.plugins.checkingplugin.rule.RuleSerializedState;
import com.renlerex.smc.api.rule.RuleInterface;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.Attributes.Name;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

/**
 * Loads a rule library (jar-file) from given file address.
 */
@ExtensionInterface
public final class Library
{
    /**
     * Filled only by registerClass during construction and sorted at the end of loadRuleClasses;
     * empty when the jar has no manifest, lacks the rule attribute or fails to open.
     */
    private final Vector<Constraint> constraints;
    /**
     * These start as empty strings in the constructor, so getters return "" rather than null when
     * a Specification attribute is absent.
     */
    private String buildNumber;
    private String title;
    private String vendor;

    /**
     * Constructor.
     *
     * @param file library file
     */
    public Library(File file)
    {
        buildNumber = "";
        title = "";
        vendor = "";
        constraints = new Vector<Constraint>();
        try {
            JarFile jarFile = new JarFile(file);
            try {
            Manifest manifest = jarFile.getManifest();
            if (manifest != null) {
                Attributes attributes = manifest.getMainAttributes();
                // Jars without the SMC-Rule main attribute are skipped entirely: nothing is
                // parsed, no class is loaded and the CheckingPlugin is not told about the file.
                if (hasRuleAttribute(attributes)) {
                    parseSpecification(attributes);
                    loadRuleClasses(jarFile);
                    // Reached only after class loading has finished, whether or not any constraint
                    // was registered.
                    CheckingPlugin.getInstance().setConstraintLibIDMap(file);
                }
            }
            } finally {
                // Close the jar file.
                jarFile.close();
            }
        } catch (IOException e) {
            // Failures to open, read or close the jar are only printed; the object is still built
            // with whatever was set before the failure, and an empty constraint list makes
            // isRuleClasses false.
            e.printStackTrace();
        }
    }

    private void parseSpecification(Attributes attributes)
    {
        // Compares each main attribute name case-insensitively; other attributes are ignored.
        for (Iterator iter = attributes.keySet().iterator(); iter.hasNext();) {
            Name name = (Name)iter.next();
            String value = attributes.getValue(name);
            String key = name.toString();
            if ("Specification-Version".equalsIgnoreCase(key)) {
                buildNumber = value;
            } else if ("Specification-Title".equalsIgnoreCase(key)) {
                title = value;
            } else if ("Specification-Vendor".equalsIgnoreCase(key)) {
                vendor = value;
            }
        }
    }

    private boolean hasRuleAttribute(Attributes attributes)
    {
        return attributes.getValue("SMC-Rule") != null;
    }

    /**
     * True when at least one class was registered; LoadLibrariesAction keeps only libraries for
     * which this holds.
     */
    public boolean isRuleClasses()
    {
        return !constraints.isEmpty();
    }

    private void loadRuleClasses(JarFile jarfile)
    {
        ArrayList<String> classNames = listClassNames(jarfile);
        // Classes are resolved by name through the current thread's context class loader, not read
        // from the jar, so a listed class loads only if that loader can find it.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // A failure on one class is reported and skipped, and the loop continues with the rest.
        for (String className : classNames) {
            try {
                registerClass(loader, className);
            } catch (ClassNotFoundException e) {
                System.err.println("Problem in file: " + jarfile.getName());
                e.printStackTrace();
            } catch (NoClassDefFoundError e) {
                System.err.println("Problem in file: " + jarfile.getName());
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalAccessError e) {
                e.printStackTrace();
            }
        }
        // Sorting after the loop makes the order follow display names rather than jar entry order.
        Collections.sort(constraints, Item.DISPLAY_NAME_COMPARATOR);
    }

    private void registerClass(ClassLoader loader, String className)
        throws ClassNotFoundException,
               InstantiationException,
               IllegalAccessException
    {
        Class<?> cls = loader.loadClass(className);
        // Interfaces carry the abstract modifier, so they are excluded here along with abstract
        // and non-public classes.
        if ((cls != null) && !Modifier.isAbstract(cls.getModifiers())
            && Modifier.isPublic(cls.getModifiers())) {
            // Checks run in this order, so a class that is both a Constraint and a RuleLogic or
            // RuleInterface is added directly; the other two kinds are wrapped in
            // RuleSerializedState. Instantiation uses the no-argument constructor.
            if (Constraint.class.isAssignableFrom(cls)) {
                Constraint constraint = (Constraint)cls.newInstance();
                constraints.add(constraint);
            } else if (RuleLogic.class.isAssignableFrom(cls)) {
                RuleLogic logic = (RuleLogic)cls.newInstance();
                constraints.add(new RuleSerializedState(logic));
            } else if (RuleInterface.class.isAssignableFrom(cls)) {
                RuleInterface rule = (RuleInterface)cls.newInstance();
                constraints.add(new RuleSerializedState(rule));
            }
        }
    }

    private ArrayList<String> listClassNames(JarFile jarfile)
    {
        ArrayList<String> classes = new ArrayList<String>();
        for (Enumeration<?> e = jarfile.entries(); e.hasMoreElements();) {
            ZipEntry entry = (ZipEntry)e.nextElement();
            String name = entry.getName().replace('/', '.');
            // Example: entry a/b/MyRule.class becomes a.b.MyRule, while a/b/MyRule$1.class and
            // directory entries are dropped.
            if (name.endsWith(".class") && !name.contains("$")) {
                classes.add(name.substring(0, name.length() - ".class".length()));
            }
        }
        return classes;
    }

    /**
     * Returns the internal vector itself, so changes made by a caller alter this library's list.
     */
    public Vector<Constraint> getConstraints()
    {
        return constraints;
    }

    public String getTitle()
    {
        return title;
    }

    public String getBuildNumber()
    {
        return buildNumber;
    }

    public String getVendor()
    {
        return vendor;
    }

    @Override
    public String toString()
    {
        // Shows the specification title, which is empty when the manifest gives none.
        return getTitle();
    }
}
