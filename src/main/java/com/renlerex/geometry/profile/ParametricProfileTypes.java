/*
 * Defines a fixed set of parametric cross-section types for structural profiles. Each type pairs a
 * key, an ordered list of parameter names and a private geometry object. The geometry turns a
 * profile's parameter values into a width, a depth, an outer outline and optional hole outlines.
 * Package callers reach it through measureWidth, measureDepth, createOutline and createOutlines,
 * which forward to the geometry, and each geometry reads values by name and treats missing names
 * as 0. Types take ordinals in the order the static constants are created, and ALL_TYPES must list
 * them in that same order because equality, ordering, hashing and deserialization rely only on the
 * ordinal.
 */
package com.renlerex.geometry.profile;

import com.renlerex.geometry.algorithms.CircleUtils;
import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Works like a hand-built enum: the only instances are the static constants at the end of the
 * class, so identity, equality and ordering all come down to the int ordinal.
 */
@ExtensionInterface
public final class ParametricProfileTypes implements Serializable, Comparable<ParametricProfileTypes>
{

    private static final long serialVersionUID = 6162346400287975628L;

    /**
     * These fields are transient, so a freshly deserialized object holds null here. That is why
     * readResolve swaps it for the matching constant, which still holds them.
     */
    private transient String key;
    private transient ProfileGeometry geometry;

    /**
     * Names in the order the profile's value array is indexed; ProfileGeometry.getParameterValue
     * relies on index i of these names matching index i of the values.
     */
    private transient String[] parameterNameKeys;

    /**
     * Position of this type in creation order, and the only state used by equals, hashCode,
     * compareTo and readResolve.
     */
    private int ordinal;
    /**
     * Declared above the constants on purpose. Static initializers run top to bottom, so this is
     * set to 0 before the first constant's constructor increments it; placed after the constants,
     * its initializer would run last and reset the counter.
     */
    private static int nextOrdinal = 0;

    /**
     * Base for the per-type shape logic: subclasses supply width, depth and the outer outline, and
     * may override createOutlines to add holes.
     */
    private abstract static class ProfileGeometry
    {
        /**
         * One shared zero-length array, returned whenever a shape has no holes; it has no
         * elements, so nothing a caller does can change it.
         */
        protected static final MVector3d[][] emptyOutlines = new MVector3d[0][];

        /**
         * Looks the name up case-insensitively in the name list of the profile's own type, not of
         * this geometry, and returns the value at the same index, so "depth" matches "Depth".
         * Returns null when the name is absent, which lets callers tell a missing optional
         * parameter such as CentreOfGravityInX from one that was given. The first matching name
         * wins.
         */
        protected Number getParameterValue(String parameterName, ParametricProfile profile)
        {
            // getParameterNameKeys returns a fresh copy, so each lookup allocates and scans a new
            // array.
            String[] paramNames = profile.getParametricProfileType().getParameterNameKeys();
            for(int i = 0; i < paramNames.length; i++) {
                if(parameterName.equalsIgnoreCase(paramNames[i])) {
                    return profile.getParameterValues()[i];
                }
            }

            return null;
        }

        /**
         * Depth is the extent along y and width the extent along x, in the units of the
         * parameters; each subclass picks which parameters make them up.
         */
        protected abstract double measureDepth(ParametricProfile profile);
        protected abstract double measureWidth(ParametricProfile profile);

        /**
         * Shorthand used by every shape: a missing name, or a null stored value, yields 0.0, so
         * the affected dimension becomes zero instead of raising an error.
         */
        protected double getParameterDouble(String parameterName, ParametricProfile profile)
        {
            Number param = getParameterValue(parameterName, profile);
            return param != null ? param.doubleValue() : 0.0;
        }

        /**
         * Returns the outer boundary as points in the z = 0 plane, placed around the origin.
         */
        protected abstract MVector3d[] createOutline(ParametricProfile profile);

        /**
         * Returns the inner outlines (holes) of the profile; none by default.
         * @param profile
         * @return
         */
        public MVector3d[][] createOutlines(ParametricProfile profile)
        {
            return emptyOutlines;
        }
    }

    /**
     * C section with lipped flanges: a back of height Depth on the left, flanges of length Width
     * at top and bottom, and lips of length Girth turned back toward the centre, all WallThickness
     * thick.
     */
    private static class CGeometry extends ProfileGeometry
    {
        @Override
        protected double measureDepth(ParametricProfile profile)
        {
            return getParameterDouble("Depth", profile);
        }

        @Override
        protected double measureWidth(ParametricProfile profile)
        {
            return getParameterDouble("Width", profile);
        }

        @Override
        protected MVector3d[] createOutline(ParametricProfile profile)
        {
            double x = getParameterDouble("Width", profile);
            double y = getParameterDouble("Depth", profile);
            double d = getParameterDouble("WallThickness", profile);
            double g = getParameterDouble("Girth", profile);

            // Shifting by half the width centres the bounding box. A given CentreOfGravityInX adds
            // to the shift and so moves every point left by that amount. Example: Width 50 with
            // CentreOfGravityInX 5 gives xShift 30, so x runs from -30 to 20 instead of -25 to 25.
            double xShift = 0.5 * x;
            // CentreOfGravityInX is measured from the neutral axis, i.e. half of of the profile width
            Number centreOfGravityInX = getParameterValue("CentreOfGravityInX", profile);
            if(centreOfGravityInX != null) {
                xShift += centreOfGravityInX.doubleValue();
            }
            double yShift = 0.5 * y;

            // Traced with Width 50, Depth 100, WallThickness 2, Girth 15 and no offset: (-25,-50),
            // (25,-50), up the outer lip to (25,-35), in to (23,-35), down to (23,-48), across the
            // inner flange to (-23,-48), up the inner back to (-23,48), then mirrored through the
            // top lip to (-25,50) and back to the start.
            MVector3d[] outline = new MVector3d[13];
            outline[0] = MVector3d.create(0.0 - xShift, 0.0 - yShift, 0.0);
            outline[1] = MVector3d.create(x - xShift, 0.0 - yShift, 0);
            outline[2] = MVector3d.create(x - xShift, g - yShift, 0);
            outline[3] = MVector3d.create(x - d - xShift, g - yShift, 0);
            outline[4] = MVector3d.create(x - d - xShift, d - yShift, 0);
            outline[5] = MVector3d.create(d - xShift, d - yShift, 0);
            outline[6] = MVector3d.create(d - xShift, y - d - yShift, 0);
            outline[7] = MVector3d.create(x - d - xShift, y - d - yShift, 0);
            outline[8] = MVector3d.create(x - d - xShift, y - g - yShift, 0);
            outline[9] = MVector3d.create(x - xShift, y - g - yShift, 0);
            outline[10] = MVector3d.create(x - xShift, y - yShift, 0);
            outline[11] = MVector3d.create(0.0 - xShift, y - yShift, 0);
            outline[12] = MVector3d.create(0.0 - xShift, 0.0 - yShift, 0); //Close the outline
            return outline;
        }
    }

    private static class IGeometry extends ProfileGeometry
    {
        @Override
        protected double measureWidth(ParametricProfile profile)
        {
            return getParameterDouble("OverallWidth", profile);
        }

