package com.renlerex.saf.plugins.filteringplugin;

import com.renlerex.icons.Icons;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.ApplicationPaths;
import com.renlerex.saf.core.DefaultPlugIn;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.ui.SafOpenDialog;
import com.renlerex.saf.plugins.cadplugin.CadPluginStateChangedEvent;
import com.renlerex.saf.plugins.cadplugin.CadPluginStateEventTypes;
import com.renlerex.saf.plugins.filteringplugin.properties.PropertyAccessor;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateEventTypes;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

@ExtensionInterface
public final class FilteringPlugin extends DefaultPlugIn
{
	private static FilteringPlugin instance = null;
	private File latestFilterFolder = null;
	private File filterFolder;

	private FilteringView view = null;
	private PropertyAccessor propertyAccessor = null;

	/**
	 * @return The singleton instance of FilteringPlugin.
	 */
	public static FilteringPlugin getInstance()
	{
		// Created on first call without synchronization. ClassAndPropertyFilter calls this when
		// its class is initialised.
		if (instance == null)
		{
			instance = new FilteringPlugin();
		}
		return instance;
	}

	/**
	 * Constructor.
	 */
	private FilteringPlugin()
	{
		// Runs once per instance, so the icon is registered when the singleton is created.
		SafOpenDialog.registerIcon(".filter", Icons.getIcon("/icons/file/filter_16x16.png"));
	}

	@Override
	public ResourceBundle initResources(Locale aLocale)
	{
		return ResourceBundle.getBundle("com.renlerex.saf.plugins.filteringplugin.res.FilteringPlugin", aLocale);
	}

	@Override
	public void exit()
	{
	}

	@Override
	public void update(PluginStateChangedEvent aEvent)
	{
		boolean modelSwitched = false;

		if (aEvent instanceof ModelHandlingPluginStateChangedEvent
			&& aEvent.getPlugin() == ProductModelHandlingPlugin.getInstance())
		{
			ModelHandlingPluginStateChangedEvent mhEvent = (ModelHandlingPluginStateChangedEvent) aEvent;
			ModelHandlingPluginStateEventTypes modelEventType = mhEvent.getType();

			if (modelEventType == ModelHandlingPluginStateEventTypes.MODEL_OPENED)
			{
				modelSwitched = true;
			}
			else if (modelEventType == ModelHandlingPluginStateEventTypes.MODEL_CLOSED)
			{
				modelSwitched = true;
			}
			else if (modelEventType == ModelHandlingPluginStateEventTypes.MODEL_MODIFIED)
			{
				modelSwitched = true;
			}
		}
		else if (aEvent instanceof CadPluginStateChangedEvent
			&& ((CadPluginStateChangedEvent) aEvent).getType().equals(CadPluginStateEventTypes.IMPORT_ENDED))
		{
			modelSwitched = true;
		}
		// The view receives every event before any reset.
		getView().update(aEvent);
		if (modelSwitched)
		{
			// Opening, closing or modifying a model, or finishing a CAD import, invalidates the
			// cached discrete property values.
			getPropertyAccessor().resetDiscretePropertyValues();
		}
	}

	/**
	 * @return The Swing view object associated with this plugin.
	 */
	public FilteringView getView()
	{
		if (view == null)
		{
			view = new FilteringView();
		}
		return view;
	}

	/**
	 * @param anEntityClass
	 *            The Entity class to check.
	 * @return Whether the Entity class is supported in this plugin.
	 */
	public static boolean isSupportedClass(Class<?> anEntityClass)
	{
		// Subclasses of SElement and SSpace are accepted too.
		return SElement.class.isAssignableFrom(anEntityClass) || SSpace.class.isAssignableFrom(anEntityClass);
	}

	/**
	 * @param anEntityClass
	 *            The Entity class to check. This must be a class that responds to <code>true</code> when
	 *            calling {@link #isSupportedClass(Class)}.
	 * @return The list of filterable properties for the Entity class.
	 */
	public PropertyReference[] getPropertiesForClass(Class<?> anEntityClass)
	{
		return getPropertyAccessor().getProperties(anEntityClass);
	}

	/**
	 * @return The PropertyAccessor for this plugin.
	 */
	public PropertyAccessor getPropertyAccessor()
	{
		if (propertyAccessor == null)
		{
			propertyAccessor = new PropertyAccessor();
		}
		return propertyAccessor;
	}

	/**
	 * Set the PropertyAccessor for this plugin.
	 *
	 * @param aPropertyAccessor
	 *            A property accessor.
	 */
	public void setPropertyAccessor(PropertyAccessor aPropertyAccessor)
	{
		propertyAccessor = aPropertyAccessor;
	}

	/**
	 * @return The latest directory used for loading or saving filter configurations.
	 */
	public File getLatestFilterFolder()
	{
		if (latestFilterFolder == null)
		{
			// Falls back to the user data directory if the filter folder does not exist yet. The
			// result is cached even if the folder appears later.
			latestFilterFolder = getFilterFolder();
			if (!latestFilterFolder.exists())
			{
				latestFilterFolder = Application.getUserDataDirectory();
			}
		}
		return latestFilterFolder;
	}

	/**
	 * @return Directory where saved filter files are defined.
	 */
	public File getFilterFolder()
	{
		if (filterFolder == null)
		{
			// The default lives under the user data directory, named by the FILTERS.DIR resource.
			// The "filter_directory" path setting can override it, and the result is cached.
			String path = new File(Application.getUserDataDirectory(), getString("FILTERS.DIR")).getAbsolutePath();
			filterFolder = new File(ApplicationPaths.getPath("filter_directory",path));
		}
		return filterFolder;
	}

	/**
	 * Sets the latest directory used for loading or saving filter configurations. If the given file is not
	 * a directory, its parent directory is used.
	 *
	 * @param selectedDirectory
	 *            Selected directory.
	 */
	public void setLatestFilterFolder(File selectedDirectory)
	{
		if (selectedDirectory != null)
		{
			latestFilterFolder = selectedDirectory;
			if (!latestFilterFolder.isDirectory())
			{
				// A plain file is replaced by its parent. If there is no parent this becomes null,
				// and the next getLatestFilterFolder recomputes the default.
				latestFilterFolder = latestFilterFolder.getParentFile();
			}
		}
	}
}
