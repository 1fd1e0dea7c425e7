package com.renlerex.sae.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A tool bar button for an action: it shows the action's icon, and its text only when asked to.
 * A flat button paints its border only while the mouse is over it. When registered as a property
 * change listener of its action, the button follows the action's "ShortName", which tool bars show
 * as the button text.
 */
@ExtensionInterface
public class ToolBarButton extends JButton implements PropertyChangeListener
{
    private static final long serialVersionUID = 1L;

    /** The action value that holds the short text of a tool bar button. */
    public static final String SHORT_NAME = "ShortName";

    public ToolBarButton(Action action)
    {
        this(action, false, true);
    }

    /**
     * A flat button that shows the icon; its action is set afterwards.
     */
    public ToolBarButton(Icon icon)
    {
        this((Action) null, false, true);
        setIcon(icon);
    }

    /**
     * @param action the action of the button
     * @param showText whether the button shows text beside the icon
     * @param flat whether the border is painted only while the mouse is over the button
     */
    public ToolBarButton(Action action, boolean showText, boolean flat)
    {
        super(action);
        setHideActionText(!showText);
        setFocusable(false);
        setMargin(new Insets(2, 2, 2, 2));
        if (flat)
        {
            setBorderPainted(false);
            setContentAreaFilled(false);
            setRolloverEnabled(true);
            addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseEntered(MouseEvent e)
                {
                    if (isEnabled())
                    {
                        setBorderPainted(true);
                    }
                }

                @Override
                public void mouseExited(MouseEvent e)
                {
                    setBorderPainted(false);
                }
            });
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        if (SHORT_NAME.equals(evt.getPropertyName()))
        {
            setText((String) evt.getNewValue());
        }
    }
}
