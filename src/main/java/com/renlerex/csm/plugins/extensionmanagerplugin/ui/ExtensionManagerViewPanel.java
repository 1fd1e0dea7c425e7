/*
 * Lays out the extension manager view inside a scroll pane: a header with the SRE's name and two
 * warning labels, above a grid of eight SreResourceTablePanel tables, one per resource type. The
 * create methods build each part once and cache it in a field, and createRootPanel pulls in both
 * the header and the table grid. setSre fills every table from an SRE or hides the whole content
 * when given null. updateErrorLabels shows or clears the missing-file and broken-link warnings.
 * Selecting a row in the roles table passes that role's file to the tables that depend on a role.
 */
package com.renlerex.csm.plugins.extensionmanagerplugin.ui;

import com.renlerex.csm.plugins.extensionmanagerplugin.ExtensionManagerPlugin;
import com.renlerex.csm.plugins.extensionmanagerplugin.SRE;
import com.renlerex.csm.plugins.extensionmanagerplugin.SreResource;
import com.renlerex.csm.plugins.extensionmanagerplugin.ui.SreResourceTablePanel.SREResourceType;
import com.renlerex.icons.Icons;
import com.renlerex.resource.Resource;
import com.renlerex.resource.ResourceFile;
import com.renlerex.saf.core.IView;
import com.renlerex.saf.core.ViewPanel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.net.URL;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

@ExtensionInterface
public final class ExtensionManagerViewPanel extends ViewPanel {

	private static final long serialVersionUID = 1L;

	private JPanel rootPanel;
	/**
	 * Filled by createTablePanel and iterated by setSre. The constructor builds it through
	 * createRootPanel before any other method can run.
	 */
	private SreResourceTablePanel[] panels;
	private JTextField sreNameField;
	private JLabel sreLinkedFilesLabel, sreBrokenLinkLabel;
	private JPanel messagePanel;
	private JPanel tablePanel;

	public ExtensionManagerViewPanel(IView parentView) {
		super(parentView);

		// Row 1 with full weight in both directions, so the scroll pane takes all spare space.
		GridBagConstraints gbcViewPanel = new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0);

		this.setLayout(new GridBagLayout());
		// Builds the root panel, and with it the header and tables, before setSre or
		// updateErrorLabels can touch their fields.
		JScrollPane sp = new JScrollPane(createRootPanel());

