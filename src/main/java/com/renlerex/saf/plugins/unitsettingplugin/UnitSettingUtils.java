/*
 * Maps a quantity type, given as a format class or a boxed number class, to the matching format
 * from UnitSettingPlugin, and builds Swing table renderers and editors on that format.
 * getFormatByType is the one mapping every other method shares. The rounding path wraps an editor
 * in RoundingCellEditor so that committed values are cut to the format's precision by
 * getRoundedInternalValue. Quantities ties each quantity to its class, renderer, editor and
 * localized name, and two helpers register defaults on a JTable.
 */
package com.renlerex.saf.plugins.unitsettingplugin;

import com.renlerex.saf.core.ui.SafDatePickerCellEditor;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

@ExtensionInterface
public class UnitSettingUtils
{
    public static TableCellRenderer getTableCellRenderer(Class<?> format)
    {
        // A date format is neither a UnitFormat nor a NumberFormat, so DateFormat.class falls
        // through to the last branch. That branch renders with the plugin's shared date format,
        // not the date-only format that getFormatByType returns.
        Format formatFormat = getFormatByType(format);

        if(formatFormat instanceof UnitFormat<?>) {
            return new FormattedTableCellRenderer((UnitFormat<?>)formatFormat);
        } else if(formatFormat instanceof NumberFormat) {
            return new FormattedTableCellRenderer((NumberFormat)formatFormat);
        } else if(DateFormat.class.equals(format)) {
            return new FormattedTableCellRenderer(UnitSettingPlugin.getInstance().getDateFormat());
        }

        // Any class with no known format gets null.
        return null;
    }


    public static Format getFormatByType(Class<?> format)
    {
        Format formatFormat = null;

        // Classes are compared by identity. Double shares the decimal format of
        // DecimalFormat.class, which is the calling thread's own instance. Integer gets a new
        // integer instance on each call, while all the other formats come from the plugin. Unknown
        // classes return null.
        if(format == LengthFormat.class) {
            formatFormat = UnitSettingPlugin.getInstance().getLengthFormat();
        } else if(format == AreaFormat.class) {
            formatFormat = UnitSettingPlugin.getInstance().getAreaFormat();
        } else if(format == VolumeFormat.class) {
            formatFormat = UnitSettingPlugin.getInstance().getVolumeFormat();
        } else if(format == PercentFormat.class) {
            formatFormat = UnitSettingPlugin.getInstance().getPercentFormat();
        } else if(format == AngleFormat.class) {
            formatFormat = UnitSettingPlugin.getInstance().getAngleFormat();
        } else if(format == DecimalFormat.class || format == Double.class) {
            formatFormat = UnitSettingPlugin.getInstance().getDecimalFormat();
        } else if(format == Integer.class) {
            formatFormat = DecimalFormat.getIntegerInstance();
        } else if(format == DateFormat.class) {
            formatFormat = UnitSettingPlugin.getInstance().getDateOnlyFormat();
        }

        return formatFormat;
    }


    public static Double getRoundedInternalValue(Double internalValue, Class<?> format)
    {
        // A null value is returned as null.
        if(internalValue != null) {
            Format formatFormat = getFormatByType(format);
            if(formatFormat instanceof UnitFormat<?>) {
                // Unit formats round through their current unit type, so the result follows the
                // user's settings at call time.
                internalValue = ((UnitFormat<?>)formatFormat).getUnitType()
                    .getRoundedInternalValue(internalValue);
            } else if(formatFormat instanceof DecimalFormat) {
                // Other number formats round to their maximum fraction digits. Formats that are
                // neither, or a null format for an unmapped class, leave the value unchanged.
                int decimals = ((DecimalFormat)formatFormat).getMaximumFractionDigits();

                // Round the (external) value of the newly committed cell value to desired
                // precision
                double roundFactor = decimals > 0 ? Math.pow(10.0, decimals) : 1.0;
                // Halves round to even, as the format does: with 2 fraction digits, 3.14159 gives
                // rint(314.159) / 100 = 3.14, and 2.5 with 0 digits gives 2.0, as shown.
                internalValue = Math.rint(internalValue * roundFactor) / roundFactor;
            }
        }
        return internalValue;
    }


