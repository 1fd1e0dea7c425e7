package com.renlerex.sae.step;

import com.renlerex.sae.geometry.BoundaryRepresentation;
import com.renlerex.sae.geometry.Extrusion;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.GeometryFactory;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.step.ifc2x.IFCDOOR;
import com.renlerex.sae.step.ifc2x.IFCDOORLININGPROPERTIES;
import com.renlerex.sae.step.ifc2x.IFCDOORPANELOPERATIONENUM;
import com.renlerex.sae.step.ifc2x.IFCDOORPANELPOSITIONENUM;
import com.renlerex.sae.step.ifc2x.IFCDOORPANELPROPERTIES;
import com.renlerex.sae.step.ifc2x.IFCDOORSTYLE;
import com.renlerex.sae.step.ifc2x.IFCPROPERTYSETDEFINITION;
import com.renlerex.sae.step.ifc2x.IFCWINDOW;
import com.renlerex.sae.step.ifc2x.IFCWINDOWLININGPROPERTIES;
import com.renlerex.sae.step.ifc2x.IFCWINDOWPANELPOSITIONENUM;
import com.renlerex.sae.step.ifc2x.IFCWINDOWPANELPROPERTIES;
import com.renlerex.sae.step.ifc2x.IFCWINDOWSTYLE;
import com.renlerex.sae.step.ifc2x.IFCWINDOWSTYLEOPERATIONENUM;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3f;

/**
 * Creates door and window geometry from the property sets of IFC door and window styles.
 *
 */
class DoorWindowGeometry {

    private final Ifc2xInterface ifcInterface;

    /**
     * Instantiates a new opening geometry builder
     * @param ifcInterface the IFC2x import interface used for value and opening lookups
     */
    DoorWindowGeometry(final Ifc2xInterface ifcInterface) {
        this.ifcInterface = ifcInterface;
    }

    /**
     * Creates the door geometry from IFCPROPERTYSETDEFINITION instances related to the given IFCDOORSTYLE. The
     * IFCDOOR instance provides the given default values for door style property set elements.
     * @param ifcdoor        the base IFCDOOR instance
     * @param ifcdoorstyle   the base IFCDOORSTYLE instance
     * @return the created door geometry, or null if no geometry was added
     */
    GEntity buildDoor(final IFCDOOR ifcdoor, final IFCDOORSTYLE ifcdoorstyle) {
        ArrayList vertices = new ArrayList();
        ArrayList counts = new ArrayList();
        ArrayList types = new ArrayList();

        boolean added = false;

        List propertySets = ifcdoorstyle.getHasPropertySets();
        if (propertySets != null) {

            IFCDOORLININGPROPERTIES ifcdoorliningproperties = null;
            // Only the first lining property set is used, and it is found before the panel loop
            // because every panel is fitted to it. Without a lining, panels get null and fit the
            // full door.
            for (Object object2 : propertySets) {
                IFCPROPERTYSETDEFINITION ifcpropertysetdefinition = (IFCPROPERTYSETDEFINITION) object2;
                if ((ifcpropertysetdefinition != null) && (ifcpropertysetdefinition instanceof IFCDOORLININGPROPERTIES)) {
                    ifcdoorliningproperties = (IFCDOORLININGPROPERTIES) ifcpropertysetdefinition;
                    added |= addDoorLining(ifcdoor, ifcdoorliningproperties, vertices, counts, types);
                    break;
                }
            }

            // Every panel property set adds its own geometry, in list order, into the same polygon
            // lists.
            for (Object object2 : propertySets) {
                IFCPROPERTYSETDEFINITION ifcpropertysetdefinition = (IFCPROPERTYSETDEFINITION) object2;
                if ((ifcpropertysetdefinition != null) && (ifcpropertysetdefinition instanceof IFCDOORPANELPROPERTIES)) {
                    IFCDOORPANELPROPERTIES ifcdoorpanelproperties = (IFCDOORPANELPROPERTIES) ifcpropertysetdefinition;
                    added |= addDoorPanel(ifcdoor, ifcdoorpanelproperties, ifcdoorliningproperties, vertices, counts, types);
                }
            }
        }

        GEntity geometry = null;
        BoundaryRepresentation brep;
        brep = new BoundaryRepresentation(null);
        brep.setPolygons(vertices, counts, types);
        // The brep is built even when nothing was added, but only returned when added is true;
        // otherwise null is returned.
        geometry = added ? brep : null;

        return geometry;
    }

    /**
     * Creates the window geometry from a series of IFCWINDOWPANELPROPERTIES controlled by default
     * values in IFCWINDOWLININGPROPERTIES. Does not create glass or other material layers. The
     * IFCWINDOW instance provides the given default values for window style property set elements.
     * @param ifcwindow      the base IFCWINDOW instance
     * @param ifcwindowstyle the base IFCWINDOWSTYLE instance
     * @return the created window geometry, or null if no geometry was added
     */
    GEntity buildWindow(final IFCWINDOW ifcwindow, final IFCWINDOWSTYLE ifcwindowstyle) {
        ArrayList vertices = new ArrayList();
        ArrayList counts = new ArrayList();
        ArrayList types = new ArrayList();

        GEntity geometry = null;
        BoundaryRepresentation brep;
        List propertySets = ifcwindowstyle.getHasPropertySets();
        IFCWINDOWSTYLEOPERATIONENUM ifcwindowstyleoperationenum = ifcwindowstyle.getOperationType();

        if (propertySets != null) {
            IFCWINDOWLININGPROPERTIES ifcwindowliningproperties = null;
            // Only the first lining property set is used.
            for (Object object : propertySets) {
                if (object instanceof IFCWINDOWLININGPROPERTIES) {
                    ifcwindowliningproperties = (IFCWINDOWLININGPROPERTIES) object;
                    break;
                }
            }

            ArrayList panels = new ArrayList();
            for (Object object : propertySets) {
                if (object instanceof IFCWINDOWPANELPROPERTIES) {
                    panels.add(object);
                }
            }

            // Without lining properties the result is null, even when panel properties exist.
            if ((ifcwindowliningproperties != null) && addWindowGeometry(ifcwindow, ifcwindowstyleoperationenum, ifcwindowliningproperties, panels, vertices, counts, types)) {
                brep = new BoundaryRepresentation(null);
                brep.setPolygons(vertices, counts, types);
                geometry = brep;
            }
        }

        return geometry;
    }

