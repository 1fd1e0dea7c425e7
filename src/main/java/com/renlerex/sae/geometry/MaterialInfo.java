package com.renlerex.sae.geometry;

import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.io.Serializable;
import java.util.StringTokenizer;

import javax.vecmath.Color3f;

/**
 * Class for creating MaterialInfo.
 */
@ExtensionInterface
public class MaterialInfo implements Serializable
{
	/**
	 * Changing this value makes previously serialized MaterialInfo instances fail to deserialize.
	 */
	private static final long serialVersionUID = 4050481231285991478L;

	// Default material color (150, 150, 150) where all RGB values are equal.
	public static final MaterialInfo DEFAULT_MATERIAL =
		new MaterialInfo(150f / 255f, 150f / 255f, 150f / 255f, 0, 0);

	/**
	 * Opaque cyan (transparency 0) with emission 1; it is the only preset with non-zero emission.
	 */
	public static final MaterialInfo HIGHLIGHT_MATERIAL = new MaterialInfo(0, 1, 1, 0, 1);

	/**
	 * Fully transparent black material.
	 */
	public static final MaterialInfo INVISIBLE_MATERIAL = new MaterialInfo(0, 0, 0, 1, 0);

	public static float DEFAULT_TRANSPARENCY = 0.85f;

	/**
	 * All components are final, so instances never change after construction. Transparency 0 is
	 * opaque and 1 is fully transparent. equals and hashCode use all five fields.
	 */
	public final float red, green, blue, emission, transparency;

	/**
	 * Constructs a new MaterialInfo instance based on a String representation of red, green, blue,
	 * and transparency component information, for example "16,24,32;0.6". If the input String
	 * is null or contains no ';' after its first character, returns a MaterialInfo instance with
	 * default settings.
	 *
	 * @param materialInfo a String containing red, green, blue, and transparency information,
	 *        for example "16,24,32;0.6"
	 */
	public MaterialInfo(String materialInfo)
	{
		// Start from the default grey. If parsing fails partway, components parsed before the
		// failure keep their parsed values and the rest stay at the defaults.
		float r = DEFAULT_MATERIAL.red;
		float g = DEFAULT_MATERIAL.green;
		float b = DEFAULT_MATERIAL.blue;
		float t = DEFAULT_MATERIAL.transparency;

		try
		{
			// A missing ';', or a ';' only at index 0, leaves the default material.
			if (materialInfo != null && materialInfo.indexOf(';') > 0)
			{
				// ',' and ';' are treated alike, so "16;24;32,0.6" parses the same as
				// "16,24,32;0.6". Tokens after the fourth are ignored. Example: "16,24,32;0.6"
				// gives red 16/255 ≈ 0.063, green 24/255 ≈ 0.094, blue 32/255 ≈ 0.125,
				// transparency 0.6.
				StringTokenizer tokenizer = new StringTokenizer(materialInfo, ",;");
				r = Integer.parseInt(tokenizer.nextToken()) / 255f;
				g = Integer.parseInt(tokenizer.nextToken()) / 255f;
				b = Integer.parseInt(tokenizer.nextToken()) / 255f;
				// Transparency is a 0..1 fraction taken as written. It is not a percentage as in
				// the int constructor.
				t = Float.parseFloat(tokenizer.nextToken());
			}
		}
		catch (Exception nfe)
		{
			// Also reached when fewer than four tokens exist, since nextToken then throws
			// NoSuchElementException.
			System.err.print("Error in converting color to material: " + materialInfo);
		}

		red = r;
		green = g;
		blue = b;
		transparency = t;
		emission = 0f;
	}

	/**
	 * Constructs a new MaterialInfo instance with the RGB and emission information of the given
	 * MaterialInfo instance, and the given transparency value, between 0 and 1 inclusive, where 0
	 * means totally non-transparent material.
	 *
	 * @param other a MaterialInfo instance from which RGB and emission information is copied
	 * @param transparency transparency value between 0 and 1 inclusive, where 0 means totally
	 *        non-transparent material
	 */
	public MaterialInfo(MaterialInfo other, float transparency)
	{
		red = other.red;
		green = other.green;
		blue = other.blue;
		this.transparency = transparency;
		emission = other.emission;
	}

