/*
 * Makes a clip node with no scene object behind it: getNode returns null. Clip planes passed in,
 * their visibility and the index-based update hooks are all ignored.
 */
package com.renlerex.saf.plugins.java3dplugin.stub;

import com.renlerex.saf.plugins.java3dplugin.ClipPlane;
import com.renlerex.saf.plugins.java3dplugin.nodes.ModelClipNode;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Collection;

import javax.vecmath.Vector4d;

@ExtensionInterface
final class StubModelClipNode extends ModelClipNode {

    @Override
    public Object getNode() {
        return null;
    }

    @Override
    protected void updateClipShapes(final int index) {
    }

    @Override
    protected void updateClip(final int index, final Vector4d value, final boolean active, final boolean invert) {
    }

    @Override
    protected void updatePlaneShapeAndTransform(final int index) {
    }

    /**
     * Neither owner nor planes is kept, so a later call sees no planes from earlier ones.
     */
    @Override
    public void setPlanes(final Object owner, final Collection<ClipPlane> planes) {
    }

    @Override
    public void setPlanesVisible(boolean visible) {
    }
}
