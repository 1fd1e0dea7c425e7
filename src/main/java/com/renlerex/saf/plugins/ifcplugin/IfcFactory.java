/*
 * Builds the IFC object graph for a STEP parser through the StepFactory callbacks.
 * setHeaderEntities runs first: it reads the FILE_SCHEMA header and loads the matching schema,
 * which sets the entity package prefix and creates stepInterface. After that, the create methods
 * resolve entity classes through classLoader, fill them by constructor or by reflective setters,
 * and add them to the step model. Length measures and cartesian points are shared through lookup
 * maps until clearTemporaryMaps releases them, so that call belongs after parsing ends.
 */
package com.renlerex.saf.plugins.ifcplugin;

import com.renlerex.ifc.compiler.ParseException;
import com.renlerex.ifc.compiler.StepFactory;
import com.renlerex.ifc.compiler.StepPFCompiler;
import com.renlerex.ifc.express.EXPRESS_Attribute;
import com.renlerex.ifc.express.EXPRESS_Entity;
import com.renlerex.ifc.ifc.ENUMERATION;
import com.renlerex.ifc.ifc.STRING;
import com.renlerex.ifc.ifc.SuperRoot;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.saf.core.Application;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public class IfcFactory
    implements StepFactory<SuperRoot>
{

    // Internal Data Members

    // Loads the entity classes from the package chosen for the schema.
    private final StepEntityFactory classLoader = new StepEntityFactory();

    // Internal scrap area used for reflection
    private final Class<?>[] paramTypes = new Class[1];

    /**
     * Reflection scratch slot reused by every setNthAttribute call together with paramTypes; each
     * call overwrites element zero before invoking.
     */
    private final Object[] paramValues = new Object[1];

    /**
     * Null until loadSchema runs; only setEntityNames checks for that, every other user of it
     * needs the header to have been processed first.
     */
    private StepInterface stepInterface;

    private final URL modelUrl;

    /**
     * Replaced in loadSchema by the model the interface prepared, so getSubModel returns the
     * prepared model after the header is read; it starts as null when the File constructor is
     * used.
     */
    private SModel subModel;

    private HashMap headers;

    private static final HashMap<String, String> schemaAliases;
    // the logger
    private static final Logger logger = LoggerFactory.getLogger(IfcFactory.class);

    static {
        schemaAliases = new HashMap<String, String>();
        schemaAliases.put("IFC151", "IFC151");
        schemaAliases.put("IFC20", "IFC20");
        // The older 2X variants all resolve to IFC2X3, the same way loadSchema reads them with the
        // 2x classes.
        schemaAliases.put("IFC2X", "IFC2X3");
        schemaAliases.put("IFC2X_FINAL", "IFC2X3");
        schemaAliases.put("IFC2X2", "IFC2X3");
        schemaAliases.put("IFC2X3", "IFC2X3");
    }

    /**
     *  Map sharing equal length measures
     */
    private HashMap<Object, Object> lengthMeasures = new HashMap<Object, Object>(10001);

    /**
     * Index for deduplicate, keyed and valued by the same entity, so equal points collapse to the
     * first instance stored.
     */
    private HashMap cartesianPoints = new HashMap<Object, Object>(10001);

    private HashMap sharedObjects = new HashMap<Object, Object>(10001);

    private HashMap pendingReferences = new HashMap<>(10001);

    private HashMap entityIndex = new HashMap<>(10001);

    // Methods

    public IfcFactory(URL modelUrl, SModel subModel)
    {
        this.modelUrl = modelUrl;
        this.subModel = subModel;
    }

    public IfcFactory(File modelFile)
        throws MalformedURLException
    {
        // Passes no sub model, so prepareModelForImport later receives null.
        this(modelFile.toURI().toURL(), null);
    }

    public void setEntityNames(HashMap<Integer, SuperRoot> nameTable)
    {
        // Skips when no schema has been loaded yet
        if (stepInterface != null) {

            // Only the values of the table are handed on; the integer keys are dropped.
            stepInterface.getStepModel().setEntities(nameTable.values());
        }
    }

    public HashMap getHeaders()
    {
        return headers;
    }

    public StepInterface getInterface()
    {
        return stepInterface;
    }

    public SModel getSubModel()
    {
        return subModel;
    }

    private String loadSchema(String schemaId, URL url)
    {
        try {
            Class clazz = null;
            String version = "IFC2x3";
            // Upper-casing lets "Ifc2x3" match; for example "IFC2X3" fails the IFC151, IFC20 and
            // IFC4 tests and then takes the 2x branch, returning "IFC2x3".
            schemaId = schemaId.toUpperCase();
            if (schemaId.startsWith("IFC151")) {
                // The package from which the class files will be loaded.
                classLoader.setPackagePrefix("com.renlerex.sae.step.ifc151.");

                clazz = Class.forName("com.renlerex.sae.step.Ifc151Interface");
                version = "IFC151";
            } else if (schemaId.startsWith("IFC20")) {
                // The package from which the class files will be loaded.
                classLoader.setPackagePrefix("com.renlerex.sae.step.ifc20.");

                // The interface implementation we use
                clazz = Class.forName("com.renlerex.sae.step.Ifc20Interface");
                version = "IFC20";
            } else if (schemaId.startsWith("IFC4")) {
                // The package from which the class files will be loaded.
                classLoader.setPackagePrefix("com.renlerex.sae.step.ifc4.");

                // The interface implementation we use
                clazz = Class.forName("com.renlerex.sae.step.ifc4import.Ifc4Interface");
                version = "IFC4";
            } else if (schemaId.startsWith("IFC2X") || schemaId.startsWith("IFC2X2") || schemaId.startsWith("IFC2X3")) {

                // IFC2x and IFC2x2 are read as IFC2x3
                // The package from which the class files will be loaded.
                classLoader.setPackagePrefix("com.renlerex.sae.step.ifc2x.");

                // The interface implementation we use
                clazz = Class.forName("com.renlerex.sae.step.Ifc2xInterface");
                version = "IFC2x3";
            } else {
                throw new IllegalArgumentException("Unsupported schema: " + schemaId);
            }
            // The interface must exist before the model is prepared, and subModel is then taken
            // from it so later callers see the prepared model.
            stepInterface = (StepInterface) clazz.newInstance();
            stepInterface.getSchema().setDirectory(new File("Schemas").getAbsolutePath());
            stepInterface.prepareModelForImport(url, subModel);
            this.subModel = stepInterface.getModel();
            stepInterface.getSchema().setName(schemaId);

            // Return the short schema name
            return version;
        } catch (Throwable t) {
            // Checked reflection exceptions such as ClassNotFoundException leave this method
            // unwrapped instead of inside a RuntimeException.
            throw sneakyThrow(t);
        }
    }

    /**
     * Processes the repository (HEADER content) of a STEP-file.
     *
     * @return The schema associated with the HEADER.
     */
    public String setHeaderEntities(HashMap headers)
    {
        // Just store the list of headers
        this.headers = headers;

        // Only the first schema name in the first FILE_SCHEMA entry is used; a header without
        // FILE_SCHEMA fails here with a NullPointerException.
        ArrayList header = (ArrayList) headers.get("FILE_SCHEMA");
        Vector schemaFiles = (Vector) header.get(0);
        String schema = ((STRING) schemaFiles.get(0)).getValue();
        String version = loadSchema(schema, modelUrl);
        try {
            // The schema is read from the Schemas folder under the installation folder, using the
            // short version returned by loadSchema.
            stepInterface.getSchema().readSchema(new File(Application.getInstallationFolder(), "Schemas"), version);
        } catch (Exception e) {
            // A schema that cannot be read propagates unwrapped, as in loadSchema.
            throw sneakyThrow(e);
        }
        // Creating the step model after the schema is read lets addInstance and setEntityNames
        // work on it.
        stepInterface.createStepModel();
        return version;
    }

    public boolean isGenericsInUse(String schema)
    {
        // Matches only the exact value loadSchema returns for IFC4 headers.
        return "IFC4".equals(schema);
    }

    public void addInstance(Object object)
    {
        stepInterface.getStepModel().addInstance(object);
    }

    public Class getStepClass(String type)
    {
        Class clazz = null;
        try {
            // On failure the error is printed and null is returned; createList handles the null,
            // while createObject with a list then throws from newInstance.
            clazz = classLoader.loadClass(type);
        } catch (Exception e) {
            ParseException pe = StepPFCompiler.generateParseException();
            System.err.println(pe.toString());
            e.printStackTrace();
        }
        return clazz;
    }

    public Object createObject(Integer reference, String type, Object attribute)
    {
        try {
            Class clazz = getStepClass(type);
            Object instance = null;
            // A non-null attribute selects the one-argument constructor path of the entity
            // factory.
            if (attribute != null) {
                instance = classLoader.newInstance(clazz, attribute);
            } else {
                instance = classLoader.newInstance(clazz);
            }
            // Only SuperRoot instances carry a STEP reference number.
            if (instance instanceof SuperRoot) {
                ((SuperRoot) instance).setReference(reference);
            }
            return instance;
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException | InstantiationException e) {
            ParseException pe = StepPFCompiler.generateParseException();
            logger.error("{}", pe.toString(), e);
        }
        return null;
    }

    public Object createPrimitive(String className, String attribute)
    {
        if (className == null) {
            // A null class name means an untyped value, so the raw text is returned as is.
            return attribute;
        }
        try {
            // Trimming selects are created as parameter values
            if ("IFCTRIMMINGSELECT".equals(className)) {
                className = "IFCPARAMETERVALUE";
            }
            Class clazz = getStepClass(className);
            Object primitive = classLoader.newInstance(clazz, attribute);

            // Make sure that there are no bulks of lengthMeasures
            if ("IFCLENGTHMEASURE".equals(className)) {
                // Equal measures, as judged by the class's equals and hashCode, share the first
                // instance stored; a later equal value returns that earlier object.
                Object lengthMeasure = lengthMeasures.get(primitive);
                if (lengthMeasure != null) {
                    primitive = lengthMeasure;
                } else {
                    lengthMeasures.put(primitive, primitive);
                }
            }
            return primitive;

        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException | InstantiationException e) {
            ParseException pe = StepPFCompiler.generateParseException();
            logger.error("{}", pe.toString(), e);
        }
        return null;
    }

    public List<?> createList(String className)
    {
        if (className != null) {
            Class clazz = getStepClass(className);
            if (clazz != null && List.class.isAssignableFrom(clazz)) {
                try {
                    return (List<?>) clazz.getConstructor().newInstance();
                } catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException
                         | IllegalArgumentException | InvocationTargetException e) {
                    logger.error("{}", e.getMessage(), e);
                }
            }
        }
        // Falls back to a plain Vector when the type is unknown or is not a List.
        return new Vector<>();
    }

    public void setAllAttributes(Object instance, List vector)
    {
        if (instance instanceof SuperRoot) {
            ((SuperRoot) instance).setAllAttributes(vector);
        }
    }

    public void setNthAttribute(Object instance, int n, Class clazz, Object attributeValue)
    {
        try {
            /* Find the attribute being set */
            String className = instance.getClass().getName();
            // For a class named "pkg.IFCWALL" this yields "IFCWALL", the name looked up in the
            // EXPRESS schema.
            String localClassName = className.substring(className.lastIndexOf('.') + 1);

            EXPRESS_Attribute attribute = stepInterface.getSchema().getEntityWithName(localClassName).getAttributes()
                                                       .getNthAttribute(n);
            String name = attribute.getName();

            // Find the class that define this field
            Class attributeClass = instance.getClass();
            // getDeclaredMethod does not search superclasses, so an inherited attribute's setter
            // is looked up on the class that declares it.
            EXPRESS_Entity inheritedEntity = attribute.getInheritedFrom();
            if (inheritedEntity != null) {
                String superClassName = inheritedEntity.getName().toUpperCase();
                attributeClass = getStepClass(superClassName);
            }
            paramTypes[0] = clazz;
            // The setter is "set" plus the EXPRESS attribute name and must take exactly the given
            // class as its parameter.
            Method method = attributeClass.getDeclaredMethod("set" + name, paramTypes);
            paramValues[0] = attributeValue;
            method.invoke(instance, paramValues);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException ite) {
            // A failed lookup or call is logged and the attribute is left unset, so parsing goes
            // on.
            logger.error("{}", ite.getMessage(), ite);
        }
    }

    public Object createObject(Integer reference, String type, List vector)
    {
        SuperRoot entity = null;
        try {
            entity = (SuperRoot) getStepClass(type).newInstance();
            entity.setAllAttributes(vector);
            if ("IFCCARTESIANPOINT".equals(type)) {
                // Only cartesian points are shared; the reference is set after this, so a reused
                // point takes the reference of the latest duplicate.
                entity = deduplicate(entity, cartesianPoints);
            }
            entity.setReference(reference);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
        return entity;
    }

    private SuperRoot deduplicate(SuperRoot obj, HashMap objIndex)
    {
        Object old = objIndex.get(obj);
        // Returns the stored equal object when one exists, otherwise stores this one and returns
        // it.
        if (old != null) {
            obj = (SuperRoot) old;
        } else {
            objIndex.put(obj, obj);
        }
        return obj;
    }

    public EXPRESS_Entity getExpressEntity(String type)
    {
        return type != null ? stepInterface.getSchema().getEntityWithName(type) : null;
    }

    /**
     * Returns the enumeration value of the given enumeration type.
     */
    public Object getEnumeration(String type, String value)
    {
        return ENUMERATION.getEnum(getStepClass(type), value);
    }

    public void clearTemporaryMaps()
    {
        cartesianPoints.clear();
        // The maps are set to null after clearing, so length measures and cartesian points can no
        // longer be created once this runs.
        cartesianPoints = null;
        lengthMeasures.clear();
        lengthMeasures = null;
        sharedObjects.clear();
        sharedObjects = null;
        pendingReferences.clear();
        pendingReferences = null;
        entityIndex = null;
    }

    // Rethrows the given throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
        throws T
    {
        // The cast is erased at run time, so the original throwable propagates unchanged; the
        // RuntimeException return type lets callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }
}
