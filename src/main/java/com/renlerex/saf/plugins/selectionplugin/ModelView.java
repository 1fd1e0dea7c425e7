/*
 * Shows the current product model's entities in a hierarchy panel, with a tool bar and a context
 * menu for editing the models' categories, domains, material schemas, IFC colour use and
 * locations. updateComponents rebuilds the shared component set from the current model, keeping
 * only classes the filtering plugin supports, and passes it to the panel through the event queue.
 * The popup menu rebuilds its material and category submenus on every show. All category edits go
 * through removeCategoryMappings, removeCategories and addCategories, which mark each touched
 * SModel and the whole model as modified. categoryStates is filled while the category menu is
 * built and then read by the category selection dialog, so the menu must be populated before that
 * dialog opens.
 */
package com.renlerex.saf.plugins.selectionplugin;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.renlerex.icons.Icons;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.ui.AbstractToggleAction;
import com.renlerex.sae.ui.IObjectTreeTableNode;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.DefaultView;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.core.SafMenu;
import com.renlerex.saf.core.ViewPanel;
import com.renlerex.saf.core.ui.SafPopupMenu;
import com.renlerex.saf.plugins.componentviewerplugin.ComponentViewerPlugin;
import com.renlerex.saf.plugins.filteringplugin.FilteringPlugin;
import com.renlerex.saf.plugins.ifcplugin.IfcPlugin;
import com.renlerex.saf.plugins.ifcplugin.actions.IfcUpdateAction;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.modelhandling.material.MaterialSchema;
import com.renlerex.saf.plugins.selectionplugin.ui.CategorySelectionDialog;
import com.renlerex.saf.plugins.selectionplugin.ui.ComponentHierarchyPanel;
import com.renlerex.saf.plugins.selectionplugin.ui.ModelLocationDialog;
import com.renlerex.saf.plugins.selectionplugin.ui.RenameCategoryDialog;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;

import org.jdesktop.swingx.treetable.TreeTableNode;

/**
 * View that shows the model tree.
 */
