/*
 * Represents a link entity that holds a URL string, an optional topic, a relative flag, a file
 * flag and a list of visibility filters. File links whose path is not absolute are resolved
 * against the directory of the root model's file, and that resolved file drives the validity
 * checks, relative-path rewriting and opening. Validity is cached in a transient byte that setUrl
 * and setIsFile reset, so the disk check repeats only after the URL or file flag changes. Links
 * built from a template keep the template and entity and open through the template. Equality and
 * hashing use only the two flags, the topic and the URL.
 */
package com.renlerex.sae.redox;

import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.util.BrowserLauncher;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.plugins.hyperlinkplugin.HyperlinkTemplate;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

@ExtensionInterface
public class Hyperlink extends Entity
{
	private static final long serialVersionUID = -3647475557964524858L;

	private String url;
    private String topic;
    private ArrayList<HyperlinkFilter<Item>> filters = new ArrayList<>(); 
    private boolean isRelative = false;
    private boolean isFile; // Tells whether the url refers to a file
    /**
     * Because the field is transient, it reads back as 0 after deserialization, so the next
     * isValid call checks the disk again.
     */
    private transient byte validityState = 0; // 0 - not defined; 1 - valid; 2 - doesn't exist
    /**
     * Template and entity are not serialized, so a deserialized link has a null template and
     * open() falls back to the file or URL path.
     */
    private transient HyperlinkTemplate template;
    private transient SEntity entity;
    
    public Hyperlink(String url, String topic, boolean relative, boolean file,
            HyperlinkFilter<Item> filter)
    {
        // Routed through setUrl so that Windows separators are normalized and the validity cache
        // starts at 0.
        setUrl(url);
        this.topic = topic;
        this.isRelative = relative;
        this.isFile = file;
        if (filter != null) {
            filters.add(filter);
        }
    }
    
    public Hyperlink(Hyperlink other)
    {
        this.url = other.url;
        this.topic = other.topic;
        this.isRelative = other.isRelative;
        this.isFile = other.isFile;
        // The filter list is shared rather than copied, so adding or removing a filter through
        // either link changes both.
        this.filters = other.filters;
        this.validityState = other.validityState;
        this.template = other.template;
        this.entity = other.entity;
    }

	public Hyperlink(String url, String topic, boolean relative, boolean file,
			Collection<HyperlinkFilter<Item>> filters)
	{
		// The cast selects the single-filter constructor, and null there adds nothing. Each filter
		// in the collection is then appended in order, and duplicates are kept.
		this(url, topic, relative, file, (HyperlinkFilter<Item>) null);
		for(HyperlinkFilter<Item> filter : filters) {
			this.addFilter(filter);
		}
	}

    public Hyperlink(HyperlinkTemplate hyperlink, SEntity entity)
    {
        // The URL is computed from the template once, at construction. These links are neither
        // relative nor file links, and they carry the fixed filter.
        this(hyperlink.getURL(entity), hyperlink.getTopic(), false, false,
         HyperlinkFilter.FixedFilter.INSTANCE);
        this.entity = entity;
        this.template = hyperlink;
    }

    @Override
    public String getDisplayName()
    {
        // An empty topic counts as missing: topic "" with URL "a.txt" displays "a.txt".
        if (topic != null && topic.length() > 0) {
            return topic;
        } else {
            return url;
        }
    }
    
    public String getUrl() 
    {
        return url;
    }

    /**
     * An absolute path is returned whatever the file flag says. A relative path resolves only for
     * file links whose root model has a file with a parent directory; otherwise the result is
     * null.
     */
    File getAbsoluteFile() 
    {
        File f = new File(url);
        if (f.isAbsolute()) {
            return f;
        }
        else 
        if (isFile()) {
            Model model = getModel();
            File root = model.getRootModel().getFile();
            if (root != null && root.getParent() != null) {
                return Utils.getAbsoluteFromRelativePath(url, root.getParentFile());
            }
        }
        return null;
    }

    /**
     * The URL is rewritten only when it resolves to a file, and the isRelative flag is left
     * unchanged.
     */
    public void setRelativeTo(File directory) 
    {
        File f = getAbsoluteFile();
        if (f != null) {
            setUrl(Utils.getRelativePath(f, directory));
        }
    }
    
