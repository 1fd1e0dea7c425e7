/*
 * Builds a non-modal dialog that lists every model location of the 3D scene model. Each location
 * gets a titled panel with its center coordinates, a read-only table of models and counts, and
 * toolbar actions. Those actions zoom the camera or change the selection through the plugin's
 * selection actions. The selection actions find their entities by searching the model search tree
 * inside the location's bounding box, filtered to the chosen models. The location panels are built
 * lazily on the first setVisible(true) and rebuilt after clearData, so the dialog reflects the
 * scene at the time it is shown.
 */
package com.renlerex.saf.plugins.selectionplugin.ui;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.ui.ItemTableCellRenderer;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.core.ui.SafTable;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.ModelLocation;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.saf.plugins.selectionplugin.actions.AddToSelectionAction;
import com.renlerex.saf.plugins.selectionplugin.actions.RemoveFromSelectionAction;
import com.renlerex.saf.plugins.selectionplugin.actions.SetToSelectionAction;
import com.renlerex.saf.plugins.unitsettingplugin.DecimalType;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.LengthUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Vector;

import javax.media.j3d.BoundingBox;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableModel;
import javax.vecmath.Point3d;

@ExtensionInterface
public final class ModelLocationDialog extends OkCancelDialog
{
    private static final long serialVersionUID = 1L;
    /**
     * A single static renderer instance is shared by the SModel column of every LocationTable.
     */
    private static final ItemTableCellRenderer itemRenderer = new ItemTableCellRenderer();

    /**
     * Chosen once in the constructor, so a later change of the unit setting does not affect an
     * open dialog.
     */
    private final LengthUnitType lengthUnit;
    private final LengthFormat lengthFormat;

    private static final String[] columnNames = {SelectionPlugin.getInstance().getString("ModelLocationDialog.MODEL"),
                                                 SelectionPlugin.getInstance().getString("ModelLocationDialog.COUNT")};

    private static final Class[]  columnClasses = new Class[] {SModel.class, Integer.class};

    /**
     * Assigned in getCustomComponent; setVisible and clearData dereference it, so
     * getCustomComponent must have run before either is called.
     */
    private JScrollPane scrollPane;

    public ModelLocationDialog()
    {
        super(Application.getApplication().getFrame(),
              SelectionPlugin.getInstance().getString("ModelLocationDialog.TITLE"));

        // Non-modal, so setVisible(true) returns at once and the rest of the application stays
        // usable while the dialog is open.
        setModal(false); 

        // SI unit settings show kilometres and all others show miles; for example a user working
        // in metres sees centers in kilometres.
        this.lengthUnit =
            UnitSettingPlugin.getInstance().getLengthFormat().getUnitType().isSIUnit() 
                ? LengthUnitType.KILOMETER 
                : LengthUnitType.MILE; 

        // Every center coordinate in the location panels is printed with one decimal place in the
        // unit picked above.
        this.lengthFormat = new LengthFormat(lengthUnit, true, DecimalType.DECIMAL_1);

        initialize();
        setSize(500, 600);
    }

    protected Vector<JButton> getButtons()
    {
        // The dialog offers only a close button; it has no OK or Cancel action.
        Vector<JButton> buttons = new Vector();
        
        buttons.add(getCloseButton());
        
        return buttons;
    }

    protected JComponent getCustomComponent()
    {
        // The scroll pane starts with no view; setVisible or clearData installs the locations
        // panel later.
        scrollPane = new JScrollPane();
        scrollPane.setBorder(null);
        
        return scrollPane;
    }

