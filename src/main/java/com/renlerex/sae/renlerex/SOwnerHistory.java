/*
 * Records who owns an entity and which application produced it: the application organization,
 * version and identifier, the owning organization, user and roles, and the creation and
 * modification dates. None of these has a fixed field. Each is stored as an extension property
 * keyed by an enum constant's name. setNamedProperty creates that property on first write, and
 * getNamedProperty reads it back, returning null when it was never set. The application id is the
 * exception: it lives in a plain field and is not among the extension properties.
 */
package com.renlerex.sae.renlerex;

import com.renlerex.sae.redox.DateProperty;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.ObjectProperty;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.redox.StringProperty;
import com.renlerex.sai.pmi.IProperty;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Date;

@ExtensionInterface
public class SOwnerHistory
    extends Entity
{
    //CHECKSTYLE:OFF
    static final long serialVersionUID = -1366291419366301622L;
    //CHECKSTYLE:ON

    // Quick access for the application identifier.
    protected String applicationId = "";

    /**
     * Each constant's name() is the extension property key, so renaming a constant means values
     * stored under the old name are no longer found by the getters.
     */
    private static enum PropertyNames
    {
        applicationOrganization,
        applicationVersion,
        applicationIdentifier,
        organization,
        user,
        creationDate,
        lastModifiedDate,
        userRoles;
    };


    public SOwnerHistory()
    {
        super();
    }

    public void setApplicationId(String applicationId)
    {
        this.applicationId = applicationId;
    }

    /**
     * The organization, version and identifier become extension properties, while applicationId
     * goes only to the plain field, so getApplicationId and getApplicationIdentifier read two
     * separate values.
     */
    public void setApplication(
        SOrganization applicationOrganization,
        String applicationVersion,
        String applicationId,
        String applicationIdentifier)
    {
        this.setNamedProperty(
            PropertyNames.applicationOrganization,
            ObjectProperty.class,
            applicationOrganization);
        this.setNamedProperty(
            PropertyNames.applicationVersion,
            StringProperty.class,
            applicationVersion);
        this.setNamedProperty(
            PropertyNames.applicationIdentifier,
            StringProperty.class,
            applicationIdentifier);
        this.applicationId = applicationId;
    }

    public void setOwningUser(SOrganization organization, SPerson user, String[] roles)
    {
        this.setNamedProperty(PropertyNames.organization, ObjectProperty.class, organization);
        this.setNamedProperty(PropertyNames.user, ObjectProperty.class, user);
        // The roles array is kept in a generic object property, and getUserRoles casts it back to
        // String[].
        this.setNamedProperty(PropertyNames.userRoles, ObjectProperty.class, roles);
    }


    public String getApplicationId()
    {
        return applicationId;
    }

    public SOrganization getApplicationOrganization()
    {
        return (SOrganization)this.getNamedProperty(PropertyNames.applicationOrganization);
    }

    public void setApplicationOrganization(SOrganization applicationOrganization)
    {
        this.setNamedProperty(
            PropertyNames.applicationOrganization,
            ObjectProperty.class,
            applicationOrganization);
    }

    private void setNamedProperty(
        PropertyNames propertyName,
        Class<?> propertyClass,
        Object value)
    {
        // If the key already holds a property of another kind, e.g. a StringProperty where an
        // ObjectProperty is requested, it is removed so that one of the requested kind replaces
        // it.
        Property property = (Property)this.getExtensionProperty(propertyName.name());
        if (property != null && !propertyClass.isInstance(property)) {
            this.removeExtensionProperty(propertyName.name());
            property = null;
        }

        if (property == null) {
            if (propertyClass == ObjectProperty.class) {
                property = new ObjectProperty<Object>(this);
            } else if (propertyClass == StringProperty.class) {
                property = new StringProperty(this);
            } else if (propertyClass == DateProperty.class) {
                property = new DateProperty(this);
            } else {
                // Only the three kinds above can be created, and any other class is rejected
                // before a property is added.
                throw new IllegalArgumentException(
                    propertyClass.toString() + " not yet supported.");
            }

            this.addExtensionProperty(propertyName.name(), property);
        }

        // The value is cast to the property's kind, so passing a non-String for a StringProperty
        // key, or a non-Date for a DateProperty key, throws ClassCastException.
        if (property instanceof StringProperty) {
            ((StringProperty)property).setValue((String)value, true);
        } else if (property instanceof ObjectProperty) {
            ((ObjectProperty<Object>)property).setValue(value, true);
        } else if (property instanceof DateProperty) {
            ((DateProperty)property).setValue((Date)value, true);
        }
    }

    private Object getNamedProperty(PropertyNames name)
    {
        IProperty property = this.getExtensionProperty(name.name());
        // Callers cast the raw value, so a key holding an unexpected type fails at their cast.
        if (property != null) {
            return property.getValue();
        }
        return null;
    }

    public String getApplicationVersion()
    {
        return (String)this.getNamedProperty(PropertyNames.applicationVersion);
    }

    public String getApplicationIdentifier()
    {
        return (String)this.getNamedProperty(PropertyNames.applicationIdentifier);
    }

    public SOrganization getOrganization()
    {
        return (SOrganization)this.getNamedProperty(PropertyNames.organization);
    }

    public SPerson getUser()
    {
        return (SPerson)this.getNamedProperty(PropertyNames.user);
    }

    public void setCreationDate(Date creationDate)
    {
        this.setNamedProperty(PropertyNames.creationDate, DateProperty.class, creationDate);
    }

    public void setLastModifiedDate(Date date)
    {
        this.setNamedProperty(PropertyNames.lastModifiedDate, DateProperty.class, date);
    }

    public Date getCreationDate()
    {
        return (Date)this.getNamedProperty(PropertyNames.creationDate);
    }

    public Date getLastModifiedDate()
    {
        return (Date)this.getNamedProperty(PropertyNames.lastModifiedDate);
    }

    public String[] getUserRoles()
    {
        return (String[])this.getNamedProperty(PropertyNames.userRoles);
    }

}
