/*
 * Shows and edits the coordination data of the current problem or slide: stage, due date,
 * resolution, status (stored as topic type) and decision. setProblem and setProblemStateInterface
 * load the values into the controls with the item listeners detached. Each listener writes user
 * edits to the IssueCoordination of Problem.getSourceProblem(psi), marks that problem modified,
 * propagates the change and tells a view that the slide data changed. The psi field is the state
 * shared by every listener and commit path. The horizontal variant shows only the resolution combo
 * and a hyperlink label and reacts to hyperlink events; the vertical variant shows every control.
 */
package com.renlerex.saf.plugins.presentationplugin.ui;

import com.google.common.base.Joiner;
import com.google.common.collect.LinkedHashMultiset;
import com.renlerex.icons.Icons;
import com.renlerex.sae.greenox.ComponentProblemState;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.sae.redox.Issue;
import com.renlerex.sae.redox.IssueCoordination;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.Session;
import com.renlerex.saf.core.PlugInStateChangedListener;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.ui.SafDatePicker;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.checkingplugin.CheckingPluginStateChangedEvent;
import com.renlerex.saf.plugins.checkingplugin.CheckingPluginStateEventTypes;
import com.renlerex.saf.plugins.hyperlinkplugin.HyperlinkPlugin;
import com.renlerex.saf.plugins.hyperlinkplugin.HyperlinkPluginStateChangedEvent;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.saf.plugins.presentationplugin.PresentationUtils;
import com.renlerex.saf.plugins.presentationplugin.Slide;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Panel for showing and modifying coordination details related to selected problem.
 */
