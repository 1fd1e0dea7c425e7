/*
 * Shows the current product model's hyperlinks in two tree-table panels, a root hierarchy and a
 * leaf hierarchy, and lets the user switch between them with two toggle buttons in the tool bar.
 * The tool bar also offers actions to create hyperlinks and templates, open template files, edit a
 * hyperlink or template, and push the selected rows into the application's selection. The field
 * currentPanel is the shared state: the toggles set it, and the edit action, the selection actions
 * and updateActionStates read it. update() refreshes both panels, shows either the empty card or
 * the current panel's card, then recomputes which actions are enabled. Selection listeners on each
 * panel also trigger that recomputation when rows change.
 */
package com.renlerex.saf.plugins.hyperlinkplugin.ui;

import com.renlerex.icons.Icons;
import com.renlerex.resource.Resource;
import com.renlerex.sae.redox.Hyperlink;
import com.renlerex.sae.ui.AbstractToggleAction;
import com.renlerex.sae.ui.ComboButtonBar;
import com.renlerex.sae.ui.IObjectTreeTableSelectionListener;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.ApplicationFrame;
import com.renlerex.saf.core.DefaultPlugIn;
import com.renlerex.saf.core.DefaultView;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.core.ViewPanel;
import com.renlerex.saf.core.javascript.JavaScriptUtils;
import com.renlerex.saf.core.resource.ResourceUtils;
import com.renlerex.saf.plugins.hyperlinkplugin.HyperlinkPlugin;
import com.renlerex.saf.plugins.hyperlinkplugin.HyperlinkTemplate;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.selectionplugin.actions.AddToSelectionAction;
import com.renlerex.saf.plugins.selectionplugin.actions.RemoveFromSelectionAction;
import com.renlerex.saf.plugins.selectionplugin.actions.SetToSelectionAction;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.event.TreeSelectionEvent;

