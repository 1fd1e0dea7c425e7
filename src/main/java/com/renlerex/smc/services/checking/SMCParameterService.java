/*
 * Reads typed values of the current rule's control parameters by key. Each getter looks the
 * parameter up on the constraint, checks its runtime type, and returns a default (null, false, 0
 * or 0.0) when no parameter of a matching type is found. A missing key and a parameter of another
 * type therefore look the same to the caller. Table, filter and property parameters come back
 * wrapped in new adapter objects on every call. setConstraint must be called before any getter, or
 * the lookup throws a NullPointerException.
 */
package com.renlerex.smc.services.checking;

import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.greenox.IntegerParameter;
import com.renlerex.sae.greenox.LengthMeasureParameter;
import com.renlerex.sae.greenox.PropertyParameter;
import com.renlerex.sae.greenox.RealParameter;
import com.renlerex.sae.greenox.StringParameter;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.ValueWithUnitParameter;
import com.renlerex.smc.api.SMC;
import com.renlerex.smc.api.checking.ParameterService;
import com.renlerex.smc.api.checking.ParameterTable;
import com.renlerex.smc.api.color.IntColor;
import com.renlerex.smc.api.filter.EntityFilter;
import com.renlerex.smc.api.model.PropertyReference;
import com.renlerex.smc.services.filter.SMCFilter;
import com.renlerex.smc.services.units.Converter;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * {@link ParameterService} implementation for Renlerex Model Checker.
 *
 */
@ExtensionInterface
final class SMCParameterService implements ParameterService
{
    private final SMC smc;
    /**
     * Null until setConstraint runs; every getter except getColor dereferences it.
     */
    private Constraint constraint;

    /**
     * Constructs a new SMCParameterService.
     *
     * @param smc
     *            SMC reference to a host application
     */
    public SMCParameterService(SMC smc)
    {
        this.smc = smc;
    }

    /**
     * Sets SMC rule entity reference for this parameter.
     *
     * @param constraint
     *            SMC rule entity reference for this parameter
     */
    public void setConstraint(Constraint constraint)
    {
        this.constraint = constraint;
    }

    @Override
    public String getString(String key)
    {
        String value = null;
        // If the lookup gives null, neither instanceof test matches and null is returned.
        ConstraintParameter cp = constraint.getControlParameter(key);
        if (cp instanceof StringParameter)
        {
            value = ((StringParameter)cp).getValueAsString();
        }
        else if (cp instanceof EnumerationParameter)
        {
            // An enumeration parameter is also readable as a string, so callers can use getString
            // for either kind.
            value = ((EnumerationParameter)cp).getValueAsString();
        }
        return value;
    }

    @Override
    public boolean getBoolean(String key)
    {
        // False is also returned for a missing or non-boolean parameter, so a caller cannot tell
        // "unset" from "false".
        boolean value = false;
        ConstraintParameter cp = constraint.getControlParameter(key);
        if (cp instanceof BooleanParameter)
        {
            value = ((BooleanParameter)cp).getBooleanValue();
        }
        return value;
    }

    @Override
    public IntColor getColor(String key)
    {
        // Color parameters are not supported.
        return null;
    }

    @Override
    public int getInt(String key)
    {
        // Zero is also the result for a missing or non-integer key.
        int value = 0;
        ConstraintParameter cp = constraint.getControlParameter(key);
        if (cp instanceof IntegerParameter)
        {
            value = ((IntegerParameter)cp).getIntValue();
        }
        return value;
    }

    @Override
    public double getDouble(String key)
    {
        double value = 0.0;
        ConstraintParameter cp = constraint.getControlParameter(key);
        // RealParameter is tested first, and its value is returned with no unit handling.
        if (cp instanceof RealParameter)
        {
            value = ((RealParameter)cp).getDoubleValue();
        }
        else if (cp instanceof ValueWithUnitParameter)
        {
            // Values with any unit other than length keep their stored number unchanged.
            value = ((ValueWithUnitParameter)cp).getDoubleValue();
            // The length check sits inside the unit branch, so only a length parameter that is
            // also a ValueWithUnitParameter is converted.
            if (cp instanceof LengthMeasureParameter)
            {
                // Length values are converted from millimetres to metres.
                value = Converter.MM_TO_M.convert(value);
            }
        }
        return value;
    }

    @Override
    public ParameterTable getTable(String key)
    {
        SMCParameterTable tableObject = null;
        ConstraintParameter cp = constraint.getControlParameter(key);
        if (cp instanceof TableParameter)
        {
            TableParameter tableParam = (TableParameter)cp;
            // The wrapper keeps the parameter itself and reads the row count, column count and
            // cells from it on each call, so it reflects the parameter's values at the time of
            // each read.
            tableObject = new SMCParameterTable(tableParam);
        }
        return tableObject;
    }

    @Override
    public EntityFilter getFilter(String key)
    {
        SMCFilter filterObject = null;
        ConstraintParameter cp = constraint.getControlParameter(key);
        if (cp instanceof FilterParameter)
        {
            FilterParameter filterParam = (FilterParameter)cp;
            // The filter is fetched from the parameter at call time, and a new SMCFilter wraps it
            // on each call.
            filterObject = new SMCFilter(filterParam.getFilter());
        }
        return filterObject;
    }

    @Override
    public PropertyReference getPropertyReference(String key)
    {
        SMCPropertyReference propertyReference = null;
        ConstraintParameter cp = constraint.getControlParameter(key);
        if (cp instanceof PropertyParameter)
        {
            PropertyParameter pp = (PropertyParameter)cp;
            // Returning early here matters, because the SMCPropertyReference constructor rejects a
            // null reference with a NullPointerException.
            if (pp.getPropertyReference() == null)
            {
                return null;
            }
            propertyReference = new SMCPropertyReference(pp.getPropertyReference());
        }
        return propertyReference;
    }
}
