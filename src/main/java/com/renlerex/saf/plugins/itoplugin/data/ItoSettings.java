package com.renlerex.saf.plugins.itoplugin.data;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.renlerex.resource.Resource;
import com.renlerex.resource.ResourceFile;
import com.renlerex.sae.database.HasDatabaseProperties;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.Hyperlink;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.ObjectProperty;
import com.renlerex.sae.redox.PropertySet;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PerspectiveStatus;
import com.renlerex.saf.core.PluginTask;
import com.renlerex.saf.core.ui.ResourceType;
import com.renlerex.saf.plugins.checkingplugin.RulesetPluginTask;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPluginTask;
import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter;
import com.renlerex.saf.plugins.filteringplugin.FilteringUtils;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.filteringplugin.TotalFilter;
import com.renlerex.saf.plugins.filteringplugin.properties.RelationPropertyReference;
import com.renlerex.saf.plugins.itoplugin.ItoPlugin;
import com.renlerex.saf.plugins.itoplugin.data.RowGrouper.GroupKey;
import com.renlerex.saf.plugins.itoplugin.ui.ItoView;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelhandling.DisciplinePluginTask;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.saf.plugins.userdefinedrelationsplugin.RelationReference;
import com.renlerex.saf.plugins.userdefinedrelationsplugin.UserDefinedRelations;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.JOptionPane;


/**
 * The Information Takeoff. It contains all the settings used to create the Information Takeoff, such as all
 * the column setup and filter data, as well as the current Information Takeoff rows.
 * 
 */
@ExtensionInterface
public final class ItoSettings extends Model 
{
	private static final long serialVersionUID = 923321756886208819L;
	private String name;//this is where the name of the file is displayed
	private String description;
	private ArrayList<String> preCheckedRuleNames = new ArrayList<>();
	private ArrayList<ItoColumn> columns;

	private ItoRow[] rows = new ItoRow[0];

	private File template;// path of the template used
	private String templateResourceString;
	private boolean isPlainReport = true;
	private String reportTitle;

	private boolean useGrouping = true;
	private boolean useSelection = false;

	private ArrayList<PluginTask> pluginTasks = null;

	private Vector<ClassAndPropertyFilter> filters = new Vector<ClassAndPropertyFilter>();
	private transient TotalFilter totalFilterCache = null;

	private boolean inSync = true;

	// Deprecated fields, only written for older readers
	@Deprecated
	private HashSet<Class<?>> componentClasses = null;
	@Deprecated
	private BuildingIndustryDomains[] domains = null;

	/**
	 * Returns a copy. Changing it does not affect these settings or the cached combined filter;
	 * use setFilters for that.
	 */
	public Vector<ClassAndPropertyFilter> getFilters() 
	{
		return new Vector<>(filters);
	}

	/**
	 * Builds the combined filter once and reuses it until setFilters clears the cache.
	 */
	private TotalFilter getTotalFilter() 
	{
		TotalFilter tf;
		if (this.totalFilterCache == null) 
		{
			this.totalFilterCache = new TotalFilter(this.filters);
		}

		tf = this.totalFilterCache;
		return tf;
	}

	/**
	 * Copies the given elements into the existing vector and drops the cached combined filter, so
	 * the next use rebuilds it.
	 */
	public void setFilters(List<ClassAndPropertyFilter> filters) 
	{
		this.filters.clear();
		this.filters.addAll(filters);
		this.totalFilterCache = null;
	}

	public ItoSettings() 
	{
		this("");
	}

	public ItoSettings(String name) 
	{
		this.columns = new ArrayList<>();
		this.name = name;
		this.description = "";
		this.reportTitle = null;

		// Default filter without a property reference.
		ClassAndPropertyFilter caf = new ClassAndPropertyFilter();

		caf.setPropertyReference(null);
		
		setFilters(Arrays.asList(caf));
	}
	
	/**
	 * Constructs a new ITO instance by copying the contents of an existing ITO.
	 * 
	 * @param other
	 *            Original ITO. Must be != null.
	 */
	public ItoSettings(final ItoSettings other) 
	{
		setBasicInformation(other);
		this.name = other.name;
		this.description = other.description;
		this.useGrouping = other.useGrouping;
		this.reportTitle = other.reportTitle;
		this.template = other.template;
		this.templateResourceString = other.templateResourceString;

		// Copy each column and store them in an array for referring later.
		this.columns = new ArrayList<>(other.columns.size());
		for (ItoColumn otherColumn : other.columns)
		{
			this.columns.add(otherColumn.createCopy());
		}

		// Update the referred column chain of the new columns.
		for (int i = 0; i < this.columns.size(); ++i)
		{
			ItoColumn referredColumn = other.columns.get(i).getReferredColumn();
			if (referredColumn != null)
			{
				int referredIndex = other.columns.indexOf(referredColumn);
				if (referredIndex != -1)
				{
					referredColumn = this.columns.get(referredIndex);
					this.columns.get(i).setReferredColumn(referredColumn);
				}
			}
		}

		setFilters(FilteringUtils.cloneFilters(other.filters));
		setIsNew(other.getIsNew());

		// The list is new, but its tasks are the same objects as the original's.
		this.pluginTasks = other.pluginTasks != null
		        ? new ArrayList<>(other.pluginTasks)
		        : null;
	}

