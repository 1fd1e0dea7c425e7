package com.renlerex.saf.core;

import com.renlerex.sae.redox.Session;
import com.renlerex.saf.plugins.analyticsplugin.AnalyticsPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.EventObject;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for actions. The purpose of this base class is to make your action
 * source localizable.
 */
@ExtensionInterface
@SuppressFBWarnings("UI_INHERITANCE_UNSAFE_GETRESOURCE")
public abstract class AbstractSafAction extends AbstractAction implements TipInterface
{
    private static final Logger logger = LoggerFactory.getLogger(AbstractSafAction.class);

    private static final long serialVersionUID = 1L;

    /**
     * The set of package prefixes that are ignored in tracking categories.
     */
    private static final String[] packagePrefixes = new String[] { "com.renlerex.saf.", "com.renlerex.sai.",
        "com.renlerex.modelchecker.", "com.renlerex.sae." };

    /**
     * The necessary modules bitmask of this action. Default is none.
     */
    private final int modules;

    /**
     * The tracking id of this action for analytics tracking. Default is the class simple name.
     */
    private String trackingId = null;

    /**
     * The tracking category of this action for analytics tracking. Default is the package, without the prefix
     * specified in the {@link #packagePrefixes}.
     */
    private String trackingCategory = null;

    /**
     * Constructs an action with the specified text, description icon and modules.
     *
     * @param name the text for the action
     * @param description the description for the action
     * @param icon the icon for the actions
     * @param modules the necessary modules bitmask
     */
    protected AbstractSafAction(String name, String description, Icon icon, int modules)
    {
        this.modules = modules;

        if (name != null)
        {
            putValue(Action.NAME, name);
        }
        if (description != null)
        {
            putValue(Action.SHORT_DESCRIPTION, description);
        }
        if (icon != null)
        {
            putValue(Action.SMALL_ICON, icon);
        }

        setEnabled(false);
    }

    /**
     * Construct an action & look for its string identifiers in the resource
     * bundle.
     */
    protected AbstractSafAction(String resourceId, String shortDescriptionKey, String iconIdentifier,
        ResourceBundle resources, int modules)
    {
        this.modules = modules;

        if (resourceId != null)
        {
            putValue(Action.NAME, getString(resources, resourceId));
        }
        // Empty keys are skipped for the description and icon, but a non-null name key is always
        // looked up.
        if (shortDescriptionKey != null && shortDescriptionKey.length() != 0)
        {
            putValue(Action.SHORT_DESCRIPTION, getString(resources, shortDescriptionKey));
        }
        if (iconIdentifier != null && iconIdentifier.length() != 0)
        {
            setIcon(getString(resources, iconIdentifier));
        }
        setEnabled(false);

        if (resourceId != null)
        {
            int idx = resourceId.lastIndexOf('.');
            // Only the last segment is dropped: "file.open.NAME" becomes "file.open". With no dot,
            // or only a leading dot, the whole id is kept.
            String id = idx > 0 ? resourceId.substring(0, idx) : resourceId;

            setTrackingId(id);
        }
    }

    /*
     * Construct an action & look for its string identifiers in the resource bundle.
     */
    protected AbstractSafAction(String base, ResourceBundle resources, int modules)
    {
        this.modules = modules;

        putValue(Action.NAME, tryGetString(resources, base + ".NAME"));
        putValue(Action.SHORT_DESCRIPTION, tryGetString(resources, base + ".SHORT_DESCRIPTION"));
        putValue(SHORT_NAME, tryGetString(resources, base + ".SHORT_NAME"));
        putValue(LONG_NAME, tryGetString(resources, base + ".LONG_NAME"));
        putValue(TIP, tryGetString(resources, base + ".TIP"));
        putValue(TIP_PRIORITY, tryGetString(resources, base + ".TIP_PRIORITY"));

        // The bundle's small icon is copied to SMALL_ICON_STORE, so getSmallIcon() still returns
        // it after setIcon(Icon) replaces Action.SMALL_ICON.
        setIcon(tryGetString(resources, base + ".SMALL_ICON"));
        Object iconObject = getValue(Action.SMALL_ICON);
        if (iconObject != null)
        {
            putValue("SMALL_ICON_STORE", iconObject);
        }

        // This is stored under "ICON", which getLargeIcon() reads.
        setIcon(tryGetString(resources, base + ".ICON"), "ICON");

        setEnabled(false);

        setTrackingId(base);
    }

    /**
     * Sets icon on the Action.SMALL_ICON.
     */
    protected void setIcon(String iconIdentifier)
    {
        setIcon(iconIdentifier, Action.SMALL_ICON);
    }

