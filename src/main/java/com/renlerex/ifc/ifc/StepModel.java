/*
 * Keeps the entities of a model: an id table filled by addInstance, an entity collection given by
 * setEntities, and header values turned into plain strings by setHeaderEntities. After
 * setEntities, initInverse walks a table of inverse-attribute descriptors and uses reflection to
 * fill each target entity's inverse attribute from the forward attribute of every matching
 * relation entity. Ids come only from getUniqueID and setUniqueID, which here return null and do
 * nothing, so the id table stays empty unless a subclass overrides them. getHeaderEntities and
 * getIdToInstances hand out the live map and table, not copies.
 */
package com.renlerex.ifc.ifc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BoundedRangeModel;

public class StepModel  
{
    protected String modelName;    
    /**
     * Maps a unique id to the entity holding it, with an initial capacity of 20001. Hashtable
     * rejects null keys and values, and addInstance stores an entry only when getUniqueID gives a
     * non-null id.
     */
    protected final Hashtable<String, SuperRoot> idToInstance = new Hashtable<String, SuperRoot>(20001);
    /**
     * Stays null until setEntities is called; initInverse calls iterator() on it, so calling it
     * earlier throws a NullPointerException.
     */
    protected Collection<SuperRoot> entities = null;
    /**
     * Header keys mapped to values already passed through convertHeaderEntityToString, so each
     * value is a String or a List of converted values.
     */
    protected final Map headerEntities = new HashMap();

    public String getName()
    {
        return modelName;
    }

    public void setName(String name)
    {
        modelName = name;
    }

    public Map getHeaderEntities()
    {
        return headerEntities;
    }

    /**
     * Returns the live table, so entries a caller adds or removes affect the duplicate checks in
     * addInstance.
     */
    public Hashtable getIdToInstances()
    {
        return idToInstance;
    }

    /**
     * The type and id arguments are ignored; only the instance is passed on.
     */
    public void addInstance(String type_, Object instance, String sId)
    {
        addInstance(instance);
    }

    /**
     * Keeps the collection by reference. initInverse iterates it once for each descriptor row that
     * is not skipped.
     */
    public void setEntities(Collection<SuperRoot> entities)
    {
        this.entities = entities;
    }

    /**
     * Adding the same instance again changes nothing. A different instance with an id that is
     * already taken leaves the first entry in place; the newcomer is renamed through setUniqueID
     * and stored under the new key, and the clash is reported on standard error.
     */
    public void addInstance(Object instance)
    {
        String id = getUniqueID(instance);
        if (id != null)
        {
            SuperRoot mapped = idToInstance.get(id);
            if (mapped == null)
            {
                // No previous model object with the same identifier, use current instance
                idToInstance.put(id, (SuperRoot)instance);
            }
            else if (mapped != instance) 
            // Another model object already uses this unique id: give the later one a new id
            {
        
                // The instance must be a SuperRoot here, or the cast throws ClassCastException.
                SuperRoot instanceRoot = (SuperRoot)instance;
                // Example: id "X" on an instance with reference 42 becomes "X.42".
                String newid = id + "." + instanceRoot.getReference();                                      // just append the reference number
                setUniqueID(instance, newid);
                idToInstance.put(newid, instanceRoot);

                String name1 = mapped.getClass().getName();
                // Keeps only the text after the last '.', so "a.b.C" becomes "C". A name with no
                // '.' gives lastIndexOf -1, and substring(0) keeps the whole name.
                name1 = name1.substring(name1.lastIndexOf('.') + 1);

                String name2 = instance.getClass().getName();
                name2 = name2.substring(name2.lastIndexOf('.') + 1);

                System.err.println("Duplicate GUID " + id + " in " +
                    "#" + mapped.getReference() + " = " + name1 + " and " +
                    "#" + instanceRoot.getReference() + " = " + name2 +
                    ", The later GUID is changed to: " + newid);
            }
        }
    }

