/*
 * Converts the parsed IFC4 STEP entity table into entities of the SModel, reusing entities and
 * geometry objects left from an earlier import where their global ids still match. export drives
 * everything in a fixed order. Unit converters are read from the project first. One pass over the
 * table then creates an entity per IFC object, a second builds relations and coordinate system
 * links, and two geometry passes build shapes: products without openings first, then hosts with
 * openings, windows and doors, with mapped representations deferred to geomUtils.processProducts.
 * A last pass adds property sets, material colours, classifications and dimensions. The passes
 * meet only through getModel().getImportedObjects(), keyed by global id, so each relies on what
 * earlier passes created; materials, placements and surface colours are cached in fields, and only
 * the material caches are dropped when export ends.
 */
package com.renlerex.sae.step.ifc4import;

import com.renlerex.ifc.ifc.ENUMERATION;
import com.renlerex.ifc.ifc.INTEGER;
import com.renlerex.ifc.ifc.REAL;
import com.renlerex.ifc.ifc.STRING;
import com.renlerex.ifc.units.AngleUnitConverter;
import com.renlerex.sae.TaskProgressMonitor;
import com.renlerex.sae.geometry.BoundaryRepresentation;
import com.renlerex.sae.geometry.BoundingBox;
import com.renlerex.sae.geometry.CSGSolid;
import com.renlerex.sae.geometry.CoordinateSystem;
import com.renlerex.sae.geometry.Extrusion;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.Halfspace;
import com.renlerex.sae.geometry.MappedGeometry;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.geometry.MultiGeometry;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.RotationMatrix;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.geometry.profile.CompositeProfile;
import com.renlerex.sae.geometry.profile.ParametricProfile;
import com.renlerex.sae.geometry.profile.Profile;
import com.renlerex.sae.geometry.profile.ProfileFactory;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.Relation;
import com.renlerex.sae.renlerex.SBoundedBy;
import com.renlerex.sae.renlerex.SConnectedTo;
import com.renlerex.sae.renlerex.SConnects;
import com.renlerex.sae.renlerex.SConnectsPathElements;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SContainsReferenced;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.SHasGeometry;
import com.renlerex.sae.renlerex.SPartiallyVoids;
import com.renlerex.sae.renlerex.SProvides;
import com.renlerex.sae.renlerex.SType;
import com.renlerex.sae.renlerex.SVoids;
import com.renlerex.sae.renlerex.construction.SBeam;
import com.renlerex.sae.renlerex.construction.SBeamType;
import com.renlerex.sae.renlerex.construction.SBuildingElementPart;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SColumnType;
import com.renlerex.sae.renlerex.construction.SCovering;
import com.renlerex.sae.renlerex.construction.SCoveringType;
import com.renlerex.sae.renlerex.construction.SDiscreteAccessory;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SDoorType;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SFurniture;
import com.renlerex.sae.renlerex.construction.SFurnitureType;
import com.renlerex.sae.renlerex.construction.SGroup;
import com.renlerex.sae.renlerex.construction.SLightFixtureType;
import com.renlerex.sae.renlerex.construction.SMaterial;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SObject;
import com.renlerex.sae.renlerex.construction.SObjectType;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SOpeningType;
import com.renlerex.sae.renlerex.construction.SProduct;
import com.renlerex.sae.renlerex.construction.SRailing;
import com.renlerex.sae.renlerex.construction.SRailingType;
import com.renlerex.sae.renlerex.construction.SRamp;
import com.renlerex.sae.renlerex.construction.SRoof;
import com.renlerex.sae.renlerex.construction.SRoofType;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SSlabType;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SSpaceBoundary;
import com.renlerex.sae.renlerex.construction.SSpaceType;
import com.renlerex.sae.renlerex.construction.SStair;
import com.renlerex.sae.renlerex.construction.SStairType;
import com.renlerex.sae.renlerex.construction.STransportElement;
import com.renlerex.sae.renlerex.construction.SVirtualElement;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWallType;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.renlerex.construction.SWindowType;
import com.renlerex.sae.renlerex.construction.SZone;
import com.renlerex.sae.renlerex.construction.buildingservices.SLightFixture;
import com.renlerex.sae.renlerex.construction.buildingservices.SPort;
import com.renlerex.sae.renlerex.construction.buildingservices.SServes;
import com.renlerex.sae.renlerex.construction.buildingservices.SSystem;
import com.renlerex.sae.renlerex.construction.structure.SAssembly;
import com.renlerex.sae.renlerex.construction.structure.SFastener;
import com.renlerex.sae.renlerex.construction.structure.SFooting;
import com.renlerex.sae.renlerex.construction.structure.SMember;
import com.renlerex.sae.renlerex.construction.structure.SPile;
import com.renlerex.sae.renlerex.construction.structure.SPlate;
import com.renlerex.sae.renlerex.construction.structure.SReinforcingBar;
import com.renlerex.sae.renlerex.construction.structure.SReinforcingMesh;
import com.renlerex.sae.renlerex.construction.structure.STendon;
import com.renlerex.sae.renlerex.construction.structure.STendonAnchor;
import com.renlerex.sae.res.SaeRes;
import com.renlerex.sae.step.StepUnitConverter;
import com.renlerex.sae.step.ifc4.IFC4INVERSEINFORMATION;
import com.renlerex.sae.step.ifc4.IFCANNOTATION;
import com.renlerex.sae.step.ifc4.IFCAPPLICATION;
import com.renlerex.sae.step.ifc4.IFCARCINDEX;
import com.renlerex.sae.step.ifc4.IFCAXIS2PLACEMENT2D;
import com.renlerex.sae.step.ifc4.IFCAXIS2PLACEMENT3D;
import com.renlerex.sae.step.ifc4.IFCAXIS2PLACEMENT;
import com.renlerex.sae.step.ifc4.IFCBEAM;
import com.renlerex.sae.step.ifc4.IFCBLOCK;
import com.renlerex.sae.step.ifc4.IFCBOOLEAN;
import com.renlerex.sae.step.ifc4.IFCBOOLEANOPERAND;
import com.renlerex.sae.step.ifc4.IFCBOOLEANOPERATOR;
import com.renlerex.sae.step.ifc4.IFCBOOLEANRESULT;
import com.renlerex.sae.step.ifc4.IFCBOUNDINGBOX;
import com.renlerex.sae.step.ifc4.IFCBUILDING;
import com.renlerex.sae.step.ifc4.IFCBUILDINGELEMENT;
import com.renlerex.sae.step.ifc4.IFCBUILDINGELEMENTPART;
import com.renlerex.sae.step.ifc4.IFCBUILDINGELEMENTPROXY;
import com.renlerex.sae.step.ifc4.IFCBUILDINGSTOREY;
import com.renlerex.sae.step.ifc4.IFCCARTESIANPOINT;
import com.renlerex.sae.step.ifc4.IFCCARTESIANPOINTLIST2D;
import com.renlerex.sae.step.ifc4.IFCCARTESIANPOINTLIST3D;
import com.renlerex.sae.step.ifc4.IFCCARTESIANTRANSFORMATIONOPERATOR2DNONUNIFORM;
import com.renlerex.sae.step.ifc4.IFCCARTESIANTRANSFORMATIONOPERATOR3D;
import com.renlerex.sae.step.ifc4.IFCCARTESIANTRANSFORMATIONOPERATOR3DNONUNIFORM;
import com.renlerex.sae.step.ifc4.IFCCARTESIANTRANSFORMATIONOPERATOR;
import com.renlerex.sae.step.ifc4.IFCCIRCLE;
import com.renlerex.sae.step.ifc4.IFCCLASSIFICATION;
import com.renlerex.sae.step.ifc4.IFCCLASSIFICATIONREFERENCE;
import com.renlerex.sae.step.ifc4.IFCCLASSIFICATIONREFERENCESELECT;
import com.renlerex.sae.step.ifc4.IFCCLASSIFICATIONSELECT;
import com.renlerex.sae.step.ifc4.IFCCOLOURRGB;
import com.renlerex.sae.step.ifc4.IFCCOLUMN;
import com.renlerex.sae.step.ifc4.IFCCOMPOSITECURVE;
import com.renlerex.sae.step.ifc4.IFCCOMPOSITECURVESEGMENT;
import com.renlerex.sae.step.ifc4.IFCCONIC;
import com.renlerex.sae.step.ifc4.IFCCONVERSIONBASEDUNIT;
import com.renlerex.sae.step.ifc4.IFCCOVERING;
import com.renlerex.sae.step.ifc4.IFCCSGPRIMITIVE3D;
import com.renlerex.sae.step.ifc4.IFCCSGSELECT;
import com.renlerex.sae.step.ifc4.IFCCSGSOLID;
import com.renlerex.sae.step.ifc4.IFCCURTAINWALL;
import com.renlerex.sae.step.ifc4.IFCCURVE;
import com.renlerex.sae.step.ifc4.IFCCURVESTYLE;
import com.renlerex.sae.step.ifc4.IFCDEFINITIONSELECT;
import com.renlerex.sae.step.ifc4.IFCDIMENSIONALEXPONENTS;
import com.renlerex.sae.step.ifc4.IFCDIRECTION;
import com.renlerex.sae.step.ifc4.IFCDISCRETEACCESSORY;
import com.renlerex.sae.step.ifc4.IFCDISTRIBUTIONELEMENT;
import com.renlerex.sae.step.ifc4.IFCDISTRIBUTIONPORT;
import com.renlerex.sae.step.ifc4.IFCDOOR;
import com.renlerex.sae.step.ifc4.IFCDOORSTYLE;
import com.renlerex.sae.step.ifc4.IFCELEMENT;
import com.renlerex.sae.step.ifc4.IFCELEMENTARYSURFACE;
import com.renlerex.sae.step.ifc4.IFCELEMENTASSEMBLY;
import com.renlerex.sae.step.ifc4.IFCELLIPSE;
import com.renlerex.sae.step.ifc4.IFCEXTRUDEDAREASOLID;
import com.renlerex.sae.step.ifc4.IFCFACEBASEDSURFACEMODEL;
import com.renlerex.sae.step.ifc4.IFCFACETEDBREP;
import com.renlerex.sae.step.ifc4.IFCFASTENER;
import com.renlerex.sae.step.ifc4.IFCFEATUREELEMENTSUBTRACTION;
import com.renlerex.sae.step.ifc4.IFCFILLAREASTYLE;
import com.renlerex.sae.step.ifc4.IFCFLOWDIRECTIONENUM;
import com.renlerex.sae.step.ifc4.IFCFOOTING;
import com.renlerex.sae.step.ifc4.IFCFURNISHINGELEMENT;
import com.renlerex.sae.step.ifc4.IFCFURNITURE;
import com.renlerex.sae.step.ifc4.IFCGEOMETRICSET;
import com.renlerex.sae.step.ifc4.IFCGEOMETRICSETSELECT;
import com.renlerex.sae.step.ifc4.IFCGLOBALLYUNIQUEID;
import com.renlerex.sae.step.ifc4.IFCGRID;
import com.renlerex.sae.step.ifc4.IFCGRIDAXIS;
import com.renlerex.sae.step.ifc4.IFCGRIDPLACEMENT;
import com.renlerex.sae.step.ifc4.IFCGRIDPLACEMENTDIRECTIONSELECT;
import com.renlerex.sae.step.ifc4.IFCGROUP;
import com.renlerex.sae.step.ifc4.IFCHALFSPACESOLID;
import com.renlerex.sae.step.ifc4.IFCIDENTIFIER;
import com.renlerex.sae.step.ifc4.IFCINDEXEDPOLYCURVE;
import com.renlerex.sae.step.ifc4.IFCLABEL;
import com.renlerex.sae.step.ifc4.IFCLENGTHMEASURE;
import com.renlerex.sae.step.ifc4.IFCLINE;
import com.renlerex.sae.step.ifc4.IFCLINEINDEX;
import com.renlerex.sae.step.ifc4.IFCLOCALPLACEMENT;
import com.renlerex.sae.step.ifc4.IFCMAPPEDITEM;
import com.renlerex.sae.step.ifc4.IFCMATERIAL;
import com.renlerex.sae.step.ifc4.IFCMATERIALDEFINITIONREPRESENTATION;
import com.renlerex.sae.step.ifc4.IFCMATERIALLAYER;
import com.renlerex.sae.step.ifc4.IFCMATERIALLAYERSET;
import com.renlerex.sae.step.ifc4.IFCMATERIALLAYERSETUSAGE;
import com.renlerex.sae.step.ifc4.IFCMATERIALLIST;
import com.renlerex.sae.step.ifc4.IFCMATERIALSELECT;
import com.renlerex.sae.step.ifc4.IFCMEASUREWITHUNIT;
import com.renlerex.sae.step.ifc4.IFCMEMBER;
import com.renlerex.sae.step.ifc4.IFCNAMEDUNIT;
import com.renlerex.sae.step.ifc4.IFCNORMALISEDRATIOMEASURE;
import com.renlerex.sae.step.ifc4.IFCOBJECT;
import com.renlerex.sae.step.ifc4.IFCOBJECTDEFINITION;
import com.renlerex.sae.step.ifc4.IFCOBJECTPLACEMENT;
import com.renlerex.sae.step.ifc4.IFCOCCUPANT;
import com.renlerex.sae.step.ifc4.IFCOPENINGELEMENT;
import com.renlerex.sae.step.ifc4.IFCOWNERHISTORY;
import com.renlerex.sae.step.ifc4.IFCPARAMETERVALUE;
import com.renlerex.sae.step.ifc4.IFCPHYSICALORVIRTUALENUM;
import com.renlerex.sae.step.ifc4.IFCPILE;
import com.renlerex.sae.step.ifc4.IFCPLACEMENT;
import com.renlerex.sae.step.ifc4.IFCPLANEANGLEMEASURE;
import com.renlerex.sae.step.ifc4.IFCPLATE;
import com.renlerex.sae.step.ifc4.IFCPOINT;
import com.renlerex.sae.step.ifc4.IFCPOLYLINE;
import com.renlerex.sae.step.ifc4.IFCPORT;
import com.renlerex.sae.step.ifc4.IFCPOSITIVELENGTHMEASURE;
import com.renlerex.sae.step.ifc4.IFCPRESENTATIONSTYLE;
import com.renlerex.sae.step.ifc4.IFCPRESENTATIONSTYLEASSIGNMENT;
import com.renlerex.sae.step.ifc4.IFCPRESENTATIONSTYLESELECT;
import com.renlerex.sae.step.ifc4.IFCPRODUCT;
import com.renlerex.sae.step.ifc4.IFCPRODUCTREPRESENTATION;
import com.renlerex.sae.step.ifc4.IFCPROFILEDEF;
import com.renlerex.sae.step.ifc4.IFCPROJECT;
import com.renlerex.sae.step.ifc4.IFCPROPERTY;
import com.renlerex.sae.step.ifc4.IFCPROPERTYSET;
import com.renlerex.sae.step.ifc4.IFCPROPERTYSETDEFINITIONSELECT;
import com.renlerex.sae.step.ifc4.IFCPROPERTYSINGLEVALUE;
import com.renlerex.sae.step.ifc4.IFCRAILING;
import com.renlerex.sae.step.ifc4.IFCRAMP;
import com.renlerex.sae.step.ifc4.IFCRAMPFLIGHT;
import com.renlerex.sae.step.ifc4.IFCRATIOMEASURE;
import com.renlerex.sae.step.ifc4.IFCREAL;
import com.renlerex.sae.step.ifc4.IFCREINFORCINGBAR;
import com.renlerex.sae.step.ifc4.IFCREINFORCINGMESH;
import com.renlerex.sae.step.ifc4.IFCRELAGGREGATES;
import com.renlerex.sae.step.ifc4.IFCRELASSIGNSTOGROUP;
import com.renlerex.sae.step.ifc4.IFCRELASSOCIATES;
import com.renlerex.sae.step.ifc4.IFCRELASSOCIATESCLASSIFICATION;
import com.renlerex.sae.step.ifc4.IFCRELASSOCIATESMATERIAL;
import com.renlerex.sae.step.ifc4.IFCRELATIONSHIP;
import com.renlerex.sae.step.ifc4.IFCRELCONNECTS;
import com.renlerex.sae.step.ifc4.IFCRELCONNECTSELEMENTS;
import com.renlerex.sae.step.ifc4.IFCRELCONNECTSPATHELEMENTS;
import com.renlerex.sae.step.ifc4.IFCRELCONNECTSPORTS;
import com.renlerex.sae.step.ifc4.IFCRELCONNECTSPORTTOELEMENT;
import com.renlerex.sae.step.ifc4.IFCRELCONTAINEDINSPATIALSTRUCTURE;
import com.renlerex.sae.step.ifc4.IFCRELCOVERSBLDGELEMENTS;
import com.renlerex.sae.step.ifc4.IFCRELDECOMPOSES;
import com.renlerex.sae.step.ifc4.IFCRELDEFINES;
import com.renlerex.sae.step.ifc4.IFCRELDEFINESBYPROPERTIES;
import com.renlerex.sae.step.ifc4.IFCRELDEFINESBYTYPE;
import com.renlerex.sae.step.ifc4.IFCRELFILLSELEMENT;
import com.renlerex.sae.step.ifc4.IFCRELSERVICESBUILDINGS;
import com.renlerex.sae.step.ifc4.IFCRELSPACEBOUNDARY;
import com.renlerex.sae.step.ifc4.IFCRELVOIDSELEMENT;
import com.renlerex.sae.step.ifc4.IFCREPRESENTATION;
import com.renlerex.sae.step.ifc4.IFCREPRESENTATIONITEM;
import com.renlerex.sae.step.ifc4.IFCREPRESENTATIONMAP;
import com.renlerex.sae.step.ifc4.IFCREVOLVEDAREASOLID;
import com.renlerex.sae.step.ifc4.IFCROOF;
import com.renlerex.sae.step.ifc4.IFCROOT;
import com.renlerex.sae.step.ifc4.IFCSEGMENTINDEXSELECT;
import com.renlerex.sae.step.ifc4.IFCSHAPEREPRESENTATION;
import com.renlerex.sae.step.ifc4.IFCSHELLBASEDSURFACEMODEL;
import com.renlerex.sae.step.ifc4.IFCSIPREFIX;
import com.renlerex.sae.step.ifc4.IFCSITE;
import com.renlerex.sae.step.ifc4.IFCSIUNIT;
import com.renlerex.sae.step.ifc4.IFCSIUNITNAME;
import com.renlerex.sae.step.ifc4.IFCSLAB;
import com.renlerex.sae.step.ifc4.IFCSPACE;
import com.renlerex.sae.step.ifc4.IFCSPACEBOUNDARYSELECT;
import com.renlerex.sae.step.ifc4.IFCSPATIALELEMENT;
import com.renlerex.sae.step.ifc4.IFCSTAIR;
import com.renlerex.sae.step.ifc4.IFCSTAIRFLIGHT;
import com.renlerex.sae.step.ifc4.IFCSTYLEASSIGNMENTSELECT;
import com.renlerex.sae.step.ifc4.IFCSTYLEDITEM;
import com.renlerex.sae.step.ifc4.IFCSURFACE;
import com.renlerex.sae.step.ifc4.IFCSURFACECURVESWEPTAREASOLID;
import com.renlerex.sae.step.ifc4.IFCSURFACESTYLE;
import com.renlerex.sae.step.ifc4.IFCSURFACESTYLEELEMENTSELECT;
import com.renlerex.sae.step.ifc4.IFCSURFACESTYLERENDERING;
import com.renlerex.sae.step.ifc4.IFCSURFACESTYLESHADING;
import com.renlerex.sae.step.ifc4.IFCSWEPTAREASOLID;
import com.renlerex.sae.step.ifc4.IFCSWEPTDISKSOLID;
import com.renlerex.sae.step.ifc4.IFCSYSTEM;
import com.renlerex.sae.step.ifc4.IFCTENDON;
import com.renlerex.sae.step.ifc4.IFCTENDONANCHOR;
import com.renlerex.sae.step.ifc4.IFCTEXTSTYLE;
import com.renlerex.sae.step.ifc4.IFCTRANSPORTELEMENT;
import com.renlerex.sae.step.ifc4.IFCTRIANGULATEDFACESET;
import com.renlerex.sae.step.ifc4.IFCTRIMMEDCURVE;
import com.renlerex.sae.step.ifc4.IFCTRIMMINGPREFERENCE;
import com.renlerex.sae.step.ifc4.IFCTYPEOBJECT;
import com.renlerex.sae.step.ifc4.IFCUNIT;
import com.renlerex.sae.step.ifc4.IFCUNITENUM;
import com.renlerex.sae.step.ifc4.IFCVALUE;
import com.renlerex.sae.step.ifc4.IFCVECTOR;
import com.renlerex.sae.step.ifc4.IFCVIRTUALELEMENT;
import com.renlerex.sae.step.ifc4.IFCVIRTUALGRIDINTERSECTION;
import com.renlerex.sae.step.ifc4.IFCWALL;
import com.renlerex.sae.step.ifc4.IFCWINDOW;
import com.renlerex.sae.step.ifc4.IFCWINDOWSTYLE;
import com.renlerex.sae.step.ifc4.IFCZONE;
import com.renlerex.sae.step.model.Ifc4Model;
import com.renlerex.sae.step.res.Ifc2xInterfaceMessages;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.classificationplugin.ClassificationReference;
import com.renlerex.saf.plugins.ifcplugin.IfcFactory;
import com.renlerex.saf.plugins.ifcplugin.StepInterface;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.statusplugin.StatusPlugin;
import com.renlerex.sai.geometry.CsgOperationEnum;
import com.renlerex.sai.geometry.ISolid;
import com.renlerex.util.extensions.ExtensionInterface;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imports an IFC4 STEP model into the SModel through several passes over the same entity table.
 * Each pass depends on what the earlier passes created.
 *
 * Model interface plug-in which converts IFC4 STEP file input to an SAE model.
 *
 * Imports IFC4 product shapes and surface colours into geometry entities, reusing a product's
 * current geometry objects where the new shape can take their place.
 *
 * Imports IFC4 STEP models into the SAE model.
 */
@ExtensionInterface
public class Ifc4Interface extends StepInterface
{

  /**
   * The property set names
   *
   */

  static final ResourceBundle propertySetBundle = 
    ResourceBundle.getBundle("com.renlerex.sae.step.res.CommonPropertySetsByClasses");

  static private final Logger logger = LoggerFactory.getLogger(Ifc4Interface.class);

  /**
   * Helper class for transferring architectural structure entity data.
   */
  final Ifc4ArchStructUtils archStructUtils = new Ifc4ArchStructUtils(this);
  /**
   * Handles IFC distribution elements in the first pass of export and the grouping of IFC systems
   * in the relationship pass.
   */
  private final BuildingServicesImporter buildingServicesImporter = new BuildingServicesImporter(this);
  /**
   * Despite its name this is the property importer. export uses it to strip IFC properties after
   * the geometry passes and then to add property sets, type property sets and window, door, rebar,
   * mesh and tendon dimensions in the last pass. getStringTypeSafeValue uses it to format
   * non-string values.
   */
  private final Ifc4PropertyImporter placementUtils = new Ifc4PropertyImporter(this);
  /**
   * Builds the parametric door and window geometry that getProductParametricShape returns for
   * products typed by a door or window style.
   */
  private final OpeningGeometryBuilder relationHelper = new OpeningGeometryBuilder(this);
  /**
   * Helper class for transferring geometry.
   */
  final Ifc4GeomUtils geomUtils = new Ifc4GeomUtils(this);
  
  /**
   * Scratch set for groupObjects, which fills it with a member's current groups and clears it
   * afterwards. Because it is static, every instance of this class shares the one set.
   */
  private static final SortedSet<SEntity> relatedScratchSet = new TreeSet<SEntity>();
  
  /**
   * Cache of imported material lists, keyed by a hash of the material definition.
   */
  protected transient HashMap <Integer, List<SMaterial>> materialLayerSetMap = null;
  
  /**
   * Cache of imported materials by their IFC material.
   */
  protected transient HashMap <IFCMATERIAL, SMaterial> materialMap = null;
  
  /**
   * Set by exportApplication from the owning application's name and read through
   * isCleanDuplicates; it keeps its previous value, false at first, when no root in the file has
   * an owner history.
   */
  private boolean cleanDuplicates = false;
  
  // Cache used for looking up identical materials.
  private HashMap entityCache = new HashMap();
  /**
   * Hashtable to provide pointer to the import result local coordinate system for corresponding ifcobject placement.
   *  Intended to help multiple references to the same object placement.
   */
  private HashMap entityMap = new HashMap(1001);

	/**
	 * Loaded from the same bundle name as propertySetBundle; getReferencePropertyValue reads its
	 * common property set names through propertySetBundle.
	 */
	static final ResourceBundle commonPropertySets =
		ResourceBundle.getBundle("com.renlerex.sae.step.res.CommonPropertySetsByClasses");

    
  

  /**
   * Hands the schema file name to StepInterface; the model instance that holds the parsed entities
   * is made separately by createStepModel.
   */
  public Ifc4Interface()
  {
    super("IFC4.sch");
  }

  
  /**
   * Supplies the IFC4 model that stepModel holds; export, the shape lookups and
   * importIfcCoordinateSystem all read instances from it through getIdToInstances.
   */
  @Override
  public void createStepModel()
  {
    stepModel = new Ifc4Model();
  }

  
  /**
   * Gives helpers access to the property importer kept in placementUtils.
   */
  public Ifc4PropertyImporter getPropertySetUtils() {
    return placementUtils;
  }

  

  // Imports one product's geometry; a failure is logged and only that product is skipped.
  void importProductGeometryLogged(IFCPRODUCT product) {
    try {
      geomUtils.importProductGeometry(product);
    } catch (Exception ex) {
      // With the exception passed after the two placeholder values, SLF4J fills the placeholders
      // with the class name and global id and logs the stack trace as well.
      logger.error("Problem creating geometry of {}, {}", product.getClass().getSimpleName(),
          product.getGlobalId().getStringValue(), ex);
    }
  }

  // Updates the monitor and status bar; for large totals only on every hundredth step.
  private void reportProgress(TaskProgressMonitor monitor, int value, int max) {
    // Below 100 steps every call is shown; from 100 on only every (max / 100)-th value, so with
    // max 5000 the monitor moves at 0, 50, 100 and so on. In that branch max / 100 is at least 1,
    // so the modulo never divides by zero.
    if (max < 100) {
      monitor.setProgress(value, max);
      // The percentage is truncated toward zero by the int cast: value 250 of max 5000 shows 5.
      StatusPlugin.getInstance().setStatus(monitor.getMessage() + "...", (int) (100.0 * value / max));
    } else if ((value % (max / 100)) == 0) {
      monitor.setProgress(value, max);
	  StatusPlugin.getInstance().setStatus(monitor.getMessage() + "...", (int) (100.0 * value / max));
    }
  }

