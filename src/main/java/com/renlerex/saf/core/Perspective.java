package com.renlerex.saf.core;

import com.renlerex.sae.redox.Session;
import com.renlerex.sae.ui.ToolBarButton;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.BrowserLauncher;
import com.renlerex.saf.core.settings.ui.SettingsDialog;
import com.renlerex.saf.core.ui.LayoutVideos;
import com.renlerex.saf.core.ui.NewLayoutDialog;
import com.renlerex.saf.core.ui.PerspectivePanel;
import com.renlerex.saf.core.ui.PluginTaskWindow;
import com.renlerex.saf.core.ui.RestorePluginTaskWindowAction;
import com.renlerex.saf.core.ui.SafPopupMenu;
import com.renlerex.saf.core.ui.ShowViewAction;
import com.renlerex.saf.core.ui.Theme;
import com.renlerex.saf.core.ui.TutorialVideoDialog;
import com.renlerex.saf.core.ui.ViewLayout;
import com.renlerex.saf.plugins.layoutsettingsplugin.LayoutSettingsPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.JDOMParseException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a perspective in the application. A perspective represents one major way of presenting and
 * interacting with the application. It is a set of one or more Views which together represent one way to work with
 * the building information.
 */
@ExtensionInterface
public abstract class Perspective {

    /**
     * The extension XML element must use this name.
     */
    public static final String XML_ELEMENT_NAME = "perspective";

    /**
     * State when the perspective is visible.
     */
    private boolean visible = false;

    /**
     * Name of the Perspective.
     */
    private String name = "";

    /**
     * Array of view objects in the Perspective.
     */
    private IView[] views = new IView[0];

    /**
     * Icon of the Perspective.
     */
    private Icon icon = null;

    /**
     * The long name of the perspective. Defaults to {@link #name} if not set.
     */
    private String longName = null;

    /**
     * Unique identifier for the perspective.
     */
    private final String perspectiveId;

    /**
     * The required module flags for this perspective to be enabled. If no flags required defaults to zero.
     */
    private final int requiredModules;

    /**
     * Is the status bar visible when this perspective is shown. Defaults to <code>true</code>.
     */
    private boolean statusVisible = true;

    /**
     * Whether loadLayouts() has run at least once, whatever its outcome.
     */
    private boolean layoutsLoaded = false;

    /**
     * A GUI panel which displays the perspective
     */
    private PerspectivePanel perspectivePanel = null;

    /**
     * Action for restoring the default layouts.
     */
    private final Action restoreDefaultLayoutsAction = new RestoreDefaultLayoutsAction(this);

    /**
     * Action for adding a new layout.
     */
    private final Action newLayoutAction = new NewLayoutAction(this);

    /**
     * A layout with a fixed set of visible views, that is, a layout which has a fixed set of views and no other views
     * can be added to it.
     */
    private ViewLayout fixedLayout = null;

    /**
     * The currently selected layout.
     */
    public ViewLayout selectedLayout = null;

    /**
     * A button that opens a popup menu for adding views.
     */
    private final ToolBarButton addViewButton;

    /**
     * Button for showing videos.
     */
    private final JButton videoButton = new ToolBarButton(new VideoAction(), false, true);

    /**
     * The help action shown in the help menu.
     */
    protected AbstractSafAction helpAction = null;

    /**
     * Window containing all plugin tasks for this perspective.
     */
    private PluginTaskWindow pluginTaskWindow;

    /**
     * Action for showing the {@link #pluginTaskWindow} if hidden.
     */
    private RestorePluginTaskWindowAction restorePluginTaskWindowAction = null;

    /**
     * Logger for this class.
     */
    private static final Logger logger = LoggerFactory.getLogger(Perspective.class);

    /**
     * @return a button for adding views to this perspective.
     */
    protected JComponent getAddViewButton() {
        return addViewButton;
    }

    /**
     * @return the button for showing videos.
     */
    protected JButton getVideoButton() {
        return videoButton;
    }

    /**
     * @return the help action for this perspective or {@code null} if no help is available for the perspective.
     */
    public AbstractSafAction getHelpAction() {
        return helpAction;
    }

    /**
     * @return a view specific GUI toolbar or <code>null</code> if none is to be used.
     */
    public JComponent getViewToolBar() {
        return null;
    }

