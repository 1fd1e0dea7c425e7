/*
 * Covering element whose area and thickness quantities are computed through shared calculator
 * objects bound to its properties in setCalculators. The system it belongs to falls back to the
 * system of an element it covers. Quantity types are applied in the constructor and again after
 * deserialization.
 */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.redox.Relation;
import com.renlerex.sae.renlerex.SCoversElements;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.buildingservices.SSystem;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IDoubleCalculator;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;

@ExtensionInterface
public class SCovering extends SElement
{

    /**
     * Relation used to find the elements this covering covers. It is followed in the non-forward
     * direction in getSystem.
     */
    public static final Class<? extends Relation> COVERS_ELEMENTS_RELATION = SCoversElements.class;

    final static long serialVersionUID = 4778368935077854352L;

    /**
     * The calculators are stateless statics shared by all coverings. Each one casts the component
     * and delegates to the protected calculate method, so a subclass override takes effect.
     */
    private static final IDoubleCalculator areaCalculator = new IDoubleCalculator() {
        @Override
        public double calculateValue( IComponent _component )
        {
            return ((SCovering)_component).calculateArea();
        }
    };

    private static final IDoubleCalculator thicknessCalculator = new IDoubleCalculator() {
        @Override
        public double calculateValue( IComponent _component )
        {
            return ((SCovering)_component).calculateThickness();
        }
    };

    public DoubleProperty area = new DoubleProperty( this );

    public DoubleProperty thickness = new DoubleProperty( this );

    public SCovering()
    {
        initQuantityTypes();
    }

    /**
     * Returns 0 here for both area and thickness. Being protected, these methods can be overridden
     * by a subclass to supply real values.
     */
    protected double calculateArea()
    {
        return 0;
    }

    protected double calculateThickness()
    {
        return 0;
    }

    @Override
    public void setCalculators()
    {
        super.setCalculators();

        area.setDoubleCalculator( areaCalculator );

        thickness.setDoubleCalculator( thicknessCalculator );
    }

    @Override
    public SSystem getSystem()
    {
        // When no system is found directly, the covered elements are searched in their sorted
        // order and the first non-null system is returned. If none has one, null is returned.
        SSystem system = super.getSystem();
        // Try to find the system the covered element belongs to
        if( system == null )
        {
            for( SEntity entity : getRelated( COVERS_ELEMENTS_RELATION, false, SEntity.class ) )
            {
                SSystem result = entity.getSystem();
                if( result != null )
                {
                    return result;
                }
            }
        }
        return system;
    }


    /**
     * The same numeric quantity type codes are used for area and length values in the door and
     * element classes.
     */
    private void initQuantityTypes()
    {
        area.setQuantityType( 2 );
        thickness.setQuantityType( 1 );
    }


    private void readObject( ObjectInputStream _stream ) throws IOException, ClassNotFoundException
    {
        _stream.defaultReadObject();

        // Deserialization does not run this class's constructor, so the quantity types are
        // reapplied here after the fields are read.
        initQuantityTypes();
    }
}
