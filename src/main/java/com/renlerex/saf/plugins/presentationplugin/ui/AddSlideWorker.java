/*
 * Adds a new slide to a presentation without blocking the caller, when the user triggers the
 * add-slide action. The worker's construct disables the action, queues the slide creation onto the
 * Swing event thread, and re-enables the action. The queued task picks the target presentation and
 * insert position from the last selected slide in the issue sorter list, or from the panel's
 * current presentation if none is selected. It then inserts the slide, keeps it visible under the
 * marked-only filter, shows the details view and selects the slide.
 */
package com.renlerex.saf.plugins.presentationplugin.ui;

import com.renlerex.sae.ui.SwingWorker;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.java3dplugin.Snapshot;
import com.renlerex.saf.plugins.presentationplugin.IssueDetailsView;
import com.renlerex.saf.plugins.presentationplugin.Presentation;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.saf.plugins.presentationplugin.PresentationUtils;
import com.renlerex.saf.plugins.presentationplugin.Slide;

import javax.swing.SwingUtilities;

class AddSlideWorker
    extends SwingWorker
{
    /**
     * Action that launched this worker; its panel gives access to the selection, the current
     * presentation and the list model.
     */
    final PresentationPluginPanel.AddSlideAction action;

    AddSlideWorker(PresentationPluginPanel.AddSlideAction aAction, String aName)
    {
        super(aName);
        action = aAction;
    }

    @Override
    public Object construct()
    {
        action.setEnabled(false);

        // The slide lookup, creation and view changes are posted to the Swing event thread because
        // they touch Swing components and models.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                Slide slide = action.panel.getIssueSorterListPanel().getLastSelectedSlide();
                Presentation currentPresentation;
                int slideIndex;
                // With no selection, the index is the slide count of the current presentation, or
                // 0 if there is none; with a selection, it is the selected slide's sorter key.
                if (slide == null) {
                    currentPresentation = action.panel.getCurrentPresentation();
                    slideIndex = currentPresentation != null ? currentPresentation.getSlides().size() : 0;
                } else {
                    currentPresentation = slide.getPresentation();
                    slideIndex = (Integer) slide.getSorterKey();
                }

                if (currentPresentation != null) {
                    Snapshot.prepare3DSnapshot();
                    slide = currentPresentation.createSlide();
                    if (slide != null) {
                        // Inserts directly after the chosen index; for a selected slide with
                        // sorter key 2, the new slide goes in at 3.
                        currentPresentation.insertSlides(new Slide[] {slide }, slideIndex + 1);
                        // Under the marked-only filter an unmarked new slide would be filtered out
                        // of the list, so it is marked at once.
                        if (action.panel.getListModel().isShowOnlyMarkedIssues()) {
                            action.panel.getListModel().getMarkedSlides().add(slide);
                        }
                        // The anonymous Runnable is passed as the event source.
                        PresentationUtils.fireSlideAdded(this);
                    }
                    IssueDetailsView detailsView =
                        PresentationPlugin.getInstance().getIssueDetailsView();
                    if (!detailsView.isVisible()) {
                        Application.getApplication().getPerspective().showView(detailsView);
                    }
                    action.panel.selectSlide(slide);
                }
            }
        });
        action.setEnabled(true);

        return null;
    }
}
