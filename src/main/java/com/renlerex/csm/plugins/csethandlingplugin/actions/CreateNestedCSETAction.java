/*
 * Creates a new constraint model from the plugin's factory and attaches it in one of two ways.
 * When a set is already open, it is nested under the model of the selected tree node. If that node
 * is a Constraint, the new set is also related to it through KeepsGate. With no open set, the
 * model is registered with the plugin, placed in a site chosen through CSETSitesView, and made
 * current. Every path refreshes the editing table. Only a successful path clears the modified flag
 * and fires MODEL_CREATED. Enabled state needs a plugin that is not busy and at least one site.
 */
package com.renlerex.csm.plugins.csethandlingplugin.actions;

import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPlugin;
import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPluginEventEnumeration;
import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPluginStateChangedEvent;
import com.renlerex.csm.plugins.csethandlingplugin.CSETSite;
import com.renlerex.csm.plugins.csethandlingplugin.ui.CSETHandlingTree;
import com.renlerex.csm.plugins.csethandlingplugin.views.CSETSitesView;
import com.renlerex.resource.ResourceFile;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintControlInterface;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.greenox.KeepsGate;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.ui.IObjectTreeTableNode;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateEventTypes;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

/**
 * Action for creation of a nested {@link ConstraintModel constraint set}.
 */

@ExtensionInterface
public final class CreateNestedCSETAction
    extends AbstractPluginAction<CSETHandlingPlugin>
{

    private static final long serialVersionUID = 1L;

    public CreateNestedCSETAction(CSETHandlingPlugin plugin)
    {
        super(plugin, "CreateNestedCSETAction", 1);
        // The menu shortcut mask makes this Ctrl+N on most platforms and Command+N on macOS.
        this.putValue(ACCELERATOR_KEY,
            KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    }

    @Override
    public void performAction(ActionEvent e)
    {
        Component component = getWindowComponentFromEvent(e);
        createNestedCSET(component);
    }

    private void createNestedCSET(Component component)
    {
        ConstraintModel model = plugin.getModelFactory().createModel();
        // On the nested path this becomes true only once the new set is attached to a parent.
        boolean saved = true;
        // An open current model picks the nested path; otherwise the new set becomes a top-level
        // set saved to a site.
        boolean hasParentModel = plugin.getCurrentModel() != null;
        if (hasParentModel)
        {
            saved = false;
            IObjectTreeTableNode selectedNode = plugin.getEditingTree().getSelectedNode();
            if (selectedNode != null)
            {
                ConstraintControlInterface selectedObject = (ConstraintControlInterface) selectedNode.getUserObject();
                ConstraintModel parentModel = null;
                if (selectedObject instanceof Constraint)
                {
                    Constraint constraint = (Constraint) selectedObject;
                    parentModel = (ConstraintModel) constraint.getModel();
                    // The KeepsGate relation is created before the parent check below.
                    constraint.relate(KeepsGate.class, model);
                }
                else if (selectedObject instanceof ConstraintModel)
                {
                    parentModel = (ConstraintModel) selectedObject;
                }
                if (parentModel != null)
                {
                    // The new set's index is the parent's entity count taken before the add, so a
                    // parent holding 3 entities gives index 3.
                    int index = parentModel.getEntityCount(false);
                    model.getIndex().setValue(index, true);
                    parentModel.add(model);
                    saved = true;
                }
            }
            // The unattached model is deleted when nothing is selected, when the selection is
            // neither a Constraint nor a ConstraintModel, or when no parent model is found.
            if (!saved)
            {
                ((Model) model).delete();
            }
        }
        else
        {
            // The model is added before the site is chosen, so a failed save must remove it again
            // before deleting it.
            plugin.addModel(model);
            saved = saveToSite(model, component);
            if (!saved)
            {
                plugin.removeModel(model);
                ((Model) model).delete();
            }
            if (saved)
            {
                plugin.setCurrentModel(model);
            }
        }
        // The table is refreshed even after a failed creation, so a removed model disappears from
        // the view.
        getPlugin().getEditingTree().updateTable();
        if (saved)
        {
            // Clears the modified flag before MODEL_CREATED is fired, so listeners see the new set
            // as unmodified.
            plugin.setModelModified(false);
            plugin.firePlugInStateChangedEvent(new ModelHandlingPluginStateChangedEvent(this, plugin, model,
                ModelHandlingPluginStateEventTypes.MODEL_CREATED));
        }
    }

    /**
     * Returns false when no site is chosen, which covers a cancelled dialog and an empty site
     * list, or when the model file cannot be set in the chosen site's folder.
     */
    private boolean saveToSite(ConstraintModel newModel, Component component)
    {
        Collection<CSETSite> sites = CSETSitesView.getInstance().getSites();
        Collection<CSETSite> possibleSites = new ArrayList<CSETSite>(sites);
        CSETSite selectedSite = CSETSitesView.getInstance().getTree().getSelectedSite();
        // Without a product model, the fixed site is not offered and an SMC site selected in the
        // sites tree is dropped.
        if (!ProductModelHandlingPlugin.getInstance().isModel())
        {
            possibleSites.remove(CSETSite.getFixedSite());
            if (selectedSite != null && selectedSite.isSMCSite())
            {
                selectedSite = null;
            }
        }
        // A single candidate site is used without a dialog, even over a different site selected in
        // the sites tree.
        if (possibleSites.size() == 1)
        {
            selectedSite = possibleSites.iterator().next();
        }
        else if (selectedSite == null && possibleSites.size() > 1)
        {
            // The dialog preselects the first candidate; cancelling returns null, so no site is
            // chosen.
            selectedSite = (CSETSite) JOptionPane.showInputDialog(component, "",
                plugin.getResources().getString("CreateNestedCSETAction.SelectSite"),
                JOptionPane.QUESTION_MESSAGE, null, possibleSites.toArray(), possibleSites.iterator().next());
        }
        if (selectedSite != null)
        {
            // The model keeps its current file name but is moved into the chosen site's folder.
            File file = new File(selectedSite.getFolder(), newModel.getFile().getName());
            try
            {
                newModel.setFile(file);
            }
            catch (Exception e)
            {
                // The error is printed and the model is not registered with the site.
                e.printStackTrace();
                return false;
            }
            selectedSite.addCset(newModel);
            // The new file is registered as the model's resource only after the site holds the
            // model.
            CSETHandlingPlugin.getInstance().setResource(new ResourceFile(file, plugin.getResourceType()), newModel);
        }
        return selectedSite != null;
    }

    private void updateEnabledState()
    {
        // For example, with the plugin idle and two sites the action is enabled; with zero sites
        // it stays disabled.
        boolean enable = !CSETHandlingPlugin.getInstance().isBusy() && CSETSitesView.getInstance().getSites().size() > 0;
        setEnabled(enable);
    }

    @Override
    public void reactToPluginEvent(PluginStateChangedEvent event)
    {
        if (event instanceof CSETHandlingPluginStateChangedEvent
            && ((CSETHandlingPluginStateChangedEvent) event)
                .getType() == CSETHandlingPluginEventEnumeration.SELECTED_CSET_OR_CONSTRAINT_CHANGED
            && ((CSETHandlingPluginStateChangedEvent) event).getSource() instanceof CSETHandlingTree
            && ((CSETHandlingTree) ((CSETHandlingPluginStateChangedEvent) event).getSource()).isModifiable())
        {
            // Check for change in selected CSET or Constraint only if the event
            // is coming from a editing tree
            updateEnabledState();
        }
    }

}
