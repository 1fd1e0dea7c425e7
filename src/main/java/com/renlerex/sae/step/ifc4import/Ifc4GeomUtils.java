/*
 * Turns IFC4 geometry read from a STEP model into the application's geometry entities. It builds
 * boundary representations from shells, face sets and triangulated sets; profiles from parametric,
 * arbitrary, composite and derived profile definitions; extrusions from blocks and revolved
 * solids; halfspaces from halfspace solids; and space boundary outlines. processProducts hands
 * each product to Ifc4Interface.importProductGeometryLogged, and importProductGeometry finds the
 * imported entity by global id, builds its geometry and files it on a layer named by the Body
 * representation or by the PSet_Draughting property set. Unit conversion, curve sampling,
 * coordinate systems and material lookup all go through the Ifc4Interface given to the
 * constructor. Products left without geometry pile up in a list that lasts until reset.
 */
package com.renlerex.sae.step.ifc4import;

import com.renlerex.ifc.ifc.INTEGER;
import com.renlerex.ifc.ifc.REAL;
import com.renlerex.sae.geometry.BoundaryRepresentation;
import com.renlerex.sae.geometry.BoundedHalfspace;
import com.renlerex.sae.geometry.BoundingBox;
import com.renlerex.sae.geometry.CoordinateSystem;
import com.renlerex.sae.geometry.Extrusion;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Halfspace;
import com.renlerex.sae.geometry.Layer;
import com.renlerex.sae.geometry.MappedGeometry;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.geometry.brep.BrepInfo;
import com.renlerex.sae.geometry.profile.ParametricProfile;
import com.renlerex.sae.geometry.profile.Profile;
import com.renlerex.sae.geometry.profile.ProfileFactory;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SSpaceBoundary;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.step.ifc4.IFCARBITRARYCLOSEDPROFILEDEF;
import com.renlerex.sae.step.ifc4.IFCARBITRARYOPENPROFILEDEF;
import com.renlerex.sae.step.ifc4.IFCARBITRARYPROFILEDEFWITHVOIDS;
import com.renlerex.sae.step.ifc4.IFCASYMMETRICISHAPEPROFILEDEF;
import com.renlerex.sae.step.ifc4.IFCAXIS1PLACEMENT;
import com.renlerex.sae.step.ifc4.IFCAXIS2PLACEMENT2D;
import com.renlerex.sae.step.ifc4.IFCAXIS2PLACEMENT3D;
import com.renlerex.sae.step.ifc4.IFCBLOCK;
import com.renlerex.sae.step.ifc4.IFCBOUNDEDCURVE;
import com.renlerex.sae.step.ifc4.IFCBOUNDINGBOX;
import com.renlerex.sae.step.ifc4.IFCBOXEDHALFSPACE;
import com.renlerex.sae.step.ifc4.IFCCARTESIANPOINT;
import com.renlerex.sae.step.ifc4.IFCCARTESIANTRANSFORMATIONOPERATOR2D;
import com.renlerex.sae.step.ifc4.IFCCIRCLEHOLLOWPROFILEDEF;
import com.renlerex.sae.step.ifc4.IFCCIRCLEPROFILEDEF;
import com.renlerex.sae.step.ifc4.IFCCLOSEDSHELL;
import com.renlerex.sae.step.ifc4.IFCCOMPOSITEPROFILEDEF;
import com.renlerex.sae.step.ifc4.IFCCONNECTEDFACESET;
import com.renlerex.sae.step.ifc4.IFCCONNECTIONGEOMETRY;
import com.renlerex.sae.step.ifc4.IFCCONNECTIONSURFACEGEOMETRY;
import com.renlerex.sae.step.ifc4.IFCCSGPRIMITIVE3D;
import com.renlerex.sae.step.ifc4.IFCCSHAPEPROFILEDEF;
import com.renlerex.sae.step.ifc4.IFCCURVE;
import com.renlerex.sae.step.ifc4.IFCCURVEBOUNDEDPLANE;
import com.renlerex.sae.step.ifc4.IFCDERIVEDPROFILEDEF;
import com.renlerex.sae.step.ifc4.IFCDIRECTION;
import com.renlerex.sae.step.ifc4.IFCEDGELOOP;
import com.renlerex.sae.step.ifc4.IFCELEMENTARYSURFACE;
import com.renlerex.sae.step.ifc4.IFCELLIPSEPROFILEDEF;
import com.renlerex.sae.step.ifc4.IFCFACE;
import com.renlerex.sae.step.ifc4.IFCFACEBASEDSURFACEMODEL;
import com.renlerex.sae.step.ifc4.IFCFACEBOUND;
import com.renlerex.sae.step.ifc4.IFCFACEOUTERBOUND;
import com.renlerex.sae.step.ifc4.IFCFACETEDBREP;
import com.renlerex.sae.step.ifc4.IFCHALFSPACESOLID;
import com.renlerex.sae.step.ifc4.IFCISHAPEPROFILEDEF;
import com.renlerex.sae.step.ifc4.IFCLABEL;
import com.renlerex.sae.step.ifc4.IFCLENGTHMEASURE;
import com.renlerex.sae.step.ifc4.IFCLOOP;
import com.renlerex.sae.step.ifc4.IFCLSHAPEPROFILEDEF;
import com.renlerex.sae.step.ifc4.IFCMAPPEDITEM;
import com.renlerex.sae.step.ifc4.IFCOPENSHELL;
import com.renlerex.sae.step.ifc4.IFCPARAMETERIZEDPROFILEDEF;
import com.renlerex.sae.step.ifc4.IFCPLANE;
import com.renlerex.sae.step.ifc4.IFCPOLYGONALBOUNDEDHALFSPACE;
import com.renlerex.sae.step.ifc4.IFCPOLYLOOP;
import com.renlerex.sae.step.ifc4.IFCPOSITIVEINTEGER;
import com.renlerex.sae.step.ifc4.IFCPOSITIVELENGTHMEASURE;
import com.renlerex.sae.step.ifc4.IFCPRESENTATIONLAYERASSIGNMENT;
import com.renlerex.sae.step.ifc4.IFCPRODUCT;
import com.renlerex.sae.step.ifc4.IFCPRODUCTREPRESENTATION;
import com.renlerex.sae.step.ifc4.IFCPROFILEDEF;
import com.renlerex.sae.step.ifc4.IFCPROFILEPROPERTIES;
import com.renlerex.sae.step.ifc4.IFCPROPERTY;
import com.renlerex.sae.step.ifc4.IFCPROPERTYSET;
import com.renlerex.sae.step.ifc4.IFCPROPERTYSETDEFINITION;
import com.renlerex.sae.step.ifc4.IFCPROPERTYSETDEFINITIONSELECT;
import com.renlerex.sae.step.ifc4.IFCPROPERTYSETDEFINITIONSET;
import com.renlerex.sae.step.ifc4.IFCPROPERTYSINGLEVALUE;
import com.renlerex.sae.step.ifc4.IFCRECTANGLEHOLLOWPROFILEDEF;
import com.renlerex.sae.step.ifc4.IFCRECTANGLEPROFILEDEF;
import com.renlerex.sae.step.ifc4.IFCRECTANGULARTRIMMEDSURFACE;
import com.renlerex.sae.step.ifc4.IFCRELDEFINESBYPROPERTIES;
import com.renlerex.sae.step.ifc4.IFCRELSPACEBOUNDARY;
import com.renlerex.sae.step.ifc4.IFCREPRESENTATION;
import com.renlerex.sae.step.ifc4.IFCREPRESENTATIONITEM;
import com.renlerex.sae.step.ifc4.IFCREVOLVEDAREASOLID;
import com.renlerex.sae.step.ifc4.IFCROUNDEDRECTANGLEPROFILEDEF;
import com.renlerex.sae.step.ifc4.IFCSHAPEREPRESENTATION;
import com.renlerex.sae.step.ifc4.IFCSHELL;
import com.renlerex.sae.step.ifc4.IFCSHELLBASEDSURFACEMODEL;
import com.renlerex.sae.step.ifc4.IFCSURFACE;
import com.renlerex.sae.step.ifc4.IFCSURFACEOFLINEAREXTRUSION;
import com.renlerex.sae.step.ifc4.IFCSURFACEORFACESURFACE;
import com.renlerex.sae.step.ifc4.IFCSWEPTAREASOLID;
import com.renlerex.sae.step.ifc4.IFCTOPOLOGICALREPRESENTATIONITEM;
import com.renlerex.sae.step.ifc4.IFCTRAPEZIUMPROFILEDEF;
import com.renlerex.sae.step.ifc4.IFCTRIANGULATEDFACESET;
import com.renlerex.sae.step.ifc4.IFCTSHAPEPROFILEDEF;
import com.renlerex.sae.step.ifc4.IFCUSHAPEPROFILEDEF;
import com.renlerex.sae.step.ifc4.IFCVALUE;
import com.renlerex.sae.step.ifc4.IFCVERTEXLOOP;
import com.renlerex.sae.step.ifc4.IFCZSHAPEPROFILEDEF;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.AreaUnitType;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility for IFC geometry import.
 * 
 */
@ExtensionInterface
public class Ifc4GeomUtils
{
    /**
     * Supplies the model, unit conversion, curve sampling, coordinate systems and material lookup
     * that most builders here delegate to; it is set once in the constructor and never replaced.
     */
    private Ifc4Interface ifc4Interface;

    /**
     * Shape representation to entity map with an initial capacity of 10; within this class it is
     * only emptied, by reset.
     */
    HashMap<IFCSHAPEREPRESENTATION, SEntity> shapeEntities = new HashMap<IFCSHAPEREPRESENTATION, SEntity>(10);

    /**
     * Set to 0 at the start of each processProducts run and logged at debug level at its end when
     * nonzero, so the logged figure covers only the products of that run.
     */
    int mappedItemCount = 0;

    /**
     * Products whose importIfcGeometry result was null. importProductGeometry appends to it,
     * getUnresolvedProducts hands it out and reset empties it, so it accumulates across
     * processProducts calls until reset.
     */
    private ArrayList<IFCPRODUCT> unresolvedProducts = new ArrayList<IFCPRODUCT>(3);

    private static final Logger logger = LoggerFactory.getLogger(Ifc4GeomUtils.class);
    /**
     * Contour entry for a triangle from addTriangulatedFaces: each triangle forms one face with a
     * single bound, so its polygon count is 1.
     */
    private static final Integer contourMarker = new Integer(1); // contour marker
    /**
     * Strip entry for a triangle: the strip list records the number of points in each polygon,
     * which is 3 for a triangle.
     */
    private static final Integer stripMarker = new Integer(3); // strip marker

    /**
     * Constructor.
     * 
     * @param iface
     *            the iface to set
     */
    public Ifc4GeomUtils(Ifc4Interface iface)
    {
        ifc4Interface = iface;
    }

    /**
     * Reset.
     */
    public void reset()
    {
        // Only the shape map and the unresolved products are emptied here; mappedItemCount is
        // zeroed by processProducts instead.
        shapeEntities.clear();
        unresolvedProducts.clear();
    }