    /**
     * Creates geometry for the IFCDOORLININGPROPERTIES and adds it to the polygon lists. Unspecified values
     * default to zero and if no values for depth or thickness are available the lining is not created.
     * The IFCDOOR instance provides the overall width and height of the door.
     *
     * Door lining geometry is defined relative to the opening axis system.
     *
     * @param ifcdoor           the base IFCDOOR instance
     * @param ifcdoorliningproperties the IFCDOORLININGPROPERTIES instance to be created
     * @param vertices          the list of vertices
     * @param counts            the vertex counts list for created polygons
     * @param types             the types list for created polygons
     * @return true, if a door lining is defined and geometry is added; false otherwise
     */
    private boolean addDoorLining(final IFCDOOR ifcdoor, final IFCDOORLININGPROPERTIES ifcdoorliningproperties, final ArrayList vertices, final ArrayList counts,
            final ArrayList types) {

        if (ifcdoor == null || ifcdoorliningproperties == null) {
            return false;
        }
        boolean added = false;
        double doorW = getDoorWidth(ifcdoor);
        double doorH = getDoorHeight(ifcdoor);
        double liningDepth = ifcInterface.lengthOrDefault(ifcdoorliningproperties.getLiningDepth(), 0);
        double liningThickness = ifcInterface.lengthOrDefault(ifcdoorliningproperties.getLiningThickness(), 0);
        double liningOffset = ifcInterface.lengthOrDefault(ifcdoorliningproperties.getLiningOffset(), 0);
        double thresholdDepth = ifcInterface.lengthOrDefault(ifcdoorliningproperties.getThresholdDepth(), 0);
        double thresholdThickness = ifcInterface.lengthOrDefault(ifcdoorliningproperties.getThresholdThickness(), 0);
        double thresholdOffset = ifcInterface.lengthOrDefault(ifcdoorliningproperties.getThresholdOffset(), 0);
        double transomThickness = ifcInterface.lengthOrDefault(ifcdoorliningproperties.getTransomThickness(), 0);
        double transomOffset = ifcInterface.lengthOrDefault(ifcdoorliningproperties.getTransomOffset(), 0);
        double casingThickness = ifcInterface.lengthOrDefault(ifcdoorliningproperties.getCasingThickness(), 0);
        double casingDepth = ifcInterface.lengthOrDefault(ifcdoorliningproperties.getCasingDepth(), 0);

        // The jambs run the full door height and the head fits between them. For example, doorW
        // 900, lining 50 and doorH 2100 give jambs at x 0–50 and 850–900, and a head at x 50–850,
        // z 2050–2100.
        if (doorW > 0 && doorH > 0 && liningDepth > 0 && liningThickness > 0) {
            Point min;
            Point max;
            min = new Point(0, liningOffset, 0);
            max = new Point(liningThickness, liningOffset + liningDepth, doorH);
            Point[] lining1p = createBox(min, max);

            min = new Point(doorW - liningThickness, liningOffset, 0);
            max = new Point(doorW, liningOffset + liningDepth, doorH);
            Point[] lining2p = createBox(min, max);

            min = new Point(liningThickness, liningOffset, doorH - liningThickness);
            max = new Point(doorW - liningThickness, liningOffset + liningDepth, doorH);
            Point[] lining3p = createBox(min, max);

            addBoxFaces(lining1p, vertices, counts, types, false);
            addBoxFaces(lining2p, vertices, counts, types, false);
            addBoxFaces(lining3p, vertices, counts, types, false);
            added = true;

            // Add a transom bar if a transom offset and thickness are given
            if (transomThickness > 0 && transomOffset > 0) {
                // The transom offset is measured from the door bottom and gives the underside of
                // the bar. The bar is added only together with the lining.
                min = new Point(liningThickness, liningOffset, transomOffset);
                max = new Point(doorW - liningThickness, liningOffset + liningDepth, transomOffset + transomThickness);
                Point[] transom = createBox(min, max);
                addBoxFaces(transom, vertices, counts, types, false);
            }
        }

        // The threshold is gated only by its own values, so it can be added without a lining. It
        // spans the full door width from z = 0.
        if (thresholdDepth > 0 && thresholdThickness > 0) {
            Point min;
            Point max;
            min = new Point(0, thresholdOffset, 0);
            max = new Point(doorW, thresholdOffset + thresholdDepth, thresholdThickness);
            Point[] threshold = createBox(min, max);

            addBoxFaces(threshold, vertices, counts, types, false);
            added = true;
        }

        // The casing boxes use the casing sizes and frame the inner lining faces. One set lies in
        // front of the lining, then a copy is shifted along y behind it.
        if (liningDepth > 0 && liningThickness > 0 && casingDepth > 0 && casingThickness > 0) {
            Point min;
            Point max;
            min = new Point(liningThickness - casingDepth, liningOffset - casingThickness, 0);
            max = new Point(liningThickness, liningOffset, doorH - liningThickness);
            Point[] lining1 = createBox(min, max);

            min = new Point(doorW - liningThickness, liningOffset - casingThickness, 0);
            max = new Point(doorW - liningThickness + casingDepth, liningOffset, doorH - liningThickness);
            Point[] lining2 = createBox(min, max);

            min = new Point(liningThickness - casingDepth, liningOffset - casingThickness, doorH - liningThickness);
            max = new Point(doorW - liningThickness + casingDepth, liningOffset, doorH - liningThickness + casingDepth);
            Point[] lining3 = createBox(min, max);

            // For example, liningDepth 100 and casingThickness 20 shift the copy by 120.
            Point offset = new Point(0, liningDepth + casingThickness, 0);

            addBoxFaces(lining1, vertices, counts, types, false);
            addBoxFaces(lining2, vertices, counts, types, false);
            addBoxFaces(lining3, vertices, counts, types, false);

            translatePoints(lining1, offset);
            translatePoints(lining2, offset);
            translatePoints(lining3, offset);
            addBoxFaces(lining1, vertices, counts, types, false);
            addBoxFaces(lining2, vertices, counts, types, false);
            addBoxFaces(lining3, vertices, counts, types, false);
            added = true;
        }

        return added;
    }

    /**
     * Returns the window width, retrieving it from the opening corresponding to the IFCWINDOW
     * if the window does not define it.
     * Returns 0.0 if there are no opening or no width defined to the opening.
     * @param ifcwindow IFCWINDOW to get the width for
     * @return the window's width value
     */
    private double getWindowWidth(final IFCWINDOW ifcwindow) {
        double width = ifcInterface.lengthOrDefault(ifcwindow.getOverallWidth(), 0);
        // An explicit width of 0 is treated as missing. If no opening is found the width stays 0,
        // and addWindowGeometry then adds no geometry.
        if (width == 0) {
            SOpening opening = ifcInterface.getFillingOpening(ifcwindow);
            if (opening != null) {
                width = opening.width.getDoubleValue();
            }
        }
        return width;
    }

    /**
     * Returns the window height, retrieving it from the opening corresponding to the IFCWINDOW
     * if the window does not define it.
     * Returns 0.0 if there are no opening or no height defined to the opening.
     * @param ifcwindow IFCWINDOW to get the height for
     * @return the window's height value
     */
    private double getWindowHeight(final IFCWINDOW ifcwindow) {
        double height = ifcInterface.lengthOrDefault(ifcwindow.getOverallHeight(), 0);
        if (height == 0) {
            SOpening opening = ifcInterface.getFillingOpening(ifcwindow);
            if (opening != null) {
                height = opening.height.getDoubleValue();
            }
        }
        return height;
    }

    /**
     * Returns the door width, retrieving it from the opening corresponding to the IFCDOOR
     * if the door does not define it.
     * Returns 0.0 if there are no opening or no width defined to the opening.
     * @param ifcdoor IFCDOOR to get the width for
     * @return the doors width value
     */
    private double getDoorWidth(final IFCDOOR ifcdoor) {
        double width = ifcInterface.lengthOrDefault(ifcdoor.getOverallWidth(), 0);
        // As for windows, a width of 0 falls back to the opening. If it stays 0, addDoorLining and
        // addDoorPanel skip the lining and panels.
        if (width == 0) {
            SOpening opening = ifcInterface.getFillingOpening(ifcdoor);
            if (opening != null) {
                width = opening.width.getDoubleValue();
            }
        }
        return width;
    }

