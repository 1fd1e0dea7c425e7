/*
 * Describes a circular cylinder whose base radius and height are stored in the radius and z
 * properties. createGeometryArray builds a 30-sided polygon approximating the base circle in the
 * XY plane and extrudes it from z = 0 to the height through GeometryFactory. Volume and
 * getGeometryData read the same two properties, and the direction and base centre always report +Z
 * and the origin, matching that extrusion. getJ3dTransform exposes the inherited global
 * transformation as a Java 3D transform.
 */
package com.renlerex.sae.geometry;

import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.redox.Entity;
import com.renlerex.saf.plugins.unitsettingplugin.VolumeUnitType;
import com.renlerex.sai.geometry.IBrep;
import com.renlerex.sai.geometry.ICylinder;
import com.renlerex.sai.geometry.IVector;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Transform3D;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

@SuppressWarnings("serial")
@ExtensionInterface
public class Cylinder extends GEntity implements ICylinder {
    static final long serialVersionUID = -6825169909262841716L;

    /**
     * Both are created with 1.0, so a new cylinder has unit radius and unit height.
     */
    public DoubleProperty radius = new DoubleProperty(this, 1.0);
    public DoubleProperty z = new DoubleProperty(this, 1.0);

    public Cylinder(Entity parent) {
        super(parent, "Cylinder");
    }

    public Transform3D getJ3dTransform() {
        // Copies the global transformation into a new TransformationMatrix before wrapping it, so
        // the returned Transform3D is separate from the stored value.
        TransformationMatrix t = new TransformationMatrix(getGlobalTransformation());
        return new Transform3D(t);
    }

    @Override
    protected GeometryArray createGeometryArray() {
        int sides = 30;
        Point3d[] contour = new Point3d[sides + 1];
        Point3d[] spine = new Point3d[2];
        Vector2d[] scale = new Vector2d[2];
        AxisAngle4d[] orientation = new AxisAngle4d[2];

        // Thirty equal steps of 2π/30 radians, which is 12 degrees each, approximate the circle.
        double step = 2.0 * Math.PI / sides;
        double angle = 0;
        double radius = this.radius.getDoubleValue();

        for (int i = 0; i < sides; i++) {
            // sin gives x and cos gives y, so the first point is (0, r) and later points move
            // toward +x, clockwise when viewed from +Z.
            contour[i] = new Point3d(radius * Math.sin(angle), radius * Math.cos(angle), 0);
            angle += step;
        }
        // A copy of the first point closes the polygon, so the contour has 31 entries.
        contour[sides] = new Point3d(contour[0]);

        spine[0] = new Point3d(0, 0, 0);
        spine[1] = new Point3d(0, 0, z.getDoubleValue());
        orientation[0] = new AxisAngle4d();
        orientation[1] = new AxisAngle4d();
        scale[0] = new Vector2d(1, 1);
        scale[1] = new Vector2d(1, 1);
        return GeometryFactory.getInstance().createExtrusion(contour, null, spine);
    }

    @Override
    public double getVolume() {
        double r = radius.getDoubleValue();
        double h = z.getDoubleValue();
        // Exact πr²h rather than the 30-sided approximation; for r = 2 and h = 3 this is 12π,
        // about 37.70, before unit conversion.
        double volume = Math.PI * Math.pow(r, 2) * h;
        return VolumeUnitType.CUBIC_MILLIMETER.getInternalValue(volume);
    }

    @Override
    public String getGeometryData() {
        return String.valueOf(radius.getValue()) + " " + String.valueOf(z.getValue());
    }

    @Override
    public double getHeight() {
        return z.getDoubleValue();
    }

    @Override
    public double getBaseRadius() {
        return radius.getDoubleValue();
    }

    /**
     * Set the radius.
     */
    @Override
    public void setBaseRadius(double radius) {
        this.radius.setValue(radius);
        resetGeometryHashValue();
    }

    /**
     * Set the height.
     */
    @Override
    public void setHeight(double height) {
        this.z.setValue(height, true);
        resetGeometryHashValue();
    }

    @Override
    public void setDirection(IVector direction) {
    }

    @Override
    public IVector getDirection() {
        // Fixed to +Z and the origin, because the extrusion always starts at the origin and runs
        // along Z.
        return new Point(0, 0, 1);
    }

    @Override
    public IVector getBaseCenter() {
        return new Point(0, 0, 0);
    }

    @Override
    public void setBaseCenter(IVector baseCenter) {
    }

    @Override
    public boolean isSimilar(Object object) {
        return false;
    }

    @Override
    protected long calculateGeometryHashValue() {
        System.out.println("Warning: Implementation of getGeometryHashValue function missing.");
        return 0;
    }

    @Override
    public boolean geometryEquals(GEntity obj) {
        if (!super.geometryEquals(obj)) {
            return false;
        }
        if (isDeleted() && obj.isDeleted()) {
            return true;
        }

        Cylinder cylinder = (Cylinder) obj;
        if (!objectsEqual(radius.getValue(), cylinder.radius.getValue())) {
            return false;
        }
        if (!objectsEqual(z.getValue(), cylinder.z.getValue())) {
            return false;
        }

        return true;
    }

    @Override
    public IBrep getBrep() {
        return null;
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
