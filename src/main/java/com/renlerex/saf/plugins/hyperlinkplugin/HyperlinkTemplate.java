/*
 * Describes a hyperlink template: a topic, an optional entity filter, a user script and a Type
 * that decides how the computed address is opened. open(entity) calls getURL, which compiles the
 * stored script into a UrlGetter through JavaScriptUtils on first use and caches it until
 * setJavaScript replaces the script. The resulting string is then handed to the browser launcher
 * or the runtime process launcher, depending on the type. The modified flag, the resource and the
 * compiled getter are transient, so they are not serialized and the getter is rebuilt after
 * loading.
 */
package com.renlerex.saf.plugins.hyperlinkplugin;

import com.renlerex.resource.Resource;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.util.BrowserLauncher;
import com.renlerex.saf.core.javascript.JavaScriptUtils;
import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter;
import com.renlerex.saf.plugins.filteringplugin.TotalFilter;
import com.renlerex.sai.pmi.IObject;
import com.renlerex.sai.pmi.Savable;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.List;

import javax.script.ScriptException;

/**
 * A hyperlink is a web address or executable that corresponds to a model object/entity. The user
 * may open the hyperlink to go to the resource that corresponds to the object.
 * 
 */
@ExtensionInterface
public final class HyperlinkTemplate implements IObject, Savable, Serializable
{
	private static final long serialVersionUID = -118043466914727107L;
        
    /**
     * Function signature passed to JavaScriptUtils.getInterface when binding the script to
     * UrlGetter.
     */
    public static final String JAVASCRIPT_FUNCTION = "function geUrl(entity)";

	/**
	 * Java view of the user script; the script may return any object, and getURL converts a
	 * non-null result to a string.
	 */
	public interface UrlGetter
	{
		Object getUrl(SEntity entity);
	}
	
	/**
	 * Decides what open() does with the URL: Url goes to BrowserLauncher, Executable to
	 * Runtime.exec, and StandAlone does nothing there.
	 */
	public enum Type
	{
		Url, // open url with the default browser
		Executable, // execute file in command line
		StandAlone;
		
		private final String description;
		private final String localizedName;
		
		{
			// Runs once per constant when the enum loads, so HyperlinkPlugin.getInstance() must
			// already be usable then; keys are built from the constant name, e.g.
			// "Url.SHORT_DESCRIPTION" and "Url.NAME".
			description = HyperlinkPlugin.getInstance().getString(this.name() + ".SHORT_DESCRIPTION");
			localizedName = HyperlinkPlugin.getInstance().getString(this.name() + ".NAME");;
		}
		
		public String getDescription()
		{
			return description;
		}
		
		@Override
		public String toString()
		{
			// getDisplayName concatenates getType(), so it shows this localized name.
			return localizedName;
		}		
	}

	private String topic;
	private TotalFilter filter;
	private String javaScript;
	private Type type;
	
	/**
	 * Compiled script cache; it is not serialized, so it is recompiled lazily after loading, and
	 * setJavaScript clears it.
	 */
	private transient UrlGetter urlGetter;
	private transient boolean modified = false;
	private transient Resource resource = null;   
    private boolean savable = true;
	
	public HyperlinkTemplate()
	{
		super();
	}
	
	/**
	 * The param argument is ignored and url becomes the topic; javaScript stays null, so
	 * getJavaScript supplies its default function.
	 */
	public HyperlinkTemplate(String url, String param, List<ClassAndPropertyFilter> filters, Type type) // remove param
	{
		super();
		
		topic = url;
		this.type = type;
		setFilters(filters);
	}
	
	public boolean isModified()
	{
		return modified;
	}

	public void setModified(boolean modified)
	{
		this.modified = modified;
	}
	
	public void setResource(Resource resource)
	{
		this.resource = resource;
	}

	public Resource getResource()
	{
		return resource;
	}

	public void setFilters(List<ClassAndPropertyFilter> filters)
	{
		// Construct the filter from the list.
		if (filters == null || filters.isEmpty())
		{
			// A null or empty list stores no filter, so getTotalFilter falls back to the plugin's
			// supported-classes filter.
			this.filter = null;
		}
		else
		{
			this.filter = new TotalFilter(filters);
		}
	}

	public EntityFilterInterface getTotalFilter()
	{
		return filter != null ? filter : HyperlinkPlugin.SUPPORTED_CLASSES_FILTER;
	}
	
	public void setTopic(String topic)
	{
		this.topic = topic;
	}

	public String getTopic()
	{
		return topic;
	}

	public void setJavaScript(String javaScript)
	{
		// Stored in the form produced by encryptJavaScript and reversed in getJavaScript; clearing
		// the getter forces the next getURL to compile the new text.
		this.javaScript = JavaScriptUtils.encryptJavaScript(javaScript);
		this.urlGetter = null;
	}

	public String getJavaScript()
	{
		if (javaScript == null)
		{
			// With no script set, a fixed default getUrl function is returned and is what gets
			// compiled.
			return "function getUrl(entity) {\r\n" +
				"\treturn \"www.vendor.example\";\r\n" +
				"}";
		}
		return JavaScriptUtils.decryptJavaScript(javaScript);
	}

	public void setType(Type type)
	{
		this.type = type;
	}

	public Type getType()
	{
		return type;
	}

	private UrlGetter getUrlGetter()
	{
		// Cached only on success; after a ScriptException or NoSuchMethodError the trace is
		// printed, the field stays null, and compilation is retried on every later call.
		if (urlGetter == null)
		{
			try
			{
				urlGetter = 
					JavaScriptUtils.getInterface(UrlGetter.class, getJavaScript(), JAVASCRIPT_FUNCTION);
			}
			catch (NoSuchMethodError e)
			{
				e.printStackTrace();
			}
			catch (ScriptException e)
			{
				e.printStackTrace();
			}
		}

		return urlGetter;
	}
	
	public String getURL(SEntity entity)
	{
		UrlGetter getter = getUrlGetter();
		if (getter != null)
		{
			Object obj = getter.getUrl(entity);
			// A number result 42 becomes "42"; a missing getter or a null result yields null.
			return obj != null ? obj.toString() : null;
		}
		return null;
	}	
	
	public void open(SEntity entity)
	{
		String url = getURL(entity);
		
		try
		{
			// type must be set before calling, since switching on a null enum throws
			// NullPointerException.
			switch (type)
			{
				case Url :
					BrowserLauncher.openURL(url);
					break;
					
				case Executable :
					Runtime.getRuntime().exec(url);
					break;
					
				case StandAlone :
					
					break;
					
				default :					
					break;
			}
		}
		catch (IOException e)
		{			
			// Launch failures are printed, not rethrown, so callers get no signal.
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString()
	{
		return getTopic();
	}

	@Override	
	public boolean isDeleted()
	{
		return false;
	}

	@Override	
	public String getDisplayName()
	{
		// For topic "Docs" with type Url this gives "Docs (" plus the localized name of Url plus
		// ")".
		return getTopic() + " (" + getType() + ")";
	}

    @Override
    public boolean isSavable()
    {
        return savable;
    }
    
    @Override
    public void setSavable(boolean savable)
    {
        this.savable = savable;
    }
    
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
    {
        // Saved templates are always savable
        this.savable = true;
        
        stream.defaultReadObject();
    }
    
}
