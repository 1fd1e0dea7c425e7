package com.renlerex.saf.plugins.java3dplugin.ui;

import com.renlerex.sae.renlerex.construction.GlobalCoordinateSettings;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.saf.core.settings.AbstractSetting;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * The global coordinate settings of the current model (offset, rotation angle and pivot), with
 * which markups show coordinates. The value lives in the model: {@link #update()} reads it from
 * the current model, and committing a value writes it there.
 */
@ExtensionInterface
public class ModelSetting extends AbstractSetting<GlobalCoordinateSettings>
{
    public ModelSetting(String key, GlobalCoordinateSettings value)
    {
        super(key, value);
    }

    /**
     * Reads the settings of the current model; without a model the setting is disabled.
     */
    public void update()
    {
        SModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
        GlobalCoordinateSettings settings = new GlobalCoordinateSettings();
        settings.set(model != null ? model.getGlobalCoordinateSettings() : null);
        value = settings;
        editValue = settings;
        setEnabled(model != null);
    }

    @Override
    public void setValue(GlobalCoordinateSettings newValue)
    {
        value = newValue;
        editValue = newValue;
        SModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
        if (model != null)
        {
            GlobalCoordinateSettings settings = new GlobalCoordinateSettings();
            settings.set(newValue);
            model.setGlobalCoordinateSettings(settings);
        }
        fireValueCommited();
    }

    @Override
    public void resetValue()
    {
        setValue(new GlobalCoordinateSettings());
    }
}
