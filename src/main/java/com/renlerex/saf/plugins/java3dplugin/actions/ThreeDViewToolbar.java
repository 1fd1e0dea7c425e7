/*
 * Builds the toolbar panel shown above the 3-D view. The constructor creates every view action
 * once, puts the mouse navigation, pointing and overlay actions into toggle groups, and lays them
 * out as plain buttons and combo button bars, with a search field to the right. The same action
 * instances are then reused in three other places: keyboard mapping (`mapActions`), enabling and
 * disabling (`setEnabled`), and the right-click menu (`addContextMenuItems`,
 * `addExportMenuItems`). The active navigation and pointing behavior lives in the toggle groups,
 * so the getters and setters read and change that shared state rather than any field of this
 * class.
 */
package com.renlerex.saf.plugins.java3dplugin.actions;

import com.renlerex.icons.Icons;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBeam;
import com.renlerex.sae.renlerex.construction.SCeiling;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SRoof;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SStair;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.ui.ComboButtonBar;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.core.SafMenu;
import com.renlerex.saf.core.SearchInterface;
import com.renlerex.saf.core.ui.SearchField;
import com.renlerex.saf.core.ui.Theme;
import com.renlerex.saf.plugins.checkingplugin.actions.ShowIssueComponents;
import com.renlerex.saf.plugins.java3dplugin.Engine;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.SceneModel;
import com.renlerex.saf.plugins.java3dplugin.behaviors.BehaviorEventListener;
import com.renlerex.saf.plugins.java3dplugin.nodes.ModelClipNode;
import com.renlerex.saf.plugins.java3dplugin.views.ThreeDView;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.saf.plugins.selectionplugin.actions.AddToSelectionAction;
import com.renlerex.saf.plugins.selectionplugin.actions.RemoveFromSelectionAction;
import com.renlerex.saf.plugins.selectionplugin.actions.SetToSelectionAction;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

/**
 * The toolbar that contains the 3-D view specific tool buttons.
 */
@ExtensionInterface
public final class ThreeDViewToolbar extends JPanel implements ActionListener
{
    private static final long serialVersionUID = 1L;

    // Panels:
    private final DefaultViewToolBar viewToolBar;

    // Auxiliary Fields etc:
    private final ThreeDView view;
    /**
     * Assigned in the constructor and returned by `getMarkupAction`; the null initial value is
     * always replaced before the constructor returns.
     */
    private MarkupAction markupAction = null;

    // Behavior Action Groups:
    private final ToggleActionGroup overlayGroup;
    /**
     * Holds the mutually exclusive mouse navigation actions; its selected action is what
     * `getActiveNavigationAction` returns.
     */
    private final ToggleActionGroup navGroup;
    /**
     * Holds the mutually exclusive pointing tools; its selected action is what
     * `getActivePointingBehaviorAction` returns.
     */
    private final ToggleActionGroup toolGroup;
    /**
     * The three groups in overlay, tool, navigation order, returned as is by
     * `getBehaviorActionGroups`.
     */
    private final ToggleActionGroup[] behaviorActionGroups;

    // Behavior Actions:
    private final Action[] navigationActions;
    /**
     * Searched by exact class in `setActivePointingBehaviorAction` and shown in the pointing combo
     * bar in this order.
     */
    private final Action[] pointingActions;
    /**
     * Separate instances of the pointing actions, built without a group, that only appear in the
     * context menu and are given the mouse event before each display.
     */
    private final BehaviorToggleAction[] behaviorPopupActions;
    private final Action[] visualizationActions;
    private final Action[] zoomActions;
    private final Action[] setViewPointActions;
    private final Action[] toggleVisibilityActions;
    private final Action[] miscActions;
    /**
     * Contains a separator entry and the selection plugin's shared clear-selection action; it is
     * not in `allActions`, so `setEnabled` and `mapActions` do not touch it.
     */
    private final Action[] selectionActions;
    private final Action[] editActions;
    private final Action[] paintActions;

    // Single Action buttons:
    private final CameraModeAction cameraModeAction;
    /**
     * Kept as a field, unlike most actions, because the context menu adds it again after
     * construction.
     */
    private final ZoomExtentsAction zoomExtentsAction; 
    private final ZoomToComponentAction zoomToComponentAction;
    private final CopySnapshotToClipboardAction snapshotToClipboardAction;    
    private final ExportImageAction exportImageAction;

