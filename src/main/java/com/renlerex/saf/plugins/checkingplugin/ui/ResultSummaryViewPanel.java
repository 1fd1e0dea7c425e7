/*
 * Shows a two-row summary of checking results: issue counts by severity and by decision state, and
 * the same counts per thousand cubic meters of model volume. set() keeps only the checked results,
 * and only when a model is loaded and results are in sync. It walks each result tree recursively
 * to fill the table totals, a per-entity tally map and the per-field maxima over those tallies,
 * then switches between the empty card and the table card. Selecting table cells builds a
 * visualization task that colors each affected entity from its tallies and fades it against the
 * maxima. The toolbar's report action flattens the same result trees into a dialog and writes a
 * report from the chosen template.
 */
package com.renlerex.saf.plugins.checkingplugin.ui;

import com.renlerex.resource.Resource;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintControlInterface;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.ui.IconHeaderRenderer;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.core.ViewPanel;
import com.renlerex.saf.core.resource.RecentResource;
import com.renlerex.saf.core.ui.ResourceType;
import com.renlerex.saf.core.ui.SafTable;
import com.renlerex.saf.core.ui.ShowViewAction;
import com.renlerex.saf.core.ui.Theme;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.checkingplugin.ResultSummaryReport;
import com.renlerex.saf.plugins.checkingplugin.ResultSummaryView;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.vecmath.Color3f;

import org.jdesktop.swingx.JXTableHeader;

@ExtensionInterface
public final class ResultSummaryViewPanel extends ViewPanel implements HierarchyListener, ListSelectionListener
{
	private static final long serialVersionUID = 1L;
	/**
	 * Enabled only when the density row could be filled, which needs a known model volume, and
	 * disabled whenever the table is blanked.
	 */
	private final ReportAction reportAction;
	private final SafTable table;
	private final DefaultTableModel tableModel;
	/**
	 * Checked results from the last set() call; refresh, re-showing the panel and the report
	 * action all work from this list.
	 */
	private final Vector<ConstraintControlInterface> ccis;
	/**
	 * Per-entity tallies, rebuilt on every set() and read by the visualization task when cells are
	 * selected.
	 */
	private final HashMap<Entity, IssueCounts> entityCounts;
	/**
	 * Field-by-field maximum over all entity tallies, used as the denominator for each entity's
	 * fade value.
	 */
	private final IssueCounts maxEntityCounts;
	
	private static final Color3f RED_COLOR = new Color3f(Color.RED);
	private static final Color3f GREEN_COLOR = new Color3f(Color.GREEN);
	private static final Color3f ORANGE_COLOR = new Color3f(Color.ORANGE);
	private static final Color3f YELLOW_COLOR = new Color3f(Color.YELLOW);
	
	public ResultSummaryViewPanel(final ResultSummaryView sumView)
	{
		super(sumView);
		
		reportAction = new ReportAction();
		ccis = new Vector<ConstraintControlInterface>();
		entityCounts = new HashMap<Entity, IssueCounts>();
		maxEntityCounts = new IssueCounts();
		// Two rows (counts, density) and six columns: the row label, then major, normal, minor,
		// rejected and accepted.
		tableModel = new DefaultTableModel(2, 6)
		{
			private static final long serialVersionUID = 1L;
			
			@Override
			public Class<?> getColumnClass(int c)
			{
				// Declaring the data columns as Integer routes them to IntegerRenderer, which also
				// handles the Double density values stored there.
				return (c == 0) ? Object.class : Integer.class;
			}
		};
		
		CheckingPlugin plugin = CheckingPlugin.getInstance();
		tableModel.setValueAt(plugin.getString("ResultSummaryViewPanel.NumberOfIssues"), 0, 0);
		tableModel.setValueAt(plugin.getString("ResultSummaryViewPanel.IssueDensity"), 1, 0);
		// Blank identifiers, because SummaryTableHeader draws icons and tooltips instead of text.
		tableModel.setColumnIdentifiers(new Object[] {"", "", "", "", "", ""});
		table = new SafTable(tableModel);
		table.setCellSelectionEnabled(true);
		table.setEditable(false);
		table.setTableHeader(new SummaryTableHeader(table));
		table.getColumnModel().getColumn(0).setPreferredWidth(150);
		
		IntegerRenderer rend = new IntegerRenderer();
		table.setDefaultRenderer(Integer.class, rend);
		
		table.getSelectionModel().addListSelectionListener(this);
		// Listening to the column selection model too means that moving the selection to another
		// column in the same row still updates the visualization.
		table.getColumnModel().getSelectionModel().addListSelectionListener(this);
		// Lets hierarchyChanged recompute the table when the panel becomes visible again.
		addHierarchyListener(this);
		
		addCard(getEmptyPanel(), "NO_MODEL");
		addCard(Ui.createScrollPane(table, -1, false), "MODEL");
	}
	
