/*
 * Defines a fixed, serializable set of door operation constants, each pairing a string key with a
 * localized display name and a DoorInfo.OperationType. Each constant gets an ordinal from its
 * creation order, and ALL_VALUES lists the constants in that same order. This lets get look a
 * constant up by key and lets readResolve map a deserialized copy back to the shared instance by
 * ordinal. Because of that, callers may compare constants with ==, as every predicate here does.
 * The predicates group the constants by swing kind, folding, sliding and panel count.
 */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.renlerex.construction.res.ConstructionRes;
import com.renlerex.smc.api.buildingelement.DoorInfo;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;

/**
 * Enumeration of door operation types, including panel configurations, sliding, revolving and
 * rolling doors.
 */
@ExtensionInterface
public class DoorOperationType implements Serializable
{
    private static final long serialVersionUID = 669411466224798685L;

    /** Single panel, single swing, to left */
    public static final DoorOperationType SINGLE_SWING_LEFT = new DoorOperationType(
            "SINGLE_SWING_LEFT", DoorInfo.OperationType.SINGLE_SWING_LEFT);

    /** Single panel, single swing, to right */
    public static final DoorOperationType SINGLE_SWING_RIGHT = new DoorOperationType(
            "SINGLE_SWING_RIGHT", DoorInfo.OperationType.SINGLE_SWING_RIGHT);

    /** Double panel single swing */
    public static final DoorOperationType DOUBLE_DOOR_SINGLE_SWING = new DoorOperationType(
            "DOUBLE_DOOR_SINGLE_SWING", DoorInfo.OperationType.DOUBLE_DOOR_SINGLE_SWING);

    /**
     * Double panel single swing, opposite hand.
     */
    public static final DoorOperationType DOUBLE_DOOR_SINGLE_SWING_OPPOSITE_LEFT = new DoorOperationType(
            "DOUBLE_DOOR_SINGLE_SWING_OPPOSITE_LEFT",
            DoorInfo.OperationType.DOUBLE_DOOR_SINGLE_SWING_OPPOSITE_LEFT);
    /**
     * Like its left counterpart, this constant counts as single swing and as double panel in the
     * predicates below, but isSwingPanelSingleSide leaves it out.
     */
    public static final DoorOperationType DOUBLE_DOOR_SINGLE_SWING_OPPOSITE_RIGHT = new DoorOperationType(
            "DOUBLE_DOOR_SINGLE_SWING_OPPOSITE_RIGHT",
            DoorInfo.OperationType.DOUBLE_DOOR_SINGLE_SWING_OPPOSITE_RIGHT);

    /** Single panel, double swing, to left */
    public static final DoorOperationType DOUBLE_SWING_LEFT = new DoorOperationType(
            "DOUBLE_SWING_LEFT",
            DoorInfo.OperationType.DOUBLE_SWING_LEFT);

    /** Single panel, double swing, to right */
    public static final DoorOperationType DOUBLE_SWING_RIGHT = new DoorOperationType(
            "DOUBLE_SWING_RIGHT",
            DoorInfo.OperationType.DOUBLE_SWING_RIGHT);

    /** Double panel, double swing */
    public static final DoorOperationType DOUBLE_DOOR_DOUBLE_SWING = new DoorOperationType(
            "DOUBLE_DOOR_DOUBLE_SWING", DoorInfo.OperationType.DOUBLE_DOOR_DOUBLE_SWING);

    /** Single panel, sliding to left */
    public static final DoorOperationType SLIDING_TO_LEFT = new DoorOperationType(
            "SLIDING_TO_LEFT",
            DoorInfo.OperationType.SLIDING_TO_LEFT);

    /** Single panel, sliding to right */
    public static final DoorOperationType SLIDING_TO_RIGHT = new DoorOperationType(
            "SLIDING_TO_RIGHT",
            DoorInfo.OperationType.SLIDING_TO_RIGHT);

