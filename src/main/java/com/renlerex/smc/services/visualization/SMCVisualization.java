/*
 * Adapts the SMC Visualization API onto the plugin-level visualization delegate. Items go through
 * VisualizationItemConverter. Entities are paired with MaterialInfo, taken either from their own
 * opacity or from one shared colour. Footprint heights are filtered from the scene model's
 * footprint levels, and planes are turned into ClipPlanes. The single-item methods wrap their
 * argument in a one-element list and forward it to the collection methods, so both kinds of call
 * share one path.
 */
package com.renlerex.smc.services.visualization;

import com.renlerex.geometry.primitive3d.AABB3d;
import com.renlerex.geometry.primitive3d.Plane;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.java3dplugin.ClipPlane;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.SceneModel;
import com.renlerex.smc.api.color.IntColor;
import com.renlerex.smc.api.model.Entity;
import com.renlerex.smc.api.visualization.Visualization;
import com.renlerex.smc.api.visualization.VisualizationItem;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Visualization service that can be used to visualize 3D-data in SMC.
 *
 */
@ExtensionInterface
public class SMCVisualization implements Visualization {

	private final com.renlerex.saf.plugins.visualizationplugin.Visualization delegate;
			
	public SMCVisualization(com.renlerex.saf.plugins.visualizationplugin.Visualization delegate) {
		this.delegate = delegate;
	}
	
	@Override
	public void addVisualizationItem(VisualizationItem visualizationItem) {
		delegate.addVisualizationEntity(VisualizationItemConverter.convertVisualizationItem(visualizationItem));
	}

	@Override
	public void addVisualizationItems(Collection<VisualizationItem> visualizationItems) {
		delegate.addVisualizationEntities(VisualizationItemConverter.convertVisualizationItems(visualizationItems));
	}

	@Override
	public void addEntity(Entity entity, double opacity) {
		addEntities(Arrays.asList(entity), opacity);
	}

	@Override
	public void addEntities(Collection<Entity> entities, double opacity) {
		// Only SEntity instances can be rendered here; other Entity implementations are skipped
		// without notice.
		HashMap<SEntity, MaterialInfo> map = new HashMap<>();
		for (Entity e : entities) {
			if (e instanceof SEntity) {
				SEntity se = (SEntity) e;
				// The opacity is narrowed to float, and each entity derives its own material from
				// it.
				MaterialInfo mi = se.getMaterialInfo((float) opacity);
				map.put(se, mi);
			}
		}
		// The delegate is not called when no entity qualified, including for an empty collection.
		if (!map.isEmpty()) {
			delegate.addVisualizationVCs(map);
		}
	}

	@Override
	public void addEntityWithColor(Entity entity, IntColor color) {
		addEntitiesWithColor(Arrays.asList(entity), color);
	}

	@Override
	public void addEntitiesWithColor(Collection<? extends Entity> entities, IntColor color) {
		// One MaterialInfo is built from the ARGB value and shared by every entity in the map.
		MaterialInfo mi = new MaterialInfo(color.getARGB());
		HashMap<SEntity, MaterialInfo> map = new HashMap<>();
		for (Entity e : entities) {
			if (e instanceof SEntity) {
				map.put((SEntity) e, mi);
			}
		}
		if (!map.isEmpty()) {
			delegate.addVisualizationVCs(map);
		}
	}

	@Override
	public void addFootprints(double startHeight, double endHeight) {
		ArrayList<Double> levels = new ArrayList<>();
		SceneModel m = Java3dPlugin.getInstance().getSceneModel();
		// Both calls append to the same list, one with false and one with true, so levels from
		// both kinds end up together.
		m.getFootPrintNode().getLevels(false, levels);
		m.getFootPrintNode().getLevels(true, levels);
		ArrayList<Double> filtered = new ArrayList<>();
		for (Double level : levels) {
			// Both bounds are inclusive; with a range of 0 to 3, levels 0 and 3 are kept and 3.1
			// is dropped. An empty filtered list is still passed on.
			if ((level >= startHeight) && (level <= endHeight)) {
				filtered.add(level);
			}
		} 
		delegate.addFootprintLevels(filtered);	
	}

	@Override
	public void addFootprints(Entity entity) {
		// The entity's z-extent from the search service decides which footprint levels are shown;
		// with no bounds, nothing is added.
		AABB3d b = Application.getApplication().getSMC().getSearchService().getBounds(entity);
		if (b != null) {
			addFootprints(b.getLowerBound().getZ(), b.getUpperBound().getZ());
		}
	}

	@Override
	public void addSection(Plane section) {
		addSections(Arrays.asList(section));
	}

	@Override
	public void addSections(Collection<Plane> sections) {
		ArrayList<ClipPlane> planes = new ArrayList<>(sections.size());
		sections.forEach(s -> {
			ClipPlane c = new ClipPlane();
			// The plane's point and normal are copied into Points to set up the clip plane.
			c.set(new Point(s.getPoint()), new Point(s.getNormal()));
			planes.add(c);
		});		
		delegate.addClipPlanes(planes);
	}


}
