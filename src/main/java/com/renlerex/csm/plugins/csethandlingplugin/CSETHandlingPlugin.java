/*
 * Handles constraint sets as models of a model-handling plugin and adds tree-editing actions for
 * copy, cut, paste, delete, moving and nesting on top of the inherited open, save, revert and
 * delete actions. The constructor stores the plugin as a static instance, which views and sites
 * read through getInstance, so the plugin must be built before they use it. Each plugin state
 * event goes first to every action on the calling thread, then to the trees and views on the Swing
 * event thread. The plugin also remembers which CSET tree was picked, so a selection can be read
 * from the sites tree (left), the editing tree (right) or the tree chosen last.
 */
package com.renlerex.csm.plugins.csethandlingplugin;

import com.renlerex.csm.plugins.csethandlingplugin.actions.CloseCSETToWorkWithAction;
import com.renlerex.csm.plugins.csethandlingplugin.actions.CopyAction;
import com.renlerex.csm.plugins.csethandlingplugin.actions.CreateNestedCSETAction;
import com.renlerex.csm.plugins.csethandlingplugin.actions.CutAction;
import com.renlerex.csm.plugins.csethandlingplugin.actions.DeleteAction;
import com.renlerex.csm.plugins.csethandlingplugin.actions.DeleteFromDiskAction;
import com.renlerex.csm.plugins.csethandlingplugin.actions.LoadCSETsAction;
import com.renlerex.csm.plugins.csethandlingplugin.actions.MoveDownInTreeAction;
import com.renlerex.csm.plugins.csethandlingplugin.actions.MoveUpInTreeAction;
import com.renlerex.csm.plugins.csethandlingplugin.actions.NewCsetAction;
import com.renlerex.csm.plugins.csethandlingplugin.actions.OpenCSETToWorkWithAction;
import com.renlerex.csm.plugins.csethandlingplugin.actions.PasteAction;
import com.renlerex.csm.plugins.csethandlingplugin.actions.RevertCsetAction;
import com.renlerex.csm.plugins.csethandlingplugin.actions.SaveAsAction;
import com.renlerex.csm.plugins.csethandlingplugin.actions.SaveCsetAction;
import com.renlerex.csm.plugins.csethandlingplugin.actions.SearchRSMAction;
import com.renlerex.csm.plugins.csethandlingplugin.ui.CSETHandlingTree;
import com.renlerex.csm.plugins.csethandlingplugin.views.CSETEditingView;
import com.renlerex.csm.plugins.csethandlingplugin.views.CSETInfoView;
import com.renlerex.csm.plugins.csethandlingplugin.views.CSETParametersView;
import com.renlerex.csm.plugins.csethandlingplugin.views.CSETSearchView;
import com.renlerex.csm.plugins.csethandlingplugin.views.CSETSitesView;
import com.renlerex.csm.plugins.csmmodelfactoryplugin.CSMModelFactoryPlugin;
import com.renlerex.csm.plugins.extensionmanagerplugin.views.AccountExtensionsView;
import com.renlerex.icons.Icons;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.ui.CommitablePanel;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.BackwardLinkedResourceBundle;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.ui.ResourceType;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPlugin;
import com.renlerex.saf.plugins.modelhandling.StatefulResource;
import com.renlerex.saf.plugins.modelhandling.actions.OpenModelAction;
import com.renlerex.saf.plugins.modelhandling.ui.MultiModelSavePanel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

@ExtensionInterface
public final class CSETHandlingPlugin extends ModelHandlingPlugin<ConstraintModel>
{
    /**
     * Base name of this plugin's own bundle, which initResources combines with the superclass
     * bundle.
     */
    private final static String RESOURCES = "com.renlerex.csm.plugins.csethandlingplugin.res.CSETHandling";

    /**
     * Set by the constructor and read through getInstance; it stays null until a plugin has been
     * built.
     */
    private static CSETHandlingPlugin instance;

    /**
     * These initializers run after the superclass constructor but before the constructor body, so
     * actions that receive this get the plugin before setInstance and the base action setters have
     * run.
     */
    private final LoadCSETsAction loadCsetsAction = new LoadCSETsAction();
    private final CloseCSETToWorkWithAction closeCsetToWorkWithAction = new CloseCSETToWorkWithAction(this);
    private final SearchRSMAction searchRsmAction = new SearchRSMAction(this);
    private final MoveUpInTreeAction moveUpInTreeAction = new MoveUpInTreeAction();
    private final MoveDownInTreeAction moveDownInTreeAction = new MoveDownInTreeAction();
    private final CopyAction copyAction = new CopyAction(this);
    private final CutAction cutAction = new CutAction(this);
    private final PasteAction pasteAction = new PasteAction(this);
    private final DeleteAction deleteAction = new DeleteAction(this);
    private final CreateNestedCSETAction createNestedCsetAction = new CreateNestedCSETAction(this);
    private final OpenCSETToWorkWithAction openCsetToWorkWithAction = new OpenCSETToWorkWithAction(this);

