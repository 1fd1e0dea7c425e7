package com.renlerex.saf.plugins.componentviewerplugin.ui;

import com.renlerex.sae.redox.Item;
import com.renlerex.sae.renlerex.SBoundedBy;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SProvides;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SSpaceBoundary;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.ui.SafTable;
import com.renlerex.saf.plugins.componentviewerplugin.ComponentViewerPlugin;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.AreaFormat;
import com.renlerex.saf.plugins.unitsettingplugin.FormattedTableCellRenderer;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.AbstractTableModel;

/**
 * Panel allowing the display of information related to the boundaries of a space.
 * 
 */
class SpaceBoundaryPanel extends JPanel
{
    /**
     * Serialization identifier.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * The table used to show different space boundaries.
     */
    private SpaceBoundaryTable spaceBoundaryTable;
    
    /**
     * Constructor. Creates a new <tt>SpaceBoundaryPanel</tt> which shows the boundaries of the
     * parameter space.
     * 
     * @param space The space whose boundaries will be shown.
     */
    SpaceBoundaryPanel(final SSpace space)
    {
        setLayout(new BorderLayout());
        // The table and its model are built once for this space; the panel does not observe later
        // changes.
        spaceBoundaryTable = new SpaceBoundaryTable(space);
        add(Ui.createScrollPane(spaceBoundaryTable), BorderLayout.CENTER);
    }

    /**
     * Returns all the selected boundaries.
     * 
     * @return All the currently selected boundaries.
     */
    Collection<SSpaceBoundary> getSelectedBoundaries()
    {
        int[] rows = spaceBoundaryTable.getSelectedRows();
        ArrayList<SSpaceBoundary> result = new ArrayList<SSpaceBoundary>();
        // Selected view row indices are passed unchanged to the model as row indices.
        result.addAll(((SpaceBoundaryTable.SpaceBoundaryTableModel)spaceBoundaryTable.getModel()).getBoundariesAt(rows));
        return result;
    }
    
    /**
     * A table used to show the boundaries of a space.
     */
    @ExtensionInterface
    private static class SpaceBoundaryTable extends SafTable
    {
        /**
         * Serialization identifier.
         */
        private static final long serialVersionUID = 1L;
        
        /**
         * The highlight task.
         */
        private final HighlightTask task = new HighlightTask();
        
        /**
         * The <tt>SSpace</tt> whose boundaries are shown in this table.
         */
        private final SSpace space;

        /**
         * Constructor. Constructs a new <tt>SpaceBoundaryTable</tt> with a
         * SpaceBoundaryTableModel that shows the boundaries of the parameter <tt>SSpace</tt>.
         * 
         * @param space The space whose space boundaries will be shown in this table.
         */
        SpaceBoundaryTable(final SSpace space)
        {
            this.space = space;
            // Renderers are chosen by column class: the area column is declared AreaFormat
            // although its cells hold Double totals, and the first column holds Class objects.
            setDefaultRenderer(
                    AreaFormat.class,
                    new FormattedTableCellRenderer(UnitSettingPlugin.getInstance().getAreaFormat()));
            setDefaultRenderer(
                    Class.class,
                    Ui.getClassTableCellRenderer());
            setModel(new SpaceBoundaryTableModel(space));
            addMouseListener(new TableClickListener(this));
        }
        
        /*
         * (non-Javadoc)
         * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
         */
        public void valueChanged(ListSelectionEvent e)
        {
            // Base selection handling runs first. Visualization waits until the selection stops
            // adjusting, so a drag triggers it once.
            super.valueChanged(e);
            if (!e.getValueIsAdjusting())
            {
                SpaceBoundaryTableModel model = (SpaceBoundaryTableModel)getModel();
                int[] rows = getSelectedRows();
                // An empty selection leaves the current visualization unchanged.
                if (rows.length > 0)
                {
                    Collection components = model.getBoundariesAt(rows);
                    // The same task instance is reused, and each selection overwrites its fields.
                    task.boundaries = components;
                    task.space = space;
                    VisualizationPlugin.getInstance().visualize(task);
                }
            }
        }
        
        /**
         * A listener capable of performing the zoom actions when the table's corresponding rows are
         * double-clicked.
         */
        private static final class TableClickListener extends MouseAdapter
        {
            /**
             * The table from which we listen to mouse events.
             */
            private final SpaceBoundaryTable table;
            
            /**
             * Constructor. Constructs a new <tt>TableClickListener</tt> given the table that should
             * be listened to for mouse events.
             * 
             * @param table The table to listen to.
             */
            TableClickListener(final SpaceBoundaryTable table)
            {
                this.table = table;
            }

            /*
             * (non-Javadoc)
             * @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent)
             */
            public void mouseClicked(MouseEvent e)
            {
                // Only a left double-click zooms, and only to the boundaries of the single
                // selected row.
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2)
                {
                    int selectedRow = table.getSelectedRow();
                    if (selectedRow < 0)
                    {
                        return;
                    }
                    Collection components = ((SpaceBoundaryTableModel)table.getModel()).getBoundariesAt(
                            new int[] {selectedRow});
                    Java3dPlugin java3dPlugin = Java3dPlugin.getInstance();
                    java3dPlugin.getCamera().lookAtComponents(components, true);
                }
            }           
        }
        