	/**
	 * Constructs a new MaterialInfo instance with the RGB information given as a Color3f instance,
	 * and the given transparency value, between 0 and 1 inclusive, where 0 means totally
	 * non-transparent material.
	 *
	 * @param color color for the constructed MaterialInfo instance
	 * @param transparency transparency value between 0 and 1 inclusive, where 0 means totally
	 *        non-transparent material
	 */
	public MaterialInfo(Color3f color, float transparency)
	{
		red = color.x;
		green = color.y;
		blue = color.z;
		this.transparency = transparency;
		emission = 0f;
	}

	/**
	 * Constructs a new MaterialInfo instance with the parameters. The input is an ARGB color
	 * value; i.e. each 8-bit red, green, blue, and transparency component is set in an int value
	 * in the following way: 0xAARRGGBB where the most significant byte is AA (alpha is used for
	 * transparency), and the least significant is blue component BB. This corresponds to the
	 * packed int format by Swing's java.awt.Color class.
	 *
	 * @param ARGB color for the constructed MaterialInfo instance
	 */
	public MaterialInfo(int ARGB)
	{
		// >> is an arithmetic shift, so the & 0xFF mask is what removes sign extension. Example:
		// 0x80FF0000 gives red 1, green 0, blue 0.
		this.red = ((ARGB >> 16) & 0xFF) / 255f;
		this.green = ((ARGB >> 8) & 0xFF) / 255f;
		this.blue = ((ARGB >> 0) & 0xFF) / 255f;
		// Alpha is inverted: alpha 0xFF gives transparency 0, and alpha 0x80 (128) gives (255 -
		// 128) / 255 ≈ 0.498.
		this.transparency =
			(255 - ((ARGB >> 24) & 0xFF)) / 255f; // Note the difference to (Swing) alpha!
		this.emission = 0f;
	}

	/**
	 * Constructs a new MaterialInfo instance with the parameters. All RGB values are given as
	 * values between 0 and 255 inclusive. Transparency is given as a percentage between 0 and
	 * 100 inclusive, where 0 indicates no transparency and 100 full transparency.
	 *
	 * @param red value between 0 and 255 for red component
	 * @param green value between 0 and 255 for green component
	 * @param blue value between 0 and 255 for blue component
	 * @param transparencyPercentage percentage between 0 and 100 for transparency, where 0
	 *        represents opaqueness and 100 full transparency
	 */
	public MaterialInfo(int red, int green, int blue, int transparencyPercentage)
	{
		this.red = red / 255f;
		this.green = green / 255f;
		this.blue = blue / 255f;
		// Example: 85 gives 0.85. None of the inputs are clamped, so 300 would give a red above 1.
		this.transparency = transparencyPercentage / 100f;
		this.emission = 0f;
	}

	/**
	 * Constructs a new MaterialInfo instance with the parameters red, green, blue,
	 * transparency and emission.
	 *
	 * @param red red component between 0 and 1 inclusive
	 * @param green green component between 0 and 1 inclusive
	 * @param blue blue component between 0 and 1 inclusive
	 * @param transparency transparency component between 0 and 1 inclusive
	 * @param emission emission component
	 */
	public MaterialInfo(float red, float green, float blue, float transparency, float emission)
	{
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.transparency = transparency;
		this.emission = emission;
	}

	/**
	 * Returns the opaque java.awt.Color equivalent of the RGB components of this MaterialInfo
	 * instance. The transparency is not included.
	 *
	 * @return java.awt.Color equivalent of this MaterialInfo instance
	 */
	public Color getColor()
	{
		// java.awt.Color's float constructor throws IllegalArgumentException if any component is
		// outside 0..1.
		return new Color(red, green, blue);
	}

