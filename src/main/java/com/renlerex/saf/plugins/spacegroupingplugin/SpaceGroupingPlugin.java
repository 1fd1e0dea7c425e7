/*
 * Singleton plugin that keeps the space grouping view in step with model, classification, CAD
 * import and its own grouping events. The update method hands each event to the create-groups
 * action first, then refreshes the panel, switches the view card, enables the preferences action
 * and the multi-model checkbox, or starts regrouping. Regrouping runs through
 * createSpaceGroupsInBackground. The multi-model setting is stored as a property on the
 * classification named spaceGrouping and falls back to a system property when none is set.
 */
package com.renlerex.saf.plugins.spacegroupingplugin;

import com.renlerex.icons.Icons;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.ui.SwingWorker;
import com.renlerex.saf.core.DefaultPlugIn;
import com.renlerex.saf.core.DefaultView;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.cadplugin.CadPluginStateChangedEvent;
import com.renlerex.saf.plugins.cadplugin.CadPluginStateEventTypes;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateEventTypes;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.spacegroupingplugin.actions.CreateGroupsAction;
import com.renlerex.saf.plugins.spacegroupingplugin.actions.ShowPreferencesAction;
import com.renlerex.saf.plugins.spacegroupingplugin.ui.SpaceGroupingPluginPanel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

@ExtensionInterface
public final class SpaceGroupingPlugin extends DefaultPlugIn {

  /**
   * Boolean.getBoolean is true only when the system property multi_model_grouping equals "true",
   * ignoring case; this value is used when the classification holds no setting.
   */
  private final static boolean multiModelGroupingDefault = Boolean.getBoolean("multi_model_grouping");

  private final CreateGroupsAction createGroupsAction = new CreateGroupsAction(this);
  private static SpaceGroupingPlugin instance = null;
  private DefaultView view = null;
  private final ShowPreferencesAction showPreferencesAction = new ShowPreferencesAction(this);

  private final JCheckBox interModelGroupingCheckBox = new JCheckBox();

  /**
   * Registers itself as the single instance, and a second construction throws, so getInstance is
   * the way to obtain it.
   */
  private SpaceGroupingPlugin() {
    if (instance != null) {
      throw new IllegalStateException("SpaceGroupingPlugin is a singleton");
    }

    SpaceGroupingPlugin.instance = this;
  }

  public static SpaceGroupingPlugin getInstance() {
    if (instance == null) {
      new SpaceGroupingPlugin();
    }
    return instance;
  }

  public CreateGroupsAction getCreateGroupsAction() {
    return createGroupsAction;
  }

  public static Classification getClassification() {
    return ClassificationPlugin.getInstance().getClassification("spaceGrouping");
  }

  public SpaceGroupingPluginPanel getPanel() {
    // The cast holds because getView installs a SpaceGroupingPluginPanel as the view panel;
    // calling this also builds the view on first use.
    return (SpaceGroupingPluginPanel) getView().getViewPanel();
  }

