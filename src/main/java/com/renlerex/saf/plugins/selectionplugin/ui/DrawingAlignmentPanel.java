/*
 * Swing panel for editing how a drawing is placed in the 3D scene: a scale shown as 1:n, an X/Y/Z
 * position, a rotation about Z and a tilt. Each of these is an absolute field beside a relative
 * delta field. setData loads one or more DrawingAlignmentData records into the absolute fields as
 * their original values and zeroes the deltas. getAlignmentData rebuilds a record from those
 * originals, while updateData copies the currently shown values into a given record. Document
 * listeners keep each absolute field equal to its original plus its delta, or for scale its
 * original times a ratio. Pick buttons put the Java3D view into dimension mode and turn the
 * finished measurement into deltas or, for two picked segments, into a new scale, rotation and
 * offset.
 */
package com.renlerex.saf.plugins.selectionplugin.ui;

import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.PlugInStateChangedListener;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.Java3dPluginStateChangedEvent;
import com.renlerex.saf.plugins.java3dplugin.dimensioning.Dimension;
import com.renlerex.saf.plugins.pdfplugin.DrawingAlignmentData;
import com.renlerex.saf.plugins.pdfplugin.PdfUtils;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.ValueWithUnitField;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Holds all fields and pick buttons itself; fields are created lazily by their getters, and the
 * inner pick actions and sync listeners reach them through those same getters.
 */
