/*
 * Builds door plan symbols as polygons in world coordinates. Unit-width template outlines are
 * built in static initializers, with the door leaf spanning x from -0.5 to 0.5 and swing arcs
 * opening toward +y. createDoorPolygon picks a template by the door's operation type and works out
 * a horizontal facing angle, a centre and a clear width. transformFootprint then copies the
 * template and rotates, scales and moves it into place. Double doors with unequal panels get a
 * freshly built template, while equal panels reuse the shared one.
 */
package com.renlerex.saf.plugins.layoutplugin;

import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.renlerex.construction.DoorOperationType;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Optional;

import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

/**
 * Creates footprint polygons for simplified representation of doors.
 */
@ExtensionInterface
public final class FootprintFactory
{
	/**
	 * Right-hinged swing: the leaf line, then 12 points on a radius-1 arc about (0.5, 0) from
	 * (0.5, 1) round to (-0.5, 0), which repeats the first point.
	 */
	private static final Point[] rightSwingFootprint;
	static
	{
		rightSwingFootprint = new Point[14];
		rightSwingFootprint[0] = new Point(-0.5, 0.0, 0.0);
		rightSwingFootprint[1] = new Point(0.5, 0.0, 0.0);
		for (int i = 2, j = 0; i < rightSwingFootprint.length; ++i, ++j)
		{
			// j runs from 0 to 11 over a divisor of 11, so the angle steps evenly from pi/2 to pi.
			double angle = 0.5 * Math.PI + (0.5 * Math.PI) * j / (rightSwingFootprint.length - 3);
			double x = 0.5 + Math.cos(angle);
			double y = Math.sin(angle);
			rightSwingFootprint[i] = new Point(x, y, 0);
		}
	}

	/**
	 * Left-hinged mirror: starts at (-0.5, 1), then the leaf line and 12 arc points about (-0.5,
	 * 0) from (0.5, 0) to (-0.5, 1) as the angle goes from 0 to pi/2.
	 */
	private static final Point[] leftSwingFootprint;
	static
	{
		leftSwingFootprint = new Point[14];
		leftSwingFootprint[0] = new Point(-0.5, 1.0, 0.0);
		leftSwingFootprint[1] = new Point(-0.5, 0.0, 0.0);
		for (int i = 2, j = 0; i < leftSwingFootprint.length; ++i, ++j)
		{
			double angle = (0.5 * Math.PI) * j / (leftSwingFootprint.length - 3);
			double x = -0.5 + Math.cos(angle);
			double y = Math.sin(angle);
			leftSwingFootprint[i] = new Point(x, y, 0);
		}
	}

	/**
	 * Initialised while this field is still null, so this call builds the array instead of
	 * returning it.
	 */
	private static final Point[] doubleSwingFootprint = buildDoubleSwingFootprint(0.5);

	private static final Point[] revolvingFootprint;
	static
	{
		// 48 points on a radius-0.5 circle; the divisor 47 puts the last point on the first,
		// closing the ring.
		revolvingFootprint = new Point[48];
		for (int i = 0; i < revolvingFootprint.length; ++i)
		{
			final double angle = 2 * Math.PI * i / (revolvingFootprint.length - 1);
			final double x = 0.5 * Math.cos(angle);
			final double y = 0.5 * Math.sin(angle);
			revolvingFootprint[i] = new Point(x, y, 0.0);
		}
	}

	/**
	 * Copies every template point so the shared arrays stay unchanged, then applies Transform3D's
	 * uniform scale xScale, so arc radii grow with the width. The rotation by angle - pi/2 turns
	 * template +y onto the direction angle: with angle 0 the swing side faces world +x.
	 */
	private static Point[] transformFootprint(final double xScale, final double angle, final Vector3d positionOffset,
		final Point[] baseFootprint)
	{
		final Matrix3d rotation = new Matrix3d();

		// Apply the correct panel orientation
		rotation.rotZ(angle - 0.5 * Math.PI);

		Transform3D transform = new Transform3D(rotation, positionOffset, xScale);

		final Point[] footprintWorld = new Point[baseFootprint.length];
		for (int pointIndex = 0; pointIndex < footprintWorld.length; ++pointIndex)
		{
			footprintWorld[pointIndex] = new Point(baseFootprint[pointIndex]);
			transform.transform(footprintWorld[pointIndex]);
		}
		return footprintWorld;
	}

