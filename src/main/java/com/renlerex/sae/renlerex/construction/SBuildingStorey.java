/*
 * Models a building storey whose floor area, elevation, index, height and label are computed on
 * demand by calculators that setCalculators binds to its properties. The index comes from sorting
 * the storeys of the same building (or of the whole model when there is no building) by bottom
 * elevation. getNextStorey then walks those numbers up or down, and the storey height uses the
 * next storey's elevation or, for the top storey, the highest contained element. The relation
 * getters are overridden so that federated floors are filled lazily, once, before the first
 * matching query.
 */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.IntegerProperty;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.PropertyValueEqualsFilter;
import com.renlerex.sae.redox.StringProperty;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.sae.renlerex.res.Res;
import com.renlerex.saf.plugins.locationsplugin.LocationsPlugin;
import com.renlerex.saf.plugins.userdefinedrelationsplugin.UserDefinedRelations;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IDoubleCalculator;
import com.renlerex.sai.pmi.IIntegerCalculator;
import com.renlerex.sai.pmi.IStringCalculator;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;

@ExtensionInterface
public class SBuildingStorey extends SProduct
{
    private static final long serialVersionUID = 7363153580192644658L;

    public DoubleProperty height;

    public DoubleProperty area;

    public DoubleProperty volume;

    public StringProperty name;

    /**
     * Storey number; its calculator is the same one as for the index, so storeys below elevation 0
     * get negative numbers and a storey exactly at 0 gets 0.
     */
    public IntegerProperty number;

    /**
     * The calculators are stateless static instances shared by every storey; each casts its
     * component to SBuildingStorey, so they can only be bound to properties of a storey.
     */
    private static final IDoubleCalculator areaCalculator = new IDoubleCalculator()
    {
        @Override
        public double calculateValue(IComponent c)
        {
            return ((SBuildingStorey)c).calculateFloorArea();
        }
    };

    /**
     * Makes the inherited label follow the name property.
     */
    private static final IStringCalculator nameCalculator = new IStringCalculator()
    {
        @Override
        public String calculateValue(IComponent c)
        {
            return ((SBuildingStorey)c).name.getStringValue();
        }
    };

    /**
     * Takes the elevation from the storey's coordinate system rather than from any stored value.
     */
    private static final IDoubleCalculator bottomElevationCalculator2 = new IDoubleCalculator()
    {
        @Override
        public double calculateValue(IComponent c)
        {
            return ((SBuildingStorey)c).bottomElevationGetValue();
        }
    };

    private static final IIntegerCalculator indexCalculator = new IIntegerCalculator()
    {
        @Override
        public int calculateValue(IComponent c)
        {
            return ((SBuildingStorey)c).calculateStoreyIndex();
        }
    };

    private static final IDoubleCalculator storeyHeightCalculator = new IDoubleCalculator()
    {
        @Override
        public double calculateValue(IComponent c)
        {
            return ((SBuildingStorey)c).storeyHeightGetValue();
        }
    };

    /**
     * Only area and number get starting values (0.0 and 0); the calculators are bound separately
     * in setCalculators.
     */
    public SBuildingStorey()
    {
        height = new DoubleProperty(this);
        area = new DoubleProperty(this, 0.0);
        volume = new DoubleProperty(this);
        name = new StringProperty(this);
        number = new IntegerProperty(this, 0);

        initQuantityTypes();
    }

    /**
     * Gives each measured property a quantity type code; readObject calls this again because
     * deserialization does not run this class's constructor.
     */
    private void initQuantityTypes()
    {
        area.setQuantityType(2);
        volume.setQuantityType(3);
        height.setQuantityType(1);
    }

    @Override
    public void setCalculators()
    {
        // The superclass binds its calculators first, so any binding it made on the same
        // properties is replaced by the ones below.
        super.setCalculators();
        area.setDoubleCalculator(areaCalculator);
        if (label != null) // label can be null here
        {
            label.setStringCalculator(nameCalculator);
        }
        this.bottomElevation.setDoubleCalculator(bottomElevationCalculator2);
        // number and the inherited index share one calculator, so both hold the same storey
        // position.
        number.setIntegerCalculator(indexCalculator);
        this.getIndex().setIntegerCalculator(indexCalculator);
        this.height.setDoubleCalculator(storeyHeightCalculator);
    }

    /**
     * Uses the z of the coordinate system's location, so the elevation follows the placement; a
     * storey without a coordinate system is at 0.
     */
    public double bottomElevationGetValue()
    {
        if (coordinateSystem != null)
        {
            return coordinateSystem.getTransformation().getLocation().z;
        }

        return 0;
    }

