/*
 * Flattens the slides of several presentations into one Swing list model and also serves them as a
 * table, so list and table views share one row order. Table calls are handed to an inner
 * AbstractTableModel that computes each cell from the slide and its issue coordination. A set of
 * marked slides backs the checkbox column and the optional marked-only filter. Each presentation
 * also gets a cached per-presentation list model, kept in step with the same sort and filter. A
 * flag suppresses list events while the flat list is rebuilt, so listeners see one change event
 * instead of many.
 */
package com.renlerex.saf.plugins.presentationplugin.ui;

import com.google.common.base.Joiner;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.sae.redox.Issue;
import com.renlerex.sae.redox.IssueCoordination;
import com.renlerex.saf.plugins.presentationplugin.ComponentReportedIdentity;
import com.renlerex.saf.plugins.presentationplugin.Presentation;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.saf.plugins.presentationplugin.PresentationUtils;
import com.renlerex.saf.plugins.presentationplugin.Slide;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

@ExtensionInterface
public class PresentationListModel
    extends DefaultListModel<Slide>
    implements TableModel
{
    private static final long serialVersionUID = 1L;

    /**
     * Looks up the header text under the key prefixed with "ColumnName.", so "Title" is read as
     * "ColumnName.Title" from the plugin's resources.
     */
    private static String localizeColumnName(String aKey)
    {
        return PresentationPlugin.getInstance().getString("ColumnName." + aKey);
    }

    /**
     * Notifies only the list listeners, not the table listeners, and nothing is sent while
     * listeners are disabled.
     */
    public void rowChanged(int aRow)
    {
        fireContentsChanged(this, aRow, aRow);
    }

    /**
     * Only moveSlide reads this; setPresentations(null) clears it, while a non-null array leaves
     * it unchanged.
     */
    private Presentation currentPresentation = null;
    /**
     * Row order follows this array's order, then each presentation's sorted slides; it is never
     * null.
     */
    private Presentation[] presentations = new Presentation[0];
    /**
     * Drives column 0 and the marked-only filter; membership depends on Slide's equals and
     * hashCode.
     */
    private HashSet<Slide> markedSlides = new HashSet<Slide>();
    private boolean showOnlyMarkedIssues = false;
    private boolean listenersEnabled = true;
    /**
     * One cached list model per presentation, created on first request and never removed here.
     */
    private HashMap<Presentation, SlideListModel> models = new HashMap<Presentation, SlideListModel>();

    // TableModel
    private AbstractTableModel tableModel = new AbstractTableModel()
    {
        // Header order must match the column cases in getValueAt and getColumnClass; column 0, the
        // mark checkbox, has no header text.
        private String[] columnNames = { "", // Marked column //$NON-NLS-N$ 
            PresentationListModel.localizeColumnName("Presentation"), //$NON-NLS-1$ 
            PresentationListModel.localizeColumnName("Number"), //$NON-NLS-1$ 
            PresentationListModel.localizeColumnName("Title"), //$NON-NLS-1$ 
            PresentationListModel.localizeColumnName("TrackingID"), //$NON-NLS-1$ 
            PresentationListModel.localizeColumnName("Status"), //$NON-NLS-1$ 
            PresentationListModel.localizeColumnName("TopicID"), //$NON-NLS-1$ 
            PresentationListModel.localizeColumnName("Responsibility"), //$NON-NLS-1$ 
            PresentationListModel.localizeColumnName("CheckingDecision"), //$NON-NLS-1$ 
            PresentationListModel.localizeColumnName("CreatedOn"), //$NON-NLS-1$ 
            PresentationListModel.localizeColumnName("ModifiedOn"), PresentationListModel.localizeColumnName("Components"), PresentationListModel.localizeColumnName("NoOfSlides"), //$NON-NLS-N$ //$NON-NLS-N$ 
            PresentationListModel.localizeColumnName("Labels"), PresentationListModel.localizeColumnName("DueDate"), //$NON-NLS-N$ //$NON-NLS-N$
            PresentationListModel.localizeColumnName("Stage"), }; //$NON-NLS-1$

        private static final long serialVersionUID = 1L;

        @Override
        public String getColumnName(int aColumn)
        {
            return columnNames[aColumn];
        }

        @Override
        public int getRowCount()
        {
            return PresentationListModel.this.size();
        }

        @Override
        public int getColumnCount()
        {
            return columnNames.length;
        }

        @Override
        public Object getValueAt(int aRowIndex, int aColIndex)
        {
            // Coordination data is read from the slide's source problem when it has one, otherwise
            // from the slide itself.
            Slide slide = PresentationListModel.this.getElementAt(aRowIndex);
            if (slide != null) {
                ProblemStateInterface slideSource = slide.getSource();
                if (slideSource == null) {
                    slideSource = slide;
                }
                IssueCoordination issueCoordination = slideSource.getCoordination();

                Object value = null;
                switch (aColIndex) {
                    case 0:
                        value =
                            Boolean.valueOf(PresentationListModel.this.markedSlides
                            .contains(slide));
                        break;
                    case 1:
                        value = slide.getPresentation().toString();
                        break;
                    case 2:
                        // Sorter keys are zero-based, so key 0 is shown as slide number 1.
                        value = Integer.valueOf(((Integer) slide.getSorterKey()).intValue() + 1);
                        break;
                    case 3:
                        value = issueCoordination != null ? issueCoordination.getTitle() : ""; //$NON-NLS-1$ 
                        break;
                    case 4:
                        // Wrapped in TrackingIdKey so the column sorts by prefix and then
                        // numerically, instead of as plain text.
                        value =
                            new TrackingIdKey(
                                slide.getPresentation().getTrackingIdPrefix(),
                                slide.getTrackingId());
                        break;
                    case 5:
                        value =
                            issueCoordination != null ? issueCoordination.getResolution()
                                : ""; //$NON-NLS-1$ 
                        break;
                    case 6:
                        value = slide.getGuid().toString();
                        break;
                    case 7:
                        value =
                            issueCoordination != null ? Joiner.on(", ").join(//$NON-NLS-1$ 
                                slideSource.getCoordination()
                                .getResponsibilities().toArray()) : ""; //$NON-NLS-1$ 
                        break;
                    case 8:
                        value = slideSource.getDecisionState().toString();
                        break;
                    case 9:
                        if (issueCoordination == null || issueCoordination.getDate() == null) {
                            value = null;
                        } else {
                            value = slideSource.getCoordination().getDate();
                        }
                        break;
                    case 10:
                        if (issueCoordination == null) {
                            value = null;
                        } else {
                            value = issueCoordination.getModifiedDate();
                        }
                        break;
                    // Collects the problem and associated components of the source and of every
                    // related problem; the HashSet drops components that several of them share.
                    case 11:
                        Collection<ProblemStateInterface> relatedProblems =
                            Issue.getAllRelatedProblems(slideSource);
                        HashSet allProblemComponents =
                            new HashSet(slideSource.getProblemComponents());
                        allProblemComponents.addAll(slideSource.getAssociatedComponents());
                        for (ProblemStateInterface problem : relatedProblems) {
                            allProblemComponents.addAll(problem.getAssociatedComponents());
                            allProblemComponents.addAll(problem.getProblemComponents());
                        }
                        value =
                            ComponentReportedIdentity.getInstance().getFormattedIdentity(
                                allProblemComponents);
                        break;
                    case 12:
                        value = Integer.valueOf(slideSource.getIssueViewpoints().size());
                        break;
                    case 13:
                        Object[] values =
                            issueCoordination != null ? issueCoordination.getLabels().toArray()
                                : new Object[0];
                        // Labels are sorted so the joined text is stable, for example "a, b";
                        // Arrays.sort needs the labels to be mutually comparable.
                        Arrays.sort(values);
                        value = Joiner.on(", ").join(values);//$NON-NLS-1$ 
                        break;
                    case 14:
                        value =
                            issueCoordination != null ? issueCoordination.getDueDate() : null;
                        break;
                    case 15:
                        value = issueCoordination != null ? issueCoordination.getStage() : ""; //$NON-NLS-1$ 
                        break;
                }
                // An index past the last column leaves value null.
                return value;
            } else {
                return null;
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex, int column)
        {
            if (column == 0) {
                return true;
            } else {
                return false;
            }
        }

        // Only the checkbox column changes state here; aValue must be a Boolean. The inherited
        // setValueAt from AbstractTableModel is empty, so table listeners are notified through
        // fireMarkingChanged instead.
        @Override
        public void setValueAt(Object aValue, int aRowIndex, int aColIndex)
        {
            if (aColIndex == 0) {
                if (((Boolean) aValue).booleanValue()) {
                    PresentationListModel.this.markedSlides.add(PresentationListModel.this
                        .getElementAt(aRowIndex));
                } else {
                    PresentationListModel.this.markedSlides.remove(PresentationListModel.this
                        .getElementAt(aRowIndex));
                }
                PresentationUtils.fireMarkingChanged(this);
            }
            super.setValueAt(aValue, aRowIndex, aColIndex);
        }
    };

    /**
     * The TableModel methods delegate to the inner model, so table listeners are registered apart
     * from the list listeners.
     */
    @Override
    public int getRowCount()
    {
        return tableModel.getRowCount();
    }

    @Override
    public int getColumnCount()
    {
        return tableModel.getColumnCount();
    }

    @Override
    public String getColumnName(int aColumn)
    {
        return tableModel.getColumnName(aColumn);
    }

    /**
     * Each class must match the value type getValueAt returns for that column, such as
     * TrackingIdKey for column 4 and Date for columns 9, 10 and 14; a mismatch breaks the table's
     * sorting and rendering.
     */
    @Override
    public Class getColumnClass(int aColumn)
    {
        switch (aColumn) {
            case 0:
                return Boolean.class;
            case 2:
            case 12:
                return Integer.class;
            case 4:
                return TrackingIdKey.class;
            case 9:
            case 10:
            case 14:
                return Date.class;
            default:
                return String.class;
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        return tableModel.isCellEditable(rowIndex, columnIndex);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        return tableModel.getValueAt(rowIndex, columnIndex);
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    {
        tableModel.setValueAt(aValue, rowIndex, columnIndex);
    }

    @Override
    public void addTableModelListener(TableModelListener l)
    {
        tableModel.addTableModelListener(l);
    }

    @Override
    public void removeTableModelListener(TableModelListener l)
    {
        tableModel.removeTableModelListener(l);
    }

    // TableModel

    public void setCurrentPresentation(Presentation aPresentation)
    {
        // Also forwarded to the plugin panel's presentation table model, so that panel must
        // already exist when this is called.
        currentPresentation = aPresentation;
        PresentationPlugin.getInstance().getPanel().getPresentationTableModel().setCurrentPresentation(aPresentation);
    }

    public void setPresentations(Presentation[] aPresentations)
    {
        // The array is stored as given, not copied.
        if (aPresentations == null) {
            this.presentations = new Presentation[0];
            currentPresentation = null;
        } else {
            this.presentations = aPresentations;
        }
        updateSlideList();
    }

    public void updateSlideList(boolean aOnlyMarked)
    {
        showOnlyMarkedIssues = aOnlyMarked;
        updateSlideList();
    }

    public void updateSlideList()
    {
        // Events are off while the list is cleared and refilled, so listeners do not receive one
        // event per element.
        setListenersEnabled(false);

        // The old size is taken before clearing; with 5 old rows, the contents-changed event below
        // covers indices 0 to 5.
        int itemCount = getSize();

        clear();
        for (Presentation p : presentations) {
            for (Slide slide : getSlideListForPresentation(p)) {
                addElement(slide);
            }
        }

        setListenersEnabled(true);

        tableModel.fireTableDataChanged();
        fireContentsChanged(this, 0, itemCount);
        PresentationUtils.updateAllResponsibilities();
    }

    /**
     * The row must be in range; a slide is read at that index.
     */
    public Presentation getPresentationRow(int aRow)
    {
        return getElementAt(aRow).getPresentation();
    }

    public void removeSlide(Presentation aPresentation, Problem aSlide)
    {
        // A null presentation does nothing. Otherwise, after removal the flat list is rebuilt and
        // every cached per-presentation model is refreshed.
        if (aPresentation != null) {
            PresentationUtils.removeSlide(aPresentation, aSlide);

            updateSlideList(showOnlyMarkedIssues);
            fireDataChanged();
        }
    }

    public void removeSlide(Problem aProblem)
    {
        // Only slides can be removed this way; other problems are ignored.
        if (aProblem instanceof Slide) {
            Slide s = (Slide) aProblem;
            Presentation p = s.getPresentation();
            removeSlide(p, aProblem);
        }
    }

    public void addSlide(int position, Slide aSlide)
    {
        // The new slide appears because the whole list is rebuilt from the presentations with the
        // current filter.
        updateSlideList(showOnlyMarkedIssues);
    }

    /**
     * Moves slide in current Presentation up (if aUp is true) or down (if aUp is false)
     */
    @SuppressWarnings("null")
    public void moveSlide(Problem aProblem, boolean aUp)
    {
        // Treats sorter keys as zero-based positions. Moving the slide with key 2 up targets key
        // 1; the slide holding key 1 is found and the two keys swap. A move past either end
        // returns without change. Only the keys change; the list is not rebuilt here.
        if (currentPresentation != null) {
            Collection<Slide> slides = currentPresentation.getSlides();
            if (slides.size() > 1) {
                Problem other = null;
                int slideIndex = ((Integer) aProblem.getSorterKey()).intValue();
                int otherIndex = aUp ? slideIndex - 1 : slideIndex + 1;

                // Sanity check
                if (otherIndex < 0 || otherIndex >= slides.size()) {
                    return;
                }

                // Search the slide with the sorterKey
                for (Slide s : slides) {
                    if (((Integer) s.getSorterKey()).intValue() == otherIndex) {
                        other = s;
                        break;
                    }
                }
                if (other != null) {
                    swapSorterKeys(aProblem, other);
                }
            }
        }
    }

    /**
     * Simply swap two problems' sortKeys.
     */
    private void swapSorterKeys(Problem p1, Problem p2)
    {
        // The keys are swapped rather than renumbered, so every other slide keeps its key.
        Comparable tempKey = p1.getSorterKey();
        p1.setSorterKey(p2.getSorterKey());
        p2.setSorterKey(tempKey);
    }

    /**
     * A new list in current row order, detached from this model's storage.
     */
    public List<Slide> getSlides()
    {
        ArrayList<Slide> result = new ArrayList<Slide>();
        for (int i = 0; i < size(); ++i) {
            result.add(getElementAt(i));
        }
        return result;
    }

    public void fireDataChanged()
    {
        // The size check avoids reporting rows 0 to -1 on an empty list.
        if (this.size() > 0) {
            tableModel.fireTableRowsUpdated(0, this.size() - 1);
        }
        for (SlideListModel m : models.values()) {
            m.refreshContents();
        }
    }

    /**
     * Refreshes only the slide's own presentation model, creating or resyncing it through
     * getListModelForPresentation.
     */
    public void fireDataChanged(Slide aSlide)
    {
        if (this.size() > 0) {
            tableModel.fireTableRowsUpdated(0, this.size() - 1);
        }
        SlideListModel listModel = getListModelForPresentation(aSlide.getPresentation());
        listModel.refreshContents();
    }

    public Presentation[] getPresentations()
    {
        return presentations;
    }

    public List<Slide> getSlideListForPresentation(Presentation aPresentation)
    {
        // Works on a copy, so sorting and filtering never reorder the presentation's own
        // collection; retainAll keeps the sorted order.
        ArrayList<Slide> slides = new ArrayList<Slide>(aPresentation.getSlides());
        Collections.sort(slides, Slide.SLIDE_COMPATOR);
        if (showOnlyMarkedIssues) {
            slides.retainAll(markedSlides);
        }
        return slides;
    }

    /**
     * Resyncs the cached model with the current sort and filter. The comparison is by identity,
     * element by element, and the model is refilled only on a mismatch. For a cached [a, b]
     * against [a, c], the sizes match but index 1 differs, so it is cleared and refilled. An
     * unchanged model gets no clear or add events.
     */
    public SlideListModel getListModelForPresentation(Presentation aPresentation)
    {
        SlideListModel model = models.get(aPresentation);
        if (model == null) {
            model = new SlideListModel();
            models.put(aPresentation, model);
        }

        // Compare the model with the list from getSlideListForPresentation
        // Modify the model if they do not match
        List<Slide> slideList = getSlideListForPresentation(aPresentation);

        boolean equals = (slideList.size() == model.getSize());

        for (int i = 0; i < slideList.size() && equals; ++i) {
            equals &= (slideList.get(i) == model.get(i));
        }

        if (!equals) {
            model.clear();
            for (Slide s : slideList) {
                model.addElement(s);
            }
        }

        return model;
    }

    public boolean getListenersEnabled()
    {
        return listenersEnabled;
    }

    public void setListenersEnabled(boolean aEnabled)
    {
        listenersEnabled = aEnabled;
    }

    /**
     * All three event hooks respect the flag; table events from the inner model are not affected.
     */
    @Override
    public void fireContentsChanged(Object aSource, int aMinIndex, int aMaxIndex)
    {
        if (getListenersEnabled()) {
            super.fireContentsChanged(aSource, aMinIndex, aMaxIndex);
        }
    }

    @Override
    public void fireIntervalAdded(Object aSource, int aMinIndex, int aMaxIndex)
    {
        if (getListenersEnabled()) {
            super.fireIntervalAdded(aSource, aMinIndex, aMaxIndex);
        }
    }

    @Override
    public void fireIntervalRemoved(Object aSource, int aMinIndex, int aMaxIndex)
    {
        if (getListenersEnabled()) {
            super.fireIntervalRemoved(aSource, aMinIndex, aMaxIndex);
        }
    }

    /**
     * Returns the live set, so callers such as the add-slide worker change the marking directly.
     */
    public HashSet<Slide> getMarkedSlides()
    {
        return markedSlides;
    }

    /**
     * The set is replaced by reference; the list is not rebuilt, so a caller needs updateSlideList
     * to apply the filter.
     */
    public void setMarkedSlides(HashSet<Slide> aMarkedSlides)
    {
        markedSlides = aMarkedSlides;
    }

    /**
     * Helper class for sorting identifiers of the form <prefix><number> by prefix first and number
     * second
     */
    class TrackingIdKey
        implements Comparable
    {
        String prefix;
        String number;

        TrackingIdKey(String aPrefix, String aNumber)
        {
            prefix = aPrefix;
            number = aNumber;
        }

        @Override
        public String toString()
        {
            return prefix + "" + number; //$NON-NLS-1$ 
        }

        /**
         * With the same prefix the numbers compare as integers, so "A9" comes before "A10"; the
         * number must parse as an int or NumberFormatException is thrown. With different prefixes
         * the joined strings compare as text, so "A9" comes before "B1".
         */
        public int compareByPrefixAndNumber(TrackingIdKey aOther)
        {
            if (this.prefix.equals(aOther.prefix)) {
                return Integer.valueOf(Integer.parseInt(number)).compareTo(
                    Integer.valueOf(Integer.parseInt(aOther.number)));
            } else {
                return this.toString().compareTo(aOther.toString());
            }
        }

        @Override
        public int compareTo(Object aObj)
        {
            return this.compareByPrefixAndNumber((TrackingIdKey) aObj);
        }
    }

    /**
     * Per-presentation model that updates only when getListModelForPresentation or refreshContents
     * runs.
     */
    class SlideListModel
        extends DefaultListModel<Slide>
    {
        private static final long serialVersionUID = 1L;

        @Override
        public void addListDataListener(ListDataListener l)
        {
            // Listener arrays hold class and listener entries side by side; an identity match on
            // any entry means the listener is already registered, so no duplicate is added.
            for (Object ll : listenerList.getListenerList()) {
                if (ll == l) {
                    return;
                }
            }
            super.addListDataListener(l);
        }

        /**
         * Reports the whole range as changed so views of this presentation repaint after slide
         * data changes.
         */
        public void refreshContents()
        {
            fireContentsChanged(this, 0, size());
        }
    }

    public boolean isShowOnlyMarkedIssues()
    {
        return showOnlyMarkedIssues;
    }
}
