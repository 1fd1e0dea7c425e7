/*
 * Builds the Swing settings form for a stair rule by placing the name and value components of the
 * rule's parameters into four titled GridBag sections, stacked vertically, with a categorization
 * component at the bottom. The constructor builds each section through a create method that fills
 * its cached field once and returns the same panel afterwards. Some parameter panels start enabled
 * or disabled according to the current boolean values of cpCheckHandrails and cpCheckIndoors. The
 * panel then registers itself as a change listener on each control parameter. setEditable sends
 * the editable flag to the panel's direct children and to every control parameter's panel.
 */
package com.renlerex.rules.accessibility;

import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.DefaultConstraintSettingsPanel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * The class that provides the settings GUI for the stair accessibility checks.
 */
@ExtensionInterface
final class StairRuleSettingsPanel
        extends DefaultConstraintSettingsPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Each section field stays null until its create method first runs; the null check in that
     * method makes later calls return the same panel.
     */
    private JPanel verticalPanel = null;
    private JPanel stairPanel = null;
    private JPanel spacePanel = null;
    /**
     * Keeps the concrete StairRule type so the cp and rp parameter fields can be read directly;
     * the same object is also passed to the superclass.
     */
    private final StairRule rule;
    private JPanel handrailPanel = null;

    /**
     * Creates the settings panel for the given rule.
     *
     * @param rule     the base rule
     * @param editable indicating whether the rule is editable
     */
    StairRuleSettingsPanel(StairRule rule,
                           boolean editable) {
        super(rule, editable);
        this.rule = rule;
        // One constraints object is reused for every section row: column 0, horizontal fill and
        // weightx 1 so each section stretches to the full width. The 10-pixel top inset with no
        // bottom inset puts 10 pixels between stacked sections.
        GridBagConstraints gridBagConstraints = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0,
                        10), 0, 0);
        add(createVerticalPanel(), gridBagConstraints);

        // Only gridy changes from row to row, which stacks the sections as vertical (row 0), space
        // (1), stair (2), handrail (3) and categorization (4).
        gridBagConstraints.gridy++;
        add(createSpacePanel(), gridBagConstraints);

        gridBagConstraints.gridy++;
        add(createStairPanel(), gridBagConstraints);

        gridBagConstraints.gridy++;
        add(createHandrailPanel(), gridBagConstraints);

        gridBagConstraints.gridy++;
        // The last row is the only one with a nonzero weighty, so it takes all spare height and
        // the NORTHWEST anchor keeps the sections above packed at the top; its bottom inset of 10
        // closes the form.
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);
        gridBagConstraints.weighty = 1;
        // Only the value component of cpCategorization is added here, with no name label.
        add(rule.cpCategorization.getSettingParameterPanel().getValueComponent(),
                gridBagConstraints);

        // Listener registration runs after every section has been built, so all parameter panels
        // exist before any change notification can reach this panel.
        for (ConstraintParameter controlParameter : rule.getControlParameters()) {
            controlParameter.getSettingParameterPanel().addConstraintParameterChangedListener(this);
        }
    }

    /**
     * Lays out a four-column grid with two parameters per row: names in columns 0 and 2, values in
     * columns 1 and 3. Only the value columns have weightx 1, so extra width is split between them
     * and the name columns keep their preferred width.
     */
    private Component createHandrailPanel() {
        if (handrailPanel == null) {
            handrailPanel = new JPanel(new GridBagLayout());
            handrailPanel.setBorder(
                    new TitledBorder(rule.getString("HandrailRequirementsPanel.TITLE")));
            GridBagConstraints gc1 = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(10, 10, 0, 0), 0, 0);
            GridBagConstraints gc2 = new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(10, 10, 0, 0), 0, 0);
            GridBagConstraints gc3 = new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(10, 10, 0, 0), 0, 0);
            GridBagConstraints gc4 = new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(10, 10, 0, 10), 0, 0);

            handrailPanel.add(rule.cpCheckHandrails.getSettingParameterPanel().getNameComponent(),
                    gc1);
            handrailPanel.add(rule.cpCheckHandrails.getSettingParameterPanel().getValueComponent(),
                    gc2);
            handrailPanel.add(rule.cpHandrailSide.getSettingParameterPanel().getNameComponent(),
                    gc3);
            handrailPanel.add(rule.cpHandrailSide.getSettingParameterPanel().getValueComponent(),
                    gc4);

            // All four constraints move down together, keeping each pair of parameters on the same
            // row.
            gc1.gridy++;
            gc2.gridy++;
            gc3.gridy++;
            gc4.gridy++;
            handrailPanel.add(
                    rule.cpMinimumHandrailHeight.getSettingParameterPanel().getNameComponent(), gc1);
            handrailPanel.add(
                    rule.cpMinimumHandrailHeight.getSettingParameterPanel().getValueComponent(),
                    gc2);
            handrailPanel.add(
                    rule.cpMaximumHandrailHeight.getSettingParameterPanel().getNameComponent(), gc3);
            handrailPanel.add(
                    rule.cpMaximumHandrailHeight.getSettingParameterPanel().getValueComponent(),
                    gc4);

            // The third row gets a 10-pixel bottom inset to close the titled border; column 3
            // keeps its 10-pixel right inset on every row.
            gc1.insets = new Insets(10, 10, 10, 0);
            gc2.insets = new Insets(10, 10, 10, 0);
            gc3.insets = new Insets(10, 10, 10, 0);
            gc4.insets = new Insets(10, 10, 10, 10);

            gc1.gridy++;
            gc2.gridy++;
            gc3.gridy++;
            gc4.gridy++;
            handrailPanel.add(rule.cpMinimumHandrailExtension.getSettingParameterPanel()
                    .getNameComponent(), gc1);
            handrailPanel.add(rule.cpMinimumHandrailExtension.getSettingParameterPanel()
                    .getValueComponent(), gc2);
            handrailPanel.add(rule.cpCheckContinuousHandrails.getSettingParameterPanel()
                    .getNameComponent(), gc3);
            handrailPanel.add(rule.cpCheckContinuousHandrails.getSettingParameterPanel()
                              .getValueComponent(),
                    gc4);

            // The five dependent handrail parameters take their enabled state from the value
            // cpCheckHandrails has when the panel is first built; cpCheckHandrails' own panel is
            // left as it is.
            boolean enable = rule.cpCheckHandrails.getBooleanValue();
            rule.cpHandrailSide.getSettingParameterPanel().setEnabled(enable);
            rule.cpMinimumHandrailHeight.getSettingParameterPanel().setEnabled(enable);
            rule.cpMaximumHandrailHeight.getSettingParameterPanel().setEnabled(enable);
            rule.cpMinimumHandrailExtension.getSettingParameterPanel().setEnabled(enable);
            rule.cpCheckContinuousHandrails.getSettingParameterPanel().setEnabled(enable);
        }
        return handrailPanel;
    }

    /**
     * Row 0 holds the rpSpaceClassification name and value, with the value filling BOTH directions
     * and inset 10 from the right border; row 1 holds only the cpCheckOnly value component,
     * spanning both columns.
     */
    private JPanel createSpacePanel() {
        if (spacePanel == null) {
            spacePanel = new JPanel(new GridBagLayout());
            spacePanel.setBorder(
                    new TitledBorder(rule.getString("spaceClassificationPanel.TITLE")));
            GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                    new Insets(10, 10, 0, 0), 0, 0);
            GridBagConstraints c1 = new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(10, 10, 0, 10),
                    0, 0);
            spacePanel.add(rule.rpSpaceClassification.getSettingParameterPanel().getNameComponent(),
                    c);
            spacePanel.add(
                    rule.rpSpaceClassification.getSettingParameterPanel().getValueComponent(), c1);

            // c is changed in place for row 1. Because GridBagLayout stores a copy of the
            // constraints, the name label added on row 0 keeps its earlier settings.
            c.gridy++;
            c.weighty = 1.0;
            c.insets = new Insets(10, 10, 10, 10);
            c.gridwidth = 2;
            spacePanel.add(rule.cpCheckOnly.getSettingParameterPanel().getValueComponent(), c);
            // The enabled state here comes from cpCheckIndoors, whose own component sits in the
            // indoor/outdoor sub-panel of the vertical section, not in this one.
            boolean enable = rule.cpCheckIndoors.getBooleanValue();
            rule.cpCheckOnly.getSettingParameterPanel().setEnabled(enable);
            rule.rpSpaceClassification.getSettingParameterPanel().setEnabled(enable);
        }
        return spacePanel;
    }

    /**
     * This method initializes the vertical accessibility panel
     *
     * @return the vertical accessibility panel
     */
    private JPanel createVerticalPanel() {
        // Three rows: the rpStairClassification name and value on row 0, the
        // cpStairClassificationNames value across both columns on row 1, and the indoor/outdoor
        // sub-panel across both columns on row 2.
        if (verticalPanel == null) {
            verticalPanel = new JPanel(new GridBagLayout());
            verticalPanel.setBorder(
                    new TitledBorder(rule.getString("verticalAccessClassificationPanel.TITLE")));
            GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                    new Insets(10, 10, 0, 0), 0, 0);
            GridBagConstraints c1 = new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                    new Insets(10, 10, 0, 10), 0, 0);
            verticalPanel.add(rule.rpStairClassification.getSettingParameterPanel().getNameComponent(),
                    c);
            verticalPanel.add(
                    rule.rpStairClassification.getSettingParameterPanel().getValueComponent(), c1);

            c.gridy++;
            c1.gridy++;
            c.weighty = 1.0;
            c1.weighty = 1.0;
            c.insets = new Insets(10, 10, 0, 10);
            c1.insets = new Insets(10, 10, 0, 10);
            // gridwidth 2 stays set on c for the row after this one too, so the indoor/outdoor
            // sub-panel also spans both columns.
            c.gridwidth = 2;
            verticalPanel.add(rule.cpStairClassificationNames.getSettingParameterPanel().getValueComponent(),
                    c);
            c.gridy++;
            // Left and right insets are zero because the nested panel adds its own 10-pixel left
            // insets; the bottom inset of 10 closes the section border.
            c.insets = new Insets(10, 0, 10, 0);
            c1.gridy++;
            verticalPanel.add(createIndoorOutdoorPanel(), c);

            rule.cpStairClassificationNames.getSettingParameterPanel().setEnabled(true);
            rule.cpStairClassificationNames.getSettingParameterPanel().setEnabled(true);
        }
        return verticalPanel;
    }

    /**
     * Not cached, so each call builds a new panel; its only caller runs inside the verticalPanel
     * null check, so it is built once per settings panel. Outdoors sits on row 0 and indoors on
     * row 1; the name column has weightx 0 and the value column takes all extra width. The panel
     * has no border.
     */
    private JPanel createIndoorOutdoorPanel() {
        GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 0),
                0, 0);
        GridBagConstraints c1 = new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 0),
                0, 0);

        JPanel indoorOutdoorPanel = new JPanel(new GridBagLayout());
        indoorOutdoorPanel.add(rule.cpCheckOutdoors.getSettingParameterPanel().getNameComponent(),
                c);
        indoorOutdoorPanel.add(rule.cpCheckOutdoors.getSettingParameterPanel().getValueComponent(),
                c1);
        c.gridy++;
        c1.gridy++;
        indoorOutdoorPanel.add(rule.cpCheckIndoors.getSettingParameterPanel().getNameComponent(), c);
        indoorOutdoorPanel.add(rule.cpCheckIndoors.getSettingParameterPanel().getValueComponent(),
                c1);

        return indoorOutdoorPanel;
    }

    /**
     * This method initializes the stair requirements panel
     *
     * @return the stair requirements panel
     */
    private JPanel createStairPanel() {
        // The two column helpers fill the same grid independently: the left one uses columns 0 and
        // 1, the right one uses columns 2 and 3, and each starts at row 0.
        if (stairPanel == null) {
            stairPanel = new JPanel(new GridBagLayout());
            stairPanel.setBorder(
                    new TitledBorder(rule.getString("StairRequirementsPanel.TITLE")));
            addStairLeftColumn(stairPanel);
            addStairRightColumn(stairPanel);
        }
        return stairPanel;
    }

    private void addStairLeftColumn(JPanel stairPanel) {
        // Name column with weightx 0 and value column with weightx 1; both get a fresh gridy for
        // each of the 13 rows, 0 through 12.
        GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 0),
                0, 0);
        GridBagConstraints c1 = new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 0),
                0, 0);

        // Row 0. The rows are matched with the right column, so minimums sit beside maximums; for
        // example, row 7 puts cpMinimumRiserHeight beside cpMaximumRiserHeight, and row 10 puts
        // the minimum tread-and-riser sum beside the maximum.
        stairPanel.add(rule.cpMinimumTotalWidth.getSettingParameterPanel().getNameComponent(), c);
        stairPanel.add(rule.cpMinimumTotalWidth.getSettingParameterPanel().getValueComponent(), c1);

        c.gridy++;
        c1.gridy++;
        stairPanel.add(rule.cpMaximumFlightHeight.getSettingParameterPanel().getNameComponent(),
                c);
        stairPanel.add(rule.cpMaximumFlightHeight.getSettingParameterPanel().getValueComponent(),
                c1);

        c.gridy++;
        c1.gridy++;
        stairPanel.add(rule.cpMinimumSpaceBeginning.getSettingParameterPanel().getNameComponent(), c);
        stairPanel.add(rule.cpMinimumSpaceBeginning.getSettingParameterPanel().getValueComponent(), c1);

        c.gridy++;
        c1.gridy++;
        stairPanel.add(
                rule.cpMinimumHeadClearanceAbove.getSettingParameterPanel().getNameComponent(), c);
        stairPanel.add(
                rule.cpMinimumHeadClearanceAbove.getSettingParameterPanel().getValueComponent(),
                c1);

        c.gridy++;
        c1.gridy++;
        stairPanel.add(rule.cpMinimumLandingLength.getSettingParameterPanel().getNameComponent(), c);
        stairPanel.add(rule.cpMinimumLandingLength.getSettingParameterPanel().getValueComponent(),
                c1);

        c.gridy++;
        c1.gridy++;
        stairPanel.add(
                rule.cpMinimumStairFlightSteps.getSettingParameterPanel().getNameComponent(), c);
        stairPanel.add(
                rule.cpMinimumStairFlightSteps.getSettingParameterPanel().getValueComponent(), c1);

        c.gridy++;
        c1.gridy++;
        stairPanel.add(rule.cpMinimumWinderAngle.getSettingParameterPanel().getNameComponent(), c);
        stairPanel.add(rule.cpMinimumWinderAngle.getSettingParameterPanel().getValueComponent(), c1);

        c.gridy++;
        c1.gridy++;
        stairPanel.add(rule.cpMinimumRiserHeight.getSettingParameterPanel().getNameComponent(), c);
        stairPanel.add(rule.cpMinimumRiserHeight.getSettingParameterPanel().getValueComponent(), c1);

        c.gridy++;
        c1.gridy++;
        stairPanel.add(rule.cpMinimumTreadLength.getSettingParameterPanel().getNameComponent(), c);
        stairPanel.add(rule.cpMinimumTreadLength.getSettingParameterPanel().getValueComponent(), c1);

        c.gridy++;
        c1.gridy++;
        stairPanel.add(rule.cpUseTreadDistance.getSettingParameterPanel().getNameComponent(), c);
        stairPanel.add(rule.cpUseTreadDistance.getSettingParameterPanel().getValueComponent(), c1);


        c.gridy++;
        c1.gridy++;
        stairPanel.add(rule.cpMinimumTreadAndRiserSum.getSettingParameterPanel().getNameComponent(), c);
        stairPanel.add(rule.cpMinimumTreadAndRiserSum.getSettingParameterPanel().getValueComponent(), c1);

        c.gridy++;
        c1.gridy++;
        stairPanel.add(rule.cpMaximumNosingLength.getSettingParameterPanel().getNameComponent(), c);
        stairPanel.add(rule.cpMaximumNosingLength.getSettingParameterPanel().getValueComponent(),
                c1);


        // The Insets objects are changed in place only after the earlier rows have been added.
        // GridBagLayout copies the constraints, including their insets, so only this last row gets
        // the 10-pixel bottom inset.
        c.insets.bottom = 10;
        c1.insets.bottom = 10;
        c.gridy++;
        c1.gridy++;
        stairPanel.add(rule.cpAllowOpenRisers.getSettingParameterPanel().getNameComponent(), c);
        stairPanel.add(rule.cpAllowOpenRisers.getSettingParameterPanel().getValueComponent(), c1);
    }

    private void addStairRightColumn(JPanel stairPanel) {
        // Starts at column 2 and row 0 so its 13 rows line up beside the left column's 13 rows in
        // the same grid.
        GridBagConstraints c = new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 0),
                0, 0);
        GridBagConstraints c1 = new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 0),
                0, 0);

        // Row 0 pairs cpMinimumClearWidth with the left column's cpMinimumTotalWidth.
        stairPanel.add(rule.cpMinimumClearWidth.getSettingParameterPanel().getNameComponent(), c);
        stairPanel.add(rule.cpMinimumClearWidth.getSettingParameterPanel().getValueComponent(), c1);

        c.gridy++;
        c1.gridy++;
        stairPanel.add(
                rule.cpMinimumLandingClearWidth.getSettingParameterPanel().getNameComponent(), c);
        stairPanel.add(
                rule.cpMinimumLandingClearWidth.getSettingParameterPanel().getValueComponent(), c1);

        c.gridy++;
        c1.gridy++;
        stairPanel.add(rule.cpMaximumStairHeight.getSettingParameterPanel().getNameComponent(), c);
        stairPanel.add(rule.cpMaximumStairHeight.getSettingParameterPanel().getValueComponent(), c1);

        c.gridy++;
        c1.gridy++;
        stairPanel.add(rule.cpMinimumSpaceEnd.getSettingParameterPanel().getNameComponent(), c);
        stairPanel.add(rule.cpMinimumSpaceEnd.getSettingParameterPanel().getValueComponent(), c1);

        c.gridy++;
        c1.gridy++;
        stairPanel.add(
                rule.cpMinimumHeadClearanceUnder.getSettingParameterPanel().getNameComponent(), c);
        stairPanel.add(
                rule.cpMinimumHeadClearanceUnder.getSettingParameterPanel().getValueComponent(),
                c1);

        c.gridy++;
        c1.gridy++;
        stairPanel.add(
                rule.cpMaximumStairFlightSteps.getSettingParameterPanel().getNameComponent(), c);
        stairPanel.add(
                rule.cpMaximumStairFlightSteps.getSettingParameterPanel().getValueComponent(), c1);

        c.gridy++;
        c1.gridy++;
        stairPanel.add(rule.cpMaximumWinderAngle.getSettingParameterPanel().getNameComponent(), c);
        stairPanel.add(rule.cpMaximumWinderAngle.getSettingParameterPanel().getValueComponent(), c1);

        c.gridy++;
        c1.gridy++;
        stairPanel.add(rule.cpMaximumRiserHeight.getSettingParameterPanel().getNameComponent(), c);
        stairPanel.add(rule.cpMaximumRiserHeight.getSettingParameterPanel().getValueComponent(), c1);

        c.gridy++;
        c1.gridy++;
        stairPanel.add(rule.cpMaximumTreadLength.getSettingParameterPanel().getNameComponent(), c);
        stairPanel.add(rule.cpMaximumTreadLength.getSettingParameterPanel().getValueComponent(), c1);

        c.gridy++;
        c1.gridy++;
        stairPanel.add(rule.cpTreadDistance.getSettingParameterPanel().getNameComponent(), c);
        stairPanel.add(rule.cpTreadDistance.getSettingParameterPanel().getValueComponent(), c1);

        c.gridy++;
        c1.gridy++;
        stairPanel.add(rule.cpMaximumTreadAndRiserSum.getSettingParameterPanel().getNameComponent(), c);
        stairPanel.add(rule.cpMaximumTreadAndRiserSum.getSettingParameterPanel().getValueComponent(), c1);

        c.gridy++;
        c1.gridy++;
        stairPanel.add(
                rule.cpCheckSlabConnections.getSettingParameterPanel().getNameComponent(), c);
        stairPanel.add(
                rule.cpCheckSlabConnections.getSettingParameterPanel().getValueComponent(), c1);

        // This is the same in-place bottom-inset change as in the left column, applied to row 12,
        // so both columns end with the same bottom spacing.
        c.insets.bottom = 10;
        c1.insets.bottom = 10;
        c.gridy++;
        c1.gridy++;
        stairPanel.add(
                rule.cpCheckUniformRiserHeights.getSettingParameterPanel().getNameComponent(), c);
        stairPanel.add(
                rule.cpCheckUniformRiserHeights.getSettingParameterPanel().getValueComponent(),
                c1);
    }

    /**
     * Overridden to enable or disable all settings components properly.
     *
     * @see DefaultConstraintSettingsPanel#setEditable(boolean)
     */
    @Override
    public void setEditable(boolean editable) {
        // The superclass handles its own editable state first; the loops below then apply the flag
        // to the components this class adds.
        super.setEditable(editable);

        // Visits only direct children: the four section panels and the categorization value
        // component. JPanel.setEnabled does not pass the flag down to nested components, which is
        // why the parameter panels are also set one by one below.
        for (Component component : this.getComponents()) {
            component.setEnabled(editable);
        }
        // The parameter array comes from the superclass's constraint field, not from the rule
        // field of this class.
        ConstraintParameter[] parameters = constraint.getControlParameters();
        // Every control parameter panel gets the same flag, without checking cpCheckHandrails or
        // cpCheckIndoors as the section builders do.
        for (int i = 0; i < parameters.length; i++) {
            parameters[i].getSettingParameterPanel().setEnabled(editable);
        }
    }

}
