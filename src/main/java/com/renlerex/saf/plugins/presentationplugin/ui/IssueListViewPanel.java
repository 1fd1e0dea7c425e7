/*
 * Shows the presentation's slides in a scrollable table and binds keyboard shortcuts to the slide
 * actions of the plugin's panel. The table is built lazily in getSlideList. The constructor
 * triggers that build through the scroll pane getter. The build also caches the shared list model,
 * registers key bindings and actions, and hands the table to the plugin's issue selection
 * listener, which then receives every change of the table's selection. selectSlides and markSlides
 * push a selection or a marking from outside into the table and model. getSelectedPsis reads the
 * current selection back as model elements.
 */
package com.renlerex.saf.plugins.presentationplugin.ui;

import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.IView;
import com.renlerex.saf.core.ViewPanel;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.saf.plugins.presentationplugin.PresentationUtils;
import com.renlerex.saf.plugins.presentationplugin.Slide;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Event;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;

/**
 * panel with the slide list
 * 
 */
@ExtensionInterface
public class IssueListViewPanel extends ViewPanel {
    
    private static final long serialVersionUID = -751143300170971729L;
        /**
         * Static final, so it is fetched once when the class is initialised, and every instance of
         * this panel talks to that same plugin object.
         */
        private static final PresentationPlugin presentationPlugin = PresentationPlugin.getInstance();
    
    /**
     * Set on the first call to getListModel from the plugin's panel rather than created here. It
     * is used directly by getSelectedPsis, which relies on the constructor having built the table.
     */
    private PresentationListModel listModel = null;
    private IssueListTable slideList = null;
    private JScrollPane slideListScrollPane = null;

    /**
     * Constructor.
     */
    public IssueListViewPanel(IView context) {
        // The scroll pane getter builds the table, so slideList and listModel are non-null once
        // construction ends.
        super(context);
        setLayout(new BorderLayout());
        add(getSlideListScrollPane(), BorderLayout.CENTER);
    }

    /**
     * Returns the table containing the slide list.
     * 
     * @return slide list table
     */
    public IssueListTable getSlideList() {
        if (slideList == null) {
            slideList = new IssueListTable(getListModel());
            // The input map names actions by string, and registerActions must put the same names
            // into the action map, or the bound keys do nothing.
            registerKeyBindings();
            registerActions();

            slideList.setRowHeight(20);
            // The listener is given the table itself as well, because it converts between view and
            // model rows when it mirrors selections.
            slideList.getSelectionModel().addListSelectionListener(presentationPlugin.getIssueSelectionListener());
            presentationPlugin.getIssueSelectionListener().setSlideTable(slideList);
            // Every registered keystroke with the Ctrl bit and Up or Down is bound to "none" in the
            // table's ancestor-of-focused input map. bitCount > 0 only tests whether that bit is set.
            KeyStroke[] keyStrokes = slideList.getRegisteredKeyStrokes();
            InputMap map = slideList.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            for (int i = 0; i < keyStrokes.length; i++) {
                if (Integer.bitCount(keyStrokes[i].getModifiers() & Event.CTRL_MASK) > 0
                        && (keyStrokes[i].getKeyCode() == KeyEvent.VK_UP || keyStrokes[i].getKeyCode() == KeyEvent.VK_DOWN)) {
                    // registerActions defines no action under this name, so these Ctrl+Up and
                    // Ctrl+Down strokes find no action in this table's map.
                    map.put(keyStrokes[i], "none");
                }
            }
        }
        return slideList;
    }