	/**
	 * Copies the RGB color components of this MaterialInfo instance into the provided Color3f
	 * instance.
	 *
	 * @param fillColor provided Color3f instance that receives the RGB components of this
	 *        MaterialInfo instance
	 */
	public void getColor(Color3f fillColor)
	{
		fillColor.set(red, green, blue);
	}

	/**
	 * Compares this MaterialInfo instance to the given materialInfo instance for equality. {@inheritDoc}
	 */
	@Override
	public boolean equals(Object materialInfo)
	{
		if (materialInfo == this)
		{
			return true;
		}
		if (materialInfo == null)
		{
			return false;
		}
		if (materialInfo instanceof MaterialInfo)
		{
			MaterialInfo info = (MaterialInfo) materialInfo;
			// This is an exact float comparison. 150/255f and a rounded literal such as 0.588f are
			// different materials.
			return (red == info.red) && (green == info.green) && (blue == info.blue)
				&& (transparency == info.transparency) && (emission == info.emission);
		}
		// The superclass is Object, and identity was already checked above, so this returns false.
		return super.equals(materialInfo);
	}

	/**
	 * Returns the hash value of this MaterialInfo instance. Value is calculated with a prime
	 * number-weighted sum of the bit representations of red, green, blue, transparency and
	 * emission component values. Included short bit-shifting for leveling out bit variation.
	 *
	 * @return hash value of this MaterialInfo instance.
	 */
	@Override
	public int hashCode()
	{
		// Red, green, blue, transparency and emission component values' bit representations
		// summed with prime number weights
		int primeHash = Float.floatToIntBits(red) + 11 * Float.floatToIntBits(green)
			- 17 * Float.floatToIntBits(blue) + 29 * Float.floatToIntBits(transparency)
			- 31 * Float.floatToIntBits(emission);

		// The hash value is defined as primeHash ^ primeHash>>12 ^ primeHash>>22
		return (primeHash >> 22) ^ (primeHash >> 12) ^ primeHash;
	}

	/**
	 * Returns a String representation of the RGB values between 0 to 255, inclusive, in the form
	 * "[red,green,blue]" where red, green, and blue are the RGB values, respectively. Does NOT
	 * show the transparency value.
	 *
	 * @return a String representation of the RGB values between 0 to 255, inclusive, in the form
	 *         "[red,green,blue]"
	 */
	@Override
	public String toString()
	{
		// Adding 0.5 before truncating rounds to the nearest integer. Example: DEFAULT_MATERIAL
		// yields "[150,150,150]".
		return "[" + (int) (red * 255f + .5f) + "," + (int) (green * 255f + .5f) + ","
			+ (int) (blue * 255f + .5f) + "]";
	}

	/**
	 * Returns a String representation of the red, green and blue value of the material, and the
	 * transparency and emission of the material.
	 *
	 * @param delimiterChars Delimiter characters (any length) separating the material attributes.
	 * 
	 * @return material as String representation
	 */
	public String toString(String delimiterChars)
	{
		// Float.toString output parses back exactly, so parse(s, d) reverses toString(d) as long
		// as d contains no characters used in float text.
		return "" + red + delimiterChars + green + delimiterChars + blue + delimiterChars
			+ transparency + delimiterChars + emission;
	}

	/**
	 * Parses red, green, blue, transparency and emission float values separated by any of the
	 * given delimiter characters.
	 */
	public static MaterialInfo parse(String color, String delimChars)
	{
		// Unlike the String constructor there is no fallback. Fewer than five tokens throws
		// NoSuchElementException, and non-numeric text throws NumberFormatException.
		StringTokenizer fields = new StringTokenizer(color, delimChars);

		return new MaterialInfo(Float.parseFloat(fields.nextToken()),
			Float.parseFloat(fields.nextToken()), Float.parseFloat(fields.nextToken()),
			Float.parseFloat(fields.nextToken()), Float.parseFloat(fields.nextToken()));
	}

