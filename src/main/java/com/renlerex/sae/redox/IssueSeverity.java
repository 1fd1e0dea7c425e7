package com.renlerex.sae.redox;

import com.renlerex.icons.Icons;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Class which represents different severities of an issue.
 */
@ExtensionInterface
public class IssueSeverity
    implements Serializable, Comparable
{
    static final long serialVersionUID = 6697264407751866598L;
    private static final ImageIcon greyIcon =
        Icons.getIcon("/icons/checking/severity_16x16.png");
    /**
     * Declared before MAJOR, NORMAL and MINOR so it is already 0 when their constructors run,
     * giving them indexes 0, 1 and 2. These must match the order of ALL_PRIORITIES, or readResolve
     * maps stored values to the wrong severity.
     */
    private static int instanceCounter = 0;

    /**
     * Icons and their paths are not serialized; readResolve returns a static instance whose fields
     * are set.
     */
    private transient Icon icon = null;
    private transient Icon categoryIcon = null;
    private final transient String iconPath;
    private final transient String categoryIconPath;
    private int serializationIndex = 0;

    private final int priority;
    private final String name;

    public static final IssueSeverity MAJOR = new IssueSeverity(10, "MAJOR", "major_16x16.png");
    public static final IssueSeverity NORMAL = new IssueSeverity(20, "NORMAL", "normal_16x16.png");
    public static final IssueSeverity MINOR = new IssueSeverity(30, "MINOR", "minor_16x16.png");

    public static final IssueSeverity[] ALL_PRIORITIES = {MAJOR, NORMAL, MINOR};

    private IssueSeverity(int inPriority, String inName, String inIconName)
    {
        priority = inPriority;
        name = inName;
        iconPath = "/icons/checking/" + inIconName;
        categoryIconPath = "/icons/result/category_" + inIconName;

        serializationIndex = instanceCounter++;
    }

    /**
     * Support serialization to static instances
     * 
     * @return The severity instance
     */
    private Object readResolve()
    {
        // Out-of-range indexes fall back to MINOR.
        return serializationIndex < ALL_PRIORITIES.length ? ALL_PRIORITIES[serializationIndex]
            : MINOR;
    }

    public static ImageIcon getGreyIcon()
    {
        return greyIcon;
    }

    /**
     * @return All priorities, from most to least severe
     */
    public static IssueSeverity[] getAllPriorities()
    {
        return ALL_PRIORITIES;
    }

    /**
     * Compares this object to another IssueSeverity object, the highest severity has lowest priority
     * value
     *
     * @return positive integer if this object is of higher severity, 0 if same or not a severity and
     * a negative integer if this object is of lower severity.
     * @see java.lang.Comparable#compareTo(Object)
     */
    @Override
    public int compareTo(Object inObject)
    {
        if (inObject instanceof IssueSeverity) {
            // Lower priority values are more severe: MAJOR against MINOR gives 30 - 10 = 20, so an
            // ascending sort puts MINOR first. The values are small, so the subtraction cannot
            // overflow.
            return ((IssueSeverity) inObject).getPriority() - getPriority();
        } else {
            return 0;
        }
    }

    /**
     * Gets a severity icon
     *
     * @return Icon
     */
    public Icon getIcon()
    {
        if (icon == null) {
            icon = Icons.getIcon(iconPath);
        }
        return icon;
    }

    /**
     * Gets a category icon
     *
     * @return Icon
     */
    public Icon getCategoryIcon()
    {
        if (categoryIcon == null) {
            categoryIcon = Icons.getIcon(categoryIconPath);
        }
        return categoryIcon;
    }

    /**
     * Gets a priority integer index for sorting purposes. The highest severity has the lowest
     * index.
     *
     * @return Priority integer index
     */
    public int getPriority()
    {
        return priority;
    }

    /**
     * @return Name of the severity
     */
    public String getName()
    {
        return name;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return name;
    }
}
