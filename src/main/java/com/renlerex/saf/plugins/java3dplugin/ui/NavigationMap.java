/*
 * Draws a small plan map in a corner of the 3D canvas, with one map image per floor level and an
 * avatar showing the camera's position and heading. The user can hide the map, resize it, switch
 * level or click to move the camera. Levels are built on a background worker: rebuildLevels groups
 * model entities by elevation, turns their 2D footprints into polygons, and computes a world
 * rectangle and scale that fit the model into the map. While the map is visible but uninitialized,
 * paint and shouldBePainted start that worker; after that they pick the current level from the
 * camera height and draw its cached image. The map rectangle, scale and world center are shared by
 * image rendering, avatar placement and click-to-move, which stay consistent only while they use
 * the same transform.
 */
package com.renlerex.saf.plugins.java3dplugin.ui;

import com.renlerex.icons.Icons;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.WithClassFilter;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBeam;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SCurtainWall;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.buildingservices.SCableCarrier;
import com.renlerex.sae.renlerex.construction.buildingservices.SCableCarrierFitting;
import com.renlerex.sae.renlerex.construction.buildingservices.SDuct;
import com.renlerex.sae.renlerex.construction.buildingservices.SDuctFitting;
import com.renlerex.sae.renlerex.construction.buildingservices.SPipe;
import com.renlerex.sae.renlerex.construction.buildingservices.SPipeFitting;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.sae.ui.SwingWorker;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PerspectiveStatus;
import com.renlerex.saf.core.settings.BooleanSetting;
import com.renlerex.saf.core.settings.DoubleSetting;
import com.renlerex.saf.core.settings.PreferencesSettings;
import com.renlerex.saf.plugins.java3dplugin.Box;
import com.renlerex.saf.plugins.java3dplugin.Camera;
import com.renlerex.saf.plugins.java3dplugin.Canvas;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.ModelLocation;
import com.renlerex.saf.plugins.java3dplugin.actions.NavigationBehaviorAction;
import com.renlerex.saf.plugins.layoutplugin.FootprintFactory;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.locationsplugin.LocationsPlugin;
import com.renlerex.saf.plugins.modelfactory.ProductModelFactory;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ListIterator;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.vecmath.Vector3d;

/**
 * Navigation map component of the 3D view.
 */
@SuppressWarnings("synthetic-access")
@ExtensionInterface
public final class NavigationMap {
	/**
	 * Map width as a fraction of the canvas width, so the default 0.20 gives a 200-pixel map on a
	 * 1000-pixel canvas. It is read only while mapBounds.width is zero, and it is rewritten when a
	 * resize ends.
	 */
	private static final DoubleSetting mapWidthSetting = new DoubleSetting("map-width", 0.20);

	private static final DoubleSetting mapHeightSetting = new DoubleSetting("map-height", 0.20);

	/**
	 * Static, so every instance shares it. setVisible saves it, and paint, shouldBePainted and
	 * processMouseEvent all check it first.
	 */
	private static final BooleanSetting mapVisibleSetting = new BooleanSetting("map-visible", true);

	private static final PreferencesSettings settings = new PreferencesSettings(
	    NavigationMap.class, mapWidthSetting, mapHeightSetting, mapVisibleSetting);

	/**
	 * Popup that lists the levels as check items, highest on top, with the current level checked;
	 * choosing one animates the camera to that level. run adds items to a menu created in the
	 * constructor, so a new instance is made for every title-bar click.
	 */
	private final class LevelMenuAction implements ActionListener, Runnable {
		private final JPopupMenu menu;

		public LevelMenuAction() {
			this.menu = new JPopupMenu();
		}

		@Override
		public void run() {
			for (int i = levels.size() - 1; i >= 0; --i) {
				Level level = levels.get(i);
				JCheckBoxMenuItem item = new JCheckBoxMenuItem(level.label);
				item.setSelected(level == currentLevel);
				item.addActionListener(this);
				this.menu.add(item);
			}
			int x = mapBounds.x;
			// Places the popup just above the map's top edge with a 5-pixel gap by subtracting the
			// menu's preferred height.
			int y = mapBounds.y - (int) this.menu.getPreferredSize().getHeight() - 5;
			this.menu.show(Java3dPlugin.getInstance().getCanvasPanel(), x, y);
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			if (event.getSource() instanceof JCheckBoxMenuItem) {
				// Items were added from the highest level down, so component index 0 is the last
				// level. With 3 levels, item 0 maps back to level 2 and item 2 to level 0.
				int index = levels.size() - this.menu.getComponentIndex((JCheckBoxMenuItem) event.getSource()) - 1;
				Level level = (index >= 0 && index < levels.size()) ? levels.get(index) : null;
				if (level != null) {
					com.renlerex.sae.geometry.Point location = new com.renlerex.sae.geometry.Point();
					Java3dPlugin.getInstance().getCamera().getPosition(location);
					// Keeps the camera's x and y and puts the eye at the chosen level's elevation
					// plus the navigation eye height.
					location.z = level.elevation + NavigationBehaviorAction.getEyeHeight();
					// If that height would reach past the next level up, the camera goes halfway
					// between the two levels instead. Levels at 0 and 1500 with an eye height of
					// 1700 give 750.
					if (levels.size() > index + 1) {
						Level nextLevel = levels.get(index + 1);
						if (location.z > nextLevel.elevation) {
							location.z = (level.elevation + nextLevel.elevation) / 2.0;
						}
					}
					Java3dPlugin.getInstance().getCamera().animate(location, 1000L);
				}
			}
		}
	}

