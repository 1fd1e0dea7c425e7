/*
 * Stand-in for the callback interface of the DWG reader library that the DWG plug-in reads
 * drawings with. No registry serves such a library; see DwgReader.
 */
package dwg.reader;

/**
 * Receives the contents of a drawing from {@link DwgReader#read(DwgReadHandler)}. Ids are the
 * drawing's object handles; a block reference and the geometry inside it share id and id2.
 */
public interface DwgReadHandler
{
    void layer(long id, String name);

    void blockReference(long id, int id2, String symbolName, String uniqueName, String typeName,
        double[] matrix, long parentId, long layerId);

    /** Closed mesh: xyz holds the points, strips the point count of each strip. */
    void mesh(long id, int id2, long layerId, int materialIndex, float[] xyz, int[] strips);

    /** Lines: as {@link #mesh}, two-point strips being single segments. */
    void lines(long id, int id2, long layerId, int materialIndex, float[] xyz, int[] strips);

    /** Polygon in the local xy plane extruded by depth along the local z axis. */
    void extrusion(long id, int id2, long layerId, int materialIndex, double[] xyz, double depth);

    /** Share of the drawing read so far, 0 to 100. */
    void progress(int percent);
}