    /**
     * Numbers storeys by their place in elevation order. The lowest storey starts at minus the
     * count of storeys below 0 if there are any, else at 0 if one sits exactly at 0, else at 1,
     * and each storey above adds one. Example: elevations -3, 0, 3, 6 give -1, 0, 1, 2; elevations
     * 0, 3 give 0, 1; elevations 3, 6 give 1, 2.
     */
    private int calculateStoreyIndex()
    {
        Model m = this.getModel();
        SortedSet buildingSet = getRelated(SContains.class, false, SBuilding.class);
        SBuildingStorey[] storeys;
        // Only the first building in the sorted set is used; a storey outside any building is
        // numbered against every storey in the model.
        if (!buildingSet.isEmpty())
        {
            SBuilding b = (SBuilding)buildingSet.iterator().next();
            SortedSet allStoreysInThisBuilding = b.getRelated(
                SContains.class,
                true,
                SBuildingStorey.class);
            storeys = (SBuildingStorey[])allStoreysInThisBuilding.toArray(
                new SBuildingStorey[allStoreysInThisBuilding.size()]);
        }
        else
        {

            storeys = m.findAll(SBuildingStorey.class);
        }
        // STOREY_COMPARATOR orders by elevation and then by name, so storeys at the same elevation
        // get consecutive numbers in name order.
        Arrays.sort(storeys, STOREY_COMPARATOR);

        int start = 1;
        boolean hasZeroFloor = false;
        int count = 0;
        for (int i = 0; i < storeys.length; ++i)
        {
            double elevation = storeys[i].bottomElevation.getDoubleValue();
            // The comparison is exact, so an elevation of 0.0001 counts as above ground and not as
            // a zero floor.
            if (elevation == 0.0)
            {
                hasZeroFloor = true;
            }
            if (elevation < 0)
            {
                count++;
            }
        }
        if (count > 0)
        {
            start = 0 - count;
        }
        else if (hasZeroFloor)
        {
            start = 0;
        }

        // Counts up from start through the sorted array until it meets this storey by equals.
        for (int i = 0; i < storeys.length; ++i)
        {
            if (storeys[i].equals(this))
            {
                return start;
            }
            start++;
        }

        // Reached when this storey is not among the storeys collected, which gives 0.
        return 0;
    }

    /**
     * Preference order: a deleted marker, then a real name (not empty and not "Undefined", checked
     * case-sensitively), then storeyName built from the number, then the localized class name with
     * the index; every choice except the deleted marker is prefixed with the sub-model indicator.
     */
    @Override
    public String getDisplayName()
    {
        if (isDeleted())
        {
            return "Deleted! :" + this.toString();
        }

        if (name.isValue() && !name.getStringValue().isEmpty()
            && !"Undefined".equals(name.getStringValue()))
        {
            return getSubModelIndicator() + name.getStringValue();
        }
        else if (number.isValue())
        {
            // storeyName checks the name again, trimmed and case-insensitively, so a blank or
            // "undefined" name still falls back to the localized floor label plus number.
            return getSubModelIndicator() + storeyName();
        }
        return getSubModelIndicator() + getLocalizedClassName() + "." + getIndex().getValue();

    }

    /**
     * This one-argument form fills federated floors on any FederatedFloors query, while the
     * overloads below do so only for backward queries.
     */
    @Override
    public SortedSet<Item> getRelated(Enum<?> type)
    {
        // The populated flag stops a second fill; it is set even when the fill did nothing.
        if (!isFederatedFloorPopulated())
        {
            if (UserDefinedRelations.FederatedFloors.equals(type))
            {
                populateFederatedFloors2();
            }
        }
        return super.getRelated(type);
    }

    @Override
    public SortedSet<Item> getUserRelated(Enum<?> type, boolean backward)
    {
        if (backward && !isFederatedFloorPopulated())
        {
            if (UserDefinedRelations.FederatedFloors.equals(type))
            {
                populateFederatedFloors2();
            }
        }
        return super.getUserRelated(type, backward);
    }

    @Override
    public <T> void getRelated(Enum<?> type, boolean backward, Class<?> itemClass,
        int depth, Collection<T> found)
    {
        if (backward && !isFederatedFloorPopulated())
        {
            if (UserDefinedRelations.FederatedFloors.equals(type))
            {
                populateFederatedFloors2();
            }
        }
        super.getRelated(type, backward, itemClass, depth, found);
    }

    @Override
    public <T> SortedSet<T> getRelated(Enum<?> type, boolean backward,
        Class<? extends T> itemClass)
    {
        if (backward && !isFederatedFloorPopulated())
        {
            if (UserDefinedRelations.FederatedFloors.equals(type))
            {
                populateFederatedFloors2();
            }
        }

        return super.getRelated(type, backward, itemClass);
    }

