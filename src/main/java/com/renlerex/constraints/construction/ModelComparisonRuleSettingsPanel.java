/*
 * Builds the Swing settings panel for a ModelComparisonRule by stacking the rule's parameter
 * setting panels in one GridBagLayout column: model selectors, the GUID option, the component
 * filter, a comparison box and a report box. The constructor sets the layout, then builds the
 * rows, then registers the panel as listener on every control parameter's setting panel.
 * parameterChanged ties the enabled state of the property-sets parameter to the compare-psets
 * boolean and forwards each change through notifyParameterChange. setEditable follows the same
 * rule, and cancelParameterValues passes cancel to each parameter's setting panel.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintParameterSettingPanel;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.ui.ParameterChangedEvent;
import com.renlerex.sae.ui.ParameterChangedListener;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

@ExtensionInterface
final class ModelComparisonRuleSettingsPanel extends ConstraintSettingsPanel implements ParameterChangedListener
{
    private static final long serialVersionUID = 1L;

    private final ModelComparisonRule rule;

    ModelComparisonRuleSettingsPanel(ModelComparisonRule rule)
    {
        this.setLayout(new GridBagLayout());

        // The rule is assigned before layoutPanels and addParameterListeners, because both read
        // the rule's parameters.
        this.rule = rule;

        layoutPanels();

        // Listeners are added after layout on purpose: createColumnOrderPanel installs a new
        // setting panel on cpReportColumns, and only a listener attached afterwards reaches that
        // panel.
        addParameterListeners();
    }

    private void layoutPanels()
    {
        // One constraints object is reused for every row, with gridy incremented per row. Fields
        // changed for one row persist into the next unless reset.
        GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);

        // Models.
        JPanel modelPanel = createModelPanel();

        add(modelPanel, c);

        // GUID comparison
        JPanel guidPanel = createGuidPanel();

        c.weightx = 0.0;
        c.gridy++;
        c.insets.left = 5;
        c.fill = GridBagConstraints.NONE;
        add(guidPanel, c);

        c.insets.left = 0;
        c.fill = GridBagConstraints.BOTH;        

        // filters panels
        c.gridy++;
        c.insets = new Insets(0,10,10,10);
        // The filter row gets weighty 0.5 and the comparison and report rows get 1.0. Extra height
        // is therefore split about 0.5:1:1, while the model and GUID rows keep weighty 0 and do
        // not stretch.
        c.weighty = 0.5;
        c.weightx = 1;
        add (rule.cpComponentFilter.getSettingParameterPanel().getValueComponent(), c);
        
        // Comparison.
        c.gridy++;
        // This weighty of 1.0 is not reset, so the report row below inherits it.
        c.weighty = 1.0;
        JPanel comparisonPanel = createComparisonPanel();        
        add(comparisonPanel, c);

        // Report.
        c.gridy++;
        JPanel reportPanel = createReportPanel();
        add(reportPanel, c);
    }

    private JPanel createGuidPanel()
    {
        JPanel guidPanel = new JPanel(new GridBagLayout());

        addBooleanRow(guidPanel, rule.cpIdentifyComponentsWithGUID, 0, 0);
        return guidPanel;
    }

    @Override
    public void setEditable(boolean isEditable)
    {
        // The property-sets panel is enabled only when the panel is editable and cpComparePsets is
        // true. For example, editable with cpComparePsets false leaves it disabled. Every other
        // parameter simply follows isEditable.
        ConstraintParameter[] params = rule.getControlParameters();
        for (int i = 0; i < params.length; i++)
        {   
            ConstraintParameter currentParam = params[i];            
            if ( currentParam == rule.cpPropertySets) 
            {
                currentParam.getSettingParameterPanel().setEnabled(isEditable && rule.cpComparePsets.getBooleanValue());
            }
            else
            {
                currentParam.getSettingParameterPanel().setEnabled(isEditable);
            }
        }
    }

    private void addParameterListeners()
    {
        // Every control parameter reports to parameterChanged, not only cpComparePsets, so any
        // edit triggers notifyParameterChange.
        ConstraintParameter[] params = rule.getControlParameters();

        for (int i = 0; i < params.length; i++)
        {
            (params[i]).getSettingParameterPanel().addConstraintParameterChangedListener(this);
        }
    }

    @Override
    public boolean setConstraintValues() { return true; }

    @Override
    public void cancelParameterValues()
    {
        ConstraintParameter[] params = rule.getControlParameters();
        for (int i = 0; i < params.length; i++)
        {
            (params[i]).getSettingParameterPanel().cancel();
        }
    }

    private JPanel createModelPanel()
    {
        JPanel modelPanel = new JPanel(new GridBagLayout());

        // Both models share grid row 0. The second call passes dX = 3, so model 1 fills columns
        // 0–2 and model 2 fills columns 3–5.
        addModelRow(modelPanel,
            rule.cpModelIndex1.getSettingParameterPanel().getNameComponent(),
            rule.cpModelIndex1.getSettingParameterPanel().getValueComponent(),
            rule.cpModelMaterial1.getSettingParameterPanel().getValueComponent(), 0);

        addModelRow(modelPanel,
            rule.cpModelIndex2.getSettingParameterPanel().getNameComponent(),
            rule.cpModelIndex2.getSettingParameterPanel().getValueComponent(),
            rule.cpModelMaterial2.getSettingParameterPanel().getValueComponent(), 3);

        return modelPanel;
    }

    private void addModelRow(JPanel parentPanel, Component cpNameComponent,
        Component cpValueComponent1, Component cpMatValueComponent, int dX)
    {
        GridBagConstraints c = new GridBagConstraints();
        // Within a row, the name sits at column dX, the value at dX+1, and the material value at
        // dX+2. Only the value column has weightx 1.0, so it absorbs any horizontal slack.
        c.gridx = 0 + dX;
        c.gridy = 0;
        c.fill = GridBagConstraints.VERTICAL;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = new Insets(5, 10, 5, 0);
        parentPanel.add(cpNameComponent, c);

        c = new GridBagConstraints();
        c.gridx = 1 + dX;
        c.gridy = 0;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 0);
        parentPanel.add(cpValueComponent1, c);
        
        c = new GridBagConstraints();
        c.gridx = 2 + dX;
        c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 10);
        parentPanel.add(cpMatValueComponent, c);
    }

    private JPanel createComparisonPanel()
    {
        JPanel comparisonPanel = new JPanel(new GridBagLayout());

        comparisonPanel.setBorder(BorderFactory.createTitledBorder(
            Constraint.getString(ModelComparisonRule.class, "stringCompare")));  //$NON-NLS-1$

        addBooleanRow(comparisonPanel, rule.cpCompareGeometries , 0, 0);

        // The properties table starts at row 1 under the geometry check box. It spans two columns
        // and five rows with weights of 1.0, so it takes all remaining space in the box.
        GridBagConstraints c = new GridBagConstraints(0, 1, 2, 5, 1.0, 1.0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0);

        comparisonPanel.add(rule.cpPropertiesTable.getSettingParameterPanel().getValueComponent(), c);

        return comparisonPanel;
    }

    private JPanel createReportPanel()
    {
        JPanel reportPanel = new JPanel(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0);

        // The column-order table sits at column 0 and the components panel at column 1. Both get
        // weight 1.0, so they share the report box width equally.
        reportPanel.add(createColumnOrderPanel(), c);

        ++c.gridx;
        reportPanel.add(createComponentsPanel(), c);

        reportPanel.setBorder(BorderFactory.createTitledBorder(rule.cpReportColumns.getName()));

        return reportPanel;
    }

    private void addBooleanRow(JPanel parentPanel, BooleanParameter param, int gridX, int gridY)
    {
        ConstraintParameterSettingPanel psp = param.getSettingParameterPanel();

        // The value component goes at gridX and its name at gridX+1, with a 2-pixel gap before the
        // name and 10 pixels after it.
        GridBagConstraints gc = new GridBagConstraints(gridX, gridY, 1, 1, 0.0, 0.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0);

        parentPanel.add(psp.getValueComponent(), gc);

        ++gc.gridx;
        gc.weightx = 0.0;
        gc.insets.left = 2;
        gc.insets.right = 10;

        parentPanel.add(psp.getNameComponent(), gc);
    }

    private JPanel createColumnOrderPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());

        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.NONE; /* No fill for name */
        gc.gridy = 0;
        gc.anchor = GridBagConstraints.NORTHEAST;
        gc.gridx = 0;
        gc.insets = new Insets(5, 0, 5, 5);

        gc = new GridBagConstraints();
        gc.anchor = GridBagConstraints.NORTHWEST;
        gc.fill = GridBagConstraints.BOTH;
        gc.gridy = 1;
        gc.weightx = 1;
        gc.weighty = 1;
        gc.gridx = 0;

        // Replaces the report-columns parameter's setting panel with a ColumnOrderSettingPanel.
        // Later calls through getSettingParameterPanel, in setEditable, cancelParameterValues and
        // listener registration, therefore reach this panel.
        ColumnOrderSettingPanel orderPanel = new ColumnOrderSettingPanel(rule.cpReportColumns);
        rule.cpReportColumns.setSettingParameterPanel(orderPanel);
        orderPanel.setAddRemoveRowsEnabled(false);

        // Only the value component of the new setting panel is returned and shown.
        panel = (JPanel)orderPanel.getValueComponent();

        return panel;
    }

    private void hideLabels(JPanel panel)
    {
        // Only direct children are checked, so labels nested inside sub-panels stay visible.
        Component[] comp = panel.getComponents();
        for (int i = 0; i < comp.length; i++)
        {
            if (comp[i] instanceof JLabel)
                comp[i].setVisible(false);
        }
    }

    private JPanel createComponentsPanel()
    {
        // The components parameter's value panel is shown with its direct labels hidden, centered
        // in a BorderLayout wrapper.
        JPanel panel = new JPanel(new BorderLayout());
        JPanel rawPanel = (JPanel)rule.cpComponents.getSettingParameterPanel().getValueComponent();
        hideLabels(rawPanel);
        panel.add(rawPanel, BorderLayout.CENTER);
        return panel;
    }

    @Override
    public void parameterChanged(ParameterChangedEvent e)
    {
        // Identity comparison is enough here, because the rule's parameter fields are the same
        // objects the listener was registered on.
        if (e.getParameter() == rule.cpComparePsets)
        {
            // Enable or disable Property sets based on the comparePSets parameter
            rule.cpPropertySets.getSettingParameterPanel().setEnabled(rule.cpComparePsets.getBooleanValue());
        }
        // Every change is forwarded, including the compare-psets toggle handled above.
        super.notifyParameterChange();
    }

    /**
     * A table setting panel without add/remove rows, whose name component is a label that can
     * never show text.
     */
    private static class ColumnOrderSettingPanel extends TableParameterSettingPanel
    {
        public ColumnOrderSettingPanel(TableParameter parameter)
        {
            super(parameter);
            setAddRemoveRowsEnabled(false);
        }

        @Override
        protected Component createNameComponent()
        {
            return new ShowNothingLabel();
        }

        private static final class ShowNothingLabel extends JLabel
        {
            private static final long serialVersionUID = 1L;

            /**
             * setText does nothing, so the label stays empty whatever text a caller sets on it.
             */
            @Override
            public void setText(String text)
            {}
        }
    }
}
