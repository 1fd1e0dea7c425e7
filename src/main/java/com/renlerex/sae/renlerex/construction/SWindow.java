package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.redox.ObjectProperty;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.SVoids;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.SceneModel;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.AreaUnitType;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.saf.plugins.visualizationplugin.tasks.DimensionVisualizationTask;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IDoubleCalculator;
import com.renlerex.sai.pmi.IObjectCalculator;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Set;
import java.util.SortedSet;

/**
 * Represents a window.
 *
 */
@ExtensionInterface
public class SWindow extends SElement
{

    /**
     * The Serializable class version number
     */
    static final long serialVersionUID = -6798779258816491075L;

    // Instance of calculators created only once
    private static final IDoubleCalculator areaCalculator = new IDoubleCalculator()
    {
        // The cast requires this calculator to be attached only to a property of an SWindow.
        @Override
        public double calculateValue(IComponent iComponent)
        {
            return ((SWindow) iComponent).calculateArea();
        }
    };

    private static final IDoubleCalculator heightCalculator = new IDoubleCalculator()
    {
        @Override
        public double calculateValue(IComponent iComponent)
        {
            // The segment from getOpeningBounds is vertical, so its length is the height alone.
            Point[] elementBounds = getOpeningBounds((SElement) iComponent);

            return (elementBounds != null) ? elementBounds[0].distance(elementBounds[1]) : 0;
        }
    };

    private static final IDoubleCalculator widthCalculator = new IDoubleCalculator()
    {

        @Override
        public double calculateValue(IComponent iComponent)
        {
            // Both points share one z, so the distance is the horizontal length of the chosen
            // footprint edge.
            Point[] elementBounds = getFootprintEdge((SElement) iComponent);

            return (elementBounds != null) ? elementBounds[0].distance(elementBounds[1]) : 0;
        }
    };

    private static final IDoubleCalculator frameLengthCalculator = new IDoubleCalculator()
    {
        @Override
        public double calculateValue(IComponent c)
        {
            return ((SWindow) c).getPerimeter();
        }
    };

    /**
     * Shared by the geometry of every window; installed in setCalculatorsForGeometry.
     */
    private static final IObjectCalculator<MaterialInfo> materialCalculator2 =
            new SEntity.MaterialCalculator(true);

    /**
     * Area of the window.
     */
    public DoubleProperty area = new DoubleProperty(this);

    /**
     * Height of the window or the door.
     */
    public DoubleProperty height = new DoubleProperty(this);

    /**
     * Width of the window or the door.
     */
    public DoubleProperty width = new DoubleProperty(this);

    /**
     * Hardware group that this door or window belongs to.
     */
    public ObjectProperty<Object> hardwareGroup = new ObjectProperty<Object>(this);
    /**
     * Perimeter length of this window or door.
     */
    public DoubleProperty frameLength = new DoubleProperty(this);

    /**
     * Default constructor.
     */
    public SWindow()
    {
        initQuantityTypes();
    }

    /** Sets the quantity types and the frame length calculator. */
    private void initQuantityTypes()
    {
        // Area uses quantity type 2 and the linear measures type 1, the same pairing as in the
        // other element classes.
        area.setQuantityType(2);
        height.setQuantityType(1);
        width.setQuantityType(1);
        frameLength.setDoubleCalculator(frameLengthCalculator);
    }

