package com.renlerex.sae.greenox;

import com.renlerex.saf.plugins.unitsettingplugin.ValueWithUnitField;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.InternationalFormatter;
import javax.swing.text.NumberFormatter;

/**
 * Setting panel of a real parameter
 *
 */
@ExtensionInterface
public class RealParameterSettingPanel extends ConstraintParameterSettingPanel<RealParameter>
{
    ValueWithUnitField valueField = null;

    /**
     * Set the value of real number field. 
     * 
     * @param obj  value to be set to the panel. Must be an instance of Double.
     */
    protected void setRealValue(Double obj) {
        this.valueField.setValue(obj);
    }

    /**
     * Get the value of real number field
     */
    protected Double getRealValue() {
        return (Double) this.valueField.getValue();
    }

    /**
     * Constructor
     * @param param  the parameter that the setting panel is for.
     * @param format Value format
     */
    public RealParameterSettingPanel(RealParameter param, Format format)
    {
        super(param);
        valueField = new ValueWithUnitField(format);
        // The value is set before any listener is attached, so loading the initial value starts no
        // sync and no change notification.
        setRealValue((Double) param.getValue());

        // Minimum size of the value field
        RealParameterSettingPanel.this.valueField.setMinimumSize(new Dimension(100, 21));

        // Add the listeners
        RealParameterSettingPanel.this.valueField.getDocument().addDocumentListener(new ValueDocumentListener());
        RealParameterSettingPanel.this.valueField.getDocument().putProperty("name", "real");
        // Every typed key notifies, even one that leaves the value unchanged or unparsable. The
        // document listener notifies separately, and only when the parsed value differs.
        RealParameterSettingPanel.this.valueField.addKeyListener(new KeyAdapter()
        {
            public void keyTyped(KeyEvent evt) {
                onKeyTyped(evt);
            }
        });
    }

    /**
     * Key typed action from value field.
     * 
     * @param evt
     */
    void onKeyTyped(KeyEvent evt) {
        notifyParameterChange();
    }

    /**
     * @see ConstraintParameterSettingPanel#cancel()
     */
    public void cancel()
    {
        super.cancel();
        // This runs after super.cancel(), so the field shows whatever value the parameter holds
        // once the superclass has finished.
        RealParameterSettingPanel.this.valueField.setValue(RealParameterSettingPanel.this.parameter.getValue());
    }

    /**
     * @see ConstraintParameterSettingPanel#createValueComponent()
     */
    protected Component createValueComponent()
    {
        return RealParameterSettingPanel.this.valueField;
    }

    /**
     * @see ConstraintParameterSettingPanel#updateValue(java.lang.Object)
     */
    protected void updateValue(Object obj)
    {
        // Anything that is not a Double, null included, resets the field to 0.
        if (obj instanceof Double) {
            setRealValue((Double) obj);
        } else {
            setRealValue(new Double(0));
        }
    }

    /**
     * Listener class for value field changes
     *
     */
    class ValueDocumentListener implements DocumentListener
    {
        public void insertUpdate(DocumentEvent e)
        {
            syncParameter(e);
        }

        public void removeUpdate(DocumentEvent e)
        {
            syncParameter(e);
        }

        /**
         * Attribute changes do not alter the text, so there is nothing to parse.
         */
        public void changedUpdate(DocumentEvent e)
        {
            // Ignore attribute changes
        }

        /**
         * Commits the edit of the real number field and copies its value to the parameter.
         * 
         * @param e
         */
        private void syncParameter(DocumentEvent e)
        {
            try {
                Object parameterValue = RealParameterSettingPanel.this.parameter.getValue();
                // This throws ParseException while the text does not parse. The exception is
                // swallowed, so the parameter keeps its last parsed value until the text becomes
                // valid again.
                RealParameterSettingPanel.this.valueField.commitEdit();
                Object fieldValue = RealParameterSettingPanel.this.valueField.getValue();
                // Only a real change is written back, so an edit that parses to a value equal to
                // the current one fires no notification.
                if (parameterValue == null ? fieldValue != null : !parameterValue.equals(fieldValue)) {
                    RealParameterSettingPanel.this.parameter.setValue(fieldValue);
                    notifyParameterChange();
                }
            } catch (ParseException e1) {
                // Ignore exception
            }
        }

    }

    /**
     * Sets the new format of the value field
     *  
     * @see com.renlerex.saf.plugins.unitsettingplugin.UnitFormat UnitFormat
     * */
    public void setFormat(Format format) {
        DefaultFormatterFactory factory;
        // This replaces the formatter factory built from the format given to the constructor. A
        // NumberFormat gets a NumberFormatter; any other Format gets a general
        // InternationalFormatter.
        if (format instanceof NumberFormat) {
            factory = new DefaultFormatterFactory(new NumberFormatter((NumberFormat) format));
        } else {
            factory = new DefaultFormatterFactory(new InternationalFormatter(format));
        }
        valueField.setFormatterFactory(factory);
    }

}
