/*
 * Shows the space-height constraint's results and lets the user choose which of them to draw in
 * 3D. The table has one row per height, with a shown flag and a colour per row, and reads and
 * writes the constraint's visualization info directly. A storey multi-select list limits the
 * drawing to chosen storeys. The visualize button or the other-components checkbox first saves the
 * selected storeys into the constraint, then passes a task to the visualization plugin. That task
 * hides everything, optionally shows non-space entities as transparent, and colours each space on
 * a selected storey whose height matches a row marked shown.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintToolsPanel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.java3dplugin.ui.MaterialSettingDialog;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.vecmath.Color3f;

final class SpaceHeightToolsPanel
    extends ConstraintToolsPanel
{
    private static final long serialVersionUID = 1L;

    /**
     * Source of localized texts, the target model, the saved storey selection and the row vectors
     * that the table edits in place; it must be set before jbInit runs, because every label text
     * and the initial storey list come from it.
     */
    SpaceHeightMustBeSameConstraint constraint;

    GridBagLayout gridLayoutForToolsPanel = new GridBagLayout();
    JCheckBox otherComponentsCheckBox = new JCheckBox();
    JButton btVisualize = new JButton();
    /**
     * Created in jbInit; it holds no rows of its own and reads the constraint's data on every
     * call.
     */
    CTBVS_TableModel dataModel;
    JScrollPane scrollPForTable = new JScrollPane();
    JTable heightTable = new JTable();

    JButton btUnselectAll = new JButton();

    JLabel storeyLabel = new JLabel();
    JScrollPane storeyScrollPane = new JScrollPane();
    JList storeyList = new JList();

    /**
     * Shows storeys by their display name rather than toString; any other value passes through
     * unchanged.
     */
    DefaultListCellRenderer storeyListRender = new DefaultListCellRenderer()
    {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getListCellRendererComponent(
            JList list,
            Object value,
            int index,
            boolean isSelected,
            boolean cellHasFocus)
        {
            if (value instanceof SBuildingStorey)
            {
                value = ((SBuildingStorey)value).getDisplayName();
            }
            return super.getListCellRendererComponent(list, value, index, isSelected,
                cellHasFocus);
        }
    };

    /**
     * The constraint is stored first because jbInit reads texts and stories from it; an exception
     * inside jbInit is only printed, leaving the panel partly built.
     */
    public SpaceHeightToolsPanel(SpaceHeightMustBeSameConstraint cons)
    {
        constraint = cons;
        try
        {
            jbInit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Layout: the table fills row 1 across both columns and takes all extra space; the storey
     * label and unselect-all button sit on row 2; the storey list spans rows 3-4; the checkbox and
     * visualize button sit on row 5.
     */
    private void jbInit() throws Exception
    {
        this.setLayout(gridLayoutForToolsPanel);

        otherComponentsCheckBox.setText(constraint.getString("showOtherComp"));
        otherComponentsCheckBox.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                otherComponentsCheckBox_actionPerformed(e);
            }
        });

        btVisualize.setMaximumSize(new Dimension(99, 27));
        btVisualize.setMinimumSize(new Dimension(99, 27));
        btVisualize.setText(constraint.getString("visualize"));
        btVisualize.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                btVisualize_actionPerformed(e);
            }
        });

        btUnselectAll.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                btUnselectAll_actionPerformed(e);
            }
        });

        scrollPForTable.setPreferredSize(new Dimension(100, 100));
        btUnselectAll.setText(constraint.getString("unselectAll"));
        storeyLabel.setToolTipText(constraint.getString("showedStoriesToolTip"));
        storeyLabel.setText(constraint.getString("showedStories"));
        storeyScrollPane.setPreferredSize(new Dimension(260, 80));
        this.add(scrollPForTable, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0,
            GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.add(otherComponentsCheckBox,
            new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 10, 5, 10), 0, 0));
        this.add(btVisualize,
            new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(5, 10, 5, 10), 0, 0));

        this.add(btUnselectAll,
            new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(5, 10, 5, 10), 0, 0));

        this.add(storeyLabel,
            new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 10, 5, 10), 0, 0));
        scrollPForTable.getViewport().add(heightTable, null);

        this.add(storeyScrollPane, new GridBagConstraints(0, 3, 1, 2, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 10, 5, 10), 0, 0));

        storeyScrollPane.getViewport().add(storeyList, null);

        // colors
        heightTable.setDefaultRenderer(Color.class, new ColorRenderer(true));
        // The listener fires for a click anywhere in the table; heightTable_mouseClicked decides
        // by the selected column whether anything happens.
        heightTable.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // this is where we change row color
                heightTable_mouseClicked(e);
            }
        });
        dataModel = new CTBVS_TableModel();

        heightTable.setModel(dataModel);

        // Gives the visualize button the same preferred size as the unselect-all button, so the
        // two buttons in column 1 line up.
        btVisualize.setPreferredSize(btUnselectAll.getPreferredSize());

        // Fills the storey list and restores the saved selection, so the panel opens with the
        // storeys chosen last time.
        setStories();

        storeyList.setCellRenderer(storeyListRender);
    }

    /**
     * Copies the selected list elements, in index order, into the constraint; visualize calls this
     * first because the task reads the selection back through getSelectedStories, not from the
     * list.
     */
    private void saveStories()
    {
        Vector selectedStories = new Vector();
        final int[] selected = storeyList.getSelectedIndices();
        for (int i = 0; i < selected.length; ++i)
        {
            selectedStories.add(storeyList.getModel().getElementAt(selected[i]));
        }
        constraint.saveSelectedStories(selectedStories);
    }

    /**
     * Lists every storey of the target model, sorted by STOREY_COMPARATOR, then reselects the
     * saved ones. A saved storey missing from the model gets indexOf -1 and is skipped. Only i
     * slots are filled, so copyOf trims the rest: with 3 saved storeys and 2 found, ints has
     * length 3, i is 2, and the unused trailing 0 would otherwise also select the first storey.
     */
    private void setStories()
    {
        SBuildingStorey[] stos = constraint.getTargetModel().findAll(SBuildingStorey.class);
        Arrays.sort(stos, SBuildingStorey.STOREY_COMPARATOR);

        DefaultListModel lm = new DefaultListModel();
        for (int i = 0; i < stos.length; i++)
        {
            lm.add(i, stos[i]);
        }
        Vector selStories = constraint.getSelectedStories();

        Enumeration enu = selStories.elements();
        int[] ints = new int[selStories.size()];
        int i = 0;
        while (enu.hasMoreElements())
        {
            int st = lm.indexOf(enu.nextElement());
            if (st > -1)
            {
                ints[i] = st;
                i++;
            }
        }
        storeyList.setModel(lm);
        storeyScrollPane.getViewport().add(storeyList, null);
        // only the stories found in the model are selected
        storeyList.setSelectedIndices(Arrays.copyOf(ints, i));
    }

    // listener for mouse clicks
    void heightTable_mouseClicked(MouseEvent e)
    {
        // The cell is taken from the table's current selection, not from the click point, which
        // the preceding mouse press has already set.
        int column = heightTable.getSelectedColumn();
        int row = heightTable.getSelectedRow();

        if (column == CTBVS_TableModel.COLOR_COLUMN)
        {
            // A colour cell holds a java.awt.Color whose alpha stores opacity.
            Color currentColor = (Color)heightTable.getModel().getValueAt(row, column);

            MaterialSettingDialog dialog =
                new MaterialSettingDialog(Application.getApplication().getFrame());

            Ui.centerInContainer(dialog, this);

            dialog.setColor(currentColor);
            // Transparency is 1 - alpha/255: alpha 255 gives 0 (opaque), and alpha 64 gives about
            // 0.75.
            dialog.setTransparency(1 - currentColor.getAlpha() / 255f);
            dialog.setVisible(true);

            // Only a dialog result of OK writes a colour back; any other result leaves the cell
            // unchanged.
            if (dialog.getButton() == OkCancelDialog.OK)
            {
                Color c = dialog.getColor();
                // Reverse mapping with the dialog's RGB kept: transparency 0.25 gives round(255 *
                // 0.75) = 191 as alpha.
                Color ct = new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.round(255 * (1-dialog.getTransparency())));
                // Writes into the constraint's row vector and fires a cell update, so the new
                // colour persists in the constraint.
                heightTable.getModel().setValueAt(ct, row, column);
            }
        }
        // repaint the table
        heightTable.updateUI();
    }

    /**
     * A structure change makes the table re-read columns and rows, for use after the constraint's
     * visualization info has been replaced.
     */
    public void updateTableUI()
    {
        dataModel.fireTableStructureChanged();
    }

    /**
     * Always reports success and writes nothing, since table edits already go straight into the
     * constraint.
     */
    public boolean setConstraintValues()
    {
        return true;
    }

    /**
     * Executed by the visualizer; it reads the checkbox, table and saved storeys at the moment it
     * runs.
     */
    private class TypeVisualizationTask
        extends VisualizationTask
    {
        @Override
        public void visualize(VisualizationInterface v)
        {
            // Everything is hidden first, so only the entities switched back on below appear.
            v.setVisible(false);
            Vector selStories = constraint.getSelectedStories();
            boolean showOthersTransparent = otherComponentsCheckBox.isSelected();
            if (showOthersTransparent)
            {
                showOtherComponentsTransparent(v);
            }

            // For each row marked shown, every space in the model is scanned, so the cost is rows
            // times spaces. Column 0 holds the height as a String, compared with equals to
            // getSpaceHeight, so both must be formatted identically.
            int rows = heightTable.getModel().getRowCount();
            for (int cr = 0; cr < rows; cr++)
            {
                String dbHeight = (String)heightTable.getModel().getValueAt(cr, 0);
                if (((Boolean)heightTable.getModel().getValueAt(
                    cr, CTBVS_TableModel.SHOWN_COLUMN)).equals(Boolean.TRUE))
                {
                    Enumeration enu = constraint.getTargetModel().getEntities(SSpace.class);
                    Color color =
                        (Color)heightTable.getModel().getValueAt(cr,
                            CTBVS_TableModel.COLOR_COLUMN);

                    Color3f c3f = new Color3f(color);
                    // Same alpha-to-transparency mapping as in the colour dialog code.
                    float transparency = 1 - color.getAlpha() / 255f;

                    while (enu.hasMoreElements())
                    {
                        SSpace ent = (SSpace)enu.nextElement();
                        SEntity storeyObject = ConstructionUtils.getStoreyObject(ent);
                        // A matching height is not enough: the space's storey must also be in the
                        // saved selection, so an empty storey selection shows no spaces.
                        if (selStories.contains(storeyObject)
                            && constraint.getSpaceHeight(ent).equals(dbHeight))
                        {
                            v.setColor(ent, c3f, transparency);
                            v.setVisible(ent, true);
                        }
                    }
                }
            }
        }

        /**
         * Shows every SEntity that is not an SSpace in transparent form, giving context around the
         * coloured spaces.
         */
        private void showOtherComponentsTransparent(VisualizationInterface v)
        {
            Enumeration enu = constraint.getTargetModel().getEntities(SEntity.class);
            while (enu.hasMoreElements())
            {
                Entity ent = (Entity)enu.nextElement();
                if (!(ent instanceof SSpace))
                {
                    v.setVisible(ent, true);
                    v.setTransparent(ent);
                }
            }
        }
    }

    /**
     * Toggling the checkbox either way redraws at once, rather than waiting for the visualize
     * button.
     */
    void otherComponentsCheckBox_actionPerformed(ActionEvent e)
    {
        visualize();
    }

    void btVisualize_actionPerformed(ActionEvent e)
    {
        visualize();
    }

    /**
     * saveStories must run before the task is created, or the drawing would use the previously
     * saved storeys.
     */
    private void visualize()
    {
        saveStories();

        VisualizerInterface visualizer = VisualizationPlugin.getInstance().getVisualizer();
        visualizer.visualize(new TypeVisualizationTask());
    }

    /**
     * Clears each shown flag through setValueAt, so each cell fires an update and the constraint's
     * rows change; it does not redraw.
     */
    void btUnselectAll_actionPerformed(ActionEvent e)
    {
        int rowsInModel = heightTable.getModel().getRowCount();
        for (int cuRow = 0; cuRow < rowsInModel; cuRow++)
        {
            heightTable.getModel().setValueAt(Boolean.FALSE, cuRow, CTBVS_TableModel.SHOWN_COLUMN);
        }
    }

    /**
     * A view over constraint.getVisualizationInfo(), a Vector of row Vectors indexed by the column
     * constants below; the data is fetched again on each call, so replaced data shows up after
     * updateTableUI.
     */
    class CTBVS_TableModel
        extends AbstractTableModel
    {
        private static final long serialVersionUID = 1L;
        final static int HEIGHT_COLUMN = 0;
        final static int SHOWN_COLUMN = 1;
        final static int COLOR_COLUMN = 2;

        @Override
        public boolean isCellEditable(int row, int column)
        {
            // Only the shown flag is edited in place; colours change through the click dialog, and
            // heights are read-only.
            return column == SHOWN_COLUMN;
        }

        @Override
        public Class getColumnClass(int column)
        {
            // Boolean makes JTable use a checkbox, and Color selects the ColorRenderer registered
            // in jbInit.
            switch (column)
            {
            case HEIGHT_COLUMN:
                return String.class;
            case SHOWN_COLUMN:
                return Boolean.class;
            case COLOR_COLUMN:
                return Color.class;
            default:
                return Object.class;
            }
        }

        @Override
        public String getColumnName(int column)
        {
            // Headers are looked up in the constraint class's resources, so they follow its
            // localization.
            switch (column)
            {
            case HEIGHT_COLUMN:
                return Constraint.getString(SpaceHeightMustBeSameConstraint.class, "taHeight");
            case SHOWN_COLUMN:
                return Constraint.getString(SpaceHeightMustBeSameConstraint.class, "taIsShown");
            case COLOR_COLUMN:
                return Constraint.getString(SpaceHeightMustBeSameConstraint.class, "taColor");
            default:
                return "";
            }
        }

        @Override
        public int getColumnCount()
        {
            return 3;
        }

        @Override
        public int getRowCount()
        {
            return constraint.getVisualizationInfo().size();
        }

        @Override
        public Object getValueAt(int row, int column)
        {
            Vector dataVector = constraint.getVisualizationInfo();
            Vector rowVector = (Vector)dataVector.get(row);
            return rowVector.get(column);
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex)
        {
            Vector dataVector = constraint.getVisualizationInfo();
            Vector rowVector = (Vector)dataVector.get(rowIndex);
            rowVector.set(columnIndex, aValue);
            this.fireTableCellUpdated(rowIndex, columnIndex);
        }
    }

    /**
     * Paints a cell as a solid block of its colour; setOpaque(true) is needed because a JLabel
     * does not paint its background otherwise. The isBordered argument is not read.
     */
    class ColorRenderer
        extends JLabel
        implements TableCellRenderer
    {
        private static final long serialVersionUID = 1L;

        public ColorRenderer(boolean isBordered)
        {
            setOpaque(true);
        }

        @Override
        public Component getTableCellRendererComponent(
            JTable table,
            Object color,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column)
        {
            // Expects a Color value; its alpha also affects how the block is painted.
            setBackground((Color)color);
            return this;
        }
    }
}