	/**
	 * One floor of the map: an elevation, a display label and the footprints drawn on it, sorted
	 * by elevation through compareTo. Its image is rendered lazily and kept until renderImage is
	 * called again after a resize.
	 */
	private final class Level implements Comparable {
		private final double elevation;

		private BufferedImage image = null;

		private final ArrayList<Footprint> footprints;

		private String label = null;

		private Level(double elevation) {
			this.footprints = new ArrayList<Footprint>();
			this.elevation = elevation;
			// The default label is the formatted elevation. levelFor replaces it with the storey
			// name when the entity belongs to a storey that is not deleted.
			this.label = UnitSettingPlugin.getInstance().getLengthFormat().format(elevation);
		}

		public void setLabel(String label) {
			this.label = label;
		}

		public void addFootprint(Footprint footprint) {
			this.footprints.add(footprint);
		}

		public Footprint createFootprint(com.renlerex.sae.geometry.Point[] coordinates, boolean area) {
			Footprint footprint = new Footprint(coordinates, area);
			this.footprints.add(footprint);
			return footprint;
		}

		public int compareElevation(Level level) {
			return Double.compare(this.elevation, level.elevation);
		}

		@Override
		public String toString() {
			return this.label;
		}

		/**
		 * Renders only on first use, so the image keeps the map size of that moment until
		 * renderImage runs again.
		 */
		public BufferedImage getImage() {
			if (this.image == null) {
				renderImage();
			}
			return this.image;
		}

		private void renderImage() {
			// The image is exactly the map size, and paint draws it at the map's top-left corner.
			this.image = new BufferedImage(mapBounds.width, mapBounds.height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = (Graphics2D) this.image.getGraphics();

			paintBackground(g2);

			if (this.label != null && this.label.length() > 0) {
				g2.setColor(Color.BLACK);
				if (!Utils.isMac) {
					g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				}
				// The label sits in the 16-pixel title band at x 26, the same offset where the
				// title bar's click area starts.
				g2.drawString(this.label, 26, 16);
			}

			// Maps world coordinates to image pixels. Scaling y by -scale makes world y grow
			// upward on the map, the first translate puts worldCenter at the origin, and the
			// second moves it to the image center, shifted down 8 pixels to clear the title band.
			// A world point p lands at (W/2 + s(p.x-cx), H/2 + 8 - s(p.y-cy)), the same formula
			// getAvatarPosition uses.
			g2.scale(scale, -scale);
			g2.translate(-worldCenter.x, -worldCenter.y);
			// Image center:
			g2.translate(0.5 * mapBounds.width / scale, -0.5 * (mapBounds.height + 16) / scale);

			g2.setColor(Application.getColor("NavigationMap.footprint", Color.black));
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// Footprints from lower levels are drawn here too, because rebuildLevels adds the same
			// Footprint object to each qualifying level above.
			for (Footprint footprint : this.footprints) {
				if (footprint.filled) {
					g2.fill(footprint.shape);
				} else {
					g2.draw(footprint.shape);
				}
			}
		}

		@Override
		public int compareTo(Object o) {
			return compareElevation((Level) o);
		}
	}

	/**
	 * A footprint outline in world coordinates rounded to whole units, either filled or only
	 * stroked.
	 */
	private static final class Footprint {
		private final Shape shape;
		private final boolean filled;

		Footprint(com.renlerex.sae.geometry.Point[] coordinates, boolean area) {
			this.filled = area;
			// Closes the ring when the first and last points differ, so a triangle given as three
			// points becomes a four-point polygon that ends back at its start. The array needs at
			// least one point; rebuildLevels passes only arrays of four or more.
			boolean coordsClosed = coordinates[0].equals(coordinates[coordinates.length - 1]);
			int numPoints = coordsClosed ? coordinates.length : coordinates.length + 1;
			int[] xPoints = new int[numPoints];
			int[] yPoints = new int[numPoints];
			for (int i = 0; i < coordinates.length; ++i) {
				xPoints[i] = (int) Math.round(coordinates[i].x);
				yPoints[i] = (int) Math.round(coordinates[i].y);
			}
			if (!coordsClosed) {
				xPoints[numPoints - 1] = (int) Math.round(coordinates[0].x);
				yPoints[numPoints - 1] = (int) Math.round(coordinates[0].y);
			}
			this.shape = new Polygon(xPoints, yPoints, numPoints);
		}
	}

	/**
	 * Accepts an entity only when its runtime class is exactly one of the given classes.
	 * Subclasses of those classes do not match, because the test is a set lookup on getClass.
	 */
	private static class FootprintClassFilter extends WithClassFilter<SEntity> {
		private static final long serialVersionUID = 1L;