    /**
     * @return a general application GUI toolbar or <code>null</code> if none is to be used.
     */
    public abstract DefaultViewToolBar getToolBar();

    /**
     * Updates toolbar related stuff which are perspective-specific, for example videos button is enabled only if there
     * are videos.
     */
    public void updateToolbar() {
        // The add-view button is hidden and its action disabled while the fixed layout is
        // selected. When both selectedLayout and the fixed layout are null they compare equal, so
        // the button is hidden then too.
        boolean addEnabled = selectedLayout != getFixedLayout();
        addViewButton.setVisible(addEnabled);
        addViewButton.getAction().setEnabled(addEnabled);
        // The padding border is applied again on every update, so it follows the current theme
        // padding.
        addViewButton.setBorder(BorderFactory.createEmptyBorder(Theme.getViewPadding(), Theme.getViewPadding(),
                Theme.getViewPadding(), Theme.getViewPadding()));

        // The videos button is enabled only for a non-null selected layout that reports videos.
        // VideoAction relies on this to find selectedLayout non-null.
        boolean videoEnabled = selectedLayout != null && selectedLayout.hasVideos();
        videoButton.getAction().setEnabled(videoEnabled);
    }

    /**
     * Create a new Perspective instance.
     * 
     * @param id the unique id associated to this Perspective.
     * @param name the name associated to this Perspective.
     * @param requiredModules the modules required for this perspective. Zero means no required modules.
     */
    protected Perspective(String id, String name, int requiredModules) {
        this.perspectiveId = id;
        this.name = name;
        this.requiredModules = requiredModules;

        // Init header stuff.
        addViewButton = new ToolBarButton(new ShowAddViewListAction(), true, false);
        addViewButton.setForeground(Theme.UNSELECTED_LAYOUT_COLOR);
        // The label comes from the action's resources and is upper-cased here, after the action
        // has set it.
        addViewButton.setText(addViewButton.getText().toUpperCase());
        addViewButton.setFont(Theme.VIEW_FONT);
        addViewButton.addMouseListener(new ButtonHoverListener());
    }

    /**
     * @return the action for restoring default layouts.
     */
    public Action getRestoreDefaultLayoutsAction() {
        return restoreDefaultLayoutsAction;
    }

    /**
     * Set/Add layout with a fixed set of views and no other views can be added to it.
     * 
     * @param layout a layout with a fixed set of views.
     */
    public void setFixedLayout(ViewLayout layout) {
        fixedLayout = layout;
    }

    /**
     * Get layout with a fixed set of views and no other views can be added to it.
     * 
     * @return layout with fixed set of views if it exists.
     */
    public ViewLayout getFixedLayout() {
        return fixedLayout;
    }

    /**
     * @return the unique id associated to this Perspective.
     */
    public String getId() {
        return perspectiveId;
    }

    /**
     * @return <code>true</code> if this perspective should be available to the user. False if some of the required
     * modules are not present.
     */
    public boolean isEnabled() {
        boolean isEnabled = true;
        if (requiredModules > 0) {
            int modules = Session.getModules();
            // Every bit in requiredModules must also be set in the session's modules, not just one
            // of them. For example, required 6 (binary 0110) with modules 7 (0111) gives 7 & 6 =
            // 6, so the perspective is enabled. With modules 5 (0101) it gives 5 & 6 = 4, so it is
            // disabled. Zero or negative values skip the check and always enable.
            isEnabled = (modules & requiredModules) == requiredModules;
        }

        return isEnabled;
    }

    /**
     * @return boolean the state of visibility for the Perspective.
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * @return an array of menu items for adding all the views to the <code>currentLayout</code> of this Perspective.
     */
    public JMenuItem[] getAddViewActions() {

        ArrayList<JMenuItem> viewMenuItems = new ArrayList<>();
        for (int i = 0; i < views.length; i++) {
            // Disabled views and fixed views are left out of the menu. A view already visible is
            // still listed but greyed out, so it cannot be added twice.
            if (views[i].isEnabled() && !views[i].isFixed()) {
                JMenuItem viewItem = new JMenuItem(new ShowViewAction(views[i]));
                viewItem.setEnabled(!views[i].isVisible());
                viewMenuItems.add(viewItem);
            }
        }

        // The array is sized exactly to the list, so it holds no trailing nulls. It is empty when
        // no view qualifies.
        return viewMenuItems.toArray(new JMenuItem[viewMenuItems.size()]);
    }

