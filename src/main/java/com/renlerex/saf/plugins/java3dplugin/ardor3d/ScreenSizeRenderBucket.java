/*
 * Sorts and limits the nodes drawn in a frame by how much of the screen each one covers. sort()
 * computes a contribution for each cullable node: the squared pixel area of its projected bounding
 * box, divided by its vertex count, with areas below a threshold set to zero. It then moves
 * zero-contribution nodes to the back and partially orders the list so that the largest
 * contributions fill the first visibleLimit slots, which are the only ones render() draws. The
 * calculation is split across daemon calculator threads, which are coordinated by wait/notify on
 * each thread object. When GPU-culling threading is active, sort, render, clear, push and pop do
 * nothing, except that sort and render run after markDirty(), so the list is kept between frames.
 */
package com.renlerex.saf.plugins.java3dplugin.ardor3d;

import com.ardor3d.bounding.BoundingBox;
import com.ardor3d.math.type.ReadOnlyMatrix4;
import com.ardor3d.math.type.ReadOnlyVector3;
import com.ardor3d.renderer.Camera;
import com.ardor3d.renderer.ContextManager;
import com.ardor3d.renderer.RenderContext;
import com.ardor3d.renderer.Renderer;
import com.ardor3d.renderer.queue.AbstractRenderBucket;
import com.ardor3d.renderer.state.BlendState;
import com.ardor3d.renderer.state.CullState;
import com.ardor3d.renderer.state.RenderState;
import com.ardor3d.renderer.state.ZBufferState;
import com.ardor3d.scenegraph.Mesh;
import com.ardor3d.scenegraph.Spatial;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Comparator;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector4d;

/**
 * A render bucket that renders the nodes sorted based on their contribution to the picture, and limits number
 * of nodes to render based on performance preferences. As a consequence, not all nodes in a scene are rendered, only the most
 * significant fraction of them.
 */
@ExtensionInterface
final class ScreenSizeRenderBucket extends AbstractRenderBucket
{

    /**
     * Static states shared by every bucket; renderPass switches cullState between front and back
     * culling while it is enforced.
     */
    private static final CullState cullState = new CullState();
    private static final ZBufferState zBufferState = new ZBufferState();
    private static final BlendState blendState = new BlendState();
    /**
     * Read once when the class loads, so changing the plugin setting later has no effect on
     * instancing.
     */
    private static final boolean optimizeSpeed;

    static
    {
        // Disable blending for opaque objects.
        blendState.setEnabled(false);
        
        optimizeSpeed = (Java3dPlugin.getInstance().optimizeRenderingSpeed.getValue()).booleanValue();
    }

    private int maxComponents;
    /**
     * Holds the squared pixel threshold after sort(), because calculateContributions compares it
     * with an area in square pixels.
     */
    private int minPixels;
    /**
     * True when the scene model has not changed for more than 500 ms; it selects the still limits
     * and turns on two-sided culling in render().
     */
    private boolean sceneStill = true;

    /**
     * The matrix buffer, projection, scales and viewport size are filled by updateScreenMetrics
     * before the calculator threads read them.
     */
    private final double[] matrixBuffer = new double[16];
    private final Matrix4d viewProjectionMatrix = new Matrix4d();
    private double viewScaleX = 0;
    private double viewScaleY = 0;
    private int viewWidth = 0;
    private int viewHeight = 0;

    /**
     * Created lazily by ensureCalculators; stays null while threading is active.
     */
    private ScreenSizeCalculator[] calculators = null;

    private boolean needsUpdate = true;

    private final boolean threadingEnabled;
    private final String ownerName;
	/**
	 * Count of leading entries in _currentList that the render passes draw; set by sort().
	 */
	private int visibleLimit;

    ScreenSizeRenderBucket(boolean threadingEnabled, String ownerName)
    {
        this.threadingEnabled = threadingEnabled;

        ArdorModelTree.setRefreshPending(true);
        // The inherited comparator is the one sort() passes to Utils.nthElement.
        _comparator = new ContributionComparator();

        this.ownerName = ownerName;
    }

