package com.renlerex.saf.core;

import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;

/**
 * Shows the tips of {@link TipInterface} components and actions as callouts, one at a time and
 * each only once: the tip with the highest priority among those showing and not yet seen comes
 * next. The tips seen are remembered in the user preferences.
 */
@ExtensionInterface
public final class TipManager
{
    private static final Preferences SEEN_TIPS =
        Preferences.userNodeForPackage(TipManager.class).node("tips");

    private static Popup currentCallout = null;

    private TipManager()
    {
    }

    /**
     * Shows the next tip of the application frame.
     */
    public static void showNextCallout()
    {
        Application app = Application.getApplication();
        if (app != null && app.getFrame() != null)
        {
            showNextCallout(app.getFrame(), false);
        }
    }

    /**
     * Shows the next tip of the given window.
     *
     * @param root the window or panel whose components are searched
     * @param showSeen true to show the tip even if the user has already seen it
     */
    public static void showNextCallout(Container root, boolean showSeen)
    {
        if (root == null)
        {
            return;
        }
        Component[] best = new Component[1];
        TipInterface[] bestTip = new TipInterface[1];
        findTip(root, showSeen, best, bestTip);
        if (best[0] != null)
        {
            show(best[0], bestTip[0].getTip(), bestTip[0].getTipLocation());
        }
    }

    /**
     * Shows a tip on the given component.
     *
     * @param root unused when the target is given; the window searched otherwise
     * @param target the component the callout points at
     * @param showSeen true to show the tip even if the user has already seen it
     * @param focus true to move the keyboard focus to the target
     * @param tip the text; null takes the target's own tip or tool tip
     */
    public static void showNextCallout(Container root, Component target, boolean showSeen,
        boolean focus, String tip)
    {
        if (target == null)
        {
            showNextCallout(root, showSeen);
            return;
        }
        String text = tip;
        Point location = new Point(target.getWidth() / 2, target.getHeight() / 2);
        if (text == null && target instanceof TipInterface)
        {
            text = ((TipInterface) target).getTip();
            location = ((TipInterface) target).getTipLocation();
        }
        if (text == null && target instanceof JComponent)
        {
            text = ((JComponent) target).getToolTipText();
        }
        if (text == null || (!showSeen && isSeen(text)))
        {
            return;
        }
        if (focus)
        {
            target.requestFocusInWindow();
        }
        show(target, text, location);
    }

    private static void findTip(Component c, boolean showSeen, Component[] best,
        TipInterface[] bestTip)
    {
        if (!c.isShowing())
        {
            return;
        }
        TipInterface tip = null;
        if (c instanceof TipInterface)
        {
            tip = (TipInterface) c;
        }
        else if (c instanceof AbstractButton && ((AbstractButton) c).getAction() instanceof TipInterface)
        {
            tip = (TipInterface) ((AbstractButton) c).getAction();
        }
        if (tip != null && tip.getTip() != null && (showSeen || !isSeen(tip.getTip()))
            && (bestTip[0] == null || tip.getTipPriority() > bestTip[0].getTipPriority()))
        {
            best[0] = c;
            bestTip[0] = tip;
        }
        if (c instanceof Container)
        {
            for (Component child : ((Container) c).getComponents())
            {
                findTip(child, showSeen, best, bestTip);
            }
        }
    }

    private static boolean isSeen(String tip)
    {
        return SEEN_TIPS.getBoolean(key(tip), false);
    }

    private static String key(String tip)
    {
        return Integer.toHexString(tip.hashCode());
    }

    private static synchronized void show(final Component target, final String text, Point location)
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            final Point loc = location;
            SwingUtilities.invokeLater(() -> show(target, text, loc));
            return;
        }
        if (!target.isShowing())
        {
            return;
        }
        hide();
        SEEN_TIPS.putBoolean(key(text), true);
        Point p = (location != null) ? new Point(location) : new Point(0, 0);
        SwingUtilities.convertPointToScreen(p, target);
        JToolTip label = new JToolTip();
        label.setTipText(text.startsWith("<html>") ? text : "<html><body style='width:200px'>" + text);
        label.setBackground(new Color(255, 255, 220));
        label.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
        label.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                hide();
            }
        });
        Window owner = SwingUtilities.getWindowAncestor(target);
        currentCallout = PopupFactory.getSharedInstance().getPopup(owner, label, p.x, p.y);
        currentCallout.show();
    }

    /**
     * Hides the callout shown.
     */
    public static synchronized void hide()
    {
        if (currentCallout != null)
        {
            currentCallout.hide();
            currentCallout = null;
        }
    }
}
