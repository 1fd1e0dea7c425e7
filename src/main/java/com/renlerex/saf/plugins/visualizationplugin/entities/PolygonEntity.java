package com.renlerex.saf.plugins.visualizationplugin.entities;

import com.renlerex.sae.geometry.Point;
import com.renlerex.saf.plugins.java3dplugin.Snapshot;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ListIterator;

import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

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
            this.profiles[i] = copy(profiles[i]);
            this.holeLists[i] = new ArrayList<Point3d[]>();
            if (holeLists != null && i < holeLists.length && holeLists[i] != null)
            {
                for (Object hole : holeLists[i])
                {
                    this.holeLists[i].add(copy((Point3d[]) hole));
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