    private ScreenSizeCalculator[] ensureCalculators()
    {
        // A created array is reused for the bucket's lifetime; while threading is active the null
        // result lets a later call create it.
        if (calculators == null)
        {
            // Calculate each Spatial's contribution to the picture.
            if (!isThreadingActive())
            {
                // One calculator thread per processor.
                calculators = new ScreenSizeCalculator[Java3dPlugin.getInstance().processors.getNrProcessors()];
                // One daemon thread per configured processor; each starts at once and blocks in
                // run() until it is given work.
                for (int i = 0; i < calculators.length; ++i)
                {
                    calculators[i] = new ScreenSizeCalculator(i, ownerName);
                    calculators[i].setDaemon(true);
                    calculators[i].start();
                }
            }
            else
            {
                calculators = null;
            }
        }

        return calculators;
    }

    private boolean isThreadingActive()
    {
        // Threading needs both the constructor flag and GPU culling support.
        return threadingEnabled && GpuCullingRenderer.isGpuCullingSupported();
    }

    /**
     * Render all objects in the queue.
     * 
     * @param renderer
     *            the renderer to draw the queue with.
     */
    public void render(Renderer renderer)
    {
        // With threading active, the list kept from earlier frames is drawn only after
        // markDirty(); otherwise every frame renders.
        if (needsUpdate || !isThreadingActive())
        {
            needsUpdate = false;
            
            // Two-sided culling is used when the scene is still, or when fewer than 500 nodes are
            // drawn.
            boolean cullFaces = sceneStill || visibleLimit < 500;
            // Clip lines are drawn only when sectioning lines are shown and at least one clip
            // plane is enabled.
            boolean clipWalls = Java3dPlugin.getInstance().showSectioningLines.getValue().booleanValue() && Java3dPlugin.getInstance().getSceneModel().getModelClipNode().isAnyPlaneEnabled();

            // Render opaque objects first.
            renderPass(renderer, visibleLimit, false, false, false, clipWalls);

            // Then render transparent objects and the overlay.
            renderPass(renderer, visibleLimit, true, cullFaces, true, clipWalls);
        }
    }