    /**
     * Setter for the <code>visible</code> variable. Also hides the plugin task window if it is showing.
     * 
     * @param value new visibility state of the Perspective.
     */
    public void setVisible(boolean value) {
        visible = value;

        // The task window is hidden on both show and hide, so switching perspectives never leaves
        // another perspective's tasks showing.
        if (pluginTaskWindow != null && pluginTaskWindow.isVisible()) {
            pluginTaskWindow.setVisible(false);
        }
    }

    /**
     * Getter for the array of view objects.
     * 
     * @return the array of views for this Perspective.
     */
    public IView[] getViews() {
        return views;
    }

    /**
     * @return the view specified by the unique id or <code>null</code> if such view is not available in this
     * perspective.
     */
    public IView getView(String uniqueId) {
        for (int i = 0; i < views.length; i++) {
            // The first view whose id matches and which is enabled is returned. A matching but
            // disabled view is treated as absent.
            if (views[i].getUniqueId().equals(uniqueId) && views[i].isEnabled()) {
                return views[i];
            }
        }
        return null;
    }

    /**
     * Show the view in the perspective.
     * 
     * @param view the view to show.
     * @param makeVisible whether to expand the view component
     * @param centerOnScreen whether to center the view component on screen.
     */
    public void showView(IView view, boolean makeVisible, boolean centerOnScreen) {
        getPerspectivePanel().showView(view, makeVisible, centerOnScreen);
    }

    /**
     * Show the view in the perspective.
     * 
     * @param view The view to show.
     */
    public void showView(IView view) {
        getPerspectivePanel().showView(view);
    }

    /**
     * Setter for the array of view objects.
     * 
     * @param value new array of views for the Perspective.
     */
    public void setViews(IView[] value) {
        this.views = value;
    }

    /**
     * Returns the name of this Perspective.
     * 
     * @return name of the Perspective.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name for the Perspective.
     * 
     * @param value name of the Perspective.
     */
    public void setName(String value) {
        name = value;
    }

    /**
     * Returns the icon this Perspective.
     * 
     * @return icon of the Perspective.
     */
    public Icon getIcon() {
        return icon;
    }

    /**
     * Sets the icon for the Perspective.
     * 
     * @param value icon of the Perspective.
     */
    public void setIcon(Icon value) {
        icon = value;
    }

    /**
     * Returns the long name to be used in the menu.
     * 
     * @return the long name if defined; otherwise, the name of the Perspective.
     * @see #getName()
     */
    public String getLongName() {
        // Falls back to the short name only while no long name has been set. An empty long name is
        // returned as is.
        String tempLongName = longName;
        if (tempLongName == null) {
            tempLongName = getName();
        }
        return tempLongName;
    }

    /**
     * Sets the long name which should be shown in such places as the menus. If this is unset the name of the
     * Perspective is used instead.
     * 
     * @param value long name of the Perspective.
     * @see #setName(String)
     */
    public void setLongName(String value) {
        longName = value;
    }

    /**
     * Returns the current state of visibility for the status bar.
     * 
     * @return boolean the state of visibility for the status bar in this perspective.
     */
    public final boolean isStatusVisible() {
        return statusVisible;
    }

    /**
     * If this perspective needs the status view to be visible, this method should be called with parameter
     * <code>true</code> otherwise <code>false</code>.
     * 
     * @param value boolean the state of visibility for the status bar will be synchronized with this value when the
     * perspective is selected.
     */
    protected final void setStatusVisible(boolean value) {
        statusVisible = value;
    }

    /**
     * Method for adding views to this Perspective.
     * 
     * @param views the view objects to add to this Perspective.
     */
    public void addViews(IView[] views) {
        // Views are appended after the existing ones in their given order, and duplicates are
        // kept. A null array throws NullPointerException from views.length.
        ArrayList<IView> fullViewList = new ArrayList<>(this.views.length + views.length);
        fullViewList.addAll(Arrays.asList(this.views));
        fullViewList.addAll(Arrays.asList(views));
        this.views = fullViewList.toArray(new IView[fullViewList.size()]);
    }

