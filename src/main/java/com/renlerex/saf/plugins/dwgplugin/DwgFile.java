/*
 * Wraps one DWG reader for a single path. open records a failure in a DwgResult instead of
 * throwing. parseData turns the reader's callbacks into data objects held in a local list, always
 * closes the reader, and only after a completed read passes the whole list to the integration's
 * convert. Flat coordinate arrays from the reader are unpacked into point arrays before the data
 * objects are built.
 */
package com.renlerex.saf.plugins.dwgplugin;

import com.renlerex.sae.geometry.Point;
import com.renlerex.saf.plugins.dwgplugin.data.DwgBrepData;
import com.renlerex.saf.plugins.dwgplugin.data.DwgComponent;
import com.renlerex.saf.plugins.dwgplugin.data.DwgEntity;
import com.renlerex.saf.plugins.dwgplugin.data.DwgExtrusionData;
import com.renlerex.saf.plugins.dwgplugin.data.DwgLayer;
import com.renlerex.saf.plugins.dwgplugin.data.DwgLineData;
import com.renlerex.saf.plugins.dwgplugin.data.DwgMonitor;
import com.renlerex.util.extensions.ExtensionInterface;

import dwg.reader.DwgReadHandler;
import dwg.reader.DwgReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3f;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A DWG file read through the DWG reader library. The drawing's layers, block references and
 * geometry become {@link DwgEntity} data objects that a {@link DwgIntegration} converts into the
 * model.
 */
@ExtensionInterface
public final class DwgFile
{
    private static final Logger logger = LoggerFactory.getLogger(DwgFile.class);

    private final DwgReader reader;
    private final String path;

    /**
     * Package-private; DwgSupport.createFileForReading builds it with a reader for the same path.
     * The path is used only in the log message.
     */
    DwgFile(DwgReader reader, String path)
    {
        this.reader = reader;
        this.path = path;
    }

    /**
     * Opens the file; on failure the result is set to {@link DwgResult#OPEN_FAILED} with the
     * reason.
     */
    public void open(DwgResult result)
    {
        // A failure does not propagate, so callers must check the result afterwards. On success
        // the result is left as it was.
        try {
            reader.open();
        }
        catch (IOException e) {
            logger.warn("Cannot open DWG file {}: {}", path, e.getMessage());
            result.set(DwgResult.OPEN_FAILED, e.getMessage());
        }
    }

    public String getCreatorAppName()
    {
        return reader.getCreatorAppName();
    }

    /**
     * @return millimetres per drawing unit
     */
    public double getUnitRate()
    {
        return reader.getUnitRate();
    }

    /**
     * Reads the drawing and converts its contents with the integration. The file is closed
     * afterwards.
     */
    public void parseData(DwgIntegration integration, final DwgMonitor monitor) throws IOException
    {
        // Entities are kept in the order the reader reports them. DwgIntegration.convert reorders
        // them into layers, block references and geometry.
        final List<DwgEntity> entities = new ArrayList<>();
        try {
            reader.read(new DwgReadHandler() {
                @Override
                public void layer(long id, String name)
                {
                    entities.add(new DwgLayer(id, name));
                }

                @Override
                public void blockReference(long id, int id2, String symbolName, String uniqueName,
                    String typeName, double[] matrix, long parentId, long layerId)
                {
                    entities.add(new DwgComponent(id, id2, symbolName, uniqueName, typeName, matrix,
                        parentId, layerId));
                }

                @Override
                public void mesh(long id, int id2, long layerId, int materialIndex, float[] xyz,
                    int[] strips)
                {
                    entities.add(new DwgBrepData(id, id2, layerId, materialIndex, toPoint3fs(xyz),
                        strips));
                }

                @Override
                public void lines(long id, int id2, long layerId, int materialIndex, float[] xyz,
                    int[] strips)
                {
                    entities.add(new DwgLineData(id, id2, layerId, materialIndex, toPoint3fs(xyz),
                        strips));
                }

                @Override
                public void extrusion(long id, int id2, long layerId, int materialIndex,
                    double[] xyz, double depth)
                {
                    // xyz holds flat x, y, z triples, and integer division drops any incomplete
                    // trailing triple. For example, a length of 7 gives 2 points built from
                    // indices 0–2 and 3–5.
                    Point[] points = new Point[xyz.length / 3];
                    for (int i = 0; i < points.length; i++) {
                        points[i] = new Point(xyz[3 * i], xyz[3 * i + 1], xyz[3 * i + 2]);
                    }
                    entities.add(new DwgExtrusionData(id, id2, layerId, materialIndex, points,
                        depth));
                }

                @Override
                public void progress(int percent)
                {
                    // The monitor starts its status-bar progress on the first report it receives.
                    monitor.setProgress(percent);
                }
            });
        }
        finally {
            // Closing in finally releases the reader even when read throws. That IOException then
            // propagates, and convert is never reached.
            reader.close();
        }
        // Conversion runs only after the reader has been closed and every callback has delivered
        // its data.
        integration.convert(entities);
    }

    /**
     * Does the same triple unpacking as the extrusion callback, but into float points for mesh and
     * line data.
     */
    private static Point3f[] toPoint3fs(float[] xyz)
    {
        Point3f[] points = new Point3f[xyz.length / 3];
        for (int i = 0; i < points.length; i++) {
            points[i] = new Point3f(xyz[3 * i], xyz[3 * i + 1], xyz[3 * i + 2]);
        }
        return points;
    }
}