    private void registerActions() {
        // Each entry looks up the plugin's panel when the key fires and forwards the event to that
        // panel's matching action. The table therefore holds no action objects of its own. The
        // name "Enter" leads to the edit action.
        slideList.getActionMap().put("Enter", new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                PresentationPlugin.getInstance().getPanel().getEditSlideAction().actionPerformed(e);
            }
        });
        slideList.getActionMap().put("UpdateSlideAction", new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                PresentationPlugin.getInstance().getPanel().getUpdateSlideAction().actionPerformed(e);
            }
        });
        slideList.getActionMap().put("CutSlideAction", new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                PresentationPlugin.getInstance().getPanel().getCutSlideAction().actionPerformed(e);
            }
        });
        slideList.getActionMap().put("CopySlideAction", new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                PresentationPlugin.getInstance().getPanel().getCopySlideAction().actionPerformed(e);
            }
        });
        slideList.getActionMap().put("PasteSlideAction", new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                PresentationPlugin.getInstance().getPanel().getPasteSlideAction().actionPerformed(e);
            }
        });
        slideList.getActionMap().put("ShowInResultsAction", new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                PresentationPlugin.getInstance().getPanel().getShowInResultsAction().actionPerformed(e);
            }
        });
        slideList.getActionMap().put("RemoveSlideAction", new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                PresentationPlugin.getInstance().getPanel().getRemoveSlideAction().actionPerformed(e);
            }
        });
    }

    private void registerKeyBindings() {
        // handle ENTER key in the list
        KeyStroke enterKey = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        slideList.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(enterKey, "Enter");

        // The third argument true makes these Ctrl shortcuts fire on key release, while Enter and
        // Delete, built with two arguments, fire on key press.
        KeyStroke ctrlXKey = KeyStroke.getKeyStroke(KeyEvent.VK_X, Event.CTRL_MASK,
                true);
        slideList.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ctrlXKey, "CutSlideAction");
        KeyStroke ctrlCKey = KeyStroke.getKeyStroke(KeyEvent.VK_C, Event.CTRL_MASK,
                true);
        slideList.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ctrlCKey, "CopySlideAction");
        KeyStroke ctrlVKey = KeyStroke.getKeyStroke(KeyEvent.VK_V, Event.CTRL_MASK,
                true);
        slideList.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ctrlVKey, "PasteSlideAction");
        KeyStroke ctrlF5Key = KeyStroke.getKeyStroke(KeyEvent.VK_F5, Event.CTRL_MASK,
                true);
        slideList.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ctrlF5Key, "UpdateSlideAction");
        KeyStroke ctrlRKey = KeyStroke.getKeyStroke(KeyEvent.VK_R, Event.CTRL_MASK,
                true);
        slideList.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ctrlRKey, "ShowInResultsAction");
        KeyStroke delKey = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
        slideList.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(delKey, "RemoveSlideAction");
    }

    /**
     * Selects the given slides in the slide list.
     * 
     * @param slides
     */
    void selectSlides(Collection<Slide> slides) {
        // Slides are matched by walking model rows, then each hit is converted to its view row,
        // since sorting can reorder the table. For example, slides at model rows 2 and 5 shown at
        // view rows 3 and 0 select view rows 0 and 3. An empty collection just clears the
        // selection.
        PresentationListModel listModel = getListModel();
        int size = listModel.getRowCount();
        JTable table = getSlideList();
        table.clearSelection();
        for (int i = 0; i < size; i++) {
            if (slides.contains(listModel.getElementAt(i))) {
                int index = table.convertRowIndexToView(i);
                table.addRowSelectionInterval(index, index);
            }
        }
        // getSelectedRow gives the lowest selected view row, so the view scrolls to the topmost
        // selected slide. It gives -1 when nothing matched, and then no scrolling happens.
        int selectedRow = table.getSelectedRow();
        if (selectedRow >= 0) {
            table.scrollRectToVisible(new Rectangle(table.getCellRect(selectedRow, 0, true)));
        }
    }

    void markSlides(Collection<Slide> slides) {
        PresentationListModel listModel = getListModel();
        // The marked set is emptied before the new slides are added, so this replaces the marking
        // rather than extending it. The event afterwards tells listeners to repaint or react.
        listModel.getMarkedSlides().clear();
        listModel.getMarkedSlides().addAll(slides);
        PresentationUtils.fireMarkingChanged(this);
    }

    private PresentationListModel getListModel() {
        if (listModel == null) {
            listModel = presentationPlugin.getPanel().getListModel();
        }
        return listModel;
    }

    private JScrollPane getSlideListScrollPane() {
        if (slideListScrollPane == null) {
            slideListScrollPane = Ui.createScrollPane(getSlideList(), -1, false);
            // The vertical bar is always shown, while the horizontal bar appears only when the
            // table is wider than the view.
            slideListScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            slideListScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        }
        return slideListScrollPane;
    }

    public void modelClosed() {
        getListModel().setPresentations(null);
    }

    
    public ProblemStateInterface[] getSelectedPsis() {
        // Returns null, not an empty array, when nothing is selected, so callers must check for
        // null. Selected view rows are converted to model rows before lookup. For example, view
        // rows 1 and 4 mapping to model rows 7 and 0 give the elements at 7 and 0, in that order.
        int[] indexes = slideList.getSelectedRowCount() >0 ? slideList.getSelectedRows() : null;
        if (indexes != null && indexes.length > 0) {
            ProblemStateInterface[] selectedPsis = new ProblemStateInterface[indexes.length];
            int i = 0;
            for (int index : indexes) {
                selectedPsis[i++] = listModel.getElementAt(slideList.convertRowIndexToModel(index));
            }
            return selectedPsis;
        }
        return null;
    }
}
