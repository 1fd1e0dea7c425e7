package com.renlerex.saf.plugins.java3dplugin;

import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * The angles and frames of a camera orbiting a point, and the easing and interpolation of camera
 * animations. The horizontal angle is measured in the XY plane from the X axis, the vertical
 * angle upward from the XY plane.
 */
final class OrbitMath
{
    private OrbitMath()
    {
    }

    /**
     * @return the horizontal angle of the direction; for a direction straight up or down, that of
     *         the up vector (seen from below or above)
     */
    static double getHorizontalAngle(Vector3d direction, Vector3d up)
    {
        if (direction.x * direction.x + direction.y * direction.y > 1e-12)
        {
            return Math.atan2(direction.y, direction.x);
        }
        return direction.z < 0 ? Math.atan2(up.y, up.x) : Math.atan2(-up.y, -up.x);
    }

    /**
     * @return the vertical angle of the direction, from -π/2 (down) to π/2 (up)
     */
    static double getVerticalAngle(Vector3d direction)
    {
        double length = direction.length();
        return length > 0 ? Math.asin(Math.max(-1.0, Math.min(1.0, direction.z / length))) : 0.0;
    }

    /**
     * Sets the direction of the angles, with the horizontal left vector and the up vector
     * perpendicular to both.
     */
    static void computeFrame(double horizontal, double vertical, Vector3d direction, Vector3d left, Vector3d up)
    {
        double cosV = Math.cos(vertical);
        double sinV = Math.sin(vertical);
        double cosH = Math.cos(horizontal);
        double sinH = Math.sin(horizontal);
        direction.set(cosV * cosH, cosV * sinH, sinV);
        left.set(-sinH, cosH, 0.0);
        up.cross(direction, left);
    }

    /**
     * @return a t³ + b t² + c t + d
     */
    static double evaluatePolynomial(double t, double a, double b, double c, double d)
    {
        return ((a * t + b) * t + c) * t + d;
    }

    /**
     * Interpolates a camera between two key frames: the location linearly, the direction and the
     * up vector along the arc between them.
     */
    static void interpolateCamera(Tuple3d fromLocation, Tuple3d fromDirection, Tuple3d fromUp,
                                  Tuple3d toLocation, Tuple3d toDirection, Tuple3d toUp,
                                  Tuple3d outLocation, Tuple3d outDirection, Tuple3d outUp, double t)
    {
        outLocation.interpolate(fromLocation, toLocation, t);
        slerp(fromDirection, toDirection, t, outDirection);
        slerp(fromUp, toUp, t, outUp);
    }

    private static void slerp(Tuple3d from, Tuple3d to, double t, Tuple3d out)
    {
        Vector3d a = new Vector3d(from);
        Vector3d b = new Vector3d(to);
        a.normalize();
        b.normalize();
        double angle = a.angle(b);
        if (angle < 1e-6 || Double.isNaN(angle))
        {
            out.set(b);
            return;
        }
        double sin = Math.sin(angle);
        if (sin < 1e-6)
        {
            // Opposite vectors: the arc is not defined, so the result jumps at half time.
            out.set(t < 0.5 ? a : b);
            return;
        }
        Vector3d result = new Vector3d();
        result.scale(Math.sin((1 - t) * angle) / sin, a);
        result.scaleAdd(Math.sin(t * angle) / sin, b, result);
        out.set(result);
    }
}