    /**
     * Returns the door height, retrieving it from the opening corresponding to the IFCDOOR
     * if the door does not define it.
     * Returns 0.0 if there are no opening or no height defined to the opening.
     * @param ifcdoor IFCDOOR to get the height for
     * @return the doors height value
     */
    private double getDoorHeight(final IFCDOOR ifcdoor) {
        double height = ifcInterface.lengthOrDefault(ifcdoor.getOverallHeight(), 0);
        if (height == 0) {
            SOpening opening = ifcInterface.getFillingOpening(ifcdoor);
            if (opening != null) {
                height = opening.height.getDoubleValue();
            }
        }
        return height;
    }

    /**
     * Returns the outline of the given opening as an array of points.
     * Returns null if the opening does not contain an extrusion profile or the profile has fewer than
     * three points. If the profile repeats the first point at the end, the repeated point is dropped.
     * @param opening the opening instance
     * @return array of points in the opening outline
     */
    private Point[] getOpeningOutline(final SOpening opening) {
        Point[] points = null;
        GEntity geometry = opening.getGeometry(Extrusion.class);
        // The opening's global transformation is passed to getOuterCurve, so the outline is in
        // that frame. This is why addWindowGeometry normalizes it before combining it with the
        // locally built panels.
        TransformationMatrix matrix = opening.getGlobalTransformation();
        if (geometry instanceof Extrusion) {
            Extrusion extrusion = (Extrusion) geometry;
            points = extrusion.profile.getOuterCurve(matrix);
            if (points.length >= 3) {
                int size = points.length - 1;
                // The closing point is matched with a tolerance of 0.01. A three-point profile
                // whose last point repeats the first is left with two points.
                if (points[0].epsilonEquals(points[size], 0.01)) {
                    Point[] tmp = new Point[size];
                    System.arraycopy(points, 0, tmp, 0, size);
                    points = tmp;
                }
            } else {
                points = null;
            }
        }
        return points;
    }

    /**
     * Returns the outline of the opening corresponding to an IFCWINDOW instance as an array of points.
     * Returns null if there is no opening or the opening does not contain an extrusion profile.
     * @param ifcwindow the IFCWINDOW instance
     * @return array of points in the opening outline
     */
    private Point[] getWindowOutline(final IFCWINDOW ifcwindow) {
        Point[] points = null;
        SOpening opening = ifcInterface.getFillingOpening(ifcwindow);
        if (opening != null) {
            points = getOpeningOutline(opening);
        }
        return points;
    }

    private class WindowLayout {
        // Mullion and transom offsets are normalised relative to width or height
        private double width;
        private double height;
        private double liningDepth;
        private double liningThickness;
        private double transomThickness;
        private double mullionThickness;
        private double firstTransomOffset;
        private double secondTransomOffset;
        private double firstMullionOffset;
        private double secondMullionOffset;

        private WindowLayout(final IFCWINDOW ifcwindow, final IFCWINDOWLININGPROPERTIES ifcwindowliningproperties,
                final IFCWINDOWSTYLEOPERATIONENUM ifcwindowstyleoperationenum) {
            width = getWindowWidth(ifcwindow);
            height = getWindowHeight(ifcwindow);
            liningDepth = ifcInterface.lengthOrDefault(ifcwindowliningproperties.getLiningDepth(), 0);
            liningThickness = ifcInterface.lengthOrDefault(ifcwindowliningproperties.getLiningThickness(), 0);
            // When missing, transom and mullion thickness fall back to the lining thickness.
            transomThickness = ifcInterface.lengthOrDefault(ifcwindowliningproperties.getTransomThickness(), liningThickness);
            mullionThickness = ifcInterface.lengthOrDefault(ifcwindowliningproperties.getMullionThickness(), liningThickness);
            firstTransomOffset = ifcInterface.normalisedRatioOrDefault(ifcwindowliningproperties.getFirstTransomOffset(), 0);
            secondTransomOffset = ifcInterface.normalisedRatioOrDefault(ifcwindowliningproperties.getSecondTransomOffset(), 0);
            firstMullionOffset = ifcInterface.normalisedRatioOrDefault(ifcwindowliningproperties.getFirstMullionOffset(), 0);
            secondMullionOffset = ifcInterface.normalisedRatioOrDefault(ifcwindowliningproperties.getSecondMullionOffset(), 0);

            // Triple panel windows default to dividers at thirds
            if (ifcwindowstyleoperationenum.equals(IFCWINDOWSTYLEOPERATIONENUM.TRIPLE_PANEL_VERTICAL)) {
                // An explicit offset of 0 cannot be told apart from a missing one and is replaced
                // as well. Only the mullions change here, because a vertical triple layout uses
                // only z[0] and z[5].
                if (firstMullionOffset == 0) {
                    firstMullionOffset = 0.3333333333333333;
                }
                if (secondMullionOffset == 0) {
                    secondMullionOffset = 2.0 / 3.0;
                }
            } else if (ifcwindowstyleoperationenum.equals(IFCWINDOWSTYLEOPERATIONENUM.TRIPLE_PANEL_HORIZONTAL)) {
                if (firstTransomOffset == 0) {
                    firstTransomOffset = 0.3333333333333333;
                }
                if (secondTransomOffset == 0) {
                    secondTransomOffset = 2.0 / 3.0;
                }
            }
            // Default dividers to window center if not specified
            else {
                // These layouts use only the first divider on each axis. With both offsets at 0.5,
                // x[3] equals x[1] and x[4] equals x[2].
                if (firstTransomOffset == 0) {
                    firstTransomOffset = 0.5;
                }
                if (firstMullionOffset == 0) {
                    firstMullionOffset = 0.5;
                }
                if (secondTransomOffset == 0) {
                    secondTransomOffset = 0.5;
                }
                if (secondMullionOffset == 0) {
                    secondMullionOffset = 0.5;
                }
            }
        }

        // Left, right - right-left - right-left - right
        private double[] verticalDividers() {
            // The index order is: 0 = inner face of the left lining, 1 = left face of the first
            // mullion, 2 = its right face, 3 = left face of the second mullion, 4 = its right
            // face, 5 = inner face of the right lining. For example, width 1200, lining 50,
            // mullion 60 and offsets 1/3 and 2/3 give 50, 370, 430, 770, 830, 1150.
            double leftX1 = liningThickness;
            double leftX2 = firstMullionOffset * width - 0.5 * mullionThickness;
            double rightX1 = firstMullionOffset * width + 0.5 * mullionThickness;
            double rightX2 = secondMullionOffset * width - 0.5 * mullionThickness;
            double leftX3 = secondMullionOffset * width + 0.5 * mullionThickness;
            double rightX3 = width - liningThickness;
            return new double[] { leftX1, leftX2, rightX1, rightX2, leftX3, rightX3 };
        }

