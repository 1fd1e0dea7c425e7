/*
 * Dialog that asks whether a report on an ItoSettings model is written as a plain Excel file or
 * from an Excel template, and stores the answer back into those settings. The constructor builds
 * ReportSettingsPanel first and links the panel to the dialog afterwards, because the panel exists
 * before the dialog it belongs to. On commit the panel records the chosen mode and template, adds
 * the template to the recent list and gives the dialog the file filters for saving.
 * ItoTemplatePanel lists templates, writes a new default template file on request and turns the OK
 * button on or off through its parent panel.
 */
package com.renlerex.saf.plugins.itoplugin.ui;

import com.renlerex.resource.Resource;
import com.renlerex.resource.ResourceFile;
import com.renlerex.sae.ui.CommitablePanel;
import com.renlerex.sae.util.FileTypeFilter;
import com.renlerex.saf.core.resource.RecentResource;
import com.renlerex.saf.core.resource.RecentResourceUtils;
import com.renlerex.saf.core.ui.ResourceType;
import com.renlerex.saf.core.util.reporting.AbstractExcelReport;
import com.renlerex.saf.core.util.reporting.ui.AbstractCreateReportDialog;
import com.renlerex.saf.core.util.reporting.ui.AbstractTemplatePanel;
import com.renlerex.saf.plugins.checkingplugin.ReportingSettings;
import com.renlerex.saf.plugins.itoplugin.ItoPlugin;
import com.renlerex.saf.plugins.itoplugin.data.ItoSettings;
import com.renlerex.saf.plugins.itoplugin.report.ItoReport;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