	/**
	 * Returns this object itself when it has no model. Otherwise it returns a full copy.
	 */
	@Override
	protected Model cloneIfNecessary()
	{
		if( getModel() == null )
			return this;

		return new ItoSettings(this);
	}

	@Override
	public void delete() 
	{
		super.delete();
		if (pluginTasks != null) {
			pluginTasks.clear();
	}
		this.rows = new ItoRow[]{};
		this.columns.clear();
	}

	@Override
	public String getName() 
	{
		return this.name;
	}

	public void setName(String name) 
	{
		// The stored name is trimmed, but the compare uses the untrimmed argument. A null name
		// leaves the current one unchanged.
		if ( name != null && !name.equals(this.name)) 
		{
			this.name = name.trim();
			ProductModelHandlingPlugin.getInstance().setModelModified(false);
		}
	}

	@Override
	public void setFile(File f) 
	{
		super.setFile( f );

		setName(nameWithoutExtension(f));
	}

	/**
	 * Strips only the last extension. "report.v2.ito" gives "report.v2", a name without a dot is
	 * kept whole, ".ito" gives "", and a null file gives "".
	 */
	private static String nameWithoutExtension( final File file )
	{
		String name = "";

		if( file != null )
		{
			// Strip off the file extension.
			String fileName = file.getName();

			int dotIndex = fileName.lastIndexOf('.');
			if( dotIndex != -1 )
				name = fileName.substring( 0, dotIndex );
			else
				name = fileName;
		}

		return name;
	}

	public String getDescription()
	{
		return this.description;
	}

	public void setDescription( final String description )
	{
		if( description != null && !description.equals( this.description ) )
		{
			this.description = description.trim();
			ProductModelHandlingPlugin.getInstance().setModelModified( false );
		}
	}

	@Override
	public String getShortName()
	{
		return "";
	}

	public boolean isUseGrouping()
	{
		return useGrouping;
	}

	public void setUseGrouping( boolean useGrouping )
	{
		this.useGrouping = useGrouping;
	}

	public void setReportTitle( String title )
	{
		this.reportTitle = title;
	}

	public String getReportTitle() 
	{
		// If the title is not set, return the model name.
		return (this.reportTitle != null) ? this.reportTitle : getName();
	}

	public void setUpdateFromSelection(boolean useSelection)
	{
		this.useSelection = useSelection;
	}

	/**
	 * With no current model, this returns an empty list and shows no dialog.
	 */
	public Collection<IComponent> getItoComponents(boolean hideDialogs) 
	{
		ProductModelHandlingPlugin pmhp = ProductModelHandlingPlugin.getInstance();
		SModel model = pmhp.getCurrentModel();
		if ( model == null ) 
		{
			return Collections.emptyList();
		}

		EntityFilterInterface efi = getTotalFilter();

		Collection<IComponent> components;
		if (!this.useSelection)
		{
			// Pick all the components from the database that match the common filter given by the user.
			components = new ArrayList<IComponent>();
			if (model != null) 
			{
				Enumeration<SEntity> en = model.getEntities(SEntity.class, efi);
				while (en.hasMoreElements()) 
				{
					components.add(en.nextElement());
				}
			}
		}
		else
		{
			// Pick components that are in the selection and match the user defined filter.
			SelectionPlugin selectionPlugin = SelectionPlugin.getInstance();
			Set<IComponent> selection = selectionPlugin.getSelection();
			components = new ArrayList<IComponent>(selection.size());
			for (IComponent component : selection)
			{
				// Every selected component is cast to Entity before filtering.
				if (efi.accept((Entity) component))
				{
					components.add(component);
				}
			}
		}

		// Tell the user when no components were found.
		Application application = Application.getApplication();
		// The dialog is shown only when nothing matched, modal popups are allowed and the caller
		// did not ask to hide dialogs. The list is returned the same way in all cases.
		if (components.isEmpty() && application.showModalPopupDialogs() && !hideDialogs) 
		{
			String message;
			if (this.useSelection) {
				if (SelectionPlugin.getInstance().getSelection().isEmpty())
				{
					message = "ItoSettings.EmptySelectionBasket";
				} else 
				{
					message = "ItoSettings.NoMatchingComponentsInSelectionBasket";
				}
				
			} else 
			{
				message = "ItoSettings.NoMatchingComponentsInModel";
			}

			ItoPlugin itoPlugin = ItoPlugin.getInstance();

			String title = itoPlugin.getString( "ItoSettings.NoComponents.Title" );
			message = itoPlugin.getString( message );

			ItoView itoView = itoPlugin.getView();
			JOptionPane.showMessageDialog( itoView.getViewPanel(), message, title, JOptionPane.INFORMATION_MESSAGE );
		}

		return components;
	}
	
	

	public Resource getTemplateResource() 
	{
		Resource resource = null;

		// A stored resource string takes precedence. The plain template file is used only when
		// there is none.
		if ( this.templateResourceString == null ) 
		{
			// Handle old file-based templates.
			File file = resolveTemplate();
			if (file != null) 
			{
				resource = new ResourceFile(file, ResourceType.InformationTakeoffTemplate.name());
			}
		} else 
		{
			resource = Resource.parse(this.templateResourceString);
		}
		
		return resource;
	}

