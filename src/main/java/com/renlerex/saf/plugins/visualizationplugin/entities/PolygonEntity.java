package com.renlerex.saf.plugins.visualizationplugin.entities;

import com.renlerex.sae.geometry.Point;
import com.renlerex.saf.plugins.java3dplugin.Snapshot;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ListIterator;

import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * Filled polygons, each profile with its list of holes. A single four-point profile may carry a
 * snapshot image that is drawn on it.
 */
@ExtensionInterface
public class PolygonEntity
    extends VisualizationEntity
{
    private static final long serialVersionUID = -2519526150066713035L;

    private final Point3d[][] profiles;
    private final ArrayList<Point3d[]>[] holeLists;
    private Snapshot snapshot = null;

    /**
     * @param profiles the outlines
     * @param holeLists per outline, the list of its holes (each a Point3d[]); null for none
     */
    @SuppressWarnings("unchecked")
    public PolygonEntity(Point3d[][] profiles, ArrayList[] holeLists, Color3f color, float transparency,
                         float thickness)
    {
        super(color, transparency, thickness);
        this.profiles = new Point3d[profiles != null ? profiles.length : 0][];
        this.holeLists = new ArrayList[this.profiles.length];
        for (int i = 0; i < this.profiles.length; i++)
        {
            this.profiles[i] = copyPoints(profiles[i]);
            this.holeLists[i] = new ArrayList<Point3d[]>();
            if (holeLists != null && i < holeLists.length && holeLists[i] != null)
            {
                for (Object hole : holeLists[i])
                {
                    this.holeLists[i].add(copyPoints((Point3d[]) hole));
                }
            }
        }
        if (this.profiles.length > 0 && this.profiles[0].length > 0)
        {
            offset.set(this.profiles[0][0]);
        }
    }

    /**
     * One outline with its holes.
     */
    public PolygonEntity(Point3d[] profile, Point3d[][] holes, Color3f color, float transparency,
                         float thickness)
    {
        this(new Point3d[][] { profile },
             new ArrayList[] { holes != null ? new ArrayList<Point3d[]>(Arrays.asList(holes)) : null },
             color, transparency, thickness);
    }

    /**
     * One outline with its holes, a snapshot image drawn on it and the user data.
     */
    public PolygonEntity(Point3d[] profile, Point3d[][] holes, Color3f color, float transparency,
                         float thickness, Snapshot snapshot, Object userData)
    {
        this(profile, holes, color, transparency, thickness);
        this.snapshot = snapshot;
        setUserData(userData);
    }

    /**
     * The polygons of the area at elevation 0. Each hole goes with the first outline that holds
     * it.
     */
    public PolygonEntity(Area area, Color3f color, float transparency, float thickness)
    {
        this(outersOf(area), holesOf(area), color, transparency, thickness);
    }

    private static Point3d[][] outersOf(Area area)
    {
        ArrayList<Point[]> outers = new ArrayList<Point[]>();
        LayoutPlugin.areaToPolygons(area, outers, new ArrayList<Point[]>());
        return outers.toArray(new Point3d[outers.size()][]);
    }

    private static ArrayList[] holesOf(Area area)
    {
        ArrayList<Point[]> outers = new ArrayList<Point[]>();
        ArrayList<Point[]> inners = new ArrayList<Point[]>();
        LayoutPlugin.areaToPolygons(area, outers, inners);
        ArrayList[] result = new ArrayList[outers.size()];
        for (int i = 0; i < outers.size(); i++)
        {
            ArrayList<Point3d[]> holes = new ArrayList<Point3d[]>();
            Area outer = LayoutPlugin.polygonToArea(outers.get(i));
            for (ListIterator<Point[]> iter = inners.listIterator(); iter.hasNext();)
            {
                Area hole = LayoutPlugin.polygonToArea(iter.next());
                hole.subtract(outer);
                if (hole.isEmpty())
                {
                    holes.add(inners.get(iter.previousIndex()));
                    iter.remove();
                }
            }
            result[i] = holes;
        }
        return result;
    }

    /**
     * Creates a rectangle that shows the image, centred on the location, standing along the up
     * vector and as high as given; its width follows the image's aspect ratio along the
     * horizontal vector.
     *
     * @return the entity, or null without an image
     */
    public static PolygonEntity createImageEntity(BufferedImage image, Tuple3d center, Vector3d up,
                                                  Vector3d horizontal, double height)
    {
        if (image == null)
        {
            return null;
        }
        Vector3d u = new Vector3d(up);
        Vector3d h = new Vector3d(horizontal);
        u.normalize();
        h.normalize();
        u.scale(0.5 * height);
        h.scale(0.5 * height * image.getWidth() / image.getHeight());
        // Top left, bottom left, bottom right, top right: the order the texture is laid on.
        Point3d[] quad = new Point3d[4];
        double[][] signs = {{-1, 1}, {-1, -1}, {1, -1}, {1, 1}};
        for (int i = 0; i < 4; i++)
        {
            quad[i] = new Point3d(center);
            quad[i].scaleAdd(signs[i][0], h, quad[i]);
            quad[i].scaleAdd(signs[i][1], u, quad[i]);
        }
        return new PolygonEntity(quad, null, new Color3f(1.0f, 1.0f, 1.0f), 0.0f, 1.0f, new Snapshot(image), null);
    }

    @Override
    protected Point3d[] getScenePoints()
    {
        int count = 0;
        for (Point3d[] profile : profiles)
        {
            count += profile.length;
        }
        Point3d[] points = new Point3d[count];
        int i = 0;
        for (Point3d[] profile : profiles)
        {
            for (Point3d p : profile)
            {
                points[i++] = p;
            }
        }
        return toScene(points);
    }

    /**
     * The axes of an image follow its picture: side from its left to its right edge, up from its
     * bottom to its top edge.
     */
    @Override
    public boolean getAxes(Vector3d side, Vector3d up, Vector3d view)
    {
        if (snapshot == null || profiles.length != 1 || profiles[0].length != 4)
        {
            return super.getAxes(side, up, view);
        }
        Point3d[] quad = toScene(profiles[0]);
        up.sub(quad[0], quad[1]);
        side.sub(quad[2], quad[1]);
        up.normalize();
        side.normalize();
        view.cross(side, up);
        return true;
    }

    public Point3d[][] getProfiles()
    {
        return profiles;
    }

    public ArrayList<Point3d[]>[] getHoleLists()
    {
        return holeLists;
    }

    public Point3d[][] getLocalProfiles()
    {
        Point3d[][] result = new Point3d[profiles.length][];
        for (int i = 0; i < profiles.length; i++)
        {
            result[i] = toLocal(profiles[i]);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<Point3d[]>[] getLocalHoleLists()
    {
        ArrayList<Point3d[]>[] result = new ArrayList[holeLists.length];
        for (int i = 0; i < holeLists.length; i++)
        {
            result[i] = new ArrayList<Point3d[]>(holeLists[i].size());
            for (Point3d[] hole : holeLists[i])
            {
                result[i].add(toLocal(hole));
            }
        }
        return result;
    }

    public Snapshot getSnapshot()
    {
        return snapshot;
    }
}
