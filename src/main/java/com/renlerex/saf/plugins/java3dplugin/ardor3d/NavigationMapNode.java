/*
 * Draws the navigation map and an avatar marker as a screen-space overlay, using a node that holds
 * two textured quads sharing one NavigationMap. Both quads render in orthographic mode in the
 * navigation-map render bucket, with no depth test, fog or lighting, and are alpha-blended with
 * fully transparent texels discarded. On each frame, the map quad repaints the map into an
 * offscreen 1024×1024 image only when its rectangle changes or the map asks for it, uploads the
 * painted part to its texture and resizes itself. The avatar quad moves and rotates a small icon
 * to the avatar's map position. Quads are not drawn for a renderer other than the active Ardor3D
 * engine's.
 */
package com.renlerex.saf.plugins.java3dplugin.ardor3d;

import com.ardor3d.image.Texture;
import com.ardor3d.image.Texture2D;
import com.ardor3d.renderer.ContextManager;
import com.ardor3d.renderer.Renderer;
import com.ardor3d.renderer.state.BlendState;
import com.ardor3d.renderer.state.FogState;
import com.ardor3d.renderer.state.RenderState;
import com.ardor3d.renderer.state.TextureState;
import com.ardor3d.renderer.state.ZBufferState;
import com.ardor3d.scenegraph.Node;
import com.ardor3d.scenegraph.hint.CullHint;
import com.ardor3d.scenegraph.hint.LightCombineMode;
import com.ardor3d.scenegraph.hint.PickingHint;
import com.ardor3d.scenegraph.hint.SceneHints;
import com.ardor3d.scenegraph.hint.TextureCombineMode;
import com.ardor3d.util.TextureManager;
import com.ardor3d.util.geom.BufferUtils;
import com.renlerex.saf.plugins.java3dplugin.Canvas;
import com.renlerex.saf.plugins.java3dplugin.Engine;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.ui.NavigationMap;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

import javax.media.j3d.Transform3D;
import javax.swing.ImageIcon;
import javax.vecmath.Point3f;

/**
 * Container node for all elements of the NavigationMap.
 * It makes the map show up and behave as a HUD element.
 */
@ExtensionInterface
final class NavigationMapNode extends Node {
  
  /**
   * Both children are created and attached in the constructor and read the same NavigationMap.
   */
  private final MapQuad mapQuad;
  private final AvatarQuad avatarQuad;
  
  /**
   * A quad for putting textures on.
   * This quad uses Ardor3d's native origin (bottom left).
   */
  private static class OverlayQuad extends QuadMesh {

    /**
     * Only used as the fill colour in clearCanvas, where the Clear composite ignores the source
     * colour anyway.
     */
    private static final Color WHITE = new Color(255, 255, 255, 255);
    
    /** Temporary rendering data, caching object creation that would 
     * otherwise be done every frame while rendering. */
    final private Point3f[] corners = { new Point3f(), new Point3f(), new Point3f(), new Point3f() };
    /**
     * Reused by setRotatedRect each call instead of allocating a new transform per frame.
     */
    final private Transform3D rotation = new Transform3D();
    
    private OverlayQuad(String name) {
      super(name);
      
      // The quad is never culled, so it always reaches its bucket, and picking skips it. With
      // lighting off and Replace texture mode, texel colours show unchanged.
      SceneHints sceneHints = getSceneHints();
      sceneHints.setPickingHint(PickingHint.Pickable, false);
      sceneHints.setCullHint(CullHint.Never);
      sceneHints.setLightCombineMode(LightCombineMode.Off);
      sceneHints.setRenderBucketType(Ardor3dRenderer.BucketTypes.navigationMap);
      sceneHints.setTextureCombineMode(TextureCombineMode.Replace);
      
      // With the depth test off, the overlay draws over the 3D scene whatever its depth. With fog
      // off, distance fog does not tint it.
      ZBufferState zBufferState = new ZBufferState();
      zBufferState.setEnabled(false);
      setRenderState(zBufferState);
      
      FogState fogState = new FogState();
      fogState.setEnabled(false);
      setRenderState(fogState);
      
      // This is ordinary alpha blending. The alpha test with GreaterThan 0 drops texels whose
      // alpha is exactly 0, such as the cleared areas of the map image.
      BlendState blendState = new BlendState();
      blendState.setBlendEnabled(true);
      blendState.setSourceFunction(BlendState.SourceFunction.SourceAlpha);
      blendState.setDestinationFunction(BlendState.DestinationFunction.OneMinusSourceAlpha);
      blendState.setTestEnabled(true);
      blendState.setReference(0);
      blendState.setTestFunction(BlendState.TestFunction.GreaterThan);
      setRenderState(blendState);
      
      // The quad starts with the whole texture mapped; MapQuad narrows these coordinates once it
      // knows the map size.
      setTexCoords(0, 1, 0, 1);
    }
    
