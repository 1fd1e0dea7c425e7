/*
 * Keeps the application's current component selection and the named selection sets stored in the
 * current model, and tells other plug-ins about changes through plug-in state events. Mutators
 * change the default selection or a set, fire a SelectionPluginStateChangedEvent, refresh the
 * clear action's enabled state and, while the apply-to-3D toggle is on, hand the affected
 * components to the visualizer through one shared task object. update reacts to model, CAD import
 * and hyperlink events by pruning deleted entities and refreshing the model and selection views.
 * The plug-in is a lazily created singleton, and its views and actions are likewise created on
 * first request.
 */
package com.renlerex.saf.plugins.selectionplugin;

import com.renlerex.icons.Icons;
import com.renlerex.sae.redox.SelectionSet;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.ui.AbstractToggleAction;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.DefaultPlugIn;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.cadplugin.CadPluginStateChangedEvent;
import com.renlerex.saf.plugins.cadplugin.CadPluginStateEventTypes;
import com.renlerex.saf.plugins.hyperlinkplugin.HyperlinkPluginStateChangedEvent;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.ModelLocation;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateEventTypes;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.selectionplugin.actions.SearchToSelectionAction;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.ImageIcon;

/**
 * Selection plug-in takes care of storing the current selection and selection sets and providing
 * related user interface.
 */
@ExtensionInterface
public class SelectionPlugin extends DefaultPlugIn
{
    /**
     * Single shared instance; volatile so the double-checked locking in getInstance publishes a
     * fully constructed plug-in to other threads.
     */
    private static volatile SelectionPlugin instance = null;

    /**
     * The current selection, held apart from the model's named sets; getSelection exposes it
     * read-only and setActiveSelectionSet loads a named set's contents into it.
     */
    private final SelectionSet<IComponent> defaultSelection;
    private SelectionView selectionView;
    private ModelView modelView;

    private AbstractToggleAction applyTo3DAction = null;
    private ClearSelectionAction clearSelectionAction = null;
    private SearchToSelectionAction searchToSelectionAction = null;
    /**
     * The named set last activated, or null when none is active; it is compared by reference, not
     * by contents.
     */
    private SelectionSet<IComponent> activeSelectionSet;

    /**
     * One reusable task for all visualizer requests; callers synchronize on it while filling its
     * fields and submitting it.
     */
    private SelectionVisualizationTask visualizationTask = new SelectionVisualizationTask();

    /**
     * Operations that modifySelectionSet applies to a set; each returns true when the set's
     * contents changed.
     */
    public enum SELECTION_SET_ACTIONS
    {
        ADD {
            @Override
            public boolean operate(SelectionSet<IComponent> set, Collection<IComponent> selection)
            {
                return set.addAll(selection);
            }
        },

        REMOVE {
            @Override
            public boolean operate(SelectionSet<IComponent> set, Collection<IComponent> selection)
            {
                return set.removeAll(selection);
            }
        },

        /**
         * Makes the set equal to the selection: retainAll drops members not in it, then addAll
         * adds the missing ones. The non-short-circuit | makes both calls run even when the first
         * already reports a change; for set {a,b} and selection [b,c], retainAll removes a (true),
         * addAll adds c (true), leaving {b,c}.
         */
        SET {
            @Override
            public boolean operate(SelectionSet<IComponent> set, Collection<IComponent> selection)
            {
                return set.retainAll(selection)
                       | set.addAll(selection);
            }
        };

        public abstract boolean operate(SelectionSet<IComponent> set,
            Collection<IComponent> selection);
    }

    /**
     * Orders sets by their toString text rather than by getName; getSelectionSets sorts with it.
     */
    private static final Comparator<SelectionSet<IComponent>> selectionSetNameComparator =
        new Comparator<SelectionSet<IComponent>>()
        {
            @Override
            public int compare(SelectionSet<IComponent> o1, SelectionSet<IComponent> o2)
            {
                return o1.toString().compareTo(o2.toString());
            }
        };

