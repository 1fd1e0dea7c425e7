/*
 * Owns the selection-set UI pieces: add-to-basket and remove-from-basket menus, a combo button
 * listing the sets, a menu for the active set, and save, create and show-dialog actions.
 * updateActions rebuilds all of them from SelectionPlugin's current sets, active set and
 * selection, and sets which are enabled. Each action reads plugin state when it is performed, so
 * the enabled state and menu contents reflect the last updateActions call. Saving with no active
 * set hands off to the create action, and both create and rename go through
 * SelectionSetNameDialog.
 */
package com.renlerex.saf.plugins.selectionplugin.ui;

import com.renlerex.icons.Icons;
import com.renlerex.sae.redox.SelectionSet;
import com.renlerex.sae.ui.ComboButtonBar;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.ScrollMenu;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenu;

@ExtensionInterface
public final class SelectionSetActions
{
    /**
     * Used only as the container that centers the create dialog.
     */
    private final ComponentHierarchyPanel hierarchyPanel;
    private final CreateSelectionSetAction createSelectionSetAction;
    private final ScrollMenu addToBasketMenu;
    private final ScrollMenu removeFromBasketMenu;
    private final ShowSelectionSetsDialogAction showSelectionSetsAction;
    private final ComboButtonBar selectionComboButton;
    private final SaveSelectionSetAction saveSelectionSetAction;
    /**
     * Shows the active set's name as its text when that set is modifiable; otherwise it is
     * disabled and shows a placeholder label.
     */
    private final JMenu selectionSetMenu;

    public SelectionSetActions(ComponentHierarchyPanel hierarchyPanel)
    {
        this.hierarchyPanel = hierarchyPanel;

        createSelectionSetAction = new CreateSelectionSetAction();

        ResourceBundle bundle = SelectionPlugin.getInstance().getResources();
        addToBasketMenu = new ScrollMenu(bundle.getString("SelectionSetActions.AddToSelectionBasketMenu.Name"));
        addToBasketMenu.setIcon(loadIcon("AddToSelectionAction.ICON"));

        removeFromBasketMenu = new ScrollMenu(bundle.getString("SelectionSetActions.RemoveFromSelectionBasketMenu.Name"));
        removeFromBasketMenu.setIcon(loadIcon("RemoveFromSelectionAction.ICON"));

        showSelectionSetsAction = new ShowSelectionSetsDialogAction();

        selectionComboButton = new ComboButtonBar(ComboButtonBar.TEXT, 25);

        saveSelectionSetAction = new SaveSelectionSetAction();
        String value =
            bundle.getString("SelectionSetActions.ChangeSelectionAction.NoSelectionSets.NAME");
        selectionSetMenu = new JMenu(value);
        // Must stay last, because updateActions uses every field assigned above.
        updateActions();
    }

    public JMenu getAddToSelectionBasketMenu()
    {
        return addToBasketMenu;
    }

    public JMenu getRemoveFromSelectionBasketMenu()
    {
        return removeFromBasketMenu;
    }

    public Action getShowSelectionSetsDialogAction()
    {
        return showSelectionSetsAction;
    }

    public ComboButtonBar getSelectionComboButton()
    {
        return selectionComboButton;
    }

    @SuppressWarnings("rawtypes")
    public JMenu getSelectionSetSubMenu()
    {
        return selectionSetMenu;
    }

    public Action getSaveSelectionSetAction()
    {
        return saveSelectionSetAction;
    }

    public Action getCreateSelectionSetAction()
    {
        return createSelectionSetAction;
    }

