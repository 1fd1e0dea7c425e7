/*
 * Checks whether a space still has room for a free circle of the required diameter. `check` asks
 * the accessibility plugin for the space's `AccessibleArea` and tests it with `isViolatingArea`.
 * Only when the test fails does it look up the largest circle that does fit and build a violation
 * listing all obstacles. The editor panel works on a copy, so edits reach this requirement only
 * through the panel's returned object.
 */
package com.renlerex.saf.plugins.accessibilityplugin.requirements.space;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.saf.plugins.accessibilityplugin.AccessibilityPlugin;
import com.renlerex.saf.plugins.accessibilityplugin.AccessibleArea;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.RequirementViolation;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.ViolatingComponent;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.ui.AccessibilityRequirementEditorPanel;
import com.renlerex.saf.plugins.layoutplugin.ImmutableArea;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Requirement for free circular area of a given diameter.
 *
 */
@ExtensionInterface
public class FreeCircleRequirement
    extends FreeSpaceRequirement
{
    private static final long serialVersionUID = -8763724504141848503L;

    /**
     * Creates a new requirement.
     *
     * @param diameter The minimum diameter of the required space.
     */
    public FreeCircleRequirement(double diameter)
    {
        // The diameter is kept as the inherited dimension, which `check`, `isViolatingArea` and
        // `toString` read back through `getDimension`.
        setDimension(diameter);
    }

    /**
     * Creates a new free circular area requirement that is a copy of the given requirement.
     *
     * @param other A free circular area requirement to copy.
     */
    public FreeCircleRequirement(FreeCircleRequirement other)
    {
        // There is no state of its own, so the superclass copy constructor copies everything.
        super(other);
    }

    @Override
    public RequirementViolation check(IComponent component)
    {
        RequirementViolation violation = null;
        // Precondition: the component must be an `SSpace`, or this cast throws
        // `ClassCastException`.
        SSpace space = (SSpace)component;
        AccessibleArea accessibleArea = AccessibilityPlugin.getInstance()
                .getAccessibleArea(space);
        if (isViolatingArea(space, accessibleArea)) {
            // Every obstacle of the accessible area is reported as a violating component, not only
            // those near the largest circle.
            Set obstacles = accessibleArea.getObstacles();
            ArrayList violatingComponents = new ArrayList(obstacles.size());
            for (Iterator it = obstacles.iterator(); it.hasNext();) {
                IComponent obstacle = (IComponent)it.next();
                violatingComponents.add(new ViolatingComponent(obstacle));
            }
            // The largest circle is computed only on the violating path, because it is needed only
            // for the message and sort key.
            AccessibleArea.Circle largestCircle = accessibleArea.getLargestCircle(space);
            ResourceBundle bundle = AccessibilityPlugin.getInstance().getResources();
            String pattern = bundle.getString("FreeCircleRequirement.DESCRIPTION");
            LengthFormat format =
                UnitSettingPlugin.getInstance().getLengthFormat();
            // Pattern arguments are {0} the space name, {1} the required diameter and {2} the
            // largest fitting diameter, both formatted in the user's length unit.
            String description = MessageFormat.format(pattern, component.getDisplayName(),
                    format.format(getDimension()),
                    format.format(largestCircle.diameter));
            violation = new RequirementViolation(component, violatingComponents, description);
            // Negating the diameter makes ascending keys list larger circles first: diameters 120
            // and 80 give keys -120 and -80.
            violation.setSorterKey(new Double(-largestCircle.diameter));
        }
        return violation;
    }

    @Override
    public double getBottomTolerance()
    {
        return 0;
    }

    @Override
    public AccessibilityRequirementEditorPanel getEditorInterface()
    {
        // A FreeCircleRequirement is not a FreeCorridorRequirement, so the panel shows only the
        // diameter field and writes it into the copy.
        return new FreeSpaceRequirementPanel(new FreeCircleRequirement(this),
                "FreeCircleRequirement.DIAMETER", "FreeCircleRequirement.ICON");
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

    /**
     * Checks whether the given space violates the requirement.
     *
     * @param space The space to be checked.
     * @param accessibleArea The accessible area of the given space.
     */
    public boolean isViolatingArea(SSpace space, AccessibleArea accessibleArea)
    {
        // The query uses the diameter less 5.0, so a 150 requirement asks the area for 145.
        ImmutableArea area = accessibleArea.getAccessibleArea(space, getDimension() - 5.0);
        ArrayList list = new ArrayList();

        // The area is split into polygons only to see whether any region remains.
        LayoutPlugin.areaToPolygons(area, list, null);

        // An empty polygon list means no region remains, and true means the requirement is
        // violated.
        return list.isEmpty();
    }

    @Override
    public String getName()
    {
        return AccessibilityPlugin.getInstance().getResources().getString("FreeCircleRequirement.NAME");
    }

    @Override
    public String toString()
    {
        ResourceBundle bundle = AccessibilityPlugin.getInstance().getResources();
        // The pattern's only argument {0} is the diameter in the user's length unit.
        String pattern = bundle.getString("FreeCircleRequirement.TO_STRING");
        LengthFormat format = UnitSettingPlugin.getInstance().getLengthFormat();
        return MessageFormat.format(pattern,
                format.format(getDimension()));
    }

    @Override
    protected String createViolationDescription(IComponent component)
    {
        return null;
    }


    @Override
    public Point[][] getMeasurementBaselines(IComponent component)
    {
        return new Point[0][];
    }

}
