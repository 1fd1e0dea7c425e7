/*
 * Holds a plane's location and direction as replaceable references; a new plane starts with a
 * fresh WPoint and WDirection, so both getters return objects until a setter is given null.
 */
package com.renlerex.saf.plugins.presentationplugin.wrappers;

import com.renlerex.bcf.interfaces.IClippingPlane;
import com.renlerex.bcf.interfaces.IDirection;
import com.renlerex.bcf.interfaces.IPoint;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * A BCF clipping plane: a location on the plane and the plane's direction.
 */
@ExtensionInterface
public class WClippingPlane implements IClippingPlane {

    /**
     * setLocation swaps in the caller's object instead of copying its coordinates.
     */
    private IPoint location = new WPoint();

    private IDirection direction = new WDirection();

    public IPoint getLocation() {
        return location;
    }

    public void setLocation(IPoint value) {
        location = value;
    }

    public IDirection getDirection() {
        return direction;
    }

    public void setDirection(IDirection value) {
        direction = value;
    }
}
