package com.renlerex.saf.plugins.dwgplugin.data;

import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.MappedGeometry;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.java3dplugin.GeometryCache;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Simple data object for geometry. It contains the fields that geometries have as common. No
 * geometry import can directly inherit from this, but the subtypes should.
 */
@ExtensionInterface
public abstract class DwgGeometry extends DwgEntity
{
    private final int materialIndex;
    private final String parentId;
    private final String layerId;
    
    /**
     * @param entityId id of the entity, if there is just one geometry for an entity it can use the
     *        same id, otherwise it should be guaranteed that all ids are unique
     * @param parentId id of parent object
     * @param layerId id of the layer
     * @param materialIndex index of material instance
     */
    public DwgGeometry(String entityId, String parentId, String layerId, int materialIndex)
    {
        super(entityId);
        
        this.layerId = layerId;
        this.parentId = parentId;
        this.materialIndex = materialIndex;
    }
    
    
    // Getters
    
    protected String getParentId()
    {
        return parentId;
    }
    
    protected int getMaterial()
    {
        return materialIndex;
    }
    
    protected String getLayerId()
    {
        return layerId;
    }
    
    /**
     * @return material info used for dwg objects
     */
    protected MaterialInfo getMaterialInfo()
    {
        // A new MaterialInfo is created on every call, so callers never share an instance.
        return new MaterialInfo(materialIndex);
    }
    
    /**
     * Sets up mapping to the source geometry used in additional instances in the GeometryCache,
     * MappedGeometry instances are used for the additional instances.
     * 
     * @param gEntity source geometry that may be mapped
     * @param sEntity entity that contains the geometry
     * @return gEntity if it was not mapped, or the mapped geometry otherwise
     */
    protected GEntity getMappedGEntity(GEntity gEntity, SEntity sEntity)
    {
        GeometryCache geometryCache = Java3dPlugin.getInstance().getGeometryCache();
        
        // Check if matching geometry exists in the cache; if none is found, the geometry is added
        // to the cache and returned as is
        GEntity cachedGEntity = geometryCache.getGEntity(gEntity);
        
        // There are three outcomes. If the cache returns gEntity itself, it is used as is. If the
        // cache returns nothing, gEntity is cached and used as is. Otherwise, for another matching
        // geometry, gEntity is replaced by a MappedGeometry of it.
        if (cachedGEntity != gEntity)
        {
            if (cachedGEntity == null)
            {
                geometryCache.addGEntity(gEntity);
            }
            else
            {
                // These are read before delete() so they carry over onto the mapped instance.
                TransformationMatrix matrix = gEntity.getTransformation();
                MaterialInfo materialInfo = gEntity.getImportedMaterialInfo();
                // Delete the current geometry
                gEntity.delete();
                // Create the MappedGeometry (or just reuse the old if possible)
                GEntity oldInstance = sEntity.getGeometry();
                // The entity's existing MappedGeometry is reused and only its source is
                // redirected, rather than creating another one.
                if (oldInstance instanceof MappedGeometry)
                {
                    gEntity = (MappedGeometry)oldInstance;
                    ((MappedGeometry)gEntity).setSource(cachedGEntity);
                }
                else
                {
                    gEntity = new MappedGeometry(sEntity, cachedGEntity);
                }
                gEntity.setImportedMaterialInfo(materialInfo);
                gEntity.setTransformation(matrix);
            }
        }
        return gEntity;
    }
    
}