    @SuppressWarnings("unchecked")
    void updateActions()
    {
        SelectionPlugin sp = SelectionPlugin.getInstance();

        SelectionSet[] ssets = sp.getSelectionSets();

        boolean exist = ssets.length > 0;
        showSelectionSetsAction.setEnabled(exist);

        addToBasketMenu.removeAll();
        removeFromBasketMenu.removeAll();
        addToBasketMenu.setEnabled(exist);
        removeFromBasketMenu.setEnabled(exist);

        SelectionSet activeSelectionSet = sp.getActiveSelectionSet();

        selectionSetMenu.removeAll();
        // Save, create, rename and delete are offered only for a modifiable active set. Rename and
        // delete are created fresh and bound to that set, while save and create are shared
        // instances.
        if (activeSelectionSet != null && activeSelectionSet.isModifiable())
        {
            selectionSetMenu.setEnabled(true);
            selectionSetMenu.setText(activeSelectionSet.getName());
            selectionSetMenu.add(getSaveSelectionSetAction());
            selectionSetMenu.add(getCreateSelectionSetAction());
            selectionSetMenu.add(new RenameSelectionSetAction(activeSelectionSet));
            selectionSetMenu.add(new DeleteSelectionSetAction(activeSelectionSet));
        }
        else
        {
            selectionSetMenu.setEnabled(false);
            String value = sp.getString("SelectionSetActions.ChangeSelectionAction.NoSelectionSets.NAME");
            selectionSetMenu.setText(value);
        }

        Action[] changeSelectionActions = new Action[ssets.length];
        ChangeSelectionAction activeAction = null;
        int index = 0;

        // A set counts as modified only when the active set is modifiable, the selection is
        // non-empty, and their contents differ. For example, a set {A, B} with selection {A} is
        // modified; the same set with an empty selection is not.
        boolean isSelectionModified = false;
        Set selection = sp.getSelection();
        boolean hasSelection = !selection.isEmpty();
        if (activeSelectionSet != null && activeSelectionSet.isModifiable() && hasSelection)
        {
            isSelectionModified = !activeSelectionSet.equalContents(selection);
        }

        for (SelectionSet sset : ssets)
        {
            addToBasketMenu.add(new ModifySelectionBasketWithSelectionSetAction(sset, 
                                                                                SelectionPlugin.SELECTION_SET_ACTIONS.ADD));
            removeFromBasketMenu.add(new ModifySelectionBasketWithSelectionSetAction(sset, 
                                                                                     SelectionPlugin.SELECTION_SET_ACTIONS.REMOVE));
            ChangeSelectionAction action = new ChangeSelectionAction(sset);
            changeSelectionActions[index++] = action;

            // Compared by identity, so only the exact active instance gets the modified icon and
            // becomes the combo's selection.
            if (activeSelectionSet == sset)
            {
                activeAction = action;
                action.showModified(isSelectionModified);
            }
        }

        // With no sets, a single disabled placeholder action keeps the combo from being empty.
        if (changeSelectionActions.length == 0)
        {
            changeSelectionActions =
                new Action[] {new ChangeSelectionAction()};
        }

        selectionComboButton.setActions(changeSelectionActions);

        // When there is no active set, or it is not in the list, the combo's selection is left to
        // whatever setActions chose.
        if (activeAction != null)
        {
            selectionComboButton.setSelectedAction(activeAction);
        }

        // Save is enabled for a modified active set, or when there is no active set but something
        // is selected (save then runs the create action). For example, no active set with three
        // selected items enables save; an unmodifiable active set disables it.
        saveSelectionSetAction.setEnabled(isSelectionModified ||
                                          (activeSelectionSet == null && hasSelection));
        createSelectionSetAction.setEnabled(hasSelection);
    }

    /**
     * Shared base for the basket menu items. Each item is named by the set's toString and shows
     * the plain selection-set icon.
     */
    private abstract static class AbstractSelectionSetAction extends AbstractAction
    {
        private static final long serialVersionUID = 1L;
        protected final SelectionSet<IComponent> sset;

        private static final Icon defaultIcon =
            Icons.getIcon("/icons/toolbar/selection_set_16x16.png");

        AbstractSelectionSetAction(SelectionSet<IComponent> sset)
        {
            super(sset.toString());
            putValue(SMALL_ICON, defaultIcon);
            this.sset = sset;
        }
    }

    /**
     * Creates a new SelectionSetsDialog on every invocation and centers it on the application
     * frame.
     */
    private static final class ShowSelectionSetsDialogAction extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;