        // Bottom, top - top-bottom - top-bottom - top
        private double[] horizontalDividers() {
            // Same layout as verticalDividers, along the height: 0 = top of the bottom lining, 1/2
            // = the faces of the first transom, 3/4 = the faces of the second transom, 5 =
            // underside of the top lining. For example, height 1500, transom 50 and a first offset
            // of 0.5 give z[1] = 725 and z[2] = 775.
            double bottomZ1 = liningThickness;
            double bottomZ2 = firstTransomOffset * height - 0.5 * transomThickness;
            double topZ1 = firstTransomOffset * height + 0.5 * transomThickness;
            double bottomZ3 = secondTransomOffset * height - 0.5 * transomThickness;
            double topZ2 = secondTransomOffset * height + 0.5 * transomThickness;
            double topZ3 = height - liningThickness;
            return new double[] { bottomZ1, bottomZ2, topZ1, bottomZ3, topZ2, topZ3 };
        }
    }

    @ExtensionInterface
    private class PanelFrame {
        private final double frameDepth;
        private final double frameThickness;
        private final Point[] points;
        private Area area = null;

        /**
         * The rectangle spans x1 to x2 across and z1 to z2 in height, with the height stored in y.
         * Frame depth defaults to 20 and frame thickness to 2 when there are no properties or the
         * value is absent.
         */
        private PanelFrame(final IFCWINDOWPANELPROPERTIES ifcwindowpanelproperties, final double x1, final double x2, final double z1,
                final double z2) {
            points = createRectangle(x1, x2, z1, z2);
            if (ifcwindowpanelproperties != null) {
                frameDepth = ifcInterface.lengthOrDefault(ifcwindowpanelproperties.getFrameDepth(), 20.0);
                frameThickness = ifcInterface.lengthOrDefault(ifcwindowpanelproperties.getFrameThickness(), 2.0);
            } else {
                frameDepth = 20.0;
                frameThickness = 2.0;
            }
        }
    }

    /**
     * Creates geometry for the window frames, mullions and transoms.
     *
     * @param ifcwindow                       the given ifc window
     * @param ifcwindowstyleoperationenum     the operation enum for the window style
     * @param ifcwindowliningproperties       the given window lining properties
     * @param ifcwindowpanelpropertiesobjects the given list of window panel properties
     * @param vertices                        the vertices list
     * @param counts                          the counts list
     * @param types                           the types list
     * @return true, if geometry is added; false otherwise
     */
    private boolean addWindowGeometry(final IFCWINDOW ifcwindow, final IFCWINDOWSTYLEOPERATIONENUM ifcwindowstyleoperationenum,
            final IFCWINDOWLININGPROPERTIES ifcwindowliningproperties, final ArrayList ifcwindowpanelpropertiesobjects, final ArrayList vertices, final ArrayList counts,
            final ArrayList types) {
        if (ifcwindow == null || ifcwindowstyleoperationenum == null || ifcwindowliningproperties == null) {
            return false;
        }
        boolean added = false;
        WindowLayout layout = new WindowLayout(ifcwindow, ifcwindowliningproperties, ifcwindowstyleoperationenum);

        if (layout.width > 0 && layout.height > 0 && layout.liningDepth > 0 && layout.liningThickness > 0) {

            // Get opening outline and panel frame dimensions
            Point[] openingOutline = getWindowOutline(ifcwindow);
            PanelFrame[] panels = createPanelFrames(layout, ifcwindowstyleoperationenum, ifcwindowpanelpropertiesobjects);

            // Create main window structure (frame and openings)
            if (openingOutline == null || openingOutline.length == 4) {
                // Rectangular opening
                Point[] frameRectangle = createRectangle(0, layout.width, 0, layout.height);
                // Both a missing outline and any four-point outline take this branch. Here the
                // frame is sized from the layout's width and height, not from the outline points.
                Point[] extrusionDirection = { new Point(), new Point(0, 0, layout.liningDepth) };

                // Collect holes (open panel frames) to an array
                ArrayList openings = new ArrayList(panels.length);
                // There is one hole per panel frame, in the order createPanelFrames returned them.
                for (int i = 0; i < panels.length; i++) {
                    openings.add(panels[i].points);
                }
                GeometryFactory.getInstance().createExtrusion(frameRectangle, openings, extrusionDirection, vertices, counts, types);
                added = true;
            } else {
                // Non-rectangular opening
                normalizeOutline(openingOutline);
                Area openingArea = LayoutPlugin.polygonToArea(openingOutline);
                // The negative lining thickness gives the inner contour that each panel hole is
                // clipped to, so a band of lining stays solid along the outline.
                LayoutPlugin.resizeArea(openingArea, -layout.liningThickness);

                // Collect holes (open panel frames) to an array by intersecting them with the opening area
                ArrayList openings = new ArrayList();
                for (int i = 0; i < panels.length; i++) {
                    // area is set only in this branch, so a non-null area tells the frame loop
                    // below that the window is non-rectangular.
                    panels[i].area = LayoutPlugin.polygonToArea(panels[i].points);
                    panels[i].area.intersect(openingArea);
                    // Clipping can split a panel into several polygons or remove it entirely.
                    // Every resulting polygon is added as a hole.
                    LayoutPlugin.areaToPolygons(panels[i].area, openings, null);
                }
                Point[] extrusionDirection = { new Point(), new Point(0, 0, layout.liningDepth) };
                GeometryFactory.getInstance().createExtrusion(openingOutline, openings, extrusionDirection, vertices, counts, types);
                added = true;
            }

            // Create panel frames
            for (int i = 0; i < panels.length; i++) {
                // Panel frames extrude from liningDepth to liningDepth + frameDepth, in front of
                // the lining slab rather than inside it. For example, liningDepth 100 with the
                // default frameDepth 20 spans z 100 to 120 before the axis swap.
                Point[] extrusion = { new Point(0, 0, layout.liningDepth), new Point(0, 0, layout.liningDepth + panels[i].frameDepth) };
                Point[] polygon = panels[i].points;
                // Use opening geometry
                if (panels[i].area != null) {
                    ArrayList openings = new ArrayList();
                    LayoutPlugin.areaToPolygons(panels[i].area, openings, null);
                    if (!openings.isEmpty()) {
                        // When clipping produced several polygons, only the first becomes the
                        // frame profile.
                        polygon = (Point[]) openings.get(0);
                    }
                }
                GeometryFactory.getInstance().createExtrusion(polygon, null, extrusion, vertices, counts, types);
                added = true;
            }

            // Rotate to default ifcwindow local coordinates (Y is a height axis)
            for (Object object : vertices) {
                // Every element of the list is swapped, so at this point the list must hold only
                // this window's vertices. Before the swap, height is in y (from createRectangle)
                // and depth is in z (the extrusion direction). After it, height is z and depth is
                // y, the same axes the door lining boxes use.
                Point3f point = (Point3f) object;
                float h = point.z;
                point.z = point.y;
                point.y = h;
            }
        }

        return added;
    }

