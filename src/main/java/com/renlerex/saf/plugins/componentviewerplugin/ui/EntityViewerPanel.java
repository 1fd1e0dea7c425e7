/*
 * Shows one entity's item fields in a read-only, three-column table (field, value, status) and
 * lets the user act on them. setComponent fills the model by reading the entity's item fields
 * through reflection. Every popup action first finds the selected row's property with
 * getSelectedProperty, then calls a property method, then refreshes that row with updateRowStatus.
 * A toolbar id field looks an entity up in the product model. Clicking an entity-valued cell
 * passes that entity to the plugin's viewComponent. All of these paths share the entity field, so
 * they act on whatever setComponent last received.
 */
package com.renlerex.saf.plugins.componentviewerplugin.ui;

import com.renlerex.sae.redox.ChangeDialogInterface;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.res.SaeRes;
import com.renlerex.sae.ui.AskValueDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.core.ui.SafTable;
import com.renlerex.saf.plugins.componentviewerplugin.ComponentViewerPlugin;
import com.renlerex.saf.plugins.modelfactory.ProductModelFactory;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

@ExtensionInterface
public class EntityViewerPanel extends JPanel
{
    private static final long serialVersionUID = 1L;

    /**
     * Current entity; getSelectedProperty reads field values from it by reflection, so it must
     * match the rows that setComponent last wrote.
     */
    private Entity entity;

    private final EntityViewerTableModel model;
    private final SafTable table;
    private final JFormattedTextField idField;
    /**
     * Read-only text field in the toolbar that shows the current entity's toString, set by
     * updateSystemName.
     */
    private final JTextField systemNameLabel = new JTextField(8);

    private final FieldNameComparator fieldComparator = new FieldNameComparator();

    private final JPopupMenu popupMenu = new JPopupMenu();

    /**
     * Each action also serves as the action of a JMenu below; calling its actionPerformed rebuilds
     * that submenu's items for the selected row.
     */
    private final DependencyAction dependencyActionFrom;
    private final DependencyAction dependencyActionTo;

    private final JMenu fromDependencyMenu;
    private final JMenu toDependencyMenu;

    /**
     * Forwards presses (popup handling) and clicks (entity navigation) to the panel's own
     * handlers.
     */
    private MouseAdapter tableMouseAdapter = new MouseAdapter()
    {
        @Override
        public void mousePressed(MouseEvent e)
        {
            handleMousePressed(e);
        }

        @Override
        public void mouseClicked(MouseEvent e)
        {
            handleMouseClicked(e);
        }
    };