	public JToolBar createToolBar()
	{
		DefaultViewToolBar toolBar = new DefaultViewToolBar(getName());
		toolBar.add(new ShowViewAction(CheckingPlugin.getInstance().getCheckedComponentsView()));
		toolBar.add(reportAction);
		
		return toolBar;
	}
	
	public void set(Collection<ConstraintControlInterface> collection)
	{
		Collection<ConstraintControlInterface> allCCIs = CheckingPlugin.getNonRedundantCurrentConstraintResults(collection);
		ccis.clear();
		entityCounts.clear();
		maxEntityCounts.reset();
		
		SModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
		// Without a model or in-sync results, ccis stays empty and the else branch blanks the
		// table.
		if (model != null && CheckingPlugin.getInstance().isResultsInSync())
		{
			for (ConstraintControlInterface cci : allCCIs)
				if (cci != null && cci.isChecked())
					ccis.add(cci);
		}
		
		if (!ccis.isEmpty())
		{
			// Collect all problems
			IssueCounts counts = new IssueCounts();
			for (ConstraintControlInterface cci : ccis)
			{
				collectProblems(cci, counts);
				countEntityProblems(cci);
			}
			
			int r = 0;
			int c = 1;
			// Column order must match the header icons and the column numbers tested in
			// visualizeSelection.
			tableModel.setValueAt(counts.major, r, c++);
			tableModel.setValueAt(counts.normal, r, c++);
			tableModel.setValueAt(counts.minor, r, c++);
			tableModel.setValueAt(counts.rejected, r, c++);
			tableModel.setValueAt(counts.accepted, r, c++);
			
			r++;
			c = 1;
			// Example: a volume of 2500 gives vol 2.5, so 5 major issues are shown as 2.0 per
			// thousand cubic meters.
			if (model.volume.isValue())
			{
				double vol = model.volume.getDoubleValue() / 1000d; // volume in thousands of cubic meters
				// A zero or negative volume stores NaN, which IntegerRenderer shows as a dash.
				if (vol > 0.0)
				{
					tableModel.setValueAt(counts.major / vol, r, c++);
					tableModel.setValueAt(counts.normal / vol, r, c++);
					tableModel.setValueAt(counts.minor / vol, r, c++);
					tableModel.setValueAt(counts.rejected / vol, r, c++);
					tableModel.setValueAt(counts.accepted / vol, r, c++);
				}
				else
				{
					tableModel.setValueAt(Double.NaN, r, c++);
					tableModel.setValueAt(Double.NaN, r, c++);
					tableModel.setValueAt(Double.NaN, r, c++);
					tableModel.setValueAt(Double.NaN, r, c++);
					tableModel.setValueAt(Double.NaN, r, c++);
				}
				
				reportAction.setEnabled(true);
			}
			else
			{
				// Volume is not known yet; request its calculation.
				for (c = 1; c < 6; c++)
					tableModel.setValueAt(null, r, c);
				reportAction.setEnabled(false);
				// The counts row is filled but the density cells stay empty, and the report stays
				// disabled while the volume is unknown.
				ProductModelHandlingPlugin.getInstance().calculateModelVolume(model);
			}
			showCard("MODEL");
			// Drops a selection left from earlier data; the resulting event draws nothing, since
			// no cells remain selected.
			table.getSelectionModel().clearSelection();
		}
		else
		{
			// Clears columns 1 to 5 of both rows, keeping the row labels.
			for (int r = 0; r < tableModel.getRowCount(); r++)
			{
				for (int c = 1; c < 6; c++)
					tableModel.setValueAt(null, r, c);
			}
			
			reportAction.setEnabled(false);
			showCard("NO_MODEL");
		}
	}
	
