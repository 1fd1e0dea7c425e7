package com.renlerex.icons;

import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static utility class for getting the in-built icons.
 */
@ExtensionInterface
public final class Icons {

	private static final Map<String, ImageIcon> ICON_CACHE = new HashMap<>();
    private static final Logger LOGGER = LoggerFactory.getLogger(Icons.class);

	// alpha applied to disabled icons
	private static double disabledAlpha = 0.6;

	private Icons(){

	}

	/**
	 * Gets the icon instance for the given key. The given key is a path relative to the packages
	 * root, i.e. the com.renlerex.icons package.
	 *
	 * @param key The path of the icon resource
	 * @return The ImageIcon instance corresponding to the key
	 */
	public static ImageIcon getIcon( String key ){
		// HashMap is not thread-safe, so the lock makes the lookup, load and put one step and each
		// key is resolved only once.
		synchronized ( ICON_CACHE ) {
			if (!ICON_CACHE.containsKey( key ) ) {

				ImageIcon icon;
				// A key without a leading slash resolves relative to this class's package.
				URL iconURL = Icons.class.getResource( key );

				if ( iconURL != null ){
					icon = new ImageIcon( iconURL );
				} else {
					LOGGER.error( "Missing icon {}", key );
					icon = createPlaceholderIcon( key );
				}

				// Missing resources are cached too, so the error is logged once per key and later
				// calls reuse the same placeholder.
				ICON_CACHE.put( key, icon );
			}
			return ICON_CACHE.get( key );
		}

	}

	/**
	 * Return the disabled version of the icon.
	 *
	 * @param icon The Icon to create the disabled version of
	 * @return The disabled version of the original icon
	 */
	public static Icon getDisabledIcon( Icon icon ){
		return getIcon(icon, disabledAlpha);
	}

	/**
 	 * Return an icon that has the given disabled alpha value
	 *
	 * @param icon The icon to create the alternate icon of
	 * @param disabledAlpha the alpha of the icon
	 * @return the icon with the given alpha
	 */
	public static Icon getIcon(Icon icon, double disabledAlpha) {
		return new AlphaIcon( icon, disabledAlpha );
	}

	/**
	 * Returns an empty transparent ImageIcon used in place of an icon whose resource is missing,
	 * of the size the key names (e.g. "_32x32.png"), else 16 by 16.
	 *
	 * @return a new ImageIcon instance
	 */
	private static ImageIcon createPlaceholderIcon( String key ){
		Matcher size = Pattern.compile( "(\\d+)x(\\d+)\\." ).matcher( key );
		boolean sized = size.find();
		// A new ARGB image starts fully transparent.
		return new ImageIcon( new BufferedImage( sized ? Integer.parseInt( size.group( 1 ) ) : 16,
			sized ? Integer.parseInt( size.group( 2 ) ) : 16, BufferedImage.TYPE_INT_ARGB ) );
	}
}