    public EntityViewerPanel()
    {
        super(new BorderLayout());

        final ComponentViewerPlugin plugin = ComponentViewerPlugin.getInstance();
        ResourceBundle res = plugin.getResources();

        DefaultViewToolBar viewToolBar = null;

        final String[] columnNames = {
                res.getString("EntityViewer_Property"),
                res.getString("EntityViewer_Value"),
                res.getString("EntityViewer_Status"), };

        // Starts with one row and three columns; setComponent grows the row count as needed.
        model = new EntityViewerTableModel(1, 3);
        model.setColumnIdentifiers(columnNames);

        table = new SafTable(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setCellSelectionEnabled(false);
        table.addMouseListener(tableMouseAdapter);
        // Renderer for any cell whose column class has no more specific renderer; it shows a Field
        // by its name and an Entity in blue.
        table.setDefaultRenderer(Object.class, new EntityViewerTableCellRenderer());

        dependencyActionFrom = new DependencyAction(plugin, true);
        dependencyActionTo = new DependencyAction(plugin, false);

        // The submenus take their names from the actions and start empty until a right press fills
        // them.
        fromDependencyMenu = new JMenu(dependencyActionFrom);
        toDependencyMenu = new JMenu(dependencyActionTo);

        popupMenu.add(new CalculateAction(plugin));
        popupMenu.add(new RemoveAction(plugin));
        popupMenu.add(new RefreshAction(plugin));
        popupMenu.add(new SetValueAction(plugin, this));
        popupMenu.add(fromDependencyMenu);
        popupMenu.add(toDependencyMenu);

        // Column reordering is off, so the fixed indices 0 to 2 used by getValueAt and setValueAt
        // always refer to field, value and status.
        table.getTableHeader().setReorderingAllowed(false);

        viewToolBar = new DefaultViewToolBar("EntityViewer");
        viewToolBar.add(new JLabel("id: "));
        // Integer format without grouping, so 12345 shows as "12345" rather than "12,345", which
        // Integer.parseInt in FindEntityAction could not parse.
        NumberFormat format = DecimalFormat.getIntegerInstance();
        format.setGroupingUsed(false);
        idField = new JFormattedTextField(format);
        viewToolBar.add(idField);
        viewToolBar.add(new FindEntityAction(plugin));
        viewToolBar.add(systemNameLabel);
        systemNameLabel.setEditable(false);

        add(viewToolBar, BorderLayout.NORTH);
        add(Ui.createScrollPane(table, -1, false), BorderLayout.CENTER);
    }

    /**
     * Returns the property held by the field of the selected row, or null.
     */
    private Property getSelectedProperty()
    {
        // Reads column 0 of the selected row, where setComponent stores the Field object itself,
        // and reads that field's value from the entity. It returns null when no row is selected,
        // when the cell holds no Field, when the field's type is not a Property, or when access
        // fails.
        Property property = null;
        int row = table.getSelectedRow();
        Object o = row < 0 ? null : table.getValueAt(row, 0);

        if (o instanceof Field)
        {
            Field field = (Field) o;

            if (Property.class.isAssignableFrom(field.getType()))
            {
                try
                {
                    property = (Property) field.get(entity);
                }
                catch (final IllegalAccessException e)
                {
                }
            }
        }
        return property;
    }

    private void handleMousePressed(MouseEvent e)
    {
        // Exact equality means the popup opens only for a plain right press, not one combined with
        // Shift, Ctrl or other modifier masks.
        if (e.getModifiers() == MouseEvent.BUTTON3_MASK)
        {
            int x = e.getX();
            int y = e.getY();

            // Rebuilds both dependency submenus for the row selected at this moment, so the popup
            // lists the current property's dependencies.
            dependencyActionFrom.actionPerformed(null);
            dependencyActionTo.actionPerformed(null);

            popupMenu.show(table, x, y);
        }
        else if (e.getButton() == MouseEvent.BUTTON1)
        {
            // A left press hides any open popup.
            popupMenu.setVisible(false);
        }
    }

    private void handleMouseClicked(MouseEvent e)
    {
        if (e.getButton() == MouseEvent.BUTTON1)
        {
            JTable table = (JTable) e.getSource();
            if (table.getSelectedColumns().length == 1)
            {
                int col = table.getSelectedColumn();
                if (table.getSelectedRows().length == 1)
                {
                    // Column 1 holds the Entity object for entity-valued fields; a single-cell
                    // left click on such a value opens that entity in the viewer.
                    Object o = table.getValueAt(table.getSelectedRow(), col);
                    if (o instanceof Entity)
                    {
                        ComponentViewerPlugin plugin = ComponentViewerPlugin.getInstance();
                        plugin.viewComponent((Entity) o);
                    }
                }
            }
        }
    }

    public void setComponent(Entity entity)
    {
        this.entity = entity;
        // A null or deleted entity hides the panel and leaves the old rows in the model; the
        // entity field is still replaced.
        if (this.entity == null || this.entity.isDeleted())
        {
            setVisible(false);
            return;
        }

        Field[] fields = entity.getItemFields(false);

        // Rows are ordered by field name, so row positions depend on sorting and not on
        // declaration order.
        Arrays.sort(fields, fieldComparator);

        // Rows only grow, never shrink; surplus rows from an earlier, larger entity are blanked
        // below instead of removed.
        if (table.getRowCount() < fields.length)
        {
            model.setNumRows(fields.length);
        }

        int cols = model.getColumnCount();
        // Example: after a 10-field entity, showing a 6-field one keeps 10 rows and sets rows 6 to
        // 9 to null in every column.
        for (int i = fields.length; i < table.getRowCount(); ++i)
        {
            for (int j = 0; j < cols; ++j)
            {
                model.setValueAt(null, i, j);
            }
        }

        for (int i = 0; i < fields.length; ++i)
        {
            Item item = null;
            // The Field itself goes into column 0; the renderer shows its name and
            // getSelectedProperty reads it back.
            model.setValueAt(fields[i], i, 0);
            // Status is cleared first, so rows for entities, nulls or inaccessible fields show no
            // stale status.
            model.setValueAt(null, i, 2);
            try
            {
                item = (Item) fields[i].get(entity);
            }
            catch (IllegalAccessException e)
            {
            }

            if (item == null)
            {
                model.setValueAt(null, i, 1);
            }
            else if (item instanceof Property)
            {
                Property property = (Property) item;
                String statusString = Property.getStatusAsString(property.getStatus());

                model.setValueAt(statusString, i, 2);
                // A property that holds no value gets a blank value cell; checkValue supplies the
                // displayed value otherwise.
                if (property.isValue())
                {
                    model.setValueAt(property.checkValue(), i, 1);
                }
                else
                {
                    model.setValueAt(null, i, 1);
                }
            }
            else if (item instanceof Entity)
            {
                // The Entity object is stored as-is, which lets the renderer colour it and a click
                // navigate to it.
                model.setValueAt(item, i, 1);
            }
        }

        // The table is repainted and the panel made visible again after a null or deleted entity
        // hid it.
        table.repaint();

        if (!isVisible())
        {
            setVisible(true);
        }

        updateSystemName();
    }

    private void updateSystemName()
    {
        systemNameLabel.setText(entity.toString());
    }

    /**
     * Repeats setComponent's property branch for one row after an action changes the property.
     * Status goes to column 2 and the value, or blank, goes to column 1.
     */
    private void updateRowStatus(Property prop, int row)
    {
        String statusString = Property.getStatusAsString(prop.getStatus());

        table.setValueAt(statusString, row, 2);
        if (prop.isValue())
        {
            table.setValueAt(prop.checkValue(), row, 1);
        }
        else
        {
            table.setValueAt(null, row, 1);
        }

        table.repaint();
    }

    private class FindEntityAction extends AbstractAction
    {
        private static final long serialVersionUID = 1L;

        public FindEntityAction(ComponentViewerPlugin plugin)
        {
            setEnabled(true);

            ResourceBundle res = plugin.getResources();
            String name = res.getString("EntityViewer_FindEntityAction.NAME");
            putValue(NAME, name);
            putValue(ACTION_COMMAND_KEY, name);
            putValue(SHORT_DESCRIPTION,
                    res.getString("EntityViewer_FindEntityAction.SHORT_DESCRIPTION"));
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            int id;

            try
            {
                // Any parse failure, such as empty text, non-digits or a number beyond the int
                // range, shows a message and stops.
                id = Integer.parseInt(idField.getText());
            }
            catch (Exception ex)
            {
                JOptionPane.showMessageDialog(EntityViewerPanel.this, "Value must be numeric",
                        "Error", JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            ProductModelFactory creator = ProductModelFactory.getInstance();
            Model docModel = (Model) creator.getModel();
            // If find returns null or the entity is deleted, nothing happens and no message is
            // shown.
            Entity entity = docModel.find(id);

            if (entity != null && !entity.isDeleted())
            {
                ComponentViewerPlugin plugin = ComponentViewerPlugin.getInstance();
                plugin.viewComponent(entity);
            }
        }
    }

    private class DependencyAction extends AbstractAction
    {
        private static final long serialVersionUID = 1L;

        /**
         * Chooses the direction: true lists the property's getFrom collection, false its getTo
         * collection.
         */
        boolean from;

        public DependencyAction(ComponentViewerPlugin plugin, boolean isFrom)
        {
            from = isFrom;
            setEnabled(true);
            ResourceBundle res = plugin.getResources();
            if (isFrom)
            {
                putValue(NAME, res.getString("EntityViewer_DependencyActionFrom.NAME"));
                putValue(SHORT_DESCRIPTION, res
                        .getString("EntityViewer_DependencyActionFrom.SHORT_DESCRIPTION"));
            }
            else
            {
                putValue(NAME, res.getString("EntityViewer_DependencyActionTo.NAME"));
                putValue(SHORT_DESCRIPTION, res
                        .getString("EntityViewer_DependencyActionTo.SHORT_DESCRIPTION"));
            }
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            JMenu menu = from ? fromDependencyMenu : toDependencyMenu;
            // Items from the previously selected row are dropped first, so the menu stays empty
            // when no property is selected or the collection is null.
            menu.removeAll();

            Property property = getSelectedProperty();
            if (property != null)
            {
                Collection c = null;
                if (from)
                {
                    c = property.getFrom();
                }
                else
                {
                    c = property.getTo();
                }

                if (c != null)
                {
                    for (Object o : c)
                    {
                        // Items carry no action; they only list each dependency's toString.
                        JMenuItem item = new JMenuItem(o.toString());

                        menu.add(item);
                    }

                    menu.setVisible(true);
                }
            }
        }
    }

    private class CalculateAction extends AbstractAction
    {
        private static final long serialVersionUID = 1L;

        public CalculateAction(ComponentViewerPlugin plugin)
        {
            setEnabled(true);
            ResourceBundle res = plugin.getResources();
            putValue(NAME, res.getString("EntityViewer_CalculateAction.NAME"));
            putValue(SHORT_DESCRIPTION, res
                    .getString("EntityViewer_CalculateAction.SHORT_DESCRIPTION"));
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            Property property = getSelectedProperty();

            if (property != null)
            {
                int row = table.getSelectedRow();
                // The returned value is discarded; getValue is called only for its effect, after
                // which the row shows the new status and value.
                property.getValue();

                updateRowStatus(property, row);
            }
        }
    }

    private class RefreshAction extends AbstractAction
    {
        private static final long serialVersionUID = 1L;

        public RefreshAction(ComponentViewerPlugin plugin)
        {
            setEnabled(true);
            ResourceBundle res = plugin.getResources();
            putValue(NAME, res.getString("EntityViewer_RefresAction.NAME"));
            putValue(SHORT_DESCRIPTION, res
                    .getString("EntityViewer_RefresAction.SHORT_DESCRIPTION"));
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            Property property = getSelectedProperty();

            if (property != null)
            {
                int row = table.getSelectedRow();
                // Clears the stored value before getValue, so the value is obtained afresh rather
                // than reusing the one held.
                property.removeValue();
                property.getValue();

                updateRowStatus(property, row);
            }
        }
    }

    private class RemoveAction extends AbstractAction
    {
        private static final long serialVersionUID = 1L;

        public RemoveAction(ComponentViewerPlugin plugin)
        {
            setEnabled(true);
            ResourceBundle res = plugin.getResources();
            putValue(NAME, res.getString("EntityViewer_RemoveAction.NAME"));
            putValue(SHORT_DESCRIPTION, res
                    .getString("EntityViewer_RemoveAction.SHORT_DESCRIPTION"));
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            Property property = getSelectedProperty();

            if (property != null)
            {
                int row = table.getSelectedRow();
                // Only clears the value; the row then shows the new status and a value cell filled
                // by checkValue or left blank.
                property.removeValue();

                updateRowStatus(property, row);
            }
        }
    }

    private class SetValueAction extends AbstractAction
    {
        private static final long serialVersionUID = 1L;

        /**
         * The panel the change dialog is placed over.
         */
        private JPanel parent;

        public SetValueAction(ComponentViewerPlugin plugin, JPanel panel)
        {
            parent = panel;

            setEnabled(true);
            ResourceBundle res = plugin.getResources();
            putValue(NAME, res.getString("EntityViewer_SetValueAction.NAME"));
            putValue(SHORT_DESCRIPTION, res
                    .getString("EntityViewer_SetValueAction.SHORT_DESCRIPTION"));
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            Property property = getSelectedProperty();

            if (property != null)
            {
                int row = table.getSelectedRow();
                if (new ChangeDialog(property, parent).showChangeDialog())
                {
                    updateRowStatus(property, row);
                }
            }
        }

        private class ChangeDialog extends AskValueDialog implements ChangeDialogInterface
        {
            private static final long serialVersionUID = 1L;

            private final Property property;

            private ChangeDialog(Property property, Component parent)
            {
                // The dialog is pre-filled with the property's current value text when it holds
                // one, otherwise with null.
                super(parent, SaeRes.getString("PROPERTYCHANGEDIALOG"), SaeRes
                        .getString("GIVENEWVALUE"), property.isValue() ? property.getValue()
                        .toString() : null);
                this.property = property;
            }

            @Override
            public boolean showChangeDialog()
            {
                return false;
            }
        }
    }

    private class EntityViewerTableModel extends DefaultTableModel
    {
        private static final long serialVersionUID = 1L;

        private EntityViewerTableModel(int row, int col)
        {
            super(row, col);
        }

        /**
         * Declares Field for column 0 and String for status; the value column stays Object because
         * it may hold a value, an Entity or null.
         */
        @Override
        public Class getColumnClass(int column)
        {
            switch (column)
            {
            case 0:
                return Field.class;
            case 2:
                return String.class;
            default:
                return Object.class;
            }
        }

        @Override
        public boolean isCellEditable(int row, int column)
        {
            // No cell can be edited in place, so values change only through the popup actions.
            return false;
        }

    }

    private class EntityViewerTableCellRenderer extends DefaultTableCellRenderer
    {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column)
        {
            // The foreground is reset on every call because the same renderer component draws
            // every cell; without this, blue from an entity cell would carry over to later cells.
            setForeground(table.getForeground());
            if (value instanceof Field)
            {
                Field field = (Field) value;
                value = field.getName();
            }
            else if (value instanceof Entity)
            {
                setForeground(Color.blue);
                Entity entity = (Entity) value;
                if (entity != null)
                {
                    value = entity.toString();
                }
            }

            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
                    column);
        }
    }

    /**
     * Sorts rows alphabetically by field name with String.compareTo, which is case-sensitive, so
     * uppercase names come before lowercase ones.
     */
    private static class FieldNameComparator implements Comparator
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            String s1 = "";
            if (o1 instanceof Field)
            {
                s1 = ((Field) o1).getName();
            }

            String s2 = "";
            if (o1 instanceof Field)
            {
                s2 = ((Field) o2).getName();
            }

            return s1.compareTo(s2);
        }
    }
}
