package com.renlerex.sae.renlerex;

import com.renlerex.sae.redox.Entity;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Vector;

//////////////////////////////////////////////////////////////////////////////////////
/**
 * SOptionList is a helper class for storing a list of options (value can be a
 * string, Integer, Double etc.).
 */
//////////////////////////////////////////////////////////////////////////////////////
@ExtensionInterface
public class SOptionList
    extends Entity
{

    //CHECKSTYLE:OFF
    //Enforce coding practice:  serialVersionUID is defined at top of class
    static final long serialVersionUID = 5386304797305341379L;
    //CHECKSTYLE:ON


    //PROPERTIES OF AN OPTION LIST----------------------------------------------------:

    protected Class classRef;
    // Class the options refer to, e.g. SWallPart.class
    protected String propertyName;
    // name of the property or relation of that class, e.g. "fillsVoidInRef"
    protected Vector valueList = new Vector();
    // value options for the class and property specified above


    //CONSTRUCTORS--------------------------------------------------------------------:

    //empty constructor:
    public SOptionList()
    {
    }

    //Constructor w. explicit values:
    public SOptionList(Vector valueList)
    {   
        // Keeps the caller's vector itself, so later changes to it show up in this option list.
        this.valueList = valueList;
    } 


    //GETTER AND SETTER METHODS-------------------------------------------------------:   

    public Class getClassRef()
    {
        return classRef;
    }

    /**
     * classRef and propertyName are stored independently; nothing here checks that the property
     * exists on that class.
     */
    public void setClassRef(Class desiredClass)
    {
        this.classRef = desiredClass;
    }

    public String getPropertyName()
    {
        return propertyName;
    }

    public void setPropertyName(String propertyName)
    {
        this.propertyName = propertyName;
    }

    public Vector getValueList()
    {
        // Returns the live list, so callers that edit it change this option list directly.
        return valueList;
    }

    public void setValueList(Vector valueList)
    {
        // A null argument leaves valueList null, and getValueList then returns null.
        this.valueList = valueList;
    }


}