    /**
     * Get the products whose geometry could not be imported.
     * 
     * @return list of products
     */
    ArrayList<IFCPRODUCT> getUnresolvedProducts()
    {
        // Returns the internal list itself, so changes the caller makes show up in later reads,
        // and reset empties the list the caller holds.
        return unresolvedProducts;
    }

    private MaterialInfo lookupMaterialInfo(final IFCREPRESENTATIONITEM item)
    {
        // A null result makes buildBoundaryRepresentation fall back to the first shell of a
        // shell-based model.
        return ifc4Interface.getMaterialInfoFromItem(item);
    }

    /**
     * Get the value of a label.
     * 
     * @param value IFCLABEL or null
     * @return value or null
     */
    private final String labelToString(final IFCLABEL value)
    {
        // Reads getValue, unlike labelStringValue, which reads getStringValue; both return null
        // for a null label.
        return (value != null) ? value.getValue() : null;
    }

    /**
     * Build BoundaryRepresentation from IFC representation items.
     * 
     * @param items representation items
     * @param entity existing geometry (optional)
     * @return BoundaryRepresentation or null on error
     */
    @SuppressWarnings("unchecked")
    BoundaryRepresentation buildBoundaryRepresentation(final List<IFCREPRESENTATIONITEM> items,
                                                       GEntity entity)
    {
        // Collects points, per-polygon point counts (strip list) and per-face polygon counts
        // (contour list) from all items before any BoundaryRepresentation is touched, so an empty
        // result can be detected first.
        BrepInfo brep = new BrepInfo();

        for (final IFCREPRESENTATIONITEM ifcItem : items)
        {
            // Each item has its own try block. An exception, such as the one addConnectedFaceSet
            // throws for closed shells, drops the rest of that item, keeps whatever it had already
            // added and moves on to the next item.
            try
            {
                MaterialInfo mi = lookupMaterialInfo(ifcItem);

                if (ifcItem instanceof IFCSHELLBASEDSURFACEMODEL)
                {
                    final IFCSHELLBASEDSURFACEMODEL sbsm = (IFCSHELLBASEDSURFACEMODEL) ifcItem;
                    final List<IFCSHELL> shells = sbsm.getSbsmBoundary();
                    // The first shell's material stands in only when the item has no material of
                    // its own.
                    if (mi == null)
                    {
                        mi = getShellMaterialInfo(shells);
                    }
                    addShellBasedModel(brep, sbsm);
                }
                else if (ifcItem instanceof IFCFACETEDBREP)
                {
                    final IFCFACETEDBREP itTessBrep = (IFCFACETEDBREP) ifcItem;
                    // Only the outer closed shell of a faceted brep is read; an empty face list
                    // adds nothing.
                    final List<IFCFACE> cfsFaceSet = itTessBrep.getOuter().getCfsFaces();
                    if (!cfsFaceSet.isEmpty())
                    {
                        addFaces(brep, cfsFaceSet);
                    }
                }
                else if (ifcItem instanceof IFCFACEBASEDSURFACEMODEL)
                {
                    final IFCFACEBASEDSURFACEMODEL fbsm = (IFCFACEBASEDSURFACEMODEL) ifcItem;
                    final List<IFCCONNECTEDFACESET> connectedFaceSet = fbsm.getFbsmFaces();
                    // Each connected face set of a face-based model goes through
                    // addConnectedFaceSet, so a closed shell among them ends this item through the
                    // catch below.
                    for (final IFCCONNECTEDFACESET faceSet : connectedFaceSet)
                    {
                        addConnectedFaceSet(brep, faceSet);
                    }
                }
                else if (ifcItem instanceof IFCSHELL)
                {
                    // A shell given directly as an item takes the same addShell path that
                    // shell-based models use for each of their shells.
                    addShell(brep, (IFCSHELL) ifcItem);
                }
                else if (ifcItem instanceof IFCTRIANGULATEDFACESET)
                {
                    addTriangulatedFaces(brep, (IFCTRIANGULATEDFACESET) ifcItem);
                }

                // Runs once for every item that did not throw, including items of unmatched types,
                // and passes a null mi when neither the item nor its first shell had a material.
                brep.addMaterialInfo(mi);
            }
            catch (final Exception e)
            {
                e.printStackTrace();
            }
        }

        BoundaryRepresentation boundaryRep = null;
        // If no item contributed a point, null is returned and any entity passed in is left
        // untouched.
        if (brep.isEmpty())
        {
            logger.error("Invalid Boundary Representation. Point list is empty");
        }
        else
        {
            // Only an entity of exactly this class is reused. A subclass or another geometry type
            // gets a new representation, and the old entity is not deleted here.
            if (entity != null && BoundaryRepresentation.class == entity.getClass())
            {
                boundaryRep = (BoundaryRepresentation) entity;
            }
            else
            {
                boundaryRep = new BoundaryRepresentation(null);
            }

            if (ifc4Interface.isCleanDuplicates())
            {
                // Duplicate faces are removed only when the interface reports isCleanDuplicates.
                brep.cleanDuplicateFacesBrep();
            }

            // move points that are far from the origin and compensate with the transformation
            final Point minPoint = brep.getMinPoint();

            // The threshold compares a squared distance, so points are shifted only when the
            // minimum corner lies more than 1,000,000 units from the origin. For example, a
            // minimum of (2,000,000, 0, 0) gives 4e12; that vector is subtracted from every point
            // and the minimum ends at (0, 0, 0).
            if (minPoint.distanceSquared(new Point()) > 1e12)
            {
                // move all points to the next offset
                for (final Point point : brep.getPointList())
                {
                    // Subtracting changes the Point objects held in the brep list in place, so no
                    // copy of the list is needed.
                    point.sub(minPoint);
                }
                final TransformationMatrix ojtm = boundaryRep.getTransformation();
                // The new transformation is the existing transformation of the reused or new
                // representation multiplied by this translation, applied to the points first.
                final TransformationMatrix tm = new TransformationMatrix();
                tm.setTranslation(new Vector3d(minPoint));
                tm.mul(ojtm, tm);
                boundaryRep.setTransformation(tm);
            }

            // The points are handed over only after any shift, so the stored points and the
            // representation's transformation match.
            boundaryRep.set(brep);
        }

        return boundaryRep;
    }

    private void addTriangulatedFaces(BrepInfo brep, IFCTRIANGULATEDFACESET fs)
    {
        // Coordinates form one list of x, y, z measures per vertex, and each index list refers
        // into it by position.
        final List<List<IFCLENGTHMEASURE>> coordList = fs.getCoordinates().getCoordList();
        final List<List<IFCPOSITIVEINTEGER>> indices = fs.getCoordIndex();

        final ArrayList<Point> pointList = brep.getPointList();

        for (final List<IFCPOSITIVEINTEGER> list : indices)
        {
            // A marker pair is added only when exactly three points were appended for the index
            // list.
            if (addTrianglePoints(coordList, list, pointList) == 3)
            {
                brep.getStripList().add(stripMarker);
                brep.getContourList().add(contourMarker);
            }
        }
    }

    private int addTrianglePoints(final List<List<IFCLENGTHMEASURE>> coordList,
                                  final List<IFCPOSITIVEINTEGER> indices,
                                  final ArrayList<Point> pointList)
    {
        int count = 0;

        for (final INTEGER index : indices)
        {
            // IFC indices are 1-based, so index 1 reads the first coordinate triple. An index past
            // the list throws IndexOutOfBoundsException, which the per-item catch in
            // buildBoundaryRepresentation absorbs.
            final List<IFCLENGTHMEASURE> coords = coordList.get(index.getValue() - 1);

            // Only three-component coordinates make a point; any other size is skipped and not
            // counted.
            if (coords.size() == 3)
            {
                pointList.add(new Point(ifc4Interface.lengthValue(coords.get(0)),
                        ifc4Interface.lengthValue(coords.get(1)), ifc4Interface.lengthValue(coords.get(2))));
                count++;
            }
        }

        // Returns the number of points appended for this index list, which the caller compares
        // with 3.
        return count;
    }

    /**
     * Import geometry for product list.
     * 
     * @param products list of products, cleared afterwards
     */
    void processProducts(final List<IFCPRODUCT> products)
    {
        mappedItemCount = 0;

        for (final IFCPRODUCT prod : products)
        {
            // A failure is logged and only that product is skipped.
            ifc4Interface.importProductGeometryLogged(prod);
        }

        if (mappedItemCount != 0)
        {
            logger.debug("Ifc mapped items: {}", mappedItemCount);
        }

        // Clearing the caller's list keeps the same products from being imported again by a later
        // call, so the list passed in must be mutable.
        products.clear();
    }

    /**
     * Import geometry for the given product.
     * 
     * @param prod IFCPRODUCT
     */
    GEntity importProductGeometry(final IFCPRODUCT prod)
    {
        // Products are matched to model entities through getImportedObjects by their global id. A
        // product with no entry returns null and is not recorded as unresolved.
        final String id = prod.getGlobalId().getStringValue();
        final SEntity entity = ifc4Interface.getModel().getImportedObjects().get(id);
        if (entity != null)
        {
            GEntity geom = importIfcGeometry(id, entity);

            if (geom == null)
            {
                // Geometry that fails to build is recorded for getUnresolvedProducts, and no layer
                // is assigned.
                unresolvedProducts.add(prod);
            }
            else
            {
                assignLayer(prod, geom);
            }
            return geom;
        }
        return null;
    }

    void assignLayer(IFCPRODUCT prod, GEntity geom)
    {
        // The Body representation layer takes precedence; the PSet_Draughting Layername property
        // is consulted only when that gives null.
        String repName = getRepresentationLayerName(prod);
        if (repName == null)
        {
            repName = getPsetLayerName(prod);
        }
        if (repName != null)
        {
            {
                /* Layer instances */
                Layer layer = null;
                final Enumeration<?> layers = ifc4Interface.getModel().getEntities(Layer.class);
                // Linear, case-sensitive search by name over every Layer entity in the model. The
                // first match ends the search, so duplicate names resolve to whichever layer the
                // enumeration yields first.
                while (layers.hasMoreElements())
                {
                    final Layer _layer = (Layer) layers.nextElement();
                    if (repName.equals(_layer.name.getStringValue()))
                    {
                        layer = _layer;
                        break;
                    }
                }

                if (layer == null)
                {
                    // A missing layer is created and named here, so later products with the same
                    // name find it in the search above.
                    layer = ifc4Interface.getModel().create(Layer.class);
                    layer.name.setValue(repName, true);
                }

                if (geom != null)
                {
                    // The geometry, not the product entity, is related to the layer through
                    // Groups.
                    layer.relate(Groups.class, geom, true);
                }
            }
        }

    }

