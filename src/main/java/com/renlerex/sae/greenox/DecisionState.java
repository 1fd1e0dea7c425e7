package com.renlerex.sae.greenox;

import com.renlerex.icons.Icons;
import com.renlerex.sae.res.SaeRes;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * States that are legal values for problems when evaluating {@link Constraint Constraint}s.
 */

@ExtensionInterface
public class DecisionState implements Serializable, Comparable
{
	/**
	 * Written into every serialized state; changing it makes previously written streams
	 * unreadable.
	 */
	static final long serialVersionUID = 9111154712073740088L;

	/** Used for serialization. */
    private static int instanceCount = 0;

    /** Used for serialization. */
    private final int index = instanceCount ++;

    /** The name of the constraint result. */
    private final transient String decisionName;

    /** A value to compare the importance of this constraint result against other result. */
    private transient int rank = 0;
    
    /** The file path of the icon for this decision state */
    private final transient String iconPath;

    /** The file path of the folder icon for this decision state */
    private final transient String folderIconPath;

    /** The icon for this decision state */
    private transient Icon icon = null;

    /** The icon for folder */
    private transient Icon folderIcon = null;

    /** The accepted decision state. */
    public static final DecisionState ACCEPTED = new DecisionState("ACCEPT", 2, "/icons/checking/accepted_16x16.png", "/icons/result/folder_passed_16x16.png");

    /** The rejected decision state. */
    public static final DecisionState REJECTED = new DecisionState("REJECT", 3, "/icons/checking/rejected_16x16.png", "/icons/result/folder_rejected_16x16.png");

    /** The undefined decision state */
    public static final DecisionState UNDEFINED = new DecisionState("NONE", 1, "/icons/toolbar/empty_16x16.png", "/icons/toolbar/empty_16x16.png");

    /** The information decision state. */
    public static final DecisionState INFORMATION = new DecisionState("INFO", 0, "/icons/toolbar/component_viewer_16x16.png", "/icons/toolbar/component_viewer_16x16.png");
    
    /** The available options. */
    private static final DecisionState[] options = { ACCEPTED, REJECTED, UNDEFINED, INFORMATION };
    
    /**
     * The constraint satisfied alias (to be deserialized as {@link #ACCEPTED}).
     */
    private static final DecisionState acceptedAlias = new DecisionState("ACCEPT", 2)
    {
		static final long serialVersionUID = -4023622375833094080L;

		// Each alias replaces itself on deserialization, so its own rank, index and missing icons
		// never reach callers; this subclass always reads back as ACCEPTED.
		@Override
        public Object readResolve()
        {
            return ACCEPTED;
        }
    };

    /** The constraint violated alias (to be deserialized as {@link #REJECTED}). */
    private static final DecisionState rejectedAlias = new DecisionState("REJECT", 5)
    {
		static final long serialVersionUID = -8621264719471126497L;

		@Override
        public Object readResolve()
        {
            return REJECTED;
        }
    };

    /** The constraint irrelevant alias (to be deserialized as {@link #UNDEFINED}). */
    private static final DecisionState undefinedAlias = new DecisionState("NONE", 3)
    {
		static final long serialVersionUID = -1892397913105818302L;

		@Override
        public Object readResolve()
        {
            return UNDEFINED;
        }
    };

    /** The constraint don't know alias (to be deserialized as {@link #UNDEFINED}). */
    private static final DecisionState dontKnowState = new DecisionState("DONTKNOW", 4)
    {
		static final long serialVersionUID = -1250462141275979091L;

		// DONTKNOW, like NONE and MIXED, reads back as UNDEFINED.
		@Override
        public Object readResolve()
        {
            return UNDEFINED;
        }
    };

    /** The constraint mixed state alias (to be deserialized as {@link #UNDEFINED}). */
    private static final DecisionState mixedState = new DecisionState("MIXED", 0)
    {
		static final long serialVersionUID = -1680802517776361895L;

		@Override
        public Object readResolve()
        {
            return UNDEFINED;
        }
    };

    /** The constraint IGNORE state alias (to be deserialized as {@link #INFORMATION}). */
    private static final DecisionState ignoreState = new DecisionState("IGNORE", 1)
    {
		static final long serialVersionUID = 5298799996516282276L;

		// IGNORE reads back as INFORMATION, not as an undefined state.
		@Override
        public Object readResolve()
        {
            return INFORMATION;
        }
    };

    /**
     * Only the four shared options pass icon paths. Aliases pass null through the two-argument
     * constructor, so their icon getters return null.
     */
    private DecisionState(String decisionNameResId, int rank, String iconPath, String folderIconPath)
    {
        decisionName = decisionNameResId;
        this.rank = rank;
        this.iconPath = iconPath;
        this.folderIconPath = folderIconPath;
    }

    /**
     * Get the icon for this decision state
     * @return Icon associated with the decision state
     */
    public Icon getIcon()
    {
        if (icon == null && iconPath != null)
        {
            // Loaded on the first request and then cached in this instance.
            icon = Icons.getIcon(iconPath);
        }
        return icon;
    }

    /**
     * Get the icon for folder
     * @return Icon for folder
     */
    public Icon getFolderIcon()
    {
        if (folderIcon == null && folderIconPath != null)
        {
            folderIcon = Icons.getIcon(folderIconPath);
        }
        return folderIcon;
    }

    public static DecisionState[] getDecisionStateOptions()
    {
        // Returns the shared array itself; writing into it changes what readResolve maps indexes
        // to.
        return options;
    }

    /**
     * Resolves a deserialized instance to the matching shared option.
     */
    public Object readResolve()
    {
        // index is the only non-transient field. It comes from the static counter in declaration
        // order: ACCEPTED 0, REJECTED 1, UNDEFINED 2, INFORMATION 3, then the aliases 4 to 9. Any
        // index past the options falls back to UNDEFINED, and reordering the static declarations
        // changes what stored states resolve to.
        return index < options.length ? options[index] : UNDEFINED;
    }

    /**
     * @return The names of the results
     */
    public final String getDecisionName()
    {
        return decisionName;
    }

    /**
     * @see java.lang.Object#toString()
     * 
     * @return The string representation for the result.
     */
    @Override
    public String toString()
    {
        // decisionName is a resource key, such as "ACCEPT", that is looked up for display.
        return SaeRes.getString(decisionName);
    }

    /**
     * Compare this decision state according to its importance
     * @see Comparable#compareTo(Object)
     * 
     * @param o the other decision state
     */
    @Override
    public int compareTo(Object o)
    {
        // Ranks order states by importance: INFORMATION 0, UNDEFINED 1, ACCEPTED 2, REJECTED 3.
        // Comparing REJECTED with INFORMATION gives 3. A non-DecisionState argument throws
        // ClassCastException.
        return rank - ((DecisionState)o).rank;
    }

    /**
     * Construct a result
     * 
     * @param decisionNameResId The resource id for the name
     * @param rank A value for comparison
     */
    private DecisionState(String decisionNameResId, int rank)
    {
        this(decisionNameResId, rank, null, null);
    }
}