    /**
     * Neither the constructor nor the field initializers run on deserialization. Missing
     * properties are recreated, and the quantity types and frame length calculator are reapplied.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
    {
        stream.defaultReadObject();

        // Create the properties if the serialized data did not contain them.
        if (hardwareGroup == null) {
            hardwareGroup = new ObjectProperty<Object>(this);
        }
        if (frameLength == null) {
            frameLength = new DoubleProperty(this);
        }
        // Must follow the null checks, since it uses area, height, width and frameLength.
        initQuantityTypes();
    }

    @Override
    public void setCalculators()
    {
        // Base calculators are set first, then the window's own are set on top.
        super.setCalculators();

        width.setDoubleCalculator(widthCalculator);
        area.setDoubleCalculator(areaCalculator);
        height.setDoubleCalculator(heightCalculator);

        // frameLength gets its calculator in initQuantityTypes; only its quantity type is set
        // here.
        frameLength.setQuantityType(1);
    }

    @Override
    protected void setCalculatorsForGeometry(GEntity geometry)
    {
        geometry.material.setObjectCalculator(materialCalculator2);
    }

    /**
     * Returns the vertical extent of the window. If the height of the opening filled by the window lies between 30%
     * and 100% of the window's height, the z range of the opening is used; otherwise the window's own z range.
     */
    static Point[] getOpeningBounds(SElement window)
    {
        SceneModel sceneModel = Java3dPlugin.getInstance().getSceneModel();
        Point minPoint = new Point();
        Point maxPoint = new Point();
        sceneModel.getBounds(window, minPoint, maxPoint);
        Point[] elementBounds = new Point[] {minPoint, maxPoint};

        // Only the first related opening is considered.
        SortedSet openingSet = window.getRelated(SFills.class, true, SOpening.class);
        if (!openingSet.isEmpty()) {
            // Height
            IComponent opening = (IComponent) openingSet.first();
            minPoint = new Point();
            maxPoint = new Point();
            sceneModel.getBounds(opening, minPoint, maxPoint);
            Point[] openingBounds = new Point[] {minPoint, maxPoint};
            final double ELEMENT_HEIGHT = elementBounds[1].z - elementBounds[0].z;
            final double OPENING_HEIGHT = openingBounds[1].z - openingBounds[0].z;

            // Use the opening's z range only when its height is plausible for this window,
            // otherwise keep the window's height from bottom to top.
            if (OPENING_HEIGHT > ELEMENT_HEIGHT * 0.3 && OPENING_HEIGHT < ELEMENT_HEIGHT) {
                // Example: for a window 2000 high, an opening 1500 high is used. One 500 high (not
                // above 600) or 2000 high (not below 2000) keeps the window's own range.
                elementBounds[0].z = openingBounds[0].z;
                elementBounds[1].z = openingBounds[1].z;
            }
        }
        // Make the segment vertical so that its length is the height only.
        elementBounds[1].x = elementBounds[0].x;
        elementBounds[1].y = elementBounds[0].y;

        return elementBounds;
    }

    /**
     * Returns the edge representing the width of the SWindow.
     */
    static Point[] getFootprintEdge(SElement window)
    {
        Point z = null;
        Point[] footprint = LayoutPlugin.getFootprint(window);
        // Corners 0-1 and 1-2 of the minimum-area box are two adjacent sides; their lengths are
        // compared squared.
        Point[] boxFace = GeomUtils.minimumAreaBoundingBox2d(footprint);
        Point[] elementBounds = new Point[] {boxFace[0], boxFace[1]};
        Point[] auxBounds = new Point[] {boxFace[1], boxFace[2]};
        double elementLenSq0 = GeomUtils2D.lengthSquared(elementBounds[0], elementBounds[1]);
        double elementLenSq1 = GeomUtils2D.lengthSquared(auxBounds[0], auxBounds[1]);
        double maxLenSq = Math.max(elementLenSq0, elementLenSq1);
        // Below the length threshold the longer edge is used, otherwise the shorter one.
        if (maxLenSq < 5e4 * 5e4) {
            // The threshold is squared, so it means a longest side under 5e4. Example: sides 1200
            // and 100 pick 1200; sides 60000 and 200 pick 200.
            elementBounds = elementLenSq0 > elementLenSq1 ? elementBounds : auxBounds;
        } else {
            elementBounds = elementLenSq0 < elementLenSq1 ? elementBounds : auxBounds;
        }

        // The actual door or window footprint replaces the edge only when its longer side falls
        // within a plausible range of it.
        footprint = LayoutPlugin.getActualDoorWindowFootprint(window);
        boxFace = GeomUtils.minimumAreaBoundingBox2d(footprint);
        Point[] openingBounds = new Point[] {boxFace[0], boxFace[1]};
        auxBounds = new Point[] {boxFace[1], boxFace[2]};
        elementLenSq0 = GeomUtils2D.lengthSquared(elementBounds[0], elementBounds[1]);
        elementLenSq1 = GeomUtils2D.lengthSquared(openingBounds[0], openingBounds[1]);
        double elementLenSq2 = GeomUtils2D.lengthSquared(auxBounds[0], auxBounds[1]);
        maxLenSq = Math.max(elementLenSq1, elementLenSq2);
        // The ratios apply to squared lengths, so 0.3 corresponds to about 55% of the length.
        // Example: a chosen edge of 1000 (1e6) and an actual side of 800 (640000) lie within
        // 300000 to 1e6, so the 800 side is used.
        if (maxLenSq > 0.3 * elementLenSq0 && maxLenSq < elementLenSq0) {
            elementBounds = elementLenSq1 > elementLenSq2 ? openingBounds : auxBounds;
        }
        // Place the width edge in the XY-plane at the lowest z of the element.
        z = new Point();
        // Only the minimum corner is requested; its z is the bottom of the window.
        Java3dPlugin.getInstance().getSceneModel().getBounds(window, z, null);
        elementBounds[0].z = elementBounds[1].z = z.z;
        return elementBounds;
    }