    /**
     * Match an ShellBasedSurfaceModel
     * 
     * @param brep BREP instance
     * @param sbsm IFCSHELLBASEDSURFACEMODEL instance
     */
    void addShellBasedModel(BrepInfo brep, final IFCSHELLBASEDSURFACEMODEL sbsm)
    {
        // A null model adds nothing; each shell's faces are appended in list order.
        if (sbsm != null)
        {
            final List<IFCSHELL> sbsmShellList = sbsm.getSbsmBoundary();

            for (final IFCSHELL ifcShell : sbsmShellList)
            {
                addShell(brep, ifcShell);
            }
        }
    }

    /**
     * Process shell-based surface.
     * 
     * @param brep BREP instance
     * @param ifcShell SHELL instance
     */
    void addShell(BrepInfo brep, final IFCSHELL ifcShell)
    {

        // Open and closed shells are treated alike: each adds its faces, and an empty face list is
        // skipped. Any other shell type adds nothing.
        if (ifcShell instanceof IFCOPENSHELL)
        {
            final List<IFCFACE> cfsFaces = ((IFCOPENSHELL) ifcShell).getCfsFaces();

            if (!cfsFaces.isEmpty())
            {
                addFaces(brep, cfsFaces);
            }
        }
        if (ifcShell instanceof IFCCLOSEDSHELL)
        {
            final List<IFCFACE> cfsFaces = ((IFCCLOSEDSHELL) ifcShell).getCfsFaces();

            if (!cfsFaces.isEmpty())
            {
                addFaces(brep, cfsFaces);
            }
        }
    }

    @SneakyThrows
    void addConnectedFaceSet(BrepInfo brep, final IFCCONNECTEDFACESET ifcFaceSet)
    {
        // An open shell is a kind of connected face set, so it is tested before the general branch
        // at the end, which reads the faces of any other face set directly.
        if (ifcFaceSet instanceof IFCOPENSHELL)
        {
            // open shell
            final IFCOPENSHELL openShell = (IFCOPENSHELL) ifcFaceSet;
            final List<IFCFACE> connectedFaceSet = openShell.getCfsFaces();

            addFaces(brep, connectedFaceSet);
        }
        else if (ifcFaceSet instanceof IFCCLOSEDSHELL)
        {
            // Closed shells inside a face-based surface model are refused. Faces added from
            // earlier face sets of the same model stay in the brep.
            throw new Exception(
                    "Message from SMC import(getSurfaceModelRep): IFCCLOSEDSHELL profile not supported yet");
        }
        else
        {
            final List<IFCFACE> connectedFaceSet = ifcFaceSet.getCfsFaces();

            addFaces(brep, connectedFaceSet);
        }
    }

    /**
     * Process one or more IFCFACE instances.
     * 
     * @param brep BREP instance
     * @param ifcFaces List{@literal <}IFCFACE{@literal >} instance
     */
    @SuppressWarnings("unchecked")
    void addFaces(BrepInfo brep, final List<IFCFACE> ifcFaces)
    {
        // These local boxed markers are reused while consecutive polygons or faces have the same
        // count, so a run of equal counts shares one Integer object. A new one is made only when
        // the count changes.
        Integer cachedStripMarker = new Integer(3); // strip marker
        Integer cachedContourMarker = new Integer(1); // contour marker

        for (final IFCFACE ifcFace : ifcFaces)
        {
            final List<IFCFACEBOUND> faceBoundList = ifcFace.getBounds();

            // Counts the bounds of this face that produced at least 3 points.
            int stripCounter = 0;
            // move the outer bound to the front
            for (int cursor = 1; cursor < faceBoundList.size(); cursor++)
            {
                // The first outer bound found at index 1 or later is swapped with index 0, so the
                // outer polygon is written first and any holes follow. The list returned by
                // getBounds is reordered in place; for example, [inner, inner, outer] becomes
                // [outer, inner, inner].
                if (faceBoundList.get(cursor) instanceof IFCFACEOUTERBOUND)
                {
                    final IFCFACEBOUND ifcFaceBound = faceBoundList.get(0);

                    faceBoundList.set(0, faceBoundList.get(cursor));
                    faceBoundList.set(cursor, ifcFaceBound);

                    break;
                }
            }

            for (final IFCFACEBOUND ifcFaceBound : faceBoundList)
            {
                // Points go straight into the brep's point list, and the return value tells how
                // many belong to this bound.
                final int pointCount = addFaceBoundPoints(brep.getPointList(), ifcFaceBound);

                // A bound with fewer than 3 points gets no strip entry, so the strip list stays in
                // step with the points actually kept.
                if (pointCount > 2)
                {
                    if (cachedStripMarker.intValue() != pointCount)
                    {
                        cachedStripMarker = new Integer(pointCount);
                    }

                    brep.getStripList().add(cachedStripMarker);

                    stripCounter++;
                }
            }

            // A face whose bounds all gave fewer than 3 points gets no contour entry. For example,
            // an outer bound of 4 points and one hole of 3 add strips 4 and 3 and a contour of 2.
            if (stripCounter > 0)
            {
                if (cachedContourMarker.intValue() != stripCounter)
                {
                    cachedContourMarker = new Integer(stripCounter);
                }

                brep.getContourList().add(cachedContourMarker);
            }
        }
    }

    /**
     * Process the contents of one IFCFACEBOUND instance.
     * 
     * @param pointlist ArrayList{@literal <}Point{@literal >} instance
     * @param ifcFaceBound IFCFACEBOUND instance
     * @return int the number of points added
     */
    @SuppressWarnings("unchecked")
    private int addFaceBoundPoints(final ArrayList<Point> pointlist, final IFCFACEBOUND ifcFaceBound)
    {
        int pointCount = 0;
        final IFCLOOP bound = ifcFaceBound.getBound();

        if (bound instanceof IFCPOLYLOOP)
        {
            final List<IFCCARTESIANPOINT> ifcFacePoints = ((IFCPOLYLOOP) bound).getPolygon();

            // A polygon with 2 or fewer points adds nothing and returns 0.
            if (ifcFacePoints.size() > 2)
            {
                final int cpsize = ifcFacePoints.size();
                int count = 0;
                // add the points in the order given by the bound orientation
                if (ifcFaceBound.getOrientation().getBooleanValue() == true)
                {
                    for (int i = 0; i < cpsize; i++)
                    {
                        final IFCCARTESIANPOINT ifcPolyCpt = ifcFacePoints.get(i);
                        // Null points and points with fewer than two coordinates are skipped, so
                        // count can end up below the polygon size.
                        if (ifcPolyCpt != null && ifcPolyCpt.getCoordinates().size() > 1)
                        {
                            pointlist.add(ifc4Interface.toPoint(ifcPolyCpt));
                            count++;
                        }
                    }
                }
                else
                {
                    // A false orientation walks the polygon backwards, so points A, B, C are added
                    // as C, B, A, which flips the winding.
                    for (int i = cpsize-1; i >=0 ; i--)
                    {
                        final IFCCARTESIANPOINT ifcPolyCpt = ifcFacePoints.get(i);
                        if (ifcPolyCpt != null && ifcPolyCpt.getCoordinates().size() > 1)
                        {
                            pointlist.add(ifc4Interface.toPoint(ifcPolyCpt));
                            count++;
                        }
                    }
                }

                pointCount = count;

                // Polygons of 3 or 4 points are kept as given. Larger ones are rotated through a
                // subList view that covers only this bound's points, so earlier bounds are not
                // touched.
                if (pointCount > 4)
                {
                    // Rotate the points so that the polygon starts at a convex point.
                    GeomUtils.rotatePolygonToConvexPoint(pointlist.subList(pointlist.size() - count, pointlist.size()));
                }
                else if (pointCount < 3)
                {
                    // not a polygon, remove the added points
                    for (int i = 0; i < count; i++)
                    {
                        // Removing from the end takes back exactly the points appended for this
                        // bound. pointCount still reports that count, and the caller treats any
                        // value below 3 as no polygon.
                        pointlist.remove(pointlist.size() - 1);
                    }
                }

            }
        }
        else if (bound instanceof IFCVERTEXLOOP || bound instanceof IFCEDGELOOP)
        {
            // vertex and edge loops are not supported
        }

        // Vertex and edge loops leave pointCount at 0, so their faces add no strip.
        return pointCount;
    }

    /**
     * Get material info from one or more shells.
     * 
     * @param shells List{@literal <}IfcShell{@literal >}
     * @return MaterialInfo instance or null if no alternative found
     */
    MaterialInfo getShellMaterialInfo(final List<IFCSHELL> shells)
    {
        MaterialInfo mi = null;
        // A null or empty shell list gives null.
        if (shells != null && !shells.isEmpty())
        {
            // Only the first shell is consulted; it is cast to a topological representation item
            // for the material lookup.
            mi = lookupMaterialInfo((IFCTOPOLOGICALREPRESENTATIONITEM) shells.get(0));
        }

        return mi;
    }

    /**
     * Create or update the geometry of the object specified with the arguments.
     * 
     * @param prodId product global id
     * @param entity SEntity instance
     * @return GEntity instance or null
     */
    public GEntity importIfcGeometry(final String prodId, final SEntity entity)
    {
        GEntity geom = null;

        // Doors and windows go through the fallback chain in getDoorWindowGeometry; every other
        // entity type is built entirely by the interface.
        if (entity instanceof SDoor || entity instanceof SWindow)
        {
            geom = getDoorWindowGeometry(prodId, entity);
        }
        else
        {
            geom = ifc4Interface.importIfcGeometry(prodId, entity);
        }
        return geom;
    }

    // get the layername of products with "body" representation
    String getLayerName(IFCSHAPEREPRESENTATION ifcShapeRep)
    {
        String layerName = null;

        // Only a representation identified exactly as Body (case-sensitive) yields a layer; any
        // other identifier, or none, gives null.
        String itemType = labelToString(ifcShapeRep.getRepresentationIdentifier());

        if ("Body".equals(itemType))
        {
            final List<IFCPRESENTATIONLAYERASSIGNMENT> layerAssignments = ifcShapeRep.getLayerAssignments();

            // The first layer assignment's name is used and any others are ignored. With no
            // assignments, the name is taken from a mapped representation.
            if (!layerAssignments.isEmpty())
            {

                layerName = labelToString(layerAssignments.get(0).getName());
            }
            else
            {
                layerName = getMappedLayerName(ifcShapeRep);
            }
        }
        return layerName;
    }

    private String getMappedLayerName(IFCSHAPEREPRESENTATION ifcShapeRep)
    {
        String layerName = null;
        final String mappedRep = "MappedRepresentation";
        // The representation type is compared without regard to case, so "mappedrepresentation"
        // also matches.
        final int eq = mappedRep.compareToIgnoreCase(ifcShapeRep.getRepresentationType().getStringValue());
        if (eq == 0)
        {
            final List<IFCREPRESENTATIONITEM> items = ifcShapeRep.getItems();
            final Iterator<IFCREPRESENTATIONITEM> itemIter = items.iterator();
            // Every mapped item overwrites layerName, so the result comes from the last mapped
            // item whose source is a shape representation, even when that gives null after an
            // earlier item found a name.
            while (itemIter.hasNext())
            {
                final IFCREPRESENTATIONITEM item = itemIter.next();
                if (item instanceof IFCMAPPEDITEM)
                {
                    final IFCMAPPEDITEM mItem = (IFCMAPPEDITEM) item;
                    final IFCREPRESENTATION mappedRep0 = mItem.getMappingSource().getMappedRepresentation();
                    if (mappedRep0 instanceof IFCSHAPEREPRESENTATION)
                    {
                        // Recurses through getLayerName, so the mapped source must itself be
                        // identified as Body to give a name, and its own mapped items are followed
                        // in turn.
                        layerName = getLayerName((IFCSHAPEREPRESENTATION) mappedRep0);
                    }
                }
            }
        }

        return layerName;
    }

