/*
 * Turns a polygon profile and a depth into an extrusion along the local z axis and hangs it on the
 * component whose id matches the parent id. Convert reuses the component's existing Extrusion if
 * there is one, may swap it for a mapped geometry through the geometry cache, and sets material
 * and origin before assigning it to the parent. It returns false when the parent has not been
 * registered as an SEntity.
 */
package com.renlerex.saf.plugins.dwgplugin.data;

import com.renlerex.sae.geometry.Extrusion;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.Layer;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.geometry.profile.Profile;
import com.renlerex.sae.geometry.profile.ProfileFactory;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.dwgplugin.DwgIntegration;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Simple data object for extrusion geometry. The profile is an arbitrary polygon extruded along
 * the local z axis.
 */
@ExtensionInterface
public final class DwgExtrusionData extends DwgGeometry
{
    private final Point[] points;
    private final double depth;
    
    /**
     * One shared instance for every object; the profile gets no transform of its own, as placement
     * comes from the origin set in convert.
     */
    private final static TransformationMatrix identityMatrix = new TransformationMatrix();
    
    public DwgExtrusionData(long id, int id2, long layerId, int materialIndex, Point[] points,
        double depth)
    {
        super(Long.toString(id), DwgComponent.getComponentId(id, id2), Long.toString(layerId),
            materialIndex);
        // A two-point profile gets a copy of its first point as a third vertex, so A, B becomes A,
        // B, A.
        if (points.length == 2)
        {
            Point p1 = new Point(points[0]);
            points = new Point[] {points[0], points[1], p1};
        }
        this.points = DataUtils.preparePoints(points);
        this.depth = DataUtils.convertLength(depth);
    }
    
    @Override
    public boolean convert(DwgIntegration converter)
    {
        Entity parent = converter.get(getParentId());
        if (parent instanceof SEntity)
        {
            SEntity sParent = (SEntity)parent;
            
            Profile profile =
                ProfileFactory.createArbitraryProfile("", identityMatrix, points, (Point[][])null);
            // The route runs from the local origin straight up z; a depth of 2.5 gives (0,0,0) to
            // (0,0,2.5).
            Point[] route = new Point[] {new Point(), new Point(0.0, 0.0, this.depth)};
            
            GEntity oldGEntity = sParent.getGeometry();
            Extrusion gEntity =
                oldGEntity instanceof Extrusion ? (Extrusion)oldGEntity : new Extrusion();
            
            gEntity.setImportedMaterialInfo(getMaterialInfo());
            gEntity.route.setValue(route);
            gEntity.profile.setValue(profile);
            // The result may be a MappedGeometry pointing at a cached source, so the settings that
            // follow go on the returned object.
            GEntity mappedGEntity = getMappedGEntity(gEntity, sParent);
            
            // Set origin before assigning the gEntity to the parent.
            mappedGEntity.material.setValue(getMaterialInfo(), true);
            mappedGEntity.origin.setValue(sParent.getCoordinateSystem(), true);
            
            sParent.setGeometry(mappedGEntity);
            converter.add(this, mappedGEntity);
            
            Layer layer = (Layer)converter.get(getLayerId());
            // A layer not yet registered leaves the geometry ungrouped.
            if (layer != null)
            {
                layer.relate(Groups.class, mappedGEntity);
            }
            
            return true;
        }
        
        return false;
    }
    
    @Override
    public String toString()
    {
        return "" + "DwgExtrusionData " + "id: " + getId() + "" + "parent id: " + getParentId()
            + " " + "nr points: " + points.length;
    }
    
}
