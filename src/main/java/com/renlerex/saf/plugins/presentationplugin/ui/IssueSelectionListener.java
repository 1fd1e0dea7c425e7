/*
 * Keeps the selection in the slide table and the selection in the sorter lists panel in step in
 * both directions, then announces the new slide selection. Both references must be set through the
 * setters before events have any effect; until then every event is ignored. A guard flag stops the
 * echo: changing the other view's selection fires this listener again, and that nested call
 * returns at once.
 */
package com.renlerex.saf.plugins.presentationplugin.ui;

import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.saf.plugins.presentationplugin.PresentationUtils;
import com.renlerex.saf.plugins.presentationplugin.Slide;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

@ExtensionInterface
public class IssueSelectionListener implements ListSelectionListener
{

    IssueSorterListsPanel slideLists = null;
    /**
     * @uml.property name="slideTable"
     */
    JTable slideTable = null;

    /**
     * True only while one view's selection is being copied into the other, so the events this
     * copying causes are dropped.
     */
    private boolean syncInProgress = false;
   

    public void valueChanged(ListSelectionEvent e) {
        // Adjusting events, such as those during a mouse drag, are skipped so the sync runs once
        // the selection settles.
        if (!e.getValueIsAdjusting() && getSlideLists() != null && getSlideTable() != null) {

            if (syncInProgress) {
                return;
            }
            syncInProgress = true;

            List<Slide> sel = new ArrayList<Slide>();
            // A JList source means the change came from the sorter lists; any other source is
            // taken to be the table.
            if (e.getSource() instanceof JList) {
                //selection changes in slidelist -> mark row(s) in slide table 
                getSlideTable().clearSelection();

                // input is a JList
                Integer[] indexes = getSlideLists().getSelectedIndices();
                for (int row : indexes) {
                    // List indices are used as model row numbers: converted to view rows for the
                    // table and used directly to fetch the slide from the model.
                    int rowAt = getSlideTable().convertRowIndexToView(row);
                    getSlideTable().addRowSelectionInterval(rowAt, rowAt);
                    sel.add(PresentationPlugin.getInstance().getPanel().getListModel().get(row));
                }
            } else {
                //selection changes in slide table -> mark element(s) in slidelist  

                getSlideLists().clearSelections();

                int[] indexes = getSlideTable().getSelectedRows();
                for (int row : indexes) {
                    // Table rows are view indices, so they are converted to model rows before
                    // fetching the slide that is added to the lists' selection.
                    int modelIndex = getSlideTable().convertRowIndexToModel(row);
                    Slide selectedSlide = PresentationPlugin.getInstance().getPanel().getListModel().get(modelIndex);

                    getSlideLists().addToSelection(selectedSlide);
                    sel.add(selectedSlide);

                }
            }

            // The flag is cleared before the broadcast, so a selection change made by a receiver
            // of that broadcast is synced again rather than dropped.
            syncInProgress = false;

            // fire selection events for all selection listeners
            PresentationUtils.fireSlideSelectionChanged(this);
        }
    }

    /**
     * @return
     * @uml.property name="slideLists"
     */
    public IssueSorterListsPanel getSlideLists() {
        return slideLists;
    }

    /**
     * @param slideLists
     * @uml.property name="slideLists"
     */
    public void setSlideLists(IssueSorterListsPanel slideLists) {
        this.slideLists = slideLists;
    }

   

    /**
     * @return
     * @uml.property name="slideTable"
     */
    public JTable getSlideTable() {
        return slideTable;
    }

    /**
     * @param slideTable
     * @uml.property name="slideTable"
     */
    public void setSlideTable(JTable slideTable) {
        this.slideTable = slideTable;
    }
}