    String getRepresentationLayerName(final IFCPRODUCT prod)
    {
        String layerName = null;
        final IFCPRODUCTREPRESENTATION _prodrep = prod.getRepresentation();
        if (_prodrep != null)
        {
            final List<IFCREPRESENTATION> representations = _prodrep.getRepresentations();
            final Iterator<IFCREPRESENTATION> itemIter = representations.iterator();
            // Each shape representation overwrites layerName, so the last one decides. A product
            // whose final shape representation is not Body returns null even if an earlier one had
            // a layer.
            while (itemIter.hasNext())
            {
                final IFCREPRESENTATION itemRepresentation = itemIter.next();
                if (itemRepresentation instanceof IFCSHAPEREPRESENTATION)
                {
                    layerName = getLayerName((IFCSHAPEREPRESENTATION) itemRepresentation);
                }
            }
        }
        return layerName;
    }

    String getPsetLayerName(final IFCPRODUCT prod)
    {
        final List<?> relProps = prod.getIsDefinedBy();
        Iterator<?> iter = relProps.iterator();
        IFCPROPERTYSET propSet = null;
        // Stops at the first property relation whose definition is named PSet_Draughting, compared
        // without regard to case.
        while (iter.hasNext())
        {
            final Object obj = iter.next();
            if (obj instanceof IFCRELDEFINESBYPROPERTIES)
            {
                final IFCPROPERTYSETDEFINITIONSELECT relPd = ((IFCRELDEFINESBYPROPERTIES) obj)
                        .getRelatingPropertyDefinition();

                String propSetType = null;
                // A property set definition set is only logged, so propSetType stays null and it
                // never matches.
                if (relPd instanceof IFCPROPERTYSETDEFINITION)
                {
                    propSetType = labelToString(((IFCPROPERTYSETDEFINITION) relPd).getName());
                }
                else if (relPd instanceof IFCPROPERTYSETDEFINITIONSET)
                {
                    logger.warn("IFCPROPERTYSETDEFINITIONSET not yet supported");
                }
                if ("PSet_Draughting".equalsIgnoreCase(propSetType))
                {
                    propSet = (IFCPROPERTYSET) relPd;
                    break;
                }
            }
        }
        String layerName = null;
        // With no such set, or one without properties, the result is null.
        if (propSet != null && propSet.getHasProperties() != null)
        {
            iter = propSet.getHasProperties().iterator();
            while (iter.hasNext())
            {
                final IFCPROPERTY prop = (IFCPROPERTY) iter.next();

                final String propName = prop.getName().getStringValue();
                String propStrVal = null;
                if (prop instanceof IFCPROPERTYSINGLEVALUE)
                {
                    final IFCPROPERTYSINGLEVALUE sprop = (IFCPROPERTYSINGLEVALUE) prop;
                    final IFCVALUE nomValue = sprop.getNominalValue();
                    // Only single-value properties named exactly Layername count; when several are
                    // present, the last one's value is kept.
                    if ("Layername".equals(propName))
                    {
                        propStrVal = ifc4Interface.getStringTypeSafeValue(nomValue);
                        layerName = propStrVal;
                    }
                }
            }
        }
        return layerName;
    }

    /**
     * Get a String from IfcLabel
     * 
     * @param value IfcLabel
     * @return String
     */
    private String labelStringValue(final IFCLABEL value)
    {
        // Reads getStringValue and returns null for a null label.
        String str = null;
        if (value != null)
        {
            final IFCLABEL label1 = value;
            str = label1.getStringValue();
        }
        return str;
    }

    /**
     * Get a Double from a measure (IfcPositiveLengthMeasure, IfcNonNegativeLengthMeasure ...)
     * 
     * @param val the measure
     * @return Double
     */
    private Double toLengthDouble(final REAL val)
    {
        Double dvalue = null;
        if (val != null)
        {
            // A present measure is converted with lengthOrZero. A null measure yields null, which
            // the profile factories receive for absent optional dimensions such as fillet radii.
            dvalue = new Double(ifc4Interface.lengthOrZero(val));
        }

        return dvalue;
    }

    /**
     * Get a Double from a plane angle measure, such as a slope
     * 
     * @param val the measure
     * @return Double, or null for a null measure
     */
    private Double toAngleDouble(final REAL val)
    {
        // Slopes are plane angles, so they go through planeAngleValue instead of the length
        // conversion; a null measure passes through as null.
        return val != null ? new Double(ifc4Interface.planeAngleValue(val)) : null;
    }

    /**
     * Get a Double from IfcProperty
     * 
     * @param inProp IfcProperty
     * @return Double
     */
    private Double propertyLengthValue(final IFCPROPERTY inProp)
    {
        // The cast requires a single-value property; any other property type throws
        // ClassCastException.
        final IFCPROPERTYSINGLEVALUE sprop = (IFCPROPERTYSINGLEVALUE) inProp;
        final IFCVALUE nomValue = sprop.getNominalValue();

        double dvalue = 0.0;

        // Only a positive length measure is converted. Any other nominal value type gives 0.0, so
        // the result is never null.
        if (nomValue instanceof IFCPOSITIVELENGTHMEASURE)
        {
            return toLengthDouble((IFCPOSITIVELENGTHMEASURE) nomValue);
        }

        return new Double(dvalue);
    }

    /**
     * Get a Double from IfcReal
     * 
     * @param val Real instance
     * @return Double instance
     */
    private Double realToDouble(final REAL val)
    {
        Double dvalue = null;
        if (val != null)
        {
            // Uses lengthValue rather than lengthOrZero; a null measure yields null.
            dvalue = new Double(ifc4Interface.lengthValue(val));
        }

        return dvalue;
    }

    /**
     * getCentroidOffsets()
     * 
     * puts value of CentreOfGravityInX and CentreOfGravityInY in offsetValues array.
     * 
     * @param lProfile IFCPROFILEDEF
     * @return Double[] xy offsets
     */
    @SuppressWarnings("unchecked")
    private Double[] getCentroidOffsets(final IFCPROFILEDEF lProfile)
    {
        // Both offsets default to 0.0, and the factories receive those values when the profile has
        // no mechanical properties.
        final Double[] offsetValues =
            {
                    new Double(0.0), new Double(0.0)
            };

        final List<?> propHasList = lProfile.getHasProperties();
        Iterator<?> piter = propHasList.iterator();
        while (piter.hasNext())
        {
            final IFCPROFILEPROPERTIES phas = ((IFCPROFILEPROPERTIES) piter.next());
            // Only property sets named Pset_ProfileMechanical (case-sensitive) are read, and a
            // later matching property overrides an earlier one.
            if ("Pset_ProfileMechanical".equals(phas.getName().getStringValue()))
            {
                final List<?> profileprops = phas.getProperties();
                Iterator<?> propIter = profileprops.iterator();
                while (propIter.hasNext())
                {
                    final IFCPROPERTY prop = (IFCPROPERTY) propIter.next();
                    final String propName = prop.getName().toString();

                    if ("CentreOfGravityInX".equals(propName))
                    {
                        // Values go through propertyLengthValue, so a nominal value that is not a
                        // positive length sets the offset to 0.0, not null.
                        offsetValues[0] = propertyLengthValue(prop);
                    }
                    else if ("CentreOfGravityInY".equals(propName))
                    {
                        offsetValues[1] = propertyLengthValue(prop);
                    }
                }
            }
        }
        return offsetValues;
    }

    /**
     * Create an arbitrary closed profile, with voids if any.
     * 
     * @param closedProfileDef
     * @param transformation
     * @return
     */
    private Profile createClosedProfile(final IFCARBITRARYCLOSEDPROFILEDEF closedProfileDef,
                                        final TransformationMatrix transformation)
    {
        final String profileName = labelStringValue(closedProfileDef.getProfileName());
        final IFCCURVE outerCurve = closedProfileDef.getOuterCurve();

        // The outer curve is used as sampled; only the holes are checked for circles below.
        final Point[] outerPoints = ifc4Interface.getCurvePoints(outerCurve, true);
        Point[][] holes = null;

        if (closedProfileDef instanceof IFCARBITRARYPROFILEDEFWITHVOIDS)
        {
            final List<IFCCURVE> innerCurves = ((IFCARBITRARYPROFILEDEFWITHVOIDS) closedProfileDef).getInnerCurves();
            final ArrayList<Point[]> holeArray = new ArrayList<Point[]>();
            for (final IFCCURVE curve : innerCurves)
            {
                Point[] points = ifc4Interface.getCurvePoints(curve, true);
                // A hole with more points than GeomUtils.CIRCLE_POINTS that lies on a circle is
                // replaced by a freshly generated circle. The circle is centred on the found
                // centre, using only its x and y, and its radius is the distance from the centre
                // to the hole's first point.
                if (points.length > GeomUtils.CIRCLE_POINTS)
                {
                    Point3d cc = new Point3d();
                    if (GeomUtils.isCircular(points, cc))
                    {
                        double radius = cc.distance(points[0]);
                        points = GeomUtils.getCirclePoints(cc.x, cc.y, radius);
                    }
                }
                holeArray.add(points);
            }
            // holes stays null for a profile without voids, and becomes an empty array for a
            // profile with voids but no inner curves.
            holes = holeArray.toArray(new Point[holeArray.size()][]);
        }

        return ProfileFactory.createArbitraryProfile(profileName, transformation, outerPoints, holes);
    }

    /**
     * Create a composite profile, or the single sub profile if there is only one.
     * 
     * @param compositeProfileDef
     * @param transformation
     * @return
     */
    private Profile createCompositeProfile(final IFCCOMPOSITEPROFILEDEF compositeProfileDef,
                                           TransformationMatrix transformation)
    {
        Profile profile = null;
        final List<IFCPROFILEDEF> profiles = compositeProfileDef.getProfiles();
        final ArrayList<Profile> profileList = new ArrayList<Profile>();
        for (final IFCPROFILEDEF pdef : profiles)
        {
            // Every sub-profile gets the composite's transformation, and those that cannot be
            // built are dropped.
            final Profile prof = createProfile(pdef, transformation);
            if (prof != null)
            {
                profileList.add(prof);
            }
        }

        final String profileName = labelStringValue(compositeProfileDef.getProfileName());

        final Profile[] profiles2 = profileList.toArray(new Profile[profileList.size()]);
        // A single remaining sub-profile is returned on its own and keeps its own name, not the
        // composite's. No remaining sub-profiles gives null.
        if (profiles2.length == 1)
        {
            profile = profiles2[0];
        }
        else if (profiles2.length > 0)
        {
            profile = ProfileFactory.createCompositeProfile(profileName, transformation, profiles2);
        }

        return profile;
    }

