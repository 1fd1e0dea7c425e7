/*
 * Collects the minimum-area bounding boxes of the regions where one component intersects a checked
 * requirement area, and renders them as a localized message. The layout check adds a box only for
 * intersection polygons whose short side exceeds the horizontal tolerance. toString formats each
 * box as its longer and shorter side lengths, using the current length format.
 */
package com.renlerex.saf.plugins.accessibilityplugin.requirements;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.RotatingCalipers;
import com.renlerex.saf.plugins.accessibilityplugin.AccessibilityPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.text.FieldPosition;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * A convenience class designed to help constructing wider description of component intersection
 * situation for sensible display for the user.
 */
@ExtensionInterface
public class ViolatingIntersectionComponent
		extends ViolatingComponent
{
	private ArrayList<Point[]> boundingBoxes = new ArrayList<Point[]>(3);

	public ViolatingIntersectionComponent(IComponent component)
	{
		super(component);
	}

	public void addBoundingBox(Point[] points)
	{
		boundingBoxes.add(points);
	}

	@Override
	public String toString()
	{
		String result = "";
		ResourceBundle res = AccessibilityPlugin.getInstance().getResources();

		// One box produces a single message combining the display name with the long and short
		// side lengths. Any other count, including zero, takes the multi-box branch.
		if (boundingBoxes.size() == 1)
		{
			String message = res.getString("ViolatingComponent.SINGLE_COMPONENT_INTERSECTION");
			Point[] bbox = boundingBoxes.get(0);
			Point[] longSide = RotatingCalipers.getLongerBoundingBoxSegment(bbox);
			Point[] shortSide = RotatingCalipers.getShorterBoundingBoxSegment(bbox);

			Object[] args = new Object[]{
					getComponent().getDisplayName(),
					UnitSettingPlugin.getInstance().getLengthFormat().format(
							longSide[0].distance(longSide[1])),
					UnitSettingPlugin.getInstance().getLengthFormat().format(
							shortSide[0].distance(shortSide[1])),
			};
			result = MessageFormat.format(message, args);
		}
		else
		{
			StringBuffer buffer = new StringBuffer(60);
			String message = res.getString("ViolatingComponent.MULTI_COMPONENT_INTERSECTION");
			MessageFormat form = new MessageFormat(message);
			// The header and every dimension entry are written into the same buffer through this
			// position, so their texts are joined in order.
			FieldPosition pos = new FieldPosition(0);
			Object[] args = new Object[]{
					getComponent().getDisplayName(),
					Integer.toString(boundingBoxes.size())};
			// Writes the header from the display name and the box count; with no boxes it reads a
			// count of "0" and nothing follows.
			form.format(args, buffer, pos);

			// Reusing the formatter with the dimensions pattern appends each box directly after
			// the header, with no separator before the first.
			form.applyPattern(res.getString("ViolatingComponent.DIMENSIONS"));

			for (Iterator<Point[]> it = boundingBoxes.iterator(); it.hasNext();)
			{
				Point[] bbox = it.next();
				Point[] longSide = RotatingCalipers.getLongerBoundingBoxSegment(bbox);
				Point[] shortSide = RotatingCalipers.getShorterBoundingBoxSegment(bbox);

				Object[] arg2 = new Object[]{
						UnitSettingPlugin.getInstance().getLengthFormat().format(
								longSide[0].distance(longSide[1])),
						UnitSettingPlugin.getInstance().getLengthFormat().format(
								shortSide[0].distance(shortSide[1])),
				};

				form.format(arg2, buffer, pos);
				// Newlines go only between entries, so the text never ends with one.
				if (it.hasNext())
				{
					buffer.append('\n');
				}
			}

			result = buffer.toString();
		}

		return result;
	}
}