    /** Double panel, sliding */
    public static final DoorOperationType DOUBLE_DOOR_SLIDING = new DoorOperationType(
            "DOUBLE_DOOR_SLIDING",
            DoorInfo.OperationType.DOUBLE_DOOR_SLIDING);

    /** Single panel, folding to left */
    public static final DoorOperationType FOLDING_TO_LEFT = new DoorOperationType(
            "FOLDING_TO_LEFT",
            DoorInfo.OperationType.FOLDING_TO_LEFT);

    /** Single panel, folding to right */
    public static final DoorOperationType FOLDING_TO_RIGHT = new DoorOperationType(
            "FOLDING_TO_RIGHT",
            DoorInfo.OperationType.FOLDING_TO_RIGHT);

    /** Double panel, folding */
    public static final DoorOperationType DOUBLE_DOOR_FOLDING = new DoorOperationType(
            "DOUBLE_DOOR_FOLDING",
            DoorInfo.OperationType.DOUBLE_DOOR_FOLDING);

    /** Revolving panel */
    public static final DoorOperationType REVOLVING = new DoorOperationType(
            "REVOLVING",
            DoorInfo.OperationType.REVOLVING);

    /** Rolling door */
    public static final DoorOperationType ROLLINGUP = new DoorOperationType(
            "ROLLINGUP",
            DoorInfo.OperationType.ROLLINGUP);

    public static final DoorOperationType USERDEFINED = new DoorOperationType(
            "USERDEFINED",
            DoorInfo.OperationType.USERDEFINED);

    /**
     * This is the fallback value. get returns it for a null or unknown key, and readResolve
     * returns it for an ordinal past the end of ALL_VALUES. Its key is NOTDEFINED while its
     * DoorInfo value is UNDEFINED.
     */
    public static final DoorOperationType NOTDEFINED = new DoorOperationType(
            "NOTDEFINED",
            DoorInfo.OperationType.UNDEFINED);

    /**
     * This array must list every constant in declaration order, because readResolve indexes it by
     * ordinal. A constant added without being placed here at the matching position would map
     * deserialized values to the wrong constant.
     */
    private static final DoorOperationType[] ALL_VALUES = {
            SINGLE_SWING_LEFT,
            SINGLE_SWING_RIGHT,
            DOUBLE_DOOR_SINGLE_SWING,
            DOUBLE_DOOR_SINGLE_SWING_OPPOSITE_LEFT,
            DOUBLE_DOOR_SINGLE_SWING_OPPOSITE_RIGHT,
            DOUBLE_SWING_LEFT,
            DOUBLE_SWING_RIGHT,
            DOUBLE_DOOR_DOUBLE_SWING,
            SLIDING_TO_LEFT,
            SLIDING_TO_RIGHT,
            DOUBLE_DOOR_SLIDING,
            FOLDING_TO_LEFT,
            FOLDING_TO_RIGHT,
            DOUBLE_DOOR_FOLDING,
            REVOLVING,
            ROLLINGUP,
            USERDEFINED,
            NOTDEFINED
    };

    /**
     * Static initializers run in textual order, so the constants above are built while this field
     * still holds its default 0 and are numbered 0 to 17. This assignment then sets the counter
     * back to 0.
     */
    private static int instanceCount = 0;

    private final String key;

    private final String name;

    /**
     * The field is transient, so a deserialized copy carries null here; readResolve swaps that
     * copy for the shared constant, which holds the real value.
     */
    private final transient DoorInfo.OperationType infoOperationType;

    /**
     * The ordinal is serialized with the object, and readResolve uses it as the index into
     * ALL_VALUES.
     */
    private int ordinal = instanceCount++;

