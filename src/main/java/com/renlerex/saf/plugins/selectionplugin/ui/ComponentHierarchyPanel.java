/*
 * Shows the components of the current product model in one of four interchangeable trees (class,
 * containment, layer, logical floor), stacked in a CardLayout together with two empty cards used
 * when no model is active. Toggle actions choose the card through setView, and update stores the
 * component collection and pushes it into whichever tree is current. The collection of the
 * selected nodes in the current tree feeds the panel-specific actions for selection sets, removal,
 * zoom, drawings, translation and material schemas. Mouse and key listeners attached to every tree
 * open the popup, zoom on double click and run the delete action, while valueChanged recomputes
 * which actions are enabled.
 */
package com.renlerex.saf.plugins.selectionplugin.ui;

import com.renlerex.icons.Icons;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Hyperlink;
import com.renlerex.sae.redox.HyperlinkFilter;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.ui.AbstractToggleAction;
import com.renlerex.sae.ui.IObjectTreeTable;
import com.renlerex.sae.ui.IObjectTreeTableNode;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.ui.ActionLabel;
import com.renlerex.saf.core.ui.PopupMenuListener;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.hyperlinkplugin.ui.AbstractHyperlinkMenu;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.modelhandling.ui.MaterialSchemaEditorDialog;
import com.renlerex.saf.plugins.pdfplugin.PdfUtils;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.saf.plugins.selectionplugin.actions.AddToSelectionAction;
import com.renlerex.saf.plugins.selectionplugin.actions.RemoveFromModelAction;
import com.renlerex.saf.plugins.selectionplugin.actions.RemoveFromSelectionAction;
import com.renlerex.saf.plugins.selectionplugin.actions.SetShortNameAction;
import com.renlerex.saf.plugins.selectionplugin.actions.SetToSelectionAction;
import com.renlerex.saf.plugins.selectionplugin.actions.TranslateModelAction;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The panel listens to list selection changes of its trees and responds only by recomputing the
 * enabled state of its actions.
 */