        @Override
        protected double measureDepth(ParametricProfile profile)
        {
            return getParameterDouble("OverallDepth", profile);
        }

        @Override
        protected MVector3d[] createOutline(ParametricProfile profile)
        {
            double x = getParameterDouble("OverallWidth", profile);
            double y = getParameterDouble("OverallDepth", profile);
            double tf = getParameterDouble("FlangeThickness", profile);
            double tw = getParameterDouble("WebThickness", profile);

            double xShift = 0.5 * x;
            double yShift = 0.5 * y;
            // Holds half the web thickness and is used without xShift, so the web straddles x = 0.
            // Example: OverallWidth 200, OverallDepth 300, FlangeThickness 15, WebThickness 10
            // give web faces at x = ±5 between y = -135 and 135, and flanges spanning x = -100 to
            // 100.
            double quarterTw = 0.5 * tw;

            // The thirteen points start at the bottom-left corner, go round the right half and
            // back through the left half, and end on the start point.
            MVector3d[] outline = new MVector3d[13];
            outline[0] = MVector3d.create(0.0 - xShift, 0.0 - yShift, 0.0);
            outline[1] = MVector3d.create(x - xShift, 0.0 - yShift, 0);
            outline[2] = MVector3d.create(x - xShift, tf - yShift, 0);
            outline[3] = MVector3d.create(quarterTw, tf - yShift, 0);
            outline[4] = MVector3d.create(quarterTw, y - tf - yShift, 0);
            outline[5] = MVector3d.create(x - xShift, y - tf - yShift, 0);
            outline[6] = MVector3d.create(x - xShift, y - yShift, 0);
            outline[7] = MVector3d.create(0.0 - xShift, y - yShift, 0);
            outline[8] = MVector3d.create(0.0 - xShift, y - tf - yShift, 0);
            outline[9] = MVector3d.create(-quarterTw, y - tf - yShift, 0);
            outline[10] = MVector3d.create(-quarterTw, tf - yShift, 0);
            outline[11] = MVector3d.create(0.0 - xShift, tf - yShift, 0);
            outline[12] = MVector3d.create(0.0 - xShift, 0.0 - yShift, 0); //Close the outline
            return outline;
        }
    }

    private static class AsymmetricIGeometry extends ProfileGeometry
    {
        @Override
        protected double measureDepth(ParametricProfile profile)
        {
            return getParameterDouble("OverallDepth", profile);
        }

        @Override
        protected double measureWidth(ParametricProfile profile)
        {
            return getParameterDouble("OverallWidth", profile);
        }

        @Override
        protected MVector3d[] createOutline(ParametricProfile profile)
        {
            double x = getParameterDouble("OverallWidth", profile);
            double y = getParameterDouble("OverallDepth", profile);
            double tf = getParameterDouble("FlangeThickness", profile);
            double tw = getParameterDouble("WebThickness", profile);

            double xShift = 0.5 * x;
            double yShift = 0.5 * y;
            double quarterTw = 0.5 * tw;

            MVector3d[] outline = new MVector3d[13];
            outline[0] = MVector3d.create(0.0 - xShift, 0.0 - yShift, 0.0);
            outline[1] = MVector3d.create(x - xShift, 0.0 - yShift, 0);
            outline[2] = MVector3d.create(x - xShift, tf - yShift, 0);
            outline[3] = MVector3d.create(quarterTw, tf - yShift, 0);
            outline[4] = MVector3d.create(quarterTw, y - tf - yShift, 0);
            outline[5] = MVector3d.create(x - xShift, y - tf - yShift, 0);
            outline[6] = MVector3d.create(x - xShift, y - yShift, 0);
            outline[7] = MVector3d.create(0.0 - xShift, y - yShift, 0);
            outline[8] = MVector3d.create(0.0 - xShift, y - tf - yShift, 0);
            outline[9] = MVector3d.create(-quarterTw, y - tf - yShift, 0);
            outline[10] = MVector3d.create(-quarterTw, tf - yShift, 0);
            outline[11] = MVector3d.create(0.0 - xShift, tf - yShift, 0);
            outline[12] = MVector3d.create(0.0 - xShift, 0.0 - yShift, 0); //Close the outline
            return outline;
        }
    }

    /**
     * Z section: a web of WebThickness centred on x = 0, with a bottom flange running right and a
     * top flange running left. Each flange is FlangeWidth wide including the web and
     * FlangeThickness thick.
     */
    private static class ZGeometry extends ProfileGeometry
    {
        @Override
        protected double measureDepth(ParametricProfile profile)
        {
            return getParameterDouble("Depth", profile);
        }

        @Override
        protected double measureWidth(ParametricProfile profile)
        {
            double fw = getParameterDouble("FlangeWidth", profile);
            double tw = getParameterDouble("WebThickness", profile);
            // Overall width from the tip of one flange to the tip of the other; both flanges share
            // the web, so it is counted once. Example: FlangeWidth 60 and WebThickness 6 give 114,
            // matching outline x from -57 to 57.
            return 2.0 * fw - tw;
        }

        @Override
        protected MVector3d[] createOutline(ParametricProfile profile)
        {
            double fw = getParameterDouble("FlangeWidth", profile);
            double y = getParameterDouble("Depth", profile);
            double t = getParameterDouble("FlangeThickness", profile);
            // tw holds half the web thickness here, so the web faces sit at ±tw.
            double tw = 0.5 * getParameterDouble("WebThickness", profile);

            // Only y is shifted, because x is already symmetric about the web centre.
            double yShift = 0.5 * y;

            // Nine points: out and back along the bottom flange, up the right web face to the top,
            // out along the top flange, back to the left web face and down it.
            MVector3d[] outline = new MVector3d[9];
            outline[0] = MVector3d.create(tw, -yShift, 0.0);
            outline[1] = MVector3d.create(fw - tw, -yShift, 0);
            outline[2] = MVector3d.create(fw - tw, t - yShift, 0);
            outline[3] = MVector3d.create(tw, t - yShift, 0);
            outline[4] = MVector3d.create(tw, yShift, 0);
            outline[5] = MVector3d.create(-fw + tw, +yShift, 0);
            outline[6] = MVector3d.create(-fw + tw, yShift - t, 0);
            outline[7] = MVector3d.create(-tw, yShift - t, 0);
            outline[8] = MVector3d.create(-tw, -yShift, 0);
            return outline;
        }
    }

    /**
     * T section: a flange FlangeWidth wide and FlangeThickness thick on top, over a web of
     * WebThickness centred on x = 0 that runs down to the bottom.
     */
    private static class TeeGeometry extends ProfileGeometry
    {
        @Override
        protected double measureDepth(ParametricProfile profile)
        {
            return getParameterDouble("Depth", profile);
        }

        @Override
        protected double measureWidth(ParametricProfile profile)
        {
            return getParameterDouble("FlangeWidth", profile);
        }