    /**
     * Create an arbitrary profile from an open curve, closing the curve if needed.
     * 
     * @param openProfileDef
     * @param transformation
     * @return
     */
    private Profile createOpenProfile(final IFCARBITRARYOPENPROFILEDEF openProfileDef,
                                      final TransformationMatrix transformation)
    {
        final IFCCURVE curve = openProfileDef.getCurve();

        Point[] points = ifc4Interface.getCurvePoints(curve, true);
        // A curve whose first and last points differ by more than 0.001, as epsilonEquals measures
        // it, is closed by appending its first point. The appended entry is the same Point object
        // as the first, so A, B, C becomes A, B, C, A.
        if (!points[0].epsilonEquals(points[points.length - 1], 0.001))
        {
            Point[] pnts = new Point[points.length + 1];
            System.arraycopy(points, 0, pnts, 0, points.length);
            pnts[pnts.length - 1] = pnts[0];
            points = pnts;
        }
        return ProfileFactory.createArbitraryProfile(labelStringValue(openProfileDef.getProfileName()), transformation,
                points, (Point[][]) null);
    }

    /**
     * Create a parametric profile.
     * 
     * @param profileDef
     * @return
     */
    private Profile createParameterizedProfile(final IFCPARAMETERIZEDPROFILEDEF profileDef,
                                               TransformationMatrix transformation)
    {
        ParametricProfile profile = null;
        // The profile's own 2D position is folded into the transformation, so each factory below
        // receives a single matrix.
        final IFCAXIS2PLACEMENT2D placement = profileDef.getPosition();
        if (placement != null)
        {
            final TransformationMatrix matrix = ifc4Interface.getCoordinateSystem(placement);
            if (matrix != null)
            {
                if (transformation != null)
                {
                    // mul(a, b) stores a × b, so the profile position is applied inside the given
                    // transformation. The result is stored in the placement matrix object.
                    matrix.mul(transformation, matrix);
                    // Reassigning the parameter leaves the caller's matrix object unchanged,
                    // because mul wrote its result into the placement matrix.
                    transformation = matrix;
                }
                else
                {
                    // Without an incoming transformation the placement alone is used. A missing
                    // placement or a null matrix leaves the incoming transformation as it is,
                    // possibly null.
                    transformation = matrix;
                }
            }
        }

        if (profileDef instanceof IFCASYMMETRICISHAPEPROFILEDEF)
        {
            IFCASYMMETRICISHAPEPROFILEDEF aprofile = (IFCASYMMETRICISHAPEPROFILEDEF) profileDef;
            // Nine measures are converted with toLengthDouble, so an absent optional one, such as
            // a fillet or edge radius, is passed on as null.
            profile = ProfileFactory.createAsymmetricIProfile(labelStringValue(aprofile.getProfileName()),
                    transformation, // Transformation matrix
                    toLengthDouble(aprofile.getBottomFlangeWidth()), // Bottom flange width
                    toLengthDouble(aprofile.getOverallDepth()), // Overall depth
                    toLengthDouble(aprofile.getWebThickness()), // Web thickness
                    toLengthDouble(aprofile.getBottomFlangeThickness()), // Bottom flange thickness
                    toLengthDouble(aprofile.getBottomFlangeFilletRadius()), // Bottom flange fillet
                                                                            // radius
                    toLengthDouble(aprofile.getTopFlangeWidth()), // Top flange width
                    toLengthDouble(aprofile.getTopFlangeThickness()), // Top flange thickness
                    toLengthDouble(aprofile.getTopFlangeFilletRadius()), // Top flange fillet radius
                    toLengthDouble(aprofile.getBottomFlangeEdgeRadius()) // Bottom flange edge
                                                                         // radius

            );

        }

        if (profileDef instanceof IFCISHAPEPROFILEDEF)
        {
            IFCISHAPEPROFILEDEF sprofile = (IFCISHAPEPROFILEDEF) profileDef;
            profile = ProfileFactory.createIProfile(labelStringValue(sprofile.getProfileName()), transformation, // Transformation
                                                                                                              // matrix
                    toLengthDouble(sprofile.getOverallWidth()), // Overall width
                    toLengthDouble(sprofile.getOverallDepth()), // Overall depth
                    toLengthDouble(sprofile.getWebThickness()), // Web thickness
                    toLengthDouble(sprofile.getFlangeThickness()), // Flange thickness
                    toLengthDouble(sprofile.getFilletRadius()) // Fillet radius
            );
        }
        else if (profileDef instanceof IFCLSHAPEPROFILEDEF)
        {
            final IFCLSHAPEPROFILEDEF prof = (IFCLSHAPEPROFILEDEF) profileDef;

            final String lName = labelStringValue(prof.getProfileName());
            final Double _depth = toLengthDouble(prof.getDepth());
            final Double _width = toLengthDouble(prof.getWidth());
            final Double _thickness = toLengthDouble(prof.getThickness());
            final Double _filletRadius = toLengthDouble(prof.getFilletRadius());
            final Double _edgeRadius = toLengthDouble(prof.getEdgeRadius());
            // The leg slope is converted as an angle; the other five dimensions are converted as
            // lengths.
            final Double _legSlope = toAngleDouble(prof.getLegSlope());

            // L profiles get both centroid offsets from Pset_ProfileMechanical. The U and C
            // branches below take only the x offset, and the T branch only the y offset.
            final Double[] cfxy = getCentroidOffsets(prof);
            final Double cFxOffset = cfxy[0];
            final Double cFyOffset = cfxy[1];

            profile = ProfileFactory.createLProfile(lName, transformation, _depth, _width, _thickness, _filletRadius,
                    _edgeRadius, _legSlope, cFxOffset, cFyOffset);

        }
        else if (profileDef instanceof IFCUSHAPEPROFILEDEF)
        {
            final IFCUSHAPEPROFILEDEF prof = (IFCUSHAPEPROFILEDEF) profileDef;

            final String lName = labelStringValue(prof.getProfileName());
            final Double _flangeWidth = toLengthDouble(prof.getFlangeWidth());
            final Double _depth = toLengthDouble(prof.getDepth());
            final Double _flangeThickness = toLengthDouble(prof.getFlangeThickness());
            final Double _webThickness = toLengthDouble(prof.getWebThickness());
            final Double _filletRadius = toLengthDouble(prof.getFilletRadius());
            final Double _edgeRadius = toLengthDouble(prof.getEdgeRadius());
            final Double _flangeSlope = toAngleDouble(prof.getFlangeSlope());

            final Double cFxOffset = getCentroidOffsets(prof)[0];

            // The factory takes depth before flange width, the reverse of the order they are read
            // in above.
            profile = ProfileFactory.createUProfile(lName, transformation, _depth, _flangeWidth, _webThickness,
                    _flangeThickness, _filletRadius, _edgeRadius, _flangeSlope, cFxOffset);
        }
        else if (profileDef instanceof IFCCSHAPEPROFILEDEF)
        {
            final IFCCSHAPEPROFILEDEF prof = (IFCCSHAPEPROFILEDEF) profileDef;
            final String lName = labelStringValue(prof.getProfileName());
            final Double _width = toLengthDouble(prof.getWidth());
            final Double _depth = toLengthDouble(prof.getDepth());
            final Double __wallThickness = toLengthDouble(prof.getWallThickness());
            final Double _girth = toLengthDouble(prof.getGirth());
            final Double _internalFilletRadius = toLengthDouble(prof.getInternalFilletRadius());
            final Double cFxOffset = getCentroidOffsets(prof)[0];

            // Depth is passed before width here as well, followed by wall thickness, girth and
            // inner fillet radius.
            profile = ProfileFactory.createCProfile(lName, transformation, _depth, _width, __wallThickness, _girth,
                    _internalFilletRadius, cFxOffset);

        }
        else if (profileDef instanceof IFCZSHAPEPROFILEDEF)
        {
            final IFCZSHAPEPROFILEDEF prof = (IFCZSHAPEPROFILEDEF) profileDef;

            final String lName = labelStringValue(prof.getProfileName());
            final Double _flangeWidth = toLengthDouble(prof.getFlangeWidth());
            final Double _depth = toLengthDouble(prof.getDepth());
            final Double _flangeThickness = toLengthDouble(prof.getFlangeThickness());
            final Double _webThickness = toLengthDouble(prof.getWebThickness());
            final Double _filletRadius = toLengthDouble(prof.getFilletRadius());
            final Double _edgeRadius = toLengthDouble(prof.getEdgeRadius());

            profile = ProfileFactory.createZProfile(lName, transformation, _depth, _flangeWidth, _webThickness,
                    _flangeThickness, _filletRadius, _edgeRadius);
        }
        else if (profileDef instanceof IFCTSHAPEPROFILEDEF)
        {
            IFCTSHAPEPROFILEDEF prof = (IFCTSHAPEPROFILEDEF) profileDef;

            final String lName = labelStringValue(prof.getProfileName());
            final Double _flangeWidth = toLengthDouble(prof.getFlangeWidth());
            final Double _depth = toLengthDouble(prof.getDepth());
            final Double _flangeThickness = toLengthDouble(prof.getFlangeThickness());
            final Double _webThickness = toLengthDouble(prof.getWebThickness());
            final Double _filletRadius = toLengthDouble(prof.getFilletRadius());
            final Double _flangeEdgeRadius = toLengthDouble(prof.getFlangeEdgeRadius());
            final Double _webEdgeRadius = toLengthDouble(prof.getWebEdgeRadius());
            final Double _webSlope = toAngleDouble(prof.getWebSlope());

            // T profiles pass only the y centroid offset; the x value found by getCentroidOffsets
            // is not used.
            final Double cFyOffset = getCentroidOffsets(prof)[1];

            profile = ProfileFactory.createTProfile(lName, transformation, _depth, _flangeWidth, _webThickness,
                    _flangeThickness, _filletRadius, _flangeEdgeRadius, _webEdgeRadius, _webSlope, cFyOffset);

        }
        else if (profileDef instanceof IFCCIRCLEHOLLOWPROFILEDEF)
        {
            // Hollow circles are tested before plain circles, and hollow and rounded rectangles
            // before plain rectangles, because in the IFC4 schema they are subtypes and would
            // otherwise be caught by the plain branch.
            final IFCCIRCLEHOLLOWPROFILEDEF prof = (IFCCIRCLEHOLLOWPROFILEDEF) profileDef;

            final String profileName = labelStringValue(prof.getProfileName());
            final Double radius = toLengthDouble(prof.getRadius());
            final Double wallThickness = toLengthDouble(prof.getWallThickness());

            profile = ProfileFactory.createCircleHollowProfile(profileName, transformation, radius, wallThickness);
        }
        else if (profileDef instanceof IFCRECTANGLEHOLLOWPROFILEDEF)
        {
            final IFCRECTANGLEHOLLOWPROFILEDEF prof = (IFCRECTANGLEHOLLOWPROFILEDEF) profileDef;

            final String profileName = labelStringValue(prof.getProfileName());
            final Double xDim = toLengthDouble(prof.getXDim());
            final Double yDim = toLengthDouble(prof.getYDim());
            final Double wallThickness = toLengthDouble(prof.getWallThickness());
            final Double innerFilletRadius = toLengthDouble(prof.getInnerFilletRadius());
            final Double outerFilletRadius = toLengthDouble(prof.getOuterFilletRadius());

            profile = ProfileFactory.createRectangleHollowProfile(profileName, transformation, xDim, yDim,
                    wallThickness, innerFilletRadius, outerFilletRadius);
        }
        else if (profileDef instanceof IFCCIRCLEPROFILEDEF)
        {
            final IFCCIRCLEPROFILEDEF prof = (IFCCIRCLEPROFILEDEF) profileDef;

            final String profileName = labelStringValue(prof.getProfileName());
            final Double radius = toLengthDouble(prof.getRadius());

            profile = ProfileFactory.createCircleProfile(profileName, transformation, radius);
        }
        else if (profileDef instanceof IFCELLIPSEPROFILEDEF)
        {
            final IFCELLIPSEPROFILEDEF prof = (IFCELLIPSEPROFILEDEF) profileDef;

            final String profileName = labelStringValue(prof.getProfileName());
            final Double semiAxis1 = toLengthDouble(prof.getSemiAxis1());
            final Double semiAxis2 = toLengthDouble(prof.getSemiAxis2());

            profile = ProfileFactory.createEllipseProfile(profileName, transformation, semiAxis1, semiAxis2);
        }
        else if (profileDef instanceof IFCROUNDEDRECTANGLEPROFILEDEF)
        {
            final IFCROUNDEDRECTANGLEPROFILEDEF prof = (IFCROUNDEDRECTANGLEPROFILEDEF) profileDef;

            final String profileName = labelStringValue(prof.getProfileName());
            final Double xDim = toLengthDouble(prof.getXDim());
            final Double yDim = toLengthDouble(prof.getYDim());
            final Double roundingRadius = toLengthDouble(prof.getRoundingRadius());

            profile = ProfileFactory.createRoundedRectangleProfile(profileName, transformation, xDim, yDim,
                    roundingRadius);
        }
        else if (profileDef instanceof IFCRECTANGLEPROFILEDEF)
        {
            final IFCRECTANGLEPROFILEDEF prof = (IFCRECTANGLEPROFILEDEF) profileDef;

            final String profileName = labelStringValue(prof.getProfileName());
            final Double xDim = toLengthDouble(prof.getXDim());
            final Double yDim = toLengthDouble(prof.getYDim());

            profile = ProfileFactory.createRectangleProfile(profileName, transformation, xDim, yDim);
        }
        else if (profileDef instanceof IFCTRAPEZIUMPROFILEDEF)
        {
            final IFCTRAPEZIUMPROFILEDEF prof = (IFCTRAPEZIUMPROFILEDEF) profileDef;

            final String profileName = labelStringValue(prof.getProfileName());
            final Double bottomXDim = toLengthDouble(prof.getBottomXDim());
            final Double topXDim = toLengthDouble(prof.getTopXDim());
            final Double yDim = toLengthDouble(prof.getYDim());
            // The top offset is the only dimension here that goes through realToDouble instead of
            // toLengthDouble.
            final Double topXOffset = realToDouble(prof.getTopXOffset());

            profile = ProfileFactory.createTrapeziumProfile(profileName, transformation, bottomXDim, topXDim, yDim,
                    topXOffset);
        }
        else
        {
            // Types matched by none of this chain are logged as not supported. profile then keeps
            // what the separate asymmetric I-shape test set, or null for any other type.
            logger.error("{} not supported", profileDef.getClass().getSimpleName());
        }
        return profile;
    }