    public static double getExternalValue(Double internalValue, Class<?> format)
    {
        // Null yields 0.0. For unit formats the value is divided by the unit type's coefficient,
        // so a coefficient of 1000 turns 2500 into 2.5. All other formats return the internal
        // value unchanged.
        if(internalValue != null) {
            Format formatFormat = getFormatByType(format);
            double externalValue = internalValue;

            if(formatFormat instanceof UnitFormat<?>) {
                externalValue = ((UnitFormat<?>)formatFormat).getUnitType()
                    .getExternalValue(internalValue);
            }

            return externalValue;
        }
        return 0.0;
    }


    public static TableCellEditor getTableCellEditor(Class<?> format)
    {
        // This follows the same mapping as the renderer: unit and number formats get a
        // FormattedCellEditor, DateFormat.class gets a date picker, and anything else gets null.
        Format formatFormat = getFormatByType(format);

        if(formatFormat instanceof UnitFormat<?>) {
            return new FormattedCellEditor((UnitFormat<?>)formatFormat);
        } else if(formatFormat instanceof NumberFormat) {
            return new FormattedCellEditor((NumberFormat)formatFormat);
        } else if(DateFormat.class.equals(format)) {
            return new SafDatePickerCellEditor();
        }

        return null;
    }


    /**
     * Common method for providing table cell editors from which the value is rounded to the
     * precision of the format.
     *
     * @param format Format Class
     * @return TableCellEditor for correct format
     */
    public static TableCellEditor getRoundingCellEditor(Class<?> format)
    {
        TableCellEditor fullPrecisionEditor = getTableCellEditor(format);

        // date editors are returned as is, without rounding
        if(fullPrecisionEditor instanceof SafDatePickerCellEditor) {
            return fullPrecisionEditor;
        } else if(fullPrecisionEditor != null) {
            return new RoundingCellEditor(fullPrecisionEditor, format);
        }

        // An unmapped class has no editor to wrap, so null is passed on.
        return null;
    }

    /**
     * Enumeration defining the different quantity types provided by the plugin.
     */
    public static enum Quantities
    {
        LENGTH(LengthFormat.class),
        AREA(AreaFormat.class),
        VOLUME(VolumeFormat.class),
        PERCENT(PercentFormat.class),
        ANGLE(AngleFormat.class),
        DECIMAL(DecimalFormat.class),
        /**
         * INTEGER uses Integer.class, so its renderer and editor use the integer format.
         */
        INTEGER(Integer.class);

        /**
         * Each constant keeps the class passed on to UnitSettingUtils, so DECIMAL, PERCENT and
         * ANGLE resolve to the per-thread format of whichever thread asks for the renderer or
         * editor.
         */
        private Class<?> quantityType;

        private Quantities(Class<?> quantityType)
        {
            this.quantityType = quantityType;
        }

        /**
         * Returns a table cell renderer for the type.
         * @return The renderer
         */
        public TableCellRenderer getTableCellRenderer()
        {
            // A new renderer is built on every call.
            return UnitSettingUtils.getTableCellRenderer(this.quantityType);
        }

        /**
         * Returns a rounding cell editor for the type.
         * @return The editor
         */
        public TableCellEditor getCellEditor()
        {
            return UnitSettingUtils.getRoundingCellEditor(this.quantityType);
        }

        @Override
        public String toString()
        {
            // The label comes from the plugin's bundle under a key ending in the constant's name,
            // for example UnitSettingUtils.Quantities.LENGTH.
            return UnitSettingPlugin.getInstance().getString("UnitSettingUtils.Quantities."
                + this.name());
        }
    };