    // Popup Actions:
    private final VisualizeInsertionPointAction visualizeInsertionPointAction;
    /**
     * Same class as the insertion-point action but built with `true`; both receive the mouse event
     * in `addContextMenuItems`.
     */
    private final VisualizeInsertionPointAction visualizeOriginPointAction;
    private final DimensionAction dimensionAction;

    // All Actions:
    private final Vector<Action> allActions = new Vector<>();

    /** Creates a new instance of ThreeDViewToolbar */
    public ThreeDViewToolbar(ThreeDView view)
    {
        // The subclass overrides `add(Action)` so that buttons added singly get large or small
        // icons according to the theme.
        viewToolBar = new ToolbarWithThemeIconSize("3D");
        this.view = view;
        viewToolBar.setFocusable(false);
        viewToolBar.setOpaque(false);
        viewToolBar.setThemeSupport(true);
        viewToolBar.setFloatable(false);
        viewToolBar.setRollover(false);
        
        // Only the compact layout gets vertical padding around the panel; the normal layout keeps
        // the default border.
        if (Theme.isCompactLayout())
        {
            setBorder(BorderFactory.createEmptyBorder(Theme.getPadding(), 0, Theme.getPadding(), 0));
        }

        // Construct new groups for all behavior actions:
        overlayGroup = new ToggleActionGroup("Overlay");
        navGroup = new ToggleActionGroup("Navigation");
        toolGroup = new ToggleActionGroup("Tools");

        // The order here is the order in which `getBehaviorActionGroups` hands the groups to its
        // caller.
        behaviorActionGroups = new ToggleActionGroup[]{
                this.overlayGroup,
                this.toolGroup,
                this.navGroup
        };

        //
        // Create actions for mouse navigation behavior
        //
        PanAction panAction = new PanAction(view, navGroup);
        RotateAction rotateAction = new RotateAction(view, navGroup);
        WalkAction walkAction = new WalkAction(view, navGroup);
        GameAction gameAction = new GameAction(view, navGroup);
        // Rotate is the starting navigation mode; the navigation combo bar is set to the same
        // action further down so that button and group agree.
        navGroup.setSelectedAction(rotateAction);

        //
        // Create actions for mouse pointing behavior
        //
        ShowComponentPropertiesAction showPropertiesAction = new ShowComponentPropertiesAction(view, toolGroup);
        SelectComponentAction selectAction = new SelectComponentAction(view, toolGroup);
        HideComponentAction hideAction = new HideComponentAction(view, toolGroup);

        // Stored in a field because `getMarkupAction` exposes it.
        markupAction = new MarkupAction(view, toolGroup);
        dimensionAction = new DimensionAction(view, toolGroup);
        ClipAction clipAction = new ClipAction(view, toolGroup);
        MakeComponentTransparentAction transparentAction = new MakeComponentTransparentAction(view, toolGroup);
        // Showing properties is the starting pointing tool, matched by the pointing combo bar's
        // selection below.
        toolGroup.setSelectedAction(showPropertiesAction);

        //
        // Create paint operations
        //
        PaintSelectedAction paintSelectedAction = new PaintSelectedAction(view);
        // `PaintWithColorAction` and the two `RemovePaintAction` instances each take a boolean
        // flag; the two remove actions differ only in that flag.
        PaintWithColorAction paintWithColorAction = new PaintWithColorAction(view, false);
        RemovePaintAction removePaintAction = new RemovePaintAction(view, true);
        RemovePaintAction removePaintOtherAction = new RemovePaintAction(view, false);      
        // Index 1 of this array is `paintWithColorAction`, which the paint bar selects by index
        // later on.
        paintActions = new Action[]{paintSelectedAction, paintWithColorAction,
                                    removePaintAction, removePaintOtherAction};
        

        // 
        // Create normal actions:        
        //        
        ShowAllAction showAllAction = new ShowAllAction(view);
        ShowNonSelectedTransparentAction showNonSelectedTransparentAction = new ShowNonSelectedTransparentAction(view);
        ShowSelectedAction showSelectedAction = new ShowSelectedAction(view);
        cameraModeAction = new CameraModeAction(view);
        zoomExtentsAction = new ZoomExtentsAction(view);
        zoomToComponentAction = new ZoomToComponentAction(view);
        snapshotToClipboardAction = new CopySnapshotToClipboardAction(view);
        exportImageAction = new ExportImageAction(view);
        visualizeInsertionPointAction = new VisualizeInsertionPointAction(view, false);
        visualizeOriginPointAction = new VisualizeInsertionPointAction(view, true);
        ZoomPlusAction zoomPlusAction = new ZoomPlusAction(view);
        ZoomMinusAction zoomMinusAction = new ZoomMinusAction(view);
        ZoomSelectedAction zoomSelectedAction = new ZoomSelectedAction(view);

        // Create the overlay toggle actions:
        ShowFootprintsAction showFootprintsAction = new ShowFootprintsAction(view);
        // Only the navigation map belongs to the overlay group and is selected at start; the
        // footprints toggle stands alone.
        ShowNavigationMapAction showNavigationMapAction = new ShowNavigationMapAction(view, overlayGroup);
        overlayGroup.setSelectedAction(showNavigationMapAction);

        this.miscActions = new Action[]{
                showFootprintsAction,
                showNavigationMapAction,
                zoomToComponentAction,
                snapshotToClipboardAction,
                exportImageAction
        };        
        // One toggle per construction entity class, each with its own key code.
        toggleVisibilityActions = new Action[]{
                new ToggleVisibilityAction(view, SSpace.class, KeyEvent.VK_S),
                new ToggleVisibilityAction(view, SWall.class, KeyEvent.VK_W),
                new ToggleVisibilityAction(view, SSlab.class, KeyEvent.VK_L),
                new ToggleVisibilityAction(view, SCeiling.class, KeyEvent.VK_C),
                new ToggleVisibilityAction(view, SRoof.class, KeyEvent.VK_R),
                new ToggleVisibilityAction(view, SDoor.class, KeyEvent.VK_D),
                new ToggleVisibilityAction(view, SWindow.class, KeyEvent.VK_I),
                new ToggleVisibilityAction(view, SBeam.class, KeyEvent.VK_B),
                new ToggleVisibilityAction(view, SColumn.class, KeyEvent.VK_O),
                new ToggleVisibilityAction(view, SStair.class, KeyEvent.VK_T)
        };
        // Undo and redo come from the view itself; the context menu adds the same two actions
        // again.
        editActions = new Action[] {
                view.getUndoAction(),
                view.getRedoAction()
        };
        navigationActions = new Action[]{
                panAction,
                rotateAction,
                walkAction,
                gameAction
        };
        pointingActions = new Action[]{
                showPropertiesAction,
                selectAction,
                hideAction,
                markupAction,
                dimensionAction,
                clipAction,
                transparentAction
        };
        
        // These instances are constructed without a group, so choosing one from the context menu
        // does not go through the toolbar's tool group.
        behaviorPopupActions = new BehaviorToggleAction[]{
                new ShowComponentPropertiesAction(view),
                new SelectComponentAction(view),
                new HideComponentAction(view),
                new MakeComponentTransparentAction(view),
                new ClipAction(view)
        };
        // View points are bound to the numeric keypad
        setViewPointActions = new Action[]{
                new SetViewPointAction(view, SetViewPointAction.topView, KeyEvent.VK_NUMPAD5),
                new SetViewPointAction(view, SetViewPointAction.bottomView, KeyEvent.VK_NUMPAD0),
                new SetViewPointAction(view, SetViewPointAction.rightView, KeyEvent.VK_NUMPAD6),
                new SetViewPointAction(view, SetViewPointAction.leftView, KeyEvent.VK_NUMPAD4),
                new SetViewPointAction(view, SetViewPointAction.backView, KeyEvent.VK_NUMPAD8),
                new SetViewPointAction(view, SetViewPointAction.frontView, KeyEvent.VK_NUMPAD2),
                ComboButtonBar.SEPARATOR,
                new SetViewPointAction(view, SetViewPointAction.topBackLeftView, KeyEvent.VK_NUMPAD9),
                new SetViewPointAction(view, SetViewPointAction.topBackRightView, KeyEvent.VK_NUMPAD7),
                new SetViewPointAction(view, SetViewPointAction.topFrontRightView, KeyEvent.VK_NUMPAD3),
                new SetViewPointAction(view, SetViewPointAction.topFrontLeftView, KeyEvent.VK_NUMPAD1)
        };
        // Added to the toolbar as a plain row of buttons rather than as a combo bar.
        visualizationActions = new Action[]{
                showAllAction,
                showNonSelectedTransparentAction,
                showSelectedAction
        };
        zoomActions = new Action[]{
                zoomExtentsAction,
                zoomPlusAction,
                zoomMinusAction,
                zoomSelectedAction
        };
        // Built from the selection plugin's action classes, so these entries change the shared
        // selection rather than anything in the view.
        selectionActions = new Action[]{
                new SetVisibleToSelectionAction(),
                new AddVisibleToSelectionAction(),
                new RemoveVisibleToSelectionAction(),
                ComboButtonBar.SEPARATOR,
                SelectionPlugin.getInstance().getClearSelectionAction()
        };

        // 
        // Add the actions:
        //
        allActions.addAll(Arrays.asList(this.miscActions));
        allActions.addAll(Arrays.asList(toggleVisibilityActions));        
        allActions.addAll(Arrays.asList(navigationActions));
        allActions.addAll(Arrays.asList(pointingActions));
        allActions.addAll(Arrays.asList(behaviorPopupActions));
        allActions.addAll(Arrays.asList(setViewPointActions));
        allActions.addAll(Arrays.asList(visualizationActions));
        allActions.addAll(Arrays.asList(paintActions));
        allActions.addAll(Arrays.asList(zoomActions));
        allActions.addAll(Arrays.asList(editActions));
        allActions.add(cameraModeAction);

        // Fill tooltips with key binding:
        for (Action action : allActions)
        {
            Ui.addAcceleratorToTooltip(action);
        }

        //
        // Editing Actions
        //
        for (Action action : editActions)
        {
            // The added button also gets this panel as listener, so after undo or redo,
            // `actionPerformed` moves keyboard focus back to the 3-D canvas.
            viewToolBar.add(action).addActionListener(this);
        }
        viewToolBar.addSeparator();
        
        //
        // Navigation actions
        //
        
        boolean largeIcons = !Theme.isCompactLayout();
        
        ComboButtonBar navigationBar =
            new ComboButtonBar(ComboButtonBar.ICON_TEXT);
        navigationBar.setUseLargeIcons(largeIcons);
        navigationBar.setActions(navigationActions);
        navigationBar.setSelectedAction(rotateAction);
        navigationBar.setBorder(viewToolBar.getButtonBorder());
        viewToolBar.add(navigationBar);

        //
        // Pointing actions
        //
        ComboButtonBar pointingBar =
            new ComboButtonBar(ComboButtonBar.ICON_TEXT);
        pointingBar.setUseLargeIcons(largeIcons);
        pointingBar.setActions(pointingActions);
        pointingBar.setSelectedAction(showPropertiesAction);
        pointingBar.setBorder(viewToolBar.getButtonBorder());
        viewToolBar.add(pointingBar);

        //
        // Visualization actions
        //
        viewToolBar.addSeparator();
        viewToolBar.add(visualizationActions);
        //
        // Paint actions
        //
        ComboButtonBar paintBar = 
            new ComboButtonBar(ComboButtonBar.ICON);
        paintBar.setUseLargeIcons(largeIcons);
        paintBar.setActions(paintActions);
        // Index 1 selects `paintWithColorAction` as the paint bar's initially shown action.
        paintBar.setSelectedAction(1);
        paintBar.setBorder(viewToolBar.getButtonBorder());
        viewToolBar.add(paintBar);
        
        ComboButtonBar visibilityBar = new ComboButtonBar(ComboButtonBar.ICON);
        visibilityBar.setUseLargeIcons(largeIcons);
        // No selected action is set here, unlike the other combo bars.
        visibilityBar.setActions(toggleVisibilityActions);
        visibilityBar.setBorder(viewToolBar.getButtonBorder());
        viewToolBar.add(visibilityBar);
        
        viewToolBar.addSeparator();        
        
        //
        // Zoom actions
        //
        viewToolBar.add(zoomActions);

        //
        // Set view point actions
        //
        ComboButtonBar viewPointBar = 
            new ComboButtonBar(ComboButtonBar.ICON);
        viewPointBar.setUseLargeIcons(largeIcons);
        viewPointBar.setActions(setViewPointActions);
        // The separator sits at index 6 of `setViewPointActions`, so index 8 is `topBackRightView`
        // (NUMPAD7), counting 0–5 for the six axis views, 6 for the separator and 7 for
        // `topBackLeftView`.
        viewPointBar.setSelectedAction(8);
        viewPointBar.setBorder(viewToolBar.getButtonBorder());
        viewToolBar.add(viewPointBar);

        viewToolBar.addSeparator();

        // The camera mode button is only placed on the toolbar when the engine runs in `Normal`
        // mode, but the action is still in `allActions` and keeps its key mapping.
        if (Java3dPlugin.getInstance().getEngine().getMode() == Engine.Mode.Normal)
        {
            //
            // Camera property actions
            //
            viewToolBar.add(cameraModeAction);
            viewToolBar.addSeparator();
        }

        //
        // Miscellaneous actions
        //
        
        viewToolBar.add(showNavigationMapAction);
        viewToolBar.add(showFootprintsAction);

        // Add the search component
        String searchLabel = Application.getResources().getString("PerspectivePanel.SearchAction.NAME");
        // Three separate `SearchAction` instances serve as the field's action, its key listener
        // (Ctrl+Enter) and its button action; all three read the same field's text.
        SearchField searchField = new SearchField(searchLabel);
        searchField.setPaintBorder(true);
        searchField.setColumns(25);
        searchField.setAction(new SearchAction(searchField));
        searchField.addKeyListener(new SearchAction(searchField));
        searchField.setButtonAction(new SearchAction(searchField));

        // Two columns: the toolbar at column 0 takes all extra width (weightx 1), and the search
        // field at column 1 keeps its preferred width with 5 pixels of space on each side.
        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.weightx = 1;
        gbc.weighty = 1;
        add(viewToolBar, gbc);
        
        gbc.gridx++;
        gbc.weightx = 0;
        gbc.weighty = 1;       
        gbc.insets = new Insets(0, 5, 0, 5); // top, left, bottom, right
        gbc.fill = GridBagConstraints.BOTH;
        add(searchField, gbc);
    }

