/*
 * Lets the user pick, create, open and edit report templates from a combo box in the create report
 * dialog. Subclasses supply template creation, a default file name and a validity callback. The
 * three inner actions all end in selectTemplate, which selects an equal combo entry or appends a
 * new one. The selection change then runs updateState through the item listener. updateState
 * derives each action's enabled state and the validity flag from the panel's enabled state and
 * whether the selected template exists, and it runs again on every setEnabled call.
 */
package com.renlerex.saf.core.util.reporting.ui;

import com.renlerex.resource.Resource;
import com.renlerex.resource.ResourceFile;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.FileTypeFilter;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.resource.ResourceUtils;
import com.renlerex.saf.core.ui.FileChooserExtension;
import com.renlerex.saf.core.ui.SafOpenDialog;
import com.renlerex.saf.core.util.reporting.AbstractReport;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;

/**
 * Abstract base class for the panel that is used in the create report dialog for the selection of reporting templates.
 */
@ExtensionInterface
public abstract class AbstractTemplatePanel extends JPanel implements ItemListener
{
	private static final long serialVersionUID = 1L;

	/**
	 * Asks for a save location starting from the selected template's folder, lets the subclass
	 * write a new template there, then selects and opens it. The template is selected before
	 * launching, so the combo box and the panel state already reflect the new file when the
	 * external program starts.
	 */
	private class CreateTemplateAction extends AbstractSafAction
	{
		private static final long serialVersionUID = 1L;

		private CreateTemplateAction()
		{
			super("AbstractTemplatePanel.CreateTemplateAction", Application.getResources(), 1);
			setEnabled(true);
		}

		@Override
		public void performAction(ActionEvent interaction)
		{
			String extension = fileFilter.getDefaultExtension();
			File templateFolder = getTemplateFolder();
			// If the current selection is not an existing file, getTemplateFolder returns null,
			// and java.io.File then resolves the default name on its own as a relative path.
			File initialFile = new File(templateFolder, getDefaultTemplateNameNoExtension() + '.' + extension);

			String dialogTitle =
				Application.getResources().getString("AbstractTemplatePanel.CreateTemplateAction.FileChooser.title");
			FileChooserExtension fileChooser =
				new FileChooserExtension(dialogTitle, initialFile, FileTypeFilter.getExcelFileFiltersForSaving());
			if (fileChooser.showSaveAsDialog(AbstractTemplatePanel.this)) {
				File selectedFile = fileChooser.getFileWithExtension();
				createTemplate(selectedFile);
				// Wrapping the chosen file as a ResourceFile of this panel's resource type lets
				// selectTemplate compare it with the existing entries by equals.
				ResourceFile templateFile = new ResourceFile(selectedFile, resourceType);
				selectTemplate(templateFile);
				AbstractReport.launchReportInBrowser(AbstractTemplatePanel.this, selectedFile);
			}
		}
	}

	/**
	 * Opens the selected template for editing. A template that is not backed by a file is first
	 * copied into a numbered file, which is then selected, so later edits go to that copy.
	 */
	private class EditTemplateAction extends AbstractSafAction
	{
		private static final long serialVersionUID = 1L;

		private EditTemplateAction()
		{
			super("AbstractTemplatePanel.EditTemplateAction", Application.getResources(), 1);
		}

		@Override
		public void performAction(ActionEvent event)
		{
			Resource resource = (Resource)templateComboBox.getSelectedItem();
			File actualFile = null;
			if (resource instanceof ResourceFile) {
				actualFile = ((ResourceFile)resource).getFile();
			} else {
				actualFile = exportToFile(resource);
				if (actualFile != null) {
					selectTemplate(new ResourceFile(actualFile, resourceType));
				}
			}
			// actualFile stays null when the export failed, so nothing is launched and the
			// selection is unchanged.
			if (actualFile != null) {
				AbstractReport.launchReportInBrowser(AbstractTemplatePanel.this, actualFile);
			}
		}

		/**
		 * Writes the resource to the first free name of the form name0.ext through name99.ext in
		 * the template folder and returns that file. It returns null when all 100 names are taken
		 * or writing fails. For example, a resource named Costs with extension xls, where
		 * Costs0.xls already exists, is written to Costs1.xls.
		 */
		private File exportToFile(Resource resource)
		{
			File outputFile = null;
			String extension = ResourceUtils.getExtensionFromResource(resource);
			String resourceName = ResourceUtils.getNameFromResource(resource);
			File targetFolder = getTemplateFolder();

			final int FILE_NUMBER_MAX = 100;
			for (int fileNumber = 0; fileNumber < FILE_NUMBER_MAX; ++fileNumber) {
				outputFile = new File(targetFolder, resourceName + fileNumber + '.' + extension);
				if (!outputFile.exists()) {
					break;
				}
			}
			// After a full loop outputFile is the last candidate, name99, so if it still exists
			// every slot is taken.
			if (outputFile.exists()) {
				return null;
			}
			try {
				ResourceUtils.writeToFile(resource, outputFile);
			} catch (IOException ex) {
				outputFile = null;
				ex.printStackTrace();
			}

			return outputFile;
		}
	}