    // Cell editor class that rounds values to the precision defined by the format type
    private static class RoundingCellEditor implements TableCellEditor
    {

        /**
         * The wrapped editor does all the work; cellType only chooses how the value it returns is
         * rounded.
         */
        private final TableCellEditor editor;
        private final Class<?> cellType;


        private RoundingCellEditor(TableCellEditor editor, Class<?> cellType)
        {
            this.editor = editor;
            this.cellType = cellType;
        }


        @Override
        public Object getCellEditorValue()
        {
            Object value = editor.getCellEditorValue();

            // Only the returned value is changed: a non-null value is treated as a Double and
            // rounded for the cell's type. Every other call goes straight to the wrapped editor.
            if(value != null) {
                value = UnitSettingUtils.getRoundedInternalValue((Double)value, cellType);
            }
            return value;
        }


        @Override
        public boolean isCellEditable(final EventObject anEvent)
        {
            return editor.isCellEditable(anEvent);
        }


        @Override
        public boolean shouldSelectCell(final EventObject anEvent)
        {
            return editor.shouldSelectCell(anEvent);
        }


        @Override
        public boolean stopCellEditing()
        {
            return editor.stopCellEditing();
        }


        @Override
        public void cancelCellEditing()
        {
            editor.cancelCellEditing();
        }


        @Override
        public void addCellEditorListener(final CellEditorListener l)
        {
            editor.addCellEditorListener(l);
        }


        @Override
        public void removeCellEditorListener(final CellEditorListener l)
        {
            editor.removeCellEditorListener(l);
        }


        @Override
        public Component getTableCellEditorComponent(final JTable table, final Object value,
            final boolean isSelected,
            final int row, final int column)
        {
            return editor.getTableCellEditorComponent(table, value, isSelected, row, column);
        }
    }


    /**
     * Utility to set all default cell renderers for the given JTable.
     *
     * @param table a JTable
     */
    public static void setDefaultCellRenderers(final JTable table)
    {
        // Renderers are built on the calling thread, so the decimal, percent and angle renderers
        // hold that thread's own formats. Date columns render date-only here, and Integer columns
        // get no renderer from this method.
        table.setDefaultRenderer(LengthFormat.class, Quantities.LENGTH.getTableCellRenderer());
        table.setDefaultRenderer(AreaFormat.class, Quantities.AREA.getTableCellRenderer());
        table.setDefaultRenderer(VolumeFormat.class, Quantities.VOLUME.getTableCellRenderer());
        table.setDefaultRenderer(PercentFormat.class, Quantities.PERCENT.getTableCellRenderer());
        table.setDefaultRenderer(DecimalFormat.class, Quantities.DECIMAL.getTableCellRenderer());
        table.setDefaultRenderer(AngleFormat.class, Quantities.ANGLE.getTableCellRenderer());
        table.setDefaultRenderer(DateFormat.class,
            new FormattedTableCellRenderer(UnitSettingPlugin.getInstance().getDateOnlyFormat()));
    }


    /**
     * Utility to set all default cell editors for the given JTable.
     *
     * @param table a JTable
     */
    public static void setDefaultCellEditors(final JTable table)
    {
        // Only length, area, volume and percent get editors here. They are plain
        // FormattedCellEditors with no rounding wrapper, and the percent editor holds the calling
        // thread's PercentFormat.
        table.setDefaultEditor(LengthFormat.class, new FormattedCellEditor(UnitSettingPlugin
            .getInstance().getLengthFormat()));
        table.setDefaultEditor(AreaFormat.class, new FormattedCellEditor(UnitSettingPlugin
            .getInstance().getAreaFormat()));
        table.setDefaultEditor(VolumeFormat.class, new FormattedCellEditor(UnitSettingPlugin
            .getInstance().getVolumeFormat()));
        table.setDefaultEditor(PercentFormat.class, new FormattedCellEditor(UnitSettingPlugin
            .getInstance().getPercentFormat()));
    }
}
