/*
 * Reports the progress of a long operation that runs off the event dispatch thread: the operation
 * posts note and progress updates, polls a cancel flag, and finally calls close. The dialog is
 * built lazily by getDialog, and the caller shows it. Its Cancel button only sets the flag and the
 * window close control does nothing, so the dialog goes away only through close.
 */
package com.renlerex.sae.ui;

import com.renlerex.sae.res.SaeRes;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A dialog that shows the progress of a long operation, with a message, a note that the
 * operation updates, a progress bar and a Cancel button. The operation asks
 * {@link #isCanceled()} and ends with {@link #close()}.
 */
@ExtensionInterface
public class ProgressBarDialog
{
    private final Component parent;

    private final Object message;

    private final JLabel noteLabel;

    private final JProgressBar progressBar;

    /**
     * Volatile because the Cancel button writes it on the event dispatch thread while the
     * operation thread reads it through isCanceled.
     */
    private volatile boolean canceled = false;

    private JDialog dialog = null;

    private int millisToDecideToPopup = 500;

    private int millisToPopup = 2000;

    public ProgressBarDialog(Component parent, Object message, String note, int min, int max)
    {
        this.parent = parent;
        this.message = message;
        this.noteLabel = new JLabel(note);
        this.progressBar = new JProgressBar(min, max);
    }

    public JProgressBar getProgressBar()
    {
        return progressBar;
    }

    public void setMillisToDecideToPopup(int millis)
    {
        millisToDecideToPopup = millis;
    }

    public int getMillisToDecideToPopup()
    {
        return millisToDecideToPopup;
    }

    public void setMillisToPopup(int millis)
    {
        millisToPopup = millis;
    }

    public int getMillisToPopup()
    {
        return millisToPopup;
    }

    public void setNote(final String note)
    {
        // Swing components are touched only on the event dispatch thread, so the update is queued
        // there and a caller on the worker thread returns at once.
        SwingUtilities.invokeLater(() -> noteLabel.setText(note));
    }

    public void setProgress(final int value)
    {
        SwingUtilities.invokeLater(() -> progressBar.setValue(value));
    }

    public boolean isCanceled()
    {
        return canceled;
    }

    /**
     * The dialog, built on the first call.
     *
     * @param columns the number of columns of the button row; the Cancel button is the only one
     */
    public synchronized JDialog getDialog(int columns)
    {
        if (dialog == null)
        {
            // The owner is the parent itself when it is a window, otherwise the window that
            // contains it, or none for a null parent.
            Window owner = (parent instanceof Window) ? (Window) parent
                : (parent != null ? SwingUtilities.getWindowAncestor(parent) : null);
            // String.valueOf turns a null message into the text "null" for both the title and the
            // label.
            dialog = new JDialog(owner, String.valueOf(message));
            JPanel panel = new JPanel(new BorderLayout(0, 6));
            panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            panel.add(new JLabel(String.valueOf(message)), BorderLayout.NORTH);
            JPanel center = new JPanel(new BorderLayout(0, 4));
            center.add(noteLabel, BorderLayout.NORTH);
            center.add(progressBar, BorderLayout.CENTER);
            panel.add(center, BorderLayout.CENTER);
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
            JButton cancel = new JButton(SaeRes.getString("CANCEL"));
            cancel.addActionListener(e -> canceled = true);
            buttons.add(cancel);
            panel.add(buttons, BorderLayout.SOUTH);
            dialog.setContentPane(panel);
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            dialog.pack();
            // Centres the dialog on the parent, or on the screen when the parent is null.
            dialog.setLocationRelativeTo(parent);
        }
        return dialog;
    }

    /**
     * Ends the progress: the dialog is closed.
     */
    public void close()
    {
        // This runs on the event dispatch thread after any note or progress updates queued before
        // it; if the dialog was never built there is nothing to hide.
        SwingUtilities.invokeLater(() -> {
            if (dialog != null)
            {
                dialog.setVisible(false);
                dialog.dispose();
            }
        });
    }
}
