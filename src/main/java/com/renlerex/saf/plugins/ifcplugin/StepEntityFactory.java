package com.renlerex.saf.plugins.ifcplugin;

import com.renlerex.ifc.ifc.BINARY;
import com.renlerex.ifc.ifc.BOOLEAN;
import com.renlerex.ifc.ifc.INTEGER;
import com.renlerex.ifc.ifc.LOGICAL;
import com.renlerex.ifc.ifc.NUMBER;
import com.renlerex.ifc.ifc.REAL;
import com.renlerex.ifc.ifc.STRING;
import com.renlerex.util.extensions.ExtensionInterface;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * Factory for creating the entity instances in the IFC model.
 *
 *
 */
@ExtensionInterface
final class StepEntityFactory
{
    /**
     * Map containing the Classes indexed by the class name.
     */
    private final HashMap<String, Class<? extends Object>> classesByName =
        new HashMap<String, Class<? extends Object>>(997);

    /**
     * Map containing no-argument constructors indexed by the Class object.
     */
    private final static HashMap<Class<? extends Object>, Constructor<? extends Object>> noArgConstructors =
        new HashMap<Class<? extends Object>, Constructor<? extends Object>>(997);

    /**
     * Map containing Object-argument constructors indexed by the Class object.
     */
    private final static HashMap<Class<? extends Object>, Constructor<? extends Object>> objectArgConstructors =
        new HashMap<Class<? extends Object>, Constructor<? extends Object>>(997);

    /**
     * Map containing String-argument constructors indexed by the Class object.
     */
    private final static HashMap<Class<? extends Object>, Constructor<? extends Object>> stringArgConstructors =
        new HashMap<Class<? extends Object>, Constructor<? extends Object>>(997);

    /**
     * Argument types for calling the constructor method.
     */
    private final Class<?>[] noArgTypes = new Class[] {};

    /**
     * Argument types for calling the constructor method.
     */
    private final Class<?>[] objectArgTypes = new Class[] { Object.class };

    /**
     * Argument types for calling the constructor method.
     */
    private final Class<?>[] stringArgTypes = new Class[] { String.class };

    /**
     * Arguments for calling the constructor.
     */
    private final Object[] noArgs = new Object[] {};

    /**
     * Arguments for calling the constructor.
     */
    private final Object[] singleArgBuffer = new Object[1];

    /**
     * The name of the pre-defined IFC package.
     */
    private String packagePrefix = "com.renlerex.sae.step.ifc2x.";

    /**
     * Pre-initializes the factory with primitive STEP derived types in the definitions.
     */
    StepEntityFactory()
    {
        // Primitive STEP types map to fixed classes, so these names never go through the package
        // prefix.
        this.classesByName.put("BOOLEAN", BOOLEAN.class);
        this.classesByName.put("LOGICAL", LOGICAL.class);
        this.classesByName.put("BINARY", BINARY.class);
        this.classesByName.put("INTEGER", INTEGER.class);
        this.classesByName.put("NUMBER", NUMBER.class);
        this.classesByName.put("REAL", REAL.class);
        this.classesByName.put("STRING", STRING.class);
    }

    /**
     * Sets the package prefix for loading the classes.
     *
     * @param prefix
     *            the package for loading classes.
     */
    void setPackagePrefix(String prefix)
    {
        // Affects only names not yet cached; classes already loaded stay mapped under their old
        // package.
        this.packagePrefix = prefix;
    }

    /**
     * Loads the class object with the given name.
     *
     * @param name
     *            of the class to be loaded.
     * @return Class object with the given name.
     * @throws ClassNotFoundException if class is not found.
     */
    Class<?> loadClass(String name)
        throws ClassNotFoundException
    {
        Class clazz = (Class) this.classesByName.get(name);
        if (clazz == null) {
            // For example, with the default prefix, "IfcWall" loads
            // "com.renlerex.sae.step.ifc2x.IfcWall". Successful lookups are cached per factory.
            clazz = Class.forName(this.packagePrefix + name);
            this.classesByName.put(name, clazz);
        }
        return clazz;
    }

    /**
     * Creates a new instance of the given class.
     *
     * @param clazz
     *            that the instance will belong to.
     * @return new instance of the given class.
     * @throws IllegalAccessException if access is illegal.
     * @throws InstantiationException if instantiation throws exception.
     * @throws NoSuchMethodException if the no-arguments constructor is not present.
     * @throws InvocationTargetException if the constructor throws an exception.
     */
    Object newInstance(Class<?> clazz)
        throws IllegalAccessException, InstantiationException, NoSuchMethodException,
        InvocationTargetException
    {
        // The constructor tables are static, so every factory shares one lookup per class.
        Constructor constructor = (Constructor) noArgConstructors.get(clazz);

        if (constructor == null) {
            // Constructor was not found, get it and store in hash.
            constructor = clazz.getConstructor(noArgTypes);
            // Constructor found. Enter it to table.
            noArgConstructors.put(clazz, constructor);
        }

        // Use constructor to get the entity instance.
        return constructor.newInstance(noArgs);
    }

    /**
     * Creates a new instance of the given class with the given argument.
     *
     * @param clazz
     *            that the instance will belong to.
     * @param arg
     *            An argument which is an instance in the constructor.
     * @return new instance of the given class.
     * @throws IllegalAccessException if access is illegal.
     * @throws InstantiationException if instantiation throws exception.
     * @throws NoSuchMethodException if the Object-argument constructor is not present.
     * @throws InvocationTargetException if the constructor throws an exception.
     */
    Object newInstance(Class<?> clazz, Object arg)
        throws IllegalAccessException, InstantiationException, NoSuchMethodException,
        InvocationTargetException
    {
        // Picked over the String overload only when the argument's static type is not String.
        Constructor constructor = (Constructor) objectArgConstructors.get(clazz);

        if (constructor == null) {
            // Constructor was not found, get it and store in hash.
            constructor = clazz.getConstructor(objectArgTypes);
            // Constructor found. Enter it to table.
            objectArgConstructors.put(clazz, constructor);
        }

        // Use constructor to get the entity instance.
        singleArgBuffer[0] = arg;
        // The shared argument array is overwritten on each call, so one factory must not create
        // instances from two threads at once.
        return constructor.newInstance(singleArgBuffer);
    }

    /**
     * Creates a new instance of the given class with the given string argument.
     *
     * @param clazz
     *            that the instance will belong to.
     * @param arg
     *            An argument which is an instance in the constructor.
     * @return new instance of the given class.
     * @throws IllegalAccessException if access is illegal.
     * @throws InstantiationException if instantiation throws exception.
     * @throws NoSuchMethodException if the String-argument constructor is not present.
     * @throws InvocationTargetException
     *             if the constructor throws an exception.
     */
    Object newInstance(Class<?> clazz, String arg)
        throws IllegalAccessException, InstantiationException, NoSuchMethodException,
        InvocationTargetException
    {
        // Needs a public constructor taking exactly a String; getConstructor does not match a
        // supertype parameter.
        Constructor constructor = (Constructor) stringArgConstructors.get(clazz);

        if (constructor == null) {
            // Constructor was not found, get it and store in hash.
            constructor = clazz.getConstructor(stringArgTypes);
            // Constructor found. Enter it to the table.
            stringArgConstructors.put(clazz, constructor);
        }

        // Use constructor to get the entity instance.
        singleArgBuffer[0] = arg;
        // Uses the same shared argument array as the Object overload.
        return constructor.newInstance(singleArgBuffer);
    }
}
