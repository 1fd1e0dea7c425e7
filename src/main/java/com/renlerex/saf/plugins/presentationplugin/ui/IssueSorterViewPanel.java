/*
 * Builds the issue sorter view around one IssueSorterListsPanel. The constructor wires that panel
 * to the presentation panel's list model, the plugin's shared issue selection listener and a mouse
 * adapter, and then builds its UI. getCurrentSlides reads the selection back from the lists panel.
 * The mouse adapter turns double clicks and popup triggers into the presentation panel's edit
 * action and its slide popup menu.
 */
package com.renlerex.saf.plugins.presentationplugin.ui;

import com.renlerex.saf.core.IView;
import com.renlerex.saf.core.ViewPanel;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.saf.plugins.presentationplugin.Slide;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * The issue sorter view: the slides of all presentations as thumbnail lists, one list per
 * presentation, sharing the selection with the issue list.
 */
@ExtensionInterface
public class IssueSorterViewPanel extends ViewPanel {

    private static final long serialVersionUID = 1L;

    private final IssueSorterListsPanel slideListScrollPane;

    public IssueSorterViewPanel(IView context) {
        super(context);
        setLayout(new BorderLayout());
        PresentationPlugin plugin = PresentationPlugin.getInstance();
        slideListScrollPane = new IssueSorterListsPanel();
        slideListScrollPane.setListmodel(plugin.getPanel().getListModel());
        IssueSelectionListener selectionListener = plugin.getIssueSelectionListener();
        // The shared listener is handed these lists, and below it is also registered on them.
        selectionListener.setSlideLists(slideListScrollPane);
        slideListScrollPane.setSelectionListener(selectionListener);
        slideListScrollPane.setMouseListener(new SlideMouseAdapter());
        // Called after the model and both listeners are set, so the lists are built with them in
        // place.
        slideListScrollPane.rebuildUI();
        add(slideListScrollPane, BorderLayout.CENTER);
    }

    public IssueSorterListsPanel getSlideListScrollPane() {
        return slideListScrollPane;
    }

    /**
     * The slides selected in the sorter lists.
     */
    public Slide[] getCurrentSlides() {
        List<Slide> slides = slideListScrollPane.getSelectedSlides();
        // Copies the selected slides into an array of exactly the list's size; an empty selection
        // gives an empty array.
        return slides.toArray(new Slide[slides.size()]);
    }

    public void updateCellSizeFromPreferences() {
        slideListScrollPane.updateCellSizeFromPreferences();
    }

    /**
     * A double click edits the slide, a popup trigger opens the slide list's popup menu.
     */
    public class SlideMouseAdapter extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent e) {
            // Only a left-button double click edits; the edit action gets a new ActionEvent with
            // the mouse event's source and an empty command.
            if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
                PresentationPluginPanel panel = PresentationPlugin.getInstance().getPanel();
                panel.getEditSlideAction().actionPerformed(new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, ""));
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // Checked on both press and release, because platforms differ in which of the two
            // events reports the popup trigger.
            showPopup(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            showPopup(e);
        }

        private void showPopup(MouseEvent e) {
            // Shown only when at least one slide is selected, at the click point in the clicked
            // component's coordinates.
            if (e.isPopupTrigger() && slideListScrollPane.getSelectedSlides().size() > 0) {
                PresentationPlugin.getInstance().getPanel().getSlideListPopup().show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }
}