    /**
     * Lays out one vertical column of location panels, with an optional info button above them and
     * a filler below them. With zero locations the panel holds only the filler.
     */
    private JPanel createLocationsPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());

        ModelLocation[] locations =
            Java3dPlugin.getInstance().getSceneModel().getModelLocations();

        GridBagConstraints gbc = new GridBagConstraints(0, 0,
                                                        1, 1, 1d, 0d,
                                                        GridBagConstraints.CENTER,
                                                        GridBagConstraints.NONE,
                                                        new Insets(0, 0, 5, 0), 0, 0);

        // The more-info button appears only when the scene has two or more locations.
        if (locations.length > 1)
        {
            JButton moreInfo = new JButton(new MoreInfoAction());
            panel.add(moreInfo, gbc);
            gbc.gridx--;
            gbc.gridy++;
        }

        // Set after the button is added, so the button keeps its natural size (fill NONE) while
        // each location panel stretches across the full width.
        gbc.fill = GridBagConstraints.HORIZONTAL;

        for (int i = 0; i < locations.length; i++)
        {
            // The second argument is 1-based only for the border title, so the first location is
            // titled with 1.
            ModelLocationPanel locPanel = new ModelLocationPanel(locations[i], i + 1);
            panel.add(locPanel, gbc);
            gbc.gridy++;
        }

        // The last, empty panel takes all spare vertical space (weighty 1, the others have 0),
        // which keeps the location panels packed at the top.
        gbc.weighty = 1d;
        panel.add(new JPanel(), gbc);

        return panel;
    }

    /**
     * Builds the content only when the viewport is empty, which happens on the first show or after
     * clearData. A dialog that is already showing is brought to the front rather than rebuilt.
     */
    public void setVisible(boolean visible)
    {
        if (visible == true)
        {
            if (scrollPane.getViewport().getView() == null)
            {
                scrollPane.setViewportView(createLocationsPanel());
            }
            if (this.isVisible())
            {
                this.toFront();
            }
        }
        super.setVisible(visible);
    }

    /**
     * Drops the current content so the next show rebuilds it from the scene model. If the dialog
     * is visible, it rebuilds at once.
     */
    public void clearData()
    {
        scrollPane.getViewport().setView(null);

        if (isVisible())
        {
            scrollPane.setViewportView(createLocationsPanel());
        }
    }

    private final class ModelLocationPanel extends JPanel
    {
        private static final long serialVersionUID = 1L;
        private final LocationTable table;
        private final AddRowsToSelectionAction addRowsToSelectionAction;
        private final RemoveRowsFromSelectionAction removeRowsFromSelectionAction;
        private final SetRowsToSelectionAction setRowsToSelectionAction;
        private final ZoomAction zoomAction;

        public ModelLocationPanel(ModelLocation location, int index)
        {
            super(new BorderLayout());

            Point3d center = location.getCenter();
            // The label reads "x = … y = … z = …", with each value formatted by the dialog's
            // lengthFormat.
            String locationDescription =
                "x = " +
                lengthFormat.format(center.x) +
                " y = " +
                lengthFormat.format(center.y) +
                " z = " +
                lengthFormat.format(center.z);

            this.setBorder(BorderFactory.createTitledBorder(SelectionPlugin.getInstance().getString("ModelLocationDialog.LOCATION") +
                                                            " " + index));

            table = new LocationTable(location);
            addRowsToSelectionAction = new AddRowsToSelectionAction(table);
            removeRowsFromSelectionAction = new RemoveRowsFromSelectionAction(table);
            setRowsToSelectionAction = new SetRowsToSelectionAction(table);
            zoomAction = new ZoomAction(table);

            this.add(table, BorderLayout.CENTER);
            DefaultViewToolBar buttonBar = new DefaultViewToolBar("");
            buttonBar.add(zoomAction);
            buttonBar.addSeparator();
            buttonBar.add(addRowsToSelectionAction);
            buttonBar.add(removeRowsFromSelectionAction);
            buttonBar.add(setRowsToSelectionAction);
            JPanel topPanel = new JPanel(new BorderLayout());
            topPanel.add(buttonBar, BorderLayout.EAST);
            topPanel.add(new JLabel(locationDescription), BorderLayout.WEST);
            // The table is added directly to the panel instead of inside a JScrollPane, so its
            // header has to be placed by hand above it.
            topPanel.add(table.getTableHeader(), BorderLayout.SOUTH);
            this.add(topPanel, BorderLayout.NORTH);
        }
    }

    private final class LocationTable extends SafTable
    {
        private static final long serialVersionUID = 1L;
        private final ModelLocation location;

        public LocationTable(ModelLocation location)
        {
            super(new ModelLocationTableModel(location));
            this.location = location;
            // The table is read-only; a double-click zooms to the selection the same way the zoom
            // toolbar action does.
            setEditable(false);

            setDefaultRenderer(SModel.class, itemRenderer);
            this.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2)
                    {
                        LocationTable.this.zoomToSelection();
                    }
                }
            });
        }

        /**
         * Collects the models of the selected rows, or of every count when no row is selected,
         * into a ModelFilter. It then searches the whole location bounding box for entities of
         * those models. For example, selecting rows 0 and 2 returns only entities of those two
         * models, still taken from the full location box.
         */
        private Collection findEntitiesInSelection()
        {
            ModelFilter filter = new ModelFilter();

            int[] rowIndexes = getSelectedRows();
            if (rowIndexes.length > 0)
            {
                for (int i : rowIndexes)
                {
                    filter.models.add((SModel) getValueAt(i, 0));
                }
            }
            else
            {
                for (ModelLocation.Count count : location.getCounts())
                {
                    filter.models.add(count.getModel());
                }
            }

            Point3d lowerCorner = new Point3d();
            Point3d upperCorner = new Point3d();
            location.getBoundingBox(lowerCorner, upperCorner);

            Collection entities = new ArrayList(1024);
            ModelSearchTreePlugin.getInstance().search(lowerCorner, upperCorner, filter, 0d, 0d, entities);
            return entities;
        }

        /**
         * Zooms the camera to the union of the bounding boxes of the selected rows' counts, or to
         * the whole location box when nothing is selected. Table rows map index-for-index onto
         * location.getCounts() because createRows builds them in that order.
         */
        private void zoomToSelection()
        {
            Point3d lower = new Point3d();
            Point3d upper = new Point3d();

            int[] rowIndexes = getSelectedRows();
            if (rowIndexes.length > 0)
            {
                BoundingBox targetBox = new BoundingBox();
                for (int i = 0; i < rowIndexes.length; i++)
                {
                    int row = rowIndexes[i];
                    location.getCounts()[row].getBoundingBox(lower, upper);
                    // The first box replaces both corners instead of being combined, because a
                    // default-constructed Java 3D BoundingBox spans -1 to 1 on each axis and would
                    // otherwise be part of the union.
                    if (i == 0)
                    {
                        targetBox.setLower(lower);
                        targetBox.setUpper(upper);
                    }
                    else
                    {
                        // Both corners are combined, so the box grows to cover each further
                        // count's box.
                        targetBox.combine(lower);
                        targetBox.combine(upper);
                    }
                }
                // Copies the union back into lower and upper, which the camera call below reads.
                targetBox.getLower(lower);
                targetBox.getUpper(upper);
            }
            else
            {
                location.getBoundingBox(lower, upper);
            }

            // The scene model is set all-visible before the camera moves to the box.
            Java3dPlugin.getInstance().getSceneModel().setAllVisible(true);
            Java3dPlugin.getInstance().getCamera().lookAtBox(lower, upper, true);
        }
    }

    /**
     * Two fixed columns, model and count. getColumnClass is overridden because DefaultTableModel
     * reports Object for every column, which would bypass the SModel renderer.
     */
    private static final class ModelLocationTableModel extends DefaultTableModel
    {
        private static final long serialVersionUID = 1L;
        private static final String[] tableColumnNames = {SelectionPlugin.getInstance().getString("ModelLocationDialog.MODEL"),
                SelectionPlugin.getInstance().getString("ModelLocationDialog.COUNT")};

        private static final Class[]  tableColumnClasses = new Class[] {SModel.class, Integer.class};

        /**
         * Builds one row per count, in the order of location.getCounts(), each holding the model
         * and its boxed count.
         */
        private static Object[][] createRows(ModelLocation location)
        {
            ModelLocation.Count[] counts = location.getCounts();
            Object[][] rows = new Object[counts.length][];
            for (int i = 0; i < counts.length; i++)
            {
                rows[i] = new Object[2];
                rows[i][0] = counts[i].getModel();
                rows[i][1] = new Integer(counts[i].getCount());
            }
            return (rows);
        }

        private ModelLocationTableModel (ModelLocation location)
        {
            super(createRows(location), tableColumnNames);
        }

        public Class getColumnClass(int columnIndex)
        {
            // Only indexes 0 and 1 are valid; any other index throws
            // ArrayIndexOutOfBoundsException.
            return tableColumnClasses[columnIndex];
        }
    }

    /**
     * Toolbar counterpart of the double-click handler; both call zoomToSelection on the same
     * table.
     */
    private final static class ZoomAction extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;
        private final LocationTable table;

        private ZoomAction (LocationTable table)
        {
            super ("ZoomAction",
                   SelectionPlugin.getInstance().getResources(),
                   0);
            this.table = table;
            this.setEnabled(true);
        }

        @Override
        public void performAction(ActionEvent ev)
        {
            table.zoomToSelection();
        }
    }

    /**
     * This action and the remove and set actions below override getIncrement to return the same
     * search result. Each click therefore re-runs findEntitiesInSelection with the table's current
     * row selection.
     */
    private final static class AddRowsToSelectionAction extends AddToSelectionAction
    {
        private static final long serialVersionUID = 1L;
        private final LocationTable table;

        private AddRowsToSelectionAction(LocationTable table)
        {
            this.table = table;
            this.setEnabled(true);
        }

        public Collection getIncrement()
        {
            return table.findEntitiesInSelection();
        }
    }

    private final static class RemoveRowsFromSelectionAction extends RemoveFromSelectionAction
    {
        private static final long serialVersionUID = 1L;
        private final LocationTable table;

        private RemoveRowsFromSelectionAction(LocationTable table)
        {
            this.table = table;
            this.setEnabled(true);
        }

        public Collection getIncrement()
        {
            return table.findEntitiesInSelection();
        }
    }

    private final static class SetRowsToSelectionAction extends SetToSelectionAction
    {
        private static final long serialVersionUID = 1L;
        private final LocationTable table;

        private SetRowsToSelectionAction(LocationTable table)
        {
            this.table = table;
            this.setEnabled(true);
        }

        public Collection getIncrement()
        {
            return table.findEntitiesInSelection();
        }
    }

    /**
     * Accepts an entity only when its model is in the set, so an empty set accepts nothing.
     * findEntitiesInSelection fills the set directly, and duplicate models collapse into one
     * entry.
     */
    private static final class ModelFilter implements EntityFilterInterface
    {
        private static final long serialVersionUID = 1L;
        private final HashSet<SModel> models = new HashSet<SModel>();

        public boolean accept(Entity e)
        {
            return models.contains(e.getModel());
        }
    }

    /**
     * An inner class rather than static, because the warning dialog uses the enclosing
     * ModelLocationDialog as its parent.
     */
    private class MoreInfoAction extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;

        MoreInfoAction()
        {
            super("ModelLocationDialog.MoreInfoAction",
                  SelectionPlugin.getInstance().getResources(),
                  0);
            setEnabled(true);
        }

        public void performAction(ActionEvent e)
        {
            String message = SelectionPlugin.getInstance().getString("ModelLocationDialog.MoreInfoAction.TEXT");
            String title = SelectionPlugin.getInstance().getString("ModelLocationDialog.MoreInfoAction.NAME");
            JOptionPane.showMessageDialog(ModelLocationDialog.this,
                                           message,
                                           title,
                                           JOptionPane.WARNING_MESSAGE);
        }
    }
}