        private ShowSelectionSetsDialogAction()
        {
            super("SelectionSetActions.ShowSelectionSetsDialogAction",
                  SelectionPlugin.getInstance().getResources(),
                  1);
        }

        public void performAction(ActionEvent ev)
        {
            SelectionSetsDialog dialog =
                new SelectionSetsDialog(Application.getApplication().getFrame());

            Ui.centerInContainer(dialog, Application.getApplication().getFrame());
            dialog.setVisible(true);
        }
    }

    private static class ChangeSelectionAction
        extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;
        /**
         * Holds either the SelectionSet or, for the placeholder, the marker string. performAction
         * tells them apart with instanceof.
         */
        final Object selection;

        private ChangeSelectionAction (SelectionSet<IComponent> sset)
        {
            super(sset.toString(),
                  null,
                  Icons.getIcon("/icons/toolbar/selection_set_16x16.png"),
                  0);
            this.selection = sset;
            this.setEnabled(true);
        }

        private ChangeSelectionAction ()
        {
            super("SelectionSetActions.ChangeSelectionAction.NoSelectionSets",
                  SelectionPlugin.getInstance().getResources(),
                  0);
            this.selection = "NO_SELECTION_SETS";
            this.setEnabled(false);
        }

        public void performAction(ActionEvent ev)
        {
            // The placeholder maps to a null active set; since it is created disabled, it is not
            // normally performed.
            SelectionSet sset =
                (selection instanceof SelectionSet ? (SelectionSet) selection : null);
            SelectionPlugin sp = SelectionPlugin.getInstance();
            sp.setActiveSelectionSet(sset);
        }

        /**
         * Shows the modified or the plain selection set icon.
         */
        public void showModified(boolean modified)
        {
            this.putValue(Action.SMALL_ICON,
                          Icons.getIcon(modified
                                        ? "/icons/toolbar/selection_set_modified_16x16.png"
                                        : "/icons/toolbar/selection_set_16x16.png"));
        }
    }

    /**
     * Bound to the set that was active when updateActions built the menu, not to whatever set is
     * active when it runs.
     */
    private static final class DeleteSelectionSetAction
        extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;
        protected final SelectionSet<IComponent> sset;

        DeleteSelectionSetAction (SelectionSet<IComponent> sset)
        {
            super("SelectionSetActions.DeleteSelectionSetAction",
                  SelectionPlugin.getInstance().getResources(),
                  1);
            this.sset = sset;
            this.setEnabled(true);
        }

        public void performAction(ActionEvent ev)
        {
            SelectionPlugin sp = SelectionPlugin.getInstance();
            sp.removeSelectionSet(sset);
        }
    }

    private static final class RenameSelectionSetAction
        extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;
        protected final SelectionSet<IComponent> sset;

        RenameSelectionSetAction (SelectionSet<IComponent> sset)
        {
            super("SelectionSetsDialog.RenameSelectionSetAction",
                  SelectionPlugin.getInstance().getResources(),
                  1);
            this.sset = sset;
            this.setEnabled(true);
        }

        public void performAction(ActionEvent ev)
        {
            SelectionPlugin sp = SelectionPlugin.getInstance();
            String renameTitle =
                sp.getString("SelectionSetsDialog.RenameSelectionSetAction.RenameDialog.Title");

            // Collects the names of every other set. The set being renamed is skipped by identity,
            // so its current name is not in the list given to the dialog.
            SelectionSet[] ssets = sp.getSelectionSets();
            ArrayList<String> names = new ArrayList<String>(ssets.length);
            for (SelectionSet sset : ssets)
            {
                if (sset == this.sset)
                {
                    continue;
                }
                names.add(sset.getName());
            }

            SelectionSetNameDialog dialog =
                new SelectionSetNameDialog(sset.getName(),
                                           renameTitle,
                                           names);

            Ui.centerInContainer(dialog, sp.getSelectionView().getViewPanel());
            // The result is read from the dialog's button after setVisible returns.
            dialog.setVisible(true);

            // The rename is applied only when the dialog returns OK.
            if (dialog.getButton() == OkCancelDialog.OK)
            {
                sp.renameSelectionSet(sset, dialog.getSelectionSetName());
            }
        }
    }

    private final static class ModifySelectionBasketWithSelectionSetAction
        extends AbstractSelectionSetAction
    {
        private static final long serialVersionUID = 1L;
        private final SelectionPlugin.SELECTION_SET_ACTIONS action;

        ModifySelectionBasketWithSelectionSetAction(SelectionSet<IComponent> sset,
                                                    SelectionPlugin.SELECTION_SET_ACTIONS action)
        {
            super(sset);
            this.action = action;
        }

        /**
         * Overrides actionPerformed directly because the base is a plain AbstractAction, not an
         * AbstractSafAction. updateActions creates only ADD and REMOVE items; SET is handled here
         * too.
         */
        public void actionPerformed(ActionEvent e)
        {
            SelectionPlugin selectionPlugin = SelectionPlugin.getInstance();
            switch (action)
            {
                case ADD:
                    selectionPlugin.addToSelection(sset);
                    break;

                case SET:
                    selectionPlugin.setSelection(sset);
                    break;

                case REMOVE:
                    selectionPlugin.removeFromSelection(sset);
                    break;
            }
        }
    }

    /**
     * An inner class because it centers its dialog on the enclosing hierarchyPanel.
     */
    private final class CreateSelectionSetAction extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;
        /**
         * Counter for default names. It is incremented when the dialog opens and decremented on
         * cancel, so a cancelled number is offered again: cancel after 1 and the next proposal is
         * 1 again; confirm and the next is 2.
         */
        private int index = 1;

        CreateSelectionSetAction()
        {
            super("CreateSelectionSetAction",
                  SelectionPlugin.getInstance().getResources(),
                  1);
            this.setEnabled(true);
        }

        public void performAction(ActionEvent e)
        {
            SelectionPlugin sp = SelectionPlugin.getInstance();
            // The selection is read before the dialog opens, and the new set is built from this
            // reference.
            Set<IComponent> selection = sp.getSelection();

            String title = sp.getString("CreateSelectionSetAction.NewSelectionSetDialog.Title");
            String defaultName = sp.getString("CreateSelectionSetAction.DefaultName",
                    new Integer(index++));

            SelectionSetNameDialog dialog =
                new SelectionSetNameDialog(defaultName,
                                           title,
                                           SelectionPlugin.getInstance().getSelectionSets());

            Ui.centerInContainer(dialog, hierarchyPanel);
            dialog.setVisible(true);

            if (dialog.getButton() == OkCancelDialog.OK)
            {
                SelectionSet<IComponent> sset = new SelectionSet<IComponent>(selection);
                sset.setName(dialog.getSelectionSetName());
                // The new set is registered first and then made the active set.
                sp.addSelectionSet(sset);
                sp.setActiveSelectionSet(sset);
            }
            else
            {
                index--;
            }
        }
    }

    private class SaveSelectionSetAction
        extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;

        SaveSelectionSetAction()
        {
            super("SelectionSetActions.SaveSelectionSetAction",
                  SelectionPlugin.getInstance().getResources(), 1);
        }

        public void performAction(ActionEvent ev)
        {
            SelectionPlugin sp = SelectionPlugin.getInstance();
            SelectionSet activeSet = sp.getActiveSelectionSet();

            // With no active set, saving runs the create action with the same event. An active set
            // that is not modifiable is left untouched.
            if (activeSet == null)
            {
                SelectionSetActions.this.getCreateSelectionSetAction()
                    .actionPerformed(ev);
            }
            else if (activeSet.isModifiable())
            {
                Set selection = sp.getSelection();
                // SET replaces the active set's contents with the current selection.
                sp.modifySelectionSet(activeSet,
                    selection,
                    SelectionPlugin.SELECTION_SET_ACTIONS.SET);
            }
        }
    }

    /**
     * Looks up an image path under the resource key and loads it as an icon.
     */
    private ImageIcon loadIcon(String resourceKey)
    {
        String imageStr =
            SelectionPlugin.getInstance().getResources().getString(resourceKey);
        return Icons.getIcon(imageStr);
    }
}