    /**
     * Sets icon on the key. This method is NOT for setting the 'AbstractButton.setIcon' property, for that use
     * setIcon(AbstractButton, boolean)
     */
    protected void setIcon(String iconIdentifier, String key)
    {
        if (iconIdentifier != null)
        {
            // The path is resolved against the runtime subclass, so a relative path is looked up
            // in the subclass's package. Surrounding whitespace from bundle values is trimmed.
            URL iconurl = getClass().getResource(iconIdentifier.trim());

            if (iconurl != null)
            {
                try
                {
                    putValue(key, new ImageIcon(iconurl));
                }
                catch (Exception exc)
                {
                    logger.error("Error setting the icon", exc);
                }
                catch (Error error)
                {
                    logger.error("Error setting the icon", error);
                }
            }
        }
    }

    /**
     * See setIcon
     */
    public Icon getSmallIcon()
    {
        return (Icon)getValue("SMALL_ICON_STORE");
    }

    /**
     * See setIcon
     */
    public Icon getLargeIcon()
    {
        return (Icon)getValue("ICON");
    }

    /**
     * Sets the icon on Action.SMALL_ICON. This method is NOT for setting the 'AbstractButton.setIcon' property,
     * for that use setIcon(AbstractButton, boolean)
     */
    public void setIcon(Icon icon)
    {
        putValue(Action.SMALL_ICON, icon);
    }

    /**
     * See setIcon
     */
    public void setIcon(AbstractButton but, boolean largeicon)
    {
        Icon icon = largeicon ? getLargeIcon() : getSmallIcon();
        if (icon != null)
        {
            but.setIcon(icon);
        }
    }

    /**
     * Tries to get the resource bundle key and if failed it returns null.
     */
    protected final String tryGetString(ResourceBundle b, String k)
    {
        String str = null;
        try
        {
            // A missing key yields null, which leaves that action value unset.
            str = b.getString(k);
        }
        catch (MissingResourceException mre)
        {
        }
        return str;
    }

    /**
     * Equivalent to b.getString(k), but returns the key when not found.
     */
    protected final String getString(ResourceBundle b, String k)
    {
        // A missing key returns the key itself, so the UI shows the key rather than nothing.
        String str = k;
        try
        {
            str = b.getString(k);
        }
        catch (MissingResourceException mre)
        {
            System.err.println(mre);
        }
        return str;
    }

    /*
     * Returns the invoker for the component c. If the component is a JMenuItem
     * in a JPopupMenu, return the invoker of the popup menu, resolved recursively.
     */
    protected static Component getInvoker(Component c)
    {
        Component grandparent, result;
        Container parent = c.getParent();
        // A menu item in a popup resolves to the popup's invoker, recursively through nested
        // submenus. A popup with no invoker stops at the item itself.
        if ((c instanceof JMenuItem) && (parent instanceof JPopupMenu))
        {
            grandparent = ((JPopupMenu)parent).getInvoker();
            if (grandparent != null)
            {
                result = getInvoker(grandparent);
            }
            else
            {
                result = c;
            }
        }
        else
        {
            result = c;
        }
        return result;
    }

    public static Window getWindowComponentFromEvent(EventObject eventObject)
    {
        Window parentWindow = null;

        if (eventObject != null && eventObject.getSource() instanceof Component)
        {
            Component parent = getInvoker((Component)eventObject.getSource());
            parentWindow = SwingUtilities.getWindowAncestor(parent);
        }

        // This falls back to the application frame when the event gives no window or a hidden one.
        if (parentWindow == null || !parentWindow.isVisible())
        {
            parentWindow = Application.getApplication().getFrame();
        }

        return parentWindow;
    }

    /**
     * @return Whether the currently open set of modules is enough for enabling this action. Note: this
     * doesn't depend on the action.setEnabled(...) method, that also can be invoked to disable this
     * action.
     */
    public final boolean isEnoughModules()
    {
        // Zero means no module is required. Otherwise one shared bit is enough: modules 0b0110
        // with session 0b0010 gives true.
        return modules == 0 || (Session.getModules() & this.modules) != 0;
    }

    /**
     * See {@link #isEnoughModules()}. Requires sometimes additional checking of the right conditions:
     * e.g. Undo button should be enabled only when the Undo Manager can undo. This method returns
     * whether the enabling conditions are right.
     */
    protected boolean canBeEnabled()
    {
        return true;
    }