        @Override
        protected MVector3d[] createOutline(ParametricProfile profile)
        {
            double x = getParameterDouble("FlangeWidth", profile);
            double y = getParameterDouble("Depth", profile);
            double tf = getParameterDouble("FlangeThickness", profile);
            double tw = getParameterDouble("WebThickness", profile);

            // A given CentreOfGravityInY raises the shift and moves the whole shape down by that
            // amount. Example: Depth 100 with CentreOfGravityInY 20 makes y run from -70 to 30.
            double yShift = 0.5 * y;
            //CentreOfGravityInY is measured from the neutral axis, i.e. middle of the depth
            Number centreOfGravityInY = getParameterValue("CentreOfGravityInY", profile);
            if(centreOfGravityInY != null) {
                yShift += centreOfGravityInY.doubleValue();
            }
            double xShift = 0.5 * x;
            // Half the web thickness, used without a shift so the web straddles x = 0.
            double quarterTw = 0.5 * tw;

            MVector3d[] outline = new MVector3d[9];
            outline[0] = MVector3d.create(-quarterTw, 0.0 - yShift, 0.0);
            outline[1] = MVector3d.create(quarterTw, 0.0 - yShift, 0);
            outline[2] = MVector3d.create(quarterTw, y - tf - yShift, 0);
            outline[3] = MVector3d.create(x - xShift, y - tf - yShift, 0);
            outline[4] = MVector3d.create(x - xShift, y - yShift, 0);
            outline[5] = MVector3d.create(0.0 - xShift, y - yShift, 0);
            outline[6] = MVector3d.create(0.0 - xShift, y - tf - yShift, 0);
            outline[7] = MVector3d.create(-quarterTw, y - tf - yShift, 0);
            outline[8] = MVector3d.create(-quarterTw, 0.0 - yShift, 0);
            return outline;
        }
    }

    /**
     * Angle section with one thickness for both legs: a vertical leg of height Depth on the left
     * and a horizontal leg of length Width along the bottom, both Thickness thick.
     */
    private static class AngleGeometry extends ProfileGeometry
    {
        @Override
        protected double measureDepth(ParametricProfile profile)
        {
            return getParameterDouble("Depth", profile);
        }

        @Override
        protected double measureWidth(ParametricProfile profile)
        {
            Number a = getParameterValue("Width", profile);
            // A missing Width falls back to Depth, giving equal legs; createOutline applies the
            // same fallback, so the measured width and the drawn shape agree.
            return a != null ? a.doubleValue() : getParameterDouble("Depth", profile);
        }

        @Override
        protected MVector3d[] createOutline(ParametricProfile profile)
        {
            double depth = getParameterDouble("Depth", profile);
            Number widthParameter = getParameterValue("Width", profile);
            double width = widthParameter != null ? widthParameter.doubleValue() : depth;
            double thickness = getParameterDouble("Thickness", profile);

            // Both shifts start at half the extent, and optional centre-of-gravity offsets add to
            // them, moving the shape left and down. Example: Width 80, Depth 100,
            // CentreOfGravityInX 10 give xShift 50, so x spans -50 to 30.
            double xShift = 0.5 * width;
            //CentreOfGravityInX is measured from the neutral axis, i.e. half of of the profile width
            Number centreOfGravityInX = getParameterValue("CentreOfGravityInX", profile);
            if(centreOfGravityInX != null) {
                xShift += centreOfGravityInX.doubleValue();
            }
            double yShift = 0.5 * depth;
            //CentreOfGravityInY is measured from the neutral axis, i.e. half of of the profile depth
            Number centreOfGravityInY = getParameterValue("CentreOfGravityInY", profile);
            if(centreOfGravityInY != null) {
                yShift += centreOfGravityInY.doubleValue();
            }

            // Seven points trace the outer corner, the end of the horizontal leg, the inner corner
            // at (thickness, thickness) and the top of the vertical leg, then repeat the start.
            MVector3d[] outline = new MVector3d[7];
            outline[0] = MVector3d.create(0.0 - xShift, 0.0 - yShift, 0.0);
            outline[1] = MVector3d.create(width - xShift, 0.0 - yShift, 0);
            outline[2] = MVector3d.create(width - xShift, thickness - yShift, 0);
            outline[3] = MVector3d.create(thickness - xShift, thickness - yShift, 0);
            outline[4] = MVector3d.create(thickness - xShift, depth - yShift, 0);
            outline[5] = MVector3d.create(0.0 - xShift, depth - yShift, 0);
            outline[6] = MVector3d.create(0.0 - xShift, 0.0 - yShift, 0);
            return outline;
        }
    }

    /**
     * Angle variant whose legs differ in thickness: Thickness sets the width of the vertical leg
     * in x, and FlangeThickness sets the height of the horizontal leg in y.
     */
    private static class NonUniformAngleGeometry extends ProfileGeometry
    {
        @Override
        protected double measureDepth(ParametricProfile profile)
        {
            return getParameterDouble("Depth", profile);
        }

        @Override
        protected double measureWidth(ParametricProfile profile)
        {
            Number a = getParameterValue("Width", profile);
            return a != null ? a.doubleValue() : getParameterDouble("Depth", profile);
        }

        @Override
        protected MVector3d[] createOutline(ParametricProfile profile)
        {
            double depth = getParameterDouble("Depth", profile);
            Number widthParameter = getParameterValue("Width", profile);
            double width = widthParameter != null ? widthParameter.doubleValue() : depth;
            double thickness = getParameterDouble("Thickness", profile);
            double thicknessInFlanges = getParameterDouble("FlangeThickness", profile);

            double xShift = 0.5 * width;
            Number centreOfGravityInX = getParameterValue("CentreOfGravityInX", profile);
            if(centreOfGravityInX != null) {
                xShift += centreOfGravityInX.doubleValue();
            }
            double yShift = 0.5 * depth;
            Number centreOfGravityInY = getParameterValue("CentreOfGravityInY", profile);
            if(centreOfGravityInY != null) {
                yShift += centreOfGravityInY.doubleValue();
            }

            MVector3d[] outline = new MVector3d[7];
            outline[0] = MVector3d.create(0.0 - xShift, 0.0 - yShift, 0.0);
            outline[1] = MVector3d.create(width - xShift, 0.0 - yShift, 0);
            outline[2] = MVector3d.create(width - xShift, thicknessInFlanges - yShift, 0);
            // The inner corner is where the two thicknesses meet. With Thickness 8 and
            // FlangeThickness 12 it lies 8 in from the left edge and 12 up from the bottom edge.
            outline[3] = MVector3d.create(thickness - xShift, thicknessInFlanges - yShift, 0);
            outline[4] = MVector3d.create(thickness - xShift, depth - yShift, 0);
            outline[5] = MVector3d.create(0.0 - xShift, depth - yShift, 0);
            outline[6] = MVector3d.create(0.0 - xShift, 0.0 - yShift, 0);
            return outline;
        }
    }

    /**
     * U channel: a web of WebThickness on the left, with flanges FlangeWidth wide and
     * FlangeThickness thick at top and bottom, opening to the right.
     */
    private static class ChannelGeometry extends ProfileGeometry
    {
        @Override
        protected double measureDepth(ParametricProfile profile)
        {
            return getParameterDouble("Depth", profile);
        }

        @Override
        protected double measureWidth(ParametricProfile profile)
        {
            return getParameterDouble("FlangeWidth", profile);
        }

