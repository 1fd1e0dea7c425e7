package com.renlerex.saf.core.ui;

import com.renlerex.sae.ui.CommitablePanel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Collection;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * This panel lists a collection of models that can be saved as files. Each model may have a display
 * name and an associated file.
 */
@ExtensionInterface
public abstract class AbstractMultiFileSavePanel<T> extends CommitablePanel
{
    private static final long serialVersionUID = 1L;

    /**
     * Contains a model and its save state (true if will be saved, false otherwise).
     */
    private final class CheckableItem
    {
        private final T model;
        /**
         * The constructor always overwrites this initial value.
         */
        private Boolean selected = true;

        public CheckableItem(T model, boolean state)
        {
            this.model = model;
            selected = state;
        }
    }

    private final Vector<CheckableItem> modifiedModels = new Vector<CheckableItem>();

    private SafTable table = null;
    private final Icon icon;

    private boolean defaultSaveState = false;

    /**
     * Creates a new save panel for the given collection of models, with all models selected for
     * saving.
     * 
     * @param title
     *            the title of this panel
     * @param icon
     *            the icon used for all models
     * @param models
     *            a collection of models to save
     * @param hasTitledBorder
     *            if true, a titled border is used.
     */
    public AbstractMultiFileSavePanel(String title, Icon icon,
            Collection<T> models, boolean hasTitledBorder)
    {
        // With this constructor, every model starts selected for saving.
        this(title, icon, models, hasTitledBorder, true);
    }
    
    /**
     * Creates a new save panel for the given collection of models.
     * 
     * @param title
     *            the title of this panel
     * @param icon
     *            the icon used for all models
     * @param models
     *            a collection of models to save
     * @param hasTitledBorder
     *            if true, a titled border is used.
     * @param defaultSaveState
     *            default save state in the table
     */
    public AbstractMultiFileSavePanel(String title, Icon icon,
            Collection<T> models, boolean hasTitledBorder, boolean defaultSaveState)
    {
        this.icon = icon;

        setLayout(new BorderLayout());

        if (hasTitledBorder) {
            setBorder(BorderFactory.createTitledBorder(title));
        }

        // Must be set before addModels, which copies it into each new item.
        this.defaultSaveState = defaultSaveState;
        
        addModels(models);

        add(getTable(), BorderLayout.CENTER);
    }

    private void addModels(Collection<T> models)
    {
        // Rows follow the collection's iteration order. A model listed twice gets two separate
        // rows.
        for (T model : models) {
            modifiedModels.add(new CheckableItem(model, defaultSaveState));
        }
    }

    protected JTable getTable()
    {
        // Built lazily once; later calls return the same table.
        if (table == null) {

            ModelAndStateTableModel tableModel = new ModelAndStateTableModel();

            table = new SafTable(tableModel);
            // Column 0 holds the save check box.
            table.getColumnModel().getColumn(0).setMaxWidth(50);
            // Only column 1 has column class Object, so this renderer draws the model names.
            // Column 0 keeps the table's Boolean check box rendering.
            table.setDefaultRenderer(Object.class, new ModelTableRenderer(icon));
            table.setCellSelectionEnabled(false);
            table.setFocusable(false);

            table.addMouseListener(new MouseAdapter() {

                @Override
                public void mousePressed(MouseEvent e)
                {
                    Point p = e.getPoint();
                    final int col = table.columnAtPoint(p);
                    final int row = table.rowAtPoint(p);
                    
                    // A click on the name column toggles that row's check box. Column 0 is
                    // editable, so the table handles its check box directly. Clicks below the last
                    // row give -1 and are ignored.
                    if (col != 1 || row == -1) {
                        return;
                    }

                    Boolean state = (Boolean) table.getValueAt(row, 0);

                    table.setValueAt(!state, row, 0);

                    // The model fires no change event on setValueAt, so without this repaint the
                    // toggle would not be drawn.
                    table.repaint();
                }
            });



        }

        return table;
    }

    public void cancel()
    {
    // no implementation needed
    }

    /**
     * Returns the file where the given model will be saved
     * 
     * @param model
     * @return the file or null if a file hasn't been selected
     */
    protected abstract File getFile(T model);

    protected abstract String getDisplayName(T model);

    private final class ModelAndStateTableModel extends AbstractTableModel
    {
        private static final long serialVersionUID = 1L;

        public ModelAndStateTableModel()
        {
            super();
        }

        public int getRowCount()
        {
            return modifiedModels.size();
        }

        public int getColumnCount()
        {
            // Column 0 is the Boolean save flag; column 1 is the model itself.
            return 2;
        }

        public Class<?> getColumnClass(int columnIndex)
        {
            Class<?> c;
            switch (columnIndex) {
            case 0: {
                c = Boolean.class;
                break;
            }
            case 1: {
                c = Object.class;
                break;
            }
            default:
                throw new IllegalStateException("wrong column number: " + columnIndex);
            }
            return c;
        }

        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            boolean editable = false;

            switch (columnIndex) {
            case 0: {
                editable = true;
                break;
            }
            case 1: {
                editable = false;
                break;
            }
            default:
                throw new IllegalStateException("wrong column number: " + columnIndex);
            }
            return editable;
        }

        public void setValueAt(Object aValue, int nodeIndex, int columnIndex)
        {
            CheckableItem ci = modifiedModels.get(nodeIndex);

            switch (columnIndex) {
            case 0: {
                ci.selected = (Boolean) aValue;
                break;
            }
            case 1:
                    // we should not set anything to this column
                    break;
                default:
                    throw new IllegalStateException("wrong column number: " + columnIndex);
            }
        }

        public Object getValueAt(int nodeIndex, int columnIndex)
        {
            final CheckableItem ci = modifiedModels.get(nodeIndex);

            Object value = null;

            switch (columnIndex) {
            case 0: {
                value = ci.selected;
                break;
            }
            case 1: {
                value = ci.model;
                break;
            }
            default:
                throw new IllegalStateException("wrong column number: " + columnIndex);
            }
            return value;
        }

    }

    private final class ModelTableRenderer extends DefaultTableCellRenderer
    {
        private static final long serialVersionUID = 1L;

        private ModelTableRenderer(Icon icon)
        {
            setIcon(icon);
        }

        @SuppressWarnings("unchecked")
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, 
                boolean isSelected, boolean hasFocus, int row, int column)
        {
            // The value is the item's model from column 1. The cell shows its display name, with
            // the file's absolute path as tooltip, or an empty tooltip when no file is chosen.
            T model = (T) value;
            final File f = getFile(model);
            final String tooltip = f != null ? f.getAbsolutePath() : "";
            setToolTipText(tooltip);
            return super.getTableCellRendererComponent(table, getDisplayName(model), isSelected, 
                    hasFocus, row, column);
        }
    }
}
