package com.renlerex.saf.plugins.itoplugin.data;

import com.renlerex.sae.redox.Model;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * A <code>Model</code> extension for storing ITO specific data in the
 * global model.<br>
 */
@ExtensionInterface
public class ItoModel extends Model
{
	private static final long serialVersionUID = -5516672506991168633L;

	/** The active settings object */
	private ItoSettings activeSettings = null;

	/** Returns the list of ItoSettings for this model */
	public ItoSettings[] getItoSettings()
	{
		return findAll(ItoSettings.class);
	}

	/** Adds new ItoSettings to this model */
	public boolean addItoSettings(ItoSettings settings)
	{
		// Settings already in this model are not added again, and false is returned.
		if (settings != null && settings.getModel() != this)
		{
			add(settings);
			return true;
		}
		return false;
	}

	/** Removes ItoSettings from this model */
	public boolean removeItoSettings(ItoSettings settings)
	{
		if (settings != null)
		{
			// Returns true for any non-null settings. The active reference is cleared so it never
			// points at the removed settings.
			settings.delete();
			// Clears active settings
			if (activeSettings == settings)
			{
				activeSettings = null;
			}
			return true;
		}
		return false;
	}

	/** Indicates whether this model has a active settings */
	public boolean hasActiveSettings()
	{
		return activeSettings != null;
	}

	/** Returns the active settings of this model */
	public ItoSettings getActiveSettings()
	{
		return activeSettings;
	}

	/** Sets the active settings of this model */
	public void setActiveSettings(ItoSettings settings)
	{
		this.activeSettings = settings;
	}

	/** Writes this ITO model, dropping the active settings if they were deleted. */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// Deleted active settings are dropped before writing, so they are not stored as active.
		if (activeSettings != null && activeSettings.isDeleted())
		{
			activeSettings = null;
		}
		out.defaultWriteObject();
	}

	/** Reads this ITO model; settings stored in an old "settingsList" field are added to the model. */
	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// Fields are read one by one so that streams with a "settingsList" field can still be
		// read.
		ObjectInputStream.GetField fields = in.readFields();
		activeSettings = (ItoSettings)fields.get("activeSettings", null);
		// The field is read only when the stream declares it. Each stored settings object is added
		// to this model.
		if (fields.getObjectStreamClass().getField("settingsList") != null)
		{
			for (ItoSettings s : (List<ItoSettings>)fields.get("settingsList", null))
			{
				add(s);
			}
		}
	}
}
