/*
 * Builds a dialog that stacks the given commitable panels vertically, one under another, and
 * offers three buttons: Save (the relabelled OK button), Discard and Cancel. The constructor runs
 * initialize() only after the panel copy and the Save label are in place, because the
 * getCustomComponent and getButtons overrides below read them. Cancel passes the choice on to
 * every panel, and Discard only records it.
 */
package com.renlerex.saf.core.ui;

import com.renlerex.sae.ui.CommitablePanel;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.saf.core.Application;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Asks the user what to do with unsaved changes before closing. The panels show what is changed.
 * {@link #getButton()} tells the choice: {@link #SAVE} (the caller commits the panels),
 * {@link #DISCARD} (close without saving) or {@link #CANCEL} (do not close).
 */
@ExtensionInterface
public class CommitChangesDialog extends OkCancelDialog
{
    private static final long serialVersionUID = 1L;

    /** The user chose to save. */
    public static final int SAVE = OK;

    /** The user chose to close without saving. */
    public static final int DISCARD = 2;

    /**
     * This is the dialog's own copy of the panels, so later changes to the caller's collection do
     * not affect it. Its order is the order of the panels from top to bottom.
     */
    private final List<CommitablePanel> panels;

    private JButton discardButton = null;

    public CommitChangesDialog(Collection<? extends CommitablePanel> panels)
    {
        this(panels, Application.getResources().getString("CommitChangesDialog.Title"));
    }

    public CommitChangesDialog(Collection<? extends CommitablePanel> panels, String title)
    {
        // When no application is running, the dialog is created without an owner frame.
        super(Application.getApplication() != null ? Application.getApplication().getFrame() : null,
            title);
        this.panels = new ArrayList<CommitablePanel>(panels);
        getOkButton().setText(Application.getResources().getString("CommitChangesDialog.Save"));
        initialize();
    }

    @Override
    protected JComponent getCustomComponent()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        for (CommitablePanel p : panels)
        {
            panel.add(p);
        }
        return panel;
    }

    @Override
    protected Vector<JButton> getButtons()
    {
        Vector<JButton> buttons = new Vector<JButton>();
        buttons.add(getOkButton());
        // Discard sits between Save and Cancel.
        buttons.add(getDiscardButton());
        buttons.add(getCancelButton());
        return buttons;
    }

    /**
     * The button is built lazily, once, so every call to getButtons returns the same button.
     */
    private JButton getDiscardButton()
    {
        if (discardButton == null)
        {
            discardButton = new JButton(new AbstractAction(
                Application.getResources().getString("CommitChangesDialog.Discard"))
            {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // Records DISCARD and hides the dialog without calling cancel on any panel, so
                    // their edits are left as they are.
                    setButton(DISCARD);
                    setVisible(false);
                }
            });
        }
        return discardButton;
    }

    @Override
    protected void cancelPressed()
    {
        // Every panel cancels its edits first, and then the base dialog's cancel handling runs.
        for (CommitablePanel p : panels)
        {
            p.cancel();
        }
        super.cancelPressed();
    }
}