	/**
	 * A null resource clears only the resource string, and the stored template file stays.
	 * Non-file resources also leave the template file as it was.
	 */
	public void setTemplateResourse( Resource resource )
	{
		if( resource != null )
		{
			this.templateResourceString = resource.getString();

			// Also store the template file.
			if( resource instanceof ResourceFile )
				setRelativeTemplate(((ResourceFile)resource).getFile());
		}
		else
		{
			this.templateResourceString = null;
		}
	}

	/**
	 * A relative template path that does not exist as given is resolved under the user data
	 * directory. Absolute or existing paths are returned unchanged.
	 */
	private File resolveTemplate()
	{
		File fixedFile = this.template;

		if (this.template != null && !this.template.exists() && !this.template.isAbsolute()) 
		{
			fixedFile = new File(Application.getUserDataDirectory(), this.template.getPath());
		}

		return fixedFile;
	}
	
	/**
	 * An absolute path inside the user data directory is stored relative to it. With data dir
	 * "/u/data", "/u/data/t/a.xlsx" becomes "t/a.xlsx". Other paths are stored as given.
	 */
	private void setRelativeTemplate(File template) 
	{
		if (template != null && template.isAbsolute()) 
		{
			File saPath = Application.getUserDataDirectory();
			File parent = template.getParentFile();
			while (parent != null) 
			{
				if (parent.equals(saPath)) 
				{
					String saString = saPath.getAbsolutePath();
					String templateString = template.getAbsolutePath();
					String subString = templateString.substring(saString.length());
					while (subString.startsWith(File.separator)) 
					{
						subString = subString.substring(1);
					}
					template = new File(subString);
					break;
				}
				parent = parent.getParentFile();
			}
		}
		this.template = template;
	}

	/**
	 * Get a boolean indicating whether Information Takeoff report generated is in plain or rich text form.
	 * 
	 * @return true if report is in plain text (simple html) format.
	 */
	public boolean isPlainReport() 
	{
		return this.isPlainReport;
	}

	public void setPlainReport(boolean isPlainReport) 
	{
		this.isPlainReport = isPlainReport;
	}

	public void addColumn(ItoColumn col) 
	{
		if ( col != null ) 
		{
			this.columns.add(col);
			refreshView( false );
		}
	}

	/**
	 * Returns the column specified by the provided column index.
	 * @param columnIndex Column index, in range [0,column count).
	 * @return Requested column or null if column index is out or range.
	 */
	public ItoColumn getColumn(int columnIndex)
	{
		if (0 <= columnIndex && columnIndex < columns.size())
			return columns.get(columnIndex);
		else
			return null;
	}