    /*
     * Returns a reference to the toolbar.
     */
    public DefaultViewToolBar getToolBar()
    {
        return viewToolBar;
    }

    public DimensionAction getDimensionAction()
    {
        return dimensionAction;
    }

    /**
     * In orthogonal mode, walk and game navigation are replaced by rotate. For example, if walk is
     * active when orthogonal is turned on, the rotate action is triggered through
     * `setActiveNavigationAction`. The camera mode action is updated in both directions.
     */
    public void orthogonalModeUpdated(boolean orthogonal)
    {
        if (orthogonal)
        {
            NavigationBehaviorAction action = getActiveNavigationAction();
            if ((action instanceof WalkAction) || (action instanceof GameAction))
            {
                setActiveNavigationAction(RotateAction.class);
            }
        }
        cameraModeAction.update(orthogonal);
    }

    public NavigationBehaviorAction getActiveNavigationAction()
    {
        // Casts whatever the navigation group currently has selected.
        return (NavigationBehaviorAction)navGroup.getSelectedAction();
    }
    
    public PointingBehaviorAction getActivePointingBehaviorAction()
    {
        return (PointingBehaviorAction)toolGroup.getSelectedAction();
    }
    /**
     * Triggers the first navigation action whose runtime class equals the given class exactly, so
     * a subclass does not match. If no action matches, nothing happens. The action receives a null
     * event.
     */
    public void setActiveNavigationAction(Class<? extends NavigationBehaviorAction> actionClass)
    {
        for (Action action : navigationActions)
        {
            if (action.getClass() == actionClass)
            {
                action.actionPerformed(null);
                break;
            }
        }
    }
    /**
     * Same lookup as for navigation, but over the pointing actions; the matched action is
     * triggered with a null event, so it must handle a missing event.
     */
    public void setActivePointingBehaviorAction(Class<? extends PointingBehaviorAction> actionClass)
    {
        for (Action action : pointingActions)
        {
            if (action.getClass() == actionClass)
            {
                action.actionPerformed(null);
                break;
            }
        }
    }

