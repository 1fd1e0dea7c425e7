/*
 * Holds an organization's id, name and description as properties bound to the entity, and displays
 * it by name when one is set.
 */
package com.renlerex.sae.renlerex;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.StringProperty;
import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class SOrganization
    extends Entity
{
    //CHECKSTYLE:OFF
    private static final long serialVersionUID = -3571795468634419724L;
    //CHECKSTYLE:ON

    public StringProperty id = new StringProperty(this);
    public StringProperty name = new StringProperty(this);
    public StringProperty description = new StringProperty(this);

    @Override
    public String getDisplayName()
    {
        // With no name value set, the inherited display name is used instead.
        if (this.name.isValue()) {
            return this.name.getValue();
        }
        return super.getDisplayName();
    }
}