    /**
     * Creates geometry for an IFCDOORPANELPROPERTIES according to its panel operation and position.
     * Dimensions of the door lining, if given, are used to fit the panel inside the lining.
     *
     * @param ifcdoor                 the base IFCDOOR instance
     * @param ifcdoorpanelproperties  the door panel properties
     * @param ifcdoorliningproperties the door lining properties, may be null
     * @param vertices                the vertices list
     * @param counts                  the counts list
     * @param types                   the types list
     * @return true, if geometry is added; false otherwise
     */
    private boolean addDoorPanel(final IFCDOOR ifcdoor, final IFCDOORPANELPROPERTIES ifcdoorpanelproperties,
            final IFCDOORLININGPROPERTIES ifcdoorliningproperties, final ArrayList vertices, final ArrayList counts, final ArrayList types) {
        if (ifcdoor == null) {
            return false;
        }
        boolean added = false;
        double doorW = getDoorWidth(ifcdoor);
        double doorH = getDoorHeight(ifcdoor);
        double liningDepth = 0;
        double liningThickness = 0;
        double liningOffset = 0;
        double thresholdThickness = 0;
        double transomOffset = 0;
        if (ifcdoorliningproperties != null) {
            liningDepth = ifcInterface.lengthOrDefault(ifcdoorliningproperties.getLiningDepth(), liningDepth);
            liningThickness = ifcInterface.lengthOrDefault(ifcdoorliningproperties.getLiningThickness(), liningThickness);
            liningOffset = ifcInterface.lengthOrDefault(ifcdoorliningproperties.getLiningOffset(), liningOffset);
            thresholdThickness = ifcInterface.lengthOrDefault(ifcdoorliningproperties.getThresholdThickness(), thresholdThickness);
            transomOffset = ifcInterface.lengthOrDefault(ifcdoorliningproperties.getTransomOffset(), transomOffset);
        }

        // Lining values stay 0 when no lining properties were given, so the panel then fills the
        // full door width and height.
        if (doorW > 0 && doorH > 0 && ifcdoorpanelproperties != null) {
            // Panel depth defaults to 30, and panel width is a ratio of the door width that
            // defaults to 1.0.
            double panelDepth = ifcInterface.lengthOrDefault(ifcdoorpanelproperties.getPanelDepth(), 30.0);
            double panelWidth = ifcInterface.normalisedRatioOrDefault(ifcdoorpanelproperties.getPanelWidth(), 1.0);
            IFCDOORPANELOPERATIONENUM panelOperation = ifcdoorpanelproperties.getPanelOperation();
            IFCDOORPANELPOSITIONENUM panelPosition = ifcdoorpanelproperties.getPanelPosition();

            // Panel height reaches the top lining or the transom
            double panelHeight = doorH - liningThickness - thresholdThickness;
            // For example, doorH 2100, lining 50 and threshold 20 give 2030. A transom offset of
            // 1800 instead gives 1780, measured from the door bottom.
            if (transomOffset > 0) {
                panelHeight = transomOffset - thresholdThickness;
            }

            if (panelOperation.equals(IFCDOORPANELOPERATIONENUM.DOUBLE_ACTING)
                    || panelOperation.equals(IFCDOORPANELOPERATIONENUM.SWINGING)
                    || panelOperation.equals(IFCDOORPANELOPERATIONENUM.NOTDEFINED)) {
                // The 0.9975 factor leaves a small gap beside the leaf. For example, doorW 900
                // with the default ratio 1.0 gives a 897.75 wide leaf, and a RIGHT leaf then
                // starts at x = 2.25.
                double width = panelWidth * doorW * 0.9975;
                // The leaf sits one lining thickness behind the front face of the lining, with its
                // bottom resting on the threshold.
                Point offset = new Point(0, liningOffset + liningDepth - liningThickness, thresholdThickness);
                if (panelPosition.equals(IFCDOORPANELPOSITIONENUM.RIGHT)) {
                    offset.x = doorW - width;
                }
                addRotatedPanelBox(width, panelDepth, panelHeight, offset, 0.0, vertices, counts, types);
                added = true;
            } else if (panelOperation.equals(IFCDOORPANELOPERATIONENUM.REVOLVING)) {
                // Each of the four leaves runs from the door center to the inner face of a jamb.
                // For example, doorW 2000 with lining 50 gives 950.
                double width = 0.5 * doorW - liningThickness;
                Point offset = new Point(0.5 * doorW, liningOffset + liningDepth, thresholdThickness);
                // Four leaves at quarter turns around the door center
                addRotatedPanelBox(width, panelDepth, panelHeight, offset, 0.0, vertices, counts, types);
                // These angles are quarter turns, π/2, π and 3π/2. addRotatedPanelBox rotates each
                // box about its own corner before moving it to the center, so the leaves radiate
                // from there.
                addRotatedPanelBox(width, panelDepth, panelHeight, offset, Math.PI / 2, vertices, counts, types);
                addRotatedPanelBox(width, panelDepth, panelHeight, offset, Math.PI, vertices, counts, types);
                addRotatedPanelBox(width, panelDepth, panelHeight, offset, 3 * Math.PI / 2, vertices, counts, types);
                added = true;
            } else if (panelOperation.equals(IFCDOORPANELOPERATIONENUM.SLIDING)) {
                double width = panelWidth * doorW - liningThickness;
                // For example, doorW 1000, ratio 0.5 and lining 50 give width 450. A left leaf
                // then spans 48.875 to 498.875, and a RIGHT leaf spans 501.125 to 951.125, each
                // reaching 1.125 past the inner face of a jamb.
                Point offset = new Point(liningThickness - 0.0025 * width, liningOffset + liningDepth - liningThickness, thresholdThickness);
                if (panelPosition.equals(IFCDOORPANELPOSITIONENUM.RIGHT)) {
                    offset.x = doorW - liningThickness - 0.9975 * width;
                }
                addRotatedPanelBox(width, panelDepth, panelHeight, offset, 0.0, vertices, counts, types);
                added = true;
            } else if (panelOperation.equals(IFCDOORPANELOPERATIONENUM.FOLDING)) {
                // For example, doorW 1000, ratio 1.0 and lining 50 give a folded leaf 500 wide. A
                // RIGHT leaf is placed so it ends at the inner face of the right jamb.
                double width = 0.6 * panelWidth * doorW - 2.0 * liningThickness;
                Point offset = new Point(liningThickness, liningOffset + liningDepth, thresholdThickness);
                if (panelPosition.equals(IFCDOORPANELPOSITIONENUM.RIGHT)) {
                    offset.set(doorW - width - liningThickness, liningOffset + liningDepth, thresholdThickness);
                }
                addFoldingLeaf(width, panelDepth, panelHeight, offset, vertices, counts, types);
                added = true;
            } else if (panelOperation.equals(IFCDOORPANELOPERATIONENUM.ROLLINGUP)) {
                // The rolled-up leaf covers only the top 40 percent of the panel height. For
                // example, panelHeight 2000 gives an 800 high box starting 1200 above the
                // threshold.
                addRotatedPanelBox(doorW - 2.0 * liningThickness, panelDepth, 0.4 * panelHeight,
                        new Point(liningThickness, liningOffset + liningDepth, thresholdThickness + 0.6 * panelHeight), 0.0, vertices, counts, types);
                added = true;
            }
        }
        return added;
    }

