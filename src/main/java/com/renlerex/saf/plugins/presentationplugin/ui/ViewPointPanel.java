/*
 * A Swing panel shows the snapshot image of a problem state's current issue viewpoint, with a
 * slide selection control below it that appears only when the problem has more than one viewpoint.
 * setProblemStateInterface stores the problem in the psi field, which the inner panels and actions
 * all read. The add, update and remove actions, and slide navigation, first resolve the source
 * problem through Problem.getSourceProblem and change its viewpoints. They then mark it modified,
 * propagate the viewpoint list and fire a slide-data-changed event. Horizontal mouse drags over
 * the snapshot area act as swipes that step through the slides via the slide selection control.
 */
package com.renlerex.saf.plugins.presentationplugin.ui;

import com.renlerex.sae.greenox.DummyViewpoint;
import com.renlerex.sae.greenox.IssueViewpoint;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.sae.ui.ToolBarButton;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.java3dplugin.Snapshot;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.presentationplugin.CommentSupport;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.saf.plugins.presentationplugin.PresentationUtils;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Panel used to display viewpoint snapshots and then set those to problems.
 */
@ExtensionInterface
public final class ViewPointPanel
    extends JPanel
{
    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(ViewPointPanel.class);
    private final SnapShotPanel snapShotPanel = new SnapShotPanel();
    /**
     * Stays 0 until a problem state is set, then becomes 1; the remove action is enabled only when
     * the viewpoint count is above this value.
     */
    private int minimumNrOfSnapshots;

    private final SlideSelectionControlPanel slideSelectionPanel = new SlideSelectionControlPanel();
    /**
     * Null until setProblemStateInterface is called with a value; every inner class reads this one
     * field, so replacing it redirects all actions and painting at once.
     */
    private ProblemStateInterface psi;

    public ViewPointPanel()
    {
        // Row 0 holds the snapshot area, which takes all spare space (weights 1, fill BOTH); row 1
        // holds the slide control at its natural size. The 256x192 size matches the image size
        // requested in paint.
        super(new GridBagLayout());

        GridBagConstraints gc = new GridBagConstraints();
        gc.gridx = 0;
        gc.gridy = 0;
        gc.fill = GridBagConstraints.BOTH;
        gc.weighty = 1;
        gc.weightx = 1;
        add(getSnapShotPanel(), gc);
        gc.weighty = 0;
        gc.weightx = 0;
        gc.gridy++;
        gc.fill = GridBagConstraints.NONE;
        add(getSlideSelectionPanel(), gc);

        setMinimumSize(new Dimension(256, 192));
        setPreferredSize(new Dimension(256, 192));
    }

    /**
     * Sets the current ProblemStateInterface the panel is responsible of displaying
     *
     * @param psi ProblemStateInterface to display
     */
    public void setProblemStateInterface(ProblemStateInterface psi)
    {
        // A call off the event dispatch thread is only logged; the assignment below still happens.
        if (!SwingUtilities.isEventDispatchThread()) {
            logger.error("psi set from non event queue");
        }
        this.psi = psi;
        // A null argument clears psi but leaves the slide control and remove action as they were;
        // paint then draws no image because it checks psi for null.
        if (this.psi != null) {
            // At least one viewpoint is always kept
            minimumNrOfSnapshots = 1;
            List<IssueViewpoint> snaps = this.psi.getIssueViewpoints();
            IssueViewpoint snap = this.psi.getIssueViewpoint();
            getSlideSelectionPanel().setProblemStateInterface(this.psi);
            // For example, 3 viewpoints show the slide control, while 1 viewpoint hides it.
            getSlideSelectionPanel().setVisible(snaps.size() > 1);
            getSnapShotPanel().showViewpoint(snap);
        }
    }

    /**
     * Creates a view point of the current model for the given location
     */
    private IssueViewpoint newViewpoint(String location)
    {
        // The new viewpoint takes its state from the model that the model-handling plugin
        // currently holds; this method does not attach it to any problem.
        final IssueViewpoint iv = new IssueViewpoint();
        iv.update(ProductModelHandlingPlugin.getInstance().getCurrentModel());
        iv.setLocation(location);
        return iv;
    }

    private final SnapShotPanel getSnapShotPanel()
    {
        return snapShotPanel;
    }

    SlideSelectionControlPanel getSlideSelectionPanel()
    {
        return slideSelectionPanel;
    }

    /**
     * The three buttons are stacked in one column, each on a new grid row with a 5-pixel top
     * inset, and stretch horizontally. They wrap the same action instances that
     * getViewPointActions returns, so enabling or disabling an action affects both places.
     */
    public final JPanel getViewPointButtonPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints(0, 0, 1, 1, 1.0, 0., GridBagConstraints.NORTHWEST,
            GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0);
        final SnapShotPanel snapShots = getSnapShotPanel();
        panel.add(new ToolBarButton(snapShots.addViewpointAction, false, true), gc);
        gc.gridy++;
        panel.add(new ToolBarButton(snapShots.updateSnapshotAction, false, true), gc);
        gc.gridy++;
        panel.add(new ToolBarButton(snapShots.removeViewpointAction, false, true), gc);
        return panel;
    }

    public Action[] getViewPointActions()
    {
        final SnapShotPanel sn = getSnapShotPanel();
        return new Action[] {sn.addViewpointAction, sn.updateSnapshotAction, sn.removeViewpointAction};
    }

    // Inner classes:

    /** Panel showing the snapshot of the current viewpoint */
    private final class SnapShotPanel
            extends JPanel
            implements MouseListener, MouseMotionListener
    {
        private static final long serialVersionUID = 1L;

        private final RemoveViewpointAction removeViewpointAction = new RemoveViewpointAction();
        private final UpdateSnapshotAction updateSnapshotAction = new UpdateSnapshotAction();
        private final AddViewpointAction addViewpointAction = new AddViewpointAction();
        private Point dragEnd = null;
        private Point dragStart = null;

        private SnapShotPanel()
        {
            super();
            addMouseListener(this);
            addMouseMotionListener(this);
        }

        public void captureSnapshot(IssueViewpoint iv)
        {
            // A panel in no window, as when its actions are used from the presentation tool bar,
            // covers nothing and is captured at once.
            final Window w = SwingUtilities.getWindowAncestor(ViewPointPanel.this);
            // The immediate branch is taken when a prepared snapshot exists, when robot capture is
            // off, or when the panel has no window.
            if (!Snapshot.isPreparedSnapshot() && Snapshot.ROBOT_CAPTURE && w != null) {
                final Point pos = w.getLocation();
                // The owning window is moved to (-2000, -2000) and the capture is deferred by 300
                // ms by a java.util.Timer, which hands it to the event dispatch thread. Callers
                // therefore continue before applyViewpoint runs, and the saved position is restored
                // afterwards.
                w.setLocation(-2000, -2000);
                // The timer is a daemon, so a pending capture does not keep the JVM alive.
                final Timer timer = new Timer(true);
                timer.schedule(new TimerTask() {
                    @Override
                    public void run()
                    {
                        SwingUtilities.invokeLater(() -> {
                            applyViewpoint(iv);
                            w.setLocation(pos);
                        });
                        // Cancelling after the single run ends the timer's thread; the scheduled
                        // task is the only work this timer ever gets.
                        timer.cancel();
                    }
                }, 300);
            } else {
                applyViewpoint(iv);
            }
            repaint();
        }

        private void applyViewpoint(IssueViewpoint iv)
        {
            // The panel is redrawn before the viewpoint is refreshed from the current model, so
            // the repaint request is queued first.
            showViewpoint(iv);
            iv.update(ProductModelHandlingPlugin.getInstance().getCurrentModel(), false);
        }

        /**
         * Display reads the problem's current viewpoint through psi rather than its argument, so
         * psi must be non-null here. With the -ent command line argument, the current viewpoint's
         * guid becomes the tooltip.
         */
        private void showViewpoint(IssueViewpoint iv)
        {
            repaint();
            updateRemoveEnabled();
            if (Application.hasCommandLineArgument("-ent")) {
                final IssueViewpoint i = psi.getIssueViewpoint();
                if (i != null) {
                    snapShotPanel.setToolTipText(i.getGuid());
                }
            }
        }

        private void updateRemoveEnabled()
        {
            // When there is no current viewpoint, the enabled state is left unchanged. Otherwise,
            // with the minimum at 1, two viewpoints enable removal if the current one has a
            // snapshot, and one viewpoint disables it.
            if (psi.getIssueViewpoint() != null) {
                removeViewpointAction.setEnabled(psi.getIssueViewpoints().size() > minimumNrOfSnapshots &&
                                                 psi.getIssueViewpoint().hasSnapshot());
            }
        }

        @Override
        public void paint(Graphics g)
        {
            super.paint(g);
            // The image is centred horizontally in the panel width and vertically within a fixed
            // 192-pixel band, then outlined in light gray. For example, a width of 300 and an
            // image 256 wide give x = left inset + 22.
            final IssueViewpoint snap = psi == null ? null : psi.getIssueViewpoint();
            if (snap != null) {
                if (snap.hasSnapshot()) {
                    final Insets i = getInsets();
                    final int w = getWidth();
                    final int h = 192;
                    final Image img = snap.getSnapshot().getImage(256, 192);
                    final int iw = img.getWidth(this);
                    final int x = i.left + (w - iw) / 2;
                    final int ih = img.getHeight(this);
                    final int y = i.top + (h - ih) / 2;
                    g.drawImage(img, x, y, this);
                    g.setColor(Color.LIGHT_GRAY);
                    g.drawRect(x, y, iw - 1, ih - 1);
                }
            }
        }

        @Override
        public void mouseClicked(MouseEvent e)
        {
        }

        @Override
        public void mousePressed(MouseEvent e)
        {
        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
            if (SwingUtilities.isLeftMouseButton(e)) {
                // A swipe counts only if it is mostly horizontal: the vertical drift is under a
                // quarter of the panel height (under 48 pixels at height 192) and the horizontal
                // travel is over 10 pixels. dragEnd is set only after dragStart, so a non-null
                // dragEnd means both exist.
                if (psi != null && dragEnd != null && Math.abs(dragEnd.y - dragStart.y) < getHeight() / 4 &&
                    Math.abs(dragEnd.x - dragStart.x) > 10) {
                    // Dragging right moves to the previous slide and dragging left moves to the
                    // next; at either end of the list nothing happens.
                    if (dragEnd.x > dragStart.x) {
                        final List<IssueViewpoint> snaps = psi.getIssueViewpoints();
                        int id = snaps.indexOf(psi.getIssueViewpoint());
                        if (id > 0) {
                            getSlideSelectionPanel().selectSlide(id - 1);
                        }
                    } else if (dragEnd.x < dragStart.x) {
                        final List<IssueViewpoint> snaps = psi.getIssueViewpoints();
                        final int size = snaps.size();
                        final int id = snaps.indexOf(psi.getIssueViewpoint());
                        if (size > id + 1) {
                            getSlideSelectionPanel().selectSlide(id + 1);
                        }
                    }
                }
                // Both points are reset on every left release, so the next drag starts a fresh
                // gesture.
                dragEnd = null;
                dragStart = null;
            }
            // The cursor is restored on every release, including non-left buttons, undoing the
            // resize cursor set during the drag.
            setCursor(Cursor.getDefaultCursor());
        }

        @Override
        public void mouseEntered(MouseEvent e)
        {
        }

        @Override
        public void mouseExited(MouseEvent e)
        {
        }

        @Override
        public void mouseMoved(MouseEvent e)
        {
        }

        @Override
        public void mouseDragged(MouseEvent e)
        {
            if (SwingUtilities.isLeftMouseButton(e)) {
                // The first drag event fixes the start point; each later event overwrites the end
                // point.
                if (dragStart == null) {
                    dragStart = e.getPoint();
                } else {
                    dragEnd = e.getPoint();
                }
                // The resize cursor appears only when there is more than one slide to swipe
                // between.
                if (psi != null && psi.getIssueViewpoints().size() > 1) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
                }
            }
        }
    }

    /**
     * Slide navigation is applied to the source problem rather than to psi directly.
     */
    private final class SlideSelectionControlPanel
        extends SelectionControlPanel
    {
        private static final long serialVersionUID = 1L;

        @Override
        protected void selectSlide(int index)
        {
            if (psi != null) {
                ProblemStateInterface sourceProblem = Problem.getSourceProblem(psi);

                // This switches psi to the source problem and refreshes the slide control, so the
                // steps below and later reads of psi use the source problem.
                setProblemStateInterface(sourceProblem);

                List<IssueViewpoint> issueViewPoints = sourceProblem.getIssueViewpoints();
                // An out-of-range index leaves the current viewpoint unchanged.
                if (index >= 0 && index < issueViewPoints.size()) {
                    IssueViewpoint viewpoint = issueViewPoints.get(index);
                    if (viewpoint != null) {
                        sourceProblem.setIssueViewpoint(viewpoint);
                        viewpoint.show();
                    }
                }

                // The selection is propagated before the panel redraws and listeners are notified
                // of changed slide data.
                Problem.propagateForward(sourceProblem);
                getSnapShotPanel().showViewpoint(sourceProblem.getIssueViewpoints().get(index));
                PresentationUtils.fireSlideDataChanged(this);
            }
        }

        @Override
        protected void selectPreviousSlide()
        {
            if (psi == null) {
                return;
            }
            IssueViewpoint issueViewPoint = psi.getIssueViewpoint();
            // Without a current viewpoint the index is -1, and at the first slide it is 0; in both
            // cases nothing is selected.
            int index = issueViewPoint == null ? -1 : psi.getIssueViewpoints().indexOf(issueViewPoint);
            if (index > 0) {
                selectSlide(index - 1);
            }
        }

        @Override
        protected void selectNextSlide()
        {
            if (psi != null) {
                List<IssueViewpoint> issueViewPoints = psi.getIssueViewpoints();
                IssueViewpoint issueViewPoint = psi.getIssueViewpoint();
                if (issueViewPoint != null) {
                    int index = issueViewPoints.indexOf(issueViewPoint);
                    // For example, with 3 viewpoints and the current one at index 2, no next slide
                    // exists and nothing happens.
                    if (issueViewPoints.size() > index + 1) {
                        selectSlide(index + 1);
                    }
                }
            }
        }
    }

    // Actions:

    private final class UpdateSnapshotAction
            extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;

        private UpdateSnapshotAction()
        {
            super("ViewPointPanel.UpdateSnapshotAction", PresentationPlugin.getInstance().getResources(), 0);
            setEnabled(true);
        }

        @Override
        public void performAction(ActionEvent e)
        {
            // Only the source problem's current viewpoint is recaptured; its guid is cleared
            // before the capture.
            if (psi != null) {
                final ProblemStateInterface pi = Problem.getSourceProblem(psi);
                final SnapShotPanel p = getSnapShotPanel();
                final IssueViewpoint iv = pi.getIssueViewpoint();
                if (iv != null) {
                    iv.setGuid(null);
                    // With robot capture the snapshot may be taken later on the event dispatch
                    // thread, so the following steps run before the new image exists.
                    p.captureSnapshot(iv);
                    p.updateRemoveEnabled();
                    Problem.markProblemModified(pi);
                    // A copy of the viewpoint list is passed, so changes made through the argument
                    // do not alter the problem's own list.
                    Problem.propagateIssueViewPoints(pi, iv, new ArrayList<>(pi.getIssueViewpoints()));
                    PresentationUtils.fireSlideDataChanged(this);
                }
            }
        }
    }

    private final class RemoveViewpointAction
            extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;

        private RemoveViewpointAction()
        {
            super("ViewPointPanel.RemoveViewpointAction", PresentationPlugin.getInstance().getResources(), 0);
            setEnabled(false);
        }

        @Override
        public void performAction(ActionEvent e)
        {
            if (psi != null) {
                ProblemStateInterface sourceProblem = Problem.getSourceProblem(psi);

                IssueViewpoint curr = sourceProblem.getIssueViewpoint();
                List<IssueViewpoint> vps = sourceProblem.getIssueViewpoints();
                // If there is no current viewpoint, or it is not in the list, the index is -1 and
                // nothing is changed.
                int index = curr == null ? -1 : vps.indexOf(curr);
                if (index != -1) {
                    // With several viewpoints, the current one is removed and the previous one is
                    // selected. For example, removing index 2 of 3 selects index 1, and removing
                    // index 0 selects the former second viewpoint, now at index 0.
                    if (vps.size() > 1) {
                        vps.remove(index);
                        curr.clear();
                        sourceProblem.setIssueViewpoint(vps.get(Math.max(0, index - 1)));
                    } else {
                        // Save comments before clearing
                        final CommentSupport comments = curr.getComments();
                        // The last viewpoint is never removed: it is cleared but keeps its
                        // comments and gets a placeholder snapshot, so the list never becomes
                        // empty.
                        curr.clear();
                        curr.setComments(comments);
                        curr.setSnapshot(DummyViewpoint.createSnapshot());
                    }

                    ViewPointPanel.this.repaint();
                    getSnapShotPanel().updateRemoveEnabled();
                    if (getSlideSelectionPanel() != null) {
                        // Resetting the slide control makes it follow the shortened list.
                        getSlideSelectionPanel().setProblemStateInterface(sourceProblem);
                    }
                    Problem.markProblemModified(sourceProblem);
                    // The copied list and the newly current viewpoint are propagated so the
                    // problem's linked state matches after removal.
                    final ArrayList<IssueViewpoint> iv = new ArrayList<>(sourceProblem.getIssueViewpoints());
                    Problem.propagateIssueViewPoints(sourceProblem, sourceProblem.getIssueViewpoint(), iv);
                    PresentationUtils.fireSlideDataChanged(this);
                }
            }
        }
    }

    private final class AddViewpointAction
            extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;

        private AddViewpointAction()
        {
            super("ViewPointPanel.AddViewpointAction", PresentationPlugin.getInstance().getResources(), 0);
            setEnabled(true);
        }

        @Override
        public void performAction(ActionEvent e)
        {
            if (psi != null) {
                final ProblemStateInterface sourceProblem = Problem.getSourceProblem(psi);

                // The new viewpoint is captured from the current model at the source problem's
                // location and made current. It is shown and updated at once, without the deferred
                // robot capture that the update action may use.
                final IssueViewpoint viewpoint = newViewpoint(sourceProblem.getLocation());
                sourceProblem.setIssueViewpoint(viewpoint);
                getSnapShotPanel().applyViewpoint(viewpoint);
                Problem.markProblemModified(sourceProblem);
                final ArrayList<IssueViewpoint> iv = new ArrayList<>(sourceProblem.getIssueViewpoints());
                Problem.propagateIssueViewPoints(sourceProblem, sourceProblem.getIssueViewpoint(), iv);
                PresentationUtils.fireSlideDataChanged(this);
                // Re-reading the problem resets the minimum, the slide control's visibility and
                // the displayed viewpoint to match the changed viewpoint list.
                setProblemStateInterface(sourceProblem);
            }
        }
    }
}
