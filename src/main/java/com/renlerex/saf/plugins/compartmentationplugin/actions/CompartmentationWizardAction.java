package com.renlerex.saf.plugins.compartmentationplugin.actions;

import com.renlerex.sae.renlerex.construction.SFireCompartment;
import com.renlerex.sae.renlerex.construction.SGrossAreaCompartment;
import com.renlerex.sae.renlerex.construction.SSecureCompartment;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.compartmentationplugin.CompartmentationPlugin;
import com.renlerex.saf.plugins.modelfactory.ProductModelFactory;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Opens the compartmentation wizard: the user picks what to create (fire, gross area or secure
 * compartments, or the building envelope, i.e. the external walls) and where its bounding
 * elements come from, and the plugin creates it.
 */
@ExtensionInterface
public final class CompartmentationWizardAction
    extends AbstractPluginAction<CompartmentationPlugin>
{
    private static final long serialVersionUID = 1L;

    /** The compartment classes in the order of the wizard's choices; null is the envelope. */
    private static final Class<?>[] TARGETS = { SFireCompartment.class, SGrossAreaCompartment.class,
        SSecureCompartment.class, null };
    private static final String[] TARGET_KEYS = { "FIRE_COMPARTMENTS", "GROSS_AREA_COMPARTMENTS",
        "SECURE_COMPARTMENTS", "BUILDING_ENVELOPE" };
    private static final int[] METHODS = { CompartmentationPlugin.EMPTY_METHOD,
        CompartmentationPlugin.SELECTED_WALLS_METHOD, CompartmentationPlugin.SELECTED_SPACES_METHOD,
        CompartmentationPlugin.ALL_WALLS_METHOD, CompartmentationPlugin.ALL_SPACES_METHOD };
    private static final String[] METHOD_KEYS = { "EMPTY", "SELECTED_WALLS", "SELECTED_SPACES",
        "ALL_WALLS", "ALL_SPACES" };

    public CompartmentationWizardAction(CompartmentationPlugin plugin)
    {
        super(plugin, "CompartmentationWizardAction", 1);
        // Enabled while a model is open; later the plugin switches it on model and geometry events.
        setEnabled(ProductModelFactory.getInstance().getModel() != null);
    }

    @Override
    public void performAction(ActionEvent event)
    {
        openWizard(SFireCompartment.class);
    }

    /**
     * Opens the wizard with the given target preselected, and creates what the user chose.
     *
     * @param target the compartment class, or null for the building envelope
     */
    public void openWizard(Class<?> target)
    {
        Wizard wizard = new Wizard(target);
        Ui.centerInContainer(wizard, Application.getApplication().getFrame());
        wizard.setVisible(true);
        if (wizard.getButton() == OkCancelDialog.OK) {
            Class<?> chosen = TARGETS[wizard.targetBox.getSelectedIndex()];
            int method = METHODS[wizard.methodBox.getSelectedIndex()];
            if (chosen == null) {
                // The envelope is made of existing walls, so "empty" creates nothing.
                if (method != CompartmentationPlugin.EMPTY_METHOD) {
                    getPlugin().createExternalWalls(method);
                }
            }
            else {
                getPlugin().createCompartments(chosen, method);
            }
        }
    }

    private final class Wizard
        extends OkCancelDialog
    {
        private static final long serialVersionUID = 1L;

        private final JComboBox<String> targetBox = new JComboBox<String>();
        private final JComboBox<String> methodBox = new JComboBox<String>();

        private Wizard(Class<?> target)
        {
            super(Application.getApplication().getFrame(),
                getPlugin().getResources().getString("CompartmentationWizardAction.TITLE"));
            ResourceBundle resources = getPlugin().getResources();
            for (int i = 0; i < TARGETS.length; i++) {
                targetBox.addItem(resources.getString("CompartmentationWizardAction." + TARGET_KEYS[i]));
                if (TARGETS[i] == target) {
                    targetBox.setSelectedIndex(i);
                }
            }
            for (String key : METHOD_KEYS) {
                methodBox.addItem(resources.getString("CompartmentationWizardAction." + key));
            }
            methodBox.setSelectedIndex(methodBox.getItemCount() - 1);
            setModal(true);
            initialize();
        }

        @Override
        protected JComponent getCustomComponent()
        {
            ResourceBundle resources = getPlugin().getResources();
            JPanel panel = new JPanel(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.insets = new Insets(5, 5, 5, 5);
            c.anchor = GridBagConstraints.WEST;
            c.gridx = 0;
            c.gridy = 0;
            panel.add(new JLabel(resources.getString("CompartmentationWizardAction.CREATE")), c);
            c.gridy = 1;
            panel.add(new JLabel(resources.getString("CompartmentationWizardAction.FROM")), c);
            c.gridx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1.0;
            c.gridy = 0;
            panel.add(targetBox, c);
            c.gridy = 1;
            panel.add(methodBox, c);
            return panel;
        }
    }
}
