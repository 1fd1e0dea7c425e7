package com.renlerex.saf.plugins.java3dplugin.ardor3d;

import com.ardor3d.scenegraph.MeshData;

/**
 * A mesh that the screen-size render bucket may leave out: its contribution (screen area squared
 * per vertex) ranks it against the others, and the opaque and transparent ones are drawn in
 * separate passes.
 */
interface CullableNode
{
    double getContribution();

    void setContribution(double contribution);

    boolean isTransparent();

    MeshData getMeshData();
}
