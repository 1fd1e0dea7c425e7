/*
 * Builds the issue detail editor as a single GridBag column: title and description, coordination,
 * responsibilities and labels, a tab pane holding the communication and components panels, and
 * lower coordination. The constructor only creates and lays out these subpanels;
 * setProblemStateInterfaces then passes the chosen problem state to each of them. For a Slide it
 * also installs a small toolbar with previous/next actions around a label showing the 1-based
 * slide number, taken from the plugin's slide table. A shared focus listener scrolls any focused
 * subpanel into view.
 */
package com.renlerex.saf.plugins.presentationplugin.ui;

import com.renlerex.icons.Icons;
import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.core.ui.ActionLabel;
import com.renlerex.saf.plugins.checkingplugin.ui.ComponentsPanel;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.saf.plugins.presentationplugin.Slide;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Panel for editing issue details.
 */
public class SlideDetailPanel extends JPanel {

    private static final long serialVersionUID = 1L;
    private TitleAndDescriptionPanel titleAndDescriptionPanel;
    private CoordinationPanel coordinationPanel;
    private final ResponsibilitiesAndLabelsPanel responsibilityListPanel;
    private CommentsPanel commentsPanel;
    private ComponentsPanel componentsPanel;
    private LowerCoordinationPanel lowerCoordinationPanel;
    private DefaultViewToolBar tb = new DefaultViewToolBar();
    private JLabel tbLabel = new JLabel();
    private CommunicationPanel communicationPanel;
    private ViewPointPanel viewpointPanel;

    // This focus listener scrolls the component that gets keyboard focus into
    // the view, since it is possible that a component that gets focus is not
    // properly visible, e.g. new comment text area.
    private FocusListener focusListener = new FocusListener() {
        @Override
        public void focusLost(FocusEvent event) {
            // Do nothing
        }

        @Override
        public void focusGained(FocusEvent event) {
            // Determine the bounds of the component that gained focus and
            // increase them a bit in case the component itself does not give
            // enough context.
            Rectangle bounds = event.getComponent().getBounds();
            // Adds 8 pixels on every side; a 100x20 component at (10,10) becomes 116x36 at (2,2).
            bounds.grow(8, 8);

            // Scroll the bounds rectangle to the view, if needed.
            Rectangle rect = SwingUtilities.convertRectangle(event.getComponent().getParent(), bounds, SlideDetailPanel.this);
            scrollRectToVisible(rect);
        }
    };

    public SlideDetailPanel() {
        // Constructor does not set the issue details, it just creates all UI
        // components. Actual details are set by setProblemStateInterfaces.
        setLayout(new GridBagLayout());
        // setupToolBar asks PresentationPlugin for its panel, so that panel must already exist
        // when this detail panel is constructed.
        setupToolBar();
        // Each row fills the full width (weightx 1.0, HORIZONTAL fill); gridy is incremented
        // before each add so the subpanels stack top to bottom.
        GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0);
        coordinationPanel = new CoordinationPanel(false);
        coordinationPanel.addFocusListener(focusListener);
        responsibilityListPanel = new ResponsibilitiesAndLabelsPanel();
        lowerCoordinationPanel = new LowerCoordinationPanel();
        lowerCoordinationPanel.addFocusListener(focusListener);
        commentsPanel = new CommentsPanel(5, false);
        commentsPanel.addFocusListener(focusListener);
        viewpointPanel = new ViewPointPanel();
        viewpointPanel.addFocusListener(focusListener);
        // The communication tab wraps the viewpoint and comments panels created just above, so
        // those must exist first.
        communicationPanel = new CommunicationPanel(viewpointPanel, commentsPanel);
        componentsPanel = new ComponentsPanel();
        componentsPanel.addFocusListener(focusListener);

        final JPanel[] tabArray = new JPanel[] {communicationPanel, componentsPanel};
        final String commIconPath = PresentationPlugin.getInstance().getString("CommunicationPanel.ICON");
        final ImageIcon iconComm = Icons.getIcon(commIconPath);
        final String componentsIconPath = PresentationPlugin.getInstance().getString("ComponentsPanel.ICON");
        final ImageIcon iconComponents = Icons.getIcon(componentsIconPath);
        final Icon[] iconArray = new Icon[] {iconComm, iconComponents};

