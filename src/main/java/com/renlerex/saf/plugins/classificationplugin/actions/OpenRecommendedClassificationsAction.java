/*
 * Opens recommended classification files. When any exist, it shows a dialog listing them in sorted
 * order; otherwise main users fall back to the plugin's ordinary open action and other users get a
 * warning. The constructor sets enablement from the viewer session, main-user status and the
 * current role's classifications. Plugin events then recompute it for non-main users only. The
 * last dialog shown is kept for getDialog, which returns null until performAction has found at
 * least one file.
 */
package com.renlerex.saf.plugins.classificationplugin.actions;

import com.renlerex.sae.redox.Session;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.DefaultPlugIn;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.classificationplugin.ui.OpenRecommendedClassificationsDialog;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.roleplugin.RolePlugin;
import com.renlerex.saf.plugins.modelhandling.StatefulResource;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 *
 * Action class which opens a dialog asking the user what recommended classifications to open.
 * <p>
 */
@ExtensionInterface
public class OpenRecommendedClassificationsAction
extends AbstractPluginAction<ClassificationPlugin>
{
    private static final long serialVersionUID = 1L;

    private OpenRecommendedClassificationsDialog dialog;

    /**
     *
     * Constructs a new OpenRecommendedClassificationsAction object.
     */
    public OpenRecommendedClassificationsAction()
    {
        super(ClassificationPlugin.getInstance(), "OpenRecommendedClassificationsAction", 1);

        // Viewer sessions start disabled whatever their role.
        if (Session.isViewer())
            {
            setEnabled(false);
        }
        else if (DefaultPlugIn.isSMCMainUser())
            {
            setEnabled(true);
        }
        else
            {
            // Other users start enabled only if their current role has at least one
            // classification; a role with zero classifications leaves the action disabled.
            setEnabled(
            RolePlugin.getInstance().getCurrentRole().getClassifications(false).size() > 0);
        }
    }

    @Override
    public void performAction(ActionEvent evt)
    {
        Vector<StatefulResource> classificationList = plugin.findRecommendedFiles(false);

        if (classificationList.isEmpty())
            {
            if (DefaultPlugIn.isSMCMainUser())
                {
                // The open action is invoked directly with a null event instead of showing the
                // warning.
                plugin.getOpenAction().actionPerformed(null);
            }
            else
                {
                String message = plugin
                .getString("OpenRecommendedClassificationsAction.NoRecommendedClassifications");
                JOptionPane.showMessageDialog(plugin.getClassificationPanel(), message, "",
                JOptionPane.WARNING_MESSAGE);
            }
        }
        else
            {
            // StatefulResource order, so the dialog lists the files sorted.
            Collections.sort(classificationList);
            dialog = new OpenRecommendedClassificationsDialog(classificationList);
            // The dialog is centred over the window found from the triggering event.
            Ui.centerInContainer(dialog, getWindowComponentFromEvent(evt));
            dialog.setVisible(true);
        }
    }

    public OpenRecommendedClassificationsDialog getDialog()
    {
        return dialog;
    }

    @Override
    public void reactToPluginEvent(PluginStateChangedEvent e)
    {
        // Main users keep whatever enablement they already have; events never change it.
        if (DefaultPlugIn.isSMCMainUser())
            {
            return;
        }

        // Both conditions are required: recommended files must exist and a model must be loaded.
        setEnabled(
        ClassificationPlugin.getInstance().findRecommendedFiles(false).size() > 0
        && ProductModelHandlingPlugin.getInstance().isModel());
    }
}
