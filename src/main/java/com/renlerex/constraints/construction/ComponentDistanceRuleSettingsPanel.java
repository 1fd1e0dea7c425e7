/*
 * Swing settings form for a component distance rule. It arranges four titled sub-panels in a
 * two-by-two grid, filled with the rule's own parameter editors. It listens to those editors and
 * to a pair of radio buttons, and writes the radio choice back to the rule's
 * rpCheckMaximumDistance flag. Each change updates which fields are enabled or visible and which
 * illustration icon is shown. The sub-panels are built once and cached in fields, and the rule
 * object is the state shared by all methods.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.DefaultConstraintSettingsPanel;
import com.renlerex.sae.ui.ParameterChangedEvent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * Registered as the ItemListener of both radio buttons and, through the constructor, as the change
 * listener of every control parameter's editor, so both kinds of edit end up in parameterChanged.
 */
@ExtensionInterface
final class ComponentDistanceRuleSettingsPanel extends DefaultConstraintSettingsPanel implements ItemListener {

    private static final long serialVersionUID = 1L;
    /**
     * The two buttons share a ButtonGroup, so exactly one is selected, and that selection mirrors
     * the boolean in rule.rpCheckMaximumDistance.
     */
    private final JRadioButton checkMinimumDistance;
    private final JRadioButton checkMaximumDistance;
    /**
     * White, opaque, etched label whose icon illustrates the current distance calculation method
     * and, where relevant, the chosen surfaces.
     */
    private final JLabel labelImageContainer = new JLabel();
    /**
     * The four sub-panels start null and are built on the first call to their create method; later
     * calls return the same instance.
     */
    private JPanel distancePanel = null;
    private JPanel spaceGroupingPanel = null;
    private JPanel classificationPanel1 = null;
    private JPanel classificationPanel2 = null;
    private final ComponentDistanceRule rule;

    /**
     * The order of steps matters: the initial radio selection is applied before the item listeners
     * are registered, so building the panel does not fire itemStateChanged or write back to the
     * rule.
     */
    public ComponentDistanceRuleSettingsPanel(ComponentDistanceRule rule) {
        super(rule, true);
        this.rule = rule;

        checkMaximumDistance = new JRadioButton(rule.getString("rpCheckMaximumDistance.NAME"));
        checkMaximumDistance.setToolTipText(rule.getString("rpCheckMaximumDistance.DESCRIPTION"));
        checkMinimumDistance = new JRadioButton(rule.getString("rpCheckMaximumDistance.Off.NAME"));
        checkMinimumDistance.setToolTipText(rule.getString("rpCheckMaximumDistance.Off.DESCRIPTION"));

        final ButtonGroup group = new ButtonGroup();
        group.add(checkMinimumDistance);
        group.add(checkMaximumDistance);

        // A true flag selects the maximum button and false the minimum button, so the form opens
        // showing the stored choice.
        group.setSelected(rule.rpCheckMaximumDistance.getBooleanValue() ? checkMaximumDistance.getModel()
            : checkMinimumDistance.getModel(), true);

        checkMaximumDistance.addItemListener(this);
        checkMinimumDistance.addItemListener(this);

        // Cells form a 2x2 grid: the top row has weighty 0 and the bottom row weighty 1, so extra
        // height goes to the classification panels; the right column adds a right inset of 10 for
        // an even outer margin.
        final GridBagConstraints c0 = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.BOTH, new Insets(10, 10, 0, 0), 0, 0);

