/*
 * Checks whether a space offers a corridor of the required width and reports problems as bit flags
 * combined into one violation. `getAccessibleArea` gives the region reachable at that width,
 * either straight from the plugin's `AccessibleArea` or by cutting out door swings and shrinking
 * the area. `check` flags three cases: an empty region, a region split into several polygons, and
 * doors whose extended bounding box misses the region. Message formats and scratch collections are
 * static and shared by all instances, so `check` holds the class lock while it fills and clears
 * them.
 */
package com.renlerex.saf.plugins.accessibilityplugin.requirements.space;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.RotatingCalipers;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.saf.plugins.accessibilityplugin.AccessibilityPlugin;
import com.renlerex.saf.plugins.accessibilityplugin.AccessibleArea;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.RequirementViolation;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.ViolatingComponent;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.ui.AccessibilityRequirementEditorPanel;
import com.renlerex.saf.plugins.layoutplugin.FootprintFactory;
import com.renlerex.saf.plugins.layoutplugin.ImmutableArea;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;
import java.text.FieldPosition;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

/**
 * Freeness requirement that models a free corridor of a given width in a space.
 *
 */
@ExtensionInterface
public class FreeCorridorRequirement
    extends FreeSpaceRequirement
{
    private static final long serialVersionUID = -8763724504141848503L;
    /**
     * This list is reused by every `check` call and cleared at its start. Concurrent callers
     * therefore depend on the class-level lock in `check`.
     */
    private static final ArrayList<Point[]> polygons = new ArrayList<Point[]>();

    /** Mask for problem type NO_ROOM. */
    public static final int NO_ROOM_PROBLEM = 0x1;
    /** Mask for problem type NARROW_PASSAGE. */
    public static final int NARROW_PASSAGE_PROBLEM = 0x2;
    /** Mask for problem type NARROW_PASSAGE on many spaces. */
    public static final int NARROW_PASSAGE_PROBLEM_MANY_SPACES = 0x4;
    /** Mask for problem type INACCESSIBLE_DOORS. */
    public static final int INACCESSIBLE_DOORS = 0x8;
    /** The tolerance of measured corridor width. */
    public static final double CORRIDOR_TOLERANCE = 5.0;

    /**
     * False by default, in which case `getAccessibleArea` asks `AccessibleArea` directly for the
     * width less the tolerance.
     */
    private boolean subtractDoorSwings = false;

    /**
     * Sets whether door swings are subtracted from the checked spaces.
     * 
     * @param subtractDoorSwings whether door swings should be subtracted
     */
    public void setSubtractDoorSwings(boolean subtractDoorSwings)
    {
        this.subtractDoorSwings = subtractDoorSwings;
    }

    /**
     * These formats are built once in the static initializer and then shared by all instances.
     */
    private static final MessageFormat noSpaceMessage;
    private static final MessageFormat splitSpaceMessage;
    private static final MessageFormat unaccessibleDoorsMessage;

    // Shared sets reused for the description generation.
    private static final HashSet<IComponent> violatingSpaces = new HashSet<IComponent>();
    private static final HashSet<IComponent> violatingComponents = new HashSet<IComponent>();

    static {
        // This runs when the class loads, so the plugin and its resources must already be
        // available. A missing key throws `MissingResourceException` there.
        ResourceBundle bundle = AccessibilityPlugin.getInstance().getResources();
        noSpaceMessage =
            new MessageFormat(
                bundle.getString("FreeCorridorRequirement.NO_SPACE_PROBLEM_DESCRIPTION"));
        splitSpaceMessage =
            new MessageFormat(
                bundle.getString("FreeCorridorRequirement.SPLIT_SPACE_PROBLEM_DESCRIPTION"));
        unaccessibleDoorsMessage =
            new MessageFormat(bundle.getString("FreeCorridorRequirement.UNACCESSIBLE_DOORS"));
    }

    /**
     * Creates a new requirement.
     *
     * @param width The minimum width of the required corridor.
     */
    public FreeCorridorRequirement(double width)
    {
        // The width is stored as the inherited dimension, read back by `check`,
        // `getAccessibleArea` and `toString`.
        setDimension(width);
    }

    /**
     * Creates a new free corridor requirement that is a copy of the given requirement.
     *
     * @param other A free corridor requirement to copy.
     */
    public FreeCorridorRequirement(FreeCorridorRequirement other)
    {
        super(other);
        // The door-swing flag is this class's own field, so it is copied here next to what the
        // superclass copy takes.
        this.subtractDoorSwings = other.subtractDoorSwings;
    }

    /**
     * Returns whether door swings are subtracted from accessible area.
     * 
     * @return whether door swings are subtracted
     */
    public boolean isSubtractDoorSwings()
    {
        return subtractDoorSwings;
    }

    @Override
    public synchronized RequirementViolation check(IComponent component)
    {
        // The lock is on the class, not just `this`, because the scratch sets, polygon list and
        // formats are static and used by every instance.
        synchronized (FreeCorridorRequirement.class) {
        RequirementViolation violation = null;
        AccessibleArea accessibleArea = AccessibilityPlugin.getInstance().getAccessibleArea(
                (SSpace)component);
        double width = getDimension();
        // This is the width-reduced region. `accessibleArea` is still used for its spaces and
        // obstacles.
        Area area = getAccessibleArea((SSpace)component);
        int type = 0;
        // Drops polygons left from the previous call before this one fills the list.
        polygons.clear();
        StringBuffer buf = new StringBuffer();
        // With no region at all, only NO_ROOM is raised, and the split and door checks are
        // skipped.
        if (area.isEmpty()) {
            LengthFormat format = UnitSettingPlugin.getInstance().getLengthFormat();
            String s = format.format(width);
            // Arguments are {0} the space name and {1} the required width in the user's length
            // unit.
            noSpaceMessage.format(new Object[] { component.getDisplayName(), s }, buf,
                    new FieldPosition(0));
            violatingSpaces.addAll(accessibleArea.getSpaces());
            type |= NO_ROOM_PROBLEM;
        }
        else {
            // More than one polygon means the region breaks into parts that a corridor of this
            // width cannot join.
            LayoutPlugin.areaToPolygons(area, polygons, null);
            Collection candidateSpaces = accessibleArea.getSpaces();
            if (polygons.size() > 1) {
                splitSpaceMessage.format(new Object[] { component.getDisplayName() }, buf,
                        new FieldPosition(buf.length()));
                violatingSpaces.addAll(candidateSpaces);
                // When the region spans two spaces, the flag is 0x4 rather than 0x2.
                type |= candidateSpaces.size() > 1 ? NARROW_PASSAGE_PROBLEM_MANY_SPACES : NARROW_PASSAGE_PROBLEM;
            }
            // Openings of all candidate spaces go into one set, so an opening shared by two spaces
            // is counted once.
            HashSet openings = new HashSet();
            for (Iterator it = candidateSpaces.iterator(); it.hasNext();) {
                SSpace space = (SSpace)it.next();
                ConstructionUtils.getSpaceOpenings(space, openings);
            }
            Set doors = new HashSet();
            ConstructionUtils.getFillsFromOpenings(openings, SDoor.class, doors);
            ArrayList inaccesibleDoors = new ArrayList();
            for (Iterator it = doors.iterator(); it.hasNext();) {
                SDoor door = (SDoor)it.next();
                Point[] footprint = LayoutPlugin.getFootprint(door);
                // The door's minimum-area bounding box is extended by the width and by three
                // quarters of it: 120 and 90 for a width of 120.
                Point[] boundingBox = RotatingCalipers.minimumAreaBoundingBox2D(footprint);
                double offset = 0.75*width;
                RotatingCalipers.extendBoundingBox(boundingBox, width, offset);
                Area openingArea = LayoutPlugin.polygonToArea(boundingBox);
                openingArea.intersect(area);
                // A door counts as inaccessible when its extended box does not overlap the region
                // anywhere.
                if (openingArea.isEmpty()) {
                    inaccesibleDoors.add(door);
                }
            }
            if (inaccesibleDoors.size() > 0) {
                // The door message is appended to the buffer after any split message, so one
                // description can hold both.
                unaccessibleDoorsMessage.format(
                        new Object[] { joinDisplayNames(inaccesibleDoors) }, buf,
                        new FieldPosition(buf.length()));
                violatingSpaces.addAll(candidateSpaces);
                violatingSpaces.addAll(inaccesibleDoors);
                type |= INACCESSIBLE_DOORS;
            }
        }
        // Any raised flag makes `type` positive, so a violation is built only when at least one
        // problem was found.
        if (type > 0) {
            Set obstacles = accessibleArea.getObstacles();
            ArrayList violatingComponents = new ArrayList(obstacles.size());
            for (Iterator it = obstacles.iterator(); it.hasNext();) {
                IComponent obstacle = (IComponent)it.next();
                violatingComponents.add(new ViolatingComponent(obstacle));
            }
            FreeCorridorRequirement.violatingComponents.removeAll(violatingSpaces);
            violation = new RequirementViolation(violatingSpaces,
                    FreeCorridorRequirement.violatingComponents, violatingComponents,
                    buf.toString());
            // Flags combine: a split across several spaces plus inaccessible doors gives 0x4 | 0x8
            // = 0xC.
            violation.setViolationType(type);
        }
        // Both shared sets are emptied on every path so the next call starts with no leftovers.
        violatingSpaces.clear();
        violatingComponents.clear();
        return violation;
        }
    }

    @Override
    protected String createViolationDescription(IComponent component)
    {
        return null;
    }

    /**
     * Generates a joint string of the display names of the given components.
     *
     * @param components
     *            to use in the creation of the name string.
     * @return joined string of display names.
     */
    private static String joinDisplayNames(ArrayList<IComponent> components)
    {
        // Initialize array.
        String[] names = new String[components.size()];
        // Collect display names.
        int i = 0;
        for (IComponent component : components) {
            String name = component.getDisplayName();
            names[i++] = name;
        }
        // Sorting makes the text independent of the set's iteration order.
        Arrays.sort(names);
        // Build String.
        StringBuilder nameString = new StringBuilder();
        ResourceBundle bundle = AccessibilityPlugin.getInstance().getResources();
        // Exactly two names use the AND key. Any other count uses LIST_AND.
        String and = (components.size() == 2)
            ? bundle.getString("FreeCorridorRequirement.AND")
            : bundle.getString("FreeCorridorRequirement.LIST_AND");
        for (int j = 0; j < names.length; j++) {
            nameString.append(names[j]);
            if (j < names.length - 1) {
                // For names A, B and C the loop produces "A, B" + the LIST_AND text + "C". A
                // single name gets no separator.
                nameString.append((j < names.length - 2) ? ", " : and);
            }
        }
        return nameString.toString();
    }

    @Override
    public double getBottomTolerance()
    {
        return 0.;
    }

    @Override
    public AccessibilityRequirementEditorPanel getEditorInterface()
    {
        // Since the copy is a FreeCorridorRequirement, the panel also shows the door-swing
        // checkbox and writes it back into the copy.
        return new FreeSpaceRequirementPanel(new FreeCorridorRequirement(this),
                "FreeCorridorRequirement.WIDTH", "FreeCorridorRequirement.ICON");
    }

    @Override
    public ImmutableArea getRequirementFootPrint(IComponent component)
    {
        return null;
    }

    @Override
    public boolean isViolatingComponent(IComponent c1, IComponent c2)
    {
        return false;
    }

    @Override
    public String getName()
    {
        return AccessibilityPlugin.getInstance().getResources().getString("FreeCorridorRequirement.NAME");
    }

    @Override
    public String toString()
    {
        ResourceBundle bundle = AccessibilityPlugin.getInstance().getResources();
        String pattern = bundle.getString("FreeCorridorRequirement.TO_STRING");
        LengthFormat format = UnitSettingPlugin.getInstance().getLengthFormat();
        return MessageFormat.format(pattern,
                format.format(getDimension()));
    }

    @Override
    public Point[][] getMeasurementBaselines(IComponent component)
    {
        return new Point[0][];
    }

    /**
     * Returns the area of the given space that is accessible with the required corridor width.
     *
     * @param space The space to be checked.
     */
    public Area getAccessibleArea(SSpace space)
    {
        AccessibleArea accessibleArea = AccessibilityPlugin.getInstance().getAccessibleArea(space);
        double width = getDimension();
        
        Area area;
        
        // Without swing subtraction, `AccessibleArea` computes the reduced-width region itself.
        // With it, the raw region is copied, swings are cut out, and it is shrunk here.
        if (subtractDoorSwings) {
            // Wrapping the shape in a new `Area` lets the swing subtraction change this copy only.
            area = new Area(accessibleArea.getAccessibleArea());

            // Subtract door swings
            HashSet adjacentOpenings = new HashSet();
            ConstructionUtils.getSpaceOpenings(space, adjacentOpenings);

            TreeSet adjacentDoors = new TreeSet();
            ConstructionUtils.getFillsFromOpenings(adjacentOpenings, SDoor.class, adjacentDoors);

            HashSet doorSwings = new HashSet();
            for (Iterator iter = adjacentDoors.iterator(); iter.hasNext();) {
                SDoor door = (SDoor) iter.next();
                Point[] swing = FootprintFactory.createDoorPolygon(door);
                // Doors for which no swing polygon is produced add nothing to the subtracted area.
                if (swing != null) {
                    doorSwings.add(LayoutPlugin.polygonToArea(swing));
                }
            }

            Area doorSwingArea = new Area();
            // Swings are merged into one area so that a single subtraction removes them all.
            LayoutPlugin.areaUnion(doorSwingArea, doorSwings);
            area.subtract(doorSwingArea);

            // Shrink the area by half the corridor width and remove small polygons
            LayoutPlugin.resizeArea(area, -0.5 * (width - CORRIDOR_TOLERANCE), 2);
            LayoutPlugin.removePolygons(area, 100, 100);            
        } else {
            // No door swing subtraction
            area = new Area(accessibleArea.getAccessibleArea(width - CORRIDOR_TOLERANCE));
        }
        
        return area;
    }
}
