package com.renlerex.saf.plugins.java3dplugin;

import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;

import javax.media.j3d.Transform3D;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

/**
 * A section plane of the 3D view, given by a location on it and its unit direction. The side the
 * direction points to is cut away: a point is clipped when its signed distance is positive.
 */
@ExtensionInterface
public class ClipPlane
    implements Serializable
{
    private static final long serialVersionUID = -5874190315312664583L;

    /**
     * Where a point set lies relative to the planes: kept, cut away, or both.
     */
    public enum Side
    {
        Inside,
        Outside,
        PartiallyInside
    }

    private final String name;
    private final Point3d location = new Point3d();
    private final Vector3d direction = new Vector3d(0.0, 0.0, 1.0);
    private boolean enabled = false;

    public ClipPlane()
    {
        this("", new Point3d());
    }

    public ClipPlane(String name, Tuple3d location)
    {
        this.name = name;
        this.location.set(location);
    }

    public ClipPlane(ClipPlane other)
    {
        this.name = other.name;
        this.location.set(other.location);
        this.direction.set(other.direction);
        this.enabled = other.enabled;
    }

    public String getName()
    {
        return name;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    /**
     * Takes the location, the direction and the enabled state of the other plane.
     */
    public void set(ClipPlane other)
    {
        location.set(other.location);
        direction.set(other.direction);
        enabled = other.enabled;
    }

    /**
     * Sets the location and the direction; the direction is normalized.
     */
    public void set(Tuple3d location, Tuple3d direction)
    {
        this.location.set(location);
        this.direction.set(direction);
        this.direction.normalize();
    }

    /**
     * Copies the location and the direction into the given objects; either may be null.
     */
    public void get(Point3d location, Vector3d direction)
    {
        if (location != null)
        {
            location.set(this.location);
        }
        if (direction != null)
        {
            direction.set(this.direction);
        }
    }

    public Point3d getLocation()
    {
        return new Point3d(location);
    }

    public Vector3d getDirection()
    {
        return new Vector3d(direction);
    }

    public void setLocation(Tuple3d location)
    {
        this.location.set(location);
    }

    public void setDirection(Tuple3d direction)
    {
        this.direction.set(direction);
        this.direction.normalize();
    }

    /**
     * @return the plane equation (a, b, c, d): a point is clipped when ax + by + cz + d > 0
     */
    public Vector4d getPlane()
    {
        return new Vector4d(direction.x, direction.y, direction.z, -direction.dot(new Vector3d(location)));
    }

    public double getSignedDistance(Tuple3d point)
    {
        return direction.x * (point.x - location.x) + direction.y * (point.y - location.y)
                + direction.z * (point.z - location.z);
    }

    /**
     * @return true when the plane is enabled and the point lies on the side cut away
     */
    public boolean isClipped(Tuple3d point)
    {
        return enabled && getSignedDistance(point) > 0.0;
    }

    /**
     * Moves the plane along its direction.
     */
    public void move(double amount)
    {
        location.scaleAdd(amount, direction, location);
    }

    /**
     * Turns the direction around.
     */
    public void flip()
    {
        direction.negate();
    }

    /**
     * Rotates the plane about its location: first about its direction, then about its horizontal
     * axis (tilting it up or down), then about its vertical axis (turning it sideways). Angles
     * are in radians.
     */
    public void rotate(double aroundDirection, double aroundHorizontal, double aroundVertical)
    {
        Vector3d horizontal = new Vector3d();
        horizontal.cross(new Vector3d(0.0, 0.0, 1.0), direction);
        if (horizontal.lengthSquared() < 1e-12)
        {
            horizontal.set(1.0, 0.0, 0.0);
        }
        horizontal.normalize();
        Vector3d vertical = new Vector3d();
        vertical.cross(direction, horizontal);

        Transform3D rotation = new Transform3D();
        Transform3D step = new Transform3D();
        step.setRotation(new AxisAngle4d(direction, aroundDirection));
        rotation.mul(step);
        step.setRotation(new AxisAngle4d(horizontal, aroundHorizontal));
        rotation.mul(step, rotation);
        step.setRotation(new AxisAngle4d(vertical, aroundVertical));
        rotation.mul(step, rotation);
        rotation.transform(direction);
        direction.normalize();
    }

    @Override
    public String toString()
    {
        return "ClipPlane [" + name + ", " + location + ", " + direction + ", " + enabled + "]";
    }
}