@ExtensionInterface
public final class CoordinationPanel
        extends JPanel
        implements PlugInStateChangedListener {

    private static final long serialVersionUID = -1;
    private static Collection<String> entries = new ArrayList<String>(10);
    /**
     * Label texts come from the plugin's string resources, so PresentationPlugin.getInstance()
     * must be ready before this panel is built.
     */
    private final JLabel resolutionLabel =
        new JLabel(PresentationPlugin.getInstance().getString("CoordinationPanel.Resolution"));
    private final JLabel bcfStatusLabel =
        new JLabel(PresentationPlugin.getInstance().getString("CoordinationPanel.BCFStatus"));
    private final JLabel decisionLabel =
        new JLabel(PresentationPlugin.getInstance().getString("CoordinationPanel.Decision"));
    private final JLabel stageLabel =
        new JLabel(PresentationPlugin.getInstance().getString("CoordinationPanel.Stage"));
    private final JLabel dueDateLabel =
        new JLabel(PresentationPlugin.getInstance().getString("CoordinationPanel.DueDate"));
    /**
     * Decision summary labels with fixed icons; setProblemStateInterface rewrites their text and
     * visibility from the counts of related decisions.
     */
    private JLabel acceptedLabel;
    private JLabel rejectedLabel;
    private JLabel undefinedLabel;
    private JPanel decisionsLabels;
    private JComboBox stageComboBox;
    private SafDatePicker dueDate;
    /**
     * The resolution combo is the only coordination control that both layouts add.
     */
    private final JComboBox resolutionComboBox;
    private final JComboBox bcfStatusComboBox;
    private JComboBox decisionComboBox;
    /**
     * The menu is fetched from the plugin panel at construction, so that panel must exist before
     * this one is created.
     */
    private final PresentationPluginPanel.SlideHyperlinkMenu hyperlinkMenu =
        PresentationPlugin.getInstance().getPanel().getHyperlinkMenu();
    private final JLabel hyperlinkLabel = new JLabel();
    /**
     * Problem shown now; every listener returns at once while it is null, and edits go to its
     * source problem rather than to psi itself.
     */
    ProblemStateInterface psi;
    /**
     * Fixed at construction; it selects the layout, which view refreshSlideData notifies, and
     * whether hyperlink events and the hyperlink label's visibility are handled.
     */
    private final boolean isHorizontal;
    /**
     * Listeners are kept in fields so that each repopulation can detach and re-attach the same
     * instance.
     */
    private final ItemListener stageListener;
    private final DueDateListener dueDateActionFocusListener;
    private final ItemListener resolutionListener;
    private final ItemListener bcfStatusListener;
    private final ItemListener decisionListener;

    /**
     * Creates the panel using either the horizontal or the vertical layout.
     */
    public CoordinationPanel(boolean horizontal) {
        // The due-date listener and all controls are created before the listeners below and the
        // layout methods use them.
        dueDateActionFocusListener = new DueDateListener();
        decisionsLabels = new JPanel(new GridBagLayout());
        acceptedLabel = new JLabel();
        rejectedLabel = new JLabel();
        undefinedLabel = new JLabel();
        stageComboBox = new JComboBox();
        dueDate = new SafDatePicker();
        resolutionComboBox = new JComboBox();
        bcfStatusComboBox = new JComboBox();
        decisionComboBox = new JComboBox();
        isHorizontal = horizontal;
        setName(PresentationPlugin.getInstance().getString("CoordinationPanel.Name"));
        // In viewer sessions every editing control is disabled. The editable flags set here are
        // defaults that setStagesOptions, setResolutionOptions and setStatuses replace with the
        // flag the plugin returns.
        stageComboBox.setEnabled(!Session.isViewer());
        stageComboBox.setEditable(true);
        dueDate.setEnabled(!Session.isViewer());
        dueDate.setEditable(true);
        resolutionComboBox.setEnabled(!Session.isViewer());
        resolutionComboBox.setEditable(true);
        bcfStatusComboBox.setEnabled(!Session.isViewer());
        bcfStatusComboBox.setEditable(false);
        decisionComboBox.setEnabled(!Session.isViewer());
        decisionComboBox.setEditable(false);

        acceptedLabel.setIcon(Icons.getIcon("/icons/presentation/accepted_icon_16x16.png"));
        rejectedLabel.setIcon(Icons.getIcon("/icons/presentation/rejected_icon_16x16.png"));
        undefinedLabel.setIcon(Icons.getIcon("/icons/presentation/undefined_icon_16x16.png"));
        acceptedLabel.setIconTextGap(10);
        rejectedLabel.setIconTextGap(10);
        undefinedLabel.setIconTextGap(10);

        stageListener = new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent itemevent)
            {
                // Only SELECTED events are handled; the DESELECTED event Swing fires for the
                // previous item is ignored. The cast below requires every stage option and any
                // typed text to be a String.
                if (itemevent.getStateChange() == ItemEvent.SELECTED && psi != null)
                {
                    IssueCoordination issuecoordination = Problem.getSourceProblem(psi).getCoordination();
                    String s = (String) stageComboBox.getSelectedItem();
                    // Reselecting the stored stage writes nothing. A new stage is stored, passed
                    // to PresentationUtils.addStages, set on psi's coordination as well, marked
                    // modified, handed to Problem.propagateCoordination, and the slide views are
                    // refreshed.
                    if (s != null && !s.equals(issuecoordination.getStage()))
                    {
                        issuecoordination.setStage(s);
                        PresentationUtils.addStages(s);
                        psi.setCoordination(issuecoordination);
                        Problem.markProblemModified(psi);
                        Problem.propagateCoordination(psi);
                        refreshSlideData();
                    }
                }
            }
        };
        decisionListener = new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent itemevent)
            {
                // The instanceof test filters out the combined String entry that
                // setProblemStateInterface adds for mixed decisions, so choosing that entry
                // changes nothing.
                if (itemevent.getStateChange() == ItemEvent.SELECTED && psi != null
                    && decisionComboBox.getSelectedItem() instanceof DecisionState)
                {
                    ProblemStateInterface source = Problem.getSourceProblem(psi);
                    DecisionState decisionstate = (DecisionState) decisionComboBox.getSelectedItem();
                    ProblemStateInterface problemstateinterface;
                    // Every problem returned by getAllRelatedProblems(source, true) gets the
                    // chosen decision. An INFORMATION value would leave them unchanged, although
                    // the combo offers only ACCEPTED, REJECTED and UNDEFINED besides the mixed
                    // entry.
                    for (Iterator iterator = Issue.getAllRelatedProblems(source, true).iterator(); iterator.hasNext(); )
                    {
                        problemstateinterface = (ProblemStateInterface) iterator.next();
                        if (DecisionState.INFORMATION != decisionstate)
                        {
                            problemstateinterface
                                .setDecisionState(decisionstate);
                        }
                    }

                    // The source's model is cast to ConstraintModel for the checking plugin's
                    // DECISION_CHANGED event, so a model of any other type throws
                    // ClassCastException here. The event's source is this anonymous listener.
                    Model model = source.getModel();
                    model.setModified();
                    CheckingPlugin.getInstance().firePlugInStateChangedEvent(new CheckingPluginStateChangedEvent(this, CheckingPlugin.getInstance(), (ConstraintModel) model,
                                                                                                                CheckingPluginStateEventTypes.DECISION_CHANGED));
                    Problem.markProblemModified(source);
                    refreshSlideData();
                }
            }
        };
        bcfStatusListener = new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent itemevent)
            {
                if (itemevent.getStateChange() == ItemEvent.SELECTED && psi != null)
                {
                    // Same flow as the stage listener but for the topic type, with no shared list
                    // update and no setCoordination call on psi.
                    ProblemStateInterface problemstateinterface = Problem.getSourceProblem(psi);
                    IssueCoordination issuecoordination = problemstateinterface.getCoordination();
                    String s = (String) bcfStatusComboBox.getSelectedItem();
                    if (s != null && !s.equals(issuecoordination.getTopicType()))
                    {
                        issuecoordination.setTopicType(s);
                        Problem.markProblemModified(problemstateinterface);
                        Problem.propagateCoordination(problemstateinterface);
                        refreshSlideData();
                    }
                }
            }
        };

        resolutionListener = new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent itemevent)
            {
                if (itemevent.getStateChange() == ItemEvent.SELECTED && psi != null)
                {
                    ProblemStateInterface problemstateinterface = Problem.getSourceProblem(psi);
                    IssueCoordination issuecoordination = problemstateinterface.getCoordination();
                    String s = (String) resolutionComboBox.getSelectedItem();
                    if (s != null && !s.equals(issuecoordination.getResolution()))
                    {
                        // The new resolution is also passed to PresentationUtils.addResolution, as
                        // a new stage is passed to addStages.
                        issuecoordination.setResolution(s);
                        PresentationUtils.addResolution(s);
                        Problem.markProblemModified(problemstateinterface);
                        Problem.propagateCoordination(problemstateinterface);
                        refreshSlideData();
                    }
                }
            }

        };
        // Listeners are attached once here; the option setters, update and
        // setProblemStateInterface detach and re-attach them around changes made by code.
        stageComboBox.addItemListener(stageListener);
        resolutionComboBox.addItemListener(resolutionListener);
        decisionComboBox.addItemListener(decisionListener);
        bcfStatusComboBox.addItemListener(bcfStatusListener);


        // The choice is permanent: both layouts add the same shared controls, and a component can
        // belong to only one parent.
        if (horizontal)
        {
            layoutHorizontal();
        }
        else
        {
            layoutVertical();
        }
        hyperlinkLabel.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent mouseevent)
            {
                // The popup's y offset is minus its preferred height minus 5, so a menu 120 pixels
                // high opens at y = -125, with its bottom edge 5 pixels above the label's top.
                hyperlinkMenu.setMenuLocation(0, 0);
                hyperlinkMenu.getMenuComponentCount();
                // Show the menu directly above the label
                hyperlinkMenu.getPopupMenu().show(hyperlinkLabel, 0, -5 - (int) hyperlinkMenu.getPopupMenu().getPreferredSize().getHeight());
            }
        });
        // The label shows the hyperlink view's icon; setProblemStateInterface sets its visibility
        // only in the horizontal layout.
        hyperlinkLabel.setIcon(HyperlinkPlugin.getInstance().getView().getIcon());
    }

    /**
     * Only the vertical layout adds the resolution label, so the colour shows there alone.
     */
    void setResolutionLabelColor(Color color)
    {
        resolutionLabel.setForeground(color);
    }

    /**
     * A null slide is passed on with empty tracking and GUID strings, which clears the panel
     * through the null branch.
     */
    private void setSlide(Slide slide)
    {
        if (slide != null)
        {
            setProblemStateInterface(slide, slide.getTrackingWithPrefix(), slide.getGuid().toString());
        }
        else
        {
            setProblemStateInterface(slide, "", "");
        }
    }

    /**
     * Sets the colour of the panel's labels, so that they stay readable where the panel is drawn
     * over the 3D view.
     */
    public void setTextColor(Color color)
    {
        // All nine labels are recoloured in either layout, including those the horizontal layout
        // never adds.
        for (JLabel label : new JLabel[] {resolutionLabel, bcfStatusLabel, decisionLabel, stageLabel,
            dueDateLabel, acceptedLabel, rejectedLabel, undefinedLabel, hyperlinkLabel})
        {
            label.setForeground(color);
        }
    }

    /**
     * Slides go through setSlide to supply their tracking text and GUID. Any other problem, and
     * null, is passed on with empty strings.
     */
    void setProblem(ProblemStateInterface problemstateinterface)
    {
        if (problemstateinterface != null && problemstateinterface instanceof Slide)
        {
            setSlide((Slide) problemstateinterface);
        }
        else
        {
            setProblemStateInterface(problemstateinterface, "", "");
        }
    }

    /**
     * Main entry point: it loads psi's coordination into every control and rebuilds the decision
     * summary. Passing null empties the combos.
     */
    public void setProblemStateInterface(ProblemStateInterface problemstateinterface, String trackingWithPrefix, String guid)
    {
        // A due date that was typed but not committed is saved to the outgoing problem. This must
        // run before psi is reassigned. Setting the same problem again skips it.
        if (psi != null && psi != problemstateinterface)
        {
            commitDueDate();
        }
        psi = problemstateinterface;
        if (psi != null)
        {
            // Shown values come from psi's own coordination, while the listeners write to the
            // source problem's coordination.
            IssueCoordination issuecoordination = psi.getCoordination();
            ProblemStateInterface source = Problem.getSourceProblem(psi);
            // A slide source has no decision, so the summary row and decision combo are hidden.
            if (source instanceof Slide)
            {
                decisionsLabels.setVisible(false);
                decisionLabel.setVisible(false);
                decisionComboBox.setVisible(false);
            }
            else
            {
                // Decisions of ComponentProblemStates go straight into the multiset. Problems,
                // including each ProblemCategory's problems, are first gathered in a HashSet, so a
                // problem reached both through its category and directly is counted once.
                LinkedHashMultiset linkedhashmultiset = LinkedHashMultiset.create();
                HashSet hashset = new HashSet();
                ProblemStateInterface relatedProblem;
                for (Iterator iterator1 = Issue.getAllRelatedProblems(source, true).iterator(); iterator1.hasNext(); )
                {
                    relatedProblem = (ProblemStateInterface) iterator1.next();
                    if (relatedProblem instanceof ComponentProblemState)
                    {
                        linkedhashmultiset.add(((ComponentProblemState) relatedProblem).getDecisionState());
                    }
                    else if (relatedProblem instanceof ProblemCategory)
                    {
                        hashset.addAll(((ProblemCategory) relatedProblem).getProblems());
                    }
                    else if (relatedProblem instanceof Problem)
                    {
                        hashset.add((Problem) relatedProblem);
                    }
                }

                Problem problem;
                // The loop's update clause adds each gathered problem's decision to the multiset
                // after the body assigns problem.
                for (Iterator iterator = hashset.iterator(); iterator.hasNext(); linkedhashmultiset.add(problem.getDecisionState()))
                {
                    problem = (Problem) iterator.next();
                }
                // Example: three problems ACCEPTED and one REJECTED give total 4, acceptedCount 3,
                // rejectedCount 1 and undefinedCount 0.
                int total = linkedhashmultiset.size();
                int acceptedCount = linkedhashmultiset.count(DecisionState.ACCEPTED);
                int rejectedCount = linkedhashmultiset.count(DecisionState.REJECTED);
                int undefinedCount = linkedhashmultiset.count(DecisionState.UNDEFINED);
                // A state shared by every counted decision shows its name, plus the count only
                // above one. Otherwise it shows only the number. With 3 accepted of 4, the label
                // reads "3"; with 2 of 2, it reads the ACCEPTED text followed by " (2)".
                if (acceptedCount == total)
                {
                    acceptedLabel.setText(DecisionState.ACCEPTED.toString() + (acceptedCount <= 1 ? "" : " (" + acceptedCount + ")"));
                }
                else
                {
                    acceptedLabel.setText(Integer.toString(acceptedCount));
                }
                if (rejectedCount == total)
                {
                    rejectedLabel.setText(DecisionState.REJECTED.toString() + (rejectedCount <= 1 ? "" : " (" + rejectedCount + ")"));
                }
                else
                {
                    rejectedLabel.setText(Integer.toString(rejectedCount));
                }
                if (undefinedCount == total)
                {
                    undefinedLabel.setText(DecisionState.UNDEFINED.toString() + (undefinedCount <= 1 ? "" : " (" + undefinedCount + ")"));
                }
                else
                {
                    undefinedLabel.setText(Integer.toString(undefinedCount));
                }
                // Labels with a zero count are hidden, so when there are no related decisions all
                // three are hidden.
                acceptedLabel.setVisible(acceptedCount != 0);
                rejectedLabel.setVisible(rejectedCount != 0);
                undefinedLabel.setVisible(undefinedCount != 0);
                decisionsLabels.setVisible(true);
                decisionLabel.setVisible(true);
                decisionComboBox.setVisible(true);
                // Repopulating runs with the listener detached. Adding to an empty combo selects
                // its first item, and that would otherwise set ACCEPTED on every related problem.
                if (decisionListener != null)
                {
                    decisionComboBox.removeItemListener(decisionListener);
                }
                decisionComboBox.removeAllItems();
                decisionComboBox.addItem(DecisionState.ACCEPTED);
                decisionComboBox.addItem(DecisionState.REJECTED);
                decisionComboBox.addItem(DecisionState.UNDEFINED);
                // Distinct decisions in first-seen order. For ACCEPTED, REJECTED, ACCEPTED this
                // gives two values, which the mixed entry joins with " / " using each state's
                // toString.
                LinkedHashSet linkedhashset = new LinkedHashSet(linkedhashmultiset.elementSet());
                if (linkedhashset.size() == 1)
                {
                    // With one distinct value, the entry selected is psi's own decision state, not
                    // the counted element.
                    DecisionState decisionState = psi.getDecisionState();
                    decisionComboBox.setSelectedItem(decisionState);
                }
                else
                {
                    // Mixed decisions are shown as one combined entry
                    String mixedDecisions = Joiner.on(" / ").join(linkedhashset);
                    decisionComboBox.addItem(mixedDecisions);
                    decisionComboBox.setSelectedItem(mixedDecisions);
                }
                if (decisionListener != null)
                {
                    decisionComboBox.addItemListener(decisionListener);
                }
            }
            PresentationPlugin presentationPlugin = PresentationPlugin.getInstance();
            // This first selection happens with stageListener attached; that listener writes only
            // when the value differs from the source's stored stage. setStagesOptions then
            // rebuilds the list and selects the stage again with the listener detached.
            String stage  = issuecoordination.getStage();
            stageComboBox.setSelectedItem(stage);
            List stages = new ArrayList(3);
            // The plugin fills the list and returns whether new values may be typed. Resolutions
            // and statuses follow the same contract.
            boolean stagesEditable = presentationPlugin.getStages(psi, stages);
            setStagesOptions(stages.toArray(), stage, stagesEditable);
            dueDate.setDate(issuecoordination.getDueDate());

            List resolutions = new ArrayList(3);
            boolean resolutionsEditable = presentationPlugin.getResolutions(psi, resolutions);
            setResolutionOptions(resolutions.toArray(), issuecoordination.getResolution(), resolutionsEditable);

            List statuses = new ArrayList(3);
            boolean statusesEditable = presentationPlugin.getStatuses(psi, statuses);
            setStatuses(statuses.toArray(), issuecoordination.getTopicType(), statusesEditable);


            if (isHorizontal)
            {
                // The hyperlink label is shown only when the problem has at least one hyperlink,
                // and only in the horizontal layout.
                Set hyperlinks = problemstateinterface.getHyperlinks();
                hyperlinkLabel.setVisible(hyperlinks.size() > 0);
            }
        }
        else
        {
            // psi is already null here, so any item events fired while the combos are emptied
            // return at once. The listeners stay detached until the next option setter or decision
            // rebuild re-attaches them.
            if (stageListener != null)
            {
                stageComboBox.removeItemListener(stageListener);
            }
            stageComboBox.removeAllItems();
            if (resolutionListener != null)
            {
                resolutionComboBox.removeItemListener(resolutionListener);
            }
            resolutionComboBox.removeAllItems();
            decisionComboBox.removeAllItems();
            if (decisionListener != null)
            {
                decisionComboBox.removeItemListener(decisionListener);
            }
            bcfStatusComboBox.removeAllItems();
            if (bcfStatusListener != null)
            {
                bcfStatusComboBox.removeItemListener(bcfStatusListener);
            }
            hyperlinkLabel.setVisible(false);
        }
    }

    /**
     * Commits text typed in the picker for the current psi. It is called before psi is replaced.
     */
    private void commitDueDate()
    {
        if (psi != null)
        {
            IssueCoordination issuecoordination = psi.getCoordination();
            try
            {
                // The action listener is detached while the typed date is committed and the picker
                // is reset to the stored date, so any action fired meanwhile is not handled again.
                dueDate.removeActionListener(dueDateActionFocusListener);
                // commitEdit parses the typed text. On ParseException the method returns, leaving
                // the stored date untouched, and the finally block still re-attaches the listener.
                // On success, the inner commit writes a changed date, and the picker is reset to
                // psi's stored date.
                dueDate.commitEdit();
                dueDateActionFocusListener.commitDueDate();
                dueDate
                    .setDate(issuecoordination.getDueDate());
            }
            catch (ParseException _ex)
            {
                return;
            }
            finally
            {
                dueDate.addActionListener(dueDateActionFocusListener);
            }
        }
    }

    /**
     * Same detach, repopulate, select and re-attach pattern as the other option setters. The
     * returned plugin instance is ignored by setProblemStateInterface.
     */
    public PresentationPlugin setStatuses(Object[] options, String selected, boolean editable)
    {
        PresentationPlugin presentationPlugin = PresentationPlugin.getInstance();
        if (bcfStatusListener != null)
        {
            bcfStatusComboBox.removeItemListener(bcfStatusListener);
        }
        bcfStatusComboBox.removeAllItems();
        bcfStatusComboBox.setEditable(editable);
        for (Object option : options) {
            // Adding to the emptied combo selects the first option, which is why the listener is
            // detached.
            bcfStatusComboBox.addItem(option);
        }
        // On a non-editable combo, Swing ignores a value that is not among the options. A stored
        // topic type outside the list therefore leaves the first option selected.
        bcfStatusComboBox.setSelectedItem(selected);
        if (bcfStatusListener != null)
        {
            bcfStatusComboBox.addItemListener(bcfStatusListener);
        }
        return presentationPlugin;
    }

    public void setStagesOptions(Object[] options, String selected, boolean editable)
    {
        // Repopulating runs with the listener detached so reselecting the selected value is not treated as
        // a user edit.
        if (stageListener != null)
        {
            stageComboBox.removeItemListener(stageListener);
        }
        stageComboBox.removeAllItems();
        // When editable, a typed stage reaches stageListener and is stored after this method
        // returns.
        stageComboBox.setEditable(editable);
        for (Object option : options) {
            stageComboBox.addItem(option);
        }
        // An editable combo shows the selected value even when it is not one of the options.
        stageComboBox.setSelectedItem(selected);
        if (stageListener != null)
        {
            stageComboBox.addItemListener(stageListener);
        }
    }

    public void setResolutionOptions(Object[] options, String selected, boolean editable)
    {
        // Repopulating runs with the listener detached so reselecting the selected value is not treated as
        // a user edit.
        if (resolutionListener != null)
        {
            resolutionComboBox.removeItemListener(resolutionListener);
        }
        resolutionComboBox.removeAllItems();
        // The flag comes from PresentationPlugin.getResolutions; layoutVertical sets it to true at
        // layout time, but each reload overrides that.
        resolutionComboBox.setEditable(editable);
        for (Object option : options) {
            resolutionComboBox.addItem(option);
        }
        resolutionComboBox.setSelectedItem(selected);
        if (resolutionListener != null)
        {
            resolutionComboBox.addItemListener(resolutionListener);
        }
    }

    private void layoutHorizontal()
    {
        setLayout(new GridBagLayout());
        // The horizontal layout adds only the resolution combo and the hyperlink label.
        GridBagConstraints constraints = new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0);

        // The resolution label is not added in this layout, so the tooltip carries its text.
        resolutionComboBox.setToolTipText(PresentationPlugin.getInstance().getString("CoordinationPanel.Resolution"));


        add(resolutionComboBox, constraints);
        // Reusing one constraints object works because GridBagLayout copies the constraints on
        // each add; gridx 1 puts the label right of the combo.
        constraints.gridx++;
        add(hyperlinkLabel, constraints);
    }

    private void layoutVertical()
    {
        // Builds three rows stacked in one column: the decision summary, resolution with status,
        // and stage with due date.
        setLayout(new GridBagLayout());
        // A RELATIVE gridx runs the decision labels and combo left to right in one row.
        GridBagConstraints labelConstraints =
            new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 4, 1, 1.0D, 1.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 30), 0, 0);
        // A RELATIVE gridy stacks each sub-panel below the previous one in a single column.
        GridBagConstraints panelConstraints =
            new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0D, 1.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 5, 10), 0, 0);
        // A RELATIVE gridx places each label and control to the right of the previous one. The
        // insets changed between adds give 5 pixels after a label and 20 after its control.
        GridBagConstraints fieldConstraints =
            new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0);
        // The name is set again, here read through getResources rather than getString.
        setName(PresentationPlugin.getInstance().getResources().getString("CoordinationPanel.Name"));
        decisionsLabels.add(acceptedLabel, labelConstraints);
        decisionsLabels.add(rejectedLabel, labelConstraints);
        decisionsLabels.add(undefinedLabel, labelConstraints);
        // The combo follows the icon labels with a 10 pixel left gap instead of their 30 pixel
        // right gap.
        labelConstraints.insets = new Insets(0, 10, 0, 0);
        decisionsLabels.add(decisionComboBox, labelConstraints);
        add(decisionsLabels, panelConstraints);
        JPanel resolutionPanel = new JPanel(new GridBagLayout());
        fieldConstraints.insets = new Insets(0, 0, 0, 5);
        resolutionPanel.add(resolutionLabel, fieldConstraints);
        fieldConstraints.insets = new Insets(0, 0, 0, 20);
        resolutionComboBox.setEditable(true);
        resolutionPanel.add(resolutionComboBox, fieldConstraints);
        fieldConstraints.insets = new Insets(0, 0, 0, 5);
        resolutionPanel.add(bcfStatusLabel, fieldConstraints);
        fieldConstraints.insets = new Insets(0, 0, 0, 20);
        resolutionPanel.add(bcfStatusComboBox, fieldConstraints);

        add(resolutionPanel, panelConstraints);
        JPanel stagePanel = new JPanel(new GridBagLayout());
        // Moves the stage row to grid row 1 inside its own panel; it does not affect the outer
        // column.
        fieldConstraints.gridy++;
        stageComboBox.addItemListener(stageListener);
        fieldConstraints.insets = new Insets(0, 0, 0, 5);
        stagePanel.add(stageLabel, fieldConstraints);
        fieldConstraints.insets = new Insets(0, 0, 0, 20);
        stagePanel.add(stageComboBox, fieldConstraints);
        add(stagePanel, panelConstraints);
        // The picker's commit actions go to DueDateListener. The due date is attached here, since
        // only the vertical layout shows it.
        dueDate.addActionListener(dueDateActionFocusListener);
        fieldConstraints.insets = new Insets(0, 0, 0, 5);
        stagePanel.add(dueDateLabel, fieldConstraints);
        fieldConstraints.insets = new Insets(0, 0, 0, 20);
        stagePanel.add(dueDate, fieldConstraints);
        add(stagePanel, panelConstraints);
    }

    public void update(boolean keepListeners)
    {
        if (psi != null)
        {
            IssueCoordination issuecoordination = psi.getCoordination();
            // With keepListeners false, each control is refreshed from the stored coordination
            // while its listener is detached, so nothing is written back. With keepListeners true,
            // the listeners stay attached.
            if (!keepListeners)
            {
                resolutionComboBox.removeItemListener(resolutionListener);
                // The resolution and stage combos are editable, so any stored value is shown. The
                // status and decision combos keep their current item when the stored value is not
                // among their options.
                resolutionComboBox.setSelectedItem(issuecoordination.getResolution());
                resolutionComboBox.addItemListener(resolutionListener);
            }
            else
            {
                resolutionComboBox.setSelectedItem(issuecoordination.getResolution());
            }
            if (!keepListeners)
            {
                decisionComboBox.removeItemListener(decisionListener);
                // The decision combo gets psi's own decision state. With the listener attached, a
                // SELECTED DecisionState is set on every related problem, since that listener has
                // no same-value check.
                decisionComboBox.setSelectedItem(psi.getDecisionState());
                decisionComboBox.addItemListener(decisionListener);
            }
            else
            {
                decisionComboBox.setSelectedItem(psi.getDecisionState());
            }
            if (!keepListeners)
            {
                bcfStatusComboBox.removeItemListener(bcfStatusListener);
                bcfStatusComboBox.setSelectedItem(issuecoordination.getTopicType());
                bcfStatusComboBox.addItemListener(bcfStatusListener);
            }
            else
            {
                bcfStatusComboBox.setSelectedItem(issuecoordination.getTopicType());
            }
            if (!keepListeners)
            {
                stageComboBox.removeItemListener(stageListener);
                stageComboBox.setSelectedItem(issuecoordination.getStage());
                stageComboBox.addItemListener(stageListener);
            }
            else
            {
                stageComboBox.setSelectedItem(issuecoordination.getStage());
            }
            if (!keepListeners)
            {
                dueDate.removeActionListener(dueDateActionFocusListener);
                dueDate.setDate(issuecoordination.getDueDate());
                dueDate.addActionListener(dueDateActionFocusListener);
            }
            else
            {
                dueDate.setDate(issuecoordination.getDueDate());
            }
        }
    }

    @Override
    public void plugInChanged(PluginStateChangedEvent pluginstatechangedevent)
    {
        // Only the horizontal panel shows the hyperlink label, so only it reacts when a hyperlink
        // is added or removed.
        if (isHorizontal && (pluginstatechangedevent instanceof HyperlinkPluginStateChangedEvent))
        {
            HyperlinkPluginStateChangedEvent hyperlinkpluginstatechangedevent =
                (HyperlinkPluginStateChangedEvent) pluginstatechangedevent;
            if (hyperlinkpluginstatechangedevent.getModificationType() == HyperlinkPluginStateChangedEvent.Type.HYPERLINK_ADDED ||
                hyperlinkpluginstatechangedevent.getModificationType() == HyperlinkPluginStateChangedEvent.Type.HYPERLINK_REMOVED)
            {
                // The current slide is applied again so hyperlink visibility is recomputed.
                // Because it is the same object as psi, no due-date commit runs.
                setProblem(PresentationPlugin.getInstance().getPanel().getCurrentSlide());
            }
        }
    }

    /**
     * Tells the view that holds this panel's layout that the slide data changed: the slide-show
     * controls when horizontal, the issue details view otherwise.
     */
    private void refreshSlideData()
    {
        if (isHorizontal)
        {
            PresentationUtils.fireSlideDataChanged(PresentationPlugin.getInstance().getPanel().getSlideShowControls());
        }
        else
        {
            PresentationUtils.fireSlideDataChanged(PresentationPlugin.getInstance().getIssueDetailsView());
        }
    }

    /**
     * Registers the listener on the combos, not on the panel, because super is not called.
     */
    @Override
    public void addFocusListener(FocusListener focuslistener)
    {
        bcfStatusComboBox.addFocusListener(focuslistener);
        decisionComboBox.addFocusListener(focuslistener);

        stageComboBox.addFocusListener(focuslistener);
        // An editable combo takes focus in its editor's text field, so the listener is also added
        // there for stage and resolution.
        Component component = stageComboBox.getEditor().getEditorComponent();
        if (component instanceof JTextField)
        {
            ((JTextField) component).addFocusListener(focuslistener);
        }
        resolutionComboBox.addFocusListener(focuslistener);
        component = resolutionComboBox.getEditor().getEditorComponent();
        if (component instanceof JTextField)
        {
            ((JTextField) component).addFocusListener(focuslistener);
        }

    }

    /**
     * Handles only the picker's commit action and writes the picked date to the source problem.
     */
    private final class DueDateListener
        implements ActionListener
    {

        @Override
        public void actionPerformed(ActionEvent actionevent)
        {
            // Other action commands from the picker are ignored.
            if ("datePickerCommit".equals(actionevent.getActionCommand()))
            {
                commitDueDate();
            }
        }

        /**
         * A null date or an unchanged date writes nothing, so clearing the picker never clears the
         * stored due date.
         */
        private void commitDueDate()
        {
            if (psi != null)
            {
                ProblemStateInterface problemstateinterface = Problem.getSourceProblem(psi);
                IssueCoordination issuecoordination = problemstateinterface.getCoordination();
                Date date = dueDate.getDate();
                // Date.equals compares millisecond values, so picking the stored day again at the
                // same time writes nothing.
                if (date != null && !date.equals(issuecoordination.getDueDate()))
                {
                    issuecoordination.setDueDate(date);
                    Problem.markProblemModified(problemstateinterface);
                    Problem.propagateCoordination(problemstateinterface);
                    refreshSlideData();
                }
            }
        }

        private DueDateListener()
        {
        }

    }

}
