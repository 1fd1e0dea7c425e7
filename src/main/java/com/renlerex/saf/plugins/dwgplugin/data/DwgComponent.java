/*
 * Holds one DWG block reference and turns it into a model entity that carries the reference's
 * name, type and transformation. The constructor settles the label; convert then asks the
 * application settings for an entity class based on the layer name and this name, obtains the
 * instance through the converter under this id, and sets its label, type and coordinate system.
 * The coordinate system takes its origin from the parent's, so transformations chain down the
 * block hierarchy. Geometry data built from the same id pair uses getComponentId as its parent id,
 * and it finds this entity only after convert has registered it.
 */
package com.renlerex.saf.plugins.dwgplugin.data;

import com.renlerex.sae.geometry.CoordinateSystem;
import com.renlerex.sae.geometry.Layer;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SType;
import com.renlerex.sae.renlerex.construction.SObject;
import com.renlerex.saf.plugins.dwgplugin.DwgIntegration;
import com.renlerex.saf.plugins.dwgplugin.settings.DwgApplicationSetting;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Simple data object for 'block reference'/component type. It is used to capture the transformation
 * data, the transformation may later be assigned to geometry assigned to the component's id.
 */
@ExtensionInterface
public final class DwgComponent extends DwgEntity
{
    private final String name;
    private final String typeName;
    private final double[] matrixValues;
    private final String parentId;
    private final String layerId;
    
    public DwgComponent(long id, int id2, String symbolName, String uniqueName, String typeName,
        double[] matrixValues, long parentId, long layerId)
    {
        super(DwgComponent.getComponentId(id, id2));
        // Picks a unique name if it is non-empty, otherwise the symbol name unless it is
        // "*MODEL_SPACE" (any case), otherwise null. For example, uniqueName "" and symbolName
        // "Door" give "Door".
        if (uniqueName != null && uniqueName.length() > 0)
        {
            this.name = uniqueName;
        }
        else if (symbolName != null && !"*MODEL_SPACE".equalsIgnoreCase(symbolName))
        {
            this.name = symbolName;
        }
        else
        {
            this.name = null;
        }
        this.typeName = typeName;
        this.matrixValues = matrixValues;
        this.parentId = Long.toString(parentId);
        this.layerId = Long.toString(layerId);
    }
    
    /**
     * Joins both ids with a dot, so 1234 and 3 give "1234.3"; geometry constructors build their
     * parent id the same way, so both must stay in step.
     */
    public static String getComponentId(long id, int id2)
    {
        StringBuilder builder = new StringBuilder();
        
        builder.append(id);
        builder.append('.');
        builder.append(id2);
        
        return builder.toString();
    }
    
    private Class<?> resolveComponentClass(DwgIntegration converter)
    {
        // The layer may not be registered yet; the settings lookup then gets a null layer name.
        final Layer layer = (Layer)converter.get(layerId);
        final DwgApplicationSetting appSettings = converter.getApplicationSetting();
        if (appSettings != null)
        {
            final Class<?> componentClass = appSettings.getComponentClass(
                layer != null ? layer.name.getStringValue() : null, name);
            if (componentClass != null)
            {
                return componentClass;
            }
        }
        // Used when there are no settings or the settings map this layer and name to nothing.
        return SObject.class;
    }
    
    @Override
    public boolean convert(DwgIntegration converter)
    {
        final Class<?> componentClass = resolveComponentClass(converter);
        // Entity.class from the settings marks the root; returning true counts it as handled
        // without creating anything.
        if (componentClass == Entity.class)
        {
            // Never import the root
            return true;
        }
        
        SEntity seObj = converter.getComponentInstance(componentClass, this.getId());
        seObj.setUniqueId(this.getId());
        
        if (name != null && name.length() > 0)
        {
            seObj.label.setValue(name, true);
        }
        
        {
            String importingTypeName = null;
            // "ByLayer" takes the layer's name as the type name, and no type is set if the layer
            // is unknown; any other non-empty name is used as given.
            if ("ByLayer".equals(typeName))
            {
                final Layer layer = (Layer)converter.get(layerId);
                if (layer != null)
                {
                    importingTypeName = layer.name.getStringValue();
                }
            }
            else if (typeName != null && typeName.length() > 0)
            {
                importingTypeName = typeName;
            }
            
            if (importingTypeName != null)
            {
                final SType type = converter.importType(seObj.getTypeClass(), importingTypeName);
                seObj.type.setValue(type, true);
            }
        }
        
        TransformationMatrix transformationMatrix = DataUtils.createTransformation(matrixValues);
        CoordinateSystem coordinateSystem = seObj.getCoordinateSystem();
        // An existing coordinate system is reused; a new one must also be added to the model.
        if (coordinateSystem == null)
        {
            coordinateSystem = new CoordinateSystem(seObj);
            converter.getModel().add(coordinateSystem);
        }
        coordinateSystem.setTransformation(transformationMatrix);
        
        
        Entity parent = converter.get(parentId);
        // If the parent is missing or not an SEntity, the origin stays unset and the matrix is not
        // chained to a parent.
        if (parent instanceof SEntity)
        {
            CoordinateSystem parentCoordinateSystem = ((SEntity)parent).getCoordinateSystem();
            coordinateSystem.origin.setValue(parentCoordinateSystem, true);
        }
        
        seObj.setCoordinateSystem(coordinateSystem);
        // Registers the entity under this id so that converter.get on this id, as the geometry
        // classes do, finds it.
        converter.add(this, seObj);
        
        return true;
    }
    
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("DwgComponent ");
        builder.append("id: ");
        builder.append(this.getId());
        builder.append(" ");
        builder.append("parent id: ");
        builder.append(parentId);
        builder.append(" ");
        builder.append("name: ");
        builder.append(name);

        return builder.toString();
    }
}