    private static final Object lock = new Object();

    private SelectionPlugin()
    {
        defaultSelection = new SelectionSet<>();
        defaultSelection.setName("*** DEFAULT SELECTION ***");
    }

    /**
     * Returns the selection.
     *
     * @return a collection containing the selection.
     */
    public Set<IComponent> getSelection()
    {
        return Collections.unmodifiableSet(defaultSelection);
    }

    /**
     * Replaces the selection and fires COMPONENTS_ADDED only when the contents differ. With equal
     * sizes, retainAll acts as the comparison: it returns false only if every selected component
     * is in the argument, which at equal size means the same contents. For selection {a,b}, [b,a]
     * gives no event, while [a,c] removes b, returns true and leads to a full rebuild to {a,c}.
     * Visualization runs either way with clearFirst set, so the 3D view hides everything before
     * showing the new selection.
     */
    public void setSelection(Collection<? extends IComponent> components)
    {
        boolean selectionChanged = true;
        if (components.size() == defaultSelection.size())
        {
            // do a quick check if anything changed
            selectionChanged = defaultSelection.retainAll(components);
        }

        if (selectionChanged)
        {
            defaultSelection.clear();
            defaultSelection.addAll(components);
            fireSelectionChangedEvent(SelectionPluginStateEventTypes.COMPONENTS_ADDED);
        }
        visualizeComponents(defaultSelection, true, true);
    }

    /**
     * Clears the current selection.
     */
    public void clearSelection()
    {
        // Fires SELECTION_CLEARED even when the selection was already empty, and leaves the 3D
        // view unchanged; ClearSelectionAction resets the scene highlighting itself.
        defaultSelection.clear();
        fireSelectionChangedEvent(SelectionPluginStateEventTypes.SELECTION_CLEARED);
    }

    /**
     * Fires COMPONENTS_ADDED only if at least one component was new, but the given components are
     * still shown in 3D even when all were already selected, without hiding anything else.
     */
    public void addToSelection(Collection<IComponent> components)
    {
        if (defaultSelection.addAll(components))
        {
            fireSelectionChangedEvent(SelectionPluginStateEventTypes.COMPONENTS_ADDED);
        }
        visualizeComponents(components, true, false);
    }

    /**
     * Removes the given components from selection.
     *
     * @param components the components to remove.
     */
    public void removeFromSelection(Collection<IComponent> components)
    {
        // The event fires only if something was removed, yet the components are hidden in 3D
        // either way, unlike the overload with updateVisualization, which touches the view only
        // after an actual removal.
        if (defaultSelection.removeAll(components))
        {
            fireSelectionChangedEvent(SelectionPluginStateEventTypes.COMPONENTS_REMOVED);
        }
        visualizeComponents(components, false, false);
    }

    /**
     * Lets the caller skip the 3D update; the visualizer is called only when at least one
     * component was actually removed.
     */
    public void removeFromSelection(Collection<IComponent> components, boolean updateVisualization)
    {
        if (defaultSelection.removeAll(components))
        {
            fireSelectionChangedEvent(SelectionPluginStateEventTypes.COMPONENTS_REMOVED);
            if (updateVisualization)
            {
                visualizeComponents(components, false, false);
            }
        }
    }

    /**
     * Adds the provided selection set to the active model
     * @param set The selection set to add
     */
    public void addSelectionSet(SelectionSet<IComponent> set)
    {
        SModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
        // Needs an open model; with no model or a null set nothing is stored and no
        // SELECTION_SET_ADDED event is fired.
        if (model != null && set != null)
        {
            model.addSelectionSet(set);
            fireSelectionSetEvent(SelectionPluginStateEventTypes.SELECTION_SET_ADDED, set);
        }
    }