@ExtensionInterface
public final class ItoReportDialog
	extends AbstractCreateReportDialog<ItoReportDialog.ReportSettingsPanel> {
	/**
	 * Resource type key shared by the recent-template lookup, the ResourceFile built for relative
	 * paths, the recent-resource record and the template panel.
	 */
	private static final String RESOURCE_TYPE_NAME = ResourceType.InformationTakeoffTemplate.name();
	private static final long serialVersionUID = 1L;
	
	public ItoReportDialog(ItoSettings settings) {
		super(ItoPlugin.getInstance().getString("ItoReportDialog.TITLE"),
			new ReportSettingsPanel(settings),
			settings.getReportTitle(),
			ItoPlugin.getInstance().getLastReportingFolder(),
			ItoPlugin.getInstance());
		// commit and setIsValidTemplate both reach the dialog through this link; without it commit
		// would fail at itoReportDialog.setFilters.
		getCommitablePanel().setReportDialog(this);
		// For template reports OK starts disabled when the stored template is null or does not
		// exist; plain reports leave the button as the base dialog set it.
		if (!settings.isPlainReport()) {
			Resource template = settings.getTemplateResource();
			getOkButton().setEnabled(template != null && template.exists());
		}
	}

	ItoSettings getItoSettings() {
		return getCommitablePanel().itoSettings;
	}

	/**
	 * Reads the radio button directly, so it reflects the current choice even before commit.
	 */
	public boolean isUseTemplate() {
		return getCommitablePanel().templateReportRadioButton.isSelected();
	}

	static class ReportSettingsPanel extends CommitablePanel implements ItemListener {
		private static final long serialVersionUID = 1L;
		private final ItoSettings itoSettings;
		private final JLabel plainReportLabel;
		private final JLabel templateReportLabel;
		private final JRadioButton plainReportRadioButton;
		private AbstractTemplatePanel templatePanel;
		private final JRadioButton templateReportRadioButton;
		private ItoReportDialog itoReportDialog;

		ReportSettingsPanel(ItoSettings itoSettings) {
			this.itoSettings = itoSettings;

			ItoPlugin instance = ItoPlugin.getInstance();
			plainReportLabel = new JLabel(instance.getString("ItoReportDialog.plainReportRadioButton.Name"));
			plainReportLabel.setToolTipText(instance.getString("ItoReportDialog.plainReportRadioButton.Tooltip"));

			templateReportLabel = new JLabel(instance.getString("ItoReportDialog.templateReportRadioButton.Name"));
			templateReportLabel.setToolTipText(instance.getString("ItoReportDialog.templateReportRadioButton.Tooltip"));

			ButtonGroup reportGroup = new ButtonGroup();
			// Both choices are FormatCheckBox instances for the Excel format, grouped so at most
			// one is selected, and each notifies itemStateChanged.
			plainReportRadioButton = new FormatCheckBox(ReportingSettings.ReportFormat.EXCEL);
			plainReportRadioButton.setToolTipText(instance.getString("ItoReportDialog.plainReportRadioButton.Tooltip"));
			plainReportRadioButton.setFocusPainted(false);
			plainReportRadioButton.addItemListener(this);
			reportGroup.add(plainReportRadioButton);

			templateReportRadioButton = new FormatCheckBox(ReportingSettings.ReportFormat.EXCEL);
			templateReportRadioButton.setToolTipText(instance.getString("ItoReportDialog.templateReportRadioButton.Tooltip"));
			templateReportRadioButton.setFocusPainted(false);
			templateReportRadioButton.addItemListener(this);
			reportGroup.add(templateReportRadioButton);

			Resource currentTemplate = itoSettings.getTemplateResource();
			// Recent Excel templates of this resource type from the plugin's default template
			// folder form the starting list.
			List<Resource> resources = RecentResourceUtils.getRecentResources(instance.getDefaultTemplateFolder(),
				FileTypeFilter.ALL_EXCEL_FILES_FILTER, RESOURCE_TYPE_NAME);

			Vector<Resource> allTemplates = new Vector<>(resources);
			// The current template is appended unless already listed; for a relative ResourceFile
			// its absolute form is also checked, so a relative "t.xlsx" already listed under its
			// absolute path is not added twice. A null current template goes to the last branch
			// and is appended unless the list already holds null.
			if (currentTemplate instanceof ResourceFile) {
				File file = ((ResourceFile) currentTemplate).getFile();
				ResourceFile absolute = null;
				if (file != null && !file.isAbsolute()) {
					absolute = new ResourceFile(file.getAbsoluteFile(), RESOURCE_TYPE_NAME);
				}
				if (!allTemplates.contains(currentTemplate) && !allTemplates.contains(absolute)) {
					allTemplates.add(currentTemplate);
				}
			} else if (!allTemplates.contains(currentTemplate)) {
				allTemplates.add(currentTemplate);
			}

			templatePanel = new ItoTemplatePanel(allTemplates, currentTemplate, itoSettings);
			// No radio button is selected yet, so the template panel starts disabled; the
			// selection made below fires itemStateChanged, which enables it for template reports.
			templatePanel.setEnabled(templateReportRadioButton.isSelected());

			layoutComponents();

			if (itoSettings.isPlainReport()) {
				plainReportRadioButton.setSelected(true);
			} else {
				templateReportRadioButton.setSelected(true);
			}
		}

		@Override
		public void cancel() {
		}

		@Override
		public boolean commit() {
			boolean useTemplate = templateReportRadioButton.isSelected();

			// Plain reports keep all Excel save filters; template reports narrow them to the one
			// matching the template's type, even when no template is selected, and only a non-null
			// template is stored and recorded as recent.
			FileTypeFilter[] filters = FileTypeFilter.getExcelFileFiltersForSaving();
			if (useTemplate) {
				Resource template = getSelectedTemplate();
				filters = new FileTypeFilter[] { FileTypeFilter.getExcelFilter(template) };
				if (template != null) {
					itoSettings.setTemplateResourse(template);
					RecentResource.addRecentResources(RESOURCE_TYPE_NAME, 0, template);
				}
			}

			itoReportDialog.setFilters(filters);

			itoSettings.setPlainReport(!useTemplate);

			// Always accepts the panel's input.
			return true;
		}

		private Resource getSelectedTemplate() {
			return templatePanel.getTemplate();
		}

		private void layoutComponents() {
			setBorder(BorderFactory.createTitledBorder(ItoPlugin.getInstance().getString("ItoReportDialog.ReportOptions")));

			// The grid row starts at 0 and is incremented before each row, so labels and buttons
			// fill rows 1 and 2 in columns 1 and 2, and the template panel takes row 3 across both
			// columns with all extra space through weights of 1.0.
			GridBagConstraints constraints = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);

			setLayout(new GridBagLayout());

			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.gridwidth = 1;

			constraints.gridx = 1;
			constraints.gridy++;
			constraints.insets = new Insets(5, 5, 5, 5);
			add(plainReportLabel, constraints);

			constraints.gridx = 2;
			add(plainReportRadioButton, constraints);

			constraints.gridy++;
			constraints.gridx = 1;
			add(templateReportLabel, constraints);

			constraints.gridx = 2;
			add(templateReportRadioButton, constraints);

			constraints.gridy++;
			constraints.gridx = 1;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.weightx = 1.0;
			constraints.weighty = 1.0;
			constraints.gridwidth = 2;
			constraints.anchor = GridBagConstraints.NORTHWEST;
			add(templatePanel, constraints);
		}

		@Override
		public void itemStateChanged(ItemEvent e) {
			// Only the template choice enables the template panel; events from either button
			// recompute the same state.
			boolean enabled = templateReportRadioButton.isSelected();
			templatePanel.setEnabled(enabled);
		}

		void setReportDialog(ItoReportDialog itoReportDialog) {
			// Must be called before commit, and before setIsValidTemplate can reach the OK button.
			this.itoReportDialog = itoReportDialog;

		}
	}

	private static class ItoTemplatePanel extends AbstractTemplatePanel {
		private static final long serialVersionUID = 1L;
		private final ItoSettings itoSettings;

		ItoTemplatePanel(Vector<Resource> allTemplates,	Resource selectedTemplate,	ItoSettings itoSettings) {
			super(RESOURCE_TYPE_NAME, allTemplates, selectedTemplate);
			this.itoSettings = itoSettings;
		}

		@Override
		protected void createTemplate(File file) {
			// A null file is ignored; the resource name is the localized default-template string
			// plus "xlsx" or "xls" by the target file's type, resolved on the class path relative
			// to ItoReportDialog's package.
			if (file != null) {
				String name = ItoPlugin.getInstance().getString("ItoReportDialog.DefaultTemplate") + '.'
						+ (FileTypeFilter.isXlsx(file) ? "xlsx" : "xls");
				InputStream is = ItoReportDialog.class.getResourceAsStream(name);

				ItoReport template;
				// If reading that resource fails, the stack trace is printed and an ItoReport
				// built from the settings in the matching format is used, so a file is still
				// written.
				try {
					template = new ItoReport(is, itoSettings);
				} catch (Exception e) {
					// Template file not found or invalid
					e.printStackTrace();
					AbstractExcelReport.Format format = FileTypeFilter.isXlsx(file)
							? AbstractExcelReport.Format.xlsx : AbstractExcelReport.Format.xls;
					template = new ItoReport(itoSettings, format);
				}
				// The default content is written before saving to the chosen file.
				template.writeDefaultTemplate();
				template.save(this, file, false);
			}
		}
		
		//formatter:off
		@Override
		protected String getDefaultTemplateNameNoExtension() {
			// For settings named "Walls" and a localized word "Template", the name is
			// "Walls_template".
			return itoSettings.getName() + "_" + ItoPlugin.getInstance()
							.getString("ItoReportDialog.ItoTemplatePanel.Template")
							.toLowerCase();
		}
		//formatter:on

		@Override
		protected void setIsValidTemplate(boolean b) {
			// The parent is cast to ReportSettingsPanel; while no dialog is linked, the validity
			// result is dropped instead of changing the OK button.
			ReportSettingsPanel settingsPanel = (ReportSettingsPanel) getParent();
			if(settingsPanel != null && settingsPanel.itoReportDialog != null) {
				settingsPanel.itoReportDialog.getOkButton().setEnabled(b);
			}
		}
		
		@Override
		public File getTemplateFolder() {
			// Falls back to the plugin's default template folder when the base panel has none.
			File templateFolder = super.getTemplateFolder();
			if(templateFolder == null) {
				templateFolder = ItoPlugin.getInstance().getDefaultTemplateFolder();
			}
			return templateFolder;
		}
	}
}
