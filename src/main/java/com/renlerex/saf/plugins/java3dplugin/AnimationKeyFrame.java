/*
 * Holds one immutable camera target for an animation step: a location, a view and up direction,
 * whether the view is orthographic with its scale, a duration and whether the motion is linear.
 * The constructor copies the given tuples into its own vectors, normalizes the two directions and
 * clamps the scale. equals and hashCode compare every field, so equal frames hash alike.
 */
package com.renlerex.saf.plugins.java3dplugin;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * Captures the target view location, directions, scales and durations.
 */
@ExtensionInterface
public class AnimationKeyFrame implements Serializable {

    private static final long serialVersionUID = 3977304338789840180L;

    private final Vector3d targetLocation;
    private final Vector3d targetDirection;
    private final Vector3d targetUpDirection;
    private final double orthoScale;
    private final long totalTime;
    private final boolean linear;
    private final boolean isOrthogonalMode;

    public AnimationKeyFrame(Tuple3d location, Tuple3d direction, Tuple3d upDirection, boolean isOrthogonalMode,
        double scale, long totalTime, boolean linear) {
        this.isOrthogonalMode = isOrthogonalMode;
        this.linear = linear;
        // Copying into new vectors keeps later changes to the caller's tuples out of this frame,
        // and only these copies are passed to GeomUtils.safeNormalize below.
        targetLocation = new Vector3d(location);
        targetDirection = new Vector3d(direction);
        targetUpDirection = new Vector3d(upDirection);
        // The scale is made positive and is never below 10: a scale of -3 becomes 10, while -25
        // becomes 25.
        this.orthoScale = Math.max(10, Math.abs(scale));
        this.totalTime = totalTime;
        GeomUtils.safeNormalize(targetDirection);
        GeomUtils.safeNormalize(targetUpDirection);
    }

    public double getOrthoScale() {
        return orthoScale;
    }

    public boolean isOrthogonalMode() {
        return isOrthogonalMode;
    }

    public boolean isLinearAnimation() {
        return linear;
    }

    /**
     * Returns the stored vector itself, not a copy, so a caller that changes it changes this frame
     * and its hash code.
     */
    public Vector3d getTargetDirection() {
        return targetDirection;
    }

    /**
     * Unlike the two direction getters, this returns a fresh Point3d, so callers may modify the
     * result.
     */
    public Point3d getTargetLocation() {
        return new Point3d(targetLocation);
    }

    public Vector3d getTargetUpDirection() {
        return targetUpDirection;
    }

    public long getTotalTime() {
        return totalTime;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false, and each field
        // is folded in as result = 31 * result + fieldHash.
        result = prime * result + (isOrthogonalMode ? 1231 : 1237);
        result = prime * result + (linear ? 1231 : 1237);
        long temp;
        temp = Double.doubleToLongBits(orthoScale);
        // The 64-bit pattern of the scale is folded to an int by XORing its high and low halves,
        // which matches the bitwise comparison in equals.
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result =
            prime * result + ((targetDirection == null) ? 0 : targetDirection.hashCode());
        result =
            prime * result + ((targetLocation == null) ? 0 : targetLocation.hashCode());
        result =
            prime * result + ((targetUpDirection == null) ? 0 : targetUpDirection.hashCode());
        result = prime * result + (int) (totalTime ^ (totalTime >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        AnimationKeyFrame other = (AnimationKeyFrame) obj;
        if (isOrthogonalMode != other.isOrthogonalMode) {
            return false;
        }
        if (linear != other.linear) {
            return false;
        }
        // Comparing bit patterns rather than using == keeps equals consistent with hashCode for
        // this double field.
        if (Double.doubleToLongBits(orthoScale) != Double.doubleToLongBits(other.orthoScale)) {
            return false;
        }
        if (targetDirection == null) {
            if (other.targetDirection != null) {
                return false;
            }
        } else if (!targetDirection.equals(other.targetDirection)) {
            return false;
        }
        if (targetLocation == null) {
            if (other.targetLocation != null) {
                return false;
            }
        } else if (!targetLocation.equals(other.targetLocation)) {
            return false;
        }
        if (targetUpDirection == null) {
            if (other.targetUpDirection != null) {
                return false;
            }
        } else if (!targetUpDirection.equals(other.targetUpDirection)) {
            return false;
        }
        if (totalTime != other.totalTime) {
            return false;
        }
        return true;
    }
}