        @Override
        protected MVector3d[] createOutline(ParametricProfile profile)
        {
            double x = getParameterDouble("FlangeWidth", profile);
            double y = getParameterDouble("Depth", profile);
            double tf = getParameterDouble("FlangeThickness", profile);
            double tw = getParameterDouble("WebThickness", profile);

            // A given CentreOfGravityInX adds to the half-width shift, moving every point left by
            // that amount.
            double xShift = 0.5 * x;
            //CentreOfGravityInX is measured from the neutral axis
            Number centreOfGravityInX = getParameterValue("CentreOfGravityInX", profile);
            if(centreOfGravityInX != null) {
                xShift += centreOfGravityInX.doubleValue();
            }
            double yShift = 0.5 * y;

            // Nine points go round the channel from the bottom-left corner through the open side
            // and back, with the last point repeating the first.
            MVector3d[] outline = new MVector3d[9];
            outline[0] = MVector3d.create(0.0 - xShift, 0.0 - yShift, 0.0);
            outline[1] = MVector3d.create(x - xShift, 0.0 - yShift, 0.0);
            outline[2] = MVector3d.create(x - xShift, tf - yShift, 0.0);
            outline[3] = MVector3d.create(tw - xShift, tf - yShift, 0.0);
            outline[4] = MVector3d.create(tw - xShift, y - tf - yShift, 0.0);
            outline[5] = MVector3d.create(x - xShift, y - tf - yShift, 0.0);
            outline[6] = MVector3d.create(x - xShift, y - yShift, 0.0);
            outline[7] = MVector3d.create(0.0 - xShift, y - yShift, 0.0);
            outline[8] = MVector3d.create(0.0 - xShift, 0.0 - yShift, 0.0);
            return outline;
        }
    }

    /**
     * Plain rectangle of XDim by YDim, centred on the origin.
     */
    private static class RectangleGeometry extends ProfileGeometry
    {
        @Override
        protected double measureDepth(ParametricProfile profile)
        {
            return getParameterDouble("YDim", profile);
        }

        @Override
        protected double measureWidth(ParametricProfile profile)
        {
            return getParameterDouble("XDim", profile);
        }

        @Override
        protected MVector3d[] createOutline(ParametricProfile profile)
        {
            double xDim = getParameterDouble("XDim", profile);
            double yDim = getParameterDouble("YDim", profile);
            return createRectangleOutline(xDim, yDim);
        }

        /**
         * Five points, the last repeating the first. Example: XDim 4 and YDim 2 give (-2,-1),
         * (2,-1), (2,1), (-2,1), (-2,-1).
         */
        protected MVector3d[] createRectangleOutline(double xDim, double yDim)
        {
            double xShift = 0.5 * xDim;
            double yShift = 0.5 * yDim;

            MVector3d[] outline = new MVector3d[5];
            outline[0] = MVector3d.create(0.0 - xShift, 0.0 - yShift, 0.0);
            outline[1] = MVector3d.create(xDim - xShift, 0.0 - yShift, 0.0);
            outline[2] = MVector3d.create(xDim - xShift, yDim - yShift, 0.0);
            outline[3] = MVector3d.create(0.0 - xShift, yDim - yShift, 0.0);
            outline[4] = MVector3d.create(0.0 - xShift, 0.0 - yShift, 0.0);
            return outline;
        }
    }

    /**
     * A hollow rectangle is a rounded rectangle with a rounded inner outline
     */
    private static class RectangleHollowGeometry extends RoundedRectangleGeometry
    {
        /**
         * The outer outline uses OuterFilletRadius as its corner radius; width and depth are
         * inherited from RoundedRectangleGeometry and read XDim and YDim.
         */
        @Override
        protected MVector3d[] createOutline(ParametricProfile profile)
        {
            double xDim = getParameterDouble("XDim", profile);
            double yDim = getParameterDouble("YDim", profile);
            double r = getParameterDouble("OuterFilletRadius", profile);
            return createRoundedOutline(xDim, yDim, r);
        }

        @Override
        public MVector3d[][] createOutlines(ParametricProfile profile)
        {
            double xDim = getParameterDouble("XDim", profile);
            double yDim = getParameterDouble("YDim", profile);
            double wallThickness = getParameterDouble("WallThickness", profile);
            double innerRadius = getParameterDouble("InnerFilletRadius", profile);
            // The hole is the outer size less one wall on each side. Example: XDim 100, YDim 50
            // and WallThickness 5 give a 90 by 40 hole, rounded with InnerFilletRadius.
            double innerXDim = xDim - 2.0 * wallThickness;
            double innerYDim = yDim - 2.0 * wallThickness;
            // A wall of half a side or more leaves no hole, so no inner outline is returned; for
            // example, YDim 50 with WallThickness 30 gives -10.
            if(innerXDim > 0.0 && innerYDim > 0.0) {
                MVector3d[] outline = createRoundedOutline(innerXDim, innerYDim, innerRadius);
                return new MVector3d[][] { outline };
            } else {
                return emptyOutlines;
            }
        }
    }

    /**
     * Rectangle of XDim by YDim whose corners are rounded to RoundingRadius. It is drawn as one
     * 20-slice circle split into four quarter arcs, each moved to its own corner.
     */
    private static class RoundedRectangleGeometry extends ProfileGeometry
    {
        @Override
        protected double measureDepth(ParametricProfile profile)
        {
            return getParameterDouble("YDim", profile);
        }

        @Override
        protected double measureWidth(ParametricProfile profile)
        {
            return getParameterDouble("XDim", profile);
        }

        @Override
        protected MVector3d[] createOutline(ParametricProfile profile)
        {
            double xDim = getParameterDouble("XDim", profile);
            double yDim = getParameterDouble("YDim", profile);
            double r = getParameterDouble("RoundingRadius", profile);
            return createRoundedOutline(xDim, yDim, r);
        }

        /**
         * The shifts run from the origin to the centres of the corner arcs. A radius of 0 puts
         * every arc point on a corner; a radius of half the shorter side leaves no straight edge
         * along the longer sides.
         */
        protected MVector3d[] createRoundedOutline(double xDim, double yDim, double r)
        {
            double xShift = 0.5 * xDim - r;
            double yShift = 0.5 * yDim - r;

            // Must stay a multiple of 4 so the quarter switches below land on exact 90-degree
            // angles. The array holds slices + 1 arc points plus one extra point at each of the
            // four switches, 25 in all.
            int slices = 20; //Slices around the full circle
            int idx = 0;
            MVector3d[] outline = new MVector3d[slices + 5];

            // Points run counter-clockwise from angle 0, starting on the upper-right arc. Example:
            // XDim 10, YDim 6 and r 1 give shifts 4 and 2; i = 0 yields (5,2) and i = 5 yields
            // (4,3).
            for(int i = 0; i <= slices; i++) {
                double angle = ((double)i / slices) * Math.PI * 2.0;
                double x = Math.cos(angle) * r;
                double y = Math.sin(angle) * r;
                outline[idx++] = MVector3d.create(x + xShift, y + yShift, 0.0);

                //Yeah, this checks all of the slices again and again. We're not gonna win a beauty contest with this code.
                if(i == slices / 4) {
                    // At a quarter turn the arc leaves the upper-right corner. Flipping xShift
                    // moves the centre to the upper-left corner, so the repeated point becomes
                    // (-4,3) in the example and the top edge is drawn.
                    xShift = -xShift;
                } else if(i == slices / 2) {
                    // At a half turn the point (-5,2) is repeated as (-5,-2) about the lower-left
                    // centre, which draws the left edge.
                    yShift = -yShift;
                } else if(i == slices / 4 * 3) {
                    // slices / 4 * 3 is evaluated as (20 / 4) * 3 = 15; here (-4,-3) is repeated
                    // as (4,-3) for the bottom edge.
                    xShift = -xShift;
                } else if(i == slices) {
                    // The last slice, at 2π, gives (5,-2); flipping yShift back repeats it as
                    // (5,2), the first point, which closes the outline.
                    yShift = -yShift;
                } else {
                    // Points between the quarters need no repeat, so the duplicate below is
                    // skipped.
                    continue;
                }

                //Repeat the point around the next corner centre to draw the straight edge
                outline[idx++] = MVector3d.create(x + xShift, y + yShift, 0.0);
            }

            return outline;
        }
    }

