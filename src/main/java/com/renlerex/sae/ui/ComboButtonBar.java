package com.renlerex.sae.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * A split button of a tool bar: the button performs the selected action, and the arrow beside
 * it opens a menu of all the actions, where choosing one performs it and makes it the selected
 * one. {@link #SEPARATOR} in the actions puts a separator in the menu.
 */
@ExtensionInterface
public class ComboButtonBar extends JPanel
{
    private static final long serialVersionUID = 1L;

    /** How the button shows the selected action. */
    public enum Style
    {
        /** Neither icon nor text: only the arrow is shown. */
        Empty,
        /** The icon only. */
        Icon,
        /** The text only. */
        Text,
        /** The icon and the text. */
        IconAndText
    }

    public static final Style EMPTY = Style.Empty;
    public static final Style ICON = Style.Icon;
    public static final Style TEXT = Style.Text;
    public static final Style ICON_TEXT = Style.IconAndText;

    /** Stands for a separator in the actions. */
    public static final Action SEPARATOR = null;

    private final Style style;

    private final int maxTextLength;

    private final JButton button = new JButton();

    private final JButton arrow = new BasicArrowButton(SwingConstants.SOUTH);

    private final JPopupMenu menu = new JPopupMenu();

    private Action[] actions = new Action[0];

    private Action selected = null;

    private boolean useLargeIcons = false;

    private final PropertyChangeListener selectedListener = new PropertyChangeListener()
    {
        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            showSelected();
        }
    };

    public ComboButtonBar(Style style)
    {
        this(style, Integer.MAX_VALUE);
    }

    /**
     * @param style how the button shows the selected action
     * @param maxTextLength the longest text shown on the button; longer texts are cut with "..."
     */
    public ComboButtonBar(Style style, int maxTextLength)
    {
        super(new FlowLayout(FlowLayout.LEFT, 0, 0));
        this.style = style;
        this.maxTextLength = maxTextLength;
        setOpaque(false);
        button.setFocusable(false);
        button.setMargin(new Insets(2, 2, 2, 2));
        button.setHorizontalTextPosition(SwingConstants.RIGHT);
        button.addActionListener(e -> {
            if (selected != null && selected.isEnabled())
            {
                selected.actionPerformed(new ActionEvent(ComboButtonBar.this, e.getID(),
                    e.getActionCommand()));
            }
        });
        arrow.setFocusable(false);
        arrow.addActionListener(e -> menu.show(arrow, 0, arrow.getHeight()));
        if (style != Style.Empty)
        {
            add(button);
        }
        add(arrow);
    }

    /**
     * Sets the actions. The first one that is no separator becomes the selected one.
     */
    public void setActions(Action[] newActions)
    {
        actions = (newActions != null) ? newActions.clone() : new Action[0];
        menu.removeAll();
        Action first = null;
        for (final Action action : actions)
        {
            if (action == SEPARATOR)
            {
                menu.addSeparator();
                continue;
            }
            if (first == null)
            {
                first = action;
            }
            JMenuItem item = new JMenuItem(action);
            item.addActionListener(e -> setSelectedAction(action));
            menu.add(item);
        }
        setSelectedAction(first);
    }

    /**
     * Whether the button shows the large icons of the actions (their "ICON" value) in place of
     * the small ones.
     */
    public void setUseLargeIcons(boolean useLargeIcons)
    {
        this.useLargeIcons = useLargeIcons;
        showSelected();
    }

    public Action[] getActions()
    {
        return actions.clone();
    }

    public Action getSelectedAction()
    {
        return selected;
    }

    /**
     * Makes the action at the index of the actions (separators included) the selected one.
     */
    public void setSelectedAction(int index)
    {
        if (index >= 0 && index < actions.length && actions[index] != SEPARATOR)
        {
            setSelectedAction(actions[index]);
        }
    }

    /**
     * Makes the action the one that the button performs.
     */
    public void setSelectedAction(Action action)
    {
        if (selected != null)
        {
            selected.removePropertyChangeListener(selectedListener);
        }
        selected = action;
        if (selected != null)
        {
            selected.addPropertyChangeListener(selectedListener);
        }
        showSelected();
    }

    private void showSelected()
    {
        if (selected == null)
        {
            button.setIcon(null);
            button.setText(null);
            button.setEnabled(false);
            return;
        }
        String text = (String) selected.getValue(Action.NAME);
        if (text != null && text.length() > maxTextLength)
        {
            text = text.substring(0, Math.max(0, maxTextLength - 3)) + "...";
        }
        Object icon = useLargeIcons && selected.getValue("ICON") != null ? selected.getValue("ICON")
            : selected.getValue(Action.SMALL_ICON);
        button.setIcon((style == Style.Icon || style == Style.IconAndText) ? (javax.swing.Icon) icon : null);
        button.setText((style == Style.Text || style == Style.IconAndText) ? text : null);
        button.setToolTipText((String) selected.getValue(Action.SHORT_DESCRIPTION));
        button.setEnabled(isEnabled() && selected.isEnabled());
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        arrow.setEnabled(enabled);
        button.setEnabled(enabled && selected != null && selected.isEnabled());
    }
}