    /**
     * Enables or disables this action by calling {@link #canBeEnabled()} and {@link #isEnoughModules()}
     * methods.
     */
    @Override
    public final void setEnabled(final boolean b)
    {
        // An enable request while already enabled returns here without checking the modules again.
        if (b == isEnabled())
        {
            return;
        }
        // A request to enable yields false when the modules are insufficient or canBeEnabled()
        // refuses. A request to disable never calls canBeEnabled(), so the constructors'
        // setEnabled(false) does not reach subclass code before its fields are initialized.
        boolean applied = b && isEnoughModules() && canBeEnabled() ? b : false;
        // The state is applied directly on the event dispatch thread or when no listener is
        // registered. Otherwise it is handed to the event dispatch thread so listeners see the
        // change there.
        if (changeSupport == null || SwingUtilities.isEventDispatchThread()
            || changeSupport.getPropertyChangeListeners().length <= 0)
        {
            applyEnabled(applied);
        }
        else
        {
            final boolean value = applied;
            try
            {
                // invokeAndWait blocks until the change is applied, but an interrupted thread is
                // posted asynchronously instead.
                if (!Thread.currentThread().isInterrupted())
                {
                    SwingUtilities.invokeAndWait(() -> applyEnabled(value));
                }
                else
                {
                    SwingUtilities.invokeLater(() -> applyEnabled(value));
                }
            }
            catch (InvocationTargetException e)
            {
                logger.error("problem in setEnabled", e);
            }
            catch (InterruptedException e)
            {
                logger.error("problem in setEnabled", e);
            }
        }
    }

    private final void applyEnabled(boolean enabled)
    {
        // This calls AbstractAction directly and skips the module and canBeEnabled() gating in the
        // overriding setEnabled().
        super.setEnabled(enabled);
    }

    /**
     * Called with the state changes of plugins that the action's plugin hands on to it. Does
     * nothing by default; actions override it to follow the state, for example their enabled
     * state.
     *
     * @param event the state change
     */
    public void reactToPluginEvent(PluginStateChangedEvent event)
    {
    }

    /**
     * @return A tip text describing this action.
     */

    @Override
    public String getTip()
    {
        return (String)getValue(TIP);
    }

    @Override
    public int getTipPriority()
    {
        String priorityStr = ((String)getValue(TIP_PRIORITY));
        int priority = 0;

        // An absent or unparsable priority yields 0.
        if (priorityStr != null)
        {
            try
            {
                priority = Integer.parseInt(priorityStr);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        return priority;
    }

    @Override
    public Point getTipLocation()
    {
        return new Point(8, 8);
    }

    /**
     * Set a tracking category for this action.
     *
     * @see #getTrackingCategory()
     */
    public void setTrackingCategory(String category)
    {
        trackingCategory = category;
    }

    /**
     * Return the tracking category of this action. The category is reported to analytics with the tracking id
     * when the UI Action is performed.
     * <p>
     * The tracking category is a string in the following format: package.name
     */
    public String getTrackingCategory()
    {
        // The category is computed once and cached. Only the first matching prefix is removed:
        // "com.renlerex.saf.plugins.x" becomes "plugins.x", and other packages are kept whole.
        if (trackingCategory == null)
        {
            String category = getClass().getPackage().getName();

            // Ignore some prefixes that should be the same for all actions
            for (String pkg : packagePrefixes)
            {
                if (category.startsWith(pkg))
                {
                    category = category.substring(pkg.length());
                    break;
                }
            }

            trackingCategory = category;
        }

        return trackingCategory;
    }

    /**
     * Set a tracking id for this action.
     *
     * @see #getTrackingId()
     */
    public void setTrackingId(String id)
    {
        trackingId = id;
    }

    /**
     * Return the tracking id of this action. The id is reported to analytics with the tracking category when the
     * UI Action is performed.
     */
    public String getTrackingId()
    {
        if (trackingId == null)
        {
            String simpleName = getClass().getSimpleName();
            // Anonymous classes have an empty simple name, so the superclass name is used.
            if ("".equals(simpleName))
            {
                simpleName = getClass().getSuperclass().getSimpleName();
            }

            trackingId = simpleName;
        }

        return trackingId;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Tracking happens before performAction(), so it is recorded even if the action then
        // throws.
        AnalyticsPlugin.getInstance().track(getTrackingId(), getTrackingCategory());

        performAction(e);
    }

    /**
     * Action implementers should implement this method instead of actionPerformed for doing the actual action. There is
     * no reason to override {@link #actionPerformed(ActionEvent)} since the automatic category/id tracking will be
     * bypassed.
     *
     * @see #actionPerformed(ActionEvent)
     */
    public void performAction(ActionEvent evt)
    {

    }

    // the short name
    public static final String SHORT_NAME = "ShortName";
    // the long name
    public static final String LONG_NAME = "LongName";
    // The tip text.
    public static final String TIP = "Tip";
    // A numeric tip priority for this action.
    public static final String TIP_PRIORITY = "TipPriority";

}