	/**
	 * Lets the user pick a template through the application's open dialog, limited to this panel's
	 * resource type and the spreadsheet filters for opening, and selects the chosen resource.
	 */
	private class OpenTemplateAction extends AbstractSafAction
	{
		private static final long serialVersionUID = 1L;

		OpenTemplateAction()
		{
			super("AbstractTemplatePanel.OpenTemplateAction", Application.getResources(), 1);
			setEnabled(true);
		}

		@Override
		public void performAction(ActionEvent event)
		{
			String dialogTitle = Application.getResources().getString(
				"AbstractTemplatePanel.OpenTemplateAction.FileChooser.title");
			final SafOpenDialog safOpenDialog =
				new SafOpenDialog(AbstractTemplatePanel.this, dialogTitle, resourceType,
					FileTypeFilter.getExcelFileFiltersForOpening());
			safOpenDialog.setDefaultDirectory(getTemplateFolder());
			safOpenDialog.setMultiSelectionEnabled(false);
			// 0 means the dialog was approved
			if (safOpenDialog.showOpenDialog() == 0) {
				Resource selectedTemplate = safOpenDialog.getSelectedResource();
				if (selectedTemplate != null) {
					selectTemplate(selectedTemplate);
				}
			}
		}
	}

	/**
	 * Shows each Resource by its name with its location as tooltip. When the resource does not
	 * exist, the name is wrapped in the localized missing-template message. Values that are not
	 * resources are passed to the default renderer unchanged.
	 */
	private static class TemplateRenderer extends DefaultListCellRenderer
	{
		private static final long serialVersionUID = 1L;

		@SuppressWarnings("unchecked")
		@Override
		public Component getListCellRendererComponent(JList listBox, Object value, int index, boolean selected,
			boolean hasFocus)
		{
			if (value instanceof Resource) {
				Resource resource = (Resource)value;
				value = resource.getName();
				// One renderer instance draws every row, so the tooltip is set for each row.
				setToolTipText(ResourceUtils.getPrettyLocation(resource, true, true));
				if (!resource.exists()) {
					value =
						MessageFormat
							.format(Application.getResources().getString("AbstractTemplatePanel.TemplateMissing"),
								value.toString());
				}
			}
			return super.getListCellRendererComponent(listBox, value, index, selected, hasFocus);
		}
	}

	/**
	 * Only its default extension is used, to build the initial file name in CreateTemplateAction.
	 */
	private final FileTypeFilter fileFilter = FileTypeFilter.ALL_EXCEL_FILES_FILTER;
	private final JButton createTemplateButton;
	private final EditTemplateAction editTemplateAction;
	private final JButton editTemplateButton;
	private final OpenTemplateAction openTemplateAction;
	private final JButton openTemplateButton;
	public final JComboBox templateComboBox;
	private final CreateTemplateAction createTemplateAction;
	/**
	 * Passed to every ResourceFile the panel creates and to the open dialog.
	 */
	private final String resourceType;

	/**
	 * Creates a new template panel.
	 * 
	 * @param resourceType The resource type of the templates.
	 * @param options The options to show in the available report templates.
	 * @param template The template to select initially.
	 */
	protected AbstractTemplatePanel(String resourceType, Vector<Resource> options, Resource template)
	{
		this.resourceType = resourceType;

		// The actions must exist before updateState runs at the end of the constructor, because it
		// enables and disables each of them.
		openTemplateAction = new OpenTemplateAction();
		openTemplateButton = new JButton(openTemplateAction);

		createTemplateAction = new CreateTemplateAction();
		createTemplateButton = new JButton(createTemplateAction);

		editTemplateAction = new EditTemplateAction();
		editTemplateButton = new JButton(editTemplateAction);

		templateComboBox = new JComboBox(options);
		// The initial selection is set before the item listener is attached, so it triggers no
		// itemStateChanged; updateState is called explicitly below instead.
		templateComboBox.setSelectedItem(template);
		templateComboBox.setRenderer(new TemplateRenderer());
		templateComboBox.addItemListener(this);
		Ui.setPreferredWidth(templateComboBox, 300);

		buildLayout();
		updateState();
	}

	private void buildLayout()
	{
		setBorder(BorderFactory.createTitledBorder(Application.getResources().getString(
			"AbstractCreateReportDialog.border.Title")));
		setLayout(new GridBagLayout());

		GridBagConstraints gridBagConstraints =
			new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(
				5, 5, 5, 5), 0, 0);

