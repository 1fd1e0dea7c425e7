/*
 * Checklist task that counts as complete once the current model has at least one space classified
 * by the spaceGrouping classification, and that is rechecked on space grouping and classification
 * events. Running the task opens a wizard whose buttons depend on whether that classification is
 * loaded. It offers to open a classification file or show the grouping preferences, plus a button
 * to show the grouping view. The task's name, type, description and icon come from the space
 * grouping plugin.
 */
package com.renlerex.saf.plugins.spacegroupingplugin;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.PluginTask;
import com.renlerex.saf.core.ui.HtmlEditorPanel;
import com.renlerex.saf.core.ui.ResourceType;
import com.renlerex.saf.core.ui.SafOpenDialog;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

@ExtensionInterface
public class SpaceGroupingPluginTask extends PluginTask {
  private static final long serialVersionUID = 1324791769108964443L;

  /**
   * The copy gets this task's state through set(this).
   */
  @Override
  public PluginTask clone(Map<Entity, Entity> map) {
    SpaceGroupingPluginTask task = new SpaceGroupingPluginTask();
    task.set(this);

    return task;
  }

  /**
   * Other events leave the completion state unchanged.
   */
  @Override
  public void plugInChanged(PluginStateChangedEvent event) {
    if (event instanceof SpaceGroupingPluginStateChangedEvent
          || event instanceof ClassificationPluginStateChangedEvent) {
      checkIsComplete();
    }
  }

  /**
   * Check if model has any classified spaces.
   * Note that it does not check that all spaces is assigned with classification.
   *
   * @return - true if any space is classified
   */
  private boolean hasClassifiedSpaces() {
    boolean classifiedSpacesFound = false;

    // The result stays false when no model is open or the spaceGrouping classification is not
    // loaded.
    SModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
    Classification classification =
          ClassificationPlugin.getInstance().getClassification("spaceGrouping");

    if (model != null && classification != null) {
      Enumeration spaces = model.getEntities(SSpace.class);

      // Stops at the first space that has a classification, so a large model is scanned only until
      // a match is found.
      while (!classifiedSpacesFound && spaces.hasMoreElements()) {
        SSpace space = (SSpace) spaces.nextElement();

        classifiedSpacesFound |= (classification.getClassification(space) != null);
      }
    }

    return classifiedSpacesFound;
  }

  @Override
  public void checkIsComplete() {
    setComplete(hasClassifiedSpaces());
  }

  @Override
  public Icon getIcon() {
    // The icon comes from the plugin view, so asking for it builds that view if it does not exist
    // yet.
    return SpaceGroupingPlugin.getInstance().getView().getIcon();
  }

  @Override
  public String getType() {
    return SpaceGroupingPlugin.getInstance().getString("SpaceGroupingPluginTask.TYPE");
  }

  @Override
  protected String getDefaultName() {
    return SpaceGroupingPlugin.getInstance().getString("SpaceGroupingPluginTask.NAME");
  }

  @Override
  protected String getDefaultDescription() {
    return SpaceGroupingPlugin.getInstance().getString("SpaceGroupingPluginTask.SHORT_DESCRIPTION");
  }

  @Override
  public void actionPerformed(ActionEvent actionEvent) {
    // Each run builds a new wizard, so its buttons reflect the classification state at that
    // moment.
    SpaceGroupingWizard wizard = new SpaceGroupingWizard();
    Ui.centerInContainer(wizard, Application.getApplication().getFrame());
    wizard.setVisible(true);
  }

  /**
   * All instances share the hash 31, which agrees with equals treating any two objects of this
   * exact class as equal.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    return prime;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Subclass instances are never equal to instances of this class because the classes are
    // compared exactly.
    if (getClass() != obj.getClass()) {
      return false;
    }
    return true;
  }

  @Override
  protected int getDefaultSortPriority() {
    return 3000;
  }

  /**
   * Dialog shown when the task runs; its buttons close it after their actions fire, and the set of
   * buttons is fixed when the dialog is built.
   */
  private final class SpaceGroupingWizard extends OkCancelDialog implements ActionListener {

      private static final long serialVersionUID = 1L;

      private JButton openClassificationButton = null;

      private JButton spaceGroupingViewButton = null;

      private JButton spaceGroupingSettingButton = null;

      private final OpenSpaceGroupingClassification openSpaceGroupingClassificationAction = new OpenSpaceGroupingClassification();

      private final ShowSpaceGroupingView openSpaceGroupingViewAction = new ShowSpaceGroupingView();

      public SpaceGroupingWizard() {
        super(Application.getApplication().getFrame(),
          SpaceGroupingPlugin.getInstance().getString("SpaceGroupingPluginTask.TITLE"));

        // Components are created before pack so the dialog is sized to fit them, and it then stays
        // at that size.
        initialize();

        pack();

        setResizable(false);
      }

      @Override
      protected Vector<JButton> getButtons() {
        Vector<JButton> v = new Vector<JButton>();
        // Without the classification the first button opens one; otherwise it opens the grouping
        // preferences.
        if(ClassificationPlugin.getInstance().getClassification("spaceGrouping") == null) {
          v.add(getOpenClassificationButton());
        } else {
          v.add(getSpaceGroupingSettingButton());
        }
        v.add(getSpaceGroupingViewButton());
        v.add(getCancelButton());
        return v;
      }

