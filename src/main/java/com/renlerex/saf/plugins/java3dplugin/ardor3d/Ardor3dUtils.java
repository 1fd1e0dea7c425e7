/*
 * Converts scene data from the Java 3D model into Ardor3D form: transforms, colors, materials,
 * mesh buffers, images and textures. It also loads GLSL shader pairs from the classpath.
 * applyGeometry is the central path: it reuses cached MeshData for a geometry entity, or builds
 * that data with fillMeshData from a Java 3D GeometryArray, writes the buffers back onto the
 * entity and caches them. It then derives an overlay of the fully opaque vertices. Image
 * conversion runs from toTexture through toImage and convertPixels to createImage, and the GPU
 * vendor and driver version are read once from a render context and kept in static fields shared
 * by all callers.
 */
package com.renlerex.saf.plugins.java3dplugin.ardor3d;

import com.ardor3d.image.Image;
import com.ardor3d.image.ImageDataFormat;
import com.ardor3d.image.PixelDataType;
import com.ardor3d.image.Texture;
import com.ardor3d.math.ColorRGBA;
import com.ardor3d.math.InvalidTransformException;
import com.ardor3d.math.Matrix3;
import com.ardor3d.renderer.IndexMode;
import com.ardor3d.renderer.RenderContext;
import com.ardor3d.renderer.state.GLSLShaderObjectsState;
import com.ardor3d.renderer.state.MaterialState;
import com.ardor3d.scenegraph.Mesh;
import com.ardor3d.scenegraph.MeshData;
import com.ardor3d.scenegraph.Spatial;
import com.ardor3d.util.TextureManager;
import com.ardor3d.util.geom.BufferUtils;
import com.ardor3d.util.resource.ResourceLocatorTool;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.MappedGeometry;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Transform3D;
import javax.swing.ImageIcon;
import javax.vecmath.Color3f;

@ExtensionInterface
final class Ardor3dUtils {
	
	/**
	 * Coarse vendor classes reported by getGpuVendor; any vendor not recognised as one of the
	 * other two falls into ATI.
	 */
	enum GPUVendor {
		ATI, NVidia, Intel
	}
	/**
	 * Cached results of getGpuVendor and getDriverVersion; they stay null, and are queried again
	 * on the next call, only while the context reports no string.
	 */
	private static GPUVendor gpuVendor = null;
	private static String driverVersion = null;

	/**
	 * Transform3D.get fills a row-major 4x4 matrix, so the upper-left 3x3 entries become the
	 * rotation and entries 3, 7 and 11 of the last column the translation. If Matrix3 rejects the
	 * values, the rotation is left as it was and only the translation is applied.
	 */
	static void applyTransform(Spatial node, Transform3D globalTransform) {
		double[] mat = new double[16];
		globalTransform.get(mat);
		
		try {
			node.setRotation(new Matrix3(mat[0], mat[1], mat[2], mat[4], mat[5], mat[6], mat[8], mat[9], mat[10]));
		} catch (InvalidTransformException e) {
			e.printStackTrace();
		}

		node.setTranslation(mat[3], mat[7], mat[11]);
	}

	/**
	 * Scales each 0–255 AWT channel into 0–1, e.g. 128 becomes about 0.502.
	 */
	static ColorRGBA fromAwtColor(Color color) {
		return new ColorRGBA(color.getRed() / 255f, color.getGreen() / 255f, color.getBlue() / 255f,
				color.getAlpha() / 255f);
	}
	
	/**
	 * Transparency is turned into alpha, so a transparency of 0.25 gives alpha 0.75.
	 */
	static ColorRGBA fromColor3f(Color3f color3f, float transparency) {
		return new ColorRGBA(color3f.x, color3f.y, color3f.z, 1 - transparency);
	}