	/**
	 * Re-runs set() on the current results, so counts reflect any change in their problems or
	 * decision states.
	 */
	public void refresh()
	{
		set(ccis);
		
		table.repaint();
	}
	
	/**
	 * Count the number of problems per Entity. This is used only for visualization purposes.
	 * 
	 * @param cci
	 *            ConstraintControlInterface.
	 */
	private void countEntityProblems(final ConstraintControlInterface cci)
	{
		// A ConstraintModel is walked through its direct ConstraintControlInterface children,
		// which recurse in turn, and a Constraint contributes its problems.
		if (cci instanceof ConstraintModel)
		{
			for (@SuppressWarnings("unchecked")
			Enumeration<ConstraintControlInterface> children =
			    ((ConstraintModel)cci).getEntities(ConstraintControlInterface.class,
			      Utils.ACCEPT_ALL_FILTER, false); children.hasMoreElements();)
				countEntityProblems(children.nextElement());
		}
		else if (cci instanceof Constraint)
		{
			for (Problem problem : ((Constraint)cci).getProblems())
			{
				// One problem adds one issue to every entity it lists, so an entity named in two
				// problems gets two issues.
				DecisionState state = problem.getDecisionState();
				IssueSeverity severity = problem.getSeverity();
				
				// Skip entities in the INFORMATION state.
				for (Entity e : problem.getEntitiesWithoutState(DecisionState.INFORMATION))
				{
					// 1. Get corresponding entity counter or create new.
					IssueCounts counter = entityCounts.get(e);
					if (counter == null)
					{
						counter = new IssueCounts();
						entityCounts.put(e, counter);
					}
					
					// 2. Update problem counters.
					counter.addIssue(state, severity);
					
					// 3. Update maxmimum problem counts.
					maxEntityCounts.takeMaximum(counter);
				}
			}
		}
	}
	
	/**
	 * Unlike countEntityProblems, each problem is counted once, however many entities it lists,
	 * and no entity state is excluded.
	 */
	private static void collectProblems(final ConstraintControlInterface cci, final IssueCounts count)
	{
		if (cci instanceof ConstraintModel)
		{
			for (@SuppressWarnings("unchecked")
			Enumeration<ConstraintControlInterface> children =
			    ((ConstraintModel)cci).getEntities(ConstraintControlInterface.class,
			      Utils.ACCEPT_ALL_FILTER, false); children.hasMoreElements();)
				collectProblems(children.nextElement(), count);
		}
		else if (cci instanceof Constraint)
		{
			for (Problem problem : ((Constraint)cci).getProblems())
				count.addProblem(problem);
		}
	}
	
