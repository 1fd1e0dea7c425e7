package com.renlerex.sae.renlerex;

import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Vector;

//////////////////////////////////////////////////////////////////////////////////////
/**
 *  This helper class is used to store temporary references to Relation classes and
 *  relation targets in a class that allow access to those saved data so that the
 *  relations can be linked up later when all Entities have been loaded.
 */
//////////////////////////////////////////////////////////////////////////////////////

@ExtensionInterface
public class SRelationReference
    implements Serializable
{
    //CHECKSTYLE:OFF
    static final long serialVersionUID = -5450434211479429471L;
    //CHECKSTYLE:ON

    /**
     * Id of the relating object.
     */
    private String relatingId = null;
    /**
     * Saves a reference to the class of the relation.
     */
    private Class relationClass = null;
    /**
     * A saved reference to related object(s). Instances at this phase are strings
     * presenting original IFC-Ids of objects to relate with "current" object e.g.
     * "2q0k7gclf9Q9PgAShs8ei6"
     */
    private Vector relatedIds = null;

    /**                                                                                              
     * Default constructor.
     */
    public SRelationReference()
    {
    }
    /**
     * Constructor for class
     * @param definingId passed "id" string of a "defining" object 
     * @param definedClass passed class reference of a DirectedRelation object
     * @param definedIds passed Vector of string ids of objects that the defining object
     *        has to be related to
     */
    public SRelationReference(
        String definingId,
        Class definedClass,
        Vector definedIds)
    {
        // Keeps the caller's vector itself rather than a copy.
        this.relatingId = definingId;
        this.relationClass = definedClass;
        this.relatedIds = definedIds;
    }


    // ACCESSORS FOR relatingId ------------------------------------------------------
    public void setRelatingId(String relatingId)
    {
        this.relatingId = relatingId;
    }
    /**
     * Null until it is set by the constructor, the setter or deserialization.
     */
    public String getRelatingId()
    {
        return this.relatingId;
    }


    // ACCESSORS FOR relationClass ---------------------------------------------------
    public void setRelationClass(Class relationClass)
    {
        this.relationClass = relationClass;
    }
    public Class getRelationClass()
    {
        return this.relationClass;
    }


    // ACCESSORS FOR relatedIds ------------------------------------------------------
    public void setRelatedIds(Vector relatedIds)
    {
        this.relatedIds = relatedIds;
    }
    public Vector getRelatedIds()
    {
        return this.relatedIds;
    }

    /**
     * Reads the fields, falling back to the old field names used in older saved files.
     */
    private void readObject(ObjectInputStream str) throws IOException,
                                                          ClassNotFoundException
    {
        // Reading fields by name lets streams with either the current or the old field names load
        // under one serialVersionUID.
        ObjectInputStream.GetField fields = str.readFields();
        // Each get yields null when the stream lacks that field.
        this.relatingId = (String)fields.get("relatingId", null); 
        this.relationClass = (Class)fields.get("relationClass", null); 
        this.relatedIds = (Vector)fields.get("relatedIds", null);
        // relatingId is defaulted only when the stream has no field of that name, which means it
        // was written with the old names a, b and c. All three fields are then re-read from those
        // names.
        if (fields.defaulted("relatingId")) {
            // old field names
            this.relatingId = (String)fields.get("a", null); 
            this.relationClass = (Class)fields.get("b", null); 
            this.relatedIds = (Vector)fields.get("c", null); 
        }
    }



}
