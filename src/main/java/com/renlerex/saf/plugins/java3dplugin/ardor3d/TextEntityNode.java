/*
 * Builds a scene node that shows an entity's text as one textured quad per character, laid out
 * left to right and centered on the node's origin. The constructor orients the node from the
 * entity's up and normal vectors, sizes the glyphs so that the font's line height maps to the
 * entity size, and attaches a GlyphMesh for each character. Glyph images are cached in a static
 * map keyed by font and character, so every node drawing the same glyph shares one lazily built
 * texture. The blend and cull states are static and shared by all instances.
 */
package com.renlerex.saf.plugins.java3dplugin.ardor3d;

import com.ardor3d.bounding.BoundingBox;
import com.ardor3d.image.Texture;
import com.ardor3d.math.ColorRGBA;
import com.ardor3d.math.MathUtils;
import com.ardor3d.renderer.state.BlendState;
import com.ardor3d.renderer.state.CullState;
import com.ardor3d.renderer.state.TextureState;
import com.ardor3d.scenegraph.Node;
import com.ardor3d.scenegraph.Spatial;
import com.ardor3d.scenegraph.hint.TextureCombineMode;
import com.ardor3d.util.TextureManager;
import com.renlerex.saf.plugins.visualizationplugin.entities.TextEntity;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.List;

import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

@ExtensionInterface
final class TextEntityNode extends Node {
	/**
	 * The first GlyphTexture made for a font and character is stored as both key and value, so
	 * later lookups return that instance together with its already built texture.
	 */
	private static final HashMap<GlyphTexture, GlyphTexture> glyphCache = new HashMap<GlyphTexture, GlyphTexture>(101);
	private static final BlendState blendState;
	private static final CullState cullState;

	static {
		// Alpha blending, plus an alpha test that passes only alpha greater than 0, so fully
		// transparent texels around the glyph are discarded.
		blendState = new BlendState();
		blendState.setBlendEnabled(true);
		blendState.setSourceFunction(BlendState.SourceFunction.SourceAlpha);
		blendState.setDestinationFunction(BlendState.DestinationFunction.OneMinusSourceAlpha);
		blendState.setTestEnabled(true);
		blendState.setReference(0f);
		blendState.setTestFunction(BlendState.TestFunction.GreaterThan);
		cullState = new CullState();
		cullState.setCullFace(CullState.Face.Back);
	}

	private final String text;

	TextEntityNode(final TextEntity entity) {
		text = entity.getText().trim();

		// Local transform
		final Transform3D xform = new Transform3D();
		final Vector3d u = new Vector3d();
		// The columns (up × normal, up, normal) give a rotation whose local X runs along the text
		// line and whose local Z follows the entity normal.
		u.cross(entity.getUp(), entity.getNormal());
		final Matrix3d m = new Matrix3d();
		m.setColumn(0, u);
		m.setColumn(1, entity.getUp());
		m.setColumn(2, entity.getNormal());
		xform.setRotation(m);

		// The product sets xform to the entity transform times the rotation, so the rotation is
		// applied to the quads before the entity's placement.
		xform.mul(entity.getTransformWithOffset(), xform);
		Ardor3dUtils.applyTransform(this, xform);

		final ColorRGBA color = Ardor3dUtils.fromColor3f(entity.getColor(), entity.getTransparency());

		final Font font = entity.getFont();
		final FontMetrics metrics = TextEntity.getMetrics(font);
		// One unit of font line height maps to entity.getSize(); with size 1, ascent 12 and
		// descent 4, s is 1/16.
		final double s = entity.getSize() / (double)(metrics.getAscent() + metrics.getDescent());
		// Starting half the scaled string width left of the origin centers the text; a text that
		// is empty after trimming attaches no quads.
		double x0 = -0.5 * s * metrics.stringWidth(text);
		for (int i = 0; i < text.length(); i++) {
			final GlyphTexture proto = new GlyphTexture(font, metrics, text.charAt(i));
			GlyphTexture glyph = glyphCache.get(proto);

			if (glyph == null) {
				glyphCache.put(proto, proto);
				glyph = proto;
			}

			final GlyphMesh quad = new GlyphMesh("");
			quad.setUserData(entity);
			quad.setRenderState(glyph.getTextureState());
			// Half the glyph's scaled width: the quad center sits that far past the pen position,
			// and the pen then moves to the quad's right edge.
			final double xadv = 0.5 * s * glyph.getWidth();
			// Translate anchor point to center of glyph quad
			final double x = x0 + xadv;
			quad.setTranslation(x, 0.0, 0.0);
			x0 = x + xadv;
			final float w = (float)(0.5 * s * glyph.getWidth());
			final float h = (float)(0.5 * s * glyph.getHeight());
			quad.setRect(-w, +w, -h, +h);
			// The texture is a power-of-two square larger than the glyph, so U runs only over the
			// glyph's width share and V over its height share; a 10-by-16 glyph in a 16-pixel
			// texture gets U from 0 to 0.625 and V from 1 to 0.
			quad.setTexCoords(0.0f,
							  glyph.getWidth() / (float)glyph.getTextureWidth(),
							  1.0f,
							  1.0f - glyph.getHeight() / (float)glyph.getTextureHeight());
			quad.setModelBound(new BoundingBox());
			attachChild(quad);
		}

		setTextColor(color);

		// Use entity data as the user data for the node
		setUserData(entity);

		getSceneHints().setTextureCombineMode(TextureCombineMode.Replace);
		setRenderState(cullState);
		setRenderState(blendState);
		// Computes world transforms and bounds right away, so the node has a usable world bound
		// before it is first rendered.
		updateGeometricState(0.0);
	}