		// The combo box spans columns 1 and 2 of row 0 and takes all extra width, and the edit
		// button sits in column 3. Row 1 holds create in column 1 and open in column 2, and column
		// 0 stays empty.
		gridBagConstraints.weightx = 1;
		gridBagConstraints.gridwidth = 2;
		++gridBagConstraints.gridx;
		add(templateComboBox, gridBagConstraints);

		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.weightx = 0;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.gridx += 2;
		add(editTemplateButton, gridBagConstraints);

		gridBagConstraints.gridx = 1;
		++gridBagConstraints.gridy;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		add(createTemplateButton, gridBagConstraints);
		++gridBagConstraints.gridx;

		// A nonzero weighty on the last component gives the spare vertical space to row 1, and the
		// NORTHWEST anchor keeps its buttons at the top.
		gridBagConstraints.weighty = 1;
		add(openTemplateButton, gridBagConstraints);
	}

	/**
	 * Selects the combo entry equal to item, or appends item and selects it when no entry matches,
	 * so selecting the same file again adds no duplicate. Changing the selection fires
	 * itemStateChanged, which refreshes the state.
	 */
	private void selectTemplate(Resource item)
	{
		for (int i = 0; i < templateComboBox.getItemCount(); ++i) {
			if (item.equals(templateComboBox.getItemAt(i))) {
				templateComboBox.setSelectedItem(item);
				return;
			}
		}
		templateComboBox.addItem(item);
		templateComboBox.setSelectedItem(item);
	}

	/**
	 * Returns the selected template.
	 * 
	 * @return The template.
	 */
	public Resource getTemplate()
	{
		Resource template = (Resource)templateComboBox.getSelectedItem();
		// A selected template whose resource no longer exists is reported as null, so callers
		// treat a missing template like no selection.
		return template != null && template.exists() ? template : null;
	}

	/**
	 * Returns the filesystem location of the selected report template, or null if the reporting is not based on a file.
	 * 
	 * @return The folder of the template, or null.
	 */
	public File getTemplateFolder()
	{
		Resource item = (Resource)templateComboBox.getSelectedItem();
		// Only an existing file resource yields a folder. A non-file resource, a missing file or a
		// file without a parent gives null.
		if (item instanceof ResourceFile && item.exists()) {
			File folder = ((ResourceFile)item).getFile().getParentFile();
			if (folder != null) {
				return folder;
			}
		}
		return null;
	}

	/**
	 * Returns whether the edit template button is enabled.
	 * 
	 * @return If editTemplateButton is enabled.
	 */
	public boolean getEditTemplateButtonStatus()
	{
		// A JButton built from an Action follows that action's enabled state, so this reflects
		// editTemplateAction as last set by updateState.
		return editTemplateButton.isEnabled();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setEnabled(boolean enabled)
	{
		// Swing does not pass a panel's enabled flag on to its children or actions, so updateState
		// pushes it to them.
		super.setEnabled(enabled);
		updateState();
	}

	/**
	 * Creates a new template at the given file location.
	 * 
	 * @param file The file.
	 */
	protected abstract void createTemplate(File file);

	/**
	 * Gets the default name of a report template with no extension appended.
	 * 
	 * @return The default name.
	 */
	protected abstract String getDefaultTemplateNameNoExtension();

	/**
	 * Updates the components based on the current settings.
	 */
	private void updateState()
	{
		boolean enabled = isEnabled();
		Resource template = getTemplate();
		boolean isTemplateAvailable = template != null && template.exists();

		openTemplateAction.setEnabled(enabled);
		createTemplateAction.setEnabled(enabled);
		templateComboBox.setEnabled(enabled);

		// Editing needs an existing template; creating and opening only need the panel to be
		// enabled.
		editTemplateAction.setEnabled(enabled && isTemplateAvailable);

		// A disabled panel always reports a valid template, so the subclass does not flag a
		// missing template while the panel cannot be used.
		setIsValidTemplate(enabled ? isTemplateAvailable : true);
		// getTemplate returns null for a missing template, so in that case the tooltip comes from
		// getPrettyLocation with null.
		templateComboBox.setToolTipText(ResourceUtils.getPrettyLocation(template, true, true));
	}

	/**
	 * Sets whether the selected template is valid.
	 * 
	 * @param valid Whether the template is valid.
	 */
	protected abstract void setIsValidTemplate(boolean valid);

	/**
	 * Runs for both the deselection and the selection event of each change; updateState depends
	 * only on the current state, so the repeat has no extra effect.
	 */
	@Override
	public void itemStateChanged(ItemEvent event)
	{
		updateState();
	}
}