    /**
     * Ellipse centred on the origin, with SemiAxis1 along x and SemiAxis2 along y; width and depth
     * are twice those axes.
     */
    private static class EllipseGeometry extends ProfileGeometry
    {
        @Override
        protected double measureDepth(ParametricProfile profile)
        {
            return 2.0 * getParameterDouble("SemiAxis2", profile);
        }

        @Override
        protected double measureWidth(ParametricProfile profile)
        {
            return 2.0 * getParameterDouble("SemiAxis1", profile);
        }

        @Override
        protected MVector3d[] createOutline(ParametricProfile profile)
        {
            double semiAxis1 = getParameterDouble("SemiAxis1", profile);
            double semiAxis2 = getParameterDouble("SemiAxis2", profile);
            // The point count is chosen as for a circle whose radius is the larger semi-axis, over
            // a full turn.
            int numberOfSegments = CircleUtils.getNumberOfCirclePoints(Math.max(semiAxis1, semiAxis2), 2.0 * Math.PI);

            MVector3d[] outline = new MVector3d[numberOfSegments + 1];
            // The loop runs to numberOfSegments inclusive, so the last point, at angle 2π, returns
            // to the first and the array has one more entry than there are segments.
            for(int i = 0; i <= numberOfSegments; i++) {
                double angle = ((double)i / numberOfSegments) * Math.PI * 2.0;
                outline[i] = MVector3d.create(Math.cos(angle) * semiAxis1, Math.sin(angle) * semiAxis2, 0.0);
            }

            return outline;
        }
    }

    /**
     * Solid circle of the given Radius centred on the origin; width and depth are both the
     * diameter.
     */
    private static class CircleGeometry extends ProfileGeometry
    {
        @Override
        protected double measureDepth(ParametricProfile profile)
        {
            return 2.0 * getParameterDouble("Radius", profile);
        }

        @Override
        protected double measureWidth(ParametricProfile profile)
        {
            return 2.0 * getParameterDouble("Radius", profile);
        }

        @Override
        protected MVector3d[] createOutline(ParametricProfile profile)
        {
            double r = getParameterDouble("Radius", profile);
            int numberOfPoints = CircleUtils.getNumberOfCirclePoints(r, 2.0 * Math.PI);
            return createCircleOutline(r, numberOfPoints);
        }

        /**
         * Shared with CircleHollowGeometry, so outer and inner circles are sampled the same way.
         * Returns numberOfSegments + 1 points, the last at angle 2π closing the loop.
         */
        protected MVector3d[] createCircleOutline(double r, int numberOfSegments)
        {
            MVector3d[] outline = new MVector3d[numberOfSegments + 1];
            for(int i = 0; i <= numberOfSegments; i++) {
                double angle = ((double)i / numberOfSegments) * Math.PI * 2.0;
                outline[i] = MVector3d.create(Math.cos(angle) * r, Math.sin(angle) * r, 0.0);
            }
            return outline;
        }
    }

    /**
     * Tube section: the outer outline, width and depth come from CircleGeometry through Radius,
     * and the only override adds the bore.
     */
    private static class CircleHollowGeometry extends CircleGeometry
    {
        @Override
        public MVector3d[][] createOutlines(ParametricProfile profile)
        {
            double outerRadius = getParameterDouble("Radius", profile);
            double wallThickness = getParameterDouble("WallThickness", profile);
            // The bore radius is the outer radius minus the wall; Radius 50 and WallThickness 5
            // give 45. Its point count is worked out separately for the smaller radius. A wall as
            // thick as the radius, or thicker, gives no hole.
            double innerRadius = outerRadius - wallThickness;
            if(innerRadius > 0.0) {
                int numberOfPoints = CircleUtils.getNumberOfCirclePoints(innerRadius, 2.0 * Math.PI);
                MVector3d[] outline = createCircleOutline(innerRadius, numberOfPoints);
                return new MVector3d[][] { outline };
            } else {
                return emptyOutlines;
            }
        }
    }

    /**
     * Trapezium with a bottom edge of BottomXDim centred on x = 0, height YDim, and a top edge of
     * TopXDim whose left end sits TopXOffset to the right of the bottom-left corner.
     */
    private static class TrapeziumGeometry extends ProfileGeometry
    {
        @Override
        protected double measureDepth(ParametricProfile profile)
        {
            return getParameterDouble("YDim", profile);
        }

        /**
         * Width is the span from the leftmost to the rightmost of the four corners, because the
         * top edge can overhang either side. Example: BottomXDim 100, TopXDim 60, TopXOffset -10
         * put the corners at -50 and 50 below and -60 and 0 above, so the result is 50 - (-60) =
         * 110.
         */
        @Override
        protected double measureWidth(ParametricProfile profile)
        {
            double a = getParameterDouble("BottomXDim", profile);
            double b = getParameterDouble("TopXDim", profile);
            double topXOffset = getParameterDouble("TopXOffset", profile);

            double xShift = 0.5 * a;
            double minX = Math.min(-xShift, topXOffset - xShift);

            return Math.max(xShift, topXOffset + b - xShift) - minX;
        }

        @Override
        protected MVector3d[] createOutline(ParametricProfile profile)
        {
            double a = getParameterDouble("BottomXDim", profile);
            double d = getParameterDouble("YDim", profile);
            double b = getParameterDouble("TopXDim", profile);
            double topXOffset = getParameterDouble("TopXOffset", profile);

            // Only the bottom edge is centred; the top edge is placed from its left end, so its
            // corners match those used by measureWidth.
            double xShift = 0.5 * a;
            double yShift = 0.5 * d;

            MVector3d[] outline = new MVector3d[5];
            outline[0] = MVector3d.create(0.0 - xShift, 0.0 - yShift, 0.0);
            outline[1] = MVector3d.create(a - xShift, 0.0 - yShift, 0);
            outline[2] = MVector3d.create(b + topXOffset - xShift, d - yShift, 0);
            outline[3] = MVector3d.create(topXOffset - xShift, d - yShift, 0);
            outline[4] = MVector3d.create(0.0 - xShift, 0.0 - yShift, 0);
            return outline;
        }
    }