    /**
     * Inserts the default layouts of the plugins. The default layouts shall be added before the layouts are loaded.
     * <br>
     * If a plugin tries to add a default layout that already exists, it is not added.
     * 
     * @param plugins the plugins for which default layouts are added
     */
    protected void addPluginLayouts(PlugInInterface... plugins) {
        for (int i = 0; i < plugins.length; i++) {
            ViewLayout[] pluginLayouts = plugins[i].getLayouts();
            for (int j = 0; j < pluginLayouts.length; j++) {
                // Layouts are matched by name, and the first one with a given name wins. Layouts
                // already in the panel, including ones added by earlier plugins in the same call,
                // are never replaced.
                if (getPerspectivePanel().getLayout(pluginLayouts[j].getName()) == null) {
                    getPerspectivePanel().addViewLayout(pluginLayouts[j]);
                }
            }
        }
    }

    /**
     * Gets the SearchInterface for the Perspective. This will be used by any views on the Perspective that use
     * searching.
     * 
     * @return SearchInterface or <code>null</code> if Perspective doesn't support global search.
     */
    public SearchInterface getSearchInterface() {
        return null;
    }

    /**
     * This method is used to add the default Layouts to a Perspective. The default implementation does nothing.
     */
    public void restoreDefaultLayouts() {
    }

    /**
     * This method is used to get the path to the default Layout file of a perspective. The default implementation
     * returns <code>null</code>.
     * 
     * @return the path of a default layout file of the perspective or <code>null</code> if there's no layout file.
     */
    protected URL getLayoutURL() {
        return null;
    }

    /**
     * This method loads the layout data from a url or a file.
     * <p>
     * First tries the perspective's layout URL, then the layout file in the local layout directory or the settings
     * folder. If neither succeeds, the default layouts are restored.
     * 
     * @return <code>true</code> if loading succeeds; <code>false</code> otherwise.
     */
    public boolean loadLayouts() {

        boolean ok = false;

        // Load the layout from the perspective's layout URL, if any.
        URL perspectiveLayout = getLayoutURL();
        // The layout URL takes priority. The local file is tried only when there is no URL or it
        // could not be opened.
        if (perspectiveLayout != null) {
            ok = openLayout(perspectiveLayout);
        }

        // Try to open layout data from a local directory (if exist)
        if (!ok) {
            // The configured layout directory is used only when the setting is non-empty and the
            // directory exists and is readable. Otherwise the settings folder is used. Note that
            // saveLayouts() always writes to the settings folder, so a file loaded from the layout
            // directory is not the one overwritten.
            String layoutDir = ApplicationPaths.getPath("layout_directory", null);
            File localFile = null;
            if (layoutDir != null && layoutDir.length() > 0) {
                localFile = new File(layoutDir);
            }
            if (localFile == null || !localFile.exists() || !localFile.canRead()) {
                localFile = Application.getSettingsFolder();
            }
            if (localFile != null) {
                String layoutName = getLayoutFileName();
                localFile = new File(localFile, layoutName);
                if (localFile.exists() && localFile.canRead()) {
                    ok = openLayout(localFile);
                }
            }
        }

        // If failed, restore all default layouts
        if (!ok) {
            restoreDefaultLayouts();
        }

        // This is set even when nothing was read and only the defaults were restored. It records
        // that a load was attempted, not that one succeeded.
        layoutsLoaded = true;

        return ok;
    }

    /**
     * Returns all plugins associated with this perspective.
     * 
     * @return the plugins of this perspective or empty array if there are none.
     */
    protected PlugInInterface[] getPlugins() {
        return new PlugInInterface[0];
    }

    /**
     * @return whether {@link #loadLayouts()} has been called.
     */
    public boolean isLayoutsLoaded() {
        return layoutsLoaded;
    }

    /**
     * @return the file name for layout for this perspective (without any path, only the name of the file).
     */
    protected String getLayoutFileName() {
        // For example, an id of "model" gives "modelLayout.xml". The same name is used for loading
        // and saving.
        return getId() + "Layout.xml";
    }

    /**
     * This method saves the layout for this perspective in a file.
     */
    public final void saveLayouts() {
        File parentDir = Application.getSettingsFolder();
        // With no settings folder the save is skipped silently.
        if (parentDir != null) {
            String layoutFileName = getLayoutFileName();
            saveLayout(new File(parentDir, layoutFileName));
        }
    }

