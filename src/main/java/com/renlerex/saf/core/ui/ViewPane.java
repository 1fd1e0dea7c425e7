package com.renlerex.saf.core.ui;

import com.renlerex.icons.Icons;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.ApplicationFrame;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.core.IView;
import com.renlerex.saf.core.UndockedViewComponentSwitcher;
import com.renlerex.saf.core.ViewPanel;
import com.renlerex.saf.core.ViewStateChangedEvent;
import com.renlerex.saf.core.ViewStateChangedEventTypes;
import com.renlerex.saf.core.ViewStateChangedListener;
import com.renlerex.saf.plugins.java3dplugin.views.ThreeDView;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DragSourceMotionListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import org.jdom.Element;

/**
 * A graphical component used to show {@link IView}s in the application.
 */
@ExtensionInterface
final public class ViewPane extends JPanel implements
        ViewStateChangedListener,
        PersistentComponent,
        DragGestureListener,
        DragSourceMotionListener {

    private static final long serialVersionUID = 1L;

    /**
     * Data flavor used for the pseudo-drag and drop.
     */
    private static DataFlavor componentDataFlavor = null;
    static {
        try {
            // This MIME type carries plain object references within one JVM, so the dragged
            // Component object itself is handed back. If the constructor throws, the flavor stays
            // null.
            componentDataFlavor =
                new DataFlavor("application/x-java-jvm-local-objectref");
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Panel indicating the potential new position of a dragged view pane.
     */
    private static DragPanel dragPanel = null;

    /**
     * Icon of the view menu action.
     */
    private static final ImageIcon maximizeIcon =
        Icons.getIcon("/icons/toolbar/maximize_view_16x16.png");

    /**
     * The top panel which includes the name panel and the tool bar.
     */
    private JPanel topPanel = null;
    private JLabel nameLabel = null;
    private JPanel namePanel = null;
    private Grip grip = null;
    /**
     * The tool bar placed in the top panel.
     */
    private JToolBar controlToolBar = null;

    /**
     * Drag source used for the pseudo-drag and drop.
     */
    final private DragSource dragSource = new DragSource();

    /**
     * Listener used for the pseudo-drag and drop.
     */
    final private DragSourceListener dragSourceListener = new ViewDropListener();

    /** The associated view. */
    final private IView view;

    /** The actions created for the view pane. */
    final private DockUndockViewAction dockUndockViewAction;
    final private MaximizeRestoreViewAction maximizeRestoreViewAction;
    final private CloseViewAction closeViewAction;
    final private ViewMenuAction viewMenuAction;

    /**
     * Creates a new view pane.
     *
     * @param viewToShow the associated view
     * @param isMaximized True iff the view pane is in maximized state
     * @param isDocked True iff the view pane is in docked state
     */
    public ViewPane(IView viewToShow, boolean isMaximized, boolean isDocked) {
        // The view field must be assigned before the actions are built, because the action
        // constructors read it, for example through view.isUndockable().
        super.setLayout(new BorderLayout());
        this.setOpaque(false);

        view = viewToShow;

        // The pane registers itself before construction is finished. A TOOLBAR_MODIFIED event is
        // then handled by viewChanged, which builds the top panel on demand.
        view.addViewStateChangedListener(this);

        dockUndockViewAction =
            new DockUndockViewAction(this, isDocked);
        maximizeRestoreViewAction =
            new MaximizeRestoreViewAction(this, isMaximized);
        closeViewAction = new CloseViewAction();
        viewMenuAction = new ViewMenuAction();

        // A zero preferred size means the pane asks for no space of its own. Its size comes from
        // the container it sits in.
        setPreferredSize(new Dimension(0,0));

        if (view.isOpaqueView()) {
            setBorder(
                    BorderFactory.createMatteBorder(
                            1,1,1,1,Theme.VIEW_BORDER_COLOR));
        }

        // top panel
        if (view.isFixed() == false) {
            // Fixed views get no top panel. Their name label, name panel and grip are still
            // created lazily below when the gesture recognizers are attached, but they are not
            // added to this pane.
            add(getTopPanel(), BorderLayout.NORTH);
        }

        // the view pane
        final ViewPanel viewPanel = viewToShow.getViewPanel();
        if (viewPanel != null) {
            add(viewPanel, BorderLayout.CENTER);
        }

        //gestureRecognizer
        dragSource.createDefaultDragGestureRecognizer(
                getNameLabel(), DnDConstants.ACTION_MOVE, this);
        dragSource.createDefaultDragGestureRecognizer(
                getNamePanel(), DnDConstants.ACTION_MOVE, this);
        dragSource.createDefaultDragGestureRecognizer(
                getGrip(), DnDConstants.ACTION_MOVE, this);
        // A single motion listener serves drags that start from any of the three handles above.
        dragSource.addDragSourceMotionListener(this);

        // restoreSwitchedComponent repeats this type check itself. The outer check only avoids the
        // call for other views.
        if (viewToShow instanceof UndockedViewComponentSwitcher) {
            dockUndockViewAction.restoreSwitchedComponent();
        }
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        // The border is painted a second time after the children, so child components cannot paint
        // over it.
        if (view.isOpaqueView()) {
            super.paintBorder(g);
        }
    }

    /**
     * Returns the state of this view.
     *
     * @return True if the view is maximized, false otherwise.
     */
    public boolean isMaximized() {
        return maximizeRestoreViewAction.isMaximized;
    }

    /**
     * Returns the docking state of this view.
     *
     * @return True if the view is docked, false otherwise.
     */
    public boolean isDocked() {
        return dockUndockViewAction.isDocked;
    }

    /**
     * Returns the view this pane contains.
     *
     * @return The view.
     */
    IView getView() {
    	return view;
    }

    /**
     * Changes the view pane state to be docked or undocked and maximized or
     * restored.
     *
     * @param isDocked True if the view pane is to be docked, false otherwise.
     * @param isMaximized True if the view pane is to be maximized,
     *  false otherwise.
     */
    void updateDockState(boolean isDocked, boolean isMaximized) {
    	// Dock or undock must run before maximize or restore. Both maximize and restore choose
    	// between the ViewPaneWindow and the perspective panel by looking at the current window
    	// ancestor, and dock() clears the maximized flag.
    	if (isDocked) {
    		dockUndockViewAction.dock();
    	}
    	else {
    		dockUndockViewAction.undock();
    	}

    	if (isMaximized) {
    		maximizeRestoreViewAction.maximize();
    	}
    	else {
    		maximizeRestoreViewAction.restore();
    	}
    }

    /**
     * Returns the XML element identifying the view.
     *
     * @return the view element
     */
    public Element getElement() {
        // Only the unique id is written. The docked and maximized state is not part of this
        // element.
        Element viewElement = new Element("view");
        viewElement.setAttribute("uniqueId", view.getUniqueId());

        return viewElement;
    }

    /**
     * Returns the top place panel of the view pane.
     *
     * @return the top panel
     */
    JPanel getTopPanel() {
        if (topPanel == null) {
        	// A ThreeDView gets a ThreeDViewTopPanel, which is not a TopPanel. viewChanged
        	// therefore skips these views before casting.
        	if (view instanceof ThreeDView) {
        		topPanel = new ThreeDViewTopPanel(getNamePanel(), getControlToolBar());
        		// the 3D view's tool bar stands between the name and the controls
        		((ThreeDViewTopPanel) topPanel).setCenterPanel(((ThreeDView) view).getThreeDViewToolbar());
        	}
        	else {
        		topPanel = new TopPanel(view, getNamePanel(), getControlToolBar());
        	}
        	topPanel.setOpaque(view.isOpaqueView());
        	topPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        }

        return topPanel;
    }

    /**
     * Returns a panel to host the drag handle when the view is not docked
     * and the label otherwise. The drag handle will match the
     * docked state, because the label is shown when docked and the drag
     * handle is when undocked.
     *
     * @return the panel
     */
    private JPanel getNamePanel() {
        if (namePanel == null) {
            CardLayout namePanelLayout = new CardLayout();
            namePanel = new JPanel(namePanelLayout);
            // The card names "DOCKED" and "UNDOCKED" must match the names used in showNameCard and
            // in undock(). CardLayout shows the first card added, the label, until another card is
            // chosen.
            namePanel.add(getNameLabel(), "DOCKED");
            namePanel.add(getGrip(), "UNDOCKED");
            namePanel.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
            namePanel.setOpaque(view.isOpaqueView());
        }

        return namePanel;
    }

    /**
     * Returns a panel which contains the grip and the view's component when
     * the view is detached from the main window and both are on the left side
     * of the window.
     *
     * @return the panel
     */
    private JPanel buildUndockedPanel() {
    	JPanel viewPanel = new JPanel(new BorderLayout());

    	JPanel gripPanel = new JPanel(new CardLayout());
    	// A Swing component has only one parent, so adding the grip here takes it out of the name
    	// panel's "UNDOCKED" card.
    	gripPanel.add(getGrip());

    	viewPanel.add(gripPanel, BorderLayout.WEST);

    	// Callers must only use this method for views that implement
    	// UndockedViewComponentSwitcher, otherwise the cast throws. The switched component is
    	// reparented into this panel.
    	JComponent componentToSwitch =
    		((UndockedViewComponentSwitcher) view).getComponentToSwitch();

    	componentToSwitch.setBorder(null);

    	viewPanel.add(componentToSwitch, BorderLayout.CENTER);

    	return viewPanel;
    }

    /**
     * Return the {@link Grip}.
     *
     *@return the grip.
     */
    public Grip getGrip() {
        if (grip == null) {
            grip = new Grip();
            grip.addMouseListener(new PopupMenuListener() {
                @Override
                public void showPopup(MouseEvent e) {
                    final SafPopupMenu popupMenu = new SafPopupMenu ();
                    popupMenu.add(maximizeRestoreViewAction);
                    popupMenu.add(closeViewAction);
                    popupMenu.add(dockUndockViewAction);
                    popupMenu.show(e.getComponent(), e.getX(), e.getY());
                }
            });
            grip.setToolTipText(Application.getResources().getString("ViewPane.Grip.SHORT_DESCRIPTION"));
            //Use a bigger grip, so it is easier to drag.
            Dimension sizeForDragging = new Dimension(60,12);
            // Preferred, maximum and minimum sizes are all 60 by 12, so no layout can stretch or
            // shrink the grip.
            grip.setPreferredSize(sizeForDragging);
            grip.setMaximumSize(sizeForDragging);
            grip.setMinimumSize(sizeForDragging);
        }
        return grip;
    }

    /**
     * Returns the label showing the name and icon of the view.
     *
     * @return the label
     */
    private JLabel getNameLabel() {
        if (nameLabel == null) {
            final String viewName = view.getName();

            // The label shows the name in upper case, while the tool tip keeps the original case.
            // A null name stays null instead of being converted.
            nameLabel = new JLabel(viewName != null ? viewName.toUpperCase() : viewName) {
                private static final long serialVersionUID = 1L;

                @Override
                public void paint(Graphics g) {
                    // Non-opaque views take their look from the application theme again on every
                    // paint.
                    if (!view.isOpaqueView()) {
                        Application.getApplication().getApplicationTheme().updateComponent(this, 1);
                    }
                    super.paint(g);
                }
            };
            nameLabel.setFont(Theme.VIEW_FONT);
            nameLabel.setIcon(view.getIcon());
            nameLabel.setToolTipText(view.getName());
            nameLabel.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
            nameLabel.setBorder(
                    BorderFactory.createEmptyBorder(0, 2, 0, 0));

            nameLabel.addMouseListener(new PopupMenuListener() {
                @Override
                public void showPopup(MouseEvent e) {
                    final SafPopupMenu popupMenu = new SafPopupMenu ();
                    popupMenu.add(maximizeRestoreViewAction);
                    popupMenu.add(closeViewAction);
                    popupMenu.add(dockUndockViewAction);
                    popupMenu.show(e.getComponent(), e.getX(), e.getY());
                }
            });
        }

        return nameLabel;
    }

    /**
     * Present the correct card in the name panel according to the docking
     * state.
     *
     * @param isDocked The docking state. If it is true the label is shown,
     *  otherwise the grip is shown.
     */
    private void showNameCard(boolean isDocked) {
        final CardLayout namePanelLayout =
            (CardLayout) getNamePanel().getLayout();
        // A docked pane shows the label. An undocked pane shows the grip, or the panel built by
        // buildUndockedPanel.
        namePanelLayout.show(
                getNamePanel(), isDocked ? "DOCKED" : "UNDOCKED");
    }

    /**
     * Returns the tool bar placed on top of the view pane.
     *
     * @return the view pane tool bar
     */
    JToolBar getControlToolBar() {
    	if (controlToolBar == null) {
	        controlToolBar = new DefaultViewToolBar(view.getName());
	        controlToolBar.add(viewMenuAction);
    	}

        return controlToolBar;
    }

    /**
     * Returns the view pane under the specified screen position.
     *
     * @param screenPosition the position
     *
     * @return the view pane if any, null otherwise
     */
    private ViewPane findViewPaneAt(Point screenPosition) {
        Window parentWindow =
            SwingUtilities.getWindowAncestor(this);

        // A pane shown in its own ViewPaneWindow searches the owner window instead, so a drag can
        // target panes in the main frame.
        if (parentWindow instanceof ViewPaneWindow) {
            parentWindow = parentWindow.getOwner();
        }

        ViewPane viewPane = null;

        if (parentWindow != null) {
            // The passed point is rewritten in place into window coordinates, so the caller's
            // point is no longer in screen coordinates afterwards.
            SwingUtilities.convertPointFromScreen(
                    screenPosition, parentWindow);

            Component c = findComponentAt(
                    parentWindow,
                    screenPosition.x, screenPosition.y);

            // The hit is usually a child such as the label or the view panel. The enclosing
            // ViewPane is found by walking up the hierarchy.
            if (!(c instanceof ViewPane)) {
                viewPane =(ViewPane) SwingUtilities.
                    getAncestorOfClass(ViewPane.class, c);
            }
            else {
                viewPane = (ViewPane) c;
            }
        }

        return viewPane;
    }

    /**
     * Returns the formatted string representation of the underlying unique
     * id.
     *
     * @return String representation of the view pane
     */
    public String toString() {
        return view.getUniqueId();
    }

    /**
     * Returns the component residing within the container at the specified
     * position.
     *
     * @param container the container
     * @param x the x coordinate relative to the container
     * @param y the y coordinate relative to the container
     *
     * @return the component residing at the position,
     * if any, null otherwise
     */
    static private Component findComponentAt(
            Component container, int x, int y) {
        // Coordinates are relative to the given component. A point outside its bounds gives null.
        if (!container.contains(x, y)) {
            return null;
        }
        if (container instanceof Container) {
            Component[] children =
                ((Container) container).getComponents();
            // Children are checked in index order. Swing paints lower indexes on top, so the first
            // hit is the topmost visible child.
            for (int i = 0; i < children.length; i++) {
                Component child = children[i];

                if (child != null && child.isVisible()) {
                    Point childLocation = child.getLocation();
                    Component candidate = null;

                    if (child instanceof Container) {
                        candidate = findComponentAt(
                                child, x - childLocation.x, y - childLocation.y);
                    }
                    else {
                        candidate = child.getComponentAt(
                                x - childLocation.x, y - childLocation.y);
                    }

                    // DragPanel hits are skipped so the drag overlay never hides the view pane
                    // underneath it.
                    if (candidate != null &&
                            candidate.isVisible() &&
                            !(candidate instanceof DragPanel)) {
                        return candidate;
                    }
                }
            }
        }
        // When no visible child contains the point, the container itself is the hit.
        return container;
    }

    /**
     * Handles drag motion. That is it shows a panel indicating the potential
     * new position of the moved view pane.
     *
     */
    public void dragMouseMoved(DragSourceDragEvent dsde) {
        // findViewPaneAt changes the point it receives, so positionOver is given a separate
        // getLocation() result in screen coordinates.
        final ViewPane viewPane = findViewPaneAt(dsde.getLocation());
        if (viewPane != null) {
            setDragPanelVisible(true);
            dragPanel.positionOver(dsde.getLocation(), viewPane);
        }
        else {
            setDragPanelVisible(false);
        }
    }

    /**
     * Shows or hides the drag panel which indicates changing the position
     * of the view pane.
     *
     * @param visible True if the drag panel is to be shown, false otherwise.
     */
    private void setDragPanelVisible(boolean visible) {
        // The drag panel is static. It is created for the frame of the first pane that drags and
        // is then shared by all panes.
        if (dragPanel == null) {
            dragPanel = new DragPanel(
                    (JFrame) JOptionPane.getFrameForComponent(this));
        }

        dragPanel.setHighlighted(visible);
    }

    /**
     * Called when the drag gesture is recognized.
     */
    public void dragGestureRecognized(DragGestureEvent dge) {
        try {
            Component sourceComponent = dge.getComponent();
            // The transferable carries the label, name panel or grip that was dragged, not the
            // ViewPane. dragDropEnd walks up from that component to find the pane.
            dragSource.startDrag(
                    dge,
                    Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR),
                    new ComponentTransferable (sourceComponent),
                    dragSourceListener);
        }
        catch (InvalidDnDOperationException e) {
            // thrown if a drag operation is already in progress
            e.printStackTrace();
        }
    }

    /**
     * Updates the tool bar of the top panel when the view's tool bar changes.
     */
    @Override
    public void viewChanged(ViewStateChangedEvent event) {
        // Only TopPanel supports updateToolBar, so ThreeDView panes ignore tool bar changes.
        if (!(view instanceof ThreeDView)
                && event.getType() == ViewStateChangedEventTypes.TOOLBAR_MODIFIED) {
            ((TopPanel) getTopPanel()).updateToolBar(view);
        }
    }

    /**
     * Transferable representation of a given {@link Component}.
     */
    private static class ComponentTransferable implements Transferable {
        final private Component component;

        private ComponentTransferable (Component component) {
            this.component = component;
        }

        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] { ViewPane.componentDataFlavor };
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return flavor.equals(ViewPane.componentDataFlavor);
        }

        /**
         * Any other flavor gives null instead of an UnsupportedFlavorException.
         */
        public Object getTransferData(DataFlavor flavor) {
            return flavor.equals(ViewPane.componentDataFlavor)
            ? component : null;
        }
    }

    /**
     * Handles drop resulting potentially in re-parenting of a view pane.
     *
     */
    private class ViewDropListener  extends DragSourceAdapter {

        public void dragDropEnd(DragSourceDropEvent event) {
            // The drop is resolved from the pointer position only. No drop target takes part,
            // which is why this is a pseudo drag and drop.
            final ViewPane targetViewPane =
                findViewPaneAt(event.getLocation());

            // If the targetViewPane is null then the user dropped outside the
            // application and we do nothing.
            if (targetViewPane != null) {
                // The transferable is read directly from the DragSourceContext, so the flavor only
                // has to match between this class and ComponentTransferable.
                final Transferable transferable =
                    ((DragSourceContext) event.getSource()).getTransferable();
                if (transferable instanceof ComponentTransferable) {
                    ComponentTransferable viewPaneTransferable =
                        (ComponentTransferable) transferable;
                    try {
                        Component sourceComponent = (Component)
                        viewPaneTransferable.getTransferData (
                                componentDataFlavor);

                        // Walk up from the dragged grip or label until the
                        // containing view pane is found.
                        ViewPane sourceViewPane = null;
                        // The walk stops at a ViewPaneWindow, which yields its pane, or at a
                        // direct ViewPane parent.
                        while (sourceViewPane == null) {
                            Container parent = sourceComponent.getParent();
                            if (parent instanceof ViewPaneWindow) {
                                sourceViewPane =
                                    ((ViewPaneWindow) parent).getViewPane();
                            }
                            else if (parent instanceof ViewPane) {
                                sourceViewPane =
                                    (ViewPane) parent;
                            }
                            else {
                                sourceComponent = parent;
                            }
                        }

                        // This action belongs to the pane whose drag source started the drag, so
                        // that pane is the one marked docked afterwards.
                        dockUndockViewAction.splitAt(sourceViewPane, targetViewPane, event.getLocation());
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // The drag panel is hidden after every drop, including drops outside the application.
            setDragPanelVisible(false);
        }
    }

    /**
     * Action used to dock or undock a view.
     */
    private class DockUndockViewAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        /**
         * Indicates whether the view pane is docked or not.
         */
        private boolean isDocked;

        /**
         * The associated view pane.
         */
        private final ViewPane viewPane;

        /**
         * Creates a new action.
         *
         * @param viewPaneIn the view pane to which this action is associated
         *
         * @param isDockedIn the docking state of the view pane
         */
        private DockUndockViewAction(ViewPane viewPaneIn, boolean isDockedIn) {
            viewPane = viewPaneIn;
            isDocked = isDockedIn;
            updateAppearance();
            // Views that cannot be undocked get a disabled dock/undock action in every menu.
            setEnabled(view.isUndockable());
        }

        /**
         * Updates the looks of the action according to the current docking
         * state.
         */
        private void updateAppearance() {
            final String iconResourceId;
            final String descriptionResourceId;

            // Determine the icon and the description
            if (isDocked) {
                iconResourceId =
                    "ViewPane.UndockViewAction.ICON";

                descriptionResourceId =
                    "ViewPane.UndockViewAction.SHORT_DESCRIPTION";
            }
            else {
                iconResourceId =
                    "ViewPane.DockViewAction.ICON";

                descriptionResourceId =
                    "ViewPane.DockViewAction.SHORT_DESCRIPTION";
            }

            final ResourceBundle resources = Application.getResources();
            final ImageIcon icon = Icons.getIcon(resources.getString(iconResourceId));
            final String description =
                resources.getString(descriptionResourceId);

            // Set the properties
            putValue(NAME, description);
            putValue(SHORT_DESCRIPTION, description);
            putValue(SMALL_ICON, icon);

            // show the label if docked and the grip otherwise
            showNameCard(isDocked);
        }

        /**
         * Docks/Undocks the view included in this view pane.
         *
         * @param event the event
         */
        public void actionPerformed(ActionEvent event) {
            if (isDocked) {
                undock();
            }
            else {
                dock();
            }
        }

        private void restoreSwitchedComponent() {
            if (view instanceof UndockedViewComponentSwitcher) {
                ((UndockedViewComponentSwitcher) view).restoreComponentPosition();
            }
        }

        /**
         * Undocks the view pane.
         *
         * <p>If the view pane is already undocked only its parent window
         * is brought to front.
         */
        private void undock() {

            if (view instanceof UndockedViewComponentSwitcher) {
            	// This replaces the "UNDOCKED" card with a panel that holds both the grip and the
            	// switched component.
            	namePanel.add(buildUndockedPanel(), "UNDOCKED");
            }

            // create the parent window
            final Window viewPaneWindow =
                SwingUtilities.getWindowAncestor(viewPane);
            ViewPaneWindow viewPaneWindowToUse = null;

            final ApplicationFrame appFrame =
                Application.getApplication().getFrame();

            // reuse the window if the view pane is already in one
            if (viewPaneWindow instanceof ViewPaneWindow) {
            	// A pane that is already in a ViewPaneWindow reuses it. Undocking again only
            	// brings that window forward.
            	viewPaneWindowToUse = (ViewPaneWindow) viewPaneWindow;
            }
            else {
                viewPaneWindowToUse = new ViewPaneWindow(appFrame, viewPane);
                viewPaneWindowToUse.setVisible(true);
                viewPaneWindowToUse.applyDefaultSize();
                Ui.centerInContainer(viewPaneWindowToUse, appFrame);
            }

            // adjust the size and location if the window has no size
            if (viewPaneWindowToUse.getWidth() < 50 ||
                viewPaneWindowToUse.getHeight() < 50) {
                // Either side under 50 pixels counts as having no size, for example a reused 300
                // by 20 window. It gets the default size and is centered on the application frame
                // again.
                viewPaneWindowToUse.applyDefaultSize();
                Ui.centerInContainer(viewPaneWindowToUse, appFrame);
            }

            // show the window containing the view pane
            viewPaneWindowToUse.setVisible(true);

            isDocked = false;
            updateAppearance();
        }

        /**
         * Restores the view pane.
         */
        private void dock() {
        	restoreSwitchedComponent();

            final ViewSplitPane rootSplitPane =
                Application.getApplication().getPerspective().getPerspectivePanel().getRootSplitPane();

            Window viewPaneWindow =
                SwingUtilities.getWindowAncestor(viewPane);

            if (viewPaneWindow instanceof ViewPaneWindow) {
                final ViewPaneWindow viewPaneWindowToRemove =
                    (ViewPaneWindow) viewPaneWindow;

                ViewSplitPane targetSplitPane = null;

                // use the initial docking position in case it exists
                //and is showing
                if (viewPaneWindowToRemove.parentSplit != null
                        && viewPaneWindowToRemove.
                        parentSplit.isShowing()) {
                    // The split pane the pane came from is used only while it is still showing.
                    // Otherwise the root split pane takes the pane.
                    targetSplitPane = viewPaneWindowToRemove.parentSplit;
                }

                // add the view pane to the root split pane otherwise
                else {
                    targetSplitPane = rootSplitPane;
                }

                // remove from the current container
                viewPane.getParent().remove(viewPane);

                // add to selected container
                targetSplitPane.add(viewPane);

                // hide the window containing the view pane
                viewPaneWindowToRemove.setVisible(false);

                targetSplitPane.revalidate();
            }

            // or in the case the view pane container has been removed and the
            // view is dockable, add it back
            if (viewPaneWindow == null &&
                rootSplitPane != null &&
                !view.isUndockable()) {
                // This covers a pane that is in no window at all. It is added back only for views
                // that cannot be undocked.
                rootSplitPane.add(viewPane);
                rootSplitPane.revalidate();
            }

            isDocked = true;
            updateAppearance();
            // Docking always leaves the pane in the non-maximized state. Only the flag and the
            // looks change here, and restore() is not run.
            maximizeRestoreViewAction.isMaximized = false;
            maximizeRestoreViewAction.updateAppearance();
        }

        /**
         * Splits the source view pane with respect to the target view pane
         * and the specified point.
         *
         * @param sourceViewPane the source view pane
         * @param targetViewPane the target view pane
         * @param screenPoint the split position
         */
        private void splitAt(
                ViewPane sourceViewPane, ViewPane targetViewPane, Point screenPoint) {
            final Container targetViewPaneContainer =
                targetViewPane.getParent();
            // Nothing moves when the target is not inside a ViewSplitPane or when a pane is
            // dropped on itself, and the docking state then stays as it was.
            if (targetViewPaneContainer instanceof ViewSplitPane
                && sourceViewPane != targetViewPane) {

                // remove the window containing the source view pane if any
                final Window srcWindow =
                    SwingUtilities.getWindowAncestor(sourceViewPane);
                if (srcWindow instanceof ViewPaneWindow) {
                    srcWindow.setVisible(false);
                }

                final ViewSplitPane splitPareToUse =
                    (ViewSplitPane) targetViewPaneContainer;

                // prepare to split
                final int w = targetViewPane.getWidth();
                final int h = targetViewPane.getHeight();

                SwingUtilities.convertPointFromScreen(
                        screenPoint, targetViewPane);

                // find the split side
                int insertPosition = 0;
                // The two diagonals of the target split it into four triangles, and the drop point
                // picks one of them. For a 200 by 100 pane the ratio is 0.5. The point (190, 50)
                // gives 0.26 and 0.26, which is right (3). The point (100, 10) gives 0.1 and 0.9,
                // which is top (1). Any x of 0 or less is left (7), which also avoids dividing by
                // zero.
                double compRatio = h / (double) w;

                if (screenPoint.x > 0
                        && screenPoint.y / (double) screenPoint.x < compRatio) {
                    if ((h - screenPoint.y) / (double) screenPoint.x < compRatio) {
                        // right
                        insertPosition = 3;
                    } else {
                        // top
                        insertPosition = 1;
                    }
                } else if (screenPoint.x > 0
                        && (h - screenPoint.y) / (double) screenPoint.x < compRatio) {
                    // bottom
                    insertPosition = 5;
                } else {
                    // left
                    insertPosition = 7;
                }

                // The switched component is put back before the pane is split into the layout.
                restoreSwitchedComponent();

                // split at the desired position
                splitPareToUse.split(
                        targetViewPane, sourceViewPane, insertPosition);

                isDocked = true;
                updateAppearance();
            }
        }
    }

    /**
     * Action used to maximize or restore a view.
     */
    private class MaximizeRestoreViewAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        /**
         * Indicated whether the view pane is maximized.
         */
        private boolean isMaximized;

        /**
         * The associated view pane.
         */
        private final ViewPane viewPane;

        /**
         * Creates a new action.
         *
         * @param viewPaneIn the view pane to which this action is associated
         * @param isMaximizedIn the maximize state of the view pane
         */
        private MaximizeRestoreViewAction (ViewPane viewPaneIn,
                boolean isMaximizedIn) {
            viewPane = viewPaneIn;
            isMaximized = isMaximizedIn;

            updateAppearance();
        }

        /**
         * Updates the looks of the action according the current maximized
         * state.
         */
        private void updateAppearance() {
            final String iconResourceId;
            final String descriptionResourceId;

            if (isMaximized) {
                iconResourceId =
                    "ViewPane.RestoreViewAction.ICON";

                descriptionResourceId =
                    "ViewPane.RestoreViewAction.SHORT_DESCRIPTION";

            }
            else {
                iconResourceId =
                    "ViewPane.MaximizeViewAction.ICON";

                descriptionResourceId =
                    "ViewPane.MaximizeViewAction.SHORT_DESCRIPTION";
            }

            final ResourceBundle resources = Application.getResources();
            final ImageIcon icon =
                Icons.getIcon(resources.getString(iconResourceId));

            final String description =
                resources.getString(descriptionResourceId);

            putValue(NAME, description);
            putValue(SHORT_DESCRIPTION, description);
            putValue(SMALL_ICON, icon);
        }

        /**
         * Maximizes/Restores the view pane.
         *
         * @param event the event
         */
        public void actionPerformed(ActionEvent event) {
            if (isMaximized) {
                restore();
            }
            else {
                maximize();
            }

            // update the looks of the action
            updateAppearance();
        }

        /**
         * Maximizes the view pane.
         */
        private void maximize() {
            final Window parentWindow =
                SwingUtilities.getWindowAncestor(viewPane);

            // handle maximization with the view pane window
            if (parentWindow instanceof ViewPaneWindow) {
                ((ViewPaneWindow) parentWindow).maximize();
            }
            // or with the application's perspective panel
            else {
                // A maximized docked view is shown through a temporary perspective layout.
                // restore() returns to the normal layout with restoreViewLayout.
                final ViewLayout temporaryLayout = new ViewLayout(view);

                Application.getApplication().getPerspective().getPerspectivePanel().setTemporaryViewLayout(
                        temporaryLayout);
            }

            isMaximized = true;
            updateAppearance();
        }

        /**
         * Restores the view pane.
         */
        private void restore() {
            final Window parentWindow =
                SwingUtilities.getWindowAncestor(viewPane);

            // handle restoring with the view pane window
            if (parentWindow instanceof ViewPaneWindow) {
                ((ViewPaneWindow) parentWindow).restore();
            }
            // or with the application's perspective panel
            else {
                Application.getApplication().getPerspective().getPerspectivePanel().restoreViewLayout();
            }

            isMaximized = false;
            updateAppearance();
        }
    }

    /**
     * Action used to close the view pane.
     *
     */
    private class CloseViewAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        private CloseViewAction() {
            final ImageIcon icon =
                Icons.getIcon(Application.getResources().getString("ViewPane.CloseAction.ICON"));

            final String description =
                Application.getResources().getString("ViewPane.CloseViewAction.SHORT_DESCRIPTION");

            putValue(NAME, description);
            putValue(SHORT_DESCRIPTION, description);
            putValue(SMALL_ICON, icon);
        }

        public void actionPerformed(ActionEvent event) {
            close();
        }

        /**
         * Closes the view pane.
         */
        private void close() {
            final Window parentWindow =
                SwingUtilities.getWindowAncestor(ViewPane.this);
            final Container viewPaneContainer = ViewPane.this.getParent();

            // A pane inside a frame is removed from its container. A pane inside a dialog only has
            // its window hidden. In any other case nothing happens.
            if (parentWindow instanceof JFrame) {
                viewPaneContainer.remove(ViewPane.this);
                viewPaneContainer.validate();
            }
            else if (parentWindow instanceof JDialog){
            	parentWindow.setVisible(false);
            }
        }
    }

    private final class ViewMenuAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        private ViewMenuAction() {
        	putValue(SMALL_ICON, ViewPane.maximizeIcon);
        }

        public void actionPerformed(ActionEvent event) {
            final SafPopupMenu popupMenu = new SafPopupMenu();
            popupMenu.add(maximizeRestoreViewAction);
            // The dock/undock entry is left out only when the pane is both docked and maximized.
            if (dockUndockViewAction.isDocked == false || maximizeRestoreViewAction.isMaximized == false) {
            	popupMenu.add(dockUndockViewAction);
            }
            // Close is offered only for a docked pane that is not maximized.
            if (dockUndockViewAction.isDocked && maximizeRestoreViewAction.isMaximized == false) {
            	popupMenu.add(closeViewAction);
            }
            // The menu opens at the top-left corner of the button that fired the action.
            popupMenu.show((Component) event.getSource(), 0, 0);
        }
    }

    private static class DragPanel extends JPanel {

    	private static final long serialVersionUID = 1L;

    	private final JFrame frame;

        /**
         * The border is static and shared by all drag panels.
         */
        private static Border highlightBorder =
            BorderFactory.createMatteBorder(3,3,3,3,Color.DARK_GRAY);

        /**
         * The offset is static and is measured once, when the first DragPanel is added to its
         * frame. positionOver subtracts it from every computed location.
         */
        private final static Point offset = new Point();

        private DragPanel (JFrame frame) {
            this.frame = frame;
            setOpaque(false);
            setBorder(highlightBorder);

            // The drag layer paints above the frame content, so the overlay shows over the view
            // panes.
            frame.getLayeredPane().add(this, JLayeredPane.DRAG_LAYER);
            setLocation(0,0);

            // getLocationOnScreen only works while the frame is showing. Otherwise it throws
            // IllegalComponentStateException.
            final Point thisLoc = DragPanel.this.getLocationOnScreen();
            final Point frameLoc = frame.getLocation();
            offset.x = thisLoc.x - frameLoc.x;
            offset.y = thisLoc.y - frameLoc.y;
        }

        public void setHighlighted(boolean val) {
            // The border is removed while the panel is hidden.
            setBorder(val ? highlightBorder : null);
            setVisible(val);
        }

        private void positionOver(Point screenPoint, ViewPane viewPane) {
            SwingUtilities.convertPointFromScreen(screenPoint, viewPane);
            final Point newLocation = new Point();
            int newWidth = viewPane.getWidth();
            int newHeight = viewPane.getHeight();
            // These regions must stay in step with the side chosen in splitAt, so the preview
            // matches the actual split. For a 200 by 100 pane, right gives x 100 and width 100.
            // Top gives height 50. Bottom gives y 50 and height 50. Left gives width 100.
            double compRatio = newHeight / (double) newWidth;

            if (screenPoint.x > 0
                    && screenPoint.y / (double) screenPoint.x < compRatio) {
                if ((newHeight - screenPoint.y) / (double) screenPoint.x < compRatio) {
                    newLocation.x += newWidth/2;
                    newWidth /= 2;
                } else {
                    newHeight /= 2;
                }
            } else if (screenPoint.x > 0
                    && (newHeight - screenPoint.y) / (double) screenPoint.x < compRatio) {
                newLocation.y += newHeight/2;
                newHeight /= 2;
            } else {
                newWidth /= 2;
            }

            // The location goes from view pane coordinates to screen coordinates and then to frame
            // coordinates, because the panel lives in the frame's layered pane.
            SwingUtilities.convertPointToScreen(newLocation, viewPane);
            SwingUtilities.convertPointFromScreen(newLocation, frame);

            if (!newLocation.equals(getLocation())) {
                setLocation(newLocation.x - offset.x, newLocation.y - offset.y);
            }

            if (getWidth() != newWidth || getHeight() != newHeight) {
                setSize(newWidth, newHeight);
            }
        }
    }

    /**
     * Class holding panes in the top place panel of a view pane.
     */
    static class ThreeDViewTopPanel extends JPanel {

        private static final long serialVersionUID = 1L;

        /**
         * Creates a new view pane top place panel.
         *
         * @param namePanel the name panel
         * @param controlToolBar the control tool bar
         */
        ThreeDViewTopPanel (JPanel namePanel, JToolBar controlToolBar) {
        	super(new BorderLayout());

            add(namePanel, BorderLayout.WEST);

            add(controlToolBar, BorderLayout.EAST);
        }

        /**
         * The center panel fills the space between the name panel on the west side and the tool
         * bar on the east side.
         */
        void setCenterPanel(JPanel centerPanel) {
        	add(centerPanel, BorderLayout.CENTER);
        }

    }

    /**
     * Top panel is a {@link JPanel} placed in the north of the {@link ViewPane}.
     * It contains the name label of the view and view tool bar if any.
     * The name label is also used for pseudo-drag and drop operations. The tool
     * bar take precedence over the name label, which gets truncated if it is
     * too long.
     */
    private static class TopPanel extends JPanel {

        private static final long serialVersionUID = 1L;

        /**
         * This puts the view tool bar in row 0, column 1, between the name panel and the control
         * tool bar.
         */
        private static final GridBagConstraints toolBarConstraints = 
            new GridBagConstraints(
                    1, 0, 
                    1, 1, 
                    0.0, 0.0,
                    GridBagConstraints.NORTHEAST, GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 0, 0);

        /**
         * The overflow position is row 1, spanning all three columns and anchored east, so the
         * tool bar wraps below the name.
         */
        private static final GridBagConstraints overflowConstraints = 
            new GridBagConstraints(
                    0, 1, 
                    3, 1, 
                    0.0, 0.0,
                    GridBagConstraints.EAST, GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 0, 0);

        /**
         * Grid bag layout used to set the constraints of the tool bar.
         */
        private GridBagLayout layout;

        /**
         * The view tool bar which takes precedence over the label name if
         * there is not enough room.
         */
        private JToolBar toolBar;

        /**
         * Control tool bar attached to the tool bar and global to the
         * view pane.
         */
        private final JToolBar controlToolbar;

        /**
         * The tool bar preferred width usually based on its content.
         */
        private int preferredWidth;

        /**
         * Creates a new top component.
         *
         * @param view the view
         * @param namePanel the panel including the grip and the drag
         *  handle
         * @param controlToolbar tool bar included in the top component
         */
        private TopPanel(IView view, JPanel namePanel, JToolBar controlToolbar) {
            super(new GridBagLayout());

            this.controlToolbar = controlToolbar;
            layout = (GridBagLayout) getLayout();

            // set the name component at the left
            // it gets the extra space (weight 1)
            final GridBagConstraints namePanelConstraints = 
                new GridBagConstraints(
                        0, 0, 
                        1, 1, 
                        1.0, 1.0, 
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0);

            add(namePanel, namePanelConstraints);
            namePanel.setOpaque(false);
            // The panel was just made non-opaque, which overrides the value set in getNamePanel,
            // so this background is not painted.
            namePanel.setBackground(Color.RED);

            // place the tool bar at the right side
            updateToolBar(view);

            // GridBagLayout copies the constraints when a component is added, so reusing this
            // object for the control tool bar in column 2 does not move the name panel.
            namePanelConstraints.anchor = GridBagConstraints.NORTHEAST;
            namePanelConstraints.weightx = 0;
            namePanelConstraints.gridx = 2;
            add(controlToolbar, namePanelConstraints);

            // compute the preferred width
            preferredWidth = 5;

            // Only the grip counts toward the width, so a long name label is truncated instead of
            // pushing the tool bar. For switcher views, every card in the name panel counts.
            for (Component component : namePanel.getComponents()) {
                if (component instanceof Grip ||
                    view instanceof UndockedViewComponentSwitcher) {
                    preferredWidth +=component.getPreferredSize().width;
                }
            }
            // Index 0 is the name panel. The remaining components are the view tool bar, if any,
            // and the control tool bar. For example, 5 + grip 60 + tool bar 120 + control 40 =
            // 225. This width is computed once, and later updateToolBar calls do not change it.
            for (int i = 1; i < getComponentCount(); i++) {
                preferredWidth += getComponent(i).getPreferredSize().width;
            }
        }

        /**
         * Resizes the panel and moves the view tool bar below the name panel
         * if the width becomes smaller than the preferred width.
         *
         * @param width the width
         * @param height the height
         */
        public void setSize(int width, int height) {
            super.setSize(width, height);
            updateToolBarRow();
        }

        /**
         * Layout managers resize the panel through setBounds, so the tool bar
         * row is updated here as well.
         */
        @Override
        public void setBounds(int x, int y, int width, int height) {
            super.setBounds(x, y, width, height);
            updateToolBarRow();
        }

        /**
         * Moves the view tool bar below the name panel if the width is smaller
         * than the preferred width, and back otherwise.
         */
        private void updateToolBarRow() {
            GridBagConstraints constraints = null;
            boolean visible = true;

            // Put the tool bar on its own row if there is not enough room.
            if (toolBar != null) {
                if (getWidth() < preferredWidth) {
                    constraints = overflowConstraints;
                    visible = false;
                }
                else {
                    constraints = toolBarConstraints;
                }

                // The constraints change only when the row changes. This keeps revalidate from
                // running again on every resize within the same row.
                if (constraints.gridy != layout.getConstraints(toolBar).gridy) {
                    for (int i = 0; i < controlToolbar.getComponentCount(); i++) {
                        Component sep = controlToolbar.getComponent(i);
                        // When the tool bar wraps, only the first separator in the control tool
                        // bar is hidden, and it is shown again when the tool bar moves back.
                        if (sep instanceof JSeparator)  {
                            sep.setVisible(visible);
                            break;
                        }
                    }

                    layout.setConstraints(toolBar, constraints);
                    revalidate();
                }
            }
        }

        /**
         * Updates the tool bar of the top component. Replaces the previous
         * view tool bar with the current one of the view.
         *
         * @param view the view to take the tool bar from
         */
        public void updateToolBar(IView view) {
            // The previous view tool bar is removed, so at most one view tool bar is present.
            if (toolBar != null) {
                remove(toolBar);
            }

            toolBar = view.getToolBar();
            if (toolBar != null) {
                // A new tool bar always starts in row 0. It moves to the overflow row only on the
                // next setSize call.
                add(toolBar, toolBarConstraints);
            }

            repaint();
        }

    }

}
