/*
 * Dialog for a dimension between two snapped objects: each end gets a combo box of the locking
 * types that object supports. Each box is preselected from the object's stored locking type, or
 * else from its dimension type. Any change in either box rebuilds a free-direction Dimension and
 * shows its distance in the current length format; when none can be built, it shows a no-dimension
 * message and disables OK. OK builds the dimension once more, stores the chosen locking types back
 * on both snaps, visualizes it and records it for getDimensions.
 */
package com.renlerex.saf.plugins.java3dplugin.ui;

import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.dimensioning.Dimension;
import com.renlerex.saf.plugins.java3dplugin.dimensioning.SnappingEdge;
import com.renlerex.saf.plugins.java3dplugin.dimensioning.SnappingObject;
import com.renlerex.saf.plugins.java3dplugin.dimensioning.SnappingPointOnEdge;
import com.renlerex.saf.plugins.java3dplugin.dimensioning.SnappingType;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Asks what each end of a dimension is locked to, shows the resulting distance, and on OK adds
 * the dimension to the 3D view.
 */
@ExtensionInterface
public class DimensionDialog extends OkCancelDialog
{
    private static final long serialVersionUID = 1L;

    /**
     * The two ends in order: snap1 pairs with lock1 and snap2 with lock2 in every call to
     * createDimension.
     */
    private final SnappingObject snap1;
    private final SnappingObject snap2;
    /**
     * Set by getCustomComponent; createDimension and okPressed read their selected items.
     */
    private JComboBox<SnappingType> lock1;
    private JComboBox<SnappingType> lock2;
    private final JLabel distanceLabel = new JLabel();
    /**
     * Gains at most one dimension per OK press and stays empty when no dimension could be built.
     */
    private final ArrayList<Dimension> dimensions = new ArrayList<Dimension>();

    public DimensionDialog(SnappingObject snap1, SnappingObject snap2)
    {
        super(Application.getApplication().getFrame(), Java3dPlugin.getInstance().getString("DimensionDialog.Title"));
        this.snap1 = snap1;
        this.snap2 = snap2;
        initialize();
        setLocationRelativeTo(getOwner());
    }

    @Override
    protected JComponent getCustomComponent()
    {
        lock1 = new JComboBox<>(lockingTypes(snap1));
        lock2 = new JComboBox<>(lockingTypes(snap2));
        // The selection is set before the listeners are attached, so it triggers no
        // updateDistance; the single explicit call below fills the label.
        select(lock1, snap1);
        select(lock2, snap2);
        lock1.addActionListener(e -> updateDistance());
        lock2.addActionListener(e -> updateDistance());
        JPanel panel = new JPanel(new GridLayout(0, 2, 8, 4));
        panel.add(new JLabel(snap1.getName() + " " + SnappingObject.pointToString(snap1.getSnappingPoint())));
        panel.add(lock1);
        panel.add(new JLabel(snap2.getName() + " " + SnappingObject.pointToString(snap2.getSnappingPoint())));
        panel.add(lock2);
        panel.add(new JLabel(Java3dPlugin.getInstance().getString("DimensionDialog.Distance")));
        panel.add(distanceLabel);
        // Sets the first distance text and the OK state for the preselected types.
        updateDistance();
        return panel;
    }

    /**
     * The locking types the object offers: an edge only for edge snaps, a component only when
     * one was picked.
     */
    private static SnappingType[] lockingTypes(SnappingObject snap)
    {
        List<SnappingType> types = new ArrayList<SnappingType>();
        // Checks every type against three filters: Edge needs a SnappingEdge or
        // SnappingPointOnEdge, Component needs a picked component, and Plane needs a normal, while
        // other types pass. A snap of neither edge kind, with no component and no normal, offers
        // none of these three.
        for (SnappingType type : SnappingType.values())
        {
            if ((type != SnappingType.Edge || snap instanceof SnappingEdge || snap instanceof SnappingPointOnEdge)
                && (type != SnappingType.Component || snap.getComponent() != null)
                && (type != SnappingType.Plane || snap.getNormal() != null))
            {
                types.add(type);
            }
        }
        return types.toArray(new SnappingType[types.size()]);
    }

    private static void select(JComboBox<SnappingType> box, SnappingObject snap)
    {
        // If the preferred type is not among the box's items, setSelectedItem leaves the selection
        // unchanged, so the box keeps its first item.
        SnappingType type = snap.getLockingType() != null ? snap.getLockingType() : snap.getDimensionType();
        box.setSelectedItem(type);
    }

    private Dimension createDimension()
    {
        // The direction is always Free here; a null result means the chosen types give no
        // dimension, which updateDistance and okPressed both check.
        return Dimension.createDimension(snap1, snap2, (SnappingType) lock1.getSelectedItem(),
            (SnappingType) lock2.getSelectedItem(), Dimension.Direction.Free);
    }

    private void updateDistance()
    {
        Dimension dimension = createDimension();
        distanceLabel.setText(dimension != null
            ? UnitSettingPlugin.getInstance().getLengthFormat().format(dimension.getDistance())
            : Java3dPlugin.getInstance().getString("DimensionDialog.NoDimension"));
        // OK is enabled only while a dimension exists, matching the null check in okPressed.
        getOkButton().setEnabled(dimension != null);
    }

    @Override
    protected void okPressed()
    {
        // Rebuilt rather than cached, so it reflects the boxes at the moment OK is pressed.
        Dimension dimension = createDimension();
        if (dimension != null)
        {
            // Locking types are written back only when a dimension exists, so a later dialog for
            // the same snaps preselects them through select.
            snap1.setLockingType((SnappingType) lock1.getSelectedItem());
            snap2.setLockingType((SnappingType) lock2.getSelectedItem());
            VisualizationPlugin.getInstance().visualize(dimension);
            dimensions.add(dimension);
        }
        // super.okPressed runs whether or not a dimension was made, after any dimension has been
        // recorded.
        super.okPressed();
    }

    /**
     * @return the dimensions added when the dialog was closed with OK
     */
    public Collection<Dimension> getDimensions()
    {
        // Returns the live list, not a copy.
        return dimensions;
    }
}