    /**
     * Does a linear, case-sensitive scan over ALL_VALUES comparing keys. For example,
     * get("REVOLVING") returns REVOLVING, while get("revolving") or get(null) returns NOTDEFINED
     * rather than null.
     */
    public static DoorOperationType get( String key )
    {
        if ( key != null ) {
            for ( int i = 0; i < ALL_VALUES.length; i++ ) {
                if ( ALL_VALUES[i].key.equals( key ) ) {
                    return ALL_VALUES[i];
                }
            }
        }
        return NOTDEFINED;
    }

    private DoorOperationType( String key, DoorInfo.OperationType infoOperationType )
    {
        this.key = key;
        // The display name comes from the resource key "DoorOperationType." plus the key, such as
        // DoorOperationType.SLIDING_TO_LEFT, and is fixed when the constant is created.
        this.name = ConstructionRes.getString( "DoorOperationType." + key );
        this.infoOperationType = infoOperationType;
    }

    private Object readResolve()
    {
        return ordinal < ALL_VALUES.length ? ALL_VALUES[ordinal] : NOTDEFINED;
    }

    @Override
    public String toString()
    {
        return name;
    }

    public DoorInfo.OperationType getInfoOperationType()
    {
        return infoOperationType;
    }

    public boolean isSwingPanel()
    {
        return isSingleSwingPanel() || isDoubleSwingPanel();
    }

    /**
     * Narrower than isSingleSwingPanel: the two opposite-hand double-door constants return false
     * here.
     */
    public boolean isSwingPanelSingleSide()
    {
        return this == SINGLE_SWING_LEFT || this == SINGLE_SWING_RIGHT
                || this == DOUBLE_DOOR_SINGLE_SWING;
    }

    public boolean isFoldingPanel()
    {
        return this == FOLDING_TO_LEFT || this == FOLDING_TO_RIGHT || this == DOUBLE_DOOR_FOLDING;
    }

    public boolean isSlidingPanel()
    {
        return this == SLIDING_TO_LEFT || this == SLIDING_TO_RIGHT || this == DOUBLE_DOOR_SLIDING;
    }

    public boolean isSingleSwingPanel()
    {
        return this == SINGLE_SWING_LEFT
                || this == SINGLE_SWING_RIGHT
                || this == DOUBLE_DOOR_SINGLE_SWING
                || this == DOUBLE_DOOR_SINGLE_SWING_OPPOSITE_LEFT
                || this == DOUBLE_DOOR_SINGLE_SWING_OPPOSITE_RIGHT;
    }

    public boolean isDoubleSwingPanel()
    {
        return this == DOUBLE_SWING_LEFT
                || this == DOUBLE_SWING_RIGHT
                || this == DOUBLE_DOOR_DOUBLE_SWING;
    }

    /**
     * Covers only the single-panel swing, double-swing, folding and sliding constants. REVOLVING,
     * ROLLINGUP, USERDEFINED and NOTDEFINED belong neither to this set nor to isDoublePanel.
     */
    public boolean isSinglePanel()
    {
        return this == DOUBLE_SWING_LEFT || this == DOUBLE_SWING_RIGHT
                || this == SINGLE_SWING_LEFT || this == SINGLE_SWING_RIGHT
                || this == FOLDING_TO_LEFT || this == FOLDING_TO_RIGHT
                || this == SLIDING_TO_LEFT || this == SLIDING_TO_RIGHT;
    }

    public boolean isDoublePanel()
    {
        return this == DOUBLE_DOOR_SINGLE_SWING || this == DOUBLE_DOOR_DOUBLE_SWING
                || this == DOUBLE_DOOR_SINGLE_SWING_OPPOSITE_LEFT
                || this == DOUBLE_DOOR_SINGLE_SWING_OPPOSITE_RIGHT
                || this == DOUBLE_DOOR_FOLDING || this == DOUBLE_DOOR_SLIDING;
    }

    /**
     * A plain Java enum, so unlike the outer class its constants keep their identity through
     * serialization without a readResolve.
     */
    public enum IfcPanelPosition
    {
        LEFT,
        MIDDLE,
        RIGHT,
        NOTDEFINED;
    }
}