    /**
     * Crane rail symmetric about x = 0. The base is HeadWidth wide, and its outer edge rises to
     * BaseDepth1 before sloping in to the web at BaseDepth2. The web runs up to OverallHeight -
     * HeadDepth2, slopes out to full width at OverallHeight - HeadDepth3, and the top is HeadWidth
     * wide.
     */
    private static class CraneRailFGeometry extends ProfileGeometry
    {
        @Override
        protected double measureDepth(ParametricProfile profile)
        {
            return getParameterDouble("OverallHeight", profile);
        }

        @Override
        protected double measureWidth(ParametricProfile profile)
        {
            return getParameterDouble("HeadWidth", profile);
        }

        @Override
        protected MVector3d[] createOutline(ParametricProfile profile)
        {
            double headWidth = getParameterDouble("HeadWidth", profile);
            double overallHeight = getParameterDouble("OverallHeight", profile);
            double webWidth = getParameterDouble("WebThickness", profile);
            double baseWidth1 = getParameterDouble("BaseDepth1", profile);
            double baseWidth2 = getParameterDouble("BaseDepth2", profile);
            double headDepth3 = getParameterDouble("HeadDepth3", profile);
            double headDepth2 = getParameterDouble("HeadDepth2", profile);

            // A given CentreOfGravityInY adds to the half-height shift and moves the rail down by
            // that amount.
            double yShift = 0.5 * overallHeight;
            //CentreOfGravityInY is measured from the neutral axis, i.e. middle of the depth
            Number centreOfGravityInY = getParameterValue("CentreOfGravityInY", profile);
            if(centreOfGravityInY != null) {
                yShift += centreOfGravityInY.doubleValue();
            }
            double halfHeadWidth = 0.5 * headWidth;
            double halfWebWidth = 0.5 * webWidth;

            // Thirteen points go up the right side, across the top and down the mirrored left
            // side, repeating the start.
            MVector3d[] outline = new MVector3d[13];
            outline[0] = MVector3d.create(0.0 - halfHeadWidth, 0.0 - yShift, 0.0);
            outline[1] = MVector3d.create(headWidth - halfHeadWidth, 0.0 - yShift, 0);
            outline[2] = MVector3d.create(headWidth - halfHeadWidth, baseWidth1 - yShift, 0);
            outline[3] = MVector3d.create(halfWebWidth, baseWidth2 - yShift, 0);
            outline[4] = MVector3d.create(halfWebWidth, overallHeight - headDepth2 - yShift, 0);
            outline[5] = MVector3d.create(headWidth - halfHeadWidth, overallHeight - headDepth3 - yShift, 0);
            outline[6] = MVector3d.create(headWidth - halfHeadWidth, overallHeight - yShift, 0);
            outline[7] = MVector3d.create(0.0 - halfHeadWidth, overallHeight - yShift, 0);
            outline[8] = MVector3d.create(0.0 - halfHeadWidth, overallHeight - headDepth3 - yShift, 0);
            outline[9] = MVector3d.create(0.0 - halfWebWidth, overallHeight - headDepth2 - yShift, 0);
            outline[10] = MVector3d.create(0.0 - halfWebWidth, baseWidth2 - yShift, 0);
            outline[11] = MVector3d.create(0.0 - halfHeadWidth, baseWidth1 - yShift, 0);
            outline[12] = MVector3d.create(0.0 - halfHeadWidth, 0.0 - yShift, 0.0);
            return outline;
        }
    }

    /**
     * Crane rail variant symmetric about x = 0, with fifteen points. The bottom edge spans
     * headWidth, the sides pass through heights BaseDepth1, BaseDepth3 and BaseDepth2 to the web,
     * and the top edge spans BaseWidth4.
     */
    private static class CraneRailAGeometry extends ProfileGeometry
    {
        @Override
        protected double measureDepth(ParametricProfile profile)
        {
            return getParameterDouble("OverallHeight", profile);
        }

        @Override
        protected double measureWidth(ParametricProfile profile)
        {
            return getParameterDouble("BaseWidth2", profile);
        }

        @Override
        protected MVector3d[] createOutline(ParametricProfile profile)
        {
            double headWidth = getParameterDouble("HeadWidth", profile);
            double baseWidth2 = getParameterDouble("OverallHeight", profile);
            double baseWidth4 = getParameterDouble("BaseWidth4", profile);
            double webWidth = getParameterDouble("WebThickness", profile);
            double headDepth1 = getParameterDouble("HeadWidth", profile);
            double baseDepth1 = getParameterDouble("BaseDepth1", profile);
            double baseDepth3 = getParameterDouble("BaseDepth3", profile);
            double baseDepth2 = getParameterDouble("BaseDepth2", profile);
            double headDepth2 = getParameterDouble("HeadDepth2", profile);
            double headDepth3 = getParameterDouble("HeadDepth3", profile);
            
            // The vertical shift is half of the local baseWidth2, which is also the height of the
            // top edge, plus any CentreOfGravityInY.
            double yShift = 0.5 * baseWidth2;
            //CentreOfGravityInY is measured from the neutral axis, i.e. middle of the depth
            Number centreOfGravityInY = getParameterValue("CentreOfGravityInY", profile);
            if(centreOfGravityInY != null) {
                yShift += centreOfGravityInY.doubleValue();
            }
            double halfHeadWidth = 0.5 * headWidth;
            double halfBaseWidth4 = 0.5 * baseWidth4;
            double halfWebWidth = 0.5 * webWidth;
            double halfHeadDepth1 = 0.5 * headDepth1;

            // Points go up the right side, across the top between ±halfBaseWidth4 and down the
            // mirrored left side, ending on the start.
            MVector3d[] outline = new MVector3d[15];
            outline[0] = MVector3d.create(0.0 - halfHeadWidth, 0.0 - yShift, 0.0);
            outline[1] = MVector3d.create(headWidth - halfHeadWidth, 0.0 - yShift, 0);
            outline[2] = MVector3d.create(headWidth - halfHeadWidth, baseDepth1 - yShift, 0);
            outline[3] = MVector3d.create(halfHeadDepth1, baseDepth3 - yShift, 0);
            outline[4] = MVector3d.create(halfWebWidth, baseDepth2 - yShift, 0);
            outline[5] = MVector3d.create(halfWebWidth, baseWidth2 - headDepth3 - yShift, 0);
            outline[6] = MVector3d.create(halfBaseWidth4, baseWidth2 - headDepth2 - yShift, 0);
            outline[7] = MVector3d.create(halfBaseWidth4, baseWidth2 - yShift, 0);
            outline[8] = MVector3d.create(0.0 - halfBaseWidth4, baseWidth2 - yShift, 0);
            outline[9] = MVector3d.create(0.0 - halfBaseWidth4, baseWidth2 - headDepth2 - yShift, 0);
            outline[10] = MVector3d.create(0.0 - halfWebWidth, baseWidth2 - headDepth3 - yShift, 0);
            outline[11] = MVector3d.create(0.0 - halfWebWidth, baseDepth2 - yShift, 0);
            outline[12] = MVector3d.create(0.0 - halfHeadDepth1, baseDepth3 - yShift, 0);
            outline[13] = MVector3d.create(0.0 - halfHeadWidth, baseDepth1 - yShift, 0);
            outline[14] = MVector3d.create(0.0 - halfHeadWidth, 0.0 - yShift, 0.0);
            return outline;
        }
    }

