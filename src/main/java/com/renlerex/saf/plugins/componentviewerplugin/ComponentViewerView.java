/*
 * Wraps the component viewer panel in a DefaultView and hands out the panel's name label, so the
 * label can be taken out of the panel and later put back at its top with the standard border.
 */
package com.renlerex.saf.plugins.componentviewerplugin;

import com.renlerex.saf.core.DefaultView;
import com.renlerex.saf.core.UndockedViewComponentSwitcher;
import com.renlerex.saf.plugins.componentviewerplugin.ui.DefaultComponentViewerPanel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.util.ResourceBundle;

import javax.swing.JLabel;

/**
 * This class provides the DefaultView container for component viewer panel.
 *
 */
@ExtensionInterface
public class ComponentViewerView extends DefaultView implements UndockedViewComponentSwitcher {

  /**
   * Default constructor.
   *
   * @param rb Resource bundle.
   */
  public ComponentViewerView(ResourceBundle rb) {
    // The bundle must hold the key ComponentViewerView.NAME, otherwise getString throws
    // MissingResourceException.
    super("COMPONENT_VIEWER_PLUGIN_VIEW", rb.getString("ComponentViewerView.NAME"),
        0);
  }

  private DefaultComponentViewerPanel getViewerPanel() {
    // The cast needs a DefaultComponentViewerPanel set on the view panel first, as
    // ComponentViewerPlugin.getView does; any other panel type throws ClassCastException.
    return (DefaultComponentViewerPanel) getViewPanel().getPanel();
  }

  @Override
  public JLabel getComponentToSwitch() {
    return getViewerPanel().getNameLabel();
  }

  @Override
  public void restoreComponentPosition() {
    JLabel label = getComponentToSwitch();
    // Reapplies the standard border and re-adds the label to the north slot, restoring the layout
    // it had before it was taken out.
    label.setBorder(DefaultComponentViewerPanel.NAME_LABEL_BORDER);
    DefaultComponentViewerPanel viewerPanel = getViewerPanel();
    viewerPanel.add(label, BorderLayout.NORTH);
  }
}