    /**
     * Returns the named selection sets of the active model
     *
     * @return The named selection sets of the active model sorted by name
     */
    public SelectionSet<IComponent>[] getSelectionSets()
    {
        SModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
        if (model != null)
        {
            SelectionSet<IComponent>[] sets = model.getSelectionSets();
            // Sorts the array the model returns by toString before handing it out.
            Arrays.sort(sets, selectionSetNameComparator);
            return sets;
        }
        // With no open model an empty array is returned rather than null, so callers can loop
        // without a check.
        return new SelectionSet[0];
    }

    /**
     * Renames the given selection set
     * @param set The selection set to rename
     * @param newName The new selection set name
     */
    public void renameSelectionSet(SelectionSet<IComponent> set, String newName)
    {
        // True when the set has no name yet or its name differs from newName, so renaming to the
        // same name fires no event.
        if (set.getName() == null || set.getName() != null && !set.getName().equals(newName))
        {
            set.setName(newName);
            fireSelectionSetEvent(SelectionPluginStateEventTypes.SELECTION_SET_RENAMED, set);
        }
    }

    /**
     * Removes the given selection set from the active model
     * @param set The selection set to remove
     */
    public void removeSelectionSet(SelectionSet<IComponent> set)
    {
        SModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
        if (model != null && set != null)
        {
            if (model.removeSelectionSet(set))
            {
                fireSelectionSetEvent(SelectionPluginStateEventTypes.SELECTION_SET_REMOVED, set);
                // Removing the active set activates the first remaining set in name order, which
                // also loads its contents into the current selection; with no sets left the active
                // set becomes null and the selection is kept.
                if (set == activeSelectionSet)
                {
                    SelectionSet<IComponent>[] sets = getSelectionSets();
                    setActiveSelectionSet(sets.length > 0 ? sets[0] : null);
                }
            }
        }
    }

    /**
     * Applies the given operation with the components to the selection set and, if the set
     * changed, fires a SELECTION_SET_MODIFIED event.
     *
     * @param set the selection set to modify
     * @param selection the components to apply.
     * @param operation the operation type of the selection set
     * @return whether the selection set was modified or not
     */
    public boolean modifySelectionSet(SelectionSet<IComponent> set,
        Collection<IComponent> selection, SELECTION_SET_ACTIONS operation)
    {

        boolean changed = operation.operate(set, selection);

        // Only a real change fires SELECTION_SET_MODIFIED and calls setModelModified on the model
        // handling plug-in; an unchanged set causes no side effects.
        if (changed)
        {
            fireSelectionSetEvent(SelectionPluginStateEventTypes.SELECTION_SET_MODIFIED, set);

            boolean updateModel = false;
            ProductModelHandlingPlugin.getInstance().setModelModified(updateModel);
        }

        return changed;
    }

    /**
     * Looks up the set named "Checked Selection", the name setupCheckedSelectionSet and
     * removeCheckedSelectionSet also use, and reports it only when it exists and holds at least
     * one component.
     */
    public Optional<SelectionSet<IComponent>> getCheckingSelectionSet()
    {
        final String SC_CHECKING_SET = "Checked Selection";
        final SelectionSet<IComponent> selectionSet = getSelectionSet(SC_CHECKING_SET);

        return selectionSet == null || selectionSet.isEmpty() ? Optional.empty() :
            Optional.of(selectionSet);
    }

    public SelectionSet<IComponent> getSelectionSet(String name)
    {
        // Linear scan over the sorted sets returning the first exact, case-sensitive name match;
        // null when no model is open or nothing matches.
        SelectionSet<IComponent>[] sets = getSelectionSets();
        for (SelectionSet<IComponent> set : sets)
        {
            if (set.getName().equals(name))
            {
                return set;
            }
        }
        return null;
    }

    /**
     * Removes references to deleted entities from current selection and selection sets.
     */
    private void removeDeletedEntities()
    {
        // Only a shrink of the default selection fires COMPONENTS_REMOVED; pruning the named sets
        // fires no event.
        int countBefore = defaultSelection.size();

        defaultSelection.removeDeletedEntities();

        SelectionSet<IComponent>[] sets = getSelectionSets();
        for (SelectionSet<IComponent> set : sets)
        {
            set.removeDeletedEntities();
        }

        if (countBefore != defaultSelection.size())
        {
            fireSelectionChangedEvent(SelectionPluginStateEventTypes.COMPONENTS_REMOVED);
        }
    }

