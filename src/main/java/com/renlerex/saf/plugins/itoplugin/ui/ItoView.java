package com.renlerex.saf.plugins.itoplugin.ui;

import com.renlerex.icons.Icons;
import com.renlerex.resource.Resource;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.SwingWorker;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.FileTypeFilter;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.DefaultView;
import com.renlerex.saf.core.Perspective;
import com.renlerex.saf.core.PlugInStateChangedListener;
import com.renlerex.saf.core.PluginBusyStateChangedEvent;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.PluginTask;
import com.renlerex.saf.core.resource.RecentResource;
import com.renlerex.saf.core.ui.PluginTaskDialog;
import com.renlerex.saf.core.ui.ResourceType;
import com.renlerex.saf.core.util.reporting.AbstractExcelReport;
import com.renlerex.saf.plugins.analyticsplugin.AnalyticsPlugin;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.itoplugin.ItoPlugin;
import com.renlerex.saf.plugins.itoplugin.data.ComponentTypeColumn;
import com.renlerex.saf.plugins.itoplugin.data.CountColumn;
import com.renlerex.saf.plugins.itoplugin.data.CustomColorColumn;
import com.renlerex.saf.plugins.itoplugin.data.IdentificationTypeColumn;
import com.renlerex.saf.plugins.itoplugin.data.ItoModel;
import com.renlerex.saf.plugins.itoplugin.data.ItoSettings;
import com.renlerex.saf.plugins.itoplugin.report.ItoReport;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateEventTypes;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.selectionplugin.actions.AddToSelectionAction;
import com.renlerex.saf.plugins.selectionplugin.actions.RemoveFromSelectionAction;
import com.renlerex.saf.plugins.selectionplugin.actions.SetToSelectionAction;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Information takeoff (ITO) -plugin UI class. It's a <code>DefaultView</code> derived class for
 * managing UI stuff.
 */
@ExtensionInterface
public final class ItoView extends DefaultView implements PlugInStateChangedListener
{
	/**
	 * Class logger.
	 */
	private static final Logger logger = LoggerFactory.getLogger(ItoView.class);

	/**
	 * Qualifies different update styles for the view to take into account.
	 */
	public static enum UpdateStyle {
		/**
		 * In update(): REBUILD reruns the takeoff, and REBUILD_AND_VISUALIZE also visualizes the
		 * result. CLEAR removes the rows.
		 */
		REBUILD, REBUILD_AND_VISUALIZE, CLEAR, REPAINT_AND_VISUALIZE,
		/**
		 * In update(): REPAINT_NO_VISUALIZATION only refreshes the GUI.
		 * REPAINT_VISUALIZE_ALL_NOT_IN_SYNC disables the table and repaints it.
		 */
		REPAINT_NO_VISUALIZATION, REPAINT_VISUALIZE_ALL_NOT_IN_SYNC
	}

	/**
	 * "Refresh current table from selection" -action.
	 */
	final UpdateTableAction updateFromSelectionAction = new UpdateTableAction(
			"UpdateTableFromSelectionBasketAction",
			"UpdateTableFromSelectionBasketAction.Notification", true, false);

	/**
	 * "Refresh current table" -action.
	 */
	final UpdateTableAction updateAllAction = new UpdateTableAction("UpdateTableWithAllAction",
			"UpdateTableWithAllAction.Notification", false, false);

	/**
	 * "Refresh all tables" -action.
	 */
	private final UpdateTableAction updateAllTablesAction = new UpdateTableAction(
			"UpdateAllTablesWithAllAction", "UpdateAllTablesWithAllAction.Notification", false,
			true);

	/**
	 * "Report table" -action.
	 */
	private final ReportTableAction reportAction = new ReportTableAction();

	/**
	 * "Add rows to Selection" -action.
	 */
	private final AddRowsToSelectionAction addRowsToSelectionAction = new AddRowsToSelectionAction();

	/**
	 * "New Settings" -action.
	 */
	private final NewItoSettingsAction newSettingsAction = new NewItoSettingsAction();

	/**
	 * "Remove Rows from Selection" -action.
	 */
	private final RemoveRowsFromSelectionAction removeRowsFromSelectionAction = new RemoveRowsFromSelectionAction();

	/**
	 * "Set Rows to Selection" -action.
	 */
	private final SetRowsToSelectionAction setRowsToSelectionAction = new SetRowsToSelectionAction();

