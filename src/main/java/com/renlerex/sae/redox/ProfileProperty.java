package com.renlerex.sae.redox;

import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.profile.Profile;
import com.renlerex.sae.geometry.profile.ProfileFactory;
import com.renlerex.sai.pmi.IValueCalculator;
import com.renlerex.smc.api.model.PropertyType;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.media.j3d.Transform3D;

/**
 * This class defines a property holding a {@link Profile}.
 *
 */

@ExtensionInterface
public class ProfileProperty
    extends Property
{
    private static final long serialVersionUID = 928970410403379160L;

    public ProfileProperty()
    {
    }

    public ProfileProperty(Entity entity)
    {
        super(entity);
    }

    @Override
    protected Object calculateValue(IValueCalculator calculator)
    {
        // No calculation is done here, so a calculated value is always null.
        return null;
    }

    @Override
    protected void setValue(Object arvo, boolean muutosViestiKoodi)
    {
        setValuePrimitive(arvo, muutosViestiKoodi);
    }

    public void setValue(Profile value)
    {
        // Setting a profile always passes true for the flag. When the parent is a GEntity its
        // geometry hash is reset, so the hash is not left tied to the old profile.
        setValue(value, true);

        Object parent = getParent();
        if (parent instanceof GEntity)
        {
            GEntity geomEntity = (GEntity) parent;
            geomEntity.resetGeometryHashValue();
        }
    }

    public void setValue(Point[] curve, boolean suljettu)
    {
        // Builds an arbitrary profile with an empty name and no inner curves. It is stored through
        // setValue(Profile) so the hash reset also happens.
        Profile profile = ProfileFactory.createArbitraryProfile("", null, curve, (Point[][])null);
        setValue(profile);
    }

    public Profile getProfile()
    {
        Object value = getValue();
        return (Profile) ((value != null) ? value : null);
    }

    public Point[] getOuterCurve()
    {
        Profile profile = getProfile();
        // With no profile, empty arrays are returned instead of null, so callers can loop without
        // a check.
        return (profile != null) ? profile.getOuterCurve() : new Point[0];
    }

    public Point[][] getInnerCurves()
    {
        Profile profile = getProfile();
        return (profile != null) ? profile.getInnerCurves() : new Point[0][];
    }

    /**
     * Returns the inner curves of this profile transformed by matrix.
     * @param modelToProject a global matrix
     * @return the transformed inner curves
     */
    public Point[][] getInnerCurves(Transform3D modelToProject)
    {
        Point[][] curves = getInnerCurves();
        // There is one result entry per inner curve, in the same order.
        Point[][] result = new Point[curves.length][];
        for (int i = 0; i < curves.length; i++)
        {
            result[i] = transformPoints(curves[i], modelToProject);
        }
        return result;
    }

    /**
     * Returns the outer curve of this profile transformed by a matrix
     * @param modelToProject a global matrix
     * @return the transformed outer curve
     */
    public Point[] getOuterCurve(Transform3D modelToProject)
    {
        return transformPoints(getOuterCurve(), modelToProject);
    }

    private Point[] transformPoints(Point[] curve, Transform3D modelToProject)
    {
        Point[] planCurve = new Point[curve.length];
        for (int i = 0; i < curve.length; i++)
        {
            // Points are copied so the stored profile is not changed by the transform. A null
            // matrix returns plain copies.
            Point temp = new Point(curve[i]);

            if (modelToProject != null)
            {
                // apply matrix parameter to the point and get modified point as result
                modelToProject.transform(temp);
            }

            planCurve[i] = temp;
        }
        return planCurve;
    }

    @Override
    public PropertyType getPropertyType()
    {
        return null;
    }
}
