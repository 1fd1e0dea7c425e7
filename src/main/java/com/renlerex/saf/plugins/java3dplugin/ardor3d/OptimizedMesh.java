/*
 * Extends the Ardor3D Mesh so that per-vertex colors reach the renderer only when they are
 * enabled. They can be enabled on this mesh or, during an instanced draw, on any mesh sharing the
 * same MeshData. Meshes sharing MeshData register with one MeshInstancingManager kept on that
 * data, which renderArrays and renderVBO consult through hasMeshColorsInInstances. onDraw skips
 * culling work when the parent already knows the frustum result, and draw hands the mesh to the
 * renderer's queue when it can.
 */
package com.renlerex.saf.plugins.java3dplugin.ardor3d;

import com.ardor3d.renderer.Camera;
import com.ardor3d.renderer.ContextCapabilities;
import com.ardor3d.renderer.Renderer;
import com.ardor3d.renderer.state.RenderState;
import com.ardor3d.scenegraph.FloatBufferData;
import com.ardor3d.scenegraph.InstancingManager;
import com.ardor3d.scenegraph.Mesh;
import com.ardor3d.scenegraph.MeshData;
import com.ardor3d.scenegraph.Renderable;
import com.ardor3d.scenegraph.hint.DataMode;
import com.renlerex.util.extensions.ExtensionInterface;

import java.nio.FloatBuffer;

@ExtensionInterface
public class OptimizedMesh extends Mesh {

	/**
	 * Off by default, so meshes draw with their default color until colors are turned on.
	 */
	private boolean meshColorsEnabled = false;

	public boolean useMeshColors() {
		return meshColorsEnabled;
	}

	public void setUseMeshColors(boolean useMeshColors) {
		meshColorsEnabled = useMeshColors;
	}

	/**
	 * Lazily creates the manager on first use and stores it on the MeshData, so every mesh sharing
	 * that data gets the same one; an existing manager is assumed to be a MeshInstancingManager.
	 */
	MeshInstancingManager getOrCreateInstancingManager() {
		InstancingManager instancingManager = getMeshData().getInstancingManager();
		if (instancingManager == null) {
			instancingManager = new MeshInstancingManager();
			getMeshData().setInstancingManager(instancingManager);
		}
		return (MeshInstancingManager) instancingManager;
	}

	void registerWithInstancing() {
		getOrCreateInstancingManager().registerMesh(this);
	}

	@Override
	public void onDraw(Renderer r) {
		if (!isVisible()) {
			return;
		}

		// Reuses the parent's last frustum result and tests this mesh's own bound only when the
		// parent merely intersects; the camera plane state is saved and restored around that test.
		_frustumIntersects = _parent.getLocalLastFrustumIntersection();
		if (_frustumIntersects == Camera.FrustumIntersect.Intersects) {
			final Camera camera = Camera.getCurrentCamera();
			final int state = camera.getPlaneState();
			_frustumIntersects = camera.contains(_worldBound);
			camera.setPlaneState(state);
		}

		// If we are inside or intersecting the frustum, draw.
		if (_frustumIntersects != Camera.FrustumIntersect.Outside) {
			draw(r);
		}
	}

	@Override
	public void draw(final Renderer r) {
		// Outside queue processing, checkAndAdd may queue the mesh for later, in which case it is
		// not drawn now.
		if (!r.isProcessingQueue()) {
			if (r.checkAndAdd(this)) {
				return;
			}
		}

		r.draw((Renderable) this);
	}

	@Override
	public void updateWorldRenderStates(final boolean recurse, RenderState.StateStack stateStack) {
		super.updateWorldRenderStates(recurse, stateStack);
	}

	protected void renderArrays(Renderer r, MeshData meshData, int check, ContextCapabilities caps) {
		if (caps.isVBOSupported()) {
			r.unbindVBO();
		}

		r.applyNormalsMode(getSceneHints().getNormalsMode(), _worldTransform);

		// setup pointers for the data arrays
		r.setupNormalData(meshData.getNormalCoords());

		r.applyDefaultColor(_defaultColor);
		// Passing null color data turns off per-vertex colors, so the default color applied above
		// is used instead.
		if (meshColorsEnabled || hasMeshColorsInInstances(meshData, check)) {
			r.setupColorData(meshData.getColorCoords());
		} else {
			r.setupColorData(null);
		}
		r.setupTextureData(meshData.getTextureCoords());
		r.setupVertexData(meshData.getVertexCoords());

		if (meshData.getIndices() != null) {
			r.drawElements(meshData.getIndices(), meshData.getIndexLengths(), meshData.getIndexModes(), check);
		} else {
			r.drawArrays(meshData.getVertexCoords(), meshData.getIndexLengths(), meshData.getIndexModes(), check);
		}
	}

	/**
	 * Only consulted when check is positive, the instanced case, where the MeshData is expected to
	 * carry a MeshInstancingManager; one mesh with colors enabled then turns colors on for the
	 * whole batch.
	 */
	private boolean hasMeshColorsInInstances(MeshData meshData, int check) {
		if (check > 0) {
			for (OptimizedMesh mesh : ((MeshInstancingManager) meshData.getInstancingManager()).getMeshes()) {
				if (mesh.useMeshColors()) {
					return true;
				}
			}
		}
		return false;
	}

	protected void renderVBO(Renderer r, MeshData meshData, int check) {
		final DataMode dataMode = getSceneHints().getDataMode();

		switch (dataMode) {
		case VBOInterleaved:
			r.applyDefaultColor(_defaultColor);
			r.applyNormalsMode(getSceneHints().getNormalsMode(), _worldTransform);

			if (meshData.getInterleavedData() == null) {
				// create an empty interleaved buffer
				meshData.setInterleavedData(new FloatBufferData(FloatBuffer.allocate(0), 1));
			}

			// Colors are left out of the interleaved buffer unless this mesh or an instance uses
			// them.
			FloatBufferData colors = null;
			if (meshColorsEnabled || hasMeshColorsInInstances(meshData, check)) {
				colors = meshData.getColorCoords();
			}
			r.setupInterleavedDataVBO(meshData.getInterleavedData(), meshData.getVertexCoords(),
					meshData.getNormalCoords(), colors, meshData.getTextureCoords());
			break;
		default:
			r.applyNormalsMode(getSceneHints().getNormalsMode(), _worldTransform);
			// setup pointers for the data arrays
			r.setupNormalDataVBO(meshData.getNormalCoords());

			r.applyDefaultColor(_defaultColor);
			if (meshColorsEnabled || hasMeshColorsInInstances(meshData, check)) {
				r.setupColorDataVBO(meshData.getColorCoords());
			} else {
				r.setupColorDataVBO(null);
			}
			r.setupTextureDataVBO(meshData.getTextureCoords());
			r.setupVertexDataVBO(meshData.getVertexCoords());
			break;
		}

		// Indexed data goes through the VBO element path; otherwise the vertices are drawn in
		// order.
		if (meshData.getIndices() != null) {
			r.drawElementsVBO(meshData.getIndices(), meshData.getIndexLengths(), meshData.getIndexModes(), check);
		} else {
			r.drawArrays(meshData.getVertexCoords(), meshData.getIndexLengths(), meshData.getIndexModes(), check);
		}
	}
}