	/**
	 * A null entity leaves the mesh untouched.
	 */
	static void applyGeometry(EntityMesh mesh, GEntity gEnt) {
		// A mapped geometry whose source has the same geometry hash is resolved to that source, so
		// both share the source's cache entry and buffers.
		if (gEnt instanceof MappedGeometry && ((MappedGeometry) gEnt).getSource() != null
				&& ((MappedGeometry) gEnt).getSource().getGeometryHashValue() == gEnt.getGeometryHashValue()) {
			applyGeometry(mesh, ((MappedGeometry) gEnt).getSource());
		} else if (gEnt != null) {
			// On a cache miss the entity's own buffers are used if both its vertex and normal
			// buffers exist; otherwise they are built from its GeometryArray and stored back on
			// the entity, so later calls skip the conversion.
			MeshData meshData = Java3dPlugin.getInstance().getGeometryCache().getMeshData(gEnt);
			if (meshData != null) {
				mesh.setMeshData(meshData);
			} else {
				if (gEnt.getVertexBuffer() != null && gEnt.getNormalBuffer() != null) {
					meshData = mesh.getMeshData();
					meshData.setVertexBuffer(gEnt.getVertexBuffer());
					meshData.setNormalBuffer(gEnt.getNormalBuffer());
					meshData.setColorBuffer(gEnt.getColorBuffer());
					Java3dPlugin.getInstance().getGeometryCache().addMeshData(gEnt, mesh.getMeshData());
				} else {
					fillMeshData(mesh, gEnt.getGeometryArray());
					meshData = mesh.getMeshData();
					gEnt.setVertexBuffer(meshData.getVertexBuffer());
					gEnt.setNormalBuffer(meshData.getNormalBuffer());
					gEnt.setColorBuffer(meshData.getColorBuffer());
					Java3dPlugin.getInstance().getGeometryCache().addMeshData(gEnt, mesh.getMeshData());
				}
			}
			// Runs on both cache hits and misses; the overlay is null when no vertex, or every
			// vertex, is opaque.
			mesh.setOverlayMeshData(filterOpaqueVertices(meshData));
		}
	}

	/**
	 * Counts vertices whose alpha, the fourth float of each RGBA group, is exactly 1.0; a missing
	 * buffer, or one shorter than a single color, counts as none.
	 */
	private static int countOpaqueVertices(MeshData original) {
		FloatBuffer colorBuf = original.getColorBuffer();
		if (colorBuf == null || colorBuf.limit() < 4) {
			return 0;
		}

		int opaqueVertexCount = 0;
		int limit = colorBuf.limit();
		for (int i = 3; i < limit; i += 4) {
			if (colorBuf.get(i) == 1.0f) {
				opaqueVertexCount++;
			}
		}
		return opaqueVertexCount;
	}

	/**
	 * Builds a MeshData holding only the opaque vertices, with vertex, normal and color buffers
	 * but no indices. For alphas 1, 0.5 and 1 it keeps vertices 0 and 2 in a two-vertex mesh.
	 */
	private static MeshData filterOpaqueVertices(MeshData original) {
		int opaqueVertexCount = countOpaqueVertices(original);
		int vertexCount = original.getVertexCount();
		// Null tells the caller there is nothing to overlay, either because no vertex is opaque or
		// because the whole mesh already is.
		if (opaqueVertexCount == 0 || opaqueVertexCount == vertexCount) {
			return null;
		}

		FloatBuffer origVertexBuf = original.getVertexBuffer();
		FloatBuffer origNormalBuf = original.getNormalBuffer();
		FloatBuffer origColorBuf = original.getColorBuffer();

		FloatBuffer vertexBuf = BufferUtils.createVector3Buffer(opaqueVertexCount);
		FloatBuffer normalBuf = BufferUtils.createVector3Buffer(opaqueVertexCount);
		FloatBuffer colorBuf = BufferUtils.createColorBuffer(opaqueVertexCount);

		int opaqueIdx = 0;
		for (int idx = 0; idx < vertexCount; idx++) {
			// Colors take four floats per vertex while positions and normals take three, so the
			// same vertex index maps to two different offsets.
			int offset = idx * 4;
			if (origColorBuf.get(offset + 3) == 1f) {
				colorBuf.put(origColorBuf.get(offset++));
				colorBuf.put(origColorBuf.get(offset++));
				colorBuf.put(origColorBuf.get(offset++));
				// Alpha is written as 1 directly, since only vertices whose alpha equalled 1 reach
				// here.
				colorBuf.put(1f);

				offset = idx * 3;
				normalBuf.put(origNormalBuf.get(offset));
				vertexBuf.put(origVertexBuf.get(offset++));
				normalBuf.put(origNormalBuf.get(offset));
				vertexBuf.put(origVertexBuf.get(offset++));
				normalBuf.put(origNormalBuf.get(offset));
				vertexBuf.put(origVertexBuf.get(offset));

				opaqueIdx++;
			}
		}

		MeshData opaqueMesh = new MeshData();
		opaqueMesh.setVertexBuffer(vertexBuf);
		opaqueMesh.setNormalBuffer(normalBuf);
		opaqueMesh.setColorBuffer(colorBuf);

		return opaqueMesh;
	}

