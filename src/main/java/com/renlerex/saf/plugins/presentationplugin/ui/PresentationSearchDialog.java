/*
 * A modeless search dialog over the slides of the currently open presentations. It filters slides
 * by a free-text query and by coordination values: author, commenters, responsibles, status, stage
 * and labels. It can also limit results to a modification period and a due-date range. A button
 * click, or Enter in the search box, reaches actionPerformed, which calls collectMatchingSlides.
 * That method rejects slides filter by filter and then applies the text match. The resulting set
 * either moves the issue list selection to the previous or next match, or selects or marks every
 * match. The value tables are filled from the current presentation at construction and again
 * whenever the pointer enters the dialog body.
 */
package com.renlerex.saf.plugins.presentationplugin.ui;

import com.renlerex.sae.greenox.IssueViewpoint;
import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.sae.redox.IssueCoordination;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.ui.SafDatePicker;
import com.renlerex.saf.core.ui.SafTable;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.presentationplugin.Comment;
import com.renlerex.saf.plugins.presentationplugin.Presentation;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.saf.plugins.presentationplugin.PresentationUtils;
import com.renlerex.saf.plugins.presentationplugin.Slide;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableModel;

/**
 * Supplies its body through getCustomComponent and its button row through getButtons. It is the
 * single ActionListener for all five buttons and both limit checkboxes, and tells them apart only
 * by comparing the event source with its fields.
 */
