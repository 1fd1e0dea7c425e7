package com.renlerex.saf.plugins.presentationplugin;

import com.renlerex.sae.greenox.Problem;
import com.renlerex.saf.plugins.checkingplugin.ReportFiller;
import com.renlerex.sai.pmi.IObject;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

import org.jdom.Element;

@ExtensionInterface
public final class PresentationReportFiller
	extends ReportFiller

{
	/**
	 * Determines whether all presentations should be reported or only selected ones.
	 */
	private final boolean allPresentations;

	/**
	 * Constructor with the knowledge if all presentations should be reported.
	 * 
	 * @param allPresentations
	 *            if <code>true</code> all presentations are reported; if <code>false</code> only
	 *            selected presentations are reported.
	 */
	public PresentationReportFiller(boolean allPresentations)
	{
		this.allPresentations = allPresentations;
	}

	public PresentationReportFiller()
	{
		this(false);
	}

	@Override
	public void fill(Element reportEntry)
	{
		// The no-argument constructor reports only the presentations currently shown in the plugin
		// panel.
		Presentation[] presentations = allPresentations
			? PresentationUtils.getAllPresentations()
			: PresentationPlugin.getInstance().getPanel().getCurrentPresentations();
		for (Presentation presentation : presentations) {
			// One child element per presentation, appended in the order of the array above.
			reportEntry.addContent(presentation.getDOMElement(this));
		}
	}


	/**
	 * Overriden to return a sorted array of the collection. Sorts slides by slide numbers and
	 * then all objects by display names.
	 * 
	 * @param collection
	 *            the objects to sort.
	 * @return the sorted array
	 */
	@Override
	public Object[] sortCollection(Collection collection)
	{
		// Sorts a new array, so the order of the given collection is unchanged.
		Object[] sortedCollection = collection.toArray();
		Arrays.sort(sortedCollection, slideComparator);
		return sortedCollection;
	}

	/**
	 * Comparator for slides. Compares the sorterkeys and then the display names.
	 */
	private static final Comparator slideComparator = new Comparator()
	{
		// Slides are ordered by numeric sorter key first, e.g. keys 2 and 10 order as 2 then 10,
		// not as text. Ties, non-slide elements and non-numeric keys fall back to display names.
		// Every element must be an IObject with a non-null display name.
		@Override
		public int compare(Object o1, Object o2)
		{
			int result = 0;
			if (o1 instanceof Slide && o2 instanceof Slide) {
				Problem p1 = (Problem) o1;
				Problem p2 = (Problem) o2;
				Comparable key1 = p1.getSorterKey();
				Comparable key2 = p2.getSorterKey();
				// Double.compare orders keys of different Number types together, e.g. Integer 3
				// before Long 5.
				if (key1 instanceof Number && key2 instanceof Number)
					result = Double.compare(((Number) key1).doubleValue(), ((Number) key2)
						.doubleValue());
			}
			if (result == 0) {
				result = ((IObject) o1).getDisplayName().compareTo(((IObject) o2).getDisplayName());
			}
			return result;
		}
	};
}