    /**
     * The tree last passed to setSelectedTree; while it is null, getSelection returns null.
     */
    private CSETHandlingTree selectedTree;

    /**
     * Whether the right CSET tree was the one clicked last.
     */
    private boolean rightLastClicked = false;

    public CSETHandlingPlugin(CSMModelFactoryPlugin modelFactory)
    {
        super(modelFactory);

        // Registered first, so that code reached later in construction, and code that runs after
        // it, can find the plugin through getInstance.
        setInstance(this);
        setMultiModelEnabled(true);

        setFileFilter(CheckingPlugin.RULE_SET_FILTER);

        // The inherited delete, save-as, revert, new, save and open actions are replaced by the
        // constraint set versions, and update and init then reach them through the inherited
        // getters.
        setDeleteAction(new DeleteFromDiskAction(this));
        setSaveAsAction(new SaveAsAction(this));
        setRevertAction(new RevertCsetAction(this));
        setNewAction(new NewCsetAction(this));
        setSaveAction(new SaveCsetAction(this));
        OpenModelAction openAction = new OpenModelAction(this);
        // Opens made through this action are created with saveRecent switched off.
        openAction.setSaveRecent(false);
        setOpenAction(openAction);
    }

    private static void setInstance(CSETHandlingPlugin n)
    {
        instance = n;
    }

    @Override
    public String getResourceType()
    {
        return ResourceType.Ruleset.name();
    }

    @Override
    protected File getDefaultModelPath()
    {
        // The subfolder name comes from the RSET.DIR resource key, so initResources must already
        // have loaded the bundles.
        return new File(Application.getUserDataDirectory(), getString("RSET.DIR"));
    }

    public LoadCSETsAction getLoadCSETsAction()
    {
        return loadCsetsAction;
    }

    public CloseCSETToWorkWithAction getCloseCSETToWorkWithAction()
    {
        return closeCsetToWorkWithAction;
    }

    public MoveDownInTreeAction getMoveDownInTreeAction()
    {
        return moveDownInTreeAction;
    }

    public SearchRSMAction getSearchRSMAction()
    {
        return searchRsmAction;
    }

    public MoveUpInTreeAction getMoveUpInTreeAction()
    {
        return moveUpInTreeAction;
    }

    public CopyAction getCopyAction()
    {
        return copyAction;
    }

    public CutAction getCutAction()
    {
        return cutAction;
    }

    public PasteAction getPasteAction()
    {
        return pasteAction;
    }

    public DeleteAction getDeleteItemAction()
    {
        return deleteAction;
    }

    public OpenCSETToWorkWithAction getOpenCSETToWorkWithAction()
    {
        return openCsetToWorkWithAction;
    }

    public CreateNestedCSETAction getCreateNestedCSETAction()
    {
        return createNestedCsetAction;
    }

    @Override
    public ResourceBundle initResources(Locale locale)
    {
        // The superclass bundle and this plugin's bundle are both passed to
        // BackwardLinkedResourceBundle, with the superclass bundle first.
        ResourceBundle superRes = super.initResources(locale);

        // my resources
        ResourceBundle myRes = ResourceBundle.getBundle(RESOURCES, locale);
        return new BackwardLinkedResourceBundle(superRes, myRes);
    }

    /**
     * Falls back to the constraint set's own file when the plugin has no file recorded for it.
     */
    @Override
    public File getFile(ConstraintModel rset)
    {
        // When the superclass has no file recorded, the model's own file is used, so rset must not
        // be null in that case.
        File result = super.getFile(rset);

        if (result == null)
        {
            result = rset.getFile();
        }

        return result;
    }