    @Override
    public ResourceBundle initResources(Locale locale)
    {
        return ResourceBundle.getBundle(
            "com.renlerex.saf.plugins.selectionplugin.res.SelectionPlugin", locale);
    }

    @Override
    public void exit()
    {
        // do nothing
    }

    public SelectionView getSelectionView()
    {
        if (selectionView == null)
        {
            selectionView = new SelectionView();
        }
        return selectionView;
    }

    /**
     * The event's source is the plug-in itself; after firing, the clear action's enabled state is
     * updated from the event type.
     */
    protected void fireSelectionChangedEvent(SelectionPluginStateEventTypes endingEventTypes)
    {
        PluginStateChangedEvent pscEvent =
            new SelectionPluginStateChangedEvent(this, this, endingEventTypes);
        super.firePlugInStateChangedEvent(pscEvent);
        SelectionPlugin.ClearSelectionAction cancelAction = (ClearSelectionAction)
            this.getClearSelectionAction();
        cancelAction.updateEnabledState(endingEventTypes);
    }

    /**
     * Same as fireSelectionChangedEvent except that the affected set is the event source.
     */
    private void fireSelectionSetEvent(SelectionPluginStateEventTypes endingEventTypes,
        SelectionSet<IComponent> set)
    {
        PluginStateChangedEvent pscEvent =
            new SelectionPluginStateChangedEvent(set, this, endingEventTypes);

        super.firePlugInStateChangedEvent(pscEvent);

        ClearSelectionAction action = (ClearSelectionAction) this.getClearSelectionAction();
        action.updateEnabledState(endingEventTypes);
    }

    /**
     * Dispatches on event type: selection events refresh the selection view; open, close and
     * modify events from the product model handling plug-in prune deleted entities and refresh
     * views; CAD import completion refreshes the model view; hyperlink events repaint visible
     * views. Afterwards, a model opening or import completion may show the model location chooser.
     */
    @Override
    public void update(PluginStateChangedEvent event)
    {
        if (event instanceof SelectionPluginStateChangedEvent)
        {
            // Every selection event, set events included, rebuilds the view from the full current
            // selection and marks it updated.
            getSelectionView().updateContents(getSelection());
            getSelectionView().setUpdated(true);
        }
        else if (event instanceof ModelHandlingPluginStateChangedEvent
                 && event.getPlugin() == ProductModelHandlingPlugin.getInstance())
        {
            @SuppressWarnings("rawtypes")
            ModelHandlingPluginStateChangedEvent mhpsce = (ModelHandlingPluginStateChangedEvent)
                event;
            ModelHandlingPluginStateEventTypes type = mhpsce.getType();

            if (type == ModelHandlingPluginStateEventTypes.MODEL_CLOSED
                || type == ModelHandlingPluginStateEventTypes.MODEL_OPENED
                || type == ModelHandlingPluginStateEventTypes.MODEL_MODIFIED)
            {
                removeDeletedEntities();

                getApplyTo3DAction().setEnabled(ProductModelHandlingPlugin.getInstance().isModel());

                // Open and close always count as content changes; a modification counts only if
                // the event reports SModel among the changed classes, so other edits skip the view
                // rebuild.
                boolean modelContentsChanged = true;
                if (type == ModelHandlingPluginStateEventTypes.MODEL_MODIFIED)
                {
                    modelContentsChanged = mhpsce.isClassRepresentedInModels(SModel.class);
                }

                if (modelContentsChanged)
                {
                    getModelView().updateComponents();
                    getSelectionView().updateContents(getSelection());
                }
                if (type == ModelHandlingPluginStateEventTypes.MODEL_CLOSED)
                {
                    // Clears the active set without touching the current selection;
                    // ACTIVE_SET_CHANGED fires only if a set was active.
                    setActiveSelectionSet(null);
                }
            }
        }
        else if (event instanceof CadPluginStateChangedEvent
                 && ((CadPluginStateChangedEvent) event).getType() == CadPluginStateEventTypes.IMPORT_ENDED)
        {
            // An import adds its components to the current model without a model event.
            getApplyTo3DAction().setEnabled(ProductModelHandlingPlugin.getInstance().isModel());
            getModelView().updateComponents();
        }
        else if (event instanceof HyperlinkPluginStateChangedEvent)
        {
            if (getModelView().isVisible())
            {
                getModelView().getViewPanel().repaint();
            }
            if (getSelectionView().isVisible())
            {
                getSelectionView().getViewPanel().repaint();
            }
        }

        // Show model location chooser if needed.
        if ((event instanceof ModelHandlingPluginStateChangedEvent
             && event.getPlugin() == ProductModelHandlingPlugin.getInstance()
             && ((ModelHandlingPluginStateChangedEvent) event).getType()
                == ModelHandlingPluginStateEventTypes.MODEL_OPENED)
            || (event instanceof CadPluginStateChangedEvent
                && ((CadPluginStateChangedEvent) event).getType()
                   == CadPluginStateEventTypes.IMPORT_ENDED))
        {
            // GUI is used - check if modal dialogs are allowed
            boolean allowModalPopupDialogs = Application.getApplication().showModalPopupDialogs();
            // The dialog gets an ActionEvent built from the triggering event's source, with id 0
            // and no command.
            if (allowModalPopupDialogs)
            {
                showModelLocationDialogIfNeeded(new ActionEvent(event.getSource(),
                    0, null));
            }
        }
    }