@ExtensionInterface
public final class HyperlinkView
  extends DefaultView
{

  /**
   * Appears in the tool bar either on its own or inside a combo button bar next to the template
   * action, depending on the check in the constructor.
   */
  private final NewHyperlinkAction newHyperlinkAction;

  /**
   * This is null unless JavaScript editing is enabled and the user is the
   * SMC main user.
   */
  private NewHyperlinkTemplateAction newHyperlinkTemplateAction;

  private final OpenHyperlinkTemplateAction openHyperlinkTemplateAction;

  /**
   * The same instance is handed out by getEditHyperlinkAction, so callers see the enabled state
   * that updateActionStates sets.
   */
  private final EditHyperlinkAction editHyperlinkAction;

  /**
   * These three selection actions all take their rows from whichever panel is current when they
   * run.
   */
  private final AddRowsToSelectionAction addRowsToSelectionAction;

  private final RemoveRowsFromSelectionAction removeRowsFromSelectionAction;

  private final SetRowsToSelectionAction setRowsToSelectionAction;

  private final LeafHierarchyToggleAction leafHierarchyToggleAction;

  private final RootHierarchyToggleAction rootHierarchyToggleAction;

  /**
   * Both panels always exist; their getName() values are the card keys that viewPanel switches
   * between.
   */
  private final HyperlinkPanel rootPanel;

  private final HyperlinkPanel leafPanel;

  private final ViewPanel viewPanel;

  /**
   * Starts as rootPanel and is changed only by the two toggle actions.
   */
  private HyperlinkPanel currentPanel;

  public HyperlinkView(HyperlinkPlugin parent)
  {
    super("HYPERLINK_PLUGIN_VIEW",
          parent.getString("HyperlinkPlugin.NAME"),
          0);
    // The panels are built before the toggles and tool bar, so a current panel exists before any
    // toggle callback can run.
    rootPanel = new HyperlinkAsRootPanel();
    leafPanel = new HyperlinkAsLeafPanel();
    currentPanel = rootPanel;
    newHyperlinkAction = new NewHyperlinkAction();
    openHyperlinkTemplateAction = new OpenHyperlinkTemplateAction();
    editHyperlinkAction = new EditHyperlinkAction();
    addRowsToSelectionAction = new AddRowsToSelectionAction();
    removeRowsFromSelectionAction = new RemoveRowsFromSelectionAction();
    setRowsToSelectionAction = new SetRowsToSelectionAction();
    leafHierarchyToggleAction = new LeafHierarchyToggleAction();
    rootHierarchyToggleAction = new RootHierarchyToggleAction();
    setIcon(Icons.getIcon(parent.getString("HyperlinkPlugin.SMALL_ICON")));
    DefaultViewToolBar toolBar = new DefaultViewToolBar("HyperlinkView");
    toolBar.addToggles(new AbstractToggleAction[] {rootHierarchyToggleAction, leafHierarchyToggleAction},
                       0);
    toolBar.addSeparator();

    // This is the only place the template action is created, which is why updateActionStates
    // null-checks it.
    if (JavaScriptUtils.isJavaScriptEditingEnabled()
        && DefaultPlugIn.isSMCMainUser()) {
      newHyperlinkTemplateAction = new NewHyperlinkTemplateAction();
      ComboButtonBar menuBar = new ComboButtonBar(ComboButtonBar.ICON_TEXT);
      menuBar.setActions(new Action[] {
          newHyperlinkAction,
          newHyperlinkTemplateAction});
      toolBar.add(menuBar);
    } else {
      toolBar.add(newHyperlinkAction);
    }

    toolBar.addSeparator();
    toolBar.add(openHyperlinkTemplateAction);
    toolBar.add(editHyperlinkAction);
    toolBar.addSeparator();
    toolBar.add(addRowsToSelectionAction);
    toolBar.add(removeRowsFromSelectionAction);
    toolBar.add(setRowsToSelectionAction);
    setToolBar(toolBar);
    // Assigned only after the tool bar and its toggles exist.
    viewPanel = new ViewPanel(this);
    leafPanel.setShowInfo(true);
    rootPanel.setShowInfo(true);
    leafPanel.setPopupMenu(true);
    rootPanel.setPopupMenu(true);
    // Registers three cards: the empty panel under the key NO_MODEL and each hyperlink panel under
    // its own name. update() picks among them.
    viewPanel.addCard(viewPanel.getEmptyPanel(), "NO_MODEL");
    viewPanel.addCard(rootPanel, rootPanel.getName());
    viewPanel.addCard(leafPanel, leafPanel.getName());
    // Each listener is bound to one panel, so it reads that panel's selected rows rather than the
    // current panel's.
    rootPanel.addSelectionListener(new HyperlinkPanelSelectionListener(rootPanel));
    leafPanel.addSelectionListener(new HyperlinkPanelSelectionListener(leafPanel));
    setViewPanel(viewPanel);
  }

  /**
   * Both panels are refreshed first because updateActionStates reads their root child counts and
   * the current panel's selection. Refreshing afterwards would enable actions against stale trees.
   */
  public void update()
  {
    rootPanel.update();
    leafPanel.update();

    if (ProductModelHandlingPlugin.getInstance().isModel()) {
      viewPanel.showCard(currentPanel.getName());
    } else {
      viewPanel.showCard("NO_MODEL");
    }

    updateActionStates();
  }

  /**
   * Enables or disables the view's actions according to the model, the
   * available hyperlinks and the current panel's selection.
   */
  private void updateActionStates()
  {
    boolean active = ProductModelHandlingPlugin.getInstance().isModel();
    newHyperlinkAction.setEnabled(active);
    openHyperlinkTemplateAction.setEnabled(active);
    HyperlinkPlugin plugin = HyperlinkPlugin.getInstance();
    Collection hyperlinkData;
    // With JavaScript editing on, templates count as editable items as well as hyperlinks.
    if (JavaScriptUtils.isJavaScriptEditingEnabled()) {
      if (newHyperlinkTemplateAction != null) {
        newHyperlinkTemplateAction.setEnabled(active);
      }

      hyperlinkData = plugin.getCurrentHyperlinksAndHyperlinkTemplates();
    } else {
      hyperlinkData = plugin.getCurrentHyperlinks();
    }

    // Editing needs both a model and at least one item. For example, if hyperlinks exist but no
    // model is loaded, active is false and edit stays disabled.
    boolean isHyperlinks = hyperlinkData.size() > 0;
    editHyperlinkAction.setEnabled(active && isHyperlinks);
    // A toggle is enabled only if its panel's root has children. For example, an empty root panel
    // and a leaf panel with two children leave only the leaf toggle clickable.
    leafHierarchyToggleAction.setEnabled(leafPanel.getRoot().getChildCount() > 0);
    rootHierarchyToggleAction.setEnabled(rootPanel.getRoot().getChildCount() > 0);
    // The selection actions depend only on the current panel's selected entities, not on whether a
    // model is loaded.
    boolean hasSelection = currentPanel.getSelectedEntities().size() > 0;
    addRowsToSelectionAction.setEnabled(hasSelection);
    removeRowsFromSelectionAction.setEnabled(hasSelection);
    setRowsToSelectionAction.setEnabled(hasSelection);
  }

  /**
   * Switches the view to the leaf hierarchy panel.
   */
  private final class LeafHierarchyToggleAction
    extends AbstractToggleAction
  {

    private static final long serialVersionUID = 1L;

    private LeafHierarchyToggleAction()
    {
      super("LeafHierarchyToggleAction",
            HyperlinkPlugin.getInstance().getResources(),
            0);
    }

    @Override
    public void buttonSelectedStateChanged(boolean selected)
    {
      // The toggle actions are created and added to the tool bar before viewPanel is assigned
      // later in this constructor, so a state change arriving during that setup must not touch the
      // card panel.
      if (viewPanel != null) {
        // The leaf card is shown whether the button was selected or deselected, but currentPanel
        // and the action states change only on selection.
        viewPanel.showCard(leafPanel.getName());
        if (selected) {
          currentPanel = leafPanel;
          HyperlinkView.this.updateActionStates();
        }
      }
    }

  }

  /**
   * Switches the view to the root hierarchy panel. It works like the leaf toggle but targets
   * rootPanel.
   */
  private final class RootHierarchyToggleAction
    extends AbstractToggleAction
  {

    private static final long serialVersionUID = 1L;

    private RootHierarchyToggleAction()
    {
      super("RootHierarchyToggleAction",
            HyperlinkPlugin.getInstance().getResources(),
            0);
    }

    @Override
    public void buttonSelectedStateChanged(boolean selected)
    {
      if (viewPanel != null) {
        viewPanel.showCard(rootPanel.getName());
        if (selected) {
          currentPanel = rootPanel;
          HyperlinkView.this.updateActionStates();
        }
      }
    }

  }

  /**
   * Creates a new hyperlink in the current model from the values entered in a fresh editor dialog.
   */
  private final class NewHyperlinkAction
    extends AbstractSafAction
  {

    private static final long serialVersionUID = 1L;

    protected NewHyperlinkAction()
    {
      super("NewHyperlinkAction",
            HyperlinkPlugin.getInstance().getResources(),
            1);
    }

    @Override
    public void performAction(ActionEvent e)
    {
      ApplicationFrame frame = Application.getApplication().getFrame();
      // The dialog is owned by the application frame but centred over this view's panel.
      HyperlinkEditorDialog hyperlinkEditorDialog = new HyperlinkEditorDialog(
          frame);
      Ui.centerInContainer(hyperlinkEditorDialog, viewPanel);
      hyperlinkEditorDialog.setVisible(true);

      // Only the OK button adds a hyperlink. Any other result leaves the model untouched.
      if (hyperlinkEditorDialog.getButton() == OkCancelDialog.OK) {
        String url = hyperlinkEditorDialog.getUrl();
        String topic = hyperlinkEditorDialog.getTopic();
        boolean uriIsRelative = hyperlinkEditorDialog.isRelative();
        boolean isFile = hyperlinkEditorDialog.isFile();
        // Two immutable empty lists go in as the last two arguments of addHyperlink.
        List x = Collections.emptyList();
        List y = Collections.emptyList();

        ProductModelHandlingPlugin pmhp = ProductModelHandlingPlugin.getInstance();

        // The hyperlink is added to whatever model the model-handling plugin reports as current at
        // the moment OK is pressed.
        HyperlinkPlugin.getInstance().addHyperlink(pmhp,
                                                   pmhp.getCurrentModel(),
                                                   url,
                                                   topic,
                                                   uriIsRelative,
                                                   isFile,
                                                   y,
                                                   x);
      }
    }

  }

  /**
   * Builds a template from an empty HyperlinkTemplate in the template editor and registers it with
   * the plugin only if OK is pressed.
   */
  private final class NewHyperlinkTemplateAction
    extends AbstractSafAction
  {

    private static final long serialVersionUID = 1L;

    private NewHyperlinkTemplateAction()
    {
      super("NewHyperlinkTemplateAction",
            HyperlinkPlugin.getInstance().getResources(),
            1);
    }

    @Override
    public void performAction(ActionEvent e)
    {
      HyperlinkTemplateEditor dialog = new HyperlinkTemplateEditor(new HyperlinkTemplate());
      Ui.centerInContainer(dialog, viewPanel);
      dialog.setVisible(true);

      if (dialog.getButton() == OkCancelDialog.OK) {
        HyperlinkPlugin.getInstance().addHyperlinkTemplate(dialog.getTemplate());
      }
    }

  }

  private final class OpenHyperlinkTemplateAction
    extends AbstractSafAction
  {

    private static final long serialVersionUID = 1L;

    private OpenHyperlinkTemplateAction()
    {
      super("OpenHyperlinkTemplateAction",
            HyperlinkPlugin.getInstance().getResources(),
            1);
    }

    @Override
    public void performAction(ActionEvent e)
    {
      // A null result means there is nothing to open, so openTemplates is skipped.
      List files = HyperlinkPlugin.showOpenFileChooser(e, null, true);

      if (files != null) {
        // The window found from the event is passed along, presumably for positioning dialogs;
        // only the file list is processed by the plugin.
        HyperlinkPlugin.getInstance().openTemplates(getWindowComponentFromEvent(e),
                                                    files);
      }
    }

  }

  public EditHyperlinkAction getEditHyperlinkAction()
  {
    return editHyperlinkAction;
  }

  /**
   * Modal-style picker used by the edit action when the target cannot be decided from the data
   * alone. It offers the plugin's unprotected links in a combo box.
   */
  private class ChooseHyperlinkDialog
    extends OkCancelDialog
  {

    private static final long serialVersionUID = 1L;
    /**
     * Built lazily by getComboBox, so the dialog content and the later read of the selected item
     * use the same instance.
     */
    private JComboBox comboBox = null;

    private ChooseHyperlinkDialog()
    {
      super(HyperlinkPlugin.getInstance().getResources().getString("HyperlinkView.ChooseHyperlinkDialog.TITLE"));
      initialize();
    }

    /**
     * Shows a Hyperlink by its display name and a HyperlinkTemplate by its topic, with the
     * template's resource location as a tooltip when that resource exists.
     */
    private final class HyperlinkRenderer
      extends DefaultListCellRenderer
    {

      private static final long serialVersionUID = 1L;

      @Override
      public Component getListCellRendererComponent(JList list,
                                                    Object value,
                                                    int index,
                                                    boolean isSelected,
                                                    boolean cellHasFocus)
      {
        if (value instanceof Hyperlink) {
          value = ((Hyperlink) value).getDisplayName();
          // The renderer component is reused for every cell, so the tooltip is cleared here or a
          // template's tooltip would carry over to a hyperlink row.
          setToolTipText(null);
        } else if (value instanceof HyperlinkTemplate) {
          HyperlinkTemplate template = (HyperlinkTemplate) value;
          value = template.getTopic();
          Resource resource = template.getResource();

          if (resource != null && resource.exists()) {
            setToolTipText(ResourceUtils.getPrettyLocation(resource, true,
                                                           true));
          }
        }

        // Values of any other type are rendered unchanged by the default renderer.
        return super.getListCellRendererComponent(list,
                                                  value,
                                                  index,
                                                  isSelected,
                                                  cellHasFocus);
      }

    }

    /**
     * Creates the combo box on first call and returns the same one afterwards; EditHyperlinkAction
     * reads its selected item after the dialog closes.
     */
    public JComboBox getComboBox()
    {
      if (comboBox == null) {
        comboBox = new JComboBox(HyperlinkPlugin.getInstance().getUnprotectedLinks());
        comboBox.setRenderer(new HyperlinkRenderer());
        comboBox.setFocusable(false);
        comboBox.addItemListener(new ItemListener() {
          @Override
          public void itemStateChanged(ItemEvent e)
          {
            updateToolTip();
          }

        });
        // Sets the tooltip for the item that is preselected when the combo box is filled, since no
        // item event fires for it.
        updateToolTip();
      }

      return comboBox;
    }

    /**
     * Clears the tooltip first and sets it again only when the selected item is a template whose
     * resource exists. Hyperlinks and missing resources therefore end up with no tooltip.
     */
    private void updateToolTip()
    {
      Object selectedObject = comboBox.getSelectedItem();
      comboBox.setToolTipText(null);

      if (selectedObject instanceof HyperlinkTemplate) {
        Resource resource = ((HyperlinkTemplate) selectedObject).getResource();

        if (resource != null && resource.exists()) {
          comboBox.setToolTipText(ResourceUtils.getPrettyLocation(resource, true,
                                                                  true));
        }
      }
    }

    @Override
    protected JComponent getCustomComponent()
    {
      JPanel newPanel = new JPanel(new GridBagLayout());
      // Places the combo box at the top-left of a 200 by 50 panel, stretched horizontally across
      // the full width.
      newPanel.setPreferredSize(new Dimension(200, 50));
      GridBagConstraints constraint = new GridBagConstraints(0, 0, 1, 1, 1.0d,
                                                             1.0d,
                                                             GridBagConstraints.NORTHWEST,
                                                             GridBagConstraints.HORIZONTAL,
                                                             new Insets(0, 0,
                                                                        0, 0),
                                                             0, 0);
      newPanel.add(getComboBox(), constraint);
      return newPanel;
    }

  }

  /**
   * Package-private so that other code can obtain it through getEditHyperlinkAction.
   */
  final class EditHyperlinkAction
    extends AbstractSafAction
  {

    private static final long serialVersionUID = 1L;

    private EditHyperlinkAction()
    {
      super("EditHyperlinkAction",
            HyperlinkPlugin.getInstance().getResources(),
            1);
    }

    @Override
    public void performAction(ActionEvent e)
    {
      HyperlinkPlugin plugin = HyperlinkPlugin.getInstance();
      Vector targetObjects;
      List links;
      // With JavaScript editing on, both the selected rows and the candidate list include
      // templates as well as hyperlinks.
      if (JavaScriptUtils.isJavaScriptEditingEnabled()) {
        targetObjects = currentPanel.getSelectedHyperlinksAndTemplates();
        links = plugin.getCurrentHyperlinksAndHyperlinkTemplates();
      } else {
        targetObjects = currentPanel.getSelectedHyperlinks();
        // The hyperlink collection is copied into a list so it can be indexed below.
        links = new ArrayList(plugin.getCurrentHyperlinks());
      }

      Object target = null;

      // Chooses the item to edit in this order: the only candidate if there is exactly one, else
      // the only selected row, else the user's choice. For example, three hyperlinks with two rows
      // selected opens the chooser. Cancelling it leaves target null, and then nothing is edited.
      if (links.size() == 1) {
        target = links.get(0);
      } else if (targetObjects.size() == 1) {
        target = targetObjects.get(0);
      } else {
        ChooseHyperlinkDialog chooseHyperlinkDialog = new ChooseHyperlinkDialog();
        Ui.centerInContainer(chooseHyperlinkDialog, getWindowComponentFromEvent(e));
        chooseHyperlinkDialog.setVisible(true);

        if (chooseHyperlinkDialog.getButton() == OkCancelDialog.OK) {
          target = chooseHyperlinkDialog.getComboBox().getSelectedItem();
        }
      }

      // The template editor works on the template object itself; the model is only flagged as
      // modified when OK is pressed.
      if (target instanceof HyperlinkTemplate) {
        HyperlinkTemplateEditor dialog = new HyperlinkTemplateEditor((HyperlinkTemplate) target);
        Ui.centerInContainer(dialog, getWindowComponentFromEvent(e));
        dialog.setVisible(true);

        if (dialog.getButton() == OkCancelDialog.OK) {
          ProductModelHandlingPlugin.getInstance().setModelModified(true);
        }
      } else if (target instanceof Hyperlink) {
        Hyperlink hyperlink = (Hyperlink) target;
        HyperlinkEditorDialog hyperlinkEditorDialog = new HyperlinkEditorDialog(hyperlink);
        Ui.centerInContainer(hyperlinkEditorDialog, getWindowComponentFromEvent(e));
        hyperlinkEditorDialog.setVisible(true);

        // The hyperlink's URL, topic, relative flag and file flag are copied back only on OK, and
        // then the model is marked modified so the change is saved.
        if (hyperlinkEditorDialog.getButton() == OkCancelDialog.OK) {
          boolean relative = hyperlinkEditorDialog.isRelative();
          boolean file = hyperlinkEditorDialog.isFile();
          hyperlink.setUrl(hyperlinkEditorDialog.getUrl());
          hyperlink.setTopic(hyperlinkEditorDialog.getTopic());
          hyperlink.setRelative(relative);
          hyperlink.setIsFile(file);
          ProductModelHandlingPlugin.getInstance().setModelModified(true);
        }
      }
    }

  }

  /**
   * Adds the current panel's selected entities to the application selection through the inherited
   * action.
   */
  private final class AddRowsToSelectionAction
    extends AddToSelectionAction
  {

    private static final long serialVersionUID = 1L;

    @Override
    public Collection getIncrement()
    {
      return currentPanel.getSelectedEntities();
    }

  }

  /**
   * Removes the current panel's selected entities from the application selection through the
   * inherited action.
   */
  private final class RemoveRowsFromSelectionAction
    extends RemoveFromSelectionAction
  {

    private static final long serialVersionUID = 1L;

    @Override
    public Collection getIncrement()
    {
      return currentPanel.getSelectedEntities();
    }

  }

  /**
   * Replaces the application selection with the current panel's selected entities through the
   * inherited action.
   */
  private final class SetRowsToSelectionAction
    extends SetToSelectionAction
  {

    private static final long serialVersionUID = 1L;

    @Override
    public Collection getIncrement()
    {
      return currentPanel.getSelectedEntities();
    }

  }

  /**
   * Recomputes the view's action states when the rows selected in one panel change.
   */
  private final class HyperlinkPanelSelectionListener
    extends IObjectTreeTableSelectionListener
  {

    private final HyperlinkPanel panel;

    private HyperlinkPanelSelectionListener(HyperlinkPanel panel)
    {
      this.panel = panel;
    }

    @Override
    public void valueChanged(TreeSelectionEvent e)
    {
      int[] selectedRows = panel.getTreeTable().getSelectedRows();

      // The inherited selectionChanged check compares the new row indices with the previous ones;
      // the action states are recomputed only when it returns true.
      if (selectionChanged(selectedRows)) {
        updateActionStates();
      }
    }

  }

}
