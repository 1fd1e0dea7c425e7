/*
 * Dialog that lists the plugin's classifications in a combo box, optionally leaving out locked
 * ones. The caller reads the chosen classification from the combo box after the dialog closes. The
 * list is filled once, in the constructor.
 */
package com.renlerex.saf.plugins.classificationplugin.ui;

import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Asks which of the open classifications to use.
 */
@ExtensionInterface
class ChooseClassificationDialog extends OkCancelDialog
{
    private static final long serialVersionUID = 1L;

    private final JComboBox<Classification> comboBox = new JComboBox<>();

    /**
     * @param includeLocked whether locked classifications are offered too
     */
    ChooseClassificationDialog(boolean includeLocked)
    {
        // The dialog is parented to the application's main frame.
        super(Application.getApplication().getFrame(),
            ClassificationPlugin.getInstance().getString("ChooseClassificationDialog.TITLE"));
        for (Classification classification : ClassificationPlugin.getInstance().getClassifications()) {
            if (includeLocked || !classification.isLocked()) {
                comboBox.addItem(classification);
            }
        }
        initialize();
        // OK is enabled only when at least one classification was offered, so an empty list cannot
        // be confirmed.
        getOkButton().setEnabled(comboBox.getItemCount() > 0);
    }

    @Override
    protected JComponent getCustomComponent()
    {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.add(new JLabel(ClassificationPlugin.getInstance().getString("ChooseClassificationDialog.MESSAGE")),
            BorderLayout.NORTH);
        panel.add(comboBox, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Callers read the choice from the selected item, which is null when nothing was offered.
     */
    JComboBox<Classification> getComboBox()
    {
        return comboBox;
    }
}