    /**
     * Renders the scene.
     * 
     * @param transparent
     *            select to render only transparent objects.
     */
    private void renderPass(Renderer renderer, int count, boolean transparent, boolean cullFaces, boolean overlay,
            boolean clip)
    {
        // Check if instancing is supported
        RenderContext currentContext = ContextManager.getCurrentContext();
        // Instancing needs the speed preference, a non-Intel GPU and driver support for geometry
        // instancing.
        boolean isIntel = (Ardor3dUtils.getGpuVendor(currentContext) == Ardor3dUtils.GPUVendor.Intel);
        boolean instancing = optimizeSpeed && !isIntel && currentContext.getCapabilities().isGeometryInstancingSupported();
        
        if (instancing)
        {
            // Instances are prepared only for meshes of this pass's transparency, but in the
            // opaque pass every EntityMesh begins its opaque pass, matched by endOpaquePass below.
            for (int i = 0; i < count; ++i)
            {
                if (_currentList[i] instanceof EntityMesh)
                {
                    EntityMesh cn = (EntityMesh) _currentList[i];
                    if (cn.isTransparent() == transparent)
                    {
                        cn.prepareInstances();
                    }
                    if (!transparent)
                    {
                        cn.beginOpaquePass();
                    }
                }
            }
        }


        // Outline pre-pass, drawn only in the opaque pass.
        if (!transparent)
        {
            // Pre-pass with blending disabled and the bucket's z-buffer state enforced.
            // The previously enforced states are restored afterwards.
            
            RenderState blend = currentContext.getEnforcedState(RenderState.StateType.Blend);
            RenderState zbuffer = currentContext.getEnforcedState(RenderState.StateType.ZBuffer);
            currentContext.enforceState(blendState);
            currentContext.enforceState(zBufferState);

            for (int i = 0; i < count; i++)
            {
                if (_currentList[i] instanceof EntityMesh)
                {
                    ((EntityMesh) _currentList[i]).drawOutline(renderer);
                }
            }

            // A null enforced state means none was enforced before, so it is cleared rather than
            // restored.
            if (blend != null)
            {
                currentContext.enforceState(blend);
            }
            else
            {
                currentContext.clearEnforcedState(RenderState.StateType.Blend);
            }
            
            if (zbuffer != null)
            {
                currentContext.enforceState(zbuffer);
            }
            else
            {
                currentContext.clearEnforcedState(RenderState.StateType.ZBuffer);
            }
        }

        if (cullFaces)
        {
            // Render in two passes: first with front faces culled, then with back faces culled.

            // Remember the enforced cull state to restore it afterwards.
            RenderState cull = currentContext.getEnforcedState(RenderState.StateType.Cull);
            // Enforcing the shared cullState means the setCullFace calls below change the state
            // the context uses.
            currentContext.enforceState(cullState);

            // Render triangles that cannot be seen from the viewer.
            cullState.setCullFace(CullState.Face.Front);

            // With front faces culled, back faces are drawn first, so the far side of a
            // transparent mesh is blended before its near side.
            for (int i = 0; i < count; i++)
            {
                if (_currentList[i] instanceof Mesh && _currentList[i] instanceof CullableNode)
                {
                    Mesh mesh = (Mesh) _currentList[i];
                    if (((CullableNode) _currentList[i]).isTransparent() == transparent)
                    {
                        mesh.render(renderer, mesh.getMeshData());
                    }
                }
            }

            // Instance batches are drawn once, while front faces are culled.
            if (instancing){
                for (int i = 0; i < count; ++i)
                {
                    if (_currentList[i] instanceof EntityMesh)
                    {
                        EntityMesh cn = (EntityMesh) _currentList[i];
                        if (cn.isTransparent() == transparent)
                        {
                            cn.getInstanceBatch().drawInstances();
                        }
                    }
                }
            }
            
            // Render triangles that can be seen from the viewer.
            cullState.setCullFace(CullState.Face.Back);

            // Second pass: back faces culled, front faces drawn.
            for (int i = 0; i < count; i++)
            {
                if (_currentList[i] instanceof Mesh && _currentList[i] instanceof CullableNode)
                {
                    Mesh mesh = (Mesh) _currentList[i];
                    if (((CullableNode) _currentList[i]).isTransparent() == transparent)
                    {
                        mesh.render(renderer, mesh.getMeshData());
                    }
                }
            }

            // set back the cull state.
            if (cull != null)
            {
                currentContext.enforceState(cull);
            }
            else
            {
                currentContext.clearEnforcedState(RenderState.StateType.Cull);
            }
        }
        else
        {
            // Render in a single pass without an enforced cull state.
            for (int i = 0; i < count; i++)
            {
                // Each mesh is drawn once with whatever cull state is already in effect.
                if (_currentList[i] instanceof Mesh && _currentList[i] instanceof CullableNode)
                {
                    CullableNode node = (CullableNode) _currentList[i];
                    Mesh mesh = (Mesh) _currentList[i];
                    if (node.isTransparent() == transparent)
                    {
                        mesh.render(renderer, mesh.getMeshData());
                    }
                }
            }
        }

        // Finishes the instance batches of this transparency; in the opaque pass it also closes
        // the opaque pass opened above.
        if (instancing)
        {
            for (int i = 0; i < count; ++i)
            {
                if (_currentList[i] instanceof EntityMesh)
                {
                    EntityMesh cn = (EntityMesh) _currentList[i];
                    if (cn.isTransparent() == transparent)
                    {
                        cn.getInstanceBatch().finish();
                    }
                    if (!transparent)
                    {
                        cn.endOpaquePass();
                    }
                }
            }
        }

        // Draw the overlay.
        if (overlay)
        {
            // Overlays are drawn for every EntityMesh in range, whatever its transparency.
            for (int i = 0; i < count; i++)
            {
                if (_currentList[i] instanceof EntityMesh)
                {
                    EntityMesh cn = (EntityMesh) _currentList[i];
                    cn.drawOverlay(renderer);
                }
            }
        }
        
        // Clip lines are drawn for every EntityMesh in range.
        if (clip)
        {
        	for (int i = 0; i < count; i++)
            {
        		if (_currentList[i] instanceof EntityMesh)
        		{
        			EntityMesh cn = (EntityMesh) _currentList[i];
        			cn.drawClipLines(renderer);
        		}
            }
        }
    }

