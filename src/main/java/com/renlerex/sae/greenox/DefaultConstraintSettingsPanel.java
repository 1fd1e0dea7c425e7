package com.renlerex.sae.greenox;

import com.renlerex.sae.ui.ParameterChangedEvent;
import com.renlerex.sae.ui.ParameterChangedListener;
import com.renlerex.saf.plugins.checkingplugin.rule.RuleLogic;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * A Default implementation for the Constraint panel that is created using a
 * set of ConstraintParameterSettingPanels.
 */
@ExtensionInterface
public class DefaultConstraintSettingsPanel extends ConstraintSettingsPanel implements ParameterChangedListener
{
    private static final long serialVersionUID = 1L;

    /** The insets of the components. */
    public static final Insets COMPONENT_INSETS = new Insets(5, 5, 5, 5);

    /** <code>ConstraintParameterSettingPanel</code>s. */
    private ArrayList<ConstraintParameterSettingPanel> panels = new ArrayList<ConstraintParameterSettingPanel>();
    
    /** The current row index */
    private int rowIndex = -1;

    protected final Constraint constraint;

    /**
     * Constructs a new <code>DefaultConstraintSettingsPanel</code> to edit
     * the given Constraint with the possibility to disable the constraint parameters and
     * thus only render the additional components that are available in the
     * Settings panel.
     * @see UIParameter
     * 
     * @param constraint the Constraint with parameters to edit.
     * @param withoutParamemters whether to render any constraint parameters
     */
    public DefaultConstraintSettingsPanel(Constraint constraint, boolean withoutParamemters)
    {
        this.constraint = constraint;
        setLayout(new GridBagLayout());

        if (!withoutParamemters)
        {
            ConstraintParameter[] parameters = this.constraint.getControlParameters();
            boolean hasFillParameter = false;
            for (int i = 0; i < parameters.length; i++)
            {
                // Only the final parameter is marked last, and only if no earlier panel fills both
                // ways; the last row takes the spare vertical space. The current panel's own fill
                // is checked after this line, so it does not affect its own row.
                boolean lastRow = i == parameters.length - 1 && !hasFillParameter;
                ConstraintParameterSettingPanel panel = parameters[i].getSettingParameterPanel();
                hasFillParameter |= (panel.getLayoutFillPolicy() == GridBagConstraints.BOTH);
                addParameter(panel, lastRow);
            }
        }
    }

    /**
     * Constructs a new <code>DefaultConstraintSettingsPanel</code> to edit
     * the given Rule with the possibility to disable the constraint parameters and
     * thus only render the additional components that are available in the
     * Settings panel.
     * @see UIParameter
     * 
     * @param rule the Rule with parameters to edit.
     * @param withoutParameters whether to render any constraint parameters
     */
    public DefaultConstraintSettingsPanel(RuleLogic rule, boolean withoutParameters)
    {
        // The rule's serialized state must be a Constraint, otherwise the cast throws
        // ClassCastException.
        this((Constraint)rule.getSerializedState(), withoutParameters);
    }

    /** 
     * Constructs a new <code>DefaultConstraintSettingsPanel</code> to edit
     * the given Constraint.
     * @param constraint the Constraint with parameters to edit.
     */
    public DefaultConstraintSettingsPanel(Constraint constraint)
    {
        this(constraint, false);
    }

    /**
     * Adds a ConstraintParameter to this settings panel
     *
     * @param parameter the parameter to add
     * @param last whether it is the last parameter
     */
    public void addParameter(ConstraintParameter parameter, boolean last)
    {
        addParameter(parameter.getSettingParameterPanel(), last);
    }

    /**
     * Adds a ConstraintParameter to this settings panel spanning multiple columns horizontally.
     * @param parameter the ConstraintParameter to add.
     * @param x the x the cell at which to put the parameter's name component.
     * @param span the number of columns to span.
     * @param last whether it is the last parameter
     */
    public void addParameter(ConstraintParameter parameter, int x, int span, boolean last)
    {
        addPanel(parameter.getSettingParameterPanel(), x, span, last);
    }


    /**
     * Adds a ConstraintParameter to this settings panel spanning multiple columns horizontally.
     * @param parameter the ConstraintParameter to add.
     * @param x the x the cell at which to put the parameter's name component.
     * @param span the number of columns to span.
     * @param last whether it is the last parameter
     * @param swap swaps the name and value components
     */
    public void addParameter(ConstraintParameter parameter, int x, int span, boolean last, boolean swap)
    {
        addPanelSwappable(parameter.getSettingParameterPanel(), x, span, last, swap);
    }

    /**
     * Adds a ConstraintParameter to this settings panel spanning multiple columns horizontally.
     * @param comp the value component.
     * @param x the x the cell at which to put the parameter's name component.
     * @param span the number of columns to span.
     * @param last whether it is the last parameter
     * @param fill the fill policy
     */
    protected void addComponent(JComponent comp, int x, int span, int fill, boolean last)
    {
        // rowIndex starts at -1, so the first component always opens row 0. After that, an x of 0
        // opens a new row and any other x stays on the current row.
        if (rowIndex == -1 || x == 0)
        {
            rowIndex ++;
        }
        
        double weighty = last ? 1.0 : 0.0;
        // Here x is used as the grid column as given, and the component is not registered in
        // panels. setEditable, setConstraintValues and cancelParameterValues therefore ignore it.
        add(comp, new GridBagConstraints(x, rowIndex, span * 2, 1, 1, weighty, GridBagConstraints.NORTHWEST, fill, COMPONENT_INSETS, 0, 0));
    }

