/*
 * Wraps a JDOM element that describes how views are arranged and exposes the layout's name, a
 * display name of at most 25 characters plus dots, and the unique ids of the views it holds. A
 * layout is either read from saved XML, where an optional videos child fills the video list, or
 * built from a name and icon, optionally with one view element. Display names are looked up as
 * resources keyed by the name with non-word characters replaced by underscores, falling back to
 * the name itself. Renaming fires a displayName property change and rewrites the element's name
 * attribute.
 */
package com.renlerex.saf.core.ui;

import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.IView;
import com.renlerex.util.extensions.ExtensionInterface;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;

import javax.swing.Icon;

import org.jdom.Element;

/**
 * A helper class which represents a view layout.
 * 
 *
 */
@ExtensionInterface
public class ViewLayout implements PersistentComponent
{
    public static final String XML_ELEMENT_NAME = "layout";

    private String name;

    private String displayName;

    private final Icon icon;

    private Element element = null;

    private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    private LayoutVideos layoutVideos;
    
    private boolean hasVideos = false;

    /**
     * @param viewLayout layout xml to load
     */
    public ViewLayout(Element viewLayout)
    {
        this.element = viewLayout;
        // A missing name attribute gives the fallback name ViewLayout. The icon is null for every
        // layout read from XML.
        name = element.getAttributeValue("name", "ViewLayout");
        icon = null;
        

        // getChild returns null when there is no videos child, and hasVideos is set only when at
        // least one video was read.
        layoutVideos = new LayoutVideos(element.getChild("videos"));
        if (layoutVideos.getVideos().size() > 0) {
            setHasVideos(true);
        }

        String tempDisplayName = name;
        try {
            // For example, a layout named My Layout-1 is looked up as My_Layout_1, because \\W
            // matches every character except letters, digits and underscore.
            final String resourceName = name.replaceAll("\\W", "_");
            tempDisplayName = Application.getResources().getString(resourceName);
        } catch (MissingResourceException mre) {
            // resource undefined, the layout name is used as display name.
        }
        // Names longer than 25 characters are cut to their first 25 and followed by three dots, so
        // a 30-character name shows as 28 characters.
        if (tempDisplayName.length() > 25) {
            tempDisplayName = tempDisplayName.substring(0, 25) + "...";
        }

        displayName = tempDisplayName;
    }

    
    /**
     * @param name layout name
     * @param icon icon
     */
    public ViewLayout(String name, Icon icon)
    {
        this.name = name;
        this.icon = icon;

        // layoutVideos stays null on this path, and setElement checks for that before attaching
        // videos.
        element = new Element(XML_ELEMENT_NAME);
        element.setAttribute("name", name);

        String tempDisplayName = name;
        try {
            final String resourceName = name.replaceAll("\\W", "_");
            tempDisplayName = Application.getResources().getString(resourceName);
        } catch (MissingResourceException mre) {
            // resource undefined, the layout name is used as display name.
        }
        if (tempDisplayName.length() > 25) {
            tempDisplayName = tempDisplayName.substring(0, 25) + "...";
        }

        displayName = tempDisplayName;
    }

    public void addPropertyChangedListener(PropertyChangeListener listener)
    {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    /**
     * @param v IView
     */
    public ViewLayout(IView v)
    {
        // Delegating first creates the layout element. The single view element is then added
        // directly under it, which getViewIds reads as the one-view case.
        this(v.getName(), v.getIcon());
        Element view = new Element("view");
        view.setAttribute("uniqueId", v.getUniqueId());
        element.addContent(view);
    }

    public String getName()
    {
        return name != null ? name : "";
    }

    public boolean hasVideos()
    {
        return hasVideos;
    }
    
    public void setHasVideos(boolean hasVideos)
    {
        this.hasVideos = hasVideos;
    }
    
    public LayoutVideos getLayoutVideos()
    {
        return layoutVideos;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String newName)
    {
        // Listeners receive the old and new display names, and nothing is fired when they are
        // equal. Afterwards name and the XML attribute take the new value without truncation, so
        // getName and toString change too.
        String oldName = displayName;
        displayName = newName;
        propertyChangeSupport.firePropertyChange("displayName", oldName, newName);
        element.setAttribute("name", displayName);
        name = displayName;
    }

    public Icon getIcon()
    {
        return icon;
    }

    @Override
    public Element getElement()
    {
        return element;
    }

    /**
     * @return an array of the view ids.
     */
    public String[] getViewIds()
    {
        // Ids are collected in this order: every view under the top split tree, then a direct view
        // child, then the view inside each window child. A view without uniqueId adds the text
        // undefined, and duplicates are kept.
        ArrayList<String> viewIds = new ArrayList<String>();
        if (element != null) {
            Element split = element.getChild("split");
            if (split != null) {
                // There are more than one view
                collectViewIds(split, viewIds);
            }
            Element view = element.getChild("view");
            if (view != null) {
                // There is one view.
                viewIds.add(view.getAttributeValue("uniqueId", "undefined"));
            }
            for (Element window : (List<Element>) element.getChildren("window")) {
                view = window.getChild("view");
                if (view != null) {
                    // There is one view inside a window.
                    viewIds.add(view.getAttributeValue("uniqueId", "undefined"));
                }
            }
        }

        return viewIds.toArray(new String[viewIds.size()]);
    }

    /**
     * The walk is depth first: at each split, its direct view ids come before those of its nested
     * splits.
     */
    private void collectViewIds(Element e, ArrayList<String> viewIds)
    {
        List<Element> children = e.getChildren("view");
        for (Element child : children) {
            viewIds.add(child.getAttributeValue(("uniqueId"),
                                                "undefined"));
        }
        children = e.getChildren("split");
        for (Element child : children) {
            collectViewIds(child, viewIds);
        }
    }

    public void setElement(Element e)
    {
        // Videos are appended to the new element before it replaces the old one. The current name
        // is then copied onto it so the layout keeps its name.
        if (layoutVideos != null) {
            e.addContent(layoutVideos.getElement());
        }
        this.element = e;
        this.element.setAttribute("name", getName());
    }

    @Override
    public String toString()
    {
        // Returns the raw name, which can be null, whereas getName substitutes an empty string.
        return name;
    }
}
