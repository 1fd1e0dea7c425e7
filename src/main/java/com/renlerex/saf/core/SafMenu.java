package com.renlerex.saf.core;

import com.renlerex.util.extensions.ExtensionInterface;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * A menu component.
 */
@ExtensionInterface
public class SafMenu extends JMenu
{

    private static final long serialVersionUID = 1L;

    /**
     * Creates a menu with the given name.
     */
    public SafMenu(final String name)
    {
        super(name);
        // A heavyweight popup lets the menu show above heavyweight AWT components.
        getPopupMenu().setLightWeightPopupEnabled(false);
    }

    /**
     * Adds a group of actions.
     * @param actions an array of <code>Action</code> objects to add;
     *        a <code>null</code> element creates a separator.
     */
    public final void add(Action[] actions)
    {
        for (int i = 0; i < actions.length; i++)
        {
            // A null entry becomes a separator.
            if (actions[i] == null)
                addSeparator();
            else
                add(actions[i]);
        }
    }

    /**
     * Creates a special menu item. If the Action is a SafAction and returns false from
     * <code>{@link AbstractSafAction#isEnoughModules()}</code> the menu item is empty.
     * @see AbstractSafAction
     */
    public final JMenuItem add(Action action)
    {
        // instanceof is false for null, so a null action stays not added.
        boolean doAdd = (action != null);

        if (action instanceof AbstractSafAction)
            doAdd = ((AbstractSafAction) action).isEnoughModules();

        // A skipped action gets a new JMenuItem that is not in the menu, so callers always receive
        // a non-null item.
        return doAdd ? super.add(action) : new JMenuItem();
    }
}