@ExtensionInterface
final class PresentationSearchDialog
    extends OkCancelDialog
    implements ActionListener
{
    private static final long                        serialVersionUID = 1L;
    /**
     * Shared plugin instance used for localized strings, the open presentations, the current slide
     * and the issue list view panel.
     */
    private static final PresentationPlugin          plugin           = PresentationPlugin.getInstance();

    /**
     * Panels are created lazily by their getters and stay null until first requested; each getter
     * builds its panel once and then returns the same instance.
     */
    private JPanel                                   searchStringPanel      = null;
    private JPanel                                   searchInPanel          = null;
    private JPanel                                   slideModifierPanel     = null;
    private JPanel                                   modificationDatesPanel = null;
    private JPanel                                   dueDateSearchPanel     = null;

    /**
     * Editable box that also holds the search history, newest first, because each non-empty search
     * is removed and reinserted at index 0.
     */
    private final JComboBox<String>                  searchTextComboBox     = new JComboBox<>();

    /**
     * Single-column value tables for the coordination filters. The rows are rebuilt by
     * updateTable. The selected rows become the accepted value set for that filter, and an empty
     * selection means no restriction.
     */
    private final SafTable                           commentedByTable       = new SafTable(new DefaultTableModel(0, 1));
    private final SafTable                           authorsTable           = new SafTable(new DefaultTableModel(0, 1));
    private final SafTable                           responsibleTable       = new SafTable(new DefaultTableModel(0, 1));
    private final SafTable                           statusTable            = new SafTable(new DefaultTableModel(0, 1));
    private final SafTable                           stageTable             = new SafTable(new DefaultTableModel(0, 1));
    private final SafTable                           labelTable             = new SafTable(new DefaultTableModel(0, 1));
    /**
     * The six search-in checkboxes decide which text fields the query is tested against; each
     * matchesXxx method checks its own box.
     */
    private final JCheckBox                          topicIDCheckbox;

    private final JCheckBox                          trackingIDCheckbox;

    private final JCheckBox                          commentsCheckbox;

    private final JCheckBox                          locationCheckbox;

    private final JCheckBox                          titleCheckBox;

    private final JCheckBox                          descriptionCheckBox;

    /**
     * Enables the modification-date pickers and turns on the period filter in
     * collectMatchingSlides.
     */
    private final JCheckBox                          limitToPeriodCheckBox;

    /**
     * Enables the due-date pickers and turns on the due-date filter; when ticked, a topic without
     * a due date is rejected.
     */
    private final JCheckBox                          limitToDueDateSearchCheckBox;

    /**
     * Paired range pickers; listeners added in the constructor keep each start no later than its
     * end.
     */
    private final SafDatePicker                      startModificationDate;

    private final SafDatePicker                      endModificationDate;

    private final SafDatePicker                      initialDueDate;

    private final SafDatePicker                      lastDueDate;

    private final JButton                            previousButton         =
        new JButton(plugin.getString("PresentationSearchDialog.Find_Previous"));

    private final JButton                            nextButton             =
        new JButton(plugin.getString("PresentationSearchDialog.Find_Next"));

    private final JButton                            matchingButton         =
        new JButton(plugin.getString("PresentationSearchDialog.Select_Matching"));

    private final JButton                            markMatchingButton     =
        new JButton(plugin.getString("PresentationSearchDialog.Mark_Matching"));

    private final JButton                            closeButton            =
        new JButton(plugin.getString("PresentationSearchDialog.Close"));

    /**
     * Remembers which search button Enter should trigger. Its field initializer selects
     * nextButton, which works because nextButton is declared earlier and so is already assigned
     * when this initializer runs.
     */
    private final SearchKeyListener                  keyListener            = new SearchKeyListener();

    /**
     * The limit checkboxes and all four pickers are assigned before updateEditableState, which
     * reads them. The search-in checkboxes are assigned before initialize() is called.
     */
    PresentationSearchDialog()
    {
        super(plugin.getString("PresentationSearchDialog.Search"));
        // Modeless, so the user can keep working in the presentation and the issue list while the
        // dialog stays open.
        setModalityType(Dialog.ModalityType.MODELESS);

        this.searchTextComboBox.setEditable(true);
        // An initial empty selection keeps getSelectedItem non-null, because collectMatchingSlides
        // calls toString on it before any search text has been entered.
        this.searchTextComboBox.setSelectedItem("");

        // Headers are hidden; the label above each table names its column instead.
        this.commentedByTable.setTableHeader(null);
        this.authorsTable.setTableHeader(null);
        this.responsibleTable.setTableHeader(null);
        this.statusTable.setTableHeader(null);
        this.stageTable.setTableHeader(null);
        this.labelTable.setTableHeader(null);

        this.limitToPeriodCheckBox = new JCheckBox(plugin.getString("PresentationSearchDialog.LimitToPeriod"), false);

        // The default period runs from 00:00 one calendar month ago to the end of tomorrow, so
        // slides changed today always fall inside it.
        Date now = new Date();
        Date startDate = PresentationUtils.setTimeToBeginningOfDay(addMonths(now, -1));

        this.startModificationDate = new SafDatePicker(startDate);

        Date endDate = PresentationUtils.setTimeToEndOfDay(addToDate(now, Calendar.DAY_OF_MONTH, 1));
        this.endModificationDate = new SafDatePicker(endDate);

        this.limitToDueDateSearchCheckBox =
            new JCheckBox(plugin.getString("PresentationSearchDialog.LimitToDueDate"), false);

        // The due-date range starts with the same bounds; reapplying beginning or end of day to an
        // already normalized date leaves it unchanged.
        Date initialDate = PresentationUtils.setTimeToBeginningOfDay(startDate);
        this.initialDueDate = new SafDatePicker(initialDate);

        Date lastDate = PresentationUtils.setTimeToEndOfDay(endDate);
        this.lastDueDate = new SafDatePicker(lastDate);

        // Both limit boxes start unticked, so all four pickers start non-editable.
        updateEditableState();

        // Only a committed pick ("datePickerCommit") is handled. If the new start lies after the
        // end, the end becomes start plus one month, so the range never turns empty. For example,
        // a start five days past the current end pushes the end one month past that start. The
        // time of day is not renormalized.
        this.startModificationDate.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent actionEvent)
            {
                if ("datePickerCommit".equals(actionEvent.getActionCommand())) {
                    Date startDate = startModificationDate.getDate();
                    Date endDate = endModificationDate.getDate();
                    if ((startDate != null) && (endDate != null) && startDate.after(endDate)) {
                        endModificationDate.setDate(addMonths(startDate, 1));
                    }
                }
            }
        });

        // Mirror of the start rule: an end committed before the start moves the start to one month
        // before the new end.
        this.endModificationDate.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent actionEvent)
            {
                if ("datePickerCommit".equals(actionEvent.getActionCommand())) {
                    Date startDate = startModificationDate.getDate();
                    Date endDate = endModificationDate.getDate();
                    if ((endDate != null) && (startDate != null)
                        && endDate.before(startModificationDate.getDate()))
                    {
                        startModificationDate.setDate(addMonths(endDate, -1));
                    }
                }
            }
        });

        // Same rule for the due-date range: an initial date after the last date pushes the last
        // date one month past it.
        this.initialDueDate.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent actionEvent)
            {
                if ("datePickerCommit".equals(actionEvent.getActionCommand())) {
                    Date startDate = initialDueDate.getDate();
                    Date endDate = lastDueDate.getDate();
                    if ((startDate != null) && (endDate != null) && startDate.after(endDate)) {
                        lastDueDate.setDate(addMonths(startDate, 1));
                    }
                }
            }
        });

        // The local names are swapped here. startDate holds the last due date and endDate the
        // initial one, so this branch runs when the last date falls before the initial date, and
        // it moves the initial date one month earlier.
        this.lastDueDate.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent actionEvent)
            {
                if ("datePickerCommit".equals(actionEvent.getActionCommand())) {
                    Date startDate = lastDueDate.getDate();
                    Date endDate = initialDueDate.getDate();
                    if ((startDate != null) && (endDate != null) && startDate.before(endDate)) {
                        initialDueDate.setDate(addMonths(startDate, -1));
                    }
                }
            }
        });

        this.previousButton.setToolTipText(plugin.getString("PresentationSearchDialog.Find_Previous.SHORT_DESCRIPTION"));
        this.nextButton.setToolTipText(plugin.getString("PresentationSearchDialog.Find_Next.SHORT_DESCRIPTION"));
        this.matchingButton.setToolTipText(plugin.getString("PresentationSearchDialog.Select_Matching.SHORT_DESCRIPTION"));
        this.markMatchingButton.setToolTipText(plugin.getString("PresentationSearchDialog.Mark_Matching.SHORT_DESCRIPTION"));
        this.closeButton.setToolTipText(plugin.getString("PresentationSearchDialog.Close.SHORT_DESCRIPTION"));
        this.startModificationDate.setToolTipText(plugin.getString("PresentationSearchDialog.Slide_Modification_Date.SHORT_DESCRIPTION"));
        this.endModificationDate.setToolTipText(plugin.getString("PresentationSearchDialog.Slide_Modification_Date.SHORT_DESCRIPTION"));

        // By default every search-in field is ticked except location.
        this.topicIDCheckbox = new JCheckBox(plugin.getString("PresentationSearchDialog.Topic_Id"), true);
        this.topicIDCheckbox.setToolTipText(plugin.getString("PresentationSearchDialog.Topic_Id.SHORT_DESCRIPTION"));

        this.trackingIDCheckbox = new JCheckBox(plugin.getString("PresentationSearchDialog.Tracking_Id"), true);
        this.trackingIDCheckbox.setToolTipText(plugin.getString("PresentationSearchDialog.Tracking_Id.SHORT_DESCRIPTION"));

        this.commentsCheckbox = new JCheckBox(plugin.getString("PresentationSearchDialog.Comments"), true);
        this.commentsCheckbox.setToolTipText(plugin.getString("PresentationSearchDialog.Comments.SHORT_DESCRIPTION"));

        this.locationCheckbox = new JCheckBox(plugin.getString("PresentationSearchDialog.Location"), false);
        this.locationCheckbox.setToolTipText(plugin.getString("PresentationSearchDialog.Location.SHORT_DESCRIPTION"));

        this.titleCheckBox = new JCheckBox(plugin.getString("PresentationSearchDialog.Title"), true);
        this.titleCheckBox.setToolTipText(plugin.getString("PresentationSearchDialog.Title.SHORT_DESCRIPTION"));

        this.descriptionCheckBox = new JCheckBox(plugin.getString("PresentationSearchDialog.Description"), true);
        this.descriptionCheckBox.setToolTipText(plugin.getString("PresentationSearchDialog.Description.SHORT_DESCRIPTION"));

        this.limitToPeriodCheckBox.setToolTipText(plugin.getString("PresentationSearchDialog.LimitToPeriod.SHORT_DESCRIPTION"));
        // Both limit boxes report to actionPerformed, so toggling one also runs
        // collectMatchingSlides before the editable state is updated.
        this.limitToPeriodCheckBox.addActionListener(this);

        this.limitToDueDateSearchCheckBox.setToolTipText(plugin.getString("PresentationSearchDialog.LimitToDueDate.SHORT_DESCRIPTION"));
        this.limitToDueDateSearchCheckBox.addActionListener(this);

        initialize();

        // All five buttons share actionPerformed; only the event source selects the behaviour.
        this.previousButton.addActionListener(this);
        this.nextButton.addActionListener(this);
        this.matchingButton.addActionListener(this);
        this.markMatchingButton.addActionListener(this);
        this.closeButton.addActionListener(this);

        // Tables are read-only because they only offer values for selection, and all six share one
        // tooltip.
        this.commentedByTable.setEditable(false);
        String shortDescription = plugin.getString("PresentationSearchDialog.Coordination.SHORT_DESCRIPTION");
        this.commentedByTable.setToolTipText(shortDescription);
        this.authorsTable.setEditable(false);
        this.authorsTable.setToolTipText(shortDescription);
        this.responsibleTable.setEditable(false);
        this.responsibleTable.setToolTipText(shortDescription);
        this.statusTable.setEditable(false);
        this.statusTable.setToolTipText(shortDescription);
        this.stageTable.setEditable(false);
        this.stageTable.setToolTipText(shortDescription);
        this.labelTable.setEditable(false);
        this.labelTable.setToolTipText(shortDescription);

        // Fills the tables from the presentation that is current at construction time.
        refreshValueTables();

        // Enter and Escape are caught on the combo box's editor component, because typed keys go
        // to that editor and not to the combo box itself.
        Component searchEditorComponent = this.searchTextComboBox.getEditor().getEditorComponent();
        searchEditorComponent.addKeyListener(this.keyListener);
    }

    /**
     * Calendar.add clamps the day of month. For example, day 31 plus one month lands on the last
     * day of a 30-day month.
     */
    private Date addMonths(Date date, int months)
    {
        return addToDate(date, Calendar.MONTH, months);
    }

    /**
     * Works on a fresh Calendar in the default time zone, so the passed Date is not modified and a
     * new Date is returned.
     */
    private Date addToDate(Date date, int calendarField, int amount)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(calendarField, amount);
        return calendar.getTime();
    }

    // An empty picker leaves its side of the range open.
    private final long getTimeMillis(SafDatePicker datePicker)
    {
        Date date = datePicker.getDate();
        if (date != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            return calendar.getTimeInMillis();
        }
        // An empty end picker yields Long.MAX_VALUE and an empty start picker yields 0, so the
        // inclusive range tests in collectMatchingSlides accept every time on that open side.
        if ((datePicker == this.endModificationDate) || (datePicker == this.lastDueDate)) {
            return Long.MAX_VALUE;
        }
        return 0L;
    }

    /**
     * Close only hides the dialog. Every other source first computes the full match set. Then,
     * depending on the source, it navigates, selects all matches, marks them, or updates the
     * editable state of the pickers.
     */
    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
        Object eventSourceObject = actionEvent.getSource();

        if (eventSourceObject == this.closeButton) {
            setVisible(false);
            return;
        }
        // Computed before the branching, so even a checkbox toggle runs a search and may move the
        // search text to the top of the history.
        HashSet<Slide> matchingSlides = collectMatchingSlides();

        Slide firstMatching = null;
        Slide nextMatching = null;
        // Navigation walks the same list of open presentations that collectMatchingSlides gathered
        // slides from.
        Presentation[] presentations = plugin.getPanel().getCurrentPresentations();
        boolean isFindAction = eventSourceObject == this.previousButton
                                     || eventSourceObject == this.nextButton
                                     || eventSourceObject == this.matchingButton
                                     || eventSourceObject == this.markMatchingButton;
        // The empty-match message appears only for the four search buttons. The checkbox toggles
        // reach the else branch instead. As a result, their editable-state update also runs while
        // no presentation is open.
        if (isFindAction && presentations.length == 0) {
            JOptionPane.showMessageDialog(this, plugin.getString("PresentationSearchDialog.NO_PRESENTATIONS_MESSAGE"),
                plugin.getString("PresentationSearchDialog.ERROR_TITLE"), JOptionPane.INFORMATION_MESSAGE);
        } else if (isFindAction && matchingSlides.isEmpty()) {
            String searchText = this.searchTextComboBox.getSelectedItem().toString();
            JOptionPane.showMessageDialog(this, plugin.getString("PresentationSearchDialog.ERROR_MESSAGE", searchText),
                plugin.getString("PresentationSearchDialog.ERROR_TITLE"), JOptionPane.INFORMATION_MESSAGE);
        } else {
            // firstMatching and nextMatching are shared across presentations, and the break below
            // leaves only the inner loop. With no current slide, every presentation starts with
            // foundSelectedSlide set, so each one's first match overwrites nextMatching and the
            // last presentation's match wins.
            for (Presentation presentation : presentations) {
                if (eventSourceObject == this.previousButton
                    || eventSourceObject == this.nextButton)
                {
                    Slide selectedSlide = plugin.getPanel().getCurrentSlide();

                    // Next scans from the first slide forward and Previous from the last slide
                    // backward, always covering slideCount slides.
                    int slideCount = presentation.getSlides().size();
                    int direction = eventSourceObject == this.nextButton ? 1 : -1;
                    int slideIndex = eventSourceObject == this.nextButton ? 0 : slideCount - 1;

                    // With no current slide, the first match in the scan direction is taken at
                    // once.
                    boolean foundSelectedSlide = selectedSlide == null;

                    for (int i = 0; i < slideCount; i++) {
                        Slide slideAtIndex = presentation.getSlide(slideIndex);
                        // Trace with slides A B C D, current slide B and matches A and D. Next: A
                        // is recorded as firstMatching, B sets foundSelectedSlide, and D becomes
                        // nextMatching. Previous: D is recorded as firstMatching, C is passed, B
                        // sets the flag, and A becomes nextMatching.
                        if (matchingSlides.contains(slideAtIndex)) {
                            if (firstMatching == null) {
                                firstMatching = slideAtIndex;
                            }
                            if (foundSelectedSlide) {
                                nextMatching = slideAtIndex;
                                break;
                            }
                        }

                        // The flag is updated only after the match test, so the current slide
                        // itself is never chosen as the next match.
                        foundSelectedSlide |= slideAtIndex == selectedSlide;

                        slideIndex += direction;
                    }
                }
            }

            // Select Matching replaces the issue list selection with every match; Mark Matching
            // hands the same set to markSlides.
            if (eventSourceObject == this.matchingButton) {
                plugin.getIssueListView().getIssueListViewPanel().selectSlides(matchingSlides);
            }

            if (eventSourceObject == this.markMatchingButton) {
                plugin.getIssueListView().getIssueListViewPanel().markSlides(matchingSlides);
            }

            // When no match follows the current slide, the search wraps to the first match in the
            // scan direction. For Select and Mark both values stay null, because the scan loop
            // runs only for Previous and Next, so the selection set above is kept.
            if (nextMatching == null && firstMatching != null) {
                nextMatching = firstMatching;
            }

            if (nextMatching != null) {
                List<Slide> target = new ArrayList<>(1);
                target.add(nextMatching);
                plugin.getIssueListView().getIssueListViewPanel().selectSlides(target);
            }

            // Records the clicked button as the target for Enter. Close returns earlier and is
            // never recorded, and the checkboxes are not JButtons.
            if (eventSourceObject instanceof JButton) {
                this.keyListener.selectButton((JButton) eventSourceObject);
            }

            if (eventSourceObject == this.limitToPeriodCheckBox) {
                updateEditableState();
            }

            if (eventSourceObject == this.limitToDueDateSearchCheckBox) {
                updateEditableState();
            }
        }
    }

    /**
     * Each pair of pickers is editable only while its limit box is ticked, and
     * collectMatchingSlides reads the pickers only while that box is ticked.
     */
    private void updateEditableState()
    {
        this.startModificationDate.setEditable(this.limitToPeriodCheckBox.isSelected());
        this.endModificationDate.setEditable(this.limitToPeriodCheckBox.isSelected());
        this.initialDueDate.setEditable(this.limitToDueDateSearchCheckBox.isSelected());
        this.lastDueDate.setEditable(this.limitToDueDateSearchCheckBox.isSelected());
    }

    /**
     * Only String and Date cells are collected; any other cell value is skipped, so it can never
     * restrict a filter.
     */
    private HashSet<Object> getSelectedValues(SafTable table)
    {
        HashSet<Object> selectedValues = new HashSet<>();
        int[] selectedRows = table.getSelectedRows();
        for (int i = 0; i < selectedRows.length; i++) {
            if ((table.getValueAt(selectedRows[i], 0) instanceof String)) {
                selectedValues.add((String)table.getValueAt(selectedRows[i], 0));
            } else if ((table.getValueAt(selectedRows[i], 0) instanceof Date)) {
                selectedValues.add((Date)table.getValueAt(selectedRows[i], 0));
            }
        }
        return selectedValues;
    }

    /**
     * Gathers every slide of all current presentations and applies the filters in order: period,
     * due date, author, responsible, label, commented-by, then status and stage. Each rejected
     * slide is skipped with continue. Values within one table are alternatives, and the filters
     * must all pass. The text match is applied last.
     */
    private HashSet<Slide> collectMatchingSlides()
    {
        Presentation[] currentPresentations = PresentationPlugin.getInstance().getPanel().getCurrentPresentations();

        HashSet<Slide> matchingSlides = new HashSet<>();

        Collection<Slide> slides = new ArrayList<>();
        for (Presentation presentation : currentPresentations) {
            slides.addAll(presentation.getSlides());
        }

        HashSet<Object> commentedByNames = getSelectedValues(this.commentedByTable);
        HashSet<Object> authorNames = getSelectedValues(this.authorsTable);
        HashSet<Object> responsibleNames = getSelectedValues(this.responsibleTable);
        HashSet<Object> statusResolutions = getSelectedValues(this.statusTable);
        HashSet<Object> stageNames = getSelectedValues(this.stageTable);
        HashSet<Object> labelNames = getSelectedValues(this.labelTable);

        // A non-empty trimmed query moves to the top of the history. Removing it before
        // reinserting avoids duplicates: history [b, a] searched for "a" becomes [a, b]. The empty
        // placeholder entry is also dropped. The query is wrapped in asterisks before being passed
        // to Operators.MATCHES, and a bare "*" marks an empty query.
        String rawSearchString = this.searchTextComboBox.getSelectedItem().toString().trim();

        String searchString;
        if (rawSearchString.length() > 0) {
            this.searchTextComboBox.removeItem("");
            this.searchTextComboBox.removeItem(rawSearchString);
            this.searchTextComboBox.insertItemAt(rawSearchString, 0);
            this.searchTextComboBox.setSelectedItem(rawSearchString);
            searchString = "*" + rawSearchString + "*";
        } else {
            searchString = "*";
        }

        // The limits are computed once per search. Empty pickers become 0 or Long.MAX_VALUE, as
        // getTimeMillis shows.
        long startLimit = getTimeMillis(this.startModificationDate);
        long endLimit = getTimeMillis(this.endModificationDate);
        long dueDateStartLimit = getTimeMillis(this.initialDueDate);
        long dueDateEndLimit = getTimeMillis(this.lastDueDate);

        for (Slide slide : slides) {
            // Coordination, viewpoints and location come from the slide's source when it has one,
            // otherwise from the slide itself. Topic id and tracking id are always read from the
            // slide.
            ProblemStateInterface topic = slide.getSource() != null ? slide.getSource() : slide;
            // The period filter applies only when its box is ticked and at least one picker holds
            // a date. A slide passes if the topic's modified time lies within the inclusive range,
            // or if any comment of any viewpoint does.
            if (this.limitToPeriodCheckBox.isSelected()
                && ((this.startModificationDate.getDate() != null)
                    || (this.endModificationDate.getDate() != null)))
            {
                boolean acceptedSlide = false;

                long modified = topic.getCoordination().getModifiedDate().getTime();
                if (((startLimit <= modified) && (modified <= endLimit))
                    || ((startLimit == modified) && (modified == endLimit)))
                {
                    acceptedSlide = true;
                }

                for (IssueViewpoint topicViewpoint : topic.getIssueViewpoints()) {
                    for (Comment comment : topicViewpoint.getComments()) {
                        long commentTime = comment.getTime();
                        if (((startLimit <= commentTime) && (commentTime <= endLimit))
                            || ((startLimit == commentTime) && (commentTime == endLimit)))
                        {
                            acceptedSlide = true;
                            break;
                        }
                    }
                    if (acceptedSlide) {
                        break;
                    }
                }

                if (!acceptedSlide) {
                    continue;
                }
            }

            // Both due-date bounds are inclusive, and a topic without a due date is rejected
            // whenever this filter is on.
            if (this.limitToDueDateSearchCheckBox.isSelected()) {
                boolean acceptedSlide = false;

                Date topicDueDate = topic.getCoordination().getDueDate();

                if (topicDueDate != null) {
                    long dueDate = topicDueDate.getTime();
                    if ((dueDateStartLimit <= dueDate) && (dueDate <= dueDateEndLimit))
                    {
                        acceptedSlide = true;
                    }
                }

                if (!acceptedSlide) {
                    continue;
                }
            }

            // The author must equal one of the selected values exactly.
            if ((!authorNames.isEmpty())
                && (!authorNames.contains(topic.getCoordination().getAuthor())))
            {
                continue;
            }

            // One selected responsible among the topic's responsibilities is enough to pass.
            if (!responsibleNames.isEmpty()) {
                boolean hasResponsible = false;
                for (String responsible : topic.getCoordination().getResponsibilities()) {
                    if (responsibleNames.contains(responsible)) {
                        hasResponsible = true;
                        break;
                    }
                }
                if (!hasResponsible) {
                    continue;
                }
            }

            // Same any-of rule for labels: one shared label passes the slide.
            if (!labelNames.isEmpty()) {
                boolean hasLabel = false;
                for (String label : topic.getCoordination().getLabels()) {
                    if (labelNames.contains(label)) {
                        hasLabel = true;
                        break;
                    }
                }
                if (!hasLabel) {
                    continue;
                }
            }

            // Passes if any comment in any viewpoint of the topic has an author among the selected
            // names.
            if (!commentedByNames.isEmpty()) {
                boolean commentedBySlide = false;
                for (IssueViewpoint topicViewpoint : topic.getIssueViewpoints()) {
                    for (Comment comment : topicViewpoint.getComments()) {
                        if (commentedByNames.contains(comment.getAuthor())) {
                            commentedBySlide = true;
                            break;
                        }
                    }
                    if (commentedBySlide) {
                        break;
                    }
                }
                if (!commentedBySlide) {
                    continue;
                }
            }

            // Status compares the topic's resolution and stage its stage name; a non-empty
            // selection that lacks the value rejects the slide.
            if (((!statusResolutions.isEmpty()) && (!statusResolutions.contains(topic.getCoordination().getResolution())))
                               || ((!stageNames.isEmpty()) && (!stageNames.contains(topic.getCoordination().getStage()))))
            {
                continue;
            }

            // Only the search-in checkboxes count here. With every search-in box cleared, text
            // matching is skipped and each slide that passed the filters is accepted.
            boolean textualFieldSelected =
                    (this.topicIDCheckbox.isSelected())
                            || (this.trackingIDCheckbox.isSelected())
                            || (this.commentsCheckbox.isSelected())
                            || (this.locationCheckbox.isSelected())
                            || (this.titleCheckBox.isSelected())
                            || (this.descriptionCheckBox.isSelected());

            IssueCoordination topicCoordination = topic.getCoordination();

            // The text test runs only for a real query with at least one search-in field ticked.
            // The matchers short-circuit in the order topic id, tracking id, title, description,
            // comments, location, and each returns false when its own box is unticked.
            if ((!"*".equals(searchString)) && textualFieldSelected)
            {
                if ((matchesTopicId(searchString, slide))
                    || (matchesTrackingId(searchString, slide))
                    || (matchesTitle(searchString, topicCoordination))
                    || (matchesDescription(searchString, topicCoordination))
                    || (matchesComments(searchString, topic))
                    || (matchesLocation(searchString, topic)))
                {
                    matchingSlides.add(slide);
                }
            } else {
                // With an empty query or no search-in field ticked, every slide that survived the
                // filters is a match.
                matchingSlides.add(slide);
            }
        }

        return matchingSlides;
    }

    /**
     * Scans all viewpoints of the topic and returns on the first comment that matches. It returns
     * false without scanning when the comments box is unticked.
     */
    private boolean matchesComments(String searchString, ProblemStateInterface topic)
    {
        boolean matchesComments = false;
        if (this.commentsCheckbox.isSelected()) {
            for (IssueViewpoint topicViewpoint : topic.getIssueViewpoints()) {
                for (Comment comment : topicViewpoint.getComments()) {
                    // Trims the text and removes line feeds, joining lines with no separator
                    // before matching.
                    String commentText = comment.getText().trim().replaceAll("\\n", "");
                    matchesComments |= Operators.MATCHES.accept(commentText, searchString);
                    if (matchesComments) {
                        return matchesComments;
                    }
                }
            }
        }
        return matchesComments;
    }

    /**
     * The description is trimmed and stripped of line feeds; it is read even when the description
     * box is unticked.
     */
    private boolean matchesDescription(String searchString, IssueCoordination topicCoordination)
    {
        String description = topicCoordination.getDescription().trim().replaceAll("\\n", "");
        return (this.descriptionCheckBox.isSelected())
               && (Operators.MATCHES.accept(description, searchString));
    }

    /**
     * The title is only trimmed; any line feeds inside it are kept.
     */
    private boolean matchesTitle(String searchString, IssueCoordination topicCoordination)
    {
        String title = topicCoordination.getTitle().trim();
        return (this.titleCheckBox.isSelected())
               && (Operators.MATCHES.accept(title, searchString));
    }

    /**
     * Location is read only when its box is ticked and the query is not a bare "*".
     */
    private boolean matchesLocation(String searchString, ProblemStateInterface topic)
    {
        if ((this.locationCheckbox.isSelected()) && (!"*".equals(searchString))) {
            String location = topic.getLocation().trim().replaceAll("\\n", "");
            return Operators.MATCHES.accept(location, searchString);
        }
        return false;
    }

    /**
     * Matches against the tracking id including its prefix.
     */
    private boolean matchesTrackingId(String searchString, Slide slide)
    {
        String trackingId = slide.getTrackingWithPrefix();
        return (this.trackingIDCheckbox.isSelected())
               && (Operators.MATCHES.accept(trackingId, searchString));
    }

    /**
     * Matches against the string form of the slide's GUID.
     */
    private boolean matchesTopicId(String searchString, Slide slide)
    {
        String topicId = slide.getGuid().toString();
        return (this.topicIDCheckbox.isSelected())
               && (Operators.MATCHES.accept(topicId, searchString));
    }

    /**
     * Stacks five rows: search text, search-in, coordination tables, due-date range and
     * modification period. The table and due-date rows get weighty 1 and take any extra height.
     * Entering the panel with the pointer refreshes the value tables.
     */
    @Override
    protected JComponent getCustomComponent()
    {
        JPanel mainPanel = new JPanel(new GridBagLayout());

        GridBagConstraints c =
            new GridBagConstraints(0, 0, 1, 1, 1D, 0D, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0),
                0, 0);

        mainPanel.add(getSearchStringPanel(), c);

        c.gridy++;
        // The constraints object is reused, so this 10-pixel top inset applies to every row below
        // the search text.
        c.insets = new Insets(10, 0, 0, 0);
        mainPanel.add(getSearchInPanel(), c);

        c.gridy++;
        c.weighty = 1D;
        mainPanel.add(getSlideModifierPanel(), c);

        c.gridy++;
        c.weighty = 1D;
        mainPanel.add(getDueDateSearchPanel(), c);

        c.gridy++;
        c.weighty = 0D;
        mainPanel.add(getModificationDatesPanel(), c);

        mainPanel.addMouseListener(new RefreshOnHoverListener());

        return mainPanel;
    }

    /**
     * The buttons are returned in display order: Previous, Next, Select Matching, Mark Matching,
     * Close.
     */
    @Override
    protected Vector<JButton> getButtons()
    {
        Vector<JButton> buttons = new Vector<>();
        buttons.add(this.previousButton);
        buttons.add(this.nextButton);
        buttons.add(this.matchingButton);
        buttons.add(this.markMatchingButton);
        buttons.add(this.closeButton);
        return buttons;
    }

    /**
     * The search label sits above the editable combo box, which is widened to a preferred width of
     * 300.
     */
    private JPanel getSearchStringPanel()
    {
        if (this.searchStringPanel == null) {
            this.searchStringPanel = new JPanel(new GridBagLayout());

            GridBagConstraints c =
                new GridBagConstraints(0, 0, 1, 1, 1D, 0D, GridBagConstraints.NORTHWEST,
                    GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10),
                    0, 0);

            this.searchStringPanel.add(new JLabel(plugin.getString("PresentationSearchDialog.Search.LABEL_TEXT")), c);

            c.gridy++;
            Ui.setPreferredWidth(this.searchTextComboBox, 300);
            this.searchStringPanel.add(this.searchTextComboBox, c);

            this.searchStringPanel.setBorder(
                BorderFactory.createTitledBorder(plugin.getString("PresentationSearchDialog.Search")));
        }
        return this.searchStringPanel;
    }

    /**
     * The checkboxes are laid out left to right in one row; only the last one gets a right inset,
     * which closes the row's margin.
     */
    private JPanel getSearchInPanel()
    {
        if (this.searchInPanel == null) {
            this.searchInPanel = new JPanel(new GridBagLayout());

            GridBagConstraints c =
                new GridBagConstraints(0, 0, 1, 1, 1D, 0D, GridBagConstraints.NORTHWEST,
                    GridBagConstraints.NONE, new Insets(10, 10, 10, 0), 0, 0);

            this.searchInPanel.add(this.topicIDCheckbox, c);

            c.gridx++;
            this.searchInPanel.add(this.trackingIDCheckbox, c);

            c.gridx++;
            this.searchInPanel.add(this.titleCheckBox, c);

            c.gridx++;
            this.searchInPanel.add(this.descriptionCheckBox, c);

            c.gridx++;
            this.searchInPanel.add(this.commentsCheckbox, c);

            c.gridx++;
            c.insets = new Insets(10, 10, 10, 10);
            this.searchInPanel.add(this.locationCheckbox, c);

            this.searchInPanel.setBorder(
                BorderFactory.createTitledBorder(plugin.getString("PresentationSearchDialog.SearchIn")));
        }
        return this.searchInPanel;
    }

    /**
     * Null and blank values are skipped and the rest are stored trimmed, so " Ann " and "Ann"
     * become one sorted entry.
     */
    private static void addTrimmed(TreeSet<String> collection, String value)
    {
        if (value != null) {
            String trimmed = value.trim();
            if (trimmed.length() > 0) {
                collection.add(trimmed);
            }
        }
    }

    /**
     * Value lists are built from the current presentation only and read each slide's own
     * coordination, while the search itself covers all current presentations and uses the slide's
     * source when present.
     */
    private static TreeSet<String> getResponsibilityNames()
    {
        TreeSet<String> result = new TreeSet<>();
        Presentation presentation = PresentationPlugin.getInstance().getPanel().getCurrentPresentation();
        if (presentation != null) {
            for (Slide slide : presentation.getSlides()) {
                for (String name : slide.getCoordination().getResponsibilities()) {
                    addTrimmed(result, name);
                }
            }
        }
        return result;
    }

    private static TreeSet<String> getAuthorNames()
    {
        TreeSet<String> result = new TreeSet<>();
        Presentation presentation = PresentationPlugin.getInstance().getPanel().getCurrentPresentation();
        if (presentation != null) {
            for (Slide slide : presentation.getSlides()) {
                addTrimmed(result, slide.getCoordination().getAuthor());
            }
        }
        return result;
    }

    /**
     * Reads only each slide's single viewpoint, and skips authors whose string form is empty
     * before trimming.
     */
    private static TreeSet<String> getCommentAuthorNames()
    {
        TreeSet<String> result = new TreeSet<>();
        Presentation presentation = PresentationPlugin.getInstance().getPanel().getCurrentPresentation();
        if (presentation != null) {
            for (Slide slide : presentation.getSlides()) {
                IssueViewpoint viewpoint = slide.getIssueViewpoint();
                if (viewpoint != null) {
                    for (Comment comment : viewpoint.getComments()) {
                        String commentAuthor = comment.getAuthor().toString();
                        if (commentAuthor.length() > 0) {
                            addTrimmed(result, commentAuthor);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Resolutions are added as they are, without trimming or a blank check.
     */
    private static TreeSet<String> getResolutionNames()
    {
        TreeSet<String> result = new TreeSet<>();
        Presentation presentation = PresentationPlugin.getInstance().getPanel().getCurrentPresentation();
        if (presentation != null) {
            for (Slide slide : presentation.getSlides()) {
                result.add(slide.getCoordination().getResolution());
            }
        }
        return result;
    }

    /**
     * A GridLayout with one row ignores the column count, so the six panels added below form six
     * equal columns with 10-pixel gaps.
     */
    private JPanel getSlideModifierPanel()
    {
        if (this.slideModifierPanel == null) {
            this.slideModifierPanel = new JPanel(new GridLayout(1, 4, 10, 0));

            JLabel commentedByLabel =
                new JLabel(plugin.getString("PresentationSearchDialog.Coordination.CommentedBy"));
            commentedByLabel.setToolTipText(plugin.getString("PresentationSearchDialog.Coordination.CommentedBy.SHORT_DESCRIPTION"));

            JLabel authorLabel = new JLabel(plugin.getString("PresentationSearchDialog.Coordination.Author"));
            authorLabel.setToolTipText(plugin.getString("PresentationSearchDialog.Coordination.Author.SHORT_DESCRIPTION"));

            JLabel responsibleForLabel = new JLabel(plugin.getString("PresentationSearchDialog.Coordination.Responsibles"));
            responsibleForLabel.setToolTipText(plugin.getString("PresentationSearchDialog.Coordination.Responsibles.SHORT_DESCRIPTION"));

            JLabel statusLabel = new JLabel(plugin.getString("PresentationSearchDialog.Coordination.Status"));
            statusLabel.setToolTipText(plugin.getString("PresentationSearchDialog.Coordination.Status.SHORT_DESCRIPTION"));

            JLabel stageLabel = new JLabel(plugin.getString("PresentationSearchDialog.Coordination.Stage"));
            stageLabel.setToolTipText(plugin.getString("PresentationSearchDialog.Coordination.Stage.SHORT_DESCRIPTION"));

            JLabel dueDateSearchLabel = new JLabel(plugin.getString("PresentationSearchDialog.Coordination.Due_Date"));
            dueDateSearchLabel.setToolTipText(plugin.getString("PresentationSearchDialog.Coordination.Due_Date.SHORT_DESCRIPTION"));

            JLabel labelsLabel = new JLabel(plugin.getString("PresentationSearchDialog.Coordination.Label"));
            labelsLabel.setToolTipText(plugin.getString("PresentationSearchDialog.Coordination.Label.SHORT_DESCRIPTION"));

            // Each filter column puts its label above a scrolling table.
            JPanel authorPanel = new JPanel(new BorderLayout(0, 10));
            authorPanel.add(authorLabel, BorderLayout.NORTH);
            authorPanel.add(Ui.createScrollPane(this.authorsTable, 5), BorderLayout.CENTER);

            JPanel commentedByPanel = new JPanel(new BorderLayout(0, 10));
            commentedByPanel.add(commentedByLabel, BorderLayout.NORTH);
            commentedByPanel.add(Ui.createScrollPane(this.commentedByTable, 5), BorderLayout.CENTER);

            JPanel responsiblePanel = new JPanel(new BorderLayout(0, 10));
            responsiblePanel.add(responsibleForLabel, BorderLayout.NORTH);
            responsiblePanel.add(Ui.createScrollPane(this.responsibleTable, 5), BorderLayout.CENTER);

            JPanel statusPanel = new JPanel(new BorderLayout(0, 10));
            statusPanel.add(statusLabel, BorderLayout.NORTH);
            statusPanel.add(Ui.createScrollPane(this.statusTable, 5), BorderLayout.CENTER);

            JPanel stagePanel = new JPanel(new BorderLayout(0, 10));
            stagePanel.add(stageLabel, BorderLayout.NORTH);
            stagePanel.add(Ui.createScrollPane(this.stageTable, 5), BorderLayout.CENTER);

            JPanel labelsPanel = new JPanel(new BorderLayout(0, 10));
            labelsPanel.add(labelsLabel, BorderLayout.NORTH);
            labelsPanel.add(Ui.createScrollPane(this.labelTable, 5), BorderLayout.CENTER);

            this.slideModifierPanel.add(authorPanel);
            this.slideModifierPanel.add(commentedByPanel);
            this.slideModifierPanel.add(responsiblePanel);
            this.slideModifierPanel.add(statusPanel);
            this.slideModifierPanel.add(stagePanel);
            this.slideModifierPanel.add(labelsPanel);

            // A titled border around the panel plus a 10-pixel empty inner margin.
            this.slideModifierPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(plugin.getString("PresentationSearchDialog.Coordination")),
                BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        }
        return this.slideModifierPanel;
    }

    /**
     * The limit checkbox sits on the first row. Below it come the label, the start picker, "and"
     * and the end picker. The two pickers take weight 1 and share the extra width.
     */
    private JPanel getModificationDatesPanel()
    {
        if (this.modificationDatesPanel == null) {
            this.modificationDatesPanel = new JPanel(new GridBagLayout());

            GridBagConstraints c =
                new GridBagConstraints(0, 0, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 0), 0, 0);

            JLabel modifiedBetweenLabel =
                new JLabel(plugin.getString("PresentationSearchDialog.Slide_Modification_Date.Modified_Between"));
            modifiedBetweenLabel.setToolTipText(plugin.getString("PresentationSearchDialog.Slide_Modification_Date.SHORT_DESCRIPTION"));

            JLabel andLabel = new JLabel(plugin.getString("PresentationSearchDialog.Slide_Modification_Date.And"));
            andLabel.setToolTipText(plugin.getString("PresentationSearchDialog.Slide_Modification_Date.SHORT_DESCRIPTION"));

            this.modificationDatesPanel.add(this.limitToPeriodCheckBox, c);

            // Changing the insets in place affects only later adds, because GridBagLayout keeps a
            // copy of the constraints given with each component.
            c.insets.bottom = 10;

            c.gridy++;
            this.modificationDatesPanel.add(modifiedBetweenLabel, c);

            c.gridx++;
            c.weightx = 1;
            this.modificationDatesPanel.add(this.startModificationDate, c);

            c.gridx++;
            c.weightx = 0;
            this.modificationDatesPanel.add(andLabel, c);

            c.gridx++;
            c.weightx = 1;
            c.insets = new Insets(10, 10, 10, 10);
            this.modificationDatesPanel.add(this.endModificationDate, c);

            this.modificationDatesPanel.setBorder(
                BorderFactory.createTitledBorder(plugin.getString("PresentationSearchDialog.Slide_Modification_Date")));
        }
        return this.modificationDatesPanel;
    }

    /**
     * The same layout as the modification period, with the due-date checkbox and the due-date
     * pickers.
     */
    private JPanel getDueDateSearchPanel()
    {
        if (this.dueDateSearchPanel == null) {
            this.dueDateSearchPanel = new JPanel(new GridBagLayout());

            GridBagConstraints c =
                new GridBagConstraints(0, 0, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 0), 0, 0);

            JLabel modifiedBetweenLabel =
                new JLabel(plugin.getString("PresentationSearchDialog.Slide_Modification_Date.Modified_Between"));
            JLabel andLabel = new JLabel(plugin.getString("PresentationSearchDialog.Slide_Modification_Date.And"));

            this.dueDateSearchPanel.setBorder(
                BorderFactory.createTitledBorder(plugin.getString("PresentationSearchDialog.DueDateSearchPanel.Title")));

            this.dueDateSearchPanel.setToolTipText(plugin.getString("PresentationSearchDialog.DueDateSearchPanel.SHORT_DESCRIPTION"));

            this.dueDateSearchPanel.add(this.limitToDueDateSearchCheckBox, c);

            c.insets.bottom = 10;

            c.gridy++;
            this.dueDateSearchPanel.add(modifiedBetweenLabel, c);

            c.gridx++;
            c.weightx = 1;
            this.dueDateSearchPanel.add(this.initialDueDate, c);

            c.gridx++;
            c.weightx = 0;
            this.dueDateSearchPanel.add(andLabel, c);

            c.gridx++;
            c.weightx = 1;
            c.insets = new Insets(10, 10, 10, 10);
            this.dueDateSearchPanel.add(this.lastDueDate, c);
        }
        return this.dueDateSearchPanel;
    }

    /**
     * Package-visible so it can be called from outside the dialog. It builds six sorted value sets
     * from the current presentation and passes each to updateTable, which leaves a table alone
     * when its values are unchanged.
     */
    void refreshValueTables()
    {
        TreeSet<String> responsibleNames = getResponsibilityNames();
        TreeSet<String> authorNames = getAuthorNames();
        TreeSet<String> commentAuthorNames = getCommentAuthorNames();
        TreeSet<String> resolutions = getResolutionNames();
        TreeSet<String> stageNames = getStageNames();
        TreeSet<String> labelNames = getLabelNames();
        updateTable(this.authorsTable, authorNames);
        updateTable(this.commentedByTable, commentAuthorNames);
        updateTable(this.responsibleTable, responsibleNames);
        updateTable(this.statusTable, resolutions);
        updateTable(this.stageTable, stageNames);
        updateTable(this.labelTable, labelNames);
    }

    private TreeSet<String> getLabelNames()
    {
        TreeSet<String> result = new TreeSet<>();

        Presentation presentation = PresentationPlugin.getInstance().getPanel().getCurrentPresentation();
        if (presentation != null) {
            for (Slide slide : presentation.getSlides()) {
                for (String label : slide.getCoordination().getLabels()) {
                    addTrimmed(result, label);
                }
            }
        }

        return result;
    }

    /**
     * Stage names are added without trimming; only null or empty stages are skipped.
     */
    private TreeSet<String> getStageNames()
    {
        TreeSet<String> result = new TreeSet<>();

        Presentation presentation = PresentationPlugin.getInstance().getPanel().getCurrentPresentation();
        if (presentation != null) {
            for (Slide slide : presentation.getSlides()) {
                String stage = slide.getCoordination().getStage();
                if ((stage != null) && (stage.length() > 0)) {
                    result.add(stage);
                }
            }
        }

        return result;
    }

    /**
     * Counts rows whose value appears in newNames, but only when the sizes are equal. The table is
     * rebuilt unless every row matched. For example, rows [a, b] and new set {a, c} give a count
     * of 1, so the table is rebuilt, while {a, b} leaves the rows and selection untouched.
     */
    private void updateTable(SafTable table, TreeSet<?> newNames)
    {
        DefaultTableModel tableModel = (DefaultTableModel) table.getModel();

        int i = 0;
        if (newNames.size() == tableModel.getRowCount()) {
            for (int row = 0; row < tableModel.getRowCount(); row++) {
                if (newNames.contains(table.getValueAt(row, 0))) {
                    i++;
                }
            }
        }
        if ((i != tableModel.getRowCount()) || (newNames.size() != tableModel.getRowCount())) {
            HashSet<String> selectedValues = new HashSet<>();
            int[] selectedRows = table.getSelectedRows();
            for (i = 0; i < selectedRows.length; i++) {
                // The cast holds because these tables are filled only from the String sets built
                // in this class.
                selectedValues.add((String)table.getValueAt(selectedRows[i], 0));
            }
            while (tableModel.getRowCount() > 0) {
                tableModel.removeRow(0);
            }
            // newNames is sorted, so the rows come out in sorted order and row i lines up with the
            // i-th element in the reselection loop below.
            for (Object name : newNames) {
                tableModel.addRow(new Object[] { name });
            }
            i = 0;
            // Reselects values that survive the rebuild. With b selected and new set {a, b, c},
            // row 1 is selected again.
            for (Object name : newNames) {
                if (selectedValues.contains(name)) {
                    table.getSelectionModel().addSelectionInterval(i, i);
                }
                i++;
            }
        }
    }

    @Override
    public void setVisible(boolean isVisible)
    {
        // When shown, focus is passed from the search box to the next component in traversal
        // order.
        super.setVisible(isVisible);
        if (isVisible) {
            this.searchTextComboBox.transferFocus();
        }
    }

    /**
     * Refreshes the value tables whenever the pointer enters the dialog body, so the lists follow
     * edits made in the presentation while the modeless dialog stays open.
     */
    private final class RefreshOnHoverListener
        extends MouseAdapter
    {
        private RefreshOnHoverListener()
        { }

        @Override
        public void mouseEntered(MouseEvent e)
        {
            refreshValueTables();
        }
    }

    /**
     * Enter replays the last clicked search button, which is Next until another is clicked, and
     * Escape hides the dialog.
     */
    private final class SearchKeyListener
        extends KeyAdapter
    {
        private JButton selectedButton;

        private SearchKeyListener()
        {
            selectButton(PresentationSearchDialog.this.nextButton);
        }

        @Override
        public void keyPressed(KeyEvent event)
        {
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.VK_ENTER) {
                // Reads the editor's current text, which may not yet be the selected item. It then
                // selects it, because collectMatchingSlides reads the selected item.
                Object object = PresentationSearchDialog.this.searchTextComboBox.getEditor().getItem();
                if (object != null) {
                    String searchString = object.toString();
                    if (!searchString.isEmpty()) {
                        PresentationSearchDialog.this.searchTextComboBox.removeItem("");
                        PresentationSearchDialog.this.searchTextComboBox.removeItem(searchString);
                        PresentationSearchDialog.this.searchTextComboBox.insertItemAt(searchString, 0);
                        PresentationSearchDialog.this.searchTextComboBox.setSelectedItem(searchString);

                        String wildcardSearchString = "*" + searchString + "*";
                        // A synthetic event with the remembered button as its source sends Enter
                        // down the same path as a click.
                        PresentationSearchDialog.this.actionPerformed(new ActionEvent(this.selectedButton, 0, ""));
                    }
                }
            }

            if (keyCode == KeyEvent.VK_ESCAPE) {
                PresentationSearchDialog.this.setVisible(false);
            }
        }

        /**
         * Shows the remembered button as selected and clears the previous one; focus painting is
         * turned off on the new button.
         */
        private void selectButton(JButton button)
        {
            if (this.selectedButton != null) {
                this.selectedButton.setSelected(false);
            }
            this.selectedButton = button;
            this.selectedButton.setSelected(true);
            this.selectedButton.setFocusPainted(false);
        }
    }
}
