/*
 * A right-aligned table renderer that turns IDoubleProperty cell values into text. It picks the
 * plug-in's plain number, length, area, volume or angle format by the property's quantity type
 * code. The resulting string goes to the default renderer. Quantity codes with no case here, such
 * as 4, and values that are not properties pass through unchanged.
 */
package com.renlerex.saf.plugins.unitsettingplugin;

import com.renlerex.sai.pmi.IDoubleProperty;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer for measure values
 */

@ExtensionInterface
public class DoublePropertyTableCellRenderer extends DefaultTableCellRenderer
{

    public DoublePropertyTableCellRenderer()
    {
        super();
        setHorizontalAlignment(SwingConstants.RIGHT);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
        boolean hasFocus, int row, int column)
    {

        if (value instanceof IDoubleProperty) {
            IDoubleProperty dblProp = (IDoubleProperty)value;

            double dblVal = dblProp.getDoubleValue();

            // Codes map as 0 plain number, 1 length, 2 area, 3 volume and 5 angle; code 5 sends
            // the stored radians to the angle format, which shows degrees, so π appears as 180
            // degrees.
            switch (dblProp.getQuantityType()) {

                case 0:
                    // No quantity: use the default format.
                    value = UnitSettingPlugin.getInstance().getDecimalFormat().format(dblVal);
                    break;

                case 1:
                    // Length: assume that value is in meters.
                    value = UnitSettingPlugin.getInstance().getLengthFormat().format(dblVal);
                    break;

                case 2:
                    // Area: assume that value is in square meters.
                    value = UnitSettingPlugin.getInstance().getAreaFormat().format(dblVal);
                    break;

                case 3:
                    // Volume: assume that value is in cubic meters.
                    value = UnitSettingPlugin.getInstance().getVolumeFormat().format(dblVal);
                    break;

                case 5:
                    // Angle
                    value = UnitSettingPlugin.getInstance().getAngleFormat().format(dblVal);
                    break;

                default:
                    break;
            }
        }
        // The formatted string has replaced the cell value before the superclass sets the label
        // text.
        return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }
}