    /**
     * Works recursively: a STRING becomes its string value, and anything that is neither a STRING
     * nor a List, null included, becomes "EMPTY". A List has each element replaced in place and
     * the same list is returned, so a list holding a STRING and an Integer becomes [that value,
     * "EMPTY"]. Because the caller's list is changed, an unmodifiable list makes set throw
     * UnsupportedOperationException.
     */
    private Object convertHeaderEntityToString(Object headerEntity)
    {
        if (headerEntity instanceof STRING)
        {
            return ((STRING)headerEntity).getStringValue();
        }
        else if (headerEntity instanceof List)
        {
            List list = (List)headerEntity;
            int count = list.size();
            for (int i = 0; i < count; ++i)
            {
                list.set(i, convertHeaderEntityToString(list.get(i)));
            }
            return list;
        }
        else
        {
            return "EMPTY";
        }
    }

    /**
     * Merges into the existing map without clearing it. Keys from earlier calls stay, and an equal
     * key is overwritten with the newly converted value.
     */
    public void setHeaderEntities(Map headerEntities)
    {
        Iterator keys = headerEntities.keySet().iterator();
        while (keys.hasNext())
        {
            Object key = keys.next();
            Object value = headerEntities.get(key);
            value = convertHeaderEntityToString(value);
            this.headerEntities.put(key, value);
        }
    }

    /**
     * Returns null here, so addInstance stores nothing. A subclass supplies ids by overriding this
     * method and setUniqueID.
     */
    public String getUniqueID(Object instance)
    {
        return null;
    }

    /**
     * Does nothing here. addInstance calls it only to rename the later of two instances that share
     * an id.
     */
    public void setUniqueID(Object instance, String id)
    {
    }