	/**
	 * Every child is cast to QuadMesh; the constructor attaches only GlyphMesh children, so a
	 * child of another type would throw ClassCastException.
	 */
	void setTextColor(final ColorRGBA c) {
		for (final Spatial spatial : getChildren()) {
			final QuadMesh quad = (QuadMesh)spatial;
			quad.setSolidColor(c);
		}
	}

	// A single glyph quad; always rendered as transparent.
	private class GlyphMesh extends QuadMesh implements CullableNode {
		/**
		 * Value kept only for the CullableNode accessors below; nothing in this class reads it.
		 */
		double contribution = 0.0;

		GlyphMesh(final String name) {
			super(name);
		}

		@Override
		public double getContribution() { return contribution; }

		@Override
		public void setContribution(double con) { contribution = con; }

		@Override
		public boolean isTransparent() { return true; }
	}

	private static final class GlyphTexture {

		/**
		 * Fill color for the glyph image, built from the ARGB value with its alpha kept.
		 */
		private static Color background = new Color(ColorRGBA.BLACK_NO_ALPHA.asIntARGB(), true);
		private final Font font;
		private final char character;
		private TextureState textureState = null;
		private final FontMetrics metrics;
		private int charWidth = -1;
		private int textHeight = -1;
		private int descent = -1;
		private int ascent = -1;
		private int textureWidth = -1;
		private int textureHeight = -1;

		private GlyphTexture(final Font font, final FontMetrics metrics, final char character) {
			this.font = font;
			this.metrics = metrics;
			this.character = character;
		}

		/**
		 * The texture is built once on first request and then reused by every quad that receives
		 * this cached instance.
		 */
		private TextureState getTextureState() {
			if (textureState == null) {
				final Texture texture = TextureManager.loadFromImage(Ardor3dUtils.toImage(createImage()), Texture.MinificationFilter.Trilinear);
				textureState = new TextureState();
				textureState.setTexture(texture);
			}
			return textureState;
		}

		private int getHeight() {
			computeMetrics();
			return textHeight;
		}

		private int getWidth() {
			computeMetrics();
			return charWidth;
		}

		private int getTextureHeight() {
			computeMetrics();
			return textureHeight;
		}

		private int getTextureWidth() {
			computeMetrics();
			return textureWidth;
		}

		/**
		 * A charWidth of -1 marks metrics as not yet computed; max ascent and descent give every
		 * glyph of a font the same height, and the texture side is the power of two for the larger
		 * of width and height.
		 */
		private void computeMetrics() {
			if (charWidth == -1) {
				descent = metrics.getMaxDescent();
				ascent = metrics.getMaxAscent();
				charWidth = metrics.charWidth(character);
				textHeight = descent + ascent;
				textureWidth = textureHeight = MathUtils.nearestPowerOfTwo(Math.max(charWidth, textHeight));
			}
		}

		private BufferedImage createImage() {
			computeMetrics();
			BufferedImage image = new BufferedImage(textureWidth, textureHeight, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			// Src replaces the pixels, alpha included, instead of blending onto them, so the
			// background fill sets the alpha of the whole image.
			g.setComposite(AlphaComposite.Src);
			g.setColor(background);
			g.fillRect(0, 0, textureWidth, textureHeight);
			g.setFont(font);
			g.setColor(Color.WHITE);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			// The baseline sits descent pixels above the bottom edge, so descenders end on the
			// last row of the image.
			g.drawString(Character.toString(character), 0, textureHeight - descent);
			g.dispose();
			return image;
		}

		/**
		 * Identity uses only character and font; the metrics are ignored, so a cached glyph keeps
		 * the metrics it was first created with.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + character;
			result = prime * result + font.hashCode();
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (!(obj instanceof GlyphTexture)) return false;
			final GlyphTexture other = (GlyphTexture)obj;
			if (character != other.character) return false;
			if (!font.equals(other.font)) return false;
			return true;
		}

	}
}