    /**
     * Create a profile from an IFC profile definition.
     * 
     * @param profileDef
     * @param transformation
     * @return
     */
    Profile createProfile(final IFCPROFILEDEF profileDef, final TransformationMatrix transformation)
    {
        Profile profile = null;
        // Any profile kind not covered by this chain returns null; createCompositeProfile drops
        // such results, and setExtrusionProfile then leaves the extrusion's profile unchanged.
        if (profileDef instanceof IFCPARAMETERIZEDPROFILEDEF)
        {
            profile = createParameterizedProfile((IFCPARAMETERIZEDPROFILEDEF) profileDef, transformation);
        }
        else if (profileDef instanceof IFCARBITRARYOPENPROFILEDEF)
        {
            profile = createOpenProfile((IFCARBITRARYOPENPROFILEDEF) profileDef, transformation);
        }
        else if (profileDef instanceof IFCARBITRARYCLOSEDPROFILEDEF)
        {
            // Profiles with voids are IFC4 subtypes of the closed profile and land here too;
            // createClosedProfile reads their inner curves.
            profile = createClosedProfile((IFCARBITRARYCLOSEDPROFILEDEF) profileDef, transformation);
        }
        else if (profileDef instanceof IFCCOMPOSITEPROFILEDEF)
        {
            profile = createCompositeProfile((IFCCOMPOSITEPROFILEDEF) profileDef, transformation);
        }
        else if (profileDef instanceof IFCDERIVEDPROFILEDEF)
        {
            final IFCDERIVEDPROFILEDEF dprof = (IFCDERIVEDPROFILEDEF) profileDef;
            final IFCPROFILEDEF parent = dprof.getParentProfile();
            // A derived profile that is its own parent yields null instead of recursing. Its
            // operator is composed with the given transformation before the parent is built.
            if (parent != dprof)
            {
                // When createTransformation returns null, the incoming transformation passes
                // through unchanged.
                TransformationMatrix derived = ifc4Interface.createTransformation(dprof.getOperator());
                if (derived == null)
                {
                    derived = transformation;
                }
                else if (transformation != null)
                {
                    // mul(a, b) stores a × b, so the operator is applied in profile space before
                    // the outer transformation, and the result is written into the operator
                    // matrix.
                    derived.mul(transformation, derived);
                }
                // Recursion walks chains of derived profiles and composes one operator per level
                // before the innermost profile is built.
                profile = createProfile(parent, derived);
            }
        }

        return profile;
    }

    /**
     * Set profile for the extrusion.
     * 
     * @param extrusion Extrusion instance
     * @param localMatrix LocalCoordinateSystem TransformationMatrix instance or null
     * @param profileDef IFCPROFILEDEF instance
     */
    void setExtrusionProfile(final Extrusion extrusion, final TransformationMatrix localMatrix,
                             IFCPROFILEDEF profileDef)
    {
        TransformationMatrix transformation = null;

        if (profileDef instanceof IFCDERIVEDPROFILEDEF)
        {
            final IFCDERIVEDPROFILEDEF prof = (IFCDERIVEDPROFILEDEF) profileDef;
            final IFCPROFILEDEF parent = prof.getParentProfile();
            // Only one derived level is unwrapped here. A further derived parent goes through
            // createProfile, which applies its operator.
            profileDef = parent;
            final IFCCARTESIANTRANSFORMATIONOPERATOR2D transformOp = prof.getOperator();
            // The operator matrix becomes the starting transformation, and localMatrix is composed
            // onto it below.
            transformation = ifc4Interface.createTransformation(transformOp);
        }

        // Apply placement transformation, if any
        if (localMatrix != null)
        {
            if (transformation == null)
            {
                // With no operator, localMatrix itself is passed on.
                transformation = localMatrix;
            }
            else
            {
                // The result is localMatrix × operator, written into the operator matrix, so the
                // operator acts first in profile space.
                transformation.mul(localMatrix, transformation);
            }
        }

        final Profile _profile = createProfile(profileDef, transformation);
        if (_profile != null)
        {
            // A null profile leaves any profile already on the extrusion in place.
            extrusion.profile.setValue(_profile);
        }
    }

    /**
     * Door and window geometry import.
     * 
     * @param id string
     * @param entity SEntity instance
     * @return GEntity instance or null
     */
    GEntity getDoorWindowGeometry(final String id, final SEntity entity)
    {
        GEntity geom = null;
        if (entity != null)
        {
            // An entity that is neither door nor window gets this existing geometry back
            // unchanged; for doors and windows it is replaced by the lookup below.
            geom = entity.getGeometry();
        }

        final boolean isDoor = entity instanceof SDoor;
        final boolean isWindow = entity instanceof SWindow;

        if (isDoor || isWindow)
        {
            // Only getProductParametricShape receives this list. The strings it ends up holding
            // are looked up below as global ids of products that share the geometry.
            ArrayList<String> arr = new ArrayList<String>();

            // Tried in order: boundary representation, parametric shape, extrusion, bounding box.
            // The first non-null result wins.
            geom = ifc4Interface.getProductShape(id, entity, BoundaryRepresentation.class);

            if (geom == null)
            {
                geom = ifc4Interface.getProductParametricShape(id, arr);

                if (geom == null)
                {
                    geom = ifc4Interface.getProductShape(id, entity, Extrusion.class);

                    if (geom == null)
                    {
                        geom = ifc4Interface.getProductShape(id, entity, BoundingBox.class);
                    }
                }
            }

            // The return value of addGeometry replaces geom, so the geometry returned and the one
            // shared below are whatever the interface stored.
            if (geom != null)
            {
                // Add non-null geometry
                geom = ifc4Interface.addGeometry(geom, entity);

                if (!arr.isEmpty())
                {
                    // Share the geometry with the listed doors/windows
                    for (final String guid : arr)
                    {
                        SEntity _entity = null;

                        // Lookups use the source entity's kind, so a window's shape is shared only
                        // with windows and a door's only with doors.
                        if (isWindow)
                        {
                            _entity = ifc4Interface.getModel().getEntityWithGuid(guid, SWindow.class);
                        }
                        else if (isDoor)
                        {
                            _entity = ifc4Interface.getModel().getEntityWithGuid(guid, SDoor.class);
                        }

                        // Products that already own geometry, or whose guid is not found, are left
                        // alone; the others get a MappedGeometry that refers to this geometry.
                        if (_entity != null && _entity.getGeometry() == null)
                        {
                            // Create a reference geometry
                            final MappedGeometry mappedGeom = new MappedGeometry(_entity, geom);
                            ifc4Interface.addGeometry(mappedGeom, _entity);
                        }
                    }
                }
            }
        }

        return geom;
    }