  @Override
  public void update(PluginStateChangedEvent event) {
    // The create-groups action sees every event, whichever branch below handles it.
    getCreateGroupsAction().reactToPluginEvent(event);

    if (event instanceof ModelHandlingPluginStateChangedEvent
        && event.getPlugin() == ProductModelHandlingPlugin.getInstance()) {
      ModelHandlingPluginStateEventTypes type = ((ModelHandlingPluginStateChangedEvent) event).getType();

      if (type.equals(ModelHandlingPluginStateEventTypes.MODEL_CLOSED)
          || type.equals(ModelHandlingPluginStateEventTypes.MODEL_OPENED)
          || type.equals(ModelHandlingPluginStateEventTypes.MODEL_MODIFIED)) {
        getPanel().updateData();
        updateViewCard();
      }

      // On open and close, the controls follow whether the spaceGrouping classification is loaded,
      // and the checkbox is reloaded from that classification's setting.
      if (type.equals(ModelHandlingPluginStateEventTypes.MODEL_CLOSED)
          || type.equals(ModelHandlingPluginStateEventTypes.MODEL_OPENED)) {
        boolean visible = ClassificationPlugin.getInstance().getClassification("spaceGrouping") != null;
        showPreferencesAction.setEnabled(visible);
        interModelGroupingCheckBox.setEnabled(visible);
        interModelGroupingCheckBox.setSelected(isMultiModelGrouping());
      }
    } else if (event instanceof SpaceGroupingPluginStateChangedEvent) {
      SpaceGroupingPluginStateEventTypes type = ((SpaceGroupingPluginStateChangedEvent) event).getType();

      if (type.equals(SpaceGroupingPluginStateEventTypes.GROUPING_DONE)) {
        getPanel().updateData();
      } else if (type.equals(SpaceGroupingPluginStateEventTypes
          .SPACE_TYPE_PROPERTY_CHANGED) || type.equals(SpaceGroupingPluginStateEventTypes
          .SPACE_IDENTIFIER_PROPERTY_CHANGED)) {
        getPanel().repaint();
      }
    } else if (event instanceof ClassificationPluginStateChangedEvent) {
      ClassificationPluginStateChangedEvent changedEvent = (ClassificationPluginStateChangedEvent) event;
      int type = changedEvent.getType();

      // Other event types are ignored; the loop handles only the first classification named
      // spaceGrouping and then returns, so one event triggers at most one regrouping, deletion or
      // rebuild.
      if (type == 1
          || type == 2
          || type == 4) {

        for (Classification c : changedEvent.getClassifications()) {
          if ("spaceGrouping".equals(c.getName())) {

            // Type 1 regroups in the background and enables the settings controls, type 2 disables
            // them and deletes the groups, and type 4 rebuilds the groups on the calling thread.
            if (type == 1) {

              createSpaceGroupsInBackground();

              showPreferencesAction.setEnabled(true);
              interModelGroupingCheckBox.setEnabled(true);
              interModelGroupingCheckBox.setSelected(isMultiModelGrouping());
            } else if (type == 2) {
              showPreferencesAction.setEnabled(false);
              interModelGroupingCheckBox.setEnabled(false);
              createGroupsAction.deleteSpaceGroups();
            } else if (type == 4) {
              getCreateGroupsAction().createSpaceGroups();
            }

            updateViewCard();
            return;
          }
        }
      }
    } else if (event instanceof CadPluginStateChangedEvent) {
      CadPluginStateChangedEvent importEvent = (CadPluginStateChangedEvent) event;
      if (importEvent.getType() == CadPluginStateEventTypes.IMPORT_ENDED) {
        Classification spaceGroupingClassification =
              ClassificationPlugin.getInstance().getClassification("spaceGrouping");
        if(spaceGroupingClassification != null) { //only makes sense to attempt to group spaces if there exists a classification for it.
          Object[] importParams = importEvent.getParams();
          // Imported entities are expected as an ArrayList in the second parameter; any other
          // shape skips regrouping.
          if(importParams != null && importParams.length>1 && importParams[1] instanceof ArrayList) {
            ArrayList importedEntities = (ArrayList)importParams[1];
              for (Object importedEntity : importedEntities) {
                // One background regrouping is started for the first imported model that contains
                // a space, however many such models arrive.
                if (importedEntity instanceof SModel && ((SModel)importedEntity).find
                      (SSpace.class) != null) {
                  createSpaceGroupsInBackground();
                  break;
                }
              }
          }
        }
        // Runs for every finished import, including when no spaceGrouping classification exists.
        updateViewCard();
      }
    }
  }

  /**
   * Picks the card from two checks: no open model gives NO_MODEL, an open model without the
   * spaceGrouping classification gives CLASSIFICATION_NOT_LOADED, and both present give MODEL.
   */
  private void updateViewCard() {

    String cardName;

    if (ProductModelHandlingPlugin.getInstance().isModel()) {
      if (ClassificationPlugin.getInstance().getClassification("spaceGrouping") != null) {
        cardName = "MODEL";
      } else {
        cardName = "CLASSIFICATION_NOT_LOADED";
      }
    } else {
      cardName = "NO_MODEL";
    }

    getView().getViewPanel().showCard(cardName);
  }