    /**
     * T section whose web is moved sideways by WebOffset. The flange is LeftFlangeThickness thick
     * to the left of the web and RightFlangeThickness thick to the right of it.
     */
    private static class NonUniformTGeometry extends ProfileGeometry
    {
        @Override
        protected double measureDepth(ParametricProfile profile)
        {
            return getParameterDouble("Depth", profile);
        }

        @Override
        protected double measureWidth(ParametricProfile profile)
        {
            return getParameterDouble("FlangeWidth", profile);
        }

        @Override
        protected MVector3d[] createOutline(ParametricProfile profile)
        {
            double flangeWidth = getParameterDouble("FlangeWidth", profile);
            double depth = getParameterDouble("Depth", profile);
            double left_flangeThickness = getParameterDouble("LeftFlangeThickness", profile);
            double right_flangeThickness = getParameterDouble("RightFlangeThickness", profile);
            double webWidth = getParameterDouble("WebThickness", profile);
            double web_offset = getParameterDouble("WebOffset", profile);

            // CentreOfGravityInY adds to the half-depth shift as in the other shapes, moving the
            // section down.
            double yShift = 0.5 * depth;
            //CentreOfGravityInY is measured from the neutral axis, i.e. middle of the depth
            Number centreOfGravityInY = getParameterValue("CentreOfGravityInY", profile);
            if(centreOfGravityInY != null) {
                yShift += centreOfGravityInY.doubleValue();
            }
            double halfFlangeWidth = 0.5 * flangeWidth;
            double halfWebWidth = 0.5 * webWidth;

            // Example: FlangeWidth 100, Depth 80, WebThickness 10, WebOffset 5, left thickness 8,
            // right thickness 12 and no offset. The web faces sit at x = 0 and 10, the flange
            // underside at y = 28 on the right and 32 on the left, and the top at y = 40.
            MVector3d[] outline = new MVector3d[9];
            outline[0] = MVector3d.create(-halfWebWidth + web_offset, 0.0 - yShift, 0.0);
            outline[1] = MVector3d.create(halfWebWidth + web_offset, 0.0 - yShift, 0);
            outline[2] = MVector3d.create(halfWebWidth + web_offset, depth - right_flangeThickness - yShift, 0);
            outline[3] = MVector3d.create(flangeWidth - halfFlangeWidth, depth - right_flangeThickness - yShift, 0);
            outline[4] = MVector3d.create(flangeWidth - halfFlangeWidth, depth - yShift, 0);
            outline[5] = MVector3d.create(0.0 - halfFlangeWidth, depth - yShift, 0);
            outline[6] = MVector3d.create(0.0 - halfFlangeWidth, depth - left_flangeThickness - yShift, 0);
            outline[7] = MVector3d.create(-halfWebWidth + web_offset, depth - left_flangeThickness - yShift, 0);
            outline[8] = MVector3d.create(-halfWebWidth + web_offset, 0.0 - yShift, 0);
            return outline;
        }
    }

    /**
     * Built the same way as NonUniformAngleGeometry: the vertical leg is Thickness wide, the
     * horizontal leg is FlangeThickness high, and Width defaults to Depth.
     */
    private static class NonUniformLGeometry extends ProfileGeometry
    {
        @Override
        protected double measureDepth(ParametricProfile profile)
        {
            return getParameterDouble("Depth", profile);
        }

        @Override
        protected double measureWidth(ParametricProfile profile)
        {
            Number a = getParameterValue("Width", profile);
            // As in the equal-leg angle, a missing Width means equal legs.
            return a != null ? a.doubleValue() : getParameterDouble("Depth", profile);
        }

        @Override
        protected MVector3d[] createOutline(ParametricProfile profile)
        {
            double depth = getParameterDouble("Depth", profile);
            Number widthParameter = getParameterValue("Width", profile);
            double width = widthParameter != null ? widthParameter.doubleValue() : depth;
            double thickness = getParameterDouble("Thickness", profile);
            double thicknessInFlanges = getParameterDouble("FlangeThickness", profile);

            double xShift = 0.5 * width;
            Number centreOfGravityInX = getParameterValue("CentreOfGravityInX", profile);
            if(centreOfGravityInX != null) {
                xShift += centreOfGravityInX.doubleValue();
            }
            double yShift = 0.5 * depth;
            Number centreOfGravityInY = getParameterValue("CentreOfGravityInY", profile);
            if(centreOfGravityInY != null) {
                yShift += centreOfGravityInY.doubleValue();
            }

            MVector3d[] outline = new MVector3d[7];
            outline[0] = MVector3d.create(0.0 - xShift, 0.0 - yShift, 0.0);
            outline[1] = MVector3d.create(width - xShift, 0.0 - yShift, 0);
            outline[2] = MVector3d.create(width - xShift, thicknessInFlanges - yShift, 0);
            outline[3] = MVector3d.create(thickness - xShift, thicknessInFlanges - yShift, 0);
            outline[4] = MVector3d.create(thickness - xShift, depth - yShift, 0);
            outline[5] = MVector3d.create(0.0 - xShift, depth - yShift, 0);
            outline[6] = MVector3d.create(0.0 - xShift, 0.0 - yShift, 0.0);
            return outline;
        }
    }

    /**
     * Called only from the static constant declarations. Each call takes the next ordinal, so the
     * declaration order of those constants fixes every ordinal.
     */
    private ParametricProfileTypes(String key, String[] parameterNameKeys, ProfileGeometry geometry)
    {
        this.ordinal = nextOrdinal++;
        this.key = key;
        this.parameterNameKeys = parameterNameKeys;
        this.geometry = geometry;
    }

    /**
     * Replaces each deserialized copy with the shared constant of the same ordinal, which restores
     * the transient key, names and geometry and keeps one instance per type. Only the ordinal is
     * stored, so reordering or removing constants changes which type stored data maps to, while
     * appending keeps old ordinals valid.
     */
    private Object readResolve()
    {
        //Unknown ordinals fall back to the C profile
        return ordinal < ALL_TYPES.length ? ALL_TYPES[ordinal] : cProfile;
    }

    /**
     * Package-level entry points that forward to this type's geometry. The geometry looks names up
     * on the profile's own type, so the profile's values must follow that type's name order.
     */
    double measureWidth(ParametricProfile profile)
    {
        return geometry.measureWidth(profile);
    }

    double measureDepth(ParametricProfile profile)
    {
        return geometry.measureDepth(profile);
    }

    /**
     * Returns the hole outlines: none for solid shapes, and one inner outline for the hollow
     * rectangle and hollow circle when the wall leaves room.
     */
    MVector3d[][] createOutlines(ParametricProfile profile)
    {
        return geometry.createOutlines(profile);
    }

    MVector3d[] createOutline(ParametricProfile profile)
    {
        return geometry.createOutline(profile);
    }