    /**
     * Shows model location selection dialog, if there are several model locations present and
     * there is a model opened.
     *
     * @param event the event that caused the dialog to be shown.
     */
    public void showModelLocationDialogIfNeeded(ActionEvent event)
    {
        // If there is a model opened
        if (ProductModelHandlingPlugin.getInstance().isModel())
        {
            // And that model has several model locations,
            // then show the model location chooser dialog
            ModelLocation[] locations =
                Java3dPlugin.getInstance().getSceneModel().getModelLocations();

            // A single location or none needs no choice, so the dialog opens only for two or more.
            if (locations != null && locations.length > 1)
            {
                getModelView().showModelLocationDialog(event);
            }
        }
    }

    /**
     * Double-checked locking: the unsynchronized read avoids the lock after creation, and the
     * second check under the lock keeps two racing threads from creating two instances.
     */
    public static SelectionPlugin getInstance()
    {
        if (instance == null)
        {
            synchronized (lock)
            {
                if (instance == null)
                {
                    instance = new SelectionPlugin();
                }
            }
        }
        return instance;
    }

    public ModelView getModelView()
    {
        if (modelView == null)
        {
            modelView = new ModelView();
        }
        return modelView;
    }

    /**
     * Single-component removal; the event and the optional 3D update happen only when the
     * component was actually selected.
     */
    public void removeFromSelection(IComponent component, boolean updateVisualization)
    {
        if (defaultSelection.remove(component))
        {
            fireSelectionChangedEvent(SelectionPluginStateEventTypes.COMPONENTS_REMOVED);
            if (updateVisualization)
            {
                visualizeComponent(component, false, false);
            }
        }
    }

    /**
     * Single-component add; the event and the optional 3D update happen only when the component
     * was not already selected.
     */
    public void addToSelection(IComponent component, boolean updateVisualization)
    {
        if (defaultSelection.add(component))
        {
            fireSelectionChangedEvent(SelectionPluginStateEventTypes.COMPONENTS_ADDED);
            if (updateVisualization)
            {
                visualizeComponent(component, true, false);
            }
        }
    }

