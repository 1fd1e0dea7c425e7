/*
 * Keeps a string presentation key in step with the parent entity's external program. Each read
 * registers the value against the parent in the program's key table. Each set or remove first asks
 * the program to drop the previous presentation, so old keys do not linger.
 */
package com.renlerex.sae.redox;

import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class PresentationProperty
    extends StringProperty
{
    static final long serialVersionUID = 9080248025557424514L;

    public PresentationProperty(Entity parent)
    {
        super(parent);
    }

    public PresentationProperty(Entity parent, String value)
    {
        super(parent, value);
    }

    @Override
    public String getValue()
    {
        String val = super.getValue();
        if (val != null)
        {
            Entity parent = (Entity)getParent();
            if (parent != null)
            {
                ExternalProgramInterface exter = parent.getExternalProgramInterface();
                if (exter != null)
                {
                    // Reading has a side effect: the key table is refreshed on every getValue
                    // call, including those made through getStringValue.
                    exter.keyTable.put(val.toString(), parent);
                }
            }
        }
        return val;
    }

    /**
     * Perform getValue and convert the result to a string.
     */
    @Override
    public String getStringValue()
    {
        return getValue();
    }

    private void removeExternalPresentation()
    {
        // Nothing is removed when there is no value or the status is DEFAULT or LOCKED.
        boolean UID_status =
            ((getStatus() == DEFAULT) || (getStatus() == LOCKED));
        // The DEFAULT and LOCKED statuses skip removal; otherwise removal happens only when a
        // value is present and the external program's status is below CLOSED.
        if (isValue() && (!UID_status))
        {
            Entity parent = (Entity)getParent();
            if (parent != null)
            {
                if ((parent.getExternalProgramInterface() != null)
                    && (parent.getExternalProgramInterface().getStatus() < ExternalProgramInterface.CLOSED))
                {
                    parent.getExternalProgramInterface().removePresentation(
                        checkValue().toString());
                }
            }
        }
    }

    @Override
    protected void removeValue(boolean muutosViestiKoodi)
    {
        // Removal must run before the superclass clears the value, because it reads the current
        // value to know which presentation to drop.
        removeExternalPresentation();
        super.removeValue(muutosViestiKoodi);
    }

    @Override
    public void removeValue()
    {
        removeExternalPresentation();
        super.removeValue();
    }

    @Override
    public void setValue(String val)
    {
        // The old presentation is dropped while the previous value is still stored, before it is
        // replaced.
        removeExternalPresentation();
        super.setValue(val);
    }

    @Override
    public void setValue(String val, boolean muutosViestiKoodi)
    {
        removeExternalPresentation();
        super.setValue(val, muutosViestiKoodi);
    }
}