    /**
     * Sorts the queue so that the nodes with the largest contribution come first and limits
     * the number of nodes to render.
     */
    @Override
    public void sort()
    {
        // Same gate as render(), so with threading active the order and limit kept from earlier
        // frames stay unchanged until markDirty().
        if (needsUpdate || !isThreadingActive())
        {
            long updateTime = Java3dPlugin.getInstance().getSceneModel().getModificationTime();
            // For example, a change 200 ms ago selects the movement limits, and one 800 ms ago
            // selects the still limits.
            sceneStill = (System.currentTimeMillis() - updateTime) > 500;

            if (sceneStill)
            {
                // Scene has not been modified for a while, use the still scene limits.
                maxComponents = Java3dPlugin.getInstance().maxStillComponents.getValue().intValue();
                minPixels = Java3dPlugin.getInstance().minStillPixels.getValue().intValue();
            }
            else
            {
                // Scene is changing, use the limits for movement.
                maxComponents = Java3dPlugin.getInstance().maxMoveComponents.getValue().intValue();
                minPixels = Java3dPlugin.getInstance().minMovePixels.getValue().intValue();
            }
            // A threshold of 4 pixels becomes 16 square pixels.
            minPixels *= minPixels;

            // Move objects that have zero contribution and create list of objects that have
            // non-zero contribution

            int startVisible = partitionByContribution(_currentList, _currentListSize);
            
			// For example, maxComponents 1000 with 300 non-zero entries gives 300; with 5000
			// non-zero entries it gives 1000.
			visibleLimit = Math.min(maxComponents, startVisible);
            // If the whole list fits within the limit, no contributions are recomputed and no
            // selection is done.
            if (_currentListSize > visibleLimit)
            {
                // Contributions are recomputed here only while threading is inactive.
                if (!isThreadingActive())
                {
                    updateScreenMetrics();
                }

                // Partially order the list so that the first visibleLimit elements
                // are the ones with the largest contribution.
                Utils.nthElement(_currentList, 0, visibleLimit, startVisible, _comparator);
            }
        }
    }
    
    /**
     * Walks backwards and swaps each CullableNode with a zero or negative contribution into the
     * shrinking tail; other spatials stay at the front. Contributions [5,0,3,0] become [5,3,0,0]
     * and the method returns 2. The order is not stable.
     */
    private static int partitionByContribution(Spatial[] array, int size)
    {
        int end = size - 1;
        for (int i = size - 1; i >= 0; --i)
        {
            if (array[i] instanceof CullableNode)
            {
                CullableNode node = (CullableNode) array[i];
                if (node.getContribution() <= 0)
                {
                    // We swap the invisible element to the back of the array.
                    Spatial swap = array[end];
                    array[end] = array[i];
                    array[i] = swap;
                    --end; // One more invisible element.
                }
            }
        }
        
        return end + 1;
    }

    /**
     * While threading is active the list is kept between frames; clearUnconditionally() empties it
     * anyway.
     */
    @Override
    public void clear()
    {
        if (!isThreadingActive())
        {
            super.clear();
        }
    }

    public void clearUnconditionally()
    {
        super.clear();
    }

    @Override
    public void popBucket()
    {
        // Push and pop are skipped under threading for the same reason as clear().
        if (!isThreadingActive())
        {
            super.popBucket();
        }
    }

    @Override
    public void pushBucket()
    {
        if (!isThreadingActive())
        {
            super.pushBucket();
        }
    }

