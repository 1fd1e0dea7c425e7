package com.renlerex.smc.api.color;

import com.renlerex.smc.api.rendering.ARGBColor;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;

/**
 * ARGB color representation.
 */
@ExtensionInterface
public class IntColor
	implements ARGBColor
{
	private final int argb;

	/**
	 * Creates a new color object from given sRGB ranging from 0 to 255.
	 *
	 * @param r
	 *            red part
	 * @param g
	 *            green part
	 * @param b
	 *            blue part
	 * @param a
	 *            alpha part
	 */
	public IntColor(int r, int g, int b, int a)
	{
		// Each component keeps only its low 8 bits, so out-of-range values wrap instead of
		// clamping: 256 becomes 0 and -1 becomes 255.
		argb = ((a & 0xff) << 24) | ((r & 0xff) << 16) | ((g & 0xff) << 8) | ((b & 0xff) << 0);
	}

	/**
	 * Creates a new color object from given float sRGB ranging from 0.0f to 1.0f.
	 *
	 * @param r
	 *            red part
	 * @param g
	 *            green part
	 * @param b
	 *            blue part
	 * @param a
	 *            alpha part
	 */
	public IntColor(float r, float g, float b, float a)
	{
		// Adding 0.5 before the cast rounds to nearest, so 0.5f gives 127.5 and then 128. Values
		// above 1.0 wrap in the int constructor, so 1.1f gives 281, which masks to 25.
		this((int)((r * 255.0f) + 0.5), (int)((g * 255.0f) + 0.5), (int)((b * 255.0f) + 0.5),
			(int)((a * 255.0f) + 0.5));
	}

	/**
	 * Creates a new color object from float array of sRGB colors in the order [r, g, b, a].
	 *
	 * @param rgba
	 *            float array of components
	 */
	public IntColor(float[] rgba)
	{
		// Only the first four elements are read; a shorter array throws.
		this(rgba[0], rgba[1], rgba[2], rgba[3]);
	}

	/**
	 * Creates a color from ARGB color encoded into an integer.
	 *
	 * @param argb
	 *            ARGB color as integer
	 */
	public IntColor(int argb)
	{
		this.argb = argb;
	}

	/**
	 * Creates a color from java.awt.Color.
	 *
	 * @param color
	 *            Color from java.awt.
	 */
	public IntColor(Color color)
	{
		this(color.getRGB());
	}

	/**
	 * Returns the int value of the color. E.g., for a fully opaque green this would be 0xff00ff00.
	 * Note that this does not perform any gamma corrections but simply gives the RGB values
	 * directly. Note also that the most significant bit of the alpha byte is the sign bit of the
	 * int. The returned int has therefore the proper bits set for the different channels but the
	 * value may be negative.
	 */
	@Override
	public int getARGB()
	{
		return argb;
	}

	/**
	 * The same as {@link #getARGB()} but the return type is a long that is zero extended to
	 * always lie within [0, ffff ffff] interval.
	 */
	@Override
	public long getUnsignedARGB()
	{
		return Integer.toUnsignedLong(argb);
	}

	/**
	 * Returns true if the color is opaque.
	 */
	@Override
	public boolean isOpaque()
	{
		return getAlpha() == 255;
	}

	/**
	 * Returns true if the color is hidden.
	 */
	@Override
	public boolean isHidden()
	{
		return getAlpha() == 0;
	}

	/**
	 * Returns true if the color is transparent.
	 */
	@Override
	public boolean isTransparent()
	{
		int a = getAlpha();
		return a != 0 && a != 255;
	}

	/**
	 * Returns the alpha component of the color.
	 */
	@Override
	public int getAlpha()
	{
		// The shift is arithmetic, so an alpha of 128 or more drags sign bits down; the mask is
		// needed. For example, 0x80000000 >> 24 is 0xFFFFFF80, which masks to 128.
		return (argb >> 24) & 0xFF;
	}

	/**
	 * Returns the red component of the color.
	 */
	@Override
	public int getRed()
	{
		return (argb >> 16) & 0xFF;
	}

	/**
	 * Returns the green component of the color.
	 */
	@Override
	public int getGreen()
	{
		return (argb >> 8) & 0xFF;
	}

	/**
	 * Returns the blue component of the color.
	 */
	@Override
	public int getBlue()
	{
		return (argb >> 0) & 0xFF;
	}

	/**
	 * Returns the red component as float value ranging from 0.0f to 1.0f.
	 */
	@Override
	public float getFloatRed()
	{
		return getRed() / 255.0f;
	}

	/**
	 * Returns the green component as float value ranging from 0.0f to 1.0f.
	 */
	@Override
	public float getFloatGreen()
	{
		return getGreen() / 255.0f;
	}

	/**
	 * Returns the blue component as float value ranging from 0.0f to 1.0f.
	 */
	@Override
	public float getFloatBlue()
	{
		return getBlue() / 255.0f;
	}

	/**
	 * Returns the alpha component of the color as float value ranging from 0.0f to 1.0f.
	 */
	@Override
	public float getFloatAlpha()
	{
		return getAlpha() / 255.0f;
	}

	@Override
	public String toString()
	{
		return "[r=" + getRed() + ",g=" + getGreen() + ",b=" + getBlue() + ",a=" + getAlpha() + "]";
	}

	public float[] getRGBAComponents(float[] rgba)
	{
		// A passed array is reused and overwritten, so it must hold at least four elements.
		if (rgba == null)
		{
			rgba = new float[4];
		}
		rgba[0] = getRed() / 255.f;
		rgba[1] = getGreen() / 255.f;
		rgba[2] = getBlue() / 255.f;
		rgba[3] = getAlpha() / 255.f;
		return rgba;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + argb;
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		// A subclass instance with the same ARGB value is never equal to this one.
		if (getClass() != obj.getClass())
		{
			return false;
		}
		final IntColor other = (IntColor)obj;
		if (argb != other.argb)
		{
			return false;
		}
		return true;
	}

	/**
	 * Returns the color as an array of bytes separated into the four color channels.
	 */
	public byte[] getAsByteArray()
	{
		// Channels come out in RGBA order, not the ARGB order of the int. Values above 127 become
		// negative bytes, so 255 is stored as -1.
		return new byte[] {
			(byte)getRed(), (byte)getGreen(), (byte)getBlue(), (byte)getAlpha()
		};
	}
}