    /**
     * Creates a builder that does not resolve external entities.
     */
    private static SAXBuilder createBuilder() {
        SAXBuilder builder = new SAXBuilder();
        // External general and parameter entities are turned off. Parsing a layout file therefore
        // never pulls in content from other files or URLs named in the XML.
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return builder;
    }

    /**
     * Opens the Element containing perspective specific view layouts and view types.
     * 
     * @param url URL containing layout information.
     */
    public final boolean openLayout(URL url) {
        boolean ok = false;

        if (url != null) {
            // Build document from the layout file.
            SAXBuilder builder = createBuilder();
            try {
                Document doc = builder.build(url);

                // Open the layout file.
                ok = openLayout(doc.getRootElement());
            } catch (JDOMException je) {
                logger.error("Error in reading Layout file from Layout Settings:\n {}", je);
            } catch (java.io.IOException ioe) {
                logger.error("Error in reading Layout file from Layout Settings:\n {}", ioe);
            }
        }

        return ok;
    }

    /**
     * Opens the Layout file from a stream.
     * 
     * @param aStream Stream containing layout information.
     * @return <code>true</code> if the layout was opened successfully, otherwise <code>false</code>.
     */
    public final boolean openLayout(InputStream aStream) {
        boolean opened = false;

        if (aStream != null) {
            // Build document from the layout file.
            SAXBuilder builder = createBuilder();
            try {
                Document doc = builder.build(aStream);
                // Open the layout file.
                opened = openLayout(doc.getRootElement());
                // The stream is closed here after a successful parse, so callers must not read
                // from it afterwards.
                aStream.close();
            } catch (JDOMException e) {
                logger.error("Error in reading Layout file from Layout Settings:\n {}", e.getMessage(), e);
            } catch (IOException e) {
                logger.error("Error in reading Layout file from Layout Settings:\n {}", e.getMessage(), e);
            }
        }
        return opened;
    }

    /**
     * Opens the Layout file.
     * 
     * @param aFile File containing layout information.
     */
    public final boolean openLayout(File aFile) {
        // A one-element holder for the result. It stays false unless both parsing and
        // openLayout(Element) succeed.
        final boolean[] opened = { false };
        if (aFile != null) {
            // Build document from the layout file.
            SAXBuilder builder = createBuilder();
            try {
                Document doc = builder.build(aFile);

                // Open the layout file.
                opened[0] = openLayout(doc.getRootElement());
            } catch (JDOMParseException jpe) {
                logger.error("Error in reading Layout file from Layout Settings:\n {}", jpe.getMessage(), jpe);
            } catch (Exception ex) {
                logger.error("Error in reading Layout file from Layout Settings:\n {}", ex.getMessage(), ex);
            }
        }
        return opened[0];
    }

    /**
     * Opens the Element containing perspective specific view layouts and view types. The data is stored in layout
     * elements.
     * 
     * @param element Element containing layout information.
     * @return <code>true</code> as the opening of layouts was successful.
     */
    public boolean openLayout(Element element) {

        ArrayList<ViewLayout> layouts = new ArrayList<>();
        // The fixed layout goes first in the list, whatever the file contains. This keeps it
        // present after every load, and it never comes from XML.
        if (getFixedLayout() != null) {
            layouts.add(getFixedLayout());
        }

        // Only direct children named "layout" are read, in document order. The root element's own
        // name is not checked.
        for (Element layoutElement : (List<Element>) element.getChildren("layout")) {
            layouts.add(new ViewLayout(layoutElement));
        }

        // Set the opened layouts to the perspective.
        getPerspectivePanel().setViewLayouts(layouts);

        // This always returns true. A malformed layout element only fails through an exception
        // from the ViewLayout constructor, and the callers above turn that into false.
        return true;
    }