        // The title panel is created lazily here; updatePanel and setProblemStateInterfaces rely
        // on this call having happened in the constructor.
        add(getTitleAndDescriptionPanel(), gbc);
        gbc.gridy++;
        // From this row on weighty stays 1.0, so the later rows share any extra vertical space
        // while the title row keeps its preferred height.
        gbc.weighty = 1.0;
        coordinationPanel.setBorder(new TitledBorder(coordinationPanel.getName()));
        add(coordinationPanel, gbc);
        gbc.gridy++;
        gbc.weighty = 1.0;
        add(responsibilityListPanel, gbc);
        gbc.gridy++;
        final Component panel = createTabs(tabArray, iconArray);
        add(panel, gbc);
        panel.addFocusListener(focusListener);
        gbc.gridy++;
        add(lowerCoordinationPanel, gbc);
    }

    /**
     * get viewpoint panel.
     */
    public ViewPointPanel getViewpointPanel() {
        return viewpointPanel;
    }

    /**
     * setup the toolbar.
     */
    private void setupToolBar() {
        // Fill NONE keeps the arrows and number label at their preferred sizes; gridx++ places
        // them left to right in one row.
        GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0);
        PresentationPluginPanel panel = PresentationPlugin.getInstance().getPanel();
        tb.setLayout(new GridBagLayout());

        tb.add(new ActionLabel(panel.getPreviousSlideAction()), gbc);

        gbc.gridx++;
        tb.add(tbLabel, gbc);

        gbc.gridx++;
        tb.add(new ActionLabel(panel.getNextSlideAction()), gbc);
    }

    // create tabs
    private Component createTabs(JPanel[] tabArray, Icon[] iconArray) {

        JTabbedPane tabbedPane = new JTabbedPane();

        // Tab titles come from each panel's getName(); a missing or null icon entry leaves that
        // tab without an icon.
        for (int i = 0; i < tabArray.length; i++) {
            JPanel jPanel = tabArray[i];
            Icon icon = null;

            if (i < iconArray.length) {
                if (iconArray[i] != null) {
                    icon = iconArray[i];
                }
            }

            tabbedPane.addTab(jPanel.getName(), icon, jPanel);
        }

        return tabbedPane;
    }

    public void updatePanel() {
        titleAndDescriptionPanel.updatePanel();
    }

    private TitleAndDescriptionPanel getTitleAndDescriptionPanel() {
        if (titleAndDescriptionPanel == null) {
            titleAndDescriptionPanel = new TitleAndDescriptionPanel();
            titleAndDescriptionPanel.addFocusListener(focusListener);
        }
        return titleAndDescriptionPanel;
    }

    /**
     * set up ProblemStateInterface.
     */
    public void setProblemStateInterfaces(ProblemStateInterface selectedState) {
        final PresentationPlugin plugin = PresentationPlugin.getInstance();

        // Set components
        titleAndDescriptionPanel.setProblemStateInterface(selectedState);
        coordinationPanel.setProblem(selectedState);
        // The responsibilities panel takes an array, so the single state is wrapped in a
        // one-element array.
        responsibilityListPanel.setProblemStateInterface(new ProblemStateInterface[] {selectedState});
        commentsPanel.setProblemStateInterface(selectedState);
        viewpointPanel.setProblemStateInterface(selectedState);
        componentsPanel.setProblemStateInterface(selectedState);
        lowerCoordinationPanel.setProblemStateInterface(selectedState);

        // Set tool bar
        if (selectedState instanceof Slide) {
            // Update status bar
            plugin.getPanel().updateStatusBarIndicators(selectedState);
            // Update tool bar
            plugin.getIssueDetailsView().setToolBar(tb);
            // Figure out which toolbar label to use
            final JTable slideTable = plugin.getIssueSelectionListener().getSlideTable();
            final int selectedRow = slideTable.getSelectedRow();
            if (selectedRow > -1) {
                // The view row is mapped to the model row so table sorting does not change the
                // number shown; model row 3 is shown as "4".
                tbLabel.setText(Integer.toString(1 + slideTable.convertRowIndexToModel(selectedRow)));
                tb.setVisible(true);
            } else {
                // Empty lower toolbar area
                tbLabel.setText("");
                // With no selected row the toolbar is hidden along with its empty number label.
                tb.setVisible(false);
            }
        } else {
            plugin.getPanel().updateStatusBarIndicators(null);
            plugin.getIssueDetailsView().setToolBar(null);
        }
    }
}
