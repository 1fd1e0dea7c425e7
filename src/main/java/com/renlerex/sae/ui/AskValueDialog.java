package com.renlerex.sae.ui;

import com.renlerex.sae.res.SaeRes;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * A dialog for asking a value from the user
 */
@ExtensionInterface
public class AskValueDialog extends CenteredDialog
{
    private static final long serialVersionUID = 1L;

    private boolean returnStatus;
    private JOptionPane optionPane;
    private JTextComponent text = null;
    /**
     * options[0] is treated as OK. A choice counts as OK only when it equals this entry.
     */
    private Object[] options = new Object[] {SaeRes.getString("OK"), SaeRes.getString("CANCEL")};

    /**
     * Constructor
     *
     * @param owner The dialog's parent component
     * @param title The dialog title
     * @param arg The text dialog component contents
     * @param defaultString The default string
     */
    public AskValueDialog(Component owner, String title, String arg, String defaultString)
    {
        // Multiline is chosen only for a newline after the first character. A newline at index 0
        // does not count.
        this(owner, title, arg, defaultString, defaultString != null && defaultString.indexOf('\n') > 0);
    }

    /**
     * Constructor
     *
     * @param owner     The dialog's parent component
     * @param title     The dialog title
     * @param arg       The text dialog component contents
     */
    public AskValueDialog(Component owner, String title, String arg)
    {
        this(owner, title, arg, null, false);
    }

    /**
     * Constructor
     *
     * @param owner         The dialog's parent component
     * @param title         The dialog title
     * @param arg           The text dialog component contents
     * @param defaultString The default string
     * @param multiline     Default whether the answer is multiline
     */
    public AskValueDialog(Component owner, String title, String arg, String defaultString, boolean multiline)
    {
        // The dialog is modal, so setVisible(true) in showDialog blocks until the dialog is
        // hidden.
        super(JOptionPane.getFrameForComponent(owner), true);

        setTitle(title);

        JComponent component;
        if (multiline)
        {
            JScrollPane scroll = new JScrollPane();
            text = new JTextArea();
            scroll.getViewport().add(text);
            component = scroll;
        }
        else
        {
            JTextField textField = new JTextField();
            textField.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                     // Enter in the single-line field acts as pressing the first option.
                     optionPane.setValue(options[0]);
                }
            });
            text = textField;
            component = text;
        }
        // A null default string leaves the field empty.
        text.setText(defaultString);
        Object[] array = {arg, component};

        optionPane = new JOptionPane(array,
                                     JOptionPane.QUESTION_MESSAGE,
                                     JOptionPane.DEFAULT_OPTION,
                                     null, options, options[0]);

        setContentPane(optionPane);

        // Handle window closing correctly.
        this.setDefaultCloseOperation(javax.swing.
                                      WindowConstants.DO_NOTHING_ON_CLOSE);
        // Closing the window goes through the option pane, so it ends up in the cancel branch with
        // returnStatus false.
        this.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                /*
                 * Instead of directly closing the window, we're going to change the JOptionPane's
                 * value property.
                 */
                optionPane.setValue(new Integer(JOptionPane.CLOSED_OPTION));
            }
        });

        // Handle option panel button pressing actions
        optionPane.addPropertyChangeListener(new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                String prop = evt.getPropertyName();

                // Value changes made while hidden are ignored, including the reset below.
                if (isVisible()
                    && (evt.getSource() == optionPane)
                    && (JOptionPane.VALUE_PROPERTY.equals(prop) || JOptionPane.INPUT_VALUE_PROPERTY.equals(prop)))
                {
                    Object value = optionPane.getValue();

                    // The reset to UNINITIALIZED_VALUE fires another change event, which ends
                    // here.
                    if (value == JOptionPane.UNINITIALIZED_VALUE)
                    {
                        // Ignore reset
                        return;
                    }

                    // Reset the JOptionPane's value.
                    // If you don't do this, then if the user
                    // presses the same button next time, no
                    // property change event will be fired.

                    if (value.equals(options[0])) {
                        returnStatus = true;
                        setVisible(false);
                    } else { // user closed dialog or clicked cancel
                        returnStatus = false;
                        setVisible(false);
                    }
                    // The value is reset after hiding. This leaves the pane ready to fire again
                    // when the same button is chosen next time.
                    optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
                }
            }
        });

        pack();
    }

    /**
     * Set the options in the option panel
     *
     * @param option1   The first option button name
     * @param option2   The second option button name
     */
    public void setOptions(String option1, String option2)
    {
        // The first new option becomes the OK choice, and Enter in a single-line field selects it.
        options = new String[] {option1, option2};
        optionPane.setOptions(options);
        pack();
    }

    /**
     * Shows the dialog
     */
    public boolean showDialog()
    {
        Window dialogOwner = getOwner();

        if (dialogOwner != null)
        {
            this.setLocationRelativeTo(dialogOwner);
        }

        requestFocus();
        setVisible(true);
        // Reached after the modal dialog closes. The value is true only when the first option was
        // chosen.
        return returnStatus;
    }

    public String getText()
    {
        // Returns null when the dialog was cancelled or closed.
        return returnStatus ? text.getText() : null;
    }
}
