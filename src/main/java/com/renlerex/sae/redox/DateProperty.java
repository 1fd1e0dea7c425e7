/*
 * Date-valued entity property whose string input and output go through the date format of the unit
 * settings singleton. Every setter converges on the primitive setter, with customized set to true
 * for setDateValue and to false for setDefaultValue and the one-argument overloads. An attached
 * date calculator is evaluated against the parent entity cast to a component.
 */
package com.renlerex.sae.redox;

import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IDateCalculator;
import com.renlerex.sai.pmi.IDateProperty;
import com.renlerex.sai.pmi.IValueCalculator;
import com.renlerex.smc.api.model.PropertyType;
import com.renlerex.util.extensions.ExtensionInterface;

import java.text.ParseException;
import java.util.Date;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Date property of a Component-Entity.
 */
@ExtensionInterface
public class DateProperty
extends Property
implements IDateProperty
{
    static final long serialVersionUID = -6063377163348822486L;

    private static final Logger logger = LoggerFactory.getLogger(DateProperty.class);

    public DateProperty(Entity parent)
    {
        super(parent);
    }

    public DateProperty(Entity parent, Date defaultValue)
    {
        super(parent, defaultValue);
    }

    @Override
    public Date getDateValue()
    {
        return (Date) getValue();
    }

    public String getStringValue()
    {
        Date value = getDateValue();
        // A null date yields null rather than an empty string.
        return (value != null ? UnitSettingPlugin.getInstance().getDateFormat().format(value) : null);
    }

    public void setValue(Date value)
    {
        setValue(value, false);
    }

    public void setValue(Date value, boolean customized)
    {
        // The cast to Object selects the protected override instead of calling this overload
        // again.
        setValue((Object) value, customized);
    }


    public void setValue(String value)
    {
        setValue(value, false);
    }

    @SneakyThrows
    public void setValue(String value, boolean customized)
    {
        try {
            // Which strings are accepted depends on the current date format in the unit settings.
            // A ParseException is logged and rethrown, and @SneakyThrows lets this checked
            // exception escape without being declared.
            setValue(UnitSettingPlugin.getInstance().getDateFormat().parse(value), customized);
        } catch (ParseException e) {
            logger.error("{}", e.getLocalizedMessage());
            // rethrow the exception if the value could not be parsed.
            throw e;
        }
    }


    @Override
    protected void setValue(Object obj, boolean customized)
    {
        setValuePrimitive(obj, customized);
    }

    @Override
    protected Object calculateValue(IValueCalculator theCalculator)
    {
        // The calculator must be a date calculator and the parent an IComponent, or the casts
        // throw ClassCastException.
        return ((IDateCalculator) theCalculator).calculateValue((IComponent) getParent());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDateCalculator(IDateCalculator calc)
    {
        super.setCalculator(calc);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDefaultValue(Date defaultValue)
    {
        setValue(defaultValue, false);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setDateValue(Date defaultValue)
    {
        setValue(defaultValue, true);
    }

    @Override
    public IDateCalculator getDateCalculator()
    {
        IDateCalculator ret = null;
        IValueCalculator calculator = super.getCalculator();
        // Returns null when no calculator is set or when the one set is of another kind.
        if (calculator instanceof IDateCalculator) {
            ret = (IDateCalculator) calculator;
        }
        return ret;
    }

    @Override
    public PropertyType getPropertyType()
    {
        return PropertyType.Date;
    }
}
