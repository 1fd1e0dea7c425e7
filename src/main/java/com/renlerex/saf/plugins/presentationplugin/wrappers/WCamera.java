/*
 * Builds an ICamera from an issue viewpoint's animation key frame, and otherwise holds camera
 * values as plain properties. createCamera reads the key frame's orthogonal flag, target location,
 * direction and up direction. It turns the location into a point through createPoint and the two
 * vectors into directions through toDirection. Only one of viewToWorldScale and fieldOfView is
 * filled, chosen by the orthogonal flag, and the other keeps its zero default.
 */
package com.renlerex.saf.plugins.presentationplugin.wrappers;

import com.renlerex.bcf.interfaces.ICamera;
import com.renlerex.bcf.interfaces.IDirection;
import com.renlerex.bcf.interfaces.IPoint;
import com.renlerex.sae.greenox.IssueViewpoint;
import com.renlerex.saf.plugins.java3dplugin.AnimationKeyFrame;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.LengthUnitType;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.vecmath.Tuple3d;

/**
 * Camera wrapper
 */
@ExtensionInterface
public class WCamera implements ICamera {

    private boolean orthogonal = false;

    private IPoint cameraViewPoint;

    private IDirection cameraDirection;

    private IDirection cameraUpVector = null;

    private double viewToWorldScale = 0;

    private double fieldOfView = 0;

    public static ICamera createCamera(IssueViewpoint ivp) {

        WCamera camera = new WCamera();

        AnimationKeyFrame k = ivp.getAnimationKeyFrame();

        // Without a key frame the camera is returned with its defaults: perspective mode, no view
        // point or directions, and zero scale and field of view.
        if (k != null) {

            camera.orthogonal = k.isOrthogonalMode();

            Tuple3d targetPosition = k.getTargetLocation();
            camera.cameraViewPoint = createPoint(targetPosition);

            Tuple3d cameraDirection = k.getTargetDirection();
            camera.cameraDirection = toDirection(cameraDirection);

            Tuple3d upDirection = k.getTargetUpDirection();
            camera.cameraUpVector = toDirection(upDirection);

            if (camera.orthogonal) {

                // The key frame's ortho scale is multiplied by 0.001, so an ortho scale of 2500
                // gives a view-to-world scale of 2.5.
                camera.viewToWorldScale = 0.001 * k.getOrthoScale();

            } else {

                Java3dPlugin jp3d = Java3dPlugin.getInstance();

                // Perspective cameras take the field of view from the global Java3dPlugin setting
                // rather than from the key frame, and intValue truncates it to a whole number, so
                // 45.7 becomes 45.
                camera.fieldOfView = jp3d.fieldOfView.getValue().intValue();
            }
        }

        return camera;
    }

    public IPoint getCameraViewPoint() {

        return cameraViewPoint;
    }

    public void setCameraViewPoint(IPoint value) {

        cameraViewPoint = value;
    }

    public IDirection getCameraDirection() {

        return cameraDirection;
    }

    public void setCameraDirection(IDirection value) {

        cameraDirection = value;
    }

    public IDirection getCameraUpVector() {

        return cameraUpVector;
    }

    public void setCameraUpVector(IDirection value) {

        cameraUpVector = value;
    }

    public boolean isOrthogonal() {

        return orthogonal;
    }

    public double getViewToWorldScale() {

        return viewToWorldScale;
    }

    public void setViewToWorldScale(double value) {

        viewToWorldScale = value;
    }

    public double getFieldOfView() {

        return fieldOfView;
    }

    public void setFieldOfView(double value) {

        fieldOfView = value;
    }

    public void setOrthogonal(boolean value) {

        orthogonal = value;
    }

    /**
     * Copies the three components unchanged; unlike createPoint, it applies no unit conversion.
     */
    private static WDirection toDirection(Tuple3d vector) {

        WDirection direction = new WDirection();
        direction.setX(vector.x);
        direction.setY(vector.y);
        direction.setZ(vector.z);

        return direction;
    }

    /**
     * Each coordinate is passed through LengthUnitType.METER's getExternalValue before being
     * stored in a new WPoint.
     */
    public static IPoint createPoint(Tuple3d vector) {

        WPoint point = new WPoint();
        LengthUnitType meter = LengthUnitType.METER;

        point.setX(meter.getExternalValue(vector.x));
        point.setY(meter.getExternalValue(vector.y));
        point.setZ(meter.getExternalValue(vector.z));

        return point;
    }
}
