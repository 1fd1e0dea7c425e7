package com.renlerex.saf.plugins.presentationplugin.ui;

import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.IView;
import com.renlerex.saf.core.ViewPanel;
import com.renlerex.saf.core.ui.ViewLayout;
import com.renlerex.saf.plugins.presentationplugin.IssueDetailsView;
import com.renlerex.saf.plugins.presentationplugin.ProblemStateInterfaceSelector;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.CardLayout;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * This panel holds all of the information panels used for the view.
 */
@ExtensionInterface
public class IssueDetailsViewPanel extends ViewPanel implements HierarchyListener
{
    private final static long serialVersionUID = 1L;

    /**
     * Layout that was selected at the last parent change; null until the first one, so the first
     * parent change only records it.
     */
    private ViewLayout selectedLayout = null;

    /**
     * Kept so refreshUIWithSamePsis can apply the same selection again, including a null or empty
     * one.
     */
    private ProblemStateInterface[] psis;

    private MultiIssuePanel multiIssuePanel;

    private SlideDetailPanel slideDetailPanel;

    /**
     * Constructs the panel for the issue details view.
     * 
     */
    public IssueDetailsViewPanel(IView view)
    {
        super(view);

        setLayout(new CardLayout());

        // The "no model" panel is shown when no PSI is selected.
        addCard(getEmptyPanel(), "NO_MODEL");

        // Calling the getter here creates slideDetailPanel, which setProblemStateInterfaces later
        // uses directly through the field.
        JScrollPane slideDetailPane = new JScrollPane(getSlideDetailPanel());
        slideDetailPane.setBorder(BorderFactory.createEmptyBorder());
        // The "single slide" panel is shown when there is a single PSI selected.
        addCard(slideDetailPane, "SingleSlide");

        // Likewise creates multiIssuePanel before setProblemStateInterfaces can reach it.
        JScrollPane multiIssuePane = new JScrollPane(getMultiIssuePanel());
        multiIssuePane.setBorder(BorderFactory.createEmptyBorder());
        // The "multi slide" panel is shown when more than 1 PSI is selected.
        addCard(multiIssuePane, "MultiSlide");

        addHierarchyListener(this);
    }

    /**
     * Set the problem state interfaces to display.
     *
     * @param psis Problem state interfaces to display.
     */
    public void setProblemStateInterfaces(ProblemStateInterface[] psis)
    {
        // Stored before the checks, so a null or empty array is also what a later refresh will use
        // again.
        this.psis = psis;
        if (this.psis == null || this.psis.length == 0) {
            // Assumes the view given to the constructor is an IssueDetailsView.
            IssueDetailsView view = (IssueDetailsView) getView();
            view.setToolBar(null);

            // Only the single-slide panel is cleared; the multi issue panel keeps its last content
            // while hidden.
            slideDetailPanel.setProblemStateInterfaces(null);
            showCard("NO_MODEL");
        } else {
            if (this.psis.length == 1) {
                slideDetailPanel.setProblemStateInterfaces(this.psis[0]);
                showCard("SingleSlide");
            } else {
                multiIssuePanel.setProblemStateInterfaces(this.psis); // Put the slides into the UI
                showCard("MultiSlide");
            }
        }
    }

    /**
     * Re-Initializes the models (PSIs) used in the UI with the previous ones.
     */
    public void refreshUIWithSamePsis()
    {
        this.setProblemStateInterfaces(psis);
    }

    /**
     * Returns the slide detail panel used in this view.
     * 
     * @return Slide detail panel used in this view.
     */
    public SlideDetailPanel getSlideDetailPanel()
    {
        if (slideDetailPanel == null) {
            slideDetailPanel = new SlideDetailPanel();
        }
        return slideDetailPanel;
    }

    /**
     * Returns the multi issue panel used in this view.
     * 
     * @return Multi issue panel used in this view.
     */
    private JPanel getMultiIssuePanel()
    {
        if (multiIssuePanel == null) {
            multiIssuePanel = new MultiIssuePanel();
        }
        return multiIssuePanel;
    }

    /**
     * Component hierarchy has been changed (e.g. visibility change).
     */
    @Override
    public void hierarchyChanged(HierarchyEvent evt)
    {
        // The parent has changed, e.g. the layout of the workspace was switched
        if ((evt.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0L) {
            // Clears the display only when a layout was recorded before and the workspace now
            // shows a different one.
            if (selectedLayout != null && selectedLayout != Application.getApplication()
                                                                        .getPerspective()
                                                                        .getPerspectivePanel()
                                                                        .getSelectedLayout()) {
                setProblemStateInterfaces(null);
            }
            // Recorded after the comparison so the next parent change compares against this
            // layout.
            selectedLayout = Application.getApplication()
                                        .getPerspective()
                                        .getPerspectivePanel()
                                        .getSelectedLayout();
        }
        // The displayability of this view has changed
        if ((evt.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) != 0L) {
            // A TreeSet without a comparator orders by compareTo, so selectors must be Comparable
            // and first() is the lowest; selectors comparing equal count once.
            TreeSet<ProblemStateInterfaceSelector> set = new TreeSet<ProblemStateInterfaceSelector>();
            for (IView view : Application.getApplication().getPerspective().getViews()) {
                if (view.isVisible() && view instanceof ProblemStateInterfaceSelector) {
                    set.add((ProblemStateInterfaceSelector) view);
                }
            }

            // With no visible selector the current PSIs are left as they are.
            if (set.size() > 0) {
                ProblemStateInterfaceSelector psiSelector = set.first();
                setProblemStateInterfaces(psiSelector.getSelectedPsis());
            }
        }
    }
}