    /**
     * Creates panel frames by subdividing opening to create panels as specified by the IFCWINDOWSTYLEOPERATIONENUM.
     *
     * @param layout                          window layout info with overall width, height, lining and transom, mullion information
     * @param ifcwindowstyleoperationenum     the operation enum information
     * @param ifcwindowpanelpropertiesobjects the given list of window panel properties
     * @return the created panel frames
     */
    private PanelFrame[] createPanelFrames(final WindowLayout layout, final IFCWINDOWSTYLEOPERATIONENUM ifcwindowstyleoperationenum, final ArrayList ifcwindowpanelpropertiesobjects) {

        // Translate ifcwindowpanelproperties to enum key
        HashMap map = new HashMap();
        // If two property sets share a position, the later one wins. A position with no entry
        // yields null, and that panel uses the PanelFrame defaults.
        for (Object object : ifcwindowpanelpropertiesobjects) {
            IFCWINDOWPANELPROPERTIES ifcwindowpanelproperties = (IFCWINDOWPANELPROPERTIES) object;
            map.put(ifcwindowpanelproperties.getPanelPosition(), ifcwindowpanelproperties);
        }

        // Create panel frames relative to dividers. PanelFrame is initialised first
        // with rectangular openings that are intersected with the inner opening contour
        // at a later phase if necessary to create panel frames of non-rectangular windows.
        // The rectangular openings are used if window geometry is rectangular.
        ArrayList frames = new ArrayList();
        double x[] = layout.verticalDividers();
        double z[] = layout.horizontalDividers();

        // In every layout, x[0], x[5], z[0] and z[5] are the outer panel edges, and indexes 1 to 4
        // are mullion or transom faces. The order of frames added here is the order of holes and
        // frame extrusions later.
        if (ifcwindowstyleoperationenum.equals(IFCWINDOWSTYLEOPERATIONENUM.DOUBLE_PANEL_VERTICAL)) {
            IFCWINDOWPANELPROPERTIES ifcwindowpanelproperties1 = (IFCWINDOWPANELPROPERTIES) map.get(IFCWINDOWPANELPOSITIONENUM.LEFT);
            frames.add(new PanelFrame(ifcwindowpanelproperties1, x[0], x[1], z[0], z[5]));
            IFCWINDOWPANELPROPERTIES ifcwindowpanelproperties2 = (IFCWINDOWPANELPROPERTIES) map.get(IFCWINDOWPANELPOSITIONENUM.RIGHT);
            frames.add(new PanelFrame(ifcwindowpanelproperties2, x[2], x[5], z[0], z[5]));
        } else if (ifcwindowstyleoperationenum.equals(IFCWINDOWSTYLEOPERATIONENUM.DOUBLE_PANEL_HORIZONTAL)) {
            IFCWINDOWPANELPROPERTIES ifcwindowpanelproperties1 = (IFCWINDOWPANELPROPERTIES) map.get(IFCWINDOWPANELPOSITIONENUM.BOTTOM);
            frames.add(new PanelFrame(ifcwindowpanelproperties1, x[0], x[5], z[0], z[1]));
            IFCWINDOWPANELPROPERTIES ifcwindowpanelproperties2 = (IFCWINDOWPANELPROPERTIES) map.get(IFCWINDOWPANELPOSITIONENUM.TOP);
            frames.add(new PanelFrame(ifcwindowpanelproperties2, x[0], x[5], z[2], z[5]));
        } else if (ifcwindowstyleoperationenum.equals(IFCWINDOWSTYLEOPERATIONENUM.TRIPLE_PANEL_VERTICAL)) {
            IFCWINDOWPANELPROPERTIES ifcwindowpanelproperties1 = (IFCWINDOWPANELPROPERTIES) map.get(IFCWINDOWPANELPOSITIONENUM.LEFT);
            frames.add(new PanelFrame(ifcwindowpanelproperties1, x[0], x[1], z[0], z[5]));
            IFCWINDOWPANELPROPERTIES ifcwindowpanelproperties2 = (IFCWINDOWPANELPROPERTIES) map.get(IFCWINDOWPANELPOSITIONENUM.MIDDLE);
            frames.add(new PanelFrame(ifcwindowpanelproperties2, x[2], x[3], z[0], z[5]));
            IFCWINDOWPANELPROPERTIES ifcwindowpanelproperties3 = (IFCWINDOWPANELPROPERTIES) map.get(IFCWINDOWPANELPOSITIONENUM.RIGHT);
            frames.add(new PanelFrame(ifcwindowpanelproperties3, x[4], x[5], z[0], z[5]));
        } else if (ifcwindowstyleoperationenum.equals(IFCWINDOWSTYLEOPERATIONENUM.TRIPLE_PANEL_HORIZONTAL)) {
            IFCWINDOWPANELPROPERTIES ifcwindowpanelproperties1 = (IFCWINDOWPANELPROPERTIES) map.get(IFCWINDOWPANELPOSITIONENUM.BOTTOM);
            frames.add(new PanelFrame(ifcwindowpanelproperties1, x[0], x[5], z[0], z[1]));
            IFCWINDOWPANELPROPERTIES ifcwindowpanelproperties2 = (IFCWINDOWPANELPROPERTIES) map.get(IFCWINDOWPANELPOSITIONENUM.MIDDLE);
            frames.add(new PanelFrame(ifcwindowpanelproperties2, x[0], x[5], z[2], z[3]));
            IFCWINDOWPANELPROPERTIES ifcwindowpanelproperties3 = (IFCWINDOWPANELPROPERTIES) map.get(IFCWINDOWPANELPOSITIONENUM.TOP);
            frames.add(new PanelFrame(ifcwindowpanelproperties3, x[0], x[5], z[4], z[5]));
        } else if (ifcwindowstyleoperationenum.equals(IFCWINDOWSTYLEOPERATIONENUM.TRIPLE_PANEL_BOTTOM)) {
            IFCWINDOWPANELPROPERTIES ifcwindowpanelproperties1 = (IFCWINDOWPANELPROPERTIES) map.get(IFCWINDOWPANELPOSITIONENUM.BOTTOM);
            frames.add(new PanelFrame(ifcwindowpanelproperties1, x[0], x[5], z[0], z[1]));
            IFCWINDOWPANELPROPERTIES ifcwindowpanelproperties2 = (IFCWINDOWPANELPROPERTIES) map.get(IFCWINDOWPANELPOSITIONENUM.LEFT);
            frames.add(new PanelFrame(ifcwindowpanelproperties2, x[0], x[1], z[2], z[5]));
            IFCWINDOWPANELPROPERTIES ifcwindowpanelproperties3 = (IFCWINDOWPANELPROPERTIES) map.get(IFCWINDOWPANELPOSITIONENUM.RIGHT);
            frames.add(new PanelFrame(ifcwindowpanelproperties3, x[2], x[5], z[2], z[5]));
        } else if (ifcwindowstyleoperationenum.equals(IFCWINDOWSTYLEOPERATIONENUM.TRIPLE_PANEL_TOP)) {
            IFCWINDOWPANELPROPERTIES ifcwindowpanelproperties1 = (IFCWINDOWPANELPROPERTIES) map.get(IFCWINDOWPANELPOSITIONENUM.TOP);
            frames.add(new PanelFrame(ifcwindowpanelproperties1, x[0], x[5], z[2], z[5]));
            IFCWINDOWPANELPROPERTIES ifcwindowpanelproperties2 = (IFCWINDOWPANELPROPERTIES) map.get(IFCWINDOWPANELPOSITIONENUM.LEFT);
            frames.add(new PanelFrame(ifcwindowpanelproperties2, x[0], x[1], z[0], z[1]));
            IFCWINDOWPANELPROPERTIES ifcwindowpanelproperties3 = (IFCWINDOWPANELPROPERTIES) map.get(IFCWINDOWPANELPOSITIONENUM.RIGHT);
            frames.add(new PanelFrame(ifcwindowpanelproperties3, x[2], x[5], z[0], z[1]));
        } else if (ifcwindowstyleoperationenum.equals(IFCWINDOWSTYLEOPERATIONENUM.TRIPLE_PANEL_LEFT)) {
            IFCWINDOWPANELPROPERTIES ifcwindowpanelproperties1 = (IFCWINDOWPANELPROPERTIES) map.get(IFCWINDOWPANELPOSITIONENUM.LEFT);
            frames.add(new PanelFrame(ifcwindowpanelproperties1, x[0], x[1], z[0], z[5]));
            IFCWINDOWPANELPROPERTIES ifcwindowpanelproperties2 = (IFCWINDOWPANELPROPERTIES) map.get(IFCWINDOWPANELPOSITIONENUM.BOTTOM);
            frames.add(new PanelFrame(ifcwindowpanelproperties2, x[2], x[5], z[0], z[1]));
            IFCWINDOWPANELPROPERTIES ifcwindowpanelproperties3 = (IFCWINDOWPANELPROPERTIES) map.get(IFCWINDOWPANELPOSITIONENUM.TOP);
            frames.add(new PanelFrame(ifcwindowpanelproperties3, x[2], x[5], z[2], z[5]));
        } else if (ifcwindowstyleoperationenum.equals(IFCWINDOWSTYLEOPERATIONENUM.TRIPLE_PANEL_RIGHT)) {
            IFCWINDOWPANELPROPERTIES ifcwindowpanelproperties1 = (IFCWINDOWPANELPROPERTIES) map.get(IFCWINDOWPANELPOSITIONENUM.RIGHT);
            frames.add(new PanelFrame(ifcwindowpanelproperties1, x[2], x[5], z[0], z[5]));
            IFCWINDOWPANELPROPERTIES ifcwindowpanelproperties2 = (IFCWINDOWPANELPROPERTIES) map.get(IFCWINDOWPANELPOSITIONENUM.BOTTOM);
            frames.add(new PanelFrame(ifcwindowpanelproperties2, x[0], x[1], z[0], z[1]));
            IFCWINDOWPANELPROPERTIES ifcwindowpanelproperties3 = (IFCWINDOWPANELPROPERTIES) map.get(IFCWINDOWPANELPOSITIONENUM.TOP);
            frames.add(new PanelFrame(ifcwindowpanelproperties3, x[0], x[1], z[2], z[5]));
        } else {
            // Other operation types get one panel without partitioning
            PanelFrame frame = new PanelFrame(null, x[0], x[5], z[0], z[5]);
            frames.add(frame);
        }
        return (PanelFrame[]) frames.toArray(new PanelFrame[frames.size()]);
    }

