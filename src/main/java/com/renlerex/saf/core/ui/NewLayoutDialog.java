/*
 * Shows a dialog with a labelled name field. On OK, it checks the trimmed name against the display
 * names of the perspective panel's layouts. An empty name keeps the dialog open without a message,
 * and a duplicate shows a warning and keeps it open. Only a new name closes the dialog, creates a
 * layout of that name, adds it to the panel and selects it.
 */
package com.renlerex.saf.core.ui;

import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.Perspective;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.text.MessageFormat;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks the name of a new view layout and adds an empty layout of that name to the perspective,
 * as its selected layout.
 */
@ExtensionInterface
public class NewLayoutDialog extends OkCancelDialog
{
    private static final long serialVersionUID = 1L;

    /** The field of the name. */
    public final JTextField textField = new JTextField(20);

    private final Perspective perspective;

    public NewLayoutDialog(Perspective perspective)
    {
        super(Application.getApplication().getFrame(),
            Application.getResources().getString("NewLayoutDialog.Title"));
        this.perspective = perspective;
        initialize();
    }

    @Override
    protected JComponent getCustomComponent()
    {
        JPanel panel = new JPanel(new BorderLayout(0, 4));
        panel.add(new JLabel(Application.getResources().getString("NewLayoutDialog.Name")),
            BorderLayout.NORTH);
        panel.add(textField, BorderLayout.CENTER);
        return panel;
    }

    @Override
    protected void okPressed()
    {
        // The name is trimmed, so "  Plan " and "Plan" count as the same name. The comparison with
        // existing names is case-sensitive, so "plan" is accepted next to "Plan".
        String name = textField.getText().trim();
        if (name.isEmpty())
        {
            return;
        }
        PerspectivePanel panel = perspective.getPerspectivePanel();
        for (ViewLayout layout : panel.getViewLayouts())
        {
            if (name.equals(layout.getDisplayName()))
            {
                // The warning is owned by this dialog, so it appears over it. The format puts the
                // typed name into the placeholder of the resource text.
                JOptionPane.showMessageDialog(this, MessageFormat.format(
                    Application.getResources().getString("PerspectivePanel.Duplicate_Layout"), name),
                    "", JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
        super.okPressed();
        ViewLayout layout = new ViewLayout(name, null);
        panel.addViewLayout(layout);
        panel.setSelectedLayout(layout);
    }
}
