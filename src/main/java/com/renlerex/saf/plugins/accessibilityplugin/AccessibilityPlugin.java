package com.renlerex.saf.plugins.accessibilityplugin;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.SVoids;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.saf.core.DefaultPlugIn;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateEventTypes;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.SortedSet;

/**
 * Utility class for accessibility calculations.
 */
@ExtensionInterface
public class  AccessibilityPlugin
	extends DefaultPlugIn
{
	/**
	 * Cache for areas.
	 */
	private HashMap areaCache = new HashMap(101);
	

	/**
	 * The constructor stores itself here, so getInstance relies on that side effect rather than on
	 * an assignment of its own.
	 */
	private static AccessibilityPlugin instance = null;
	
	private AccessibilityPlugin()
	{
		instance = this;
	}
	
	public static AccessibilityPlugin getInstance()
	{
		if (instance == null) {
			new AccessibilityPlugin();
		}
		return instance;
	}
	
	/**
	 * Initialize resources of this plugin.
	 *
	 * @return The resources of this plugin.
	 */
	@Override
	public ResourceBundle initResources(Locale locale)
	{
		return ResourceBundle.getBundle("com.renlerex.saf.plugins.accessibilityplugin.res.AccessibilityPlugin",locale);
	}

  @Override
  public void exit() {}
  
	/**
	 * Listen to updates from other plugins.
	 */
	@Override
	public void update(PluginStateChangedEvent e)
	{		
		// Only model events from the product model handling plugin are handled. Cached areas are
		// keyed by SSpace and derived from model geometry, so opening, modifying or closing a
		// model discards them all.
		if (e instanceof ModelHandlingPluginStateChangedEvent && e.getPlugin()==ProductModelHandlingPlugin.getInstance()) {
			ModelHandlingPluginStateChangedEvent SCE = (ModelHandlingPluginStateChangedEvent)e;
			ModelHandlingPluginStateEventTypes type = SCE.getType();
			if(type.equals(ModelHandlingPluginStateEventTypes.MODEL_MODIFIED)) {
				areaCache.clear();
			}
			if(type.equals(ModelHandlingPluginStateEventTypes.MODEL_CLOSED)) {
				areaCache.clear();
			}
			if(type.equals(ModelHandlingPluginStateEventTypes.MODEL_OPENED)) {
				areaCache.clear();
			}
		}				
	}
		
	/**
	 * Get the accessible area for the given space.
	 * 
	 * Checks if the accessible area for this space has already been calculated
	 * - if yes, returns that.
	 * OTHERWISE calculates the accessible area.
	 * 
	 * @param space the space for which the accessible area is requested
	 * @return accessibleSpace for the requested space
	 */	
	public AccessibleArea getAccessibleArea(SSpace space) {
		// One AccessibleArea is stored under every SSpace of its merged space. A later request for
		// any member space reuses it instead of computing the merge again.
		AccessibleArea accessibleArea = (AccessibleArea)areaCache.get(space);
		if (accessibleArea==null) {
			accessibleArea = new AccessibleArea(space);
			//Creates and adds the AccessibleSpace to the cache
			for (Iterator iterator = accessibleArea.getSpaces().iterator(); iterator.hasNext();) {
				Object SSpaceOfAccessibleSpace = iterator.next();
				areaCache.put(SSpaceOfAccessibleSpace, accessibleArea);
			}
		}
		return accessibleArea;		
	}
	
	private static final Point boundsMax = new Point();
	
	private static final Point boundsMin = new Point();
	
	/**
	 * Returns the union of all top level openings of type SOpening in the 
	 * component whose height between the given z0 and z1 does not have
	 * at least the given clearance.
	 * 
	 * @param component the host component
	 * @param z0 the bottom limit in z
	 * @param z1 the upper limit in z
	 * @param clearance the clearance
	 * @param includeFilledOpenings whether openings with SFills relations should be included or not
	 * @return the union of all top level openings of type SOpening in the 
	 * component whose height does not have at least the given clearance
	 */	
	public static Area
		getOpeningsArea( IComponent component, double z0,
						 double z1, double clearance,
						 boolean includeFilledOpenings ) {
    Area headroomRestrictingObstacleAreas = new Area();		
		// Only openings related to the component through SVoids are considered.
		SortedSet openings = ((Entity)component).getRelated(SVoids.class,false,SOpening.class);
		double height = z1-z0;
		for (Iterator iter = openings.iterator(); iter.hasNext();)
		{
			SOpening opening = (SOpening) iter.next();
			// Openings that have an SFills relation are left out unless includeFilledOpenings is
			// true.
			if (!includeFilledOpenings && opening.getRelated(SFills.class,false).size() != 0) {
				continue;
			}
			IComponent occluder = opening;
			// The shared static bound points are filled while holding the lock on boundsMin.
			double maxZ;
			double minZ;
			synchronized(boundsMin)
			{
				ModelSearchTreePlugin.getInstance().getBounds(occluder,boundsMin,boundsMax);
				maxZ = boundsMax.z;
				minZ = boundsMin.z;
			}
			// The opening's vertical extent is clipped to the band z0..z1. Headroom is the part of
			// the band the opening leaves uncovered, so a small headroom means the opening spans
			// nearly the whole band.
			maxZ = Math.min(z1,maxZ);
			minZ = Math.max(z0,minZ);
			double occluderHeight = maxZ - minZ;
			// For example, with z0=0, z1=1800 and clearance 40, an opening from 0 to 2100 clips to
			// 0..1800, giving headroom 0, and is included. One from 900 to 2100 gives headroom 900
			// and is skipped. An opening wholly outside the band has negative clipped height, so
			// its headroom exceeds the band height and it is never included.
			double openingHeadroom = height - occluderHeight;
			if (openingHeadroom<clearance) {
				Area openingArea = LayoutPlugin.getArea(occluder);	
				headroomRestrictingObstacleAreas.add(openingArea);
			}
					
		}
		return headroomRestrictingObstacleAreas;
	}		
	
}