    /**
     * Returns the internal array itself, not a copy.
     */
    public BehaviorEventListener[] getBehaviorActionGroups()
    {
        return behaviorActionGroups;
    }

    /**
     * Registers each managed action that has an accelerator on the given component. Strokes with
     * Alt or Ctrl, except those on the C key, work anywhere in the focused window; all others work
     * only while the component has focus. For example, Ctrl+Z would be window-wide, while Ctrl+C
     * or a plain S key would need focus. Actions without an accelerator are skipped.
     */
    public void mapActions(JComponent component)
    {
        for (Action action : allActions)
        {
            if (action != null)
            {
                KeyStroke stroke = (KeyStroke)action.getValue(Action.ACCELERATOR_KEY);
                if (stroke != null)
                {
                    int code = stroke.getKeyCode();
                    int mods = stroke.getModifiers();

                    if (code != KeyEvent.VK_C && ((mods & InputEvent.ALT_DOWN_MASK) != 0 ||
                                                  (mods & InputEvent.CTRL_DOWN_MASK) != 0))
                    {
                        Ui.mapAction(component, action, JComponent.WHEN_IN_FOCUSED_WINDOW);
                    }
                    else
                    {
                        Ui.mapAction(component, action, JComponent.WHEN_FOCUSED);
                    }
                }
            }
        }
    }