	@Override
	public void hierarchyChanged(HierarchyEvent e)
	{
		// Recomputes only when the panel has just become visible and there are results to
		// recompute.
		if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing())
		{
			if (!ccis.isEmpty())
				set(ccis);
		}
	}
	
	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		// Skips the intermediate events of a drag, drawing once the selection settles.
		if (!e.getValueIsAdjusting())
			visualizeSelection();
	}
	
	/**
	 * Shows the health colors depending on the item selected on the table.
	 */
	private void visualizeSelection()
	{
		final int[] columns = table.getSelectedColumns();
		final int[] rows = table.getSelectedRows();
		// Nothing is drawn when nothing is selected or when only the label column is selected;
		// both rows map to the same entity tallies.
		if (!(columns.length == 1 && columns[0] == 0) && (columns.length > 0 && rows.length > 0))
		{
			final SelectionVisualizationTask visTask = new SelectionVisualizationTask();
			// Each selected column switches on its flag, so selecting several columns combines
			// their categories.
			for (int i = 0; i < columns.length; i++)
			{
				visTask.showMajor |= columns[i] == 1;
				visTask.showNormal |= columns[i] == 2;
				visTask.showMinor |= columns[i] == 3;
				visTask.showRejected |= columns[i] == 4;
				visTask.showAccepted |= columns[i] == 5;
			}
			VisualizationPlugin.getInstance().visualize(visTask);
		}
	}
	
	/**
	 * Flags are set by visualizeSelection before the task is handed to the visualization plugin.
	 */
	private final class SelectionVisualizationTask extends VisualizationTask
	{
		private boolean showMajor;
		private boolean showNormal;
		private boolean showMinor;
		private boolean showRejected;
		private boolean showAccepted;
		
		@Override
		public void visualize(final VisualizationInterface visualizer)
		{
			// Clears previous colors and footprints so that only entities matching the current
			// selection are marked.
			visualizer.setVisible(false);
			visualizer.clearVisualizations();
			visualizer.setFootprintsVisible(false);
			boolean visibleFootprints = false;
			for (Entity e : entityCounts.keySet())
			{
				IssueCounts counter = entityCounts.get(e);
				Color3f color = new Color3f();
				
				// 1. Raise transparency depending on the maximum of all counters.
				int sum = 0, max = 0;
				// Rejected takes precedence over accepted, and both take precedence over severity:
				// an entity with a rejected issue shows red when that column is selected, even if
				// severities are also selected.
				if (showRejected && counter.rejected > 0)
				{
					sum = counter.rejected;
					max = maxEntityCounts.rejected;
					color.set(RED_COLOR);
				}
				else if (showAccepted && counter.accepted > 0)
				{
					sum = counter.accepted;
					max = maxEntityCounts.accepted;
					color.set(GREEN_COLOR);
				}
				else
				{
					// 2. Combine color depending on different counters.
					if (showMajor)
					{
						// sum adds the entity's selected counts, while max adds the separate
						// per-field maxima, so max is at least as large as any entity's sum.
						sum += counter.major;
						max += maxEntityCounts.major;
					}
					if (showNormal)
					{
						sum += counter.normal;
						max += maxEntityCounts.normal;
					}
					if (showMinor)
					{
						sum += counter.minor;
						max += maxEntityCounts.minor;
					}
					
					// The color is a weighted blend: with 3 major and 1 minor shown, sum is 4 and
					// the color is 0.75 red plus 0.25 yellow.
					if (showMajor && counter.major > 0)
						color.scaleAdd(((float)counter.major) / sum, RED_COLOR, color);
					if (showNormal && counter.normal > 0)
						color.scaleAdd(((float)counter.normal) / sum, ORANGE_COLOR, color);
					if (showMinor && counter.minor > 0)
						color.scaleAdd(((float)counter.minor) / sum, YELLOW_COLOR, color);
				}
				
				// Entities with no issue in the selected categories are left uncolored and without
				// a footprint.
				if (sum > 0 && max > 0)
				{
					// The third argument runs from 0.1 for an entity at the maximum up to just
					// under 1 for small counts; for example, sum 2 and max 4 give 1 - 0.5 * 0.9 =
					// 0.55.
					visualizer.setColor(e, color, 1f - ((float)(sum)) / max * 0.90f);
					visualizer.setFootprintsVisible(e, true);
					visibleFootprints = true;
				}
			}
			
			// If no footprints were set, show footprints over the whole range.
			if (!visibleFootprints)
			{
				// When no entity qualifies, footprints are shown over the whole range rather than
				// leaving none visible.
				visualizer.setFootprintsVisible(-Double.MAX_VALUE, Double.MAX_VALUE);
			}
		}
	}
	
	/**
	 * Cell renderer for the integer columns.
	 */
	private static final class IntegerRenderer extends DefaultTableCellRenderer
	{
		private static final long serialVersionUID = 1L;
		private final MathContext mathContext;
		
		private IntegerRenderer()
		{
			// Two significant digits, applied to density values below 10.
			mathContext = new MathContext(2);
			setHorizontalAlignment(SwingConstants.CENTER);
		}
		
		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.swing.table.DefaultTableCellRenderer#getTableCellRendererComponent(javax.swing.JTable,
		 *      java.lang.Object, boolean, boolean, int, int)
		 */
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
		    boolean isSelected, boolean hasFocus, int row, int column)
		{
			if (value instanceof Double && ((Double)value).isNaN())
			{
				// NaN marks a non-positive volume and is shown as a dash, without a tooltip.
				return super.getTableCellRendererComponent(table, "-", isSelected, hasFocus, row,
				  column);
			}
			else if (value instanceof Double)
			{
				double d = ((Double)value).doubleValue();
				String text = null;
				// Values below 10 keep two significant digits (2.345 becomes 2.3, 0.01234 becomes
				// 0.012); larger values are rounded to whole numbers (12.6 becomes 13).
				if (d < 10)
					text = new BigDecimal(d).round(mathContext).toString();
				else
					text = Long.toString(Math.round(d));
				
				// The tooltip states the value per 1000 m3; it is cleared below for other cells
				// because the same renderer component draws every cell.
				setToolTipText(CheckingPlugin.getInstance().getString(
				  "ResultSummaryReportDialog.IssuesPer", text, "1000 m3"));
				return super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row,
				  column);
			}
			setToolTipText(null);
			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
			  column);
		}
	}
	
	/**
	 * Helper class to count all the different problems{RED, GREEN, MAJOR, NORMAL, MINOR}.
	 */
	private static final class IssueCounts
	{
		/**
		 * State and severity are tallied independently, so one issue can raise both rejected and
		 * major; total is never shown in the table.
		 */
		private int total, major, normal, minor, rejected, accepted;
		
		private IssueCounts()
		{
			total = 0;
			major = normal = minor = 0;
			rejected = accepted = 0;
		}
		
		private void addProblem(final Problem problem)
		{
			addIssue(problem.getDecisionState(), problem.getSeverity());
		}
		
		private void addIssue(final DecisionState state, final IssueSeverity severity)
		{
			total++;
			// Any state other than accepted or rejected is reflected only in total and the
			// severity count.
			if (state == DecisionState.ACCEPTED)
				accepted++;
			else if (state == DecisionState.REJECTED)
				rejected++;
			
			if (severity == IssueSeverity.MAJOR)
				major++;
			else if (severity == IssueSeverity.NORMAL)
				normal++;
			else if (severity == IssueSeverity.MINOR)
				minor++;
		}
		
		private void reset()
		{
			total = 0;
			major = normal = minor = 0;
			rejected = accepted = 0;
		}
		
		/**
		 * Takes the maximum between this and given instances.
		 * 
		 * @param counts
		 *            IssueCounts which is compared to this one.
		 */
		private void takeMaximum(final IssueCounts counts)
		{
			total = Math.max(total, counts.total);
			major = Math.max(major, counts.major);
			normal = Math.max(normal, counts.normal);
			minor = Math.max(minor, counts.minor);
			rejected = Math.max(rejected, counts.rejected);
			accepted = Math.max(accepted, counts.accepted);
		}
	}
	
	private static class SummaryTableHeader extends JXTableHeader
	{
		private static final long serialVersionUID = 1L;
		private final String[] toolTips;
		
		protected int getMinimumHeight(int height)
		{
			// Returns the theme row height whatever height is passed in.
			return Theme.getTableRowHeight();
		}
		
		private SummaryTableHeader(SafTable table)
		{
			super(table.getColumnModel());
			CheckingPlugin plugin = CheckingPlugin.getInstance();
			// Indexed by column position; reordering is disabled below, so the index from
			// getColumnIndexAtX always lines up with this array.
			toolTips = new String[] {
			    "",
			    plugin.getString("ColumnTooltip.CriticalSeverityIssues"),
			    plugin.getString("ColumnTooltip.ModerateSeverityIssues"),
			    plugin.getString("ColumnTooltip.LowSeverityIssues"),
			    plugin.getString("ColumnTooltip.RejectedIssues"),
			  plugin.getString("ColumnTooltip.AcceptedIssues") };
			
			setTable(table);
			setReorderingAllowed(false);
			
			// Configure table header row.
			TableColumnModel tcm = getColumnModel();
			// Renderers for columns 1 to 5, in the same order as the values written in set().
			IconHeaderRenderer[] headerRenderers =
			    new IconHeaderRenderer[] {new IconHeaderRenderer(this,
			        IssueSeverity.MAJOR.getIcon()),
			      new IconHeaderRenderer(this, IssueSeverity.NORMAL.getIcon()),
			      new IconHeaderRenderer(this, IssueSeverity.MINOR.getIcon()),
			      new IconHeaderRenderer(this, DecisionState.REJECTED.getIcon()),
			      new IconHeaderRenderer(this, DecisionState.ACCEPTED.getIcon()) };
			
			for (int i = 0; i < headerRenderers.length; i++)
			{
				headerRenderers[i].setHorizontalAlignment(SwingConstants.CENTER);
				tcm.getColumn(i + 1).setHeaderRenderer(headerRenderers[i]);
			}
		}
		
		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.swing.table.JTableHeader#getToolTipText(java.awt.event.MouseEvent)
		 */
		@Override
		public String getToolTipText(MouseEvent event)
		{
			Point p = event.getPoint();
			int column = columnModel.getColumnIndexAtX(p.x);
			// A negative index means the pointer is past the last column.
			if (column < 0 || column >= toolTips.length)
				return null;
			else
				return toolTips[column];
		}
	}
	
	private final class ReportAction extends AbstractSafAction
	{
		private static final long serialVersionUID = 1L;
		
		protected ReportAction()
		{
			super("ResultSummaryViewPanel.ReportAction", CheckingPlugin.getInstance()
			  .getResources(), 1);
		}
		
		@Override
		public void performAction(ActionEvent e)
		{
			// Also guards against a click when there are no results.
			if (isEnoughModules() && !ccis.isEmpty())
			{
				String title = "";
				// A single result supplies its own name as the title; several results use a
				// generic title.
				if (ccis.size() == 1)
				{
					ConstraintControlInterface cci = ccis.get(0);
					if (cci instanceof Constraint)
						title = ((Constraint)cci).getName();
					else if (cci instanceof ConstraintModel)
						title = ((ConstraintModel)cci).getDesciptiveName();
				}
				else
					title =
					    CheckingPlugin.getInstance().getString(
					      "ResultSummaryViewPanel.ReportAction.DefaultTitle");
				
				ArrayList<ConstraintControlInterface> constraints =
				    new ArrayList<ConstraintControlInterface>();
				// Flattens every result tree so that the report receives both the models and all
				// of their descendants.
				for (ConstraintControlInterface cci : ccis)
					collectConstraints(cci, constraints);
				
				ConstraintControlInterface[] all =
				    constraints.toArray(new ConstraintControlInterface[constraints.size()]);
				ResultSummaryReportDialog dialog = new ResultSummaryReportDialog(all, title);
				Ui.centerInContainer(dialog, ResultSummaryViewPanel.this);
				dialog.setVisible(true);
				// The report is written only when the dialog is closed with OK.
				if (dialog.getButton() == OkCancelDialog.OK)
				{
					writeReport(dialog, all, dialog.getReportTitle());
				}
			}
		}
		
		/**
		 * Writes the Summary Report to disk.
		 */
		protected void writeReport(final ResultSummaryReportDialog dialog,
		    final ConstraintControlInterface[] ccis, final String title)
		{
			File reportFile = dialog.getReportFile();
			CheckingPlugin plugin = CheckingPlugin.getInstance();
			// The folder is remembered even when no template is selected and nothing gets written.
			plugin.setLastReportingFolder(reportFile.getParentFile());
			
			Resource template = dialog.getSelectedTemplate();
			// Without a selected template, no report is produced.
			if (template != null)
			{
				try
				{
					InputStream stream = template.getInputStream();
					String templateFullName = template.getName();
					ResultSummaryReport report =
					    ResultSummaryReport.readTemplate(ResultSummaryViewPanel.this,
					      templateFullName, stream, ccis, title);
					if (report != null)
					{
						report.writeTemplateFields();
						report.save(ResultSummaryViewPanel.this, reportFile, true);
						// Registers the template as recently used only after the report has been
						// saved.
						RecentResource.addRecentResources(
						    ResourceType.SummaryReportTemplate.name(), 0, template);
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
					// An I/O failure while reading the template or saving the report is also shown
					// to the user, naming the report file.
					ResultSummaryReport.showIOExceptionMessage(ResultSummaryViewPanel.this, reportFile, e);
				}
			}
		}
		
		private void collectConstraints(final ConstraintControlInterface cci,
		    final ArrayList<ConstraintControlInterface> collection)
		{
			// Adding the node before its children gives a parent-first order in the flattened
			// list.
			collection.add(cci);
			
			if (cci instanceof ConstraintModel)
			{
				for (@SuppressWarnings("unchecked")
				Enumeration<ConstraintControlInterface> children =
				    ((ConstraintModel)cci).getEntities(ConstraintControlInterface.class,
				      Utils.ACCEPT_ALL_FILTER, false); children.hasMoreElements();)
					collectConstraints(children.nextElement(), collection);
			}
		}
	}
}