    /**
     * Set the profile of the space boundary.
     * 
     * @param space SSpace instance
     * @param boundary SSpaceBoundary instance
     * @param spaceBoundary IFCRELSPACEBOUNDARY instance
     */
    void setSpaceBoundaryProfile(SSpace space, SSpaceBoundary boundary, final IFCRELSPACEBOUNDARY spaceBoundary)
    {
        // Only surface connection geometry on the relating element is handled; any other
        // connection geometry leaves the boundary unchanged.
        final IFCCONNECTIONGEOMETRY physicalOrVirtualGeometry = spaceBoundary.getConnectionGeometry();

        if (physicalOrVirtualGeometry instanceof IFCCONNECTIONSURFACEGEOMETRY)
        {
            final IFCCONNECTIONSURFACEGEOMETRY surfaceGeometry = (IFCCONNECTIONSURFACEGEOMETRY) physicalOrVirtualGeometry;
            final IFCSURFACEORFACESURFACE connectionGeometry = surfaceGeometry.getSurfaceOnRelatingElement();
            if (connectionGeometry instanceof IFCSURFACE)
            {
                final IFCSURFACE surface = (IFCSURFACE) connectionGeometry;
                // volume ends up holding curve length × depth, converted as an area. It stays 0.0
                // for every surface except the linear extrusion, and the boundary's area is then
                // left unset.
                double volume = 0.0;
                TransformationMatrix matrix = null;
                Point[] pointArray = null;
                List<IFCCURVE> innerCurves = null;

                // A curve-bounded plane supplies the outline, any holes and, through its basis
                // plane, the matrix.
                if (surface instanceof IFCCURVEBOUNDEDPLANE)
                {
                    final IFCCURVEBOUNDEDPLANE cplane = (IFCCURVEBOUNDEDPLANE) surface;
                    final IFCCURVE outerBoundary = cplane.getOuterBoundary();
                    pointArray = ifc4Interface.getCurvePoints(outerBoundary, true);
                    innerCurves = cplane.getInnerBoundaries();

                    final IFCPLANE pln = cplane.getBasisSurface();
                    // Without a basis plane, matrix stays null and the coordinate system keeps the
                    // transformation it already had.
                    if (pln != null)
                    {
                        final IFCAXIS2PLACEMENT3D pln0 = pln.getPosition();
                        matrix = ifc4Interface.getCoordinateSystem(pln0);
                    }
                }
                else if (surface instanceof IFCRECTANGULARTRIMMEDSURFACE)
                {

                }
                else if (surface instanceof IFCSURFACEOFLINEAREXTRUSION)
                {
                    final IFCSURFACEOFLINEAREXTRUSION exs = (IFCSURFACEOFLINEAREXTRUSION) surface;

                    matrix = ifc4Interface.getCoordinateSystem(exs.getPosition());
                    final double depth = ifc4Interface.lengthValue(exs.getDepth());

                    final IFCPROFILEDEF profileDef = exs.getSweptCurve();
                    // The swept curve is built with no transformation; its position arrives
                    // through matrix instead.
                    final Profile profile = createProfile(profileDef, null);
                    final Point[] points = profile.getOuterCurve();

                    /* Calculate the area from the curve length and the depth */
                    if (profileDef instanceof IFCARBITRARYOPENPROFILEDEF && points.length >= 3)
                    {
                        // Sums the distances between consecutive points for index 0 up to length −
                        // 3; with points P0 to P3 that is |P0P1| + |P1P2|.
                        for (int index = 0; index < points.length - 2; index++)
                        {
                            volume += points[index].distance(points[index + 1]);
                        }
                        // For example, a length sum of 5,000 and a depth of 3,000 give 15,000,000,
                        // which getInternalValue then converts as square millimetres.
                        volume = AreaUnitType.SQUARE_MILLIMETER.getInternalValue(volume * depth);

                        // Build the outline from the curve at the bottom and top of the extrusion
                        pointArray = new Point[2 * points.length - 2];
                        // Bottom points fill the array from the front and raised copies fill it
                        // from the back, forming one loop. With P0 to P3 the array has 6 entries:
                        // P0, P1, P2, P2+d, P1+d, P0+d, where d adds depth to z; the last curve
                        // point is not used.
                        for (int pindex = 0; pindex < points.length - 1; pindex++)
                        {
                            final int index1 = pindex;
                            final int index2 = pointArray.length - 1 - index1;
                            pointArray[index1] = new Point(points[pindex]);
                            pointArray[index2] = new Point(points[pindex]);
                            pointArray[index2].z += depth;
                        }
                    }
                }

                // With pointArray null, as for a rectangular trimmed surface, or with fewer than
                // three points, the boundary is not changed.
                if (pointArray != null && pointArray.length > 2)
                {
                    // add the coordinate system referencing to the space coordinate
                    // system
                    CoordinateSystem coordinateSystem = boundary.getCoordinateSystem();
                    // The boundary's coordinate system is created once, parented to the space's
                    // coordinate system and added to the model. On later imports its origin is
                    // reattached to the space's current system.
                    if (coordinateSystem == null)
                    {
                        coordinateSystem = new CoordinateSystem(space, space.getCoordinateSystem());
                        ifc4Interface.getModel().add(coordinateSystem);
                        boundary.setCoordinateSystem(coordinateSystem);
                    }
                    else
                    {
                        coordinateSystem.origin.setValue(space.getCoordinateSystem());
                    }

                    if (matrix != null)
                    {
                        coordinateSystem.setTransformation(matrix);
                    }

                    // The area is set only when the extrusion branch computed a positive value, so
                    // an area already on the boundary survives the other cases.
                    if (volume > 0.0)
                    {
                        boundary.area.setValue(volume, true);
                    }

                    // Outer boundary must be counter clock-wise
                    if (!GeomUtils2D.isCounterClockWise(pointArray))
                    {
                        GeomUtils.reverse(pointArray);
                    }

                    Point[][] holes = null;

                    if (innerCurves != null)
                    {
                        ArrayList<Point[]> arr = new ArrayList<Point[]>(innerCurves.size());
                        for (final IFCCURVE curve : innerCurves)
                        {
                            Point[] pnts = ifc4Interface.getCurvePoints(curve, true);
                            // Curves that give no points are skipped, and if none remain, holes
                            // stays null.
                            if (pnts != null)
                            {
                                // Holes must be clock-wise
                                if (GeomUtils2D.isCounterClockWise(pnts))
                                {
                                    GeomUtils.reverse(pnts);
                                }
                                arr.add(pnts);
                            }
                        }
                        if (!arr.isEmpty())
                        {
                            holes = new Point[arr.size()][];
                            arr.toArray(holes);
                        }
                    }
                    // The name is empty and the transformation null because placement comes from
                    // the boundary's coordinate system set above.
                    final Profile profile = ProfileFactory.createArbitraryProfile("", null, pointArray, holes);
                    boundary.profile.setValue(profile);
                }
            }
        }
    }

    /**
     * Create or update a halfspace.
     * 
     * @param halfspace Halfspace instance or null
     * @param halfspaceSolid IFCHALFSPACESOLID instance
     * @return Halfspace or BoundedHalfspace
     */
    Halfspace updateHalfspace(Halfspace halfspace, final IFCHALFSPACESOLID halfspaceSolid)
    {
        final IFCSURFACE surface = halfspaceSolid.getBaseSurface();
        // Stays true except for boxed halfspaces. It is passed to setRouteRelative and decides
        // below whether matrix is reset.
        boolean relativePlacement = true;
        // From the definition: 'vector lies in the halfplane clipped away from the base surface,
        // multiplied by the length of the vector to where it reaches the clipped surface.'
        final Vector3d vector = new Vector3d(0.0, 0.0, 1.0);
        // points still null at the end yields an unbounded Halfspace; non-null points yield a
        // BoundedHalfspace.
        Point[] points = null;
        // For a base surface that is neither elementary nor a curve-bounded plane, this identity
        // matrix, the origin and +Z are used unchanged.
        TransformationMatrix matrix = new TransformationMatrix();
        Point3d loc = new Point3d();

        if (surface instanceof IFCELEMENTARYSURFACE)
        {
            IFCAXIS2PLACEMENT3D placement = ((IFCELEMENTARYSURFACE) surface).getPosition();

            // Update the location
            loc = ifc4Interface.toPoint(placement.getLocation());

            // And the orientation
            matrix = ifc4Interface.getCoordinateSystem(placement);
            // vector becomes the base surface's local +Z as transformed by its placement matrix.
            matrix.transform(vector);

            if (halfspaceSolid instanceof IFCPOLYGONALBOUNDEDHALFSPACE)
            {
                final IFCPOLYGONALBOUNDEDHALFSPACE bhalfspace = (IFCPOLYGONALBOUNDEDHALFSPACE) halfspaceSolid;
                // Get the polygon boundary points
                placement = bhalfspace.getPosition();

                // Get the transformation
                TransformationMatrix mf = ifc4Interface.getCoordinateSystem(placement);

                // v1 and v2 are the polygon placement's +Z and −Z, the two directions tried when
                // each boundary point is projected.
                final Vector3d v1 = new Vector3d(0.0, 0.0, 1.0);
                final Vector3d v2 = new Vector3d(0.0, 0.0, -1.0);
                // Transform the vectors
                mf.transform(v1);
                mf.transform(v2);

                // Add to the matrix
                matrix.mul(mf);
                // The boundary is sampled with getCurvePoints(…, false), unlike the true used
                // elsewhere, and widened by 1.0 through LayoutPlugin.enlargePolygon before
                // projection.
                final IFCBOUNDEDCURVE boundary = bhalfspace.getPolygonalBoundary();

                // Enlarge the polygon..
                points = LayoutPlugin.enlargePolygon(ifc4Interface.getCurvePoints(boundary, false), 1.0);

                // Each enlarged point is moved by the polygon placement and then intersected with
                // the base plane given by loc and vector along v1. If that returns null, v2 is
                // tried, and if both fail the point keeps its transformed position.
                for (int i = 0; i < points.length; i++)
                {
                    // Transform the points
                    mf.transform(points[i]);
                    // Set z-level
                    Point pi = GeomUtils.linePlaneIntersect3d(loc, vector, points[i], v1);
                    if (pi != null)
                    {
                        points[i] = pi;
                    }
                    else
                    {
                        pi = GeomUtils.linePlaneIntersect3d(loc, vector, points[i], v2);
                        if (pi != null)
                        {
                            points[i] = pi;
                        }
                    }
                }
            }
            else if (halfspaceSolid instanceof IFCBOXEDHALFSPACE)
            {
                final IFCBOXEDHALFSPACE bhalfspace = (IFCBOXEDHALFSPACE) halfspaceSolid;
                final IFCBOUNDINGBOX boundingBox = bhalfspace.getEnclosure();

                // Only the x and y of the enclosure corner are used, and the rectangle lies at z 0
                // in the base surface's frame. For example, corner (1, 2) with xDim 3 and yDim 4
                // gives (1,2), (4,2), (4,6), (1,6).
                final Point corner = ifc4Interface.toPoint(boundingBox.getCorner());
                final double xDim = ifc4Interface.lengthOrZero(boundingBox.getXDim());
                final double yDim = ifc4Interface.lengthOrZero(boundingBox.getYDim());

                // Rectangle of the enclosure in the base plane
                Point[] array =
                    {
                            new Point(corner.x, corner.y, 0.0), //
                            new Point((corner.x + xDim), corner.y, 0.0), //
                            new Point((corner.x + xDim), (corner.y + yDim), 0.0), //
                            new Point(corner.x, (corner.y + yDim), 0.0)
                    };

                // The rectangle is placed by the base surface matrix, the same matrix that stays
                // on the halfspace.
                for (int i = 0; i < array.length; i++)
                {
                    matrix.transform(array[i]);
                }

                points = array;
                // Setting this to false keeps matrix from being reset below and marks the route as
                // not relative.
                relativePlacement = false;

            }
        }

        // This test is separate from the elementary-surface branch above; a curve-bounded plane
        // takes its placement from its basis plane.
        if (surface instanceof IFCCURVEBOUNDEDPLANE)
        {
            final IFCCURVEBOUNDEDPLANE boundedPlane = (IFCCURVEBOUNDEDPLANE) surface;
            IFCAXIS2PLACEMENT3D placement = boundedPlane.getBasisSurface().getPosition();

            // Update the location
            loc = ifc4Interface.toPoint(placement.getLocation());

            // And the orientation
            matrix = ifc4Interface.getCoordinateSystem(placement);
            matrix.transform(vector);

            final IFCCURVE outerCurve = boundedPlane.getOuterBoundary();
            // Get the outer curve points
            points = ifc4Interface.getCurvePoints(outerCurve, true);

            final Point3d min = new Point3d();
            final Point3d max = new Point3d();
            GeomUtils.getBoundingBox(points, min, max);

            // Get center
            double xc = min.x + ((max.x - min.x) / 2.0);
            double yc = min.y + ((max.y - min.y) / 2.0);

            // Expand the points
            for (int i = 0; i < points.length; i++)
            {
                // Each point is scaled by 1.02 about the XY centre of the outline's bounding box
                // before it is transformed; z is not scaled. With x running from 0 to 10, the
                // centre is 5 and x = 10 becomes 5 × 1.02 + 5 = 10.1.
                points[i].x -= xc;
                points[i].y -= yc;

                points[i].x *= 1.02;
                points[i].y *= 1.02;

                points[i].x += xc;
                points[i].y += yc;

                // Transform the points
                matrix.transform(points[i]);
            }
        }

        if (points != null && relativePlacement)
        {
            // The points are already transformed, so the result is not transformed further
            matrix.setIdentity();
        }

        // A true agreement flag flips vector only; loc, matrix and points are not affected.
        if (halfspaceSolid.getAgreementFlag().getBooleanValue())
        {
            vector.negate();
        }

        if (points == null)
        {
            // An existing Halfspace of exactly this class is updated in place. A BoundedHalfspace
            // or any other subclass is deleted and replaced, because the kind needed follows from
            // whether points exist.
            if (halfspace != null && Halfspace.class == halfspace.getClass())
            {
                halfspace.set(vector, loc, matrix);
            }
            else
            {
                if (halfspace != null)
                {
                    halfspace.delete();
                }
                halfspace = new Halfspace(vector, loc, matrix);
            }
        }
        else
        {
            // Likewise, only an exact BoundedHalfspace is reused; anything else is deleted and a
            // new one is built with the points.
            if (halfspace != null && BoundedHalfspace.class == halfspace.getClass())
            {
                ((BoundedHalfspace) halfspace).set(vector, loc, matrix, points);
            }
            else
            {
                if (halfspace != null)
                {
                    halfspace.delete();
                }
                halfspace = new BoundedHalfspace(vector, loc, matrix, points);
            }
        }
        // Applies to both reused and newly created halfspaces.
        halfspace.setRouteRelative(relativePlacement);

        return halfspace;
    }