    /**
     * Enables or disables the toolbar and every action in `allActions`, but not the selection menu
     * actions. On enabling only, each toggle action that is still selected receives
     * `buttonSelectedStateChanged(true)` again, so its selected handling runs once more.
     */
    public void setEnabled(boolean visible)
    {
        viewToolBar.setEnabled(visible);
        
        for (Action action : allActions)
        {
            if (action != null)
            {
                action.setEnabled(visible);
                if (visible)
                {
                    if (action instanceof BehaviorToggleAction)
                    {
                        BehaviorToggleAction toggleAction = (BehaviorToggleAction)action;
                        if (toggleAction.isSelected())
                        {
                            toggleAction.buttonSelectedStateChanged(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds new submenus on every call and appends items to the given popup. The mouse event is
     * passed to every action that depends on the clicked position before it is added. The undo and
     * redo items come from the `view` parameter, not the field. Submenus go last, in the order
     * selection, clipping, visibility, view point.
     */
    void addContextMenuItems(ThreeDView view, MouseEvent me, JPopupMenu contextMenu)
    {
        final ResourceBundle resourceBundle = Java3dPlugin.getInstance().getResources();

        // Create view point menu:
        SafMenu setViewPointMenu = new SafMenu(resourceBundle.getString("SetViewPointAction.MENU_NAME"));
        setViewPointMenu.add(setViewPointActions);

        // Create visibility menu:
        SafMenu visibilityMenu = new SafMenu(resourceBundle.getString("ToggleVisibilityAction.MENU_NAME"));
        visibilityMenu.add(toggleVisibilityActions);

        //
        // Setup the pointing action menu
        //
        for (int i = 0; i < behaviorPopupActions.length; i++)
        {
            // The popup event must be set before the menu is shown, so the action knows which
            // point in the view was clicked.
            behaviorPopupActions[i].setPopupEvent(me);
            contextMenu.add(behaviorPopupActions[i]);
        }


        //
        // Setup the clip plane menu items
        final ModelClipNode clipNode = Java3dPlugin.getInstance().getSceneModel().getModelClipNode();

        SafMenu clipMenu = new SafMenu(resourceBundle.getString("Clipping.NAME"));
        clipMenu.setIcon(Icons.getIcon("/icons/3d/section_16x16.png"));

        clipMenu.add(clipNode.getClipSelectionBasket());
        clipMenu.add(clipNode.getClipSpaceAction(me));
        clipMenu.add(clipNode.getClipStoreyAction(me));
        clipMenu.addSeparator();
        clipMenu.add(clipNode.getDisableAllClipsAction());
        clipMenu.add(clipNode.getDisableSelectedClipAction());
        clipMenu.add(clipNode.getResetPreviousClipAction());

        //
        // Setup the issues menu item
        //
        final IComponent selectedComponent = Java3dPlugin.getInstance().getSceneModel().getPickedComponent(
                me.getX(), me.getY());
        // The issues item is added only when the component picked under the cursor is an
        // `SEntity`; a null pick or any other component type adds nothing.
        if (selectedComponent instanceof SEntity)
        {
            contextMenu.add(new ShowIssueComponents((SEntity)selectedComponent));
        }

        //
        // Setup the visualize insert point items
        //
        visualizeInsertionPointAction.setMouseEvent(me);
        visualizeOriginPointAction.setMouseEvent(me);

        contextMenu.add(visualizeInsertionPointAction);
        contextMenu.add(visualizeOriginPointAction);

        //
        // Setup the undo/redo items
        //
        contextMenu.addSeparator();
        contextMenu.add(view.getUndoAction());
        contextMenu.add(view.getRedoAction());

        //
        // Setup the zoom items
        //
        contextMenu.addSeparator();
        zoomToComponentAction.setMouseEvent(me);
        contextMenu.add(zoomToComponentAction);
        contextMenu.add(zoomExtentsAction);

        //
        // Setup selection items
        //
        final boolean isSelectionEmpty = SelectionPlugin.getInstance().getSelection().isEmpty();
        // Clear selection is only enabled when something is selected; this is recomputed on each
        // menu build because `setEnabled` does not cover it.
        SelectionPlugin.getInstance().getClearSelectionAction().setEnabled(!isSelectionEmpty);

        SafMenu selectMenu = new SafMenu(resourceBundle.getString("SelectionAction.MENU_NAME"));
        selectMenu.setIcon(SelectionPlugin.getInstance().getSelectionView().getIcon());
        selectMenu.add(selectionActions);

        //
        // Add sub menus
        //	
        contextMenu.add(selectMenu);
        contextMenu.add(clipMenu);
        contextMenu.add(visibilityMenu);
        contextMenu.add(setViewPointMenu);
    }

    /**
     * Export image is left out in viewer sessions, while the clipboard snapshot and a new
     * hyperlink menu for this click are always added.
     */
    void addExportMenuItems(ThreeDView view, MouseEvent me, JPopupMenu contextMenu)
    {
        contextMenu.addSeparator();
        //
        // Setup the export image menu
        //
        if (!Session.isViewer())
        {
            contextMenu.add(exportImageAction);
        }
        //
        // Setup the snapshot to clipboard menu item
        //
        contextMenu.add(snapshotToClipboardAction);
        //
        // Setup the hyperlink menu item
        //
        contextMenu.addSeparator();
        contextMenu.add(new ThreeDHyperlinkMenu(view, me));
    }

    /**
     * Collects the scene's visible components into a new set. When any clip plane is enabled, it
     * removes each component the clip node reports as clipped. It removes through the iterator,
     * because removing from the set while iterating would throw a
     * `ConcurrentModificationException`. The set is new on each call, so callers may change it.
     */
    private static Collection<IComponent> getVisibleUnclippedComponents()
    {
        Set<IComponent> set = new HashSet<>(1024);
        SceneModel model = Java3dPlugin.getInstance().getSceneModel();
        model.getVisible(set, true);

        ModelClipNode clipNode = model.getModelClipNode();
        if (clipNode.isAnyPlaneEnabled())
        {
            Iterator<IComponent> iter = set.iterator();
            while (iter.hasNext())
            {
                IComponent component = iter.next();
                if (clipNode.isClippedComponent(component))
                {
                    iter.remove();
                }
            }
        }
        return set;
    }

    /**
     * Handles the action events from the edit buttons.
     */
    public void actionPerformed(ActionEvent e)
    {
        //
        // Give the focus back to the canvas.
        //
        view.getCanvasPanel().getCanvas().requestFocus();
    }

    public MarkupAction getMarkupAction()
    {
        return markupAction;
    }

    public AbstractSafAction getZoomExtentsAction()
    {
        return zoomExtentsAction;
    }

    /**
     * Searches the selection plugin with the field's text. Ctrl means add to the current selection
     * instead of replacing it.
     */
    private final class SearchAction extends AbstractSafAction implements KeyListener
    {
        private static final long serialVersionUID = 1L;

        private final SearchField searchField;

        /**
         * Action that searches the text of the search field into the selection.
         * 
         * @param searchField The search field.
         */
        public SearchAction(SearchField searchField)
        {
            super("PerspectivePanel.SearchAction", Application.getResources(), 0);
            this.searchField = searchField;
            super.setEnabled(true);
        }

        @Override
        public void performAction(ActionEvent e)
        {
            SearchInterface searchAction = SelectionPlugin.getInstance().getSearchToSelectionAction();
            String searchTerm = searchField.getText();
            // Nothing happens when the plugin offers no search action or the text is null or
            // empty.
            if (searchAction != null && searchTerm != null && searchTerm.length() > 0)
            {
                // A null event counts as no Ctrl. For example, "wall" entered with Ctrl calls
                // `search("wall", true)`, and without Ctrl calls `search("wall", false)`.
                boolean addToCurrentSelection = e != null && ((e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK);
                searchAction.search(searchTerm, addToCurrentSelection);
            }
        }

        /*
         * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
         */
        @Override
        public void keyTyped(KeyEvent e)
        {
        }

        /*
         * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
         */
        @Override
        public void keyPressed(KeyEvent e)
        {
            // Only Ctrl+Enter is handled here, and it always adds to the current selection; plain
            // Enter is left to the field's action.
            if (e.getKeyCode() == KeyEvent.VK_ENTER && (e.getModifiers() & InputEvent.CTRL_MASK) == InputEvent.CTRL_MASK)
            {
                SearchInterface searchAction = SelectionPlugin.getInstance().getSearchToSelectionAction();
                String searchTerm = searchField.getText();
                if (searchAction != null && searchTerm != null && searchTerm.length() > 0)
                {
                    searchAction.search(searchTerm, true);
                }
            }
        }

        /*
         * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
         */
        @Override
        public void keyReleased(KeyEvent e)
        {
        }
    }

    /**
     * Uses the visible, unclipped components as the set that replaces the selection; it is enabled
     * from construction.
     */
    private static class SetVisibleToSelectionAction extends SetToSelectionAction
    {
        private static final long serialVersionUID = 1L;

        private SetVisibleToSelectionAction()
        {
            super.setEnabled(true);
        }

        @Override
        public Collection<IComponent> getIncrement()
        {
            return getVisibleUnclippedComponents();
        }
    }

    /**
     * Adds the visible, unclipped components to the current selection; it is enabled from
     * construction.
     */
    private static class AddVisibleToSelectionAction extends AddToSelectionAction
    {
        private static final long serialVersionUID = 1L;

        private AddVisibleToSelectionAction()
        {
            super.setEnabled(true);
        }

        @Override
        public Collection<IComponent> getIncrement()
        {
            return getVisibleUnclippedComponents();
        }
    }

    /**
     * Removes the visible, unclipped components from the current selection; it is enabled from
     * construction.
     */
    private static class RemoveVisibleToSelectionAction extends RemoveFromSelectionAction
    {
        private static final long serialVersionUID = 1L;

        private RemoveVisibleToSelectionAction()
        {
            super.setEnabled(true);
        }

        @Override
        public Collection<IComponent> getIncrement()
        {
            return getVisibleUnclippedComponents();
        }
    }

    /**
     * Toolbar whose single-action `add` sizes each button's icon from the theme.
     */
    private final class ToolbarWithThemeIconSize extends DefaultViewToolBar
    {

        private static final long serialVersionUID = 1L;


        private ToolbarWithThemeIconSize(String viewTitle)
        {
            super(viewTitle);
        }

        @Override
        public JButton add(Action action)
        {
            // Only `AbstractSafAction` instances get their icon set on the button; other actions
            // keep the icon the base toolbar gave them.
            JButton button = super.add(action);
            
            // use large icons unless the layout is compact
            if (action instanceof AbstractSafAction)
            {
                ((AbstractSafAction) action).setIcon(button, !Theme.isCompactLayout());
            }
            
            return button;
        }
    }
}
