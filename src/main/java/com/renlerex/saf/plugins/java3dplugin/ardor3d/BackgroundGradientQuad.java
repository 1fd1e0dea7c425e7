/*
 * Fills the whole viewport with a vertical two-color gradient drawn behind the scene. The quad
 * goes into the background bucket with depth test, fog, lighting and picking off, and draw sizes
 * it to the camera's pixels and renders it in orthographic mode. setColors and refreshColors
 * supply the top and bottom colors, which are written as per-vertex colors only when they differ
 * from the ones last applied. refreshColors prefers sampling the enclosing PerspectivePanel's
 * gradient at the canvas's top and bottom edges, so the 3D background continues the panel's
 * painted gradient.
 */
package com.renlerex.saf.plugins.java3dplugin.ardor3d;

import com.ardor3d.renderer.Camera;
import com.ardor3d.renderer.ContextManager;
import com.ardor3d.renderer.Renderer;
import com.ardor3d.renderer.state.FogState;
import com.ardor3d.renderer.state.ZBufferState;
import com.ardor3d.scenegraph.hint.CullHint;
import com.ardor3d.scenegraph.hint.LightCombineMode;
import com.ardor3d.scenegraph.hint.PickingHint;
import com.ardor3d.scenegraph.hint.SceneHints;
import com.ardor3d.scenegraph.hint.TextureCombineMode;
import com.ardor3d.util.geom.BufferUtils;
import com.renlerex.saf.core.ui.PerspectivePanel;
import com.renlerex.saf.plugins.java3dplugin.Canvas;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GradientPaint;
import java.awt.PaintContext;
import java.awt.Point;
import java.awt.Window;
import java.awt.geom.AffineTransform;
import java.awt.image.ColorModel;
import java.nio.FloatBuffer;
import java.util.Arrays;

import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * BackgroundQuad is a quad drawn rectangle that fills the whole screen.
 */
@ExtensionInterface
final class BackgroundGradientQuad extends QuadMesh {
  
  /**
   * Camera size in pixels from the last draw; it stays 1 by 1 until the first frame.
   */
  private float width = 1, height = 1;
  
  /**
   * Colors last written to the vertex buffer, compared on all four components; both start as
   * white.
   */
  private final float[] lastTopColor = new float[] {1.0f, 1.0f, 1.0f, 1.0f};
  private final float[] lastBottomColor = new float[] {1.0f, 1.0f, 1.0f, 1.0f};

  /**
   * Scratch RGBA arrays reused by setColors and refreshColors.
   */
  private final float[] topRgb = new float[] {1f, 1f, 1f, 1f};
  private final float[] bottomRgb = new float[] {1f, 1f, 1f, 1f};
  
  /**
   * Identity transform for the gradient's paint context, so samples are taken in the panel's own
   * coordinates.
   */
  private final AffineTransform transform = new AffineTransform();
  
  BackgroundGradientQuad() {
    super("BackgroundQuad");
    
    setRect(0, width, 0, height);

    SceneHints sceneHints = this.getSceneHints();

    sceneHints.setPickingHint(PickingHint.Pickable, false);
    sceneHints.setCullHint(CullHint.Never);
    sceneHints.setLightCombineMode(LightCombineMode.Off);
    sceneHints.setRenderBucketType(Ardor3dRenderer.BucketTypes.background);
    sceneHints.setTextureCombineMode(TextureCombineMode.Replace);

    // With depth testing off, the quad never hides scene geometry drawn after it.
    ZBufferState zBufferState = new ZBufferState();
    zBufferState.setEnabled(false);
    this.setRenderState(zBufferState);
    
    FogState fogState = new FogState();
    fogState.setEnabled(false);
    this.setRenderState(fogState);
  }
  
  public void setColors(Color top, Color bottom) {
    // getRGBComponents fills red, green, blue and alpha in the 0 to 1 range.
    top.getRGBComponents(topRgb);
    bottom.getRGBComponents(bottomRgb);
    updateVertexColors(topRgb, bottomRgb);
  }
  
  private void updateVertexColors(float[] topColor, float[] bottomColor) {
    // The color buffer is rebuilt only when either color changed on any of its four components,
    // alpha included.
    if (!Arrays.equals(this.lastTopColor, topColor) 
        || !Arrays.equals(this.lastBottomColor, bottomColor)) {
      // Two triangles
      FloatBuffer colorBuffer = BufferUtils.createVector4Buffer(N_VERTS);
      // Six vertex colors for the two triangles, in the order top, bottom, bottom, top, bottom,
      // top; alpha is always written as 1, so the quad stays opaque.
      colorBuffer.put(topColor[0]).put(topColor[1]).put(topColor[2]).put(1.0f); 
      colorBuffer.put(bottomColor[0]).put(bottomColor[1]).put(bottomColor[2]).put(1.0f);
      colorBuffer.put(bottomColor[0]).put(bottomColor[1]).put(bottomColor[2]).put(1.0f);
      colorBuffer.put(topColor[0]).put(topColor[1]).put(topColor[2]).put(1.0f);
      colorBuffer.put(bottomColor[0]).put(bottomColor[1]).put(bottomColor[2]).put(1.0f);
      colorBuffer.put(topColor[0]).put(topColor[1]).put(topColor[2]).put(1.0f);
      this.getMeshData().setColorBuffer(colorBuffer);
      
      // Remembers the applied components so the next call can skip an unchanged update.
      for (int i=0; i<4; i++) {
        lastTopColor[i] = topColor[i];
        lastBottomColor[i] = bottomColor[i];
      }
    }
  }

