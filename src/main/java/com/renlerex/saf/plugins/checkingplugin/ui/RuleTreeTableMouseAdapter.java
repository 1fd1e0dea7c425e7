/*
 * Listens to mouse and list-selection events on a constraint tree table and turns them into
 * actions of the owning results panel. A multi-click with the left button zooms to the selected
 * components when it lands in column 0. In column 2 it runs the show-viewpoint or add-viewpoint
 * action, but only when the show-viewpoint action reports enough modules. Mouse movement tracks
 * the hovered row and whether column 2 is under the pointer, and shows a preview popup with a
 * snapshot and title for the pointed issue. Context menus and selection changes are passed on to
 * the results panel.
 */
package com.renlerex.saf.plugins.checkingplugin.ui;

import com.renlerex.sae.greenox.IssueViewpoint;
import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.sae.redox.Issue;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.ui.PopupImage;
import com.renlerex.saf.core.ui.PopupMenuListener;
import com.renlerex.saf.plugins.java3dplugin.Snapshot;
import com.renlerex.util.extensions.ExtensionInterface;
import com.renlerex.util.string.StringUtils;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.ImageIcon;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The <code>RuleTreeTableMouseAdapter</code> is a listener class for UI instances. It is
 * responsible for implementing context-sensitive menu functionality and for
 * the selection of items.
 *
 * @see javax.swing.event.ListSelectionListener
 */
@ExtensionInterface
public class RuleTreeTableMouseAdapter extends PopupMenuListener implements MouseMotionListener, ListSelectionListener
{
    private final ConstraintTreeTable treeTable;
    private final PopupImage popupImage = new PopupImage();
    /**
     * Hover state that mouseMoved compares against, so the popup is only rebuilt when the pointer
     * changes row or enters or leaves column 2.
     */
    private boolean viewpointHovered = false;
    /**
     * -1 means no row, the same value rowAtPoint returns outside the rows.
     */
    private int hoveredRow = -1;
    private final ConstraintResultsPanel resultsPanel;

    RuleTreeTableMouseAdapter( ConstraintResultsPanel resultsPanel, ConstraintTreeTable treeTable )
    {
        this.resultsPanel = resultsPanel;
        this.treeTable = treeTable;
    }

    @Override
    public void mouseClicked( MouseEvent e )
    {
        // Any click hides the hover preview first, so it does not stay over the table while an
        // action runs.
        popupImage.hide();
        int clicks = e.getClickCount();
        // Triple clicks also pass this test, but in column 2 they only reach the show-viewpoint
        // branch, because the add-viewpoint branch requires exactly two clicks.
        if( SwingUtilities.isLeftMouseButton( e ) && ( clicks > 1 ) ) {

            final int column = treeTable.columnAtPoint( e.getPoint() );
            final AbstractSafAction action = resultsPanel.getShowViewpointAction();

            switch( column ) {
                case 0:
                    treeTable.zoomToSelectedComponents();
                    break;
                case 2:
                    if( action.isEnoughModules() ) {
                        int row = treeTable.rowAtPoint( e.getPoint() );
                        if( row != -1 ) {
                            Object value = treeTable.getValueAt( row, column );
                            // Compared by identity with the model's icon constants, so only a cell
                            // that holds one of those exact icon objects counts as a viewpoint.
                            if( ( value == ConstraintTreeTableModel.VIEWPOINT_ICON )
                                || ( value == ConstraintTreeTableModel.LINKED_VIEWPOINT_ICON ) ) {
                                // Deferred with invokeLater so the action runs after the current
                                // mouse event has been fully processed.
                                SwingUtilities.invokeLater( new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        action.actionPerformed( null );
                                    }
                                } );
                            }
                            else if( clicks == 2 ) {
                                SwingUtilities.invokeLater( new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        resultsPanel.getAddViewpointAction().actionPerformed( null );
                                    }
                                } );
                            }
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void mouseExited( MouseEvent e )
    {
        viewpointHovered = false;
        hoveredRow = -1;
        popupImage.hide();
    }

    @Override
    public void mouseMoved( MouseEvent e )
    {
        Point point = e.getPoint();
        int row = treeTable.rowAtPoint( point );
        int col = treeTable.columnAtPoint( point );
        // For example, moving within row 5 of column 2 leaves both row and viewpointHovered
        // unchanged, so nothing happens; moving to column 1 changes viewpointHovered and the popup
        // is hidden.
        if( !( ( row == hoveredRow ) && ( viewpointHovered == ( col == 2 ) ) ) ) {
            viewpointHovered = col == 2;
            hoveredRow = row;
            popupImage.hide();
            if( viewpointHovered ) {
                ProblemStateInterface p = treeTable.getPointedProblemStateInterface( point );
                if( p != null ) {
                    // When the pointed item has a parent issue, the viewpoint and the title are
                    // taken from that parent.
                    ProblemStateInterface psi = ( Issue.hasParentIssue( p ) ) ? Issue.getParentIssue( p ) : p;
                    IssueViewpoint issueViewpoint = IssueViewpoint.getIssueViewpoint( psi );
                    if( issueViewpoint != null ) {
                        Snapshot sh = issueViewpoint.getSnapshot();
                        String title = StringUtils.getHtmlFormattedDescription( psi.getCoordination().getTitle(), null );
                        // The popup appears only if there is a snapshot or a non-empty title; the
                        // image is left null when there is no snapshot.
                        if( ( sh != null ) || ( ( title != null ) && ( !title.isEmpty() ) ) ) {
                            popupImage.setImage( ( sh == null ) ? null : ( new ImageIcon( sh.getImage( 256, 192 ) ) ) );
                            popupImage.setText( title );
                            Point location = new Point( point );
                            // The point is converted from the table's coordinates to screen
                            // coordinates before the popup is placed.
                            SwingUtilities.convertPointToScreen( location, e.getComponent() );
                            popupImage.showAbove( location, 0L, 2 );
                        }
                    }
                }
            }
        }
    }

    @Override
    public void mouseDragged( MouseEvent e )
    {
        //not used
    }

    @Override
    public void showPopup( MouseEvent e )
    {
        Point point = e.getPoint();
        // The context menu opens only when the pointer is over a problem state; anywhere else the
        // popup trigger does nothing.
        if( treeTable.getPointedProblemStateInterface( point ) != null ) {
            Snapshot.prepare3DSnapshot();
            treeTable.enableActions();
            treeTable.resultsPanel.getPopupMenu().show( e.getComponent(), point.x, point.y );
        }
    }

    @Override
    public void valueChanged( ListSelectionEvent e )
    {
        // Events sent while the selection is still changing, such as during a drag, are skipped so
        // the work below runs once per final selection.
        if( !e.getValueIsAdjusting() ) {
            treeTable.enableActions();
            treeTable.repaint();
            ListSelectionModel lsm = (ListSelectionModel)e.getSource();
            treeTable.showSelectedInfo();
            // Actions, repaint and the info display are refreshed for every selection, but the
            // panel is told only when something is selected.
            if( !lsm.isSelectionEmpty() ) {
                treeTable.resultsPanel.selectionChanged();
            }
        }
    }
}
