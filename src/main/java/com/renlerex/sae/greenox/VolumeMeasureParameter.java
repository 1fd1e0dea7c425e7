/*
 * Supplies a volume-measure constraint parameter whose value is a Double, formatted and parsed
 * through the volume format of the unit settings singleton. The setting panel is built lazily on
 * first request and cached in the inherited settingPanel field, and the setter can replace it at
 * any time. The default value is recomputed on every call by parsing the stored default string,
 * with zero as the fallback.
 */
package com.renlerex.sae.greenox;

import com.renlerex.sae.util.LocalizedString;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.VolumeFormat;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Class represents a constraint parameter of type VOLUME_MEASURE
 * for the {@link Constraint}s. The value stored
 * for this parameter will be of type {@link Double}
 */
@ExtensionInterface
public class VolumeMeasureParameter
    extends ValueWithUnitParameter
{
    static final long serialVersionUID = 3254720369457414748L;

    public VolumeMeasureParameter(String name, LocalizedString label, LocalizedString description, Object defaultValue)
    {
        super(name, label, description, defaultValue);
    }


    public VolumeMeasureParameter(Constraint parent, String name)
    {
        super(parent, name);
    }

    @Override
    public ConstraintParameterSettingPanel<VolumeMeasureParameter> getSettingParameterPanel()
    {
        // The panel is built only once; later calls return the cached or injected panel, so a
        // change to the unit settings does not rebuild it.
        if (settingPanel == null) {
            VolumeFormat format = UnitSettingPlugin.getInstance().getVolumeFormat();
            settingPanel = new ValueWithUnitParameterSettingPanel(format, this);
        }
        return settingPanel;
    }

    public void setSettingParameterPanel(ValueWithUnitParameterSettingPanel panel)
    {
        settingPanel = panel;
    }

    @Override
    public ConstraintParameterTypeEnumeration getType()
    {
        return ConstraintParameterTypeEnumeration.VOLUME_MEASURE;
    }

    @Override
    public String getValueAsString()
    {
        Double value = (Double) getValue();
        if (value == null) {
            // A null value renders as an empty string rather than as a formatted zero.
            return "";
        }
        return UnitSettingPlugin.getInstance().getVolumeFormat().format(value);
    }

    @Override
    public Object getDefaultValue()
    {
        // Zero is returned when there is no default string or when parsing throws; the failure is
        // only printed, not propagated.
        Double ret = new Double(0.0d);
        String defaultValueString = getDefaultValueString();

        if (defaultValueString != null) {
            try {
                VolumeFormat format = UnitSettingPlugin.getInstance().getVolumeFormat();
                // The parsed number is unboxed to a primitive double and boxed again, so the
                // result is always a Double.
                ret = new Double(format.parse(defaultValueString).doubleValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }
}
