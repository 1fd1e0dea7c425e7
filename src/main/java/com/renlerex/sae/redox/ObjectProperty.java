/*
 * Holds a generic object value on an entity and stores it unchanged through setValuePrimitive. It
 * can also derive the value from an object calculator. The setters differ only in the
 * change-message flag they pass: setObjectValue passes true, while setValue(T) and setDefaultValue
 * pass false.
 */
package com.renlerex.sae.redox;

import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IObjectCalculator;
import com.renlerex.sai.pmi.IObjectProperty;
import com.renlerex.sai.pmi.IValueCalculator;
import com.renlerex.smc.api.model.PropertyType;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Property holding an arbitrary object value, optionally calculated by an {@link IObjectCalculator}.
 */
@ExtensionInterface
public class ObjectProperty<T>
    extends Property<T>
    implements IObjectProperty<T>
{
    static final long serialVersionUID = -5831468300275045501L;

    public ObjectProperty(Entity parent)
    {
        super(parent);
    }

    public ObjectProperty(Entity parent, T value)
    {
        super(parent, value);
    }

    public void setValue(T value)
    {
        setValue(value, false);
    }

    @Override
    public void setValue(T value, boolean muutosViestiKoodi)
    {
        setValuePrimitive(value, muutosViestiKoodi);
    }

    @Override
    protected T calculateValue(IValueCalculator laskin)
    {
        // The calculator is assumed to be an IObjectCalculator and receives the parent entity
        // viewed as an IComponent.
        return (T) ((IObjectCalculator)laskin).calculateValue((IComponent) getParent());
    }

    @Override
    public void setObjectCalculator(IObjectCalculator<T> laskin)
    {
        super.setCalculator(laskin);
    }

    @Override
    public void setObjectValue(T value)
    {
        setValue(value, true);
    }

    @Override
    public void setDefaultValue(T value)
    {
        setValue(value, false);
    }

    @Override
    public IObjectCalculator<T> getObjectCalculator()
    {
        IValueCalculator laskin = super.getCalculator();
        if (laskin instanceof IObjectCalculator)
        {
            // Any other kind of calculator set through the inherited setCalculator is reported as
            // null instead of raising a cast error.
            return (IObjectCalculator) laskin;
        }
        return null;
    }

    @Override
    public PropertyType getPropertyType()
    {
        // Reports no property type, so callers must handle null.
        return null;
    }
}
