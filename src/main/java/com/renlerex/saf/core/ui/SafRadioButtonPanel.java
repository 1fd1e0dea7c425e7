package com.renlerex.saf.core.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.GridLayout;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;

/**
 * A group of radio buttons on a panel, of which one is selected.
 */
@ExtensionInterface
public class SafRadioButtonPanel extends JPanel
{
    private static final long serialVersionUID = 1L;

    private final AbstractButton[] buttons;

    private final ButtonGroup group = new ButtonGroup();

    /**
     * @param buttons the buttons, in the order shown
     * @param title the title of the border, or null for none
     * @param vertical true to stack the buttons, false to put them in a row
     * @param selected the button selected first, or null for the first one
     */
    public SafRadioButtonPanel(AbstractButton[] buttons, String title, boolean vertical,
        AbstractButton selected)
    {
        super(vertical ? new GridLayout(0, 1) : new GridLayout(1, 0));
        this.buttons = buttons.clone();
        setOpaque(false);
        if (title != null)
        {
            setBorder(BorderFactory.createTitledBorder(title));
        }
        for (AbstractButton button : buttons)
        {
            group.add(button);
            add(button);
        }
        setSelectedButton((selected != null) ? selected : (buttons.length > 0 ? buttons[0] : null));
    }

    public void setSelectedButton(AbstractButton button)
    {
        if (button != null)
        {
            button.setSelected(true);
        }
    }

    /**
     * The selected button, or null.
     */
    public AbstractButton getSelectedButton()
    {
        for (AbstractButton button : buttons)
        {
            if (button.isSelected())
            {
                return button;
            }
        }
        return null;
    }

    /**
     * Listens to the selection changes of all the buttons.
     */
    public void addItemListener(ItemListener listener)
    {
        for (AbstractButton button : buttons)
        {
            button.addItemListener(listener);
        }
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        for (AbstractButton button : buttons)
        {
            button.setEnabled(enabled);
        }
    }
}
