package com.renlerex.saf.core;

import com.renlerex.icons.Icons;
import com.renlerex.saf.core.settings.ui.ShowSettingsAction;
import com.renlerex.saf.core.ui.ViewLayout;
import com.renlerex.smc.api.SMC;
import com.renlerex.smc.api.SMCOwner;
import com.renlerex.util.extensions.ExtensionInterface;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;

@ExtensionInterface
public abstract class DefaultPlugIn
    implements PlugInInterface, SMCOwner
{
    private static boolean smcMainUser = true;
    /**
     * Read once at class load; the main-user profile holds unless SAF_profile is exactly
     * "EndUser".
     */
    static
    {
        final String safProfile = System.getProperty( "SAF_profile", null );
        if( safProfile != null )
        {
            smcMainUser = !"EndUser".equals( safProfile );
        }
    }

    private boolean busy = false;
    private final ArrayList<Link> links = new ArrayList<Link>();
    private Vector<PlugInStateChangedListener> stateChangedListeners;
    protected ResourceBundle res = null;
    private SMC smc = null;

    /**
     * Shared by all instances, keyed by plug-in class and not synchronized.
     */
    private static final HashMap<Class<?>, ResourceBundle> resourceBundles =
        new HashMap<Class<?>, ResourceBundle>();

    /**
     * Keyed by the class toString plus the icon name; entries are never removed.
     */
    private static final HashMap<String, Icon> icons =
        new HashMap<String, Icon>( 101 );

    private final Vector<ViewLayout> viewLayouts = new Vector<ViewLayout>();

    /**
     * Sets the {@link SMC} that is provided for this plugin.
     *
     * @param smc the {@link SMC} object that is provided for this plugin
     */
    @Override
    public void setSMC( SMC smc )
    {
        this.smc = smc;
    }

    /**
     * Gets the {@link SMC} that was provided for this plugin.
     *
     * @return SMC object, or null if none has been set
     */
    public SMC getSMC()
    {
        return smc;
    }

    public DefaultPlugIn()
    {
        stateChangedListeners = new Vector<PlugInStateChangedListener>();
    }

    /**
     * Retrieves the resources for this instance of plug-in.
     *
     * Automatically switches the resource bundle when the current locale has
     * changed.
     *
     *
     * @return  ResourceBundle as defined by initResources
     */
    @Override
    public ResourceBundle getResources()
    {
        Locale defaultLocale = Locale.getDefault();

        // Reloads when the default locale's language changes; a change of country or variant alone
        // keeps the cached bundle.
        if( res == null || localesDiffer(res.getLocale(), defaultLocale))
        {
            res = initResources( defaultLocale );
        }

        return res;
    }

    /**
     * This method compares two locales in SAF context. Besides comparing the
     * references it compares the language attributes of the locales.
     *
     * @return True if the locales differ.
     */
    private static boolean localesDiffer( Locale l1, Locale l2 )
    {
        // Both null counts as equal and exactly one null as different; otherwise only the language
        // is compared.
        boolean differ = (l1 != l2);
        if( l1 != null && l2 != null)
        {
            String l1lang = l1.getLanguage();
            String l2lang = l2.getLanguage();
            
            differ = (l1lang != l2lang) || 
                    (l1lang != null && l2lang != null) && !l1lang.equals(l2lang);
        }
        
        return differ;
    }

    /**
     * Returns a class level information whether the current installation is
     * main or enduser.
     *
     * @return true if the current installation uses main user profile
     */
    public static boolean isSMCMainUser()
    {
        return smcMainUser;
    }

    /**
     * Retrieves resources for a specific plug-in class. Makes a cache for them,
     * so the resources will be read only once.
     *
     * @param plugin Class of the plug-in.
     *
     * @return ResourceBundle for the plug-in.
     */
    public static ResourceBundle getResources(
            Class<? extends PlugInInterface> plugin )
    {
        // This class-level cache is separate from the per-instance res field and is refreshed only
        // on a language change.
        ResourceBundle result = resourceBundles.get( plugin );
        Locale defaultLocale = Locale.getDefault();

        if( result == null || localesDiffer(result.getLocale(), defaultLocale) )
        {
            String className = plugin.toString();

            // Standard class toString format is "<type> full_class_name".
          int typeEnd = className.indexOf( ' ' );
          int classEnd = className.lastIndexOf( '.' );
          // For "class com.x.MyPlugIn", classPath is "com.x" and the bundle name becomes
          // "com.x.res.MyPlugIn". A class in no package has no '.', so substring throws.
          String classPath = className.substring( typeEnd + 1, classEnd );

            result = ResourceBundle.getBundle( classPath + ".res" +
                    className.substring( classEnd ), defaultLocale,
                    plugin.getClassLoader() );

            resourceBundles.remove( plugin );
            resourceBundles.put( plugin, result );
        }

        return result;
    }

    /**
     * Initializes the resources of this plug-in.
     *
     * @param locale Locale to use for resources
     * @return  ResourceBundle
     *
     * @see PlugInInterface#getResources()
     */
    public abstract ResourceBundle initResources( Locale locale );

    /**
     * Retrieves a string from the plug-in resources.
     *
     * @param key   key to use
     * @param arguments
     *              arguments to perform for formatting the string
     *
     * @return formatted string, formatted from the key if not found
     */
    public String getString( String key, Object... arguments )
    {
        // The string, or the key when it is missing, is used as a MessageFormat pattern, so single
        // quotes in it act as quoting.
        return MessageFormat.format( getString( key ), arguments );
    }

    /**
     * Retrieves a string from the plug-in resources.
     *
     * @param key   key to use
     *
     * @return string found on resources or the key if not found
     */
    public String getString( String key )
    {
        ResourceBundle resourceBundle = getResources();

        if ( resourceBundle != null )
        {
            try
            {
                // A missing key is reported on stderr and the key itself is returned; a null
                // bundle also yields the key.
                return resourceBundle.getString( key );
            }
            catch ( MissingResourceException e )
            {
                System.err.println( getClass().getName() +
                        " can't find resource string for key: " + key );
                return key;
            }
        }

        return key;
    }

    /**
     * Retrieves the plugin icon by specified name.
     *
     * @param name name of the file
     *
     * @return icon
     */
    public Icon getIcon( String name )
    {
        Icon icon = null;

        if ( name != null )
        {
            Class<? extends DefaultPlugIn> plugin = this.getClass();
            // The class toString prefix keeps each plug-in class's icons apart in the shared
            // cache.
            String key = plugin.toString() + name;
            icon = icons.get( key );

            // While the plug-in has no resources, nothing is loaded or cached and null is
            // returned.
            if ( icon == null && getResources() != null )
            {
                String className = plugin.getName();
                String packageName =
                        className.substring( 0, className.lastIndexOf( '.' ) );
                // A leading '/' marks an absolute resource path; otherwise "a.png" in plug-in
                // com.x.P resolves to "/com/x/res/images/a.png".
                String resourceName = name.startsWith( "/", 0 ) ? name :
                        "/" + packageName.replace( '.', '/' ) +
                        "/res/images/" + name;

                // A missing image gets the placeholder of Icons.
                URL url = plugin.getResource( resourceName );
                icon = ( url != null ) ? new ImageIcon( url ) : Icons.getIcon( resourceName );
                icons.put( key, icon );
            }
        }

        return icon;
    }

    /**
     * Retrieves plug-in settings panels associated with this PlugIn.
     *
     * Plug-in may return one or more settings panels.
     *
     *
     * @return array of plug-in settings panels
     */
    @Override
    public PluginSettingsPanel[] getSettingsPanels()
    {
        return null;
    }

    /**
     * Creates an instance of {@link ShowSettingsAction} for this plugin
     * when it has settings panels.
     *
     * @return An instance of {@link ShowSettingsAction}, or null.
     */
    @Override
    public ShowSettingsAction[] getShowSettingsActions()
    {
        // Returns one action with a null second argument, and only when hasSettingsPanels is
        // overridden to return true.
        if( hasSettingsPanels() )
        {
            return new ShowSettingsAction[] { new ShowSettingsAction( this, null ) };
        }

        return null;
    }

    /**
     * Returns true if this PlugIn has settings panels.
     * By default returns false.
     *
     *
     * @return true if this PlugIn has settings panels
     */
    @Override
    public boolean hasSettingsPanels()
    {
        return false;
    }

    /**
     * Called when the application starts, after the layouts are loaded. Does nothing by default;
     * plugins override it to begin their work, for example to ask the user something.
     */
    public void start()
    {
    }

    @Override
    public boolean isReadyToExit()
    {
        return true;
    }

    /**
     * The default implementation always returns the value set with {@link #setBusy}.
     *
     * @return true if the plug-in is busy
     */
    @Override
    public boolean isBusy()
    {
        return busy;
    }

    /**
     * Sets the busy state of this plug-in. Fires the change if it has actually
     * occurred.
     *
     * @param newBusy true if the plug-in is busy
     *
     * @see #isBusy
     */
    public void setBusy( boolean newBusy )
    {
        // Listeners hear only a real change, but the state is assigned either way.
        boolean fireEvent = newBusy != busy;

        busy = newBusy;

        if( fireEvent )
        {
            firePlugInStateChangedEvent(
                    new PluginBusyStateChangedEvent( this, this, newBusy ) );
        }
    }

    /**
     * Sets the busy state of this plug-in and fires the event if the busy state
     * has actually changed.  Also sets the error message in case of the
     * error.
     *
     * @param newBusy   true if the plug-in is busy
     * @param errorMessage  error that has occurred or null
     */
    public void setBusy( boolean newBusy, String errorMessage )
    {
        // An error message passed without a state change never reaches listeners.
        boolean fireEvent = newBusy != busy;

        busy = newBusy;

        if( fireEvent )
        {
            firePlugInStateChangedEvent(
                    new PluginBusyStateChangedEvent( this, this, newBusy,
                    errorMessage ) );
        }
    }

    /**
     * Sets the busy state of this plug-in and fires the event if the busy state
     * has actually changed.  Also sets the exception in case of the
     * error.
     *
     * @param newBusy   true if the plug-in is busy
     * @param errorMessage  error that has occurred or null
     * @param exception exception that has occurred or null
     */
    public void setBusy( boolean newBusy, String errorMessage,
            Exception exception )
    {
        // Likewise, the message and exception reach listeners only when the state changes.
        boolean fireEvent = newBusy != busy;

        busy = newBusy;

        if( fireEvent )
        {
            firePlugInStateChangedEvent(
                    new PluginBusyStateChangedEvent( this, this, newBusy,
                    errorMessage, exception ) );
        }
    }

    /**
     * Adds listener, which listens for the events that notify about
     * changes in the PlugIn state.
     *
     * @param listener  PlugInStateChangedListener
     * @see PlugInStateChangedListener
     */
    @Override
    public void addPlugInStateChangedListener(
            PlugInStateChangedListener listener )
    {
        // Adding the same listener twice has no effect.
        if( !stateChangedListeners.contains( listener ) )
        {
            stateChangedListeners.add( listener );
        }
    }

    /**
     * Removes a state changed listener.
     *
     * @param listener listener to remove
     */
    public void removePlugInStateChangedListener(
            PlugInStateChangedListener listener )
    {
        stateChangedListeners.remove( listener );
    }

    /**
     * Fires a state changed event.
     *
     * @param event event to fire
     */
    @Override
    public void firePlugInStateChangedEvent(
            PluginStateChangedEvent event )
    {
        // Listeners must not add or remove listeners during dispatch, or the fail-fast iterator
        // throws ConcurrentModificationException.
        for( PlugInStateChangedListener listener : stateChangedListeners )
        {
            listener.plugInChanged( event );
        }
    }

    /**
     * Returns the plug-in's views that are available for the perspective.
     *
     * Override this method for plug-ins to return their views.
     *
     * @param p Current perspective
     *
     * @return  array of views belonging to this plug-in or view group of
     * this plug-in
     */
    @Override
    public IView[] getViews( Perspective p )
    {
        // By default returns an empty array, never null.
        return new IView[ 0 ];
    }

    /**
     * Adds new ViewLayout object to this plug-in.
     *
     * @param newViewLayout new ViewLayout object
     */
    void addLayout( ViewLayout newViewLayout )
    {
        viewLayouts.add( newViewLayout );
    }

    /**
     * Returns layouts that are available in this plug-in for the perspective.
     *
     * @return  layouts of this plug-in
     */
    @Override
    public ViewLayout[] getLayouts()
    {
        // Returns a new array, so changing it does not affect the plug-in.
        return viewLayouts.toArray(
                new ViewLayout[ viewLayouts.size() ] );
    }

    /**
     * Returns an icon for the plug-in.
     *
     * @return icon or null if not available
     */
    @Override
    public Icon getIcon()
    {
        return null;
    }

    /**
     * Returns all Link objects defined for this plug-in.
     * @return an array of Links
     */
    @Override
    public Link[] getLinks()
    {
        // Returns a new array, so changing it does not affect the plug-in.
        return links.toArray( new Link[ links.size() ] );
    }

    /**
     * Adds new link to the plug-in.
     *
     * @param newLink link to add.
     */
    public void addLink( Link newLink )
    {
        links.add( newLink );
    }
}