@ExtensionInterface
public class ComponentHierarchyPanel extends JPanel
                                     implements ListSelectionListener
{
    /**
     * Card name of the blank panel shown instead of a tree when there is no usable model and this
     * panel is a selection view.
     */
    public static final String SELECTION_EMPTY_VIEW = "SELECTION_EMPTY_VIEW";

    /**
     * Card name of the containment tree, which is also the initial view; collectSelection adds
     * selected SElement and SSpace objects only while the current view equals this name.
     */
    public static final String HIERARCHY_VIEW = "HIERARCHY_VIEW";

    /**
     * Links a toggle to a card name; getCard is used as the key in both cardActions and
     * hierarchyTreeMap, so any implementation passed to addHierarchyTree becomes a switchable
     * view.
     */
    public interface CardAction
    {
        public String getCard();

        public boolean isSelected();

        public void setEnabled(boolean enabled);
    }

    /**
     * Toggle whose icon and description come from resource keys built from the card name, e.g.
     * "LAYER_VIEW" reads "ComponentHierarchyPanel.LAYER_VIEW.ICON" and
     * "ComponentHierarchyPanel.LAYER_VIEW.DESCRIPTION".
     */
    private class SwitchCardAction extends AbstractToggleAction implements CardAction
    {
        private static final long serialVersionUID =
            1L;

        private final String card;

        public SwitchCardAction(String name)
        {
            super(
                Icons.getIcon(res.getString("ComponentHierarchyPanel."
                        + name + ".ICON")),
                res.getString("ComponentHierarchyPanel." + name + ".DESCRIPTION"));
            this.card = name;
        }

        @Override
        public void buttonSelectedStateChanged(boolean selected)
        {
            // Deselection is ignored; the view only changes when some card toggle becomes selected
            // and calls setView with its own card.
            if (selected)
            {
                ComponentHierarchyPanel.this.setView(card);
            }
        }

        @Override
        public String getCard()
        {
            return card;
        }
    }

    /*
     * 
     * Actions
     */

    private class SetToSelectionFromPanelAction extends SetToSelectionAction
    {
        private static final long serialVersionUID =
            1L;

        /**
         * Set, add and remove all act on the selected leaf components including connected ones, so
         * the three operations use the same set of components.
         */
        @Override
        public Collection<IComponent> getIncrement()
        {
            return ComponentHierarchyPanel.this.getSelection(true);
        }
    }

    private class AddToSelectionFromPanelAction extends AddToSelectionAction
    {
        private static final long serialVersionUID =
            1L;

        @Override
        public Collection<IComponent> getIncrement()
        {
            return ComponentHierarchyPanel.this.getSelection(true);
        }
    }

    private class RemoveFromSelectionFromPanelAction extends RemoveFromSelectionAction
    {
        private static final long serialVersionUID =
            1L;

        @Override
        public Collection<IComponent> getIncrement()
        {
            return ComponentHierarchyPanel.this.getSelection(true);
        }
    }

    private class RemoveFromModelFromPanelAction extends RemoveFromModelAction
    {
        private static final long serialVersionUID =
            1L;

        private RemoveFromModelFromPanelAction(Component parentComponent)
        {
            super(parentComponent);
        }

        /**
         * In a selection view only leaf nodes are removed; in a model view every selected node,
         * including inner ones, is passed to the removal.
         */
        @Override
        public Collection<IComponent> getIncrement()
        {
            return ComponentHierarchyPanel.this.getSelection(ComponentHierarchyPanel.this.isSelectionView);
        }
    }

    private class TranslateModelFromPanelAction extends TranslateModelAction
    {
        private static final long serialVersionUID =
            1L;

        private TranslateModelFromPanelAction(ContainmentTree tree)
        {
            super(tree);
        }

        /**
         * Translation gets every selected SModel, sorted by display name, with no filtering on pdf
         * models.
         */
        @Override
        public SModel[] getModels()
        {
            return ComponentHierarchyPanel.this.getSelectedModels();
        }
    }

    /**
     * Opens the shared drawing dialog for the pdf entities selected in the panel, centred over the
     * containment tree given at construction.
     */
    public class DrawingAction extends AbstractSafAction
    {
        private static final long serialVersionUID =
            1L;

        private final ContainmentTree parent;

        private DrawingDialog dialog = null;

        protected DrawingAction(ContainmentTree parent)
        {
            super("DrawingAction", //$NON-NLS-1$
                SelectionPlugin.getInstance().getResources(), 1);
            this.parent = parent;
        }

        @Override
        public void performAction(ActionEvent e)
        {
            if (dialog != null && dialog.isVisible())
            {
                dialog.requestFocus();
                return;
            }

            SEntity[] drawings = ComponentHierarchyPanel.this.getSelectedDrawings();
            // The selected drawings are handed to the dialog before the visibility check, so a
            // dialog that is already open also receives the new selection and merely gets focus.
            DrawingDialog dialog = DrawingDialog.getInstance();
            dialog.setSelectedDrawings(drawings);
            if (!dialog.isVisible())
            {
                Ui.centerInContainer(dialog, parent);
                dialog.setVisible(true);
            }
            else
            {
                dialog.requestFocus();
            }
        }
    }

    private class SetMaterialSchemaAction extends AbstractAction
    {
        private static final long serialVersionUID =
            1L;

        /**
         * Name and icon come from the SelectionPlugin resource bundle keys
         * "SetMaterialSchemaAction.NAME" and "SetMaterialSchemaAction.ICON".
         */
        SetMaterialSchemaAction()
        {
            putValue(Action.NAME, res.getString("SetMaterialSchemaAction.NAME"));
            putValue(
                Action.SMALL_ICON,
                Icons.getIcon(res
                    .getString("SetMaterialSchemaAction.ICON")));
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // A new editor is built on each invocation and filled with all selected models, sorted
            // by display name.
            MaterialSchemaEditorDialog materialSchemaEditor = new MaterialSchemaEditorDialog();
            materialSchemaEditor.setModels(ComponentHierarchyPanel.this.getSelectedModels());
            Ui.centerInContainer(materialSchemaEditor, ComponentHierarchyPanel.this);
            materialSchemaEditor.setVisible(true);
        }
    }

    private class SetShortNameFromPanelAction extends SetShortNameAction
    {
        private static final long serialVersionUID =
            1L;

        SetShortNameFromPanelAction(ContainmentTree tree)
        {
            super(tree);
        }
    }

    private class ZoomAction extends AbstractSafAction
    {
        private static final long serialVersionUID =
            1L;

        protected ZoomAction()
        {
            super("ZoomAction.NAME", "ZoomAction.SHORT_DESCRIPTION", "ZoomAction.SMALL_ICON", //$NON-NLS-3$
                res, 0);
        }

        @Override
        public void performAction(ActionEvent e)
        {
            // Works on the selected leaves, including connected components.
            Collection<IComponent> components = ComponentHierarchyPanel.this.getSelection(true);
            // A single selected pdf entity is first zoomed as a drawing; if zoomToDrawing returns
            // false, or more than one component is selected, the 3D camera looks at the whole
            // selection instead, e.g. one drawing that fails to zoom still goes to
            // lookAtComponents as a one-element collection.
            if (components.size() == 1)
            {
                IComponent component = components.iterator().next();
                if (PdfUtils.isPdfEntity(component))
                {
                    boolean zoomed = PdfUtils.zoomToDrawing((SEntity)component);
                    if (zoomed)
                    {
                        return;
                    }
                }
            }
            Java3dPlugin.getInstance().getCamera().lookAtComponents(components, true);
        }
    }

    // @formatter:off

    // CHECKSTYLE.OFF: LineLength
    /*
     * 
     * PopupMenuListener and -Listeners
     * 
     */
    // CHECKSTYLE.ON: LineLength
    // @formatter:on

    private class TreeMouseListener extends PopupMenuListener
    {
        @Override
        public void mouseClicked(MouseEvent e)
        {
            // A double click zooms to the selected components
            if (e.getClickCount() == 2)
            {
                // A null event is passed because ZoomAction.performAction reads only the panel's
                // current selection.
                zoomAction.actionPerformed(null);
            }
        }

        @Override
        public void showPopup(MouseEvent e)
        {
            // Without a menu set through setPopupMenu, right clicks do nothing, and the action
            // states below are not refreshed either.
            if (popupMenu != null)
            {
                // getSelectedModels(true, false) keeps only non-pdf models, so a selection made up
                // only of pdf models counts as no models here.
                boolean modelsSelected = getSelectedModels(true, false).length > 0;
                boolean drawingsSelected = getSelectedDrawings().length > 0;

                // @formatter:off

                // CHECKSTYLE.OFF: LineLength
                getSetShortNameAction().setEnabled(modelsSelected || drawingsSelected);
                // @formatter:on
                // CHECKSTYLE.ON: LineLength

                getTranslateModelFromPanelAction().setEnabled(modelsSelected);
                getSetMaterialSchemaAction().setEnabled(modelsSelected);
                // Stored for later calls to isDomainMenuEnabled, so that value reflects the
                // selection at the time of the last popup.
                isDomainMenuEnabled = modelsSelected || drawingsSelected;
                // Enabled when the current model contains any pdf model, whether or not a drawing
                // is selected.
                getDrawingAction().setEnabled(hasPdfModel());

                popupMenu.show((Component)e.getSource(), e.getX(), e.getY());
            }
        }
    }

    private class TreeKeyListener extends KeyAdapter
    {
        @Override
        public void keyPressed(KeyEvent e)
        {
            // Delete runs whatever action the owner injected through setDeleteAction; until one is
            // set the key is ignored.
            if (e.getKeyCode() == KeyEvent.VK_DELETE)
            {
                if (deleteAction != null)
                {
                    deleteAction.actionPerformed(null);
                }
            }
        }
    }

    /**
     * Answers every hyperlink query from the current tree and falls back to empty results when
     * there is no current tree.
     */
    private class ComponentHierarchyPanelHyperlinkMenu extends AbstractHyperlinkMenu
    {
        private static final long serialVersionUID =
            1L;

        ComponentHierarchyPanelHyperlinkMenu()
        {
        }

        @Override
        protected boolean isValidSelection()
        {
            // The menu treats the selection as valid only when the current tree reports at least
            // one hyperlink filter.
            return !getSelectedFilters().isEmpty();
        }

        @Override
        protected Collection<Item> getSelectedItems()
        {
            HierarchyTree tree = ComponentHierarchyPanel.this.getCurrentTree();
            if (tree != null)
            {
                return tree.getSelectedNodeValues();
            }
            return Collections.emptyList();
        }

        @Override
        protected Collection<HyperlinkFilter<Item>> getSelectedFilters()
        {
            HierarchyTree tree = ComponentHierarchyPanel.this.getCurrentTree();
            if (tree != null)
            {
                return tree.getHyperlinkFilters();
            }
            return Collections.emptyList();
        }

        @Override
        protected Hyperlink[] getHyperlinks()
        {
            HierarchyTree tree = ComponentHierarchyPanel.this.getCurrentTree();
            if (tree != null)
            {
                // The tree's links are returned in the order produced by
                // Hyperlink.getSortedHyperlinks.
                return Hyperlink.getSortedHyperlinks(tree.getHyperlinks());
            }
            return new Hyperlink[] {};
        }
    }

    /*
     * 
     * Fields
     */

    private static final long serialVersionUID =
        1L;

    // Components to show
    private Collection<IComponent> components =
        Collections.<IComponent>emptyList();

    // References
    private final Map<String, HierarchyTree> hierarchyTreeMap =
        new HashMap<String, HierarchyTree>();

    /**
     * Uses the same card keys as hierarchyTreeMap; both maps are filled together in
     * addHierarchyTree.
     */
    private final Map<String, CardAction> cardActions =
        new HashMap<String, CardAction>();

    /**
     * Must be declared above the action fields, because field initializers run in text order and
     * SwitchCardAction and SetMaterialSchemaAction read res in their constructors; moving it lower
     * would leave it null at that point.
     */
    private final ResourceBundle res =
        SelectionPlugin.getInstance().getResources();

    // CHECKSTYLE.OFF: MemberName
    // Actions
    private final AddToSelectionAction addToSelectionAction =
        new AddToSelectionFromPanelAction();

    private final RemoveFromSelectionAction removeFromSelectionAction =
        new RemoveFromSelectionFromPanelAction();

    /**
     * The panel itself is passed to the removal action as its parent component.
     */
    private final RemoveFromModelAction removeFromModelAction =
        new RemoveFromModelFromPanelAction(this);

    private final SetToSelectionAction setToSelectionAction =
        new SetToSelectionFromPanelAction();

    // Material action(s)
    private final SetMaterialSchemaAction setMaterialSchemaAction =
        new SetMaterialSchemaAction();

    /**
     * The four card toggles, each paired with its tree in the constructor under the same card
     * name.
     */
    private final SwitchCardAction classCardAction =
        new SwitchCardAction("CLASS_VIEW");

    private final SwitchCardAction hierarchyCardAction =
        new SwitchCardAction(HIERARCHY_VIEW);

    private final SwitchCardAction layerCardAction =
        new SwitchCardAction("LAYER_VIEW");

    private final SwitchCardAction logicalFloorAction =
        new SwitchCardAction("LOGICAL_FLOOR");

    // Selection set actions
    private final SelectionSetActions selectionSetActions;
    // CHECKSTYLE.ON: MemberName

    private final ZoomAction zoomAction =
        new ZoomAction();

    /**
     * This field and the two below are assigned in the constructor, because they need the
     * containment tree built there.
     */
    private final SetShortNameAction setShortNameAction;

    private final TranslateModelFromPanelAction translateModelFromPanelAction;

    private final DrawingAction drawingAction;

    // Composite actions
    private Action deleteAction =
        null;

    // Layout management
    private final CardLayout cardLayout =
        new CardLayout();

    // Current value of cardTree active
    private String currentView =
        HIERARCHY_VIEW;

    // Current value of cardTree active
    private String currentTreeView =
        HIERARCHY_VIEW;

    /**
     * Null until setPopupMenu is called; showPopup does nothing while it is null.
     */
    private JPopupMenu popupMenu;

    // Menu to show for hyperlink actions
    private ComponentHierarchyPanelHyperlinkMenu componentHierarchyPanelHyperlinkMenu =
        new ComponentHierarchyPanelHyperlinkMenu();

    // Flag of this being a selection view
    private final boolean isSelectionView;

    // Flag of domain menu which is active for Product Model(s) or Drawing(s) selection
    private boolean isDomainMenuEnabled =
        true;

    /**
     * A single listener instance of each kind is shared by all trees added through
     * addHierarchyTree.
     */
    private final TreeMouseListener treeMouseListener =
        new TreeMouseListener();

    private final TreeKeyListener treeKeyListener =
        new TreeKeyListener();

    /*
     * 
     * Constructor
     */

    /**
     * Creates new component hierarchy panel.
     * 
     * @param isSelectionView <code>true</code> if the panel is in selection view
     */
    public ComponentHierarchyPanel(boolean isSelectionView)
    {
        // Each tree below also receives the flag directly, and later setView and update use it to
        // choose between the two empty cards.
        this.isSelectionView = isSelectionView;

        selectionSetActions = new SelectionSetActions(this);

        // Offers the multi-model open action and is shown as the "MODEL_EMPTY_VIEW" card when a
        // model view has no model.
        final JPanel emptyNavigatorPanel =
            ActionLabel.createActionLabelPanel(ProductModelHandlingPlugin.getInstance()
                .getMultiModelOpenAction());

        ClassTree categoryHierarchyTree =
            new ClassTree(isSelectionView, this);
        ContainmentTree buildingHierarchyTree =
            new ContainmentTree(isSelectionView, this);
        LayerTree layerTree =
            new LayerTree(isSelectionView, this);
        LogicalFloorTree logicalFloorTree =
            new LogicalFloorTree(isSelectionView, this);

        // These actions are created only after the trees, because they are bound to the
        // containment tree instance.
        setShortNameAction = new SetShortNameFromPanelAction(buildingHierarchyTree);
        translateModelFromPanelAction = new TranslateModelFromPanelAction(buildingHierarchyTree);
        drawingAction = new DrawingAction(buildingHierarchyTree);

        // The layout must be set before the cards are added, so that CardLayout records each
        // component under its card name.
        setLayout(cardLayout);

        addHierarchyTree(classCardAction, categoryHierarchyTree);
        addHierarchyTree(hierarchyCardAction, buildingHierarchyTree);
        addHierarchyTree(layerCardAction, layerTree);
        addHierarchyTree(logicalFloorAction, logicalFloorTree);

        add(new JPanel(), SELECTION_EMPTY_VIEW);
        add(emptyNavigatorPanel, "MODEL_EMPTY_VIEW");

        // The first setView uses HIERARCHY_VIEW; with no active model it falls back to an empty
        // card, yet it still pushes the empty component list into the containment tree.
        setView(currentView);
    }

    /*
     * 
     * push methods
     * 
     * Push methods can be called from the parent panel
     */

    public String getCurrentView()
    {
        return currentView;
    }

    public String getCurrentTreeView()
    {
        return currentTreeView;
    }

    public void addHierarchyTree(CardAction cardAction, HierarchyTree newTree)
    {
        // Null arguments are ignored, and a repeated card name replaces the earlier entries in
        // both maps.
        if (cardAction != null && newTree != null)
        {
            this.cardActions.put(cardAction.getCard(), cardAction);
            this.hierarchyTreeMap.put(cardAction.getCard(), newTree);
            newTree.addMouseListener(treeMouseListener);
            newTree.addKeyListener(treeKeyListener);
            // The tree is wrapped in a scroll pane, which becomes the card registered under the
            // action's card name.
            this.add(Ui.createScrollPane(newTree, -1, false), cardAction.getCard());
        }

    }

    /**
     * Applies the name to every registered tree, not only the current one.
     */
    public void setRootNodeName(String rootNodeName)
    {
        getHierachyTrees().forEach(tree -> tree.setRootNodeName(rootNodeName));
    }

    public Collection<HierarchyTree> getHierachyTrees()
    {
        // Read-only live view of the map's values, so trees added later appear in it.
        return Collections.unmodifiableCollection(hierarchyTreeMap.values());
    }

    @Override
    public void valueChanged(ListSelectionEvent e)
    {
        updateActionStates();
    }

    public void setPopupMenu(JPopupMenu popupMenu)
    {
        this.popupMenu = popupMenu;
    }

    public void setDeleteAction(Action deleteAction)
    {
        this.deleteAction = deleteAction;
    }

    /**
     * Enabled state is recomputed from the current tree: an action is enabled only when the root
     * is hidden and a row is selected, e.g. a visible root disables every action even while rows
     * are selected.
     */
    void updateActionStates()
    {
        boolean canPerformAction = false;
        IObjectTreeTable table = getCurrentTree();
        if (table != null)
        {
            canPerformAction = !table.isRootVisible() && table.getSelectedRow() >= 0;
        }

        addToSelectionAction.setEnabled(canPerformAction);
        removeFromSelectionAction.setEnabled(canPerformAction);
        setToSelectionAction.setEnabled(canPerformAction);

        boolean isCheckingBusy = CheckingPlugin.getInstance().isBusy();
        // Removal from the model is also blocked while the checking plugin reports that it is
        // busy.
        removeFromModelAction.setEnabled(canPerformAction && !isCheckingBusy);
        setShortNameAction.setEnabled(canPerformAction);

        zoomAction.setEnabled(canPerformAction);
    }

    /**
     * All card toggles are enabled only when currentView names a tree, so on either empty card
     * they are disabled until a model becomes available.
     */
    private void updateCardActionsEnabled()
    {
        boolean viewExists =
            hierarchyTreeMap.get(currentView) != null;
        cardActions.values().forEach(cardAction -> cardAction.setEnabled(viewExists));
    }

    /*
     * 
     * get methods
     */

    // This returns the current selection tree
    public HierarchyTree getCurrentTree()
    {
        // Uses currentTreeView rather than currentView, so while an empty card is shown this still
        // returns the tree that was last active.
        return this.hierarchyTreeMap.get(currentTreeView);
    }

    /**
     * Returns the current user selection from this panel. If the <code>leaves</code> flag is set to
     * <code>true</code>, only selected terminal nodes are returned otherwise all selected nodes are
     * returned. Selected elements and spaces are also returned when current view is the hierarchy
     * view.
     * 
     * @param leaves flag to indicate to return only terminal nodes or not
     * @return The list of selected components
     */
    public Collection<IComponent> getSelection(boolean leaves)
    {
        return collectSelection(leaves, true);
    }

    /**
     * A HashSet merges duplicates across the three queries; elements and spaces are always
     * gathered from all selected nodes, not only leaves, whatever the leaves flag says.
     */
    Collection<IComponent> collectSelection(boolean leaves, boolean includeConnected)
    {
        Collection<IComponent> list = new HashSet<IComponent>();

        HierarchyTree tree = getCurrentTree();
        if (tree != null)
        {
            list.addAll(tree.getSelectedUserObjects(leaves, Entity.class, includeConnected));

            // While an empty card is showing, currentView is not HIERARCHY_VIEW, so the extra
            // element and space queries are skipped.
            if (HIERARCHY_VIEW.equals(getCurrentView()))
            {
                list.addAll(tree.getSelectedUserObjects(false, SElement.class, includeConnected));
                list.addAll(tree.getSelectedUserObjects(false, SSpace.class, includeConnected));
            }
        }
        return list;
    }

    // Set the current view of this panel
    public void setView(String view)
    {
        // Use the empty panel if there isn't an activeModel. Otherwise, switch card to
        // requested view, or show selection/empty view if no model is active.
        final SModel activeModel = ProductModelHandlingPlugin.getInstance().getCurrentModel();
        // A missing or deleted model redirects to the empty card that matches this panel's kind,
        // whatever view was requested.
        if (activeModel == null || activeModel.isDeleted())
        {
            currentView = isSelectionView ? SELECTION_EMPTY_VIEW : "MODEL_EMPTY_VIEW";
        }
        else
        {
            currentView = view;
        }

        // Empty-card names are not keys of the map, so they leave currentTreeView unchanged; e.g.
        // setView("MODEL_EMPTY_VIEW") while LAYER_VIEW is active keeps LAYER_VIEW as the tree that
        // update later restores.
        if (hierarchyTreeMap.containsKey(view))
        {
            currentTreeView = view;
        }

        // The order matters: toggles first, then the tree content, then the visible card, and
        // finally the action states, which read the tree's selection.
        updateCardActionsEnabled();

        // Call the update method of the active card
        setTreeComponents(components);

        // Active the view in the panel
        cardLayout.show(this, currentView);

        updateActionStates();
    }

    private void setTreeComponents(Collection<?> components)
    {
        // Relies on currentTreeView always naming a registered tree; the constructor registers
        // HIERARCHY_VIEW, the initial value.
        getCurrentTree().setComponents(components);
    }

    // update the view with new components
    public void update(Collection components)
    {
        // The collection is stored without copying, and null is replaced by an empty list, so
        // setTreeComponents never receives null.
        if (components != null)
        {
            this.components = components;
        }
        else
        {
            // Avoid nulls by assigning a blank collection
            this.components = Collections.emptyList();
        }

        // Only change the view from selection view to empty view if there is no
        // active model
        String emptyViewName =
            isSelectionView ? SELECTION_EMPTY_VIEW : "MODEL_EMPTY_VIEW";
        SModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
        // With no usable model, setView switches to the empty card itself and pushes the stored
        // components there.
        if (model == null || model.isDeleted())
        {
            setView(emptyViewName);
        }
        else
        {
            // When the panel is on its empty card and a model exists again, the last tree view is
            // restored, and setView also pushes the components; otherwise only the current tree is
            // refreshed.
            if (emptyViewName.equals(getCurrentView()))
            {
                setView(currentTreeView);
            }
            else
            {
                setTreeComponents(this.components);
            }
        }
        // Selection set actions are refreshed after every update, whichever branch ran.
        selectionSetActions.updateActions();
    }

    public AbstractToggleAction getSwitchToClassViewAction()
    {
        return classCardAction;
    }

    public AbstractToggleAction getSwitchToContainmentViewAction()
    {
        return hierarchyCardAction;
    }

    public AbstractToggleAction getSwitchToLayerViewAction()
    {
        return layerCardAction;
    }

    public AbstractToggleAction getSwitchToLogicalFloorAction()
    {
        return logicalFloorAction;
    }

    public SModel[] getSelectedModels(boolean visibleBefore, boolean visibleAfter)
    {
        // Collects all selected nodes, not only leaves, and excludes connected components.
        Collection selectedObjects = collectSelection(false, false);
        List<SModel> selectedModels = new ArrayList<>();

        for (Object o : selectedObjects)
        {
            if (o instanceof SModel)
            {
                SModel model =
                    (SModel)o;
                // Both flags true keep every model; otherwise visibleBefore keeps non-pdf models
                // and visibleAfter keeps pdf models, e.g. (true, false) drops pdf models and
                // (false, false) returns an empty array.
                if (visibleAfter && visibleBefore)
                {
                    selectedModels.add(model);
                }
                else
                {
                    boolean isPdfModel =
                        PdfUtils.isPdfModel(model);
                    if ((visibleAfter && isPdfModel) || (visibleBefore && !isPdfModel))
                    {
                        selectedModels.add(model);
                    }
                }
            }
        }
        SModel[] selectedModelArray = selectedModels.toArray(new SModel[selectedModels.size()]);
        // Sorted by display name, so callers get a stable order independent of HashSet iteration.
        Arrays.sort(selectedModelArray, IObjectTreeTableNode.DISPLAY_NAME_COMPARATOR);
        return selectedModelArray;
    }

    public SEntity[] getSelectedDrawings()
    {
        // Only selected leaves, including connected ones, are checked for pdf entities; the result
        // is sorted by display name.
        Collection<IComponent> selectedObjects = collectSelection(true, true);
        List<SEntity> selectedDrawings = new ArrayList<>();

        for (IComponent o : selectedObjects)
        {
            if (PdfUtils.isPdfEntity(o))
            {
                selectedDrawings
                    .add(
                    (SEntity)o);
            }
        }
        SEntity[] selectedDrawingsArray =
            selectedDrawings.toArray(new SEntity[selectedDrawings.size()]);
        Arrays.sort(selectedDrawingsArray, IObjectTreeTableNode.DISPLAY_NAME_COMPARATOR);
        return selectedDrawingsArray;
    }

    public SModel[] getSelectedModels()
    {
        return getSelectedModels(true, true);
    }

    /**
     * Searches every SModel found under the current model and returns at the first pdf model.
     */
    private boolean hasPdfModel()
    {
        ProductModelHandlingPlugin productModelHandlingPlugin =
            ProductModelHandlingPlugin.getInstance();
        SModel rootModel =
            productModelHandlingPlugin.getCurrentModel();
        SModel[] models = rootModel.findAll(SModel.class);
        for (SModel model : models)
        {
            if (PdfUtils.isPdfModel(model))
            {
                return true;
            }
        }

        return false;
    }

    public boolean isDomainMenuEnabled()
    {
        // Starts as true and is then overwritten each time showPopup runs.
        return isDomainMenuEnabled;
    }

    /**
     * Returns the counter part of {@link #getSetToSelectionFromPanelAction()}. In other words this
     * returns action for adding elements to hierarchy views currently available selection.
     * 
     * @return Add to selection action
     */
    public Action getAddToSelectionAction()
    {
        return addToSelectionAction;
    }

    public Action getRemoveFromSelectionAction()
    {
        return removeFromSelectionAction;
    }

    public Action getSetToSelectionFromPanelAction()
    {
        return setToSelectionAction;
    }

    public Action getRemoveFromModelAction()
    {
        return removeFromModelAction;
    }

    public SetShortNameAction getSetShortNameAction()
    {
        return setShortNameAction;
    }

    public TranslateModelFromPanelAction getTranslateModelFromPanelAction()
    {
        return translateModelFromPanelAction;
    }

    public DrawingAction getDrawingAction()
    {
        return drawingAction;
    }

    public Action getSetMaterialSchemaAction()
    {
        return setMaterialSchemaAction;
    }

    public Action getZoomAction()
    {
        return zoomAction;
    }

    public SelectionSetActions getSelectionSetActions()
    {
        return selectionSetActions;
    }

    public JMenu getHyperlinkMenu()
    {
        return componentHierarchyPanelHyperlinkMenu;
    }

    public boolean isOnlyCategorySelected()
    {
        // Category questions are answered only by the containment tree; in every other view this
        // method and the two below return false.
        boolean isOnlyCategorySelected =
            false;

        HierarchyTree tree = getCurrentTree();
        if (tree instanceof ContainmentTree)
        {
            ContainmentTree treeContainment =
                (ContainmentTree)tree;
            isOnlyCategorySelected = treeContainment.isOnlyCategorySelected();
        }

        return isOnlyCategorySelected;
    }

    public boolean isAnySelectedNodeACategory()
    {
        boolean isAnySelectedNodeACategory =
            false;

        HierarchyTree tree = getCurrentTree();
        if (tree instanceof ContainmentTree)
        {
            ContainmentTree treeContainment =
                (ContainmentTree)tree;
            isAnySelectedNodeACategory = treeContainment.isAnySelectedNodeACategory();
        }

        return isAnySelectedNodeACategory;
    }

    public boolean isCategory(IObjectTreeTableNode node)
    {
        boolean isCategory =
            false;

        HierarchyTree tree = getCurrentTree();
        if (tree instanceof ContainmentTree)
        {
            ContainmentTree treeContainment =
                (ContainmentTree)tree;
            isCategory = treeContainment.isCategory(node);
        }

        return isCategory;
    }

    public boolean isModel()
    {
        // Walks all selected nodes at any depth; it returns true when every one holds an SModel,
        // including when nothing is selected.
        for (IObjectTreeTableNode node : getCurrentTree().getSelectedNodes(false,
            IObjectTreeTableNode.class, false))
        {
            if (!(node.getUserObject() instanceof SModel))
            {
                return false;
            }
        }

        return true;
    }
}
