/*
 * Stores x, y and z as plain doubles behind unchecked getters and setters; WClippingPlane uses a
 * new instance, at the origin, as its default location.
 */
package com.renlerex.saf.plugins.presentationplugin.wrappers;

import com.renlerex.bcf.interfaces.IPoint;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * A BCF point: three coordinates, all 0 when new.
 */
@ExtensionInterface
public class WPoint implements IPoint {

    private double x;

    private double y;

    private double z;

    public double getX() {
        return x;
    }

    public void setX(double value) {
        x = value;
    }

    public double getY() {
        return y;
    }

    public void setY(double value) {
        y = value;
    }

    public double getZ() {
        return z;
    }

    public void setZ(double value) {
        z = value;
    }
}