	/**
	 * "Edit Settings" -action.
	 */
	private final EditItoSettingsAction editSettingsAction = new EditItoSettingsAction();

	/**
	 * The view panel.
	 */
	final ItoPanel panel;

	/**
	 * Toolbar with commonly used operations.
	 */
	private final ItoToolBar itoToolBar = new ItoToolBar(this);

	/**
	 * Creates a new ItoView instance.
	 * @param plugin Owner of the view
	 */
	public ItoView(ItoPlugin plugin)
	{
		super("ITO_PLUGIN_VIEW", plugin.getString("ItoPlugin.NAME"), 0);
		setIcon(Icons.getIcon(plugin
				.getString("ItoPlugin.SMALL_ICON")));

		panel = new ItoPanel(this);

		setViewPanel(panel);
		setToolBar(itoToolBar);
	}

	/**
	 * Update taskpanel with tasks from ItoSettings models
	 * @param showTaskWin indicate whether taskwindow should be shown or not
	 */
	public void updateTaskPanel(final boolean showTaskWin)
	{
		// Viewer sessions never get plugin tasks.
		if (false == Session.isViewer())
		{
			final ArrayList<PluginTask> tasks = new ArrayList<PluginTask>();

			for (ItoSettings setting : ItoPlugin.getInstance().getModels())
				tasks.addAll(setting.getPluginTasks());

			// The task list is built on the calling thread and handed to the perspective on the
			// event thread. With no perspective, nothing happens.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run()
				{
					final Perspective perspective = Application.getApplication().getPerspective();

					if (perspective != null)
					{
						if (showTaskWin)
							perspective.showPluginTaskWindowIfIncompleteTasks(
									ItoPlugin.getInstance(), tasks, ItoView.this);
						else
							perspective.setPluginTasks(ItoPlugin.getInstance(), tasks);
					}
				}
			});
		}
	}

	/**
	 * Updates the state of Information Takeoff UI actions. I.e. the containing toolbar actions and
	 * table specific actions.
	 */
	public void updateActions()
	{
		ItoSettings tableSettings = ItoPlugin.getInstance().getCurrentModel();
		SModel currentModel = ProductModelHandlingPlugin.getInstance().getCurrentModel();
		boolean ptRunning = ItoPlugin.getInstance().isBusy();

		// Refreshing needs a current table, an open model and no running takeoff.
		boolean updateEnabled = tableSettings != null && currentModel != null;
		updateEnabled = updateEnabled && !ptRunning;
		boolean hasReportableData = false;
		hasReportableData = tableSettings != null && tableSettings.isInSync();

		// Table actions:
		editSettingsAction
				.setEnabled(tableSettings != null && !ptRunning);

		newSettingsAction.setEnabled(!ptRunning);
		updateAllTablesAction.setEnabledIfNotCancelState(updateEnabled);
		updateFromSelectionAction
				.setEnabledIfNotCancelState(updateEnabled);
		updateAllAction.setEnabledIfNotCancelState(updateEnabled);
		// tableSettings is non-null here because updateEnabled already requires it. A report also
		// needs at least one row and settings in sync.
		reportAction
				.setEnabled(updateEnabled && tableSettings.getRows().length > 0
						&& hasReportableData);

		itoToolBar.updateSettingsActions();

		// Every action update also refreshes the task panel and may open the task window.
		updateTaskPanel(true);
	}

	/**
	 * Takes off all information takeoffs for all components.
	 * @return The <code>SwingWorker</code> object that is handling the update process
	 */
	private SwingWorker takeoffAll()
	{
		updateActions();
		panel.refresh();
		final ItoPlugin plugin = ItoPlugin.getInstance();
		SwingWorker sw = new SwingWorker("Information Takeoff")
		{
			@Override
			public Object construct()
			{
				for (ItoSettings tableSettings : plugin.getModels())
				{
					// Refreshing all tables always takes off all components and never the
					// selection.
					tableSettings.setUpdateFromSelection(false);
					// Busy stays set across all tables and is cleared only in finished().
					ItoPlugin.getInstance().setBusy(true);

					try
					{
						tableSettings.update(true);
					} catch (InterruptedException e)
					{
						// On interruption the remaining tables are not updated. The null result
						// makes finished() skip the empty-table notice.
						return null;
					}
				}
				return 1;
			}

			@Override
			public void finished()
			{
				panel.getItoTable().setSettings(
						plugin.getCurrentModel());
				// Leave cancel mode before updateActions(), so the action's enabled state can be
				// recomputed.
				updateAllTablesAction.applyEnabled(false);
				updateActions();
				panel.getItoTable().requestVisualization(false, false);

				// getValue() is non-null only when every table completed, because construct()
				// returns 1 only after the loop.
				if (getValue() != null)
				{
					// Notify if any takeoff found no components
					boolean hasEmpty = false;
					for (ItoSettings settings : ItoPlugin.getInstance().getModels())
					{
						if (settings.getRows().length == 0)
						{
							hasEmpty = true;
							break;
						}
					}

					if (hasEmpty)
					{
						String title = ItoPlugin.getInstance().getString(
								"ItoSettings.NoComponents.Title");
						String message = ItoPlugin.getInstance().getString(
								"ItoView.NoMatchingComponentsInModelInSomeITO");
						JOptionPane.showMessageDialog(ItoPlugin.getInstance().getView()
								.getViewPanel(), message, title, JOptionPane.INFORMATION_MESSAGE);
					}
				}

				ItoPlugin.getInstance().setBusy(false);
			}
		};

		sw.start();
		return sw;
	}

	/**
	 * Takes off using the given <code>ItoSettings</code> and updates them. If the given settings
	 * are <code>null</code>, only GUI is updated.
	 * @param tableSettings The <code>ItoSettings</code> to take off with and update
	 * @param updateStyle Specifies the way to update the given settings
	 * @param updateFromSelection Whether to update based on BIMSelection
	 * @return The <code>SwingWorker</code> object that is handling the update process
	 */
	private SwingWorker takeoffSettings(ItoSettings tableSettings,
			UpdateStyle updateStyle, boolean updateFromSelection)
	{
		ItoPlugin plugin = ItoPlugin.getInstance();

		if (tableSettings != null)
		{
			tableSettings.setUpdateFromSelection(updateFromSelection);

			// Settings not yet attached to a model are added to the ITO model and made active
			// before the update runs.
			if (tableSettings.getModel() == null)
			{
				ItoModel itoModel = plugin.getItoModel();
				itoModel.add(tableSettings);
				itoModel.setActiveSettings(tableSettings);
			}
		}

		return update(tableSettings, updateStyle);
	}

	/**
	 * With no current table, only the panel is refreshed.
	 */
	public void update(UpdateStyle updateStyle)
	{
		ItoSettings settings = ItoPlugin.getInstance().getCurrentModel();

		if (settings != null)
		{
			update(settings, updateStyle);
		} else
		{
			panel.refresh();
		}
	}

	/**
	 * With null settings no rows change; the table is given null settings and only the GUI is
	 * refreshed.
	 */
	public SwingWorker update(final ItoSettings tableSettings, final UpdateStyle updateStyle)
	{
		updateActions();
		panel.refresh();

		SwingWorker sw = new SwingWorker("Information Takeoff")
		{
			@Override
			public Object construct()
			{
				// Update rows (in background thread):
				if (tableSettings != null)
				{
					if (updateStyle == UpdateStyle.REBUILD_AND_VISUALIZE
							|| updateStyle == UpdateStyle.REBUILD)
					{
						ItoPlugin.getInstance().setBusy(true);
						try
						{
							tableSettings.update(false);
						} catch (InterruptedException e)
						{
							// An interrupted rebuild drops its rows, so the table is left empty
							// rather than partly filled.
							tableSettings.removeRows();
						}
					} else if (updateStyle == UpdateStyle.CLEAR)
					{
						tableSettings.removeRows();
					} else if (updateStyle == UpdateStyle.REPAINT_VISUALIZE_ALL_NOT_IN_SYNC)
					{
						// For this style rows are kept; only the table is disabled before the
						// repaint queued below.
						panel.getItoTable().setEnabled(false);
					}
				}
				// GUI changes are posted to the event thread. Busy is cleared there, so it stays
				// set until the table holds the new settings.
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						// Update GUI:
						panel.getItoTable().setSettings(tableSettings);
						// Both refresh actions leave cancel mode, whichever one started the run.
						// This must happen before updateActions(), or setEnabledIfNotCancelState()
						// would ignore the new state.
						updateAllAction.applyEnabled(false);
						updateFromSelectionAction.applyEnabled(false);
						updateActions();
						if (updateStyle == UpdateStyle.REBUILD_AND_VISUALIZE
								|| updateStyle == UpdateStyle.REPAINT_AND_VISUALIZE)
						{
							panel.getItoTable().requestVisualization(false, false);
						} else if (updateStyle == UpdateStyle.REPAINT_VISUALIZE_ALL_NOT_IN_SYNC)
						{
							panel.getItoTable().repaint();
						}
						ItoPlugin.getInstance().setBusy(false);
					}
				});
				return null;
			}
		};
		sw.start();
		return sw;
	}

	/**
	 * Set actions related to current selection enable/disable state
	 * @param state <code>true</code> to enable, <code>false</code> to disable the actions
	 */
	void setActionsEnabled(boolean state)
	{
		setRowsToSelectionAction.setEnabled(state);
		addRowsToSelectionAction.setEnabled(state);
		removeRowsFromSelectionAction.setEnabled(state);
	}

	/**
	 * @return Action related to ITO refresh
	 */
	Action getUpdateFromSelectionAction()
	{
		return updateFromSelectionAction;
	}

	/**
	 * @return updateAllAction
	 */
	public UpdateTableAction getUpdateTableWithAllAction()
	{
		return updateAllAction;
	}

	Action getUpdateAllTablesAction()
	{
		return updateAllTablesAction;
	}

	/**
	 * @return reportAction
	 */
	public ReportTableAction getReportTableAction()
	{
		return reportAction;
	}

	/**
	 * @return addRowsToSelectionAction
	 */
	AddRowsToSelectionAction getAddRowsToSelectionAction()
	{
		return addRowsToSelectionAction;
	}

	/**
	 * @return Action related to removing ITO rows from BIMSelection
	 */
	RemoveRowsFromSelectionAction getRemoveRowsFromSelectionAction()
	{
		return removeRowsFromSelectionAction;
	}

	Action getSetRowsToSelectionAction()
	{
		return setRowsToSelectionAction;
	}

	/**
	 * @return newSettingsAction
	 */
	public NewItoSettingsAction getNewAction()
	{
		return newSettingsAction;
	}

	/**
	 * @return editSettingsAction
	 */
	EditItoSettingsAction getEditSettingsAction()
	{
		return editSettingsAction;
	}

	@Override
	public void plugInChanged(PluginStateChangedEvent change)
	{
		Perspective perspective = Application.getApplication().getPerspective();
		perspective.updatePluginTasks(change);
	}

	/**
	 * Action that updates the current table for all components or from the selection basket.
	 */
	public final class UpdateTableAction extends AbstractSafAction
	{
		private static final long serialVersionUID = 1L;

		private final String notificationKey;
		private final boolean useSelection;
		private final boolean takeoffAllITOs;
		private boolean cancelActionState = false;
		private SwingWorker swingWorker = null;

		private Icon cancelIcon;
		private Icon defaultIcon;

		private String shortNameCancel;
		private String shortName;

		private final TakeoffAnywayAction takeoffAnywayAction = new TakeoffAnywayAction();

		/**
		 * Creates a new action that updates the current table from BIMSelection and notifies the
		 * user about the action. If useSelection is <code>false</code> the current table is updated
		 * for all available components. If takeoffAllITOs is set to <code>true</code>, all
		 * information takeoffs are regenerated and visualized.
		 * @param resourceID The id of the resource
		 * @param notificationKey The key of the notification
		 * @param useSelection Flag that specifies if the selection is taken into account
		 * @param takeoffAllITOs Flag that specifies if all ITOs are regenerated
		 */
		private UpdateTableAction(String resourceID, String notificationKey,
				boolean useSelection, boolean takeoffAllITOs)
		{
			super(resourceID, ItoPlugin.getInstance().getResources(), 1);
			this.notificationKey = notificationKey;
			this.useSelection = useSelection;
			this.takeoffAllITOs = takeoffAllITOs;

			ResourceBundle recources = ItoPlugin.getInstance().getResources();
			cancelIcon = Icons.getIcon(recources
							.getString("StopUpdateTable.SMALL_ICON"));
			shortNameCancel = recources.getString("StopUpdateTable.NAME");
			shortName = (String) getValue(NAME);
			defaultIcon = (Icon) getValue(SMALL_ICON);
		}

		/**
		 * Switches the action into or out of cancel mode.
		 * @param enabled <code>true</code> to show the cancel icon and name, <code>false</code> to
		 *            restore the default ones
		 */
		void applyEnabled(boolean enabled)
		{
			if (enabled)
			{
				cancelActionState = true;
				putValue(SMALL_ICON, cancelIcon);
				putValue(NAME, shortNameCancel);
			} else
			{
				cancelActionState = false;
				putValue(SMALL_ICON, defaultIcon);
				putValue(NAME, shortName);
			}
		}

		/**
		 * Tries to prevent disabling the action when action in cancel state. This method sets this
		 * action to be enabled if action doesn't reside in cancel state.
		 * @param state The state of the action
		 */
		public void setEnabledIfNotCancelState(boolean state)
		{
			// While in cancel mode, enabling requests are ignored. This is because updateActions()
			// disables the refresh actions whenever the plugin is busy, which would also disable
			// the Stop button.
			if (!cancelActionState)
				setEnabled(state);
		}

		@Override
		public void performAction(ActionEvent ev)
		{
			// A second click while a takeoff runs cancels it instead of starting another. The
			// action is disabled so it cannot be clicked again until the worker's GUI step calls
			// applyEnabled(false) and updateActions().
			if (swingWorker != null && cancelActionState)
			{
				setEnabled(false);
				swingWorker.interrupt();
				return;
			}

			Perspective perspective = Application.getApplication().getPerspective();
			ItoPlugin plugin = ItoPlugin.getInstance();
			HashSet<PluginTask> tasks = new HashSet<PluginTask>(
					perspective.getPluginTasks(plugin, true));

			// Keeps only the tasks that belong to the current table. The current model must be
			// non-null here; updateActions() enables the refresh actions only when it is.
			tasks.retainAll(ItoPlugin.getInstance().getCurrentModel()
					.getPluginTasks());
			int incompleteTasksCount = 0;
			for (PluginTask task : tasks)
			{
				if (!task.isComplete())
					incompleteTasksCount++;
			}

			// Takeoff runs directly only when every task of the current table is complete.
			// Otherwise a dialog lists the tasks and offers TakeoffAnywayAction.
			if (incompleteTasksCount == 0)
			{
				takeoff(ev);
			} else
			{
				// Example: 5 tasks with 2 incomplete gives the description the values 3 and 5.
				int completeTasksCount = tasks.size() - incompleteTasksCount;
				String description = plugin.getString("UpdateTable.PluginTaskDialog.DESCRIPTION",
						completeTasksCount, tasks.size());
				// The "takeoff anyway" button reuses this action's current icon.
				takeoffAnywayAction.putValue(SMALL_ICON, getValue(SMALL_ICON));
				PluginTaskDialog dialog = new PluginTaskDialog(getWindowComponentFromEvent(ev),
						description, tasks, takeoffAnywayAction);

				Ui.centerInContainer(dialog, plugin.getView().getViewPanel());
				dialog.setVisible(true);
			}
		}

		/**
		 * Does the take off of InformationTakeoff
		 * @param ev Original Action event
		 */
		private void takeoff(ActionEvent ev)
		{
			ItoPlugin plugin = ItoPlugin.getInstance();
			// Listeners see the busy state before the action switches to cancel mode.
			plugin.firePlugInStateChangedEvent(new PluginBusyStateChangedEvent(ev, plugin, true));
			// Switch to cancel mode before the worker starts. The updateActions() calls inside
			// takeoffAll() and update() then leave this action enabled as a Stop button.
			applyEnabled(true);
			long startTime = System.currentTimeMillis();

			if (takeoffAllITOs)
			{
				try
				{
					swingWorker = takeoffAll();

					ArrayList<String> names = new ArrayList<String>();

					for (ItoSettings settings : plugin.getModels())
						names.add(settings.getName());

					String text = plugin.getString(notificationKey,
							StringUtils.join(names, ", "));
					Application.getApplication().getStatus().setInfoText(text);
				} catch (Exception ex)
				{
					AnalyticsPlugin.getInstance().track(getClass().getSimpleName(), "takeoff", ex);
					logger.error("Error in take of All ITOs ", ex);
				} finally
				{
					// This fires right after the worker is started, not when it finishes. Busy
					// state for the background work is tracked through setBusy().
					plugin.firePlugInStateChangedEvent(new PluginBusyStateChangedEvent(ev, plugin,
							false));
				}
			} else
			{
				ItoSettings settings = ItoPlugin.getInstance().getCurrentModel();

				if (settings != null)
				{
					try
					{
						swingWorker = takeoffSettings(settings, UpdateStyle.REBUILD_AND_VISUALIZE,
								useSelection);
						String text = plugin.getString(notificationKey, plugin.getCurrentModel()
								.getName());
						Application.getApplication().getStatus().setInfoText(text);
					} catch (Exception ex)
					{
						AnalyticsPlugin.getInstance().track(getClass().getSimpleName(), "takeoff",
								ex);
						logger.error("Error in take of ITO ", ex);
					} finally
					{
						plugin.firePlugInStateChangedEvent(new PluginBusyStateChangedEvent(ev,
								plugin, false));
					}
				}
			}

			// The duration is reported even when no current table existed and nothing ran.
			long duration = System.currentTimeMillis() - startTime;

			AnalyticsPlugin.getInstance().track("RUN_TAKEOFF_DURATION", "Execution times", duration);
		}

		/**
		 * Action for hiding the plugin task dialog and taking the takeoff
		 */
		private final class TakeoffAnywayAction extends AbstractSafAction
		{
			private static final long serialVersionUID = 1L;

			/**
			 * Creates a new action that runs the takeoff despite incomplete tasks.
			 */
			private TakeoffAnywayAction()
			{
				super("TakeoffAnywayAction", ItoPlugin.getInstance().getResources(), 1);
				setEnabled(true);
			}

			@Override
			public void performAction(ActionEvent ev)
			{
				// Runs the takeoff, then hides the window holding the task dialog.
				takeoff(ev);
				getWindowComponentFromEvent(ev).setVisible(false);
			}
		}
	}

	/**
	 * Adds all rows of information takeoff (table) to the BIM selection.
	 */
	final class AddRowsToSelectionAction extends AddToSelectionAction
	{
		private static final long serialVersionUID = 1L;

		private AddRowsToSelectionAction()
		{
		}

		@Override
		public Collection getIncrement()
		{
			return panel.getItoTable().getSelectedComponents();
		}
	}

	/**
	 * Removes components in information takeoff (table) from current selection.
	 */
	final class RemoveRowsFromSelectionAction extends RemoveFromSelectionAction
	{
		private static final long serialVersionUID = 1L;

		private RemoveRowsFromSelectionAction()
		{
		}

		@Override
		public Collection getIncrement()
		{
			return panel.getItoTable().getSelectedComponents();
		}
	}

	/**
	 * Selects all components in information takeoff (table) to selection.
	 */
	private final class SetRowsToSelectionAction extends SetToSelectionAction
	{
		private static final long serialVersionUID = 1L;

		@Override
		public Collection getIncrement()
		{
			return panel.getItoTable().getSelectedComponents();
		}
	}

	/**
	 * Creates report from current information takeoff (table).
	 */
	public final class ReportTableAction extends AbstractSafAction
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Creates a new action that reports current information takeoff (table).
		 */
		private ReportTableAction()
		{
			super("ReportTableAction", ItoPlugin.getInstance().getResources(), 1);
		}

		@Override
		public void performAction(ActionEvent ev)
		{
			ItoReportDialog dlg = new ItoReportDialog(ItoPlugin.getInstance().getCurrentModel());

			Ui.centerInContainer(dlg, ItoView.this.getViewPanel());
			dlg.setVisible(true);

			if (dlg.getButton() == OkCancelDialog.OK)
			{
				createReport(dlg, true);
			}
		}

		/**
		 * Creates or overwrites a report.
		 * @param dlg Report dialog, which has all the needed information
		 * @param open If true, the created file is opened after writing
		 */
		public void createReport(ItoReportDialog dlg, boolean open)
		{
			File file = dlg.getReportFile();
			ItoPlugin plugin = ItoPlugin.getInstance();
			// The modified flag is cleared before any file is written.
			plugin.setModelModified(false);
			plugin.setLastReportingFolder(file.getParentFile());
			String title = dlg.getReportTitle();
			ItoSettings settings = dlg.getItoSettings();
			settings.setReportTitle(title);
			// With a template selected, no report is written if the settings have no template
			// resource or the template cannot be read.
			if (dlg.isUseTemplate())
			{
				Resource document = settings.getTemplateResource();
				if (document != null)
				{
					ItoReport report = null;
					try
					{
						InputStream stream = document.getInputStream();
						String name = document.getName();
						report = ItoReport.readTemplate(ItoView.this.getViewPanel(), name, stream, settings);
					} catch (IOException e)
					{
						// A read failure leaves report null, so nothing is saved and the
						// recent-resources list is unchanged.
						logger.error("Error reading report template ", e);
						JOptionPane.showMessageDialog(ItoView.this.getViewPanel(),
								e.getLocalizedMessage(), plugin.getString("ItoPlugin.NAME"),
								JOptionPane.ERROR_MESSAGE);
					}
					if (report != null)
					{
						report.writeTemplateFields();
						report.save(ItoView.this.getViewPanel(), file, open);
						// Only a template that produced a saved report is added to the recent
						// resources.
						RecentResource.addRecentResources(
								ResourceType.InformationTakeoffTemplate.name(),
								0, document);
					}
				}
			} else
			{
				// A file that FileTypeFilter reports as xls gets the xls format; every other file
				// gets xlsx.
				AbstractExcelReport.Format format = FileTypeFilter.isXls(dlg.getReportFile()) ? AbstractExcelReport.Format.xls
						: AbstractExcelReport.Format.xlsx;
				ItoReport report = new ItoReport(settings, format);
				report.writePlainReport();
				report.save(ItoView.this.getViewPanel(), file, open);
			}
		}
	}

	/**
	 * Creates a new Information takeoff (table).
	 */
	public final class NewItoSettingsAction extends AbstractSafAction
	{
		private static final long serialVersionUID = 1L;

		/** Sequential number for creating default name for table id */
		private int nextItoNumber = 1;

		/**
		 * Creates a new action that creates new ITO settings.
		 */
		private NewItoSettingsAction()
		{
			super("NewItoSettingsAction", ItoPlugin.getInstance().getResources(), 1);
			setEnabled(true);
		}

		@Override
		public void performAction(ActionEvent ev)
		{
			ItoPlugin plugin = ItoPlugin.getInstance();
			// The number advances only when the dialog is confirmed. Example: creating "1" and
			// cancelling offers number 1 again.
			String name = plugin.getString("NewItoSettingsAction.DefaultName", new Integer(
					nextItoNumber));

			IdentificationTypeColumn typeColumn = new IdentificationTypeColumn(
					IdentificationType.TYPE);

			CustomColorColumn colorColumn = new CustomColorColumn();
			// The colour column is tied to the type column.
			colorColumn.setReferredColumn(typeColumn);

			ItoSettings settings = new ItoSettings(name);
			// Default columns are added in this order: component type, identification type, count,
			// colour.
			settings.addColumn(new ComponentTypeColumn());
			settings.addColumn(typeColumn);
			settings.addColumn(new CountColumn());
			settings.addColumn(colorColumn);

			ItoSettingsDialog dlg = new ItoSettingsDialog(settings);
			Ui.centerInContainer(dlg, plugin.getView().getViewPanel());
			dlg.setVisible(true);

			if (dlg.getButton() == OkCancelDialog.OK)
			{
				++nextItoNumber;
				plugin.setCurrentModel(settings);
				plugin.firePlugInStateChangedEvent(new ModelHandlingPluginStateChangedEvent<ItoSettings>(
						this, plugin, settings, ModelHandlingPluginStateEventTypes.MODEL_CREATED));
			}
		}
	}

	/**
	 * Edits Information takeoff (table).
	 */
	final class EditItoSettingsAction extends AbstractSafAction
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Creates a new action that edits ITO settings.
		 */
		private EditItoSettingsAction()
		{
			super("EditItoSettingsAction", ItoPlugin.getInstance().getResources(), 1);
			// This is only the initial state; updateActions() keeps it in step with the current
			// table afterwards.
			setEnabled(ItoPlugin.getInstance().getCurrentModel() != null);
		}

		@Override
		public void performAction(ActionEvent ev)
		{
			ItoPlugin plugin = ItoPlugin.getInstance();
			ItoSettings settings = plugin.getCurrentModel();
			ItoSettingsDialog dlg = new ItoSettingsDialog(settings);
			Ui.centerInContainer(dlg, plugin.getView().getViewPanel());
			dlg.setVisible(true);

			if (dlg.getButton() == OkCancelDialog.OK)
			{
				// After an edit is confirmed, the existing rows are dropped, and a new takeoff is
				// needed to fill the table.
				plugin.getView().update(settings, UpdateStyle.CLEAR);
				plugin.setModelModified(false);
			}
		}
	}
}
