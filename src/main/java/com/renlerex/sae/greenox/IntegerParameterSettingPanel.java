package com.renlerex.sae.greenox;

import com.renlerex.sae.ui.WholeNumberField;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A panel to set the value of a number parameter.
 */
@ExtensionInterface
public class IntegerParameterSettingPanel extends ConstraintParameterSettingPanel<IntegerParameter>
{
    /** The field where the parameter value is set */
    WholeNumberField numberField = new WholeNumberField(0, 10);

    /**
     * Sets the value in the field.
     * 
     * @param value The value to set in the field
     */
    public void setIntegerValue(int value)
    {
        numberField.setValue(value);
    }

   /**
    * Gets integer value from the field.
    * 
    * @return The value in the field
    */
   public int getIntegerValue() 
   {
       return numberField.getValue();
   }

    /**
     * Creates an instance of a panel to set the parameter.
     * 
     * @param parameter The parameter to set with this panel
     */
    public IntegerParameterSettingPanel(IntegerParameter parameter)
    {
        super(parameter);
        // The parameter must hold a non-null Integer at this point, because the cast unboxes it.
        // This is set before the document listener is attached, so filling the field does not
        // write back into the parameter.
        setIntegerValue((Integer) parameter.getValue());
        this.numberField.setMinimumSize(new Dimension(100, 21));

        this.numberField.getDocument().addDocumentListener(new NumberFieldListener());
        // This tags the document. NumberFieldListener only copies the field into the parameter for
        // documents carrying this tag.
        this.numberField.getDocument().putProperty("name", "integer");
        this.createNameComponent();

        // Every typed key notifies listeners of a parameter change. The document listener
        // separately stores the new value.
        numberField.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyTyped(KeyEvent keyEvent)
            {
                onKeyTyped(keyEvent);
            }
        });
    }

    /**
     * Invoked when a key is typed into the component.
     * 
     * @param keyEvent The key event
     */
    void onKeyTyped(KeyEvent keyEvent)
    {
        notifyParameterChange();
    }

    /**
     * Cancels a change of a parameter value.
     */
    @Override
    public void cancel()
    {
        super.cancel();
        // Resetting the field fires the document listener, which writes the same value back into
        // the parameter.
        numberField.setValue((Integer) parameter.getValue());
    }

    /**
     * Creates the value component to be shown on the panel.
     * 
     * @return The value component
     */
    @Override
    protected Component createValueComponent()
    {
        return numberField;
    }

    /**
     * Updates the value in the parameter panel.
     * 
     * @param value The new value for the parameter
     */
    @Override
    protected void updateValue(Object value)
    {
        // Any non-Integer value, including null, is shown as 0.
        setIntegerValue(value instanceof Integer ? ((Integer)value).intValue() : 0);
    }

    /**
     * Listens for updates in the number field.
     */
    class NumberFieldListener implements DocumentListener
    {
        /**
         * Updates the value when characters are inserted.
         */
        @Override
        public void insertUpdate(DocumentEvent event)
        {
            updateParameterValue(event);
        }

        /**
         * Updates the value when the characters are removed.
         */
        @Override
        public void removeUpdate(DocumentEvent event)
        {
            updateParameterValue(event);
        }

        /**
         * Ignores attribute changes.
         */
        @Override
        public void changedUpdate(DocumentEvent event)
        {
        }

        /**
         * Updates the parameter value if the field has been changed.
         * 
         * @param event The document event
         */
        private void updateParameterValue(DocumentEvent event)
        {
            // Every insert or removal, including each half of a replaced text, pushes the field's
            // current value into the parameter.
            if (event.getDocument().getProperty("name").equals("integer")) {
                Integer newValue = new Integer(getIntegerValue());
                parameter.setValue(newValue);
            }
        }
    }
}