@ExtensionInterface
public class ModelView
    extends DefaultView {

  /**
   * Supplies the tree, the selection queries and most of the actions used by the tool bar and the
   * popup menu.
   */
  private final ComponentHierarchyPanel hierarchyPanel;
  /**
   * Holds the entities listed in the hierarchy. It is refilled in place by updateComponents,
   * so views handed out by getComponents follow every refresh.
   */
  private final HashSet<SEntity> components = new HashSet<SEntity>(1001);
  /**
   * A single instance, added to the popup menu, that opens the model location dialog.
   */
  private final ModelLocationsAction modelLocationsAction = new ModelLocationsAction();

  /**
   * Stays null until showModelLocationDialog first runs; updateComponents checks for null before
   * touching it.
   */
  private ModelLocationDialog modelLocationDialog;
  /**
   * Assigned by the ModelViewPopupMenu constructor and shown only while the selection consists of
   * categories alone.
   */
  private JMenuItem renameCategoryItem;
  private JMenuItem removeCategoryItem;
  /**
   * Maps each category name to whether every selected model carries it. The TreeMap keeps the
   * names sorted, and populateCategoryMenu clears and refills the map on each popup show.
   */
  private Map<String, Boolean> categoryStates = new TreeMap<String, Boolean>();


  /**
   * Creates the model view
   */
  public ModelView() {

    // The hierarchy panel has to exist before createToolBar and the popup menu are built, because
    // both take their actions from it.
    super(
        "MODEL_VIEW",
        SelectionPlugin.getInstance().getResources().getString("ModelView.NAME"),
        0);

		// Create main panel
		ViewPanel panel = new ViewPanel(this);

		// HierarchyPanel
		hierarchyPanel = new ComponentHierarchyPanel(false);
		panel.add(hierarchyPanel, BorderLayout.CENTER);
		setViewPanel(panel);

		// Create icon
		Icon icon = Icons.getIcon(SelectionPlugin.getInstance().getResources()
		        .getString("ModelView.ICON"));
		setIcon(icon);

		// Tool bar
		setToolBar(createToolBar());

		// Sets the popup menu for the hierarchy panel
    ModelViewPopupMenu popupMenu = new ModelViewPopupMenu();
    // Deleting in the panel uses the same remove-from-model action that the popup menu offers.
    hierarchyPanel.setPopupMenu(popupMenu);
    hierarchyPanel.setDeleteAction(hierarchyPanel.getRemoveFromModelAction());
  }

  /**
   * Returns the components shown in this view, or components in this hierarchy. The returned set is
   * unmodifiable.
   */
  public Set<SEntity> getComponents() {
    // The wrapper is a live view rather than a snapshot, and it does not take the lock that
    // updateComponents holds on the underlying set.
    return Collections.unmodifiableSet(components);
  }

  /**
   * Update the list of components based on the contents of current model.
   */
  void updateComponents() {

    // Locking on the set serializes concurrent refreshes, so one clear-and-fill cannot interleave
    // with another.
    synchronized (components) {

      components.clear();

      // When there is no current model the set stays empty, but the panel is still updated, which
      // empties the tree.
      Model model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
      if (model != null) {
        Enumeration<SEntity> entities = model.getEntities(SEntity.class);
        while (entities.hasMoreElements()) {
          SEntity component = entities.nextElement();
          // Entity classes that the filtering plugin does not support are left out of the
          // hierarchy.
          if (FilteringPlugin.isSupportedClass(component.getClass())) {
            components.add(component);
          }
        }
      }
      // The panel update is handed to Ui.runInEventQueue with the set itself rather than a copy,
      // so the panel reads whatever the set holds when the task runs.
      Ui.runInEventQueue(new Runnable() {
        @Override
        public void run() {
          hierarchyPanel.update(components);
        }
      });
    }

    // The location dialog is cleared after every refresh and hidden once isModel reports that no
    // model remains.
    if (modelLocationDialog != null) {
      modelLocationDialog.clearData();
      if (!ProductModelHandlingPlugin.getInstance().isModel()) {
        modelLocationDialog.setVisible(false);
      }
    }
  }

  /**
   * Creates the tool bar for the panel.
   */
  private JToolBar createToolBar() {

    // Create main tool bar
    DefaultViewToolBar toolBar = new DefaultViewToolBar(getName());

    // View toggles
    toolBar.addToggles(
        new AbstractToggleAction[] {
            hierarchyPanel.getSwitchToContainmentViewAction(),
            hierarchyPanel.getSwitchToClassViewAction(),
            hierarchyPanel.getSwitchToLayerViewAction(),
            hierarchyPanel.getSwitchToLogicalFloorAction() },
        0);

    // Selection icons
    toolBar.addSeparator();
    // The same three selection actions are offered again in the popup menu.
    toolBar.add(hierarchyPanel.getAddToSelectionAction());
    toolBar.add(hierarchyPanel.getRemoveFromSelectionAction());
    toolBar.add(hierarchyPanel.getSetToSelectionFromPanelAction());

    return toolBar;
  }

  /**
   * Collect all the {@link IObjectTreeTableNode}s, which can be either models or categories in the
   * hierarchy panel.
   * @return {@link IObjectTreeTableNode}s selected in the hierarchy panel.
   */
  private Collection<IObjectTreeTableNode> getSelectedTreeNodes() {
    // Returns both model and category nodes; callers check the node kind or cast getUserObject to
    // SModel themselves.
    return hierarchyPanel.getCurrentTree().getSelectedNodes(false, IObjectTreeTableNode.class,
        false);
  }

  /**
   * Adds category to given models
   * @param category Name of the category in question.
   * @param models {@link SModel}s to be assigned to added category.
   */
  private void addCategories(String category, SModel[] models) {
    // Each model is marked modified individually, and the whole model once after the loop; with an
    // empty array only the global flag is set.
    for (SModel currentModel : models) {
      currentModel.addCategories(category);
      currentModel.setModified();
    }
    ProductModelHandlingPlugin.getInstance().setModelModified(true);
  }

  /**
   * Remove category from given models
   * @param category Name of the category in question.
   * @param models {@link SModel}s from which category is to be removed.
   */
  private void removeCategories(String category, SModel[] models) {
    // Mirrors addCategories, marking each model and then the whole model as modified.
    for (SModel currentModel : models) {
      currentModel.removeCategories(category);
      currentModel.setModified();
    }
    ProductModelHandlingPlugin.getInstance().setModelModified(true);
  }

  /**
   * Remove category from given nodes. All the models that parented to selected nodes will be
   * filtered to remove the category.
   * @param selectedNodes {@link IObjectTreeTableNode}s to filter the assigned categories from.
   * @param categoriesForRemoval List of categories to be removed from models actuated by the
   *          selected nodes.
   */
  private void removeCategoriesFromNodes(Collection<IObjectTreeTableNode> selectedNodes,
      List<String> categoriesForRemoval) {
    // Pairs every listed category with the model of every selected node. For example, 2 categories
    // and 3 nodes give 6 pairs, which become 2 removeCategories calls of 3 models each.
    SetMultimap<String, SModel> categoryToModels = HashMultimap.create();
    for (String currentCategory : categoriesForRemoval) {
      for (IObjectTreeTableNode node : selectedNodes) {
        // Every selected node must hold an SModel for this cast to succeed. This holds when the
        // call comes from CategorySelectionAction, which is disabled whenever a category node is
        // selected.
        SModel model = (SModel) node.getUserObject();
        categoryToModels.put(currentCategory, model);
      }
    }
    removeCategoryMappings(categoryToModels);
  }

  /**
   * Remove all models that are parented to the selected nodes from all available categories.
   * @param selectedNodes {@link IObjectTreeTableNode}s to filter the assigned categories from.
   */
  private void removeNodeCategories(Collection<IObjectTreeTableNode> selectedNodes) {
    SetMultimap<String, SModel> categoryToModels = HashMultimap.create();
    for (IObjectTreeTableNode node : selectedNodes) {
      for (int childIndex = 0; childIndex < node.getChildCount(); childIndex++) {
        TreeTableNode childNode = node.getChildAt(childIndex);
        // The test looks at the whole selection, not at this node. When it holds, each child of
        // the node is paired with the node's display text as the category name.
        if (hierarchyPanel.isAnySelectedNodeACategory()) { // Select all the models that have that
                                                           // specific category.
          String categoryName = node.toString();
          SModel model = (SModel) childNode.getUserObject();
          categoryToModels.put(categoryName, model);
        }
      }
      // A model node whose parent is not the root sits under a category node, so the parent's text
      // names the category to drop. For example, model M under "Walls" yields the pair Walls→M.
      // Models directly under the root are left untouched.
      if (node.getUserObject() instanceof SModel) {
        if (node.getParent() != hierarchyPanel.getCurrentTree().getRoot()) {
          SModel model = (SModel) node.getUserObject();
          categoryToModels.put(node.getParent().toString(), model);
        }
      }
    }
    removeCategoryMappings(categoryToModels);
  }

  /**
   * Remove category from the specific models.
   * @param categoryToModels Models that have specific category and corresponding category that has
   *          to be removed.
   */
  private void removeCategoryMappings(SetMultimap<String, SModel> categoryToModels) {
    // HashMultimap collapses duplicate pairs, so a model reached both through its category node
    // and directly loses that category only once. An empty map changes nothing.
    if (!categoryToModels.isEmpty()) {
      for (String currentCategory : categoryToModels.keySet()) {
        Set<SModel> models = categoryToModels.get(currentCategory);
        // One removeCategories call is made per distinct category, each with all the models mapped
        // to it.
        removeCategories(currentCategory, models.toArray(new SModel[models.size()]));
      }
    }
  }

  /**
   * Displays or raises the model location dialog
   */
  public void showModelLocationDialog(ActionEvent event) {
    // Viewer sessions never get the dialog; the popup menu also leaves out the location action for
    // them.
    if (Session.isViewer()) {
      return;
    }
		// The dialog is created once and reused afterwards; updateComponents resets its data on
		// every refresh.
		if (modelLocationDialog == null) {
			modelLocationDialog = new ModelLocationDialog();
		}
		// The dialog is centred on the window that owns the component which fired the event.
		Ui.centerInContainer(modelLocationDialog, AbstractSafAction
		    .getWindowComponentFromEvent(event));
		modelLocationDialog.setVisible(true);
  }

  /**
   * Collect all the {@link SModel}s from selected nodes at {@link ModelView}.
   * @return Returns the set of {@link SModel}s that are selected in the hierarchyPanel.
   */
  private Set<SModel> collectSelectedModels() {
    // A selected category contributes all of its children. A selected model contributes itself
    // only when it sits under a category rather than directly under the root. The set drops
    // duplicates, so selecting category A (M1, M2) together with M2 gives {M1, M2}.
    Set<SModel> modelSet = new HashSet<SModel>();
    for (IObjectTreeTableNode node : getSelectedTreeNodes()) {
      if (hierarchyPanel.isCategory(node)) {
        for (int i = 0; i < node.getChildCount(); i++) {
          modelSet.add((SModel) node.getChildAt(i).getUserObject());
        }
        // Skips the model test for category nodes, whose children have already been added.
        continue;
      }
      if (node.getUserObject() instanceof SModel) {
        if (node.getParent() != hierarchyPanel.getCurrentTree().getRoot()) {
          modelSet.add((SModel) node.getUserObject());
        }
      }
    }
    return modelSet;
  }


  // Categories action
  private class CategorySelectionAction
      extends AbstractSafAction {

    private static final long serialVersionUID = 1L;

    /**
     * The models and nodes are captured when the category menu is built, not when the action runs.
     */
    private SModel[] models;
    private Collection<IObjectTreeTableNode> selectedNodes;

    public CategorySelectionAction(SModel[] models, Collection<IObjectTreeTableNode> selectedNodes) {
      super("CategorySelectionAction", SelectionPlugin.getInstance().getResources(),
          1);
      this.models = models;
      this.selectedNodes = selectedNodes;
      // Disabled whenever any selected node is a category, so the node casts in
      // removeCategoriesFromNodes only meet model nodes.
      setEnabled(!hierarchyPanel.isAnySelectedNodeACategory());
    }

    @Override
    public void performAction(ActionEvent e) {
      // Receives categoryStates, which populateCategoryMenu filled just before it created this
      // action.
      CategorySelectionDialog categoryDialog = new CategorySelectionDialog(categoryStates);
      categoryDialog.setVisible(true);
      List<String> selectedCategories = categoryDialog.getSelectedCategories();
      List<String> unselectedCategories = categoryDialog.getUnselectedCategories();
      // Nothing changes unless the dialog was closed with OK.
      if(categoryDialog.getOkButtonPressedCondition()) {
        // When something is ticked, the categories the selected models appear under are dropped,
        // then the unticked ones are removed, then each ticked one is added. For example, a model
        // listed under A that also carries B ends with B and C when the user ticks B and C and
        // unticks A.
        if(selectedCategories.size() > 0) {
          removeNodeCategories(selectedNodes);
          removeCategoriesFromNodes(selectedNodes, unselectedCategories);
          for (String category : selectedCategories) {
            addCategories(category, models);
          }
        } else {
          // When nothing is ticked, only the unticked categories are removed.
          removeCategoriesFromNodes(selectedNodes, unselectedCategories);
        }
      }
    }
  }

  private class RenameCategoryAction
      extends AbstractSafAction {

    private static final long serialVersionUID = 1L;

    public RenameCategoryAction() {
      super("RenameCategoryAction", SelectionPlugin.getInstance().getResources(),
          1);
      setEnabled(true);
    }

    @Override
    public void performAction(ActionEvent e) {
      // With exactly one node selected, its display text prefills the dialog; otherwise the dialog
      // starts empty.
      String selectedCategory =
          getSelectedTreeNodes().size() == 1 ? getSelectedTreeNodes().iterator().next().toString()
              : "";
      RenameCategoryDialog rcd = new RenameCategoryDialog(selectedCategory);
      rcd.setVisible(true);
      if (rcd.getOkButtonPressedCondition()) {
        String categoryName = rcd.getCategoryInputText();
        // A blank or whitespace-only name leaves the categories unchanged.
        if (!categoryName.trim().isEmpty()) {
          List<SModel> modelsList = new ArrayList<SModel>();
          Collection<IObjectTreeTableNode> selectedNodes = getSelectedTreeNodes();
          String oldCategoryName = "";
          // Gathers the SModel children of every selected node; oldCategoryName ends up as the
          // text of the last node visited.
          for (IObjectTreeTableNode currentNode : selectedNodes) {
            oldCategoryName = currentNode.toString();
            for (int i = 0; i < currentNode.getChildCount(); i++) {
              TreeTableNode childNode = currentNode.getChildAt(i);
              if (childNode.getUserObject() instanceof SModel) {
                modelsList.add((SModel) childNode.getUserObject());
              }
            }
          }
          SModel[] models = modelsList.toArray(new SModel[modelsList.size()]);
          // Renaming a single category to its own name does nothing. With several categories
          // selected, they are merged into the new name even if one of them already has it.
          if (!oldCategoryName.equals(categoryName) || selectedNodes.size() > 1) {
            // The old memberships are stripped first and then the new name is added. For example,
            // renaming selected A and B to C moves all their models into C.
            removeNodeCategories(selectedNodes);
            addCategories(categoryName, models);
          }
          modelsList.clear();
        }
      }
    }
  }

  private class RemoveCategoryAction
      extends AbstractSafAction {

    private static final long serialVersionUID = 1L;

    public RemoveCategoryAction() {
      super("RemoveCategoryAction", SelectionPlugin.getInstance().getResources(),
          1);
      setEnabled(true);
    }

    @Override
    public void performAction(ActionEvent e) {
      // The item is visible only when the selection holds categories alone, so each selected
      // category is stripped from all of its child models.
      removeNodeCategories(getSelectedTreeNodes());
    }
  }

  private final class CategoryToggleListener
      implements ActionListener {

    private final String categoryName;
    private final SModel[] models;
    /**
     * Captures the checkbox state from when the menu was built; the menu is rebuilt on every show,
     * so this state matches what the user saw.
     */
    private boolean selected;

    public CategoryToggleListener(String categoryName, SModel[] models, boolean selected) {

      this.categoryName = categoryName;
      this.models = models;
      this.selected = selected;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // A click inverts the shown state: an unticked category is added to all the models, and a
      // ticked one is removed from all of them.
      if (!selected) {
        addCategories(categoryName, models);
      } else {
        removeCategories(categoryName, models);
      }
    }
  }

  private class SetUseIfcColorsAction
      extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private SetUseIfcColorsAction() {

      // Name
      putValue(Action.NAME, SelectionPlugin.getInstance().getResources()
          .getString("UseIfcColors.NAME"));

      // Enabled
      setEnabled(enabled);
    }

    /**
     * Check if all selected models use Ifc colors.
     */
    private boolean allUseIfcColors() {
      // Returns true only when at least one model is selected and every selected model uses IFC
      // colours; the loop stops at the first model that does not. An empty selection gives false.
      SModel[] models = hierarchyPanel.getSelectedModels();

      // Use Ifc colors if all models are set to true
      boolean yes = (models.length > 0);
      for (int i = 0; yes && i < models.length; i++) {
        yes &= models[i].isUseIfcColors();
      }
      return yes;
    }

    @Override
    public void actionPerformed(ActionEvent e) {

      // Update models
      SModel[] models = hierarchyPanel.getSelectedModels(true, false);
      if (models.length > 0) {
        boolean yes = allUseIfcColors();
        for (int i = 0; i < models.length; i++) {
          models[i].setUseIfcColors(!yes);
        }
        // The component viewer is refreshed with the first model only.
        ComponentViewerPlugin.getInstance().viewComponent(models[0], false);
        ProductModelHandlingPlugin.getInstance().setModelModified(false);
      }
    }
  }

  /**
   * Material schema setter action
   */
  private class SetMaterialSchemaAction
      extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private final MaterialSchema materialSchema;


    private SetMaterialSchemaAction(MaterialSchema schema) {
      this.materialSchema = schema;

      // Name
      putValue(Action.NAME, schema.toString());
    }

    @Override
    public void actionPerformed(ActionEvent e) {

      // Update models
      SModel[] models = hierarchyPanel.getSelectedModels(true, false);
      if (models.length > 0) {
        for (int i = 0; i < models.length; i++) {
          // Choosing a schema also clears the IFC colour flag on each model, so the IFC colour
          // checkbox reads unchecked for these models the next time the menu opens.
          models[i].setMaterialSchema(materialSchema);
          models[i].setUseIfcColors(false);
        }
        ComponentViewerPlugin.getInstance().viewComponent(models[0], false);
        ProductModelHandlingPlugin.getInstance().setModelModified(false);
      }
    }
  }

  /**
   * Domain setter action
   */
  private class SetDomainAction
      extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private BuildingIndustryDomains domain;


    private SetDomainAction(BuildingIndustryDomains domain) {

      this.domain = domain;

      // Name
      putValue(Action.NAME, domain.toString());

      // Icon
      putValue(Action.SMALL_ICON, domain.getIcon());
    }

    @Override
    public void actionPerformed(ActionEvent e) {

      // Update models
      SModel[] models = hierarchyPanel.getSelectedModels();
      if (models.length > 0) {
        for (int i = 0; i < models.length; i++) {
          models[i].setDomain(domain);
        }
        ComponentViewerPlugin.getInstance().viewComponent(models[0], false);
        ProductModelHandlingPlugin.getInstance().setModelModified(true);
      }
    }
  }

  private class ModelLocationsAction
      extends AbstractSafAction {

    private static final long serialVersionUID = 1L;

    protected ModelLocationsAction() {
      super("ModelLocationsAction", SelectionPlugin.getInstance().getResources(),
          1);
      setEnabled(true);
    }

    @Override
    public void performAction(ActionEvent e) {
      // Delegates to showModelLocationDialog, which returns at once in viewer sessions.
      showModelLocationDialog(e);
    }
  }

	/**
	 * Popup menu of the model view.
	 */
	private class ModelViewPopupMenu
	    extends SafPopupMenu {

		private static final long serialVersionUID = 1L;

		/**
		 * The three submenus are fields because show refills them or changes their enabled state
		 * each time the menu opens.
		 */
		private final SafMenu materialMenu = new SafMenu(SelectionPlugin.getInstance()
		    .getResources().getString("SetMaterialSchemaMenu.NAME"));
		private final SafMenu domainMenu = new SafMenu(SelectionPlugin.getInstance().getResources()
		    .getString("SetDomainMenu.NAME"));
		private final SafMenu categoryMenu = new SafMenu(SelectionPlugin.getInstance()
		    .getResources().getString("SetCategoryMenu.NAME"));

		/**
		 * Creates the popup menu
		 */
		private ModelViewPopupMenu() {

		  categoryMenu.setIcon(Icons.getIcon("/icons/file/open_16x16.png"));

		  // Rename and remove category items
		  renameCategoryItem = new JMenuItem(new RenameCategoryAction());
		  removeCategoryItem = new JMenuItem(new RemoveCategoryAction());

      // Domains
      BuildingIndustryDomains[] domains = BuildingIndustryDomains.getAllDomains();
      // The domain submenu is filled once here with one action per domain; show only changes
      // whether it is enabled.
      for (int i = 0; i < domains.length; i++) {
        domainMenu.add(new SetDomainAction(domains[i]));
      }

			// View actions and selection
			add(hierarchyPanel.getZoomAction());
			addSeparator();
			add(hierarchyPanel.getAddToSelectionAction());
			add(hierarchyPanel.getRemoveFromSelectionAction());
			add(hierarchyPanel.getSetToSelectionFromPanelAction());
      // Actions that change the model are left out for viewer sessions, and so are the domain
      // submenu and the location action further down.
      if (!Session.isViewer()) {
  			// Model actions
  			addSeparator();
  			add(ProductModelHandlingPlugin.getInstance().getMultiModelAddAction());
  			add(IfcPlugin.getInstance().getIfcUpdateAction());
  			add(hierarchyPanel.getRemoveFromModelAction());
      }

			// Model properties
			addSeparator();
			if (!Session.isViewer()) {
	      add(hierarchyPanel.getSetShortNameAction());
	      add(hierarchyPanel.getTranslateModelFromPanelAction());
	      add(modelLocationsAction);
	      add(hierarchyPanel.getDrawingAction());
	      add(domainMenu);
			}
			// The material submenu is always added but starts empty; show fills it.
			add(materialMenu);

			// Category actions
			addSeparator();
			add(categoryMenu);
			add(renameCategoryItem);
			add(removeCategoryItem);

			addSeparator();
			add(hierarchyPanel.getHyperlinkMenu());
		}

    @Override
    public void show(Component component, int xPos, int yPos) {

      // The rename and remove items appear only when the selection consists of categories alone.
      boolean categoryVisible = hierarchyPanel.isOnlyCategorySelected();
      renameCategoryItem.setVisible(categoryVisible);
      removeCategoryItem.setVisible(categoryVisible);

      // Fill material menu
      this.materialMenu.removeAll();

      // Fill category menu
      SModel[] models = hierarchyPanel.getSelectedModels();
      // The category submenu is rebuilt from the current selection each time the menu opens.
      populateCategoryMenu(categoryMenu, models);

      // Fill set style menu
      if (hierarchyPanel.getSetMaterialSchemaAction().isEnabled()) {

        // Enable material menu
        this.materialMenu.setEnabled(true);

        // Set use Ifc colors item
        SetUseIfcColorsAction action = new SetUseIfcColorsAction();
        JMenuItem item = new JCheckBoxMenuItem(action);
        item.setSelected(action.allUseIfcColors());
        this.materialMenu.add(item);
        this.materialMenu.addSeparator();

        // Material schemas
        MaterialSchema schemas[] = MaterialSchema.getMaterialSchemas();
        for (int i = 0; i < schemas.length; i++) {
          this.materialMenu.add(new SetMaterialSchemaAction(schemas[i]));
        }

        // Material schema setter
        this.materialMenu.add(hierarchyPanel.getSetMaterialSchemaAction());
      } else {
        this.materialMenu.setEnabled(false);
      }

      // Model specific menus should be disabled if no model is selected
      boolean modelSelected = hierarchyPanel.isDomainMenuEnabled();
      domainMenu.setEnabled(modelSelected);
      categoryMenu.setEnabled(modelSelected && hierarchyPanel.isModel());

      // Update IFC actions to match the currently selected models
      Set<SModel> modelSet = new HashSet<SModel>(Arrays.asList(models));
      modelSet.addAll(collectSelectedModels());
      models = modelSet.toArray(new SModel[modelSet.size()]);
      Arrays.sort(models, IObjectTreeTableNode.DISPLAY_NAME_COMPARATOR);
      IfcUpdateAction ifcUpdateAction = IfcPlugin.getInstance().getIfcUpdateAction();
      ifcUpdateAction.setSelectedModels(models);
      ifcUpdateAction.setEnabled(!modelSet.isEmpty());

      // Show popup menu
      super.show(component, xPos, yPos);
    }

    private void populateCategoryMenu(SafMenu categoryMenu, SModel[] models) {

      // Rebuilt on every show, so the submenu never keeps items from an earlier selection.
      categoryMenu.removeAll();
      Collection<IObjectTreeTableNode> selectedNodes = getSelectedTreeNodes();
      SModel currentModel = ProductModelHandlingPlugin.getInstance().getCurrentModel();
      Set<String> categorySet = new HashSet<String>();
      // The candidate category names come from every SModel in the current model, not only from
      // the selected ones.
      if (currentModel != null) {
        Enumeration<SModel> allModels = currentModel.getEntities(SModel.class);
        while (allModels.hasMoreElements()) {
          SModel model = allModels.nextElement();
          Collections.addAll(categorySet, model.getCategories());
        }
      }
      categoryStates.clear();
      // The checkbox list appears only when models are selected and at least one category exists;
      // otherwise the submenu holds just the dialog action.
      if (models.length > 0 && categorySet.size() > 0) {
        SetMultimap<String, SModel> assignedCategoryMap = HashMultimap.create();
        // For each category, collects the selected model nodes that carry it, so the counts can be
        // compared with the number of selected models.
        for (IObjectTreeTableNode node : selectedNodes) {
          Object userObject = node.getUserObject();
          if (userObject instanceof SModel) {
            SModel model = (SModel) userObject;
            String[] categories = model.getCategories();
            for (String currentCategory : categories) {
              assignedCategoryMap.put(currentCategory, model);
            }
          }
        }
        String[] categoryArray = categorySet.toArray(new String[categorySet.size()]);
        // The checkbox items are listed in alphabetical order.
        Arrays.sort(categoryArray);

        for (String category : categoryArray) {
          // A category is ticked only when its count equals models.length. For example, with 3
          // models selected and 2 of them in "Walls", the item is unticked, and clicking it adds
          // "Walls" to all three.
          boolean selected = assignedCategoryMap.get(category).size() == models.length;
          // Records the same tick state so the category selection dialog opens with it.
          categoryStates.put(category, selected);
          JMenuItem item = new JCheckBoxMenuItem(category, selected);
          item.addActionListener(new CategoryToggleListener(category, models, selected));
          categoryMenu.add(item);
        }
        categoryMenu.addSeparator();
      }
      // The dialog action always comes last, even when no checkbox items were added.
      categoryMenu.add(new CategorySelectionAction(models, selectedNodes));
    }
  }
}
