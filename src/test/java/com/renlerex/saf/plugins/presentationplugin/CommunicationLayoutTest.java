/*
 * Starts the viewer once with robot capture, runs Job inside it, and lets each test look for one
 * exact line in what the job printed. Job opens the sample house, switches to the layout named
 * Communication and adds a presentation with two empty slides. It then drags the issue list's
 * first column two places right and right-clicks the first header, reporting whether a popup menu
 * opened. Last, it selects the first row and picks Update snapshot from the viewpoint bar's menu,
 * reporting whether the viewpoint holds a different snapshot object than before. Each step needs
 * the one before it, and fixed sleeps give the interface time to catch up.
 */
package com.renlerex.saf.plugins.presentationplugin;

import static org.junit.Assert.assertTrue;

import com.renlerex.sae.greenox.IssueViewpoint;
import com.renlerex.sae.ui.ComboButtonBar;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.ui.PerspectivePanel;
import com.renlerex.saf.core.ui.ViewLayout;
import com.renlerex.saf.plugins.ifcplugin.IfcImportJobTest;
import com.renlerex.saf.plugins.presentationplugin.ui.IssueListTable;
import com.renlerex.saf.plugins.presentationplugin.ui.PresentationPluginPanel;
import com.renlerex.smc.GatedStart;
import com.renlerex.smc.SMC;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Communication layout of the free viewer, started with robot capture
 * (-DoffscreenCapture=true), on the opened sample house: the issue list's header menu after the
 * mark column was dragged, and the viewpoint bar's Update snapshot.
 */
public class CommunicationLayoutTest {

    /**
     * Filled once by runJob before any test runs, so both tests read the output of one run and
     * their order does not matter.
     */
    private static List<String> out;

    @BeforeClass
    public static void runJob() throws Exception {
        out = GatedStart.run(180, "--job", Job.class.getName(), SMC.class.getName(), "-DoffscreenCapture=true");
    }

    /** The header menu of a column left of the dragged mark column shows. */
    @Test
    public void headerMenuShowsLeftOfTheDraggedMarkColumn() {
        // The failure message is the whole output joined by newlines, so a missing line can be
        // compared with what was printed.
        assertTrue(String.join("\n", out), out.contains("HEADER menu left of the mark column true"));
    }

    /** With robot capture, Update snapshot of the tool bar's viewpoint bar takes a new snapshot. */
    @Test
    public void viewpointBarUpdatesTheSnapshot() {
        assertTrue(String.join("\n", out), out.contains("SNAPSHOT replaced true"));
    }

    /** The job, run inside the program. */
    public static class Job implements Runnable {

        @Override
        public void run() {
            try {
                // Runs on the job's own thread before any of the event-thread blocks below.
                IfcImportJobTest.openSampleHouse();
                PresentationPluginPanel panel = PresentationPlugin.getInstance().getPanel();
                // invokeAndWait runs the block on the Swing event thread and makes the job wait
                // until it has finished.
                SwingUtilities.invokeAndWait(() -> {
                    PerspectivePanel layouts = Application.getApplication().getPerspective().getPerspectivePanel();
                    // Every layout is checked by name; if none is called Communication, the
                    // current layout stays.
                    for (ViewLayout layout : layouts.getViewLayouts()) {
                        if ("Communication".equals(layout.getName())) {
                            layouts.setSelectedLayout(layout);
                        }
                    }
                    // Two empty slides give the issue list rows, so row 0 can be selected later.
                    Presentation review = panel.newPresentation("Review", "R-", false);
                    review.createEmptySlide();
                    review.createEmptySlide();
                    panel.getListModel().updateSlideList();
                    Application.getApplication().getPerspective().showView(PresentationPlugin.getInstance().getIssueListView());
                });
                // A fixed pause so the issue list view is shown before its table is used.
                Thread.sleep(2000);
                IssueListTable list = panel.getSlideList();
                SwingUtilities.invokeAndWait(() -> {
                    // The mark column dragged two columns right, then a right click on the first header.
                    list.moveColumn(0, 2);
                    JTableHeader header = list.getTableHeader();
                    Rectangle first = header.getHeaderRect(0);
                    // Sends a button-3 press with popupTrigger true, then a release with it false,
                    // 5 px inside the first header cell and 5 px from its top.
                    for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
                        header.dispatchEvent(new MouseEvent(header, id, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK,
                                first.x + 5, 5, 1, id == MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON3));
                    }
                    // A non-empty selected path in the MenuSelectionManager means a popup menu is
                    // open.
                    System.out.println("HEADER menu left of the mark column "
                            + (MenuSelectionManager.defaultManager().getSelectedPath().length > 0));
                    // The path is cleared so the later lookup of the selected path finds only the
                    // viewpoint bar's menu.
                    MenuSelectionManager.defaultManager().clearSelectedPath();
                    list.setRowSelectionInterval(0, 0);
                });
                Thread.sleep(1000);
                // The snapshot is read before the click; the check below compares references, so
                // only a newly set snapshot object counts as replaced.
                IssueViewpoint viewpoint = panel.getCurrentSlide().getIssueViewpoint();
                Object before = viewpoint.getSnapshot();
                // Entry 1 of getViewPointActions is the action the job treats as Update snapshot;
                // the tool bar's bar is found because it holds this same object.
                Action update = PresentationPlugin.getInstance().getIssueDetailsView().getIssueDetailsViewPanel()
                        .getSlideDetailPanel().getViewpointPanel().getViewPointActions()[1];
                SwingUtilities.invokeAndWait(() -> {
                    // The arrow of the tool bar's viewpoint bar opens its menu, where Update snapshot is chosen.
                    ComboButtonBar bar = find(Application.getApplication().getFrame(), update);
                    ((AbstractButton) bar.getComponent(bar.getComponentCount() - 1)).doClick();
                    // The first element of the selected path is taken as the popup that the arrow
                    // opened; if no menu opened, the index fails and run wraps the error.
                    JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
                    for (Component item : menu.getComponents()) {
                        // Menu items are matched by their action's identity, not by their label.
                        if (item instanceof JMenuItem && ((JMenuItem) item).getAction() == update) {
                            ((JMenuItem) item).doClick();
                        }
                    }
                });
                Thread.sleep(1000);
                System.out.println("SNAPSHOT replaced " + (viewpoint.getSnapshot() != before && viewpoint.hasSnapshot()));
            } catch (Exception e) {
                // run cannot throw checked exceptions, so any failure is wrapped and ends the job.
                throw new IllegalStateException(e);
            }
        }

        /**
         * Depth-first search of the component tree that returns the first ComboButtonBar whose
         * actions contain the action, or null. It does not search inside a bar that matches.
         */
        private static ComboButtonBar find(Container container, Action action) {
            for (Component component : container.getComponents()) {
                ComboButtonBar found = component instanceof ComboButtonBar
                        && Arrays.asList(((ComboButtonBar) component).getActions()).contains(action) ? (ComboButtonBar) component
                        : component instanceof Container ? find((Container) component, action) : null;
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
    }
}
