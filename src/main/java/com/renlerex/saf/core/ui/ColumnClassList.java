package com.renlerex.saf.core.ui;

import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.unitsettingplugin.AngleFormat;
import com.renlerex.saf.plugins.unitsettingplugin.AreaFormat;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.PercentFormat;
import com.renlerex.saf.plugins.unitsettingplugin.VolumeFormat;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.MissingResourceException;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * A list to choose the format of a table column from: text, numbers, yes/no, and optionally the
 * unit formats and dates. The items are the classes of the values or formats.
 */
@ExtensionInterface
public class ColumnClassList extends JComboBox<Class<?>>
{
    private static final long serialVersionUID = 1L;

    /**
     * A list of the given classes.
     *
     * @param selected the class selected first, or null for the first one
     */
    public ColumnClassList(Class<?> selected, Class<?>... classes)
    {
        super(classes);
        setRenderer(new DefaultListCellRenderer()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                boolean isSelected, boolean cellHasFocus)
            {
                return super.getListCellRendererComponent(list, getDisplayName((Class<?>) value),
                    index, isSelected, cellHasFocus);
            }
        });
        if (selected != null)
        {
            setSelectedItem(selected);
        }
    }

    /**
     * A list of the text, number and yes/no formats.
     *
     * @param selected the class selected first, or null for the first one
     * @param withUnits whether the length, area, volume, angle and percent formats are offered
     * @param withDate whether the date format is offered
     */
    public ColumnClassList(Class<?> selected, boolean withUnits, boolean withDate)
    {
        this(selected, classes(withUnits, withDate));
    }

    private static Class<?>[] classes(boolean withUnits, boolean withDate)
    {
        List<Class<?>> list = new ArrayList<Class<?>>(Arrays.<Class<?>>asList(String.class,
            Integer.class, Double.class, Boolean.class));
        if (withUnits)
        {
            list.addAll(Arrays.<Class<?>>asList(LengthFormat.class, AreaFormat.class,
                VolumeFormat.class, AngleFormat.class, PercentFormat.class));
        }
        if (withDate)
        {
            list.add(DateFormat.class);
        }
        return list.toArray(new Class<?>[list.size()]);
    }

    /**
     * The name shown for a class: the text of "ColumnClassList.&lt;simple name&gt;" in the
     * application resources, or the simple name.
     */
    public static String getDisplayName(Class<?> c)
    {
        if (c == null)
        {
            return "";
        }
        try
        {
            return Application.getResources().getString("ColumnClassList." + c.getSimpleName());
        }
        catch (MissingResourceException e)
        {
            return c.getSimpleName();
        }
    }
}