    /**
     * Runs the whole import as passes over the STEP entity table and ends with unresolved products
     * removed and caches cleared. Each pass needs what the passes before it created: relations
     * need the entities, geometry needs coordinate systems and relations such as SFills and
     * SDecomposes, and material colours need the geometry. Despite its name it reads from the STEP
     * model into the SModel; parent is only handed to the progress monitor.
     */
    @Override
    @SuppressFBWarnings("CC_CYCLOMATIC_COMPLEXITY")
    public void export( Component parent, IfcFactory factory )
    {
        long startTime = System.currentTimeMillis();
        // Must run first. lengthValue, areaValue, volumeValue and the plane angle conversions used
        // by every later pass read the converter fields this sets from the project's units.
        refreshUnitConverters();
        // One monitor task per stage; each pass below calls moveToNextTask before it starts.
        int exportStepCount = 6;
        TaskProgressMonitor progressMonitor = new TaskProgressMonitor( parent,
            Ifc2xInterfaceMessages.getString( "Ifc2xInterface.OpeningBIM" ), exportStepCount );

        Object[][] inverseAttributes = IFC4INVERSEINFORMATION.inverseAttributes;
        // Inverse attributes are set up only when the generated table exists. The passes below
        // read inverse lists such as getIsTypedBy, getHasOpenings, getIsDefinedBy and
        // getFillsVoids.
        if ( inverseAttributes != null )
        {
            stepModel.initInverse( progressMonitor.getBoundedRangeModel(), inverseAttributes );
        }

        // Clears what geomUtils holds from an earlier run before any product geometry is built; it
        // is reset again once the unresolved products have been handled.
        geomUtils.reset();

        Object element;
        IFCPRODUCT ifcproduct;
        // Every pass enumerates this same table. Hashtable enumeration order is not the file
        // order, so no pass may assume that one entity is reached before another; work that needs
        // another entity's result is done in a later pass instead.
        Hashtable elements = stepModel.getIdToInstances();
        int expectedCount = elements.size();
        int count = 0;
        SModel model = getModel();
        // Deletes entities of an earlier import whose id no longer maps to an IFC object in this
        // table, before the first pass creates or refreshes the others.
        removeUnmatchedImports( model.getImportedObjects(), elements );
        // Owner history and owning application come from the first IFCROOT reached that has an
        // owner history; after that, first turns false and later roots are not checked.
        boolean first = true;
        progressMonitor.moveToNextTask();
        // First pass: create one SModel entity per IFC object and give it its label, tag,
        // predefined type, placement and named type.
        for ( Enumeration enumeration = elements.elements(); enumeration.hasMoreElements(); )
        {
            element = enumeration.nextElement();
            try
            {
                reportProgress( progressMonitor, count++, expectedCount );

                if ( element instanceof IFCROOT )
                {
                    IFCROOT ifcroot = (IFCROOT) element;
                    // Every later lookup goes through the global id, so a root without one is
                    // given a generated id here, before any entity is created from it.
                    if ( ifcroot.getGlobalId() == null )
                    {
                        String uid = getQuotedGloballyUniqueId();
                        logger.warn( "Global Id missing: {} Generated id: {}",
                            element.getClass().getName(), uid );
                        ifcroot.setGlobalId( new IFCGLOBALLYUNIQUEID( uid ) );
                    }
                }

                if ( first )
                {
                    if ( element instanceof IFCROOT )
                    {
                        IFCOWNERHISTORY ifcownerhistory = ( (IFCROOT) element ).getOwnerHistory();
                        if ( ifcownerhistory != null )
                        {
                            first = false;
                            exportApplication( ifcownerhistory.getOwningApplication() );
                            archStructUtils.importIfcOwnerHistory( ifcownerhistory );
                        }
                    }
                }

                // Only the first matching branch runs, so a subtype must be tested before a
                // supertype that has its own branch; roots matched by no branch still reach
                // importIfcRoot below.
                if ( element instanceof IFCPROJECT )
                {
                    archStructUtils.importIfcProject( (IFCPROJECT) element );
                }
                else if ( element instanceof IFCSITE )
                {
                    archStructUtils.importIfcSite( (IFCSITE) element );
                }
                else if ( element instanceof IFCBUILDING )
                {
                    archStructUtils.importIfcBuilding( (IFCBUILDING) element );
                }
                else if ( element instanceof IFCSYSTEM && !( element instanceof IFCZONE ) )
                {
                    // The IFCZONE exclusion sends zones on to the SZone branch below instead of
                    // making them systems.
                    importObjectDefinitionSimple( (IFCSYSTEM) element, SSystem.class );
                }
                else if ( element instanceof IFCZONE )
                {
                    importObjectDefinitionSimple( (IFCOBJECT) element, SZone.class );
                }
                else if ( element instanceof IFCGROUP && element.getClass() == IFCGROUP.class )
                {
                    // Only an object of exactly the IFCGROUP class becomes an SGroup; subtypes of
                    // IFCGROUP not matched above get no entity from this chain.
                    importObjectDefinitionSimple( (IFCOBJECT) element, SGroup.class );
                }
                else if ( element instanceof IFCBUILDINGSTOREY )
                {
                    archStructUtils.importIfcBuildingStorey( (IFCBUILDINGSTOREY) element );
                }
                else if ( element instanceof IFCWALL || element instanceof IFCCURTAINWALL )
                {
                    // Walls and curtain walls share the building element import.
                    archStructUtils.importIfcBuildingElement( (IFCBUILDINGELEMENT) element );
                }
                else if ( element instanceof IFCBEAM )
                {
                    importObjectDefinitionSimple( (IFCOBJECT) element, SBeam.class );
                }
                else if ( element instanceof IFCCOLUMN )
                {
                    importObjectDefinitionSimple( (IFCOBJECT) element, SColumn.class );
                }
                else if ( element instanceof IFCSLAB )
                {
                    archStructUtils.importIfcSlab( (IFCSLAB) element );
                }
                else if ( element instanceof IFCOPENINGELEMENT )
                {
                    importObjectDefinitionSimple( (IFCOPENINGELEMENT) element, SOpening.class );
                }
                else if ( element instanceof IFCDOOR )
                {
                    archStructUtils.importIfcDoor( (IFCDOOR) element );
                }
                else if ( element instanceof IFCWINDOW )
                {
                    importObjectDefinitionSimple( (IFCWINDOW) element, SWindow.class );
                }
                else if ( element instanceof IFCSPACE )
                {
                    archStructUtils.importIfcSpace( (IFCSPACE) element );
                }
                else if ( element instanceof IFCDISTRIBUTIONELEMENT )
                {
                    // Distribution elements of every kind go to the building services importer.
                    buildingServicesImporter.convertElement( (IFCDISTRIBUTIONELEMENT) element );
                }
                else if ( element instanceof IFCFURNITURE )
                {
                    importObjectDefinitionSimple( (IFCFURNITURE) element, SFurniture.class );
                }
                else if ( element instanceof IFCFURNISHINGELEMENT )
                {
                    importObjectDefinitionSimple( (IFCOBJECT) element, SFurniture.class );
                }
                else if ( element instanceof IFCSTAIR || element instanceof IFCSTAIRFLIGHT )
                {
                    // Stairs and stair flights both become SStair.
                    importObjectDefinitionSimple( (IFCBUILDINGELEMENT) element, SStair.class );
                }
                else if ( element instanceof IFCRAILING )
                {
                    IFCRAILING railing = (IFCRAILING) element;
                    // importObjectDefinition stores the string of the predefined type on the
                    // entity; the simple variant used by the other branches stores null.
                    importObjectDefinition( railing, SRailing.class, railing.getPredefinedType() );
                }
                else if ( element instanceof IFCRAMP || element instanceof IFCRAMPFLIGHT )
                {
                    importObjectDefinitionSimple( (IFCPRODUCT) element, SRamp.class );
                }
                else if ( element instanceof IFCBUILDINGELEMENTPROXY )
                {
                    importObjectDefinitionSimple( (IFCBUILDINGELEMENTPROXY) element,
                        SObject.class );
                }
                else if ( element instanceof IFCROOF )
                {
                    importObjectDefinitionSimple( (IFCROOF) element, SRoof.class );
                }
                else if ( element instanceof IFCPILE )
                {
                    IFCPILE pile = (IFCPILE) element;
                    importObjectDefinition( pile, SPile.class, pile.getPredefinedType() );
                }
                else if ( element instanceof IFCMEMBER )
                {
                    importObjectDefinitionSimple( (IFCOBJECT) element, SMember.class );
                }
                else if ( element instanceof IFCFOOTING )
                {
                    IFCFOOTING footing = (IFCFOOTING) element;
                    importObjectDefinition( footing, SFooting.class, footing.getPredefinedType() );
                }
                else if ( element instanceof IFCPLATE )
                {
                    importObjectDefinitionSimple( (IFCOBJECT) element, SPlate.class );
                }
                else if ( element instanceof IFCGRID )
                {
                    archStructUtils.importIfcGrid( (IFCGRID) element );
                }
                else if ( element instanceof IFCCOVERING )
                {
                    archStructUtils.importIfcCovering( (IFCCOVERING) element );
                }
                else if ( element instanceof IFCBUILDINGELEMENTPART )
                {
                    importObjectDefinitionSimple( (IFCOBJECT) element, SBuildingElementPart.class );
                }
                else if ( element instanceof IFCDISCRETEACCESSORY )
                {
                    importObjectDefinitionSimple( (IFCOBJECT) element, SDiscreteAccessory.class );
                }
                else if ( element instanceof IFCVIRTUALELEMENT )
                {
                    importObjectDefinitionSimple( (IFCOBJECT) element, SVirtualElement.class );
                }
                else if ( element instanceof IFCOCCUPANT )
                {
                    archStructUtils.importIfcOccupant( (IFCOCCUPANT) element );
                }
                else if ( element instanceof IFCTRANSPORTELEMENT )
                {
                    importObjectDefinitionSimple( (IFCTRANSPORTELEMENT) element,
                        STransportElement.class );
                }
                else if ( element instanceof IFCELEMENTASSEMBLY )
                {
                    IFCELEMENTASSEMBLY assembly = (IFCELEMENTASSEMBLY) element;
                    importObjectDefinition( assembly, SAssembly.class,
                        assembly.getPredefinedType() );
                }
                else if ( element instanceof IFCREINFORCINGBAR )
                {
                    importObjectDefinitionSimple( (IFCREINFORCINGBAR) element,
                        SReinforcingBar.class );
                }
                else if ( element instanceof IFCREINFORCINGMESH )
                {
                    importObjectDefinitionSimple( (IFCREINFORCINGMESH) element,
                        SReinforcingMesh.class );
                }
                else if ( element instanceof IFCTENDONANCHOR )
                {
                    importObjectDefinitionSimple( (IFCTENDONANCHOR) element, STendonAnchor.class );
                }
                else if ( element instanceof IFCTENDON )
                {
                    IFCTENDON tendon = (IFCTENDON) element;
                    importObjectDefinition( tendon, STendon.class, tendon.getPredefinedType() );
                }
                else if ( element instanceof IFCFASTENER )
                {
                    importObjectDefinitionSimple( (IFCFASTENER) element, SFastener.class );
                }
                else if ( element instanceof IFCPRODUCT )
                {
                    // Catch-all: any product not matched above becomes a plain SObject, so a
                    // branch for a new product class must be placed above this one.
                    importObjectDefinitionSimple( (IFCOBJECT) element, SObject.class );
                }
                else if ( element instanceof IFCANNOTATION )
                {
                    // Annotations are kept out of the model
                }

                // Runs for every root after the branch above, so it sees the entity that branch
                // may have just created.
                if ( element instanceof IFCROOT )
                {
                    archStructUtils.importIfcRoot( (IFCROOT) element );
                }

                // Needs the entity created above, found by global id; a product for which no
                // entity exists gets no type.
                if ( element instanceof IFCPRODUCT )
                {
                    importTypeFromProduct( (IFCPRODUCT) element );
                }
            }
            catch ( Exception ex )
            {
                // A failure prints its stack trace and affects only this entity; the pass carries
                // on with the next one.
                ex.printStackTrace();
            }
        }


        // RELATIONSHIPS:
        count = 0;
        // Second pass: link coordinate systems and turn IFC relationships into SModel relations
        // between the entities made by the first pass.
        progressMonitor.moveToNextTask();
        for ( Enumeration enumeration = elements.elements(); enumeration.hasMoreElements(); )
        {
            element = enumeration.nextElement();
            try
            {
                reportProgress( progressMonitor, count++, expectedCount );

                // For products only the placement link is made here. createRelation and
                // relateEntitiesFromVector below skip any side whose id has no imported entity.
                if ( element instanceof IFCPRODUCT )
                {
                    ifcproduct = (IFCPRODUCT) element;
                    exportCoordinateSystemRelation( ifcproduct );
                }
                else if ( element instanceof IFCRELCONNECTS )
                {
                    if ( element instanceof IFCRELCONTAINEDINSPATIALSTRUCTURE )
                    {
                        exportIfcRelContainedInSpatialStructure(
                            (IFCRELCONTAINEDINSPATIALSTRUCTURE) element );
                    }
                    else if ( element instanceof IFCRELFILLSELEMENT )
                    {
                        exportIfcRelFillsElement( (IFCRELFILLSELEMENT) element );
                    }
                    else if ( element instanceof IFCRELSPACEBOUNDARY )
                    {
                        exportIfcRelSpaceBoundary( (IFCRELSPACEBOUNDARY) element );
                    }
                    else if ( element instanceof IFCRELCONNECTSPATHELEMENTS )
                    {
                        exportIfcRelConnectsPathElements( (IFCRELCONNECTSPATHELEMENTS) element );
                    }
                    else if ( element instanceof IFCRELCONNECTSPORTTOELEMENT )
                    {
                        exportIfcRelConnectsPortToElement( (IFCRELCONNECTSPORTTOELEMENT) element );
                    }
                    else if ( element instanceof IFCRELCOVERSBLDGELEMENTS )
                    {
                        exportIfcRelCoversBldgElements( (IFCRELCOVERSBLDGELEMENTS) element );
                    }
                    else if ( element instanceof IFCRELCONNECTSELEMENTS )
                    {
                        // Path connections are tested above this more general check, so they get
                        // SConnectsPathElements rather than SConnects.
                        exportIfcRelConnectsElements( (IFCRELCONNECTSELEMENTS) element );
                    }
                    else if ( element instanceof IFCRELSERVICESBUILDINGS )
                    {
                        exportIfcRelServicesBuildings( (IFCRELSERVICESBUILDINGS) element );
                    }
                }
                else if ( element instanceof IFCRELASSOCIATES )
                {
                    // Material lists and thickness are set here; the last pass reads the same
                    // relations again for surface colour, once geometry exists.
                    if ( element instanceof IFCRELASSOCIATESMATERIAL )
                    {
                        exportIfcRelAssociatesMaterial( (IFCRELASSOCIATESMATERIAL) element );
                    }
                    else if ( element instanceof IFCRELASSOCIATESCLASSIFICATION )
                    {
                        // The last pass calls associateClassification for the same relations
                        // again.
                        associateClassification( (IFCRELASSOCIATESCLASSIFICATION) element );
                    }

                }
                else if ( element instanceof IFCRELDECOMPOSES )
                {
                    // Aggregations give decomposition or containment relations; voids relations
                    // link openings to the elements they cut.
                    if ( element instanceof IFCRELAGGREGATES )
                    {
                        exportIfcRelAggregates( (IFCRELAGGREGATES) element );
                    }
                    else if ( element instanceof IFCRELVOIDSELEMENT )
                    {
                        exportIfcRelVoidsElement( (IFCRELVOIDSELEMENT) element );
                    }

                }
                else if ( element instanceof IFCSYSTEM && !( element instanceof IFCZONE ) )
                {
                    // Zones are excluded here so that they reach the exact class check below
                    // together with plain groups.
                    buildingServicesImporter.groupSystem( (IFCSYSTEM) element );
                }
                else if ( element.getClass() == IFCZONE.class
                    || element.getClass() == IFCGROUP.class )
                {
                    // Members of a zone or a plain group are related to it through Groups
                    // relations; other subclasses of IFCGROUP are not matched here.
                    importGroup( (IFCGROUP) element );
                }
                else if ( element instanceof IFCCLASSIFICATION )
                {
                    importClassification( (IFCCLASSIFICATION) element );
                }
            }
            catch ( Exception ex )
            {
                // A failure on an IFCROOT is logged with its global id and the pass goes on; any
                // other entity's failure is rethrown, which ends export at this point.
                if ( element instanceof IFCROOT )
                {
                    IFCROOT entity = (IFCROOT) element;
                    logger.error( "Problem converting relation with guid {}",
                        entity.getGlobalId().getStringValue(), ex );
                }
                else
                {
                    throw ex;
                }
            }
        }
        // Remove all possible "virtual" elements from the model
        removeVirtualElements();

        count = 0;

        // Third stage: geometry for products without openings, plus the type relations; the fourth
        // stage below builds the remaining products.
        progressMonitor.moveToNextTask();

        SEntity entity;
        // Products with mapped representations wait in this list. It is not emptied between the
        // two processProducts calls below, so the second call receives the products deferred by
        // both loops.
        List<IFCPRODUCT> _deferredExports = new ArrayList<IFCPRODUCT>();
        // The catch below reports the entity held in element; after a processProducts failure that
        // is the last entity the preceding loop read.
        element = null;
        // One try covers both geometry passes. A failing product import, direct or deferred, is
        // logged and skipped. Any other exception on an IFCROOT is logged and ends geometry import
        // for every product not yet reached; any other exception aborts the export.
        try
        {
            for ( Enumeration enumeration = elements.elements(); enumeration.hasMoreElements(); )
            {
                reportProgress( progressMonitor, count++, expectedCount );

                element = enumeration.nextElement();
                // Annotations never get geometry.
                if ( element instanceof IFCPRODUCT && !( element instanceof IFCANNOTATION ) )
                {
                    ifcproduct = (IFCPRODUCT) element;
                    // Hosts that have openings, windows and doors wait for the next loop. Opening
                    // elements are not building elements, so hasOpenings is false for them and
                    // they are built here, before their hosts.
                    if ( !hasOpenings( ifcproduct ) && !( ifcproduct instanceof IFCWINDOW )
                        && !( ifcproduct instanceof IFCDOOR ) )
                    {
                        // Representations built before these products are recorded in
                        // geomUtils.shapeEntities, which importShapeRepresentation consults to
                        // share an existing geometry through a MappedGeometry instead of building
                        // it again.
                        if ( hasMappedRepresentation( ifcproduct ) )
                        {
                            _deferredExports.add( ifcproduct );
                        }
                        else
                        {
                            importProductGeometryLogged( ifcproduct );
                        }
                    }
                }
                else if ( element instanceof IFCRELDEFINESBYTYPE )
                {
                    // Type relations are made in this loop, after the relationship pass;
                    // relateTypeToObjects picks the SType class from the first related entity.
                    relateTypeToObjects( (IFCRELDEFINESBYTYPE) element );
                }
            }

            // Import the deferred geometry of the products without openings, windows and doors
            geomUtils.processProducts( _deferredExports );

            count = 0;
            progressMonitor.moveToNextTask();

            // Fourth stage: hosts with openings, windows and doors, the complement of the test in
            // the loop above, so each product is taken up by exactly one of the two loops.
            for ( Enumeration enumeration = elements.elements(); enumeration.hasMoreElements(); )
            {
                reportProgress( progressMonitor, count++, expectedCount );

                element = enumeration.nextElement();
                if ( element instanceof IFCPRODUCT
                    && !( element instanceof IFCANNOTATION ) )
                {
                    ifcproduct = (IFCPRODUCT) element;
                    if ( hasOpenings( ifcproduct ) || ifcproduct instanceof IFCWINDOW
                        || ifcproduct instanceof IFCDOOR )
                    {
                        if ( hasMappedRepresentation( ifcproduct ) )
                        {
                            _deferredExports.add( ifcproduct );
                        }
                        else
                        {
                            importProductGeometryLogged( ifcproduct );
                        }
                    }
                }
            }

            // Import the deferred geometry, now including products with openings, windows and doors
            geomUtils.processProducts( _deferredExports );
        }
        catch ( Exception ex )
        {
            if ( element instanceof IFCROOT )
            {
                IFCROOT entity2 = (IFCROOT) element;
                // Keeps only the simple class name: from a toString such as "class a.b.IFCWALL"
                // only "IFCWALL" remains.
                String elementClass = element.getClass().toString();
                elementClass =
                    elementClass.substring( elementClass.lastIndexOf( '.' ) + 1, elementClass.length() );
                logger.error( "Problem creating geometry of {}, {}",
                    elementClass,
                    entity2.getGlobalId().getStringValue(), ex );
            }
            else
            {
                throw ex;
            }
        }
        // Remove the IfcProperties from the imported entities
        Iterator importedIterator = getModel().getImportedObjects().values().iterator();
        // Runs over every imported entity, including entities kept from an earlier import, before
        // the last pass adds property sets.
        while ( importedIterator.hasNext() )
        {
            placementUtils.removeIfcProperties( (SEntity) importedIterator.next() );
        }
        // Remove the deleted property sets from the model cache
        getModel().clearDeletedPropertySetsFromCache();
        count = 0;
        // Last stage: property sets, material colours, classifications and dimensions, after all
        // geometry exists.
        progressMonitor.moveToNextTask();
        for ( Enumeration enumeration = elements.elements(); enumeration.hasMoreElements(); )
        {
            element = enumeration.nextElement();
            try
            {
                reportProgress( progressMonitor, count++, expectedCount );
                // Defines relations are handled only here, and continue skips the chain below.
                // By-type relations were already handled in the geometry stage, so only
                // by-properties relations are used.
                if ( element instanceof IFCRELDEFINES )
                {
                    if ( element instanceof IFCRELDEFINESBYPROPERTIES )
                    {
                        placementUtils.addPropertySets( (IFCRELDEFINESBYPROPERTIES) element );
                    }
                    continue;
                }
                // Copies the material's surface colour onto the related elements' geometry, which
                // exists only now.
                if ( element instanceof IFCRELASSOCIATESMATERIAL )
                {
                    exportMaterialFromIfcRelAssociatesMaterial( (IFCRELASSOCIATESMATERIAL) element );
                }
                else if ( element instanceof IFCRELASSOCIATESCLASSIFICATION )
                {
                    associateClassification( (IFCRELASSOCIATESCLASSIFICATION) element );
                }
                else if ( element instanceof IFCTYPEOBJECT )
                {
                    // Type objects get their own property sets; propagateTypeProperties after the
                    // loop runs once all of them are in.
                    placementUtils.addTypePropertySets( (IFCTYPEOBJECT) element );
                }
                else if ( element instanceof IFCWINDOW )
                {
                    // Windows, doors, bars, meshes and tendons get their dimensions added as
                    // properties.
                    placementUtils.addWindowDimensions( (IFCWINDOW) element );
                }
                else if ( element instanceof IFCDOOR )
                {
                    placementUtils.addDoorDimensions( (IFCDOOR) element );
                }
                else if ( element instanceof IFCREINFORCINGBAR )
                {
                    placementUtils.addRebarDimensions( (IFCREINFORCINGBAR) element );
                }
                else if ( element instanceof IFCREINFORCINGMESH )
                {
                    placementUtils.addMeshDimensions( (IFCREINFORCINGMESH) element );
                }
                else if ( element instanceof IFCTENDON )
                {
                    placementUtils.addTendonDimensions( (IFCTENDON) element );
                }
            }
            catch ( Exception ex )
            {
                if ( element instanceof IFCROOT )
                {
                    IFCROOT entity2 = (IFCROOT) element;
                    logger.error( "Problem converting relation defined with guid {}",
                        entity2.getGlobalId().getStringValue(), ex );
                }
                else
                {
                    throw ex;
                }
            }
        }

        // Runs after the loop so that every type and instance property set has been added before
        // type properties are propagated.
        placementUtils.propagateTypeProperties( getModel() );
        // Merge the classifications after processing
        getModel().mergeIfcClassifications();

        // Copy property sets to the model cache
        getModel().addCachedPropertySets( placementUtils.getInternedSets() );

        // Delete imported elements and spaces whose geometry could not be resolved
        boolean firstErrorProcessed = true;
        // Scratch set reused for each product's decomposition lookup below.
        HashSet<Entity> todelete = new HashSet<>();
        // geomUtils lists the products whose geometry could not be built in either geometry stage;
        // each is kept or deleted by the rules below.
        for ( IFCPRODUCT product : geomUtils.getUnresolvedProducts() )
        {
            String globalId = product.getGlobalId().getStringValue();
            entity = model.getImportedObjects().get( globalId );
            // A product can have no entity, for example when importIfcObject found none for it in
            // the first pass.
            if ( entity == null )
            {
                continue;
            }
            boolean unresolved = true;
            // A window or door is not deleted if the opening it fills has geometry
            if ( entity instanceof SDoor || entity instanceof SWindow )
            {
                // Only the first SFills relation counts: a window or door filling an opening that
                // has geometry is kept and only loses its own geometry below.
                Iterator it = entity.getRelated( SFills.class, true ).iterator();
                if ( it.hasNext() )
                {
                    SOpening opening = (SOpening) it.next();
                    unresolved = opening.getGeometry() == null;
                }
            }
            // An entity that is part of a decomposition is not deleted
            if ( unresolved )
            {
                todelete.clear();
                // Fills todelete with the entities one SDecomposes step away; any hit means the
                // entity takes part in a decomposition and is kept.
                entity.getRelated( SDecomposes.class, true, Entity.class, 1, todelete );
                unresolved = todelete.isEmpty();
            }
            if ( unresolved )
            {
                if ( !( entity instanceof SElement ) && !( entity instanceof SSpace ) )
                {
                    // Entities that are neither elements nor spaces are neither reported nor deleted
                    continue;
                }
                // The header is logged once, before the first deleted product.
                if ( firstErrorProcessed )
                {
                    logger.error( "Warning: Importing of following IFCPRODUCTs failed:" );
                    firstErrorProcessed = false;
                }
                logger.error( "{} GUID: {}", product.getClass(), globalId );
                model.deleteImportedEntity( entity, true );
            }
            else
            {
                // A kept entity is left without geometry instead of being deleted.
                entity.setGeometry( null );
            }
        }
        // Only geomUtils and the material caches are cleared; entityMap and entityCache keep their
        // entries after export.
        geomUtils.reset();
        clearMaterialCaches();
        progressMonitor.close();

        long elapsedTime = System.currentTimeMillis() - startTime;
        logger.info( "IFC model ({}) converted in: {} ms.", getModel().getName(), elapsedTime );
    }

    /**
     * Imports the type of a product and sets it to the imported entity.
     *
     * @param product product from which the type is imported
     */
    private void importTypeFromProduct(IFCPRODUCT product)
    {
        // The first pass gave every root a global id before calling this, so getGlobalId is not
        // null here.
        String objectGuid = product.getGlobalId().getStringValue();
        SEntity importedEntity = getModel().getImportedObjects().get(objectGuid);
        // found if there is an object with this Id
        if (importedEntity != null) {
            String typeName = null;

            // A non-empty Reference property in the class's common property set names the type; it
            // takes precedence over the name of the relating type.
            String referencePropertyValue = getReferencePropertyValue((IFCOBJECT) product);
            if (referencePropertyValue != null && !referencePropertyValue.isEmpty()) {
                typeName = referencePropertyValue;
            }

            // if typeName is not defined yet, use the name of the relating type
            if (typeName == null) {
                @SuppressWarnings("unchecked")
                List<IFCRELDEFINESBYTYPE> model_relDefByType = (List<IFCRELDEFINESBYTYPE>) (List) product.getIsTypedBy();
                // The loop does not break, so with several typing relations the last one whose
                // type has a non-empty name wins.
                for (IFCRELDEFINESBYTYPE rel : model_relDefByType) {
                    // get defined type
                    IFCTYPEOBJECT ifcType = rel.getRelatingType();
                    if (ifcType != null && ifcType.getName() != null && !ifcType.getName().getStringValue().isEmpty())
                    {
                        typeName = ifcType.getName().getStringValue();
                    }
                }
            }

            // Import the type with the found name
            if (typeName != null) {
                // typeClassFor matches the entity's class, for example an SWall gets SWallType,
                // and importType is given that class and the name.
                SType type = importType(typeClassFor(importedEntity), typeName);
                importedEntity.type.setValue(type, true);
            }
        }
    }

