package com.renlerex.saf.plugins.dwgplugin.data;

import com.renlerex.sae.geometry.BoundaryRepresentation;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.Layer;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.dwgplugin.DwgIntegration;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Arrays;

import javax.vecmath.Point3f;

/**
 * Simple data object for DWG closed solid mesh geometry.
 */
@ExtensionInterface
public class DwgBrepData extends DwgGeometry
{
    /**
     * Mesh vertices; each strip length consumes that many consecutive points.
     */
    protected Point3f[] points;
    /**
     * Strip lengths. A negative length continues the contour opened by the preceding strip;
     * generateContoursAndStrips makes these positive in place.
     */
    protected int[] strips;
    
    /**
     * The parent id is built with DwgComponent.getComponentId, so this geometry attaches to the
     * component converted from the same id and id2.
     */
    public DwgBrepData(long id, int id2, long layerId, int materialIndex, Point3f[] points, int[] strips)
    {
        super(Long.toString(id), DwgComponent.getComponentId(id, id2), Long.toString(layerId), materialIndex);
        setPolygons(points, strips);
    }
    
    /**
     * Use this function to give the mesh to the data.
     *
     * @param points array of points
     * @param strips strips array, negative strip lengths mark strips that continue the previous
     *        contour
     */
    public void setPolygons(Point3f[] points, int strips[])
    {
        this.points = DataUtils.preparePoint3fs(points);
        // The array is kept by reference, so contour generation later rewrites its negative
        // entries in this same array.
        this.strips = strips;
    }
    
    @Override
    public boolean convert(DwgIntegration converter)
    {
        Entity parent = converter.get(getParentId());
        // Geometry is attached only when the parent is an SEntity; otherwise false is returned and
        // nothing is created.
        if (parent instanceof SEntity)
        {
            SEntity sParent = (SEntity)parent;
            GEntity gEntity = createGEntity(sParent.getGeometry());
            // This may replace gEntity with a MappedGeometry of a cached source, so everything
            // below must use the returned value.
            gEntity = getMappedGEntity(gEntity, sParent);
            
            // Set origin before assigning the gEntity to the parent.
            gEntity.material.setValue(getMaterialInfo(), true);
            gEntity.origin.setValue(sParent.getCoordinateSystem(), true);
            
            sParent.setGeometry(gEntity);
            converter.add(this, gEntity);
            
            Layer layer = (Layer)converter.get(getLayerId());
            if (layer != null)
            {
                layer.relate(Groups.class, gEntity);
            }
            
            return true;
        }
        
        return false;
    }
    
    /**
     * @return number of negative strips in the strips array
     */
    private int countNegativeStrips()
    {
        int nrNegatives = 0;
        for (int i = 0; i < strips.length; i++)
        {
            if (strips[i] < 0)
            {
                nrNegatives++;
            }
        }
        
        return nrNegatives;
    }
    
    /**
     * @param oldGeom old geometry that may be reused for new content
     * @return Brep geometry based on the imported data
     */
    protected GEntity createGEntity(GEntity oldGeom)
    {
        // This must run before setPolygons, because it turns the strip lengths passed along with
        // the contours positive.
        int[] contours = generateContoursAndStrips();
        
        BoundaryRepresentation brep;
        
        if (oldGeom instanceof BoundaryRepresentation)
        {
            brep = (BoundaryRepresentation)oldGeom;
        }
        else
        {
            brep = new BoundaryRepresentation();
        }
        
        brep.setPolygons(points, strips, contours);
        
        return brep;
    }
    
    /**
     * This function will generate a contour array from the strips data, that contains the
     * information about how to split the data into shells, and sets the strips to be positive.
     *
     * @return contour array
     */
    protected int[] generateContoursAndStrips()
    {
        int nrNegatives = countNegativeStrips();
        
        // There is one contour per non-negative strip. For example, strips {3, -4, 5} give
        // contours {2, 1} and become {3, 4, 5}.
        int[] contours = new int[strips.length - nrNegatives];
        
        if (nrNegatives > 0)
        {
            int currentIndex = -1;
            
            for (int i = 0; i < strips.length; i++)
            {
                if (strips[i] < 0)
                {
                    strips[i] = -strips[i];
                    ++contours[currentIndex];
                }
                else
                {
                    contours[++currentIndex] = 1;
                }
            }
        }
        else
        {
            // Without continuations every strip is its own contour.
            Arrays.fill(contours, 1);
        }
        
        return contours;
    }
    
    @Override
    public String toString()
    {
        return "" + "DwgBrepData " + "id: " + getId() + "" + "parent id: " + getParentId() + " "
            + "nr points: " + points.length;
    }
}
