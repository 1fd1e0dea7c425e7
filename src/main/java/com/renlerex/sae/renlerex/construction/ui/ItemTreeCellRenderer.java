package com.renlerex.sae.renlerex.construction.ui;

import com.renlerex.icons.Icons;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.ui.ObjectTreeCellRenderer;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jdesktop.swingx.treetable.TreeTableNode;

/**
 * Shows items in trees with their display names and the icons of their classes. The icon of a
 * class is {@code /icons/component/<name>_16x16.png}, where the name is the simple class name in
 * lower case without the leading "S" of the model classes (SWall gives "wall"); a class without
 * an icon gets the icon of its nearest superclass that has one, or the default leaf icon. Icons
 * set for a class with the setters of {@link ObjectTreeCellRenderer} come first.
 */
@ExtensionInterface
public class ItemTreeCellRenderer extends ObjectTreeCellRenderer
{
    private static final long serialVersionUID = 1L;

    /** The icon of the classes that have none of their own. */
    public static final Icon DEFAULT_LEAF_ICON = UIManager.getIcon("Tree.leafIcon");

    /**
     * Shows the objects of the class, and of its subclasses, with the given icon, whether they
     * are leaves or open or closed folders.
     */
    public void setAllIcons(Icon icon, Class<?> cls)
    {
        setLeafIcon(icon, cls);
        setOpenIcon(icon, cls);
        setClosedIcon(icon, cls);
    }

    /**
     * @return the 16x16 icon of the class
     */
    @Override
    public Icon getLeafIcon(Class<?> cls)
    {
        Icon icon = super.getLeafIcon(cls);
        if (icon != getDefaultLeafIcon()) {
            return icon;
        }
        icon = findIcon(cls, "_16x16.png");
        return icon != null ? icon : DEFAULT_LEAF_ICON;
    }

    /**
     * @return the 32x32 icon of the class, or null if there is none
     */
    public Icon getLargeIcon(Class<?> cls)
    {
        return findIcon(cls, "_32x32.png");
    }

    private static Icon findIcon(Class<?> cls, String suffix)
    {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            String name = c.getSimpleName();
            if (name.length() > 1 && name.charAt(0) == 'S' && Character.isUpperCase(name.charAt(1))) {
                name = name.substring(1);
            }
            String key = "/icons/component/" + name.toLowerCase() + suffix;
            if (Icons.class.getResource(key) != null) {
                return Icons.getIcon(key);
            }
        }
        return null;
    }

    /**
     * @return the icon of the object's class, or of the class itself when the object is a class
     */
    public Icon getObjectLeafIcon(Object object)
    {
        if (object == null) {
            return DEFAULT_LEAF_ICON;
        }
        return getLeafIcon(object instanceof Class ? (Class<?>) object : object.getClass());
    }

    /**
     * @return the icon shown for the object as a leaf; subclasses override it for their own
     *         objects
     */
    public Icon getObjectIcon(Object object)
    {
        return getObjectLeafIcon(object);
    }

    /**
     * Items are shown by their display names.
     */
    @Override
    protected String getText(Object userObject)
    {
        return userObject instanceof Item ? ((Item) userObject).getDisplayName() : super.getText(userObject);
    }

    /**
     * Shows the user object of any kind of tree node; a leaf gets the icon of
     * {@link #getObjectIcon(Object)}.
     */
    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
        boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
        Object object = value;
        if (value instanceof TreeTableNode) {
            object = ((TreeTableNode) value).getUserObject();
        }
        else if (value instanceof DefaultMutableTreeNode) {
            object = ((DefaultMutableTreeNode) value).getUserObject();
        }
        super.getTreeCellRendererComponent(tree, object, selected, expanded, leaf, row, hasFocus);
        if (leaf && object != null) {
            setIcon(getObjectIcon(object));
        }
        return this;
    }
}