    /**
     * Import an IfcObjectDefinition from the given IFC data structure.
     *
     * @param ifcObjectDefinition Ifc pojo to import from.
     * @param renlerexClass SConstruction class to instantiate to represent that
     * Ifc pojo.
     * @param predefinedType IfcEnum that has information about the predefined type of the object (like CUBICLE in SFurniture), null if not used.
     * @return The imported object.
     */
    SEntity importObjectDefinition(IFCOBJECTDEFINITION ifcObjectDefinition,
        Class<?> renlerexClass, ENUMERATION predefinedType)
    {
        // importIfcObject finds the entity by global id and imports its placement; when it yields
        // null nothing else is set and null is returned.
        SEntity newEntity = importIfcObject(
            ifcObjectDefinition.getGlobalId().getStringValue(), renlerexClass);
        if (newEntity != null) {
            // Without a name any earlier label is left as it is.
            String label = ifcObjectDefinition.getName() != null ?
                ifcObjectDefinition.getName().getValue() : null;
            if (label != null) {
                newEntity.label.setValue(label, true);
            }
            // Only elements carry a tag, which setBimToolId stores on SProduct entities.
            if (ifcObjectDefinition instanceof IFCELEMENT) {
                setBimToolId((IFCELEMENT) ifcObjectDefinition, newEntity);
            }

            // Set on every import, to null when no predefined type is passed.
            newEntity.setPredefinedType(predefinedType != null ? predefinedType.getStringValue() : null);
        }
        return newEntity;
    }

    /**
     * Import an IfcObjectDefinition from the given IFC data structure.
     *
     * @param ifcObjectDefinition Ifc pojo to import from.
     * @param renlerexClass SConstruction class to instantiate to represent that
     * Ifc pojo.
     * @return The imported object.
     */
    SEntity importObjectDefinitionSimple(IFCOBJECTDEFINITION ifcObjectDefinition,
        Class renlerexClass)
    {
        return importObjectDefinition(ifcObjectDefinition, renlerexClass, null);
    }

    /**
     * Removes entries for unmatched objects (i.e. no matching IfcObject
     * instance is found) from the mapping.
     *
     * @param importedObjects map containing imported objects and their ids
     * @param importedPojos map containing the pojos with ids
     */
    private void removeUnmatchedImports(Map importedObjects, Map importedPojos)
    {
        // The keys are copied because the second loop removes entries from the map being walked.
        Object[] ids = importedObjects.keySet().toArray(
            new Object[importedObjects.keySet().size()]);

        // First delete all objects that cannot be found in the importedPojos.
        for (Object id : ids) {
            // An id that is missing from the table, or maps to something other than an IFCOBJECT,
            // counts as unmatched.
            if (!(importedPojos.get(id) instanceof IFCOBJECT)) {
                // delete the non-matching entry from the scene graph
                SEntity entityToDelete = (SEntity) importedObjects.get(id);
                getModel().deleteImportedEntity(entityToDelete, false);
            }
        }

        // Then remove all deleted objects from importedObjects.
        for (Object id : ids) {
            Object object = importedObjects.get(id);
            // Every id is checked, not only the unmatched ones, and an entry is removed only when
            // its Item reports isDeleted; the null test covers keys whose value is already gone.
            if (object != null && object instanceof Item) {
                if (((Item) object).isDeleted()) {
                    importedObjects.remove(id);
                }
            }
        }

        // Remove all deleted GeometryCache entries.
        Java3dPlugin.getInstance().getGeometryCache().removeDeletedEntries();
    }

    /**
     * Relates the IFCTypes to objects with the type object mapped to the
     * DEFINES_BY_TYPE relation
     *
     * @param relDefByType relation between type and objects
     */
    private void relateTypeToObjects(IFCRELDEFINESBYTYPE relDefByType)
    {
        // get type from relation
        if (relDefByType == null) {
            return;
        }
        IFCTYPEOBJECT type = relDefByType.getRelatingType();
        if (type == null) {
            return;
        }

        // A type needs a name; importTypeObject would return null without one.
        String name = convertLabelToString(type.getName());
        if (name == null || name.length() == 0) {
            return;
        }

        // get object from relation
        @SuppressWarnings("unchecked")
        List<IFCOBJECT> objects = (List<IFCOBJECT>) (List) relDefByType.getRelatedObjects();

        if (objects.isEmpty()) {
            return;
        }

        // The SType class comes from the first related object only: if that one was imported as an
        // SWall, the type becomes an SWallType for all its related objects.
        IFCOBJECT firstObject = objects.get(0);
        if (firstObject == null || firstObject.getGlobalId() == null) {
            return;
        }
        String firstObjectId = firstObject.getGlobalId().getStringValue();
        SEntity firstEntity =
            getModel().getImportedObjects().get(firstObjectId);
        // typeClassFor never returns null and the name was checked above, so importTypeObject does
        // not return null here.
        SType typeObject =
            importTypeObject(type, typeClassFor(firstEntity));

        // Relate all objects by type
        for (IFCOBJECT object : objects) {
            IFCGLOBALLYUNIQUEID ifcGuid = object.getGlobalId();
            if (ifcGuid == null) {
                continue;
            }
            String objectId = ifcGuid.getStringValue();
            // find object instance by unique id
            SEntity sEntity = getModel().getImportedObjects().get(objectId);
            // The instanceof test also skips related objects that have no imported entity.
            if (sEntity instanceof SEntity) {
                // The relation id is the by-type relation's global id.
                typeObject.relate(SType.DEFINES_BY_TYPE_RELATION, sEntity, relDefByType.getGlobalId().getStringValue());

                Ifc4PredefinedTypeUtils.importPredefinedType(type, typeObject);
            }
        }
    }

    /**
     * Finds the SType class associated with the SEntity.
     * Default SType class is SType.
     *
     * @param entity the object to find SType class for
     * @return The class of the type
     */
    private Class<? extends SType> typeClassFor(SEntity entity)
    {
        // get type class from sentity
        Class<? extends SType> typeClass = SType.class;
        // The first matching test wins, so a class must be tested before any class it extends; a
        // null or unlisted entity fails every test and gets the plain SType.
        if (entity instanceof SWall) {
            typeClass = SWallType.class;
        } else if (entity instanceof SColumn) {
            typeClass = SColumnType.class;
        } else if (entity instanceof SBeam) {
            typeClass = SBeamType.class;
        } else if (entity instanceof SSlab) {
            typeClass = SSlabType.class;
        } else if (entity instanceof SRoof) {
            typeClass = SRoofType.class;
        } else if (entity instanceof SDoor) {
            typeClass = SDoorType.class;
        } else if (entity instanceof SFurniture) {
            typeClass = SFurnitureType.class;
        } else if (entity instanceof SLightFixture) {
            typeClass = SLightFixtureType.class;
        } else if (entity instanceof SRailing) {
            typeClass = SRailingType.class;
        } else if (entity instanceof SSpace) {
            typeClass = SSpaceType.class;
        } else if (entity instanceof SStair) {
            typeClass = SStairType.class;
        } else if (entity instanceof SWindow) {
            typeClass = SWindowType.class;
        } else if (entity instanceof SCovering) {
            typeClass = SCoveringType.class;
        } else if (entity instanceof SObject) {
            typeClass = SObjectType.class;
        } else if (entity instanceof SOpening) {
            typeClass = SOpeningType.class;
        } else if (entity instanceof SRailing) {
            typeClass = SRailingType.class;
        }

        return typeClass;
    }

    /**
     * Sets the BIM Tool id to the SProduct.
     *
     * @param product contains the BIM Tool id for the product
     * @param importedObject store the BIM Tool id to this instance
     */
    void setBimToolId(IFCELEMENT product, SEntity importedObject)
    {
        // Only SProduct entities take the tag; without a tag an earlier bimToolId is left
        // unchanged.
        if (importedObject instanceof SProduct) {
            SProduct target = (SProduct) importedObject;

            IFCIDENTIFIER tagName = product.getTag();
            if (tagName != null) {
                target.bimToolId = tagName.getValue();
            }
        }
    }

    /**
     * Tests whether a product has a mapped representation, i.e., shape geometry
     * is defined by a reference to an object type shape representation.
     *
     * @param product the IFC product to test
     * @return true if product has a mapped shape representation
     */
    private boolean hasMappedRepresentation(IFCPRODUCT product)
    {
        boolean hasMappedRep = false;

        // get id of the representation
        IFCPRODUCTREPRESENTATION productRep = product.getRepresentation();
        // null checking
        if (productRep != null) {

            @SuppressWarnings("unchecked")
            List<IFCREPRESENTATION> repList = (List<IFCREPRESENTATION>) (List) productRep.getRepresentations();
            for (IFCREPRESENTATION rep : repList) {
                IFCLABEL repType = rep.getRepresentationType();
                if (repType == null) {
                    continue;
                }
                // The type is compared ignoring case, and any representation counts, not only the
                // Body one; a representation without a type is passed over.
                if (repType.getStringValue().compareToIgnoreCase("MappedRepresentation") == 0) {
                    hasMappedRep = true;
                    break;
                }
            }
        }

        return hasMappedRep;
    }

    private boolean hasOpenings(IFCPRODUCT product)
    {
        // Only building elements report openings; every other product, opening elements included,
        // gives false.
        if (product instanceof IFCBUILDINGELEMENT) {
            List<?> openings = ((IFCBUILDINGELEMENT) product).getHasOpenings();
            return !openings.isEmpty();
        }
        return false;
    }

    private void clearMaterialCaches()
    {
        // With both maps null, the next getMaterialList or getMaterial call starts with a fresh
        // map.
        materialLayerSetMap = null;
        materialMap = null;
    }

    private void importClassification(IFCCLASSIFICATION classification)
    {
    }

    /**
     * Applies one classification reference to each related object or type. The Classification is
     * found by system name and created on first use, and its edition, source and HTML description
     * are rewritten on every call, so the last relation handled for a system decides them.
     */
    private void associateClassification(
        IFCRELASSOCIATESCLASSIFICATION relAssociatesClassification)
    {
        // Single classification reference string
        IFCCLASSIFICATIONSELECT classificationSource =
            relAssociatesClassification.getRelatingClassification();

        // Only references are handled; a relation whose relating classification is an
        // IFCCLASSIFICATION itself adds nothing.
        if (classificationSource instanceof IFCCLASSIFICATIONREFERENCE) {

            IFCCLASSIFICATIONREFERENCE classification =
                (IFCCLASSIFICATIONREFERENCE) classificationSource;

            List relatedObjects = relAssociatesClassification.getRelatedObjects();
            String location = convertLabelToString(classification.getLocation());
            String refCode = convertLabelToString(classification.getIdentification());
            String refName = convertLabelToString(classification.getName());
            // Without an identification code or related objects nothing is changed.
            if (refCode == null || relatedObjects == null || relatedObjects.size() <= 0) {
                return;
            }

            IFCCLASSIFICATIONREFERENCESELECT classificationRef = classification.getReferencedSource();

            String classificationSystemName = null;
            IFCLABEL relClassificationName = relAssociatesClassification.getName();
            // The system name comes from the relation's own name first, then from the name of the
            // referenced IFCCLASSIFICATION, and otherwise falls back to the UNDEFINED resource
            // below.
            if (relClassificationName != null && relClassificationName.getStringValue() != null) {
                classificationSystemName = relClassificationName.getStringValue();
            } else if (classificationRef != null) {

                if (classificationRef instanceof IFCCLASSIFICATION) {
                    classificationSystemName = convertLabelToString(((IFCCLASSIFICATION) classificationRef).getName());
                }
            }
            // A reference without a name uses its code as the name, so code A.1 with no name is
            // shown as A.1.
            if (refName == null || refName.length() == 0) {
                //classification item has no name, use code instead
                refName = refCode;
            }

            if (classificationSystemName == null) {
                classificationSystemName = SaeRes.getString("UNDEFINED");
            }

            // Looked up by name, so every reference of one system fills the same Classification.
            Classification SClassification = ClassificationPlugin.getInstance().getClassification(classificationSystemName);
            if (SClassification == null) {
                SClassification = new Classification(classificationSystemName, new Class[]{Entity.class}, null);
                //SClassification does not exists, construct new one
                SClassification.setImported(true);
                ClassificationPlugin.getInstance().addClassificationToModel(SClassification);
            }

            // Fill the classification's description
            // .. fill the name
            String description = "<html><body>"
                + Ifc2xInterfaceMessages.getString("Ifc2xInterface.Classification.Name")
                + " " + escapeHtml(SClassification.getName()) + "<br>";

            // .. fill location
            if (location == null) {
                location = SaeRes.getString("UNDEFINED");
            }
            String locationLink, sourceLink;
            // A location starting with http, in any case, becomes a link; anything else is escaped
            // as text. Both forms end with a line break.
            if (location.toLowerCase().startsWith("http")) {
                locationLink = createLink(location, null);
                description += Ifc2xInterfaceMessages.getString("Ifc2xInterface.Classification.Location")
                    + " " + locationLink + "<br>";
            } else {
                description += Ifc2xInterfaceMessages.getString(
                    "Ifc2xInterface.Classification.Location") + " " + escapeHtml(location)
                    + "<br>";
            }

            // .. fill source and edition if existing (IfcClassification
            // instance exists in model)
            if (classificationRef != null) {
                // Edition and source are stored only when the reference points at an
                // IFCCLASSIFICATION.
                if (classificationRef instanceof IFCCLASSIFICATION) {
                    SClassification.setEdition(convertLabelToString(((IFCCLASSIFICATION) classificationRef).getEdition()));
                    SClassification.setSource(convertLabelToString(((IFCCLASSIFICATION) classificationRef).getSource()));

                    String source = SClassification.getSource();
                    if (source == null) {
                        source = SaeRes.getString("UNDEFINED");
                    }
                    if (source.toLowerCase().startsWith("http")) {
                        sourceLink = createLink(source, null);
                        description += Ifc2xInterfaceMessages.getString("Ifc2xInterface.Classification.Source") + " "
                            + sourceLink + "<br>";
                    } else {
                        description += Ifc2xInterfaceMessages.getString("Ifc2xInterface.Classification.Source") + " "
                            + escapeHtml(source) + "<br>";
                    }
                    description +=
                        Ifc2xInterfaceMessages.getString("Ifc2xInterface.Classification.Edition")
                        + " " + escapeHtml(SClassification.getEdition())
                        + "<br>";
                }
            }

            description += "</body></html>";

            // Set the new description and save the classification
            SClassification.setImported(true);
            // The description is replaced, not appended to, on every relation for this system.
            SClassification.setDescription(description);

            for (IFCDEFINITIONSELECT definition : (List<IFCDEFINITIONSELECT>) relatedObjects) {
                // IfcDefinitionSelect
                if (definition instanceof IFCROOT) {
                    // The value of the global id is the key into the imported objects.
                    IFCGLOBALLYUNIQUEID ifcGuid = ((IFCROOT) definition).getGlobalId();
                    String objectId = ifcGuid.getValue();
                    Item clasifiedItem = (Item) getModel().getImportedObjects().get(objectId);

                    // Types are resolved through resolveType, which needs the entities the type
                    // defines; other objects use their imported entity, and an object without one
                    // is skipped.
                    if (definition instanceof IFCTYPEOBJECT) {
                        SType sType = resolveType((IFCTYPEOBJECT) definition);
                        if (sType != null) {
                            SClassification.setClassification(sType, refCode, refName, ClassificationReference.Source.IFC);
                        }
                    } else if (clasifiedItem instanceof Entity) {
                        SClassification.setClassification((Entity) clasifiedItem, refCode, refName, ClassificationReference.Source.IFC);
                    }

                } else {
                    // Related objects that are not roots are only logged.
                    logger.warn("Classification not supported for instance of {}", definition.getClass().getSimpleName());
                }
            }
        }
    }

    // Builds an HTML link; without a text, the URL minus its first seven characters is shown.
    private String createLink(String url, String linkText)
    {
        // Both the URL and the shown text are escaped, so a quote in the URL cannot end the href
        // attribute.
        return "<a href=\"" + escapeHtml(url) + "\">"
            + escapeHtml(linkText == null ? url.substring(7) : linkText) + "</a>";
    }