	/**
	 * Returns null for operation types other than the four handled here.
	 */
	public static Point[] createDoorPolygon(final SDoor door)
	{
		Point[] footprintWorld = null;
		final DoorOperationType operation = door.operation.getValue();

		Point[] baseFootprint = null;
		if (operation == DoorOperationType.SINGLE_SWING_LEFT)
		{
			baseFootprint = leftSwingFootprint;
		}
		else if (operation == DoorOperationType.SINGLE_SWING_RIGHT)
		{
			baseFootprint = rightSwingFootprint;
		}
		else if (operation == DoorOperationType.DOUBLE_DOOR_SINGLE_SWING)
		{
			// Width ratio of the right panel; equal panels unless the door tells otherwise.
			double panelWidthRatio = 0.5;
			final Optional<Double> rightWidthRatio = door.getPanelWidthRatio(
				DoorOperationType.IfcPanelPosition.RIGHT);
			if (rightWidthRatio.isPresent())
			{
				panelWidthRatio = rightWidthRatio.get().doubleValue();
			}
			else
			{
				final Optional<Double> leftWidthRatio = door.getPanelWidthRatio(
					DoorOperationType.IfcPanelPosition.LEFT);
				if (leftWidthRatio.isPresent())
				{
					panelWidthRatio = 1.0 - leftWidthRatio.get().doubleValue();
				}
			}
			baseFootprint = buildDoubleSwingFootprint(panelWidthRatio);
		}
		else if (operation == DoorOperationType.REVOLVING)
		{
			baseFootprint = revolvingFootprint;
		}
		if (baseFootprint != null)
		{
			final Vector3d axis = ConstructionUtils.getDoorGlobalDirection(door);
			Point[] cornerPoints = ConstructionUtils.getDoorCornerPoints(door, axis);
			Vector3d doorDirection = new Vector3d();
			doorDirection.sub(cornerPoints[0], cornerPoints[1]);
			final double length = doorDirection.length();
			doorDirection.scale(1.0 / length);
			// The facing axis is replaced by the horizontal perpendicular of the width direction
			// when its dot product with that direction exceeds 0.3 or it has almost no XY part; a
			// width direction (1,0,0) yields the axis (0,1).
			if (Math.abs(doorDirection.x * axis.x + doorDirection.y * axis.y) > 0.3 ||
					Math.abs(axis.x) < 0.001 && Math.abs(axis.y) < 0.001)
			{
				axis.x = -doorDirection.y;
				axis.y = doorDirection.x;
			}
			final double angle = Math.atan2(axis.y, axis.x);
			final Vector3d translate = new Vector3d();
			if (operation == DoorOperationType.REVOLVING)
			{
				// Revolving doors are centred on the centroid of the footprint from
				// LayoutPlugin.getFootprint, others on the midpoint of the two corner points.
				final Point[] revolvingDoorFootprint = LayoutPlugin.getFootprint(door);
				GeomUtils2D.polygonCentroid(revolvingDoorFootprint, translate);
			}
			else
			{
				translate.interpolate(cornerPoints[0], cornerPoints[1], 0.5);
			}

			// Clear width between linings: corners 1000 apart with a lining thickness of 50 give
			// 900, so a single swing leaf is 900 long with an arc radius of 900.
			final double scale = length - 2 * door.getLiningThickness();
			footprintWorld = transformFootprint(scale, angle, translate, baseFootprint);
		}
		return footprintWorld;
	}

	/**
	 * Builds a 27-point template: the point (-0.5, 1 - r), the leaf line, 12 arc points of radius
	 * r about (0.5, 0), then 12 of radius 1 - r about (-0.5, 0). With r = 0.6 the first arc ends
	 * at (-0.1, 0), where the second starts, and the second ends at (-0.5, 0.4), the first point.
	 * A ratio of exactly 0.5 returns the shared array once it exists.
	 */
	private static Point[] buildDoubleSwingFootprint(double panelWidthRatio)
	{
		if (doubleSwingFootprint != null && panelWidthRatio == 0.5)
		{
			return doubleSwingFootprint;
		}
		else
		{
			// Double swing.
			Point[] newFootprint = new Point[27];
			newFootprint[0] = new Point(-0.5, 0.0 + 1 - panelWidthRatio, 0.0);
			newFootprint[1] = new Point(-0.5, 0.0, 0.0);
			newFootprint[2] = new Point(0.5, 0.0, 0.0);
			for (int i = 3, j = 0; i < 15; ++i, ++j)
			{
				double angle = 0.5 * Math.PI + 0.5 * Math.PI * j / (12 - 1);
				double x = 0.5 + panelWidthRatio * Math.cos(angle);
				double y = 0.0 + panelWidthRatio * Math.sin(angle);
				newFootprint[i] = new Point(x, y, 0);
			}
			// The second arc uses the other panel's share of the width.
			panelWidthRatio = 1 - panelWidthRatio;
			for (int i = 15, j = 0; i < newFootprint.length; ++i, ++j)
			{
				double angle = 0.5 * Math.PI * j / (12 - 1);
				double x = -0.5 + panelWidthRatio * Math.cos(angle);
				double y = 0.0 + panelWidthRatio * Math.sin(angle);
				newFootprint[i] = new Point(x, y, 0);
			}
			return newFootprint;
		}
	}
}
