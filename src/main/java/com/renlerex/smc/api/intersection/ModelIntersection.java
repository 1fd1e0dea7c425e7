package com.renlerex.smc.api.intersection;

import com.renlerex.geometry.brep.PolygonBrep;
import com.renlerex.geometry.linearalgebra.Matrix4d;
import com.renlerex.smc.api.model.Entity;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.List;

/**
 * ModelIntersection describes geometric intersection between checking entities.
 */
@ExtensionInterface
public interface ModelIntersection
{
    /**
     * Returns the volume of the intersection geometry.
     * 
     * @return the volume of this intersection
     */
    double getVolume();
    
    /**
     * Returns a key that is unique for the identity of this intersection.
     * 
     * @return unique identity number for this intersection
     */
    long getIntersectionKey();
    
    /**
     * Returns the transformation from the intersection coordinates to the World coordinates.
     * 
     * @return the transformation from intersection coordinates to World coordinates
     */
    Matrix4d getTransformation();
    
    /**
     * Returns the depth of the intersection bounding box measuring along the X axis in coordinates defined by the transformation.
     * 
     * @return the depth of the intersection bounding box
     */
    double getDepth();
    
    /**
     * Returns the width of the intersection bounding box measuring along the Y axis in coordinates defined by the transformation.
     * 
     * @return the width of the intersection bounding box
     */
    double getWidth();
    
    /**
     * Returns the height of the intersection bounding box measuring along the Z axis in coordinates defined by the transformation.
     * 
     * @return the height of the intersection bounding box
     */
    double getHeight();
    
    /**
     * Returns the geometry of this intersection expressed in the intersection coordinates.
     * 
     * @return geometry of the intersection
     */
    PolygonBrep getGeometry();
    
    /**
     * Returns an indication if this intersection has any intersecting geometries.
     * 
     * @return {@code true} if this intersection has intersections, {@code false} otherwise
     */
    boolean intersects();
    
    /**
     * Returns a list of intersections between two entities.
     * 
     * @return a list of intersections between two entities
     */
    List<Entity[]> getIntersectionPairs();
    
    /**
     * Returns the list of entities that intersect with the given entity.
     * 
     * @param entity the entity whose intersecting entities are returned
     * @return the list of entities that intersect with the given entity
     */
    List<Entity> getIntersected(Entity entity);
    
    /**
     * Indicates whether this intersection is a duplicate intersection.
     * 
     * @return {@code true} if this intersection is duplicated intersection, {@code false} otherwise
     */
    boolean isDuplicateIntersection();
}