	/**
	 * Returns a fixed palette of materials.
	 *
	 * @param transparencyPercentage how transparent MaterialInfo instances should be in the palette
	 * @return an array of MaterialInfo instances with the given transparency value set for the
	 *         transparency component of each MaterialInfo instance
	 */
	@SuppressWarnings("boxing")
	public static MaterialInfo[] getPalette(int transparencyPercentage)
	{
		// Each call builds 50 new instances in a fixed order, so a given index always maps to the
		// same color.
		return new MaterialInfo[] {
			new MaterialInfo(255, 255, 0, transparencyPercentage),
			new MaterialInfo(0, 255, 255, transparencyPercentage),
			new MaterialInfo(255, 0, 255, transparencyPercentage),
			new MaterialInfo(0, 0, 255, transparencyPercentage),
			new MaterialInfo(255, 153, 0, transparencyPercentage),
			new MaterialInfo(255, 0, 102, transparencyPercentage),
			new MaterialInfo(0, 153, 255, transparencyPercentage),
			new MaterialInfo(153, 255, 0, transparencyPercentage),
			new MaterialInfo(255, 102, 0, transparencyPercentage),
			new MaterialInfo(153, 0, 255, transparencyPercentage),
			new MaterialInfo(153, 0, 0, transparencyPercentage),
			new MaterialInfo(153, 153, 0, transparencyPercentage),
			new MaterialInfo(0, 153, 0, transparencyPercentage),
			new MaterialInfo(0, 153, 153, transparencyPercentage),
			new MaterialInfo(0, 0, 153, transparencyPercentage),
			new MaterialInfo(153, 0, 153, transparencyPercentage),
			new MaterialInfo(255, 153, 119, transparencyPercentage),
			new MaterialInfo(255, 255, 102, transparencyPercentage),
			new MaterialInfo(102, 255, 102, transparencyPercentage),
			new MaterialInfo(102, 255, 255, transparencyPercentage),
			new MaterialInfo(102, 102, 255, transparencyPercentage),
			new MaterialInfo(255, 102, 255, transparencyPercentage),
			new MaterialInfo(204, 204, 51, transparencyPercentage),
			new MaterialInfo(51, 204, 51, transparencyPercentage),
			new MaterialInfo(51, 204, 204, transparencyPercentage),
			new MaterialInfo(51, 51, 204, transparencyPercentage),
			new MaterialInfo(204, 51, 204, transparencyPercentage),
			new MaterialInfo(204, 51, 51, transparencyPercentage),
			new MaterialInfo(153, 153, 102, transparencyPercentage),
			new MaterialInfo(51, 102, 0, transparencyPercentage),
			new MaterialInfo(102, 153, 153, transparencyPercentage),
			new MaterialInfo(51, 0, 102, transparencyPercentage),
			new MaterialInfo(153, 102, 153, transparencyPercentage),
			new MaterialInfo(204, 255, 153, transparencyPercentage),
			new MaterialInfo(102, 102, 102, transparencyPercentage),
			new MaterialInfo(153, 153, 153, transparencyPercentage),
			new MaterialInfo(102, 153, 102, transparencyPercentage),
			new MaterialInfo(0, 51, 51, transparencyPercentage),
			new MaterialInfo(102, 102, 153, transparencyPercentage),
			new MaterialInfo(51, 0, 0, transparencyPercentage),
			new MaterialInfo(153, 102, 102, transparencyPercentage),
			new MaterialInfo(204, 255, 255, transparencyPercentage),
			new MaterialInfo(204, 153, 255, transparencyPercentage),
			new MaterialInfo(255, 187, 187, transparencyPercentage),
			new MaterialInfo(51, 51, 51, transparencyPercentage),
			new MaterialInfo(204, 204, 204, transparencyPercentage),
			new MaterialInfo(204, 153, 51, transparencyPercentage),
			new MaterialInfo(204, 51, 153, transparencyPercentage),
			new MaterialInfo(51, 102, 204, transparencyPercentage),
			new MaterialInfo(51, 204, 153, transparencyPercentage)
		};
	}
}
