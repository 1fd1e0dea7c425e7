/*
 * Builds and describes a rectangular block whose three edge lengths are stored in the x, y and z
 * properties. createGeometryArray turns the sizes into a rectangle in the XY plane extruded along
 * +Z through the shared GeometryFactory. getVolume, the geometry hash, geometryEquals and
 * getGeometryData all read the same three properties. setDimensions is the setter that also clears
 * the cached hash, so later hash lookups see the new sizes.
 */
package com.renlerex.sae.geometry;

import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.redox.Entity;
import com.renlerex.saf.plugins.java3dplugin.GeometryCache;
import com.renlerex.saf.plugins.unitsettingplugin.VolumeUnitType;
import com.renlerex.sai.geometry.IBox;
import com.renlerex.sai.geometry.IBrep;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.media.j3d.GeometryArray;
import javax.vecmath.Point3d;

@SuppressWarnings("serial")
@ExtensionInterface
public class Box extends GEntity implements IBox {
    static final long serialVersionUID = 2654211700027597102L;

    /**
     * Full edge lengths along X and Y; the geometry is centred on the origin in these two
     * directions, so each half goes either side of zero.
     */
    public DoubleProperty x = new DoubleProperty(this);
    public DoubleProperty y = new DoubleProperty(this);
    /**
     * Full height along Z; unlike x and y it is not centred, and the block runs from z = 0 up to
     * this value.
     */
    public DoubleProperty z = new DoubleProperty(this);

    public Box(Entity parent) {
        super(parent, "Box");
    }

    public Box(Entity parent, CoordinateSystem coordinateSystem) {
        super(parent, coordinateSystem, "Box");
    }

    @Override
    protected GeometryArray createGeometryArray() {
        Point3d[] contour = new Point3d[5];
        Point3d[] spine = new Point3d[2];

        // Only x and y are halved, because the outline is centred while the extrusion starts at
        // zero; for x = 10, y = 4, z = 3 the corners are (±5, ±2, 0) and the spine ends at (0, 0,
        // 3).
        double a = x.getDoubleValue() / 2;
        double b = y.getDoubleValue() / 2;
        double c = z.getDoubleValue();

        contour[0] = new Point3d(-a, -b, 0);
        contour[1] = new Point3d(+a, -b, 0);
        contour[2] = new Point3d(+a, +b, 0);
        contour[3] = new Point3d(-a, +b, 0);
        // A copy of the first corner closes the outline, so the contour holds five points for four
        // sides.
        contour[4] = new Point3d(contour[0]);
        spine[0] = new Point3d(0, 0, 0);
        spine[1] = new Point3d(0, 0, c);

        return GeometryFactory.getInstance().createExtrusion(contour, null, spine);
    }

    @Override
    public double getVolume() {
        // Edge product before unit conversion; for 10 × 4 × 3 this is 120, which is then passed
        // through the cubic-millimetre unit type.
        double volume = x.getDoubleValue() * y.getDoubleValue() * z.getDoubleValue();
        return VolumeUnitType.CUBIC_MILLIMETER.getInternalValue(volume);
    }

    @Override
    public void setDimensions(double x, double y, double z) {
        this.x.setValue(x, true);
        this.y.setValue(y, true);
        this.z.setValue(z, true);
        // Clears the cached hash after all three values are set, so the next hash request is
        // recomputed from the new sizes.
        resetGeometryHashValue();
    }

    @Override
    public double getXDim() {
        return x.getDoubleValue();
    }


    @Override
    public double getYDim() {
        return y.getDoubleValue();
    }

    @Override
    public IBrep getBrep() {
        return null;
    }

    @Override
    public double getZDim() {
        return z.getDoubleValue();
    }

    @Override
    public boolean isSimilar(Object object) {
        return false;
    }

    @Override
    protected long calculateGeometryHashValue() {
        // Seeds the hash with 5381 and chains x, y and z in that order through GeometryCache, so
        // swapping two dimensions changes the result.
        long value = 5381;
        value = GeometryCache.getHashValue(x.getDoubleValue(), value);
        value = GeometryCache.getHashValue(y.getDoubleValue(), value);
        return GeometryCache.getHashValue(z.getDoubleValue(), value);
    }

    @Override
    public boolean geometryEquals(GEntity obj) {
        if (!super.geometryEquals(obj)) {
            return false;
        }
        // Two deleted boxes count as equal without comparing sizes; otherwise the dimensions are
        // checked in x, y, z order and the first mismatch returns false.
        if (isDeleted() && obj.isDeleted()) {
            return true;
        }

        Box box = (Box) obj;
        if (x.getValue() != box.x.getValue()) {
            return false;
        }
        if (y.getValue() != box.y.getValue()) {
            return false;
        }
        if (z.getValue() != box.z.getValue()) {
            return false;
        }
        return true;
    }

    @Override
    public String getGeometryData() {
        // The three dimension values joined by single spaces, in x, y, z order.
        return String.valueOf(x.getValue()) + " " + String.valueOf(y.getValue()) + " " + String.valueOf(z.getValue());
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
