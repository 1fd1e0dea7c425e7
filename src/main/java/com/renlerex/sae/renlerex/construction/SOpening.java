/*
 * Opening element whose height, area, width and index are computed by static calculators installed
 * in setCalculators. Area comes from the extrusion profile, then a box, then width times height.
 * Width comes from a minimum bounding rectangle of the layout footprint. The index calculator
 * collects every opening that voids products of the same container and numbers them all in one
 * pass. Every geometry entity of an opening gets the invisible material. When an opening has no
 * container of its own, it borrows the container of the element it voids.
 */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.geometry.Box;
import com.renlerex.sae.geometry.Extrusion;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.SPartiallyVoids;
import com.renlerex.sae.renlerex.SVoids;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IDoubleCalculator;
import com.renlerex.sai.pmi.IIntegerCalculator;
import com.renlerex.sai.pmi.IObjectCalculator;
import com.renlerex.sai.pmi.PropertyStatus;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

@ExtensionInterface
public class SOpening extends SElement
{
    static final long serialVersionUID = -6448466016104923566L;

    /**
     * The height, area and width calculators are shared static instances that cast the component
     * to SOpening; height comes from QtoUtils, while area and width come from the private methods
     * below.
     */
    private static final IDoubleCalculator heightCalculator = new IDoubleCalculator()
    {
        @Override
        public double calculateValue(IComponent component)
        {
            return QtoUtils.getHeight((SOpening)component);
        }
    };

    private static final IDoubleCalculator areaCalculator = new IDoubleCalculator()
    {
        @Override
        public double calculateValue(IComponent component)
        {
            return ((SOpening)component).calculateArea();
        }
    };

    private static final IDoubleCalculator widthCalculator = new IDoubleCalculator()
    {
        @Override
        public double calculateValue(IComponent component)
        {
            return ((SOpening)component).calculateWidth();
        }
    };

    /**
     * Used for invisible openings.
     */
    private static final IObjectCalculator<MaterialInfo> invisibleMaterialCalculator = new IObjectCalculator<MaterialInfo>()
    {
        @Override
        public MaterialInfo calculateValue(IComponent forObject)
        {
            return MaterialInfo.INVISIBLE_MATERIAL;
        }
    };

    public DoubleProperty area = new DoubleProperty(this);

    public DoubleProperty height = new DoubleProperty(this, 0.0d);

    public DoubleProperty width = new DoubleProperty(this, 0.0d);

    /**
     * Both flags default to true for new openings, and readObject also falls back to true when a
     * stream lacks them.
     */
    private boolean overDimension = true;

    private boolean cutProfileHoles = true;

    /**
     * Numbers the openings voiding the products of the same container, and
     * returns the position of the given opening.
     */
    private static final IIntegerCalculator indexCalculator3 = new IIntegerCalculator()
    {
        @Override
        public int calculateValue(IComponent component)
        {
            // -1 is returned in four cases: the opening fills or voids nothing, the first related
            // product has no container, or the opening is not among the collected openings.
            int index = -1;
            SOpening opening = (SOpening)component;
            // The fills relation is tried first; the reverse voids relation is used only when
            // nothing is filled.
            SortedSet related = opening.getRelated(SFills.class, false);
            if (related.isEmpty())
                related = opening.getRelated(SVoids.class, true);
            if (related.size() > 0)
            {
                // Only the first related entity and its first container are used, so an opening
                // tied to several products is numbered within one container.
                SortedSet containers = ((Entity)related.first()).getRelated(SContains.class, false);
                if (!containers.isEmpty())
                {
                    Entity container = (Entity)containers.first();
                    // A TreeSet sorts the collected openings and keeps each one only once, even
                    // when several products are voided by it.
                    SortedSet openings = new TreeSet<>();
                    for (Iterator products = container.getRelated(SContains.class, true, SProduct.class).iterator(); products.hasNext();)
                    {
                        Entity product = (Entity)products.next();
                        openings.addAll(product.getRelated(SVoids.class, false));
                    }
                    int counter = 0;
                    Iterator iterator = openings.iterator();
                    while (iterator.hasNext())
                    {
                        // Positions start at 1. Other openings that use this same calculator get
                        // their position written and marked CALCULATED in the same pass. For
                        // example, with sorted openings A, B and C, evaluating B sets A to 1 and C
                        // to 3, and returns 2.
                        counter++;
                        SOpening other = (SOpening)iterator.next();
                        // An opening with a different index calculator still uses up a position,
                        // but its index is left unchanged.
                        if (other != opening && other.getIndex().getCalculator() == this)
                        {
                            other.getIndex().setValue(new Integer(counter));
                            other.getIndex().setPropertyStatus(PropertyStatus.CALCULATED);
                            continue;
                        }
                        if (opening == other)
                            index = counter;
                    }
                }
            }
            return index;
        }
    };