  @Override
  public void draw(final Renderer r) {
    final Camera cam = ContextManager.getCurrentContext().getCurrentCamera();
    final float oldWidth = width, oldHeight = height;

    width = cam.getWidth();
    height = cam.getHeight();

    // The rect is rebuilt only when the camera size changes, for example on a resize from 800 by
    // 600 to 1024 by 768.
    if (oldWidth != width || oldHeight != height) {
      setRect(0, width, 0, height);
    }

    // Ortho mode lets the 0 to width, 0 to height rect cover the screen in pixel units; unsetOrtho
    // restores the previous projection for later draws.
    r.setOrtho();
    super.draw(r);
    r.unsetOrtho();
  }

  void refreshColors() {
    Java3dPlugin plugin = Java3dPlugin.getInstance();

    // The plugin's colors are the fallback used when no PerspectivePanel gradient is found.
    Color topColor = plugin.backgroundTopColor.getValue();
    
    plugin.backgroundBottomColor.getValue().getComponents(bottomRgb);
    topColor.getComponents(topRgb);
    
    Component component = getCanvasComponent();
    Component topLevelComponent = getTopLevelContainer(component);
    if (topLevelComponent instanceof PerspectivePanel) {
      PerspectivePanel panel = (PerspectivePanel) topLevelComponent;

      // Paint the gradient custom way.
      GradientPaint gradientPaint = panel.getGradientPaint();
      if (gradientPaint != null) {
        // The canvas offset inside the panel picks the gradient rows: a canvas at y 40 that is 300
        // pixels high samples rows 40 and 340.
        int yOffset = getRelativeOffset(panel, component).y;
        int height = component.getHeight();

        ColorModel colorModel = ColorModel.getRGBdefault();
        PaintContext paintContext =
            gradientPaint.createContext(colorModel, null, null, transform, null);

        // With the default RGB model, getPixel stores red, green, blue and alpha as 0 to 255
        // values in the float array, which is why they are divided by 255 below, turning 255 into
        // 1.0.
        paintContext.getRaster(0, yOffset, 1, 1).getPixel(0, 0, topRgb);
        paintContext.getRaster(0, yOffset + height, 1, 1).getPixel(0, 0, bottomRgb);
        
        for (int i=0; i<4; i++) {
          topRgb[i] /= 255f;
          bottomRgb[i] /= 255f;
        }
      }
    }
    
    updateVertexColors(topRgb, bottomRgb);
  }

  /**
   * Returns the canvas component, or null when there is no canvas.
   */
  private Component getCanvasComponent() {
    Java3dPlugin plugin = Java3dPlugin.getInstance();
    Canvas canvas = plugin.getCanvas();
    if (canvas != null) {
      return canvas.getComponent();
    }
    return null;
  }

  /**
   * Returns the content pane of the window containing the given component, or the window itself.
   */
  private static Component getTopLevelContainer(Component component) {
    if (component == null) return null;
    // When the window has a root pane, its content pane replaces the window, since that is where a
    // PerspectivePanel would sit.
    Component topLevelContainer = SwingUtilities.getWindowAncestor(component);
    if (topLevelContainer instanceof RootPaneContainer) {
      Container contentPane = ((RootPaneContainer) topLevelContainer).getRootPane().getContentPane();
      if (contentPane != null) {
        topLevelContainer = contentPane;
      }
    }
    return topLevelContainer;
  }

  /**
   * Returns the location of the "child" component relative to the "parent" component.
   */
  private static Point getRelativeOffset(Component parent, Component child) {
    // Summed up the component tree: the canvas paints holding the AWT lock, and a screen location
    // would wait for the tree lock that a thread waiting for the AWT lock may hold.
    Point offset = new Point();
    // Adds up each ancestor's position, so a canvas at (10,20) inside a container at (5,5) that
    // sits in parent gives (15,25); if parent is never reached, the sum runs up to the root.
    for (Component c = child; c != null && c != parent; c = c.getParent()) {
      offset.translate(c.getX(), c.getY());
    }
    return offset;
  }
}