        final GridBagConstraints c1 = new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0);

        final GridBagConstraints c2 = new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.BOTH, new Insets(10, 10, 10, 0), 0, 0);

        final GridBagConstraints c3 = new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0);

        add(createDistancePanel(), c0);
        add(createSpaceGroupingPanel(), c1);
        add(createClassificationPanel1(), c2);
        add(createClassificationPanel2(), c3);

        labelImageContainer.setBackground(Color.WHITE);
        labelImageContainer.setOpaque(true);

        // Surface-dependent methods get an icon keyed by method name, underscore and surface code;
        // every other method uses its base image key and ignores the surface choice.
        if (rule.getDistanceCalculationMethodType().isSurfaceDependent()) {
            final String key = rule.getDistanceCalculationMethodType().name() + "_"
                + rule.getComponentSurfacesValue().getSurfaceCode();
            labelImageContainer.setIcon(rule.getIcon(key));
        }
        else {
            labelImageContainer.setIcon(rule.getIcon(rule.getDistanceCalculationMethodType().getBaseImageKey()));
        }

        labelImageContainer.setToolTipText(rule.getDistanceCalculationMethodType().getTooltip());
        labelImageContainer.setBorder(BorderFactory.createEtchedBorder());

        // Space-group type names are editable only while the containment choice's text equals
        // SPACE_GROUP.toString().
        final boolean isSpaceGroup = rule.rpSpaceOrSpaceGroupContainmentIn.getEnumValue()
            .getSelectedItem()
            .toString()
            .equals(ComponentDistanceRule.SpaceOrSpaceGroupContainmentType.SPACE_GROUP.toString());
        rule.rpSpaceGroupTypeNames.getSettingParameterPanel().setEnabled(isSpaceGroup);

        // Parameters
        final ConstraintParameter[] params = rule.getControlParameters();
        // Registering here is what makes edits in any control parameter's editor reach
        // parameterChanged below.
        for (final ConstraintParameter element : params) {
            final ConstraintParameter param = element;
            param.getSettingParameterPanel().addConstraintParameterChangedListener(this);
        }

        // Called for its effect on the surface and offset fields' visibility; the icon was already
        // chosen above, so the returned key is not needed here.
        computeImageKey();
    }

    @Override
    public void cancelParameterValues() {
        final ConstraintParameter[] params = rule.getControlParameters();
        for (int i = 0; i < params.length; i++) {
            final ConstraintParameter param = params[i];
            param.getSettingParameterPanel().cancel();
        }
    }

    @Override
    public void setEditable(boolean isEditable) {
        // Everything is first enabled or disabled in bulk, and the min/max exclusivity is applied
        // afterwards. Without that later step, a bulk enable would leave both distance value
        // fields active at once.
        checkMaximumDistance.setEnabled(isEditable);
        checkMinimumDistance.setEnabled(isEditable);

        final ConstraintParameter[] params = rule.getControlParameters();
        for (int i = 0; i < params.length; i++) {
            final ConstraintParameter param = params[i];
            param.getSettingParameterPanel().setEnabled(isEditable);
        }

        final boolean maxDistanceOn = rule.rpCheckMaximumDistance.getBooleanValue();
        // When not editable, the bulk disable above already covers the distance fields, so
        // exclusivity only needs restoring in the editable case.
        if (isEditable) {
            setDistanceFieldsEnabled(maxDistanceOn);
        }

        final boolean isSpaceGroup = rule.rpSpaceOrSpaceGroupContainmentIn.getEnumValue()
            .getSelectedItem()
            .toString()
            .equals(ComponentDistanceRule.SpaceOrSpaceGroupContainmentType.SPACE_GROUP.name());
        // Space-group names need both conditions: an editable form and a containment choice whose
        // name equals SPACE_GROUP.name().
        rule.rpSpaceGroupTypeNames.getSettingParameterPanel().setEnabled(isEditable && isSpaceGroup);
    }

    private JPanel createDistancePanel() {
        // Rows by gridy: 0 projection label, 1 projection value, 2 surface and offset labels, 3
        // their values, 4 maximum, 5 minimum, 6 door swing; the image sits in column 2 spanning
        // rows 0 to 5.
        if (distancePanel == null) {
            distancePanel = new JPanel(new GridBagLayout());

            final TitledBorder tbLevels = new TitledBorder(rule.getString("DistancePanel.TITLE"));
            distancePanel.setBorder(tbLevels);

            final GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 0);
            final GridBagConstraints c2 = new GridBagConstraints(2, 0, 1, 6, 0.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0);

            // GridBagLayout copies the constraints on each add, so the single object c can be
            // mutated and reused cell after cell.
            distancePanel.add(rule.rpOverlappingProjection.getSettingParameterPanel().getNameComponent(), c);

            c.gridy++;
            c.weightx = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            // The projection value spans columns 0 and 1; gridwidth goes back to 1 straight after,
            // or every later cell would inherit the span.
            c.gridwidth = 2;

            distancePanel.add(rule.rpOverlappingProjection.getSettingParameterPanel().getValueComponent(), c);
            c.gridwidth = 1;
            c.gridx = 0;
            c.gridy++;
            c.weightx = 0;
            c.fill = GridBagConstraints.NONE;

            distancePanel.add(rule.rpComponentSurfaces.getSettingParameterPanel().getNameComponent(), c);
            c.gridx++;

            distancePanel.add(rule.rpHorizontalFootprintOffset.getSettingParameterPanel().getNameComponent(), c);
            c.gridy++;
            c.gridx = 0;

            c.weightx = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            distancePanel.add(rule.rpComponentSurfaces.getSettingParameterPanel().getValueComponent(), c);
            c.gridx++;

            distancePanel.add(rule.rpHorizontalFootprintOffset.getSettingParameterPanel().getValueComponent(), c);

            // Applies the current method's visibility to the surface and offset fields just added,
            // so the form opens with only the fields that method uses.
            computeImageKey();

            c.gridx = 0;
            c.gridy++;
            c.gridwidth = 1;
            c.weightx = 0;
            c.fill = GridBagConstraints.NONE;

            // The radio button acts as the row label for the value it enables; the same layout
            // repeats for the minimum row.
            distancePanel.add(checkMaximumDistance, c);
            c.gridx++;
            c.weightx = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            distancePanel.add(rule.rpDistanceMax.getSettingParameterPanel().getValueComponent(), c);
            c.gridx = 0;
            c.gridy++;

            c.weightx = 0;
            c.fill = GridBagConstraints.NONE;
            distancePanel.add(checkMinimumDistance, c);
            c.gridx++;
            c.weightx = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            distancePanel.add(rule.rpDistanceMin.getSettingParameterPanel().getValueComponent(), c);

            // Use door swing footprint
            c.gridx = 0;
            c.gridy++;
            c.weightx = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            distancePanel.add(rule.rpUseDoorSwingFootprint.getSettingParameterPanel().getNameComponent(), c);
            c.gridx++;
            c.weightx = 0.0;
            distancePanel.add(rule.rpUseDoorSwingFootprint.getSettingParameterPanel().getValueComponent(), c);

            // c2 puts the image at gridx 2 with gridheight 6 and weighty 1, so it takes the
            // panel's spare height beside the fields.
            distancePanel.add(labelImageContainer, c2);
        }

        return distancePanel;
    }

    private JPanel createSpaceGroupingPanel() {
        // The containment label and value share row 0, and the space-group type list fills row 2
        // across both columns with weights 1, so it absorbs the spare space.
        if (spaceGroupingPanel == null) {
            spaceGroupingPanel = new JPanel(new GridBagLayout());

            final TitledBorder tbLevels = new TitledBorder(rule.getString("SpaceGroupingPanel.TITLE"));
            spaceGroupingPanel.setBorder(tbLevels);

            final GridBagConstraints c = new GridBagConstraints(0,
                0,
                1,
                1,
                0.0,
                0.0,
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE,
                new Insets(10, 10, 0, 0),
                0,
                0);
            final GridBagConstraints c1 = new GridBagConstraints(1,
                0,
                1,
                1,
                1.0,
                0.0,
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(10, 10, 0, 10),
                0,
                0);
            final GridBagConstraints c3 = new GridBagConstraints(0,
                2,
                2,
                1,
                1.0,
                1.0,
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH,
                new Insets(10, 10, 10, 10),
                0,
                0);

            spaceGroupingPanel.add(rule.rpSpaceOrSpaceGroupContainmentIn.getSettingParameterPanel()
                .getNameComponent(), c);
            spaceGroupingPanel.add(rule.rpSpaceOrSpaceGroupContainmentIn.getSettingParameterPanel()
                .getValueComponent(), c1);
            c.weighty = 1.0;
            c1.weighty = 1.0;
            c.gridy += 1;
            c1.gridy += 1;
            spaceGroupingPanel.add(rule.rpSpaceGroupTypeNames.getSettingParameterPanel().getValueComponent(), c3);
        }

        return spaceGroupingPanel;
    }

    private JPanel createClassificationPanel1() {
        // A single cell with both weights 1 lets the source filter editor fill the whole
        // sub-panel.
        if (classificationPanel1 == null) {
            classificationPanel1 = new JPanel(new GridBagLayout());

            final TitledBorder tbLevels = new TitledBorder(rule.getString("ClassificationPanel1.TITLE"));
            classificationPanel1.setBorder(tbLevels);

            final GridBagConstraints c = new GridBagConstraints(0,
                0,
                1,
                1,
                1.0,
                1.0,
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH,
                new Insets(10, 10, 10, 10),
                0,
                0);

            classificationPanel1.add(rule.rpSourceComponentFilter.getSettingParameterPanel().getValueComponent(), c);
        }

        return classificationPanel1;
    }

    private JPanel createClassificationPanel2() {
        if (classificationPanel2 == null) {
            // The target filter spans two columns in row 0 and takes all spare space. Row 1 holds
            // the minimum amount, with weighty 0 and a zero top inset so it sits directly below
            // the filter.
            classificationPanel2 = new JPanel(new GridBagLayout());

            final TitledBorder tbLevels = new TitledBorder(rule.getString("ClassificationPanel2.TITLE"));
            classificationPanel2.setBorder(tbLevels);

            final GridBagConstraints c = new GridBagConstraints(0,
                0,
                2,
                1,
                1.0,
                1.0,
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH,
                new Insets(10, 10, 10, 10),
                0,
                0);

            classificationPanel2.add(rule.rpTargetComponentFilter.getSettingParameterPanel().getValueComponent(), c);

            c.gridwidth = 1;
            c.gridy++;
            c.insets = new Insets(0, 10, 10, 10);
            c.weighty = 0.0;
            c.weightx = 0.0;

            classificationPanel2.add(rule.rpMinimumAmount.getSettingParameterPanel().getNameComponent(), c);
            c.gridx++;
            c.weightx = 1.0;
            classificationPanel2.add(rule.rpMinimumAmount.getSettingParameterPanel().getValueComponent(), c);
        }

        return classificationPanel2;
    }

    @Override
    public void parameterChanged(ParameterChangedEvent pce) {
        super.parameterChanged(pce);
        final ConstraintParameter cp = pce.getParameter();

        // A new projection can change the method type, so the icon, its tooltip and the
        // surface/offset visibility are all recomputed through computeImageKey.
        if (cp == rule.rpOverlappingProjection) {
            final String key = rule.getDistanceCalculationMethodType().name() + "_"
                + rule.getComponentSurfacesValue().getSurfaceCode();
            final String k = computeImageKey();
            labelImageContainer.setIcon(rule.getIcon(k));
            labelImageContainer.setToolTipText(rule.getDistanceCalculationMethodType().getTooltip());
        }
        else if (cp == rule.rpComponentSurfaces) {
            // Only the four listed surface pairs update the icon, and only for surface-dependent
            // methods. For such a method M with TopToBottom selected, the key is "M_" plus that
            // surface code; any other surface value leaves the icon as it was.
            switch (rule.getComponentSurfacesValue()) {
                case TopToBottom:
                case BottomToTop:
                case TopToTop:
                case BottomToBottom:
                    if (rule.getDistanceCalculationMethodType().isSurfaceDependent()) {
                        final String key = rule.getDistanceCalculationMethodType().name() + "_"
                            + rule.getComponentSurfacesValue().getSurfaceCode();
                        labelImageContainer.setIcon(rule.getIcon(key));
                        labelImageContainer.setToolTipText(rule.getDistanceCalculationMethodType().getTooltip());
                    }
                    break;
                default:
                    break;
            }
        } else if (cp == rule.rpSpaceOrSpaceGroupContainmentIn) {
            // Mirrors the constructor's check, so switching the containment choice enables or
            // disables the space-group type editor at once.
            final boolean isgroup = rule.rpSpaceOrSpaceGroupContainmentIn.getEnumValue().getSelectedItem().toString()
                            .equals(ComponentDistanceRule.SpaceOrSpaceGroupContainmentType.SPACE_GROUP.name());
            rule.rpSpaceGroupTypeNames.getSettingParameterPanel().setEnabled(isgroup);
        }
    }

    // Shows the surface/offset fields the current method needs and returns the icon key for it
    private String computeImageKey() {
        // The default key is method name, underscore, surface code. For example, Above keeps
        // "Above_" plus the code and shows surfaces but hides the offset. Minimum2D,
        // Overlapping2D, Horizontal and Minimum3D hide both fields and switch to their base key.
        // The two OffsetFootprint methods show both fields, and any other method leaves visibility
        // unchanged.
        String key = rule.getDistanceCalculationMethodType().name() + "_"
            + rule.getComponentSurfacesValue().getSurfaceCode();

        switch (rule.getDistanceCalculationMethodType()) {
            case AboveWithinOffsetFootprint:
                setFootprintFieldsVisible(true, true);
                break;
            case BelowWithinOffsetFootprint:
                setFootprintFieldsVisible(true, true);
                break;
            case Minimum2D:
            case Overlapping2D:
            case Horizontal:
            case Minimum3D:
                setFootprintFieldsVisible(false, false);
                key = rule.getDistanceCalculationMethodType().getBaseImageKey();
                break;
            case Above:
            case Below:
                setFootprintFieldsVisible(true, false);
                break;
            default:
                break;
        }

        return key;
    }

    /**
     * compViz controls the label and value of the surface choice, and offViz the label and value
     * of the horizontal footprint offset.
     */
    private void setFootprintFieldsVisible(boolean compViz, boolean offViz) {
        rule.rpComponentSurfaces.getSettingParameterPanel().getNameComponent().setVisible(compViz);
        rule.rpComponentSurfaces.getSettingParameterPanel().getValueComponent().setVisible(compViz);
        rule.rpHorizontalFootprintOffset.getSettingParameterPanel().getNameComponent().setVisible(offViz);
        rule.rpHorizontalFootprintOffset.getSettingParameterPanel().getValueComponent().setVisible(offViz);
    }

    @Override
    public void itemStateChanged(ItemEvent ie) {
        final boolean maxDistanceOn = checkMaximumDistance.isSelected();
        rule.rpCheckMaximumDistance.setValue(maxDistanceOn ? Boolean.TRUE : Boolean.FALSE);
        setDistanceFieldsEnabled(maxDistanceOn);
        // A synthetic event passes the flag change through parameterChanged so the superclass sees
        // it; none of this class's own branches match rpCheckMaximumDistance.
        parameterChanged(new ParameterChangedEvent(this, rule.rpCheckMaximumDistance));
    }

    /**
     * With isMax true, the maximum value and the whole minimum amount editor are enabled and the
     * minimum value is disabled; false reverses all three. Only the value components of the
     * distance parameters are toggled.
     */
    private void setDistanceFieldsEnabled(boolean isMax) {
        rule.rpMinimumAmount.getSettingParameterPanel().setEnabled(isMax);
        rule.rpDistanceMax.getSettingParameterPanel().getValueComponent().setEnabled(isMax);
        rule.rpDistanceMin.getSettingParameterPanel().getValueComponent().setEnabled(!isMax);
    }
}