		sp.setBorder(null);
		this.add(sp, gbcViewPanel);
		this.setSize(600, 600);
	}

	private JPanel createTablePanel() {
		// Cached so repeated calls return the same grid instead of building a second set of
		// tables.
		if (this.tablePanel != null) {
			return this.tablePanel;
		}

		this.tablePanel = new JPanel(new GridBagLayout());

		ImageIcon rulesetIcon = Icons.getIcon("/icons/view/checking_view_16x16.png");
		ImageIcon classificationIcon = Icons.getIcon("/icons/view/classification_view_16x16.png");
		ImageIcon takeoffIcon = Icons.getIcon("/icons/view/information_takeoff_view_16x16.png");
		ImageIcon summaryReportIcon = Icons.getIcon("/icons/file/summary_report_16x16.png");
		ImageIcon coordinationReportIcon = Icons.getIcon("/icons/presentation/coordination_report_templates_16x16.png");
		ImageIcon roleIcon = Icons.getIcon("/icons/file/roles_16x16.png");
		ImageIcon layoutSetIcon = Icons.getIcon("/icons/file/layout_set_icon_16x16.png");

		SreResourceTablePanel rolesPanel = new SreResourceTablePanel(SREResourceType.Role, roleIcon, 2);
		SreResourceTablePanel rulesetPanel = new SreResourceTablePanel(SREResourceType.Ruleset, rulesetIcon, 4);
		SreResourceTablePanel classificationPanel = new SreResourceTablePanel(SREResourceType.Classification, classificationIcon, 4);
		SreResourceTablePanel takeoffPanel = new SreResourceTablePanel(SREResourceType.InformationTakeoff, takeoffIcon, 4);
		SreResourceTablePanel takeoffTemplatePanel = new SreResourceTablePanel(SREResourceType.InformationTakeoffTemplate, takeoffIcon, 3);
		SreResourceTablePanel layoutSetsPanel = new SreResourceTablePanel(SREResourceType.LayoutSets, layoutSetIcon, 1);
		SreResourceTablePanel summaryReportPanel = new SreResourceTablePanel(SREResourceType.SummaryReportTemplate, summaryReportIcon, 1);
		SreResourceTablePanel coordinationReportPanel = new SreResourceTablePanel(SREResourceType.CoordinationReportTemplate, coordinationReportIcon, 1);

		this.panels = new SreResourceTablePanel[] { rolesPanel, rulesetPanel, classificationPanel, takeoffPanel, takeoffTemplatePanel, layoutSetsPanel, summaryReportPanel, coordinationReportPanel };

		for (SreResourceTablePanel panel : this.panels) {
			panel.addSREPanelMouseListener();
		}

		// Only the roles table drives role filtering; selections in the other tables are not
		// observed here.
		ListSelectionModel selectionModel = rolesPanel.getTable().getSelectionModel();

		selectionModel.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Ignores intermediate events while a selection is still changing and reacts once
				// it settles.
				if (e.getValueIsAdjusting()) {
					return;
				}

				// The anchor index is the row last clicked; an empty selection maps to -1.
				int anchorSelectionIndex = selectionModel.isSelectionEmpty() ? -1 : selectionModel.getAnchorSelectionIndex();
				List<SreResource> roleResources = rolesPanel.getFiles();
				// The index is checked against the roles list, so an index beyond the current list
				// yields no role instead of an exception.
				SreResource selected = anchorSelectionIndex >= 0 && anchorSelectionIndex < roleResources.size() ? roleResources.get(anchorSelectionIndex) : null;

				File currentRole = null;
				if (selected != null) {
					Resource r = selected.getResourceFile();
					// Only file-backed roles give a File. Other resource kinds, an empty selection
					// or an out-of-range index all pass null, meaning no selected role.
					currentRole = r instanceof ResourceFile ? ((ResourceFile) r).getFile() : null;
				}

				// The summary report and coordination report tables are not given the role.
				rulesetPanel.setSelectedRole(currentRole);
				classificationPanel.setSelectedRole(currentRole);
				takeoffPanel.setSelectedRole(currentRole);
				takeoffTemplatePanel.setSelectedRole(currentRole);
				layoutSetsPanel.setSelectedRole(currentRole);
			}
		});

		// Two columns of six rows each. Left column: roles at row 0, classification at 1, takeoff
		// spanning rows 2 to 4, and summary report at 5. Right column: ruleset spanning rows 0 to
		// 1, takeoff template spanning 2 to 3, layout sets at 4, and coordination report at 5.
		GridBagConstraints layoutConstraint = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0);
		this.tablePanel.add(rolesPanel, layoutConstraint);
		layoutConstraint.gridy++;
		this.tablePanel.add(classificationPanel, layoutConstraint);
		layoutConstraint.gridy++;
		layoutConstraint.gridheight = 3;
		this.tablePanel.add(takeoffPanel, layoutConstraint);
		layoutConstraint.gridheight = 1;
		// Advances past the three rows the takeoff panel spans, from row 2 to row 5.
		layoutConstraint.gridy += 3;
		this.tablePanel.add(summaryReportPanel, layoutConstraint);

		layoutConstraint.gridx++;
		// Back to row 0 to start the second column.
		layoutConstraint.gridy = 0;
		layoutConstraint.gridheight = 2;
		this.tablePanel.add(rulesetPanel, layoutConstraint);
		layoutConstraint.gridy += 2;
		layoutConstraint.gridheight = 2;
		this.tablePanel.add(takeoffTemplatePanel, layoutConstraint);
		layoutConstraint.gridy += 2;
		layoutConstraint.gridheight = 1;
		this.tablePanel.add(layoutSetsPanel, layoutConstraint);
		layoutConstraint.gridy++;
		this.tablePanel.add(coordinationReportPanel, layoutConstraint);

		return this.tablePanel;
	}

	/**
	 * Reads the name field's font, so sreNameField must exist before this is called, as it does in
	 * createMessagePanel. The labels get that enlarged size in bold: with a 12-point base font the
	 * field is 16 points and the labels are 16-point bold.
	 */
	private void styleLabel(final JLabel label) {
		Font f = getSreNameField().getFont();
		label.setSize(60, 25);
		label.setIconTextGap(10);
		label.setHorizontalTextPosition(SwingConstants.RIGHT);
		label.setFont(f.deriveFont(Font.BOLD, f.getSize()));
		label.setBackground(new Color(235, 231, 38));
	}

	public JTextField getSreNameField() {
		return this.sreNameField;
	}

	private JPanel createMessagePanel() {
		if (this.messagePanel != null) {
			return this.messagePanel;
		}

		this.messagePanel = new JPanel(new GridBagLayout());

		this.sreNameField = new JTextField();
		this.sreNameField.setEditable(false);
		this.sreNameField.setOpaque(false);
		this.sreNameField.setBorder(BorderFactory.createEmptyBorder());
		Font font = this.sreNameField.getFont();
		// Shows the name four points larger than the default field font, read-only and borderless
		// so it reads as a title.
		this.sreNameField.setFont(font.deriveFont(Font.PLAIN, font.getSize() + 4));

		this.sreBrokenLinkLabel = new JLabel();
		this.styleLabel(this.sreBrokenLinkLabel);

		this.sreLinkedFilesLabel = new JLabel();
		this.styleLabel(this.sreLinkedFilesLabel);

		// The name, linked-files label and broken-link label share row 0 in columns 0, 1 and 2.
		// All three use the same reused constraints and so the same horizontal weight.
		GridBagConstraints nameTextGC = new GridBagConstraints(0, 0, 1, 1, 1.0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0);
		this.messagePanel.add(this.sreNameField, nameTextGC);
		nameTextGC.gridx++;
		this.messagePanel.add(this.sreLinkedFilesLabel, nameTextGC);
		nameTextGC.gridx++;
		this.messagePanel.add(this.sreBrokenLinkLabel, nameTextGC);

		nameTextGC.gridx = 0;
		this.add(this.messagePanel, nameTextGC);
		return this.messagePanel;
	}

	/**
	 * Puts the name field back into the header at column 0, row 0, and does nothing before the
	 * header exists.
	 */
	public void restoreMessagePanel() {
		if (this.messagePanel == null) {
			return;
		}

		GridBagConstraints nameTextGC = new GridBagConstraints(0, 0, 1, 1, 1.0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0);
		this.messagePanel.add(this.sreNameField, nameTextGC);
	}

	private JPanel createRootPanel() {
		if (this.rootPanel != null) {
			return this.rootPanel;
		}

		this.rootPanel = new JPanel(new GridBagLayout());

		// The header at row 0 stretches only horizontally and takes no vertical weight, so the
		// table grid at row 1 takes all extra height.
		GridBagConstraints messagePanelGB = new GridBagConstraints(0, 0, 1, 1, 1.0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0);
		GridBagConstraints tablePanelGB = new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0);

		this.rootPanel.add(createMessagePanel(), messagePanelGB);
		this.rootPanel.add(createTablePanel(), tablePanelGB);

		return this.rootPanel;
	}

	/**
	 * Passing null text and icon empties the label, which is how updateErrorLabels clears a
	 * warning.
	 */
	public void setSreMissingFilesLabelValues(String text, Icon icon) {
		this.sreLinkedFilesLabel.setText(text);
		this.sreLinkedFilesLabel.setIcon(icon);
		this.sreLinkedFilesLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
	}

	public void setSreMissingLinkLabelValues(String text, Icon icon) {
		this.sreBrokenLinkLabel.setText(text);
		this.sreBrokenLinkLabel.setIcon(icon);
		this.sreBrokenLinkLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
	}

	public void setSre(SRE sre) {
		// A null SRE hides all content, header included, and leaves the tables' previous contents
		// in place.
		this.rootPanel.setVisible(sre != null);
		if (sre != null) {
			for (SreResourceTablePanel panel : this.panels) {
				panel.setPanelsWithResources(sre);

				// Actions are re-enabled after each panel has been loaded with the SRE's
				// resources.
				panel.setActionsEnabled();
			}
		}
	}

	public void updateErrorLabels(SRE sre) {
		ExtensionManagerPlugin plugin = ExtensionManagerPlugin.getInstance();
		// The red triangle is loaded on every call; when the resource path is missing, the
		// warnings show text without an icon.
		URL resource = getClass().getResource(plugin.getString("ExtensionManager.MissingLink.RedTriangle"));
		ImageIcon redTriangle = null;

		if (resource != null) {
			redTriangle = new ImageIcon(resource);
		}

		// Each warning is set independently, so an SRE can show both, either or neither.
		if (sre != null) {
			if (sre.hasMissingFiles()) {
				setSreMissingFilesLabelValues(plugin.getString("SRETemplate.MissingFiles.Message"), redTriangle);
			} else {
				setSreMissingFilesLabelValues(null, null);
			}
			if (sre.hasBrokenLinks()) {
				setSreMissingLinkLabelValues(plugin.getString("SRETemplate.BrokenLink.Message"), redTriangle);
			} else {
				setSreMissingLinkLabelValues(null, null);
			}
		} else {
			setSreMissingFilesLabelValues(null, null);
			setSreMissingLinkLabelValues(null, null);
		}
	}

}
