package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.redox.ObjectProperty;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.res.ConstructionRes;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IDoubleCalculator;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Represents a transportation device such as an elevator, escalator or moving walkway.
 */
@ExtensionInterface
public class STransportElement
    extends SElement
{
    /**
     * The operation types of a transport element.
     */
    public enum OperationType
    {
        ELEVATOR,
        ESCALATOR,
        MOVINGWALKWAY,
        USERDEFINED,
        NOTDEFINED;
        
        
        /**
         * Returns a localized label looked up under "STransportElement.OperationType." plus the
         * constant name. Renaming a constant changes the key it uses.
         */
        @Override
        public String toString()
        {
            return ConstructionRes.getString( "STransportElement.OperationType." + name() );
        }
    };
    
    
    /**
     * Changing this value stops previously serialized transport elements from being read.
     */
    private static final long serialVersionUID = 1276052013108838557L;

    /**
     * Height is the top elevation minus the bottom elevation. For example, top 12.5 and bottom 3.0
     * give 9.5. The result is negative if the top lies below the bottom.
     */
    private static final IDoubleCalculator elevationDifferenceCalculator = new IDoubleCalculator()
    {
        @Override
        public double calculateValue( IComponent component )
        {
            STransportElement entity = (STransportElement) component;
            return entity.topElevation.getDoubleValue() - entity.bottomElevation.getDoubleValue();
        }
    };
    
    /**
     * Casts only to SEntity, so it does not depend on any member specific to this class.
     */
    private static final IDoubleCalculator bottomAreaCalculator = 
            new IDoubleCalculator()
    {
        @Override
        public double calculateValue( IComponent component )
        {
            return QtoUtils.getBottomArea( (SEntity) component );
        }
    };
    
    /**
     * The bottom area of this element.
     */
    public DoubleProperty bottomArea = new DoubleProperty( this, 0.0, 2 );
    
    /**
     * The height of the element calculated from the top elevation minus the bottom elevation. 
     */
    public DoubleProperty height = new DoubleProperty( this, 0.0, 1 );
    
    /**
     * A description of a transport operational type. 
     */
    public ObjectProperty<OperationType> operationType = new ObjectProperty<OperationType>( this );
    
    
    @Override
    public void setCalculators()
    {
        // The base calculators are installed first, then height and bottom area are added.
        super.setCalculators();
        
        height.setDoubleCalculator( elevationDifferenceCalculator );
        bottomArea.setDoubleCalculator( bottomAreaCalculator );
    }
 
}
