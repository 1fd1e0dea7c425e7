package com.renlerex.saf.plugins.java3dplugin.nodes;

import com.renlerex.geometry.primitive3d.Line3d;
import com.renlerex.geometry.primitive3d.Ray3d;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.saf.plugins.java3dplugin.ModelLocation;
import com.renlerex.saf.plugins.java3dplugin.PointIterator;
import com.renlerex.saf.plugins.java3dplugin.TriangleIterator;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.smc.api.filter.EntityFilter;

import java.awt.Component;
import java.util.Collection;

import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Transform3D;
import javax.vecmath.Tuple3d;

/**
 * Contains all model data.
 */
public interface ModelTree {

    /** Adds bounds of given component */
    boolean addBounds(IComponent component, Tuple3d bounds_min, Tuple3d bounds_max);

    /** Builds model tree in the parent AWT component. */
    void build(java.awt.Component component);

    /** Removes all components from model tree. */
    void clear();

    /**
     * StubModelTree answers false here for every component, even one passed to createPresentation
     * before.
     */
    boolean contains(IComponent iComponent);

    void createPresentation(IComponent component);

    /**
     * The result comes back through the two tuples. StubModelTree returns false and leaves them
     * untouched, so check the return value before reading them.
     */
    boolean getBounds(IComponent component, Tuple3d bounds_min, Tuple3d bounds_max);

    /** Gets the locations this contains. */
    ModelLocation[] getLocations();

    /** Gets bounds of the model tree contents. */
    BoundingSphere getModelTreeBounds();

    /**
     * Gets the point iterator for this.
     */
    PointIterator getPointIterator(IComponent component);

    /**
     * StubModelTree returns a new identity Transform3D, not null.
     */
    Transform3D getTransform(IComponent component);

    /**
     * Gets the triangle iterator for this.
     */
    TriangleIterator getTriangleIterator(IComponent component);

    /**
     * Returns nothing, so the caller supplies the collection. StubModelTree names the flag
     * withChildren and adds nothing.
     */
    void getVisible(Collection<IComponent> components, boolean b);

    boolean isVisible(IComponent component);

    void removePresentation(IComponent component);

    void resetAppearance(IComponent component);

    void search(Tuple3d bounds_min, Tuple3d bounds_max, EntityFilter filter, Collection<? extends IComponent> components);

    void searchRay(Ray3d ray, EntityFilter filter, Collection<IComponent> components);

    void searchLine(Line3d line, EntityFilter filter, Collection<IComponent> components);

    void setAllVisible(boolean visible);

    void setVisible(Collection<? extends IComponent> components, boolean b);

    void setVisible(IComponent component, boolean b);

    void setMaterialInfo(Collection<? extends IComponent> components, MaterialInfo materialInfo);

    void setMaterialInfo(IComponent component, MaterialInfo materialInfo);

    /**
     * StubModelTree returns MaterialInfo.DEFAULT_MATERIAL, not null.
     */
    MaterialInfo getMaterialInfo(IComponent component);

}
