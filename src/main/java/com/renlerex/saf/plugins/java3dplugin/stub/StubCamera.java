/*
 * Gives the camera a body with no view state behind it. Every setter and move call is a no-op. The
 * getters that fill a passed tuple leave it unchanged, so a caller reads back whatever it put in.
 */
package com.renlerex.saf.plugins.java3dplugin.stub;

import com.renlerex.saf.plugins.java3dplugin.Camera;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Point;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

@ExtensionInterface
final class StubCamera extends Camera {

    @Override
    protected void lookAt(Point3d position, Point3d target, Vector3d upDirection) {
    }

    @Override
    public void move(double horizontal, double vertical, double depth, boolean isOrtho) {
    }

    @Override
    public void movePosition(Vector3d moveVector) {
    }

    @Override
    public void setFrontClipDistance(double distance) {
    }

    @Override
    public void setBackClipDistance(double distance) {
    }

    @Override
    public void setFieldOfView(double angle) {
    }

    @Override
    public Point convertScreenCoordinates(Tuple3d modelLocation) {
        // A new Point sits at (0, 0), so every model location maps to the top-left corner of the
        // screen.
        return new Point();
    }

    @Override
    public void convertScreenCoordinates(int screenX, int screenY, Point3d modelLocation) {
    }

    /**
     * directionOut keeps its prior contents, so a pick ray built from it points wherever the
     * caller's tuple already pointed.
     */
    @Override
    public void getPickDirection(Tuple3d directionOut, int screenX, int screenY) {
    }

    @Override
    public void getPosition(Tuple3d pos) {
    }

    @Override
    public void getDirection(Tuple3d dir) {
    }

    @Override
    public void getUpVector(Tuple3d up) {
    }

    @Override
    public void getLeftVector(Tuple3d left) {
    }

}