    /**
     *  @param x left edge of the rectangle.
     *  @param y top edge of the rectangle.
     *  @param angle angle in radians.
     */
    public void setRotatedRect(float x, float y, float width, float height, double angle) {
      // Coordinates are screen pixels with y growing upwards, so the rectangle spans y - height to
      // y. Unrotated corners run bottom-left, top-left, top-right, bottom-right, matching
      // setCorners. For example, x=10, y=50 and 16×16 give (10,34), (10,50), (26,50), (26,34).
      if (angle != 0) {
        // Rotate around the rectangle's center, then move it into place.
        corners[0].set(-width / 2f, -height / 2f, 0f);
        corners[1].set(-width / 2f, height / 2f, 0f);
        corners[2].set(width / 2f, height / 2f, 0f);
        corners[3].set(width / 2f, -height / 2f, 0f);
        
        // rotZ(-angle) turns the corners clockwise for a positive angle in this y-up space. The
        // centre is then moved to (x + width/2, y - height/2).
        rotation.rotZ(-angle);
        for (int i = 0; i < corners.length; ++i) {
          rotation.transform(corners[i]);
          corners[i].x += x + width / 2f;
          corners[i].y += y - height / 2f;
        }
      } else {
        corners[0].set(x, y - height, 0f);
        corners[1].set(x, y, 0f);
        corners[2].set(x + width, y, 0f);
        corners[3].set(x + width, y - height, 0f);
      }
      setCorners(corners);
    }
    
    @Override
    public void draw(Renderer renderer) {
      // setOrtho switches to a screen-pixel projection with a bottom-left origin, matching
      // setRotatedRect. unsetOrtho restores the previous projection for later geometry.
      renderer.setOrtho();
      super.draw(renderer);
      renderer.unsetOrtho();
    }

    protected void clearCanvas(Graphics2D graphics, int width, int height) {
      // The Clear composite writes fully transparent pixels whatever the colour, so the whole
      // width×height area ends up with alpha 0.
      graphics.setComposite(AlphaComposite.Clear);
      graphics.setColor(WHITE);
      graphics.fillRect(0, 0, width, height);
    }
  }
  
  /**
   * The quad that displays the navigation map.
   */
  private static final class MapQuad extends OverlayQuad {
    /**
     * The backing image is fixed at 1024×1024, and larger maps are clipped to it. pixels and
     * pixelBytes are conversion arrays at 4 bytes per pixel, and byteBuffer holds the upload copy.
     */
    final private BufferedImage image = new BufferedImage(1024, 1024, BufferedImage.TYPE_INT_ARGB);
    final private Graphics2D graphics;
    final private int[] pixels = new int[1024 * 1024];
    final private byte[] pixelBytes = new byte[pixels.length * 4];
    final private ByteBuffer byteBuffer = BufferUtils.createByteBuffer(pixelBytes.length);
    
    /**
     * This starts at 1×1 so that the first real map rectangle differs from it, which forces a
     * paint and a geometry update.
     */
    private Rectangle lastMapRect = new Rectangle(0, 0, 1, 1);
    
    private final NavigationMap map;
    
    private MapQuad(NavigationMap map) {
      super("MapQuad");
      
      this.map = map;
      
      this.graphics = image.createGraphics();
      Ardor3dUtils.convertPixels(image, pixelBytes, pixels);
      
      // The texture is created from the blank converted image, so its storage is the full
      // 1024×1024. Later frames only replace sub-images of it.
      final Texture texture = TextureManager.loadFromImage(Ardor3dUtils.createImage(1024, 1024, pixelBytes), Texture.MinificationFilter.Trilinear);
      texture.setMagnificationFilter(Texture.MagnificationFilter.Bilinear);
      final TextureState state = new TextureState();
      state.setEnabled(true);
      state.setTexture(texture);
      setRenderState(state);
    }
    