    @Override
    public void update(PluginStateChangedEvent event)
    {
        // The superclass handles the event first, and only then is it passed to each action so
        // that the actions can update their enabled state.
        super.update(event);

        copyAction.reactToPluginEvent(event);
        cutAction.reactToPluginEvent(event);
        createNestedCsetAction.reactToPluginEvent(event);
        deleteAction.reactToPluginEvent(event);
        moveDownInTreeAction.reactToPluginEvent(event);
        moveUpInTreeAction.reactToPluginEvent(event);
        openCsetToWorkWithAction.reactToPluginEvent(event);
        pasteAction.reactToPluginEvent(event);
        closeCsetToWorkWithAction.reactToPluginEvent(event);
        searchRsmAction.reactToPluginEvent(event);
        getRevertAction().reactToPluginEvent(event);
        getDeleteAction().reactToPluginEvent(event);

        // The trees and views are Swing components, so they are updated later on the event thread,
        // after update has returned; the event is captured by the Runnable.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                CSETHandlingPlugin.this.getEditingTree().reactToPluginEvent(event);
                CSETHandlingPlugin.this.getSitesTree().reactToPluginEvent(event);
                CSETParametersView.getInstance().update(event);
                CSETInfoView.getInstance().update(event);
                CSETSitesView.getInstance().update(event);
                CSETSearchView.getInstance().update(event);
                AccountExtensionsView.getInstance().update(event);
            }
        });
    }

    @Override
    public void setCurrentModel(ConstraintModel smodel)
    {
        super.setCurrentModel(smodel);
    }

    /**
     * Asks the user whether to revert a CSET that was modified after it was last saved.
     */
    public void checkModificationTime(ConstraintModel ms)
    {
        // A constraint set counts as changed on disk when its modified time is later than its
        // saved time; for example, saved 1000 and modified 1500 opens the dialog, while equal
        // times do nothing.
        long saved = getSavedTime(ms);

        if (getModifiedTime(ms) > saved)
        {
            String msg = getString("CSETHandlingPlugin.CSETModifiedUpdate", new Object[] { ms.getDisplayName() });
            String title = getString("CSETHandlingPlugin.ConstraintSetModified");

            // Index 0 is the YES choice; NO, or closing the dialog, returns another value, so the
            // model is left as it is.
            if (0 == JOptionPane.showConfirmDialog(Application.getApplication().getFrame(), msg, title,
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE))
            {
                getRevertAction().revertModel(ms);
            }
        }
    }

    /**
     * Sets the starting state: of the actions named here, only nested CSET creation and search
     * start enabled, and later changes come through reactToPluginEvent in update. CSETSitesView
     * must exist because its default sites are loaded here.
     */
    public void init()
    {
        copyAction.setEnabled(false);
        cutAction.setEnabled(false);
        createNestedCsetAction.setEnabled(true);
        deleteAction.setEnabled(false);
        moveDownInTreeAction.setEnabled(false);
        moveUpInTreeAction.setEnabled(false);
        openCsetToWorkWithAction.setEnabled(false);
        pasteAction.setEnabled(false);
        closeCsetToWorkWithAction.setEnabled(false);
        searchRsmAction.setEnabled(true);
        getDeleteAction().setEnabled(false);
        getRevertAction().setEnabled(false);
        CSETSitesView.getInstance().loadDefaultSites();
    }

    /**
     * Both trees are read from the singleton views each time and are not stored by the plugin.
     */
    public CSETHandlingTree getEditingTree()
    {
        return CSETEditingView.getInstance().getTree();
    }

    public CSETHandlingTree getSitesTree()
    {
        return CSETSitesView.getInstance().getTree();
    }

    /**
     * Left means the sites tree and right means the editing tree, whichever tree the user picked
     * last.
     */
    public Object getLeftSelection()
    {
        return getSitesTree().getSelection();
    }

    public void setSelectedTree(CSETHandlingTree n)
    {
        selectedTree = n;

        // After the tree is recorded, a CLICKED_TREE_CHANGED event is fired, carrying the new tree
        // as both source and value, so that listeners can refresh for it.
        firePlugInStateChangedEvent(new CSETHandlingPluginStateChangedEvent(n, this, n,
            CSETHandlingPluginEventEnumeration.CLICKED_TREE_CHANGED));
    }

    public CSETHandlingTree getSelectedTree()
    {
        return selectedTree;
    }

    /**
     * Reads the selection of the tree last picked through setSelectedTree, not of a fixed side.
     */
    public Object getSelection()
    {
        Object result = null;

        if (selectedTree != null)
        {
            result = selectedTree.getSelection();
        }

        return result;
    }

    public Object getRightSelection()
    {
        return getEditingTree().getSelection();
    }

    /**
     * Kept apart from selectedTree; setSelectedTree does not change this flag, so callers have to
     * set both.
     */
    public void setIsRightLastClicked(boolean o)
    {
        rightLastClicked = o;
    }

    public boolean isRightLastClicked()
    {
        return rightLastClicked;
    }

    public static CSETHandlingPlugin getInstance()
    {
        return instance;
    }

    @Override
    public Collection<StatefulResource> getRecommendedFiles()
    {
        // No constraint set files are ever recommended.
        return Collections.emptyList();
    }

    /**
     * Offers a save panel only when closing was started by the user and at least one model is
     * modified; otherwise it returns null, so that no panel is shown.
     */
    @Override
    public CommitablePanel getCommitablePanelForClosing(boolean isUserTriggered)
    {
        if (!isUserTriggered)
        {
            return null;
        }

        List unsaved = getModifiedFiles();
        if ((unsaved == null) || (unsaved.size() <= 0))
        {
            return null;
        }

        boolean uncommitedOnly = true;
        // The title key depends on the count: one unsaved set uses the OnlyOne key, and two or
        // more use the plural key.
        String titleKey = unsaved.size() == 1 ? "MultiModelSavePanel.panelTitle.OnlyOne"
            : "MultiModelSavePanel.panelTitle";
        ImageIcon icon = Icons.getIcon("/icons/toolbar/constraint_set_16x16.png");

        MultiModelSavePanel panel = new MultiModelSavePanel(this, unsaved, uncommitedOnly, getString(titleKey),
            icon, true);
        // Order value 500 places this panel among the other closing panels.
        panel.setOrder(500);

        return panel;
    }
}
