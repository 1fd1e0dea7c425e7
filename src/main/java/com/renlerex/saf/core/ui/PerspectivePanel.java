/*
 * Shows one perspective as a grid of stacked parts: a bar of layout toggle buttons with an
 * optional search component beside it, the view toolbar, a main area holding either a tree of
 * split panes or a single view pane, and an optional status panel. Layouts live in an
 * insertion-ordered map from layout to button, while the selected layout is kept in the
 * perspective's own selectedLayout field, which this class reads and writes directly. Switching
 * layouts first serializes the current main area and visible floating view windows into the
 * outgoing layout's element, then updateLayout hides windows, rebuilds from the incoming element,
 * fires hidden and shown events, and runs deferred work. A temporary layout can be shown on top of
 * the selection; while it is active nothing is stored, and restoreViewLayout rebuilds the selected
 * layout.
 */
package com.renlerex.saf.core.ui;

import com.renlerex.sae.redox.Session;
import com.renlerex.sae.ui.AbstractToggleAction;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.ApplicationTheme;
import com.renlerex.saf.core.IView;
import com.renlerex.saf.core.Perspective;
import com.renlerex.saf.core.PerspectiveStatus;
import com.renlerex.saf.core.TipManager;
import com.renlerex.saf.core.UndockedViewComponentSwitcher;
import com.renlerex.saf.core.ViewPanel;
import com.renlerex.saf.core.ViewStateChangedEvent;
import com.renlerex.saf.core.ViewStateChangedEventTypes;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.border.Border;

import org.jdom.Element;

/**
 * A panel that shows a perspective and its view layouts.
 */
@ExtensionInterface
public class PerspectivePanel extends JPanel
{
    private static final long serialVersionUID = 1L;

    /** Main text color */
    public static final Color VIEW_TEXT_COLOR =
        Application.getColor("ViewPane.textColor", new Color(0x336688));

    /** Border color for views */
    public static final Color VIEW_BORDER_COLOR =
        Application.getColor("ViewPane.borderColor", new Color(0x707881));

    /** Layout button border color */
    public static final Color BUTTON_BORDER_COLOR =
        Application.getColor("PerspectivePanel.button.borderColor", new Color(0x7B9BB3));

    /** Color for flash border */
    private static final Color FLASH_BORDER_COLOR =
        Application.getColor("ViewPane.flashBorderColor", new Color(0x3399FF));

    /** Flash border for showing a pane */
    private static final Border flashBorder =
        BorderFactory.createLineBorder(PerspectivePanel.FLASH_BORDER_COLOR, 4);

    /** Padding border for the layout buttons */
    private static final Border viewPaddingBorder = BorderFactory.createEmptyBorder(
        Theme.getViewPadding(), Theme.getViewPadding(), Theme.getViewPadding(),
        Theme.getViewPadding());

    /**
     * Padding border for the layout buttons in compact layout, indented on the left.
     */
    private static final Border indentedViewPaddingBorder = BorderFactory.createEmptyBorder(
        Theme.getViewPadding(), Theme.getViewPadding() + 5, Theme.getViewPadding(),
        Theme.getViewPadding());

    /** Empty padding border for the add layout button */
    private static final Border addLayoutBorder = BorderFactory.createEmptyBorder(
        Theme.getViewPadding() - 2, Theme.getViewPadding(), Theme.getViewPadding() + 2,
        Theme.getViewPadding());

    /**
     * Shared with the perspective: its selectedLayout field is the single record of which layout
     * is selected, so every selection change here writes that field directly.
     */
    protected final Perspective perspective;

    /**
     * These four panels stay null until their getter first runs; always reach them through the
     * getters.
     */
    private JComponent searchPanel = null;
    private JComponent buttonPanel = null;
    private JComponent toolbarPanel = null;
    private JPanel mainPanel = null;

    /**
     * Insertion order matters: getViewLayouts returns layouts in this order, and removeLayout
     * falls back to the first key when the selected layout is removed.
     */
    private final LinkedHashMap<ViewLayout, ViewLayoutToggleButton> layoutMap = new LinkedHashMap<>();
    /**
     * Replaced wholesale in setViewLayouts, so the old buttons keep no link to the new group.
     */
    private ButtonGroup layoutButtonGroup = new ButtonGroup();
    /**
     * Non-null exactly while a temporary layout is shown; storeCurrentViewLayout checks it to
     * avoid saving the temporary arrangement into the selected layout.
     */
    private ViewLayout temporaryLayout = null;

    /**
     * Last gradient drawn by paint; null until the panel has been painted once.
     */
    private GradientPaint gradientPaint = null;

    // Button for adding a new layout
    private final ViewLayoutToggleButton addLayoutButton =
        new ViewLayoutToggleButton(new AddLayoutAction(false));