    private void visualizeComponents(Collection<IComponent> components, boolean visible,
        boolean clear)
    {
        // Submits to the visualizer only while the apply-to-3D toggle is selected. Holding the
        // task's monitor keeps another caller from overwriting components, visible and clearFirst
        // between setting them and submitting.
        if (getApplyTo3DAction().isSelected())
        {
            synchronized (visualizationTask)
            {
                visualizationTask.components = components;
                visualizationTask.visible = visible;
                visualizationTask.clearFirst = clear;
                VisualizationPlugin.getInstance().getVisualizer().visualize(visualizationTask);
            }
        }
    }

    /**
     * Counterpart for one component, using the same shared task and lock.
     */
    private void visualizeComponent(IComponent component, boolean visible, boolean clear)
    {
        if (getApplyTo3DAction().isSelected())
        {
            synchronized (visualizationTask)
            {
                visualizationTask.component = component;
                visualizationTask.visible = visible;
                visualizationTask.clearFirst = clear;
                VisualizationPlugin.getInstance().getVisualizer().visualize(visualizationTask);
            }
        }
    }

    /**
     * Created on first use and starts selected, so selection changes reach the 3D view until the
     * toggle is turned off.
     */
    public AbstractToggleAction getApplyTo3DAction()
    {
        if (applyTo3DAction == null)
        {
            applyTo3DAction = new ApplyTo3DAction();
        }
        return applyTo3DAction;
    }

    /**
     * Its initial enabled state mirrors whether anything is selected; the fire methods update it
     * afterwards.
     */
    public AbstractSafAction getClearSelectionAction()
    {
        if (clearSelectionAction == null)
        {
            clearSelectionAction = new ClearSelectionAction();
            clearSelectionAction.setEnabled(!defaultSelection.isEmpty());
        }
        return clearSelectionAction;
    }

    public SearchToSelectionAction getSearchToSelectionAction()
    {
        if (searchToSelectionAction == null)
        {
            searchToSelectionAction = new SearchToSelectionAction();
            searchToSelectionAction.setEnabled(true);
        }
        return searchToSelectionAction;
    }

    /**
     * A non-null set is loaded into the current selection even if it is already active, so
     * reselecting it restores its contents. The event fires only when the active reference
     * changes; when deactivating, it carries the default selection instead of null.
     */
    public void setActiveSelectionSet(SelectionSet<IComponent> activeSet)
    {
        if (activeSet != null)
        {
            setSelection(activeSet);
        }
        if (activeSelectionSet != activeSet)
        {
            activeSelectionSet = activeSet;
            SelectionSet<IComponent> newActiveSet =
                (activeSet == null) ? defaultSelection : activeSet;
            fireSelectionSetEvent(SelectionPluginStateEventTypes.ACTIVE_SET_CHANGED, newActiveSet);
        }
    }

    public SelectionSet<IComponent> getActiveSelectionSet()
    {
        return activeSelectionSet;
    }

    /**
     * Stores the current selection in the "Checked Selection" set: an existing set is made equal
     * to it with SET, otherwise a new set is built from it and added through addSelectionSet.
     * Returns true when the set was created or its contents changed.
     */
    public boolean setupCheckedSelectionSet()
    {
        final String checkedSetName = "Checked Selection";
        int countBefore = 0;
        boolean selectionSetModified = false;
        Set<IComponent> entitiesChecked = getSelection();
        SelectionSet<IComponent> selectionSet = getSelectionSet(checkedSetName);
        if (selectionSet != null)
        {
            selectionSetModified = modifySelectionSet(selectionSet, entitiesChecked,
                SELECTION_SET_ACTIONS.SET);
        }
        else
        {
            selectionSet = new SelectionSet<>(entitiesChecked);
            selectionSet.setName(checkedSetName);
            addSelectionSet(selectionSet);
            selectionSetModified = true;
        }
        return selectionSetModified;
    }

    /**
     * Returns true whenever a set of that name was found, whatever removeSelectionSet then does.
     */
    public boolean removeCheckedSelectionSet()
    {
        final String checkingSetName = "Checked Selection";
        boolean selectionSetModified = false;
        SelectionSet<IComponent> selectionSet = getSelectionSet(checkingSetName);
        if (selectionSet != null)
        {
            removeSelectionSet(selectionSet);
            selectionSetModified = true;
        }
        return selectionSetModified;
    }

