/*
 * Captures the rendered frame while listening to the render pass and converts it to a
 * BufferedImage on request. render reads the canvas size, makes sure one shared byte buffer is
 * large enough, flushes queued buckets and reads BGRA pixels into it. toBufferedImage builds an
 * ARGB image from that buffer using the width and height stored by the last render, so it must
 * follow a render with a non-empty canvas.
 */
package com.renlerex.saf.plugins.java3dplugin.ardor3d;

import com.ardor3d.image.ImageDataFormat;
import com.ardor3d.renderer.Renderer;
import com.ardor3d.scenegraph.Node;
import com.ardor3d.util.geom.BufferUtils;
import com.renlerex.saf.plugins.java3dplugin.Canvas;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

/**
 * Object for grabbing and converting the contents of the main 3d canvas into a BufferedImage.
 */
@ExtensionInterface
final class ScreenGrabber implements RenderingListener {
  private static ScreenGrabber instance = null;
  /**
   * A capacity of 1 is below any positive frame size, which is at least 4 bytes. The first render
   * therefore replaces it with a little-endian buffer, and reused buffers keep that order.
   */
  private ByteBuffer pixelBuffer = BufferUtils.createByteBuffer(1);
  private int width = 0;
  private int height = 0;
  private int byteCount = 0;
  
  static ScreenGrabber getInstance() {
    if (instance == null) {
      instance = new ScreenGrabber();
    }
    return instance;
  }

  private ScreenGrabber() {
  }

  @Override
  public void render(Renderer renderer, Node node) {
    final Canvas canvas = Java3dPlugin.getInstance().getCanvas();
    width = canvas.getWidth();
    height = canvas.getHeight();
    if (height <= 0 || width <= 0) {
      return;
    }
    byteCount = width * height * 4;
    
    // The buffer only grows; a smaller frame reuses it with the limit set to its size. For
    // example, 800×600 needs 1,920,000 bytes.
    if (pixelBuffer.capacity() < byteCount) {
      pixelBuffer = BufferUtils.createByteBuffer(byteCount).order(ByteOrder.LITTLE_ENDIAN);
    } else {
      pixelBuffer.limit(byteCount);
      pixelBuffer.rewind();
    }
    
    // Render everything queued in the buckets before grabbing the screen contents.
    renderer.renderBuckets();
    renderer.grabScreenContents(pixelBuffer, ImageDataFormat.BGRA, 0, 0, width, height);
  }
  
  BufferedImage toBufferedImage() {
    final BufferedImage alphaImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    final DataBufferInt alphaDataBuffer = (DataBufferInt) alphaImage.getRaster().getDataBuffer();
    // The int view keeps the buffer's little-endian order, so B,G,R,A bytes read as 0xAARRGGBB,
    // which is the TYPE_INT_ARGB layout.
    final IntBuffer srcBuffer = pixelBuffer.asIntBuffer();
    srcBuffer.rewind();
    // OpenGL stores the rows bottom to top; flip them into top to bottom order.
    final int[] data = alphaDataBuffer.getData();
    // Source row 0 is written to image row height - 1. With height 3, rows 0, 1 and 2 land at 2, 1
    // and 0.
    for (int i = height; --i >= 0;) {
      srcBuffer.get(data, i * width, width);
    }
    return alphaImage;
  }
}