    /**
     * Create an extrusion from a revolved area solid.
     * 
     * @param object Extrusion instance or null
     * @param revolvedSolid IFCREVOLVEDAREASOLID instance
     * @return Extrusion GEntity
     */
    Extrusion createRevolvedExtrusion(Extrusion object, final IFCREVOLVEDAREASOLID revolvedSolid)
    {
        // A new Extrusion is created only when none is passed; a passed one is updated and
        // returned.
        if (object == null)
        {
            object = new Extrusion();
        }

        // Set the extrusion profile
        setExtrusionProfile(object, null, revolvedSolid.getSweptArea());
        // No local matrix is given to setExtrusionProfile, so the solid's position reaches the
        // extrusion only through this transformation.
        setSweptAreaPlacement(revolvedSolid, object);

        // Get axis 1 placement
        final IFCAXIS1PLACEMENT axis1Placement = revolvedSolid.getAxis();
        final IFCCARTESIANPOINT location = axis1Placement.getLocation();
        final IFCDIRECTION direction = axis1Placement.getAxis();
        final Vector3d loc = new Vector3d(ifc4Interface.toPoint(location));
        // An axis without a direction defaults to the x axis.
        Vector3d axis = new Vector3d(1.0, 0.0, 0.0);

        if (direction != null)
        {
            axis = new Vector3d(ifc4Interface.toDirectionPoint(direction));
        }

        double angle = ifc4Interface.planeAngleValue(revolvedSolid.getAngle());
        // Angles above a full turn are clamped to 2π.
        angle = Math.min(Math.PI * 2.0, angle);

        // check whether the revolution is a full circle
        final boolean rotateRequired = Math.PI * 2.0 - angle < 0.01;

        final int maxSegment = GeomUtils.CIRCLE_POINTS;
        // The segment count grows with the fraction of a full turn but is at least 9; with noSeg 9
        // the route has 11 points.
        final int noSeg = Math.max(9, (int) (angle / (Math.PI * 2.0) * maxSegment));
        final Point[] points = new Point[noSeg + 2];

        final TransformationMatrix transformation = new TransformationMatrix();
        transformation.setTranslation(loc);

        final AxisAngle4d axisAngle = new AxisAngle4d(axis, 0.0);
        for (int i = 0; i < points.length; i++)
        {
            // For a full turn the angles are evenly spaced from 0 to angle over points.length − 1
            // steps, so the last point coincides with the first.
            if (rotateRequired)
            {
                // rotate the flat circle
                axisAngle.angle = angle / (points.length - 1) * (i);
            }
            else
            {
                // A partial revolution gets tiny 0.0002π steps at both ends. With noSeg 9 and
                // angle θ the angles are 0, 0.0002π, θ/8, 2θ/8 and so on up to 7θ/8, then θ −
                // 0.0002π and θ.
                if (i == 0)
                {
                    axisAngle.angle = 0.0;
                }
                else if (i == 1)
                {
                    axisAngle.angle = 0.0002 * Math.PI;
                }
                else if (i == (points.length - 2))
                {
                    axisAngle.angle = angle / (noSeg - 1) * (i - 1);
                    axisAngle.angle -= 0.0002 * Math.PI;
                }
                else if (i == (points.length - 1))
                {
                    axisAngle.angle = angle;
                }
                else
                {
                    axisAngle.angle = angle / (noSeg - 1) * (i - 1);
                }
            }
            transformation.setRotation(axisAngle);
            // (-loc.x, -loc.y, 0) is the origin as seen from the axis location. Rotating it about
            // the axis and translating it by loc sweeps the profile origin around the axis line.
            points[i] = new Point(-loc.x, -loc.y, 0.0);

            transformation.transform(points[i]);
        }
        object.route.setValue(points, true);

        return object;

    }

    /**
     * Set revolved sweptAreaSolid transformation
     * 
     * @param sweptAreaSolid IFCSWEPTAREASOLID instance
     * @param local Extrusion instance
     */
    void setSweptAreaPlacement(final IFCSWEPTAREASOLID sweptAreaSolid, final Extrusion local)
    {
        final IFCAXIS2PLACEMENT3D placement = sweptAreaSolid.getPosition();
        // Without a position, the extrusion's transformation is left as it was.
        if (placement != null)
        {
            local.setTransformation(ifc4Interface.getCoordinateSystem(placement));
        }
    }

    /**
     * Convert an ifc block into an extrusion.
     * 
     * @param entity existing geometry or null
     * @param block IFCBLOCK instance
     * @return Extrusion GEntity
     */
    Extrusion createBlockExtrusion(GEntity entity, final IFCBLOCK block)
    {
        Extrusion object = null;

        // Any existing Extrusion, including a subclass, is reused; other geometry is ignored and
        // not deleted here.
        if (entity instanceof Extrusion)
        {
            object = (Extrusion) entity;
        }
        else
        {
            object = new Extrusion();
        }

        final double xLen = ifc4Interface.lengthValue(block.getXLength());
        final double yLen = ifc4Interface.lengthValue(block.getYLength());
        final double zLen = ifc4Interface.lengthValue(block.getZLength());

        final Vector3d route = new Vector3d(0.0, 0.0, 1.0);
        // A zero z length keeps the unit route (0, 0, 1) instead of giving a zero-length route.
        if (zLen != 0.0)
        {
            route.scale(zLen);
        }

        // The route runs from the origin to the scaled z vector; with zLen 4 it goes from (0,0,0)
        // to (0,0,4).
        Point[] points = new Point[]
            {
                new Point(), new Point(route)
            };
        object.route.setValue(points, true);

        // Build profile
        points = new Point[4];
        // The profile is a rectangle starting at the origin; xLen 2 and yLen 3 give (0,0), (2,0),
        // (2,3), (0,3).
        points[0] = new Point();
        points[1] = new Point(xLen, 0.0, 0.0);
        points[2] = new Point(xLen, yLen, 0.0);
        points[3] = new Point(0.0, yLen, 0.0);

        final Profile profile = ProfileFactory.createArbitraryProfile("", null, // Transformation (local coordinates)
                points, // Outer curve points
                (Point[][]) null // Hole points
        );
        object.profile.setValue(profile);

        // Set block position
        final IFCAXIS2PLACEMENT3D pl = block.getPosition();

        // Without a position, a reused extrusion keeps its existing transformation.
        if (pl != null)
        {
            // Get transformation
            final TransformationMatrix matrix = ifc4Interface.getCoordinateSystem(pl);

            // Set the transformation
            object.setTransformation(matrix);
        }

        return object;
    }

    /**
     * Construct a Csg geometry from an ifc primitive
     * 
     * @param csgParent existing geometry or null
     * @param primitive IFCCSGPRIMITIVE3D instance
     * @return GEntity or null
     */
    GEntity createCsgGeometry(final GEntity csgParent, final IFCCSGPRIMITIVE3D primitive)
    {
        GEntity geometry = null;

        // Only blocks are converted; any other primitive gives null.
        if (primitive instanceof IFCBLOCK)
        {
            final IFCBLOCK block = (IFCBLOCK) primitive;
            geometry = createBlockExtrusion(csgParent, block);
        }

        if (geometry != null)
        {
            // The material is looked up from the primitive itself, and only for geometry that was
            // built.
            final MaterialInfo material = ifc4Interface.getMaterialInfoFromItem(primitive);
            geometry.setImportedMaterialInfo(material);
        }

        return geometry;
    }

}
