package com.renlerex.sae.greenox;

import com.renlerex.saf.plugins.unitsettingplugin.UnitFormat;
import com.renlerex.saf.plugins.unitsettingplugin.ValueWithUnitField;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.text.ParseException;
import java.util.Objects;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A parameter setting panel for ValueWithUnitParameter.
 * 
 */
@ExtensionInterface
public class ValueWithUnitParameterSettingPanel extends ConstraintParameterSettingPanel<ValueWithUnitParameter>
{
    private ValueWithUnitField valueField = null;

    /**
     * Constructor.
     * 
     * @param parameter the parameter to edit
     */
    public ValueWithUnitParameterSettingPanel( ValueWithUnitParameter parameter )
    {
        // A null format is passed straight on to the field.
        this( null, parameter );
    }

    /**
     * Constructor.
     * 
     * @param unitFormat Number format for the target value.
     * @param parameter the parameter to edit
     */
    public ValueWithUnitParameterSettingPanel( UnitFormat unitFormat, ValueWithUnitParameter parameter )
    {
        super( parameter );
        valueField = new ValueWithUnitField( unitFormat );
        final ValueFieldListener valueFieldListener = new ValueFieldListener();
        // The field is filled before the listener is attached, so the initial value does not
        // report a change.
        valueField.setValue( parameter.getValue() );
        valueField.getDocument().addDocumentListener( valueFieldListener );
        createNameComponent();
    }

    @Override
    public void cancel()
    {
        super.cancel();
        // The listener notifies only when the committed value differs from the parameter's, so
        // syncing the field to the parameter's own value reports nothing.
        valueField.setValue( parameter.getValue() );
    }

    @Override
    protected Component createValueComponent()
    {
        return valueField;
    }

    @Override
    protected void updateValue( Object value )
    {
        valueField.setValue( value );
    }

    /**
     * Document listener that commits the field's value to the parameter.
     */
    class ValueFieldListener implements DocumentListener
    {
        @Override
        public void insertUpdate( DocumentEvent e )
        {
            updateParameter( e );
        }

        @Override
        public void removeUpdate( DocumentEvent e )
        {
            updateParameter( e );
        }

        @Override
        public void changedUpdate( DocumentEvent e )
        {
            // attribute changes do not affect the value
        }

        private void updateParameter( DocumentEvent e )
        {
            // Runs on every insertion or removal of text. Text that does not parse leaves the
            // parameter unchanged, and an unchanged value causes no notification.
            try
            {
                Object oldValue = parameter.getValue();
                valueField.commitEdit();
                Object newValue = valueField.getValue();
                if( !Objects.equals( oldValue, newValue ) )
                {
                    parameter.setValue( newValue );
                    notifyParameterChange();
                }
            }
            catch( ParseException pe )
            {
                // do not notify parameter change, because the value is not committed to field
            }
        }
    }
}
