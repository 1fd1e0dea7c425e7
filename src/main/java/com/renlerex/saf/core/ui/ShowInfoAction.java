package com.renlerex.saf.core.ui;

import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;
import javax.swing.JTextPane;

/**
 * An action that shows the given info text in a message dialog.
 */
@ExtensionInterface
public class ShowInfoAction extends AbstractSafAction {

    private static final long serialVersionUID = 1L;

    private final String infoText;

    private final String title;

    public ShowInfoAction(String infoText, int contextMask)
    {
        // The title defaults to the empty string, so the dialog shows no title text.
        this("", infoText, contextMask);
    }

    /**
     * Creates a new ShowInfoAction
     * @param title  the title of the info dialog
     * @param infoText  the actual text in the info dialog
     * @param contextMask  Mask to be used when checking if the action is enabled
     */
    public ShowInfoAction(String title, String infoText, int contextMask)
    {
        super("ShowInfoAction", Application.getResources(), contextMask);

        this.title = title;
        this.infoText = infoText;
        this.setEnabled(true);
    }


    @Override
    public void performAction(ActionEvent e)
    {
        Window parent = getWindowComponentFromEvent(e);
        JTextPane scrollPane = new JTextPane();
        // Only text that begins with the exact, case-sensitive prefix "<html" is rendered as HTML;
        // anything else is shown as plain text. infoText must not be null.
        if (infoText.startsWith("<html")) {
            scrollPane.setContentType("text/html");
        }
        scrollPane.setText(infoText);
        scrollPane.setEditable(false);
        scrollPane.setFocusable(false);
        // The pane is non-opaque so it blends into the dialog background instead of looking like
        // an input field.
        scrollPane.setOpaque(false);
        JOptionPane.showMessageDialog(parent,  scrollPane, title, JOptionPane.INFORMATION_MESSAGE);
    }
}
