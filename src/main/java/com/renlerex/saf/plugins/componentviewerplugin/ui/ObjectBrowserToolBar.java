package com.renlerex.saf.plugins.componentviewerplugin.ui;

import com.renlerex.icons.Icons;
import com.renlerex.sae.ui.ObjectSelectedEvent;
import com.renlerex.sae.ui.ObjectSelectedListener;
import com.renlerex.saf.plugins.componentviewerplugin.ComponentViewerPlugin;
import com.renlerex.sai.pmi.IObject;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.vecmath.Color3f;

/**
 * The navigation tool bar of the component viewer: it keeps the history of the viewed objects,
 * like a browser, and goes back and forward in it.
 */
@ExtensionInterface
public class ObjectBrowserToolBar extends JToolBar
{
    private static final long serialVersionUID = 1L;

    /** The colour the viewed object is highlighted with in the 3D view. */
    public static final Color3f SELECTION_COLOR = new Color3f(0.0f, 1.0f, 1.0f);

    private final ArrayList<ObjectSelectedListener> listeners = new ArrayList<ObjectSelectedListener>();
    private final ArrayList<IObject> history = new ArrayList<IObject>();
    private int current = -1;
    private final JButton backButton = new JButton(Icons.getIcon("/icons/toolbar/back_16x16.png"));
    private final JButton forwardButton = new JButton(Icons.getIcon("/icons/toolbar/forward_16x16.png"));

    /**
     * @param panel the panel whose objects the tool bar navigates; it registers itself as a
     *            listener
     */
    public ObjectBrowserToolBar(DefaultComponentViewerPanel panel)
    {
        setFloatable(false);
        backButton.setToolTipText(ComponentViewerPlugin.getInstance().getString("ObjectBrowserToolBar.Back"));
        forwardButton.setToolTipText(ComponentViewerPlugin.getInstance().getString("ObjectBrowserToolBar.Forward"));
        backButton.addActionListener(e -> go(current - 1));
        forwardButton.addActionListener(e -> go(current + 1));
        add(backButton);
        add(forwardButton);
        updateButtons();
    }

    /**
     * Tells the listener which object is to be shown.
     */
    public void addObjectSelectedListener(ObjectSelectedListener listener)
    {
        listeners.add(listener);
    }

    /**
     * @return the object shown, or null
     */
    public IObject getObject()
    {
        return current >= 0 ? history.get(current) : null;
    }

    /**
     * Shows the object and makes it the last one of the history; the objects viewed after the
     * current one are dropped.
     */
    public void addObject(IObject object)
    {
        while (history.size() > current + 1)
        {
            history.remove(history.size() - 1);
        }
        if (object != null && getObject() != object)
        {
            history.add(object);
            current = history.size() - 1;
        }
        show(getObject());
    }

    /**
     * Shows the object as {@link #addObject(IObject)} does; the view is built the same whether or
     * not the object is expanded in a tree.
     */
    public void addObject(IObject object, boolean expandInTree)
    {
        addObject(object);
    }

    /**
     * Forgets the history.
     */
    public void clearAll()
    {
        history.clear();
        current = -1;
        updateButtons();
    }

    /**
     * Drops the deleted objects from the history and updates the buttons.
     */
    public void update()
    {
        IObject shown = getObject();
        for (Iterator<IObject> it = history.iterator(); it.hasNext();)
        {
            if (it.next().isDeleted())
            {
                it.remove();
            }
        }
        current = shown != null ? history.indexOf(shown) : -1;
        if (current < 0)
        {
            current = history.size() - 1;
        }
        updateButtons();
    }

    private void go(int index)
    {
        if (index >= 0 && index < history.size())
        {
            current = index;
            show(history.get(index));
        }
    }

    private void show(IObject object)
    {
        ObjectSelectedEvent event = new ObjectSelectedEvent(this, object);
        for (ObjectSelectedListener listener : listeners)
        {
            listener.objectSelected(event);
        }
        updateButtons();
    }

    private void updateButtons()
    {
        backButton.setEnabled(current > 0);
        forwardButton.setEnabled(current >= 0 && current < history.size() - 1);
    }
}