		private final HashSet<Class<SEntity>> classes;

		public FootprintClassFilter(Class<SEntity>[] classes) {
			super(SEntity.class);
			this.classes = new HashSet<Class<SEntity>>(Arrays.asList(classes));
		}

		@Override
		public boolean accept(Entity e) {
			return this.classes.contains(e.getClass());
		}
	}

	private static final ImageIcon avatarIcon = (ImageIcon) Java3dPlugin.getInstance().getIcon("avatar_16.gif");
	private static final ImageIcon resizeIcon = Icons.getIcon("/icons/3d/resize_navigation_map_16x16.png");
	private static final ImageIcon closeIcon = Icons.getIcon("/icons/toolbar/close_view_16x16.png");

	/**
	 * Pixels per world unit, set by updateScale. Image rendering, avatar placement and
	 * click-to-move all depend on it.
	 */
	private float scale = 1.0f;

	/**
	 * Set when rebuildLevels finishes and cleared by reset. While it is false, paint and
	 * shouldBePainted start the background update instead of drawing.
	 */
	private boolean initialized = false;

	/**
	 * World rectangle that covers all kept footprints plus a 1000-unit border. Its center is
	 * cached in worldCenter, rounded to integers because that is an AWT Point.
	 */
	private final Rectangle2D.Double worldBounds = new Rectangle2D.Double();
	private final Point worldCenter = new Point();
	/**
	 * Camera direction and position, refreshed by updateCurrentLevel and read to place and rotate
	 * the avatar.
	 */
	private final Vector3d viewDirection = new Vector3d();
	private final Vector3d viewPosition = new Vector3d();
	/**
	 * Canvas size in pixels. The map is laid out and drawn only when both sides are at least 104
	 * pixels.
	 */
	private final Rectangle canvasSize = new Rectangle(0, 0, 100, 100);
	/**
	 * Map rectangle in canvas pixels. A zero width or height means it has not yet been sized from
	 * the settings.
	 */
	private final Rectangle mapBounds = new Rectangle(0, 0, 0, 0);
	/**
	 * Hit areas in canvas pixels, moved by setCanvasSize: the close button at the top-right
	 * corner, the resize handle at the top-left, and the title bar in the top band between them.
	 */
	private final Rectangle closeButtonBounds = new Rectangle(0, 0, 16, 16);
	private final Rectangle resizeHandleBounds = new Rectangle(0, 0, 16, 16);
	private final Rectangle titleBarBounds = new Rectangle(0, 0, 0, 16);

	/**
	 * Levels sorted by ascending elevation. The list is filled only at the end of rebuildLevels
	 * and stays empty while a rebuild runs.
	 */
	private final ArrayList<Level> levels = new ArrayList<Level>();
	private Level currentLevel = null;
	/**
	 * False until the first paint after a rebuild, so shouldBePainted asks for one draw of the new
	 * images.
	 */
	private boolean painted = false;

	/**
	 * Groups tried in order by rebuildLevels, and the first group with any matching entity
	 * supplies all level entities. Spaces are used only when the model has no walls, doors or
	 * curtain walls, and so on down the list.
	 */
	@SuppressWarnings("unchecked")
	private static final Class<SEntity>[][] levelClassGroups = new Class[][] {
		// Level candidate classes:
	    {SWall.class, SDoor.class, SCurtainWall.class},
	    {SSpace.class},
	    {SColumn.class, SBeam.class, SSlab.class},
	    {SDuct.class, SPipe.class, SCableCarrier.class, SPipeFitting.class, SDuctFitting.class, SCableCarrierFitting.class}
	    };

	/**
	 * Footprints of these classes are filled; all other footprints are drawn as outlines.
	 */
	private static final Class<SEntity>[] footprintClasses = new Class[] {
	    // Classes drawn as filled footprints:
	    SWall.class, SCurtainWall.class, SColumn.class, SBeam.class};

	/**
	 * Press position on the resize handle, kept until the button is released.
	 */
	private int dragStartX = 0;
	private int dragStartY = 0;
	private boolean resizing = false;
	/**
	 * The running update, or null. startUpdate creates a worker only when none exists, and the
	 * worker clears this field when it finishes.
	 */
	private SwingWorker worker;

	/**
	 * True once a rebuild has produced at least one level and a current level has been chosen.
	 */
	public boolean isValid() {
		return this.levels.size() > 0 && this.currentLevel != null;
	}

	public static boolean isVisible() {
		return mapVisibleSetting.getValue();
	}

	/**
	 * Does nothing when the value is unchanged. Otherwise it saves the setting and asks the canvas
	 * panel and canvas to redraw, so the map appears or disappears.
	 */
	public void setVisible(boolean visible) {
		if (visible != mapVisibleSetting.getValue()) {
			mapVisibleSetting.setValue(visible);
			settings.save();
			CanvasPanel canvasPanel = Java3dPlugin.getInstance().getThreeDView().getCanvasPanel();
			if (canvasPanel != null) {
				canvasPanel.renderOnce();
				Canvas canvas = canvasPanel.getCanvas();
				if (canvas != null) {
					canvas.renderOnceLater();
				}
			}
		}
	}

