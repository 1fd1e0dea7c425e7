package com.renlerex.ifc.compiler;

import com.renlerex.ifc.express.EXPRESS_Entity;

import java.util.HashMap;
import java.util.List;

/**
 * What the STEP parser (StepPFCompiler) calls to turn the instances of a file into objects of the
 * schema's classes.
 *
 * @param <T> the class of the entity instances
 */
public interface StepFactory<T>
{
    /**
     * Takes the header entities (name to its parameter list) and loads the schema they name.
     *
     * @return the short name of the schema, for isGenericsInUse
     */
    String setHeaderEntities(HashMap headers);

    /**
     * True when the schema's aggregate attributes are generic lists, false when each has its own
     * "_VECTOR" class.
     */
    boolean isGenericsInUse(String schema);

    /** The schema entity with the given upper-case name, or null. */
    EXPRESS_Entity getExpressEntity(String type);

    /** The class of the entity or type with the given upper-case name. */
    Class getStepClass(String type);

    /** Creates instance #reference of the entity type from its parameter values. */
    Object createObject(Integer reference, String type, List vector);

    /** Creates a value of a defined or simple type from its text; a null class gives the text. */
    Object createPrimitive(String className, String attribute);

    /** Creates an empty list of the given aggregate class (a Vector when it is not a list class). */
    List<?> createList(String className);

    /** The literal of an enumeration type. */
    Object getEnumeration(String type, String value);

    /** Sets the n-th explicit attribute (a forward reference once its instance exists). */
    void setNthAttribute(Object instance, int n, Class clazz, Object attributeValue);

    /** Registers a created entity instance with the model. */
    void addInstance(Object object);

    /** Hands over all the instances of the file, by their instance numbers. */
    void setEntityNames(HashMap<Integer, T> nameTable);
}