    /**
     * Only the leading floor asks the logical floor searcher to fill floors, but every storey then
     * marks itself populated, so later relation queries skip this step while the flag stays set.
     */
    private void populateFederatedFloors2()
    {
        if (LocationsPlugin.getInstance().getLogicalFloorSearcher().isLeadingFloor(this))
        {
            LocationsPlugin.getInstance().getLogicalFloorSearcher().fillFloors();
        }

        setFederatedFloorPopulated(true);
    }

    @Override
    public void setFederatedFloorPopulated(boolean populated)
    {
        super.setFederatedFloorPopulated(populated);
    }

    /**
     * Adds the bottom area of walls and the area of spaces related through SContains, leaving out
     * space groups. Example: two walls of 1.5 each and spaces of 20 and 30 give 53.
     */
    private double calculateFloorArea()
    {
        SortedSet walls = this.getRelated(SContains.class, SWall.class);

        SortedSet spaces = this.getRelated(SContains.class, SSpace.class);

        double area = 0;

        for (SWall w : (SortedSet<SWall>)walls)
        {
            area += w.bottomArea.getDoubleValue();
        }

        for (SSpace s : (SortedSet<SSpace>)spaces)
        {
            if (!s.isSpaceGroup())
            {
                area += s.area.getDoubleValue();
            }
        }

        return area;
    }

    /**
     * Returns the name when it has visible text and is not "Undefined" in any letter case;
     * otherwise it returns the localized FLOOR label, a space and the number.
     */
    public String storeyName()
    {
        String storeyName = name.getStringValue();
        if ((storeyName == null) || storeyName.trim().isEmpty()
            || "Undefined".equalsIgnoreCase(storeyName))
        {
            storeyName = Res.getString("FLOOR") + " " + number.getIntValue();
        }

        return storeyName;
    }

    /**
     * Orders storeys by bottom elevation, then by name with a null name treated as empty; if
     * either side is null the result is 0. calculateStoreyIndex sorts with it, so changing it
     * renumbers storeys.
     */
    public static final Comparator<SBuildingStorey> STOREY_COMPARATOR = new Comparator()
    {

        // Typed helper used by compare
        public int compareStoreys(SBuildingStorey tupleObject01, SBuildingStorey tupleObject02)
        {
            SBuildingStorey s1 = tupleObject01;
            SBuildingStorey s2 = tupleObject02;
            int c = 0;
            if ((s1 != null) && (s2 != null))
            {
                c = Double.compare(s1.bottomElevation.getDoubleValue(),
                    s2.bottomElevation.getDoubleValue());
                if (c == 0)
                {
                    c = Objects.toString(s1.name.getStringValue(), "")
                        .compareTo(Objects.toString(s2.name.getStringValue(), ""));

                }
            }
            return c;
        }

        @Override
        public int compare(Object object01, Object object02)
        {
            return compareStoreys((SBuildingStorey)object01, (SBuildingStorey)object02);
        }
    };

    /**
     * The height is the absolute distance from this storey's elevation to the next higher storey's
     * elevation, or for the top storey to the highest top elevation of contained elements.
     * Example: elevation 3.0 with the next storey at 6.5 gives 3.5.
     */
    protected double storeyHeightGetValue()
    {
        double storeyHeight;
        double elevation = bottomElevation.getDoubleValue();
        double nextElevation = elevation;
        SBuildingStorey next = getNextStorey(true);
        if (next == null)
        {
            // There are two passes: slabs, roofs, walls and spaces come first, and all contained
            // entities are tried only when none of those rises above the storey.
            Class<?>[][] types = { { SSlab.class, SRoof.class, SWall.class, SSpace.class },
                { SEntity.class } };
            // The set is shared by both passes, so the second pass also scans the elements from
            // the first again.
            Collection<SEntity> contained = new HashSet();
            for (Class<?>[] group : types)
            {
                for (Class type : group)
                {
                    contained.addAll(getRelated(SContains.class, true, type));
                }

                if (contained.size() > 0)
                {
                    for (SEntity obj : contained)
                    {
                        double top = QtoUtils.getTopElevation(obj, false);
                        // A top elevation of 0 is treated as unknown and ignored.
                        if (top != 0)
                        {
                            nextElevation = Math.max(nextElevation, top);
                        }
                    }
                }
                if (nextElevation > elevation)
                {
                    break;
                }
            }
        }
        else
        {
            nextElevation = next.bottomElevation.getDoubleValue();
        }
        // If no element is found above the storey, nextElevation still equals elevation and the
        // height is 0.
        storeyHeight = Math.abs(nextElevation - elevation);

        return storeyHeight;
    }