    public int getParameterCount()
    {
        return parameterNameKeys.length;
    }

    /**
     * Returns a copy so callers can't change the shared name order that value indices depend on.
     */
    public String[] getParameterNameKeys()
    {
        return Arrays.copyOf(parameterNameKeys, parameterNameKeys.length);
    }

    public String getKey()
    {
        return key;
    }

    /**
     * Prints the key, e.g. C_PROFILE for cProfile.
     */
    @Override
    public String toString()
    {
        return getKey();
    }

    /**
     * Uses only the ordinal, in line with equals; ordinal 2, for example, hashes to 31 + 2 = 33.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ordinal;
        return result;
    }

    /**
     * Two instances are equal when they have the same class and ordinal; after readResolve, equal
     * instances are also the same object.
     */
    @Override
    public boolean equals(Object obj)
    {
        if(this == obj) {
            return true;
        }
        if(obj == null) {
            return false;
        }
        if(getClass() != obj.getClass()) {
            return false;
        }
        ParametricProfileTypes other = (ParametricProfileTypes)obj;
        if(ordinal != other.ordinal) {
            return false;
        }
        return true;
    }

    /**
     * Orders by creation order, so cProfile sorts first and nonUniformLProfile last.
     */
    @Override
    public int compareTo(ParametricProfileTypes other)
    {
        return (ordinal < other.ordinal) ? -1 : ((this.ordinal == other.ordinal) ? 0 : 1);
    }

    // ---------------------------------------------------------------------------------------------------
    // Definitions for parametric profile types

    final static ParametricProfileTypes
    cProfile = new ParametricProfileTypes("C_PROFILE", new String[]{ "Depth", "Width", "WallThickness", "Girth", "InternalFilletRadius", "CentreOfGravityInX" }, new CGeometry()),
    iProfile = new ParametricProfileTypes("I_PROFILE", new String[]{ "OverallWidth", "OverallDepth", "WebThickness", "FlangeThickness", "FilletRadius" }, new IGeometry()),
    asymmetricIProfile = new ParametricProfileTypes("ASYMMETRIC_I_PROFILE", new String[]{"OverallWidth","OverallDepth","WebThickness","FlangeThickness","FilletRadius",
    		"TopFlangeWidth","TopFlangeThickness","TopFlangeFilletRadius","CentreOfGravityInY"}, new AsymmetricIGeometry()),
    zProfile = new ParametricProfileTypes("Z_PROFILE", new String[]{ "Depth", "FlangeWidth", "WebThickness", "FlangeThickness", "FilletRadius", "EdgeRadius" }, new ZGeometry()),
    tProfile = new ParametricProfileTypes("T_PROFILE", new String[]{ "Depth", "FlangeWidth", "WebThickness", "FlangeThickness", "FilletRadius", "FlangeEdgeRadius", "WebEdgeRadius", "WebSlope", "CentreOfGravityInY" }, new TeeGeometry()),
    lProfile = new ParametricProfileTypes("L_PROFILE", new String[]{ "Depth", "Width", "Thickness","FilletRadius","EdgeRadius", "LegSlope", "CentreOfGravityInX", "CentreOfGravityInY" }, new AngleGeometry()),
    uProfile = new ParametricProfileTypes("U_PROFILE", new String[]{ "Depth", "FlangeWidth", "WebThickness", "FlangeThickness", "FilletRadius", "EdgeRadius", "FlangeSlope", "CentreOfGravityInX" }, new ChannelGeometry()),
    
    rectangleProfile = new ParametricProfileTypes("RECTANGLE_PROFILE", new String[]{"XDim", "YDim"}, new RectangleGeometry()),
    rectangleHollowProfile = new ParametricProfileTypes("RECTANGLE_HOLLOW_PROFILE", new String[]{"XDim", "YDim","WallThickness","InnerFilletRadius", "OuterFilletRadius"}, new RectangleHollowGeometry()),
    trapeziumProfile = new ParametricProfileTypes("TRAPEZIUM_PROFILE", new String[]{ "BottomXDim","TopXDim", "YDim","TopXOffset"}, new TrapeziumGeometry()),
    circleProfile = new ParametricProfileTypes("CIRCLE_PROFILE", new String[]{ "Radius" }, new CircleGeometry()),
    circleHollowProfile = new ParametricProfileTypes("CIRCLE_HOLLOW_PROFILE", new String[]{ "Radius", "WallThickness"}, new CircleHollowGeometry()),
    ellipseProfile = new ParametricProfileTypes("ELLIPSE_PROFILE", new String[] { "SemiAxis1", "SemiAxis2" }, new EllipseGeometry()),
    roundedRectangleProfile = new ParametricProfileTypes("ROUNDED_RECTANGLE_PROFILE", new String[] { "XDim", "YDim", "RoundingRadius" }, new RoundedRectangleGeometry()),
    craneRailFProfile = new ParametricProfileTypes("CRANE_RAIL_F_PROFILE", new String[]{ "OverallHeight", "HeadWidth", "Radius", "HeadDepth2", "HeadDepth3","WebThickness","BaseDepth1","BaseDepth2","CentreOfGravityInY"}, new CraneRailFGeometry()),
    craneRailAProfile = new ParametricProfileTypes("CRANE_RAIL_A_PROFILE", new String[]{ "OverallHeight", "BaseWidth2", "Radius", "HeadWidth", "HeadDepth2", "HeadDepth3","WebThickness","BaseWidth4","BaseDepth1","BaseDepth2","BaseDepth3","CentreOfGravityInY"}, new CraneRailAGeometry()),

    nonUniformTProfile = new ParametricProfileTypes("NON_UNIFORM_T_PROFILE", new String[]{"Depth", "FlangeWidth", "WebThickness", "LeftFlangeThickness", "RightFlangeThickness", "FilletRadius", "FlangeEdgeRadius", "WebEdgeRadius","WebSlope","WebOffset", "CentreOfGravityInY" }, new NonUniformTGeometry()),
    nonUniformLProfile = new ParametricProfileTypes("NON_UNIFORM_L_PROFILE", new String[]{ "Depth", "Width", "Thickness","FlangeThickness","FilletRadius","EdgeRadius", "LegSlope","CentreOfGravityInX", "CentreOfGravityInY" }, new NonUniformLGeometry());


    //Keep up to date!
    final static ParametricProfileTypes[] ALL_TYPES = {cProfile, iProfile,asymmetricIProfile,zProfile,tProfile,lProfile,uProfile,
    	rectangleProfile, rectangleHollowProfile, trapeziumProfile, circleProfile, circleHollowProfile,ellipseProfile, roundedRectangleProfile,
    craneRailFProfile, craneRailAProfile, nonUniformTProfile, nonUniformLProfile};
    
    /**
     * Checks that ALL_TYPES lists the constants in creation order, because readResolve indexes it
     * by ordinal. A mismatch is only printed to standard error, and class loading still succeeds.
     */
    static
    {
        for(int i = 0; i < ALL_TYPES.length; i++) {
            if(ALL_TYPES[i].ordinal != i) {
                System.err.println("ParametricProfileTypes: Wrong ordinal in ALL_TYPES");
            }
        }
    }
}