    /**
     * Creates a rectangle with corners (minX, minZ), (maxX, minZ), (maxX, maxZ) and (minX, maxZ) in the xy plane.
     *
     * @param minX minX
     * @param maxX maxX
     * @param minZ minZ
     * @param maxZ maxZ
     * @return the created rectangle
     */
    private Point[] createRectangle(final double minX, final double maxX, final double minZ, final double maxZ) {
        // The z arguments go into the y coordinate. The corners run counterclockwise when minX is
        // less than maxX and minZ is less than maxZ.
        return new Point[] { new Point(minX, minZ, 0), new Point(maxX, minZ, 0), new Point(maxX, maxZ, 0), new Point(minX, maxZ, 0) };
    }

    /**
     * Creates a folding door leaf as a zigzag of boxes.
     *
     * @param width the width of the leaf
     * @param depth the depth of the leaf
     * @param height the height of the leaf
     * @param offset the offset for the vertices
     * @param vertices the vertices list
     * @param counts the counts list
     * @param types the types list
     */
    private void addFoldingLeaf(final double width, final double depth, final double height, final Point offset, final ArrayList vertices, final ArrayList counts,
            final ArrayList types) {
        // Initialise primary bumps and translations for creating folding leaf shape
        int bumps = (int) (width / 150.0);
        // The bump count is the width divided by 150, truncated, and never below 2. For example,
        // width 900 gives 6 bumps 150 wide with the fold peak at 75.
        if (bumps < 2) {
            bumps = 2;
        }
        double bumpWidth = width / bumps;
        double subdiv = 0.5 * bumpWidth;
        Point p = new Point(bumpWidth, 0, 0);

        // Both halves list their points in createBox order (four at z = 0, then four at the
        // height) so that addBoxFaces can treat each slanted quadrilateral prism as a box. The
        // peak reaches bumpWidth in y.
        Point[] leaf1 = {
                new Point(0, 0, 0),
                new Point(subdiv, bumpWidth, 0), new Point(subdiv, bumpWidth + depth, 0),
                new Point(0, depth, 0),
                new Point(0, 0, height),
                new Point(subdiv, bumpWidth, height), new Point(subdiv, bumpWidth + depth, height),
                new Point(0, depth, height)
                };

        Point[] leaf2 = {
                new Point(subdiv, bumpWidth, 0),
                new Point(bumpWidth, 0, 0), new Point(bumpWidth, depth, 0),
                new Point(subdiv, bumpWidth + depth, 0),
                new Point(subdiv, bumpWidth, height),
                new Point(bumpWidth, 0, height), new Point(bumpWidth, depth, height),
                new Point(subdiv, bumpWidth + depth, height)
                };

        // The offset is applied once. Each loop pass then adds the pair and shifts both halves by
        // one bump width.
        translatePoints(leaf1, offset);
        translatePoints(leaf2, offset);

        for (int i = 0; i < bumps; i++) {
            addBoxFaces(leaf1, vertices, counts, types, false);
            addBoxFaces(leaf2, vertices, counts, types, false);
            translatePoints(leaf1, p);
            translatePoints(leaf2, p);
        }
    }

    /**
     * Creates door panel. Shape is defined with simple box and if needed it may be rotated and translated. All panels
     * are transformed from the coordinate system defined by opening
     *
     * @param width the width of the rectangle
     * @param depth the depth of the rectangle
     * @param height the height of the rectangle
     * @param offset the offset for the vertices
     * @param rotation the rotation angle of the leaf around the z axis in radians
     * @param vertices the vertices list
     * @param counts the counts list
     * @param types the types list
     */
    private void addRotatedPanelBox(final double width, final double depth, final double height, final Point offset, final double rotation, final ArrayList vertices, final ArrayList counts,
            final ArrayList types) {
        Point[] leaf = createBox(new Point(0, 0, 0), new Point(width, depth, height));
        // Rotation comes before translation, so the box turns about its own origin corner rather
        // than about the door origin.
        if (rotation != 0.0) {
            rotatePointsZ(leaf, rotation);
        }
        translatePoints(leaf, offset);
        addBoxFaces(leaf, vertices, counts, types, false);
    }

    /**
     * Creates a box delimited by the origin corner o and the opposite corner c.
     * @param o the origin corner
     * @param c the opposite corner
     * @return the created box
     */
    private Point[] createBox(final Point o, final Point c) {
        // Indexes 0 to 3 are the bottom face at o.z, going (o.x, o.y), (c.x, o.y), (c.x, c.y),
        // (o.x, c.y). Indexes 4 to 7 repeat these at c.z. addSelectedBoxFaces depends on this
        // order.
        return new Point[] { new Point(o.x, o.y, o.z), new Point(c.x, o.y, o.z), new Point(c.x, c.y, o.z), new Point(o.x, c.y, o.z), new Point(o.x, o.y, c.z), new Point(c.x, o.y, c.z), new Point(c.x, c.y, c.z),
                new Point(o.x, c.y, c.z) };
    }

