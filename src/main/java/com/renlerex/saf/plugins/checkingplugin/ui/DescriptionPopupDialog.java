/*
 * Builds the body of an OK/Cancel dialog over the application frame for one ruleset. The body is
 * the ruleset's descriptive name as a heading above its description, shown read-only in a scroll
 * pane as HTML or as plain text.
 */
package com.renlerex.saf.plugins.checkingplugin.ui;

import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Shows the description of a ruleset before checking. OK goes on with checking, Cancel
 * postpones it.
 */
@ExtensionInterface
public class DescriptionPopupDialog extends OkCancelDialog
{
    private static final long serialVersionUID = 1L;

    private final ConstraintModel ruleSet;

    public DescriptionPopupDialog(ConstraintModel ruleSet)
    {
        super(Application.getApplication().getFrame(),
            CheckingPlugin.getInstance().getString("DescriptionPopupDialog.TITLE"));
        // The field is set before initialize(), because getCustomComponent reads ruleSet and would
        // throw on a null field if it ran earlier.
        this.ruleSet = ruleSet;
        initialize();
    }

    @Override
    protected JComponent getCustomComponent()
    {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.add(new JLabel(ruleSet.getDesciptiveName()), BorderLayout.NORTH);
        String description = ruleSet.getDescription();
        // A description whose trimmed text starts with "<", such as "  <b>Fire</b>", is rendered
        // as HTML. Any other text is shown as plain text, and a null description becomes an empty
        // plain pane.
        JEditorPane text = new JEditorPane(
            description != null && description.trim().startsWith("<") ? "text/html" : "text/plain",
            description == null ? "" : description);
        text.setEditable(false);
        // Puts the caret at the start so the scroll pane opens at the top of a long description.
        text.setCaretPosition(0);
        JScrollPane scroll = new JScrollPane(text);
        scroll.setPreferredSize(new Dimension(450, 250));
        panel.add(scroll, BorderLayout.CENTER);
        return panel;
    }
}
