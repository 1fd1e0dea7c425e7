/*
 * Paints tree nodes by unwrapping a node to its user object, showing that object's text and
 * choosing a leaf, open or closed icon by the object's class. Icons are registered per class in
 * three maps. Lookup walks the class, its interfaces and its superclasses, and falls back to the
 * default icons when nothing matches.
 */
package com.renlerex.sae.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Tree cell renderer of an {@link IObjectTreeTable}: it shows the user object of the node, with
 * an icon chosen by the class of the object. Icons are looked up for the object's class and then
 * for its superclasses and interfaces; without one the default icons are used.
 */
@ExtensionInterface
public class ObjectTreeCellRenderer extends DefaultTreeCellRenderer
{
    private static final long serialVersionUID = 1L;

    /**
     * Each map holds the icons for one node state; registering a class twice replaces its earlier
     * icon.
     */
    private final Map<Class<?>, Icon> leafIcons = new HashMap<Class<?>, Icon>();
    private final Map<Class<?>, Icon> openIcons = new HashMap<Class<?>, Icon>();
    private final Map<Class<?>, Icon> closedIcons = new HashMap<Class<?>, Icon>();

    public void setLeafIcon(Icon icon, Class<?> objectClass)
    {
        leafIcons.put(objectClass, icon);
    }

    public void setOpenIcon(Icon icon, Class<?> objectClass)
    {
        openIcons.put(objectClass, icon);
    }

    public void setClosedIcon(Icon icon, Class<?> objectClass)
    {
        closedIcons.put(objectClass, icon);
    }

    public Icon getLeafIcon(Class<?> objectClass)
    {
        Icon icon = find(leafIcons, objectClass);
        return (icon != null) ? icon : getDefaultLeafIcon();
    }

    public Icon getOpenIcon(Class<?> objectClass)
    {
        Icon icon = find(openIcons, objectClass);
        return (icon != null) ? icon : getDefaultOpenIcon();
    }

    public Icon getClosedIcon(Class<?> objectClass)
    {
        Icon icon = find(closedIcons, objectClass);
        return (icon != null) ? icon : getDefaultClosedIcon();
    }

    private static Icon find(Map<Class<?>, Icon> icons, Class<?> objectClass)
    {
        if (objectClass == null || icons.isEmpty())
        {
            return null;
        }
        Icon icon = icons.get(objectClass);
        if (icon == null)
        {
            for (Class<?> i : objectClass.getInterfaces())
            {
                icon = find(icons, i);
                if (icon != null)
                {
                    return icon;
                }
            }
            icon = find(icons, objectClass.getSuperclass());
        }
        return icon;
    }

    /**
     * The text shown for a user object.
     */
    protected String getText(Object userObject)
    {
        return (userObject != null) ? userObject.toString() : "";
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
        boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
        // The icon is chosen from the wrapped object of an IObjectTreeTableNode; other values are
        // used as they are.
        Object userObject = (value instanceof IObjectTreeTableNode)
            ? ((IObjectTreeTableNode) value).getUserObject() : value;
        super.getTreeCellRendererComponent(tree, getText(userObject), selected, expanded, leaf, row,
            hasFocus);
        // This replaces the icon the superclass set; a null user object gives a null class and so
        // the default icons.
        Class<?> objectClass = (userObject != null) ? userObject.getClass() : null;
        if (leaf)
        {
            setIcon(getLeafIcon(objectClass));
        }
        else
        {
            setIcon(expanded ? getOpenIcon(objectClass) : getClosedIcon(objectClass));
        }
        return this;
    }
}
