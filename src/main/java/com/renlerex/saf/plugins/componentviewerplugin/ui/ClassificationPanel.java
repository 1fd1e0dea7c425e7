/*
 * Builds a read-only table panel for one of three sources. The three sources are an entity's
 * classification references, every reference of a classification file with a count of the entities
 * it classifies, or the items classified by one reference. Each constructor turns its source into
 * one row of objects per reference or item, takes localized column titles from the plugin, and
 * hands both to initTable. initTable sorts the rows with RowComparator, installs them in a
 * DefaultTableModel and shows every cell through ClassificationRenderer inside a scroll pane.
 */
package com.renlerex.saf.plugins.componentviewerplugin.ui;

import com.renlerex.sae.redox.Item;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.ui.SafTable;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationReference;
import com.renlerex.saf.plugins.classificationplugin.Classifies;
import com.renlerex.saf.plugins.componentviewerplugin.ComponentViewerPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Collections;
import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Panel for presenting an {@link com.renlerex.sae.renlerex.SEntity SEntity}'s related
 * classification items.
 * 
 * @see com.renlerex.sae.renlerex.SEntity
 * @see com.renlerex.saf.plugins.classificationplugin.Classification
 * @see com.renlerex.saf.plugins.classificationplugin.ClassificationReference
 */