	/**
	 * Forces a full rebuild on the next paint or shouldBePainted call while the map is visible.
	 */
	public void reset() {
		this.initialized = false;
		this.currentLevel = null;
		this.levels.clear();
	}

	public Rectangle getMapRectangle() {
		return this.mapBounds;
	}

	/**
	 * Doors get a polygon from FootprintFactory when it returns one; every other entity, and any
	 * door without such a polygon, uses the layout footprint. An exception is printed and reported
	 * as null, which rebuildLevels treats as no footprint.
	 */
	private static com.renlerex.sae.geometry.Point[] footprintOf(SEntity entity) {
		try {
			if (entity instanceof SDoor) {
				com.renlerex.sae.geometry.Point[] footprint = FootprintFactory.createDoorPolygon((SDoor) entity);
				if (footprint != null) {
					return footprint;
				}
			}
			return LayoutPlugin.getFootprint(entity);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Runs rebuildLevels on a background worker and shows progress on the application status. The
	 * finally block always ends the progress and frees the worker slot, and it redraws only when
	 * the rebuild completed.
	 */
	private void startUpdate() {
		if (this.worker == null) {
			this.worker = new SwingWorker("NavigationMap") {
				@Override
				public Object construct() {
					PerspectiveStatus status = Application.getApplication().getStatus();
					String progressText = Java3dPlugin.getInstance().getString("NavigationMap.UpdatingNavigationMap");
					boolean updated = false;
					try {
						updated = rebuildLevels(status, progressText);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						status.endProgress(progressText);
						if (updated) {
							CanvasPanel canvasPanel = Java3dPlugin.getInstance().getThreeDView().getCanvasPanel();
							if (canvasPanel != null && canvasPanel.getCanvas() != null) {
								canvasPanel.renderOnce();
								canvasPanel.getCanvas().renderOnce();
							}
						}
						NavigationMap.this.worker = null;
					}
					return null;
				}
			};
			this.worker.start();
		}
	}

	/**
	 * Makes two passes over the chosen level entities. The first pass (progress 0 to 50) creates
	 * one Level per distinct elevation; the second (50 to 100) adds each usable footprint to its
	 * level and widens the geometry bounds. Both passes return false as soon as the worker thread
	 * is interrupted, leaving the field levels empty.
	 */
	private boolean rebuildLevels(PerspectiveStatus status, String progressText) {
		this.levels.clear();

		// Built locally and copied into the field only at the end, so the field stays empty until
		// every footprint has been added.
		ArrayList<Level> levels = new ArrayList<>();

		SModel model = ProductModelFactory.getInstance().getModel();
		if(model == null) {
			return false;
		}

		SEntity[] levelEntities = new SEntity[0];
		for(Class<SEntity>[] classes : levelClassGroups) {
			FootprintClassFilter levelClassFilter = new FootprintClassFilter(classes);
			levelEntities = model.findAll(SEntity.class, levelClassFilter);
			if(levelEntities.length > 0) {
				break;
			}
		}

		FootprintClassFilter footprintClassFilter = new FootprintClassFilter(footprintClasses);
		status.startProgress(progressText, 100);

		HashMap<Double, Level> levelMap = new HashMap<Double, Level>();
		for (int i = 0; i < levelEntities.length; ++i) {
			if (Thread.currentThread().isInterrupted()) {
				return false;
			}
			// With 200 entities, entity 100 reports 25 in this pass and 75 in the next.
			status.updateProgress(progressText, (int) ((float) i / (float) (levelEntities.length) * 50.0f));
			SEntity entity = levelEntities[i];
			if(!entity.isDeleted()) {
				// Deleted entities create no level.
				levelFor(entity, levelMap, true);
			}
		}
		levels.addAll(levelMap.values());
		Collections.sort(levels);

		com.renlerex.sae.geometry.Point min = new com.renlerex.sae.geometry.Point();
		com.renlerex.sae.geometry.Point max = new com.renlerex.sae.geometry.Point();
		com.renlerex.sae.geometry.Point minBounds = null; // bounding box of the geometry
		com.renlerex.sae.geometry.Point maxBounds = null;

		// Only the first model location's box is used to filter entities.
		Box boundingBox = null;
		ModelLocation[] locations = Java3dPlugin.getInstance().getSceneModel().getModelLocations();
		if(locations != null && locations.length > 0) {
			boundingBox = locations[0].getBox();
		}

		for (int i = 0; i < levelEntities.length; ++i) {
			if (Thread.currentThread().isInterrupted()) {
				return false;
			}

			SEntity entity = levelEntities[i];
			com.renlerex.sae.geometry.Point[] coordinates = footprintOf(entity);
			// Entities with no footprint or fewer than four points are skipped and do not widen
			// the bounds.
			if (coordinates == null || coordinates.length < 4) {
				continue;
			}
			status.updateProgress(progressText, 50 + (int) ((float) i / (float) (levelEntities.length) * 50.0f));
			// Ensure the entity is within the geometric scene
			ModelSearchTreePlugin.getInstance().getBounds(entity, min, max);
			// Skips an entity only when both corners of its bounds fall outside the scene box, so
			// an entity that straddles the box is kept.
			if (boundingBox != null && !boundingBox.intersect(min) && !boundingBox.intersect(max)) {
				continue;
			}

			// Drops entities whose min-to-max span has a squared length above 9E10, that is,
			// longer than 300000 units, so they do not stretch the map.
			if (GeomUtils2D.lengthSquared(min, max) > 9E10) {
				continue;
			}

			// The first kept entity seeds the bounds with copies, because min and max are reused
			// for every entity.
			if (minBounds == null) {
				minBounds = new com.renlerex.sae.geometry.Point(min);
				maxBounds = new com.renlerex.sae.geometry.Point(max);
			} else {
				if (min.x < minBounds.x) {
					minBounds.x = min.x;
				}
				if (min.y < minBounds.y) {
					minBounds.y = min.y;
				}
				if (min.z < minBounds.z) {
					minBounds.z = min.z;
				}
				if (max.x > maxBounds.x) {
					maxBounds.x = max.x;
				}
				if (max.y > maxBounds.y) {
					maxBounds.y = max.y;
				}
				if (max.z > maxBounds.z) {
					maxBounds.z = max.z;
				}
			}

			// Looks up the level without creating one, so an entity whose elevation got no level
			// in the first pass is skipped here.
			Level level = levelFor(entity, levelMap, false);
			if (level != null) {
				Footprint footprint = level.createFootprint(coordinates, footprintClassFilter.accept(entity));
				int levelIndex = levels.indexOf(level);
				// Insert entity duplicate footprint to the levels above:
				if (levelIndex + 1 < levels.size()) {
					ListIterator<Level> li = levels.listIterator(levelIndex + 1);
					while (li.hasNext()) {
						Level upperLevel = li.next();
						// Adds the same footprint to each higher level whose elevation is more
						// than 500 units below the entity's top. A wall from 0 to 6000 with levels
						// at 0, 3000 and 6000 also shows on 3000 (3000 < 5500) but not on 6000.
						if (upperLevel.elevation < max.z - 500.0) {
							upperLevel.addFootprint(footprint);
						}
					}
				}
			}
		}

		// When no footprint was kept, the map falls back to the first model location's bounding
		// box.
		if (minBounds == null) {
			minBounds = new com.renlerex.sae.geometry.Point();
			maxBounds = new com.renlerex.sae.geometry.Point();
			Java3dPlugin.getInstance().getSceneModel().getModelLocations()[0].getBoundingBox(minBounds, maxBounds);
		}

		// Adds 1000 units on every side. Bounds of 0..20000 by 0..10000 give a world rectangle
		// from -1000 to 21000 by -1000 to 11000, centered at (10000, 5000).
		final double border = 1000.0;
		this.levels.addAll(levels);
		this.worldBounds.setRect(
		    minBounds.x - border, minBounds.y - border,
		    maxBounds.x - minBounds.x + 2 * border, maxBounds.y - minBounds.y + 2 * border);
		this.worldCenter.setLocation(this.worldBounds.getCenterX(), this.worldBounds.getCenterY());
		// The scale must follow the new world bounds, and choosing the current level needs levels
		// filled first. Clearing painted makes the new images get drawn.
		updateScale();
		this.initialized = true;
		updateCurrentLevel();
		this.painted = false;

		return true;
	}

	/**
	 * On first use, sizes the map from the stored fractions and lays it out. It then fits the
	 * world into the map below the 16-pixel title band with a 5 percent margin. For a 200 by 200
	 * map and a 22000 by 12000 world, min(200/22000, 184/12000) is about 0.00909, and times 0.95
	 * that is about 0.00864. Nothing changes while the canvas is null.
	 */
	private void updateScale() {
		Canvas canvas = Java3dPlugin.getInstance().getThreeDView().getCanvasPanel().getCanvas();
		if (canvas != null) {
			this.canvasSize.setSize(canvas.getWidth(), canvas.getHeight());
			// Read before width and height are filled in, so the layout below runs only when the
			// size came from the settings.
			boolean sizedFromSettings = this.mapBounds.width == 0 || this.mapBounds.height == 0;
			if (this.mapBounds.width == 0) {
				this.mapBounds.width = (int) (mapWidthSetting.getValue() * this.canvasSize.width);
			}
			if (this.mapBounds.height == 0) {
				this.mapBounds.height = (int) (mapHeightSetting.getValue() * this.canvasSize.height);
			}
			if (sizedFromSettings) {
				setCanvasSize(this.canvasSize.width, this.canvasSize.height);
			}
			this.scale = (float) (Math.min(
			    this.mapBounds.width / this.worldBounds.width,
			    (this.mapBounds.height - 16) / this.worldBounds.height) * 0.95);
		}
	}

	public void setCanvasSize(int width, int height) {
		this.canvasSize.setSize(width, height);
		// Smaller canvases keep the previous layout.
		if (width >= 104 && height >= 104) {
			// Anchors the map to the bottom-right corner with a 4-pixel margin, then clips it to
			// the canvas.
			this.mapBounds.x = this.canvasSize.width - this.mapBounds.width - 4;
			this.mapBounds.y = this.canvasSize.height - this.mapBounds.height - 4;
			this.mapBounds.setBounds(this.mapBounds.intersection(this.canvasSize));
			this.closeButtonBounds.setLocation(this.mapBounds.x + this.mapBounds.width - 16, this.mapBounds.y);
			this.resizeHandleBounds.setLocation(this.mapBounds.x, this.mapBounds.y);
			this.titleBarBounds.setLocation(this.mapBounds.x + 26, this.mapBounds.y);
			// The title bar starts 26 pixels in, past the resize icon, and ends 26 pixels short of
			// the right edge, leaving room for the close button.
			this.titleBarBounds.setSize(this.mapBounds.width - 32 - 20, 16);
		}
	}

	/**
	 * Applies the same world-to-pixel mapping as the level image, plus an offset for local
	 * drawing. It then clamps the point to at least 8 pixels inside the map, which keeps the whole
	 * 16-pixel avatar icon inside even when the camera is outside the world rectangle.
	 */
	public Point getAvatarPosition(int offsetX, int offsetY) {
		int x = (int) (this.mapBounds.getCenterX() + offsetX
		    + this.scale * (this.viewPosition.x - this.worldCenter.x));
		int y = (int) (this.mapBounds.getCenterY() + 8 + offsetY
		    - this.scale * (this.viewPosition.y - this.worldCenter.y));
		x = Math.min(Math.max(this.mapBounds.x + offsetX + 8, x), this.mapBounds.x + offsetX + this.mapBounds.width - 8);
		y = Math.min(Math.max(this.mapBounds.y + offsetY + 8, y), this.mapBounds.y + offsetY + this.mapBounds.height - 8);
		return new Point(x, y);
	}

	/**
	 * The y component is negated because map y grows downward while world y grows upward. A camera
	 * looking along world +y gives -pi/2, a quarter turn toward screen up.
	 */
	public double getAvatarRotation() {
		return Math.atan2(-this.viewDirection.y, this.viewDirection.x);
	}

	/**
	 * Tells the caller whether the map needs drawing. It returns true while a visible,
	 * uninitialized map starts its update. Once initialized, it returns true only if the new
	 * images have not been painted yet or the camera has moved to another level. Because of the
	 * short-circuit, updateCurrentLevel runs only when painted is already true.
	 */
	public boolean shouldBePainted() {
		if (mapVisibleSetting.getValue() && !this.initialized) {
			startUpdate();
			return true;
		} else if (this.initialized && mapVisibleSetting.getValue() && this.currentLevel != null
		    && this.canvasSize.width >= 104 && this.canvasSize.height >= 104) {
			return !this.painted || updateCurrentLevel();
		} else {
			return false;
		}
	}

	/**
	 * With localCoords, the map is drawn with its top-left corner at the origin instead of at the
	 * mapBounds location.
	 */
	public void paint(Graphics2D g2, boolean paintAvatar, boolean localCoords) {
		if (mapVisibleSetting.getValue() && !this.initialized) {
			startUpdate();
		} else if (this.initialized && mapVisibleSetting.getValue()
		    && this.canvasSize.width >= 104 && this.canvasSize.height >= 104) {
			updateCurrentLevel();
			int offsetX = localCoords ? -this.mapBounds.x : 0;
			int offsetY = localCoords ? -this.mapBounds.y : 0;

			double widthRatio = 1.0d;
			double heightRatio = 1.0d;
			// A map wider or taller than 1024 pixels is scaled down to 1024 on that axis, so a
			// 2048-pixel-wide map draws at half width. setTransform replaces whatever transform g2
			// had.
			if (this.mapBounds.width > 1024) {
				widthRatio = (double) (1024) / (double) (this.mapBounds.width);
			}
			if (this.mapBounds.height > 1024) {
				heightRatio = (double) (1024) / (double) (this.mapBounds.height);
			}

			AffineTransform scaleTransform = new AffineTransform();
			scaleTransform.scale(widthRatio, heightRatio);
			g2.setTransform(scaleTransform);

			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			g2.setRenderingHint(
			    RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			if (this.currentLevel != null) {
				g2.drawImage(this.currentLevel.getImage(),
				    this.mapBounds.x + offsetX, this.mapBounds.y + offsetY, null);
			} else {
				paintBackground(g2);
			}

			g2.setComposite(AlphaComposite.SrcOver);

			g2.drawImage(resizeIcon.getImage(),
			    this.resizeHandleBounds.x + offsetX, this.resizeHandleBounds.y + offsetY, null);
			g2.drawImage(closeIcon.getImage(),
			    this.closeButtonBounds.x + offsetX, this.closeButtonBounds.y + offsetY, null);
			g2.setColor(Color.lightGray);
			g2.drawLine(this.mapBounds.x + offsetX + this.mapBounds.width - 1,
			    this.mapBounds.y + offsetY + this.mapBounds.height - 1,
			    this.mapBounds.x + offsetX + this.mapBounds.width - 1,
			    this.mapBounds.y + offsetY + this.mapBounds.height - 1);

			if (paintAvatar) {
				Point pixelCoords = getAvatarPosition(offsetX, offsetY);
				// Rotates around the avatar's center, draws the icon centered on that point, then
				// restores the saved transform.
				AffineTransform tr = g2.getTransform();
				g2.rotate(getAvatarRotation(), pixelCoords.getX(), pixelCoords.getY());
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setRenderingHint(
				    RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				g2.drawImage(avatarIcon.getImage(), pixelCoords.x - 8, pixelCoords.y - 8, null);
				g2.setTransform(tr);
			}

			this.painted = true;
		}
	}

	/**
	 * Picks the highest level whose elevation is not above the given height, clamping to the
	 * lowest or highest level outside that range. With levels at 0, 3000 and 6000, a height of
	 * 4500 gives 3000 and -200 gives 0. The levels list must not be empty, which
	 * updateCurrentLevel checks.
	 */
	private Level levelAt(double elevation) {
		Level level = null;
		Level lowest = this.levels.get(0);
		Level highest = this.levels.get(this.levels.size() - 1);
		if (elevation < lowest.elevation) {
			level = lowest;
		} else if (elevation > highest.elevation) {
			level = highest;
		} else {
			Level previous = lowest;
			for (Level l : this.levels) {
				if (elevation < l.elevation) {
					break;
				} else {
					previous = l;
				}
			}
			level = previous;
		}
		return level;
	}

	/**
	 * Reads the camera into viewDirection and viewPosition and picks the level at the camera
	 * height. It returns true when the level changed, which is how shouldBePainted notices a floor
	 * change.
	 */
	private boolean updateCurrentLevel() {
		Level prevLevel = this.currentLevel;
		if (!(this.levels.isEmpty())) {
			Camera camera = Java3dPlugin.getInstance().getThreeDView().getCanvasPanel().getCamera();
			camera.getDirection(this.viewDirection);
			camera.getPosition(this.viewPosition);
			this.currentLevel = levelAt(this.viewPosition.z);
		}
		return !(prevLevel == this.currentLevel);
	}

	/**
	 * Chooses an entity's elevation: the rounded lowest z of its bounds by default, or the
	 * storey's bottom elevation when the entity has a storey that is not deleted. Entities are
	 * grouped by exact elevation in levelMap, so two storeys with the same bottom elevation share
	 * one level, labelled from the first one seen.
	 */
	private Level levelFor(SEntity entity, HashMap<Double, Level> levelMap, boolean instantiate) {
		com.renlerex.sae.geometry.Point location = new com.renlerex.sae.geometry.Point();
		ModelSearchTreePlugin.getInstance().getBounds(entity, location, null);
		double elevation = Math.round(location.z);
		SBuildingStorey logicalFloor = null;
		SBuildingStorey sfloor = LocationsPlugin.getInstance().getLogicalFloorSearcher().getLogicalFloor(entity);
		// The instanceof test also rules out a null storey.
		if (sfloor instanceof SBuildingStorey) {
			logicalFloor = sfloor;
			if (!(logicalFloor.isDeleted())) {
				elevation = QtoUtils.getBottomElevation(logicalFloor, false);
			}
		}
		Double elevationDouble = new Double(elevation);
		Level level = levelMap.get(elevationDouble);
		if (level == null && instantiate) {
			level = new Level(elevation);
			if (logicalFloor != null && !logicalFloor.isDeleted()) {
				level.setLabel(logicalFloor.getDisplayName());
			}
			levelMap.put(elevationDouble, level);
		}
		return level;
	}

	/**
	 * Clears the map area to transparent, blends the background color over it at 40 percent
	 * opacity, outlines it in white, then restores the caller's composite. It draws at the origin
	 * at map size.
	 */
	private void paintBackground(Graphics2D g2) {
		g2.setColor(new Color(0, 0, 0, 0));
		g2.fillRect(0, 0, this.mapBounds.width, this.mapBounds.height);
		Composite composite = g2.getComposite();
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
		g2.setColor(Application.getColor("NavigationMap.background", new Color(0xDDDDFF)));
		g2.fillRect(0, 0, this.mapBounds.width, this.mapBounds.height);
		g2.setColor(new Color(0xFFFFFF));
		g2.drawRect(0, 0, this.mapBounds.width - 1, this.mapBounds.height - 1);
		g2.setComposite(composite);
	}

	/**
	 * Handles left-button clicks, presses and releases on the map and returns true when the event
	 * counts as consumed. The branches are tried in order, so a click on the close button, or on
	 * the title bar while the current level has a label, is not treated as a double click.
	 */
	public boolean processMouseEvent(MouseEvent event, MouseEvent glEvent) {
		boolean consumed = false;
		if (mapVisibleSetting.getValue() && event.getClickCount() > 0 && SwingUtilities.isLeftMouseButton(event)) {
			int x = event.getX();
			int y = event.getY();
			if (this.mapBounds.contains(x, y)) {
				if (event.getID() == MouseEvent.MOUSE_CLICKED
				    && this.closeButtonBounds.contains(x, y)) {
					setVisible(false);
				} else if (event.getID() == MouseEvent.MOUSE_PRESSED
				    && this.resizeHandleBounds.contains(x, y)) {
					this.dragStartX = x;
					this.dragStartY = y;
					this.resizing = true;
					Java3dPlugin.getInstance().getThreeDView().getCanvasPanel().setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
				} else if (event.getID() == MouseEvent.MOUSE_CLICKED
				    && this.titleBarBounds.contains(x, y)
				    && this.currentLevel != null && this.currentLevel.label != null) {
					// Deferred with invokeLater so the popup opens after the current event has
					// been handled.
					SwingUtilities.invokeLater(new LevelMenuAction());
				} else if (event.getID() == MouseEvent.MOUSE_CLICKED && event.getClickCount() == 2
				    && SwingUtilities.isLeftMouseButton(event)) {
					if (this.resizeHandleBounds.contains(x, y)) {
						// Double-clicking the resize handle restores the default fraction of the
						// canvas, re-anchors the map at the bottom-right and re-renders every
						// level image at the new size.
						this.mapBounds.width = (int) (mapWidthSetting.getDefaultValue() * this.canvasSize.width);
						this.mapBounds.height = (int) (mapHeightSetting.getDefaultValue() * this.canvasSize.height);
						this.mapBounds.x = this.canvasSize.width - this.mapBounds.width - 4;
						this.mapBounds.y = this.canvasSize.height - this.mapBounds.height - 4;
						updateScale();
						for (Level level : levels) {
							level.renderImage();
						}
						CanvasPanel canvasPanel = Java3dPlugin.getInstance().getThreeDView().getCanvasPanel();
						canvasPanel.renderOnce();
						canvasPanel.getCanvas().renderOnceLater();
					} else {
						CanvasPanel canvasPanel = Java3dPlugin.getInstance().getThreeDView().getCanvasPanel();
						// Inverts the image mapping: the pixel offset from the map center, less
						// the 8-pixel title shift, is divided by the scale (negated for y) to give
						// the world offset from worldCenter. The camera keeps its current height.
						double x2 = (x - this.mapBounds.getCenterX()) / this.scale;
						double y2 = (y - this.mapBounds.getCenterY() - 8) / -(this.scale);
						Camera camera = canvasPanel.getCamera();
						Vector3d position = new Vector3d();
						camera.getPosition(position);
						camera.moveToLocation(
						    new Vector3d(x2 + this.worldCenter.x, y2 + this.worldCenter.y, position.z), true);
					}
				}
				// Any click or press inside the map is consumed, whether or not it hit a control.
				consumed |= event.getID() == MouseEvent.MOUSE_CLICKED ||
				    event.getID() == MouseEvent.MOUSE_PRESSED;
			}
			if (event.getID() == MouseEvent.MOUSE_RELEASED && SwingUtilities.isLeftMouseButton(event)) {
				if (this.resizing) {
					// The handle is at the top-left, so dragging up or left grows the map. The
					// release point is clamped to the canvas size minus 104 pixels. Pressing at x
					// 500 and releasing at 450 moves the left edge 50 pixels left and widens the
					// map by 50, with a minimum size of 100.
					int deltaX = this.dragStartX - Math.min(Math.max(0, x), this.canvasSize.width - 100 - 4);
					int deltaY = this.dragStartY - Math.min(Math.max(0, y), this.canvasSize.height - 100 - 4);
					this.mapBounds.x -= deltaX;
					this.mapBounds.y -= deltaY;
					this.mapBounds.width = Math.max(100, this.mapBounds.width + deltaX);
					this.mapBounds.height = Math.max(100, this.mapBounds.height + deltaY);
					this.mapBounds.setBounds(this.mapBounds.intersection(this.canvasSize));
					// Stores the new size as a fraction of the canvas, so it scales with later
					// canvas sizes, and saves it.
					mapWidthSetting.setValue(this.mapBounds.width / (double) this.canvasSize.width);
					mapHeightSetting.setValue(this.mapBounds.height / (double) this.canvasSize.height);
					settings.save();
					updateScale();
					for (Level level : levels) {
						level.renderImage();
					}
					CanvasPanel canvasPanel = Java3dPlugin.getInstance().getThreeDView().getCanvasPanel();
					canvasPanel.setCursor(Cursor.getDefaultCursor());
					canvasPanel.renderOnce();
					canvasPanel.getCanvas().renderOnceLater();
				}
				this.resizing = false;
			}
		}
		// While a resize is in progress, every event is reported as consumed.
		return consumed || this.resizing;
	}

	/**
	 * Interrupts a running update. rebuildLevels checks the interrupt flag between entities and
	 * returns without filling the field levels. Any exception from reaching the worker thread is
	 * ignored.
	 */
	public void stopInitializing() {
		if (this.worker != null) {
			try {
				this.worker.getWorkerThread().interrupt();
			} catch (Exception e) {
				// ignore
			}
		}
	}

}