	/**
	 * The opacity, 1 - transparency, is used as alpha for every color.
	 * Emissive materials drop specular and shininess. Each emissive channel is emission*c*(2-c):
	 * with the default 0.4, c=0.5 gives 0.3 and c=1 gives 0.4.
	 */
	static MaterialState createMaterialState(MaterialInfo materialInfo) {
		MaterialState matState = new MaterialState();

		float opacity = 1 - materialInfo.transparency;
		// Ambient is black, so ambient light adds no color to this material.
		matState.setAmbient(new ColorRGBA(0f, 0f, 0f, opacity));

		matState.setDiffuse(new ColorRGBA(materialInfo.red, materialInfo.green, materialInfo.blue, opacity));

		float emission = 0.4f, specMult = 0.35f, shininess = 64f;
		if (materialInfo.emission > 0) {
			shininess = 1f;
			specMult = 0f;
			emission = materialInfo.emission;
		}

		float emissiveRed = emission * materialInfo.red * (2 - materialInfo.red);
		float emissiveGreen = emission * materialInfo.green * (2 - materialInfo.green);
		float emissiveBlue = emission * materialInfo.blue * (2 - materialInfo.blue);
		matState.setEmissive(new ColorRGBA(emissiveRed, emissiveGreen, emissiveBlue, opacity));

		matState.setSpecular(new ColorRGBA(specMult, specMult, specMult, opacity));
		matState.setShininess(shininess);

		return matState;
	}

