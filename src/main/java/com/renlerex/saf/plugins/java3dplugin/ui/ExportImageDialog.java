/*
 * Builds a flat 2D picture of what the 3D scene currently shows and turns it into a bitmap. The
 * constructor fills the single graphicsPanel once through drawVisualizations. When the footprint
 * node is visible and has at least one level, footprints, grids and space texts are added first,
 * and the scene's visualization entities are added after them. getBufferedImage later paints that
 * same panel into an ARGB image, so the picture is a snapshot taken at construction and does not
 * follow later scene changes.
 */
package com.renlerex.saf.plugins.java3dplugin.ui;

import com.renlerex.icons.Icons;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.GeometryFactory;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SGrid;
import com.renlerex.sae.renlerex.construction.SGridAxis;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SStair;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.ui.GraphicsPanel2D;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.SceneModel;
import com.renlerex.saf.plugins.java3dplugin.nodes.FootprintNode;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelfactory.ProductModelFactory;
import com.renlerex.saf.plugins.visualizationplugin.entities.LineArrayEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.PolygonEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.TextEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.VisualizationEntity;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * The dialog for exporting graphics as images.
 */
@ExtensionInterface
public final class ExportImageDialog
                                    extends OkCancelDialog {
	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The labels font. */
	private static final Font labelFont = new Font("Dialog", Font.PLAIN, 76);

	/** The GraphicsPanel2D used for rendering a 2D-image. */
	private final GraphicsPanel2D graphicsPanel = new GraphicsPanel2D();

	/**
	 * Constructor for the ExportImageDialog.
	 */
	public ExportImageDialog() {
		super(Java3dPlugin.getInstance().getString("ExportImageDialog.TITLE"));
		initialize();

		// The OK button is relabelled as a save-as command with its own tooltip and icon; what
		// happens on press is left to the superclass.
		JButton okButton = getOkButton();
		okButton.setText(Java3dPlugin.getInstance().getString("ExportImageDialog.SaveAs.NAME"));
		okButton.setToolTipText(Java3dPlugin.getInstance().getString("ExportImageDialog.SaveAs.TOOLTIP"));
		okButton.setIcon(Icons.getIcon("/icons/file/saveas_16x16.png"));

		// The dialog size bounds the panel size, and the panel size is what getBufferedImage uses
		// for the image dimensions.
		setSize(800, 600);

		// Runs after the button setup, and it runs only here, so the panel holds the scene as it
		// was when the dialog was built.
		drawVisualizations();
	}

	/**
	 * Returns the custom component to be displayed in the center of the
	 * dialog.
	 *
	 * @return The dialog's custom component. Does not return null.
	 * @see OkCancelDialog#getCustomComponent()
	 */
	@Override
	protected JComponent getCustomComponent() {

		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createEtchedBorder());

		panel.add(graphicsPanel, BorderLayout.CENTER);

		return panel;
	}

	/**
	 * Returns a BufferedImage of the graphics panel.
	 *
	 * @return the buffered image
	 */
	public BufferedImage getBufferedImage() {
		// Must run after the panel has been laid out: BufferedImage rejects a width or height of
		// zero, which a panel that was never shown would report.
		BufferedImage image = new BufferedImage(graphicsPanel.getWidth(), graphicsPanel.getHeight(),
		        BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = image.createGraphics();
		// The hint is set before painting so that lines and text drawn by the panel are smoothed
		// in the exported image.
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// The dispose in finally releases the graphics context even if painting throws.
		try {
			graphicsPanel.paint(g2d);
		} finally {
			g2d.dispose();
		}
		return image;
	}

	/**
	 * Adds footprints to the 2D-panel.
	 *
	 * @param levels
	 *            Vector containing information from which levels the footprints are
	 *            made
	 */
	private void addFootprints(Vector<Double> levels) {
		Model model = ProductModelFactory.getInstance().getModel();
		Java3dPlugin plugin = Java3dPlugin.getInstance();
		// The settings below turn a 0 to 100 transparency percentage into an alpha value. For
		// example, 40 gives 255 - (int) 102.0 = 153; 0 stays opaque at 255 and 100 gives 0.
		SceneModel sceneModel = plugin.getSceneModel();

		// footprint line thickness
		int footprintThickness = plugin.footprintLineThickness.getValue().intValue();

		// footprint color
		Color footprintColor = plugin.footprintLineColor.getValue();
		// footprint transparency
		int footprintTransparency = 255 - (int) (2.55 * plugin.footprintLineTransparency.getValue().intValue());
		// footprint color with transparency
		Color footprintColorWithTransparency = new Color(footprintColor.getRed(), footprintColor.getGreen(),
		        footprintColor.getBlue(), footprintTransparency);

		Enumeration elements = model.getEntities(SElement.class);
		while (elements.hasMoreElements()) {
			SElement element = (SElement) elements.nextElement();

			// Only walls, doors and stairs produce footprints; all other element types are
			// skipped.
			if (element instanceof SWall || element instanceof SDoor) {
				// Vector.contains compares with equals, so an element's elevation must match a
				// listed level exactly, with no tolerance.
				if (levels.contains(new Double(FootprintNode.getElevation(element)))) {
					// Walls and doors have a stored footprint that is drawn as a polygon. Stairs
					// instead get an outline computed from their triangles.
					Point3d[] footprint = FootprintNode.getFootprint(element);
					graphicsPanel.addPolygon(footprint, footprintColorWithTransparency, footprintThickness);
				}

			} else if (element instanceof SStair) {
				if (levels.contains(new Double(FootprintNode.getElevation(element)))) {
					// The outline is taken looking along +Z from the stair's scene triangles and
					// is drawn as line segments. A null result means no outline was found, and
					// nothing is added.
					Point3d[] footprint = GeometryFactory.findOutlines(sceneModel.getTriangleIterator(element),
					        new Vector3d(0, 0, 1.0));
					if (footprint != null) {
						graphicsPanel.addLines(footprint, footprintColorWithTransparency, footprintThickness);
					}
				}
			}
		}
	}

	/**
	 * Adds grids to the 2D-panel.
	 */
	private void addGrids() {
		Model model = ProductModelFactory.getInstance().getModel();
		Java3dPlugin plugin = Java3dPlugin.getInstance();
		// This single list is reused for every grid.
		ArrayList gridAxes = new ArrayList();
		Point[] coords = null;

		// grid line thickness
		int gridThickness = plugin.gridLineThickness.getValue().intValue();

		// grid color
		Color gridColor = plugin.gridLineColor.getValue();
		// grid transparency
		int gridTransparency = 255 - (int) (2.55 * plugin.gridLineTransparency.getValue().intValue());
		// grid color with transparency
		Color gridColorWithTransparency = new Color(gridColor.getRed(), gridColor.getGreen(), gridColor.getBlue(),
		        gridTransparency);

		// grid text color
		Color gridTextColor = plugin.gridTextColor.getValue();
		// grid text size
		double gridTextSize = plugin.gridTextSize.getValue().doubleValue();

		// Grids are not filtered by level: every grid in the model is drawn whenever grids are
		// visible.
		Enumeration elements = model.getEntities(SGrid.class);
		while (elements.hasMoreElements()) {
			SGrid building = (SGrid) elements.nextElement();

			// Cleared per grid so that the list holds only this grid's axes once it is filled.
			gridAxes.clear();
			building.getAllAxes(gridAxes);

			TransformationMatrix trans = building.getGlobalTransformation();
			Iterator iter = gridAxes.iterator();
			while (iter.hasNext()) {
				SGridAxis axis = (SGridAxis) iter.next();
				coords = axis.curve.getOuterCurve();
				// Axes whose curve is missing or has fewer than two points are skipped, because a
				// polyline and two end labels need at least two points.
				if (coords != null && coords.length > 1) {
					// transform changes the array it is given in place, so it receives the
					// deepCopy result rather than the axis curve's own array.
					coords = GeomUtils.deepCopy(coords);
					GeomUtils.transform(coords, trans);
					graphicsPanel.addPolyLine(coords, gridColorWithTransparency, gridThickness);

					String label = axis.label.getStringValue();
					// A label is drawn only when the text size is positive and the label is not
					// blank after trimming. It is drawn at both the first and the last point of
					// the transformed axis.
					if (label != null && gridTextSize > 0) {
						label = label.trim();
						if (label.length() > 0) {
							// Add the label for the beginning and end of the grid line
							graphicsPanel.addString(coords[0], label, gridTextColor, labelFont, gridTextSize, true);
							graphicsPanel.addString(coords[coords.length - 1], label, gridTextColor, labelFont,
							        gridTextSize, true);
						}
					}
				}
			}
		}
	}

	/**
	 * Adds space infos to the 2D-panel
	 * 
	 * @param levels
	 *            Levels from which the information is taken
	 */
	private void addSpaceInfos(Vector<Double> levels) {
		PropertyReference[] references = FootprintNode.getPropertyReferences();
		// With no property references configured there is nothing to print, so the model is not
		// scanned at all.
		if (references.length > 0) {
			Model model = ProductModelFactory.getInstance().getModel();
			Java3dPlugin plugin = Java3dPlugin.getInstance();

			// Grab the text color
			Color textColor = plugin.textColor.getValue();
			// Grab the min and max size values
			double minSize = plugin.spaceInfoTextSizeMin.getValue().doubleValue();
			double maxSize = plugin.spaceInfoTextSizeMax.getValue().doubleValue();

			// These scratch objects are shared across all spaces. polygonCentroid overwrites
			// currentLoc for each space before any row is placed.
			ArrayList strings = new ArrayList();
			Vector3d currentLoc = new Vector3d();
			Point3d bbMin = new Point3d();
			Point3d bbMax = new Point3d();
			Vector3d step = new Vector3d();

			Enumeration elements = model.getEntities(SSpace.class);
			while (elements.hasMoreElements()) {
				SSpace space = (SSpace) elements.nextElement();

				// Add the space infos if it's on any of the floors on which the footprint is visible
				if (levels.contains(new Double(FootprintNode.getElevation(space)))) {
					strings.clear();
					FootprintNode.getRows(space, references, strings);
					if (!strings.isEmpty()) {

						// Compute a text size from the height of the footprint's bounding rectangle,
						// clamped to the min and max sizes.
						Point[] footPrint = LayoutPlugin.getFootprint(space);
						GeomUtils2D.polygonCentroid(footPrint, currentLoc);

						GeomUtils2D.getBoundingRectangle(footPrint, bbMin, bbMax);
						// The text size is 5% of the footprint's bounding height, clamped to the
						// settings. For example, with min 100 and max 500, a height of 4000 gives
						// 200, while a height of 20000 gives 1000, which is cut to 500.
						double textSize = Math.min(maxSize, Math.max(minSize, .05 * (bbMax.y - bbMin.y)));

						// A non-positive size, for example from a max setting of 0, draws no text
						// for this space.
						if (textSize > 0) {
							// Each row moves down by one text height, so the rows stack downward
							// starting at the centroid.
							step.set(0, -textSize, 0.0);

							// Draw each property value on its own row below the previous one.
							Iterator iter = strings.iterator();
							while (iter.hasNext()) {
								String value = (String) iter.next();
								// A fresh vector is passed for each row, because currentLoc keeps
								// moving after the call.
								graphicsPanel.addString(new Vector3d(currentLoc), value, textColor, labelFont,
										textSize, true);
								currentLoc.add(step);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Adds visualisations to the 2D-panel.
	 */
	private void drawVisualizations() {
		HashSet visibleNodes = new HashSet();
		Vector levels = new Vector();
		Vector vectorEntities = new Vector();

		Java3dPlugin plugin = Java3dPlugin.getInstance();
		SceneModel sceneModel = plugin.getSceneModel();

		FootprintNode footprints = sceneModel.getFootPrintNode();
		// Fills levels with the elevations that footprints, grids and space texts are drawn for.
		// An empty result disables all three.
		footprints.getLevels(true, levels);

		if (footprints.isVisible() && !levels.isEmpty()) {
			if (footprints.isFootprintsVisible()) {
				addFootprints(levels);
			}

			if (footprints.isGridsVisible()) {
				addGrids();
			}

			if (footprints.isSpaceInfosVisible()) {
				addSpaceInfos(levels);
			}
		}

		// Visualization entity nodes
		sceneModel.getVisible(visibleNodes, true);
		// Entities are drawn after the footprint layers, in the order the scene model returns
		// them.
		sceneModel.getVisualizationEntities(vectorEntities);

		Iterator iter = vectorEntities.iterator();
		while (iter.hasNext()) {
			VisualizationEntity entity = (VisualizationEntity) iter.next();

			Color color = entity.getColor().get();
			double thickness = entity.getLineThickness();

			// A transparency of 0 keeps the color's own alpha. Otherwise transparency runs from 0
			// to 1 and becomes alpha; for example, 0.25 gives (int) (255 * 0.75) = 191.
			if (entity.getTransparency() > 0f) {
				int alpha = (int) (255f * (1f - entity.getTransparency()));
				color = new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
			}

			// Each profile of a polygon entity is added as its own polygon.
			if (entity instanceof PolygonEntity) {
				PolygonEntity polyEntity = (PolygonEntity) entity;
				for (Point3d[] profile : polyEntity.getProfiles()) {
					graphicsPanel.addPolygon(profile, color, thickness, true);
				}

			} else if (entity instanceof LineArrayEntity) {
				LineArrayEntity lineArrayEntity = (LineArrayEntity) entity;
				graphicsPanel.addLines(lineArrayEntity.getPoints(), color, thickness);

			} else if (entity instanceof TextEntity) {
				TextEntity textEntity = (TextEntity) entity;
				graphicsPanel.addString(textEntity.getLocation(), textEntity.getText(), color, textEntity.getFont(),
				        textEntity.getSize());
			}
		}
	}

}
