/*
 * Renders table cells with the plugin's current volume format, fetched from the plugin singleton
 * on every getFormat call rather than held in a field.
 */
package com.renlerex.saf.plugins.unitsettingplugin.ui;

import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.text.Format;

@ExtensionInterface
public class VolumeCellRenderer extends FormatCellRenderer
{
    private static final long serialVersionUID = 1L;

    @Override
    public Format getFormat()
    {
        return UnitSettingPlugin.getInstance().getVolumeFormat();
    }
}
