/*
 * Batches meshes for instanced drawing through a GLSL shader. Meshes are added to a list and
 * counted in remainingMeshes. Each apply call packs up to maxBatchSize of the remaining meshes,
 * taken from the end of the list, into a float buffer of per-instance data and sets it and the
 * instance count as shader uniforms. apply returns false once no meshes remain;
 * resetRemainingMeshes rearms the counter so the same list can be drawn again.
 */
package com.renlerex.saf.plugins.java3dplugin.ardor3d;

import com.ardor3d.math.Matrix4;
import com.ardor3d.math.type.ReadOnlyColorRGBA;
import com.ardor3d.renderer.Renderer;
import com.ardor3d.renderer.state.GLSLShaderObjectsState;
import com.ardor3d.scenegraph.InstancingManager;
import com.ardor3d.scenegraph.Mesh;
import com.ardor3d.util.geom.BufferUtils;
import com.google.common.collect.Lists;

import java.nio.FloatBuffer;
import java.util.List;

class MeshInstancingManager extends InstancingManager
{
    /** Maximum number of meshes to draw in one batch */
    private int maxBatchSize = 20;

    private final List<OptimizedMesh> meshes = Lists.newArrayListWithCapacity(8);
    private FloatBuffer transformBuffer;
    private int primitiveCount;
    /**
     * Number of registered meshes not yet packed into a batch in the current pass.
     */
    private int remainingMeshes = 0;

    public void registerMesh(Mesh mesh)
    {
        meshes.add((OptimizedMesh) mesh);
        ++remainingMeshes;
    }

    public void resetRemainingMeshes()
    {
        remainingMeshes = meshes.size();
    }

    public List<OptimizedMesh> getMeshes()
    {
        return meshes;
    }

    public void clearMeshes()
    {
        meshes.clear();
        remainingMeshes = 0;

        // -1 marks that no batch is ready.
        primitiveCount = -1;
    }

    protected FloatBuffer fillTransformBuffer()
    {
        // Example: with 45 remaining and a batch size of 20, successive calls pack 20, 20 and 5
        // meshes; a full batch takes 20 * 20 = 400 floats.
        primitiveCount = Math.min(remainingMeshes, maxBatchSize);
        // per mesh: a 4x4 matrix followed by an RGBA color
        int size = primitiveCount * ((4 * 4) + 4);
        // The buffer is reused and replaced only when a batch needs more room than it has.
        if ((transformBuffer == null) || (size > transformBuffer.capacity())) {
            transformBuffer = BufferUtils.createFloatBuffer(size);
        }

        transformBuffer.rewind();
        transformBuffer.limit(size);

        Matrix4 worldMatrix = Matrix4.fetchTempInstance();
        for (int i = 0; ((i < maxBatchSize) && (remainingMeshes > 0)); ++i) {
            // Decrementing before the lookup walks the list from the last mesh to the first.
            OptimizedMesh mesh = meshes.get(--remainingMeshes);

            mesh.getWorldTransform().getHomogeneousMatrix(worldMatrix).toFloatBuffer(transformBuffer, false);
            if (mesh.useMeshColors()) {
                // A mesh that uses its own colors gets an all-zero instance color instead of its
                // default color.
                transformBuffer.put(0).put(0).put(0).put(0);
            } else {
                ReadOnlyColorRGBA color = mesh.getDefaultColor();
                transformBuffer.put(color.getRed());
                transformBuffer.put(color.getGreen());
                transformBuffer.put(color.getBlue());
                transformBuffer.put(color.getAlpha());
            }
        }
        Matrix4.releaseTempInstance(worldMatrix);

        // Rewinds so the shader reads from the start; the limit stays at size, so data from
        // earlier, larger batches is not sent.
        transformBuffer.rewind();

        return transformBuffer;
    }

    public int getPrimitiveCount()
    {
        return primitiveCount;
    }

    public int getMaxBatchSize()
    {
        return maxBatchSize;
    }

    public void setMaxBatchSize(int batchSize)
    {
        maxBatchSize = batchSize;
    }

    public boolean isAddedToRenderQueue()
    {
        return (remainingMeshes > 0);
    }

    public boolean apply(final Mesh mesh, final Renderer renderer, final GLSLShaderObjectsState shader)
    {
        // With nothing left, the batch count is marked -1 and false tells the caller to stop
        // drawing.
        if (remainingMeshes <= 0) {
            primitiveCount = -1;
            return false;
        }

        FloatBuffer instanceData = fillTransformBuffer();
        // Passed as 4-component vectors, so each mesh takes five of them: four matrix rows and a
        // color.
        shader.setUniform("instanceData", instanceData, 4);

        int primitiveCount = getPrimitiveCount();
        shader.setUniform("nrOfInstances", primitiveCount);

        return true;
    }
}
