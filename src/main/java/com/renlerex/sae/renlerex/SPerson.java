/*
 * Holds a person's id, given name and family name as entity-bound properties, plus a postal
 * address in a plain field. The display name is built from whichever of the two names are set.
 */
package com.renlerex.sae.renlerex;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.StringProperty;
import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class SPerson extends Entity
{
    //CHECKSTYLE:OFF
    private static final long serialVersionUID = -7879805514847093480L;
    //CHECKSTYLE:ON

    public StringProperty id = new StringProperty(this);
    public StringProperty familyName = new StringProperty(this);
    public StringProperty givenName = new StringProperty(this);

    private SAddress postalAddress;

    @Override
    public String getDisplayName()
    {
        StringBuilder name = new StringBuilder();
        if (this.givenName.isValue()) {
            name.append(this.givenName.getValue());
        }
        if (this.familyName.isValue()) {
            // A space is added only after a given name, so given "Jo" and family "Lee" gives "Jo
            // Lee", while a family name alone gives just "Lee".
            if (name.length() > 0) {
                name.append(' ');
            }
            name.append(this.familyName.getValue());
        }
        if (name.length() > 0) {
            return name.toString();
        }
        // With neither name set, the inherited display name is used.
        return super.getDisplayName();
    }

    /**
     * Sets the current postal address.
     * 
     * @param postalAddress
     *            The new postal address
     */
    public void setPostalAddress(SAddress postalAddress)
    {
        this.postalAddress = postalAddress;
    }
    
    /**
     * Gets the current postal address.
     * 
     * @return The current postal address.
     */
    public SAddress getPostalAddress()
    {
        return this.postalAddress;
    }
}