        /**
         * The visualization task for showing the space with its associated boundaries.
         */
        private static class HighlightTask extends VisualizationTask
        {
            /**
             * The boundaries that should be shown.
             */
            Collection<SSpaceBoundary> boundaries = null;
            
            /**
             * The space that should be shown.
             */
            public SSpace space;
            
            /*
             * (non-Javadoc)
             * @see com.renlerex.saf.plugins.visualizationplugin.VisualizationTask#visualize(com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface)
             */
            public void visualize(VisualizationInterface vi)             
            {
                // Null until the first selection, so an earlier run changes nothing.
                if (boundaries != null)
                {
                    // Everything is hidden first, so only the space and the selected boundaries
                    // remain visible.
                    vi.resetHighlighted();
                    vi.setVisible(false);
                    vi.setVisible(space, true);
                    vi.setVisible(boundaries, true);
                }
            }
        }
        
        /**
         * A table model that is capable of showing the boundaries belonging to one particular
         * space.
         */
        private static class SpaceBoundaryTableModel extends AbstractTableModel
        {
            /**
             * Serialization identifier.
             */
            private static final long serialVersionUID = 1L;
            
            /**
             * The classes related to each column in the model.
             */
            private static Class[] columnClasses = {
                Class.class, String.class, AreaFormat.class};
            
            /**
             * The rows of the model.
             */
            private Vector<Vector<Object>> rows;
            
            /**
             * The names of each of the columns.
             */
            private String[] columnNames;
            
            /**
             * Constructor. Constructs a new <code>SpaceBoundaryTableModel</code> which is capable of showing
             * the boundaries that belong to a particular <code>SSpace</code>.
             * 
             * @param space The space whose boundaries should be shown in the table.
             */
            SpaceBoundaryTableModel(final SSpace space)
            {
                // Only boundaries reached forward through SBoundedBy and of type SSpaceBoundary
                // are listed.
                SortedSet<SSpaceBoundary> boundaries = space.getRelated(
                    SBoundedBy.class, true,
                    SSpaceBoundary.class);
                HashMap<Class<?>, HashMap<String, Set<SSpaceBoundary>>> boundariesGroupedByType = groupByType(boundaries);
                rows = new Vector<Vector<Object>>(boundaries.size());
                Iterator<Class<?>> classNames = boundariesGroupedByType.keySet().iterator();
                while (classNames.hasNext()) {
                    Class<?> type = classNames.next();
                    HashMap<String, Set<SSpaceBoundary>> boundariesOfClass =
                        boundariesGroupedByType.get(type);
                    Iterator<String> typeNames = boundariesOfClass.keySet().iterator();
                    while (typeNames.hasNext()) {
                        String typeName = typeNames.next();
                        Vector<Object> vector = new Vector<Object>();
                        rows.add(vector);
                        // The Object.class key for boundaries without provided entities becomes
                        // null, which RowComparator sorts last.
                        if (type != Object.class) {
                            vector.add(type);
                        } else {
                            vector.add(null);
                        }
                        vector.add(typeName);
                        Set<SSpaceBoundary> bs = boundariesOfClass.get(typeName);
                        // Sum of the group's boundary areas; for example, boundaries of 2.5, 4.0
                        // and 1.5 give 8.0 in the area column.
                        double totalArea = 0;
                        for (SSpaceBoundary ssb : boundariesOfClass.get(typeName)) {
                            totalArea += ssb.area.getDoubleValue();
                        }
                        vector.add(new Double(totalArea));
                        // Index 3 is read back by getBoundariesAt, which casts it to HashSet.
                        // groupByType creates every set as a HashSet.
                        vector.add(bs);
                       
                    }
                }
                // Rows are sorted by class only. The sort is stable, so rows of one class keep the
                // HashMap's arbitrary order of type names.
                Collections.sort(rows, new RowComparator());
                ComponentViewerPlugin viewerPlugin = ComponentViewerPlugin.getInstance();      
                columnNames = new String[] {
                    viewerPlugin.getString("SpaceBoundaryTableModel.ComponentColumn.Name"),
                    viewerPlugin.getString("SpaceBoundaryTableModel.TypeColumn.Name"),
                    viewerPlugin.getString("SpaceBoundaryTableModel.AreaColumn.Name")
                };
            }
            