  /**
   * When called on the event dispatch thread, the work is started on a worker thread so that
   * thread is not blocked; from any other thread it runs synchronously on the caller. The checkbox
   * is disabled while groups are being created, so the setting cannot change during a run.
   */
  private void createSpaceGroupsInBackground() {

    SwingWorker swingWorker = new SwingWorker("Creating Space Groups") {

      @Override
      public Object construct() {
        interModelGroupingCheckBox.setEnabled(false);
        createGroupsAction.createSpaceGroups();
        interModelGroupingCheckBox.setEnabled(true);
        return null;
      }
    };

    if (SwingUtilities.isEventDispatchThread()) {
      swingWorker.start();
    } else {
      swingWorker.construct();
    }
  }

  @Override
  public ResourceBundle initResources(Locale locale) {
    return ResourceBundle.getBundle("com.renlerex.saf.plugins.spacegroupingplugin.res" +
          ".SpaceGroupingPlugin", locale);
  }

  @Override
  public void exit() {

  }

  /**
   * Builds the view, panel and toolbar on the first call and returns the same view afterwards.
   * Creating the listener disables the checkbox, so it stays disabled until a model or
   * classification event enables it.
   */
  public DefaultView getView() {
    if (view == null) {
      final String name = getResources().getString("SpaceGroupingView.NAME");
      String imagePath = getResources().getString("SpaceGroupingView.SMALL_ICON");

      ImageIcon icon = Icons.getIcon(imagePath);
      view = new DefaultView("SPACE_GROUPING_PLUGIN_VIEW", name,
            1);
      view.setIcon(icon);

      SpaceGroupingPluginPanel panel = new SpaceGroupingPluginPanel(view, this);
      view.setViewPanel(panel);

      interModelGroupingCheckBox.setSelected(isMultiModelGrouping());

      DefaultViewToolBar toolbar = new DefaultViewToolBar("");

      toolbar.add(interModelGroupingCheckBox);
      interModelGroupingCheckBox.addActionListener(new MultiModelGroupingListener(interModelGroupingCheckBox));

      toolbar.add(showPreferencesAction);
      toolbar.addSeparator();
      toolbar.add(panel.getAddToSelectionAction());
      toolbar.add(panel.getRemoveFromSelectionAction());
      toolbar.add(panel.getSetToSelectionAction());

      interModelGroupingCheckBox.setText(getResources().getString("Inter_Model_Grouping.NAME"));
      interModelGroupingCheckBox.setToolTipText(getResources().getString("Inter_Model_Grouping.SHORT_DESCRITPION"));

      view.setToolBar(toolbar);
    }

    return view;
  }

  public ShowPreferencesAction getShowPreferencesAction() {
    return showPreferencesAction;
  }

  /**
   * Does nothing when the spaceGrouping classification is not loaded, so the choice is kept only
   * on a loaded classification.
   */
  public void setMultiModelGrouping(boolean multiModelGrouping) {
    Classification classification = getClassification();

    if (classification != null) {
      classification.setClassificationProperty("MULTI_MODEL_GROUPING", multiModelGrouping ? Boolean.TRUE : Boolean.FALSE);
    }
  }

  /**
   * A stored property decides the result, and any stored value other than Boolean.TRUE reads as
   * false; the system default applies only when no classification is loaded or the property is
   * unset.
   */
  public boolean isMultiModelGrouping() {
    Classification classification = getClassification();

    if (classification != null) {
      Object val = classification.getClassificationProperty("MULTI_MODEL_GROUPING");

      if (val != null) {
        return Boolean.TRUE.equals(val);
      }
    }

    return multiModelGroupingDefault;
  }

  /**
   * Each click stores the checkbox state on the classification and then regroups with it.
   */
  private final class MultiModelGroupingListener implements ActionListener {

    private final JCheckBox checkBox;

    private MultiModelGroupingListener(JCheckBox checkBox) {
      this.checkBox = checkBox;

      checkBox.setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
      setMultiModelGrouping(checkBox.isSelected());
      createSpaceGroupsInBackground();
    }
  }
}