    private static String escapeHtml(String text)
    {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        // The five characters escaped here cover element text and attribute values quoted with
        // either quote sign. For example, a<b becomes a&lt;b.
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Groups objects to the SGroup
     *
     * @param sGroup Group that contains all objects.
     * @param relAssign relation between group and objects
     * @param datas list of objects inside the group
     */
    protected void groupObjects(SGroup sGroup, IFCRELATIONSHIP relAssign,
        List<IFCOBJECTDEFINITION> datas)
    {
        for (IFCOBJECTDEFINITION grouped : datas) {
            IFCOBJECTDEFINITION actGrouped =
                grouped;
            String actGroupedId =
                actGrouped.getGlobalId().getStringValue();
            SEntity sObject =
                getModel().getImportedObjects().get(actGroupedId);
            // only if not the same and not attached to the group
            if (sObject != sGroup && sObject != null) {
                relatedScratchSet.clear();
                // Fills the shared scratch set with the groups the object is already in, one level
                // deep. The relation is added only when sGroup is not among them, so an object
                // listed twice, or by two assignments, is grouped once.
                sObject.getRelated(Groups.class, true, SEntity.class, 1, relatedScratchSet);
                if (!relatedScratchSet.contains(sGroup)) {
                    sGroup.relate(Groups.class, sObject,
                        relAssign.getGlobalId().getStringValue());
                }
            }
        }
        // Cleared at the end so the static set holds no entities after the call.
        relatedScratchSet.clear();
    }

    private void importGroup(IFCGROUP group)
    {
        String groupId = group.getGlobalId().getStringValue();
        SGroup sGroup =
            (SGroup) getModel().getImportedObjects().get(groupId);

        // Only a group that has an imported entity is filled; members come from every assignment
        // in getIsGroupedBy.
        if (sGroup != null) {
            // Read existing relations
            @SuppressWarnings("unchecked")
            List<IFCRELASSIGNSTOGROUP> relAssigns =
                (List<IFCRELASSIGNSTOGROUP>) (List) group.getIsGroupedBy();
            for (IFCRELASSIGNSTOGROUP relAssign : relAssigns) {
                List<IFCOBJECTDEFINITION> datas =
                    relAssign.getRelatedObjects();
                groupObjects(sGroup, relAssign, datas);
            }
        }
    }

    protected void exportIfcRelSpaceBoundary(IFCRELSPACEBOUNDARY relSpaceBoundary)
    {

        IFCSPACEBOUNDARYSELECT ifcSpaceSelect = relSpaceBoundary.getRelatingSpace();
        // A boundary whose relating space is not an IFCSPACE adds nothing.
        if (!(ifcSpaceSelect instanceof IFCSPACE)) // ignore any boundaries in wrong format
        {
            return;
        }

        final String spaceGuid = ((IFCSPACE) ifcSpaceSelect).getGlobalId().getValue();
        // getEntityWithGuid finds the space by its global id and class.
        final SSpace space = (SSpace) getModel().getEntityWithGuid(spaceGuid, SSpace.class);

        final String boundaryGuid = relSpaceBoundary.getGlobalId().getStringValue();
        // Only PHYSICAL counts as physical; VIRTUAL, NOTDEFINED and a missing value all give
        // false.
        final boolean isPhysicalBoundary = IFCPHYSICALORVIRTUALENUM.PHYSICAL.equals(relSpaceBoundary.getPhysicalOrVirtualBoundary());
        final String name = convertLabelToString(relSpaceBoundary.getName());

        // The boundary entity is keyed by the relation's own global id.
        final SSpaceBoundary boundary = (SSpaceBoundary) getModel().getEntityWithGuid(boundaryGuid, SSpaceBoundary.class);

        boundary.isPhysical.setValue(isPhysicalBoundary, true);
        boundary.label.setValue(name, true);

        /* boundary geometry */
        geomUtils.setSpaceBoundaryProfile(space, boundary, relSpaceBoundary);

        /* relation space <-> boundary */
        space.relate(SBoundedBy.class, boundary, boundaryGuid);

        /* relation element <-> boundary */
        IFCELEMENT bldgElement = relSpaceBoundary.getRelatedBuildingElement();
        if (bldgElement != null) {
            String elementGuid = bldgElement.getGlobalId().getValue();

            if (elementGuid != null)
            {
                // The space contains a reference to the element; null is passed as the relation,
                // so no relation id is stored.
                createRelation(SContainsReferenced.class, null, spaceGuid, elementGuid);

                Entity element = (Entity) getModel().getImportedObjects().get(elementGuid);
                if (element != null) {
                    // The element provides the boundary; removeVirtualElements later follows these
                    // SProvides relations from virtual elements.
                    element.relate(SProvides.class, boundary, true);
                }
            }
        }
    }

    /**
     * Removes virtual elements and restores the relations between the space
     * boundaries they connected.
     */
    private void removeVirtualElements()
    {
        // Runs after the relationship pass, when all SProvides relations from space boundaries
        // exist.
        Entity[] virtualElements = getModel().findAll(SVirtualElement.class);
        for (int i = 0; i < virtualElements.length; i++) {
            SortedSet boundaries = virtualElements[i].getRelated(SProvides.class, true, SSpaceBoundary.class);
            // Only a virtual element that provides exactly two boundaries has them linked to each
            // other in both directions; with any other count it is deleted without relinking.
            if (boundaries.size() == 2) {
                SSpaceBoundary boundary0 = (SSpaceBoundary) boundaries.first();
                SSpaceBoundary boundary1 = (SSpaceBoundary) boundaries.last();

                // Restore the connectivity of the boundaries.
                boundary0.relate(SProvides.class, boundary1, true);
                boundary1.relate(SProvides.class, boundary0, true);
            }
            // Delete element not needed anymore.
            getModel().deleteImportedEntity((SEntity) virtualElements[i], true);
        }
    }

    protected void exportIfcRelFillsElement(IFCRELFILLSELEMENT fillsElement)
    {
        final IFCOPENINGELEMENT opening = fillsElement.getRelatingOpeningElement();
        if (opening == null) {
            return;
        }

        String openingGuid = opening.getGlobalId().getValue();

        IFCELEMENT bldgElement = fillsElement.getRelatedBuildingElement();
        // A relation without a related element adds nothing.
        IFCGLOBALLYUNIQUEID elementGlobalId = bldgElement != null ?
            bldgElement.getGlobalId() : null;

        /* relation element -> opening */
        if (elementGlobalId != null) {
            String elementGuid = elementGlobalId.getValue();

            // SFills runs from the filling element to the opening; export follows it from a window
            // or door whose geometry failed to check the opening.
            createRelation(SFills.class, fillsElement, elementGuid, openingGuid);
        }
    }

    protected void exportIfcRelVoidsElement(IFCRELVOIDSELEMENT rel)
    {
        rel.getGlobalId().getStringValue();
        String relatingElementGuid =
            rel.getRelatingBuildingElement().getGlobalId().getValue();
        IFCFEATUREELEMENTSUBTRACTION relatedOpeningElement = rel.getRelatedOpeningElement();
        String relatedElementGuid = relatedOpeningElement.getGlobalId().getValue();

        Class relationClass = SVoids.class;

        // By default, generate SVoids relation.
        // For recess openings, generate SPartiallyVoids relation.
        IFCLABEL objectType = relatedOpeningElement.getObjectType();
        // An opening whose object type equals Recess, ignoring case, only partly voids its host;
        // any other or missing object type gives SVoids.
        if (objectType != null &&
            objectType.getStringValue().compareToIgnoreCase("Recess") == 0)
        {
            relationClass = SPartiallyVoids.class;
        }
        // The relation runs from the opening to the element it cuts.
        createRelation(relationClass, rel, relatedElementGuid, relatingElementGuid);
    }

    /**
     * Creates a decomposition relation (for a relating element) or a containment relation
     * between the relating object and its related objects.
     *
     * @param rel As-is relationship
     */
    protected void exportIfcRelAggregates(IFCRELAGGREGATES rel)
    {
        Vector<String> relatedGuidVector = new Vector<>();
        IFCOBJECTDEFINITION ifcRelatingObject = rel.getRelatingObject();
        // An element parent is decomposed into its parts with SDecomposes, while any other parent,
        // such as a building aggregating storeys, contains its parts with SContains.
        Class relationClass = ifcRelatingObject instanceof IFCELEMENT ?
            SDecomposes.class : SContains.class;
        String relGuidValue = ifcRelatingObject.getGlobalId().getValue();
        for (IFCOBJECTDEFINITION relatedEntity : (List<IFCOBJECTDEFINITION>) (List) rel.getRelatedObjects())
        {
            IFCGLOBALLYUNIQUEID ifcAttrGlobalId = relatedEntity.getGlobalId();
            // Parts without a global id are left out.
            if (ifcAttrGlobalId != null)
            {
                relatedGuidVector.add(ifcAttrGlobalId.getValue());
            }
        }

        relateEntitiesFromVector(relationClass, rel, relGuidValue, relatedGuidVector);
    }

    protected void exportIfcRelContainedInSpatialStructure(IFCRELCONTAINEDINSPATIALSTRUCTURE rel)
    {
        Vector<String> relatedGuidVector = new Vector<>();
        // The spatial structure contains each product directly, with the relation's global id as
        // relation id.
        String relGuidValue = rel.getRelatingStructure().getGlobalId().getValue();
        for (IFCPRODUCT relatedEntity : (List<IFCPRODUCT>) (List) rel.getRelatedElements())
        {
            // Creating SContains relations to IfcProducts.
            IFCGLOBALLYUNIQUEID ifcAttrGlobalId = relatedEntity.getGlobalId();
            if (ifcAttrGlobalId != null)
            {
                relatedGuidVector.add(ifcAttrGlobalId.getValue());
            }
        }

        relateEntitiesFromVector(SContains.class, rel, relGuidValue, relatedGuidVector);
    }

    /**
     * Creates an SConnects relation from the relating element to the related element.
     *
     * @param rel IfcRelConnectsElements instance
     */
    private void exportIfcRelConnectsElements(IFCRELCONNECTSELEMENTS rel)
    {
        IFCELEMENT ifcRelatingElement = rel.getRelatingElement();

        // The relation runs from the relating element to the related one.
        createRelation(SConnects.class, rel,
            ifcRelatingElement.getGlobalId().getStringValue(),
            rel.getRelatedElement().getGlobalId().getStringValue());
    }

    /**
     * Creates a SAE relation for each building related to IfcRelServicesBuildings.
     *
     * @param rel IfcRelServicesBuildings relationship
     */
    private void exportIfcRelServicesBuildings(IFCRELSERVICESBUILDINGS rel)
    {
        IFCSYSTEM relatingSystem = rel.getRelatingSystem();
        if (relatingSystem != null)
        {
            List<IFCSPATIALELEMENT> relatedBuildings =
                (List<IFCSPATIALELEMENT>) (List) rel.getRelatedBuildings();
            String systemGuid = relatingSystem.getGlobalId().getStringValue();
            for (IFCSPATIALELEMENT relatedBuilding : relatedBuildings)
            {
                // One SServes relation per related spatial element, each from the system.
                createRelation(SServes.class, rel,
                    systemGuid, relatedBuilding.getGlobalId().getStringValue());
            }
        }
    }

    /**
     * Creates an SConnectsPathElements relation between the relating and the related element.
     *
     * @param rel IfcRelConnectsPathElements instance
     */
    protected void exportIfcRelConnectsPathElements(IFCRELCONNECTSPATHELEMENTS rel)
    {
        String element1Guid = rel.getRelatingElement().getGlobalId().getStringValue();
        IFCELEMENT ifcRelatedElement = rel.getRelatedElement();
        String element2Guid = ifcRelatedElement.getGlobalId().getStringValue();
        // The relation runs from the relating element to the related one; only the two global ids
        // are taken from the IFC relation.
        createRelation(SConnectsPathElements.class, rel, element1Guid, element2Guid);
    }

    /**
     * Creates a covering relation from the related building element to its coverings.
     *
     * @param rel IfcRelCoversBldgElements
     */
    private void exportIfcRelCoversBldgElements(IFCRELCOVERSBLDGELEMENTS rel)
    {
        // Create SCovering-SElement relationship
        Vector<String> guidVector = new Vector<>();
        String relGuidValue = ((IFCOBJECTDEFINITION) rel.getRelatingBuildingElement()).getGlobalId()
            .getStringValue();
        for (IFCCOVERING relCoverings : (List<IFCCOVERING>) (List) rel.getRelatedCoverings())
        {
            IFCGLOBALLYUNIQUEID globalId = relCoverings.getGlobalId();

            if (globalId != null)
            {
                guidVector.add(globalId.getValue());
            }
        }

        // The covering relation runs from the covered element to each covering; coverings without
        // a global id are left out.
        relateEntitiesFromVector(SCovering.COVERS_ELEMENTS_RELATION, rel, relGuidValue, guidVector);
    }

    /**
     * For each port connection listed by getConnectedFrom on the relation's relating port, finds
     * the elements holding both ports through the first entry of their getContainedIn lists,
     * relates the elements with SConnects and SConnectedTo, and records the two ports on the
     * SConnectedTo relation.
     */
    private void exportIfcRelConnectsPortToElement(IFCRELCONNECTSPORTTOELEMENT rel)
    {
        // Go through the port connections of the relating port of this rel.
        for (IFCRELCONNECTSPORTS portConn : (List<IFCRELCONNECTSPORTS>) (List) rel.getRelatingPort()
                .getConnectedFrom())
        {
            // Fetch the element containing the relating port
            IFCPORT ifcRelatingPort = portConn.getRelatingPort();
            // Only the first port-to-element relation of a port is used; a port in none gives no
            // element.
            IFCELEMENT ifcRelatingElement = ifcRelatingPort.getContainedIn().isEmpty() ?
                null : ifcRelatingPort.getContainedIn().get(0)
                    .getRelatedElement();

            // Fetch the related port and the element containing it
            IFCPORT ifcRelatedPort = portConn.getRelatedPort();
            // Both ports must belong to an element, otherwise the connection is passed over.
            if (ifcRelatingElement != null && !ifcRelatedPort.getContainedIn().isEmpty())
            {
                IFCELEMENT ifcRelatedElement = (ifcRelatedPort
                    .getContainedIn().get(0)).getRelatedElement();

                // Creating SConnects relation between relating and related elements.
                createRelation(SConnects.class, rel,
                    ifcRelatingElement.getGlobalId().getStringValue(),
                    ifcRelatedElement.getGlobalId().getStringValue());

                // Creating SConnectedTo relation between the relating and the related ports.
                SConnectedTo connectedTo =
                    (SConnectedTo)createRelation(SConnectedTo.class, rel,
                        ifcRelatingElement.getGlobalId().getStringValue(),
                        ifcRelatedElement.getGlobalId().getStringValue());
                // A new SPort is built for each connection, even when a port took part in an
                // earlier one.
                SPort relatingPort = createPort(ifcRelatingPort);
                SPort relatedPort = createPort(ifcRelatedPort);
                connectedTo.relatePorts(relatingPort, relatedPort);
            }
        }
    }

    private SPort createPort(IFCPORT ifcPort)
    {
        // The port's description is used as its category, and the flow direction is read only from
        // distribution ports; values that are absent stay null.
        String portGuid = ifcPort.getGlobalId().getStringValue();
        String portName = convertLabelToString(ifcPort.getName());
        String portCategory = convertLabelToString(ifcPort.getDescription());
        String portFlowDirection = null;

        if (ifcPort instanceof IFCDISTRIBUTIONPORT)
        {
            IFCFLOWDIRECTIONENUM ifcFlowDirection =
                ((IFCDISTRIBUTIONPORT)ifcPort).getFlowDirection();
            portFlowDirection = ifcFlowDirection != null ? ifcFlowDirection.getStringValue() : null;
        }
        return new SPort(portGuid, portFlowDirection, portName, portCategory);
    }

    /**
     * Retrieves the list of materials for an IfcMaterialSelect clause.
     *
     * @param ifcMaterialSelect The IfcMaterialSelect clause.
     *
     * @return The list of materials.
     */
    protected List<SMaterial> getMaterialList(IFCMATERIALSELECT ifcMaterialSelect)
    {
        if (this.materialLayerSetMap == null)
        {
            // Created lazily; clearMaterialCaches sets it back to null at the end of export.
            this.materialLayerSetMap = new HashMap<>(51);
        }
        // Check if there is already a stored instance of this layer set.
        Integer hashKey = getMaterialSelectKey(ifcMaterialSelect);
        // Equal layer sets share one key, so a usage and its layer set, or two layer sets with the
        // same names and thicknesses, return the same list.
        List<SMaterial> materialLayerSet = this.materialLayerSetMap.get(hashKey);

        // No cached layer set found, so import a new one and store it in the HashMap.
        if (materialLayerSet == null)
        {
            if (ifcMaterialSelect instanceof IFCMATERIALLAYERSETUSAGE)
            {
                // A usage without a layer set leaves the result null, and nothing is cached.
                IFCMATERIALLAYERSET ifcLayerSet =
                        ((IFCMATERIALLAYERSETUSAGE)ifcMaterialSelect).getForLayerSet();

                if (ifcLayerSet != null)
                {
                    materialLayerSet = ifcLayerSet.getMaterialLayers() != null ?
                        collectLayerMaterials(ifcLayerSet.getMaterialLayers()) : null;
                }
            }
            else if (ifcMaterialSelect instanceof IFCMATERIAL)
            {
                SMaterial material = getMaterial((IFCMATERIAL)ifcMaterialSelect);
                if (material != null)
                {
                    materialLayerSet = new ArrayList<>(1);
                    materialLayerSet.add(material);
                }
            }
            else if (ifcMaterialSelect instanceof IFCMATERIALLIST)
            {
                List<IFCMATERIAL> materials =
                        (List<IFCMATERIAL>) (List) ((IFCMATERIALLIST)ifcMaterialSelect).getMaterials();
                // Each listed material goes through getMaterial, so the same IFC material gives
                // the same SMaterial in every list.
                materialLayerSet = new ArrayList<>(materials.size());
                for (IFCMATERIAL material : materials)
                {
                    SMaterial sMaterial = getMaterial(material);
                    if (sMaterial != null)
                    {
                        materialLayerSet.add(sMaterial);
                    }
                }
            }
            else if (ifcMaterialSelect instanceof IFCMATERIALLAYERSET)
            {
                materialLayerSet =
                        collectLayerMaterials(((IFCMATERIALLAYERSET)ifcMaterialSelect).getMaterialLayers());
            }
            // Empty lists are cached too; hashKey is never null, so only a null result is kept
            // out.
            if (materialLayerSet != null && hashKey != null)
            {
                this.materialLayerSetMap.put(hashKey, materialLayerSet);
            }
        }
        return materialLayerSet;
    }

    /**
     * Collects the given material layers as a list of materials.
     *
     * @param materialLayers The material layers.
     *
     * @return The list of materials collected from the layers.
     */
    private List<SMaterial> collectLayerMaterials(List<IFCMATERIALLAYER> materialLayers)
    {
        // Materials come in layer order, one per layer; getMaterial(IFCMATERIALLAYER) gives each
        // new one its layer's thickness.
        List<SMaterial> result = new ArrayList<>(materialLayers.size());
        for (IFCMATERIALLAYER layer : materialLayers)
        {
            SMaterial material = getMaterial(layer);
            if (material != null)
            {
                result.add(material);
            }
        }
        return result;
    }

    /**
     * Flattens any material select into IFCMATERIAL instances appended to result in layer order; a
     * layer without a material adds nothing, duplicates are kept, and unlisted kinds add nothing.
     */
    private void collectMaterials(IFCMATERIALSELECT ifcMaterialSelect, ArrayList<IFCMATERIAL> result)
    {
        if (ifcMaterialSelect instanceof IFCMATERIAL)
        {
            result.add((IFCMATERIAL)ifcMaterialSelect);
        }
        else if (ifcMaterialSelect instanceof IFCMATERIALLAYER)
        {
            collectMaterials(((IFCMATERIALLAYER)ifcMaterialSelect).getMaterial(), result);
        }
        else if (ifcMaterialSelect instanceof IFCMATERIALLAYERSETUSAGE)
        {
            collectMaterials(((IFCMATERIALLAYERSETUSAGE)ifcMaterialSelect).getForLayerSet(), result);
        }
        else if (ifcMaterialSelect instanceof IFCMATERIALLAYERSET)
        {
            for (IFCMATERIALLAYER materialLayer : (List<IFCMATERIALLAYER>) (List)
                    ((IFCMATERIALLAYERSET) ifcMaterialSelect).getMaterialLayers())
            {
                collectMaterials(materialLayer, result);
            }
        }
        else if (ifcMaterialSelect instanceof IFCMATERIALLIST)
        {
            for (Object material :
                    ((IFCMATERIALLIST) ifcMaterialSelect).getMaterials())
            {
                if (material != null)
                {
                    result.add((IFCMATERIAL) material);
                }
            }
        }
    }

    /**
     * Returns the SMaterial corresponding to the given IFC material layer.
     *
     * @param materialLayer An IfcMaterialLayer instance.
     *
     * @return A SMaterial instance.
     */
    protected SMaterial getMaterial(IFCMATERIALLAYER materialLayer)
    {
        // Returns the cached SMaterial for the layer's material as it is, without setting its
        // thickness. Otherwise a new SMaterial gets the material's name and this layer's thickness
        // and is not stored in materialMap, so two layers of an uncached material give two
        // SMaterials, each with its own thickness.
        if (this.materialMap == null)
        {
            this.materialMap = new HashMap<>(51);
        }

        double thickness;
        String materialName;
        // Check if this material is already in the map.
        IFCMATERIAL ifcMaterial = materialLayer.getMaterial();
        SMaterial material = this.materialMap.get(ifcMaterial);

        if (material == null)
        {
            material = getModel().create(SMaterial.class);
            if (ifcMaterial != null)
            {
                materialName = convertLabelToString(ifcMaterial.getName());
                if (materialName != null)
                {
                    material.name.setValue(materialName, true);
                }
            }

            // Set the layer thickness to the material
            if (material != null)
            {
                // lengthOrZero turns the layer thickness measure into a double.
                thickness = lengthOrZero((Object) materialLayer.getLayerThickness());
                material.thickness.setValue(thickness, true);
            }
        }
        return material;
    }

    /**
     * Returns the SMaterial corresponding to the given IFC material.
     *
     * @param ifcMaterial An IFC material instance.
     *
     * @return A SMaterial instance.
     */
    protected SMaterial getMaterial(IFCMATERIAL ifcMaterial)
    {
        if (this.materialMap == null)
        {
            this.materialMap = new HashMap<>(51);
        }

        // Check if this material is already in the map.
        SMaterial material = this.materialMap.get(ifcMaterial);

        String materialName;
        if (material == null)
        {
            material = getModel().create(SMaterial.class);

            if (ifcMaterial != null)
            {
                materialName = convertLabelToString(ifcMaterial.getName());
                if (materialName != null)
                {
                    material.name.setValue(materialName, true);
                }
            }

            // Keyed by the IFCMATERIAL instance, so later lookups of this instance return the same
            // SMaterial until clearMaterialCaches runs; a null material also gets one shared
            // unnamed entry.
            this.materialMap.put(ifcMaterial, material);
        }
        return material;
    }

    /**
     * Returns the key for the IfcMaterialSelect entity that can be used in HashMap.
     *
     * @param ifcMaterialSelect An IfcMaterialSelect instance.
     *
     * @return The hash key.
     */
    private Integer getMaterialSelectKey(IFCMATERIALSELECT ifcMaterialSelect)
    {
        // Stays 0 for select kinds not handled below.
        int result = 0;

        // If IFCMATERIALLAYERSETUSAGE, get the IFCMATERIALLAYERSET definition.
        if (ifcMaterialSelect instanceof IFCMATERIALLAYERSETUSAGE)
        {
            IFCMATERIALLAYERSET materialLayerSet = ((IFCMATERIALLAYERSETUSAGE)ifcMaterialSelect).getForLayerSet();
            if (materialLayerSet != null)
            {
                // A usage is keyed by its layer set, so both forms share one cached list.
                ifcMaterialSelect = materialLayerSet;
            }
        }

        if (ifcMaterialSelect instanceof IFCMATERIALLAYERSET)
        {
            // Example: a set named Ext with one layer of material Brick and converted thickness
            // 0.2 builds "Ext,Brick,0.2," and is keyed by that string's hash.
            StringBuilder builder = new StringBuilder(30);
            IFCMATERIALLAYERSET materialLayerSet = (IFCMATERIALLAYERSET)ifcMaterialSelect;
            String layerSetName = convertLabelToString(materialLayerSet.getLayerSetName());
            if (layerSetName != null)
            {
                builder.append(layerSetName).append(',');
            }

            String name;
            for (IFCMATERIALLAYER materialLayer : (List<IFCMATERIALLAYER>) (List) materialLayerSet.getMaterialLayers())
            {
                IFCMATERIAL ifcMaterial = materialLayer.getMaterial();
                if (ifcMaterial != null)
                {
                    name = convertLabelToString(ifcMaterial.getName());
                    if (name != null)
                    {
                        builder.append(name).append(',');
                    }
                }
                // The thickness is appended even for a layer without a material, so sets differing
                // only in thickness get different keys.
                builder.append(lengthOrZero((Object) materialLayer.getLayerThickness())).append(',');
            }

            // Creates a hash key using the hashCode method of the String class.
            result = builder.toString().hashCode();
        }
        else if (ifcMaterialSelect instanceof IFCMATERIAL)
        {
            // Materials are keyed by name, so two IFC materials with the same name share one
            // cached list.
            result = convertLabelToString(((IFCMATERIAL)ifcMaterialSelect).getName()).hashCode();
        }
        else if (ifcMaterialSelect instanceof IFCMATERIALLIST)
        {
            // A list is keyed by its own hashCode.
            result = ifcMaterialSelect.hashCode();
        }

        return Integer.valueOf(result);
    }

    /**
     * Sets thickness to an element using its material layer assignment (if available).
     *
     * @param ifcMaterialSelect material assignment of the element
     * @param element SAE element to which the thickness attribute is set
     */
    protected void setThicknessFromMaterial(IFCMATERIALSELECT ifcMaterialSelect, SElement element)
    {
        // Only a layer set usage adds up thickness; a bare layer set, a single material or a list
        // leave it at 0.0, and then nothing is written.
        double thickness = 0.0;

        if (ifcMaterialSelect instanceof IFCMATERIALLAYERSETUSAGE)
        {
            IFCMATERIALLAYERSET materialLayerSet =
                    ((IFCMATERIALLAYERSETUSAGE)ifcMaterialSelect).getForLayerSet();
            if (materialLayerSet != null)
            {
                for (IFCMATERIALLAYER materialLayer : (List<IFCMATERIALLAYER>) (List) materialLayerSet.getMaterialLayers())
                {
                    // Layers of 0.1 and 0.05 give 0.15.
                    thickness += lengthOrZero((Object) materialLayer.getLayerThickness());
                }
            }
        }
        else if (ifcMaterialSelect instanceof IFCMATERIALLIST)
        {
            // Thickness is not taken from an IfcMaterialList.
        }

        // Only walls, slabs and roofs take the sum; other elements keep their thickness.
        if (thickness > 0.0)
        {
            if (element instanceof SWall)
            {
                ((SWall)element).thickness.setDoubleValue(thickness);
            }
            else if (element instanceof SSlab)
            {
                ((SSlab)element).thickness.setDoubleValue(thickness);
            }
            else if (element instanceof SRoof)
            {
                ((SRoof)element).thickness.setDoubleValue(thickness);
            }
        }
    }

    /**
     * Maps the relation between material and related objects.
     *
     * @param rel the IfcRelAssociatesMaterial relationship instance
     */
    protected void exportIfcRelAssociatesMaterial(IFCRELASSOCIATESMATERIAL rel)
    {
        IFCMATERIALSELECT ifcMaterialSelect = rel.getRelatingMaterial();
        if (ifcMaterialSelect == null)
        {
            return;
        }
        // The list is null when the select kind is not handled, and is still passed on.
        List<SMaterial> materialList = getMaterialList(ifcMaterialSelect);

        for (IFCDEFINITIONSELECT rootAttr : (List<IFCDEFINITIONSELECT>) (List) rel.getRelatedObjects())
        {
            if (rootAttr instanceof IFCTYPEOBJECT)
            {
                // Objects typed by this type get the materials only when they have none, and the
                // type itself gets them through setTypeMaterial.
                assignMaterialToTypedObjects(ifcMaterialSelect, materialList,
                    (IFCTYPEOBJECT)rootAttr);
                setTypeMaterial((IFCTYPEOBJECT)rootAttr, materialList);
            }
            else
            {
                // A direct association replaces any material, while one through a type only fills
                // empty ones, so the direct material wins in whichever order the two relations
                // come.
                assignMaterialToElement(ifcMaterialSelect, materialList,
                    ((IFCROOT)rootAttr).getGlobalId(), true);
            }
        }
    }

    /**
     * Sets the material for the resolved type object for the given IfcTypeObject instance.
     * First resolves the type then sets its material.
     *
     * @param typeObject IfcTypeObject instance.
     * @param materialList Material list for IfcMaterialSelect.
     */
    private void setTypeMaterial(IFCTYPEOBJECT typeObject, List<SMaterial> materialList)
    {
        SType resolvedType = resolveType(typeObject);
        if (resolvedType != null)
        {
            // A type that resolveType cannot resolve is left unchanged.
            resolvedType.material.setValue(materialList);
        }
    }

    /**
     * Resolves SType for the given IfcTypeObject. Retrieves the related objects using
     * IfcRelDefinesByType relationship with an element that the IfcTypeObject relates to.
     *
     * @param typeObject the IfcTypeObject instance
     * @return SType, the imported type object. NULL if the type can not be converted
     */
    SType resolveType(IFCTYPEOBJECT typeObject)
    {
        SEntity relatedEntity;
        IFCGLOBALLYUNIQUEID relObject;
        Class<? extends SType> renlerexType = null;

        // The type class comes from the already imported entities typed by this object, looked up
        // by GUID. The break leaves only the inner loop. Each further IfcRelDefinesByType sets
        // renlerexType again, so the last relationship scanned decides the result.
        for (IFCRELDEFINESBYTYPE relType : (Iterable<IFCRELDEFINESBYTYPE>) (Iterable) typeObject.getTypes())
        {
            // Type class is resolved from the imported SEntity related to the type via
            // IfcRelDefinesByType relationship.
            for (IFCOBJECT typeSelect : (List<IFCOBJECT>) (List) relType.getRelatedObjects())
            {
                relObject = typeSelect.getGlobalId();
                // The related object's global id must map to an imported entity of a listed class;
                // otherwise the plain SType class is used.
                relatedEntity = getModel().getImportedObjects().get(relObject.getValue());
                // typeClassFor never returns null, so the inner loop stops after the first related
                // object; the type class stays null only when no relation lists an object, and
                // importTypeObject then returns null.
                renlerexType = typeClassFor(relatedEntity);
                if (renlerexType != null)
                {
                    break;
                }
            }
        }

        return importTypeObject(typeObject, renlerexType);
    }

    SType importTypeObject(IFCTYPEOBJECT typeObject, Class<? extends SType> renlerexType)
    {
        String typeName = convertLabelToString(typeObject.getName());
        // Without a class or a name no type is imported.
        if (renlerexType == null || typeName == null)
        {
            return null;
        }

        IFCGLOBALLYUNIQUEID globalId = typeObject.getGlobalId();
        String guid = globalId != null ? globalId.getStringValue() : null;
        // importType receives the class, the name and the type's global id, or null when the type
        // has none.
        SType resolvedType = importType(renlerexType, typeName, guid);
        String description = convertLabelToString(typeObject.getDescription());
        // The description is overwritten every time, with null when the IFC type has none.
        resolvedType.description.setValue(description, true);

        return resolvedType;
    }

    /**
     * Sets the imported material info of the related elements' geometry from the styled
     * representation of the associated material.
     *
     * @param ref
     *            The material association.
     */
    protected void exportMaterialFromIfcRelAssociatesMaterial(IFCRELASSOCIATESMATERIAL ref) {
        // Get material info
        IFCMATERIALSELECT ifcmatsel = ref.getRelatingMaterial();
        if (ifcmatsel == null) {
            return;
        }

        ArrayList<IFCMATERIAL> mats = new ArrayList<IFCMATERIAL>();
        // All IFC materials of the select, in layer order.
        collectMaterials(ifcmatsel, mats);
        MaterialInfo minfo = null;
        // The first material representation that yields a MaterialInfo decides the colour for all
        // related objects.
        if (!mats.isEmpty()) {
            for (IFCMATERIAL mat : mats) {
                for (IFCMATERIALDEFINITIONREPRESENTATION rep : (List<IFCMATERIALDEFINITIONREPRESENTATION>) (List) mat.getHasRepresentation()) {
                    minfo = getMaterialInfoFromRepresentation(rep);
                    if (minfo != null) {
                        break;
                    }
                }
                if (minfo != null) {
                    break;
                }
            }
        }

        // Without a colour nothing changes.
        if (minfo == null) {
            return;
        }

        for (IFCROOT obj : (List<IFCROOT>) (List) ref.getRelatedObjects()) {
            IFCGLOBALLYUNIQUEID id = obj.getGlobalId();
            if (id != null) {
                Object o = getModel().getImportedObjects().get(id.getValue());
                if (o instanceof SElement) {
                    GEntity geom = ((SElement)o).getGeometry();
                    // Geometry that already has a colour, for example from its own styled items,
                    // keeps it; only geometry without one takes the material's colour.
                    if (geom != null && geom.getImportedMaterialInfo() == null) {
                        geom.setImportedMaterialInfo(minfo);
                    }
                }
            }
        }

    }

    /**
     * Extracts a MaterialInfo from the given IFCMATERIALDEFINITIONREPRESENTATION.
     *
     * @param ref
     *            The representation to access.
     * @return The material info or null if it could not be extracted.
     */
    private MaterialInfo getMaterialInfoFromRepresentation(IFCMATERIALDEFINITIONREPRESENTATION ref) {
        MaterialInfo minfo = null;
        // Null gives null; otherwise the first item, across the representations in order, that
        // yields a MaterialInfo decides.
        if (ref != null) {
            for (IFCREPRESENTATION mrep : (List<IFCREPRESENTATION>) (List) ref.getRepresentations()) {
                for (IFCREPRESENTATIONITEM item : (List<IFCREPRESENTATIONITEM>) (List) mrep.getItems()) {
                    minfo = getMaterialInfoFromItem(item);
                    if (minfo != null) {
                        break;
                    }
                }
                if (minfo != null) {
                    break;
                }
            }
        }
        return minfo;
    }

    /**
     * Goes through all objects of the IfcTypeObject and assigns the materials to them, unless
     * they already have materials.
     *
     * @param ifcmaterialselect the ifc data
     * @param materialList the materials list
     * @param type the type object
     */
    private void assignMaterialToTypedObjects(IFCMATERIALSELECT ifcmaterialselect,
                                              List<SMaterial> materialList,
                                              IFCTYPEOBJECT type) {
        List<IFCRELDEFINESBYTYPE> types = type.getTypes();
        // Every by-type relation of the type is followed, so all its typed objects are reached.
        for (IFCRELDEFINESBYTYPE def : types) {
            for (IFCOBJECT object : (List<IFCOBJECT>) (List) def.getRelatedObjects()) {
                assignMaterialToElement(ifcmaterialselect, materialList, object.getGlobalId(),
                        false);
            }
        }
    }

    /**
     * Adds the given materials to an IFCOBJECT
     *
     * @param ifcmaterialselect the ifc data
     * @param materials the materials list
     * @param globalId Global ID of element to where the material is assigned
     * @param replaceExisting If false and material already exists, it is not added
     */
    private void assignMaterialToElement(IFCMATERIALSELECT ifcmaterialselect, List<SMaterial> materials,
                                         IFCGLOBALLYUNIQUEID globalId, boolean replaceExisting) {
        if (globalId != null) {
            SEntity object = getModel().getImportedObjects().get(globalId.getValue());
            // Only SElement entities take materials.
            if (object instanceof SElement) {
                // Without replaceExisting, an element that already has a material value keeps it,
                // and its thickness is not touched.
                if ((replaceExisting || ((SElement)object).material.isValue() == false)) {
                    ((SElement)object).material.setValue(materials, true);
                    // Thickness is recomputed from the select whenever the material list is set.
                    setThicknessFromMaterial(ifcmaterialselect, (SElement)object);
                }
            }
        }
    }

    /**
     * Returns the value of the IFC Property named "Reference" in the common property set of the
     * object's class.
     */

    String getReferencePropertyValue(IFCOBJECT object) {

        String reference = null;
        List<IFCRELDEFINES> psets = object.getIsDefinedBy();

        String psetName = null;
        String objectClass = object.getClass().getName();
        // The bundle key is the simple class name. For com.renlerex.sae.step.ifc4.IFCWALL the key
        // is "IFCWALL".
        String ifcType = objectClass.substring(objectClass.lastIndexOf(".") + 1);

        try {
            psetName = propertySetBundle.getString(ifcType);
        } catch (MissingResourceException mre) {
            // psetName then stays null, no property set name equals null, and the method returns
            // null.
            logger.debug("No common pset defined for class {}", ifcType);
        }

        for (IFCRELDEFINES relation : psets) {
            if (relation instanceof IFCRELDEFINESBYPROPERTIES) {
                IFCPROPERTYSETDEFINITIONSELECT pdef =
                        ((IFCRELDEFINESBYPROPERTIES)relation).getRelatingPropertyDefinition();
                // Property set names are compared ignoring case.
                if (pdef instanceof IFCPROPERTYSET && ((IFCPROPERTYSET)pdef).getName()
                        .getStringValue().equalsIgnoreCase(psetName)) {
                    List<IFCPROPERTY> properties = (List<IFCPROPERTY>) (List) ((IFCPROPERTYSET)pdef).getHasProperties();
                    for (IFCPROPERTY prop : properties) {
                        if (prop instanceof IFCPROPERTYSINGLEVALUE) {
                            IFCPROPERTYSINGLEVALUE singleValue = (IFCPROPERTYSINGLEVALUE)prop;
                            String pName = (singleValue).getName().getStringValue();
                            IFCVALUE pValue = (singleValue).getNominalValue();
                            // The property name must be exactly Reference, case included.
                            if ("Reference".equals(pName)) {
                                // Non-string values are turned into text through
                                // getStringTypeSafeValue.
                                reference = getStringTypeSafeValue(pValue);
                                break;
                            }
                        }
                    }
                }
            }
            // The first property set holding a Reference ends the search.
            if (reference != null) {
                break;
            }
        }
        return reference;
    }

    boolean isCleanDuplicates() {
        return cleanDuplicates;
    }

    /**
     * Relates the entities mapped from the global id keys in the vector with the source entity.
     *
     * @param relClass Class of the relation.
     * @param ref Representation of the relation.
     * @param relatingId Global IFC id of the relating object.
     * @param oppVect List of global ids of related objects.
     */
    private void relateEntitiesFromVector(Class relClass, IFCRELATIONSHIP ref, String relatingId,
                                          Vector oppVect) {
        SEntity relatingObject = null;
        SEntity opposeeObject = null;
        // Nothing happens when the class, the list or the relating id is null. The relating entity
        // is looked up once; ids without an entity and a relation from an entity to itself are
        // skipped, and ref must not be null, since its global id becomes the relation id.
        if (relClass != null && oppVect != null && relatingId != null) {
            // Get the entity first so we don't need to do it over and over again.
            relatingObject = getModel().getImportedObjects().get(relatingId);

            for (int i = 0; i < oppVect.size(); i++) {
                String opposeeId = (String)oppVect.get(i);
                if (getModel().getImportedObjects().containsKey(opposeeId)) {
                    opposeeObject = getModel().getImportedObjects().get(opposeeId);
                    if (opposeeObject != null && relatingObject != null &&
                            relatingObject != opposeeObject) {
                        relatingObject.relate(relClass, opposeeObject, ref.getGlobalId()
                                .getStringValue());
                    }
                }
            }
        }
    }

    /**
     * Relates the entity mapped from the related id with the relating entity.
     *
     * @param relClass Class of the relation.
     * @param ref Representation of the relation.
     * @param relatingId Global IFC id of the relating object.
     * @param opposeeId Global IFC id of the related object.
     */
    private Relation createRelation(Class relClass, IFCRELATIONSHIP ref, String relatingId,
                                    String opposeeId) {
        SEntity relatingObject = null;
        SEntity opposeeObject = null;
        // Returns the relation made by relate, or null when an argument is null, either side has
        // no imported entity, or both ids map to the same entity. A null ref gives a relation
        // without an id.
        if (relClass != null && relatingId != null && opposeeId != null) {
            if (getModel().getImportedObjects().containsKey(relatingId)) {
                relatingObject = getModel().getImportedObjects().get(relatingId);
            }

            if (getModel().getImportedObjects().containsKey(opposeeId)) {
                opposeeObject = getModel().getImportedObjects().get(opposeeId);
                if (opposeeObject != null && relatingObject != null &&
                        relatingObject != opposeeObject) {
                    return relatingObject.relate(relClass, opposeeObject,
                            ref != null ? ref.getGlobalId().getStringValue() : null);
                }
            }
        }
        return null;
    }

    // ////////////////////////////////////////////////////////////////////////////
    // ////////////////// Methods for product and shared geometry //////////////////
    // ////////////////////////////////////////////////////////////////////////////

    /**
     * Retrieve the element's local coordinate system and relate the element with the created
     * coordinate system.
     *
     * @param product
     */
    protected void exportCoordinateSystemRelation(IFCPRODUCT product) {
        IFCOBJECTPLACEMENT placement = product.getObjectPlacement();
        if (placement != null) {
            // The product's unique id is the key into the imported objects.
            String id = stepModel.getUniqueID(product);
            CoordinateSystem localCoordinateSystem = null;
            if (placement instanceof IFCLOCALPLACEMENT) {
                IFCLOCALPLACEMENT localPlacement = (IFCLOCALPLACEMENT)placement;
                // getRefForLocalPlacement returns the system of the placement this one is relative
                // to, not the product's own.
                localCoordinateSystem = getRefForLocalPlacement(localPlacement);
            } else if (placement instanceof IFCGRIDPLACEMENT) {
                // A grid placement gets a new system at its grid intersection.
                localCoordinateSystem = createGridPlacementCoordinateSystem((IFCGRIDPLACEMENT)placement);
            }

            if (localCoordinateSystem != null) {
                SEntity object = getModel().getImportedObjects().get(id);
                if (object != null) {
                    CoordinateSystem cs = object.getCoordinateSystem();
                    // A system is never made its own origin.
                    if (cs != null && cs != localCoordinateSystem) {
                        // Chains the product's own system to its parent: for a product placed
                        // relative to its storey's placement, the storey's system becomes the
                        // origin of the product's system.
                        cs.origin.setValue(localCoordinateSystem, true);
                    }
                }
            }
        }
    }

    /**
     * Returns the coordinate system defined by the virtual grid intersection axes if there is such
     *
     * Returns null, if such a system could not be found
     */
    private CoordinateSystem getGridIntersectionCoordinateSystem(IFCVIRTUALGRIDINTERSECTION gridPlacement) {
        // Only the first intersecting axis is looked at.
        IFCGRIDAXIS gridAxis = gridPlacement.getIntersectingAxes().get(0);

        CoordinateSystem createdCoordinateSystem = null;

        IFCGRID grid = null;
        List<IFCGRID> gridListU = gridAxis.getPartOfU();
        List<IFCGRID> gridListV = gridAxis.getPartOfV();
        List<IFCGRID> gridListW = gridAxis.getPartOfW();

        // The grid comes from the first non-empty of the U, V and W lists, and its imported
        // entity's system is returned; the result is null when neither is found.
        if (!gridListU.isEmpty()) {
            grid = gridListU.get(0);
        } else if (!gridListV.isEmpty()) {
            grid = gridListV.get(0);
        } else if (!gridListW.isEmpty()) {
            grid = gridListW.get(0);
        }

        if (grid != null) {
            String id = stepModel.getUniqueID(grid);
            SEntity object = getModel().getImportedObjects().get(id);
            if (object != null) {
                createdCoordinateSystem = object.getCoordinateSystem();
            }
        }

        return createdCoordinateSystem;
    }

    /**
     * Computes the direction of two virtual grid axes and finds the intersection point of those two
     * axes.
     *
     * @param gridPlacement
     * @param gridAxis1
     * @param gridAxis2
     * @param placementPoint
     */
    private void computeGridIntersectionPoint(IFCVIRTUALGRIDINTERSECTION gridPlacement,
                                              Vector3d gridAxis1,
                                              Vector3d gridAxis2,
                                              Vector3d placementPoint) {
        List<IFCGRIDAXIS> gridAxes = gridPlacement.getIntersectingAxes();
        IFCGRIDAXIS gridAxis1Source = gridAxes.get(0);
        IFCGRIDAXIS gridAxis2Source = gridAxes.get(1);

        // Sense tells whether an axis runs along its curve or against it; it reverses the curve
        // points and flips the offset sign below.
        boolean grid1SameSense = gridAxis1Source.getSameSense().getBooleanValue();
        boolean grid2SameSense = gridAxis2Source.getSameSense().getBooleanValue();

        // Points made by the axes of the grid
        Point[] ifcgridPoints1 = getCurvePoints(gridAxis1Source.getAxisCurve(), grid1SameSense);
        Point[] ifcgridPoints2 = getCurvePoints(gridAxis2Source.getAxisCurve(), grid2SameSense);

        // Directions of the axes
        gridAxis1.sub(ifcgridPoints1[1], ifcgridPoints1[0]);
        gridAxis2.sub(ifcgridPoints2[1], ifcgridPoints2[0]);

        // When no intersection is reported, the axes fall back to the unit x and y directions.
        if (GeomUtils2D.lineLineIntersection(ifcgridPoints1[0], ifcgridPoints1[1],
                ifcgridPoints2[0], ifcgridPoints2[1], placementPoint)) {
            gridAxis1.normalize();
            gridAxis2.normalize();
        } else {
            gridAxis1.set( 1, 0, 0);
            gridAxis2.set( 0, 1, 0);
        }

        // Translate point by intersecting offset vectors
        List<REAL> offsetDistances = gridPlacement.getOffsetDistances();

        // The first two offsets must be present; a third one, when given, lifts the point in z.
        double offs1 = lengthValue(offsetDistances.get(0));
        double offs2 = lengthValue(offsetDistances.get(1));
        double offs3 = 0;
        if (offsetDistances.size() == 3) {
            offs3 = lengthValue(offsetDistances.get(2));
        }

        // Intersecting vector direction supposed to be perpendicular to the axis
        if (!grid1SameSense) {
            offs1 = -offs1;
        }

        if (!grid2SameSense) {
            offs2 = -offs2;
        }

        // Each offset moves the point along its axis turned 90 degrees counter-clockwise, (-y, x):
        // with axis1 (1, 0) and offset 2 the point moves by (0, 2).
        placementPoint.x += offs1 * -gridAxis1.y + offs2 * -gridAxis2.y;
        placementPoint.y += offs1 * gridAxis1.x + offs2 * gridAxis2.x;
        placementPoint.z += offs3;
    }

    /**
     * Creates coordinate system to coordinates calculated by the IfcVirtualGridIntersection object
     */
    private CoordinateSystem createGridPlacementCoordinateSystem(IFCGRIDPLACEMENT gridPlacement) {

        IFCVIRTUALGRIDINTERSECTION gridPlacementIntersection = gridPlacement.getPlacementLocation();

        Vector3d placementPoint = new Vector3d();
        Vector3d gridAxis1 = new Vector3d();
        Vector3d gridAxis2 = new Vector3d();
        computeGridIntersectionPoint(gridPlacementIntersection, gridAxis1, gridAxis2, placementPoint);

        // Check the possible direction axle
        IFCGRIDPLACEMENTDIRECTIONSELECT gridPlacementDirection = gridPlacement
                .getPlacementRefDirection();
        // A second grid intersection fixes the x direction: computeGridIntersectionPoint
        // overwrites both axis vectors, then gridAxis1 becomes the unit vector from the placement
        // point toward that intersection. Any other direction form keeps gridAxis1 from the
        // placement axes.
        if (gridPlacementDirection != null &&
                gridPlacementDirection instanceof IFCVIRTUALGRIDINTERSECTION) {
            IFCVIRTUALGRIDINTERSECTION gridDirection = (IFCVIRTUALGRIDINTERSECTION)gridPlacementDirection;
            Vector3d directionPoint = new Vector3d();
            computeGridIntersectionPoint(gridDirection, gridAxis1, gridAxis2, directionPoint);

            gridAxis1.sub(directionPoint, placementPoint);
            gridAxis1.normalize();
        }

        Vector3d xAxis = new Vector3d(gridAxis1);
        // y is x turned 90 degrees in the xy-plane and n their cross product: for x (0, 1, 0), y
        // is (-1, 0, 0) and n is (0, 0, 1).
        Vector3d yAxis = new Vector3d( -gridAxis1.y, gridAxis1.x, 0);
        Vector3d nAxis = new Vector3d();
        nAxis.cross(xAxis, yAxis);

        RotationMatrix placementRotation = new RotationMatrix();
        placementRotation.setRotation(xAxis, yAxis, nAxis);

        TransformationMatrix placementMatrix = new TransformationMatrix(placementRotation,
                placementPoint, 1.0);

        // The system starts with no origin; the grid's system becomes its origin next, when one is
        // found.
        CoordinateSystem createdCoordinateSystem = new CoordinateSystem(null, placementMatrix);

        // Inherit the grid intersection placement, if available
        CoordinateSystem gridIntersectionSystem = getGridIntersectionCoordinateSystem(
                gridPlacementIntersection);
        if (gridIntersectionSystem != null) {
            createdCoordinateSystem.origin.setValue(gridIntersectionSystem, true);
        }

        // A new system is created and added on every call; nothing here caches it.
        getModel().add(createdCoordinateSystem);

        return createdCoordinateSystem;
    }

    /**
     * Returns true when the named property set holds the named property with a nominal value. Set
     * names are compared ignoring case and property names exactly; the first property with that
     * name decides, and it must be a single-value property, as it is cast without a check.
     */
    protected boolean isTypeDefinedInPset(IFCOBJECT ref, String psetName, String propName) {

        List<IFCRELDEFINES> definesList = ref.getIsDefinedBy();
        // Find the desired property set.
        for (IFCRELDEFINES define : definesList) {
            if (define instanceof IFCRELDEFINESBYPROPERTIES) {
                IFCRELDEFINESBYPROPERTIES defineByProps = (IFCRELDEFINESBYPROPERTIES)define;
                IFCPROPERTYSETDEFINITIONSELECT propDef =
                        defineByProps.getRelatingPropertyDefinition();
                if (propDef instanceof IFCPROPERTYSET) {
                    IFCPROPERTYSET propSet = (IFCPROPERTYSET)propDef;
                    IFCLABEL ifcName = propSet.getName();
                    if (ifcName != null && ifcName.getStringValue().equalsIgnoreCase(psetName) &&
                            propSet.getHasProperties() != null) {
                        List<IFCPROPERTY> propertyList = (List<IFCPROPERTY>) (List) propSet.getHasProperties();
                        for (IFCPROPERTY property : propertyList) {
                            String name =
                                    property.getName() != null ? property.getName().getStringValue()
                                            : "";
                            if (propName.equals(name)) {
                                // Extract the value.
                                IFCPROPERTYSINGLEVALUE singleVal = (IFCPROPERTYSINGLEVALUE)property;
                                return singleVal.getNominalValue() != null;
                            }
                        }
                    }
                }
            }
        }

        // Didn't find a value.
        return false;
    }

    protected void exportApplication(IFCAPPLICATION application) {
        if (application != null) {
            String appName = convertLabelToString(application.getApplicationFullName());
            // This flag is what isCleanDuplicates returns. It is recomputed each time an application
            // entity is exported, so the last application seen decides it.
            cleanDuplicates = appName.contains("ArchiCAD");

            // The full application name is also stored on the model.
            getModel().setApplicationName(appName);
        }
    }

    /**
     * Tries to get material information from the given item
     *
     * @param ifcrepitem The item from where style is searched, either itself a styled item or
     *            styled by other items
     * @return The material info or null if it could not be attained.
     */
    MaterialInfo getMaterialInfoFromItem(IFCREPRESENTATIONITEM ifcrepitem) {
        MaterialInfo minfo = null;
        // A styled item is asked first for its own styles.
        if (ifcrepitem instanceof IFCSTYLEDITEM) {
            minfo = getMaterialInfoFromStyledItem((IFCSTYLEDITEM)ifcrepitem);
        }

        // If the item has no defined material, try in the styles
        if (minfo == null) {
            // Otherwise the styled items that point at this item are tried in order, and the first
            // colour found wins.
            List<IFCSTYLEDITEM> styles = ifcrepitem.getStyledByItem();
            for (IFCSTYLEDITEM sitem : styles) {
                minfo = getMaterialInfoFromStyledItem(sitem);
                if (minfo != null) {
                    break;
                }
            }
        }

        return minfo;
    }

    /**
     * Styles come either wrapped in a presentation style assignment or as presentation styles
     * directly; the first surface style that yields a colour wins, and curve, fill area and text
     * styles are only logged.
     */
    private MaterialInfo getMaterialInfoFromStyledItem(IFCSTYLEDITEM item) {
        List<IFCSTYLEASSIGNMENTSELECT> styles = item.getStyles();
        for (IFCSTYLEASSIGNMENTSELECT style : styles) {
            MaterialInfo minfo = null;
            // Try on surface style
            if (style instanceof IFCPRESENTATIONSTYLEASSIGNMENT) {
                List<IFCPRESENTATIONSTYLESELECT> subsel =
                        ((IFCPRESENTATIONSTYLEASSIGNMENT)style).getStyles();
                for (IFCPRESENTATIONSTYLESELECT psel : subsel) {
                    if (psel instanceof IFCSURFACESTYLE) {
                        minfo = getSurfaceMaterialInfo(((IFCSURFACESTYLE)psel).getStyles());
                        if (minfo != null) {
                            return minfo;
                        }
                    }
                }
            } else if (style instanceof IFCPRESENTATIONSTYLE) {
                if (style instanceof IFCSURFACESTYLE) {
                    minfo = getSurfaceMaterialInfo(((IFCSURFACESTYLE)style)
                            .getStyles());
                    if (minfo != null) {
                        return minfo;
                    }
                } else if (style instanceof IFCCURVESTYLE) {
                    logger.error("IFCCURVESTYLE not supported");
                } else if (style instanceof IFCFILLAREASTYLE) {
                    logger.error("IFCFILLAREASTYLE not supported");
                } else if (style instanceof IFCTEXTSTYLE) {
                    logger.error("IFCTEXTSTYLE not supported");
                }
            }
        }

        return null;
    }

    private MaterialInfo getSurfaceMaterialInfo(List<IFCSURFACESTYLEELEMENTSELECT> elements)
    {
        for (IFCSURFACESTYLEELEMENTSELECT element : elements)
        {
            // The first shading element decides, rendering elements included since they pass the
            // shading test; other elements are passed over.
            if (element instanceof IFCSURFACESTYLESHADING)
            {
                IFCSURFACESTYLESHADING x = (IFCSURFACESTYLESHADING)element;
                IFCCOLOURRGB colour = x.getSurfaceColour();
                float transparency = 0;
                // IFCSURFACESTYLERENDERING contains transparency info
                if (x instanceof IFCSURFACESTYLERENDERING)
                {
                    transparency = (float)normalisedRatioOrDefault(
                        ((IFCSURFACESTYLERENDERING)x).getTransparency(), 0.0);
                    // A transparency of 1.0 is treated as opaque
                    if (transparency == 1.0f)
                    {
                        transparency = 0.0f;
                    }
                }
                // Missing colour components default to 0.5, so a colour with only red 1.0 becomes
                // (1.0, 0.5, 0.5).
                MaterialInfo matInfo =
                    new MaterialInfo((float)normalisedRatioOrDefault(colour.getRed(), 0.5),
                        (float)normalisedRatioOrDefault(colour.getGreen(), 0.5),
                        (float)normalisedRatioOrDefault(colour.getBlue(), 0.5), transparency, 0.0f);
                // Equal MaterialInfo values, by the map's equals and hashCode, share the first
                // instance stored; entityCache is not cleared when export ends.
                MaterialInfo cachedInfo = (MaterialInfo)entityCache.get(matInfo);
                if (cachedInfo != null)
                {
                    matInfo = cachedInfo;
                }
                else
                {
                    entityCache.put(matInfo, matInfo);
                }
                return matInfo;
            }
        }
        return null;
    }

    /**
     * Returns the shape geometry for the given object.
     * 
     * @param objectId the step id of the object to get the geometry for
     * @param owner the SEntity using this geometry
     * @param geometryType the class of the geometry to be returned, e.g. Extrusion or
     *            BoundingBox
     * @return geometry for the specified element or null
     */
    @Override
    public GEntity getProductShape(String objectId, SEntity owner, Class geometryType)
    {
        GEntity geometry = null;
        try
        {
            // Only products present in the step model under this id are looked at; any exception,
            // a failed cast included, is printed and leaves null.
            if (stepModel.getIdToInstances().containsKey(objectId))
            {
                IFCPRODUCT object = (IFCPRODUCT)stepModel.getIdToInstances().get(objectId);

                if (object != null)
                {
                    IFCPRODUCTREPRESENTATION prodRepr = object.getRepresentation();

                    if (prodRepr != null)
                    {
                        List<IFCREPRESENTATION> representations = prodRepr.getRepresentations();
                        geometry = getShapeGeometry(representations, owner, geometryType);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Geometry that isValid rejects is dropped after building.
        if (geometry != null && !geometry.isValid())
        {
            logger.error("Invalid geometry not used: {}", objectId);
            geometry = null;
        }
        return geometry;
    }

    @Override
    protected GEntity addGeometry(GEntity geom, SEntity parent)
    {
        return super.addGeometry(geom, parent);
    }

    /**
     * Returns the shape geometry for the given object based on the given list of representations.
     * 
     * @param representations list of IFCREPRESENTATIONs to process
     * @param owner surface entity that the shape geometry belongs to
     * @param geometryType class of the geometry to build
     * @return geometry for the specified element or null
     */
    private GEntity getShapeGeometry(List<IFCREPRESENTATION> representations, SEntity owner,
        Class geometryType)
    {
        GEntity geom = null;

        // Loop over the representations and get the geometry for the one that
        // matches the 'Body'.
        IFCSHAPEREPRESENTATION shapeRepr = findBodyRepresentation(representations);
        if (shapeRepr != null)
        {
            // reuseValidGeometry hands over the owner's current geometry reset to identity, or
            // null after deleting it when it is invalid.
            geom = getRepresentationGeometry(shapeRepr, owner, geometryType, reuseValidGeometry(
                owner));
        }

        // If no body representation was found use the first shape representation available
        if (geom == null)
        {
            // Fallback: the first shape representation in list order that yields geometry, which
            // may be the Body one tried again.
            Iterator iter = representations.iterator();
            while (iter.hasNext())
            {
                IFCREPRESENTATION next = (IFCREPRESENTATION)iter.next();
                if (next instanceof IFCSHAPEREPRESENTATION)
                {
                    shapeRepr = (IFCSHAPEREPRESENTATION)next;
                    geom =
                        getRepresentationGeometry(shapeRepr, owner, geometryType,
                            reuseValidGeometry(owner));
                    if (geom != null)
                    {
                        break;
                    }
                }
            }
        }

        // Remember which entity owns the shape representation
        if (geom != null && !(geom instanceof MappedGeometry) && shapeRepr != null)
        {
            // Mapped results are not recorded, so each owner in shapeEntities holds geometry built
            // from this representation, which importShapeRepresentation can share through a
            // MappedGeometry.
            geomUtils.shapeEntities.put(shapeRepr, owner);
        }

        return geom;
    }

    // Returns the owner's current geometry reset to identity if it is valid, otherwise removes
    // it from the owner and returns null
    private GEntity reuseValidGeometry(SEntity owner)
    {
        GEntity old = owner != null ? owner.getGeometry() : null;
        if (old != null)
        {
            if (old.isValid())
            {
                old.setTransformation(IDENT);
            }
            else
            {
                // An invalid geometry is detached from its owner and deleted, so nothing is reused
                // from it.
                owner.unrelate(SHasGeometry.class, old);
                old.delete();
                old = null;
            }
        }

        return old;
    }

    private IFCSHAPEREPRESENTATION findBodyRepresentation(List<IFCREPRESENTATION> representations)
    {
        for (IFCREPRESENTATION next : representations)
        {
            if (next instanceof IFCSHAPEREPRESENTATION)
            {
                IFCLABEL identifier = next.getRepresentationIdentifier();
                // The identifier must be exactly Body, case included; the first such shape
                // representation is returned.
                if (identifier != null && "Body".equals(identifier.getStringValue()))
                {
                    return (IFCSHAPEREPRESENTATION)next;
                }
            }
        }

        return null;
    }

    private GEntity getRepresentationGeometry(IFCSHAPEREPRESENTATION shapeRepr, SEntity owner,
        Class geometryType, GEntity old)
    {
        GEntity geom = null;
        List items = shapeRepr.getItems();
        try
        {
            // The representation type picks the builder and is compared ignoring case; a missing
            // or unlisted type goes to createItemsGeometry.
            String reprType = convertLabelToString(shapeRepr.getRepresentationType());

            if (reprType == null)
            {
                // No representation type => default handling of items
                geom = createItemsGeometry(owner, items, geometryType, old);
            }
            else if ("Brep".equalsIgnoreCase(reprType))
            {
                // Brep and SurfaceModel share the boundary representation builder, which gets all
                // items and the old geometry.
                geom = geomUtils.buildBoundaryRepresentation(items, old);
            }
            else if ("SurfaceModel".equalsIgnoreCase(reprType))
            {
                geom = geomUtils.buildBoundaryRepresentation(items, old);
            }
            else if ("MappedRepresentation".equalsIgnoreCase(reprType))
            {
                geom = createMappedItemsGeometry(owner, items, old);
            }
            else if ("GeometricSet".equalsIgnoreCase(reprType))
            {
                // Skip "Symbol" geometry
                IFCLABEL repIdentifier = shapeRepr.getRepresentationIdentifier();
                String identifierString = repIdentifier != null ? repIdentifier.getStringValue()
                    : "";
                // A GeometricSet identified as Symbol, in any case, gives no geometry; a missing
                // identifier counts as an empty string and is built.
                if (!("Symbol".compareToIgnoreCase(identifierString) == 0))
                {
                    geom = createGeometricSetGeometry(items, old);
                }
            }
            else
            {
                // Default handling of items
                geom = createItemsGeometry(owner, items, geometryType, old);
            }
        }
        catch (Exception e)
        {
            // Any failure is printed and null is returned.
            e.printStackTrace();
        }

        return geom;
    }

    /**
     * Creates extrusions with a circular profile along the curves of the given geometric sets
     * and returns them, combined in a MultiGeometry if there are several.
     * <p>
     * Example:
     * 
     * <pre>
     * #18203 = IFCPRODUCTDEFINITIONSHAPE( $ , $ , ( #13499 ) ) ;
     * #13499 = IFCSHAPEREPRESENTATION( #160, 'Body', 'GeometricSet',( #13498 ) ) ;
     * #13498 = IFCGEOMETRICSET( ( #13497 ) ) ;
     * #13497 = IFCTRIMMEDCURVE( #13495, ( IFCPARAMETERVALUE( 0.0 ), #13493 ), ( #13494, IFCPARAMETERVALUE( 1.2 ) ), .T.,.PARAMETER. ) ;
     * #13495 = IFCCIRCLE( #13491, 0. ) ;
     * #13491 = IFCAXIS2PLACEMENT2D( #13489, #13490 ) ;
     * #13489 = IFCCARTESIANPOINT( ( 0., 0. ) ) ;
     * #13490 = IFCDIRECTION( ( 0., 1. ) ) ;
     * #13493 = IFCPARAMETERVALUE( 0. ) ;
     * #13494 = IFCCARTESIANPOINT( ( 0., 0. ) ) ;
     * </pre>
     * 
     * @param items list of items
     * @param old the current geometry
     * @return GEntity containing the extrusions representing the curves or null if nothing was
     *         created.
     */
    private GEntity createGeometricSetGeometry(List<IFCREPRESENTATIONITEM> items, GEntity old)
    {
        ArrayList geoms = new ArrayList();
        MaterialInfo matInfo = null;
        for (IFCREPRESENTATIONITEM item : items)
        {
            if (item instanceof IFCGEOMETRICSET)
            {
                IFCGEOMETRICSET geomSet = (IFCGEOMETRICSET)item;
                List<IFCGEOMETRICSETSELECT> elems = (List)geomSet.getElements();
                for (IFCGEOMETRICSETSELECT elem : elems)
                {
                    if (elem instanceof IFCPOINT)
                    {
                        // Ignore points
                    }
                    // Convert curve to an extrusion along the curve
                    else if (elem instanceof IFCCURVE)
                    {
                        IFCCURVE geomAdvCurve = (IFCCURVE)elem;
                        // Curves are read in their own direction.
                        Point[] geomCoords = getCurvePoints(geomAdvCurve, true);
                        // One fixed value serves as both the fillet size and the tube radius for
                        // every curve.
                        double radius = 10.0;
                        // Sharp corners get two points each; see addFilletPoints.
                        Point[] finalCoords = addFilletPoints(geomCoords, radius);
                        Extrusion linesFromCurve = new Extrusion();
                        linesFromCurve.route.setValue(finalCoords);
                        ParametricProfile circle =
                            ProfileFactory.createCircleProfile("Default", null, new Double(radius));
                        linesFromCurve.profile.setValue(circle);
                        geoms.add(linesFromCurve);
                        // The first curve whose styles give a colour colours the whole result.
                        if (matInfo == null)
                        {
                            matInfo = getMaterialInfoFromItem(geomAdvCurve);
                        }
                    }
                    else if (elem instanceof IFCSURFACE)
                    {
                        // Surfaces are not converted
                    }
                }
            }
        }

        GEntity result = null;
        // One curve gives its extrusion, several give a MultiGeometry, none gives null.
        if (geoms.size() == 1)
        {
            result = (GEntity)geoms.get(0);
        }
        else if (geoms.size() > 1)
        {
            result = new MultiGeometry(geoms);
        }
        if (result != null && matInfo != null)
        {
            result.setImportedMaterialInfo(matInfo);
        }
        return result;
    }

    /**
     * Converts a list of IfcRepresentationItems into a single GEntity.
     * 
     * @param owner the object that the geometry belongs to
     * @param items items that should be converted
     * @param geometryType class of the geometry to be returned, e.g. Extrusion or BoundingBox
     * @param old the current geometry of the given entity, possibly null
     * @return GEntity corresponding to the given items or null
     */
    private GEntity createItemsGeometry(SEntity owner, List<IFCREPRESENTATIONITEM> items,
        Class geometryType, GEntity old)
    {
        GEntity result = null;
        ArrayList geoms = null;

        // With several items an old MultiGeometry provides the geometries to reuse
        final boolean oldIsValidMultiGeom = old instanceof MultiGeometry && items.size() > 1;

        if (old != null)
        {
            // Make sure the origin is empty when the transformation is set
            old.origin.setValue(null, true);
            // The old geometry restarts from identity before its items are rebuilt.
            old.setTransformation(IDENT);
        }

        // One iterator over a copy of the old children serves all items
        Iterator oldIter = oldIsValidMultiGeom ?
            new ArrayList(((MultiGeometry)old).getGeometries()).iterator() : null;

        // iterate over representation items
        for (IFCREPRESENTATIONITEM item : items)
        {
            GEntity geom = null;
            // One iterator serves all items, so each item is offered the next child
            // of the old MultiGeometry.
            if (oldIsValidMultiGeom)
            {
                // old is a MultiGeometry, try to refer to its next child
                if (oldIter.hasNext())
                {
                    // The i-th child of the old MultiGeometry is offered to the i-th item; items
                    // past the last child get nothing to reuse.
                    geom = (GEntity)oldIter.next();
                }
            }
            else
            {
                // Without an old MultiGeometry, old goes to the first item only; clearing it means
                // later items build new objects, and buildBoundaryRepresentation below then also
                // receives null.
                geom = old;
                old = null;
            }

            // Check old validity
            if (geom != null && !geom.isValid())
            {
                geom.delete();
                geom = null;
            }

            // Try to build geometry for this item, items that are not handled are skipped
            GEntity element = null;
            // For Extrusion requests a CSG solid is unwrapped to its root: a boolean result goes
            // to buildBooleanResult and a primitive to createCsgGeometry below.
            if (geometryType == Extrusion.class && item instanceof IFCCSGSOLID)
            {
                IFCCSGSELECT tre = ((IFCCSGSOLID)item).getTreeRootExpression();
                if (tre instanceof IFCBOOLEANRESULT)
                {
                    item = (IFCBOOLEANRESULT)tre;
                }
                else if (tre instanceof IFCCSGPRIMITIVE3D)
                {
                    item = (IFCCSGPRIMITIVE3D)tre;
                }
            }
            // Booleans, swept areas and boundary models are built only for Extrusion requests and
            // bounding boxes only for BoundingBox requests; CSG primitives and swept disks are
            // built for any type.
            if (item instanceof IFCBOOLEANRESULT && geometryType == Extrusion.class)
            {
                element = buildBooleanResult(geom instanceof CSGSolid ? (CSGSolid)geom : null,
                    (IFCBOOLEANRESULT)item);
            }
            else if (item instanceof IFCCSGPRIMITIVE3D)
            {
                element = geomUtils.createCsgGeometry(geom, (IFCCSGPRIMITIVE3D)item);
            }
            else if (item instanceof IFCSWEPTAREASOLID && geometryType == Extrusion.class)
            {
                element = fillSweptArea(geom instanceof Extrusion ? (Extrusion)geom : null,
                    (IFCSWEPTAREASOLID)item);
            }
            else if (item instanceof IFCSWEPTDISKSOLID)
            {
                element = fillSweptDisk(geom instanceof Extrusion ? (Extrusion)geom : null,
                    (IFCSWEPTDISKSOLID)item);
            }
            else if (item instanceof IFCBOUNDINGBOX && geometryType == BoundingBox.class)
            {
                element = getBoundingBox((IFCBOUNDINGBOX)item, geom);
            }
            else if (geometryType == Extrusion.class
                && (item instanceof IFCSHELLBASEDSURFACEMODEL
                    || item instanceof IFCTRIANGULATEDFACESET || item instanceof IFCFACETEDBREP || item instanceof IFCFACEBASEDSURFACEMODEL))
            {
                // The boundary builder is given the whole item list, not only this item.
                element = geomUtils.buildBoundaryRepresentation(items, old);
            }
            else
            {
                // Items that no builder takes are skipped.
                continue;
            }

            if (element instanceof Extrusion)
            {
                Extrusion extrusion = (Extrusion)element;
                Object profile = extrusion.profile.getValue();

                // Check if we need to split the extrusion into many
                if (profile instanceof CompositeProfile)
                {
                    CompositeProfile cp = (CompositeProfile)profile;
                    // A composite profile with several outer curves is split: each part becomes
                    // its own extrusion with the same transformation, route and colour, collected
                    // in geoms.
                    if (cp.hasManyOuterCurves())
                    {
                        if (geoms == null)
                        {
                            geoms = new ArrayList();
                        }

                        for (Profile prof : cp.getProfiles())
                        {
                            Extrusion childElem = new Extrusion();
                            childElem.setTransformation(extrusion.getTransformation());
                            childElem.profile.setValue(prof);
                            childElem.route.setValue(extrusion.route.getOuterCurve());

                            childElem.setImportedMaterialInfo(extrusion.getImportedMaterialInfo());

                            geoms.add(childElem);
                        }
                    }
                }
            }

            // Extrusion requests collect every result. For one item whose profile splits into two
            // parts, result holds the whole extrusion and geoms the two parts; geoms then has more
            // than one entry, so result is replaced by their combination below.
            if (geometryType == Extrusion.class)
            {
                // Collect all extrusion geometries
                if (result == null)
                {
                    result = element;
                }
                else if (geoms == null)
                {
                    geoms = new ArrayList();
                    geoms.add(result);
                    geoms.add(element);
                }
                else
                {
                    geoms.add(element);
                }
            }
            else
            {
                // Other requests keep only the last built element.
                result = element;
            }
        }

        // Duplicates by transformed geometry hash are dropped before combining.
        removeDuplicateGeometries(geoms);

        // Combine geometries into a MultiGeometry if there are several
        if ((geometryType == Extrusion.class) && geoms != null && geoms.size() > 1)
        {
            // Several extrusions become one MultiGeometry, which reuses old when old is a
            // MultiGeometry.
            result = combineGeometries(owner, geoms, old);
        }

        return result;
    }

    /**
     * Replaces each sharp inner corner of a polyline with two points, one radius back along the
     * incoming segment and one radius forward along the outgoing one; end points, and lists of
     * fewer than three points, stay as they are. For (0,0), (100,0), (100,100) and radius 10 the
     * corner turns 90 degrees, giving (0,0), (90,0), (100,10), (100,100).
     */
    private Point[] addFilletPoints(Point[] points, double radius)
    {
        if (points.length > 2)
        {
            Vector3d direction1 = new Vector3d();
            Vector3d direction2 = new Vector3d();
            ArrayList finalPointList = new ArrayList(points.length);
            finalPointList.add(points[0]);
            for (int i = 1; i < (points.length - 1); ++i)
            {
                boolean isCurve = false;
                direction1.sub(points[i], points[i - 1]);
                direction2.sub(points[i + 1], points[i]);
                double dir1Norm = direction1.length();
                double dir2Norm = direction2.length();
                // A corner next to a segment no longer than the radius is kept as it is.
                if (dir1Norm <= radius || dir2Norm <= radius)
                {
                    // Too short segments are not filleted
                }
                else
                {
                    direction1.scale(1.0 / dir1Norm);
                    direction2.scale(1.0 / dir2Norm);
                    // Fillet only corners turning more than 45 degrees
                    isCurve = Math.abs(Math.acos(direction1.dot(direction2))) > Math.PI / 4;
                }
                if (isCurve)
                {
                    Point endPoint1 = new Point();
                    Point endPoint2 = new Point();
                    endPoint1.scaleAdd(-radius, direction1, points[i]);
                    endPoint2.scaleAdd(radius, direction2, points[i]);
                    finalPointList.add(endPoint1);
                    finalPointList.add(endPoint2);
                }
                else
                {
                    // No fillets needed
                    finalPointList.add(points[i]);
                }
            }
            finalPointList.add(points[points.length - 1]);
            points = (Point[])finalPointList.toArray(new Point[finalPointList.size()]);
        }
        return points;
    }

    private GEntity createMappedItemsGeometry(Entity owner, List<IFCREPRESENTATIONITEM> items,
        GEntity old)
    {
        GEntity result = null;
        ArrayList geoms = new ArrayList();

        // True when every mapped item maps a geometric set; those are then built instead of
        // skipped.
        boolean specialCase = allItemsMapped(items);

        // With several items an old MultiGeometry provides the geometries to reuse
        boolean oldIsValidMultiGeom = items.size() > 1 && old instanceof MultiGeometry;
        MultiGeometry multi = null;
        Iterator iter = null;
        if (oldIsValidMultiGeom)
        {
            multi = ((MultiGeometry)old);
            iter = multi.getGeometries().iterator();
        }

        // iterate over representation items
        for (IFCREPRESENTATIONITEM item : items)
        {
            // Every item of a mapped representation must be an IFCMAPPEDITEM; any other item
            // throws, and getRepresentationGeometry then returns null for the whole
            // representation.
            IFCMAPPEDITEM mappedItem = (IFCMAPPEDITEM)item;

            // Skip geometric set mappings unless all mappings are geometric sets
            boolean skip = false;
            if (!specialCase)
            {
                // Geometric set mappings are skipped when other mappings are present.
                skip = isGeometricSetMapping(mappedItem);
            }

            // Re-use geometry from earlier run if possible
            if (!skip)
            {
                // Each item not skipped takes the next child of an old MultiGeometry, so skipped
                // items do not use one up; past the last child an item gets null.
                GEntity itemOld = old;
                if (iter != null)
                {
                    itemOld = null;
                    if (iter.hasNext())
                    {
                        itemOld = (GEntity)iter.next();
                    }
                }

                GEntity gobj = null;
                gobj = importMappedItem(owner, mappedItem, itemOld);
                if (gobj != null)
                {
                    geoms.add(gobj);
                }
            }
        }

        // Repeated copies of the same placed geometry are dropped.
        removeDuplicateGeometries(geoms);

        if (geoms.size() == 1)
        {
            result = (GEntity)geoms.get(0);
        }
        else if (geoms.size() > 1)
        {
            // Several results become one MultiGeometry, reusing old when it is one.
            result = combineGeometries(owner, geoms, old);
        }

        return result;
    }

    // Returns true if the list is not empty and every mapped item in it is a geometric set
    // mapping
    private boolean allItemsMapped(List<IFCREPRESENTATIONITEM> items)
    {
        for (IFCREPRESENTATIONITEM item : items)
        {
            if (item instanceof IFCMAPPEDITEM)
            {
                // mapped item that is not a geometric set mapping -> return false
                if (!isGeometricSetMapping((IFCMAPPEDITEM)item))
                {
                    return false;
                }
            }
        }
        // Items that are not mapped items are ignored, so a non-empty list without any mapped item
        // also gives true.
        return !items.isEmpty();
    }

    // Check whether the mapping is done using geometric set
    private boolean isGeometricSetMapping(IFCMAPPEDITEM mappingItem)
    {
        IFCREPRESENTATIONMAP map = mappingItem.getMappingSource();
        if (map != null)
        {
            IFCREPRESENTATION mappedRepr = map.getMappedRepresentation();
            // Unlike getRepresentationGeometry, the type here must be exactly GeometricSet, case
            // included.
            return "GeometricSet".equals(convertLabelToString(mappedRepr.getRepresentationType()));
        }
        return false;
    }

    // Remove duplicate geometries from the list; a geometry is a duplicate when its transformed
    // geometry hash value was already seen
    private static void removeDuplicateGeometries(ArrayList<GEntity> geoms)
    {
        if (geoms != null && geoms.size() > 1)
        {
            HashSet hashes = new HashSet();
            for (Iterator iter = geoms.iterator(); iter.hasNext();)
            {
                GEntity gentity = (GEntity)iter.next();
                Long hashValue = gentity.getTransformedGeometryHashValue();

                // The first geometry with a given hash stays: hashes A, B, A keep the first two.
                if (hashes.contains(hashValue))
                {
                    iter.remove();
                }
                else
                {
                    hashes.add(hashValue);
                }
            }
        }
    }

    /**
     * Combines the geometries in the given ArrayList into a MultiGeometry. Geometries for which
     * the geometry cache holds another instance are replaced in the list by MappedGeometries.
     * 
     * @param owner the owner of the Entity
     * @param geoms the geometries in a list
     * @param old the old geometry
     * @return the resulting combined geometry
     */
    private GEntity combineGeometries(Entity owner, ArrayList geoms, GEntity old)
    {
        GEntity result;
        // Replace geometries found in the geometry cache by MappedGeometries
        ListIterator iter = geoms.listIterator();
        while (iter.hasNext())
        {
            GEntity emptyObj = (GEntity)iter.next();
            // The geometry cache may hold an equal geometry as another object; this one is then
            // deleted and replaced, in place in the list, by a MappedGeometry of the cached object
            // carrying this one's transformation and colour.
            GEntity nameObj = Java3dPlugin.getInstance().getGeometryCache().getGEntity(emptyObj);
            if (nameObj != null && nameObj != emptyObj)
            {
                // Transformation and material are preserved in the MappedGeometry, emptyObj is
                // deleted
                TransformationMatrix trans = emptyObj.getTransformation();
                MaterialInfo matInfo = emptyObj.getImportedMaterialInfo();
                emptyObj.delete();
                MappedGeometry mappedObj = new MappedGeometry(owner, nameObj);
                mappedObj.setImportedMaterialInfo(matInfo);
                mappedObj.setTransformation(trans);
                iter.set(mappedObj);
            }
        }

        // An old MultiGeometry takes the new list; otherwise a new MultiGeometry is made.
        if (old instanceof MultiGeometry)
        {
            MultiGeometry multi = (MultiGeometry)old;
            multi.setGeometries(geoms);
            result = multi;
        }
        else
        {
            MultiGeometry multi = new MultiGeometry(geoms);
            result = multi;
        }

        return result;
    }

	/**
	 * Import a mapped item from the IFC step file.
	 * 
	 * @param parent the parent of the mapped item (for SAE).
	 * @param ifcMappedItem IFC mapped item object from STEP-model to map to StepInterface.
	 * @param gEntity geometry to reuse for the mapped representation, may be null.
	 * @return Mapped geometry object.
	 */
	private GEntity importMappedItem(Entity parent, IFCMAPPEDITEM ifcMappedItem, GEntity gEntity)
	{
		IFCREPRESENTATIONMAP ifcRepresentationMap = ifcMappedItem.getMappingSource();
		try
		{
			IFCREPRESENTATION ifcRepresentation = ifcRepresentationMap.getMappedRepresentation();
			if (ifcRepresentation instanceof IFCSHAPEREPRESENTATION)
			{
				IFCSHAPEREPRESENTATION ifcShapeRepresentation = (IFCSHAPEREPRESENTATION)ifcRepresentation;
				// A reused geometry restarts from identity before the mapping is applied again.
				if (gEntity != null)
					gEntity.setTransformation(IDENT);
				gEntity = importShapeRepresentation(parent, ifcShapeRepresentation, gEntity);

				// Apply the mapped item's own material, if it has one.
				if (gEntity != null)
				{
					// The mapped item's own style overrides any colour the shared representation
					// gave.
					MaterialInfo materialInfo = getMaterialInfoFromItem((IFCREPRESENTATIONITEM) ifcMappedItem);
					if (materialInfo != null)
						gEntity.setImportedMaterialInfo(materialInfo);
					// The result is the product target · current · origin, where origin is the
					// representation map's placement and target the item's cartesian operator.
					TransformationMatrix T = getCoordinateSystem(ifcRepresentationMap.getMappingOrigin());
					TransformationMatrix M = gEntity.getTransformation();
					M.mul(T);
					T = createTransformation(ifcMappedItem.getMappingTarget());
					T.mul(M);
					gEntity.setTransformation(T);
				}
			}
		}
		catch (Exception ex)
		{
			// On failure the error is logged with the item's reference, and gEntity is returned as
			// it stands, possibly already reset or rebuilt.
			logger.error("Problem in importing the mappedItem on line {}", 
			             Integer.valueOf(ifcMappedItem.getReference()), ex);
		}
		return gEntity;
	}

	
	private GEntity importShapeRepresentation(
		Entity parent, IFCSHAPEREPRESENTATION ifcRepresentation, GEntity gEntity)
	{
		GEntity mappedGEntity = null;
		// If an entity already owns geometry built from this representation, it is shared through
		// a new MappedGeometry and counted in mappedItemCount.
		SEntity sEntity = geomUtils.shapeEntities.get(ifcRepresentation);
		if (sEntity != null)
		{
			GEntity referenceEntity = sEntity.getGeometry();
			if (referenceEntity != null)
			{
				mappedGEntity = new MappedGeometry(parent, referenceEntity);
				geomUtils.mappedItemCount++;
			}
		}
		if (mappedGEntity == null)
		{
			// Otherwise the builders are tried as Extrusion, then BoundaryRepresentation, then
			// BoundingBox, and the first non-null result is kept.
			Class[] allowedClasses = new Class[] {Extrusion.class, 
			                                      BoundaryRepresentation.class, BoundingBox.class};
			for (int i = 0; i<allowedClasses.length && mappedGEntity == null; i++)
				mappedGEntity = getRepresentationGeometry(
					ifcRepresentation, (SEntity)parent, allowedClasses[i], gEntity);
		}
		return mappedGEntity;
	}

	/**
	 * For a door or window typed by a door or window style, returns the parametric geometry built
	 * by relationHelper and adds to toImport the ids of the other doors or windows of that
	 * relation with the same height and width, within 0.001. Exceptions are printed and give null.
	 */
	public GEntity getProductParametricShape(String ifcGuid, Collection toImport)
	{
		GEntity result = null;
		try 
		{
			if (stepModel.getIdToInstances().containsKey(ifcGuid)) 
			{
				IFCPRODUCT ifcProduct = (IFCPRODUCT)stepModel.getIdToInstances().get(ifcGuid);
				if (ifcProduct != null) {
					// Look for ifcTypeObjects related to the product. If it's a door or window
					// type, see if there's a known generator that can be used for the product.
					Iterator ifcRelIterator = ifcProduct.getIsDefinedBy().iterator();
					while (ifcRelIterator.hasNext())
					{
						Object next = ifcRelIterator.next();
						if (next instanceof IFCRELDEFINESBYTYPE)
						{
							IFCRELDEFINESBYTYPE ifcRelDefine = (IFCRELDEFINESBYTYPE)next;
							IFCTYPEOBJECT ifcType = ifcRelDefine.getRelatingType();
							if (ifcType != null)
							{
								if (ifcType instanceof IFCDOORSTYLE)
								{
									// A door style is expected only on a door; the product is cast
									// without a check.
									IFCDOORSTYLE ifcDoorStyle = (IFCDOORSTYLE)ifcType;
									result = relationHelper.createDoorGeometry(
										(IFCDOOR) ifcProduct, ifcDoorStyle);
								}
								else if (ifcType instanceof IFCWINDOWSTYLE)
								{
									IFCWINDOWSTYLE ifcWindowStyle = (IFCWINDOWSTYLE)ifcType;
									result = relationHelper.createWindowGeometry(
										(IFCWINDOW) ifcProduct, ifcWindowStyle);
								}
							}

							// If we have a geometry, collect the other related objects of the
							// same size as potential users of the same parametric shape.
							if (result != null) {
								Iterator relatedObjects = ifcRelDefine.getRelatedObjects().iterator();
								while (relatedObjects.hasNext()) {
									Object relatedObject = relatedObjects.next();
									if (relatedObject instanceof IFCDOOR)
									{
										IFCDOOR ifcDoorDef = (IFCDOOR)ifcProduct;
										IFCDOOR ifcDoorUse = (IFCDOOR)relatedObject;
										// Missing sizes default to 0.0 on this product and 1.0 on
										// the other, so two products that both lack a size differ
										// by 1.0 and are never matched.
										if (Math.abs(lengthOrDefault(ifcDoorDef.getOverallHeight(), 0.0) 
											- lengthOrDefault(ifcDoorUse.getOverallHeight(), 1.0)) < 0.001 &&
											Math.abs(lengthOrDefault(ifcDoorDef.getOverallWidth(), 0.0)
											- lengthOrDefault(ifcDoorUse.getOverallWidth(), 1.0)) < 0.001)
										{
											String toImportId = ifcDoorUse.getGlobalId().getStringValue();
											// The product itself is not added.
											if (ifcGuid.compareTo(toImportId) != 0)
												toImport.add(toImportId);
										}
									}
									else if (relatedObject instanceof IFCWINDOW)
									{
										IFCWINDOW ifcWindowDef = (IFCWINDOW)ifcProduct;
										IFCWINDOW ifcWindowUse = (IFCWINDOW)relatedObject;
										if (Math.abs(lengthOrDefault(ifcWindowDef.getOverallHeight(), 0.0)
											- lengthOrDefault(ifcWindowUse.getOverallHeight(), 1.0)) < 0.001 &&
											Math.abs(lengthOrDefault(ifcWindowDef.getOverallWidth(), 0.0)
											- lengthOrDefault(ifcWindowUse.getOverallWidth(), 1.0)) < 0.001)
										{
											String toImportId = ifcWindowUse.getGlobalId().getStringValue();
											if (ifcGuid.compareTo(toImportId) != 0)
												toImport.add(toImportId);
										}
									}
								} 
							}
						} 
					} 
				} 
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	
	/**
	 * Turns a curve into a point array in model length units. sameSense false reverses polylines,
	 * indexed curves and lines and flips the sense of a trimmed curve; composite curves use each
	 * segment's own sense, and full circles and ellipses ignore it. Unlisted curve kinds give
	 * null.
	 */
	Point[] getCurvePoints(IFCCURVE ifcCurve, boolean sameSense)
	{
		Point[] retval = null;
		if (ifcCurve instanceof IFCPOLYLINE)
		{
			IFCPOLYLINE ifcPolyline = (IFCPOLYLINE)ifcCurve;
			List points = ifcPolyline.getPoints();
			retval = new Point[points.size()];
			for (int i = 0; i<retval.length; i++)
				retval[i] = toPoint((IFCCARTESIANPOINT) points.get(i));
			if (!sameSense)
				GeomUtils.reverse(retval);
		}
		else if (ifcCurve instanceof IFCINDEXEDPOLYCURVE)
		{
			return getIndexedPolyCurvePoints(ifcCurve, sameSense, retval);
		}
		else if (ifcCurve instanceof IFCCOMPOSITECURVE) 
		{
			IFCCOMPOSITECURVE ifcCompositeCurve = (IFCCOMPOSITECURVE)ifcCurve;
			ArrayList list = new ArrayList();
			Iterator segs = ifcCompositeCurve.getSegments().iterator();
			while (segs.hasNext()) 
			{
				IFCCOMPOSITECURVESEGMENT seg = (IFCCOMPOSITECURVESEGMENT)segs.next();
				// Segments are joined end to start, so the shared end point of neighbouring
				// segments enters the list twice before filterPolyline runs.
				Point[] p = getCurvePoints(seg.getParentCurve(), seg.getSameSense().getBooleanValue());
				if (p != null)
				{
					for (int i = 0; i < p.length; i++)
						list.add(p[i]);
				}
			}
			retval = (Point[])list.toArray(new Point[list.size()]);
			retval = GeomUtils.filterPolyline(retval, 1e-2, false);
		}
		else if (ifcCurve instanceof IFCTRIMMEDCURVE) 
		{
			IFCTRIMMEDCURVE ifcTrimmedCurve = (IFCTRIMMEDCURVE)ifcCurve;
			IFCCURVE basisCurve = ifcTrimmedCurve.getBasisCurve();

			Point[] trimPoints = getTrimmedCurvePoints(ifcTrimmedCurve);
			IFCTRIMMINGPREFERENCE trimPreference = ifcTrimmedCurve.getMasterRepresentation();
			if (trimPoints != null)
			{
				// The trimmed curve's own sense, flipped when the caller asks for the opposite
				// direction.
				boolean sense = ifcTrimmedCurve.getSenseAgreement().getBooleanValue();
				if (!sameSense)
					sense = !sense;
				Vector3d T = new Vector3d();
				// T is filled from the conic's position only for Cartesian trims, whose points are
				// already in place; for parameter trims T stays at zero, and the finished points
				// are moved by the whole position matrix further down.
				if (basisCurve instanceof IFCCONIC
					&& trimPreference.equals(IFCTRIMMINGPREFERENCE.CARTESIAN))
					getCoordinateSystem(((IFCCONIC)basisCurve).getPosition()).get(T);

				double p0x = trimPoints[0].x;
				double p0y = trimPoints[0].y;
				double p0z = trimPoints[0].z;
				double p1x = trimPoints[1].x;
				double p1y = trimPoints[1].y;
				double p1z = trimPoints[1].z;
				if (basisCurve instanceof IFCCIRCLE)
				{
					IFCCIRCLE ifcCircle = (IFCCIRCLE)basisCurve;
					double radius = lengthOrZero(ifcCircle.getRadius());
					// Start and end within 1e-5 in x and y mean a full circle.
					if (Math.abs(p0x-p1x)<1e-5 && Math.abs(p0y-p1y) < 1e-5)
					{
						retval = GeomUtils.getCirclePoints(T.x, T.y, radius);
					}
					else
					{
						// The arc is requested from the end point to the start point and reversed
						// when sense is true.
						retval = GeomUtils.getCirclePoints(p1x, p1y, p0x, p0y, T.x, T.y, radius, false);
					}
					if (sense) 
						GeomUtils.reverse(retval);
				}
				else if (basisCurve instanceof IFCELLIPSE)
				{
					IFCELLIPSE ifcEllipse = (IFCELLIPSE)basisCurve;
					double radius1 = lengthOrZero(ifcEllipse.getSemiAxis1());
					double radius2 = lengthOrZero(ifcEllipse.getSemiAxis2());
					// Ellipses use a coarser tolerance of 1e-3 for the full-curve test.
					if (Math.abs(p0x-p1x)<1e-3 && Math.abs(p0y-p1y) < 1e-3)
					{
						retval = GeomUtils.getEllipsePoints(T.x, T.y, radius1, radius2);
					}
					else
					{
						retval = GeomUtils.getEllipsePoints(p1x, p1y, p0x, p0y, T.x, T.y,
							radius1, radius2, false);
					}
					if (sense) 
						GeomUtils.reverse(retval);
				}
				else if (basisCurve instanceof IFCLINE)
				{
					// A trimmed line is just its two trim points, already in sense order from
					// getTrimmedCurvePoints.
					retval = new Point[] {new Point(p0x, p0y, p0z), new Point(p1x, p1y, p1z)};
				}
			}
			// Parameter trims were computed around the conic's local origin, so all points are
			// moved into place by its position matrix.
			if (basisCurve instanceof IFCCONIC
				&& trimPreference.equals(IFCTRIMMINGPREFERENCE.PARAMETER))
			{
				TransformationMatrix toPlane = getCoordinateSystem(((IFCCONIC)basisCurve).getPosition());
				for (int i = 0; i<retval.length; i++)
					toPlane.transform(retval[i]);
			}
		}
		else if (ifcCurve instanceof IFCCIRCLE)
		{
			IFCCIRCLE ifcCircle = (IFCCIRCLE)ifcCurve;
			double radius = lengthOrZero(ifcCircle.getRadius());
			// A full circle is centred at its position's location, and sense is not applied.
			Point center = getCoordinateSystem(ifcCircle.getPosition()).getLocation();
			retval = GeomUtils.getCirclePoints(center.x, center.y, radius);
		} 
		else if (ifcCurve instanceof IFCELLIPSE)
		{
			IFCELLIPSE ifcEllipse = (IFCELLIPSE)ifcCurve;
			double radius1 = lengthOrZero(ifcEllipse.getSemiAxis1());
			double radius2 = lengthOrZero(ifcEllipse.getSemiAxis2());
			Point center = getCoordinateSystem(ifcEllipse.getPosition()).getLocation();
			retval = GeomUtils.getEllipsePoints(center.x, center.y, radius1, radius2);
		}
		else if (ifcCurve instanceof IFCLINE)
		{
			// Create a virtual line from the point
			// and using the vector's magnitude as the scale with the direction
			// vector.
			IFCLINE ifcLine = (IFCLINE)ifcCurve;
			IFCCARTESIANPOINT ifcCartesianPoint = ifcLine.getPnt();
			IFCVECTOR ifcVector = ifcLine.getDir();
			// A magnitude of 0 counts as 1, so the line spans its direction vector once.
			double scale = lengthValue(ifcVector.getMagnitude());
			if (scale == 0.0)
				scale = 1.0;
			Point point = toPoint(ifcCartesianPoint);
			Point dir = toDirectionPoint(ifcVector.getOrientation());
			dir.scale(scale);
			Point endPoint = new Point();
			endPoint.add(point, dir);
			if (sameSense)
				retval = new Point[] {point, endPoint};
			else
				retval = new Point[] {endPoint, point};
		}
		return retval;
	}

	private Point[] getIndexedPolyCurvePoints(IFCCURVE ifcCurve, boolean sameSense,
	                                              Point[] retval)
	{
		IFCINDEXEDPOLYCURVE ifcIndexedPolyCurve = (IFCINDEXEDPOLYCURVE) ifcCurve;
		// The indexed segments refer to the coordinates of the 2D or 3D point list.
		Object pointList = ifcIndexedPolyCurve.getPoints();
		// 2D point lists give points with z 0.
		List coordList = pointList instanceof IFCCARTESIANPOINTLIST2D ?
			((IFCCARTESIANPOINTLIST2D)pointList).getCoordList() :
			((IFCCARTESIANPOINTLIST3D)pointList).getCoordList();
		Point[] points = new Point[coordList.size()];
		for (int i = 0; i < coordList.size(); i++)
			points[i] = toPointFromCoordinates((List)coordList.get(i));
		List list = ifcIndexedPolyCurve.getSegments();
		ArrayList coordinates = new ArrayList();
		Iterator segments = list.iterator();
		while (segments.hasNext()) 
		{
			IFCSEGMENTINDEXSELECT segment = (IFCSEGMENTINDEXSELECT) segments.next();
			if (segment instanceof IFCLINEINDEX) 
			{
				IFCLINEINDEX lineIndex = (IFCLINEINDEX) segment;
				Iterator indexes = lineIndex.iterator();
				while (indexes.hasNext()) 
				{
					INTEGER index = (INTEGER) indexes.next();
					int pointIndex = index.getValue();
					// Indexes are 1-based and out-of-range ones are ignored: index 1 takes the
					// first point.
					if (pointIndex > 0 && pointIndex <= points.length)
						coordinates.add(points[pointIndex - 1]);
				}				
			} 
			else if (segment instanceof IFCARCINDEX) 
			{
				IFCARCINDEX arcIndex = (IFCARCINDEX) segment;
				// An arc through three points is sampled on the circle through them, from the
				// first point to the third, at the first point's height: for (0,0), (1,1), (2,0)
				// the centre is (1,0) and the radius 1.
				if (arcIndex.size() == 3)
				{
					Point p0 = points[((INTEGER)arcIndex.get(0)).getValue()-1];
					Point p1 = points[((INTEGER)arcIndex.get(1)).getValue()-1];
					Point p2 = points[((INTEGER)arcIndex.get(2)).getValue()-1];
					Point center = new Point();
					if (GeomUtils2D.circleCenter(p0, p1, p2, center))
					{
						double radius = GeomUtils2D.length(center, p0);
						if (radius > 0.0)
						{
							Point p[] = GeomUtils.getCirclePoints(p0.x, p0.y, 
								p2.x, p2.y, center.x, center.y, radius, true);
							GeomUtils.liftPoints(p, p0.z);
							coordinates.addAll(Arrays.asList(p));
						}
					}
					else
					{
						// When no centre exists the three points are kept as a polyline.
						coordinates.add(p0);
						coordinates.add(p1);
						coordinates.add(p2);
					}					
				}
				else
				{
					// Arc indexes with any other count are treated like a line.
					Iterator indexes = arcIndex.iterator();
					while (indexes.hasNext())
					{
						INTEGER index = (INTEGER) indexes.next();
						int pointIndex = index.getValue();
						if (pointIndex > 0 && pointIndex <= points.length)
							coordinates.add(points[pointIndex - 1]);
					}
				}
			} 
		}
		// Neighbouring segments that share an index each add that point, so it appears twice.
		retval = (Point[])coordinates.toArray(new Point[coordinates.size()]);
		if (!sameSense)
			GeomUtils.reverse(retval);
		return retval;
	}

	/**
	 * Returns the two trim points in sense order, or null when either trim list is empty or a
	 * point cannot be found. Under Cartesian preference a given point wins over a parameter;
	 * otherwise a parameter, when present, becomes a point on the basis curve and replaces any
	 * given point. Circle and ellipse points are in the conic's own frame, centred at the origin.
	 */
	public Point[] getTrimmedCurvePoints(IFCTRIMMEDCURVE ifcTrimmedCurve)
	{
		Point startPoint = null;
		Point endPoint = null;
		Double startValue = null;
		Double endValue = null;
		List trimList1 = ifcTrimmedCurve.getTrim1();
		List trimList2 = ifcTrimmedCurve.getTrim2();
		if (!trimList1.isEmpty() && !trimList2.isEmpty())
		{
			boolean isCartesianTrim = ifcTrimmedCurve.getMasterRepresentation().equals(IFCTRIMMINGPREFERENCE.CARTESIAN);
			for (Object obj : trimList1)
			{
				if (obj instanceof IFCPARAMETERVALUE)
					startValue =  new Double(((IFCPARAMETERVALUE)obj).getValue());
				else if (obj instanceof IFCCARTESIANPOINT)
					startPoint =  toPoint((IFCCARTESIANPOINT)obj);
			}
			for (Object obj : trimList2)
			{
				if (obj instanceof IFCPARAMETERVALUE)
					endValue =  new Double(((IFCPARAMETERVALUE)obj).getValue());
				else if (obj instanceof IFCCARTESIANPOINT)
					endPoint =  toPoint((IFCCARTESIANPOINT)obj);
			}
			if (isCartesianTrim)
			{
				if (startPoint != null)
					startValue = null;
				if (endPoint != null)
					endValue = null;
			}
			// The startpoint or endpoint is assigned directly from the trim lists.
			// The parameter values are calculated using the basis curve.
			// Parameters are handled for IfcLine, IfcCircle and IfcEllipse.
			if (startValue != null || endValue != null)
			{
				IFCCURVE basisCurve = ifcTrimmedCurve.getBasisCurve();
				if (basisCurve instanceof IFCLINE)
				{
					IFCLINE ifcLine = (IFCLINE)basisCurve;
					IFCCARTESIANPOINT ifcCartesianPoint = ifcLine.getPnt();
					IFCVECTOR ifcVector = ifcLine.getDir();
					if (ifcCartesianPoint != null && ifcVector != null) {
						// A line point is pnt + t · magnitude · dir: pnt (0,0), dir (1,0),
						// magnitude 2 and t 3 give (6,0).
						double scale = lengthValue(ifcVector.getMagnitude());
						Point point = toPoint(ifcCartesianPoint);
						Point dir = toDirectionPoint(ifcVector.getOrientation());
						if (startValue != null) 
						{
							startPoint = new Point();
							startPoint.scaleAdd(startValue * scale, dir, point);
						}
						if (endValue != null) 
						{
							endPoint = new Point();
							endPoint.scaleAdd(endValue * scale, dir, point);
						}
					}
				}
				else if (basisCurve instanceof IFCCIRCLE)
				{
					IFCCIRCLE ifcCircle = (IFCCIRCLE) basisCurve;
					double radius = lengthOrZero(ifcCircle.getRadius());
					double angle;
					if (startValue != null)
					{
						// The parameter is an angle, converted with planeAngleUnitConverter before
						// cos and sin are taken; angle 0 gives (r, 0, 0).
						angle = planeAngleUnitConverter.getInternalValue(startValue);
						double x = radius * Math.cos(angle);
						double y = radius * Math.sin(angle);
						startPoint = new Point(x, y, 0);
					}
					if (endValue != null)
					{
						angle = planeAngleUnitConverter.getInternalValue(endValue);
						double x = radius * Math.cos(angle);
						double y = radius * Math.sin(angle);
						endPoint = new Point(x, y, 0);
					}
				}
				else if (basisCurve instanceof IFCELLIPSE)
				{
					IFCELLIPSE ifcEllipse = (IFCELLIPSE) basisCurve;
					double radius1 = lengthOrZero(ifcEllipse.getSemiAxis1());
					double radius2 = lengthOrZero(ifcEllipse.getSemiAxis2());
					double angle;
					if (startValue != null)
					{
						angle = planeAngleUnitConverter.getInternalValue(startValue);
						// An ellipse point is (a cos t, b sin t), with a and b its semi axes.
						double x = radius1 * Math.cos(angle);
						double y = radius2 * Math.sin(angle);
						startPoint = new Point(x, y, 0);
					}
					if (endValue != null)
					{
						angle = planeAngleUnitConverter.getInternalValue(endValue);
						double x = radius1 * Math.cos(angle);
						double y = radius2 * Math.sin(angle);
						endPoint = new Point(x, y, 0);
					}
				}
			}
			Point[] result = null;
			if (startPoint != null && endPoint != null)
			{
				// Sense false swaps the points.
				if (ifcTrimmedCurve.getSenseAgreement().getBooleanValue())
					result = new Point[] {startPoint, endPoint};
				else
					result = new Point[] {endPoint, startPoint};
			}		
			return result;
		}
		else
		{
			return null;
		}
	}

    
    /**
     * Fills the extrusion from an extruded area solid: profile, placement and a two-point route
     * from the origin along the extrusion direction scaled by the depth.
     */
    private Extrusion fillExtrudedArea(Extrusion extrusion, IFCEXTRUDEDAREASOLID aExtrudedArea)
    {
        if (extrusion == null)
            extrusion = new Extrusion();

        IFCPROFILEDEF profile = aExtrudedArea.getSweptArea();

        IFCDIRECTION direction = aExtrudedArea.getExtrudedDirection();
        List ratios = direction.getDirectionRatios();
        double dx = ((IFCREAL) ratios.get(0)).getValue();
        double dy = ((IFCREAL) ratios.get(1)).getValue();
        // A 2D direction gets z 0.
        double dz = 0.0;

        if (ratios.size() > 2)
            dz = ((IFCREAL) ratios.get(2)).getValue();

        Vector3d extrusionDirection = new Vector3d(dx, dy, dz);
        Vector3d up = new Vector3d(0.0, 0.0, 1.0);
        // The profile is rotated from +z onto the extrusion direction: for direction (0,1,0) the
        // angle is 90 degrees about z × dir = (-1,0,0), applied as -angle.
        double angle = up.angle(extrusionDirection);

        TransformationMatrix rotation = null;

        if (angle > 1.0E-5)
        {
            Vector3d rotationAxis = new Vector3d();
            rotationAxis.cross(up, extrusionDirection);
            rotationAxis.normalize();
            // A direction straight down makes the cross product zero, normalize gives NaN, and no
            // rotation is set.
            if (!Double.isNaN(rotationAxis.x))
            {
                AxisAngle4d rotationQuaternion = new AxisAngle4d(rotationAxis, -angle);
                rotation = new TransformationMatrix();
                rotation.set(rotationQuaternion);
            }
        }

        geomUtils.setExtrusionProfile(extrusion, rotation, profile);
        geomUtils.setSweptAreaPlacement(aExtrudedArea, extrusion);

        // The direction is not normalised first: with direction (0,0,2) and depth 3 the route ends
        // at (0,0,6). A depth of 0 leaves the unscaled direction.
        double depth = lengthValue(aExtrudedArea.getDepth());

        if (depth != 0.0)
            extrusionDirection.scale(depth);

        Point[] route = { new Point(), new Point(extrusionDirection) };
        extrusion.route.setValue(route, true);
        return extrusion;
    }

    private Extrusion fillSweptDisk(Extrusion extrusion, IFCSWEPTDISKSOLID aSweptDisk)
    {
        if (extrusion == null)
            extrusion = new Extrusion(null);

        // The swept disk's own style gives the colour, or null.
        extrusion.setImportedMaterialInfo(getMaterialInfoFromItem(aSweptDisk));

        if (extrusion == null)
            extrusion = new Extrusion();

        double radius = lengthValue(aSweptDisk.getRadius());

        double innerRadius = -1;
        IFCPOSITIVELENGTHMEASURE ir = aSweptDisk.getInnerRadius();
        if (ir != null)
            innerRadius = lengthValue(ir);

        ParametricProfile profile = null;

        // A positive inner radius gives a hollow circle whose wall is the radius minus the inner
        // radius: radius 0.05 and inner 0.04 give 0.01. A missing or zero inner radius gives a
        // full circle.
        if (innerRadius > 0)
            profile = ProfileFactory.createCircleHollowProfile(null, IDENT, new Double(radius), new Double(radius - innerRadius));
        else
            profile = ProfileFactory.createCircleProfile(null, IDENT, new Double(radius));
        extrusion.profile.setValue(profile);

        // The route follows the directrix in its own direction.
        Point[] route = getCurvePoints(aSweptDisk.getDirectrix(), true);
        extrusion.route.setValue(route, true);
        return extrusion;
    }

    private Extrusion fillSurfaceCurveSweptArea(Extrusion extrusion, IFCSURFACECURVESWEPTAREASOLID aSurfaceCurve)
    {
        if (extrusion == null)
            extrusion = new Extrusion();

        IFCPROFILEDEF profile = aSurfaceCurve.getSweptArea();
        
        Point[] route = getCurvePoints(aSurfaceCurve.getDirectrix(), true);

        IFCSURFACE ifcr = aSurfaceCurve.getReferenceSurface();

        TransformationMatrix localTransform = null;

        // Only an elementary reference surface is used, and only its orientation, as its location
        // is zeroed; other surfaces give no profile transform.
        if(ifcr instanceof IFCELEMENTARYSURFACE)
        {
            IFCELEMENTARYSURFACE impl = (IFCELEMENTARYSURFACE)ifcr;

            if(impl != null)
            {
                localTransform = getCoordinateSystem(impl.getPosition());

                localTransform.setLocation(0, 0, 0);
            }
        }

        geomUtils.setSweptAreaPlacement(aSurfaceCurve, extrusion);
        geomUtils.setExtrusionProfile(extrusion, localTransform, profile);
        extrusion.route.setValue(route, true);
        return extrusion;
    }

    private Extrusion fillSweptArea(Extrusion extrusion, IFCSWEPTAREASOLID sweptArea) {
        if (extrusion == null) {
            extrusion = new Extrusion(null);
        }
        extrusion.setImportedMaterialInfo(getMaterialInfoFromItem(sweptArea));

        // The subtype picks the filler; other swept area kinds return the extrusion with only its
        // colour set.
        if (sweptArea instanceof IFCEXTRUDEDAREASOLID) {
            return fillExtrudedArea(extrusion, (IFCEXTRUDEDAREASOLID) sweptArea);
        } else if (sweptArea instanceof IFCREVOLVEDAREASOLID) {
            return geomUtils.createRevolvedExtrusion(extrusion, (IFCREVOLVEDAREASOLID) sweptArea);
        } else if (sweptArea instanceof IFCSURFACECURVESWEPTAREASOLID) {
            return fillSurfaceCurveSweptArea(extrusion, (IFCSURFACECURVESWEPTAREASOLID) sweptArea);
        }
        return extrusion;
    }

    /**
     * Walks a chain of difference nodes down the first child, collecting each second child. When
     * the chain ends at a non-CSG solid and more than 30 solids were collected, root becomes that
     * solid minus one MultiGeometry of all of them, so a wall minus 40 nested single openings
     * becomes wall minus MultiGeometry(40). A second child that is itself a CSGSolid, or an
     * operation other than difference, ends the walk with no change.
     */
    private void flattenDifferences(CSGSolid root) {
        ArrayList<ISolid> list = new ArrayList<ISolid>();
        // Only chains of difference nodes are flattened.
        CSGSolid currentSolid = root;
        while (currentSolid.getOperation() == CsgOperationEnum.DIFFERENCE) {
            ISolid child1 = currentSolid.getChild1();
            ISolid child2 = currentSolid.getChild2();
            if (child2 instanceof CSGSolid) {
                // The second child is a CSGSolid which implies that there are
                // still some more CSGNodes.
                break;
            }
            if (child1 instanceof CSGSolid) {
                // Add the second child to the list to be grouped.
                list.add(child2);
                currentSolid = (CSGSolid) child1;
            } else {
                // Reached the leaf. Flatten only when the list is large.
                list.add(child2);
                int listsize = list.size();
                if (listsize > 30) {
                    root.setChild1( child1 );
                    root.setChild2( new MultiGeometry( (List) list ) );
                    root.resetGeometryHashValue();
                }
                break;
            }
        }
    }

    /**
     * Fills root, or a new CSGSolid, from a boolean result, recursing into nested results. Each
     * operand reuses the root's existing child when that child has the class the operand needs; an
     * operand of an unlisted kind keeps the existing child.
     */
    private CSGSolid buildBooleanResult(CSGSolid root, IFCBOOLEANRESULT aBooleanResult)
    {
        if (root == null)
            root = new CSGSolid();

        if (aBooleanResult == null)
            return null;

        IFCBOOLEANOPERAND operand1 = aBooleanResult.getFirstOperand();
        IFCBOOLEANOPERAND operand2 = aBooleanResult.getSecondOperand();

        // An operand that is the result itself would recurse without end, so the root is returned
        // unchanged.
        if ((operand1 == aBooleanResult) || (operand2 == aBooleanResult))
        {
            logger.error("Infite loop in IFCBOOLEANRESULT on line number {}", Integer.valueOf(aBooleanResult.getReference()));
            return root;
        }

        ISolid op1 = root.getFirstSolid();

        if ((operand1 instanceof IFCBOOLEANRESULT))
            op1 = buildBooleanResult((op1 instanceof CSGSolid) ? (CSGSolid) op1 : null, (IFCBOOLEANRESULT) operand1);
        else if ((operand1 instanceof IFCBLOCK))
            op1 = geomUtils.createBlockExtrusion((op1 instanceof GEntity) ? (GEntity) op1 : null, (IFCBLOCK) operand1);
        else if ((operand1 instanceof IFCEXTRUDEDAREASOLID))
            op1 = fillExtrudedArea((op1 instanceof Extrusion) ? (Extrusion) op1 : null, (IFCEXTRUDEDAREASOLID) operand1);
        else if ((operand1 instanceof IFCREVOLVEDAREASOLID))
            op1 = geomUtils.createRevolvedExtrusion((op1 instanceof Extrusion) ? (Extrusion) op1 : null, (IFCREVOLVEDAREASOLID) operand1);
        else if ((operand1 instanceof IFCHALFSPACESOLID))
            op1 = geomUtils.updateHalfspace((op1 instanceof Halfspace) ? (Halfspace) op1 : null, (IFCHALFSPACESOLID) operand1);
        else if (((operand1 instanceof IFCSHELLBASEDSURFACEMODEL)) || ((operand1 instanceof IFCFACETEDBREP)) || ((operand1 instanceof IFCFACEBASEDSURFACEMODEL)))
        {
            Vector v = new Vector(1);
            v.add(operand1);
            // The boundary builder takes a list, so the single operand is wrapped in one.
            op1 = geomUtils.buildBoundaryRepresentation(v, (op1 instanceof BoundaryRepresentation) ? (BoundaryRepresentation) op1 : new BoundaryRepresentation());
        }
        else if ((operand1 instanceof IFCSWEPTDISKSOLID))
            op1 = fillSweptDisk((op1 instanceof Extrusion) ? (Extrusion) op1 : null, (IFCSWEPTDISKSOLID) operand1);

        ISolid op2 = root.getSecondSolid();

        if ((operand2 instanceof IFCBOOLEANRESULT))
            op2 = buildBooleanResult((op2 instanceof CSGSolid) ? (CSGSolid) op2 : null, (IFCBOOLEANRESULT) operand2);
        else if ((operand2 instanceof IFCBLOCK))
            op2 = geomUtils.createBlockExtrusion((op2 instanceof GEntity) ? (GEntity) op2 : null, (IFCBLOCK) operand2);
        else if ((operand2 instanceof IFCEXTRUDEDAREASOLID))
            op2 = fillExtrudedArea((op2 instanceof Extrusion) ? (Extrusion) op2 : null, (IFCEXTRUDEDAREASOLID) operand2);
        else if ((operand2 instanceof IFCREVOLVEDAREASOLID))
            op2 = geomUtils.createRevolvedExtrusion((op2 instanceof Extrusion) ? (Extrusion) op2 : null, (IFCREVOLVEDAREASOLID) operand2);
        else if ((operand2 instanceof IFCHALFSPACESOLID))
            op2 = geomUtils.updateHalfspace((op2 instanceof Halfspace) ? (Halfspace) op2 : null, (IFCHALFSPACESOLID) operand2);
        else if (((operand2 instanceof IFCSHELLBASEDSURFACEMODEL)) || ((operand2 instanceof IFCFACETEDBREP)) || ((operand2 instanceof IFCFACEBASEDSURFACEMODEL)))
        {
            Vector v = new Vector(1);
            v.add(operand2);
            op2 = geomUtils.buildBoundaryRepresentation(v, (op2 instanceof BoundaryRepresentation) ? (BoundaryRepresentation) op2 : new BoundaryRepresentation());
        }
        else if ((operand2 instanceof IFCSWEPTDISKSOLID))
            op2 = fillSweptDisk((op2 instanceof Extrusion) ? (Extrusion) op2 : null, (IFCSWEPTDISKSOLID) operand2);
        
        IFCBOOLEANOPERATOR op = aBooleanResult.getOperator();

        // Anything other than intersection or union, a missing operator included, gives a
        // difference.
        if (op == IFCBOOLEANOPERATOR.INTERSECTION)
            root.setOperation(CsgOperationEnum.INTERSECTION);
        else if (op == IFCBOOLEANOPERATOR.UNION)
            root.setOperation(CsgOperationEnum.UNION);
        else
            root.setOperation(CsgOperationEnum.DIFFERENCE);
        
        root.setChild1(op1);

        TransformationMatrix firstMx = null;

        // For a nested first operand the transformation of its leftmost leaf is used; for a plain
        // solid its global transformation.
        if ((op1 instanceof CSGSolid))
        {
            CSGSolid firstChild = (CSGSolid)op1;

            do
            {
                if ((firstChild.getChild1() instanceof CSGSolid))
                {
                    firstChild = (CSGSolid)firstChild.getChild1();
                }                
            } while ((firstChild.getChild1() instanceof CSGSolid));

            GEntity ge =  (GEntity)firstChild.getChild1();
            firstMx = ge.getTransformation();            
        }
        else
        {
            GEntity ge =  (GEntity)op1;
            firstMx = ge.getGlobalTransformation();
        }

        // The second child is expressed relative to the first child's transformation.
        TransformationMatrix firstMxInverted = new TransformationMatrix(firstMx);
        firstMxInverted.invert();

        GEntity ge2 =  (GEntity)op2;
        TransformationMatrix childMx = ge2.getTransformation();
        
        // A halfspace's transformation becomes the inverse alone; any other second operand becomes
        // first⁻¹ · child, so first at (5,0,0) and second at (7,0,0) give a child offset of
        // (2,0,0).
        if ((op2 instanceof Halfspace)) {            
            childMx.set(firstMxInverted);
        } else {            
            childMx.mul(firstMxInverted, childMx);
        }

        root.setChild2Transformation(childMx);
        root.setChild2(op2);
        // The root carries the first operand's transformation, while the second child's relative
        // transformation is stored apart from it.
        root.setTransformation(firstMx);

        // Colour comes from the result, else the first operand, else the second; a null outcome
        // also clears an earlier colour on root.
        MaterialInfo materialInfo = getMaterialInfoFromItem(aBooleanResult);

        if ((materialInfo == null) && ((operand1 instanceof IFCREPRESENTATIONITEM)))
            materialInfo = getMaterialInfoFromItem((IFCREPRESENTATIONITEM)operand1);

        if ((materialInfo == null) && ((operand2 instanceof IFCREPRESENTATIONITEM)))
            materialInfo = getMaterialInfoFromItem((IFCREPRESENTATIONITEM)operand2);

        root.setImportedMaterialInfo(materialInfo);

        return root;
    }

    public BoundingBox getBoundingBox(IFCBOUNDINGBOX bBox, GEntity geometry)
    {
        Point corner = toPoint(bBox.getCorner());
        double dx = lengthValue(bBox.getXDim());
        double dy = lengthValue(bBox.getYDim());
        double dz = lengthValue(bBox.getZDim());

        // An existing BoundingBox is updated in place; any other geometry is ignored and a new box
        // is made.
        BoundingBox box = geometry instanceof BoundingBox ? (BoundingBox) geometry : new BoundingBox(null);

        box.setImportedMaterialInfo(getMaterialInfoFromItem(bBox));

        // The location is the box centre in x and y but stays at the corner in z: corner (0,0,0)
        // with sizes 2, 4, 3 gives (1, 2, 0).
        corner.x += (dx / 2);
        corner.y += (dy / 2);

        box.setLocation(corner);
        box.x.setValue(dx, true);
        box.y.setValue(dy, true);
        box.z.setValue(dz, true);

        return box;
    }

    public CoordinateSystem getRefForLocalPlacement(IFCLOCALPLACEMENT localPlacement)
    {
        IFCOBJECTPLACEMENT placement = localPlacement.getPlacementRelTo();

        CoordinateSystem sys = null;

        // Returns the system of the placement this one is relative to, through the cached
        // getLocalPlacement without an owner, or a new system for a grid placement; null when it
        // is relative to nothing.
        if(placement != null)
        {
            if(placement instanceof IFCLOCALPLACEMENT)
            {
                IFCLOCALPLACEMENT plc = (IFCLOCALPLACEMENT)placement;

                sys = getLocalPlacement(plc, null);
            }
            else if (placement instanceof IFCGRIDPLACEMENT)
            {
                sys = createGridPlacementCoordinateSystem((IFCGRIDPLACEMENT)placement);
            }
        }

        return sys;
    }

    /**
     * Imports the local coordinate system for given entity. If the entity has
     * no local placement , creates new one.
     *
     * @param stepId entity step id for which coordinate system should be
     *               imported for.
     * @param e      entity
     */
    @Override
    public void importIfcCoordinateSystem(String stepId, SEntity e)
    {
        if (stepModel.getIdToInstances().containsKey(stepId))
        {
            Object o = stepModel.getIdToInstances().get(stepId);
            CoordinateSystem cSys = null;

            if (o instanceof IFCPRODUCT)
            {
                IFCPRODUCT p = (IFCPRODUCT) o;
                
                IFCOBJECTPLACEMENT placement = p.getObjectPlacement();

                // Only local placements are imported here; a grid-placed product gets an identity
                // system, and exportCoordinateSystemRelation later sets its grid system as origin.
                if (placement instanceof IFCLOCALPLACEMENT)
                {
                    cSys = getLocalPlacement((IFCLOCALPLACEMENT)placement,  e);                    
                }                                
            }                                

            if (cSys == null)
            {
                //if no object placement, create a unit transformation matrix
                e.setCoordinateSystem(new TransformationMatrix());
                // The identity system made by setCoordinateSystem is added to the model.
                this.getModel().add(e.getCoordinateSystem());
            }


            if (cSys != null)
                e.setCoordinateSystem(cSys);
        }
    }

    public CoordinateSystem getLocalPlacement(IFCLOCALPLACEMENT localPlacement, SEntity sae)
    {
        // Placements are cached in entityMap, so products sharing one IFCLOCALPLACEMENT share one
        // CoordinateSystem. A cached system is returned without being set on sae;
        // importIfcCoordinateSystem sets it itself. export does not clear entityMap.
        CoordinateSystem cSys = (CoordinateSystem) entityMap.get(localPlacement);
        
        if (cSys != null)
            return cSys;
        
        IFCPLACEMENT placement = (IFCPLACEMENT) localPlacement.getRelativePlacement();
                
        TransformationMatrix currentMx = null;
        
        // A relative placement that is not 3D is cast as 2D.
        if (placement instanceof IFCAXIS2PLACEMENT3D)
        {
            currentMx = getCoordinateSystem((IFCAXIS2PLACEMENT3D) placement);                       
        }
        else
        {
            currentMx = getCoordinateSystem((IFCAXIS2PLACEMENT2D) placement);
        }
        
        CoordinateSystem newSys = null;
        // The entity's existing system is reused and given the new transformation; otherwise a new
        // one without origin is made.
        if (sae != null)
            newSys = sae.getCoordinateSystem();
        if (newSys == null)
            newSys = new CoordinateSystem(null);
        newSys.setTransformation(currentMx);
                
        this.getModel().add(newSys);
                
        if (sae != null)
        {                                                
           sae.setCoordinateSystem(newSys);
        }
        
        // add to map
        entityMap.put(localPlacement, newSys);

        return newSys;
    }

    public TransformationMatrix getCoordinateSystem(IFCAXIS2PLACEMENT2D placement)
    {
        if(placement != null)
        {
            Point location = toPoint(placement.getLocation());
            // Coordinates are clamped to plus or minus 1e12.
            location.clamp(-1.0e12, 1.0e12);

            IFCDIRECTION ref = placement.getRefDirection();

            double[] data = new double[3];

            // The x axis is the reference direction, or (1,0,0) without one; a 2D direction gets z
            // 0.
            if(ref != null)
            {
                List ratios = ref.getDirectionRatios();
                REAL X = (REAL)ratios.get(0);
                REAL Y = (REAL)ratios.get(1);
                REAL Z = null;

                if(ratios.size() > 2)
                    Z = (REAL)ratios.get(2);

                data[0] = X.getValue();
                data[1] = Y.getValue();

                if(ratios.size() > 2)
                    data[2] = Z.getValue();
                else
                    data[2] = 0;
            }
            else
            {
                data[0] = 1;
                data[1] = 0;
                data[2] = 0;
            }

            RotationMatrix rmx = new RotationMatrix(data);

            return new TransformationMatrix(rmx, location, 1);
        }
        return null;
    }

    public TransformationMatrix getCoordinateSystem(IFCAXIS2PLACEMENT plc)
    {
        IFCAXIS2PLACEMENT placement = plc;
        // Dispatches by dimension; null or another kind gives null.
        if (placement instanceof IFCAXIS2PLACEMENT2D) {
            return getCoordinateSystem((IFCAXIS2PLACEMENT2D)placement);
        } else if (placement instanceof IFCAXIS2PLACEMENT3D) {
            return getCoordinateSystem((IFCAXIS2PLACEMENT3D)placement);
        }
        return null;
    }

	/**
	 * Builds the rotation from the local x axis (ref direction) and z axis (axis) and the clamped
	 * location. Defaults are x (1,0,0) and z (0,0,1), or z (1,0,0) when x is exactly (0,0,1). A
	 * ref direction without z gets 0, an axis without z gets 1.
	 */
	public TransformationMatrix getCoordinateSystem( IFCAXIS2PLACEMENT3D placement )
	{
		Vector3d xVector = new Vector3d();
		Vector3d zVector = new Vector3d();

		// Resolve local x axis
		IFCDIRECTION vector = placement.getRefDirection();
		if ( vector != null ) {
			List ratios = vector.getDirectionRatios();
			REAL x = (REAL) ratios.get( 0 );
			REAL y = (REAL) ratios.get( 1 );
			REAL z = ratios.size() > 2 ? (REAL) ratios.get( 2 ) : null;
			xVector.x = x.getValue();
			xVector.y = y.getValue();
			xVector.z = z != null ? z.getValue() : 0.0;
		}
		if ( xVector.x == 0 && xVector.y == 0 && xVector.z == 0 ) {
			xVector.x = 1;
		}

		// Resolve local z axis
		vector = placement.getAxis();
		List ratios = vector != null ? vector.getDirectionRatios() : null;
		if ( ratios != null && !ratios.isEmpty() ) {
			REAL x = (REAL) ratios.get( 0 );
			REAL y = (REAL) ratios.get( 1 );
			REAL z = ratios.size() > 2 ? (REAL) ratios.get( 2 ) : null;
			zVector.x = x.getValue();
			zVector.y = y.getValue();
			zVector.z = z != null ? z.getValue() : 1.0;
		}
		if ( zVector.x == 0 && zVector.y == 0 && zVector.z == 0 ) {
			if ( xVector.x == 0 && xVector.y == 0 && xVector.z == 1 ) {
				zVector.x = 1;
			} else {
				zVector.z = 1;
			}
		}

		// Re-orthonormalize x vector to be perpendicular to z vector
		double cosAngleBetweenAxes = Math.abs( xVector.dot( zVector ) );
		// x is made perpendicular to z when |x · z| exceeds 0.005. The dot product is taken on the
		// raw ratios, so the thresholds act as cosines only for unit vectors.
		if ( cosAngleBetweenAxes > 0.005 ) {
			// Nearly parallel: x becomes (0,1,0) × z, or (1,0,0) × z when z is nearly y.
			if ( cosAngleBetweenAxes > 0.999 ) {
				// Vectors are almost parallel
				Vector3d arbitraryVector = new Vector3d( 0, 1, 0 );
				if ( Math.abs( arbitraryVector.dot( zVector ) ) > 0.999 ) {
					// Assign x as a new arbitrary vector
					arbitraryVector.set( 1, 0, 0 );
				}
				xVector.cross( arbitraryVector, zVector );
			} else {
				// Vector x is not perpendicular enough to vector z
				Vector3d yVector = new Vector3d();
				// Otherwise x is projected by two cross products: x (1,0,0.1) with z (0,0,1) gives
				// y (0,1,0) and then x (1,0,0).
				yVector.cross( zVector, xVector );
				xVector.cross( yVector, zVector );
			}
		}

		RotationMatrix rotation = new RotationMatrix( xVector, zVector );
		Point origin = toPoint( placement.getLocation() );
		origin.clamp( -1E12, 1E12 );
		return new TransformationMatrix( rotation, origin, 1 );
	}

	/**
	 * Creates a transformation matrix for given IfcCartesianTransformationOperator.
	 */
	TransformationMatrix createTransformation( IFCCARTESIANTRANSFORMATIONOPERATOR operator )
	{
		double[] xAxisVector;
		double[] yAxisVector;
		double[] zAxisVector;
		double scale;
		double realScaleX;
		double realScaleY;
		double realScaleZ;

		IFCDIRECTION iAxis = null;
		List directionRatios;

		REAL coord = null;
		REAL coord2 = null;

		Point origin = toPoint( operator.getLocalOrigin() );
		origin.clamp( -1E12, 1E12 );

		// The matrix columns are axis1, axis2 and axis3 as given, neither normalised nor
		// orthogonalised, defaulting to the unit axes; an axis1 or axis2 without z gets 0, an
		// axis3 without z gets 1.
		xAxisVector = new double[] { 1, 0, 0 };
		yAxisVector = new double[] { 0, 1, 0 };
		zAxisVector = new double[] { 0, 0, 1 };
		scale = 1d;
		realScaleX = 1d;
		realScaleY = 1d;
		realScaleZ = 1d;


		iAxis = operator.getAxis1();
		if ( iAxis != null ) {
			directionRatios = iAxis.getDirectionRatios();
			coord = (REAL) directionRatios.get( 0 );
			coord2 = (REAL) directionRatios.get( 1 );
			REAL coord3 = null;
			if ( directionRatios.size() > 2 ) {
				coord3 = (REAL) directionRatios.get( 2 );
			}
			xAxisVector[0] = coord.getValue();
			xAxisVector[1] = coord2.getValue();
			if ( directionRatios.size() > 2 ) {
				xAxisVector[2] = coord3.getValue();
			} else {
				xAxisVector[2] = 0d;
			}
		}

		iAxis = operator.getAxis2();
		if ( iAxis != null ) {
			directionRatios = iAxis.getDirectionRatios();
			coord = (REAL) directionRatios.get( 0 );
			coord2 = (REAL) directionRatios.get( 1 );
			REAL coord3 = null;
			if ( directionRatios.size() > 2 ) {
				coord3 = (REAL) directionRatios.get( 2 );
			}
			yAxisVector[0] = coord.getValue();
			yAxisVector[1] = coord2.getValue();
			if ( directionRatios.size() > 2 ) {
				yAxisVector[2] = coord3.getValue();
			} else {
				yAxisVector[2] = 0d;
			}
		}

		// Scale sets all three factors, and Scale2 and Scale3 then replace y and z, so Scale 2
		// with Scale2 3 gives (2, 3, 2). Without Scale all three start at 1.
		coord = operator.getScale();
		if ( coord != null ) {
			scale = coord.getValue();
			realScaleX = scale;
			realScaleY = scale;
			realScaleZ = scale;
		}

		if ( operator instanceof IFCCARTESIANTRANSFORMATIONOPERATOR2DNONUNIFORM ) {
			coord = ( (IFCCARTESIANTRANSFORMATIONOPERATOR2DNONUNIFORM) operator ).getScale2();
			if ( coord != null ) {
				realScaleY = coord.getValue();
			}
		}

		if ( operator instanceof IFCCARTESIANTRANSFORMATIONOPERATOR3D ) {
			iAxis = ( (IFCCARTESIANTRANSFORMATIONOPERATOR3D) operator ).getAxis3();
			if ( iAxis != null ) {
				directionRatios = iAxis.getDirectionRatios();
				coord = (REAL) directionRatios.get( 0 );
				coord2 = (REAL) directionRatios.get( 1 );
				REAL coord3 = null;
				if ( directionRatios.size() > 2 ) {
					coord3 = (REAL) directionRatios.get( 2 );
				}
				zAxisVector[0] = coord.getValue();
				zAxisVector[1] = coord2.getValue();
				if ( directionRatios.size() > 2 ) {
					zAxisVector[2] = coord3.getValue();
				} else {
					zAxisVector[2] = 1d;
				}
			}
		}

		if ( operator instanceof IFCCARTESIANTRANSFORMATIONOPERATOR3DNONUNIFORM ) {
			coord = ( (IFCCARTESIANTRANSFORMATIONOPERATOR3DNONUNIFORM) operator ).getScale2();
			if ( coord != null ) {
				realScaleY = coord.getValue();
			}
			coord = ( (IFCCARTESIANTRANSFORMATIONOPERATOR3DNONUNIFORM) operator ).getScale3();
			if ( coord != null ) {
				realScaleZ = coord.getValue();
			}
		}

		if ( operator instanceof IFCCARTESIANTRANSFORMATIONOPERATOR2DNONUNIFORM ) {
			coord = ( (IFCCARTESIANTRANSFORMATIONOPERATOR2DNONUNIFORM) operator ).getScale2();
			if ( coord != null ) {
				realScaleY = coord.getValue();
			}
		}

		Matrix3d transMatrix3f = new Matrix3d();
		// Axes go in as columns, so axis1 is where the local x axis is mapped.
		transMatrix3f.setColumn( 0, xAxisVector );
		transMatrix3f.setColumn( 1, yAxisVector );
		transMatrix3f.setColumn( 2, zAxisVector );

		TransformationMatrix transMatrix4f = new TransformationMatrix( transMatrix3f,
			origin, 1 );
		transMatrix4f.setScale( realScaleX, realScaleY, realScaleZ );
		return transMatrix4f;
	}

	Point toPoint( IFCCARTESIANPOINT operator )
	{
		// A missing point is the origin.
		if ( operator != null ) {
			List<IFCLENGTHMEASURE> coordinates = (List) operator.getCoordinates();
			return toPointFromCoordinates( coordinates );
		} else {
			return new Point();
		}
	}

	Point toPointFromCoordinates( List<IFCLENGTHMEASURE> coordinates )
	{
		REAL rx;
		REAL ry;
		REAL rz = null;
		double x = 0;
		double y = 0;
		double z = 0;

		if ( coordinates != null ) {
			rx = (REAL) coordinates.get( 0 );
			ry = (REAL) coordinates.get( 1 );
			// Coordinates pass through lengthValue into model units; a 2D point gets z 0, and null
			// coordinates give the origin.
			x = lengthValue( rx );
			y = lengthValue( ry );

			if ( coordinates.size() > 2 ) {
				rz = (REAL) coordinates.get( 2 );
				z = lengthValue( rz );
			}
		}
		return new Point( x, y, z );
	}

	Point toDirectionPoint( IFCDIRECTION operator )
	{
		// Unlike toPoint, the ratios are taken raw, without length unit conversion.
		List coordinates = operator.getDirectionRatios();
		REAL rx = (REAL) coordinates.get( 0 );
		REAL ry = (REAL) coordinates.get( 1 );
		double x = rx.getValue();
		double y = ry.getValue();
		double z = 0;

		if ( coordinates.size() > 2 ) {
			REAL rz = (REAL) coordinates.get( 2 );
			z = rz.getValue();
		}
		return new Point( x, y, z );
	}

	double lengthOrDefault( IFCLENGTHMEASURE length, final double defaultValue )
	{
		// The default is returned as it is, not converted.
		return length != null ? lengthValue( length ) : defaultValue;
	}

	double lengthOrDefaultCopy( IFCLENGTHMEASURE length, final double defaultValue )
	{
		return length != null ? lengthValue( length ) : defaultValue;
	}

	static double normalisedRatioOrDefault( IFCNORMALISEDRATIOMEASURE length,
		final double defaultValue )
	{
		// Ratios are returned raw, without conversion.
		return length != null ? length.getValue() : defaultValue;
	}

	double lengthValue( final REAL length )
	{
		// Uses the length converter chosen by refreshUnitConverters; the argument must not be
		// null.
		return length.getValue( lenghtUnitConverter );
	}

	double areaValue( final REAL length )
	{
		// Same for areas, with the area converter.
		return length.getValue( areaUnitConverter );
	}

	double volumeValue( final REAL length )
	{
		// Same for volumes, with the volume converter.
		return length.getValue( volumeUnitConverter );
	}

	double lengthOrZero( Object value )
	{
		REAL measure = null;
		// Takes any object: a length or other REAL is converted, and anything else, null included,
		// gives 0.
		if ( value instanceof IFCPOSITIVELENGTHMEASURE ) {
			measure = (IFCPOSITIVELENGTHMEASURE) value;
		} else if ( value instanceof REAL ) {
			measure = (REAL) value;
		}
		return measure != null ? lengthValue( measure ) : 0d;
	}

	double planeAngleValue( final REAL planeAngle )
	{
		// Converts an angle with the plane angle converter chosen by refreshUnitConverters.
		return planeAngle.getValue( planeAngleUnitConverter );
	}

	private double prefixFactor( final IFCSIPREFIX pref )
	{
		// A missing or unknown prefix gives 1.0; keys are compared exactly, so MILLI gives 0.001.
		if ( pref == null ) {
			return 1.0;
		}
		String key = pref.getKey();
		if ( "MILLI".equals( key ) ) {
			return 0.001;
		} else if ( "MICRO".equals( key ) ) {
			return 0.000001;
		} else if ( "CENTI".equals( key ) ) {
			return 0.01;
		} else if ( "DECI".equals( key ) ) {
			return 0.1;
		} else if ( "DECA".equals( key ) ) {
			return 10;
		} else if ( "HECTO".equals( key ) ) {
			return 100;
		} else if ( "KILO".equals( key ) ) {
			return 1000;
		} else if ( "MEGA".equals( key ) ) {
			return 1000000;
		} else if ( "GIGA".equals( key ) ) {
			return 1000000000;
		} else if ( "TERA".equals( key ) ) {
			return 1000000000000l;
		} else if ( "PETA".equals( key ) ) {
			return 1000000000000000l;
		} else if ( "EXA".equals( key ) ) {
			return 1000000000000000000l;
		} else if ( "NANO".equals( key ) ) {
			return 0.000000001;
		} else if ( "PICO".equals( key ) ) {
			return 0.000000000001;
		} else if ( "FEMTO".equals( key ) ) {
			return 0.000000000000001;
		} else if ( "ATTO".equals( key ) ) {
			return 0.000000000000000001;
		} else {
			return 1.0;
		}
	}

	/**
	 * Updates all unit converters to correspond to the units in this IFC file based on
	 * IFC SIUNIT or IFC CONVERSIONBASEDUNIT.
	 */
	private void refreshUnitConverters()
	{
		// Only the first IFCPROJECT reached is used. Converters for unit types the project does
		// not list keep their current values.
		Enumeration<?> e = stepModel.getIdToInstances().elements();

		while ( e.hasMoreElements() ) {
			Object elem = e.nextElement();
			if ( elem instanceof IFCPROJECT ) {
				IFCPROJECT project = (IFCPROJECT) elem;
				for ( IFCUNIT unit : (List<IFCUNIT>) (List) project.getUnitsInContext().getUnits() ) {
					if ( unit instanceof IFCNAMEDUNIT ) {
						IFCNAMEDUNIT namedUnit = (IFCNAMEDUNIT) unit;
						if ( namedUnit instanceof IFCSIUNIT ) {
							IFCSIUNIT siUnit = (IFCSIUNIT) namedUnit;
							if ( siUnit.getUnitType() == IFCUNITENUM.SOLIDANGLEUNIT ) {
								if ( siUnit.getName() == IFCSIUNITNAME.STERADIAN ) {
									// Any name other than STERADIAN is treated as degrees.
									solidAngleUnitConverter = AngleUnitConverter.RADIANS;
								} else {
									solidAngleUnitConverter = AngleUnitConverter.DEGREES;
								}
							} else if ( siUnit.getUnitType() == IFCUNITENUM.PLANEANGLEUNIT ) {
								// RADIAN selects radians; any other plane angle unit name selects
								// degrees.
								if ( siUnit.getName() == IFCSIUNITNAME.RADIAN ) {
									planeAngleUnitConverter = AngleUnitConverter.RADIANS;
								} else {
									planeAngleUnitConverter = AngleUnitConverter.DEGREES;
								}
							} else {
								final double pref = prefixFactor( siUnit.getPrefix() );
								if ( siUnit.getUnitType() == IFCUNITENUM.LENGTHUNIT ) {
									// The SI length factor is 1 / (prefix · 1000): MILLI gives 1
									// and no prefix gives 0.001.
									lenghtUnitConverter =
										new StepUnitConverter( 1 / ( pref * 1000 ), 0d, "" );
								} else if ( siUnit.getUnitType() == IFCUNITENUM.AREAUNIT ) {
									// Area and volume factors are 1 over the prefix squared or
									// cubed: a CENTI area unit gives 1 / 0.0001 = 10000.
									areaUnitConverter =
										new StepUnitConverter( 1 / ( pref * pref ), 0d, "" );
								} else if ( siUnit.getUnitType() == IFCUNITENUM.VOLUMEUNIT ) {
									volumeUnitConverter =
										new StepUnitConverter( 1 / ( pref * pref * pref ), 0d, "" );
								}
							}
						}

						if ( namedUnit instanceof IFCCONVERSIONBASEDUNIT ) {
							IFCCONVERSIONBASEDUNIT cbu = (IFCCONVERSIONBASEDUNIT) namedUnit;
							IFCMEASUREWITHUNIT mu = cbu.getConversionFactor();
							IFCVALUE valueComponent = mu.getValueComponent();
							// The conversion value comes from the listed measure kinds; any other
							// kind keeps 1.0.
							double value = 1.0;
							if ( valueComponent instanceof IFCPOSITIVELENGTHMEASURE ) {
								value = ( (IFCPOSITIVELENGTHMEASURE) valueComponent ).getValue();
							} else if ( valueComponent instanceof IFCRATIOMEASURE ) {
								value = ( (IFCRATIOMEASURE) valueComponent ).getValue();
							} else if ( valueComponent instanceof IFCLENGTHMEASURE ) {
								value = ( (IFCLENGTHMEASURE) valueComponent ).getValue();
							} else if ( valueComponent instanceof IFCREAL ) {
								value = ( (IFCREAL) valueComponent ).getValue();
							} else if ( valueComponent instanceof IFCPLANEANGLEMEASURE ) {
								value = ( (IFCPLANEANGLEMEASURE) valueComponent ).getValue();
							}
							// Only a conversion based on an SI unit changes a converter.
							if ( mu.getUnitComponent() instanceof IFCSIUNIT ) {
								IFCSIUNIT siUnit = (IFCSIUNIT) mu.getUnitComponent();
								// Conversion value must be corrected with prefix value( if exists )
								// of possible base SI unit.
								double pref = prefixFactor( siUnit.getPrefix() );
								IFCDIMENSIONALEXPONENTS dimensionalExponents = cbu.getDimensions();
								// The prefix is raised to the length exponent, which is 1 when
								// dimensions are missing: MILLI with exponent 2 gives 1e-6.
								double length = dimensionalExponents != null ?
									dimensionalExponents.getLengthExponent().getValue() : 1;
								pref = Math.pow( pref, length );
								if ( cbu.getUnitType() == IFCUNITENUM.LENGTHUNIT ) {
									// A conversion value of 0.0254 on an SI unit without prefix
									// gives 1 / (0.0254 · 1000), about 0.0394.
									lenghtUnitConverter = new StepUnitConverter(
										1 / ( value * 1000 * pref ), 0.0, "" );
								} else if ( cbu.getUnitType() == IFCUNITENUM.AREAUNIT ) {
									areaUnitConverter = new StepUnitConverter(
										1 / ( value * pref ), 0.0, "" );
								} else if ( cbu.getUnitType() == IFCUNITENUM.VOLUMEUNIT ) {
									volumeUnitConverter = new StepUnitConverter(
										1 / ( value * pref ), 0.0, "" );
								} else if ( cbu.getUnitType() == IFCUNITENUM.PLANEANGLEUNIT ) {
									// A conversion value of π/180 on an SI unit without prefix
									// gives a factor of about 57.3.
									planeAngleUnitConverter = new StepUnitConverter(
										1 / ( value * pref ), 0.0, "" );
								}
							}
						}
					}
				}
				break;
			}
		}
	}

	protected static String convertLabelToString( final STRING l )
	{
		// Null labels give null.
		if ( l != null ) {
			return l.getValue();
		}
		return null;
	}

	protected Optional<Boolean> getBooleanTypeSafeValue( final IFCVALUE value )
	{
		// Empty for null and for non-boolean values; the latter are also logged as errors.
		if ( value instanceof IFCBOOLEAN ) {
			return Optional.of( ( (IFCBOOLEAN) value ).getBooleanValue() ? Boolean.TRUE : Boolean.FALSE );
		}
		if ( value != null ) {
			logger.error( "Boolean property value is instanceof {}", value.getClass() );
		}
		return Optional.empty();
	}

	protected String getStringTypeSafeValue( final IFCVALUE value )
	{
		// String values pass through; others are formatted by the property importer, and null
		// gives null.
		if ( value instanceof STRING ) {
			return ( (STRING) value ).getStringValue();
		} else if ( value != null ) {
			return placementUtils.toStringValue( value );
		}
		return null;
	}

	/**
	 * Returns the SEntity instance corresponding to the given object in the current IFC4 file
	 * and imports its coordinate system.
	 *
	 * @param entityID of the object being imported.
	 * @param objectSubType subtype of the object being imported, for example IFCWINDOW or
	 *        IFCSPACE.
	 * @return The simulated object corresponding to the object with UID entityID.
	 */
	public SEntity importIfcObject( String entityID, Class objectSubType )
	{
		// Get the corresponding object from the model
		SEntity obj = getComponentInstance( objectSubType, entityID );
		if ( obj != null ) {
			// The placement is imported right after the entity is found, so every entity from the
			// first pass has its coordinate system before the relationship pass chains the
			// systems.
			importIfcCoordinateSystem( entityID, obj );
		} else {
			logger.error( "The object with UID {} is not existing in the getModel().", entityID );
		}
		return obj;
	}

	/**
	 * Finds IfcOpeningElement from import map based on IfcRelFillsElement relation in the given
	 * IfcObject.
	 */
	SOpening findOpening( IFCELEMENT ifcObject )
	{
		SOpening currentOpening = null;
		List fVoidList = ifcObject.getFillsVoids();
		if ( !fVoidList.isEmpty() ) {
			// Only the first filled opening is used
			IFCRELFILLSELEMENT fillsVoid = (IFCRELFILLSELEMENT) fVoidList.get( 0 );
			IFCOPENINGELEMENT ifcOpening = fillsVoid.getRelatingOpeningElement();
			if ( ifcOpening != null ) {
				String openingUid = ifcOpening.getGlobalId().getStringValue();
				// The opening must have been imported; otherwise the result is null.
				currentOpening = (SOpening) getModel().getImportedObjects().get( openingUid );
			}
		}

		return currentOpening;
	}
}
