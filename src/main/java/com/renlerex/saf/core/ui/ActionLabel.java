/*
 * Shows an Action as a clickable label, copying its icon, text and tooltip when the label is
 * built. Enabled state, name and tooltip then follow the action's property changes while the label
 * is displayable. A mouse press runs the action if it is enabled. createActionLabelPanel wraps
 * such a label, styled large and bold, in a panel when the action has its required modules.
 */
package com.renlerex.saf.core.ui;

import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

@ExtensionInterface
public class ActionLabel extends JLabel implements MouseListener, PropertyChangeListener
{
    private static final long serialVersionUID = 1L;

    private final Action action;

    public ActionLabel(Action action)
    {
        this.action = action;

        setEnabled(action.isEnabled());

        Object icon = action.getValue(Action.SMALL_ICON);

        if (icon instanceof Icon) {
            setIcon((Icon) icon);
        }

        // Prefers the action's LongName value and falls back to NAME; if neither is a String, the
        // label keeps no text.
        Object text = action.getValue("LongName");

        if (text instanceof String) {
            setText((String) text);
        } else {
            Object name = action.getValue(Action.NAME);

            if (name instanceof String) {
                setText((String) name);
            }
        }

        Object tooltip = action.getValue(Action.SHORT_DESCRIPTION);

        if (tooltip instanceof String) {
            setToolTipText((String) tooltip);
        }

        // The label listens to the action only while it is displayable; see addNotify and
        // removeNotify.

        addMouseListener(this);
    }

    /**
     * Attaches the listener when the label becomes displayable and re-reads the enabled state,
     * because changes made while detached were not heard.
     */
    @Override
    public void addNotify()
    {
        super.addNotify();
        action.addPropertyChangeListener(this);
        setEnabled(action.isEnabled());
    }

    @Override
    public void removeNotify()
    {
        // Detaching here keeps the action from holding on to a label that is no longer shown;
        // addNotify attaches it again.
        action.removePropertyChangeListener(this);
        super.removeNotify();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        if ("enabled".equals(evt.getPropertyName())) {
            setEnabled((Boolean) evt.getNewValue());
        }

        // A NAME change replaces the text even if the text was first taken from LongName.
        if (Action.NAME.equals(evt.getPropertyName())) {
            setText((String) evt.getNewValue());
        }

        if (Action.SHORT_DESCRIPTION.equals(evt.getPropertyName())) {
            setToolTipText((String) evt.getNewValue());
        }
    }

    @Override
    public void mousePressed(MouseEvent e)
    {
        // Fires on press rather than click, using the mouse event's source and id and an empty
        // command string; a disabled action ignores the press.
        if (action.isEnabled()) {
            action.actionPerformed(new ActionEvent(e.getSource(), e.getID(), ""));
            repaint();
        }
    }
    /**
     * The remaining MouseListener methods are required by the interface and do nothing.
     */
    @Override
    public void mouseReleased(MouseEvent e)
    {
    }

    @Override
    public void mouseClicked(MouseEvent e)
    {
    }

    @Override
    public void mouseEntered(MouseEvent e)
    {
    }

    @Override
    public void mouseExited(MouseEvent e)
    {
    }

    public static JPanel createActionLabelPanel(Action action)
    {
        boolean enoughModules = true;

        // Only an AbstractSafAction can report missing modules; any other action is treated as
        // having enough.
        if (action instanceof AbstractSafAction) {
            AbstractSafAction safAction = (AbstractSafAction) action;

            enoughModules = safAction.isEnoughModules();
        }

        JPanel actionPanel = new JPanel();

        // Without enough modules, the panel is returned empty with its default layout.
        if (enoughModules) {
            actionPanel.setLayout(new GridBagLayout());

            GridBagConstraints c = new GridBagConstraints();

            c.gridy = 1;
            c.gridx = 1;

            c.weighty = 1;
            c.weightx = 1;

            c.anchor = GridBagConstraints.NORTH;

            // The 40-pixel top inset, NORTH anchor and full weights place the label near the top
            // centre of the panel.
            c.insets = new Insets(40, 0, 0, 0);

            ActionLabel label = new ActionLabel(action);

            label.setFont(label.getFont().deriveFont(15f).deriveFont(Font.BOLD));

            label.setForeground(Application.getColor("ActionLabel.foreground", Colors.blue));

            actionPanel.add(label, c);
        }

        return actionPanel;
    }
}
