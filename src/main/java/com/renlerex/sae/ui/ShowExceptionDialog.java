package com.renlerex.sae.ui;

import com.renlerex.sae.res.SaeRes;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows an error message with the details of the exception that caused it.
 */
@ExtensionInterface
public final class ShowExceptionDialog
{
    private ShowExceptionDialog()
    {
    }

    /**
     * @param parent the component the dialog is shown over
     * @param title the title
     * @param message the message
     * @param throwable the cause, or null
     */
    public static void show(Component parent, String title, String message, Throwable throwable)
    {
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.add(new JLabel("<html>" + message + "</html>"), BorderLayout.NORTH);
        if (throwable != null)
        {
            StringWriter details = new StringWriter();
            throwable.printStackTrace(new PrintWriter(details));
            JTextArea text = new JTextArea(details.toString());
            text.setEditable(false);
            JScrollPane scroll = new JScrollPane(text);
            scroll.setPreferredSize(new Dimension(500, 200));
            panel.add(new JLabel(SaeRes.getString("ShowExceptionDialog.Details")), BorderLayout.CENTER);
            panel.add(scroll, BorderLayout.SOUTH);
        }
        JOptionPane.showMessageDialog(parent, panel, title, JOptionPane.ERROR_MESSAGE);
    }
}