    public boolean isOverDimension()
    {
        return this.overDimension;
    }

    public void setOverDimension(boolean overDimension)
    {
        this.overDimension = overDimension;
    }

    public void setCutProfileHoles(boolean cutProfileHoles)
    {
        this.cutProfileHoles = cutProfileHoles;
    }

    public boolean isCutProfileHoles()
    {
        return cutProfileHoles;
    }

    public SOpening()
    {
        initQuantityTypes();
    }

    @Override
    public SProduct getContainer()
    {
        // The fallback is the container of the first entity this opening voids, then of the first
        // it partially voids; the result is null when none has one.
        SProduct container = super.getContainer();
        if (container == null)
        {
            SortedSet voids = getRelated(SVoids.class, true, SEntity.class);
            if (!voids.isEmpty())
                container = ((SEntity)voids.first()).getContainer();
        }
        if (container == null)
        {
            SortedSet partVoids = getRelated(SPartiallyVoids.class, true, SEntity.class);
            if (!partVoids.isEmpty())
                container = ((SEntity)partVoids.first()).getContainer();
        }
        return container;
    }

    @Override
    public void setCalculators()
    {
        // Opening calculators are installed after the inherited ones; the index property gets the
        // container-wide numbering calculator.
        super.setCalculators();
        getIndex().setIntegerCalculator(indexCalculator3);
        this.height.setDoubleCalculator(heightCalculator);
        this.area.setDoubleCalculator(areaCalculator);
        this.width.setDoubleCalculator(widthCalculator);
    }

    /**
     * Calculate the area of the opening.
     *
     * @return Calculated area
     */
    private double calculateArea()
    {
        // Try extrusion first
        Extrusion extrusion = getGeometry(Extrusion.class);
        // Preference order is extrusion, then box, then the width and height properties. For
        // example, a 900 by 2100 box gives 1,890,000 / 1.0e6 = 1.89.
        if (extrusion != null)
        {
            // Convert from mm^2 -> m^2
            return GeomUtils2D.polygonArea(extrusion.profile.getOuterCurve()) / 1.0e6;
        }
        // Else try Box
        Box box = getGeometry(Box.class);
        if (box != null)
        {
            // Convert from mm^2 -> m^2
            return (box.x.getDoubleValue() * box.y.getDoubleValue()) / 1.0e6;
        }
        // Reached only without extrusion or box geometry; the width and height values may
        // themselves come from their calculators.
        return this.width.getDoubleValue() *
               this.height.getDoubleValue()
               / 1.0e6;
    }

    /**
     * Calculate the width of the opening from its footprint.
     *
     * @return Calculated width
     */
    private double calculateWidth()
    {
        // A minimum-area rectangle is fitted to the 2D footprint, and corners 0-1 and 1-2 give its
        // two side lengths.
        Point[] bb = GeomUtils.minimumAreaBoundingBox2d(LayoutPlugin.getFootprint(this));
        double lengthX = Math.sqrt(bb[0].distanceSquared(bb[1]));
        double lengthY = Math.sqrt(bb[1].distanceSquared(bb[2]));
        // For example, sides of 900 and 200 give 900, while sides of 150000 and 250 give 250
        // because the longer side exceeds 100000.
        double width = Math.max(lengthX, lengthY);
        double height = Math.min(lengthX, lengthY);
        // If the longer side is 100 meters or more, use the shorter side as the width
        return width < 100000 ? width : height;
    }

    @Override
    protected void setCalculatorsForGeometry(GEntity entity)
    {
        // Every geometry entity of an opening gets a calculator that always yields the invisible
        // material.
        entity.material.setObjectCalculator(invisibleMaterialCalculator);
    }
    
    private void initQuantityTypes()
    {
        // Area gets quantity type 2; the inherited bottom elevation, height and width get type 1.
        this.area.setQuantityType(2);
        this.bottomElevation.setQuantityType(1);
        this.height.setQuantityType(1);
        this.width.setQuantityType(1);
    }

    @SuppressWarnings("unchecked")
    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // Only this class's fields are read by name; area, height and width come back null if the
        // stream lacks them.
        ObjectInputStream.GetField unserializedFields = in.readFields();
        this.area = (DoubleProperty)unserializedFields.get("area", null);
        this.height = (DoubleProperty)unserializedFields.get("height", null);
        this.width = (DoubleProperty)unserializedFields.get("width", null);
        this.overDimension = unserializedFields.get("overDimension", true);
        this.cutProfileHoles = unserializedFields.get("cutProfileHoles", true);

        // Renamed fields are read from the same field set before the quantity types are reapplied
        // to the properties just read.
        readRenamedFields(unserializedFields);
        initQuantityTypes();
    }
}
