/*
 * Shows one labelled text field in an OK/Cancel dialog owned by the application frame. Callers
 * learn from getOkButtonPressedCondition whether OK was chosen and read the typed name from
 * getCategoryInputText. The public constructor starts with an empty field, and subclasses pass
 * their own title and starting text.
 */
package com.renlerex.saf.plugins.selectionplugin.ui;

import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks for the name of a new model category.
 */
@ExtensionInterface
public class AddCategoryDialog extends OkCancelDialog
{
    private static final long serialVersionUID = 1L;

    /**
     * Created as a field initializer, so it already exists when the constructor body sets its text
     * and when getCustomComponent places it.
     */
    private final JTextField categoryField = new JTextField(25);

    public AddCategoryDialog()
    {
        this(SelectionPlugin.getInstance().getString("AddCategoryDialog.TITLE"), "");
    }

    protected AddCategoryDialog(String title, String category)
    {
        super(Application.getApplication().getFrame(), title);
        categoryField.setText(category);
        initialize();
        // Runs after initialize, so the position is worked out for the dialog as built.
        setLocationRelativeTo(getOwner());
    }

    @Override
    protected JComponent getCustomComponent()
    {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.add(new JLabel(SelectionPlugin.getInstance().getString("AddCategoryDialog.Category")), BorderLayout.WEST);
        panel.add(categoryField, BorderLayout.CENTER);
        return panel;
    }

    /**
     * @return true if the dialog was closed with OK
     */
    public boolean getOkButtonPressedCondition()
    {
        // Any button other than OK that the base dialog recorded gives false.
        return getButton() == OK;
    }

    /**
     * @return the entered category
     */
    public String getCategoryInputText()
    {
        // Returned as typed, untrimmed and possibly empty, so callers must check it themselves.
        return categoryField.getText();
    }
}
