package com.renlerex.saf.plugins.routeplugin.graph;

import com.renlerex.sae.geometry.Point;
import com.renlerex.saf.plugins.routeplugin.MergedSpace;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * The vertex at the middle of the opening between two merged spaces (the mean of the
 * connection polyline's points); it joins the vertices of the two spaces.
 */
@ExtensionInterface
public class SpaceMergeVertex
    extends RoutePoint
{
    static final long serialVersionUID = -6236612437386385106L;

    private final transient MergedSpace.SpaceConnection connection;

    public SpaceMergeVertex(MergedSpace.SpaceConnection connection)
    {
        this.connection = connection;
        Point[] polyline = connection.getPolyline();
        for (Point point : polyline) {
            x += point.x / polyline.length;
            y += point.y / polyline.length;
            z += point.z / polyline.length;
        }
    }

    public MergedSpace.SpaceConnection getConnection()
    {
        return connection;
    }

    @Override
    public boolean isDeleted()
    {
        return connection != null
            && (connection.getSpace1().isDeleted() || connection.getSpace2().isDeleted());
    }
}