      @Override
      protected JComponent getCustomComponent() {

        // Dialog box title

        JPanel upperPanel = new JPanel(new BorderLayout(10, 10));

        // The header label and HTML description reuse the enclosing task's icon, name and
        // description.
        JLabel label = new JLabel(SpaceGroupingPluginTask.this.getIcon(), SwingConstants.LEFT);
        label.setText(SpaceGroupingPluginTask.this.getName());
        upperPanel.add(label, BorderLayout.NORTH);
        // Dialog box description text

        HtmlEditorPanel htmlEditorPanel = new HtmlEditorPanel(false, true);
        htmlEditorPanel.setText(SpaceGroupingPluginTask.this.getDescription());

        upperPanel.add(htmlEditorPanel, BorderLayout.CENTER);

        return upperPanel;
      }

      /**
       * Buttons are created lazily and use this dialog as an extra listener, so pressing one both
       * runs its action and hides the dialog.
       */
      private JButton getOpenClassificationButton() {
        if (openClassificationButton == null) {
          openClassificationButton = new JButton(openSpaceGroupingClassificationAction);
          openClassificationButton.addActionListener(this);
        }

        return openClassificationButton;
      }

      private JButton getSpaceGroupingSettingButton() {
        if (spaceGroupingSettingButton == null) {
          spaceGroupingSettingButton = new JButton(SpaceGroupingPlugin.getInstance().getShowPreferencesAction());
          spaceGroupingSettingButton.addActionListener(this);
        }

        return spaceGroupingSettingButton;
      }

      private JButton getSpaceGroupingViewButton() {
        if (spaceGroupingViewButton == null) {
          spaceGroupingViewButton = new JButton(openSpaceGroupingViewAction);
          spaceGroupingViewButton.addActionListener(this);
          // The enabled state is fixed at creation, from whether the classification is loaded at
          // that moment.
          if(ClassificationPlugin.getInstance().getClassification("spaceGrouping") == null) {
            spaceGroupingViewButton.setEnabled(false);
          } else {
            spaceGroupingViewButton.setEnabled(true);
          }

        }

        return spaceGroupingViewButton;
      }

      @Override
      public void actionPerformed(ActionEvent event) {
        // The lazy getters create any button not built yet, so the comparison works whichever
        // buttons the dialog shows.
        if (event.getSource() == getOpenClassificationButton() || event.getSource() == getSpaceGroupingViewButton() || event.getSource() == getSpaceGroupingSettingButton()) {
          this.setVisible(false);
        }
      }

      /**
       * Brings the space grouping view forward, and does nothing when the classification is not
       * loaded.
       */
      private final class ShowSpaceGroupingView extends AbstractSafAction {

        private static final long serialVersionUID = 1L;

        protected ShowSpaceGroupingView() {
          super("SpaceGroupingPluginTask.ShowSpaceGroupingView", SpaceGroupingPlugin.getInstance().getResources(), 1);

          setEnabled(true);
        }

        @Override
        public void performAction(ActionEvent e) {
          // Test if space grouping classification exists
          if(ClassificationPlugin.getInstance().getClassification("spaceGrouping") != null) {
          Application.getApplication().getPerspective().showView(SpaceGroupingPlugin.getInstance().getView());
          }
        }
      }

      /**
       * Opens classification files chosen in a file dialog, which starts in the classification
       * folder with a likely space grouping file preselected.
       */
      private final class OpenSpaceGroupingClassification extends AbstractSafAction {
        private static final long serialVersionUID = 1L;

        private OpenSpaceGroupingClassification() {
          super("SpaceGroupingPluginTask.OpenSpaceGroupingClassification", SpaceGroupingPlugin.getInstance().getResources(), 1);

          setEnabled(true);
        }

        @Override
        public void performAction(final ActionEvent e) {
          ClassificationPlugin cp = ClassificationPlugin.getInstance();

          // The classification view is shown first so its panel can already be showing when the
          // dialog owner is chosen below.
          Application.getApplication().getPerspective().showView(cp.getView());

          // The classification panel is the owner when it is showing, otherwise the main frame.
          Container owner = cp.getClassificationPanel().isShowing() ? cp.getClassificationPanel() : Application.getApplication().getFrame();

          SafOpenDialog dialog = new SafOpenDialog(owner, SpaceGroupingPlugin.getInstance()
                .getString("SpaceGroupingPluginTask.OpenSpaceGroupingClassification"),
                ResourceType.Classification.name(), ClassificationPlugin.CLASSIFICATION_FILTER);

          dialog.setDefaultDirectory(cp.getClassificationFolder());

          // here we try to select spaceGrouping automatically in dialog
          JFileChooser fileChooser = dialog.getFileChooser();

          // Preselects the first file in the listing whose name ends with either of the two
          // classification suffixes; listFiles gives no fixed order, so with several matches the
          // pick may vary. A null directory or listing skips the preselection.
          File currentDirectory = fileChooser.getCurrentDirectory();
          if (currentDirectory != null) {
              File[] files = currentDirectory.listFiles();
              if (files != null) {
                  for (File file : files) {
                      if (file.getName().endsWith("spaceGrouping.classification") || file.getName().endsWith("Tilaryhmittely.classification")) {
                          fileChooser.setSelectedFile(file);
                          break;
                      }
                  }
              }
          }

          // Classifications are opened only when the user approves and the dialog returns a
          // non-null selection.
          if (dialog.showOpenDialog() == JFileChooser.APPROVE_OPTION) {
            List files = dialog.getSelectedResources();

            if (files != null) {
              cp.openClassifications(owner, files);
             }
          }
        }
      }
    }
}