    /**
     * Takes a snapshot of the current camera for the calculators, then runs them and blocks until
     * they finish or time out.
     */
    private void updateScreenMetrics()
    {
        // Retrieve the camera
        Camera camera = ContextManager.getCurrentContext().getCurrentCamera();

        final ReadOnlyMatrix4 mpm = camera.getModelViewProjectionMatrix();
        final double w = camera.getViewPortRight() - camera.getViewPortLeft();
        final double h = camera.getViewPortTop() - camera.getViewPortBottom();

        // Maps normalized coordinates shifted into [0,2] onto pixels: with a full viewport 800
        // pixels wide the scale is 400, so an x of 0.5 becomes 1.5 × 400 = 600.
        viewScaleX = w * 0.5 * camera.getWidth();
        viewScaleY = h * 0.5 * camera.getHeight();
        viewProjectionMatrix.set(mpm.toArray(matrixBuffer));
        viewProjectionMatrix.transpose();
        viewWidth = camera.getWidth();
        viewHeight = camera.getHeight();

        ScreenSizeCalculator[] calculators = ensureCalculators();
        // With one calculator the work runs on the calling thread; its started thread keeps
        // waiting.
        if (calculators.length < 2)
        {
            calculators[0].start = 0;
            calculators[0].end = _currentListSize;
            calculators[0].calculateContributions();
        }
        else
        {
            // Do the computations in separate thread for all children.
            final int listLengthPerThread = _currentListSize / calculators.length;
            for (int i = 0; i < calculators.length; ++i)
            {
                // The range and flag are set under the calculator's monitor, so its wait loop sees
                // them once notify wakes it.
                synchronized (calculators[i])
                {
                    calculators[i].start = i * listLengthPerThread;
                    calculators[i].end = i == calculators.length - 1 ? _currentListSize : (i + 1) * listLengthPerThread;
                    calculators[i].workPending = true;
                    calculators[i].notify();
                }
            }

            // Finally wait for them to complete.
            for (int i = 0; i < calculators.length; i++)
            {
                try
                {
                    synchronized (calculators[i])
                    {
                        // Waits only if the work is still pending, and at most 300 ms, so sort can
                        // go on with contributions not yet updated.
                        if (calculators[i].workPending)
                        {
                            calculators[i].wait(300); // Do not wait forever! UI needs to redraw eventually.
                        }
                    }
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Lets the next sort and render run while threading is active.
     */
    void markDirty()
    {
        needsUpdate = true;
    }
    
    /**
     * Orders nodes by descending contribution.
     */
    private static final class ContributionComparator implements Comparator
    {
        
        public int compareContribution(final Spatial avoid, final Spatial grab)
        {
            double avoidContribution = ((CullableNode) avoid).getContribution();
            double grabContribution = ((CullableNode) grab).getContribution();

            return (avoidContribution < grabContribution ? 1 : (avoidContribution > grabContribution ? -1 : 0));
        }

        @Override
        public int compare(Object o1, Object o2)
        {
            return compareContribution((Spatial) o1, (Spatial) o2);
        }
    }

    /**
     * Worker thread that fills contributions for the range [start, end) of the enclosing bucket's
     * list, using its camera snapshot and minPixels.
     */
    private final class ScreenSizeCalculator extends Thread
    {
        private int start;
        private int end;
        /**
         * The eight box corners, reused on every call so projecting a node allocates nothing.
         */
        private final Vector4d[] corner = new Vector4d[]
        {
                new Vector4d(), new Vector4d(), new Vector4d(), new Vector4d(), new Vector4d(), new Vector4d(),
                new Vector4d(), new Vector4d()
        };

        boolean workPending = false;

        private ScreenSizeCalculator(int i, String ownerName)
        {
            super("Size on Screen Calculator " + ownerName + " " + i);
        }

        @Override
        public void run()
        {
            // Sleeps until workPending is set, computes its range, then clears the flag and wakes
            // the waiting sort thread.
            while (true)
            {
                synchronized (this)
                {
                    try
                    {
                        while (!workPending)
                        {
                            wait();
                        }
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }

                calculateContributions();

                synchronized (this)
                {
                    workPending = false;
                    notify(); // Tell the owning thread we finished;
                }
            }
        }

        private void calculateContributions()
        {
            for (int i = start; i < end; ++i)
            {
                // For example, with minPixels 16 an area of 9 becomes 0; an area of 100 with 50
                // vertices gives 10000 / 50 = 200.
                if (_currentList[i] instanceof CullableNode)
                {
                    CullableNode node = ((CullableNode) _currentList[i]);
                    double area = computeScreenArea((Spatial) node);
                    if (area < minPixels)
                    {
                        area = 0;
                    }
                    node.setContribution((area * area) / node.getMeshData().getVertexCount());
                }
            }
        }

        /**
         * Projects the eight corners of the world bounding box, takes their 2D bounding rectangle,
         * converts it to pixels and clips it to the viewport. The world bound must be a
         * BoundingBox.
         */
        private double computeScreenArea(Spatial spatial)
        {
            final BoundingBox bound = (BoundingBox) spatial.getWorldBound();

            final ReadOnlyVector3 center = bound.getCenter();
            final double xExtent = bound.getXExtent();
            final double yExtent = bound.getYExtent();
            final double zExtent = bound.getZExtent();

            corner[0].set(center.getX() + xExtent, center.getY() + yExtent, center.getZ() + zExtent, 1.0);

            corner[1].set(center.getX() + xExtent, center.getY() + yExtent, center.getZ() - zExtent, 1.0);

            corner[2].set(center.getX() + xExtent, center.getY() - yExtent, center.getZ() + zExtent, 1.0);

            corner[3].set(center.getX() + xExtent, center.getY() - yExtent, center.getZ() - zExtent, 1.0);

            corner[4].set(center.getX() - xExtent, center.getY() + yExtent, center.getZ() + zExtent, 1.0);

            corner[5].set(center.getX() - xExtent, center.getY() + yExtent, center.getZ() - zExtent, 1.0);

            corner[6].set(center.getX() - xExtent, center.getY() - yExtent, center.getZ() + zExtent, 1.0);

            corner[7].set(center.getX() - xExtent, center.getY() - yExtent, center.getZ() - zExtent, 1.0);

            // Transform the bounding box to screen.
            for (int i = 0; i < corner.length; ++i)
            {
                viewProjectionMatrix.transform(corner[i]);
                // Perspective divide.
                corner[i].scale(1.0 / corner[i].w); // One division is cheaper than 3.
            }

            double minx = corner[0].x;
            double miny = corner[0].y;

            double maxx = minx;
            double maxy = miny;

            // The else branch is enough here because min and max start equal, so a value cannot be
            // both a new minimum and a new maximum.
            for (int i = 1; i < corner.length; ++i)
            {
                double tmp = corner[i].x;
                if (tmp < minx)
                {
                    minx = tmp;
                }
                else
                {
                    if (tmp > maxx)
                    {
                        maxx = tmp;
                    }
                }

                tmp = corner[i].y;
                if (tmp < miny)
                {
                    miny = tmp;
                }
                else
                {
                    if (tmp > maxy)
                    {
                        maxy = tmp;
                    }
                }
            }

            // Add one to shift to the location with origin at lower left corner of the
            // screen.
            minx += 1.0;
            maxx += 1.0;
            miny += 1.0;
            maxy += 1.0;

            minx *= viewScaleX;
            maxx *= viewScaleX;
            miny *= viewScaleY;
            maxy *= viewScaleY;

            // Clamping to the viewport, together with the max(0, …) below, gives a node entirely
            // off screen an area of 0.
            if (minx < 0)
            {
                minx = 0;
            }

            if (miny < 0)
            {
                miny = 0;
            }

            if (maxx > viewWidth)
            {
                maxx = viewWidth;
            }

            if (maxy > viewHeight)
            {
                maxy = viewHeight;
            }

            return Math.max(0, maxx - minx) * Math.max(0, maxy - miny);
        }

        @Override
        public String toString()
        {
            return getName() + " start = " + start + " end = " + end;
        }
    }
}