    /**
     * Grid rows: 0 holds the layout buttons across both columns, 1 the view toolbar, 2 the main
     * area, 3 the status panel.
     */
    protected final GridBagConstraints buttonsGbc =
        new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0,
            GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
    /**
     * Sits in column 1 of row 0, on the right-hand side of the button bar's span; weightx 0 keeps
     * it at its preferred width.
     */
    protected final GridBagConstraints searchGbc =
        new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.SOUTHEAST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0);
    protected final GridBagConstraints toolbarGbc =
        new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0,
            GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
    /**
     * The only constraint with weighty 1.0, so the main area takes all extra height; it is padded
     * on top, left and right but not at the bottom.
     */
    protected final GridBagConstraints mainGbc =
        new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(
                Theme.getViewPadding(), Theme.getViewPadding(), 0, Theme.getViewPadding()), 0, 0);

    /**
     * Status row, padded only on the sides so it lines up with the main area.
     */
    protected final GridBagConstraints statusGbc =
        new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0,
                Theme.getViewPadding(), 0, Theme.getViewPadding()), 0, 0);


    /**
     * Work deferred until a view appears in the selected layout, keyed by the view's unique id;
     * filled by runWhenViewIsVisible, drained by runPendingViewRunnables after each updateLayout
     * and emptied by clearViewRunnables.
     */
    private HashMap<String, List<Runnable>> viewIdToRunnableMap = new HashMap<>();

    /**
     * Constructs a perspective panel.
     * 
     * @param perspective the perspective to display
     */
    public PerspectivePanel(Perspective perspective)
    {
        // GridBagLayout is required by the GridBagConstraints fields used in addPanels.
        super(new GridBagLayout());
        this.perspective = perspective;
        // Not opaque because paint fills the background with its own gradient before painting the
        // children.
        setOpaque(false);
        addPanels();

        validate();
    }

    /**
     * Adds the four grid parts using the shared constraints; protected so a subclass can arrange
     * them differently.
     */
    protected void addPanels()
    {
        add(getButtonPanel(), buttonsGbc);
        add(getToolbarPanel(), toolbarGbc);
        add(getMainPanel(), mainGbc);
        // The search component is only added when the perspective has a search interface; the
        // other methods check the same condition before toggling its visibility.
        if (perspective.getSearchInterface() != null) {
            add(getSearchPanel(), searchGbc);
        }
        if (perspective.isStatusVisible()) {
            // The status object comes from the application; Swing gives a component only one
            // parent, so adding its panel here takes it from wherever it was placed before.
            PerspectiveStatus status = Application.getApplication().getStatus();
            if (status != null) {
                add(status.getPanel(), statusGbc);
            }
        }
    }

    /**
     * Gives other components the gradient last drawn, so they can match the background; null
     * before the first paint.
     */
    public GradientPaint getGradientPaint()
    {
        return gradientPaint;
    }

    @Override
    public void paint(Graphics g)
    {
        // Builds a vertical gradient over the current height on every paint, e.g. for a height of
        // 600 it runs from the theme's top color at y 0 to its bottom color at y 600, then lets
        // super.paint draw the children over it.
        Graphics2D g2 = (Graphics2D)g;
        ApplicationTheme theme = Application.getApplication().getApplicationTheme();
        Color color1 = theme.getPanelTopColor();
        Color color2 = theme.getPanelBottomColor();
        GradientPaint gradient = new GradientPaint(0.0f, 0.0f, color1, 0.0f, getHeight(), color2);
        g2.setPaint(gradient);
        g2.fillRect(0, 0, getWidth(), getHeight());
        gradientPaint = gradient;
        super.paint(g);
    }

    /**
     * Returns a vector of the current view layouts.
     * 
     * @return vector of current view layouts
     */
    public Vector<ViewLayout> getViewLayouts()
    {
        // Returns a copy in insertion order; changing the vector does not change this panel.
        return new Vector<>(layoutMap.keySet());
    }

    /**
     * Sets the view layouts shown in this panel.
     * 
     * @param layouts collection of view layouts to display
     */
    public void setViewLayouts(Collection<ViewLayout> layouts)
    {
        // Remembers the selected layout's name so that, after replacing all layouts, the new
        // layout with the same name is selected again; e.g. if "Main" was selected and the new
        // collection has a layout named "Main", that one is selected, otherwise the first.
        ViewLayout oldSelected = getSelectedLayout();
        String name = (oldSelected != null) ? oldSelected.getName() : null;

        layoutMap.clear();
        layoutButtonGroup = new ButtonGroup();
        // Clearing the selection first means the later setSelectedLayout always sees a change, and
        // its store step has no layout to write into, so the old layout's element is left
        // untouched.
        perspective.selectedLayout = null;
        // Also removes the add-layout button; addViewLayout puts it back at the end.
        getButtonPanel().removeAll();

        // Add new layouts
        if (layouts != null) {
            // A null collection only clears the buttons and selection; the main area keeps its
            // current content.
            getMainPanel().removeAll();
            // Hidden while the main area is rebuilt and shown again once the selection is applied.
            getMainPanel().setVisible(false);
            Iterator<ViewLayout> iterator = layouts.iterator();
            // Defaults to the first layout; the collection must not be empty, since next() on an
            // empty iterator throws NoSuchElementException.
            ViewLayout selected = iterator.next();
            // If several layouts share the remembered name, the last one wins.
            for (ViewLayout layout : layouts) {
                if (name != null && layout.getName().equals(name)) {
                    selected = layout;
                }
                addViewLayout(layout);
            }
            if (selected != null) {
                // Triggers updateLayout, which rebuilds the main area from the selected layout's
                // stored element.
                setSelectedLayout(selected);
            }
            getMainPanel().setVisible(true);

            // Because button panel was updated, we'll have to add the button panel and show the search panel again
            add(getButtonPanel(), buttonsGbc);
            if (perspective.getSearchInterface() != null) {
                getSearchPanel().setVisible(true);
            }
        }
    }

    /**
     * Adds a new view layout to this panel.
     * 
     * @param viewLayout the layout to add
     */
    public void addViewLayout(ViewLayout viewLayout)
    {
        // Null is ignored. The add-layout button is taken out and appended again so it always
        // stays last; viewer sessions never get it.
        if (viewLayout != null) {
            if (!Session.isViewer()) {
                getButtonPanel().remove(addLayoutButton);
            }
            // Removing first means adding a layout that is already present replaces its button
            // instead of duplicating it; if that layout was selected, removeLayout moves the
            // selection to the first remaining layout or to none.
            removeLayout(viewLayout);
            ViewLayoutToggleButton button = new ViewLayoutToggleButton(
                new ChangeLayoutAction(viewLayout));
            // The perspective's fixed layout gets no context menu, so it cannot be renamed or
            // closed from its button.
            if (viewLayout != perspective.getFixedLayout()) {
                // Each button has its own menu, whose rename and close actions are bound to this
                // layout.
                final JPopupMenu popupMenu = new SafPopupMenu();
                popupMenu.add(new AddLayoutAction(true));
                popupMenu.add(new RenameLayoutAction(viewLayout));
                popupMenu.add(new CloseLayoutAction(viewLayout));
                button.addMouseListener(new PopupMenuListener()
                {

                    @Override
                    public void showPopup(MouseEvent e)
                    {
                        popupMenu.show(e.getComponent(), e.getX(), e.getY());
                    }
                });
            }
            // Joining the group makes selecting this button deselect the others.
            layoutButtonGroup.add(button);
            layoutMap.put(viewLayout, button);
            getButtonPanel().add(button);
            getButtonPanel().revalidate();
            getButtonPanel().repaint();

            if (!Session.isViewer()) {
                getButtonPanel().add(addLayoutButton);
            }
        }
    }

    /**
     * Returns the view layout that matches the given name.
     * 
     * @param viewLayoutName the view layout name to match
     * @return view layout that matches the given name
     */
    public ViewLayout getLayout(String viewLayoutName)
    {
        // Compares against each layout's name, not its display name, ignoring case, and returns
        // the first match or null; a null argument throws NullPointerException.
        Vector<ViewLayout> viewLayouts = getViewLayouts();
        for (ViewLayout viewLayout : viewLayouts) {
            if (viewLayoutName.equalsIgnoreCase(viewLayout.getName())) {
                return viewLayout;
            }
        }
        return null;
    }

    /**
     * Sets the selected layout.
     * 
     * @param viewLayout the layout to select, or null to show an empty view
     */
    public void setSelectedLayout(ViewLayout viewLayout)
    {
        // Nothing to do if the layout is already selected.
        if (viewLayout != perspective.selectedLayout) {
            // Store current layout states.
            storeCurrentViewLayout();

            // Reached only when the layout differs by identity from the current one; the old
            // layout is kept so updateLayout can work out which views were hidden or shown.
            ViewLayout oldSelected = perspective.selectedLayout;
            if (viewLayout == null) {
                perspective.selectedLayout = null;
                updateLayout(oldSelected, perspective.selectedLayout);
            } else if (layoutMap.get(viewLayout) != null) {
                ViewLayoutToggleButton button = layoutMap.get(viewLayout);
                ButtonModel model = button.getModel();
                // Selecting through the group both checks this button and unchecks the previously
                // selected one.
                layoutButtonGroup.setSelected(model, true);
                perspective.selectedLayout = viewLayout;
                updateLayout(oldSelected, perspective.selectedLayout);
            }
        }
        // Runs on every call, including when the layout was already selected.
        TipManager.showNextCallout();
    }

    /**
     * Returns the current view layout.
     * 
     * @return currently selected view layout
     */
    public ViewLayout getSelectedLayout()
    {
        return perspective.selectedLayout;
    }

    /**
     * Shows the given layout temporarily until {@link #restoreViewLayout()} is called.
     * 
     * @param viewLayout the layout to show; null is ignored
     */
    public void setTemporaryViewLayout(ViewLayout viewLayout)
    {
        // Stores the selected layout's state before temporaryLayout is set; afterwards stores are
        // suppressed until restoreViewLayout.
        if (viewLayout != null) {
            // Store current layout states.
            storeCurrentViewLayout();

            temporaryLayout = viewLayout;

            // Hide the layout selection and search panel.
            remove(getButtonPanel());
            if (perspective.getSearchInterface() != null) {
                getSearchPanel().setVisible(false);
            }

            // perspective.selectedLayout is left unchanged, so visibility checks and deferred
            // runnables still go by the selected layout, not the temporary one.
            updateLayout(perspective.selectedLayout, viewLayout);
            getMainPanel().setBorder(null);
        }
    }

    /**
     * Restores the previously shown (selected) layout, after {@link #setTemporaryViewLayout(ViewLayout)} is
     * called. If there is no temporary layout, i.e.
     * {@link #setTemporaryViewLayout(ViewLayout)} has not been called, this method has no effect.
     */
    public void restoreViewLayout()
    {
        // The temporary arrangement is not saved anywhere; the selected layout is rebuilt from the
        // element stored when the temporary layout was set.
        if (isTemporaryViewLayout()) {
            ViewLayout oldLayout = temporaryLayout;
            temporaryLayout = null;

            // Make the layout selection and search panel visible.
            add(getButtonPanel(), buttonsGbc);
            if (perspective.getSearchInterface() != null) {
                getSearchPanel().setVisible(true);
            }

            // Make the selected layout visible again.
            updateLayout(oldLayout, perspective.selectedLayout);
        }
    }

    /**
     * Returns true if a temporary layout is shown. See
     * {@link #setTemporaryViewLayout(ViewLayout)} for details.
     * 
     * @return true if a temporary layout is shown
     */
    public boolean isTemporaryViewLayout()
    {
        return temporaryLayout != null;
    }

    /**
     * Returns true if this panel is empty.
     * 
     * @return true if this panel is empty
     */
    public boolean isEmpty()
    {
        // Zero children after updateLayout with a null layout or with an element that has no
        // usable split or view entry.
        return getMainPanel().getComponentCount() == 0;
    }

    /**
     * Shows the specified view for user.
     * 
     * @param view the view to show
     */
    public void showView(IView view)
    {
        // Disabled views are ignored. An existing ViewPane parent is reused; otherwise a new pane
        // is built for the view.
        if (view.isEnabled()) {
            ViewPanel viewPanel = view.getViewPanel();
            Container container = viewPanel.getParent();

            ViewPane viewPane = null;
            if (container instanceof ViewPane) {
                viewPane = (ViewPane)container;
            }

            if (viewPane == null) {
                viewPane = new ViewPane(view, true, false);
            }

            // A view that is not on screen has its dock state updated; one already on screen is
            // flashed with a thick border instead.
            if (!viewPanel.isShowing()) {
                viewPane.updateDockState(false, false);
            } else if (viewPanel.getBorder() != flashBorder) {
                final Border oldBorder = viewPanel.getBorder();
                viewPanel.setBorder(flashBorder);

                // A one-shot Swing timer restores the border after 1000 ms on the Swing event
                // thread.
                javax.swing.Timer timer = new javax.swing.Timer(1000, e -> viewPanel.setBorder(oldBorder));
                timer.setRepeats(false);
                timer.start();
            }
            // Focus goes to the pane in both branches.
            viewPane.requestFocus();
        }
    }

    /**
     * Shows the specified view for the user. If either flag is set, a temporary layout is
     * restored first.
     * 
     * @param view the view to show
     * @param stateChanged first flag passed to the view pane's dock state update
     * @param layoutChanged second flag passed to the view pane's dock state update
     */
    public void showView(IView view, boolean stateChanged, boolean layoutChanged)
    {
        if (view.isEnabled()) {
            // Either flag first ends any temporary layout so the view is shown in the selected
            // layout; unlike the one-argument form, this never flashes and always passes both
            // flags to updateDockState.
            if (stateChanged || layoutChanged) {
                restoreViewLayout();
            }

            ViewPanel viewPanel = view.getViewPanel();
            Container container = viewPanel.getParent();
            ViewPane viewPane = null;
            if (container instanceof ViewPane) {
                viewPane = (ViewPane)container;
            }

            if (viewPane == null) {
                viewPane = new ViewPane(view, true, false);
            }
            viewPane.updateDockState(stateChanged, layoutChanged);
        }
    }

    /**
     * Returns the main area's first child as the root split pane; when the area is empty, installs
     * a new ViewSplitPane(0) so callers always get a root. The cast assumes that first child is a
     * ViewSplitPane.
     */
    ViewSplitPane getRootSplitPane()
    {
        ViewSplitPane splitPane = null;
        if (getMainPanel().getComponentCount() > 0) {
            splitPane = (ViewSplitPane)getMainPanel().getComponent(0);
        } else {
            splitPane = new ViewSplitPane(0);
            getMainPanel().add(splitPane, BorderLayout.CENTER);
            getMainPanel().revalidate();
            getMainPanel().repaint();
        }
        return splitPane;
    }

    /**
     * Stores the current view layout into the selected ViewLayout.
     */
    public void storeCurrentViewLayout()
    {
        // Do not store the current layout if no layout is selected or a
        // temporary layout is shown.
        if (perspective.selectedLayout != null && temporaryLayout == null) {
            // updateLayout reads this element back, looking for split, view and window children.
            Element element = new Element("layout");
            if (getMainPanel().getComponentCount() > 0) {
                Component component = getMainPanel().getComponent(0);
                if (component instanceof PersistentComponent) {
                    PersistentComponent perComp = (PersistentComponent)component;
                    element.addContent(perComp.getElement());
                }
            }
            // Only visible ViewPaneWindow windows owned by the frame are saved, and only those
            // whose view belongs to this perspective, so windows of other perspectives stay out of
            // this layout.
            Window[] windows = Application.getApplication().getFrame().getOwnedWindows();
            Set<IView> views = new HashSet<>(Arrays.asList(perspective.getViews()));
            for (int i = 0; i < windows.length; i++) {
                if ((windows[i] instanceof ViewPaneWindow) && windows[i].isVisible()) {
                    ViewPaneWindow window = (ViewPaneWindow)windows[i];
                    ViewPane viewPane = window.getViewPane();
                    if (views.contains(viewPane.getView())) {
                        element.addContent(((PersistentComponent)windows[i]).getElement());
                    }
                }
            }
            // Replaces the layout's previous element entirely.
            perspective.selectedLayout.setElement(element);
        }
    }

    /**
     * Removes the given layout from this perspective. Removes also the corresponding button.
     * 
     * @param viewLayout the layout to be removed
     */
    public void removeLayout(ViewLayout viewLayout)
    {
        // Null or unknown layouts are ignored.
        if (viewLayout != null && layoutMap.get(viewLayout) != null) {
            // Remove button from map and button group.
            ViewLayoutToggleButton button = layoutMap.get(viewLayout);
            layoutButtonGroup.remove(button);
            layoutMap.remove(viewLayout);
            getButtonPanel().remove(button);
            getButtonPanel().revalidate();
            getButtonPanel().repaint();
            // If the currently selected was removed...
            if (layoutMap.get(perspective.selectedLayout) == null) {
                if (layoutMap.isEmpty()) {
                    setSelectedLayout(null);
                } else {
                    ViewLayout oldSelected = layoutMap.keySet().iterator().next();
                    setSelectedLayout(oldSelected);
                }
            }
        }
    }

    /**
     * Returns a panel with the search interface shown in this perspective.
     * 
     * @return search interface to use
     */
    protected JComponent getSearchPanel()
    {
        // Created on first use from the perspective's toolbar and given side padding that matches
        // the button bar.
        if (searchPanel == null) {
            searchPanel = perspective.getToolBar();
            searchPanel.setBorder(BorderFactory.createEmptyBorder(
                                                                  Theme.getPadding(),
                                                                  Theme.getViewPadding(),
                                                                  Theme.getPadding(),
                                                                  Theme.getViewPadding()));

        }

        return searchPanel;
    }

    /**
     * Returns a panel with the toolbar for this view.
     * 
     * @return toolbar panel for this view
     */
    protected JComponent getToolbarPanel()
    {
        // Always returns a panel, empty and borderless when the perspective has no view toolbar,
        // so updateLayout can toggle its visibility either way.
        if (toolbarPanel == null) {
            toolbarPanel = new JPanel(new BorderLayout());
            JComponent viewToolbar = perspective.getViewToolBar();
            if (viewToolbar != null) {
                toolbarPanel.add(viewToolbar, BorderLayout.CENTER);
                toolbarPanel.setBorder(
                    BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.VIEW_BORDER_COLOR));
            }
        }
        return toolbarPanel;
    }

    /**
     * Returns a panel with buttons for switching between different layouts in this perspective.
     * 
     * @return buttons panel for this view
     */
    protected JComponent getButtonPanel()
    {
        // Built once as a non-floating toolbar named after the perspective; setViewLayouts and
        // addViewLayout fill it with layout buttons.
        if (buttonPanel == null) {
            JToolBar toolBar = new JToolBar(perspective.getName());
            toolBar.setFloatable(false);
            toolBar.setRollover(false);
            toolBar.setOpaque(true);
            toolBar.setBackground(Theme.LAYOUT_PANEL_COLOR);
            toolBar.setBorder(BorderFactory.createEmptyBorder(Theme.getPadding(),
                                                              Theme.getViewPadding(),
                                                              Theme.getPadding(),
                                                              Theme.getViewPadding()));
            buttonPanel = toolBar;
        }
        return buttonPanel;
    }

    /**
     * Returns a panel that contains the main component.
     * 
     * @return panel containing the main component
     */
    protected JComponent getMainPanel()
    {
        // Uses BorderLayout so the root split pane or single view pane fills the CENTER; not
        // opaque so the gradient shows through.
        if (mainPanel == null) {
            mainPanel = new JPanel(new BorderLayout());
            mainPanel.setOpaque(false);
        }
        return mainPanel;
    }

    /**
     * Recognizes a dialog whose content pane holds exactly one component whose class description
     * ends with "ProgressOptionPane"; updateLayout leaves such dialogs open while hiding other
     * windows.
     */
    private static boolean isProgressDialog(Window window)
    {
        if (window instanceof JDialog) {
            Container contentPane = ((JDialog)window).getContentPane();
            if (contentPane != null && contentPane.getComponentCount() == 1) {
                return contentPane.getComponent(0).getClass().toString().endsWith("ProgressOptionPane");
            }
        }
        return false;
    }

    /**
     * Returns true if the view is part of the selected layout.
     */
    public boolean isViewVisible(IView view)
    {
        // Checks only the selected layout's list of view ids, not the temporary layout or whether
        // the view is on screen; with no selected layout the result is false.
        String viewID = view.getUniqueId();
        ViewLayout viewLayout = getSelectedLayout();
        if (viewLayout != null) {
            String[] layoutViewIDs = viewLayout.getViewIds();

            for (String layoutViewId : layoutViewIDs) {
                if (viewID.equals(layoutViewId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs the work now if the view is in the selected layout; otherwise queues it under the
     * view's id, skipping a runnable already queued there (by equals) so repeated requests run
     * once.
     */
    public void runWhenViewIsVisible(Runnable updateRunnable, IView view)
    {
        if (isViewVisible(view)) {
            updateRunnable.run();
        } else {
            List<Runnable> runnablesForId = viewIdToRunnableMap.get(view.getUniqueId());
            if (runnablesForId == null) {
                runnablesForId = new ArrayList<>(1);
                viewIdToRunnableMap.put(view.getUniqueId(), runnablesForId);
            }
            if (!runnablesForId.contains(updateRunnable)) {
                runnablesForId.add(updateRunnable);
            }
        }
    }

    /**
     * Drops all deferred work without running it.
     */
    public void clearViewRunnables()
    {
        viewIdToRunnableMap.clear();
    }

    /**
     * Updates the layout and initializes main panel with elements of the new ViewLayout and
     * restores its visual state. Hides all floating windows before updating layout
     * elements. Visible windows are created according to the ViewLayout information.
     * 
     * @param previousLayout the layout shown before
     * @param newLayout the layout to show
     */
    public void updateLayout(ViewLayout previousLayout, ViewLayout newLayout)
    {
        // Hide all windows and clear the main panel
        Window[] ownedWindows = Application.getApplication().getFrame().getOwnedWindows();
        // Visible owned windows are hidden, except progress dialogs and FixedWindow windows, which
        // stay open across layout changes.
        for (int i = 0; i < ownedWindows.length; i++) {
            if (ownedWindows[i].isVisible() && !isProgressDialog(ownedWindows[i])
                && !(ownedWindows[i] instanceof FixedWindow)) {
                ownedWindows[i].setVisible(false);
            }
        }
        // Cleared once the windows are hidden: hiding a window updates the cursor, which must not
        // meet the removed 3D view's hidden canvas.
        getMainPanel().removeAll();

        // A null layout leaves the main area empty.
        if (newLayout != null) {
            // Read layout components
            Element layoutElement = newLayout.getElement();
            if (layoutElement != null) {
                // A split element becomes the tree of split panes; a view element becomes a single
                // docked pane.
                Element splitElement = layoutElement.getChild("split");
                if (splitElement != null) {
                    getMainPanel().add(new ViewSplitPane(perspective, splitElement),
                        BorderLayout.CENTER);
                }

                // Add view on main panel
                Element viewElement = layoutElement.getChild("view");
                if (viewElement != null) {
                    // A missing uniqueId falls back to "undefined"; ids the perspective cannot
                    // resolve are skipped.
                    String id = viewElement.getAttributeValue("uniqueId", "undefined");
                    IView view = perspective.getView(id);
                    if (view != null) {
                        ViewPane viewPane = new ViewPane(view, true, true);
                        getMainPanel().add(viewPane, BorderLayout.CENTER);
                    }
                }

                // Show view in separate window
                List<Element> windowElements = layoutElement.getChildren("window");
                // Each window element reopens its view in a new floating window placed at the
                // bounds stored in that element.
                for (Element windowElement : windowElements) {
                    viewElement = windowElement.getChild("view");
                    if (viewElement != null) {
                        String id = viewElement.getAttributeValue("uniqueId", "undefined");
                        IView view = perspective.getView(id);
                        if (view != null) {
                            ViewPane viewPane = new ViewPane(view, false, false);
                            ViewPaneWindow window = new ViewPaneWindow(
                                Application.getApplication().getFrame(), viewPane);
                            window.loadBounds(windowElement);
                            window.setVisible(true);
                            // Views of this kind get an extra dock state update once their window
                            // is visible.
                            if (view instanceof UndockedViewComponentSwitcher) {
                                viewPane.updateDockState(false, false);
                            }
                        }
                    }
                }
            }
        }

        // Events go out before the toolbar is updated and before deferred runnables run.
        notifyViewVisibilityChanges(previousLayout, newLayout);

        perspective.updateToolbar();
        // The view toolbar is hidden while the fixed layout is shown and visible for every other
        // layout, including none.
        getToolbarPanel().setVisible(perspective.getFixedLayout() != newLayout);

        // Runs work queued for views of the selected layout, which during a temporary layout is
        // not the layout just shown.
        runPendingViewRunnables();

        this.revalidate();
        this.repaint();
    }

    /**
     * Fires events only for the difference between the two id lists: e.g. old [a, b] and new [b,
     * c] hide a and show c, while b gets nothing. All hidden events are fired before any shown
     * event, and ids the perspective cannot resolve are skipped.
     */
    private void notifyViewVisibilityChanges(ViewLayout previousLayout, ViewLayout newLayout) {
        List<String> oldViewIds;
        if (previousLayout != null) {
            oldViewIds = Arrays.asList(previousLayout.getViewIds());
        } else {
            oldViewIds = Collections.emptyList();
        }

        List<String> newViewIds;
        if (newLayout != null) {
            newViewIds = Arrays.asList(newLayout.getViewIds());
        } else {
            newViewIds = Collections.emptyList();
        }

        Set<String> viewsHidden = new HashSet<>(oldViewIds);
        Set<String> viewsShown = new HashSet<>(newViewIds);

        viewsHidden.removeAll(newViewIds);
        viewsShown.removeAll(oldViewIds);

        for (String viewId : viewsHidden) {
            IView view = perspective.getView(viewId);
            if (view != null) {
                ViewStateChangedEvent viewStateChangedEvent = new ViewStateChangedEvent(this, view,
                    ViewStateChangedEventTypes.VIEW_HIDDEN);
                view.fireViewStateChangedEvent(viewStateChangedEvent);
            }
        }

        for (String viewId : viewsShown) {
            IView view = perspective.getView(viewId);
            if (view != null) {
                ViewStateChangedEvent viewStateChangedEvent = new ViewStateChangedEvent(this, view,
                    ViewStateChangedEventTypes.VIEW_SHOWN);
                view.fireViewStateChangedEvent(viewStateChangedEvent);
            }
        }
    }

    /**
     * For each view id in the selected layout, runs its queued work in queue order, then drops
     * that entry so it runs only once.
     */
    private void runPendingViewRunnables()
    {
        ViewLayout selectedLayout = getSelectedLayout();
        if (selectedLayout != null) {
            String[] viewIds = selectedLayout.getViewIds();
            for (String viewId : viewIds) {
                List<Runnable> runnablesForId = viewIdToRunnableMap.get(viewId);
                if (runnablesForId != null) {
                    for (Runnable runnable : runnablesForId) {
                        runnable.run();
                    }
                }
                viewIdToRunnableMap.remove(viewId);
            }
        }
    }

    /**
     * Proceeds when loading is not allowed, or when it is allowed and a model is loaded; otherwise
     * returns false. Stores the current state, returns true without switching if the selected
     * layout already holds the view, else selects the first layout in order that holds it; false
     * when none does.
     */
    public boolean switchToLayoutContainingView(String viewId, boolean allowLoading)
    {
        if (ProductModelHandlingPlugin.getInstance().isModel() && allowLoading || (!allowLoading)) {
            storeCurrentViewLayout();
            Vector<ViewLayout> layouts = getViewLayouts();
            ViewLayout selectedLayout = getSelectedLayout();

            if (selectedLayout != null) {
                String[] viewIds = selectedLayout.getViewIds();
                for (String viewID : viewIds) {
                    if (viewId.equals(viewID)) {
                        return true;
                    }
                }
            }

            for (ViewLayout layout : layouts) {
                String[] viewIds = layout.getViewIds();
                for (String viewID : viewIds) {
                    if (viewId.equals(viewID)) {
                        setSelectedLayout(layout);
                        return true;
                    }
                }
            }

        }
        return false;
    }

    /**
     * Remembers the selected layout's name, lets the perspective rebuild its default layouts, then
     * reselects the first layout with exactly the same name; if none matches, the selection is
     * whatever restoreDefaultLayouts left.
     */
    public static void restoreToDefaultLayouts(Perspective pers)
    {
        PerspectivePanel panel = pers.getPerspectivePanel();
        ViewLayout layout = panel.getSelectedLayout();
        pers.restoreDefaultLayouts();
        if (layout != null) {
            for (ViewLayout l : panel.getViewLayouts()) {
                if (l.getName().equals(layout.getName())) {
                    panel.setSelectedLayout(l);
                    break;
                }
            }
        }
    }

    /** Action that selects a layout; follows the layout's display name. */
    private final class ChangeLayoutAction extends AbstractToggleAction implements
        PropertyChangeListener
    {
        private static final long serialVersionUID = 1L;
        private final ViewLayout viewLayout;

        /**
         * The button's text comes from NAME, which starts as the display name and is updated from
         * the layout's property change events.
         */
        public ChangeLayoutAction(ViewLayout viewLayout)
        {
            super(viewLayout.getIcon(), null);
            this.putValue(NAME, viewLayout.getDisplayName());
            this.putValue(SMALL_ICON, viewLayout.getIcon());
            this.viewLayout = viewLayout;
            viewLayout.addPropertyChangedListener(this);
            setEnabled(true);
        }

        @Override
        public void performAction(ActionEvent e)
        {
            // Clicking a layout button selects that layout, storing the current one first.
            setSelectedLayout(viewLayout);
        }

        @Override
        public void buttonSelectedStateChanged(boolean isSelected)
        {
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            // Every property change event from the layout is taken as its new display name.
            this.putValue(NAME, evt.getNewValue());
        }
    }

    /**
     * Action for renaming a layout.
     */
    private final class RenameLayoutAction extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;
        private final ViewLayout viewLayout;

        /**
         * Constructs the action.
         * 
         * @param viewLayout to rename
         */
        public RenameLayoutAction(ViewLayout viewLayout)
        {
            // Text and icon come from the application resources under the "RenameLayoutAction"
            // keys.
            super("RenameLayoutAction", Application.getResources(), 1);
            this.viewLayout = viewLayout;
            this.setEnabled(true);
        }

        /** {@inheritDoc} */
        @Override
        public void performAction(ActionEvent e)
        {
            // The input dialog is pre-filled with the current display name; cancel returns null
            // and leaves the name as is, as does submitting it unchanged.
            String layoutName = viewLayout.getDisplayName();
            String msg = Application.getResources().getString("RenameLayoutAction.Title");
            String newLayoutName =
                (String)JOptionPane.showInputDialog(PerspectivePanel.this, " ", msg,
                    JOptionPane.QUESTION_MESSAGE, null, null, layoutName);

            if (newLayoutName != null && !newLayoutName.equals(layoutName)) {
                // Leading and trailing spaces are dropped and a name that is blank after trimming
                // is ignored.
                newLayoutName = newLayoutName.trim();
                if (newLayoutName.length() > 0) {
                    Vector<ViewLayout> layouts =
                        perspective.getPerspectivePanel().getViewLayouts();
                    // This loop variable hides the field of the same name; after the loop,
                    // viewLayout again means the layout this action renames.
                    for (ViewLayout viewLayout : layouts) {
                        // Any layout already shown with this exact display name, this one
                        // included, blocks the rename with a warning.
                        if (newLayoutName.equals(viewLayout.getDisplayName())) {
                            Object[] args = { newLayoutName };
                            MessageFormat format =
                                new MessageFormat(Application.getResources().getString(
                                    "PerspectivePanel.Duplicate_Layout"));
                            String text = format.format(args);
                            JOptionPane.showMessageDialog(PerspectivePanel.this, text, "",
                                JOptionPane.WARNING_MESSAGE);
                            return;
                        }
                    }

                    viewLayout.setDisplayName(newLayoutName);
                }
            }
        }
    }

    /**
     * Action for closing a layout.
     */
    private final class CloseLayoutAction extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;
        private final ViewLayout viewLayout;

        /**
         * Constructs the action.
         * 
         * @param viewLayout to close
         */
        public CloseLayoutAction(ViewLayout viewLayout)
        {
            // Name, tooltip and icon are looked up in the application resources under these keys.
            super(
                "CloseLayoutAction.NAME",
                "CloseLayoutAction.SHORT_DESCRIPTION",
                "CloseLayoutAction.SMALL_ICON",
                Application.getResources(), 1);
            this.viewLayout = viewLayout;
            this.setEnabled(true);
        }

        /** {@inheritDoc} */
        @Override
        public void performAction(ActionEvent e)
        {
            // The confirmation text is built from a resource pattern with the layout's display
            // name as its only argument.
            Object[] messageArguments = { viewLayout.getDisplayName() };
            String title = (String)getValue(NAME);
            MessageFormat formatter =
                new MessageFormat(Application.getResources().getString(
                    "CloseLayoutAction.ARE_YOU_SURE"));
            String msg = formatter.format(messageArguments);
            int answer =
                JOptionPane.showConfirmDialog(PerspectivePanel.this, msg, title,
                    JOptionPane.OK_CANCEL_OPTION);
            // Only OK removes the layout; cancel or closing the dialog keeps it.
            if (answer == JOptionPane.OK_OPTION) {
                removeLayout(viewLayout);
            }
        }
    }

    /**
     * Asks the perspective to create a new layout; used both for the trailing add button and for
     * the context menu of each layout button.
     */
    private final class AddLayoutAction extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;

        /**
         * With false, as for the add button, the name becomes a single space and a drawn plus icon
         * is used; with true, as in the context menu, the resource name stays.
         */
        private AddLayoutAction(boolean isNameStandard)
        {
            super("AddLayoutAction", Application.getResources(), 1);
            if (!isNameStandard) {
                putValue(NAME, " ");
                putValue(SMALL_ICON, new Icon()
                {
                    @Override
                    public void paintIcon(Component c, Graphics g, int x, int y)
                    {
                        // + sign
                        g.drawLine(x + 8, y + 5, x + 8, y + 13);
                        // Both strokes cross at (8, 9) inside the 16 by 16 icon: the vertical runs
                        // from y 5 to 13, the horizontal from x 4 to 12.
                        g.drawLine(x + 4, y + 9, x + 12, y + 9);
                    }

                    @Override
                    public int getIconWidth()
                    {
                        return 16;
                    }

                    @Override
                    public int getIconHeight()
                    {
                        return 16;
                    }
                });
            }
            this.setEnabled(true);
        }

        @Override
        public void performAction(ActionEvent e)
        {
            // Delegates to the perspective's own new-layout action, passing no event.
            perspective.getNewLayoutAction().actionPerformed(null);
        }
    }

    /**
     * A hover listener for layout buttons. Used to highlight buttons when mouse is over a button.
     */
    private final class HoverListener extends MouseAdapter
    {
        @Override
        public void mouseEntered(MouseEvent e)
        {
            updateHover(e, true);
        }

        @Override
        public void mouseExited(MouseEvent e)
        {
            updateHover(e, false);
        }

        /**
         * Only layout buttons react; the hover flag changes the unselected text color in
         * ViewLayoutToggleButton.paint.
         */
        private void updateHover(MouseEvent e, boolean isHovered)
        {
            Object source = e.getSource();
            if (source instanceof ViewLayoutToggleButton) {
                ViewLayoutToggleButton button = (ViewLayoutToggleButton)source;
                button.setHovered(isHovered);
            }
        }
    }

    /**
     * {@link JToggleButton} used for layout tabs and "add layout".
     */
    private final class ViewLayoutToggleButton extends JToggleButton
    {
        private static final long serialVersionUID = 1L;
        /**
         * The button never draws itself the usual way; paint draws this label instead, carrying
         * the uppercase text, icon, font and color.
         */
        private final JLabel label = new JLabel();
        private boolean isHovered = false;

        /**
         * A toggle action supplies its own button model, so selection is shared between the action
         * and the button; the add button keeps the default model and never shows as selected.
         */
        private ViewLayoutToggleButton(AbstractAction action) {
            super(action);
            if (action instanceof AbstractToggleAction) {
                this.setModel(((AbstractToggleAction)action).getButtonModel());
            }

            // Compact layouts indent the label on the left; the add button uses its own padding
            // and a larger font.
            Border border =
                (Theme.isCompactLayout()) ? indentedViewPaddingBorder : viewPaddingBorder;
            if (action instanceof AddLayoutAction) {
                label.setFont(Theme.LAYOUT_FONT.deriveFont(14f));
                label.setBorder(addLayoutBorder);
            } else {
                label.setFont(Theme.LAYOUT_FONT);
                label.setBorder(border);
            }
            label.setOpaque(false);
            label.setIcon((Icon)action.getValue(Action.SMALL_ICON));

            setFont(Theme.LAYOUT_FONT);
            setBorder(border);
            setBorderPainted(false);
            setFocusPainted(false);
            setOpaque(false);
            addMouseListener(new HoverListener());
        }

        /**
         * Override setText to always show the label in uppercase.
         * 
         * @param text to set
         * @see javax.swing.AbstractButton#setText(java.lang.String)
         */
        @Override
        public void setText(String text)
        {
            // Text set through the action is uppercased here, and paint uppercases it again for
            // the label.
            super.setText((text != null) ? text.toUpperCase() : null);
        }

        /** Update hover state. Repaints the button. */
        private void setHovered(boolean isHovered)
        {
            // Repaints at once so the color change shows while the mouse is still over the button.
            this.isHovered = isHovered;
            repaint();
        }

        @Override
        public void paint(Graphics g)
        {
            // Replaces the whole button painting with the label, sized to the button, so no button
            // background or border is drawn.
            Graphics2D g2 = (Graphics2D)g;

            String text = getText();
            label.setText((text != null) ? text.toUpperCase() : null);
            label.setSize(getSize());
            boolean isSelected = false;
            // Only layout buttons can look selected; the add button is always drawn as unselected.
            if (getAction() instanceof AbstractToggleAction) {
                isSelected = isSelected();
            }
            if (isSelected) {
                label.setForeground(Theme.SELECTED_LAYOUT_COLOR);
                g.setColor(label.getForeground());
                // Hide the mark in very narrow layouts.
                if (!Theme.isCompactLayout()) {
                    // Small dot centered below the text marks the selected layout.
                    int dotSize = 4;
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    // Centers a 4 by 4 dot 10 pixels above the bottom edge, e.g. a button of 80 by
                    // 40 gets the dot at x 38, y 30.
                    g.fillOval(getWidth() / 2 - (dotSize / 2), getHeight() - 10, dotSize, dotSize);
                }
            } else {
                Color color;
                if (isHovered) {
                    // Unselected buttons brighten while hovered; selected ones keep the selected
                    // color.
                    color = Theme.UNSELECTED_LAYOUT_COLOR.brighter();
                } else {
                    color = Theme.UNSELECTED_LAYOUT_COLOR;
                }
                label.setForeground(color);
            }
            if ((getText() == null)) {
                // A button with no text shows a plus sign instead.
                label.setText("+");
            }
            label.paint(g);
        }
    }
}