	/**
	 * Returns the column index specified by the column name.
	 * 
	 * @param columnName Column name
	 * @return Column index in range [0,column count) for valid name and -1 for name not found.
	 */
	public int getColumnIndex(String columnName)
	{
		// Returns the first column whose name matches exactly.
		if (columnName != null)
		{
			for (int i = 0; i < this.columns.size(); ++i)
			{
				String name = this.columns.get(i).getName();
				if (columnName.equals(name))
					return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the list of columns.
	 * 
	 * @return The <code>ArrayList</code> of ItoColumns
	 */
	public ArrayList<ItoColumn> getColumns() 
	{
		return this.columns;
	}

	public void insertColumn(int index, ItoColumn col) 
	{
		if ( index >= 0 && index <= this.columns.size() && col != null) 
		{
			this.columns.add(index, col);
			refreshView( false );
		}
	}

	/**
	 * The view is refreshed even when the swap is skipped because an index is out of range, as at
	 * index 0.
	 */
	public void moveColumnLeft(int index) 
	{
		swapColumns(index - 1, index);
		refreshView( true );
	}

	public void moveColumnRight(int index) 
	{
		swapColumns(index, index + 1);
		refreshView( true );
	}

	public void moveColumn(int fromIndex, int toIndex) 
	{
		// Both indexes refer to the list as it is before the move. For [A,B,C], moving 0 to 2
		// gives [B,C,A].
		if (fromIndex < 0 || fromIndex >= this.columns.size() || toIndex < 0 || toIndex >= this.columns.size()) 
		{
			return;
		}

		ItoColumn fromCol = this.columns.get(fromIndex);
		this.columns.remove(fromIndex);
		this.columns.add(toIndex, fromCol);

		refreshView( true );
	}

	public void removeColumn(int index) 
	{
		if ( index >= 0 && index < this.columns.size() ) 
		{
			this.columns.remove(index);
			refreshView( true );
		}
	}

	public void setColumn(int index, ItoColumn col) 
	{
		if (index >= 0 && index < this.columns.size() && col != null) 
		{
			this.columns.set(index, col);
			refreshView( false );
		}
	}

	public void setColumnName( int column, String name )
	{
		if( column >= 0 && column < this.columns.size() )
		{
			ItoColumn col = this.columns.get( column );
			col.setName(name);
			ProductModelHandlingPlugin.getInstance().setModelModified(false);
			ItoView view = ItoPlugin.getInstance().getView();
			view.update( this, ItoView.UpdateStyle.REPAINT_AND_VISUALIZE );
		}
	}

	public void swapColumns(int i, int j) 
	{
		if ( i >= 0 && i < this.columns.size() && j >= 0 && j < this.columns.size() ) 
		{
			ItoColumn temp = this.columns.get(i);
			this.columns.set(i, this.columns.get(j));
			this.columns.set(j, temp);

			refreshView( true );
		}
	}

	public Object getValue(int row, int column) 
	{
		Object retval = null;
		if ( column >= 0 && column < this.columns.size() && row >= 0 && row < this.rows.length ) 
		{
			retval = this.rows[row].getValue(column);
		}
		return retval;
	}

	public ItoRow[] getRows() 
	{
		return this.rows;
	}

	public void sortRows()
	{
		ProductModelHandlingPlugin model = ProductModelHandlingPlugin.getInstance();
		model.setModelModified(false);

		ItoView view = ItoPlugin.getInstance().getView();
		view.update(this, ItoView.UpdateStyle.REBUILD_AND_VISUALIZE);
	}
	
	/**
	 * Refresh the view and set modified flag to true.
	 * 
	 * @param rebuild if true and there are rows, the view will be rebuilt, otherwise cleared.
	 */
	private void refreshView( boolean rebuild ) 
	{
		ItoPlugin model = ItoPlugin.getInstance();
		if( model.getCurrentModel() == this ) 
		{
			ItoView view = model.getView();
			ItoView.UpdateStyle updateStyle;
			if( rebuild && getRows().length > 0 )
				updateStyle = ItoView.UpdateStyle.REBUILD_AND_VISUALIZE;
			else
				updateStyle = ItoView.UpdateStyle.CLEAR;
			view.update( this, updateStyle );
			setModified( true );
			ProductModelHandlingPlugin.getInstance().setModelModified( true );
		}
	}


	public void removeRows()
	{
		this.rows = new ItoRow[]{};
	}

	public void removeReferencesToDeletedComponents() 
	{
		if (this.rows != null) 
		{
			for (ItoRow row : rows) 
			{
				row.removeDeletedComponents();
			}
		}

		// columns may contain references to deleted components
		if ( columns != null ) 
		{
			for( ItoColumn column: columns ) 
			{
				column.removeDeletedComponents();
			}
		}
	}

	public void update() 
	{
		try
		{
			update( false );
		}
		catch (InterruptedException e)
		{
			// The takeoff is left empty; the thread keeps its interrupted state.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Does nothing in a viewer session. inSync is set only after a complete populate. An interrupt
	 * leaves the takeoff with no rows and rethrows the InterruptedException.
	 */
	public void update( boolean hideDialogs ) throws InterruptedException
	{
		if (!Session.isViewer()) 
		{
			try
			{
				this.populate(hideDialogs);
				setInSync(true);
			}
			catch (InterruptedException e) 
			{
				this.rows = new ItoRow[]{};

				throw e;
			}
		}
	}

	private ItoRow[] splitRowByRelations( ItoRow row, HashMap<ItoRow, ItoRow> duplicates, int visitedCount, int rowCount )
	{
		// Set any values possibly needed when splitting this row.
		row.computeGroupedValues(this, visitedCount, rowCount, new Integer[0]);

		List<ItoRow> splitRows = Collections.emptyList();
		List<Integer> groupedColumnIndexes = RowGrouper.getGroupedColumnIndexes( this.columns );
		if (!groupedColumnIndexes.isEmpty()) 
		{
			// Split the row using the grouped columns.
			splitRows = splitRowByColumns( row, visitedCount, rowCount, groupedColumnIndexes );
		}

		ItoRow[] rows;

		// An empty split result means the original row is used as is.
		if ( splitRows.isEmpty() ) 
		{
			// Nothing to split
			rows = new ItoRow[]{row};
		} 
		else 
		{
			rows = splitRows.toArray( new ItoRow[splitRows.size()] );
		}

		return rows;
	}

	/**
	 * Returns an empty list when the grouped keys form fewer than two groups. The caller then
	 * keeps the unsplit row.
	 */
	private List<ItoRow> splitRowByColumns( ItoRow row, int visitedCount, int rowCount, List<Integer> groupedColumns )
	{
		// Initial breakdown of the row components using the grouped columns.
		Multimap<List<GroupKey>,IComponent> rowMap = RowGrouper.mapComponentsByKeys(this.columns, groupedColumns, row.getComponents());

		// Collect all distinct group keys.
		Collection<GroupKey> allKeys = new HashSet<GroupKey>();
		for (List<GroupKey> keys : rowMap.keySet())
		{
			allKeys.addAll(keys);
		}

		HashMultimap groupsByKey = RowGrouper.groupKeys(allKeys);

		List<List<GroupKey>> groups = new ArrayList<List<GroupKey>>();
		RowGrouper.buildGroups(groupedColumns, groupsByKey, groups, null);

		// Only split when there are at least 2 groups.
		if (groups.size() > 1)
		{
			List<ItoRow> newRows = buildRowsFromGroups(rowMap, groups);

			// Update the grouped column values after the splitting.
			for (ItoRow newRow : newRows)
			{
				// Values are recomputed with the grouped columns passed in, after each new row got
				// its own key values from buildRowsFromGroups.
				newRow.computeGroupedValues(this, visitedCount, rowCount, groupedColumns.toArray(new Integer[groupedColumns.size()]));
			}

			return newRows;
		}

		return Collections.emptyList();
	}

	private List<ItoRow> buildRowsFromGroups( Multimap<List<GroupKey>,IComponent> rowMap, List<List<GroupKey>> groups )
	{
		ArrayList<ItoRow> rows = new ArrayList<ItoRow>( groups.size() );
		
		for( List<GroupKey> group : groups )
		{
			// Add all components belonging to the group to the split row.
			Collection<IComponent> splittedComponents = RowGrouper.getComponentsForKeys( group, rowMap );
			
			ItoRow newRow = new ItoRow( this, splittedComponents );

			// Set the splitting values to the new row.
			for (GroupKey key : group)
			{
				newRow.setValue(key.getValue(), key.getColumnIndex());
			}

			rows.add( newRow );
		}
		return rows;
	}

	/**
	 * Stops the current update if the thread has been interrupted.
	 */
	private void checkInterrupted() throws InterruptedException
	{
		if (Thread.currentThread().isInterrupted())
		{
			throw new InterruptedException();
		}
	}

	/**
	 * Fills columns [visitedCount, rowCount) for rows made from the given components. The rows are
	 * inserted at startInd and the number of rows added is returned. Only the added range is
	 * sorted, so rows outside it keep their place.
	 */
	private int addRowsForComponents(final int startInd,
			final int visitedCount, final int rowCount,
			final ArrayList<ItoRow> rows,
			final Collection<IComponent> components, final boolean group,
			final String progressTitle) throws InterruptedException {
		// Keep track of all rows added.
		final int oldSize = rows.size();
		int ind = startInd;
		int cnt = 0;//progress count
		PerspectiveStatus ps = Application.getApplication().getStatus();
		try {
			ps.startProgress(progressTitle, components.size());
			if (group) // sort together
			{
				// With grouping, rows that are equal as map keys merge into one, and later
				// components are added to the row already stored. Map order is not kept; the sort
				// at the end fixes the order.
				HashMap<ItoRow, ItoRow> duplicates = new HashMap<>(1001);

					for (IComponent comp : components) {
						checkInterrupted();
						ItoRow row = new ItoRow(this, comp);
						ItoRow[] splitRows = splitRowByRelations(row,
								duplicates, visitedCount, rowCount);

						for (ItoRow subRow : splitRows) {
							ItoRow existingRow = duplicates.get(subRow);
							if (existingRow != null) {
								existingRow.addComponent(comp);
							} else {
								duplicates.put(subRow, subRow);
							}
						}
						ps.updateProgress(progressTitle, cnt++);
					}

					Collection<ItoRow> dups = duplicates.values();
					rows.addAll(ind, dups);
					ind += dups.size();

					// Ungrouped values are computed only after merging, so each merged row sees
					// all of its components.
					cnt = 0;
					for (int i = startInd; i < ind; ++i) {
						checkInterrupted();
						final ItoRow row = rows.get(i);

						row.computeUngroupedValues(this, visitedCount, rowCount);
						ps.updateProgress(progressTitle, cnt++);
					}
				ps.endProgress(progressTitle);
			} else
			{
				rows.ensureCapacity(rows.size() + components.size());

				// The scan stops at the first hyperlink column in the range. One such column is
				// enough to switch every component to the one-row-per-hyperlink path.
				boolean isHyperlinkColumn = false;
				for (int i = visitedCount; i < rowCount; ++i) {
					if (isHyperlinkColumn)
						break;
					isHyperlinkColumn |= isHyperlinkColumn(i);
				}

				for (IComponent comp : components) {
					checkInterrupted();

					ItoRow row = new ItoRow(this, comp);

					if (isHyperlinkColumn) {
						Item item = (Item) comp;
						Hyperlink[] hyperlings = item.getSortedHyperlinks();

						// A component with no hyperlinks still gets a single row.
						if (hyperlings.length > 0) {
							// One row for each hyperlink of the component.
							for (Hyperlink hyp : hyperlings) {
								ItoRow r = new ItoRow(this, comp);

								r.computeGroupedValues(this, visitedCount,
										rowCount, new Integer[]{});
								r.computeUngroupedValues(this, visitedCount,
										rowCount);

								// Only hyperlink columns take their value from the hyperlink.
								// Other columns keep the values computed for the component.
								for (int i = visitedCount; i < rowCount; ++i) {
									if (isHyperlinkColumn(i)) {
										Object o = getColumn(i)
												.getValue(hyp);
										r.setValue(o, i);
									}
								}

								rows.add(ind++, r);
							}
						} else {
							row.computeGroupedValues(this, visitedCount,
									rowCount, new Integer[]{});
							row.computeUngroupedValues(this, visitedCount,
									rowCount);

							rows.add(ind++, row);
						}
					} else {
						row.computeGroupedValues(this, visitedCount, rowCount,
								new Integer[]{});
						row.computeUngroupedValues(this, visitedCount, rowCount);

						rows.add(ind++, row);
					}

					ps.updateProgress(progressTitle, cnt++);
				}
			}

			// Remove visited state from the handled columns.
			for (int i = visitedCount; i < rowCount; ++i) {
				ItoColumn column = columns.get(i);
				column.setVisited(false);
			}

			// Compute scripted values for the added rows only.
			for (int i = startInd; i < ind; ++i) {
				checkInterrupted();
				// A false result stops scripted computation for the remaining added rows.
				if (!rows.get(i).computeScriptedValues(this, visitedCount,
						rowCount)) {
					break;
				}
				ps.updateProgress(progressTitle, cnt++);
			}

			// Sort the added rows.
			Collections.sort(rows.subList(startInd, startInd
							+ (rows.size() - oldSize)), new ItoRowComparator(
							this));

			return rows.size() - oldSize;
		} finally {
			ps.endProgress(progressTitle);
		}
	}

	private boolean isHyperlinkColumn(int i) {
		if (columns.get(i) instanceof IdentificationTypeColumn) {

			IdentificationTypeColumn identCol = (IdentificationTypeColumn) columns
					.get(i);
			if (identCol.getColumnType() == IdentificationTypeColumn.ColumnType.HYPERLINK) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the index of the first relation column at or after visitedCount, or the column count
	 * when there is none. The result is the exclusive end of the column range for one level.
	 */
	private int findRelationColumn(int visitedCount) 
	{
		for (int i = visitedCount; i < this.columns.size(); ++i) 
		{
			if (this.columns.get(i) instanceof RelationColumn) 
			{
				return i;
			}
		}

		return this.columns.size();
	}



	/**
	 * Rows are emptied before the rebuild, so during the update the takeoff reports no rows and
	 * isInSync reports true.
	 */
	private void populate ( boolean hideDialogs ) throws InterruptedException
	{
		ItoPlugin plugin = ItoPlugin.getInstance();
		String plgTitle = plugin.getView().getName();

		this.rows = new ItoRow[0];

		// Find pre-filtered components in given context.
		Collection<IComponent> components = getItoComponents(hideDialogs);

		// Start creating top level rows.
		ArrayList<ItoRow> rowList = new ArrayList<>();
		// Top level rows fill only the columns before the first relation column. Relation columns
		// fill the rest.
		int rowCount = findRelationColumn(0);
		addRowsForComponents(0, 0, rowCount, rowList, components, this.useGrouping, plgTitle );

		// Handle relation columns
		applyRelationColumns(plgTitle, rowList);

		// Remove empty rows
		Iterator<ItoRow> iter = rowList.iterator();
		// Rows whose values are all null are dropped before IDs are assigned.
		while (iter.hasNext()) 
		{
			if (iter.next().allValuesNull()) 
			{
				iter.remove();
			}
		}

		// Assigning rows
		this.rows = rowList.toArray(new ItoRow[rowList.size()]);

		// Regenerate row ID:s
		for (int i = 0; i < this.rows.length; ++i) 
		{
			this.rows[i].setId(i);
		}

		// Reset custom coloring
		for ( ItoColumn col: columns ) 
		{
			if (col instanceof CustomColorColumn)
			{
				CustomColorColumn customCol = (CustomColorColumn) col;
				customCol.resetValues(this);
			}
		}

		// Updating does not count as a modification of the model.
		ProductModelHandlingPlugin model = ProductModelHandlingPlugin.getInstance();
		model.setModelModified( false );
	}

	private void applyRelationColumns( String progressTitle, ArrayList<ItoRow> rows ) throws InterruptedException
	{
		// Handle relation columns...
		for ( int ind = 0; ind < this.columns.size(); ++ind ) 
		{
			ItoColumn colum = this.columns.get(ind);
			if (colum instanceof RelationColumn) 
			{
				RelationColumn relCol = (RelationColumn) colum;

				// Each relation column handles the columns from itself up to the next relation
				// column. With columns [Name, Rel1, A, Rel2, B], Rel1 handles indexes 1..2 and
				// Rel2 handles 3..4.
				final int visitedCount = ind;
				final int rowCount = findRelationColumn(visitedCount + 1);

				// For each existing row, add rows for the related components.
				for( int i= 0; i< rows.size();++i ) 
				{
					checkInterrupted();
					ItoRow row = rows.get( i );
					Collection<IComponent> related = relCol.getRelated( row );
					if( related.isEmpty() )
						continue;
					// Add related components underneath the parent row.
					int startInd = i + 1;
					boolean group = this.useGrouping && relCol.isUsedInGrouping();

					// Create rows for the given components and
					// calculate all possible column values for them.
					int newRowAmount = addRowsForComponents(startInd, visitedCount, rowCount, rows, related, group,progressTitle);

					// The new rows already count as handled for this relation column. Together
					// with the increments below, the outer loop moves on to the row after the last
					// added one. With parent i=4 and 3 added rows, the next parent checked is 8.
					// Later relation columns still visit these rows.
					i = startInd - 1;
					// And loop addition requires total length.
					newRowAmount += startInd;

					for( int j = startInd; j < newRowAmount; ++j) 
					{
						checkInterrupted();
						row = rows.get(j);

						// Set the relation column value of each added row.
						row.setValue( relCol.describeComponents(row), visitedCount );

						// Skip the added rows in the outer loop.
						i++;
					}
				}
			}
		}
	}

	/**
	 * Replaces old classification color columns with custom color columns
	 * referring to the first classification column.
	 */
	private void convertClassificationColorColumns()
	{
		ItoColumn classificationColumn = null;
		for (int i = 0; i < this.columns.size(); ++i)
		{
			ItoColumn column = this.columns.get(i);
			if (column instanceof ClassificationColumn)
			{
				classificationColumn = column;
				break;
			}
		}

		for (int i = 0; i < this.columns.size(); ++i)
		{
			ItoColumn column = this.columns.get(i);
			if (column instanceof ClassificationColorColumn)
			{
				CustomColorColumn colorColumn = new CustomColorColumn();
				colorColumn.setName(column.getName());
				colorColumn.setReferredColumn(classificationColumn);
				this.columns.set(i, colorColumn);
			}
		}
	}

			/**
			 * Reads every field by name from the stream so that files written by older layouts
			 * still load. A field missing from the stream falls back to the given default. The
			 * transient filter cache is not read, so the first filter use rebuilds it.
			 */
			private void readObject( ObjectInputStream stream ) throws IOException, ClassNotFoundException
			{
			ObjectInputStream.GetField fields = stream.readFields();
			ObjectStreamClass serializedClass = fields.getObjectStreamClass();

			this.name = (String)fields.get("name", null);
			this.description = "";
			if( serializedClass.getField( "description" ) != null )
				this.description  = (String)fields.get( "description", "" );
			this.preCheckedRuleNames = new ArrayList<>(2);
			if( serializedClass.getField( "preCheckedRuleNames" ) != null )
				this.preCheckedRuleNames = (ArrayList<String>)fields.get( "preCheckedRuleNames", null );
			this.columns = (ArrayList<ItoColumn>)fields.get("columns", null);
			this.rows = (ItoRow[])fields.get("rows", null);
			this.template = (File)fields.get("template", null);
			this.reportTitle = (String)fields.get("reportTitle", null);
			if (serializedClass.getField("templateResourceString") != null)
				this.templateResourceString = (String) fields.get("templateResourceString", null);

			if( serializedClass.getField( "pluginTasks" ) != null )
				this.pluginTasks = (ArrayList<PluginTask>)fields.get( "pluginTasks", null );

			this.inSync = fields.get( "inSync", true );

			this.isPlainReport = fields.get( "isPlainReport", true );

			this.useGrouping = fields.get( "useGrouping", true );
			this.useSelection = fields.get( "useSelection", false );

			if (this.description == null) 
			{
				this.description = "";
			}
			
			// Create plug-in tasks from the old rule names if there are no plug-in tasks.
			List<PluginTask> tasks = getPluginTasks();
			if (this.preCheckedRuleNames.size() > 0 && tasks.isEmpty())
			{
				tasks = new ArrayList<PluginTask>(this.preCheckedRuleNames.size());
				for( String ruleName: this.preCheckedRuleNames )
				{
					ResourceFile resource = new ResourceFile( new File( ruleName ), ResourceType.Ruleset.name() );
					PluginTask task = new RulesetPluginTask( resource );
					tasks.add( task );
				}
				setPluginTasks(tasks);
			}
			this.preCheckedRuleNames.clear();

			// Runs on every load, so a stored classification color column never survives as that
			// type.
			convertClassificationColorColumns();
			
			// Older versions stored classes and disciplines instead of filters.
			boolean hasFilter = serializedClass.getField( "filters" ) != null;
			if (hasFilter) 
			{
				this.filters = (Vector<ClassAndPropertyFilter>)fields.get("filters", null);
			}
			else
			{
				BuildingIndustryDomains[] domainArray = new BuildingIndustryDomains[0];
				if( serializedClass.getField( "domains" ) != null )
					domainArray = (BuildingIndustryDomains[])fields.get( "domains", null );
				
				HashSet<Class<?>> classes = new HashSet<>();
				if( serializedClass.getField( "componentClasses" ) != null )
					classes = (HashSet<Class<?>>)fields.get( "componentClasses", null );

				this.filters = FilteringUtils.convertClassesAndDisciplinesToFilter(domainArray, classes);
			}

			if (this.filters == null)
			{
				this.filters = new Vector<>();
			}


			// Older versions had an option for not reporting composite components.
			boolean hasCompositeSetting = (serializedClass.getField("reportCompositeComponents") != null);
			// A field no longer declared in this class can only be read when the stream holds it,
			// so the presence check has to come first. When the setting is absent, composites are
			// reported.
			boolean reportComposites = hasCompositeSetting ? ((Boolean)fields.get("reportCompositeComponents", true)) : true;
			if (hasCompositeSetting && !reportComposites)
			{
				// Exclude components that are decomposed.
				ClassAndPropertyFilter compositeFilter = new ClassAndPropertyFilter();
				compositeFilter.setClazz(Entity.class);
				compositeFilter.setFilterState(ClassAndPropertyFilter.FilterState.exclude);
				compositeFilter.setPropertyReference(new RelationPropertyReference(RelationReference.getRelationReference(SDecomposes.class, null), false, false));
				compositeFilter.setOperator(Operators.IS_NOT_EMPTY);

				// Inserted first so this exclusion sits ahead of the filters read from the stream.
				this.filters.insertElementAt(compositeFilter, 0);
			}
			}

			/**
			 * Before the default write, the deprecated classes and disciplines fields are filled
			 * from the current filters, so older readers get their old form of the filter data.
			 * They are set back to null afterwards so the live object never keeps them.
			 */
			private void writeObject(ObjectOutputStream stream) throws IOException
			{

		this.componentClasses = new HashSet<>(FilteringUtils.getComponentClasses(this.filters));
		this.domains = FilteringUtils.getDisciplines(this.filters);

		// Default serialization.
		stream.defaultWriteObject();

		// Clear out deprecated fields.
		this.componentClasses = null;
		this.domains = null;
			}

	/**
	 * Store internal relations names in case of a valid user-defined relation.
	 * 
	 */

	public void storeRelationNames()
	{
		// Relation names for the columns, null for other columns.
		ArrayList<String> names = new ArrayList<>();
		for (ItoColumn column : getColumns()) 
		{
			String relationName = null;
			if (column instanceof RelationColumn) 
			{
				RelationColumn relCol = (RelationColumn) column;
				RelationReference relRef = relCol.getRelationReference();
				if (relRef.isUserDefinedRelation()) 
				{
					@SuppressWarnings("unchecked")
					Enum<UserDefinedRelations> enumType = (Enum<UserDefinedRelations>) relRef
							.getRelationEnum();
					relationName = enumType.name();
				}
			}
			names.add(relationName);
		}
		// Remove old container and construct new one.
		String[] keys = new String[names.size()];
		names.toArray(keys);
		removeExtensionProperty("RELATION_NAMES");
		PropertySet ps = new PropertySet(this);
		ps.addProperty("NAMES", new ObjectProperty<>(this, keys));
		addExtensionProperty("RELATION_NAMES", ps);
	}

	/**
	 * Names are matched to columns by index. Extra names with no column are skipped. The stored
	 * property is always removed afterwards.
	 */
	public void restoreRelationNames()
	{
		PropertySet ps = (PropertySet) getExtensionProperty("RELATION_NAMES");
		if (ps != null) 
		{
			ObjectProperty<String[]> prop = (ObjectProperty<String[]>) ps.getProperty("NAMES");
			String[] names = prop.getValue();
			// Iterate over names and find matching relation columns.
			for (int i = 0; i < names.length; ++i) 
			{
				ItoColumn col = getColumn(i);
				if (names[i] != null && col instanceof RelationColumn) 
				{
					// A name that is not a constant of the enum makes valueOf throw.
					UserDefinedRelations userEnum = UserDefinedRelations.valueOf(names[i]);
					RelationColumn relCol = (RelationColumn) col;
					// User-defined relations always have interfaces as classes.
					RelationReference relRef = RelationReference.getRelationReference(HasDatabaseProperties.class, userEnum);
					relCol.setRelationReference(relRef);
				}
			}
		}
		removeExtensionProperty("RELATION_NAMES");
	}

	/**
	 * Returns a read-only view, not a copy, so it reflects later changes to the task list.
	 */
	public List<PluginTask> getPluginTasks()
	{
		List<PluginTask> tasks;
		if( this.pluginTasks != null )
			tasks = Collections.unmodifiableList( this.pluginTasks );
		else
			tasks = Collections.emptyList();
		return tasks;
	}

	/**
	 * A null or empty list stores null. Either way the takeoff is marked modified.
	 */
	public void setPluginTasks(List<PluginTask> pluginTasks)
	{
		// Defensive copy
		if( pluginTasks != null && !pluginTasks.isEmpty() )
		{
			if( this.pluginTasks == null )
				this.pluginTasks = new ArrayList<PluginTask>( pluginTasks );
			else
			{
				this.pluginTasks.clear();
				this.pluginTasks.addAll(pluginTasks);
			}
		}
		else
		{
			this.pluginTasks = null;
		}

		setModified();
	}

	/**
	 * Appends to the caller's collection. No discipline task is added when the domains are empty
	 * or include ANY. Each classification column adds its own task, so the same classification can
	 * appear more than once.
	 */
	public void getDefaultPluginTasks(Collection<PluginTask> pluginTasks)
	{
		// Add a discipline task unless the filters allow any discipline.
		Collection<BuildingIndustryDomains> domains = FilteringUtils.getDomains(this.filters);
		if (!domains.isEmpty() && !domains.contains(BuildingIndustryDomains.ANY))
		{
			DisciplinePluginTask task = new DisciplinePluginTask(domains);
			pluginTasks.add(task);
		}

		for (ItoColumn col : getColumns())
		{
			if (col instanceof ClassificationColumn)
			{
				pluginTasks.add(new ClassificationPluginTask(((ClassificationColumn)col).getClassification()));
			}
		}
	}

	/**
	 * Always reports in sync when there are no rows, whatever the flag says.
	 */
	public boolean isInSync()
	{
		// Always in sync when there are no rows.
		ItoRow[] rows = getRows();
		return this.inSync || rows == null || rows.length == 0;
	}

	public void setInSync(boolean inSync)
	{
		this.inSync = inSync;
	}
}
