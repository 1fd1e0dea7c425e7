package com.renlerex.saf.core.ui;

import com.renlerex.saf.core.util.UrlAndName;
import com.renlerex.util.extensions.ExtensionInterface;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The tutorial videos of a view layout, read from the layout's "videos" element:
 * {@code <videos><video name="..." url="..."/></videos>}.
 */
@ExtensionInterface
public class LayoutVideos
{
    private static final Logger LOGGER = LoggerFactory.getLogger(LayoutVideos.class);

    private final Element element;

    private final Vector<LayoutVideo> videos = new Vector<LayoutVideo>();

    /**
     * @param videosElement the "videos" element, or null when the layout has none
     */
    public LayoutVideos(Element videosElement)
    {
        element = (videosElement != null) ? videosElement : new Element("videos");
        for (Object o : element.getChildren("video"))
        {
            Element video = (Element) o;
            String url = video.getAttributeValue("url");
            try
            {
                if (url != null)
                {
                    videos.add(new LayoutVideo(new URL(url), video.getAttributeValue("name", url)));
                }
            }
            catch (MalformedURLException e)
            {
                LOGGER.warn("Bad video address {}", url);
            }
        }
    }

    public Vector<LayoutVideo> getVideos()
    {
        return videos;
    }

    /**
     * The "videos" element, taken off its current parent so that it can be added to another.
     */
    public Element getElement()
    {
        element.detach();
        return element;
    }

    /**
     * A tutorial video.
     */
    public static final class LayoutVideo extends UrlAndName
    {
        public LayoutVideo(URL url, String name)
        {
            super(url, name);
        }
    }
}
