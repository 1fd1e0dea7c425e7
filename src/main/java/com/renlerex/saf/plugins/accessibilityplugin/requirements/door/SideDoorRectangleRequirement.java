/*
 * Defines a door clearance rectangle that is shifted sideways from the door, in four variants
 * chosen by two flags: front or back side, and plain or hinge side. The footprint starts from the
 * door's corner points along the door direction, reversed for the back side. It then offsets the
 * rectangle sideways by half the rectangle width plus the door's clear width and leaf thickness.
 * The sign of that offset comes from the flags and from whether the door opens to the right.
 * Names, text and violation messages use one resource key per variant.
 */
package com.renlerex.saf.plugins.accessibilityplugin.requirements.door;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.DoorOperationType;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.saf.plugins.accessibilityplugin.AccessibilityPlugin;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.AccessibilityRequirement;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.ui.AccessibilityRequirementEditorPanel;
import com.renlerex.saf.plugins.layoutplugin.AreaIterator;
import com.renlerex.saf.plugins.layoutplugin.ImmutableArea;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.text.MessageFormat;
import java.util.Optional;

import javax.vecmath.Vector3d;

@ExtensionInterface
public class SideDoorRectangleRequirement
    extends DoorRectangleRequirement
{
    private static final long serialVersionUID = 3975081398374187824L;
    /**
     * Supplies the clear width and total leaf thickness and must be set before a footprint is
     * computed. The copy constructor shares it rather than copying it, and being transient it is
     * null after deserialization.
     */
    private transient AccessibleDoorDimensionGetter dimensionGetter;

    // For the hinge side and back side variants the dimensions are kept in width2 and depth2,
    // while the superclass dimensions are set to zero.
    private boolean hingeSide;
    /**
     * The flags decide where width and depth are stored, so set them before setWidth and setDepth;
     * flipping a flag afterwards makes the getters read the other storage. Example: with both
     * flags false, setWidth(800) keeps 800 in the superclass, and turning hingeSide on then makes
     * getWidth return width2, still 0.
     */
    private boolean backSide;
    private double width2;
    private double depth2;

    /**
     * Both flags are false here, so 300 and 1000 go to the superclass fields and apply only to the
     * plain front variant. The flagged variants keep width2 and depth2 at 0 until they are set.
     */
    public SideDoorRectangleRequirement() {
        setDepth(300);
        setWidth(1000);
    }

    public SideDoorRectangleRequirement(SideDoorRectangleRequirement sideDoorRequirement) {
        super(sideDoorRequirement);
        hingeSide = sideDoorRequirement.isHingeSide();
        backSide = sideDoorRequirement.isBackSide();
        // The dimension getter is shared with the source, not copied.
        dimensionGetter = sideDoorRequirement.dimensionGetter;
        depth2 = sideDoorRequirement.depth2;
        width2 = sideDoorRequirement.width2;
    }

    @Override
    public ImmutableArea getRequirementFootPrint(IComponent component) {
        // Stays empty for any component that is not an SDoor, which makes getMeasurementBaselines
        // return an empty baseline.
        ImmutableArea footprint = ImmutableArea.EMPTY_AREA;

        SEntity sEntity = (SEntity) component;

        if (sEntity instanceof SDoor) {
            SDoor door = (SDoor) sEntity;
            DoorOperationType typeOperation = door.operation.getValue();

            Vector3d side2D = ConstructionUtils.getDoorGlobalDirection(sEntity);
            if (isBackSide()) {
                // The back side variants work from the reversed door direction, for both the
                // corner points and the rectangle.
                side2D.negate();
            }
            Point[] corners = ConstructionUtils.getDoorCornerPoints(sEntity, side2D, true);

            // Requirement width and depth
            final double width = getWidth();
            // getWidth and getDepth are the overridden getters, so the hinge and back side
            // variants read width2 and depth2 here.
            double requirementDepth = getDepth();

            // Clear width and leaf thickness of the door itself
            double doorWidth = dimensionGetter.getClearWidth(door);
            double panelThickness = 0;

            // A missing thickness counts as 0, and the offset then uses the clear width alone.
            Optional<? extends Number> totalPanelThickness = dimensionGetter.getTotalPanelThickness(door);
            if (totalPanelThickness.isPresent()) {
                panelThickness = totalPanelThickness.get().doubleValue();
            }

            // Sideways offset of the rectangle next to the door
            double sideOffset = 0.5 * (width + (doorWidth + panelThickness));

            // Example: width 1000, clear width 900 and leaf thickness 40 give an offset of 0.5 *
            // (1000 + 940) = 970. A right-opening door negates it when both flags match (plain
            // front or hinge back). Any other door negates it when the flags differ (hinge front
            // or plain back).
            if (isOpeningRight(typeOperation)) {
                if (isHingeSide() == isBackSide()) {
                    sideOffset = -sideOffset;
                }
            } else {
                if (isHingeSide() != isBackSide()) {
                    sideOffset = -sideOffset;
                }
            }

            Point[] polygon =
                getRectangleFootprint(corners[0], corners[1], width, requirementDepth, sideOffset, side2D);

            footprint = new ImmutableArea(LayoutPlugin.polygonToArea(polygon));
        }
        return footprint;
    }

    /**
     * Only the four listed right-hand operations count as right-opening; every other value, null
     * included, takes the left-opening branch of the footprint.
     */
    private static boolean isOpeningRight(DoorOperationType doorOperation) {
        if (doorOperation == DoorOperationType.SINGLE_SWING_RIGHT
                || doorOperation == DoorOperationType.SLIDING_TO_RIGHT
                || doorOperation == DoorOperationType.FOLDING_TO_RIGHT
                || doorOperation == DoorOperationType.DOUBLE_SWING_RIGHT) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Point[][] getMeasurementBaselines(IComponent component) {
        // The first two points of the footprint's outline form the single baseline, and an empty
        // footprint yields one empty point array instead.
        ImmutableArea rectArea = getRequirementFootPrint(component);

        if (!rectArea.isEmpty()) {
            AreaIterator areaIterator = new AreaIterator(rectArea);
            Point p1 = areaIterator.next();
            Point p2 = areaIterator.next();
            return new Point[][] { { p1, p2 } };
        }
        return new Point[][] { new Point[0] };
    }

    @Override
    public AccessibilityRequirementEditorPanel getEditorInterface() {
        // The editor receives a copy, not this instance.
        return new SideDoorRectangleRequirementEditorPanel(
                new SideDoorRectangleRequirement(this));
    }

    @Override
    public String getName() {
        // Chooses one of four resource keys, one per combination of backSide and hingeSide.
        String nameKey = "SideDoorRectangleRequirement.NAME";
        if (isBackSide()) {
            if (isHingeSide()) {
                nameKey = "HingeBackSideDoorRectangleRequirement.NAME";
            } else {
                nameKey = "BackSideDoorRectangleRequirement.NAME";
            }
        } else {
            if (isHingeSide()) {
                nameKey = "HingeFrontSideDoorRectangleRequirement.NAME";
            } else {
                nameKey = "SideDoorRectangleRequirement.NAME";
            }
        }
        return AccessibilityPlugin.getInstance().getResources().getString(nameKey);
    }

    @Override
    public String toString() {
        LengthFormat df = UnitSettingPlugin.getInstance().getLengthFormat();

        // Width and depth come through the overridden getters, so each variant shows its own
        // stored values, formatted in the current length unit.
        Object[] arguments = new Object[] { df.format(this.getWidth()),
                df.format(this.getDepth()) };

        String pattern = "SideDoorRectangleRequirement.TO_STRING";
        if (isHingeSide()) {
            if (isBackSide()) {
                pattern = "HingeBackSideDoorRectangleRequirement.TO_STRING";
            } else {
                pattern = "HingeFrontSideDoorRectangleRequirement.TO_STRING";
            }
        } else {
            if (isBackSide()) {
                pattern = "BackSideDoorRectangleRequirement.TO_STRING";
            }
        }
        String description =
            AccessibilityPlugin.getInstance().getResources().getString(pattern);
        return MessageFormat.format(description, arguments);
    }

    @Override
    protected String createViolationDescription(IComponent component) {
        // Uses the same four-way key choice as toString, and the pattern receives the component's
        // display name.
        String pattern = "SideDoorRectangleRequirement.VIOLATION_DESCRIPTION";
        if (isHingeSide()) {
            if (isBackSide()) {
                pattern = "HingeBackSideDoorRectangleRequirement.VIOLATION_DESCRIPTION";
            } else {
                pattern = "HingeFrontSideDoorRectangleRequirement.VIOLATION_DESCRIPTION";
            }
        } else {
            if (isBackSide()) {
                pattern = "BackSideDoorRectangleRequirement.VIOLATION_DESCRIPTION";
            }
        }

        String description =
            AccessibilityPlugin.getInstance().getResources().getString(pattern);

        return MessageFormat.format(description, component.getDisplayName());
    }

    @Override
    public double getDepth() {
        // Either flag switches reads to width2 and depth2, and the getters and setters share this
        // one test.
        if (isBackSide() || isHingeSide()) {
            return depth2;
        } else {
            return super.getDepth();
        }
    }

    @Override
    public double getWidth() {
        if (isBackSide() || isHingeSide()) {
            return width2;
        } else {
            return super.getWidth();
        }
    }

    @Override
    public void setDepth(double depth) {
        // Example: with backSide set, setDepth(500) stores 500 in depth2 and 0 in the superclass,
        // and getDepth then returns 500.
        if (isBackSide() || isHingeSide()) {
            depth2 = depth;
            super.setDepth(0);
        } else {
            super.setDepth(depth);
        }
    }

    @Override
    public void setWidth(double width) {
        if (isBackSide() || isHingeSide()) {
            width2 = width;
            super.setWidth(0);
        } else {
            super.setWidth(width);
        }
    }

    public boolean isHingeSide() {
        return hingeSide;
    }

    public void setHingeSide(boolean hingeSide) {
        // Changing a flag moves no stored width or depth between the two storages.
        this.hingeSide = hingeSide;
    }

    public boolean isBackSide() {
        return backSide;
    }

    public void setBackSide(boolean backSide) {
        this.backSide = backSide;
    }

    /**
     * Two side requirements count as the same type when both flags match; width, depth and the
     * dimension getter are ignored, and any other requirement class gives false.
     */
    public boolean isSameType(AccessibilityRequirement parameters) {
        if (parameters instanceof SideDoorRectangleRequirement) {
            SideDoorRectangleRequirement rectangleDoorRequirement =
                (SideDoorRectangleRequirement) parameters;
            return rectangleDoorRequirement.isBackSide() == isBackSide()
                    && rectangleDoorRequirement.isHingeSide() == isHingeSide();
        } else {
            return false;
        }
    }

    /**
     * Needed before getRequirementFootPrint or getMeasurementBaselines is called for an SDoor,
     * since both reach the clear width lookup.
     */
    public void setDimensionGetter(AccessibleDoorDimensionGetter dimensionGetter) {
        this.dimensionGetter = dimensionGetter;
    }
}
