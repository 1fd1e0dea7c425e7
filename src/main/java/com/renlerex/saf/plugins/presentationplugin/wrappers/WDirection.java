/*
 * Stores three coordinates as plain doubles behind unchecked getters and setters, so a direction
 * is not kept normalized and a new one is the zero vector until set.
 */
package com.renlerex.saf.plugins.presentationplugin.wrappers;

import com.renlerex.bcf.interfaces.IDirection;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * A BCF direction: three coordinates, all 0 when new.
 */
@ExtensionInterface
public class WDirection implements IDirection {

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