            /**
             * Returns the boundaries at the specified rows.
             * 
             * @param rowIndices The rows whose boundaries should be returned.
             * @return A collection of the <tt>SSpaceBoundary</tt> at the specified rows.
             */
            private Collection<SSpaceBoundary> getBoundariesAt(final int[] rowIndices)
            {
                // Null or empty input gives an immutable empty list. A boundary in several
                // selected rows appears once per row.
                if (rowIndices != null && rowIndices.length > 0)
                {
                    ArrayList<SSpaceBoundary> result = new ArrayList<SSpaceBoundary>();
                    for (int index = 0; index < rowIndices.length; index++)
                    {
                        Vector<Object> row = rows.get(rowIndices[index]);
                        Object bs = row.get(3);
                        result.addAll((HashSet<SSpaceBoundary>) bs);
                    }
                    return result;
                }
                else
                {               
                    return Collections.emptyList();
                }
            }

            /*
             * (non-Javadoc)
             * @see javax.swing.table.TableModel#getColumnCount()
             */
            public int getColumnCount()
            {
                return 3;
            }
            
            /*
             * (non-Javadoc)
             * @see javax.swing.table.DefaultTableModel#getColumnClass(int)
             */
            public Class<?> getColumnClass(int column)
            {
                return columnClasses[column];
            }
            
            /*
             * Returns the boundaries grouped by the class and type of the entities related
             * through SProvides. Boundaries without such entities are grouped under
             * Object.class with an empty type.
             * 
             * @param boundaries The boundaries to be used in the grouping.
             * @return The boundaries grouped by type.
             */
            private HashMap<Class<?>, HashMap<String, Set<SSpaceBoundary>>> 
                groupByType(SortedSet<SSpaceBoundary> boundaries)
            {
                // Boundaries are keyed first by the runtime class of each provided entity, then by
                // its type string. A boundary providing several entities is placed in each
                // matching group; within one group the set keeps it once.
                HashMap<Class<?>, HashMap<String, Set<SSpaceBoundary>>> result = 
                    new HashMap<Class<?>, HashMap<String, Set<SSpaceBoundary>>>();
                Iterator<SSpaceBoundary> iterator = boundaries.iterator();
                while(iterator.hasNext()) {

                    SSpaceBoundary boundary = iterator.next();
                    SortedSet<Item> provided = boundary.getRelated(SProvides.class, false);
                    if (! provided.isEmpty()) {
                        Iterator<Item> iterator2 = provided.iterator();
                        while (iterator2.hasNext()) {

                            Item other = iterator2.next();
                            // Provided items that are not SEntity are skipped. A boundary whose
                            // provided items are all of that kind appears in no row.
                            if (other instanceof SEntity) {
                                SEntity se = (SEntity) other;
                                String type = se.getType(true);
                                HashMap<String, Set<SSpaceBoundary>> hs = result.get(se.getClass());
                                if (hs == null) {
                                    hs = new HashMap<String, Set<SSpaceBoundary>>();
                                    result.put(se.getClass(), hs);
                                }
                                Set<SSpaceBoundary> bs = hs.get(type);
                                if (bs == null) {
                                    bs = new HashSet<SSpaceBoundary>();
                                    hs.put(type, bs);
                                }
                                bs.add(boundary);

                            }
                        }
                    }


                    else{
                        // Boundaries with nothing provided share one group under Object.class with
                        // an empty type name.
                        HashMap<String, Set<SSpaceBoundary>> hs = result.get(Object.class);
                        String type = "";
                        if (hs == null) {
                            hs = new HashMap<String, Set<SSpaceBoundary>>();
                            result.put(Object.class, hs);
                        }
                        Set<SSpaceBoundary> bs = hs.get(type);
                        if (bs == null) {
                            bs = new HashSet<SSpaceBoundary>();
                            hs.put(type, bs);
                        }
                        bs.add(boundary);

                    }
                }
                return result;
            }

            /*
             * (non-Javadoc)
             * @see javax.swing.table.TableModel#getColumnName(int)
             */
            public String getColumnName(int column)
            {
                return columnNames[column];
            }
            
            /*
             * (non-Javadoc)
             * @see javax.swing.table.TableModel#getRowCount()
             */
            public int getRowCount()
            {
                return rows.size();
            }
            
            /*
             * (non-Javadoc)
             * @see javax.swing.table.TableModel#getValueAt(int, int)
             */
            public Object getValueAt(int row, int column)
            {
                return rows.get(row).get(column);
            }
        }
        
        /*
         * Orders rows by the class in their first column; rows without a class come last.
         */
        private static class RowComparator implements Comparator  {
            
            public int compareRows(Vector<Object> r1, Vector<Object> r2) {

                Class<?> c1 = (Class<?>)r1.get(0);
                Class<?> c2 = (Class<?>)r2.get(0);
                // Identical classes, including two nulls, are equal. A null class sorts after
                // every class.
                if (c1 == c2) {
                    return 0;
                }
                if (c1 == null) {
                    return 1;
                }
                if (c2 == null) {
                    return -1;
                }
                return SEntity.getClassNameComparor().compare(c1, c2);
            }
            
            public int compare(Object r1, Object r2) {

                // The raw Comparator receives row vectors from Collections.sort on rows; any other
                // argument type fails the cast.
                return compareRows((Vector<Object>)r1, (Vector<Object>)r2);
            }
        }
    }
}
