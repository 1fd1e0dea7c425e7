package com.renlerex.saf.plugins.java3dplugin.ardor3d;

import com.ardor3d.renderer.ContextManager;
import com.ardor3d.renderer.Renderer;
import com.ardor3d.renderer.queue.RenderBucket;
import com.ardor3d.renderer.queue.RenderBucketType;
import com.ardor3d.scenegraph.Node;
import com.ardor3d.scenegraph.Spatial;
import com.ardor3d.scenegraph.hint.CullHint;
import com.ardor3d.util.scenegraph.RenderDelegate;

/**
 * Scene graph node to handle clipping essentially as an integral part of rendering.
 *
 */
class QueuedClipNode extends Node
{
	/**
	 * Created lazily on first use.
	 */
	private GpuCullingRenderer clipState;
	private boolean clipEnabled;

	QueuedClipNode(
			final String name,
			final boolean clipEnabled)
	{
		super(name);
		this.clipEnabled = clipEnabled;
	}

	/**
	 * Find the render bucket where the clipping should occur.
	 *
	 * @param renderer The relevant renderer.
	 * @return Bucket where the clipping should occur.
	 */
	ScreenSizeRenderBucket findClipBucket(
			final Renderer renderer)
	{
		// Access the appropriate render bucket:

		final RenderBucketType bucketType = getSceneHints().getRenderBucketType();
		final RenderBucket bucket = renderer.getQueue().getRenderBucket(bucketType);

		// Null when the bucket for this node's bucket type is not a ScreenSizeRenderBucket. The
		// node then draws normally.
		return bucket instanceof ScreenSizeRenderBucket ?
				(ScreenSizeRenderBucket) bucket :
				null;
	}

	/**
	 * Getter for the clipping state used to send info about the clipping planes to the
	 * shaders.
	 *
	 * @return Clip state to use for clipping. Null if gpu culling not supported or clip
	 *         disabled.
	 */
	protected final GpuCullingRenderer getClipState()
	{
		// Null when clipping is disabled or the GPU does not support culling. Otherwise the same
		// instance is returned every time.
		if( clipEnabled && GpuCullingRenderer.isGpuCullingSupported() )
		{
			if( clipState == null )
			{
				clipState = new GpuCullingRenderer();
			}

			return clipState;
		}

		return null;
	}

	@Override
	public void draw(
			final Renderer renderer)
	{
		// Render the content or put to queue:

		final ScreenSizeRenderBucket bucket = findClipBucket(renderer);

		// Clipped path: the clip state is applied first, then descendants are queued into the
		// bucket, which is marked for re-sorting.
		if( bucket != null && getClipState() != null )
		{
			getClipState().render(renderer);
			collectSpatials(bucket, renderer);
			bucket.markDirty();
		}
		else
		{
			final RenderDelegate rd = getCurrentRenderDelegate();

			if( rd == null )
			{
				// Children are drawn in reverse index order.
				for( int i = getNumberOfChildren() - 1; i >= 0; i-- )
				{
					final Spatial spat = _children.get(i);
					if( spat != null )
					{
						spat.onDraw(renderer);
					}
				}
			}
			else
			{
				// If the renderer queued this node, it is drawn later while the queue is
				// processed.
				if( !renderer.isProcessingQueue() && renderer.checkAndAdd(this) )
				{
					return;
				}

				rd.render(this, renderer);
			}
		}
	}

	/**
	 * Add/draw objects that are being clipped to the render queue.
	 *
	 * @param bucket Relevant render bucket.
	 * @param renderer Relevant renderer.
	 */
	protected void collectSpatials(
			final ScreenSizeRenderBucket bucket,
			final Renderer renderer)
	{
		collectRecursive( bucket, this, renderer );
	}

	/**
	 * Recursive part of the process of adding clipped/culled items to the queue.
	 *
	 * @param bucket Relevant render bucket.
	 * @param spatial Subnode to be checked.
	 * @param renderer Relevant renderer.
	 */
	private void collectRecursive(
			final ScreenSizeRenderBucket bucket,
			final Spatial spatial,
			final Renderer renderer)
	{
		// Nodes without a render delegate are descended into; leaves and delegated nodes are
		// queued as a whole.
		if( spatial.getRenderDelegate(
				ContextManager.getCurrentContext().getGlContextRep()) == null &&
				spatial instanceof Node )
		{
			final Node n = (Node) spatial;
			for( int i = n.getNumberOfChildren() - 1; i >= 0; i-- )
			{
				final Spatial childSpatial = n.getChild(i);

				// Subtrees with CullHint.Always are skipped entirely.
				if( childSpatial != null && (childSpatial.getSceneHints()
						.getCullHint()) != CullHint.Always )
				{
					collectRecursive(
							bucket,
							childSpatial,
							renderer);
				}
			}
		}
		else
		{
			// Nothing is queued while the renderer is already processing its queue.
			if( !renderer.isProcessingQueue() && (spatial.getSceneHints()
					.getCullHint()) != CullHint.Always )
			{
				bucket.add(spatial);
			}
		}
	}

}