    /**
     * Adds the created box faces
     * @param cube the point of the box
     * @param vertices the vertices list
     * @param counts the counts list
     * @param types the types list
     * @param reversed false = do not reverse winding order
     */
    private void addBoxFaces(final Point[] cube, final ArrayList vertices, final ArrayList counts,
            final ArrayList types, final boolean reversed) {

        addSelectedBoxFaces(cube, vertices, counts, types, true, true, true, true, true, true, reversed);
    }

    /**
     * Adds selected faces of a box as quadrilaterals.
     * Origin is the one with the smallest coordinates.
     *
     * @param cube the point of the box
     * @param vertices the vertices list
     * @param counts the counts list
     * @param types the types list
     * @param face1 lower z face
     * @param face2 upper z face
     * @param face3 lower y face
     * @param face4 upper y face
     * @param face5 lower x face
     * @param face6 upper x face
     * @param reversed false = do not reverse winding order
     *
     */
    private void addSelectedBoxFaces(final Point[] cube, final ArrayList vertices, final ArrayList counts,
            final ArrayList types, final boolean face1, final boolean face2, final boolean face3, final boolean face4, final boolean face5, final boolean face6,
            final boolean reversed) {

        // Arrays that do not have exactly eight points are ignored without adding anything.
        if ((cube == null) || (cube.length != 8)) {
            return;
        }

        Point[] v = new Point[cube.length];
        Integer single = new Integer(1);
        Integer cubeVertices = new Integer(4);

        for (int i = 0; i < cube.length; i++) {
            // Each corner is copied, so callers can keep translating the same array after this
            // call without moving faces already added. The casing copies in addDoorLining and the
            // repeated bumps in addFoldingLeaf rely on this.
            v[i] = new Point(cube[i]);
        }

        // With o smaller than c on every axis, the non-reversed order makes each face wind so that
        // its normal points out of the box. If a box is inverted on an axis, for example a head
        // when doorW is less than twice the lining, those faces wind the other way.
        if (face1) {
            if (reversed) {
                vertices.add(v[1]);
                vertices.add(v[2]);
                vertices.add(v[3]);
                vertices.add(v[0]);
            } else {
                vertices.add(v[0]);
                vertices.add(v[3]);
                vertices.add(v[2]);
                vertices.add(v[1]);
            }
            counts.add(cubeVertices);
            types.add(single);
        }

        if (face2) {
            if (reversed) {
                vertices.add(v[7]);
                vertices.add(v[6]);
                vertices.add(v[5]);
                vertices.add(v[4]);
            } else {
                vertices.add(v[4]);
                vertices.add(v[5]);
                vertices.add(v[6]);
                vertices.add(v[7]);
            }
            counts.add(cubeVertices);
            types.add(single);
        }

        if (face3) {
            if (reversed) {
                vertices.add(v[4]);
                vertices.add(v[5]);
                vertices.add(v[1]);
                vertices.add(v[0]);
            } else {
                vertices.add(v[0]);
                vertices.add(v[1]);
                vertices.add(v[5]);
                vertices.add(v[4]);
            }
            counts.add(cubeVertices);
            types.add(single);
        }

        if (face4) {
            if (reversed) {
                vertices.add(v[2]);
                vertices.add(v[6]);
                vertices.add(v[7]);
                vertices.add(v[3]);
            } else {
                vertices.add(v[3]);
                vertices.add(v[7]);
                vertices.add(v[6]);
                vertices.add(v[2]);
            }
            counts.add(cubeVertices);
            types.add(single);
        }

        if (face5) {
            if (reversed) {
                vertices.add(v[3]);
                vertices.add(v[7]);
                vertices.add(v[4]);
                vertices.add(v[0]);
            } else {
                vertices.add(v[0]);
                vertices.add(v[4]);
                vertices.add(v[7]);
                vertices.add(v[3]);
            }
            counts.add(cubeVertices);
            types.add(single);
        }

        if (face6) {
            if (reversed) {
                vertices.add(v[5]);
                vertices.add(v[6]);
                vertices.add(v[2]);
                vertices.add(v[1]);
            } else {
                vertices.add(v[1]);
                vertices.add(v[2]);
                vertices.add(v[6]);
                vertices.add(v[5]);
            }
            counts.add(cubeVertices);
            types.add(single);
        }
    }

    /**
     * Points are moved in place, so the caller's array is changed.
     */
    private void translatePoints(final Point[] point, final Point translation) {
        for (int i = 0; i < point.length; i++) {
            point[i].add(translation);
        }
    }

    /**
     * Rotates points around z axis defined by angle (direction).
     * @param point points to be rotated
     * @param angle rotation angle in radians
     */
    private void rotatePointsZ(final Point[] point, final double angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        for (int i = 0; i < point.length; i++) {
            // Both results are computed before assigning, so y uses the original x. For example,
            // π/2 turns (w, 0) into (0, w).
            double x = cos * point[i].x - sin * point[i].y;
            double y = sin * point[i].x + cos * point[i].y;
            point[i].x = x;
            point[i].y = y;
        }
    }

    /**
     * Normalizes outline to default orientation and location. First found edge longer than 1 unit in either
     * x or y axis of coordinate system defines rotational angle. Outline is then rotated around the z axis,
     * moved so that its smallest x and z coordinates are zero, and its z coordinates are moved to the y axis.
     * @param outline outline to normalize
     */
    private void normalizeOutline(final Point[] outline) {

        // Find out the rotation angle for 'probably' rectangular opening
        double direction = 0.0;
        // The closing edge from the last point back to the first is not examined. If no edge
        // exceeds 1 unit on either axis, direction stays 0 and the outline is only translated.
        for (int i = 0; i < (outline.length - 1); i++) {
            double x = outline[i].x - outline[i + 1].x;
            double y = outline[i].y - outline[i + 1].y;

            // Length of the edge must be significant
            if ((Math.abs(x) > 1.0) || (Math.abs(y) > 1.0)) {
                // The edge is taken from point i+1 to point i. For example, outline[i] = (1000,
                // 1000, 0) and outline[i+1] = (0, 0, 0) give direction π/4, and rotZ(-π/4) maps
                // that edge onto (1414.2, 0).
                direction = Math.atan2(y, x);
                break;
            }
        }

        // Rotate the edge onto the x axis
        Transform3D trans = new Transform3D();
        trans.rotZ(-direction);
        double minX = Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        for (int i = 0; i < outline.length; i++) {
            // transform changes each point in place, so the caller's array is rewritten.
            // addWindowGeometry depends on that when it passes the same array on to polygonToArea
            // and createExtrusion.
            trans.transform(outline[i]);
            minX = Math.min(outline[i].x, minX);
            minZ = Math.min(outline[i].z, minZ);
        }

        // Move left-bottom corner to (0, 0, 0) and use Z as Y
        for (int i = 0; i < outline.length; i++) {
            Point point = outline[i];
            point.x -= minX;
            // Any spread left in the rotated y is discarded. The result follows the
            // createRectangle layout: x along the wall, height in y, z = 0, with the lowest-left
            // corner at the origin.
            point.y = point.z - minZ;
            point.z = 0;
        }
    }
}