    /**
     * Returns true when a class in the collection is clazz itself or a subclass or implementor of
     * it. An empty collection gives false.
     */
    private boolean classesContainDescendantsOfClass(Collection classes, Class clazz)
    {
        Iterator i = classes.iterator();
        while (i.hasNext())
        {
            Class descendant = (Class)i.next();
            if (clazz.isAssignableFrom(descendant))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Each row holds: [0] the class owning the inverse attribute, [1] the inverse attribute name,
     * [2] the relation class, and [3] the relation's forward attribute name. Methods are found by
     * prefixing "get" or "set" to these names. For every entity that is an instance of the
     * relation class, the objects reached through its forward getter receive the relation through
     * their inverse attribute. Progress runs from 0 to the row count. setEntities must have been
     * called first.
     */
    public void initInverse(BoundedRangeModel progressModel, Object[][] inverseAttributes)
    {
        int totalCount = inverseAttributes.length;
        progressModel.setMinimum(0);
        progressModel.setMaximum(totalCount);

        int iAI=0;
        Method relationClassGetInverseMethod = null;
        Method ifcObjectClassGetInverseRelatedMethod = null;
        Class<?> inverseMethoddeclaringClass = null;
        Method ifcObjectClassSetInverseMethod = null;
        String inverseAttributeName;
        String relationAttributeName;
        String setInverseMethodName;
        String getInverseMethodName;
        String getInverseRelatedMethodName;

        // Scratch arrays shared by every lookup and invoke. Each one is overwritten just before it
        // is used.
        Class<?>[] argType_ = new Class[1];
        Object[] args = new Object[1];
        Class inverseType = null;
        Class relationInverseType = null;
        Object relationObject;
        // Set of class(es) of the current model entities
        // Used to skip not existing inverse attribute types
        HashSet classes = new HashSet(51);
        // The first row is always processed, and its scan of entities fills classes. Later rows
        // are skipped when no entity in the model is of the relation class or of a subclass of it.
        boolean classesInitialized = false;

        for (iAI = 0; iAI < inverseAttributes.length; iAI++)
        {
            Class ifcObjectClass = (Class)inverseAttributes[iAI][0];  // e.g. IfcObject
            Class relationClass = (Class)inverseAttributes[iAI][2];   // e.g. IfcRelDecomposes

            // If there is no entity of relationClass or of its descendants existing in the current model
            // then do not locate the inverse of that attribute
            // skipping this over the list of inversed attributes.

            if (classesInitialized && !classesContainDescendantsOfClass(classes, relationClass))
            {
                // The progress value is set only here for skipped rows and once at the end.
                progressModel.setValue(iAI);
            }
            else
            {
                // The cached methods and types are reset for each row because each row names
                // different classes and attributes. They are then looked up on the first matching
                // entity, so a row with no matching entity does no reflection.
                relationClassGetInverseMethod = null;
                ifcObjectClassGetInverseRelatedMethod = null;
                inverseMethoddeclaringClass = null;
                ifcObjectClassSetInverseMethod = null;

                inverseAttributeName = (String)inverseAttributes[iAI][1];      // e.g. IsDecomposedBy
                relationAttributeName = (String)inverseAttributes[iAI][3];     // e.g. RelatedObjects
                setInverseMethodName = "set" + inverseAttributeName;
                getInverseMethodName = "get" + inverseAttributeName;
                getInverseRelatedMethodName = "get" + relationAttributeName;

                inverseType = null;
                relationInverseType = null;
                Iterator<SuperRoot> i = entities.iterator();
                while (i.hasNext())
                {
                    relationObject = i.next();
                    // This runs only during the first processed row, collecting the runtime class
                    // of every entity.
                    if (!classesInitialized)
                    {
                        classes.add(relationObject.getClass());
                    }
                    if (relationClass.isInstance(relationObject))
                        try
                        {
                            if (inverseType == null)
                            {
                                // e.g. IfcObject.getIsDecomposedBy()
                                ifcObjectClassGetInverseRelatedMethod = ifcObjectClass.getMethod(getInverseMethodName);
                                inverseType = ifcObjectClassGetInverseRelatedMethod.getReturnType();
                                // This may be a superclass of ifcObjectClass. The single-target
                                // list case checks each target against it.
                                inverseMethoddeclaringClass = ifcObjectClassGetInverseRelatedMethod.getDeclaringClass();

                            }
                            if (relationInverseType == null)
                            {
                                // e.g. IfcRelDecomposes.getRelatedObjects()
                                relationClassGetInverseMethod = relationClass.getMethod(getInverseRelatedMethodName, (Class[])null);
                                relationInverseType = relationClassGetInverseMethod.getReturnType();

                            }
                            // The two return types choose the case. If neither is a List, a single
                            // target gets the relation through its setter. If only the inverse is
                            // a List, each relation is added to its one target's list. If both are
                            // Lists, the relation is added to the list of every target it names.
                            if (!List.class.isAssignableFrom(inverseType))
                            {
                                if (!List.class.isAssignableFrom(relationInverseType))
                                {
                                    // single valued inverse attribute referring to a single object
                                    if (ifcObjectClassSetInverseMethod == null)
                                    {
                                        argType_[0] = inverseType;
                                        // The setter is looked up with the getter's return type as
                                        // its parameter type. A setter with any other parameter
                                        // type gives NoSuchMethodException.
                                        ifcObjectClassSetInverseMethod = ifcObjectClass.getMethod(setInverseMethodName, argType_);
                                    }
                                    // A null target is reported on standard output and skipped.
                                    Object value = relationClassGetInverseMethod.invoke(relationObject, (Object[])null);
                                    args[0] = relationObject;
                                    if (value != null)
                                    {
                                        ifcObjectClassSetInverseMethod.invoke(value, args);
                                    }
                                    else
                                    {
                                        System.out.print("ERROR while creating model.");
                                        if (relationObject != null)
                                        {
                                            System.out.print("The error caused by " + relationObject);
                                        }
                                        System.out.println();
                                    }
                                }
                            }
                            else if (!List.class.isAssignableFrom(relationInverseType))
                            {
                                // inverse list, the relation refers to a single object
                                Object related = relationClassGetInverseMethod.invoke(relationObject, (Object[])null);
                                // The target must be an instance of the class declaring the
                                // inverse getter before that getter is invoked on it. Any other
                                // target is skipped.
                                if (related != null && inverseMethoddeclaringClass.isInstance(related))
                                {
                                    List<Object> inst = (List)ifcObjectClassGetInverseRelatedMethod.invoke(related, (Object[])null);                                    
                                    // A null or empty list is replaced and set on the target
                                    // before the relation is added. The new list is an ArrayList
                                    // when the declared type is an interface; otherwise the
                                    // declared list class is created through its no-arg
                                    // constructor.
                                    if (inst == null || inst.isEmpty())
                                    {
                                        // list not initialized, create it
                                        if (ifcObjectClassSetInverseMethod == null)
                                        {
                                            argType_[0] = inverseType;
                                            ifcObjectClassSetInverseMethod = ifcObjectClass.getMethod(setInverseMethodName, argType_);
                                        }
                                        inst = (inverseType.isInterface()) ? new ArrayList() : (List<Object>)inverseType.newInstance();
                                        args[0] = inst;
                                        ifcObjectClassSetInverseMethod.invoke(related, args);
                                    }
                                    inst.add(relationObject);
                                }
                            }
                            else
                            {
                            // inverse list, the relation refers to a list of objects
                            List related = (List)relationClassGetInverseMethod.invoke(relationObject, (Object[])null);
                            // The setter is looked up even when no target needs a new list, so a
                            // missing setter stops this row regardless.
                            if (ifcObjectClassSetInverseMethod == null)
                            {
                                argType_[0] = inverseType;
                                ifcObjectClassSetInverseMethod = ifcObjectClass.getMethod(setInverseMethodName, argType_);
                            }
                            if (related != null)
                            {
                                for (int i_ = 0; i_ < related.size(); i_++)
                                {
                                    Object component = related.get(i_);
                                    // Only list entries that are instances of ifcObjectClass are
                                    // linked.
                                    if (ifcObjectClass.isInstance(component))
                                    {
                                        // existing inverse list of this instance
                                        List<Object> inst = (List)ifcObjectClassGetInverseRelatedMethod.invoke(component, (Object[])null);
                                        if (inst == null || inst.isEmpty())
                                        {
                                            // not set, initialize list
                                            inst = (inverseType.isInterface()) ? new ArrayList() : (List<Object>)inverseType.newInstance();
                                            args[0] = inst;
                                            ifcObjectClassSetInverseMethod.invoke(component, args);
                                        }
                                        // There is no duplicate check, so a target listed twice in
                                        // the relation gets the relation twice.
                                        inst.add(relationObject);
                                    }
                                }
                            }
                            }
                        }
                        catch(NoSuchMethodException nSM)
                        {
                            // Any reflection failure ends the whole pass with an exception, so
                            // the import stops instead of going on with rows left unlinked.
                            System.out.println(ifcObjectClass);
                            System.out.println(relationClass);
                            System.out.println(inverseType);
                            System.out.println(relationInverseType);
                            System.err.println(nSM);
                            nSM.printStackTrace();
                            // The lookup details go to standard output and error before the
                            // rethrow. The message names the inverse attribute and its owning
                            // class.
                            throw new IllegalStateException("Cannot link inverse " + inverseAttributes[iAI][1] + " of " + ifcObjectClass, nSM);
                        } catch(IllegalAccessException iAE)
                        {
                            System.err.println(iAE);
                            throw new IllegalStateException("Cannot link inverse " + inverseAttributes[iAI][1] + " of " + ifcObjectClass, iAE);
                        }  catch(InvocationTargetException iTE)
                        {
                            System.err.println(iTE);
                            throw new IllegalStateException("Cannot link inverse " + inverseAttributes[iAI][1] + " of " + ifcObjectClass, iTE);
                        } catch(InstantiationException iE)
                        {
                            System.err.println(iE);
                            throw new IllegalStateException("Cannot link inverse " + inverseAttributes[iAI][1] + " of " + ifcObjectClass, iE);
                    }
                }
                // This is set after the first processed row, whose scan has visited every entity.
                classesInitialized = true;
            }
    }
    
    // Progress ends at the row count whether or not rows were skipped.
    progressModel.setValue(totalCount);
    }
    
}
