package com.renlerex.sae.redox;

import com.renlerex.icons.Icons;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * Enables the end-user to easily create a modal dialog box to alert the
 * user of new events and, if he chooses, request confirmation to proceed. Only
 * a single dialog will be open until the use has responded to it.
 * A dialog will have a title, a descriptive message
 * and either a single way to continue or multiple ways to continue.
 */
@ExtensionInterface
public class AlertDialog
{
    /**
     * Used for error messages.
     */
    public static final int ERROR_MESSAGE = JOptionPane.ERROR_MESSAGE;

    /**
     * Used for information messages.
     */
    public static final int INFORMATION_MESSAGE = JOptionPane.INFORMATION_MESSAGE;

    /**
     * Used for warning messages.
     */
    public static final int WARNING_MESSAGE = JOptionPane.WARNING_MESSAGE;

    /**
     * Used for questions.
     */
    public static final int QUESTION_MESSAGE = JOptionPane.QUESTION_MESSAGE;

    /**
     * For plain message with no icon.
     */
    public static final int PLAIN_MESSAGE = JOptionPane.PLAIN_MESSAGE;


    /**
     * Runs a modal alert dialog to alert the user of new events and,
     * if desired, request a response.
     *
     * @param title title of the dialog
     * @param message description of the issue which will be visible on the dialog
     * @param messageType an integer designating the kind of message this is;
     *  primarily used to determine the icon from the {@link UIManager}
     * @param options a single way to continue (if only one option available) or
     *  an array specifying the text to put on the buttons of options to confirm
     *  or cancel (if several options
     * @return the number on the array of options the button that the user
     *  clicked on (starting from 0)
     */
    public int runModal(
        String title, String message, int messageType, String[] options)
    {
        // A missing "appIcon.gif" makes the icon construction fail. The catch then leaves the icon
        // null, and the dialog uses the look-and-feel icon for messageType instead.
        ImageIcon icon = null;
        try {
            icon = Icons.getIcon("appIcon.gif");
        } catch (Exception e) {
            icon = null;
        }
        // The beep sounds before the dialog opens, not after the user answers.
        Toolkit.getDefaultToolkit().beep();

        // The buttons come from options, and options[0] is the initially selected one, so options
        // must hold at least one entry. Closing the dialog without choosing returns
        // JOptionPane.CLOSED_OPTION (-1) instead of an index.
        return JOptionPane.showOptionDialog(
            null, message, title, PLAIN_MESSAGE, messageType, icon, options, options[0]);
    }

    /**
     * Runs a modal alert dialog to alert the user of new events and,
     * if desired, request a response.
     * Convenience method for faster handling of an alert dialog. Executes simple
     * instructions to create an alert dialog.
     *
     * @param title title of the dialog
     * @param message description of the issue which will be visible on the dialog
     * @param messageType an integer designating the kind of message this is;
     *  primarily used to determine the icon from the {@link UIManager}
     * @param options a single way to continue (if only one option available) or
     *  an array specifying the text to put on the buttons of options to confirm
     *  or cancel (if several options
     * @return the number on the array of options the button that the user
     *  clicked on (starting from 0)
     */
    public static int runModalDialog(
        String title, String message, int messageType, String[] options)
    {
        // Builds a fresh instance for each call, so calls share no state.
        return (new AlertDialog()).runModal(title, message, messageType, options);
    }
}