    @Override
    public void draw(Renderer renderer) {
      // Do not do the OpenGL things in the non-active context.
      if (isCurrentRenderer(renderer)) {
        if (NavigationMap.isVisible()) {
          final TextureState state = (TextureState) getLocalRenderState(RenderState.StateType.Texture);
          final Texture texture = state.getTexture();
          // A zero id means there is no GL texture for this context yet, so no upload or resize
          // happens this frame.
          final int textureId = texture.getTextureIdForContext(ContextManager.getCurrentContext().getGlContextRep());
          if (textureId != 0) {
            Canvas canvas = Java3dPlugin.getInstance().getCanvasPanel().getCanvas();
            if (canvas != null) {
              // The map derives its rectangle from the canvas size, so the size must be set before
              // getMapRectangle is called.
              map.setCanvasSize(canvas.getWidth(), canvas.getHeight());
              final Rectangle mapRect = map.getMapRectangle();
              // The map is repainted only when its rectangle changes or it reports pending
              // changes, which avoids a full conversion and upload every frame.
              if (!mapRect.equals(lastMapRect) || map.shouldBePainted()) {
                clearCanvas(graphics, 1024, 1024);
                // After the clear, the Src composite makes painted pixels replace rather than
                // blend, which keeps the map's own alpha.
                graphics.setComposite(AlphaComposite.Src); // Replace everything
                map.paint(graphics, false, true);
                Ardor3dUtils.convertPixels(image, pixelBytes, pixels);
                // The put fills all 4,194,304 bytes. flip then sets the limit there and the
                // position back to 0 for reading.
                byteBuffer.put(pixelBytes);
                byteBuffer.flip();
                // Only the top-left width×height block is replaced, and 1024 is the row length
                // stepped between lines. A 300×200 map updates a 300×200 block.
                final int width = Math.min(1024, mapRect.width);
                final int height = Math.min(1024, mapRect.height);
                renderer.updateTexture2DSubImage((Texture2D) texture, 0, 0, width, height, byteBuffer, 0, 0, 1024 /* textureWidth */);
              }
              if (!mapRect.equals(lastMapRect)) {
                // Set texture coordinates to cut off the unused part of the texture
                final int x = mapRect.x;
                // AWT measures y from the top, while the overlay measures it from the bottom. With
                // a canvas height of 600 and mapRect.y of 20, the top edge is at 580.
                final int y = canvas.getHeight() - mapRect.y;
                final int width = mapRect.width;
                final int height = mapRect.height;
                setRotatedRect(x, y, width, height, 0);
              
                final float left = 0;
                // These coordinates select only the painted part: a 300×200 map gives right ≈
                // 0.293 and top ≈ 0.195. Given QuadMesh's vertex pairing, v = 0 falls on the
                // quad's top edge.
                final float right = mapRect.width >= 1024 ? 1 : ((float) width) / (float) 1024;
                final float bot = 0;
                final float top = mapRect.height >= 1024 ? 1 : ((float) height) / (float) 1024;
                setTexCoords(left, right, bot, top);
              }
              // This copies the values, so the next frame compares against this frame's rectangle.
              lastMapRect.setRect(mapRect);
            }
          }
          // The quad is still drawn when the id was zero or the canvas was null, using the
          // previous geometry and texture.
          super.draw(renderer);
        }
      }
    }
  }

  /** 
   * The quad that displays the position and direction of the avatar.
   */
  private static final class AvatarQuad extends OverlayQuad {
    
    private final NavigationMap map;
    
    private AvatarQuad(NavigationMap map) {
      super("AvatarQuad");
      
      this.map = map;
      
      final Texture texture = Ardor3dUtils.toTexture((ImageIcon) Java3dPlugin.getInstance().getIcon("avatar_16.gif"));
      final TextureState state = new TextureState();
      state.setEnabled(true);
      state.setTexture(texture);
      setRenderState(state);
    }
  
    @Override
    public void draw(Renderer renderer) {
      if (NavigationMap.isVisible()) {
        // The marker is hidden while the map is invalid or the camera is in orthogonal mode.
        if (map.isValid() && !Java3dPlugin.getInstance().getCamera().isOrthogonalMode()) {
          final TextureState state = (TextureState) getLocalRenderState(RenderState.StateType.Texture);
          final Texture texture = state.getTexture();
          final int textureId = texture.getTextureIdForContext(ContextManager.getCurrentContext().getGlContextRep());
          if (textureId != 0) {
            Canvas canvas = Java3dPlugin.getInstance().getCanvasPanel().getCanvas();
            if (canvas != null) {
              map.setCanvasSize(canvas.getWidth(), canvas.getHeight());
              final Point position = map.getAvatarPosition(0, 0);
              final double rotation = map.getAvatarRotation();
              // This centres the 16×16 quad on the avatar. With a canvas height of 600 and
              // position (100, 200), the left edge is 92 and the top is 408, spanning y 392 to 408
              // around 400.
              setRotatedRect(position.x - 8, canvas.getHeight() - position.y + 8, 16, 16, rotation);
            }
          }
          // Do not do the OpenGL things in the non-active context.
          if (isCurrentRenderer(renderer)) {
            // Unlike MapQuad, the geometry is updated before the renderer check, so only the draw
            // itself is limited to the active renderer.
            super.draw(renderer);
          }
        }
      }
    }
  }
  
  /**
   * @param map the underlying navigation map.
   */
  NavigationMapNode(NavigationMap map) {
    super("NavigationMapNode");
    
    mapQuad = new MapQuad(map);
    // Both quads get the same map, so the marker's position is computed from the same canvas size
    // and map state as the map image.
    avatarQuad = new AvatarQuad(map);
    
    attachChild(mapQuad);
    attachChild(avatarQuad);
  }
  
  private static boolean isCurrentRenderer(Renderer renderer) {
    // True unless an Ardor3D engine is active and the renderer is not its own.
    final Engine engine = Java3dPlugin.getInstance().getEngine();
    return !(engine instanceof Ardor3dEngine) || ((Ardor3dEngine) engine).getRenderer().getRenderer() == renderer;
  }

}
