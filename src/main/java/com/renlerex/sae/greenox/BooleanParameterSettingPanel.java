/*
 * Ties a check box to a boolean parameter. The constructor shows the parameter's current value,
 * and each toggle writes the box state back to the parameter and calls notifyParameterChange.
 * Cancel re-reads the parameter after the base cancel.
 */
package com.renlerex.sae.greenox;

import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

/**
 * A panel to set the value of a boolean parameter with a check box.
 */
@ExtensionInterface
public class BooleanParameterSettingPanel extends ConstraintParameterSettingPanel<BooleanParameter>
{
    private final JCheckBox checkBox = new JCheckBox();

    public BooleanParameterSettingPanel(BooleanParameter parameter)
    {
        super(parameter);
        // The initial state is set before the listener is added, so showing the starting value
        // neither writes to the parameter nor notifies.
        updateValue(parameter.getValue());
        checkBox.addItemListener(new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent e)
            {
                BooleanParameterSettingPanel.this.parameter.setValue(Boolean.valueOf(checkBox.isSelected()));
                notifyParameterChange();
            }
        });
    }

    @Override
    protected Component createValueComponent()
    {
        return checkBox;
    }

    @Override
    protected void updateValue(Object value)
    {
        // A null or non-Boolean value shows as unchecked.
        checkBox.setSelected(Boolean.TRUE.equals(value));
    }

    @Override
    public void cancel()
    {
        super.cancel();
        // This runs after super.cancel(), so the box shows whatever value the parameter holds once
        // the base cancel is done.
        updateValue(parameter.getValue());
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        checkBox.setEnabled(enabled);
    }
}