    /**
     * Creates the Element containing the data for perspective specific view layouts and view types.
     * 
     * @return the Element containing the data for perspective specific view layouts and view types.
     */
    public Element getLayoutXML() {
        // Collect all the layouts of this perspective as children.
        Element root = new Element("perspective");

        // Store the state of the current layout.
        getPerspectivePanel().storeCurrentViewLayout();

        for (ViewLayout viewLayout : getPerspectivePanel().getViewLayouts()) {
            // The fixed layout is never written out. openLayout(Element) re-inserts it at the
            // front on every load, so leaving it out here keeps a saved file from producing a
            // second copy of it.
            if (viewLayout != getFixedLayout()) {
                Element layoutElement = viewLayout.getElement();
                if (layoutElement != null) {
                    // A JDOM element can have only one parent. Detaching it first avoids an
                    // IllegalAddException if it is still attached elsewhere, and it moves the
                    // element into root rather than copying it.
                    root.addContent(layoutElement.detach());
                }
            }
        }

        ViewLayout selected = getPerspectivePanel().getSelectedLayout();
        if (selected != null) {
            // The selection is stored by layout name and is omitted when nothing is selected.
            root.setAttribute("selected", selected.getName());
        }

        return root;
    }

    /**
     * This method saves the layout for this perspective in a given file.
     * 
     * @param layoutFile the file in where the layout will be stored
     * @return <code>true</code> if the layout was saved successfully, otherwise <code>false</code>.
     */
    public boolean saveLayout(File layoutFile) {
        // A null file writes nothing and returns false.
        if (layoutFile != null) {
            // Get the layout as the XML Element.
            Element element = getLayoutXML();
            // Write the Layout file to disk.
            try (final FileOutputStream fos = new FileOutputStream(layoutFile)) {
                final XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
                outputter.output(new Document(element), new BufferedOutputStream(fos));
            } catch (FileNotFoundException e) {
                logger.error("File is not found:\n {}", e);
                return false;
            } catch (IOException e2) {
                logger.error("Error in Layout file from Layout Settings:\n {}", e2);
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * @return the GUI panel for the perspective
     */
    public PerspectivePanel getPerspectivePanel() {
        // The panel is created on first use and reused afterwards. Every panel-related method goes
        // through here, so none of them needs the panel to exist beforehand.
        if (perspectivePanel == null) {
            perspectivePanel = new PerspectivePanel(this);
        }
        return perspectivePanel;
    }

    /**
     * Add the given plugin tasks to the application. Note: This method should only be used if a plugin is showing a
     * <code>PluginTaskWindow</code> to the user.
     * 
     * @param queue unique queue id.
     * @param tasks plugin tasks to be added.
     * @return whether setting plugin tasks was completed or not.
     */
    public boolean setPluginTasks(Object queue, Collection<PluginTask> tasks) {
        // Viewer sessions never create the task window. They get false here, an empty list, or
        // zero from the other task methods.
        if (!Session.isViewer()) {
            return getPluginTaskWindow().getPluginTaskPanel().setTasks(queue, tasks);
        } else {
            return false;
        }
    }

    /**
     * Removes all currently pending plugin tasks.
     */
    public void clearPluginTasks() {
        if (!Session.isViewer()) {
            getPluginTaskWindow().getPluginTaskPanel().clearPluginTasks();
        }
    }

    /**
     * Returns the plugin tasks in the given queue.
     * 
     * @param queue unique queue id.
     * @param checkComplete flag passed on to the plugin task panel when fetching the tasks.
     * @return the plugin tasks in the queue.
     */
    public Collection<PluginTask> getPluginTasks(Object queue, boolean checkComplete) {
        if (!Session.isViewer()) {
            return getPluginTaskWindow().getPluginTaskPanel().getTasks(queue, checkComplete);
        } else {
            // This returns a new empty, modifiable list rather than null, so callers can iterate
            // over it without a check.
            return new ArrayList<>(1);
        }
    }

    /**
     * Checks if there are any incomplete plugin tasks. If there are, the plugin tasks window is displayed.
     * 
     * @param queue unique queue id.
     * @param view View that is visible.
     * @param tasks tasks to be checked.
     */
    public void showPluginTaskWindowIfIncompleteTasks(final Object queue, ArrayList<PluginTask> tasks, IView view) {
        if (!Session.isViewer()) {
            // The check is scheduled only when the task panel accepted the tasks. A false result
            // means the window is never considered.
            boolean showWindow = setPluginTasks(queue, tasks);

            if (showWindow) {
                Runnable showWindowTask = new Runnable() {
                    @Override
                    public void run() {
                        // First check if there are any incomplete plugin tasks.
                        boolean foundIncompleteTasks = false;
                        // Completion is rechecked when the task runs rather than when it was
                        // scheduled, because tasks may have finished in between. The loop stops at
                        // the first incomplete task.
                        for (PluginTask task : getPluginTasks(queue, false)) {
                            task.checkIsComplete();
                            if (!task.isComplete()) {
                                foundIncompleteTasks = true;
                                break;
                            }
                        }

                        // The window appears only if a task is still incomplete and the
                        // application currently allows modal popup dialogs.
                        if (foundIncompleteTasks && Application.getApplication().showModalPopupDialogs()) {
                            // Show the plugin task window to user only if there are incomplete plugin task.
                            getPluginTaskWindow().setVisible(true);
                        }
                    }
                };

                // Run the check once the view is visible.
                getPerspectivePanel().runWhenViewIsVisible(showWindowTask, view);
            }
        }
    }

    /**
     * Method to get the amount of Plugin tasks in the given queue.
     * 
     * @param queue unique queue id.
     * @param wantIncompletedTasks a flag to use when counting tasks.
     * @return amount of plugin tasks in queue
     */
    public int getPluginTasksCount(Object queue, boolean wantIncompletedTasks) {
        if (!Session.isViewer()) {
            return getPluginTaskWindow().getPluginTaskPanel().getTaskCount(queue, wantIncompletedTasks);
        } else {
            return 0;
        }
    }

    /**
     * Updates the plugin tasks in accordance to the state change event.
     * 
     * @param state The state of the plugin that has changed.
     */
    public void updatePluginTasks(PluginStateChangedEvent state) {
        if (!Session.isViewer()) {
            getPluginTaskWindow().getPluginTaskPanel().plugInChanged(state);
        }
    }

    /**
     * @return the action for adding a new layout
     */
    public Action getNewLayoutAction() {
        return newLayoutAction;
    }

    /**
     * @return The Window in which plugin tasks are displayed for this perspective.
     */
    public final PluginTaskWindow getPluginTaskWindow() {
        if (pluginTaskWindow == null) {
            pluginTaskWindow = new PluginTaskWindow(Application.getApplication().getFrame(),
                    Dialog.ModalityType.MODELESS);
            // The restore action is handed over only when the window is created. If
            // getShowPluginTaskWindowAction() has not run before the first call here, the window
            // keeps a null restore action, because this branch never runs again.
            pluginTaskWindow.setRestoreAction(restorePluginTaskWindowAction);
        }

        return pluginTaskWindow;
    }

    /**
     * @return Action for opening the pluginTaskWindow.
     */
    protected Action getShowPluginTaskWindowAction() {
        if (restorePluginTaskWindowAction == null) {
            restorePluginTaskWindowAction = new RestorePluginTaskWindowAction(this);
        }

        return restorePluginTaskWindowAction;
    }

    /**
     * A class used for adding new layouts.
     */
    private static final class NewLayoutAction extends AbstractSafAction {

        private static final long serialVersionUID = 1L;

        /**
         * The perspective this action belongs to.
         */
        private final Perspective perspective;

        /**
         * Creates an instance of this action
         * 
         * @param perspective the perspective to which the new layout will be added.
         */
        public NewLayoutAction(Perspective perspective) {
            super("NewLayoutAction", Application.getResources(), 1);

            this.perspective = perspective;
            setEnabled(true);
        }

        @Override
        public void performAction(ActionEvent e) {
            NewLayoutDialog dialog = new NewLayoutDialog(perspective);
            Ui.centerInContainer(dialog, Application.getApplication().getFrame());
            dialog.setVisible(true);
            dialog.textField.requestFocusInWindow();
        }

    }

    /**
     * A class to restore the default layouts.
     */
    private static final class RestoreDefaultLayoutsAction extends AbstractSafAction {

        private static final long serialVersionUID = 1L;

        /**
         * The perspective this action belongs to.
         */
        private final Perspective perspective;

        /**
         * Creates an instance of the action for restoring the default layouts.
         * 
         * @param perspective the perspective whose layouts are restored.
         */
        private RestoreDefaultLayoutsAction(Perspective perspective) {
            super("RestoreDefaultLayoutsAction.NAME", "RestoreDefaultLayoutsAction.SHORT_DESCRIPTION",
                    "RestoreDefaultLayoutsAction.SMALL_ICON", Application.getResources(), 0);

            this.perspective = perspective;
            setEnabled(true);
        }

        @Override
        public void performAction(ActionEvent e) {
            // The exact name "Ruleset Manager" and viewer sessions get the simple
            // confirm-and-restore path. Every other perspective opens the layout settings dialog
            // instead.
            if ("Ruleset Manager".equals(perspective.name) || Session.isViewer()) {
                final PerspectivePanel panel = perspective.getPerspectivePanel();
                final String title = (String) getValue("Name");
                final String message = Application.getResources().getString("RestoreDefaultLayoutsAction.ARE_YOU_SURE");

                final int ret = JOptionPane.showConfirmDialog(panel, message, title, JOptionPane.OK_CANCEL_OPTION);

                // With OK_CANCEL_OPTION the OK button returns OK_OPTION, which has the same value
                // (0) as YES_OPTION. So this matches OK, and cancel or closing the dialog does
                // nothing.
                if (ret == JOptionPane.YES_OPTION) {
                    PerspectivePanel.restoreToDefaultLayouts(perspective);
                }
            } else {
                if (!Session.isViewer()) {
                    final String title = LayoutSettingsPlugin.getInstance().getString("LayoutDialog.TITLE");
                    final PluginSettingsPanel[] panels = LayoutSettingsPlugin.getInstance().getSettingsPanels();
                    SettingsDialog settingsDlg = new SettingsDialog(title, panels, false, false);
                    if (settingsDlg != null) {
                        Ui.centerInContainer(settingsDlg, Application.getApplication().getFrame());
                        settingsDlg.setVisible(true);
                    }
                }
            }
        }
    }

    /**
     * A class to show the popup menu for action for adding a new view to the perspective.
     */
    private final class ShowAddViewListAction extends AbstractSafAction {

        private static final long serialVersionUID = 1L;

        /**
         * Creates an instance of this action
         */
        public ShowAddViewListAction() {
            super("AddViewAction", Application.getResources(), 0);

            setEnabled(true);
        }

        @Override
        public void performAction(ActionEvent e) {
            SafPopupMenu popup = new SafPopupMenu();

            popup.add(getAddViewActions());

            // The menu opens just below the button, offset by the theme padding.
            popup.show(addViewButton, 0, addViewButton.getHeight() + Theme.getPadding());
        }
    }

    /**
     * A mouse listener for changing the color of the toolbar button on hover.
     */
    private final class ButtonHoverListener extends MouseAdapter {

        @Override
        public void mouseEntered(MouseEvent e) {
            // The hover colour is derived from the normal colour, and mouseExited restores the
            // normal colour exactly.
            addViewButton.setForeground(Theme.UNSELECTED_LAYOUT_COLOR.brighter());
            addViewButton.repaint();
        }

        @Override
        public void mouseExited(MouseEvent e) {
            addViewButton.setForeground(Theme.UNSELECTED_LAYOUT_COLOR);
            addViewButton.repaint();
        }
    }

    /**
     * Show videos action.
     */
    public final class VideoAction extends AbstractSafAction {

        private static final long serialVersionUID = 1L;

        /**
         * Constructor.
         */
        protected VideoAction() {
            super("PerspectivePanel.VideoAction", Application.getResources(), 0);
        }

        @Override
        public void performAction(ActionEvent e) {
            // Open a single video directly, or show a dialog to choose from several.
            Vector<LayoutVideos.LayoutVideo> videos = selectedLayout.getLayoutVideos().getVideos();
            int videoCount = videos.size();

            // A single video opens directly in the browser. Two or more show a chooser dialog.
            if (videoCount == 1) {
                URL selectedVideo = videos.get(0).getUrl();
                try {
                    BrowserLauncher.openURL(selectedVideo.toString());
                } catch (IOException | UnsupportedOperationException ex) {
                    logger.error("Error in opening video from URL: {} \n {}", selectedVideo.toString(),
                            ex.getMessage(), ex);
                    JOptionPane.showMessageDialog(null, ex.toString(), (String) getValue(Action.NAME),
                        JOptionPane.ERROR_MESSAGE);
                }
            } else if (videoCount > 1) {
                TutorialVideoDialog dialog = new TutorialVideoDialog(videos);
                Ui.centerInContainer(dialog, Application.getApplication().getFrame());
                dialog.setVisible(true);
            }
        }
    }
}