@ExtensionInterface
public class DrawingAlignmentPanel
    extends JPanel
{
    private static final long serialVersionUID = 1L;

    /**
     * Identifies which pick button started the current measurement; the constant's name is also
     * appended to the resource key of that button's action. Only PickDimension and PickSegments
     * change fields when a measurement arrives; the other options reach the default branch and do
     * nothing.
     */
    private static enum PickOption
    {
        PickOrigin,
        PickDimension,
        PickPivot,
        PickAxis,
        PickSegments
    }

    /**
     * Shared by every PickAction: set to the option of the last performed pick and compared in
     * plugInChanged, so that only that action handles measurements. Null until a pick button is
     * first used.
     */
    private PickOption activePickOption = null;

    /**
     * The absolute scale, shown after the "1:" label, is paired with a delta that is a ratio of
     * the original rather than a difference.
     */
    private ValueField scaleTextField;
    private ValueField deltaScaleTextField;

    private ValueField xTextField;
    private ValueField yTextField;
    private ValueField zTextField;

    private ValueField deltaXTextField;
    private ValueField deltaYTextField;
    private ValueField deltaZTextField;

    private ValueField rotationZTextField;
    private ValueField deltaRotationZTextField;

    private ValueField tiltTextField;
    private ValueField deltaTiltTextField;

    /**
     * Formats per kind of field: lengthFormat for position and its deltas, angleFormat for
     * rotation and tilt, doubleFormat for the absolute scale and percentFormat for the scale
     * ratio.
     */
    private Format lengthFormat;
    private Format angleFormat;
    private DecimalFormat doubleFormat;
    private Format percentFormat;

    // Each pick button has its own action, which listens to the Java3D plugin once performed.
    private final JButton pickOriginPointButton = new JButton(new PickAction(
        PickOption.PickOrigin));
    private final JButton pickDimension = new JButton(new PickAction(
        PickOption.PickDimension));
    private final JButton pickPivotButton = new JButton(new PickAction(
        PickOption.PickPivot));
    private final JButton pickAxisButton = new JButton(new PickAction(
        PickOption.PickAxis));
    private final JButton pickSegmentsButton = new JButton(new PickAction(
        PickOption.PickSegments));

    /**
     * Builds the formats first, because createInputPanel calls the lazy getters that hand a format
     * to each new field; the sync listeners come last, once every field exists. The listener
     * objects are not kept in fields, since each one registers itself on both documents in its own
     * constructor.
     */
    DrawingAlignmentPanel()
    {
        super(new BorderLayout());

        setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 5));

        final LengthFormat delegate = UnitSettingPlugin.getInstance().getLengthFormat();
        // Null-safe for empty fields that return null as value,
        // otherwise works like the original format
        lengthFormat = new Format() {

            private static final long serialVersionUID = 1L;

            // A null value appends nothing, so an empty field shows blank text without passing
            // null to the unit format.
            @Override
            public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
            {
                if (obj == null) {
                    return toAppendTo;
                }
                return delegate.format(obj, toAppendTo, pos);
            }

            @Override
            public Object parseObject(String source, ParsePosition pos)
            {
                return delegate.parseObject(source, pos);
            }

        };
        angleFormat = UnitSettingPlugin.getInstance().getAngleFormat();
        // The scale is formatted plainly with up to three decimals and none forced: 100.0 shows as
        // 100 and 12.3456 as 12.346.
        doubleFormat = new DecimalFormat();
        doubleFormat.setMinimumFractionDigits(0);
        doubleFormat.setMaximumFractionDigits(3);
        percentFormat = UnitSettingPlugin.getInstance().getPercentFormat();

        add(createInputPanel(), BorderLayout.CENTER);

        // Position and angle fields are paired additively with their deltas, while the scale gets
        // the ratio pairing.
        new FieldSyncListener(getXField(), getDeltaXField());
        new FieldSyncListener(getYField(), getDeltaYField());
        new FieldSyncListener(getZField(), getDeltaZField());
        new FieldSyncListener(getRotationField(), getDeltaRotationField());
        new FieldSyncListener(getTiltField(), getDeltaTiltField());
        new RatioFieldSyncListener(getScaleField(), getDeltaScaleField());
    }

    /**
     * Disabling first restores defaults through resetValues, so a disabled panel shows scale 100
     * and zero position and angles. Enabling switches on all five pick buttons, including Pick
     * segments, which setData otherwise ties to complete alignment data.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        if (!enabled) {
            resetValues();
        }
        getScaleField().setEnabled(enabled);
        getRotationField().setEnabled(enabled);
        getTiltField().setEnabled(enabled);
        getXField().setEnabled(enabled);
        getYField().setEnabled(enabled);
        getZField().setEnabled(enabled);
        getDeltaScaleField().setEnabled(enabled);
        getDeltaXField().setEnabled(enabled);
        getDeltaYField().setEnabled(enabled);
        getDeltaZField().setEnabled(enabled);
        getDeltaRotationField().setEnabled(enabled);
        getDeltaTiltField().setEnabled(enabled);
        getPickOriginButton().setEnabled(enabled);
        getPickDimensionButton().setEnabled(enabled);
        getPickPivotButton().setEnabled(enabled);
        getPickAxisButton().setEnabled(enabled);
        getPickSegmentsButton().setEnabled(enabled);
    }

    /**
     * Sets originals and values together, then zeroes the deltas. Because the originals are set
     * first, writing delta 0 makes the sync listener compute original + 0, which already matches,
     * so nothing more is written.
     */
    private void resetValues()
    {
        getScaleField().setOriginalValue(100.0);
        getRotationField().setOriginalValue(0.0);
        getTiltField().setOriginalValue(0.0);

        getXField().setOriginalValue(0.0);
        getYField().setOriginalValue(0.0);
        getZField().setOriginalValue(0.0);

        resetDeltas();
    }

    /**
     * Reads the originals, not the edited text, so the result describes the alignment as last
     * loaded by setData or resetValues. Returns null when any original is null; setData relies on
     * that to enable Pick segments, and the segments pick relies on it to abandon a pair.
     */
    DrawingAlignmentData getAlignmentData()
    {
        if (getScaleField().getOriginalValue() == null ||
            getRotationField().getOriginalValue() == null ||
            getTiltField().getOriginalValue() == null ||
            getXField().getOriginalValue() == null ||
            getYField().getOriginalValue() == null ||
            getZField().getOriginalValue() == null)
        {
            // Some absolute value is missing
            return null;
        }
        DrawingAlignmentData d = new DrawingAlignmentData();
        d.setScale(getScaleField().getOriginalValue());
        d.setRotation(getRotationField().getOriginalValue());
        d.setTilt(getTiltField().getOriginalValue());
        d.setTranslation(new Vector3d(
            getXField().getOriginalValue().doubleValue(),
            getYField().getOriginalValue().doubleValue(),
            getZField().getOriginalValue().doubleValue()));
        return d;
    }

    /**
     * Copies the currently shown absolute values into d. A field whose value is null is skipped,
     * so that component of d keeps its previous value. The translation is written through the
     * vector returned by getTranslation, with no separate setter call.
     */
    void updateData(DrawingAlignmentData d)
    {
        if (getScaleField().getValue() != null)
        {
            d.setScale(getScaleField().getDoubleValue());
        }
        if (getRotationField().getValue() != null)
        {
            d.setRotation(getRotationField().getDoubleValue());
        }
        if (getTiltField().getValue() != null)
        {
            d.setTilt(getTiltField().getDoubleValue());
        }

        Vector3d t = d.getTranslation();
        if (getXField().getValue() != null)
        {
            t.x = getXField().getDoubleValue();
        }
        if (getYField().getValue() != null)
        {
            t.y = getYField().getDoubleValue();
        }
        if (getZField().getValue() != null)
        {
            t.z = getZField().getDoubleValue();
        }
    }

    /**
     * With several records, each field gets the common value from DrawingUtils; with one record,
     * it gets that record's own values. At least one element is needed, because an empty array
     * makes data[0] throw. The deltas are zeroed afterwards, so editing starts from these
     * originals.
     */
    void setData(DrawingAlignmentData... data)
    {
        if (data.length > 1)
        {
            getScaleField().setOriginalValue(DrawingUtils.getCommonScale(data));
            getRotationField().setOriginalValue(DrawingUtils.getCommonRotation(data));
            getTiltField().setOriginalValue(DrawingUtils.getCommonTilt(data));
            getXField().setOriginalValue(DrawingUtils.getCommonX(data));
            getYField().setOriginalValue(DrawingUtils.getCommonY(data));
            getZField().setOriginalValue(DrawingUtils.getCommonZ(data));
        }
        else
        {
            DrawingAlignmentData d = data[0];
            getScaleField().setOriginalValue(d.getScale());
            getRotationField().setOriginalValue(d.getRotation());
            getTiltField().setOriginalValue(d.getTilt());

            getXField().setOriginalValue(d.getTranslation().x);
            getYField().setOriginalValue(d.getTranslation().y);
            getZField().setOriginalValue(d.getTranslation().z);
        }
        resetDeltas();

        // Segment picking computes from getAlignmentData, so its button is only enabled when every
        // original is present.
        getPickSegmentsButton().setEnabled(getAlignmentData() != null);
    }

    /**
     * The scale delta gets an original of 1.0, so a ratio of 1 shows as unchanged. The other
     * deltas keep the ValueField default original of 0.0.
     */
    private void resetDeltas()
    {
        getDeltaScaleField().setValue(1.);
        getDeltaScaleField().setOriginalValue(1.0);

        getDeltaXField().setValue(0.);
        getDeltaYField().setValue(0.);
        getDeltaZField().setValue(0.);
        getDeltaRotationField().setValue(0.);
        getDeltaTiltField().setValue(0.);
    }

    /**
     * Lays out a grid with these columns: 0 row caption, 1 axis label, 2 absolute field, 3 delta
     * label, 4 delta field, 5 pick button. Row 0 holds the Absolute and Relative headings; rows 1
     * to 7 hold scale, X, Y, Z, rotation, tilt and segment picking.
     */
    private JPanel createInputPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());

        // One constraints object is reused and changed between adds. GridBagLayout stores a copy
        // of it, insets included, on each add, so later changes do not move components already
        // placed.
        GridBagConstraints c = new GridBagConstraints();

        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        c.gridheight = 1;
        c.gridwidth = 1;
        c.weightx = 0;
        c.weighty = 1;
        c.insets = new Insets(5, 10, 10, 10);

        c.weightx = 0.5;
        c.gridx = 2;
        c.gridy = 0;
        panel.add(new JLabel(SelectionPlugin
            .getInstance()
            .getString("DrawingDialog.AlignmentPanel.Absolute")), c);

        c.gridx = 4;
        panel.add(new JLabel(SelectionPlugin
            .getInstance()
            .getString("DrawingDialog.AlignmentPanel.Relative")), c);

        c.gridx = 0;
        c.gridy = 1;
        c.weightx = 0;
        c.anchor = GridBagConstraints.WEST;
        panel.add(new JLabel(SelectionPlugin
            .getInstance()
            .getString("DrawingDialog.AlignmentPanel.Scale")), c);

        c.anchor = GridBagConstraints.EAST;
        c.gridx = 1;
        panel.add(new JLabel("1:"), c);

        c.gridx = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(getScaleField(), c);

        c.gridx = 4;
        panel.add(getDeltaScaleField(), c);

        c.gridy = 2;
        c.gridx = 0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        // The X and Y rows use a 5 pixel bottom inset, and the Z row switches back to 10.
        c.insets.bottom = 5;
        panel.add(new JLabel(SelectionPlugin
            .getInstance()
            .getString("DrawingDialog.AlignmentPanel.Position")), c);

        c.gridx = 1;
        c.anchor = GridBagConstraints.EAST;
        panel.add(new JLabel("X"), c);

        c.gridx = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(getXField(), c);

        c.gridx = 3;
        c.fill = GridBagConstraints.NONE;
        panel.add(new JLabel("\u2206 X"), c);

        c.gridx = 4;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(getDeltaXField(), c);

        c.gridx = 5;
        // Pick dimension sits at the end of the X row and fills all three position deltas at once.
        panel.add(getPickDimensionButton(), c);

        c.gridx = 1;
        c.gridy = 3;
        c.fill = GridBagConstraints.NONE;
        panel.add(new JLabel("Y"), c);

        c.gridx = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(getYField(), c);

        c.gridx = 3;
        c.fill = GridBagConstraints.NONE;
        panel.add(new JLabel("\u2206 Y"), c);

        c.gridx = 4;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(getDeltaYField(), c);

        c.gridx = 1;
        c.gridy = 4;
        c.fill = GridBagConstraints.NONE;
        c.insets.bottom = 10;
        panel.add(new JLabel("Z"), c);

        c.gridx = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(getZField(), c);

        c.gridx = 3;
        c.fill = GridBagConstraints.NONE;
        panel.add(new JLabel("\u2206 Z"), c);

        c.gridx = 4;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(getDeltaZField(), c);

        c.gridy = 5;
        c.gridx = 0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        panel.add(new JLabel(SelectionPlugin
            .getInstance()
            .getString("DrawingDialog.AlignmentPanel.Rotation")), c);

        c.gridx = 1;
        c.anchor = GridBagConstraints.EAST;
        panel.add(new JLabel("Z"), c);

        c.gridx = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(getRotationField(), c);

        c.gridx = 3;
        c.fill = GridBagConstraints.NONE;
        panel.add(new JLabel("\u2206 Z"), c);

        c.gridx = 4;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(getDeltaRotationField(), c);

        c.gridy = 6;
        c.gridx = 0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        panel.add(new JLabel(SelectionPlugin
            .getInstance()
            .getString("DrawingDialog.AlignmentPanel.Tilt")), c);

        c.anchor = GridBagConstraints.EAST;
        c.gridx = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(getTiltField(), c);

        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 4;
        panel.add(getDeltaTiltField(), c);

        c.gridy = 7;
        c.gridx = 0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = GridBagConstraints.RELATIVE;
        panel.add(new JLabel(SelectionPlugin
            .getInstance()
            .getString("DrawingDialog.AlignmentPanel.Segment")), c);

        c.gridx = 5;
        c.anchor = GridBagConstraints.EAST;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(getPickSegmentsButton(), c);

        return panel;
    }

    /**
     * Each field getter creates its field on the first call with a default value and returns the
     * same instance afterwards. The scale defaults to 100, read as 1:100 next to its label.
     */
    private ValueField getScaleField()
    {
        if (scaleTextField == null) {
            scaleTextField = new ValueField(doubleFormat);
            scaleTextField.setValue(new Double(100.0));
        }
        return scaleTextField;
    }

    /**
     * This field holds a ratio rather than a difference, so 1.0 means unchanged.
     */
    private ValueField getDeltaScaleField()
    {
        if (deltaScaleTextField == null) {
            deltaScaleTextField = new ValueField(percentFormat);
            deltaScaleTextField.setValue(new Double(1.0));
        }
        return deltaScaleTextField;
    }

    private ValueField getXField()
    {
        if (xTextField == null) {
            xTextField = new ValueField(lengthFormat);
            xTextField.setValue(0.0);
        }
        return xTextField;
    }

    private ValueField getYField()
    {
        if (yTextField == null) {
            yTextField = new ValueField(lengthFormat);
            yTextField.setValue(0.0);
        }
        return yTextField;
    }

    ValueField getZField()
    {
        if (zTextField == null) {
            zTextField = new ValueField(lengthFormat);
            zTextField.setValue(0.0);
        }
        return zTextField;
    }

    private ValueField getDeltaXField()
    {
        if (deltaXTextField == null) {
            deltaXTextField = new ValueField(lengthFormat);
            deltaXTextField.setValue(0.0);
        }
        return deltaXTextField;
    }

    private ValueField getDeltaYField()
    {
        if (deltaYTextField == null) {
            deltaYTextField = new ValueField(lengthFormat);
            deltaYTextField.setValue(0.0);
        }
        return deltaYTextField;
    }

    private ValueField getDeltaZField()
    {
        if (deltaZTextField == null) {
            deltaZTextField = new ValueField(lengthFormat);
            deltaZTextField.setValue(0.0);
        }
        return deltaZTextField;
    }

    private ValueField getRotationField()
    {
        if (rotationZTextField == null) {
            rotationZTextField = new ValueField(angleFormat);
            rotationZTextField.setValue(0.0);
        }
        return rotationZTextField;
    }

    private ValueField getDeltaRotationField()
    {
        if (deltaRotationZTextField == null) {
            deltaRotationZTextField = new ValueField(angleFormat);
            deltaRotationZTextField.setValue(0.0);
        }
        return deltaRotationZTextField;
    }

    private ValueField getTiltField()
    {
        if (tiltTextField == null) {
            tiltTextField = new ValueField(angleFormat);
            tiltTextField.setValue(0.0);
        }
        return tiltTextField;
    }

    private ValueField getDeltaTiltField()
    {
        if (deltaTiltTextField == null) {
            deltaTiltTextField = new ValueField(angleFormat);
            deltaTiltTextField.setValue(0.0);
        }
        return deltaTiltTextField;
    }

    private JButton getPickOriginButton()
    {
        return pickOriginPointButton;
    }

    private JButton getPickDimensionButton()
    {
        return pickDimension;
    }

    private JButton getPickPivotButton()
    {
        return pickPivotButton;
    }

    private JButton getPickAxisButton()
    {
        return pickAxisButton;
    }

    private JButton getPickSegmentsButton()
    {
        return pickSegmentsButton;
    }

    /**
     * Action behind one pick button and, once performed, a listener on the Java3D plugin.
     * performAction enters dimension mode; later plugin events reach plugInChanged. If this action
     * is still the active pick and the panel is visible, applyPickResult turns the last finished
     * dimension into field values. For segments, the first dimension is kept between two events.
     */
    private final class PickAction
        extends AbstractSafAction
        implements PlugInStateChangedListener
    {
        private static final long serialVersionUID = 1L;
        private final PickOption pickOption;

        /**
         * First of the two segment dimensions, or null while waiting for it. It is reset on every
         * performAction and after each completed or abandoned pair.
         */
        private Dimension firstDimension = null;

        private PickAction(PickOption pickOption)
        {
            // The resource key is the prefix plus the enum constant's name, for example
            // DrawingDialog.AlignmentPanel.PickSegments.
            super(
                "DrawingDialog.AlignmentPanel." + pickOption,
                SelectionPlugin.getInstance().getResources(),
                1);
            this.pickOption = pickOption;
            super.setEnabled(true);
        }

        @Override
        public void performAction(ActionEvent e)
        {
            // Written before entering dimension mode, so that events raised from here on are
            // matched against this option.
            activePickOption = pickOption;
            Java3dPlugin dimensionPlugin = Java3dPlugin.getInstance();

            // Clear old measurements
            dimensionPlugin.getSceneModel().removeTemporaryVisualizationWithPattern("Dimension*");

            // Enter the measuring mode via action simulation
            dimensionPlugin.getThreeDView()
                .getThreeDViewToolbar()
                .getDimensionAction()
                .actionPerformed(e);

            // Registered on each performance; from then on the action receives plugin state
            // changes, which plugInChanged filters.
            dimensionPlugin.addPlugInStateChangedListener(this);
            firstDimension = null;
        }

        /**
         * Accepts only DimensionDone events whose source is a List, and returns the list's last
         * element if that element is a Dimension, else null. The list must hold at least one
         * element, because get(size - 1) on an empty list throws.
         */
        private Dimension findDimensionFromEvent(Java3dPluginStateChangedEvent plugEvent)
        {
            Object source = plugEvent.getSource();
            if (plugEvent.getType() == Java3dPluginStateChangedEvent.Type.DimensionDone &&
                source instanceof List<?>)
            {
                List<?> list = (List<?>)source;
                Object last = list.get(list.size() - 1);
                if (last instanceof Dimension)
                {
                    return (Dimension)last;
                }
            }
            return null;
        }

        /**
         * Returns the unit direction of the dimension projected onto the XY plane: start (0,0,0)
         * and end (3,4,5) give (0.6, 0.8, 0). It returns null when the projection has zero length,
         * as for a purely vertical measurement, so no angle is derived from it.
         */
        private Vector3d getDirection(Dimension d)
        {
            Vector3d direction = new Vector3d();
            direction.sub(d.getEnd(), d.getStart());
            direction.z = 0.0;
            double length = direction.length();
            if (length > 0)
            {
                direction.scale(1 / length);
                return direction;
            }
            return null;
        }

        private void applyPickResult(Java3dPluginStateChangedEvent plugEvent)
        {
            Dimension d = findDimensionFromEvent(plugEvent);
            if (d != null) {
                switch (pickOption) {
                case PickDimension:
                    // Set the deltas from the measured coordinate differences
                    getDeltaXField().setValue(d.getEnd().x - d.getStart().x);
                    getDeltaYField().setValue(d.getEnd().y - d.getStart().y);
                    getDeltaZField().setValue(d.getEnd().z - d.getStart().z);
                    break;
                // Two DimensionDone events make one pair: the first is only stored, and the second
                // computes scale, rotation and position offset.
                case PickSegments:
                    if (firstDimension == null) {
                        // Store dimension line, wait for another pass
                        firstDimension = d;
                    } else {
                        // Built from the originals, so the whole pair is evaluated against the
                        // alignment loaded by setData, not against values already edited.
                        DrawingAlignmentData data = getAlignmentData();
                        if (data == null) {
                            // Start from scratch
                            firstDimension = null;
                            // Without complete originals no transform can be built, so the pair is
                            // dropped and the next measurement starts a new one.
                            return;
                        }

                        // Find the start point of the first dimension in drawing coordinates
                        TransformationMatrix tm =
                            PdfUtils.createTransform(data);
                        // invert changes tm in place, which is why a fresh transform is built
                        // further down once scale and rotation have changed.
                        tm.invert();
                        Point3d modelStart = new Point3d(firstDimension.getStart());

                        tm.transform(modelStart);

                        // The length ratio drives the scale: with scale 100, a first dimension of
                        // 2 and a second of 3 give factor 1.5 and a new scale of 150. Writing the
                        // scale field then makes RatioFieldSyncListener set the ratio field to 150
                        // / 100 = 1.5. If either length is zero, the scale stays as it was.
                        double currentLength = d.getDistance();
                        double originalLength = firstDimension.getDistance();

                        // Update scale, if both dimensions have positive length
                        if (currentLength > 0 && originalLength > 0) {
                            double scaleFactor = currentLength / originalLength;
                            double newScale = data.getScale() * scaleFactor;

                            // Sync with scale data
                            getScaleField().setValue(newScale);
                            // data must carry the new scale as well, because the transform built
                            // below reads it.
                            data.setScale(newScale);
                        }

                        Vector3d d1 = getDirection(firstDimension);
                        Vector3d d2 = getDirection(d);
                        if (d1 != null && d2 != null) {
                            // The rotation changes by the difference of the two horizontal
                            // headings, as returned by getAngleDiff. If either dimension has no
                            // horizontal extent, the rotation is left unchanged; tilt is never
                            // changed by this pick.
                            double angle1 = Math.atan2(d1.y, d1.x);
                            double angle2 = Math.atan2(d2.y, d2.x);

                            double angleChange = GeomUtils2D.getAngleDiff(angle2, angle1);

                            double newRotation = data.getRotation() + angleChange;

                            // Sync with rotation data
                            getRotationField().setValue(newRotation);
                            // Kept in data for the same reason as the scale: the new transform
                            // must include it.
                            data.setRotation(newRotation);
                        }

                        // Transform the same point with the new data and update translation
                        tm = PdfUtils.createTransform(data);
                        Point3d p = new Point3d(modelStart);
                        tm.transform(p);

                        // The difference between the second dimension's start and the point where
                        // the first start now lands goes into the delta fields. Their sync
                        // listeners then set X, Y and Z to original plus that difference.
                        Vector3d translation = new Vector3d();
                        translation.sub(d.getStart(), p);
                        getDeltaXField().setValue(translation.x);
                        getDeltaYField().setValue(translation.y);
                        getDeltaZField().setValue(translation.z);

                        // Ready for next pair
                        firstDimension = null;
                    }
                    break;
                default:
                    break;
                }
            }
        }

        /**
         * Method is used to continue to update the dialog when something is measured in
         * 3D view.
         */
        @Override
        public void plugInChanged(PluginStateChangedEvent event)
        {
            // Several PickActions may be registered at once. The activePickOption check leaves the
            // work to the most recently performed one, and measurements are ignored while the
            // panel is hidden.
            if (activePickOption == pickOption &&
                event instanceof Java3dPluginStateChangedEvent &&
                DrawingAlignmentPanel.this.isVisible())
            {
                applyPickResult((Java3dPluginStateChangedEvent)event);
            }
        }
    }

    /**
     * Keeps an absolute field and its delta consistent as primary = original + delta, where the
     * original comes from the primary field. Typing 12 into X with original 10 sets ΔX to 2;
     * typing 5 into ΔX sets X to 15. With no original, the delta simply mirrors the primary value.
     */
    private class FieldSyncListener
        implements DocumentListener
    {
        protected final ValueField primaryField;
        protected final ValueField secondaryField;
        /**
         * Set just before this listener writes the other field. The next call to syncFields only
         * clears it and returns, which swallows the document event caused by that write instead of
         * echoing it back.
         */
        protected boolean updating = false;

        protected FieldSyncListener(ValueField primaryField, ValueField secondaryField)
        {
            this.primaryField = primaryField;
            this.secondaryField = secondaryField;

            // Listens on both documents, so edits on either side are propagated.
            this.primaryField.getDocument().addDocumentListener(this);
            this.secondaryField.getDocument().addDocumentListener(this);
        }

        protected void syncFields(DocumentEvent e)
        {
            if (!updating)
            {
                double primaryValue = primaryField.getDoubleValue();
                double secondaryValue = secondaryField.getDoubleValue();
                if (e.getDocument() == primaryField.getDocument())
                {
                    double newSecondaryValue =
                        primaryField.getOriginalValue() == null
                        ? primaryValue
                        : primaryValue - primaryField.getOriginalValue();
                    // The 1e-6 tolerance skips the write when the other field already matches,
                    // which ends the exchange between the two fields.
                    if (Math.abs(newSecondaryValue - secondaryValue) > 1e-6)
                    {
                        updating = true;
                        secondaryField.setValue(newSecondaryValue);
                    }
                }
                else if (e.getDocument() == secondaryField.getDocument())
                {
                    double newPrimaryValue =
                        primaryField.getOriginalValue() == null
                        ? secondaryValue
                        : primaryField.getOriginalValue() + secondaryValue;
                    if (Math.abs(newPrimaryValue - primaryValue) > 1e-6)
                    {
                        updating = true;
                        primaryField.setValue(newPrimaryValue);
                    }
                }
            }
            else
            {
                updating = false;
            }
        }

        @Override
        public void changedUpdate(DocumentEvent e)
        {
            syncFields(e);
        }

        @Override
        public void insertUpdate(DocumentEvent e)
        {
            syncFields(e);
        }

        /**
         * Deletions are not propagated; only insertions and attribute changes call syncFields, so
         * removing text from a field leaves its partner unchanged until new text is inserted.
         */
        @Override
        public void removeUpdate(DocumentEvent e)
        {
        }
    }

    /**
     * Ratio variant for the scale: the delta is primary / original, and primary = original *
     * delta. With original 100, typing 150 gives ratio 1.5, and typing ratio 2 gives 200. Negative
     * entries count as 0, and a missing or non-positive original makes the ratio 0 and forces the
     * primary to 0.
     */
    private class RatioFieldSyncListener
        extends FieldSyncListener
    {
        private RatioFieldSyncListener(ValueField primaryField, ValueField secondaryField)
        {
            super(primaryField, secondaryField);
        }

        @Override
        protected void syncFields(DocumentEvent e)
        {
            if (!updating)
            {
                double primaryValue = Math.max(0, primaryField.getDoubleValue());
                double secondaryValue = Math.max(0, secondaryField.getDoubleValue());
                double x = primaryField.getOriginalValue() == null
                    ? 0
                    : primaryField.getOriginalValue();
                if (e.getDocument() == primaryField.getDocument())
                {
                    double newSecondaryValue = x > 0 ? primaryValue / x : 0;
                    if (Math.abs(newSecondaryValue - secondaryValue) > 1e-6)
                    {
                        updating = true;
                        secondaryField.setValue(newSecondaryValue);
                    }
                }
                else if (e.getDocument() == secondaryField.getDocument())
                {
                    double newPrimaryValue = x * secondaryValue;
                    if (Math.abs(newPrimaryValue - primaryValue) > 1e-6)
                    {
                        updating = true;
                        primaryField.setValue(newPrimaryValue);
                    }
                }
            }
            else
            {
                updating = false;
            }
        }

    }

    /**
     * Text field that also remembers an original value. It shows the current value in blue when it
     * differs from that original and in black otherwise. The original starts at 0.0, so a delta
     * field without its own original appears blue whenever it is nonzero.
     */
    static class ValueField
        extends ValueWithUnitField
    {
        private static final long serialVersionUID = 1L;

        private Double originalValue = 0.0;

        private ValueField(Format format)
        {
            super(format);
        }

        /**
         * Sets the original before the value, so the value just written compares equal and shows
         * black. The document event from setValue also lets the sync listener recompute the delta
         * against the new original.
         */
        private void setOriginalValue(Double value)
        {
            originalValue = value;
            setValue(value);
        }

        private Double getOriginalValue()
        {
            return originalValue;
        }

        @Override
        public void setValue(Object value)
        {
            super.setValue(value);
            // A null value leaves the colour as it was. The comparison uses Double.compare with no
            // tolerance, unlike the 1e-6 tolerance in the sync listeners.
            if (value != null) {
                boolean modified = getOriginalValue() != null &&
                    Double.compare(getOriginalValue(), getDoubleValue()) != 0;
                setForeground(modified ? Color.BLUE : Color.BLACK);
            }
        }
    }
}
