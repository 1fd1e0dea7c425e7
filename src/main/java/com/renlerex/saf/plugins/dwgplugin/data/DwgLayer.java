/*
 * Maps a DWG layer onto a model Layer matched by name, reusing an existing layer or creating a new
 * one, and registers it under this entity's id.
 */
package com.renlerex.saf.plugins.dwgplugin.data;

import com.renlerex.sae.geometry.Layer;
import com.renlerex.saf.plugins.dwgplugin.DwgIntegration;
import com.renlerex.util.extensions.ExtensionInterface;

/** Simple data entity for DWG Layer entity. */
@ExtensionInterface
public final class DwgLayer extends DwgEntity
{
    private String name;
    
    public DwgLayer(long id, String name)
    {
        super(Long.toString(id));
        setName(name);
    }
    
    /**
     * Affects only a later convert, since the name is what convert matches.
     */
    public void setName(String name)
    {
        this.name = name;
    }
    
    public String getName()
    {
        return name;
    }
    
    @Override
    public boolean convert(DwgIntegration converter)
    {
        // Layers are matched by name. If one exists, this entity's id is registered for it.
        Layer gLayer = converter.getLayer(name);
        if (gLayer != null)
        {
            converter.add(this, gLayer);
            return true;
        }
        
        // Only reached when no layer with this name exists; registering it under this id lets
        // geometry lookups by layer id find it.
        gLayer = new Layer();
        gLayer.name.setValue(name, true);
        
        converter.add(this, gLayer);
        
        return true;
    }
    
    @Override
    public String toString()
    {
        return "" + "DwgLayer " + "id: " + this.getId() + " " + "name: " + this.name;
    }
}