@ExtensionInterface
final class ClassificationPanel
	extends JPanel
{
	private static final long serialVersionUID = 1L;

	/**
	 * Table showing the classification data.
	 */
	private final SafTable table = new SafTable();

	/**
	 * Compares vectors element by element. Uses {@link Comparable} for non-null elements.
	 */
	private static final class RowComparator
		implements Comparator
	{
		RowComparator()
		{
			super();
		}

		/**
		 * Orders two rows by their first differing column, so earlier columns take priority. For
		 * example, ["A", null] against ["A", "x"] ties at index 0, and at index 1 the null e1
		 * gives 1, so the row with the null sorts after. Only the shorter row's length is
		 * compared, so rows that agree on that prefix count as equal.
		 */
		private int compareRows(final Vector<Object> o1, final Vector<Object> o2)
		{
			final int n = Math.min(o1.size(), o2.size());
			int retV = 0;
			// Stops at the first column that breaks the tie.
			for (int i = 0; i < n && retV == 0; i++)
			{
				final Object e1 = o1.get(i);
				final Object e2 = o2.get(i);
				if (e1 instanceof Comparable && e2 instanceof Comparable)
				{
					@SuppressWarnings("unchecked")
					final int result = ((Comparable) e1).compareTo((Comparable) e2);
					retV = result;
				}
				else if (e1 != null)
				{
					// A non-null e1 that cannot be compared ranks before e2.
					retV = -1;
				}
				else if (e2 != null)
				{
					// Both null leaves 0, and the loop moves on to the next column.
					retV = 1;
				}
			}
			return retV;
		}

		/**
		 * Compares classification object row vectors.
		 */
		public int compare(final Object o1, final Object o2)
		{
			// Callers must pass row vectors, which is what initTable's sort supplies.
			return compareRows((Vector<Object>)o1, (Vector<Object>)o2);
		}
	}

	/**
	 * Renders cell values with converted classification separators.
	 */
	private static final class ClassificationRenderer
		extends DefaultTableCellRenderer
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Converts separators in string values and uses the text as the tooltip too.
		 */
		@Override
		public Component getTableCellRendererComponent(
			final JTable table, Object value, final boolean isSelected,
			final boolean hasFocus, final int row, final int column)
		{
			// The superclass call sets up the selection colours and focus border first; only the
			// text is replaced afterwards.
			final JLabel label = (JLabel) super.getTableCellRendererComponent
				(table, value, isSelected, hasFocus, row, column);
			if (value instanceof String)
			{
				// Separators are converted for display only, and the model value stays unchanged.
				value = ClassificationReference.changeSeparators((String) value, true);
			}
			// A null cell gets no tooltip and no text.
			final String toolTip = value != null ? value.toString() : null;
			label.setToolTipText(toolTip);
			label.setText(toolTip);
			return label;
		}
	}

	/**
	 * Initializes the tab containing an {@link com.renlerex.sae.renlerex.SEntity SEntity}'s
	 * classification references for a specific object.
	 * 
	 * @param targetEntity
	 *        classified entity
	 */
	ClassificationPanel(final SEntity targetEntity)
	{
		final ComponentViewerPlugin cvp = ComponentViewerPlugin.getInstance();
		final Vector<String> titleVector = new Vector<String>(3);
		titleVector.add
			(cvp.getString("ClassificationPanel.Classification"));
		titleVector.add
			(cvp.getString("ClassificationPanel.Source"));
		titleVector.add
			(cvp.getString("ClassificationPanel.Reference"));
		titleVector.add(cvp.getString("ClassificationPanel.Name"));
		// The set is already sorted, but initTable re-sorts the rows by their display values
		// anyway.
		final SortedSet<ClassificationReference> classificationItems =
			targetEntity.getRelated(Classifies.class, false, ClassificationReference.class);
		final Vector<Vector<Object>> vector =
			new Vector<Vector<Object>>(classificationItems.size());
		for (final ClassificationReference ref : classificationItems)
		{
			// The values are added in the same order as the titles are listed above, so each value
			// lines up with its column.
			final Vector<Object> v = new Vector<Object>(4);
			final Classification classification = ref.getClassification();
			v.add(classification.getDisplayName());
			v.add(ref.getSource());
			v.add(ref.getName());
			v.add(ref.getDescription());
			vector.add(v);
		}
		initTable(vector, titleVector);
	}

	/**
	 * Initializes the tab for a {@link com.renlerex.saf.plugins.classificationplugin.Classification
	 * Classification} file.
	 *
	 * @param classification
	 *        classification file
	 */
	ClassificationPanel(final Classification classification)
	{
		final ComponentViewerPlugin cvp = ComponentViewerPlugin.getInstance();
		final Vector<String> titleVector = new Vector<String>(3);
		titleVector.add(cvp.getString("ClassificationPanel.Reference"));
		titleVector.add(cvp.getString("ClassificationPanel.Name"));
		titleVector.add(cvp.getString("ClassificationPanel.Source"));
		titleVector.add(cvp.getString("ClassificationPanel.Count"));
		// Copying into a TreeSet orders the references by their natural ordering before the rows
		// are built.
		final TreeSet<ClassificationReference> classificationItems = new TreeSet
			<ClassificationReference>(classification.getClassificationReferences());
		final Vector<Vector<Object>> vector =
			new Vector<Vector<Object>>(classificationItems.size());
		for (final ClassificationReference ref : classificationItems)
		{
			final Vector<Object> v = new Vector<Object>(4);
			v.add(ref.getName());
			v.add(ref.getDescription());
			v.add(ref.getSource());
			// Entities linked to this reference through Classifies; only their number is shown.
			final SortedSet<SEntity> reffedEntities =
				ref.getRelated(Classifies.class, true);
			// An Integer is Comparable, so when the earlier columns tie, RowComparator orders the
			// rows by this count numerically.
			v.add(new Integer(reffedEntities.size()));
			vector.add(v);
		}
		initTable(vector, titleVector);
	}

	/**
	 * Initializes the tab listing the items classified by a classification reference.
	 *
	 * @param classReference
	 *        classification item
	 */
	ClassificationPanel(final ClassificationReference classReference)
	{
		final ComponentViewerPlugin cvp = ComponentViewerPlugin.getInstance();
		final Vector<String> titleVector = new Vector<String>(3);
		titleVector.add(cvp.getString("ClassificationPanel.Component"));
		final SortedSet<Item> classifiedItems =
			classReference.getRelated(Classifies.class, true, Item.class);
		final Vector<Vector<Object>> vector =
			new Vector<Vector<Object>>(classifiedItems.size());
		for (final Item referencedEntity : classifiedItems)
		{
			// One column per row, matching the single title above.
			final Vector<Object> v = new Vector<Object>(1);
			v.add(referencedEntity.getDisplayName());
			vector.add(v);
		}
		initTable(vector, titleVector);
	}

	/**
	 * Initializes the table.
	 *
	 * @param vector
	 *        row data
	 * @param titleVector
	 *        column titles
	 */
	private void initTable(final Vector<Vector<Object>> vector, final Vector<String> titleVector)
	{
		setName(ComponentViewerPlugin.getInstance().getString
			("ClassificationPanel.TabName"));
		// Sorting happens before the model is created, so the table opens with rows ordered by
		// their first column and then by each later column as a tiebreaker.
		Collections.sort(vector, new RowComparator());
		// The table is for display only; the viewed objects cannot be changed through it.
		table.setEditable(false);
		// Cell selection combined with multiple intervals lets the user pick any set of cells
		// rather than whole rows.
		table.setCellSelectionEnabled(true);
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.setModel(new DefaultTableModel(vector, titleVector));
		// DefaultTableModel reports Object as the class of every column, so this renderer covers
		// all cells, including the Integer counts.
		table.setDefaultRenderer(Object.class, new ClassificationRenderer());

		// The table fills the whole panel through the centre region.
		setLayout(new BorderLayout());
		add(Ui.createScrollPane(table, -1, false), BorderLayout.CENTER);
	}
}