    /**
     * @see ConstraintSettingsPanel#setEditable(boolean)
     *
     * Enables/disables this component.
     * @see Component.setEnabled()
     * 
     * @param b enable or disable the component
     */
    @Override
    public void setEditable(boolean b)
    {
        for (ConstraintParameterSettingPanel csss : panels)
        {
            csss.setEnabled(b);
        }
    }

    /**
     * Adds a ConstraintParameter to this settings panel
     * @param panel - the parameter setting panel to add
     * @param last whether it is the last parameter
     */
    protected void addParameter(ConstraintParameterSettingPanel panel, boolean last)
    {
        addPanel(panel, 0, 1, last);
    }

    /**
     * Adds a ConstraintParameter to this settings panel spanning multiple columns horizontally.
     * @param panel the parameter setting panel to add.
     * @param x the x the cell at which to put the parameter's name component.
     * @param span the number of columns to span.
     * @param last whether it is the last parameter
     */
    private void addPanel(ConstraintParameterSettingPanel panel, int x, int span, boolean last)
    {
        addPanelSwappable(panel, x, span, last, false);
    }

    /**
     * Adds a ConstraintParameter to this settings panel spanning multiple columns horizontally.
     * @param panel the parameter setting panel to add.
     * @param x the x the cell at which to put the parameter's name component.
     * @param span the number of columns to span.
     * @param last whether it is the last parameter
     * @param swap swaps the name and value components
     */
    private void addPanelSwappable(ConstraintParameterSettingPanel panel, int x, int span, boolean last, boolean swap)
    {
        if (rowIndex == -1 || x == 0)
        {
            rowIndex ++;
        }
        // Each logical column is two grid cells, name and value; x = 1 puts the name in cell 2 and
        // the value in cell 3.
        int columnIndex = x * 2;

        double weighty = last ? 1.0 : 0.0;
        if (!panel.isShowNameComponent())
        {
            int fillPolicy = panel.getLayoutFillPolicy();
            // A value-only panel that fills both ways always claims spare height, even when it is
            // not last.
            if (fillPolicy == GridBagConstraints.BOTH)
            {
                weighty = 1.0;
            }
            // Without a name, the value takes the whole span of span * 2 cells, for example 2
            // cells for span 1.
            add(panel.getValueComponent(), new GridBagConstraints(columnIndex, rowIndex, span * 2, 1, 1.0, weighty, GridBagConstraints.NORTHWEST, fillPolicy, COMPONENT_INSETS, 0, 0));
        }
        else
        {
            Component comp1 = panel.getNameComponent();
            Component comp2 = panel.getValueComponent();
            if (swap)
            {
                comp1 = panel.getValueComponent();
                comp2 = panel.getNameComponent();
            }
            // Only the value cell gets horizontal weight, so spare width goes to the value and not
            // the name.
            add(comp1, new GridBagConstraints(columnIndex, rowIndex, 1, 1, 0.0, weighty, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, COMPONENT_INSETS, 0, 0));
            // On the last row the value fills horizontally only; on other rows it fills both ways.
            add(comp2, new GridBagConstraints(columnIndex + 1, rowIndex, span * 2 - 1, 1, 1.0, weighty, GridBagConstraints.NORTHWEST, weighty == 1.0 ? GridBagConstraints.HORIZONTAL : GridBagConstraints.BOTH, COMPONENT_INSETS, 0, 0));
        }

        // Registration order is the order in which setConstraintValues hands parameters to the
        // constraint.
        panels.add(panel);
        panel.addConstraintParameterChangedListener(this);
    }

    /**
     * @see ConstraintSettingsPanel#setConstraintValues()
     * @see ConstraintParameterSettingPanel#getParameter()
     *
     * Creates new <code>ConstraintParameter</code> to the Constraint that
     * correspond to the <code>ConstraintParameterSettingPanel</code>s.
     */
    @Override
    public boolean setConstraintValues()
    {
        // The constraint's control parameters are replaced wholesale by one parameter per
        // registered panel, in registration order. It always reports success.
        ConstraintParameter[] parameters = new ConstraintParameter[panels.size()];
        for (int i = 0; i < panels.size(); i ++)
        {
            ConstraintParameterSettingPanel panel = panels.get(i);
            parameters[i] = panel.getParameter();
            // Each panel's original value is cleared once its parameter has been taken.
            panel.setOriginalValue(null);
        }
        constraint.setControlParameters(parameters);
        return true;
    }

    /**
     * Invalidates the evaluation status of the constraint and refreshes
     * the constraint results panel.
     */
    @Override
    public void parameterChanged(ParameterChangedEvent e)
    {
        // Results are invalidated before listeners are notified, so they see the constraint as
        // unchecked.
        constraint.resetChecked();
        super.notifyParameterChange();
    }

    /**
     * @see ConstraintSettingsPanel#cancelParameterValues()
     * @see ConstraintParameterSettingPanel#cancel()
     *
     * Returns the <code>ConstraintParameterSettingPanel</code>s to their
     * original states.
     */
    @Override
    public void cancelParameterValues()
    {
        for (int i = 0; i < panels.size(); i ++)
        {
            ConstraintParameterSettingPanel p = panels.get(i);
            p.cancel();
        }
    }
}