	/**
	 * Copies positions, normals and, when the format includes four-component color, colors from a
	 * Java 3D GeometryArray into fresh buffers that are then set on the mesh's MeshData. Three
	 * layouts are read: interleaved by-reference data, separate by-reference buffers, and arrays
	 * copied out of the geometry.
	 */
	static void fillMeshData(Mesh mesh, GeometryArray geometryArray) {
		int vertexCount = geometryArray.getVertexCount();
		int fmt = geometryArray.getVertexFormat();
		// Only COLOR_4 is checked; without it the color buffer stays null.
		boolean colorPresent = (fmt & GeometryArray.COLOR_4) != 0;

		MeshData meshData = mesh.getMeshData();
		FloatBuffer vertexBuf = BufferUtils.createVector3Buffer(vertexCount);
		FloatBuffer normalBuf = BufferUtils.createVector3Buffer(vertexCount);
		FloatBuffer colorBuf = colorPresent ? BufferUtils.createColorBuffer(vertexCount) : null;

		if ((fmt & GeometryArray.BY_REFERENCE) != 0) {
			if ((fmt & GeometryArray.INTERLEAVED) != 0) {
				FloatBuffer geometryBuffer = (FloatBuffer) geometryArray.getInterleavedVertexBuffer().getBuffer();
				int offset = 0;
				if (colorBuf != null) {
					// Interleaved records are color(4), normal(3), position(3), so there are 10
					// floats per vertex; for 2 vertices the loop reads 20 floats.
					int bufferLen = 10 * vertexCount;
					while (offset < bufferLen) {
						colorBuf.put(geometryBuffer.get(offset++));
						colorBuf.put(geometryBuffer.get(offset++));
						colorBuf.put(geometryBuffer.get(offset++));
						colorBuf.put(geometryBuffer.get(offset++));

						normalBuf.put(geometryBuffer.get(offset++));
						normalBuf.put(geometryBuffer.get(offset++));
						normalBuf.put(geometryBuffer.get(offset++));

						vertexBuf.put(geometryBuffer.get(offset++));
						vertexBuf.put(geometryBuffer.get(offset++));
						vertexBuf.put(geometryBuffer.get(offset++));
					}
				} else {
					// Without color each record is normal(3) followed by position(3), 6 floats per
					// vertex.
					int bufferLen = 6 * vertexCount;
					while (offset < bufferLen) {
						normalBuf.put(geometryBuffer.get(offset++));
						normalBuf.put(geometryBuffer.get(offset++));
						normalBuf.put(geometryBuffer.get(offset++));

						vertexBuf.put(geometryBuffer.get(offset++));
						vertexBuf.put(geometryBuffer.get(offset++));
						vertexBuf.put(geometryBuffer.get(offset++));
					}
				}
				// The index mode is set to triangles only for the interleaved layout; the other
				// layouts keep the MeshData's current mode.
				meshData.setIndexMode(IndexMode.Triangles);
			} else {
				vertexBuf.put((FloatBuffer) geometryArray.getCoordRefBuffer().getBuffer());
				normalBuf.put((FloatBuffer) geometryArray.getNormalRefBuffer().getBuffer());
				if (colorBuf != null) {
					colorBuf.put((FloatBuffer) geometryArray.getColorRefBuffer().getBuffer());
				}
			}
		} else {
			// One array of three floats per vertex is reused for coordinates and then normals,
			// since both have three components.
			float[] data = new float[vertexCount * 3];
			geometryArray.getCoordinates(0, data);
			vertexBuf.put(data);
			geometryArray.getNormals(0, data);
			normalBuf.put(data);
			if (colorBuf != null) {
				data = new float[vertexCount * 4];
				geometryArray.getColors(0, data);
				colorBuf.put(data);
			}
		}
		meshData.setVertexBuffer(vertexBuf);
		meshData.setNormalBuffer(normalBuf);
		meshData.setColorBuffer(colorBuf);
	}

	/**
	 * Allocates one int per pixel for the grab and four bytes per pixel for the RGBA result.
	 */
	static Image toImage(BufferedImage img) {
		int[] pixels = new int[img.getWidth() * img.getHeight()];
		byte[] pixels2 = new byte[pixels.length * 4];

		convertPixels(img, pixels2, pixels);

		return createImage(img.getWidth(), img.getHeight(), pixels2);
	}

