/*
 * Edits a script string parameter in an 8-row, 40-column text area inside a scroll pane. Each
 * insertion or removal writes the whole text back to the parameter and notifies listeners.
 * updateValue fills the area with the updating flag set, so that loading a value is not echoed
 * back. The constructor loads the value before it adds the listener.
 */
package com.renlerex.sae.greenox;

import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A panel to set a script, a string parameter of the script type, in a text area.
 */
@ExtensionInterface
public class ScriptParameterSettingPanel extends ConstraintParameterSettingPanel<StringParameter>
{
    private final JTextArea textField = new JTextArea(8, 40);

    /** True while the field is filled from the parameter, so that the value is not written back. */
    private boolean updating;

    public ScriptParameterSettingPanel(StringParameter parameter)
    {
        super(parameter);
        updateValue(parameter.getValue());
        textField.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void insertUpdate(DocumentEvent e)
            {
                changed();
            }

            @Override
            public void removeUpdate(DocumentEvent e)
            {
                changed();
            }

            // Attribute changes leave the text as it is, so nothing is written back.
            @Override
            public void changedUpdate(DocumentEvent e)
            {
            }
        });
    }

    private void changed()
    {
        if (!updating) {
            parameter.setValue(textField.getText());
            notifyParameterChange();
        }
    }

    @Override
    protected Component createValueComponent()
    {
        return new JScrollPane(textField);
    }

    @Override
    protected void updateValue(Object value)
    {
        // The flag must be set before setText, because setText fires the document's removal and
        // insertion events synchronously.
        updating = true;
        // A null value is shown as empty text.
        textField.setText(value != null ? value.toString() : "");
        updating = false;
    }

    @Override
    public void cancel()
    {
        super.cancel();
        // After the base cancel, reloads the text from the parameter. The updating flag keeps this
        // reload from being written back.
        updateValue(parameter.getValue());
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        textField.setEnabled(enabled);
    }
}