    public void setUrl(String url)
    {
        // On Windows, "docs\a.txt" becomes "docs/a.txt".
        if (Utils.isWindows) {
            url = url.replace('\\', '/');
        }
        this.url = url;
        validityState = 0;
    }
    
    public String getTopic()
    {
        return topic;
    }
    
    public void setTopic(String topic)
    {
        this.topic = topic;
    }
    
    /**
     * Add a visibility filter.
     * 
     * @param filter the filter to add
     */
    public void addFilter(HyperlinkFilter<Item> filter)
    {
        // Duplicates are allowed, and removeFilter drops only the first matching entry.
        filters.add(filter);
    }
    
    /**
     * Remove a visibility filter
     * @param filter the filter to remove
     */
    public void removeFilter(HyperlinkFilter<Item> filter)
    {
        filters.remove(filter);
    }
    
    public boolean hasFilter(HyperlinkFilter<Item> filter)
    {
        return filters.contains(filter);
    }
    
    public Collection<HyperlinkFilter<Item>> getFilters()
    {
        // The view is read-only; change the filters through addFilter and removeFilter.
        return Collections.unmodifiableList(filters);
    }
    
    public boolean isRelative()
    {
        return isRelative;
    }

    public void setRelative(boolean isRelative)
    {
        this.isRelative = isRelative;
    }
    
    public void setIsFile(boolean pIsFile) 
    {
        isFile = pIsFile; 
        validityState = 0;
    }
    
    /**
     * Tells whether the url refers to a file.
     * @return true for file hyperlinks
     */
    public boolean isFile()
    {
        return isFile;
    }

    public boolean isValid()
    {
        // Non-file links always count as valid.
        if (isFile) {
            if (validityState == 0) {
                File absoluteFile = getAbsoluteFile();
                // A file link that cannot be resolved is cached as 2, the same as a missing file.
                validityState = absoluteFile != null && absoluteFile.exists()? (byte)1: (byte)2;
            }
            return (validityState == 1);
        }
        return true;//TODO: check a connection?      
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false; filters, template
        // and entity are ignored, as they are in equals.
        result = prime * result + (isFile ? 1231: 1237);
        result = prime * result + (isRelative ? 1231: 1237);
        result = prime * result + ((topic == null)? 0: topic.hashCode());
        result = prime * result + ((url == null)? 0: url.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison, so an instance of a subclass never equals a plain Hyperlink.
        if (getClass() != obj.getClass()) {
            return false;
        }
        Hyperlink other = (Hyperlink)obj;
        if (isFile != other.isFile) {
            return false;
        }
        if (isRelative != other.isRelative) {
            return false;
        }
        if (topic == null) {
            if (other.topic != null) {
                return false;
            }
        }
        else if (!topic.equals(other.topic)) {
            return false;
        }
        if (url == null) {
            if (other.url != null) {
                return false;
            }
        }
        else if (!url.equals(other.url)) {
            return false;
        }
        return true;
    }    
    
    public void open() throws IOException {
    	// The template takes precedence. Without one, the resolved file is opened if there is one,
    	// and otherwise the raw URL string is opened.
    	if(template != null) {
    		template.open(entity);
    	}
    	else {
			File absoluteFile = getAbsoluteFile();
			if (absoluteFile != null) {
				BrowserLauncher.openURL(absoluteFile);
			}
			else {
				BrowserLauncher.openURL(getUrl());
			}
    	}
	}

    /**
     * Returns hyperlinks as array sorted according to their display names.
     * 
     * @param hyperlinks collection of hyperlinks
     * @return array of hyperlinks
     */
    public static Hyperlink[] getSortedHyperlinks(Collection<Hyperlink> hyperlinks)
    {
        Hyperlink[] links = hyperlinks.toArray(new Hyperlink[hyperlinks.size()]);
        // The input collection is not changed; only the new array is sorted.
        Arrays.sort(links, DISPLAY_NAME_COMPARATOR);

        return links;
    }

    public boolean isAbsoluteUrl()
    {
        // Web links always return false here, even when their URL is absolute.
        if (isFile()) {
            return new File(url).isAbsolute();
        }
        return false;
    }

}
