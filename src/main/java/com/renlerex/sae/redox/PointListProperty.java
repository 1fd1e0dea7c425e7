/*
 * Stores a list of points as a collection: an array is wrapped as a list view and a single point
 * as a one-element Vector. getOuterCurve reads the list back as an array. getPointListValue
 * returns transformed copies, and addPoint appends to the stored Vector in place and then
 * propagates the change.
 */
package com.renlerex.sae.redox;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IPointListCalculator;
import com.renlerex.sai.pmi.IValueCalculator;
import com.renlerex.smc.api.model.PropertyType;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;

import javax.media.j3d.Transform3D;

@ExtensionInterface
public class PointListProperty
    extends Property
{
    static final long serialVersionUID = 2500010844412784223L;

    public PointListProperty(Entity parent)
    {
        super(parent);
    }

    public PointListProperty(Entity parent, Point[] value)
    {
        super(parent);
        setValue(value);
    }

    public PointListProperty(Entity parent, String status)
    {
        super(parent, status);
    }

    public PointListProperty(Entity parent, Point value)
    {
        super(parent);
        Vector temp = new Vector(1);
        temp.addElement(value);
        // The Vector is stored without a change message, which is what lets addPoint append to it
        // later.
        setValuePrimitive(temp);
    }

    /**
     * The method is used to get the point list value.
     *
     * @param   matrix Transformation parameters, which are needed for the calculating values of outer curve.
     * @return  argument Point-class (list) object (actually a Point[]).
     */
    public Point[] getPointListValue(Transform3D matrix)
    {
        // get curve values from property and transform copies of them with the matrix
        Point[] quadPoints = getOuterCurve();
        // toArray copies only references, so each point is replaced by a new Point built from it
        // before transforming, leaving the stored points untouched.
        for (int i = 0; i < quadPoints.length; i++)
        {
            quadPoints[i] = new Point(quadPoints[i]);

            // apply matrix parameters to the points to gain correct values
            matrix.transform(quadPoints[i]);
        }
        return quadPoints;
    }

    public Point[] getOuterCurve()
    {
        Collection quadrangle = (Collection) getValue();
        return (value != null) ? (Point[]) quadrangle.toArray(new Point[quadrangle.size()]) : new Point[0];
    }

    public void setValue(Point[] value)
    {
        // Arrays.asList gives a fixed-size view backed by the caller's array, not a Vector.
        setValue(Arrays.asList(value), false);
    }

    public void setValue(Vector value)
    {
        setValue(value, false);
    }

    public void setValue(Point[] arr, boolean muutosViestiKoodi)
    {
        setValue(Arrays.asList(arr), muutosViestiKoodi);
    }

    public void setValue(Vector vector, boolean muutosViestiKoodi)
    {
        // The cast to Object selects the protected Object overload; without it this call would
        // recurse into itself.
        setValue((Object) vector, muutosViestiKoodi);
    }

    @Override
    protected void setValue(Object value, boolean muutosViestiKoodi)
    {
        setValuePrimitive(value, muutosViestiKoodi);
    }

    /**
     * Expects the current value to be a Vector, as set by the single-point constructor or
     * setValue(Vector).
     */
    public void addPoint(Point point)
    {
        ((Vector) value).add(point);
        propagateChange();
    }

    @Override
    protected Object calculateValue(IValueCalculator laskin)
    {
        // The calculator's result for the parent entity is wrapped as a list, matching the
        // collection form getOuterCurve reads.
        return Arrays.asList(((IPointListCalculator)laskin).calculateValue((IComponent) getParent()));
    }

    public void setPointListCalculator(IPointListCalculator calculator)
    {
        super.setCalculator(calculator);
    }

    @Override
    public PropertyType getPropertyType()
    {
        return null;
    }
}
