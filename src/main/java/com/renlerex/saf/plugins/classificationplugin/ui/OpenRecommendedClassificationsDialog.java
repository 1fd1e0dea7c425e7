/*
 * Shows the given recommended classification resources in a list under a message and, when OK is
 * pressed, hands them to the classification plugin to open against the main frame. Only the
 * selected entries are opened, or every listed entry when nothing is selected. The entries are
 * fixed when the dialog is constructed.
 */
package com.renlerex.saf.plugins.classificationplugin.ui;

import com.renlerex.resource.Resource;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.modelhandling.StatefulResource;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Lists the recommended classifications that are not open yet; OK opens the selected ones (all
 * of them when none is selected).
 */
@ExtensionInterface
public class OpenRecommendedClassificationsDialog extends OkCancelDialog
{
    private static final long serialVersionUID = 1L;

    private final JList<StatefulResource> list;

    public OpenRecommendedClassificationsDialog(List<StatefulResource> resources)
    {
        super(Application.getApplication().getFrame(),
            ClassificationPlugin.getInstance().getString("OpenRecommendedClassificationsDialog.TITLE"));
        // Copying into an array means later changes to the caller's list do not change what the
        // dialog shows.
        list = new JList<>(resources.toArray(new StatefulResource[resources.size()]));
        initialize();
    }

    @Override
    protected JComponent getCustomComponent()
    {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.add(new JLabel(ClassificationPlugin.getInstance().getString("OpenRecommendedClassificationsDialog.MESSAGE")),
            BorderLayout.NORTH);
        panel.add(new JScrollPane(list), BorderLayout.CENTER);
        return panel;
    }

    @Override
    protected void okPressed()
    {
        super.okPressed();
        List<StatefulResource> chosen = list.getSelectedValuesList();
        // An empty selection means open all, e.g. three listed and none selected opens all three.
        if (chosen.isEmpty()) {
            chosen = new ArrayList<>();
            for (int i = 0; i < list.getModel().getSize(); i++) {
                chosen.add(list.getModel().getElementAt(i));
            }
        }
        // openClassifications takes plain resources, so each StatefulResource is unwrapped first.
        List<Resource> resources = new ArrayList<>();
        for (StatefulResource resource : chosen) {
            resources.add(resource.getResource());
        }
        ClassificationPlugin.getInstance().openClassifications(Application.getApplication().getFrame(), resources);
    }
}