    @Override
    public void visualizeProperties(Set<Property<?>> visualizableProperties, String key)
    {
        super.visualizeProperties(visualizableProperties, key);

        // Each requested dimension draws its own segment under the same key.
        if (visualizableProperties.contains(height)) {
            Point[] bounds = getOpeningBounds(this);
            visualizeDimension(bounds, key);
        }
        if (visualizableProperties.contains(width)) {
            Point[] elementBounds = getFootprintEdge(this);
            visualizeDimension(elementBounds, key);
        }
    }

    @Override
    public boolean isVisualizableProperty(Property property)
    {
        // Identity comparison: only this window's own height and width property objects count.
        if (super.isVisualizableProperty(property) || (property == height) || (property == width)) {
            return true;
        }
        return false;
    }

    /**
     * Visualize a dimension to the screen based on the input coordinates and the visualization key.
     *
     * @param elementBounds
     *            an array with the two coordinates in it
     * @param key
     *            the visualization key
     */
    static void visualizeDimension(Point[] elementBounds, String key)
    {
        // Skips input that does not hold exactly two points, and segments with a squared length up
        // to 0.1, i.e. shorter than about 0.32.
        if ((elementBounds.length == 2) && (elementBounds[0].distanceSquared(elementBounds[1]) > 0.1)) {
            DimensionVisualizationTask task =
                    new DimensionVisualizationTask(elementBounds[0], elementBounds[1]);
            task.setKey(key);
            VisualizationPlugin.getInstance().visualize(task);
        }
    }

    /*
     * Get the wall containing this window, if found. Need to always have opening!
     */
    public SWall getMyWall()
    {
        // Returns null when nothing is filled or the first opening voids no wall. With several
        // candidates, the first of each sorted set wins.
        SWall myWall = null;
        if (getRelated(SFills.class, true, SOpening.class).size() > 0) {
            SOpening myOpening = getRelated(SFills.class, true, SOpening.class).first();
            if (myOpening.getRelated(SVoids.class, true, SWall.class).size() > 0) {
                myWall = myOpening.getRelated(SVoids.class, true, SWall.class).first();
            }
        }
        return myWall;
    }

    /**
     * Returns the area of this window or door.
     */
    private double calculateArea()
    {
        // Width and height are multiplied as plain values and then converted from square
        // millimetres to internal area units, e.g. 1200 × 1500 gives 1,800,000 mm².
        double area = width.getDoubleValue() * height.getDoubleValue();
        return AreaUnitType.SQUARE_MILLIMETER.getInternalValue(area);
    }

    /**
     * Returns the perimeter length of this window or door.
     */
    private double getPerimeter()
    {
        // Treats the window as a rectangle: 1200 wide and 1500 high gives 5400.
        return 2 * (width.getDoubleValue() + height.getDoubleValue());
    }
}