    /** Custom read method to handle some backwards compatibilities */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
    {
        // Reads fields by name so that streams with an older layout still load; a field missing
        // from the stream comes back null.
        final ObjectInputStream.GetField fields = ois.readFields();

        // set new fields
        area = (DoubleProperty)fields.get("area", null);
        name = (StringProperty)fields.get("name", null);
        number = (IntegerProperty)fields.get("number", null);
        volume = (DoubleProperty)fields.get("volume", null);

        // backward compatibility for renamed fields
        if (fields.getObjectStreamClass().getField("z") != null)
        {
            // Older streams stored the height under the name z.
            height = (DoubleProperty)fields.get("z", null);
        }
        else
        {
            height = (DoubleProperty)fields.get("height", null);
        }

        readRenamedFields(fields);
        initQuantityTypes();
    }

    /**
     * Finds the storey numbered one above (higher) or one below this one. It searches the first
     * containing building, or the whole model for a storey in no building. Number 0 is skipped
     * when no storey has it, so going up from -1 moves on to 1.
     */
    public SBuildingStorey getNextStorey(boolean higher)
    {
        // The search goes by the number property, not by elevation, so it follows the numbering
        // produced by the index calculator.
        int number = this.number.getIntValue();
        int modificator = -1;
        if (higher)
        {
            modificator = 1;
        }

        int nextNumber = number + modificator;
        SBuildingStorey nextStorey = null;

        // Inside a building only the storeys it contains are scanned; the model-wide search below
        // runs only for a storey in no building.
        if (getRelated(SContains.class, false, SBuilding.class).size() > 0)
        {
            SBuilding building = getRelated(SContains.class, false, SBuilding.class)
                .first();

            for (SBuildingStorey storey : (Collection<SBuildingStorey>)building
                .getRelated(SContains.class, true, SBuildingStorey.class))
            {
                if (storey.number.getIntValue() == nextNumber)
                {
                    nextStorey = storey;
                    break;
                }
            }

            if ((nextStorey == null))
            {
                // The skip applies only to a missing number 0; any other gap, such as no storey 3,
                // gives null.
                if (nextNumber == 0)
                {
                    if (higher)
                    {
                        nextNumber = 1;
                    }
                    else
                    {
                        nextNumber = -1;
                    }

                    for (SBuildingStorey storey : (Collection<SBuildingStorey>)building
                        .getRelated(SContains.class, true, SBuildingStorey.class))
                    {
                        if (storey.number.getIntValue() == nextNumber)
                        {
                            nextStorey = storey;
                            break;
                        }
                    }
                }
            }
        }

        // Storeys outside a building fall through to a model-wide search on the number property.
        if ((nextStorey == null) && getRelated(SContains.class, false, SBuilding.class).isEmpty())
        {
            SModel model = getModel();

            PropertyValueEqualsFilter filter = new PropertyValueEqualsFilter("number", new Integer(
                nextNumber), true);
            // The filter matches a storey whose number property equals nextNumber.
            Entity e = model.find(SBuildingStorey.class, filter);
            if (e != null)
            {
                nextStorey = (SBuildingStorey)e;
            }

            if ((nextStorey == null) && (nextNumber == 0))
            {
                if (higher)
                {
                    nextNumber = 1;
                }
                else
                {
                    nextNumber = -1;
                }

                filter = new PropertyValueEqualsFilter("number", new Integer(nextNumber), true);
                e = model.find(SBuildingStorey.class, filter);
                if (e != null)
                {
                    nextStorey = (SBuildingStorey)e;
                }
            }
        }

        return nextStorey;
    }

    private static Comparator buildingStoreyComparator = null;

    /**
     * Lazily creates one shared comparator that puts null first, orders storeys by number and
     * orders any other objects by toString. Example: storeys numbered -1 and 2 compare as -3, so
     * -1 sorts first.
     */
    public static Comparator getBuildingStoreyComparator()
    {
        if (buildingStoreyComparator == null)
        {
            buildingStoreyComparator = new Comparator()
            {

                @Override
                public int compare(Object o1, Object o2)
                {
                    if (o1 == o2)
                    {
                        return 0;
                    }
                    else if (o1 == null)
                    {
                        return -1;
                    }
                    else if (o2 == null)
                    {
                        return 1;
                    }
                    else if ((o1 instanceof SBuildingStorey) && (o2 instanceof SBuildingStorey))
                    {
                        SBuildingStorey f1 = (SBuildingStorey)o1;
                        SBuildingStorey f2 = (SBuildingStorey)o2;
                        return f1.number.getIntValue() - f2.number.getIntValue();
                    }
                    return o1.toString().compareTo(o2.toString());
                }
            };
        }
        return buildingStoreyComparator;
    }

}
