/*
 * Writes the checking results of the current product model to a report file chosen in a dialog.
 * performAction shows CreateCheckingReportDialog. Only when OK is pressed does it save the
 * reporting settings and start a SwingWorker. The worker calls Reporting.createReport with the
 * dialog's settings, filter and file and the plugin's report filler, and shows progress in the
 * application status bar. reactToPluginEvent enables the action only when the plugin is not busy,
 * results are in sync, there is at least one model and every model is checked.
 */
package com.renlerex.saf.plugins.checkingplugin.actions;

import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.SwingWorker;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PerspectiveStatus;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.util.reporting.AbstractReport;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.checkingplugin.Reporting;
import com.renlerex.saf.plugins.checkingplugin.ui.CreateCheckingReportDialog;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.io.FileNotFoundException;
import java.util.Collection;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/**
 * Action for writing the checking results into a file.
 *
 * @see AbstractPluginAction
 */
@ExtensionInterface
public final class WriteReportAction extends AbstractPluginAction<CheckingPlugin>
{
	private static final long serialVersionUID = 1L;


	public WriteReportAction(CheckingPlugin plugin)
	{
		super(plugin, "WriteReportAction", 1);
	}


	@Override
	public void performAction(ActionEvent e)
	{
		CheckingPlugin plugin = CheckingPlugin.getInstance();
		// Show the export dialog

		ProductModelHandlingPlugin productPlugin = ProductModelHandlingPlugin.getInstance();
		// A current product model is required; its display name is passed to the dialog.
		String productModelName = productPlugin.getCurrentModel().getDisplayName();

		final CreateCheckingReportDialog dialog =
			new CreateCheckingReportDialog(null, this.plugin.getReportingSettings(), productModelName);

		Ui.centerInContainer(dialog, plugin.getCheckingView()
			.getViewPanel());

		dialog.setVisible(true);

		// The button is read right after setVisible, so it reflects how the dialog was closed. Any
		// button other than OK ends the action with nothing written.
		if (dialog.getButton() == OkCancelDialog.OK)
		{
			// Settings are saved before the worker starts, so they persist even if report
			// generation later fails.
			this.plugin.getReportingSettings().saveSettings();

			SwingWorker worker = new SwingWorker("Write report")
			{
				@Override
				public Object construct()
				{
					ResourceBundle resources = getPlugin().getResources();
					String message = resources.getString("WriteReportAction.CreatingReports");

					PerspectiveStatus status = Application.getApplication().getStatus();
					status.startProgress(message, 0);

					CheckingPlugin plugin = getPlugin();

					try
					{
						// The parent directory of the chosen file is stored as the reporting path
						// before the report is created.
						WriteReportAction.this.plugin.getReportingSettings().setPath((dialog.getReportFile()
							.getParent()));
						Reporting.createReport(dialog.getSettings(), dialog.getFilteringButtons().getFilter(), dialog
							.getReportFile(),
												plugin.getReportFiller(),
												true, null);

					}
					catch (FileNotFoundException ex)
					{
						// A missing or unwritable file gets its own message naming the file; the
						// report is not retried.
						AbstractReport.showFileNotFoundMessage(Application.getApplication().getFrame(),
																dialog.getReportFile(), ex);
						return null;
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						String title = resources.getString("WriteReportAction.Error");
						String msg = resources.getString("WriteReportAction.ReportGenerationNotSuccessful");
						// For any other failure, the exception's message is appended after a
						// newline to the localized error text.
						msg += "\n" + ex.getMessage();

						JOptionPane.showMessageDialog(Application.getApplication().getFrame(), msg, title,
														JOptionPane.ERROR_MESSAGE);
						return null;
					}
					finally
					{
						// This runs after either catch returns as well, so progress always ends
						// and the busy flag is cleared.
						status.endProgress(message);
						plugin.setBusy(false);
					}

					return null;
				}
			};
			worker.start();
		}
	}


	@Override
	public void reactToPluginEvent(PluginStateChangedEvent event)
	{
		Collection models = this.plugin.getModels();
		// An empty model collection disables the action.
		boolean enabled =
			!this.plugin.isBusy() && this.plugin.isResultsInSync() && !models.isEmpty();

		Iterator iterator = models.iterator();
		// The loop stops at the first unchecked model, because enabled turns false. With three
		// models where the second is unchecked, only two are examined.
		while (enabled && iterator.hasNext())
		{
			ConstraintModel model = (ConstraintModel) iterator.next();
			enabled &= model.isChecked();
		}

		setEnabled(enabled);

	}
}
