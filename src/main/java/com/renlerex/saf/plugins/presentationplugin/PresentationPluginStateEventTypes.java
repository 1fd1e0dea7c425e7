package com.renlerex.saf.plugins.presentationplugin;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Each constant is one shared instance, so an event type is checked by identity (==) rather than
 * by equals; no two constants compare equal.
 */
@ExtensionInterface
public class PresentationPluginStateEventTypes
{
	/**
	 * The single instance of the type representing the addition of a slide to a presentation. Not
	 * all data of the slide is filled yet but the slide has been created.
	 */
	public static final PresentationPluginStateEventTypes SLIDE_ADDED = new PresentationPluginStateEventTypes();

	/**
	 * The single instance of the type representing a change in the data of a slide.
	 */
	public static final PresentationPluginStateEventTypes SLIDE_DATA_CHANGED = new PresentationPluginStateEventTypes();

	/**
	 * The single instance of the type representing a change in the selected slide(s).
	 */
	public static final PresentationPluginStateEventTypes SLIDE_SELECTION_CHANGED = new PresentationPluginStateEventTypes();

	/**
	 * The single instance of the type representing a change in the marking state of a slide.
	 */
	public static final PresentationPluginStateEventTypes SLIDE_MARKING_CHANGED = new PresentationPluginStateEventTypes();

	/**
	 * The single instance of the type representing the adding of a comment to selected slide or
	 * slides.
	 */
	public static final PresentationPluginStateEventTypes COMMENT_ADDED = new PresentationPluginStateEventTypes();
	
	/**
	 * The single instance of the type representing the renaming of a presentation.
	 */
	public static final PresentationPluginStateEventTypes PRESENTATION_RENAMED = new PresentationPluginStateEventTypes();

	/**
	 * Protected so only this class and subclasses can add types; every new instance becomes a
	 * separate event type.
	 */
	protected PresentationPluginStateEventTypes()
	{
	}
}