    /**
     * Toggle with no behaviour of its own; visualizeComponents and visualizeComponent read its
     * selected state to decide whether selection changes reach the 3D view.
     */
    private class ApplyTo3DAction extends AbstractToggleAction
    {
        private static final long serialVersionUID = 1L;

        private ApplyTo3DAction()
        {
            // The icon and the tooltip texts for the on and off states come from the plug-in's
            // resource bundle.
            super(Icons.getIcon(
                SelectionPlugin.this.getResources().getString("ApplyTo3DAction.SMALL_ICON")),
                SelectionPlugin.this.getResources().getString("ApplyTo3DAction.ENABLED.SHORT_DESCRIPTION"),
                SelectionPlugin.this.getResources().getString("ApplyTo3DAction.DISABLED.SHORT_DESCRIPTION"));
            setSelected(true); // Default is apply
        }

        @Override
        public void performAction(ActionEvent e)
        {
        }

        @Override
        public void buttonSelectedStateChanged(boolean newState)
        {}
    }

    private class ClearSelectionAction extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;

        private ClearSelectionAction()
        {
            // Reads its texts from the ClearSelectionAction keys of the plug-in's resource bundle.
            super("ClearSelectionAction", SelectionPlugin.getInstance().getResources(), 0);
        }

        @Override
        public void performAction(ActionEvent e)
        {
            // clearSelection does not touch the 3D view, so the scene highlighting is reset here.
            SelectionPlugin.getInstance().clearSelection();
            Java3dPlugin plugin3d = Java3dPlugin.getInstance();
            plugin3d.getSceneModel().resetHighlighted();
        }

        /**
         * Clearing disables; active set changes, additions, new sets and renames enable; removals,
         * set modifications and set removals recompute from whether the selection is empty. Any
         * other event type leaves the state as it is.
         */
        public void updateEnabledState(SelectionPluginStateEventTypes endingEventTypes)
        {
            if (endingEventTypes == SelectionPluginStateEventTypes.SELECTION_CLEARED)
            {
                this.setEnabled(false);
            }
            else if (endingEventTypes == SelectionPluginStateEventTypes.ACTIVE_SET_CHANGED
                     || endingEventTypes == SelectionPluginStateEventTypes.COMPONENTS_ADDED
                     || endingEventTypes == SelectionPluginStateEventTypes.SELECTION_SET_ADDED
                     || endingEventTypes == SelectionPluginStateEventTypes.SELECTION_SET_RENAMED)
            {
                this.setEnabled(true);
            }
            else if (endingEventTypes == SelectionPluginStateEventTypes.COMPONENTS_REMOVED
                     || endingEventTypes == SelectionPluginStateEventTypes.SELECTION_SET_MODIFIED
                     || endingEventTypes == SelectionPluginStateEventTypes.SELECTION_SET_REMOVED)
            {
                this.setEnabled(!defaultSelection.isEmpty());
            }
        }
    }

    /**
     * Carries one request from the shared fields to the visualizer; components and component are
     * independent, and each is applied when set.
     */
    private class SelectionVisualizationTask extends VisualizationTask
    {
        private Collection<IComponent> components = null;
        private IComponent component = null;
        private boolean visible = false;
        private boolean clearFirst = false;

        @Override
        public void visualize(VisualizationInterface visualizer)
        {
            // clearFirst hides everything before the requested visibility is applied, which lets
            // setSelection show only the new selection.
            if (clearFirst)
            {
                visualizer.setVisible(false);
            }
            if (components != null)
            {
                visualizer.setVisible(components, visible);
            }
            if (component != null)
            {
                visualizer.setVisible(component, visible);
            }
            // Targets are reset after each run so a later submission does not reapply them;
            // visible and clearFirst are set by every caller before submitting.
            components = null;
            component = null;
        }
    }

}
