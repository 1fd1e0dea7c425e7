/*
 * Implements the model tree with nothing in it, so queries answer as for an empty model. Searches
 * add nothing to the result collections. Visibility, bounds and containment checks return false,
 * and the iterators are the shared empty ones. Updates to visibility, materials and presentations
 * are accepted and dropped.
 */
package com.renlerex.saf.plugins.java3dplugin.stub;

import com.renlerex.geometry.primitive3d.Line3d;
import com.renlerex.geometry.primitive3d.Ray3d;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.saf.plugins.java3dplugin.ModelLocation;
import com.renlerex.saf.plugins.java3dplugin.PointIterator;
import com.renlerex.saf.plugins.java3dplugin.TriangleIterator;
import com.renlerex.saf.plugins.java3dplugin.nodes.ModelTree;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.smc.api.filter.EntityFilter;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.util.Collection;

import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Transform3D;
import javax.vecmath.Tuple3d;

@ExtensionInterface
final class StubModelTree implements ModelTree {

    @Override
    public void build(Component component) {
    }

    @Override
    public BoundingSphere getModelTreeBounds() {
        // A new BoundingSphere is made on each call, centred at the origin with radius 1, so a
        // caller may change it without affecting later results.
        return new BoundingSphere();
    }

    @Override
    public PointIterator getPointIterator(final IComponent entity) {
        // Returns the shared empty iterator, so any loop over the points ends at once.
        return PointIterator.EMPTY_ITERATOR;
    }

    @Override
    public TriangleIterator getTriangleIterator(final IComponent entity) {
        return TriangleIterator.EMPTY_ITERATOR;
    }

    @Override
    public void search(Tuple3d start, Tuple3d end, EntityFilter filter,
                       Collection<? extends IComponent> components) {
    }

    @Override
    public void setVisible(IComponent entity, boolean visible) {
    }

    @Override
    public void setVisible(Collection<? extends IComponent> entities, boolean visible) {
    }

    @Override
    public void setAllVisible(boolean visible) {
    }

    @Override
    public boolean isVisible(IComponent entity) {
        // Returns false for every component, in line with contains also answering false.
        return false;
    }

    @Override
    public ModelLocation[] getLocations() {
        // Unlike the other queries, this returns one entry, a default-constructed ModelLocation,
        // so a caller reading element 0 gets a value.
        return new ModelLocation[]{new ModelLocation()};
    }

    @Override
    public void getVisible(Collection<IComponent> iEntities, boolean withChildren) {
    }

    @Override
    public boolean getBounds(IComponent iEntity, Tuple3d boundsMin, Tuple3d boundsMax) {
        // A false result means no bounds were found; boundsMin and boundsMax are left as the
        // caller passed them.
        return false;
    }

    @Override
    public void searchRay(Ray3d ray, EntityFilter filter, Collection<IComponent> entities) {
    }

    @Override
    public void searchLine(Line3d line3d, EntityFilter filter, Collection<IComponent> entities) {
    }

    @Override
    public void setMaterialInfo(Collection<? extends IComponent> iEntities, MaterialInfo materialInfo) {
    }

    @Override
    public void setMaterialInfo(IComponent iEntity, MaterialInfo materialInfo) {
    }

    @Override
    public MaterialInfo getMaterialInfo(IComponent iEntity) {
        // Every component reports the default material, even though setMaterialInfo stores
        // nothing.
        return MaterialInfo.DEFAULT_MATERIAL;
    }

    @Override
    public Transform3D getTransform(IComponent component) {
        // A new Transform3D is made on each call, and Java 3D initializes it to the identity.
        return new Transform3D();
    }

    @Override
    public boolean addBounds(IComponent component, Tuple3d bounds_min, Tuple3d bounds_max) {
        // Nothing is added and false is returned; the bound tuples are neither read nor written.
        return false;
    }

    @Override
    public void createPresentation(IComponent components) {

    }

    @Override

    public void removePresentation(IComponent components) {
    }


    @Override
    public void clear() {
    }

    @Override
    public void resetAppearance(IComponent component) {
    }

    @Override
    public boolean contains(IComponent component) {
        return false;
    }

}