	/**
	 * Reads the image's ARGB pixels through a PixelGrabber into pixels, then writes them to
	 * pixels2 in R, G, B, A byte order. For 0x80FF0000 the bytes are 0xFF, 0x00, 0x00, 0x80. If
	 * the grab is interrupted, the trace is printed and conversion runs on whatever pixels holds.
	 */
	static void convertPixels(BufferedImage img, byte[] pixels2, int[] pixels) {
		PixelGrabber grabber = new PixelGrabber(img, 0, 0, img.getWidth(), img.getHeight(), pixels, 0, img.getWidth());
		try {
			grabber.grabPixels();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		int position = 0;
		for (int i = 0; i < pixels.length; i++) {
			int argb = pixels[i];
			int a = argb >> 24 & 0xff;
			int r = argb >> 16 & 0xff;
			int g = argb >> 8 & 0xff;
			int b = argb >> 0 & 0xff;

			pixels2[position++] = (byte) r;
			pixels2[position++] = (byte) g;
			pixels2[position++] = (byte) b;
			pixels2[position++] = (byte) a;
		}
	}

	/**
	 * Wraps RGBA bytes, four per pixel, in an Ardor3D Image; pixels2 must hold width*height*4
	 * bytes.
	 */
	static Image createImage(int width, int height, byte[] pixels2) {
		ByteBuffer scratch = BufferUtils.createByteBuffer(pixels2.length);
		scratch.clear();
		scratch.put(pixels2);
		// Flip sets the limit to the written length and the position back to 0, so the image data
		// is read from the start.
		scratch.flip();

		Image image = new Image();
		image.setDataFormat(ImageDataFormat.RGBA);
		image.setDataType(PixelDataType.UnsignedByte);
		image.setWidth(width);
		image.setHeight(height);
		image.setData(scratch);
		return image;
	}

	/**
	 * Draws the icon into an ARGB BufferedImage so its pixels, including alpha, can be grabbed
	 * whatever the icon's own image type.
	 */
	static Texture toTexture(ImageIcon imageIcon) {
		BufferedImage image = new BufferedImage(imageIcon.getIconWidth(), imageIcon.getIconHeight(),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.drawImage(imageIcon.getImage(), 0, 0, null);
		g.dispose();

		// Uses trilinear filtering when the texture is shrunk and bilinear filtering when it is
		// enlarged.
		Texture texture = TextureManager.loadFromImage(toImage(image), Texture.MinificationFilter.Trilinear);
		texture.setMagnificationFilter(Texture.MagnificationFilter.Bilinear);

		return texture;
	}

	/**
	 * Loads a vertex shader and a fragment shader that share one base name.
	 */
	static GLSLShaderObjectsState loadShaderPair(String name) {
		return loadShaders(name, name);
	}

	/**
	 * Shaders are resolved as classpath resources under the plugin's shaders folder, with
	 * .vert.glsl and .frag.glsl suffixes. On an IOException the trace is printed and the state is
	 * returned holding only the shaders set before the failure.
	 */
	static GLSLShaderObjectsState loadShaders(String vertShader, String fragShader) {
		GLSLShaderObjectsState shaderObjects = new GLSLShaderObjectsState();
		try {
			String res = "com/renlerex/saf/plugins/java3dplugin/res/shaders/" + vertShader + ".vert.glsl";
			InputStream vertStream = ResourceLocatorTool.getClassPathResourceAsStream(Ardor3dUtils.class, res);
			shaderObjects.setVertexShader(vertStream, res);

			res = "com/renlerex/saf/plugins/java3dplugin/res/shaders/" + fragShader + ".frag.glsl";
			InputStream fragStream = ResourceLocatorTool.getClassPathResourceAsStream(Ardor3dUtils.class, res);
			shaderObjects.setFragmentShader(fragStream, res);

		} catch (IOException e) {
			e.printStackTrace();
		}

		return shaderObjects;
	}
	
	/**
	 * Matches the lower-cased display vendor string by substring, so any vendor naming neither
	 * nvidia nor intel is classed as ATI.
	 */
	static GPUVendor getGpuVendor(RenderContext context) {
		if (gpuVendor == null) {
			String vendor = context.getCapabilities().getDisplayVendor();
			if (vendor != null) {
				vendor = vendor.toLowerCase();
				if (vendor.contains("nvidia")) {
					gpuVendor = GPUVendor.NVidia;
				} else if (vendor.contains("intel")) {
					gpuVendor = GPUVendor.Intel;
				} else {
					gpuVendor = GPUVendor.ATI;
				}
			}
		}

		return gpuVendor;
	}
	
	/**
	 * Keeps only the text after the last space of the trimmed version string, so "4.5.0 Build
	 * 27.20" becomes "27.20"; a string without spaces is kept whole.
	 */
	static String getDriverVersion(RenderContext context) {
		if (driverVersion == null) {
			driverVersion = context.getCapabilities().getDisplayVersion();
			if (driverVersion != null) {
				driverVersion = driverVersion.trim();
				int split = driverVersion.lastIndexOf(' ');
				if (split > 0) {
					driverVersion = driverVersion.substring(split + 1);
				}
			}
		}

		return driverVersion;
	}
}
