/*
 * Converts a parsed IFC2x STEP model into the application's model entities, relations, property
 * sets and geometry. export() walks the id-to-instance table in five passes: create one entity per
 * IFC object, build relations, build geometry for most products, build geometry for products with
 * openings and for doors and windows, then apply property sets, materials, classifications and
 * dimensions. After the passes, elements and spaces that got no geometry and no substitute are
 * deleted. Geometry comes from getProductShape, which picks a shape representation and hands its
 * items to builders for extrusions, CSG solids, halfspaces, boundary representations, bounding
 * boxes and mapped items. Placements become CoordinateSystem objects cached per IFCLOCALPLACEMENT,
 * and lengths, areas and angles go through unit converters that loadUnitConverters sets from the
 * first IFCPROJECT before anything else is read.
 */
package com.renlerex.sae.step;

import com.renlerex.ifc.ifc.REAL;
import com.renlerex.ifc.ifc.STRING;
import com.renlerex.ifc.units.AngleUnitConverter;
import com.renlerex.sae.TaskProgressMonitor;
import com.renlerex.sae.geometry.BoundaryRepresentation;
import com.renlerex.sae.geometry.BoundedHalfspace;
import com.renlerex.sae.geometry.BoundingBox;
import com.renlerex.sae.geometry.CSGSolid;
import com.renlerex.sae.geometry.CoordinateSystem;
import com.renlerex.sae.geometry.Extrusion;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.Halfspace;
import com.renlerex.sae.geometry.Layer;
import com.renlerex.sae.geometry.MappedGeometry;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.geometry.MultiGeometry;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.RotationMatrix;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.geometry.brep.BrepInfo;
import com.renlerex.sae.geometry.profile.CompositeProfile;
import com.renlerex.sae.geometry.profile.ParametricProfile;
import com.renlerex.sae.geometry.profile.Profile;
import com.renlerex.sae.geometry.profile.ProfileFactory;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.ObjectProperty;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.redox.PropertySet;
import com.renlerex.sae.redox.Relation;
import com.renlerex.sae.redox.StringProperty;
import com.renlerex.sae.renlerex.SAddress;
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
import com.renlerex.sae.renlerex.SOccupant;
import com.renlerex.sae.renlerex.SOccupiesSpaces;
import com.renlerex.sae.renlerex.SOrganization;
import com.renlerex.sae.renlerex.SOwnerHistory;
import com.renlerex.sae.renlerex.SPartiallyVoids;
import com.renlerex.sae.renlerex.SPerson;
import com.renlerex.sae.renlerex.SProvides;
import com.renlerex.sae.renlerex.SType;
import com.renlerex.sae.renlerex.SVoids;
import com.renlerex.sae.renlerex.construction.DoorOperationType;
import com.renlerex.sae.renlerex.construction.SAngleMeasure;
import com.renlerex.sae.renlerex.construction.SBeam;
import com.renlerex.sae.renlerex.construction.SBeamType;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SBuildingElementPart;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SCeiling;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SColumnType;
import com.renlerex.sae.renlerex.construction.SCovering;
import com.renlerex.sae.renlerex.construction.SCoveringType;
import com.renlerex.sae.renlerex.construction.SCurtainWall;
import com.renlerex.sae.renlerex.construction.SDiscreteAccessory;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SDoorType;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SFurniture;
import com.renlerex.sae.renlerex.construction.SFurnitureType;
import com.renlerex.sae.renlerex.construction.SGrid;
import com.renlerex.sae.renlerex.construction.SGridAxis;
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
import com.renlerex.sae.renlerex.construction.SSite;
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
import com.renlerex.sae.step.ifc2x.IFC2XINVERSEINFORMATION;
import com.renlerex.sae.step.ifc2x.IFCACTOR;
import com.renlerex.sae.step.ifc2x.IFCACTORROLE;
import com.renlerex.sae.step.ifc2x.IFCACTORROLE_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCACTORSELECT;
import com.renlerex.sae.step.ifc2x.IFCADDRESS;
import com.renlerex.sae.step.ifc2x.IFCADDRESS_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCANNOTATION;
import com.renlerex.sae.step.ifc2x.IFCAPPLICATION;
import com.renlerex.sae.step.ifc2x.IFCARBITRARYOPENPROFILEDEF;
import com.renlerex.sae.step.ifc2x.IFCAXIS1PLACEMENT;
import com.renlerex.sae.step.ifc2x.IFCAXIS2PLACEMENT2D;
import com.renlerex.sae.step.ifc2x.IFCAXIS2PLACEMENT3D;
import com.renlerex.sae.step.ifc2x.IFCAXIS2PLACEMENT;
import com.renlerex.sae.step.ifc2x.IFCBEAM;
import com.renlerex.sae.step.ifc2x.IFCBOOLEAN;
import com.renlerex.sae.step.ifc2x.IFCBOOLEANOPERAND;
import com.renlerex.sae.step.ifc2x.IFCBOOLEANOPERATOR;
import com.renlerex.sae.step.ifc2x.IFCBOOLEANRESULT;
import com.renlerex.sae.step.ifc2x.IFCBOUNDINGBOX;
import com.renlerex.sae.step.ifc2x.IFCBOXEDHALFSPACE;
import com.renlerex.sae.step.ifc2x.IFCBUILDING;
import com.renlerex.sae.step.ifc2x.IFCBUILDINGELEMENT;
import com.renlerex.sae.step.ifc2x.IFCBUILDINGELEMENTPART;
import com.renlerex.sae.step.ifc2x.IFCBUILDINGELEMENTPROXY;
import com.renlerex.sae.step.ifc2x.IFCBUILDINGSTOREY;
import com.renlerex.sae.step.ifc2x.IFCCARTESIANPOINT;
import com.renlerex.sae.step.ifc2x.IFCCARTESIANPOINT_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCCARTESIANTRANSFORMATIONOPERATOR2DNONUNIFORM;
import com.renlerex.sae.step.ifc2x.IFCCARTESIANTRANSFORMATIONOPERATOR3D;
import com.renlerex.sae.step.ifc2x.IFCCARTESIANTRANSFORMATIONOPERATOR3DNONUNIFORM;
import com.renlerex.sae.step.ifc2x.IFCCARTESIANTRANSFORMATIONOPERATOR;
import com.renlerex.sae.step.ifc2x.IFCCIRCLE;
import com.renlerex.sae.step.ifc2x.IFCCLASSIFICATION;
import com.renlerex.sae.step.ifc2x.IFCCLASSIFICATIONNOTATIONSELECT;
import com.renlerex.sae.step.ifc2x.IFCCLASSIFICATIONREFERENCE;
import com.renlerex.sae.step.ifc2x.IFCCLOSEDSHELL;
import com.renlerex.sae.step.ifc2x.IFCCOLOURRGB;
import com.renlerex.sae.step.ifc2x.IFCCOLUMN;
import com.renlerex.sae.step.ifc2x.IFCCOMPOSITECURVE;
import com.renlerex.sae.step.ifc2x.IFCCOMPOSITECURVESEGMENT;
import com.renlerex.sae.step.ifc2x.IFCCOMPOSITECURVESEGMENT_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCCOMPOUNDPLANEANGLEMEASURE;
import com.renlerex.sae.step.ifc2x.IFCCONIC;
import com.renlerex.sae.step.ifc2x.IFCCONNECTEDFACESET;
import com.renlerex.sae.step.ifc2x.IFCCONNECTIONGEOMETRY;
import com.renlerex.sae.step.ifc2x.IFCCONNECTIONSURFACEGEOMETRY;
import com.renlerex.sae.step.ifc2x.IFCCONVERSIONBASEDUNIT;
import com.renlerex.sae.step.ifc2x.IFCCOVERING;
import com.renlerex.sae.step.ifc2x.IFCCOVERINGTYPEENUM;
import com.renlerex.sae.step.ifc2x.IFCCSGSELECT;
import com.renlerex.sae.step.ifc2x.IFCCSGSOLID;
import com.renlerex.sae.step.ifc2x.IFCCURTAINWALL;
import com.renlerex.sae.step.ifc2x.IFCCURVE;
import com.renlerex.sae.step.ifc2x.IFCCURVEBOUNDEDPLANE;
import com.renlerex.sae.step.ifc2x.IFCDIMENSIONALEXPONENTS;
import com.renlerex.sae.step.ifc2x.IFCDIRECTION;
import com.renlerex.sae.step.ifc2x.IFCDISCRETEACCESSORY;
import com.renlerex.sae.step.ifc2x.IFCDISTRIBUTIONELEMENT;
import com.renlerex.sae.step.ifc2x.IFCDISTRIBUTIONPORT;
import com.renlerex.sae.step.ifc2x.IFCDOOR;
import com.renlerex.sae.step.ifc2x.IFCDOORLININGPROPERTIES;
import com.renlerex.sae.step.ifc2x.IFCDOORPANELPROPERTIES;
import com.renlerex.sae.step.ifc2x.IFCDOORSTYLE;
import com.renlerex.sae.step.ifc2x.IFCEDGELOOP;
import com.renlerex.sae.step.ifc2x.IFCELECTRICALBASEPROPERTIES;
import com.renlerex.sae.step.ifc2x.IFCELECTRICALELEMENT;
import com.renlerex.sae.step.ifc2x.IFCELEMENT;
import com.renlerex.sae.step.ifc2x.IFCELEMENTARYSURFACE;
import com.renlerex.sae.step.ifc2x.IFCELEMENTASSEMBLY;
import com.renlerex.sae.step.ifc2x.IFCELEMENTASSEMBLYTYPEENUM;
import com.renlerex.sae.step.ifc2x.IFCELLIPSE;
import com.renlerex.sae.step.ifc2x.IFCEXTRUDEDAREASOLID;
import com.renlerex.sae.step.ifc2x.IFCFACE;
import com.renlerex.sae.step.ifc2x.IFCFACEBASEDSURFACEMODEL;
import com.renlerex.sae.step.ifc2x.IFCFACEBOUND;
import com.renlerex.sae.step.ifc2x.IFCFACEBOUND_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCFACEOUTERBOUND;
import com.renlerex.sae.step.ifc2x.IFCFACETEDBREP;
import com.renlerex.sae.step.ifc2x.IFCFACE_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCFASTENER;
import com.renlerex.sae.step.ifc2x.IFCFEATUREELEMENTSUBTRACTION;
import com.renlerex.sae.step.ifc2x.IFCFLOWDIRECTIONENUM;
import com.renlerex.sae.step.ifc2x.IFCFLUIDFLOWPROPERTIES;
import com.renlerex.sae.step.ifc2x.IFCFOOTING;
import com.renlerex.sae.step.ifc2x.IFCFOOTINGTYPEENUM;
import com.renlerex.sae.step.ifc2x.IFCFURNISHINGELEMENT;
import com.renlerex.sae.step.ifc2x.IFCFURNITURE;
import com.renlerex.sae.step.ifc2x.IFCGEOMETRICSET;
import com.renlerex.sae.step.ifc2x.IFCGLOBALLYUNIQUEID;
import com.renlerex.sae.step.ifc2x.IFCGRID;
import com.renlerex.sae.step.ifc2x.IFCGRIDAXIS;
import com.renlerex.sae.step.ifc2x.IFCGRIDAXIS_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCGRIDPLACEMENT;
import com.renlerex.sae.step.ifc2x.IFCGRID_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCGROUP;
import com.renlerex.sae.step.ifc2x.IFCHALFSPACESOLID;
import com.renlerex.sae.step.ifc2x.IFCIDENTIFIER;
import com.renlerex.sae.step.ifc2x.IFCINTERNALOREXTERNALENUM;
import com.renlerex.sae.step.ifc2x.IFCLABEL;
import com.renlerex.sae.step.ifc2x.IFCLABEL_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCLENGTHMEASURE;
import com.renlerex.sae.step.ifc2x.IFCLENGTHMEASURE_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCLINE;
import com.renlerex.sae.step.ifc2x.IFCLOCALPLACEMENT;
import com.renlerex.sae.step.ifc2x.IFCLOOP;
import com.renlerex.sae.step.ifc2x.IFCMAPPEDITEM;
import com.renlerex.sae.step.ifc2x.IFCMATERIAL;
import com.renlerex.sae.step.ifc2x.IFCMATERIALDEFINITIONREPRESENTATION;
import com.renlerex.sae.step.ifc2x.IFCMATERIALDEFINITIONREPRESENTATION_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCMATERIALLAYER;
import com.renlerex.sae.step.ifc2x.IFCMATERIALLAYERSET;
import com.renlerex.sae.step.ifc2x.IFCMATERIALLAYERSETUSAGE;
import com.renlerex.sae.step.ifc2x.IFCMATERIALLAYER_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCMATERIALLIST;
import com.renlerex.sae.step.ifc2x.IFCMATERIALSELECT;
import com.renlerex.sae.step.ifc2x.IFCMATERIAL_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCMEASUREWITHUNIT;
import com.renlerex.sae.step.ifc2x.IFCMEMBER;
import com.renlerex.sae.step.ifc2x.IFCNAMEDUNIT;
import com.renlerex.sae.step.ifc2x.IFCNORMALISEDRATIOMEASURE;
import com.renlerex.sae.step.ifc2x.IFCOBJECT;
import com.renlerex.sae.step.ifc2x.IFCOBJECTDEFINITION;
import com.renlerex.sae.step.ifc2x.IFCOBJECTDEFINITION_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCOBJECTPLACEMENT;
import com.renlerex.sae.step.ifc2x.IFCOBJECT_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCOCCUPANT;
import com.renlerex.sae.step.ifc2x.IFCOCCUPANTTYPEENUM;
import com.renlerex.sae.step.ifc2x.IFCOPENINGELEMENT;
import com.renlerex.sae.step.ifc2x.IFCOPENSHELL;
import com.renlerex.sae.step.ifc2x.IFCORGANIZATION;
import com.renlerex.sae.step.ifc2x.IFCOWNERHISTORY;
import com.renlerex.sae.step.ifc2x.IFCPARAMETERVALUE;
import com.renlerex.sae.step.ifc2x.IFCPERMEABLECOVERINGPROPERTIES;
import com.renlerex.sae.step.ifc2x.IFCPERSON;
import com.renlerex.sae.step.ifc2x.IFCPERSONANDORGANIZATION;
import com.renlerex.sae.step.ifc2x.IFCPHYSICALORVIRTUALENUM;
import com.renlerex.sae.step.ifc2x.IFCPILE;
import com.renlerex.sae.step.ifc2x.IFCPILETYPEENUM;
import com.renlerex.sae.step.ifc2x.IFCPLACEMENT;
import com.renlerex.sae.step.ifc2x.IFCPLANE;
import com.renlerex.sae.step.ifc2x.IFCPLANEANGLEMEASURE;
import com.renlerex.sae.step.ifc2x.IFCPLATE;
import com.renlerex.sae.step.ifc2x.IFCPOINT;
import com.renlerex.sae.step.ifc2x.IFCPOLYGONALBOUNDEDHALFSPACE;
import com.renlerex.sae.step.ifc2x.IFCPOLYLINE;
import com.renlerex.sae.step.ifc2x.IFCPOLYLOOP;
import com.renlerex.sae.step.ifc2x.IFCPORT;
import com.renlerex.sae.step.ifc2x.IFCPOSITIVELENGTHMEASURE;
import com.renlerex.sae.step.ifc2x.IFCPOSTALADDRESS;
import com.renlerex.sae.step.ifc2x.IFCPRESENTATIONLAYERASSIGNMENT;
import com.renlerex.sae.step.ifc2x.IFCPRESENTATIONLAYERASSIGNMENT_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCPRESENTATIONSTYLEASSIGNMENT;
import com.renlerex.sae.step.ifc2x.IFCPRESENTATIONSTYLEASSIGNMENT_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCPRESENTATIONSTYLESELECT;
import com.renlerex.sae.step.ifc2x.IFCPRESENTATIONSTYLESELECT_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCPRODUCT;
import com.renlerex.sae.step.ifc2x.IFCPRODUCTREPRESENTATION;
import com.renlerex.sae.step.ifc2x.IFCPRODUCT_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCPROFILEDEF;
import com.renlerex.sae.step.ifc2x.IFCPROJECT;
import com.renlerex.sae.step.ifc2x.IFCPROPERTY;
import com.renlerex.sae.step.ifc2x.IFCPROPERTYSET;
import com.renlerex.sae.step.ifc2x.IFCPROPERTYSETDEFINITION;
import com.renlerex.sae.step.ifc2x.IFCPROPERTYSINGLEVALUE;
import com.renlerex.sae.step.ifc2x.IFCRAILING;
import com.renlerex.sae.step.ifc2x.IFCRAILINGTYPEENUM;
import com.renlerex.sae.step.ifc2x.IFCRAMP;
import com.renlerex.sae.step.ifc2x.IFCRAMPFLIGHT;
import com.renlerex.sae.step.ifc2x.IFCRATIOMEASURE;
import com.renlerex.sae.step.ifc2x.IFCREAL;
import com.renlerex.sae.step.ifc2x.IFCRECTANGULARTRIMMEDSURFACE;
import com.renlerex.sae.step.ifc2x.IFCREINFORCINGBAR;
import com.renlerex.sae.step.ifc2x.IFCREINFORCINGMESH;
import com.renlerex.sae.step.ifc2x.IFCRELAGGREGATES;
import com.renlerex.sae.step.ifc2x.IFCRELASSIGNSTOGROUP;
import com.renlerex.sae.step.ifc2x.IFCRELASSOCIATES;
import com.renlerex.sae.step.ifc2x.IFCRELASSOCIATESCLASSIFICATION;
import com.renlerex.sae.step.ifc2x.IFCRELASSOCIATESMATERIAL;
import com.renlerex.sae.step.ifc2x.IFCRELATIONSHIP;
import com.renlerex.sae.step.ifc2x.IFCRELCONNECTS;
import com.renlerex.sae.step.ifc2x.IFCRELCONNECTSELEMENTS;
import com.renlerex.sae.step.ifc2x.IFCRELCONNECTSPATHELEMENTS;
import com.renlerex.sae.step.ifc2x.IFCRELCONNECTSPORTS;
import com.renlerex.sae.step.ifc2x.IFCRELCONNECTSPORTS_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCRELCONNECTSPORTTOELEMENT;
import com.renlerex.sae.step.ifc2x.IFCRELCONTAINEDINSPATIALSTRUCTURE;
import com.renlerex.sae.step.ifc2x.IFCRELCOVERSBLDGELEMENTS;
import com.renlerex.sae.step.ifc2x.IFCRELDECOMPOSES;
import com.renlerex.sae.step.ifc2x.IFCRELDEFINES;
import com.renlerex.sae.step.ifc2x.IFCRELDEFINESBYPROPERTIES;
import com.renlerex.sae.step.ifc2x.IFCRELDEFINESBYTYPE;
import com.renlerex.sae.step.ifc2x.IFCRELDEFINESBYTYPE_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCRELDEFINES_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCRELFILLSELEMENT;
import com.renlerex.sae.step.ifc2x.IFCRELFILLSELEMENT_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCRELOCCUPIESSPACES;
import com.renlerex.sae.step.ifc2x.IFCRELSERVICESBUILDINGS;
import com.renlerex.sae.step.ifc2x.IFCRELSPACEBOUNDARY;
import com.renlerex.sae.step.ifc2x.IFCRELVOIDSELEMENT;
import com.renlerex.sae.step.ifc2x.IFCREPRESENTATION;
import com.renlerex.sae.step.ifc2x.IFCREPRESENTATIONITEM;
import com.renlerex.sae.step.ifc2x.IFCREPRESENTATIONITEM_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCREPRESENTATIONMAP;
import com.renlerex.sae.step.ifc2x.IFCREPRESENTATION_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCREVOLVEDAREASOLID;
import com.renlerex.sae.step.ifc2x.IFCROOF;
import com.renlerex.sae.step.ifc2x.IFCROOFTYPEENUM;
import com.renlerex.sae.step.ifc2x.IFCROOT;
import com.renlerex.sae.step.ifc2x.IFCROOT_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCSHAPEREPRESENTATION;
import com.renlerex.sae.step.ifc2x.IFCSHELL;
import com.renlerex.sae.step.ifc2x.IFCSHELLBASEDSURFACEMODEL;
import com.renlerex.sae.step.ifc2x.IFCSHELL_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCSIPREFIX;
import com.renlerex.sae.step.ifc2x.IFCSITE;
import com.renlerex.sae.step.ifc2x.IFCSIUNIT;
import com.renlerex.sae.step.ifc2x.IFCSIUNITNAME;
import com.renlerex.sae.step.ifc2x.IFCSLAB;
import com.renlerex.sae.step.ifc2x.IFCSLABTYPEENUM;
import com.renlerex.sae.step.ifc2x.IFCSPACE;
import com.renlerex.sae.step.ifc2x.IFCSPATIALSTRUCTUREELEMENT;
import com.renlerex.sae.step.ifc2x.IFCSPATIALSTRUCTUREELEMENT_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCSTAIR;
import com.renlerex.sae.step.ifc2x.IFCSTAIRFLIGHT;
import com.renlerex.sae.step.ifc2x.IFCSTAIRTYPEENUM;
import com.renlerex.sae.step.ifc2x.IFCSTYLEDITEM;
import com.renlerex.sae.step.ifc2x.IFCSTYLEDITEM_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCSURFACE;
import com.renlerex.sae.step.ifc2x.IFCSURFACECURVESWEPTAREASOLID;
import com.renlerex.sae.step.ifc2x.IFCSURFACEOFLINEAREXTRUSION;
import com.renlerex.sae.step.ifc2x.IFCSURFACEORFACESURFACE;
import com.renlerex.sae.step.ifc2x.IFCSURFACESTYLE;
import com.renlerex.sae.step.ifc2x.IFCSURFACESTYLEELEMENTSELECT_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCSURFACESTYLERENDERING;
import com.renlerex.sae.step.ifc2x.IFCSURFACESTYLESHADING;
import com.renlerex.sae.step.ifc2x.IFCSWEPTAREASOLID;
import com.renlerex.sae.step.ifc2x.IFCSWEPTDISKSOLID;
import com.renlerex.sae.step.ifc2x.IFCSYSTEM;
import com.renlerex.sae.step.ifc2x.IFCTELECOMADDRESS;
import com.renlerex.sae.step.ifc2x.IFCTENDON;
import com.renlerex.sae.step.ifc2x.IFCTENDONANCHOR;
import com.renlerex.sae.step.ifc2x.IFCTENDONTYPEENUM;
import com.renlerex.sae.step.ifc2x.IFCTEXT;
import com.renlerex.sae.step.ifc2x.IFCTIMESTAMP;
import com.renlerex.sae.step.ifc2x.IFCTOPOLOGICALREPRESENTATIONITEM;
import com.renlerex.sae.step.ifc2x.IFCTRANSPORTELEMENT;
import com.renlerex.sae.step.ifc2x.IFCTRANSPORTELEMENTTYPEENUM;
import com.renlerex.sae.step.ifc2x.IFCTRIMMEDCURVE;
import com.renlerex.sae.step.ifc2x.IFCTRIMMINGPREFERENCE;
import com.renlerex.sae.step.ifc2x.IFCTRIMMINGSELECT_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCTYPEOBJECT;
import com.renlerex.sae.step.ifc2x.IFCUNITENUM;
import com.renlerex.sae.step.ifc2x.IFCVALUE;
import com.renlerex.sae.step.ifc2x.IFCVECTOR;
import com.renlerex.sae.step.ifc2x.IFCVERTEXLOOP;
import com.renlerex.sae.step.ifc2x.IFCVIRTUALELEMENT;
import com.renlerex.sae.step.ifc2x.IFCVIRTUALGRIDINTERSECTION;
import com.renlerex.sae.step.ifc2x.IFCWALL;
import com.renlerex.sae.step.ifc2x.IFCWINDOW;
import com.renlerex.sae.step.ifc2x.IFCWINDOWLININGPROPERTIES;
import com.renlerex.sae.step.ifc2x.IFCWINDOWPANELPROPERTIES;
import com.renlerex.sae.step.ifc2x.IFCWINDOWSTYLE;
import com.renlerex.sae.step.ifc2x.IFCZONE;
import com.renlerex.sae.step.ifc2x.REAL_VECTOR;
import com.renlerex.sae.step.model.Ifc2xModel;
import com.renlerex.sae.step.res.Ifc2xInterfaceMessages;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.classificationplugin.ClassificationReference;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.ifcplugin.IfcFactory;
import com.renlerex.saf.plugins.ifcplugin.StepInterface;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.statusplugin.StatusPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.AreaUnitType;
import com.renlerex.sai.geometry.CsgOperationEnum;
import com.renlerex.sai.geometry.ISolid;
import com.renlerex.util.extensions.ExtensionInterface;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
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
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;
import javax.media.j3d.Transform3D;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The interface for converting the entities in an IFC data file into
 * Renlerex entities
 *
 * STEP interface implementation that handles IFC2x STEP files.
 *
 * This is the import / export interface between SMC and IFC 2x
 *
 * Builds geometry entities (extrusions, CSG solids, halfspaces) from IFC2x representation items,
 * reusing passed-in entities where the type fits.
 *
 * Imports IFC2x products and their property sets into the model, adding IFC2x-specific handling
 * for door and window geometry and for types named by a pset's "Reference" value.
 */
@ExtensionInterface
@SuppressWarnings("Annotator")
public class Ifc2xInterface extends StepInterface
{
	/**
	 * Maps a simple IFC class name, such as IFCWALL, to the name of that class's common property
	 * set. getReferenceValue reads it and catches MissingResourceException for classes without an
	 * entry. The bundle is loaded during class initialisation, so if the bundle is missing the
	 * class itself fails to load.
	 */
	static final ResourceBundle commonPropertySetBundle = ResourceBundle.getBundle(
		"com.renlerex.sae.step.res.CommonPropertySetsByClasses");

	private static final Logger logger = LoggerFactory.getLogger(Ifc2xInterface.class);

	// Helper classes
	private final ProfileConverter entityHelper = new ProfileConverter(this);
	/**
	 * Handles IFCDISTRIBUTIONELEMENT instances in the object pass of export and IFCSYSTEM
	 * instances in the relation pass.
	 */
	private final StepModelImporter distributionExporter = new StepModelImporter(this);
	/**
	 * Used in the property pass and for value conversion (convertValue, valueToString). Its
	 * canonical property sets are handed to the model once that pass ends.
	 */
	private final Ifc2xPropertySetUtils propertySetUtils = new Ifc2xPropertySetUtils(this);
	/**
	 * Builds door and window geometry from a door or window style. Only findStyledGeometry calls
	 * it.
	 */
	private final DoorWindowGeometry doorWindowStyleHelper = new DoorWindowGeometry(this);

	protected int lastIndex = 0;
	protected String user = null;
	protected long lastTime = 0;

	// owners of the shape representations whose geometry has been created
	private HashMap elementCache = null;

	/**
	 * Reset at the start of every importProducts batch and incremented by loadShapeRepresentation
	 * each time a cached shape is wrapped in a MappedGeometry. The value is only logged at debug
	 * level.
	 */
	private int mappedGeometryCount = 0;

	/**
	 * Collects products whose importIfcGeometry returned null, through importProduct. After the
	 * property pass, export checks each of them for another sign of success and deletes failed
	 * elements and spaces. The list is cleared at the start and at the end of export. Inside
	 * importProducts the name refers to that method's parameter, not to this field.
	 */
	private ArrayList<IFCPRODUCT> products = new ArrayList<>();

	/**
	 * Static, so every instance shares this single scratch set. groupObjects clears it before each
	 * fill and again after its loop, so it holds nothing between calls.
	 */
	private static final SortedSet<SEntity> groupedEntities = new TreeSet<>();

	/**
	 * Caches material lists under the integer key from hashMaterialSelect. getMaterialList creates
	 * it lazily, and clearMaterialCaches sets it back to null at the end of export.
	 */
	protected transient HashMap<Integer, List<SMaterial>> materialLayerSetMap = null;
	/**
	 * Maps an IFCMATERIAL to the SMaterial created for it, so each material object yields one
	 * SMaterial per export. Created lazily and set to null at the end of export.
	 */
	protected transient HashMap<IFCMATERIAL, SMaterial> materialMap = null;
	/**
	 * Set by exportApplication from the owning application's full name. When true, duplicate faces
	 * are removed from boundary representations and a space type may be taken from a
	 * classification reference name.
	 */
	private boolean cleanDuplicates = false;

	// cache of created materials
	private HashMap cache = new HashMap<>();
	/**
	 * Maps each IFCLOCALPLACEMENT to the CoordinateSystem built for it by getLocalPlacement. Every
	 * product or parent that refers to the same placement object therefore gets the same system,
	 * which lets exportCoordinateSystemRelation chain a child's system to its parent's.
	 */
	private HashMap entityCache = new HashMap<>(1001);

    /**
     * Loads the same bundle base name as commonPropertySetBundle. It is package-visible, and
     * ResourceBundle.getBundle caches bundles, so these calls normally return one shared instance.
     */
    static final ResourceBundle commonPropertySetsByClasses =
        ResourceBundle.getBundle("com.renlerex.sae.step.res.CommonPropertySetsByClasses");

    /**
     * Same bundle base name as commonPropertySetBundle, kept under another package-visible
     * constant name.
     */
    static final ResourceBundle COMMON_PROPERTY_SETS_BY_CLASSES =
        ResourceBundle.getBundle("com.renlerex.sae.step.res.CommonPropertySetsByClasses");

    /**
     * Same bundle base name again, under a third constant name.
     */
    static final ResourceBundle COMMON_PSETS_BY_CLASSES =
            ResourceBundle.getBundle("com.renlerex.sae.step.res.CommonPropertySetsByClasses");

	public Ifc2xInterface()
	{
		// The schema file name is passed to StepInterface, which uses it for this IFC2x3
		// interface.
		super("IFC2x3.sch");
	}

	@Override
	public void createStepModel()
	{
		// stepModel is the StepInterface field that every lookup in this class goes through
		// (getIdToInstances, getUniqueID), so it must be created before export runs.
		stepModel = new Ifc2xModel();
	}

	// For large totals the progress is only reported once per percent
	private void reportProgress(TaskProgressMonitor monitor, int currentStep, int totalSteps)
	{
		if (totalSteps < 100)
		{
			monitor.setProgress(currentStep, totalSteps);
			// The status text repeats the monitor's message with a percentage. For example, step
			// 30 of 60 gives (int)(100.0*30/60) = 50.
			StatusPlugin.getInstance()
				.setStatus(monitor.getMessage() + "...",
					(int) (100.0 * currentStep / totalSteps));
		}
		else
		{
			// Reached only when totalSteps is at least 100, so totalSteps/100 is at least 1 and
			// the modulo never divides by zero. For 2500 steps the divisor is 25, so steps 0, 25,
			// 50 and so on are reported.
			if (currentStep % (totalSteps / 100) == 0)
			{
				monitor.setProgress(currentStep, totalSteps);
				StatusPlugin.getInstance()
					.setStatus(monitor.getMessage() + "...",
						(int) (100.0 * currentStep / totalSteps));
			}
		}
	}

    /**
     * Runs the whole import in ordered passes over the same entity table. Relations need every
     * object entity from the first pass. Geometry comes after the relations, and products with
     * openings, doors and windows wait until every other product, including opening elements, has
     * geometry. Property sets and materials come last because some of them write into geometry or
     * types created earlier. Per-object failures are caught and logged or printed so that one bad
     * entity does not stop the import.
     */
    @Override
    @SuppressFBWarnings("CC_CYCLOMATIC_COMPLEXITY")
    public void export(Component parent, IfcFactory ifcFactory)
    {
        long startTime = System.currentTimeMillis();
        // Must run before anything calls toLengthValue, toAreaValue or toPlaneAngleValue. It scans
        // the table for the first IFCPROJECT and sets the unit converters from its units.
        loadUnitConverters();

        // Built with six tasks: the five moveToNextTask calls below advance through the passes.
        TaskProgressMonitor taskProgress =
            new TaskProgressMonitor(parent, Ifc2xInterfaceMessages.getString("Ifc2xInterface.OpeningBIM"), 6); //$NON-NLS-1$
        // The inverse attributes are initialised before any pass reads them. Later code navigates
        // them through getters such as getHasOpenings, getIsDefinedBy, getObjectTypeOf and
        // getFillsVoids.
        Object[][] inverse = IFC2XINVERSEINFORMATION.inverseAttributes;
        if (inverse != null) {
            stepModel.initInverse(taskProgress.getBoundedRangeModel(), inverse);
        }

        // A fresh owner cache for this export only. createShape writes to it and
        // loadShapeRepresentation reads it. The end of export sets it back to null, so geometry
        // can only be built while an export is running.
        elementCache = new HashMap();
        products.clear();

        // Get all entities from the STEP file
        Hashtable entities = stepModel.getIdToInstances();
        // Every pass walks the whole table, so the same total drives the progress of each pass.
        int total = entities.size();

        SModel model = getModel();

        // Runs before new entities are created. Entities kept from an earlier import whose ids no
        // longer map to an IFCOBJECT in this file are deleted.
        removeDeletedObjects(model.getImportedObjects(), entities);

        int progress = 0;
        // Only the first IFCROOT that carries an owner history supplies the application and owner
        // data. The flag turns off after it.
        boolean checkOwnerHistory = true;

        // Create SObjects, SElements...
        taskProgress.moveToNextTask();

        {
            // Within a pass, objects arrive in the Hashtable's enumeration order, not file order.
            // Nothing done for one object in a pass may depend on another object of the same pass
            // having been handled first.
            Enumeration objects = entities.elements();
            while (objects.hasMoreElements()) {
                Object obj = objects.nextElement();
                try {
                    reportProgress(taskProgress, progress++, total);

                    // If the GLOBALID attribute does not exist, generate a temporary one.
                    if (obj instanceof IFCROOT) {
                        IFCROOT root = (IFCROOT) obj;
                        if (root.getGlobalId() == null) {
                            String tmpGuid = StepInterface.getQuotedGloballyUniqueId();
                            logger.warn("Global Id missing: {} Generated id: {}", root.getClass().getName(), tmpGuid);
                            IFCGLOBALLYUNIQUEID ifcguid = new IFCGLOBALLYUNIQUEID(tmpGuid);
                            root.setGlobalId(ifcguid);
                        }
                    }

                    // The owning application is read before applyOwnerHistory and before any
                    // geometry is built. exportApplication sets cleanDuplicates, which
                    // buildBoundaryRepresentation reads later.
                    if (checkOwnerHistory && obj instanceof IFCROOT) {
                        IFCROOT root = (IFCROOT) obj;
                        IFCOWNERHISTORY history = root.getOwnerHistory();
                        if (history != null) {
                            checkOwnerHistory = false;
                            exportApplication(history.getOwningApplication());
                            applyOwnerHistory(history);
                        }
                    }

                    // The instanceof chain is order-sensitive because many IFC classes share
                    // supertypes. The first matching branch wins, and IFCPRODUCT, the widest test,
                    // comes last.
                    if (obj instanceof IFCPROJECT) {
                        exportProject((IFCPROJECT) obj);
                    } else if (obj instanceof IFCSITE) {
                        exportSite((IFCSITE) obj);
                    } else if (obj instanceof IFCBUILDING) {
                        exportBuilding((IFCBUILDING) obj);
                    } else if (obj instanceof IFCSYSTEM) {
                        exportSystem((IFCSYSTEM) obj);
                    } else if (obj instanceof IFCZONE) {
                        exportObject((IFCOBJECT) obj, SZone.class);
                    } else if (obj.getClass() == IFCGROUP.class) { // because inheriting classes are handled elsewhere
                        exportObject((IFCOBJECT) obj, SGroup.class);
                    } else if (obj instanceof IFCBUILDINGSTOREY) {
                        exportBuildingStorey((IFCBUILDINGSTOREY) obj);
                    } else if (obj instanceof IFCWALL || obj instanceof IFCCURTAINWALL) {
                        exportWall((IFCBUILDINGELEMENT) obj);
                    } else if (obj instanceof IFCBEAM) {
                        exportBeam((IFCBEAM) obj);
                    } else if (obj instanceof IFCCOLUMN) {
                        exportColumn((IFCCOLUMN) obj);
                    } else if (obj instanceof IFCSLAB) {
                        exportSlab((IFCSLAB) obj);
                    } else if (obj instanceof IFCOPENINGELEMENT) {
                        exportOpening((IFCOPENINGELEMENT) obj);
                    } else if (obj instanceof IFCDOOR) {
                        exportDoor((IFCDOOR) obj);
                    } else if (obj instanceof IFCWINDOW) {
                        exportWindow((IFCWINDOW) obj);
                    } else if (obj instanceof IFCSPACE) {
                        exportSpace((IFCSPACE) obj);
                    } else if (obj instanceof IFCDISTRIBUTIONELEMENT) {
                        // Distribution elements are created by the helper rather than by
                        // exportObject.
                        distributionExporter.importDistributionElement((IFCDISTRIBUTIONELEMENT) obj);
                    } else if (obj instanceof IFCFURNITURE) {
                        // IFCFURNITURE is tested before IFCFURNISHINGELEMENT so that furniture
                        // reaches the overload that also resolves a type.
                        exportFurniture((IFCFURNITURE) obj);
                    } else if (obj instanceof IFCFURNISHINGELEMENT) {
                        exportFurniture((IFCFURNISHINGELEMENT) obj);
                    } else if (obj instanceof IFCSTAIR || obj instanceof IFCSTAIRFLIGHT) {
                        exportStair((IFCBUILDINGELEMENT) obj);
                    } else if (obj instanceof IFCRAILING) {
                        exportRailing((IFCRAILING) obj);
                    } else if (obj instanceof IFCRAMP || obj instanceof IFCRAMPFLIGHT) {
                        exportObject((IFCPRODUCT) obj, SRamp.class);
                    } else if (obj instanceof IFCBUILDINGELEMENTPROXY) {
                        exportBuildingElementProxy((IFCBUILDINGELEMENTPROXY) obj);
                    } else if (obj instanceof IFCROOF) {
                        exportRoof((IFCROOF) obj);
                    } else if (obj instanceof IFCPILE) {
                        exportObject((IFCOBJECT) obj, SPile.class);
                    } else if (obj instanceof IFCMEMBER) {
                        exportObject((IFCOBJECT) obj, SMember.class);
                    } else if (obj instanceof IFCFOOTING) {
                        exportObject((IFCOBJECT) obj, SFooting.class);
                    } else if (obj instanceof IFCPLATE) {
                        exportObject((IFCOBJECT) obj, SPlate.class);
                    } else if (obj instanceof IFCELECTRICALELEMENT) {
                        exportObject((IFCOBJECT) obj, SLightFixture.class);
                    } else if (obj instanceof IFCGRID) {
                        importGrid((IFCGRID) obj);
                    } else if (obj instanceof IFCCOVERING) {
                        exportCovering((IFCCOVERING) obj);
                    } else if (obj instanceof IFCBUILDINGELEMENTPART) {
                        exportObject((IFCOBJECT) obj, SBuildingElementPart.class);
                    } else if (obj instanceof IFCDISCRETEACCESSORY) {
                        exportObject((IFCOBJECT) obj, SDiscreteAccessory.class);
                    } else if (obj instanceof IFCANNOTATION) {
                        //noop
                    } else if (obj instanceof IFCVIRTUALELEMENT) {
                        exportObject((IFCOBJECT) obj, SVirtualElement.class);
                    } else if (obj instanceof IFCOCCUPANT) {
                        importOccupant((IFCOCCUPANT) obj);
                    } else if (obj instanceof IFCTRANSPORTELEMENT) {
                        importTransportElement((IFCTRANSPORTELEMENT) obj);
                    } else if (obj instanceof IFCELEMENTASSEMBLY) {
                        exportObject((IFCELEMENTASSEMBLY) obj, SAssembly.class);
                    } else if (obj instanceof IFCREINFORCINGBAR) {
                        exportObject((IFCREINFORCINGBAR) obj, SReinforcingBar.class);
                    } else if (obj instanceof IFCREINFORCINGMESH) {
                        exportObject((IFCREINFORCINGMESH) obj, SReinforcingMesh.class);
                    } else if (obj instanceof IFCTENDONANCHOR) {
                        exportObject((IFCTENDONANCHOR) obj, STendonAnchor.class);
                    } else if (obj instanceof IFCTENDON){
                        exportObject((IFCTENDON) obj, STendon.class);
                    } else if (obj instanceof IFCFASTENER) {
                        exportObject((IFCFASTENER) obj, SFastener.class);
                    // This check needs to be last since many building elements are inherited from IfcProduct
                    } else if (obj instanceof IFCPRODUCT) {
                        exportObject((IFCOBJECT) obj, SObject.class);
                    }
                    // The description is written for every IFCROOT after its branch has run.
                    // applyDescription finds the entity by guid, so it changes nothing when no
                    // entity was created.
                    if (obj instanceof IFCROOT) {
                        applyDescription((IFCROOT) obj);
                    }
                } catch (Exception e) {
                    // In this pass every failure is printed and the loop continues with the next
                    // object.
                    e.printStackTrace();
                }
            }
        }

        // Build the associations (relations)
        progress = 0;
        // Relation pass: every object entity already exists, so the relate helpers can look both
        // ends up by guid.
        taskProgress.moveToNextTask();

        {
            Enumeration objects = entities.elements();
            while (objects.hasMoreElements()) {
                Object obj = objects.nextElement();
                try {
                    reportProgress(taskProgress, progress++, total);

                    // Coordinates grids
                    if (obj instanceof IFCPRODUCT) {
                        // Products only get their placement linked to the parent coordinate system
                        // here. Because this is an else-if chain, products are never checked
                        // against the relationship branches.
                        exportCoordinateSystemRelation((IFCPRODUCT) obj);
                    }

                    // Connections
                    else if (obj instanceof IFCRELCONNECTS) {
                        // Each connection subtype gets its own relation class. IFCRELCONNECTS
                        // subtypes not listed here are ignored.
                        if (obj instanceof IFCRELCONTAINEDINSPATIALSTRUCTURE) {
                            exportIfcRelContainedInSpatialStructure((IFCRELCONTAINEDINSPATIALSTRUCTURE) obj);
                        } else if (obj instanceof IFCRELVOIDSELEMENT) {
                            exportIfcRelVoidsElement((IFCRELVOIDSELEMENT) obj);
                        } else if (obj instanceof IFCRELFILLSELEMENT) {
                            exportIfcRelFillsElement((IFCRELFILLSELEMENT) obj);
                        } else if (obj instanceof IFCRELSPACEBOUNDARY) {
                            exportIfcRelSpaceBoundary((IFCRELSPACEBOUNDARY) obj);
                        } else if (obj instanceof IFCRELCONNECTSPATHELEMENTS) {
                            exportIfcRelConnectsPathElements((IFCRELCONNECTSPATHELEMENTS) obj);
                        } else if (obj instanceof IFCRELCONNECTSPORTTOELEMENT) {
                            exportIfcRelConnectsPortToElement(((IFCRELCONNECTSPORTTOELEMENT) obj));
                        } else if (obj instanceof IFCRELCOVERSBLDGELEMENTS) {
                            exportIfcRelCoversBldgElements(((IFCRELCOVERSBLDGELEMENTS) obj));
                        } else if (obj instanceof IFCRELCONNECTSELEMENTS) {
                            exportIfcRelConnectsElements(((IFCRELCONNECTSELEMENTS) obj));
                        } else if (obj instanceof IFCRELSERVICESBUILDINGS) {
                            exportIfcRelServicesBuildings(((IFCRELSERVICESBUILDINGS) obj));
                        }
                    }

                    // Associates
                    else if (obj instanceof IFCRELASSOCIATES) {
                        if (obj instanceof IFCRELASSOCIATESMATERIAL) {
                            exportIfcRelAssociatesMaterial((IFCRELASSOCIATESMATERIAL) obj);
                        } else if (obj instanceof IFCRELASSOCIATESCLASSIFICATION) {
                            importClassificationAssociation((IFCRELASSOCIATESCLASSIFICATION) obj);
                        }
                    }

                    // Decomposes
                    else if (obj instanceof IFCRELDECOMPOSES) {
                        if (obj instanceof IFCRELAGGREGATES) {
                            exportIfcRelAggregates((IFCRELAGGREGATES) obj);
                        }
                    }

                    // Occupies
                    else if (obj instanceof IFCRELOCCUPIESSPACES) {
                        exportIfcRelOccupiesSpaces((IFCRELOCCUPIESSPACES) obj);
                    }

                    // Systems & zones
                    else if (obj instanceof IFCSYSTEM) {
                        distributionExporter.importSystem((IFCSYSTEM) obj);
                    } else if (obj.getClass() == IFCZONE.class || obj.getClass() == IFCGROUP.class) {
                        importGroup((IFCGROUP) obj);
                    }
                    // Classification
                    else if (obj instanceof IFCCLASSIFICATION) {
                        importClassification((IFCCLASSIFICATION) obj);
                    }
                } catch (Exception e) {
                    // Global ids are never null here, because the first pass generated ids for
                    // every IFCROOT that lacked one. A failure on any object that is not an
                    // IFCROOT is rethrown and ends the import.
                    if (obj instanceof IFCROOT) {
                        logger.error("Problem converting relation with guid {}", ((IFCROOT) obj).getGlobalId().getStringValue(), e);
                    } else {
                        throw e;
                    }
                }
            }
        }

        //Connect virtual elements with boundaries now that all SPaces and Elements have been imported
        connectVirtualElementBoundaries();

        // Geometry pass. Plain products are imported at once, products with mapped representations
        // are batched for the end of the pass, and products with openings, doors and windows are
        // skipped until the next pass.
        progress = 0;
        taskProgress.moveToNextTask();
        Object lastObject = null;
        // Reused by both geometry passes. importProducts clears the list it receives, so the
        // second pass starts with an empty list.
        ArrayList mappedProducts = new ArrayList();
        // importProductSafely already catches per-product failures. Anything that reaches the
        // outer catch comes from the other calls in these loops and ends both geometry passes.
        try {
            Enumeration objects = entities.elements();
            while (objects.hasMoreElements()) {
                reportProgress(taskProgress, progress++, total);

                lastObject = objects.nextElement();
                // Annotations are never given geometry.
                if (lastObject instanceof IFCPRODUCT && !(lastObject instanceof IFCANNOTATION)) {
                    IFCPRODUCT product = (IFCPRODUCT) lastObject;
                    if (hasOpenings(product) || product instanceof IFCWINDOW || product instanceof IFCDOOR) { // Postpone objects having openings
                        continue;
                    } else if (hasMappedRepresentation(product)) {
                        mappedProducts.add(product);
                    } else {
                        importProductSafely(product);
                    }
                } else if (lastObject instanceof IFCRELDEFINESBYTYPE) {
                    // Type relations are handled in this pass, after the relation pass has created
                    // every instance entity that the type will be attached to.
                    relateToType((IFCRELDEFINESBYTYPE) lastObject);
                }
            }

            importProducts(mappedProducts);

            // Postponed objects
            progress = 0;
            taskProgress.moveToNextTask();

            {
                // Postponed pass. It is the exact complement of the filter in the previous pass,
                // so each product's geometry is imported once.
                objects = entities.elements();
                while (objects.hasMoreElements()) {
                    reportProgress(taskProgress, progress++, total);

                    lastObject = objects.nextElement();
                    if (lastObject instanceof IFCPRODUCT && !(lastObject instanceof IFCANNOTATION)) {
                        IFCPRODUCT product = (IFCPRODUCT) lastObject;
                        if (!hasOpenings(product) && !(product instanceof IFCWINDOW) && !(product instanceof IFCDOOR)) {
                            continue;
                        } else if (hasMappedRepresentation(product)) {
                            mappedProducts.add(product);
                        } else {
                            importProductSafely(product);
                        }
                    }
                }

                importProducts(mappedProducts);
            }
        } catch (Exception e) {
            if (!(lastObject instanceof IFCROOT)) {
                throw e;
            }
            String className = lastObject.getClass().toString();
            // Class.toString() prefixes "class ", so the text after the last dot is the bare class
            // name. For example, "class com.renlerex.sae.step.ifc2x.IFCWALL" becomes "IFCWALL".
            String simpleName = className.substring(className.lastIndexOf('.') + 1);
            // The exception is the last element of the array, so SLF4J logs it with its stack
            // trace instead of using it as a placeholder value.
            logger.error("Problem creating geometry of {}, {}",
                         new Object[] {simpleName, ((IFCROOT) lastObject).getGlobalId().getStringValue(), e});
        }

        // Stale IFC-sourced extension properties are removed before the property pass. The
        // properties added next therefore survive.
        removeIfcExtensionProperties();

        progress = 0;
        taskProgress.moveToNextTask();
        {
            Enumeration objects = entities.elements();
            while (objects.hasMoreElements()) {
                Object obj = objects.nextElement();
                try {
                    reportProgress(taskProgress, progress++, total);
                    // Property-set relations go two ways: the generic helper stores every property
                    // set, and exportIfcRelDefinesByProperties applies known common psets to types
                    // and dimensions.
                    if (obj instanceof IFCRELDEFINES) {
                        if (obj instanceof IFCRELDEFINESBYPROPERTIES) {
                            propertySetUtils.addRelatedPropertySets((IFCRELDEFINESBYPROPERTIES) obj);
                            exportIfcRelDefinesByProperties((IFCRELDEFINESBYPROPERTIES) obj);
                        }
                    } else if (obj instanceof IFCRELASSOCIATESMATERIAL) {
                        exportMaterialFromIfcRelAssociatesMaterial((IFCRELASSOCIATESMATERIAL) obj);
                    } else if (obj instanceof IFCRELASSOCIATESCLASSIFICATION) {
                        importClassificationAssociation((IFCRELASSOCIATESCLASSIFICATION) obj);
                    } else if (obj instanceof IFCTYPEOBJECT) {
                        propertySetUtils.addTypePropertySets((IFCTYPEOBJECT) obj);
                    } else if (obj instanceof IFCWINDOW) {
                        propertySetUtils.setWindowDimensions((IFCWINDOW) obj);
                    } else if (obj instanceof IFCDOOR) {
                        propertySetUtils.setDoorDimensions((IFCDOOR) obj);
                    } else if (obj instanceof IFCREINFORCINGBAR) {
                        propertySetUtils.addReinforcingBarDimensions((IFCREINFORCINGBAR) obj);
                    } else if (obj instanceof IFCREINFORCINGMESH) {
                        propertySetUtils.addReinforcingMeshDimensions((IFCREINFORCINGMESH) obj);
                    } else if (obj instanceof IFCTENDON) {
                        propertySetUtils.addTendonDimensions((IFCTENDON) obj);
                    }
                } catch (Exception e) {
                    if (obj instanceof IFCROOT) {
                        logger.error("Problem converting relation defined with guid {}",
                                     ((IFCROOT) obj).getGlobalId().getStringValue(), e);
                    } else {
                        throw e;
                    }
                }
            }
        }


        // Instance and type property sets are merged only after both the instance sets and the
        // type sets have been added in the loop above.
        propertySetUtils.mergeTypeAndInstancePropertySets(getModel());

        getModel().mergeIfcClassifications();
        getModel().addCachedPropertySets(propertySetUtils.getCanonicalPropertySets());

        // Final check over the products whose geometry came back null. Each one is either accepted
        // on other grounds or deleted.
        final int productCount = products.size();
        HashSet<Entity> set = new HashSet<>();
        for (int productIndex = 0; productIndex < productCount; productIndex++) {
            IFCPRODUCT product = products.get(productIndex);
            String guid = product.getGuid();
            // The entity may already be gone, for example because a guid was never imported, in
            // which case the product is skipped.
            SEntity element = model.getImportedObjects().get(guid);
            if (element == null) {
                continue;
            }
            // If the IFCPRODUCT subtype has no representation or its representation had no geometries,
            // Create error
            boolean error = true;
            // A door or window without its own geometry counts as converted when the first opening
            // it fills has geometry.
            if (element instanceof SDoor || element instanceof SWindow) {
                // If the entity fills an opening and the opening has geometry, the conversion succeeded.
                Iterator i = element.getRelated(SFills.class, true).iterator();
                // Only the first SFills relation is checked.
                if (i.hasNext()) {
                    SOpening o = (SOpening) i.next();
                    error = o.getGeometry() == null;
                }
            }

            if (error) {
                // The conversion also succeeded if the product is decomposed into other entities
                set.clear();
                // Depth 1: only direct SDecomposes partners are collected. Any one of them is
                // enough for success.
                element.getRelated(SDecomposes.class, true, Entity.class, 1, set);
                error = set.isEmpty();
            }

            if (error) {
                // Failed elements and spaces are removed from the model
                if (element instanceof SElement || element instanceof SSpace) {
                    // Only elements and spaces are deleted. Other entity kinds without geometry
                    // stay in the model.
                    logger.warn("Warning: Importing of following IFCPRODUCT failed: {} GUID: {}", product.getClass(), guid);
                    model.deleteImportedEntity(element, true);
                }
            } else {
                // Accepted products got no geometry of their own, so their geometry reference is
                // cleared explicitly.
                element.setGeometry(null);
            }
        }

        // Garbage collection...
        products.clear();

        // The owner cache is released, so geometry calls made after export do not find shapes from
        // this run.
        elementCache.clear();
        elementCache = null;

        // Sets the material caches to null. The next export starts with empty caches, and
        // SMaterial objects from this run are not reused.
        clearMaterialCaches();
        taskProgress.close();

        long endTime = System.currentTimeMillis();
        long time = endTime - startTime;
        logger.info("IFC model ({}) converted in: {} ms.", getModel().getName(), time); //$NON-NLS-1$
    }

    /**
     * Removes earlier created IFC Extension Properties from the imported objects and
     * the types of the model.
     */
    private void removeIfcExtensionProperties()
    {
        // Covers both the imported objects and every SType in the model, because type property
        // sets are re-added in the property pass as well.
        Iterator<?> iter = getModel().getImportedObjects().values().iterator();
        while (iter.hasNext())
        {
            propertySetUtils.removeIfcExtensionProperties((Entity) iter.next());
        }

        Enumeration<SType> iter2 = getModel().getEntities(SType.class);
        while (iter2.hasMoreElements())
        {
            propertySetUtils.removeIfcExtensionProperties(iter2.nextElement());
        }

        // Property sets emptied above are also dropped from the model's property-set cache.
        getModel().clearDeletedPropertySetsFromCache();
    }

    /**
     * Create and return a set of properties to be reset for specific types of SEntities.
     *
     * @param entity
     *            the entity to get properties to reset for
     * @return a set of properties to be reset for the specific entity type
     */
    @Override
    protected Property<?>[] getPropertiesToReset(SEntity entity)
    {
        // The instance checks run in order, and the first match decides. Entities of any other
        // class get null.
        if (entity instanceof SWall)
        {
            SWall wall = (SWall) entity;
            return new Property[] {wall.thickness};
        }
        else if (entity instanceof SSlab)
        {
            SSlab slab = (SSlab) entity;
            return new Property[] {slab.thickness};
        }
        else if (entity instanceof SRoof)
        {
            SRoof slab = (SRoof) entity;
            return new Property[] {slab.thickness};
        }
        else if (entity instanceof SRailing)
        {
            SRailing slab = (SRailing) entity;
            return new Property[] {slab.height};
        }
        else if (entity instanceof SBeam)
        {
            SBeam beam = (SBeam) entity;
            return new Property[] {beam.profHeight, beam.profWidth, beam.length};
        }
        else if (entity instanceof SColumn)
        {
            SColumn column = (SColumn) entity;
            return new Property[] {column.profHeight, column.profWidth, column.length};
        }
        else if (entity instanceof SSpaceBoundary)
        {
            SSpaceBoundary spaceBoundary = (SSpaceBoundary) entity;
            return new Property[] {spaceBoundary.area};
        }
        else if (entity instanceof SBuildingStorey)
        {
            SBuildingStorey bs = (SBuildingStorey) entity;
            return new Property[] {bs.bottomElevation};
        }

        return null;
    }

    /**
     * Write description to SEntity if found from IfcRoot.
     *
     * SEntity should already exist in the model when calling this method.
     *
     * @param root
     *            The source data
     */
    private void applyDescription(IFCROOT root)
    {
        IFCTEXT text = root.getDescription();
        String str = text != null ? text.getStringValue() : null;
        // Null and empty descriptions are both skipped, so an existing description is never
        // cleared by an empty one.
        if (str == null || str.isEmpty())
        {
            return;
        }

        // The global id is non-null because the first pass generated one for every IFCROOT that
        // lacked it.
        String guidKey = root.getGlobalId().getStringValue();
        SEntity objoc = getModel().getImportedObjects().get(guidKey);

        if (objoc != null)
        {
            objoc.setDescription(str);
        }
    }

    /**
     * Keeps a single SOwnerHistory in the model, creating it on first use. Each value present in
     * the IFC history overwrites the stored one. Missing IFC parts leave the earlier organisation
     * and person in place, because those are passed on unchanged.
     */
    private void applyOwnerHistory(IFCOWNERHISTORY ownerhistory)
    {
        // An earlier import's history is updated rather than duplicated.
        SOwnerHistory imported = getModel().find(SOwnerHistory.class);
        if (imported == null)
        {
            imported = new SOwnerHistory();
            getModel().add(imported);
        }

        IFCTIMESTAMP creationDate = ownerhistory.getCreationDate();
        if (creationDate != null)
        {
            Object value = propertySetUtils.convertValue(creationDate);
            // convertValue may return something other than a Date. Then the stored date becomes
            // null instead of holding a value of the wrong type.
            imported.setCreationDate(value instanceof Date ? (Date) value : null);
        }

        IFCTIMESTAMP lastModifiedDate = ownerhistory.getLastModifiedDate();
        if (lastModifiedDate != null)
        {
            Object value = propertySetUtils.convertValue(lastModifiedDate);
            imported.setLastModifiedDate(value instanceof Date ? (Date) value : null);
        }

        IFCPERSONANDORGANIZATION owningUser = ownerhistory.getOwningUser();
        if (owningUser != null)
        {
            // importOrganization updates the existing SOrganization in place when there is one, so
            // references to it stay valid.
            IFCORGANIZATION theOrganization = owningUser.getTheOrganization();
            SOrganization organization = imported.getOrganization();
            if (theOrganization != null)
            {
                organization = importOrganization(theOrganization, organization);
            }

            IFCPERSON person = owningUser.getThePerson();
            SPerson importedPerson = imported.getUser();
            if (person != null)
            {
                importedPerson = importPerson(person, importedPerson);
            }

            // Roles come from the person, so without a person the role list is empty.
            IFCACTORROLE_VECTOR roles = person != null ? person.getRoles() : null;
            ArrayList<String> roleList = new ArrayList<String>(roles != null ? roles.size() : 0);
            if (roles != null)
            {
                for (Iterator<IFCACTORROLE> iterator = roles.iterator(); iterator
                    .hasNext();)
                {
                    IFCACTORROLE actorRole = iterator.next();
                    String roleEnum = actorRole.getRole().getKey();
                    String roleText = roleEnum;
                    // A USERDEFINED role is replaced by its user-defined text. For example, roles
                    // ARCHITECT and USERDEFINED with the text Reviewer become ARCHITECT and
                    // Reviewer.
                    if ("USERDEFINED".equals(roleEnum))
                    {
                        roleText = convertLabelToString(actorRole.getUserDefinedRole());
                    }
                    roleList.add(roleText);
                }
            }
            // Organisation and person may be the earlier values when this history lacks them,
            // because each was only replaced when present.
            imported.setOwningUser(organization, importedPerson,
                roleList.toArray(new String[roleList.size()]));
        }

        // The application organisation becomes null when the IFC application has no developer,
        // even if an earlier import stored one.
        IFCAPPLICATION owningApp = ownerhistory.getOwningApplication();
        if (owningApp != null)
        {
            String applicationName = convertLabelToString(owningApp.getApplicationFullName());
            String version = convertLabelToString(owningApp.getVersion());
            String applicationID = convertLabelToString(owningApp.getApplicationIdentifier());
            IFCORGANIZATION organization = owningApp.getApplicationDeveloper();
            SOrganization importedOrg = imported.getApplicationOrganization();
            SOrganization appOrg = organization != null ? importOrganization(organization,
                importedOrg) : null;
            imported.setApplication(appOrg, version, applicationName, applicationID);
        }
    }

    /**
     * Imports an SGrid entity from the given source.
     * 
     * @param ifcgrid
     *            The source of the grid
     */
    private void importGrid(IFCGRID ifcgrid)
    {
        // exportObject creates the entity, type and label. Only the axes are added here.
        SGrid grid = (SGrid) exportObject(ifcgrid, SGrid.class);

        IFCGRIDAXIS_VECTOR uAxes = ifcgrid.getUAxes();
        IFCGRIDAXIS_VECTOR vAxes = ifcgrid.getVAxes();
        IFCGRIDAXIS_VECTOR wAxes = ifcgrid.getWAxes();

        // Each axis list is wrapped in a new ArrayList, so the grid never holds the immutable list
        // that convertGridAxes returns for a missing vector.
        grid.setuAxes(new ArrayList<SGridAxis>(convertGridAxes(uAxes)));
        grid.setvAxes(new ArrayList<SGridAxis>(convertGridAxes(vAxes)));
        grid.setwAxes(new ArrayList<SGridAxis>(convertGridAxes(wAxes)));
    }

    /**
     * Convert grid axes to a collection of SGridAxis.
     */
    private Collection<SGridAxis> convertGridAxes(IFCGRIDAXIS_VECTOR vector)
    {
        // Collections.emptyList is immutable and is returned only when the vector is null. A
        // non-null vector always gets a fresh list.
        Collection<SGridAxis> collection = Collections.emptyList();
        if (vector != null)
        {
            collection = new ArrayList<SGridAxis>(vector.size());

            for (Iterator<IFCGRIDAXIS> i = vector.iterator(); i.hasNext();)
            {
                IFCGRIDAXIS ifcgridaxis = i.next();
                // Axes without a curve are skipped, so the result can be shorter than the IFC axis
                // list.
                IFCCURVE axisCurve = ifcgridaxis.getAxisCurve();
                // check whether we have an axis curve
                if (axisCurve == null)
                {
                    continue;
                }

                SGridAxis axis = new SGridAxis();

                IFCLABEL axisTag = ifcgridaxis.getAxisTag();
                axis.label.setValue(convertLabelToString(axisTag));

                // Points are taken in the curve's own direction (senseAgreement true). The axis's
                // SameSense flag is not applied here.
                axis.curve.setValue(getCurvePoints(axisCurve, true));

                collection.add(axis);
            }
        }

        return collection;
    }

    /**
     * Compares the existing objects with the objects returned in the <tt>objects</tt> to
     * find the ones deleted. Also removes entries of deleted items from the imported
     * objects.
     * 
     * @param imports
     *            current objects in the model
     * @param objects
     *            set of objects returned in the import
     */
    private void removeDeletedObjects(Map imports, Map objects)
    {
        // remove entities that are not part of the objects returned in the import
        Object[] ids = imports.keySet().toArray(new Object[imports.keySet().size()]);
        // The keys are copied to an array first, because deleting entities can change the map
        // while it is being walked.
        for (int i = 0; i < ids.length; i++)
        {
            Object oldKey = ids[i];
            // An old key that is missing from the new file, or that no longer maps to an
            // IFCOBJECT, marks its entity as deleted.
            if (!(objects.get(oldKey) instanceof IFCOBJECT))
            {
                SEntity deleted = (SEntity) imports.get(oldKey);
                // The second argument is false here, while the end of export passes true when
                // deleting failed products.
                getModel().deleteImportedEntity(deleted, false);
            }
        }

        // remove keys where the value is deleted SEntity
        for (int i = 0; i < ids.length; i++)
        {
            // Second loop: entities flagged as deleted but still in the map are removed from it.
            // This covers entries the first loop deleted and any deleted earlier.
            Object oldKey = ids[i];
            Object value = imports.get(oldKey);
            if (value != null && value instanceof Item)
            {
                // if the entity was deleted but not removed from the indexer map,
                // remove it now
                if (((Item) value).isDeleted())
                {
                    imports.remove(oldKey);
                }
            }
        }

        // Geometry cache entries of deleted entities are dropped before new geometry is built.
        Java3dPlugin.getInstance().getGeometryCache().removeDeletedEntries();
    }

    /**
     * Given the Ifc entity update the entity created from the related Objects.
     */
    private void relateToType(IFCRELDEFINESBYTYPE reltypes)
    {
        // One SType is created from the relating type and attached to every related object that
        // has a model entity. The type class comes only from the first related object's entity, so
        // a mixed list still gets a single type class.
        if (reltypes == null)
        {
            return;
        }
        IFCTYPEOBJECT relatingType = reltypes.getRelatingType();
        if (relatingType == null)
        {
            return;
        }

        IFCOBJECT_VECTOR relatedObjects = reltypes.getRelatedObjects();
        if (relatedObjects == null || relatedObjects.isEmpty())
        {
            return;
        }

        // If the first object has no imported entity, typeClassFor receives null and the generic
        // SType class is used.
        IFCOBJECT firstObject = relatedObjects.get(0);
        if (firstObject == null || firstObject.getGlobalId() == null)
        {
            return;
        }

        String guidKey = firstObject.getGlobalId().getStringValue();
        SEntity existing = getModel().getImportedObjects().get(guidKey);
        Class<? extends SType> type = typeClassFor(existing);
        SType newType = createType(relatingType, type);
        if (newType == null)
        {
            return;
        }

        // now relate the entity
        for (Iterator<IFCOBJECT> i = relatedObjects.iterator(); i.hasNext();)
        {
            IFCOBJECT ifcobject = i.next();
            IFCGLOBALLYUNIQUEID globalId = ifcobject.getGlobalId();
            // Objects without a global id, or whose id maps to something other than an SEntity,
            // are skipped.
            if (globalId == null)
            {
                continue;
            }

            String guid = globalId.getStringValue();

            Object eobj = getModel().getImportedObjects().get(guid);
            SEntity nextEntity;

            if (eobj instanceof SEntity)
            {
                nextEntity = (SEntity) eobj;
            }
            else
            {
                continue; // invalid map entry!
            }

            // now relate the entity with the type
            newType.relate(SType.DEFINES_BY_TYPE_RELATION, nextEntity, reltypes.getGuid());
            // The type is stored both as a relation carrying the IFC relation's guid and as the
            // entity's type property.
            nextEntity.type.setValue(newType, true);
        }
    }

    /**
     * Get the type class based on the class of the {@code element}.
     */
    private Class<? extends SType> typeClassFor(SEntity element)
    {
        // Branches are tested in order and the first match wins, so the specific classes come
        // before SObject and SOpening. Anything else, including null, gets SType.class.
        Class<? extends SType> type = SType.class;
        if (element instanceof SWall)
        {
            type = SWallType.class;
        }
        else if (element instanceof SColumn)
        {
            type = SColumnType.class;
        }
        else if (element instanceof SBeam)
        {
            type = SBeamType.class;
        }
        else if (element instanceof SSlab)
        {
            type = SSlabType.class;
        }
        else if (element instanceof SRoof)
        {
            type = SRoofType.class;
        }
        else if (element instanceof SDoor)
        {
            type = SDoorType.class;
        }
        else if (element instanceof SFurniture)
        {
            type = SFurnitureType.class;
        }
        else if (element instanceof SLightFixture)
        {
            type = SLightFixtureType.class;
        }
        else if (element instanceof SRailing)
        {
            type = SRailingType.class;
        }
        else if (element instanceof SSpace)
        {
            type = SSpaceType.class;
        }
        else if (element instanceof SStair)
        {
            type = SStairType.class;
        }
        else if (element instanceof SWindow)
        {
            type = SWindowType.class;
        }
        else if (element instanceof SCovering)
        {
            type = SCoveringType.class;
        }

        else if (element instanceof SObject)
        {
            type = SObjectType.class;
        }
        else if (element instanceof SOpening)
        {
            type = SOpeningType.class;
        }
        else if (element instanceof SRailing)
        {
            type = SRailingType.class;
        }
        return type;
    }

    /**
     * Set the label of an SEntity with the label of an imported entity.
     */
    void applyLabel(IFCROOT entity, String guid)
    {
        // Null names are skipped, so an existing label is kept when the IFC object has no name.
        SEntity soEntity = getModel().getImportedObjects().get(guid);
        if (soEntity != null)
        {
            String name = convertLabelToString(entity.getName());
            if (name != null)
            {
                soEntity.label.setValue(name, true);
            }
        }
    }

    /**
     * Set the BIM tool id of an SEntity with the tag of an imported entity.
     */
    void applyBimToolId(IFCELEMENT entity, String guid)
    {
        // Only SProduct entities have a BIM tool id. The tag value is written straight to the
        // field.
        SEntity soEntity = getModel().getImportedObjects().get(guid);
        if (soEntity instanceof SProduct)
        {
            SProduct product = (SProduct) soEntity;
            IFCIDENTIFIER tag = entity.getTag();
            if (tag != null)
            {
                product.bimToolId = tag.getValue();
            }
        }
    }

    /**
     * Imports a list of processed IfcPRODUCT objects.
     * 
     */
    private void importProducts(ArrayList<IFCPRODUCT> products)
    {
        // The argument list is the one to import, not the products field. It is cleared at the
        // end, which empties the caller's list.
        IFCPRODUCT product;
        // The mapped-geometry counter only covers this batch.
        mappedGeometryCount = 0;
        int size = products.size();

        for (int i = 0; i < size; i++)
        {
            product = products.get(i);
            importProductSafely(product);
        }
        if (mappedGeometryCount != 0)
        {
            logger.debug("Ifc mapped items: {}", mappedGeometryCount);
        }

        products.clear();
    }

    /**
     * Imports one IfcPRODUCT.
     * 
     * @param product
     *            the product whose geometry is imported
     */
    private GEntity importProduct(IFCPRODUCT product)
    {
        // A product whose entity was never created, or was deleted, gets no geometry.
        String guidKey = product.getGuid();
        SEntity sProduct = getModel().getImportedObjects().get(guidKey);
        if (sProduct == null)
        {
            return null;
        }

        // Import representations for the current product.
        GEntity geometry = importIfcGeometry(guidKey, sProduct);

        // A null result is recorded in the products field for the final check in export.
        if (geometry == null)
        {
            products.add(product);
        }
        else
        {
            // The layer is assigned only when geometry exists.
            assignLayer(product, geometry);
        }

        return geometry;
    }

    /**
     * Imports one product, logging a failure so that the remaining products are still imported.
     */
    private void importProductSafely(IFCPRODUCT product)
    {
        // Errors are logged with the class name and guid, and the batch continues with the next
        // product.
        try {
            importProduct(product);
        } catch (Exception e) {
            String className = product.getClass().toString();
            String simpleName = className.substring(className.lastIndexOf('.') + 1);
            logger.error("Problem creating geometry of {}, {}",
                         new Object[] {simpleName, product.getGuid(), e});
        }
    }

    /**
     * Check if {@code product} has MappedRepresentation.
     */
    private boolean hasMappedRepresentation(IFCPRODUCT product)
    {
        // Any representation with type MappedRepresentation, compared without case, makes the
        // product mapped.
        IFCREPRESENTATION_VECTOR representations = getRepresentations(product);
        if (representations != null)
        {
            for (int i = 0; i < representations.size(); i++)
            {
                Object representation = representations.get(i);
                if (representation instanceof IFCREPRESENTATION)
                {
                    IFCREPRESENTATION rep = (IFCREPRESENTATION) representation;
                    IFCLABEL repType = rep.getRepresentationType();
                    if (repType != null
                        && repType.getStringValue().compareToIgnoreCase("MappedRepresentation") == 0)
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns null when the product has no representation at all.
     */
    private IFCREPRESENTATION_VECTOR getRepresentations(IFCPRODUCT product)
    {
        IFCPRODUCTREPRESENTATION productRepresentation = product.getRepresentation();
        if (productRepresentation != null)
            return productRepresentation.getRepresentations();
        return null;
    }

    private boolean hasOpenings(IFCPRODUCT product)
    {
        // Only building elements can carry openings. Their inverse HasOpenings list decides.
        if (product instanceof IFCBUILDINGELEMENT)
        {
            IFCBUILDINGELEMENT buildingElement = (IFCBUILDINGELEMENT) product;
            Vector openings = buildingElement.getHasOpenings();
            if (openings != null && !openings.isEmpty())
                return true;
        }
        return false;
    }

    private void clearMaterialCaches()
    {
        // Setting the caches to null lets the next call recreate them lazily.
        materialLayerSetMap = null;
        materialMap = null;
    }

    /**
     * Dispatches on the property set name, compared without case. Specific common psets come
     * first, then any name that Operators.MATCHES accepts for the pattern Pset_*Common. Other
     * kinds of property set definition are not handled and throw, and the property pass logs the
     * failure with the relation's guid.
     */
    protected void exportIfcRelDefinesByProperties(IFCRELDEFINESBYPROPERTIES ifcRelation) {
        try {
            IFCOBJECT_VECTOR related = ifcRelation.getRelatedObjects();
            IFCPROPERTYSETDEFINITION ifcPset = ifcRelation.getRelatingPropertyDefinition();
            // Property sets without a name are ignored.
            if (ifcPset instanceof IFCPROPERTYSET) {
                IFCPROPERTYSET propertySet = (IFCPROPERTYSET)ifcPset;
                IFCLABEL nameAttr = propertySet.getName();
                if (nameAttr != null) {
                    String setName = nameAttr.getStringValue();
                    if ("Pset_BeamCommon".equalsIgnoreCase(setName)) {
                        this.applyBeamProperties(propertySet, related);
                    } else if ("Pset_ColumnCommon".equalsIgnoreCase(setName)) {
                        this.applyColumnProperties(propertySet, related);
                    } else if ("Pset_SpaceCommon".equalsIgnoreCase(setName)) {
                        this.applySpaceProperties(propertySet, related);
                    } else if ("Pset_WallCommon".equalsIgnoreCase(setName)) {
                        this.applyWallProperties(propertySet, related, IFCWALL.class, SWall.class);
                    } else if ("Pset_CurtainWallCommon".equalsIgnoreCase(setName)) {
                        this.applyWallProperties(propertySet, related, IFCCURTAINWALL.class, SCurtainWall.class);
                    } else if ("Pset_RoofCommon".equalsIgnoreCase(setName)) {
                        // For the roof pset only the first Reference property is used.
                        this.applyFirstReferenceType(propertySet, related);
                    } else if ("Pset_SlabCommon".equalsIgnoreCase(setName)) {
                        this.applySlabAndRoofProperties(propertySet, related);
                    } else if ("Pset_DoorCommon".equalsIgnoreCase(setName)) {
                        this.importIfcDoorCommon(propertySet, related);
                    } else if ("Pset_WindowCommon".equalsIgnoreCase(setName)) {
                        // Windows get a type from their Reference the same way as the wildcard
                        // case.
                        this.importTypeFromPset(propertySet, related);
                    } else if ("Pset_RailingCommon".equalsIgnoreCase(setName)) {
                        this.importIfcRailingCommon(propertySet, related);
                    } else if (Operators.MATCHES.accept(setName, "Pset_*Common")) {
                        this.importTypeFromPset(propertySet, related);
                    }
                }
            } else if (ifcPset instanceof IFCDOORLININGPROPERTIES) {
                // This is a checked Exception. The catch below rethrows it unchanged through
                // sneakyThrow, so the method does not declare it.
                throw new Exception("Message from SMC import: IFCDOORLININGPROPERTIES not supported yet");
            } else if (ifcPset instanceof IFCDOORPANELPROPERTIES) {
                throw new Exception("Message from SMC import: IFCDOORPANELPROPERTIES not supported yet");
            } else if (ifcPset instanceof IFCELECTRICALBASEPROPERTIES) {
                throw new Exception("Message from SMC import: IFCELECTRICALBASEPROPERTIES not supported yet");
            } else if (ifcPset instanceof IFCFLUIDFLOWPROPERTIES) {
                throw new Exception("Message from SMC import: IFCFLUIDFLOWPROPERTIES not supported yet");
            } else if (ifcPset instanceof IFCPERMEABLECOVERINGPROPERTIES) {
                throw new Exception("Message from SMC import: IFCPERMEABLECOVERINGPROPERTIES not supported yet");
            } else if (ifcPset instanceof IFCWINDOWLININGPROPERTIES) {
                throw new Exception("Message from SMC import: IFCWINDOWLININGPROPERTIES not supported yet");
            } else if (ifcPset instanceof IFCWINDOWPANELPROPERTIES) {
                throw new Exception("Message from SMC import: IFCWINDOWPANELPROPERTIES not supported yet");
            }
        } catch (Throwable undeclared$) {
            throw sneakyThrow(undeclared$);
        }
    }

    private void importClassification(IFCCLASSIFICATION classificationEntity) {

    }

    private void importClassificationAssociation(IFCRELASSOCIATESCLASSIFICATION relation) {
        // Only classification references are imported. Other classification selects are ignored.
        IFCCLASSIFICATIONNOTATIONSELECT select = relation.getRelatingClassification();
        if (select instanceof IFCCLASSIFICATIONREFERENCE) {
            IFCCLASSIFICATIONREFERENCE ref = (IFCCLASSIFICATIONREFERENCE)select;
            IFCROOT_VECTOR relatedObjects = relation.getRelatedObjects();
            String location = convertLabelToString(ref.getLocation());
            String identification = convertLabelToString(ref.getItemReference());
            String typeName = convertLabelToString(ref.getName());
            // Both an item reference and at least one related object are required.
            if (identification != null && relatedObjects != null && relatedObjects.size() > 0) {
                IFCCLASSIFICATION source = ref.getReferencedSource();
                String classificationName = null;
                // The relation's own name takes priority as the classification name, then the
                // referenced source's name.
                IFCLABEL id = relation.getName();
                if (id != null && id.getStringValue() != null) {
                    classificationName = id.getStringValue();
                } else if (source != null) {
                    classificationName = convertLabelToString(source.getName());
                }

                // Checked before the UNDEFINED fallback below, so it sees a missing classification
                // name as null. The type name from the reference then becomes the space type of
                // every related IFCSPACE.
                if (this.cleanDuplicates && (classificationName == null || classificationName.length() == 0) && typeName != null && typeName.length() > 0 && relatedObjects.get(0) instanceof IFCSPACE) {
                    logger.debug("Importing space type from classification (ArchiCAD specific)");
                    assignTypeToComponents(relatedObjects, importType(SSpaceType.class, typeName), IFCSPACE.class, SSpace.class);
                }

                // Without any name, classifications are grouped under the localised UNDEFINED
                // label.
                if (classificationName == null) {
                    classificationName = SaeRes.getString("UNDEFINED");
                }

                // Classifications are shared by name. The first association with a name creates
                // and registers it, and later ones reuse it.
                Classification classification = ClassificationPlugin.getInstance().getClassification(classificationName);
                if (classification == null) {
                    classification = new Classification(classificationName, new Class[]{Entity.class}, null);
                    classification.setImported(true);
                    ClassificationPlugin.getInstance().addClassificationToModel(classification);
                }

                // The description is HTML, so every value placed in it goes through escapeHtml or
                // createLink.
                String description = "<html><body>" + Ifc2xInterfaceMessages.getString("Ifc2xInterface.Classification.Name") + " " + escapeHtml(classification.getName()) + "<br>";
                if (location == null) {
                    location = SaeRes.getString("UNDEFINED");
                }

                // A location starting with http, in any case, is shown as a link. Anything else is
                // shown as escaped text.
                if (location.toLowerCase().startsWith("http")) {
                    description = description + Ifc2xInterfaceMessages.getString("Ifc2xInterface.Classification.Location") + " " + this.createLink(location, (String)null) + "<br>";
                } else {
                    description = description + Ifc2xInterfaceMessages.getString("Ifc2xInterface.Classification.Location") + " " + escapeHtml(location) + "<br>";
                }

                // Edition and source are overwritten by each association that names a source, so
                // the last association processed wins.
                if (source != null) {
                    classification.setEdition(convertLabelToString(source.getEdition()));
                    classification.setSource(convertLabelToString(source.getSource()));
                    String sourceName = classification.getSource();
                    if (sourceName == null) {
                        sourceName = SaeRes.getString("UNDEFINED");
                    }

                    if (sourceName.toLowerCase().startsWith("http")) {
                        description = description + Ifc2xInterfaceMessages.getString("Ifc2xInterface.Classification.Source") + " " + this.createLink(sourceName, (String)null) + "<br>";
                    } else {
                        description = description + Ifc2xInterfaceMessages.getString("Ifc2xInterface.Classification.Source") + " " + escapeHtml(sourceName) + "<br>";
                    }

                    description = description + Ifc2xInterfaceMessages.getString("Ifc2xInterface.Classification.Edition") + " " + escapeHtml(classification.getEdition()) + "<br>";
                }

                description = description + "</body></html>";
                // The description is rebuilt and replaced on every association, reflecting the
                // reference handled last.
                classification.setImported(true);
                classification.setDescription(description);
                Iterator iterator = relatedObjects.iterator();

                while(iterator.hasNext()) {
                    Object object = iterator.next();
                    // Type objects are classified through their resolved SType. Other roots are
                    // classified only when their guid maps to an Entity.
                    if (object instanceof IFCROOT) {
                        String rootId = ((IFCROOT)object).getGlobalId().getValue();
                        Item item = (Item)getModel().getImportedObjects().get(rootId);
                        if (object instanceof IFCTYPEOBJECT) {
                            SType type = this.resolveType((IFCTYPEOBJECT)object);
                            if (type != null) {
                                classification.setClassification(type, identification, typeName, ClassificationReference.Source.IFC);
                            }
                        } else if (item instanceof Entity) {
                            classification.setClassification((Entity)item, identification, typeName, ClassificationReference.Source.IFC);
                        }
                    } else {
                        // Related objects that are not IFCROOT cannot be looked up by guid, so
                        // they are only logged.
                        logger.warn("Classification not supported for instance of {}", object.getClass().getSimpleName());
                    }
                }
            }
        }

    }

    // Builds an HTML link; without link text the URL minus its scheme is shown
    private String createLink(String url, String linkText) {
        return "<a href=\"" + escapeHtml(url) + "\">" + escapeHtml(linkText == null ? url.replaceFirst("^(?i)https?://", "") : linkText) + "</a>";
    }

    /**
     * Returns null for null. Escaping both quote characters keeps the text from closing a quoted
     * attribute, and escaping < and > keeps it from opening a tag. Example: a<"b" gives
     * a&lt;&quot;b&quot;.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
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
     * Adds a Groups relation from the group to each related entity, skipping missing entities, the
     * group itself and entities already grouped by this group.
     */
    protected void groupObjects(SGroup group, IFCRELATIONSHIP relGroup, IFCOBJECTDEFINITION_VECTOR relatedObjects) {
        for(Iterator iterator = relatedObjects.iterator(); iterator.hasNext();) {
            IFCOBJECTDEFINITION objectDefinition = (IFCOBJECTDEFINITION)iterator.next();
            String guid = objectDefinition.getGuid();
            SEntity entity = this.getModel().getImportedObjects().get(guid);
            // The group cannot contain itself.
            if (entity != group && entity != null) {
                // The shared static scratch set is cleared before every query, so earlier contents
                // cannot make a stale match.
                groupedEntities.clear();
                entity.getRelated(Groups.class, true, SEntity.class, 1, groupedEntities);
                // Skipping existing members keeps repeated imports from adding duplicate Groups
                // relations.
                if (!groupedEntities.contains(group)) {
                    group.relate(Groups.class, entity, relGroup.getGuid());
                }
            }
        }

        groupedEntities.clear();
    }

    private void importGroup(IFCGROUP group) {
        // Only called for exact IFCZONE and IFCGROUP instances, whose entities the first pass
        // created.
        String guid = group.getGuid();
        SGroup renlerexGroup = (SGroup)this.getModel().getImportedObjects().get(guid);
        IFCRELASSIGNSTOGROUP relGroup = group.getIsGroupedBy();
        if (renlerexGroup != null && relGroup != null) {
            IFCOBJECTDEFINITION_VECTOR relatedObjects = relGroup.getRelatedObjects();
            if (relatedObjects != null) {
                this.groupObjects(renlerexGroup, relGroup, relatedObjects);
            }
        }

    }

    protected void exportIfcRelSpaceBoundary(IFCRELSPACEBOUNDARY rel) {
        // Creates or updates the boundary entity keyed by the relation's own guid, sets its flags
        // and geometry, and links space, boundary and the bounding element.
        String spaceGuid = rel.getRelatingSpace().getGlobalId().getValue();
        SSpace space = (SSpace)this.getModel().getEntityWithGuid(spaceGuid, SSpace.class);
        String guid = rel.getGuid();
        // Only PHYSICAL counts as physical. VIRTUAL, NOTDEFINED and a missing value all give
        // false.
        boolean isPhysical = IFCPHYSICALORVIRTUALENUM.PHYSICAL.equals(rel.getPhysicalOrVirtualBoundary());
        String label = convertLabelToString(rel.getName());
        // The boundary entity is looked up by the relation's guid, since the relation is not an
        // IFCOBJECT and got no entity in the first pass.
        SSpaceBoundary sb = (SSpaceBoundary)this.getModel().getEntityWithGuid(guid, SSpaceBoundary.class);
        sb.isPhysical.setValue(isPhysical, true);
        sb.label.setValue(label, true);
        this.setSpaceBoundaryGeometry(space, sb, rel);
        space.relate(SBoundedBy.class, sb, guid);
        // The element side is optional. Without it the boundary is only linked to the space.
        IFCELEMENT relObject = rel.getRelatedBuildingElement();
        IFCROOT relRoot = null;
        if (relObject != null) {
            String relatedGuid = relObject.getGlobalId().getValue();
            if (relatedGuid != null) {
                // The relation is recorded from the space to the element. The element then
                // provides the boundary, which connectVirtualElementBoundaries reads later.
                this.relate(SContainsReferenced.class, null, spaceGuid, relatedGuid);
                Entity relatedEntity = (Entity)this.getModel().getImportedObjects().get(relatedGuid);
                if (relatedEntity != null) {
                    // The element entity may not exist, for example for a virtual element that
                    // failed, in which case no SProvides relation is made.
                    relatedEntity.relate(SProvides.class, sb, true);
                }
            }
        }

    }

    // Links the two boundaries provided by each virtual element to each other, then removes the element
    private void connectVirtualElementBoundaries() {
        // Must run after the relation pass, because it reads the SProvides relations that
        // exportIfcRelSpaceBoundary creates.
        Entity[] vfs = this.getModel().findAll(SVirtualElement.class);

        for(int i = 0; i < vfs.length; ++i) {
            SortedSet rel = vfs[i].getRelated(SProvides.class, true, SSpaceBoundary.class);
            // Only an element providing exactly two boundaries links them. With one or three,
            // nothing is linked.
            if (rel.size() == 2) {
                SSpaceBoundary sb1 = (SSpaceBoundary)rel.first();
                SSpaceBoundary sb2 = (SSpaceBoundary)rel.last();
                sb1.relate(SProvides.class, sb2, true);
                sb2.relate(SProvides.class, sb1, true);
            }

            // Deleted whatever the boundary count, so virtual elements never remain in the model.
            this.getModel().deleteImportedEntity((SEntity)vfs[i], true);
        }
    }

  /**
   * Builds a boundary profile, coordinate system and, for extruded surfaces, an area from the
   * connection surface on the space side. Curve-bounded planes supply an outer polygon with
   * optional holes and the plane's placement. Linear extrusions of open profiles supply a
   * wall-like rectangle strip. Fewer than three outer points leave the boundary without geometry.
   */
  private void setSpaceBoundaryGeometry(
      SSpace space, SSpaceBoundary renlerexSpaceBoundary, IFCRELSPACEBOUNDARY aimSpaceBoundary) {
    // Only surface connection geometry is read. Other connection geometry leaves the boundary
    // without a profile.
    IFCCONNECTIONGEOMETRY geom = aimSpaceBoundary.getConnectionGeometry();
    if ((Object) geom instanceof IFCCONNECTIONSURFACEGEOMETRY) {
      IFCSURFACEORFACESURFACE surface =
          ((IFCCONNECTIONSURFACEGEOMETRY) (Object) geom).getSurfaceOnRelatingElement();
      if ((Object) surface instanceof IFCSURFACE) {
        double area = 0.0;
        TransformationMatrix boundaryTransform = null;
        Point[] outerPoints = null;
        Vector innerBoundaries = null;

        // The outer boundary is read in its own direction and then oriented below. The inner
        // boundaries become holes.
        if ((Object) surface instanceof IFCCURVEBOUNDEDPLANE) {
          IFCCURVEBOUNDEDPLANE boundedPlane = (IFCCURVEBOUNDEDPLANE) (Object) surface;
          outerPoints = getCurvePoints(boundedPlane.getOuterBoundary(), true);
          innerBoundaries = boundedPlane.getInnerBoundaries();
          IFCPLANE plane = boundedPlane.getBasisSurface();
          if (plane != null) {
            boundaryTransform = getCoordinateSystem(plane.getPosition());
          }

        } else if ((Object) surface instanceof IFCRECTANGULARTRIMMEDSURFACE) {
          // Rectangular trimmed surfaces are not converted.
        } else if ((Object) surface instanceof IFCSURFACEOFLINEAREXTRUSION) {
          // The boundary's placement comes from the extrusion position, and the extrusion depth
          // becomes the height of the polygon.
          IFCSURFACEOFLINEAREXTRUSION extrusion = (IFCSURFACEOFLINEAREXTRUSION) (Object) surface;
          boundaryTransform = getCoordinateSystem(extrusion.getPosition());
          double distance = toLengthValue(extrusion.getDepth());
          IFCPROFILEDEF profileDef = extrusion.getSweptCurve();

          Point[] curvePoints = entityHelper.createProfile(profileDef, null).getOuterCurve();

          // Only open profiles with at least three points give an area and polygon. Closed
          // profiles and short curves leave outerPoints null.
          if ((Object) profileDef instanceof IFCARBITRARYOPENPROFILEDEF && curvePoints.length >= 3) {
            for (int i = 0; i < curvePoints.length - 2; i++) {
              area += curvePoints[i].distance(curvePoints[i + 1]);
            }
            // The loop adds segments up to the one ending at the second-to-last point. For points
            // (0,0), (3000,0), (3000,2000) that is 3000, and a depth of 2500 gives 7.5e6 before
            // the unit conversion.
            area *= distance;
            // Converts the square-millimetre product into the internal area unit.
            area = AreaUnitType.SQUARE_MILLIMETER.getInternalValue(area);

            // The open curve is swept along z: its points form the bottom edge and,
            // in reverse order, the top edge of the boundary polygon.
            int i = 0;
            // With n curve points the polygon has 2n-2 corners and uses the first n-1 points, like
            // the area. For n=3 it is p0, p1, p1 raised by the depth, p0 raised by the depth.
            outerPoints = new Point[2 * curvePoints.length - 2];
            while (i < curvePoints.length - 1) {
              int j = outerPoints.length - 1 - i;
              outerPoints[i] = new Point(curvePoints[i]);
              outerPoints[j] = new Point(curvePoints[i]);
              outerPoints[j].z += distance;
              i++;
            }
          }

        }

        // Fewer than three corners cannot form a profile, so nothing is written and any earlier
        // profile stays.
        if (outerPoints != null && outerPoints.length > 2) {

          // Each boundary has its own coordinate system whose origin is the space's system, so the
          // profile moves with the space.
          CoordinateSystem coordinateSystem = renlerexSpaceBoundary.getCoordinateSystem();

          if (coordinateSystem == null) {
            coordinateSystem = new CoordinateSystem(space, space.getCoordinateSystem());
            getModel().add(coordinateSystem);
            renlerexSpaceBoundary.setCoordinateSystem(coordinateSystem);
          } else {
            coordinateSystem.origin.setValue(space.getCoordinateSystem());
          }

          // A surface without a usable placement keeps the earlier transformation of the
          // boundary's system.
          if (boundaryTransform != null) {
            coordinateSystem.setTransformation(boundaryTransform);
          }

          if (area > 0.0) {
            renlerexSpaceBoundary.area.setValue(area, true);
          }

          // The outer loop is made counter-clockwise and each hole clockwise below, whatever the
          // order in the file.
          if (!GeomUtils2D.isCounterClockWise(outerPoints)) {
            GeomUtils.reverse(outerPoints);
          }

          Point[][] holes = null;

          // Holes whose points cannot be built are skipped. Without any holes the profile gets
          // null.
          if (innerBoundaries != null) {
            ArrayList<Point[]> holeBoundaries = new ArrayList<>(innerBoundaries.size());
            for (IFCCURVE curve : (Vector<IFCCURVE>) innerBoundaries) {
              Point[] hole = getCurvePoints(curve, true);
              if (hole != null) {
                if (GeomUtils2D.isCounterClockWise(hole)) {
                  GeomUtils.reverse(hole);
                }
                holeBoundaries.add(hole);
              }
            }
            if (!holeBoundaries.isEmpty()) {
              holes = holeBoundaries.toArray(new Point[holeBoundaries.size()][]);
            }
          }

          // The profile name is the empty string.
          Profile profile = ProfileFactory.createArbitraryProfile(
              "", null, outerPoints, holes);
          renlerexSpaceBoundary.profile.setValue(profile);
        }
      }
    }
  }

  /**
   * Relates the filling element to the opening with SFills. Without an opening or an element guid
   * nothing happens.
   */
  protected void exportIfcRelFillsElement(IFCRELFILLSELEMENT aimFillsElement) {
    IFCOPENINGELEMENT relatingOpeningElement = aimFillsElement.getRelatingOpeningElement();
    if (relatingOpeningElement != null) {

      String openingGuid = relatingOpeningElement.getGlobalId().getValue();
      IFCELEMENT relatedBuildingElement = aimFillsElement.getRelatedBuildingElement();
      // The related element may be missing, which leaves the guid null and skips the relation.
      IFCGLOBALLYUNIQUEID elementGuid =
          relatedBuildingElement != null ? relatedBuildingElement.getGlobalId() : null;
      if (elementGuid != null) {
        String elementGuidValue = elementGuid.getValue();
        Class clas = SFills.class;
        relate(clas, aimFillsElement, elementGuidValue, openingGuid);
      }
    }
  }

  /**
   * Relates the opening to the element it cuts with SVoids, or with SPartiallyVoids when the
   * opening's object type is Recess.
   */
  protected void exportIfcRelVoidsElement(IFCRELVOIDSELEMENT aimVoidsElement) {

    aimVoidsElement.getGuid();
    String buildingElementGuid =
        aimVoidsElement.getRelatingBuildingElement().getGlobalId().getValue();
    IFCFEATUREELEMENTSUBTRACTION relatedOpeningElement =
        aimVoidsElement.getRelatedOpeningElement();
    String openingGuid = relatedOpeningElement.getGlobalId().getValue();
    Class relationClass = SVoids.class;
    // The test ignores case, so RECESS and recess also give a partial void.
    IFCLABEL objectType = relatedOpeningElement.getObjectType();
    if (objectType != null && objectType.getStringValue().compareToIgnoreCase("Recess") == 0) {
      relationClass = SPartiallyVoids.class;
    }
    relate(relationClass, aimVoidsElement, openingGuid, buildingElementGuid);
  }

  /**
   * Relates the aggregating object to each part. An element aggregating parts uses SDecomposes,
   * and anything else, such as a building holding storeys, uses SContains.
   */
  protected void exportIfcRelAggregates(IFCRELAGGREGATES aimAggregates) {
    Vector<String> relatedGuids = new Vector<>();
    IFCOBJECTDEFINITION relatingObjectDef = aimAggregates.getRelatingObject();
    // The final check in export treats an SDecomposes relation as a successful conversion, so this
    // choice decides whether an element without its own geometry is kept.
    Class relationClass = relatingObjectDef instanceof IFCELEMENT
        ? SDecomposes.class
        : SContains.class;
    String relatingGuid = relatingObjectDef.getGlobalId().getValue();
    Enumeration elements = aimAggregates.getRelatedObjects().elements();
    while (elements.hasMoreElements()) {
      IFCOBJECTDEFINITION relatedObject = (IFCOBJECTDEFINITION) elements.nextElement();
      IFCGLOBALLYUNIQUEID globalId = relatedObject.getGlobalId();
      if (globalId != null) {
        relatedGuids.add(globalId.getValue());
      }
    }
    relateAll(relationClass, aimAggregates, relatingGuid, relatedGuids);
  }

  /**
   * Adds an SContains relation from the spatial structure to each contained product. Objects with
   * no guid are skipped, and other entity kinds are only logged.
   */
  protected void exportIfcRelContainedInSpatialStructure(
      IFCRELCONTAINEDINSPATIALSTRUCTURE aimContained) {
    Vector<String> relatedGuids = new Vector<>();
    IFCSPATIALSTRUCTUREELEMENT relatingSpatialStructure = aimContained.getRelatingStructure();
    String relatingGuid = relatingSpatialStructure.getGlobalId().getValue();
    IFCPRODUCT_VECTOR relatedObjects = aimContained.getRelatedElements();
    if (relatedObjects != null) {
      Enumeration elements = relatedObjects.elements();
      while (elements.hasMoreElements()) {
        Object obj = elements.nextElement();
        if (obj instanceof IFCPRODUCT) {
          IFCGLOBALLYUNIQUEID globalId = ((IFCPRODUCT) obj).getGlobalId();
          if (globalId != null) {
            relatedGuids.add(globalId.getValue());
          }
        } else if (obj != null) {
          // The relation is still made for the valid entries after an invalid one is logged.
          logger.error("Invalid IFCRELCONTAINEDINSPATIALSTRUCTURE relation from {} to {}",
              ((Object) relatingSpatialStructure).getClass(),
              obj.getClass());
        }
      }
      relateAll(SContains.class, aimContained, relatingGuid, relatedGuids);
    }
  }

  /**
   * Element-to-element connections become SConnects from the relating element to the related one.
   */
  private void exportIfcRelConnectsElements(IFCRELCONNECTSELEMENTS rel) {
    String source = rel.getRelatingElement().getGuid();
    String target = rel.getRelatedElement().getGuid();
    relate(SConnects.class, rel, source, target);
  }

  /**
   * SServes is added from the system to each related building product. Other entries are ignored.
   */
  private void exportIfcRelServicesBuildings(IFCRELSERVICESBUILDINGS rel) {
    IFCSYSTEM system = rel.getRelatingSystem();
    IFCSPATIALSTRUCTUREELEMENT_VECTOR buildings = rel.getRelatedBuildings();
    if (system != null && buildings != null) {
      String source = system.getGuid();
      for (Object object : buildings) {
        if (object instanceof IFCPRODUCT) {
          IFCPRODUCT element = (IFCPRODUCT) object;
          relate(SServes.class, rel, source, element.getGuid());
        }
      }
    }
  }

  /**
   * Path connections keep their direction: relating element first, related element second.
   */
  protected void exportIfcRelConnectsPathElements(IFCRELCONNECTSPATHELEMENTS aimPathElements) {
    String relatingElement = aimPathElements.getRelatingElement().getGuid();
    String relatedElement = aimPathElements.getRelatedElement().getGuid();
    relate(SConnectsPathElements.class, aimPathElements, relatingElement, relatedElement);
  }

  /**
   * Builds relations from the building element to each covering, with the relation class given by
   * SCovering.COVERS_ELEMENTS_RELATION. Coverings without a guid are skipped.
   */
  private void exportIfcRelCoversBldgElements(final IFCRELCOVERSBLDGELEMENTS bldgCoversRelationship)
  {
    Vector<String> relatedGuids = new Vector<>();

    IFCOBJECTDEFINITION relatingBldgElement =
        (IFCOBJECTDEFINITION) bldgCoversRelationship.getRelatingBuildingElement();
    String relatingGuid = relatingBldgElement.getGuid();

    Enumeration elements = bldgCoversRelationship
        .getRelatedCoverings().elements();
    while (elements.hasMoreElements()) {
      IFCOBJECTDEFINITION relatedObjectDef = (IFCOBJECTDEFINITION) elements.nextElement();
      IFCGLOBALLYUNIQUEID relatedGlobalId = relatedObjectDef.getGlobalId();
      if (relatedGlobalId != null) {
        relatedGuids.add(relatedGlobalId.getValue());
      }
    }

    // relateAll skips guids with no imported entity, so coverings that failed to import are left
    // out.
    relateAll(SCovering.COVERS_ELEMENTS_RELATION, bldgCoversRelationship,
              relatingGuid, relatedGuids);
  }

  /**
   * Creates an SConnects and an SConnectedTo between two elements when their ports are
   * connected.
   *
   * @param aimConnectsPortsRel rel to export
   */
  private void exportIfcRelConnectsPortToElement(final IFCRELCONNECTSPORTTOELEMENT
                                                     aimConnectsPortsRel) {
    // Only the connections listed in the relating port's ConnectedFrom inverse are followed. A
    // port without incoming connections adds nothing.
    IFCPORT port = aimConnectsPortsRel.getRelatingPort();
    IFCRELCONNECTSPORTS_VECTOR connects = port.getConnectedFrom();
    if (connects == null) {
      return;
    }

    for (Iterator iterator = connects.iterator(); iterator.hasNext();) {
      IFCRELCONNECTSPORTS portConn = (IFCRELCONNECTSPORTS) iterator.next();
      IFCPORT relatingPort = portConn.getRelatingPort();
      // Each port is mapped to its owning element through the port-to-element relation, and the
      // relation is built between the two elements.
      String relatingElementGuid =
          relatingPort.getContainedIn().getRelatedElement().getGuid();

      IFCPORT relatedPort = portConn.getRelatedPort();
      String relatedElementGuid =
          relatedPort.getContainedIn().getRelatedElement().getGuid();
      // Renlerex connection
      relate(SConnects.class, aimConnectsPortsRel, relatingElementGuid, relatedElementGuid);
      // Renlerex port connection
      SConnectedTo portConnectionRel =
          (SConnectedTo) relate(SConnectedTo.class, aimConnectsPortsRel, relatingElementGuid,
                                relatedElementGuid);
      // Ports
      if (portConnectionRel != null) {
        // The port pair is attached only when the element relation could be made, that is, when
        // both element entities exist and are different.
        portConnectionRel.relatePorts(createPort(relatingPort), createPort(relatedPort));
      }
    }
  }

  /**
   * Converts an IFCPORT to an SPort.
   *
   * @param port the IFCPORT to convert
   * @return the converted SPort instance
   */
  private SPort createPort(final IFCPORT port) {
    // A new SPort is created for each connection end, carrying the port's guid, flow direction,
    // name and description.
    String guid = port.getGuid();
    String name = convertLabelToString(port.getName());
    String description = convertLabelToString(port.getDescription());
    String flowDirection = null;
    // Only distribution ports have a flow direction. Other ports get null.
    if ((Object) port instanceof IFCDISTRIBUTIONPORT) {
      final IFCFLOWDIRECTIONENUM caValue = ((IFCDISTRIBUTIONPORT) (Object) port).getFlowDirection();
      flowDirection = caValue != null ? caValue.getStringValue() : null;
    }
    return new SPort(guid, flowDirection, name, description);
  }

  private void exportIfcRelOccupiesSpaces(final IFCRELOCCUPIESSPACES
                                              aimRelOccupiesSpaces) {
    // Adds SOccupiesSpaces from the actor to each related object. Without an actor or related
    // objects nothing is created.
    IFCACTOR actor = aimRelOccupiesSpaces.getRelatingActor();
    IFCOBJECTDEFINITION_VECTOR relatedObjects =
        aimRelOccupiesSpaces.getRelatedObjects();
    if (actor == null || relatedObjects == null) {
      return;
    }
    Vector<String> targetGuidList = new Vector<>();
    Iterator relatedObjectIterator = relatedObjects.iterator();
    while (relatedObjectIterator.hasNext()) {
      IFCOBJECTDEFINITION relatedObject =
          (IFCOBJECTDEFINITION) relatedObjectIterator.next();
      targetGuidList.add(relatedObject.getGuid());
    }
    // relateAll skips targets that were never imported and the actor relating to itself.
    relateAll(SOccupiesSpaces.class, aimRelOccupiesSpaces, actor.getGuid(), targetGuidList);
  }

  /**
   * Returns a list of materials applied in an element as SMaterial objects.
   *
   * @param materialSelect Material select value
   * @return List of materials
   */
  protected List<SMaterial> getMaterialList(IFCMATERIALSELECT materialSelect) {
    // Tries to retrieve the material list from a hash map.
    if (materialLayerSetMap == null) {
      // Created lazily. clearMaterialCaches sets it back to null at the end of each export.
      materialLayerSetMap = new HashMap<>(51);
    }
    List<SMaterial> materialList = null;
    // The key is built from the contents of the selection, so identical layer sets referenced by
    // different usages share one list, and two materials with the same name share one list.
    Integer key = hashMaterialSelect(materialSelect);
    materialList = materialLayerSetMap.get(key);

    // If the list was not found from the hash map, create it and store it.
    if (materialList == null) {
      // A layer set usage is resolved to its layer set, matching the key computed in
      // hashMaterialSelect.
      if ((Object) materialSelect instanceof IFCMATERIALLAYERSETUSAGE) {
        final IFCMATERIALLAYERSETUSAGE layerSet = (IFCMATERIALLAYERSETUSAGE) (Object) materialSelect;
        final IFCMATERIALLAYERSET forLayerSet = layerSet.getForLayerSet();
        if (forLayerSet != null) {
          materialList = forLayerSet.getMaterialLayers() != null
              ? getMaterialsFromLayers(forLayerSet.getMaterialLayers())
              : null;
        }
      } else if (materialSelect instanceof IFCMATERIAL) {
        final IFCMATERIAL ifcmaterial = (IFCMATERIAL) materialSelect;
        SMaterial layer = getMaterial(ifcmaterial);
        if (layer != null) {
          materialList = new ArrayList<>(1);
          materialList.add(layer);
        }
      } else if ((Object) materialSelect instanceof IFCMATERIALLIST) {
        final IFCMATERIALLIST list = (IFCMATERIALLIST) (Object) materialSelect;
        final IFCMATERIAL_VECTOR materials = list.getMaterials();
        if (materials != null && !materials.isEmpty()) {
          materialList = new ArrayList<>(materials.size());
          final Iterator iterator = materials.iterator();
          while (iterator.hasNext()) {
            final IFCMATERIAL ifcmaterial = (IFCMATERIAL) iterator.next();
            SMaterial layer = getMaterial(ifcmaterial);
            if (layer != null) {
              materialList.add(layer);
            }
          }
        }
      } else if (materialSelect instanceof IFCMATERIALLAYERSET) {
        final IFCMATERIALLAYERSET layerSet = (IFCMATERIALLAYERSET) materialSelect;
        materialList = getMaterialsFromLayers(layerSet.getMaterialLayers());
      }

      // Only lists that were actually built are cached. Unsupported selections such as a lone
      // material layer return null every time.
      if (materialList != null && key != null) {
        materialLayerSetMap.put(key, materialList);
      }
    }
    return materialList;
  }

  /**
   * Makes one SMaterial per layer, in layer order. The getMaterial overload for layers returns a
   * non-null SMaterial.
   */
  private List<SMaterial> getMaterialsFromLayers(IFCMATERIALLAYER_VECTOR layerVector) {
    List<SMaterial> layerList = new ArrayList<>(layerVector.size());
    Iterator iterator = layerVector.iterator();
    while (iterator.hasNext()) {
      IFCMATERIALLAYER materialLayer = (IFCMATERIALLAYER) iterator.next();
      SMaterial layer = getMaterial(materialLayer);
      if (layer != null) {
        layerList.add(layer);
      }
    }
    return layerList;
  }

    /**
     * Flattens any material selection into the IFCMATERIAL objects it refers to, keeping order.
     * Usage leads to layer set, layer set to layers, and each layer to its material. A layer
     * without a material, or a null entry in a list, adds nothing.
     */
    private void collectMaterials(
        IFCMATERIALSELECT materialSelect,
        ArrayList<IFCMATERIAL> materials)
    {
        if (materialSelect instanceof IFCMATERIAL) {
            materials.add((IFCMATERIAL) materialSelect);
        }
        else if (materialSelect instanceof IFCMATERIALLAYER) {
            collectMaterials(((IFCMATERIALLAYER) materialSelect).getMaterial(), materials);
        }
        else if (materialSelect instanceof IFCMATERIALLAYERSETUSAGE) {
            collectMaterials(((IFCMATERIALLAYERSETUSAGE) materialSelect).getForLayerSet(), materials);
        }
        else if (materialSelect instanceof IFCMATERIALLAYERSET) {
            IFCMATERIALLAYER_VECTOR layers = ((IFCMATERIALLAYERSET) materialSelect).getMaterialLayers();
            if (layers != null && !layers.isEmpty()) {
                for (Iterator it = layers.iterator(); it.hasNext();) {
                    IFCMATERIALLAYER layer = (IFCMATERIALLAYER) it.next();
                    collectMaterials(layer, materials);
                }
            }
        }
        else if (materialSelect instanceof IFCMATERIALLIST) {
            IFCMATERIAL_VECTOR mats = ((IFCMATERIALLIST) materialSelect).getMaterials();
            if (mats != null && !mats.isEmpty()) {
                for (Object o : mats) {
                    if (o != null) {
                        materials.add((IFCMATERIAL) o);
                    }
                }
            }
        }
    }

    /**
     * Creates an SMaterial named after the layer's material, with the layer's thickness converted
     * to the internal length unit. It looks in materialMap under the layer first.
     */
    protected SMaterial getMaterial(IFCMATERIALLAYER layer)
    {
        if (materialMap == null) {
            materialMap = new HashMap<>(51);
        }
        SMaterial sgMat = materialMap.get(layer);

        if (sgMat == null) {
            sgMat = getModel().create(SMaterial.class);

            if (layer != null) {
                IFCMATERIAL ifcMaterial = layer.getMaterial();
                if (ifcMaterial != null) {
                    String matName = convertLabelToString(ifcMaterial.getName());
                    if (matName != null) {
                        sgMat.name.setValue(matName, true);
                    }
                }
            }

            if (sgMat != null) {
                // The thickness is taken from the layer itself, so two layers of one material can
                // give SMaterials of different thickness.
                double layerThickness = toLengthValue(layer.getLayerThickness());
                sgMat.thickness.setValue(layerThickness, true);
            }
        }

        return sgMat;
    }

    /**
     * One SMaterial per IFCMATERIAL object, cached in materialMap. A null material creates an
     * unnamed SMaterial, stored under the null key, which HashMap allows.
     */
    protected SMaterial getMaterial(IFCMATERIAL material)
    {
        if (materialMap == null) {
            materialMap = new HashMap<>(51);
        }
        // Created and cached on the first call for a given material. Later calls return the same
        // instance.
        SMaterial result = materialMap.get(material);
        if (result == null) {
            result = getModel().create(SMaterial.class);
            if (material != null) {
                String name = convertLabelToString(material.getName());
                if (name != null) {
                    result.name.setValue(name, true);
                }
            }
            materialMap.put(material, result);
        }

        return result;
    }

    /**
     * Turns a material selection into the integer cache key for getMaterialList. A usage is first
     * replaced by its layer set, and other selections give 0.
     */
    private Integer hashMaterialSelect(IFCMATERIALSELECT materialSelect)
    {
        int hash = 0;
        if (materialSelect instanceof IFCMATERIALLAYERSETUSAGE) {
            IFCMATERIALLAYERSET layerSet = ((IFCMATERIALLAYERSETUSAGE) materialSelect).getForLayerSet();
            if (layerSet != null) {
                materialSelect = layerSet;
            }
        }
        // A layer set is keyed by the hash of a string of its name, then each layer's material
        // name and converted thickness. For example, set W1 with Brick 100 and Insulation 50 gives
        // W1,Brick,100.0,Insulation,50.0,.
        if (materialSelect instanceof IFCMATERIALLAYERSET) {
            StringBuilder sb = new StringBuilder(30);
            IFCMATERIALLAYERSET layerset = (IFCMATERIALLAYERSET) materialSelect;
            String name = convertLabelToString(layerset.getLayerSetName());
            if (name != null) {
                sb.append(name).append(',');
            }
            for (Iterator it = layerset.getMaterialLayers().iterator(); it.hasNext();) {
                IFCMATERIALLAYER layer = (IFCMATERIALLAYER) it.next();
                IFCMATERIAL material = layer.getMaterial();
                if (material != null) {
                    String matName = convertLabelToString(material.getName());
                    if (matName != null) {
                        sb.append(matName).append(',');
                    }
                }
                // The thickness goes through the length converter, so the same layer set read with
                // different units gives a different key.
                sb.append(toLengthValue(layer.getLayerThickness())).append(',');
            }
            hash = sb.toString().hashCode();
        }
        else if (materialSelect instanceof IFCMATERIAL) {
            // A single material is keyed by its name only.
            hash = convertLabelToString(((IFCMATERIAL) materialSelect).getName()).hashCode();
        }
        else if (materialSelect instanceof IFCMATERIALLIST) {
            // A material list is keyed by the list object's own hashCode.
            hash = materialSelect.hashCode();
        }
        return new Integer(hash);
    }

    /**
     * Returns the trimmed layer set name for a usage, or the trimmed material name for a single
     * material. Lists and plain layer sets give null.
     */
    private String getMaterialName(IFCMATERIALSELECT materialSelect)
    {
        String result = null;
        if (materialSelect instanceof IFCMATERIALLAYERSETUSAGE) {
            IFCMATERIALLAYERSET layerSet = ((IFCMATERIALLAYERSETUSAGE) materialSelect).getForLayerSet();
            if (layerSet != null) {
                result = convertLabelToString(layerSet.getLayerSetName());
            }
        }
        else if (materialSelect instanceof IFCMATERIAL) {
            result = convertLabelToString(((IFCMATERIAL) materialSelect).getName());
        }
        else if (materialSelect instanceof IFCMATERIALLIST) {
        }
        if (result != null) {
            result = result.trim();
        }
        return result;
    }

    /**
     * Derives a type and a thickness from the material selection. The material or layer set name
     * becomes the type of walls, columns, beams, slabs and roofs. For a layer set usage the layer
     * thicknesses are summed into the thickness of walls, slabs and roofs.
     */
    protected void setTypeFromMaterial(IFCMATERIALSELECT materialSelect, SElement element)
    {
        String materialName = getMaterialName(materialSelect);
        double totalThickness = 0.0;
        // Only a usage contributes a thickness. For example, layers of 100 and 50 give 150.
        if (materialSelect instanceof IFCMATERIALLAYERSETUSAGE) {
            IFCMATERIALLAYERSET layerset =
                    ((IFCMATERIALLAYERSETUSAGE) materialSelect).getForLayerSet();
            if (layerset != null) {
                for (Iterator it = layerset.getMaterialLayers().iterator(); it.hasNext();) {
                    IFCMATERIALLAYER layer = (IFCMATERIALLAYER) it.next();
                    totalThickness += toLengthValue(layer.getLayerThickness());
                }
            }
        }
        else if (materialSelect instanceof IFCMATERIALLIST) {
        }
        // Without a material name no type is set, though a thickness may still be written below.
        if (materialName != null) {
            Class typeClass = null;
            if (element instanceof SWall) {
                typeClass = SWallType.class;
            }
            else if (element instanceof SColumn) {
                typeClass = SColumnType.class;
            }
            else if (element instanceof SBeam) {
                typeClass = SBeamType.class;
            }
            else if (element instanceof SSlab) {
                typeClass = SSlabType.class;
            }
            else if (element instanceof SRoof) {
                typeClass = SRoofType.class;
            }
            if (typeClass != null) {
                SType type = importType(typeClass, materialName);
                logger.debug("Setting type from material for {}", element.getUniqueId());
                element.type.setValue(type, true);
            }
        }
        // A zero total, for example when there is no usage, leaves the element's thickness
        // unchanged.
        if (totalThickness > 0.0) {
            if (element instanceof SWall) {
                ((SWall) element).thickness.setDoubleValue(totalThickness);
            }
            else if (element instanceof SSlab) {
                ((SSlab) element).thickness.setDoubleValue(totalThickness);
            }
            else if (element instanceof SRoof) {
                ((SRoof) element).thickness.setDoubleValue(totalThickness);
            }
        }
    }

    /**
     * Exports an IfcRelAssociatesMaterial.
     *
     * @param relAssociate an IfcRelAssociatesMaterial instance, not null.
     */
    protected void exportIfcRelAssociatesMaterial(IFCRELASSOCIATESMATERIAL relAssociate)
    {
        // Put the related objects to the model entities
        IFCMATERIALSELECT materialSelect = relAssociate.getRelatingMaterial();
        if (materialSelect == null) {
            return;
        }
        // The material list is built once and shared by every object of the relation.
        List sgMaterials = getMaterialList(materialSelect);
        for (Iterator it = relAssociate.getRelatedObjects().iterator();
             it.hasNext();) {
            IFCROOT root = (IFCROOT) it.next();
            // A type object passes its materials to every object it types, without overwriting
            // their own materials, and also stores them on the type itself.
            if (root instanceof IFCTYPEOBJECT) {
                applyMaterialToTypedObjects(materialSelect, sgMaterials, (IFCTYPEOBJECT) root);
                applyMaterialsToType((IFCTYPEOBJECT) root, sgMaterials);
            }
            else {
                // Direct associations overwrite. An instance's own material therefore wins over
                // its type's, whichever relation is processed first.
                applyMaterialToElement(materialSelect, sgMaterials, root.getGlobalId(), true);
            }
        }
    }

    /**
     * Types that cannot be resolved, because no typed instance was imported, keep their materials
     * unset.
     */
    private void applyMaterialsToType(IFCTYPEOBJECT root, List<SMaterial> sgMaterials)
    {
        SType ifcType = resolveType(root);
        if (ifcType != null) {
            ifcType.material.setValue(sgMaterials);
        }
    }

    /**
     * Finds the SType class from the model entities of the objects this type defines, then imports
     * the type. The inner loop stops at the first non-null object, but the outer loop goes on, so
     * the last type relation processed decides the class. Without any relations the class is null
     * and no type is created.
     */
    SType resolveType(IFCTYPEOBJECT root)
    {
        Class ifcTypeClass = null;
        IFCRELDEFINESBYTYPE_VECTOR defTypeRels = root.getObjectTypeOf();
        // typeClassFor never returns null, so the break happens at the first non-null related
        // object of each relation.
        if (defTypeRels != null) {
            for (Iterator reldefIt = defTypeRels.iterator(); reldefIt.hasNext();) {
                IFCRELDEFINESBYTYPE rel = (IFCRELDEFINESBYTYPE) reldefIt.next();
                for (Object o : rel.getRelatedObjects()) {
                    if (o != null) {
                        IFCGLOBALLYUNIQUEID guid = ((IFCOBJECT) o).getGlobalId();
                        SEntity entity = getModel().getImportedObjects().get(guid.getValue());
                        ifcTypeClass = typeClassFor(entity);
                        if (ifcTypeClass != null) {
                            break;
                        }
                    }
                }
            }
        }
        return createType(root, ifcTypeClass);
    }

    /**
     * Imports or reuses a type of the given class, named after the type object (the empty string
     * when it has none) and keyed by its global id. Its description is overwritten each time,
     * possibly with null.
     */
    SType createType(IFCTYPEOBJECT root, Class<? extends SType> typeClass)
    {
        String n = convertLabelToString(root.getName());
        if (n == null) {
            n = "";
        }
        if (typeClass != null) {
            IFCGLOBALLYUNIQUEID guid = root.getGlobalId();
            SType ifcType = importType(typeClass, n, guid != null ? guid.getStringValue() : null);
            String desc = convertLabelToString(root.getDescription());
            ifcType.description.setValue(desc, true);

            return ifcType;
        }
        return null;
    }

    /**
     * Exports a material from an IfcRelAssociatesMaterial.
     *
     * @param relAssociate an IfcRelAssociatesMaterial instance, not null.
     */
    protected void exportMaterialFromIfcRelAssociatesMaterial(IFCRELASSOCIATESMATERIAL relAssociate)
    {
        IFCMATERIALSELECT materialSelect = relAssociate.getRelatingMaterial();
        if (materialSelect == null) {
            return;
        }

        // All materials reachable from the selection are collected, so a MaterialInfo is looked
        // for across every layer or list entry.
        ArrayList<IFCMATERIAL> allMaterials = new ArrayList<>();
        collectMaterials(materialSelect, allMaterials);

        MaterialInfo materialInfo = null;
        if (!allMaterials.isEmpty()) {
            Iterator<IFCMATERIAL> iter = allMaterials.iterator();
            // The search stops at the first material representation that yields a MaterialInfo.
            // Later materials are not examined.
            while (iter.hasNext() && materialInfo == null) {
                IFCMATERIALDEFINITIONREPRESENTATION_VECTOR representations = iter.next().getHasRepresentation();
                if (representations != null && representations.size() > 0) {
                    Iterator representationsIter = representations.iterator();
                    while (representationsIter.hasNext() && materialInfo == null) {
                        materialInfo = findMaterialInfo((IFCMATERIALDEFINITIONREPRESENTATION) representationsIter.next());
                    }
                }
            }
        }
        // Without any style there is nothing to apply, and element geometry keeps its current
        // material info.
        if (materialInfo == null) {
            return;
        }

        // Put the related objects to the model entities
        for (Iterator it = relAssociate.getRelatedObjects().iterator(); it.hasNext();) {
            IFCROOT root = (IFCROOT) it.next();
            IFCGLOBALLYUNIQUEID guid = root.getGlobalId();
            if (guid != null) {
                Object entity = getModel().getImportedObjects().get(guid.getValue());
                // Only SElement geometry receives the material info, and geometry that already has
                // one is left unchanged.
                if (entity instanceof SElement) {
                    GEntity geom = ((SElement) entity).getGeometry();
                    if (geom != null && geom.getImportedMaterialInfo() == null) {
                        geom.setImportedMaterialInfo(materialInfo);
                    }
                }
            }
        }
    }

    /**
     * Walks the representations and their items in order and returns the first item's
     * MaterialInfo. The two breaks end the item loop and then the representation loop as soon as
     * one is found.
     */
    private MaterialInfo findMaterialInfo(
        IFCMATERIALDEFINITIONREPRESENTATION representation)
    {
        MaterialInfo materialInfo = null;
        if (representation != null) {
            IFCREPRESENTATION_VECTOR reprVect = representation.getRepresentations();
            if (reprVect != null && !reprVect.isEmpty()) {
                Iterator iter = reprVect.iterator();
                while (iter.hasNext()) {
                    IFCREPRESENTATION repr = (IFCREPRESENTATION) iter.next();
                    IFCREPRESENTATIONITEM_VECTOR reprItems = repr.getItems();
                    if (reprItems != null) {
                        Iterator itemsIter = reprItems.iterator();
                        while (itemsIter.hasNext()) {
                            IFCREPRESENTATIONITEM item = (IFCREPRESENTATIONITEM) itemsIter.next();
                            materialInfo = findMaterial(item);
                            if (materialInfo != null) {
                                break; // an item has material info, stop here.
                            }
                        }
                        if (materialInfo != null) {
                            break; // one of the representations had material info, stop here.
                        }
                    }
                }
            }
        }
        return materialInfo;
    }

    private void applyMaterialToTypedObjects(
        IFCMATERIALSELECT materialSelect,
        List<SMaterial> sgMaterials,
        IFCTYPEOBJECT root)
    {
        // Applies the materials to every object of every type relation of the type object, with
        // overwrite off.
        IFCRELDEFINESBYTYPE_VECTOR typeRels = root.getObjectTypeOf();
        if (typeRels != null) {
            for (Iterator relIt = typeRels.iterator(); relIt.hasNext();) {
                IFCRELDEFINESBYTYPE typeRel = (IFCRELDEFINESBYTYPE) relIt.next();
                Iterator roots = typeRel.getRelatedObjects().iterator();
                while (roots.hasNext()) {
                    IFCOBJECT rootObj = (IFCOBJECT) roots.next();
                    applyMaterialToElement(materialSelect, sgMaterials, rootObj.getGlobalId(), false);
                }
            }
        }
    }

    private void applyMaterialToElement(
        IFCMATERIALSELECT materialSelect,
        List<SMaterial> sgMaterials,
        IFCGLOBALLYUNIQUEID guid,
        boolean overwrite)
    {
        if (guid != null) {
            SEntity entity =
                    getModel().getImportedObjects().get(guid.getValue());
            // With overwrite off, an element that already has a material value keeps it. A
            // type-level association never replaces an instance-level one.
            if (entity instanceof SElement && (overwrite || !((SElement) entity).material.isValue())) {
                ((SElement) entity).material.setValue(sgMaterials, true);
                setTypeFromMaterial(materialSelect, (SElement) entity);
            }
        }
    }

    /**
     * @param typeClass   type class to create
     * @param productType ifcproduct type object to refer to
     * @param <T>         type of generic type
     * @return created SG type class object or null
     */
    private <T extends SType> T findProductType(Class<T> typeClass, IFCPRODUCT productType)
    {
        // The common pset's Reference value comes first. Only doors and windows fall back to their
        // style name.
        String typeName = getReferenceValue((IFCOBJECT) productType);
        if ((typeName == null) && (productType instanceof IFCDOOR || productType instanceof IFCWINDOW)) {
            typeName = getTypeStyleName(productType);
            if (typeName != null) {
                logger.debug("Getting type from style for door/window: {}", productType.getGuid());
            }
        }
        if (typeName != null) {
            return importType(typeClass, typeName);
        }
        else {
            return null;
        }
    }

    /**
     * Returns the name of the door style for a door, or the window style for a window, from the
     * defining type relations. With several matches, the last relation processed wins.
     */
    private String getTypeStyleName(IFCPRODUCT productType)
    {
        String typeName = null;
        IFCRELDEFINES_VECTOR definingList = productType.getIsDefinedBy();
        if (definingList != null) {
            for (Iterator iter = definingList.iterator(); iter.hasNext();) {
                IFCRELDEFINES relDef = (IFCRELDEFINES) iter.next();
                if (relDef instanceof IFCRELDEFINESBYTYPE) {
                    IFCTYPEOBJECT styleType = ((IFCRELDEFINESBYTYPE) relDef).getRelatingType();
                    if (productType instanceof IFCDOOR && styleType instanceof IFCDOORSTYLE) {
                        typeName = convertLabelToString(((IFCDOORSTYLE) styleType).getName());
                    }
                    else if (productType instanceof IFCWINDOW && styleType instanceof IFCWINDOWSTYLE) {
                        typeName = convertLabelToString(((IFCWINDOWSTYLE) styleType).getName());
                    }
                }
            }
        }
        return typeName;
    }

    /**
     * Returns the operation type key of the door's style. If several door styles define the door,
     * the last one wins.
     */
    private String getDoorOperationType(IFCDOOR door)
    {
        String operationType = null;
        IFCRELDEFINES_VECTOR definingList = door.getIsDefinedBy();
        if (definingList != null) {
            for (Iterator iter = definingList.iterator(); iter.hasNext();) {
                IFCRELDEFINES relDef = (IFCRELDEFINES) iter.next();
                if (relDef instanceof IFCRELDEFINESBYTYPE) {
                    IFCTYPEOBJECT styleType = ((IFCRELDEFINESBYTYPE) relDef).getRelatingType();
                    if (styleType instanceof IFCDOORSTYLE) {
                        operationType = ((IFCDOORSTYLE)styleType).getOperationType().getKey();
                    }
                }
            }
        }
        return operationType;
    }

    /**
     * Returns the value of the "Reference" property in the common property set
     * defined for the object's IFC class.
     *
     * @param ifcobject the IFC object
     * @return the reference value, or null if none is found
     */
    private String getReferenceValue(final IFCOBJECT ifcobject) {
        // Finds the common pset name for the object's class in the bundle, then searches the
        // object's pset relations for a pset of that name (any case) holding a Reference single
        // value. The first relation that gives a value ends the search.
        String referenceValue = null;
        String commonPsetName = null;
        final IFCRELDEFINES_VECTOR isDefinedBy = ifcobject.getIsDefinedBy();
        if (isDefinedBy != null) {
            try {
                final String longNameOfClass = ifcobject.getClass().getName();
                // The bundle key is the simple class name, for example IFCWALL from
                // com.renlerex.sae.step.ifc2x.IFCWALL.
                final String nameOfClass =
                        longNameOfClass.substring(longNameOfClass.lastIndexOf(".") + 1);
                // A class without a bundle entry leaves commonPsetName null, so the loop below
                // finds nothing and the method returns null.
                commonPsetName = commonPropertySetBundle.getString(nameOfClass);
            } catch (final MissingResourceException e) {
                final String longNameOfClass = ifcobject.getClass().getName();
                final String nameOfClass =
                        longNameOfClass.substring(longNameOfClass.lastIndexOf(".") + 1);
                logger.debug("No common pset defined for class {}", nameOfClass);
            }
            // Every defining relation is checked, but the loop ends as soon as a Reference value
            // has been found.
            for (final IFCRELDEFINES relDef : isDefinedBy) {
                if (relDef instanceof IFCRELDEFINESBYPROPERTIES) {
                    IFCRELDEFINESBYPROPERTIES prop = (IFCRELDEFINESBYPROPERTIES) relDef;
                    final IFCPROPERTYSETDEFINITION psd = prop.getRelatingPropertyDefinition();
                    if (psd instanceof IFCPROPERTYSET) {
                        IFCPROPERTYSET propSet = (IFCPROPERTYSET) psd;
                        if (commonPsetName != null
                                && commonPsetName.equalsIgnoreCase(convertLabelToString(propSet
                                        .getName()))) {
                            for (final Object object : propSet.getHasProperties()) {
                                if (object instanceof IFCPROPERTYSINGLEVALUE) {
                                    IFCPROPERTYSINGLEVALUE ifcps = (IFCPROPERTYSINGLEVALUE) object;
                                    final String propName = ifcps.getName().getStringValue();
                                    final IFCVALUE propValue = ifcps.getNominalValue();
                                    // The property name must match Reference exactly, including
                                    // case, while the pset name is compared without case.
                                    if ("Reference".equals(propName)) {
                                        referenceValue = getStringTypeSafeValue(propValue);
                                        break;
                                    }

                                }
                            }
                        }
                    }
                }
                if (referenceValue != null) {
                    break;
                }
            }
        }
        return referenceValue;
    }

    /**
     * Gets the type from the object type label, falling back to the name label.
     *
     * @param classType the type class to import
     * @param objectTypeLabel the object type label
     * @param nameLabel the name label
     * @return the imported type, or null if neither label has a value
     */
    protected <T extends SType> T getObjectType(final Class<T> classType,
                                                final IFCLABEL objectTypeLabel,
                                                final IFCLABEL nameLabel) {
        // For example, an empty ObjectType and the name Chair A give a type named Chair A. Both
        // empty give null and no type.
        T objType = null;
        String typeName = convertLabelToString(objectTypeLabel);
        if (typeName == null || "".equals(typeName)) {
            typeName = convertLabelToString(nameLabel);
        }

        if (typeName != null && typeName.length() > 0) {
            objType = importType(classType, typeName);
        }
        return objType;
    }

    /**
     * Relates one source entity to many targets with the IFC relation's guid. Targets missing from
     * the imported objects, and the source itself, are skipped. A missing source makes the call
     * add nothing.
     */
    private void relateAll(Class relType, IFCRELATIONSHIP ifcRel, String idFrom,
                           Vector idVecTo) {
        SEntity bimsEntityFrom = null;
        SEntity bimsEntityTo = null;
        // ifcRel must be non-null here, since its guid is read for each relation created. Unlike
        // relate, null is not accepted.
        if (relType != null && idVecTo != null && idFrom != null) {
            bimsEntityFrom = getModel().getImportedObjects().get(idFrom);
            for (int i = 0; i < idVecTo.size(); i++) {
                String toStr = (String) idVecTo.get(i);
                if (getModel().getImportedObjects().containsKey(toStr)) {
                    bimsEntityTo = getModel().getImportedObjects().get(toStr);
                    if (bimsEntityTo != null && bimsEntityFrom != null
                            && bimsEntityFrom != bimsEntityTo) {
                        bimsEntityFrom.relate(relType, bimsEntityTo, ifcRel.getGuid());
                    }
                }
            }
        }
    }

    /**
     * Relates two imported entities and returns the new relation. It returns null when either is
     * missing or both are the same entity. A null ifcRel gives a relation without a guid.
     */
    private Relation relate(Class relType, IFCRELATIONSHIP ifcRel, String idFrom, String idTo) {
        SEntity bimsEntityFrom = null;
        SEntity bimsEntityTo = null;
        if (relType != null && idFrom != null && idTo != null) {
            if (getModel().getImportedObjects().containsKey(idFrom)) {
                bimsEntityFrom = getModel().getImportedObjects().get(idFrom);
            }
            if (getModel().getImportedObjects().containsKey(idTo)) {
                bimsEntityTo = getModel().getImportedObjects().get(idTo);
                if (bimsEntityTo != null && bimsEntityFrom != null
                        && bimsEntityFrom != bimsEntityTo) {
                    // Callers such as exportIfcRelConnectsPortToElement use the returned relation
                    // to attach more data.
                    return bimsEntityFrom.relate(relType, bimsEntityTo, ifcRel != null
                            ? ifcRel.getGuid()
                            : null);
                }
            }
        }
        return null;
    }

    /**
     * Links the product's coordinate system to its parent. The parent system is found from the
     * placement and becomes the origin of the product's own system, so moving the parent moves the
     * product.
     */
    protected void exportCoordinateSystemRelation(final IFCPRODUCT ifcproduct) {
        IFCOBJECTPLACEMENT placement = ifcproduct.getObjectPlacement();
        if (placement != null) {
            String elementId = stepModel.getUniqueID(ifcproduct);
            CoordinateSystem coordSys = null;
            // A local placement's parent is the cached system of its PlacementRelTo, the same
            // object its parent product got in the first pass, which is what chains the systems.
            if (placement instanceof IFCLOCALPLACEMENT) {
                final IFCLOCALPLACEMENT ifcLocalPlacement = (IFCLOCALPLACEMENT) placement;
                coordSys = getRefForLocalPlacement(ifcLocalPlacement);
            } else if (placement instanceof IFCGRIDPLACEMENT) {
                final IFCGRIDPLACEMENT ifcGridPlacement = (IFCGRIDPLACEMENT) placement;
                coordSys = createGridPlacementSystem(ifcGridPlacement);
            }
            if (coordSys != null) {
                SEntity bimsScentity =
                        getModel().getImportedObjects().get(elementId);
                if (bimsScentity != null) {
                    CoordinateSystem orgSys = bimsScentity.getCoordinateSystem();
                    // A product never becomes its own origin. A null system means the entity was
                    // created without a placement.
                    if (orgSys != null && orgSys != coordSys) {
                        orgSys.origin.setValue(coordSys, true);
                    }
                }
            }
        }
    }

    /**
     * Finds the grid that an intersection belongs to and returns its model coordinate system. The
     * first intersecting axis is searched as a U axis, then a V axis, then a W axis, and the first
     * grid found is used.
     */
    private CoordinateSystem getGridCoordinateSystem(IFCVIRTUALGRIDINTERSECTION vgi) {
        IFCGRIDAXIS uAx = vgi.getIntersectingAxes().get(0);
        CoordinateSystem coordSys = null;
        IFCGRID ifcgrid = null;
        // The PartOf lists are inverse attributes of the axis. An axis can belong to a grid
        // through any one of them.
        IFCGRID_VECTOR igs = uAx.getPartOfU();
        if (igs == null || igs.isEmpty()) {
            igs = uAx.getPartOfV();
        }

        // The W list is tried only when both the U and V lists are empty.
        if (igs != null && !igs.isEmpty()) {
            ifcgrid = igs.get(0);
        } else if (igs == null || igs.isEmpty()) {
            igs = uAx.getPartOfW();
            if (igs != null && !igs.isEmpty()) {
                ifcgrid = igs.get(0);
            }
        }
        // A grid whose entity is missing gives no coordinate system, and callers then keep their
        // own origin.
        if (ifcgrid != null) {
            String elementId = stepModel.getUniqueID(ifcgrid);
            SEntity bimsScentity = getModel().getImportedObjects().get(elementId);
            if (bimsScentity != null) {
                coordSys = bimsScentity.getCoordinateSystem();
            }
        }
        return coordSys;
    }

    /**
     * Computes, into the output vectors, the unit directions of the first two axes and the offset
     * intersection point. The intersection of the axis lines is moved by the offset distances
     * along each axis's left-hand normal (-y, x), and by the third distance in z.
     */
    private void computeIntersectionOffset(IFCVIRTUALGRIDINTERSECTION vgi, Vector3d dirU,
                                           Vector3d dirV, Vector3d intplace) {
        // Only the first two intersecting axes are used.
        IFCGRIDAXIS_VECTOR ifcAxisVector = vgi.getIntersectingAxes();
        IFCGRIDAXIS uAx = ifcAxisVector.get(0);
        IFCGRIDAXIS vAx = ifcAxisVector.get(1);

        boolean uAxSameSense = uAx.getSameSense().getBooleanValue();
        boolean vAxSameSense = vAx.getSameSense().getBooleanValue();

        Point[] uPoints = getCurvePoints(uAx.getAxisCurve(), uAxSameSense);
        Point[] vPoints = getCurvePoints(vAx.getAxisCurve(), vAxSameSense);

        // Real location is needed here to calculate direction
        dirU.sub(uPoints[1], uPoints[0]);
        dirV.sub(vPoints[1], vPoints[0]);
        // When the axis lines intersect, intplace receives the intersection point and both
        // directions are normalised.
        if (GeomUtils2D.lineLineIntersection(uPoints[0], uPoints[1], vPoints[0], vPoints[1],
                intplace)) {
            dirU.normalize();
            dirV.normalize();
        } else {
            // Axes do not intersect: fall back to the unit directions
            dirU.set(1, 0, 0);
            dirV.set(0, 1, 0);
        }
        // At least two offset distances are read, and a third is read when present.
        IFCLENGTHMEASURE_VECTOR dists = vgi.getOffsetDistances();
        double uDist = toLengthValue((REAL) dists.get(0));
        double vDist = toLengthValue((REAL) dists.get(1));
        double wDist = 0;

        if (dists.size() == 3) {
            wDist = toLengthValue((REAL) dists.get(2));
        }

        // An axis running against its curve turns its offset around, matching the points reversed
        // by getCurvePoints.
        if (!uAxSameSense) {
            uDist = -uDist;
        }
        if (!vAxSameSense) {
            vDist = -vDist;
        }
        // Move intersection point to offset position
        intplace.x += uDist * -dirU.y + vDist * -dirV.y;
        // For a U axis along x and a V axis along y, offsets 100 and 200 move the point by (-200,
        // 100).
        intplace.y += uDist * dirU.x + vDist * dirV.x;
        intplace.z += wDist;
    }

    /**
     * Builds a standalone coordinate system for a grid placement. The location intersection gives
     * the origin, the optional reference intersection gives the x direction, y is x turned 90
     * degrees in the xy-plane, and z is x cross y.
     */
    private CoordinateSystem createGridPlacementSystem(IFCGRIDPLACEMENT gridPlacement) {
        final IFCVIRTUALGRIDINTERSECTION locInt = gridPlacement.getPlacementLocation();
        Vector3d pos = new Vector3d();
        Vector3d uDir = new Vector3d();
        Vector3d vDir = new Vector3d();
        computeIntersectionOffset(locInt, uDir, vDir, pos);

        // Without a reference direction the x axis is the U axis direction from the location
        // intersection.
        final IFCVIRTUALGRIDINTERSECTION refDirInt = gridPlacement.getPlacementRefDirection();
        if (refDirInt != null) {
            // Local x has been defined
            Vector3d realPoint = new Vector3d();
            computeIntersectionOffset(refDirInt, uDir, vDir, realPoint);
            uDir.sub(realPoint, pos);
            uDir.normalize();
        }
        Vector3d xUnit = new Vector3d(uDir);
        // For x (1,0,0) this gives y (0,1,0), and the cross product below gives z (0,0,1).
        Vector3d yUnit = new Vector3d(-uDir.y, uDir.x, 0);
        Vector3d zUnit = new Vector3d();
        zUnit.cross(xUnit, yUnit);
        RotationMatrix rotMat = new RotationMatrix();
        rotMat.setRotation(xUnit, yUnit, zUnit);
        // The scale is 1.
        TransformationMatrix transMat = new TransformationMatrix(rotMat, pos, 1.0);
        CoordinateSystem coordSys = new CoordinateSystem(null, transMat);

        // If the parent grid has a coordinate system assigned,
        // we base our coordinate system on the same origin

        CoordinateSystem gridCoordinateSystem = getGridCoordinateSystem(locInt);

        // The grid's own system becomes the origin, so the placement is read relative to where the
        // grid is placed.
        if (gridCoordinateSystem != null) {
            coordSys.origin.setValue(gridCoordinateSystem, true);
        }

        getModel().add(coordSys);
        return coordSys;
    }

    /**
     * Checks if type is defined in the propertyset.
     *
     * @param ifcobject the IFC object
     * @param psetName the property set name
     * @param propName the property name
     * @return whether the first property with that name has a nominal value
     */
    protected boolean isTypeDefinedInPset(IFCOBJECT ifcobject, String psetName, String propName) {
        // Looks only at the first property with the given name in a pset of the given name (any
        // case). The property is cast to a single value, and its nominal value decides the result.
        final IFCRELDEFINES_VECTOR isDefinedBy = ifcobject.getIsDefinedBy();
        if (isDefinedBy == null) {
            return false;
        }
        for (IFCRELDEFINES relDef : isDefinedBy) {
            if (relDef instanceof IFCRELDEFINESBYPROPERTIES) {
                IFCRELDEFINESBYPROPERTIES prop = (IFCRELDEFINESBYPROPERTIES) relDef;
                final IFCPROPERTYSETDEFINITION psd = prop.getRelatingPropertyDefinition();
                if (psd instanceof IFCPROPERTYSET) {
                    IFCPROPERTYSET propSet = (IFCPROPERTYSET) psd;

                    final IFCLABEL name = propSet.getName();
                    // psetName is compared without case, while propName must match exactly.
                    if (name != null && name.getStringValue().equalsIgnoreCase(psetName)) {
                        if (propSet.getHasProperties() == null) {
                            continue;
                        }
                        IFCPROPERTY ifcProp;
                        for (final Enumeration proEnu = propSet.getHasProperties().elements(); proEnu
                                .hasMoreElements();) {
                            ifcProp = (IFCPROPERTY) proEnu.nextElement();
                            String name1 = "";
                            if (ifcProp.getName() != null) {
                                name1 = ifcProp.getName().getStringValue();
                            }
                            // Only the first matching property counts, whatever follows it.
                            if (propName.equals(name1)) {
                                return ((IFCPROPERTYSINGLEVALUE) ifcProp).getNominalValue() != null;
                            }
                        }
                    }

                }
            }
        }
        return false;
    }

    protected void exportBuildingElementProxy(
            final IFCBUILDINGELEMENTPROXY ifcbuildingelementproxy) {
        // Follows the same steps as exportObject except for the predefined type, which proxies do
        // not set.
        final String guid = ifcbuildingelementproxy.getGuid();
        final SObject object = (SObject) importIfcObject(guid, SObject.class);

        // Get the type from common pset, if existing.
        SType objType = getTypeForObject(object, ifcbuildingelementproxy);
        // A missing type leaves any earlier type of the entity in place.
        if (objType != null) {
            object.type.setValue(objType);
        }

        applyLabel(ifcbuildingelementproxy, guid);
        applyBimToolId(ifcbuildingelementproxy, guid);

    }

    /**
     * The type class comes from the entity's class. The name comes from the common pset's
     * Reference first, otherwise from ObjectType with Name as the fallback.
     */
    private SType getTypeForObject(SEntity objEntity, final IFCOBJECT ifcObject) {
        SType objType;
        @SuppressWarnings("unchecked")
        final Class<SType> classType = (Class<SType>) typeClassFor(objEntity);
        // A missing Reference falls back to ObjectType or Name, which may also give null.
        final String typeName = getReferenceValue(ifcObject);
        if (typeName != null) {
            objType = importType(classType, typeName);
        } else {
            objType =
                    getObjectType(classType, ifcObject.getObjectType(), ifcObject.getName());
            logger.debug("Type gotten from object type or name for: {}", ifcObject.getGuid());
        }
        return objType;

    }

    /**
     * Shared creation path: creates or reuses the entity with its coordinate system, then sets
     * type, label, tag and predefined type. Returns the entity so that callers can refine it.
     */
    protected SEntity exportObject(final IFCOBJECT ifcObject, final Class classType) {
        final String guid = ifcObject.getGuid();
        final SEntity objEntity = importIfcObject(guid, classType);

        // Get the type from common pset, if existing.
        SType objType = getTypeForObject(objEntity, ifcObject);
        if (objType != null) {
            objEntity.type.setValue(objType);
        }

        applyLabel(ifcObject, guid);
        if (ifcObject instanceof IFCELEMENT) {
            applyBimToolId((IFCELEMENT) ifcObject, guid);
        }

        // Only element assemblies, footings, piles and tendons have their predefined type copied.
        // Other classes keep theirs unchanged.
        applyPredefinedType(objEntity, ifcObject);

        return objEntity;
    }

    /**
     * Each of the four supported classes stores the enumeration's string value, or null when the
     * file has none.
     */
    private void applyPredefinedType(SEntity objEntity, final IFCOBJECT ifcObject) {
        if (ifcObject instanceof IFCELEMENTASSEMBLY) {
            final IFCELEMENTASSEMBLYTYPEENUM ifcPredefType =
                    ((IFCELEMENTASSEMBLY) ifcObject).getPredefinedType();
            objEntity.setPredefinedType(ifcPredefType != null
                    ? ifcPredefType.getStringValue()
                    : null);
        } else if (ifcObject instanceof IFCFOOTING) {
            final IFCFOOTINGTYPEENUM ifcFootType =
                    ((IFCFOOTING) ifcObject).getPredefinedType();
            objEntity
                    .setPredefinedType(ifcFootType != null ? ifcFootType.getStringValue() : null);
        } else if (ifcObject instanceof IFCPILE) {
            final IFCPILETYPEENUM ifcPileType = ((IFCPILE) ifcObject).getPredefinedType();
            objEntity.setPredefinedType(ifcPileType != null ? ifcPileType.getStringValue() : null);
        } else if (ifcObject instanceof IFCTENDON) {
            final IFCTENDONTYPEENUM ifcTendonType = ((IFCTENDON) ifcObject).getPredefinedType();
            objEntity.setPredefinedType(ifcTendonType != null ? ifcTendonType.getStringValue()
                    : null);
        }

    }

    /**
     * The system's description is used as an SObjectType name and replaces the type chosen by
     * exportObject.
     */
    protected void exportSystem(final IFCSYSTEM ifcsystem) {
        // export as object ...
        final SEntity system = exportObject(ifcsystem, SSystem.class);
        // Without a description the type from exportObject stays.
        IFCTEXT systemType = ifcsystem.getDescription();
        if (systemType != null) {
            String systemName = systemType.getStringValue();
            if (systemName != null && !"".equals(systemName)) {
                SObjectType objType = importType(SObjectType.class, systemName);
                system.type.setValue(objType, true);
            }
        }

    }

    /**
     * Railings take their type only from the common pset's Reference. Their predefined type is
     * always written, possibly as null.
     */
    protected void exportRailing(IFCRAILING ifcrailing) {
        String guid = ifcrailing.getGuid();
        SEntity bimsRailing = importIfcObject(guid, SRailing.class);
        String typeName = getReferenceValue((IFCOBJECT) ifcrailing);
        if (typeName != null) {
            SType type = importType(SRailingType.class, typeName);
            bimsRailing.type.setValue(type, true);
        }

        // A missing predefined type writes null over any earlier value.
        final IFCRAILINGTYPEENUM ifcPredefType = ifcrailing.getPredefinedType();
        bimsRailing.setPredefinedType(ifcPredefType != null
                ? ifcPredefType.getStringValue()
                : null);
        applyLabel(ifcrailing, guid);
        applyBimToolId(ifcrailing, guid);
    }

    /**
     * Stair types come from the Reference value first, then from the stair's shape type. Stair
     * flights share this path but have no shape type fallback.
     */
    protected void exportStair(final IFCBUILDINGELEMENT ifcobject) {
        final String guid = ifcobject.getGuid();
        final SStair stair = importIfcStair(guid);

        SStairType stairType = findProductType(SStairType.class,
                ifcobject);
        // NOTDEFINED and USERDEFINED carry no usable name, so they do not create a type.
        if (stairType == null && ifcobject instanceof IFCSTAIR) {
            IFCSTAIRTYPEENUM shapeType = ((IFCSTAIR) ifcobject).getShapeType();
            if (shapeType != null && shapeType != IFCSTAIRTYPEENUM.NOTDEFINED
                    && shapeType != IFCSTAIRTYPEENUM.USERDEFINED) {
                String typeName = shapeType.getKey();
                logger.debug("Type assigned from shape type for stair: {}", ifcobject.getGuid());
                stairType = importType(SStairType.class, typeName);
            }
        }
        if (stairType != null) {
            stair.type.setValue(stairType);
        }

        applyLabel(ifcobject, guid);
        applyBimToolId(ifcobject, guid);
    }

    /**
     * Furnishing elements get entity, label and tag but no type.
     */
    protected void exportFurniture(final IFCFURNISHINGELEMENT ifcobject) {
        final String guid = ifcobject.getGuid();
        importIfcFurniture(guid);
        applyLabel(ifcobject, guid);
        applyBimToolId(ifcobject, guid);
    }

    /**
     * Furniture types come from the Reference value through findProductType.
     */
    protected void exportFurniture(final IFCFURNITURE ifcobject) {
        final String guid = ifcobject.getGuid();
        final SFurniture furniture = importIfcFurniture(guid);

        SFurnitureType furnitureType = findProductType(SFurnitureType.class, ifcobject);

        if (furnitureType != null) {
            furniture.type.setValue(furnitureType);
        }

        applyLabel(ifcobject, guid);
        applyBimToolId(ifcobject, guid);
    }

    /**
     * The IFC Name is stored as the space number and LongName as the space name. Width, depth and
     * the other numbers are passed as zero.
     */
    protected void exportSpace(final IFCSPACE ifcobject) {
        final String guid = ifcobject.getGuid();
        final String number = convertLabelToString(ifcobject.getName());
        final String name = convertLabelToString(ifcobject.getLongName());

        // When Pset_SpaceCommon holds an OccupancyType or CodeUseType value, the empty string is
        // passed as the type name. applySpaceProperties then sets the type from the pset in the
        // property pass.
        final boolean hasType =
                isTypeDefinedInPset(ifcobject, "Pset_SpaceCommon", "OccupancyType")
                        || isTypeDefinedInPset(ifcobject, "Pset_SpaceCommon", "CodeUseType");
        final SSpace space =
                importIfcSpace(guid,
                        name,
                        number,
                        0,
                        0,
                        0,
                        0,
                        hasType
                                ? ""
                                : convertLabelToString(ifcobject
                                        .getObjectType()));
        // Spaces are interior unless the file says EXTERNAL. A missing value also counts as
        // interior.
        final IFCINTERNALOREXTERNALENUM internalOrExt =
                ifcobject.getInteriorOrExteriorSpace();
        final boolean isInterior = internalOrExt != IFCINTERNALOREXTERNALENUM.EXTERNAL;

        space.interiorSpace.setValue(isInterior, true);

        // The elevation is written only when present, converted to the internal length unit.
        if (ifcobject.getElevationWithFlooring() != null) {
            final double heightWithFlooring = toLengthValue(ifcobject.getElevationWithFlooring());
            space.elevationWithFlooring.setValue(heightWithFlooring, true);
        }
    }

    protected void exportWindow(IFCWINDOW ifcWindow)
    {
        String uniqueId = ifcWindow.getGuid();
        SWindow window =
            (SWindow)importIfcObject(uniqueId, SWindow.class);

        // Window types come from the Reference value, otherwise from the window style name.
        SWindowType type = findProductType(SWindowType.class, ifcWindow);
        if (type != null) {
            window.type.setValue(type, true);
        }
        applyLabel(ifcWindow, uniqueId);
        applyBimToolId(ifcWindow, uniqueId);
    }

    protected void exportDoor(IFCDOOR ifcDoor)
    {
        String uniqueId = ifcDoor.getGuid();
        SDoor door = (SDoor)importIfcObject(uniqueId, SDoor.class);

        SDoorType type = findProductType(SDoorType.class, ifcDoor);
        if (type != null) {
            door.type.setValue(type, true);
        }

        // The operation type is always written, mapped from the key that getDoorOperationType
        // returns.
        String operationTypeKey = getDoorOperationType(ifcDoor);
        // DoorOperationType.get receives null when the door has no door style.
        DoorOperationType operationType = DoorOperationType.get(operationTypeKey);
        door.operation.setValue(operationType);

        applyLabel(ifcDoor, uniqueId);
        applyBimToolId(ifcDoor, uniqueId);
    }

    protected void exportOpening(IFCOPENINGELEMENT ifcOpening)
    {
        String guid = ifcOpening.getGuid();
        // The opening's width is passed as zero.
        double width = 0.0;

        importIfcOpening(guid, width);
        applyBimToolId(ifcOpening, guid);
        applyLabel(ifcOpening, guid);
    }

    protected void exportSlab(IFCSLAB ifcSlab)
    {
        String slabId = ifcSlab.getGuid();

        IFCSLABTYPEENUM predefinedType = ifcSlab.getPredefinedType();

        // Slabs of the ROOF type are imported as roofs
        boolean roof = predefinedType != null &&
                       predefinedType.equals(IFCSLABTYPEENUM.ROOF);

        // A slab of type ROOF becomes an SRoof, so typeClassFor and the pset handlers later treat
        // it as a roof.
        Class componentClass = roof ? SRoof.class : SSlab.class;

        SEntity slab = importIfcObject(slabId, componentClass);

        slab.setPredefinedType(
            predefinedType != null ? predefinedType.getStringValue() : null);

        // The slab type name comes from ObjectType only. The common pset Reference is applied
        // later by the pset handlers.
        IFCLABEL objectType = ifcSlab.getObjectType();
        String slabTypeName = convertLabelToString(objectType);

        // A null ObjectType leaves the type unset here. An empty one still creates a type named
        // with the empty string.
        if (slabTypeName != null) {
            @SuppressWarnings("rawtypes")
            Class slabTypeClass = roof ?
                                  SRoofType.class :
                                  SSlabType.class;

            SType slabType = importType(slabTypeClass, slabTypeName);

            slab.type.setValue(slabType, true);
        }

        applyLabel(ifcSlab, slabId);

        applyBimToolId(ifcSlab, slabId);
    }

    protected void exportRoof(IFCROOF ifcRoof)
    {
        double height = 0.0;
        double slope = 0.0;
        String uniqueId = ifcRoof.getGuid();
        SRoof roof = importIfcRoof(uniqueId, height, slope);

        // Import the most specific type and enumeration components
        SType type = findProductType(SRoofType.class, ifcRoof);
        // The shape type enumeration is the fallback type name. Only NOTDEFINED is excluded, so
        // USERDEFINED becomes a type name, unlike for stairs.
        if (type == null) {
            IFCROOFTYPEENUM roofTypeEnum = ifcRoof.getShapeType();
            if (roofTypeEnum != null &&
                roofTypeEnum != IFCROOFTYPEENUM.NOTDEFINED) {
                String typeName = roofTypeEnum.getKey();
                type = importType(SRoofType.class, typeName);
            }
        }

        if (type != null) {
            roof.type.setValue(type, true);
        }

        applyLabel(ifcRoof, uniqueId);
        applyBimToolId(ifcRoof, uniqueId);
    }

    protected void exportCovering(IFCCOVERING ifcCovering)
    {
        String uniqueId = ifcCovering.getGuid();

        // Import the covering as a ceiling, if its predefined type is such.
        IFCCOVERINGTYPEENUM predefinedType = ifcCovering.getPredefinedType();
        Class covering = IFCCOVERINGTYPEENUM.CEILING.equals(predefinedType) ? SCeiling.class
                                                                            : SCovering.class;
        // Coverings use getComponentInstance and importIfcCoordinateSystem directly, which are the
        // two steps importIfcObject combines.
        SEntity component = getComponentInstance(covering, uniqueId);

        component.setPredefinedType(
            predefinedType != null ? predefinedType.getStringValue() :
            null);

        // The coordinate system is imported once the entity exists and its predefined type has
        // been set.
        importIfcCoordinateSystem(uniqueId, component);

        // Import the most specific type and enumeration components
        SCoveringType type = findProductType(SCoveringType.class, ifcCovering);
        if (type != null) {
            component.type.setValue(type, true);
        }

        applyLabel(ifcCovering, uniqueId);
        applyBimToolId(ifcCovering, uniqueId);
    }

    protected void exportColumn(IFCCOLUMN ifcColumn)
    {
        double width = 0.0;
        double height = 0.0;
        double angle = 0.0;
        String label = null;

        String guid = ifcColumn.getGuid();

        importIfcColumn(guid, width, height, angle, label);

        applyLabel(ifcColumn, guid);
        applyBimToolId(ifcColumn, guid);
    }

    protected void exportBeam(IFCBEAM ifcBeam)
    {
        double width = 0.0;
        double height = 0.0;
        double angle = 0.0;
        // Beams are keyed by stepModel.getUniqueID, while most other classes use getGuid.
        String guid = stepModel.getUniqueID(ifcBeam);
        importIfcBeam(guid, width, height, angle, null);

        applyLabel(ifcBeam, guid);
        applyBimToolId(ifcBeam, guid);
    }

    protected void exportWall(IFCBUILDINGELEMENT ifcWall)
    {
        String wallId = ifcWall.getGuid();

        // The entity class is chosen from the IFC class, and the result is used as an SWall.
        Class wallClass = ifcWall instanceof IFCCURTAINWALL ? SCurtainWall.class : SWall.class;

        SWall wall = (SWall)importIfcObject(wallId, wallClass);

        Point[] baseLine = null;

        {
            // The baseline comes from the first item of a shape representation identified as Axis,
            // when that item is a curve. With several Axis representations the last one wins.
            IFCREPRESENTATION_VECTOR ifcRepres = getRepresentations(ifcWall);

            if (ifcRepres != null) {
                // The baseline is taken from the first curve of an "Axis" representation
                Iterator it = ifcRepres.iterator();

                while (it.hasNext()) {
                    IFCREPRESENTATION ifcRepre = (IFCREPRESENTATION)it.next();

                    if (ifcRepre instanceof IFCSHAPEREPRESENTATION) {
                        IFCSHAPEREPRESENTATION ifcShRepre =
                            (IFCSHAPEREPRESENTATION)(Object)ifcRepre;
                        IFCLABEL representationIdentifier = ifcShRepre.getRepresentationIdentifier();
                        String identifier = convertLabelToString(representationIdentifier);
                        // The identifier must be exactly Axis, including case.
                        boolean axis = "Axis".equals(identifier);

                        if (axis && ifcShRepre.getItems() != null &&
                            ifcShRepre.getItems().size() > 0 &&
                            ifcShRepre.getItems().get(0) instanceof IFCCURVE) {
                            IFCCURVE firstItem =
                                (IFCCURVE)(Object)ifcShRepre.getItems().get(0);

                            baseLine = getCurvePoints(firstItem, true);
                        }
                    }
                }
            }
        }

        // A wall without an axis curve keeps any earlier baseline.
        if (baseLine != null) {
            wall.baseline.setValue(baseLine, true);
        }
        applyLabel(ifcWall, wallId);
        applyBimToolId(ifcWall, wallId);

        // Only curtain walls take a type here. Ordinary walls get theirs from Pset_WallCommon in
        // the property pass.
        if (wallClass == SCurtainWall.class) {
            SWallType type = findProductType(SWallType.class, ifcWall);
            if (type != null) {
                wall.type.setValue(type, true);
            }
        }
    }

    protected void exportBuildingStorey(IFCBUILDINGSTOREY ifcBuildingStorey)
    {
        Double elevation = null;
        Double z = null;
        Double bottomElevation = null;

        STRING readName = ifcBuildingStorey.getName();
        String name = convertLabelToString(readName);
        // A blank Name, null or whitespace, falls back to LongName.
        if (name == null || name.trim().length() == 0) {
            readName = ifcBuildingStorey.getLongName();
            name = convertLabelToString(readName);
        }

        SBuildingStorey storey =
            importIfcBuildingStorey(ifcBuildingStorey.getGuid(), name,
                                    elevation, z, bottomElevation);

        // The storey's Elevation is stored as its bottom elevation, and only when present.
        if (ifcBuildingStorey.getElevation() != null) {
            double storeyElevation = toLengthValue(ifcBuildingStorey.getElevation());
            storey.bottomElevation.setDoubleValue(storeyElevation);
        }
    }

    protected void exportApplication(IFCAPPLICATION ifcApplication)
    {
        if (ifcApplication != null) {
            String applicationName = convertLabelToString(ifcApplication.getApplicationFullName());
            if (applicationName != null) {
                // A match on the application name turns on duplicate cleaning for the whole
                // import. A name without the text turns it off, and a missing name leaves it
                // unchanged.
                cleanDuplicates = applicationName.contains("ArchiCAD");
                getModel().setApplicationName(applicationName);
            }
        }
    }

    protected void exportBuilding(IFCBUILDING ifcBuilding)
    {
        String buildingName = convertLabelToString(ifcBuilding.getName());
        SBuilding building =
            importIfcBuilding(ifcBuilding.getGuid(), buildingName, 0, 0, null);
        // The building elevation comes from ElevationOfRefHeight, only when present.
        IFCLENGTHMEASURE elevationOfRefHeight = ifcBuilding.getElevationOfRefHeight();
        if (elevationOfRefHeight != null) {
            double elevation = toLengthValue(elevationOfRefHeight);
            building.elevation.setValue(elevation, true);
        }
    }

    protected void exportSite(IFCSITE ifcSite)
    {
        String readName = convertLabelToString(ifcSite.getName());
        SSite site = importIfcSite(stepModel.getUniqueID(ifcSite),
                                   0, 0, readName);

        IFCLENGTHMEASURE refElevation = ifcSite.getRefElevation();
        if (refElevation != null) {
            double elevation = toLengthValue(refElevation);
            site.elevation.setValue(elevation, true);
        }

        // Latitude and longitude keep their compound parts (degrees, minutes, seconds, millionths)
        // rather than being converted to one decimal value.
        IFCCOMPOUNDPLANEANGLEMEASURE ifcLatitude =
            ifcSite.getRefLatitude();
        if (ifcLatitude != null) {
            SAngleMeasure latitude =
                new SAngleMeasure(ifcLatitude.getDegrees(), ifcLatitude.getMinutes(), ifcLatitude.getSeconds(), ifcLatitude.getMillionthSecond());
            site.latitude.setValue(latitude, true);
        }
        IFCCOMPOUNDPLANEANGLEMEASURE ifcLongitude =
            ifcSite.getRefLongitude();
        if (ifcLongitude != null) {
            SAngleMeasure longitude =
                new SAngleMeasure(ifcLongitude.getDegrees(), ifcLongitude.getMinutes(), ifcLongitude.getSeconds(), ifcLongitude.getMillionthSecond());
            site.longitude.setValue(longitude, true);
        }

        // A site without an address stores null, clearing an earlier address.
        SAddress address = convertPostalAddress(ifcSite.getSiteAddress());
        site.address.setValue(address, true);

        // The land title number is stored as the site number, also when null.
        site.number.setValue(convertLabelToString(ifcSite.getLandTitleNumber()), true);
    }

    /**
     * Returns null for a null postal address, otherwise an SAddress holding every field. Address
     * lines are joined with newlines and null lines are skipped, so lines A, null, B give A
     * newline B.
     */
    private SAddress convertPostalAddress(IFCPOSTALADDRESS postalAddress)
    {
        SAddress address = null;

        if (postalAddress != null) {
            StringBuilder addressString = new StringBuilder();
            IFCLABEL_VECTOR addressTokens = postalAddress.getAddressLines();
            if (addressTokens != null) {
                for (Iterator iterator = addressTokens.iterator(); iterator.hasNext();) {
                    IFCLABEL addressToken = (IFCLABEL)iterator.next();
                    String token = convertLabelToString(addressToken);
                    if (token != null) {
                        // The separator goes only between lines, never before the first.
                        if (addressString.length() > 0) {
                            addressString.append("\n");
                        }
                        addressString.append(token);
                    }
                }
            }
            // An address without lines still gets an SAddress whose address text is null.
            address = new SAddress();
            address.internalLocation = convertLabelToString(postalAddress.getInternalLocation());
            address.address = addressString.length() > 0 ? addressString.toString() : null;
            address.postalBox = convertLabelToString(postalAddress.getPostalBox());
            address.town = convertLabelToString(postalAddress.getTown());
            address.region = convertLabelToString(postalAddress.getRegion());
            address.postalCode = convertLabelToString(postalAddress.getPostalCode());
            address.country = convertLabelToString(postalAddress.getCountry());
        }
        return address;
    }

    protected void exportProject(IFCPROJECT ifcProject)
    {
        String name = convertLabelToString(ifcProject.getName());
        String phase = convertLabelToString(ifcProject.getPhase());
        importIfcProject(ifcProject.getGuid(), name, phase);
    }

    /**
     * Creates or reuses the occupant by guid and fills its predefined type and its person or
     * organisation from the actor. An actor given as person and organisation updates both, and
     * other actor kinds leave both unchanged.
     */
    private void importOccupant(IFCOCCUPANT ifcOccupant)
    {
        IFCACTORSELECT actor = ifcOccupant.getTheActor();
        IFCOCCUPANTTYPEENUM occupantType = ifcOccupant.getPredefinedType();

        SOccupant occupant = (SOccupant)getComponentInstance(SOccupant.class, ifcOccupant.getGuid());
        occupant.setPredefinedType(
            occupantType != null ? occupantType.getStringValue() : null);

        // The enumeration constant is looked up by the IFC value's exact string.
        SOccupant.OccupantType predefinedOccupantType = occupantType != null
            ? SOccupant.OccupantType.valueOf(occupantType.getStringValue())
            : null;

        occupant.occupantType.setValue(predefinedOccupantType, true);

        // The existing person and organisation are updated in place rather than replaced.
        SOrganization organization = occupant.organization.getValue();
        SPerson person = occupant.person.getValue();
        if (actor instanceof IFCORGANIZATION) {
            organization = importOrganization((IFCORGANIZATION)(Object)actor, organization);
        } else if (actor instanceof IFCPERSON) {
            person = importPerson((IFCPERSON)(Object)actor, person);
        } else if (actor instanceof IFCPERSONANDORGANIZATION) {
            IFCPERSONANDORGANIZATION personAndOrganization = (IFCPERSONANDORGANIZATION)(Object)actor;
            IFCPERSON ifcPerson = personAndOrganization.getThePerson();
            if (ifcPerson != null) {
                person = importPerson(ifcPerson, person);
            }
            IFCORGANIZATION ifcOrganization = personAndOrganization.getTheOrganization();
            if (ifcOrganization != null) {
                organization = importOrganization(ifcOrganization, organization);
            }
        }
        occupant.organization.setValue(organization, true);
        occupant.person.setValue(person, true);
    }

    private void importTransportElement(IFCTRANSPORTELEMENT ifcTransportElement)
    {
        String uniqueId = ifcTransportElement.getGuid();

        STransportElement transportElement =
            (STransportElement)importIfcObject(uniqueId, STransportElement.class);

        applyBimToolId(ifcTransportElement, uniqueId);

        // Import the most specific type components
        SType type =
            importType(SType.class, getReferenceValue(ifcTransportElement));

        // The operation type is set only when the file has one and it maps to a constant.
        IFCTRANSPORTELEMENTTYPEENUM transportElementType = ifcTransportElement.getOperationType();
        if (transportElementType != null) {
            STransportElement.OperationType enumeratedValue =
                STransportElement.OperationType.valueOf(transportElementType.getStringValue());
            if (enumeratedValue != null) {
                transportElement.operationType.setValue(enumeratedValue, true);
            }
        }

        // The type is written even when getReferenceValue found nothing, in which case importType
        // received a null name.
        transportElement.type.setValue(type, true);

        applyLabel(ifcTransportElement, uniqueId);
    }

    private SPerson importPerson(IFCPERSON ifcPerson, SPerson person)
    {
        if (person == null) {
            person = new SPerson();
            getModel().add(person);
        }
        // IFC-sourced extension properties are removed first, so addresses added again below do
        // not pile up over repeated imports.
        person.removeExtensionPropertiesWithSource("IFC");

        String givenName = convertLabelToString(ifcPerson.getGivenName());
        if (givenName != null) {
            person.givenName.setValue(givenName, true);
        }
        String familyName = convertLabelToString(ifcPerson.getFamilyName());
        if (familyName != null) {
            person.familyName.setValue(familyName, true);
        }
        String id = ifcPerson.getId() != null ? ifcPerson.getId().getStringValue() : null;
        if (id != null) {
            person.id.setValue(id, true);
        }

        // Telecom addresses become property sets and postal addresses replace the person's postal
        // address.
        addPersonAddresses(ifcPerson, person);

        return person;
    }

    private void addPersonAddresses(IFCPERSON ifcPerson, SPerson person)
    {
        IFCADDRESS_VECTOR ifcAddresses = ifcPerson.getAddresses();
        if (ifcAddresses != null) {
            for (Iterator iterator = ifcAddresses.iterator(); iterator.hasNext();) {
                IFCADDRESS ifcAddress = (IFCADDRESS)iterator.next();
                // Each telecom address creates a new Telecom Address property set, so several
                // telecom addresses add several sets under that name.
                if (ifcAddress instanceof IFCTELECOMADDRESS) {
                    PropertySet set = new PropertySet(person);
                    set.setName("Telecom Address");
                    set.setSource("IFC");
                    IFCTELECOMADDRESS telecomAddress = (IFCTELECOMADDRESS)(Object)ifcAddress;
                    IFCLABEL_VECTOR electronicMailAddresses =
                        telecomAddress.getElectronicMailAddresses();
                    IFCLABEL_VECTOR telephoneNumbers = telecomAddress.getTelephoneNumbers();
                    IFCLABEL_VECTOR facsimileNumbers = telecomAddress.getFacsimileNumbers();
                    IFCLABEL pagerNumber = telecomAddress.getPagerNumber();
                    IFCLABEL wwwHomePageURL = telecomAddress.getWWWHomePageURL();

                    set.setValue("ElectronicMailAddresses", ObjectProperty.class,
                                 convertLabelsToStrings(electronicMailAddresses), false);
                    set.setValue("TelephoneNumbers", ObjectProperty.class,
                                 convertLabelsToStrings(telephoneNumbers), false);
                    set.setValue("FacsimileNumbers", ObjectProperty.class,
                                 convertLabelsToStrings(facsimileNumbers), false);
                    set.setValue("PagerNumber", StringProperty.class,
                                 convertLabelToString(pagerNumber), false);
                    set.setValue("WWWHomePageURL", StringProperty.class,
                                 convertLabelToString(wwwHomePageURL), false);
                    person.addExtensionProperty("Telecom Address", set);
                } else if (ifcAddress instanceof IFCPOSTALADDRESS) {
                    person.setPostalAddress(
                        convertPostalAddress((IFCPOSTALADDRESS)(Object)ifcAddress));
                }
            }
        }
    }

    /**
     * Returns null for a missing or empty vector. Otherwise it returns the non-null strings in
     * order, so the list can be shorter than the vector.
     */
    private List<String> convertLabelsToStrings(IFCLABEL_VECTOR labels)
    {
        if (labels == null || labels.isEmpty()) {
            return null;
        } else {
            List<String> result = new ArrayList<String>(labels.size());
            for (int i = 0; i < labels.size(); i++) {
                STRING ifcLabel = (STRING)labels.get(i);
                String label = convertLabelToString(ifcLabel);
                if (label != null) {
                    result.add(label);
                }
            }
            return result;
        }
    }

    /**
     * Fills an existing or new SOrganization. Only non-null name, id and description values
     * overwrite, so fields missing in the file keep their earlier values.
     */
    private SOrganization importOrganization(IFCORGANIZATION ifcOrganization,
                                             SOrganization organization)
    {
        if (organization == null) {
            organization = new SOrganization();
            getModel().add(organization);
        }

        String name = convertLabelToString(ifcOrganization.getName());
        if (name != null) {
            organization.name.setValue(name, true);
        }

        String id = ifcOrganization.getId() != null ? ifcOrganization.getId().getStringValue() : null;
        if (id != null) {
            organization.id.setValue(id, true);
        }

        String description =
            ifcOrganization.getDescription() != null ? ifcOrganization.getDescription().getStringValue() :
            null;

        if (description != null) {
            organization.description.setValue(description, true);
        }

        return organization;
    }

    /**
     * Only the first shell is checked for a style.
     */
    private MaterialInfo importMaterialInfo(IFCSHELL_VECTOR ifcBuildingRepresentationItems)
    {
        MaterialInfo materialInfo = null;

        if (ifcBuildingRepresentationItems != null && !ifcBuildingRepresentationItems.isEmpty()) {
            IFCTOPOLOGICALREPRESENTATIONITEM representationItem =
                (IFCTOPOLOGICALREPRESENTATIONITEM)(Object)ifcBuildingRepresentationItems.firstElement();

            materialInfo = findMaterial(representationItem);
        }
        return materialInfo;
    }

    /**
     * Iterates Styled Items and their underlying Surface Styles to find a
     * MaterialInfo instance that is better than the color that was presumed
     * before.
     */
    private MaterialInfo findMaterial(IFCREPRESENTATIONITEM ifcrepresentationitem) {
        // A styled item's own styles come first. Otherwise the styled items pointing at this item
        // are tried in order until one gives a MaterialInfo.
        MaterialInfo mi = null;
        if (ifcrepresentationitem instanceof IFCSTYLEDITEM) {
            mi = readStyledItemMaterial((IFCSTYLEDITEM) ifcrepresentationitem);
        }
        // get styles applied to this representation item
        IFCSTYLEDITEM_VECTOR afcstyleditem_vector = ifcrepresentationitem
                .getStyledByItem();

        // StyledByItem is the inverse list of styled items that reference this representation
        // item.
        if (mi == null && afcstyleditem_vector != null && !afcstyleditem_vector.isEmpty()) {
            Iterator sis = afcstyleditem_vector.iterator();
            while (sis.hasNext()) {
                IFCSTYLEDITEM ifcstyleditem = (IFCSTYLEDITEM) sis.next();

                mi = readStyledItemMaterial(ifcstyleditem);
                if (mi != null) {
                    break;
                }
            }
        }
        return mi;
    }

    /**
     * Returns a MaterialInfo from the first surface shading style found among the styled item's
     * assignments, or null when there is none.
     */
    private MaterialInfo readStyledItemMaterial(IFCSTYLEDITEM ifcstyleditem) {
        IFCPRESENTATIONSTYLEASSIGNMENT_VECTOR apresentationstyleassignment =
                ifcstyleditem.getStyles();
        MaterialInfo mi = null;

        if (apresentationstyleassignment != null && !apresentationstyleassignment.isEmpty()) {
            for (Iterator it = apresentationstyleassignment.iterator(); it.hasNext();) {
                IFCPRESENTATIONSTYLEASSIGNMENT ifcpresentationstyleassignment =
                        (IFCPRESENTATIONSTYLEASSIGNMENT) it.next();
                IFCPRESENTATIONSTYLESELECT_VECTOR apresentationstyleselect =
                        ifcpresentationstyleassignment.getStyles();
                if (apresentationstyleselect != null) {
                    for (Iterator pstit = apresentationstyleselect.iterator();
                            pstit.hasNext();) {
                        IFCPRESENTATIONSTYLESELECT ifcpresentationstyleselect =
                                (IFCPRESENTATIONSTYLESELECT) pstit.next();

                        if (ifcpresentationstyleselect instanceof IFCSURFACESTYLE) {
                            IFCSURFACESTYLE ifcsurfacestyle =
                                    (IFCSURFACESTYLE) ifcpresentationstyleselect;
                            IFCSURFACESTYLEELEMENTSELECT_VECTOR pssse =
                                    ifcsurfacestyle.getStyles();
                            if (pssse != null) {
                                for (Object pssse_element : pssse) {
                                    // Rendering styles are shading styles too, so both reach this
                                    // branch, and only renderings add transparency.
                                    if (pssse_element instanceof IFCSURFACESTYLESHADING) {
                                        IFCSURFACESTYLESHADING surface =
                                                (IFCSURFACESTYLESHADING) pssse_element;
                                        IFCCOLOURRGB affcolorrgb = surface.getSurfaceColour();
                                        // Plain shading styles are opaque.
                                        float transparency = 0.0f;
                                        if (surface instanceof IFCSURFACESTYLERENDERING) {
                                            IFCSURFACESTYLERENDERING rendering =
                                                    (IFCSURFACESTYLERENDERING) surface;
                                            transparency =
                                                    (float) normalisedRatioOrDefault(
                                                            rendering.getTransparency(), 0.0);

                                            // A transparency of exactly 1 is stored as 0, so fully
                                            // transparent styles import as opaque.
                                            if (transparency == 1) {
                                                transparency = 0.0f;
                                            }
                                        }
                                        // Missing colour components default to 0.5, so a colour
                                        // with only red set to 1 becomes (1, 0.5, 0.5).
                                        mi = new MaterialInfo(
                                                (float) normalisedRatioOrDefault(
                                                        affcolorrgb.getRed(), 0.5),
                                                (float) normalisedRatioOrDefault(
                                                        affcolorrgb.getGreen(), 0.5),
                                                (float) normalisedRatioOrDefault(
                                                        affcolorrgb.getBlue(), 0.5), transparency,
                                                0.0f);
                                        // Equal MaterialInfo values share one cached instance
                                        // across the import.
                                        MaterialInfo mi2 = (MaterialInfo) cache.get(mi);
                                        if (mi2 != null) {
                                            mi = mi2;
                                        } else {
                                            cache.put(mi, mi);
                                        }

                                        return mi;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * This is public method from StepInterface. It returns geometry object of
     * required type for a given class id.
     *
     * @param classId      product id
     * @param owner        product owning geometry
     * @param requiredType required geometry type {@link Extrusion} or {@link BoundingBox}.
     * @return geometry object
     */
    @Override
    public GEntity getProductShape(String classId, SEntity owner, Class requiredType) {
        // Looks up the product by id, builds a shape of the required type from its
        // representations, and discards invalid results. Exceptions are printed and give null.
        GEntity shape = null;
        try {
            // Ids not present in the STEP table give null without an error.
            if (stepModel.getIdToInstances().containsKey(classId)) {
                // get step representation of product
                IFCPRODUCT ifcproduct = (IFCPRODUCT) stepModel.getIdToInstances().get(classId);
                if (ifcproduct != null) {
                    // get geometry of product
                    IFCREPRESENTATION_VECTOR av = getRepresentations(ifcproduct);
                    if (av == null) {
                        return null;
                    }

                    // create shape
                    shape = createShape(av, owner, requiredType);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Invalid geometry is logged and dropped rather than returned.
        if (shape != null && !shape.isValid()) {
            logger.error("Invalid geometry not used: {}", classId);
            shape = null;
        }
        return shape;
    }

    /**
     * create shape
     */
    private GEntity createShape(IFCREPRESENTATION_VECTOR av, SEntity entity, Class requiredType) {
        // Prefers the Body representation. Otherwise the shape representations are tried in order
        // until one produces geometry, and the existing entity geometry is offered for reuse each
        // time.
        GEntity retVal = null;
        // first look for primary geometry, then accept other geometry
        IFCSHAPEREPRESENTATION ifcshaperepresentation = findBodyRepresentation(av);
        // takeExistingGeometry is called before each attempt, so the reused geometry is reset or
        // deleted every time.
        if (ifcshaperepresentation != null) {
            retVal = createShapeGeometry(ifcshaperepresentation, entity, requiredType,
                    takeExistingGeometry(entity));
        }
        // accept other geometry
        for (Enumeration e = av.elements(); e.hasMoreElements() && (retVal == null);) {
            // When the Body representation failed, it is tried again here along with the others,
            // because the loop starts at the first entry.
            Object obj = e.nextElement();
            if (obj instanceof IFCSHAPEREPRESENTATION) {
                ifcshaperepresentation = (IFCSHAPEREPRESENTATION) obj;
                retVal = createShapeGeometry(ifcshaperepresentation, entity, requiredType,
                        takeExistingGeometry(entity));
            }
        }
        // cache owner of the shape representation that produced the geometry
        if (retVal != null && !(retVal instanceof MappedGeometry)) {
            // The representation that produced the geometry is the one cached. A MappedGeometry
            // result is not cached, so later mapped items do not point at another mapping.
            if (ifcshaperepresentation != null) {
                elementCache.put(ifcshaperepresentation, entity);
            }
        }
        return retVal;
    }

    /**
     * reuse existing geometry if possible
     */
    private GEntity takeExistingGeometry(SEntity entity) {
        // Valid geometry is kept for reuse with its transformation reset. Invalid geometry is
        // unrelated from the entity and deleted, and null is returned.
        GEntity geometry = ((entity != null) ? entity.getGeometry() : null);
        if (geometry != null) {
            // Resetting the transformation makes the builders start from identity instead of
            // stacking transformations.
            if (geometry.isValid()) {
                // reuse geometry
                geometry.setTransformation(IDENT);
            } else {
                // delete invalid geometry
                entity.unrelate(SHasGeometry.class, geometry);
                // The relation is removed before deletion, so the entity no longer points at
                // deleted geometry.
                geometry.delete();
                geometry = null;
            }
        }
        return geometry;
    }

    /**
     * A product can have several geometric representations. This finds the
     * shape representation identified as "Body", which is used in priority.
     */
    private IFCSHAPEREPRESENTATION findBodyRepresentation(IFCREPRESENTATION_VECTOR av) {

        // look for primary geometry
        for (Object aV : av) {
            // The identifier must be exactly Body, including case. The first match is returned.
            if (aV instanceof IFCSHAPEREPRESENTATION) {
                IFCLABEL ifclabel = ((IFCSHAPEREPRESENTATION) aV)
                        .getRepresentationIdentifier();
                if (ifclabel != null && "Body".equals(ifclabel.getStringValue())) {
                    return (IFCSHAPEREPRESENTATION) aV;
                }
            }
        }

        return null;
    }

    /**
     * create product geometry
     */
    private GEntity createShapeGeometry(IFCSHAPEREPRESENTATION ifcshaperepresentation,
            SEntity entity, Class requiredType, GEntity geometry) {
        // Selects a builder by representation type. Brep and SurfaceModel share the boundary
        // builder, MappedRepresentation goes to the mapped builder, GeometricSet goes to the curve
        // builder unless the identifier is Symbol, and anything else goes through the item
        // builder. Exceptions are printed and give null.
        GEntity retVal = null;

        // A representation without items produces no geometry.
        IFCREPRESENTATIONITEM_VECTOR av = ifcshaperepresentation.getItems();

        if (av != null) {
            String s = null;
            try {
                // The type name is compared without case.
                s = convertLabelToString(ifcshaperepresentation.getRepresentationType());
                if (s == null) {
                    // process items
                    retVal = createItemsGeometry(entity, av, requiredType, geometry);
                } else if ("Brep".equalsIgnoreCase(s)) {
                    // process internal representation type
                    retVal = buildBoundaryRepresentation(av, geometry);
                } else if ("SurfaceModel".equalsIgnoreCase(s)) {
                    // process internal representation type
                    retVal = buildBoundaryRepresentation(av, geometry);
                } else if ("MappedRepresentation".equalsIgnoreCase(s)) {
                    // process internal representation type
                    retVal = createMappedGeometry(entity, av, geometry);
                } else if ("GeometricSet".equalsIgnoreCase(s)) {
                    // Symbol geometric sets are skipped and give null, so other representations
                    // get a chance in createShape.
                    IFCLABEL ifcolabel = ifcshaperepresentation.getRepresentationIdentifier();
                    String ifcolabel2 = "";
                    if (ifcolabel != null) {
                        ifcolabel2 = ifcolabel.getStringValue();
                    }
                    //filter symbol maps
                    if ("Symbol".compareToIgnoreCase(ifcolabel2) != 0) {
                        retVal = createGeometricSetGeometry(av, geometry);
                    }
                } else {
                    // process items
                    retVal = createItemsGeometry(entity, av, requiredType, geometry);
                }
            } catch (Exception e) {
                // A failing representation yields null, which lets createShape try the next one.
                e.printStackTrace();
            }
        }
        return retVal;
    }

    /**
     * Turns each curve of the geometric sets into an extrusion with a circular profile along the
     * filleted curve. Points and surfaces add nothing. One shape is returned alone and several
     * become a MultiGeometry.
     */
    private GEntity createGeometricSetGeometry(Vector vector, GEntity geometry) {
        ArrayList shapes = new ArrayList();

        MaterialInfo mi = null;
        for (Object aVector1 : vector) {
            IFCREPRESENTATIONITEM ifcrepresentationitem = (IFCREPRESENTATIONITEM) aVector1;

            if (ifcrepresentationitem instanceof IFCGEOMETRICSET) {
                IFCGEOMETRICSET ifcgeometricset = (IFCGEOMETRICSET) ifcrepresentationitem;
                Iterator iterator = ifcgeometricset.getElements().iterator();
                while (iterator.hasNext()) {
                    Object obj = iterator.next();

                    // Points and surfaces add nothing.
                    if (obj instanceof IFCPOINT) {
                        // points are skipped
                    } else if (obj instanceof IFCCURVE) {
                        IFCCURVE ifccurve = (IFCCURVE) obj;

                        // Curves are read in their own direction.
                        Point[] p = getCurvePoints(ifccurve, true);

                        // The tube radius grows with the size of the curve, between 1 and 10.
                        double radius = computeProfileRadius(p);
                        Point[] filletedRoute = filletRoute(p, radius);

                        Extrusion se = new Extrusion();
                        se.route.setValue(filletedRoute);

                        // A new circle profile named Default is built for each curve, so each tube
                        // has its own profile.
                        ParametricProfile profile =
                                ProfileFactory.createCircleProfile("Default", null,
                                        new Double(radius));
                        se.profile.setValue(profile);
                        shapes.add(se);

                        //create material info
                        if (mi == null) {
                            // The first curve that has a style sets the material for the whole
                            // set.
                            mi = findMaterial(ifccurve);
                        }
                    } else if (obj instanceof IFCSURFACE) {
                    }
                }
            }
        }

        GEntity retGeo = null;
        // Without any curves the result is null.
        if (shapes.size() == 1) {
            retGeo = (GEntity) shapes.get(0);
        } else if (shapes.size() > 1) {
            retGeo = new MultiGeometry(shapes);
        }

        //set material info
        if (retGeo != null && mi != null) {
            retGeo.setImportedMaterialInfo(mi);
        }

        return retGeo;
    }

    /**
     * Radius for a tube along the given points: one twentieth of the bounding box diagonal, capped
     * at 10 and at least 1.
     */
    private double computeProfileRadius(Point[] p) {
        Point bbMin = new Point(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
        Point bbMax = new Point(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
        for (Point aP : p) {
            bbMin.x = (aP.x < bbMin.x) ? aP.x : bbMin.x;
            bbMin.y = (aP.y < bbMin.y) ? aP.y : bbMin.y;
            bbMin.z = (aP.z < bbMin.z) ? aP.z : bbMin.z;
            bbMax.x = (aP.x > bbMax.x) ? aP.x : bbMax.x;
            bbMax.y = (aP.y > bbMax.y) ? aP.y : bbMax.y;
            bbMax.z = (aP.z > bbMax.z) ? aP.z : bbMax.z;
        }

        // For example, a 100 diagonal gives 5, a 1000 diagonal gives 50 capped to 10, and a 10
        // diagonal gives 0.5 raised to 1.
        double min = 10;
        double dl = bbMin.distance(bbMax) / 20;
        min = (min < dl) ? min : dl;

        return Math.max(min, 1);
    }

    /**
     * create product geometry from items
     */
    private GEntity createItemsGeometry(SEntity entity, IFCREPRESENTATIONITEM_VECTOR av,
            Class requiredType, GEntity geometry) {
        // Builds geometry from a representation's items according to the required type. Extrusion
        // requests collect every solid into one shape or a MultiGeometry, while other requests
        // keep the last matching item. The existing geometry is reused slot by slot for a
        // MultiGeometry, or only for the first item otherwise.
        ArrayList shapes = null;
        Iterator mlt = null;
        GEntity retVal = null;
        // Slot-by-slot reuse needs an existing MultiGeometry and more than one item.
        boolean multi = (geometry instanceof MultiGeometry) && av.size() > 1;
        // create iterator for multi geometry
        if (multi) {
            mlt = ((MultiGeometry) geometry).getGeometries().iterator();
        }
        // reuse geometry instance
        if (geometry != null) {
            // The reused geometry is detached from its origin and reset to identity before being
            // rebuilt.
            geometry.origin.setValue(null, true);
            geometry.setTransformation(IDENT);
        }
        // build geometry
        for (Enumeration en = av.elements(); en.hasMoreElements();) {
            // Each item starts without reusable geometry unless a slot or the first-item geometry
            // is available.
            GEntity tmpGeom = null;
            // reuse geometry instance for multi geometry
            if (multi) {
                if (mlt.hasNext()) {
                    tmpGeom = (GEntity) mlt.next();
                }
            } else {
                // use geometry instance only for first representation item
                tmpGeom = geometry;
                geometry = null;
            }
            // delete invalid geometry
            if (tmpGeom != null && !tmpGeom.isValid()) {
                // Invalid reusable geometry is deleted and the builders create fresh objects
                // instead.
                tmpGeom.delete();
                tmpGeom = null;
            }
            // process representation item
            GEntity enshape = null;
            // Items are taken in file order, so shapes and reuse slots line up by position.
            IFCREPRESENTATIONITEM item = (IFCREPRESENTATIONITEM) en.nextElement();

            // check if it is a boolean expression
            if (requiredType == Extrusion.class && item instanceof IFCCSGSOLID) {

                // For extrusion requests, a CSG solid whose tree root is a boolean result is
                // replaced by that result and built as a CSG solid below.
                IFCCSGSOLID csg = (IFCCSGSOLID) item;
                IFCCSGSELECT csgt = csg.getTreeRootExpression();
                if (csgt instanceof IFCBOOLEANRESULT) {
                    item = (IFCREPRESENTATIONITEM) csgt;
                }
            }

            // Boolean results and swept area solids are built only for extrusion requests. Swept
            // disk solids are built for any request.
            if (item instanceof IFCBOOLEANRESULT && requiredType == Extrusion.class) {
                enshape = createBooleanResult((tmpGeom instanceof CSGSolid) ? (CSGSolid) tmpGeom
                        : null, (IFCBOOLEANRESULT) item);
            }
            // create swept area solid
            else if (item instanceof IFCSWEPTAREASOLID && requiredType == Extrusion.class) {
                // Reuse needs the slot to already be an Extrusion. Anything else is replaced by a
                // new one.
                enshape = createSweptAreaSolid((tmpGeom instanceof Extrusion) ? (Extrusion) tmpGeom
                        : null, (IFCSWEPTAREASOLID) item);
            } else if (item instanceof IFCSWEPTDISKSOLID) {
                // No requiredType test here, so swept disk solids appear in bounding box and
                // boundary requests as well.
                enshape = createSweptDiskSolid(
                        (tmpGeom instanceof Extrusion) ? (Extrusion) tmpGeom : null,
                        (IFCSWEPTDISKSOLID) item);
            } else if (item instanceof IFCBOUNDINGBOX && requiredType == BoundingBox.class) {
                // create b-box
                enshape = getBoundingBox((IFCBOUNDINGBOX) item, tmpGeom);
            } else if (requiredType == Extrusion.class &&
                    ((item instanceof IFCSHELLBASEDSURFACEMODEL) || (item instanceof IFCFACETEDBREP) ||
                            (item instanceof IFCFACEBASEDSURFACEMODEL))) {
                // build boundary
                enshape = buildBoundaryRepresentation(av, geometry);
            } else {
                // Items that match no builder for this request are skipped and take no position in
                // the shape list.
                continue;
            }

            // An extrusion whose composite profile has several outer curves also gets one
            // extrusion per sub-profile, each with the same transformation, route and material.
            if (enshape instanceof Extrusion) {
                Extrusion se = (Extrusion) enshape;
                Object profile = se.profile.getValue();
                if (profile instanceof CompositeProfile) {
                    CompositeProfile cp = (CompositeProfile) profile;
                    // The split extrusions go into shapes before the original one is added below,
                    // so the original is in the list as well.
                    if (cp.hasManyOuterCurves()) {
                        if (shapes == null) {
                            shapes = new ArrayList();
                        }
                        Profile[] ps = cp.getProfiles();
                        for (Profile p : ps) {
                            // Each copy uses the original route's outer curve.
                            Extrusion sc = new Extrusion();
                            sc.setTransformation(se.getTransformation());
                            sc.profile.setValue(p);
                            sc.route.setValue(se.route.getOuterCurve());
                            sc.setImportedMaterialInfo(se.getImportedMaterialInfo());
                            shapes.add(sc);
                        }
                    }
                }
            }
            // create multisolid from multiple  shapes
            if (requiredType == Extrusion.class) {
                // The first shape is held alone. A second one moves both into the list, and later
                // ones are appended.
                if (retVal == null) {
                    retVal = enshape;
                } else if (shapes == null) {
                    shapes = new ArrayList();
                    shapes.add(retVal);
                    shapes.add(enshape);
                } else {
                    shapes.add(enshape);
                }
            } else {
                retVal = enshape;
            }
        }
        // Shapes with the same transformed geometry hash are removed before the MultiGeometry is
        // built.
        removeDuplicateGeometries(shapes);
        // create multiple sub solids geometry
        if (requiredType == Extrusion.class && shapes != null && shapes.size() > 1) {
            // Several remaining shapes become one MultiGeometry, reusing the existing one when it
            // is a MultiGeometry.
            retVal = createMultiGeometry(entity, shapes, geometry);
        }

        return retVal;
    }

    /**
     * Replaces each sharp interior corner with two points, radius back along the incoming segment
     * and radius forward along the outgoing one. Routes of two points or fewer are returned
     * unchanged.
     */
    private Point[] filletRoute(Point[] p, double radius) {
        // For example, (0,0), (100,0), (100,100) with radius 5 becomes (0,0), (95,0), (100,5),
        // (100,100).
        if (p.length > 2) {
            Vector3d v1 = new Vector3d();
            Vector3d v2 = new Vector3d();
            ArrayList fp = new ArrayList(p.length);
            fp.add(p[0]);
            // The first and last points are always kept, and only interior corners are examined.
            for (int i = 1; i < p.length - 1; i++) {
                boolean insertFilet = false;
                v1.sub(p[i], p[i - 1]);
                v2.sub(p[i + 1], p[i]);
                double l1 = v1.length();
                double l2 = v2.length();
                // Segments of length radius or less are never cut, so short segments keep their
                // corner.
                if (l1 > radius && l2 > radius) {
                    v1.scale(1 / l1);
                    v2.scale(1 / l2);
                    double dot = v1.dot(v2);
                    // The corner is cut when the turn between the unit segments exceeds 45
                    // degrees. A 90 degree turn has dot 0 and acos pi/2, so it is cut.
                    insertFilet = Math.abs(Math.acos(dot)) > (Math.PI / 4);
                }

                if (insertFilet) {
                    Point q1 = new Point();
                    Point q2 = new Point();
                    // q1 lies radius back from the corner along the incoming segment, and q2 lies
                    // radius forward along the outgoing one.
                    q1.scaleAdd(-radius, v1, p[i]);
                    q2.scaleAdd(radius, v2, p[i]);
                    fp.add(q1);
                    fp.add(q2);
                } else {
                    fp.add(p[i]);
                }
            }
            fp.add(p[p.length - 1]);
            p = (Point[]) fp.toArray(new Point[fp.size()]);
        }
        return p;
    }

    /**
     * create geometry for mapped item
     *
     * @param owner
     * @param av     vector of mapped items
     * @param retVal geometric representation
     * @return mapped geometry
     */
    private GEntity createMappedGeometry(Entity owner, IFCREPRESENTATIONITEM_VECTOR av,
            GEntity retVal) {
        // Each mapped item is loaded into its own geometry, reusing the existing MultiGeometry's
        // parts in order when there are several items. One result is returned alone and several
        // are combined.
        GEntity resp = null;
        ArrayList shapes = new ArrayList();
        // When every mapped item is a GeometricSet mapping, all are used. Otherwise GeometricSet
        // mappings are skipped.
        boolean useGEOMSET = areMappedItemsUsable(av);
        // Only several items with an existing MultiGeometry get slot-by-slot reuse. Otherwise
        // every item is offered the same geometry to reuse.
        if (av.size() > 1 && (retVal instanceof MultiGeometry)) {
            Iterator mlt = ((MultiGeometry) retVal).getGeometries().iterator();
            for (Enumeration en = av.elements(); en.hasMoreElements();) {
                IFCMAPPEDITEM ifcmappeditem = (IFCMAPPEDITEM) en.nextElement();
                // Items are cast to IFCMAPPEDITEM, since a MappedRepresentation holds only mapped
                // items.
                if ((useGEOMSET) || !isGeometricSetMapping(ifcmappeditem)) {
                    GEntity mappedShape = (mlt
                            .hasNext()) ? (GEntity) mlt.next() : null;
                    GEntity tmpRetVal = loadMappedItem(owner, ifcmappeditem,
                            mappedShape);
                    if (tmpRetVal != null) {
                        shapes.add(tmpRetVal);
                    }
                }

            }

        } else {
            // In this branch every item receives the same reuse geometry.
            for (Enumeration en = av.elements(); en.hasMoreElements();) {
                IFCMAPPEDITEM ifcmappeditem = (IFCMAPPEDITEM) en.nextElement();
                if ((useGEOMSET) || !isGeometricSetMapping(ifcmappeditem)) {
                    GEntity tmpRetVal = loadMappedItem(owner, ifcmappeditem,
                            retVal);
                    if (tmpRetVal != null) {
                        shapes.add(tmpRetVal);
                    }
                }

            }
        }
        // Duplicate results are removed by hash before combining.
        removeDuplicateGeometries(shapes);
        if (shapes.size() == 1) {
            resp = (GEntity) shapes.get(0);
        } else if (shapes.size() > 1) {
            resp = createMultiGeometry(owner, shapes, retVal);
        }

        return resp;
    }

    /**
     * Checks whether the items are not empty and every mapped item among them
     * is a GeometricSet mapping, in which case GeometricSet mappings are used.
     */
    private boolean areMappedItemsUsable(IFCREPRESENTATIONITEM_VECTOR av) {
        for (Object a : av) {
            IFCREPRESENTATIONITEM ifcrepresentationitem = (IFCREPRESENTATIONITEM) a;
            if ((ifcrepresentationitem instanceof IFCMAPPEDITEM) &&
                !isGeometricSetMapping((IFCMAPPEDITEM) ifcrepresentationitem)) {
                return false;
            }
        }

        // An empty vector is reported as not usable.
        return !av.isEmpty();
    }

    /**
     * checks whether this is a *GEOMETRICSET* mapping.
     *
     * @param ifcMappedItem mapped item
     * @return {@code true} if mapped item is a GEOMETRICSET type mapping
     */
    private boolean isGeometricSetMapping(IFCMAPPEDITEM ifcMappedItem) {
        // A mapping without a source is not a GeometricSet mapping. The type must equal
        // GeometricSet exactly, including case.
        IFCREPRESENTATIONMAP representationMap = ifcMappedItem.getMappingSource();
        if (representationMap != null) {
            return "GeometricSet".equals(convertLabelToString(
                    representationMap.getMappedRepresentation().getRepresentationType()));

        }

        return false;
    }

    /**
     * Removes duplicate geometries from the geometry list.
     */
    private static void removeDuplicateGeometries(ArrayList<GEntity> shapes) {
        if (shapes != null && shapes.size() > 1) {
            HashSet<Long> seenHashes = new HashSet<>();
            for (Iterator<GEntity> i = shapes.iterator(); i.hasNext();) {
                GEntity geometry = i.next();
                // Geometries are compared by their transformed geometry hash, and the first of
                // each hash is kept in list order.
                Long geometryHash = geometry.getTransformedGeometryHashValue();
                if (!seenHashes.contains(geometryHash)) {
                    seenHashes.add(geometryHash);
                } else {
                    i.remove();
                }
            }
        }
    }

    /**
     * Flattens nested MultiGeometries, replaces any part the geometry cache already holds an
     * original for with a MappedGeometry of that original, and puts the parts into the reused or a
     * new MultiGeometry.
     */
    private GEntity createMultiGeometry(
        Entity source, ArrayList<GEntity> geoms, GEntity reuseGeom)
    {
        // Nested MultiGeometries are flattened first, so the cache lookup below sees their parts.
        flattenMultiGeometries(geoms);
        ListIterator<GEntity> iter = geoms.listIterator();
        while (iter.hasNext()) {
            GEntity geom = iter.next();
            // The cache returns the original for a geometry equal to one already loaded.
            GEntity origGeom =
                Java3dPlugin.getInstance().getGeometryCache().getGEntity(geom);
            // The duplicate is deleted and replaced by a mapping of the original that keeps the
            // duplicate's transformation and material.
            if (origGeom != null && origGeom != geom) {
                TransformationMatrix tm = geom.getTransformation();
                MaterialInfo mi = geom.getImportedMaterialInfo();
                geom.delete();
                geom = new MappedGeometry(source, origGeom);
                geom.setImportedMaterialInfo(mi);
                geom.setTransformation(tm);
                iter.set(geom);
            }
        }

        final MultiGeometry mGeom;
        // Reusing the existing MultiGeometry keeps references to it valid. Its list of parts is
        // replaced.
        if (reuseGeom instanceof MultiGeometry) {
            mGeom = (MultiGeometry) reuseGeom;
            mGeom.setGeometries(geoms);
        }
        else {
            mGeom = new MultiGeometry(geoms);
        }
        return mGeom;
    }

    /**
     * Replaces each MultiGeometry in the list with its parts, premultiplying each part's
     * transformation by the parent's when that is not identity.
     */
    private void flattenMultiGeometries(ArrayList<GEntity> geoms)
    {
        ListIterator<GEntity> iter = geoms.listIterator();
        while (iter.hasNext()) {
            GEntity geom = iter.next();
            // Only one level is flattened: parts inserted through ListIterator.add are not
            // returned by next, so a MultiGeometry nested two levels deep stays.
            if (geom instanceof MultiGeometry) {
                iter.remove();
                MultiGeometry mg = (MultiGeometry) geom;
                TransformationMatrix tm = mg.getTransformation();
                for (GEntity sg : mg.getGeometries()) {
                    // Parts of an identity-transformed parent keep their own transformations.
                    if (!tm.isIdentity()) {
                        TransformationMatrix gtm = sg.getTransformation();
                        gtm.mul(tm, gtm);
                        sg.setTransformation(gtm);
                    }
                    // Parts are inserted where the parent was, keeping their order.
                    iter.add(sg);
                }
            }
        }
    }

    /**
     * Loads the mapped shape and places it. The final transformation is the mapping target times
     * the geometry's own transformation times the mapping origin. Errors are logged with the STEP
     * line reference and the reuse geometry is returned.
     */
    private GEntity loadMappedItem(Entity source, IFCMAPPEDITEM mappedItem, GEntity reuseGeom)
    {
        // A missing mapping source throws inside the try, which is logged and returns the reuse
        // geometry unchanged.
        IFCREPRESENTATIONMAP mappingSource = mappedItem.getMappingSource();
        try {
            IFCREPRESENTATION mappedRep = mappingSource.getMappedRepresentation();
            if (mappedRep instanceof IFCSHAPEREPRESENTATION) {
                IFCSHAPEREPRESENTATION shape = (IFCSHAPEREPRESENTATION) mappedRep;
                // The reuse geometry is reset to identity so the mapping transformations are not
                // applied twice.
                if (reuseGeom != null) {
                    reuseGeom.setTransformation(IDENT);  // reset
                }
                // The result may be a new object, for example a MappedGeometry of a cached owner.
                reuseGeom = loadShapeRepresentation(source, shape, reuseGeom);
                if (reuseGeom != null) {
                    // The mapped item's own style overrides the material found in the mapped
                    // shape.
                    MaterialInfo mi = findMaterial((IFCREPRESENTATIONITEM) mappedItem);
                    if (mi != null) {
                        reuseGeom.setImportedMaterialInfo(mi);
                    }

                    // The mapping origin is the placement of the mapped representation inside its
                    // map.
                    TransformationMatrix tm = getCoordinateSystem(mappingSource.getMappingOrigin());
                    TransformationMatrix gtm = reuseGeom.getTransformation();
                    // A new MappedGeometry has identity, so its source's transformation is used as
                    // the starting point instead.
                    if (gtm.isIdentity() && reuseGeom instanceof MappedGeometry) {
                        gtm = ((MappedGeometry) reuseGeom).getSource().getTransformation();
                    }
                    // mul(tm) composes gtm times origin, in that order.
                    gtm.mul(tm);

                    // The target operator, with axes and scale, is applied last, outermost.
                    tm = createTransformationMatrix(mappedItem.getMappingTarget());
                    tm.mul(gtm);
                    reuseGeom.setTransformation(tm);
                }
            }
        }
        catch (Exception ex) {
            // The geometry as it stands is returned after a failure, which may leave it partly
            // transformed.
            logger.error("Problem in importing the mappedItem on line {}", mappedItem.getReference(), ex);
        }
        return reuseGeom;
    }

    
    /**
     * Reuses geometry already built for the same shape representation through a MappedGeometry of
     * its owner. Otherwise it builds the shape as an extrusion, then a boundary representation,
     * then a bounding box, stopping at the first that works.
     */
    private GEntity loadShapeRepresentation(Entity source, IFCSHAPEREPRESENTATION shape,
        GEntity reuseGeom)
    {
        // Starts as null, so the cache lookup decides whether a build is needed.
        GEntity geom = null;
        // elementCache is filled by createShape, so only shapes already used directly by a product
        // are found here.
        SEntity row = (SEntity) elementCache.get(shape);
        if (row != null) {
            GEntity srcGeom = row.getGeometry();
            if (srcGeom != null) {
                geom = new MappedGeometry(source, srcGeom);
                mappedGeometryCount++;
            }
        }
        // Without a cached owner the shape is built here, and this build is not cached.
        if (geom == null) {
            // Try each geometry type in turn until one produces a geometry.
            Class[] temp = {Extrusion.class, BoundaryRepresentation.class, BoundingBox.class};
            int k = 0;
            while ((k < temp.length) && (geom == null)) {
                geom = createShapeGeometry(shape, (SEntity) source, temp[k], reuseGeom);
                ++k;
            }
        }
        return geom;

    }

    /**
     * Builds door or window geometry from the product's style. It also adds, into objIds, the
     * guids of other products of the same type relation whose height and width match within 1e-3.
     * Failures are printed and give null.
     */
    private GEntity findStyledGeometry(String id, Collection objIds, SEntity source)
    {
        // Elements that are decomposed into children are skipped
        if (hasDecomposition(id, source)) {
            return null;
        }
        
        // Stays null when the product has no door or window style.
        GEntity styledGeom = null;

        // Exceptions, including a class cast when a door style defines a window, are printed and
        // give null.
        try {
            if (stepModel.getIdToInstances().containsKey(id)) {

                IFCPRODUCT instance = (IFCPRODUCT) stepModel.getIdToInstances().get(id);
                if (instance != null) {
                    // Only type relations are examined. Property relations are skipped.
                    Vector defSelects = instance.getIsDefinedBy();

                    if (defSelects != null) {
                        for (Object defSelsObj : defSelects) {
                            if (defSelsObj instanceof IFCRELDEFINESBYTYPE) {
                                IFCRELDEFINESBYTYPE defObj = (IFCRELDEFINESBYTYPE) defSelsObj;

                                IFCTYPEOBJECT obj = defObj.getRelatingType();
                                if (obj != null) {
                                    // The product is assumed to be a door when the style is a door
                                    // style.
                                    if (obj instanceof IFCDOORSTYLE) {
                                        IFCDOORSTYLE style = (IFCDOORSTYLE) obj;
                                        styledGeom = doorWindowStyleHelper.buildDoor(
                                            (IFCDOOR) instance,
                                            style);
                                        
                                    }
                                    else if (obj instanceof IFCWINDOWSTYLE) {
                                        IFCWINDOWSTYLE style = (IFCWINDOWSTYLE) obj;
                                        styledGeom = doorWindowStyleHelper.buildWindow(
                                            (IFCWINDOW) instance,
                                            style);
                                    }
                                }
                                // Check if we have other instances to add
                                if (styledGeom != null) {
                                    // Sharing is only considered when the style produced geometry.
                                    Vector objects2share = defObj.getRelatedObjects();
                                    if (objects2share != null) {
                                        for (Object otherSelsObj : objects2share) {
                                            if (otherSelsObj instanceof IFCDOOR) {
                                                // We compare the dimensions of the origin
                                                // and proposed elements.
                                                IFCDOOR fromObj = (IFCDOOR) instance;
                                                // Missing dimensions default to 0 for the source and
                                                // 1 for the other product. Two products both missing
                                                // a dimension differ by 1, above the tolerance, so
                                                // they never match.
                                                IFCDOOR otherObj = (IFCDOOR) otherSelsObj;
                                                // Compare height and width with a small tolerance
                                                if (Math
                                                    .abs(lengthOrDefault(fromObj.getOverallHeight(),
                                                        0d)
                                                        - lengthOrDefault(
                                                            otherObj.getOverallHeight(), 1d)) < 1e-3
                                                    && Math
                                                        .abs(lengthOrDefault(fromObj
                                                            .getOverallWidth(), 0d)
                                                            - lengthOrDefault(otherObj
                                                                .getOverallWidth(), 1d)) < 1e-3) {
                                                    // The source's own guid is left out, so it never
                                                    // maps its geometry to itself.
                                                    String otherId = otherObj.getGuid();
                                                    if (id.compareTo(otherId) != 0) {
                                                        objIds.add(otherId);
                                                    }
                                                }
                                            }
                                            else if (otherSelsObj instanceof IFCWINDOW) {
                                                // We compare the dimensions of the origin
                                                // and proposed elements.
                                                IFCWINDOW fromObj = (IFCWINDOW) instance;
                                                IFCWINDOW otherObj = (IFCWINDOW) otherSelsObj;
                                                // Compare height and width with a small tolerance
                                                if (Math
                                                    .abs(lengthOrDefault(fromObj.getOverallHeight(),
                                                        0d)
                                                        - lengthOrDefault(
                                                            otherObj.getOverallHeight(), 1d)) < 1e-3
                                                    && Math
                                                        .abs(lengthOrDefault(fromObj
                                                            .getOverallWidth(), 0d)
                                                            - lengthOrDefault(otherObj
                                                                .getOverallWidth(), 1d)) < 1e-3) {
                                                    String otherId =
                                                        otherObj
                                                            .getGuid();
                                                    if (id.compareTo(otherId) != 0) {
                                                        objIds.add(otherId);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return (styledGeom);
    }

    private boolean hasDecomposition(String id, SEntity def)
    {
        Set decompChilds = new TreeSet();
        // Depth 1: only direct SDecomposes partners count.
        def.getRelated(SDecomposes.class, true, SEntity.class, 1, decompChilds);
        return (!decompChilds.isEmpty());
    }

    
    /**
     * Converts a curve into points, reversed when senseAgreement is false for polylines, lines and
     * trimmed curves. Composite curves join their segments using each segment's sense. Full
     * circles and ellipses come back as point rings, and unsupported curve kinds give null.
     */
    Point[] getCurvePoints(IFCCURVE curve, boolean senseAgreement)
    {
        Point[] points = null;

        // Polylines map point for point, so the result has as many points as the file.
        if (curve instanceof IFCPOLYLINE) {
            IFCPOLYLINE polyline = (IFCPOLYLINE) curve;
            IFCCARTESIANPOINT_VECTOR ifcPoints = polyline.getPoints();
            if (ifcPoints != null) {
                points = new Point[ifcPoints.size()];
                for (int i = 0; i < points.length; i++) {
                    points[i] = getCartesianPoint(ifcPoints.get(i));
                }
                // Reversal happens in place on the new array.
                if (!senseAgreement) {
                    GeomUtils.reverse(points);
                }
            }
        }
        else if (curve instanceof IFCCOMPOSITECURVE) {
            // Segments are read with their own SameSense flag and joined in order. The joined list
            // is then filtered with a 1e-2 tolerance, which also merges the point shared by
            // neighbouring segments.
            IFCCOMPOSITECURVE compositeCurve = (IFCCOMPOSITECURVE) curve;
            ArrayList temp = new ArrayList();
            IFCCOMPOSITECURVESEGMENT_VECTOR segments = compositeCurve.getSegments();
            if (segments != null) {
                for (Iterator iter = segments.iterator(); iter.hasNext();) {
                    IFCCOMPOSITECURVESEGMENT segment = (IFCCOMPOSITECURVESEGMENT) iter.next();
                    Point[] segPoints = getCurvePoints(
                        segment.getParentCurve(),
                        segment.getSameSense().getBooleanValue());
                    if (segPoints != null) {
                        for (int i = 0; i < segPoints.length; i++) {
                            temp.add(segPoints[i]);
                        }
                    }
                }
            }
            // The false argument is passed to filterPolyline with the 1e-2 tolerance.
            points =
                GeomUtils.filterPolyline((Point[]) temp
                    .toArray(new Point[temp.size()]), 1e-2, false);
        }
        else if (curve instanceof IFCTRIMMEDCURVE) {
            // Trimmed curves use the two trim points from getTrimmedCurvePoints. Circles and
            // ellipses become arcs between them, and lines become a two-point segment.
            IFCTRIMMEDCURVE tcurve = (IFCTRIMMEDCURVE) curve;
            IFCCURVE basis = tcurve.getBasisCurve();
            // Trim points that cannot be resolved give null here, and then the curve yields no
            // points for circles, ellipses or lines.
            Point[] temp = getTrimmedCurvePoints(tcurve);
            IFCTRIMMINGPREFERENCE crit = tcurve.getMasterRepresentation();
            
            if (temp != null) {
                // The trimmed curve's own sense is flipped when the caller asks for the opposite
                // sense, so both reversals are combined into one flag.
                boolean bSenseAgreement = tcurve.getSenseAgreement().getBooleanValue();
                if (!senseAgreement) {
                    bSenseAgreement = ! bSenseAgreement;
                }
                // The center and transformation stay at origin and identity unless the basis is a
                // conic trimmed by Cartesian points.
                Vector3d center = new Vector3d();
                Transform3D tf = new Transform3D();
                // Only Cartesian trims need the conic placement here, because Cartesian trim
                // points are read in the space of that placement.
                if (basis instanceof IFCCONIC && crit.equals(IFCTRIMMINGPREFERENCE.CARTESIAN)) {
                    tf = getCoordinateSystem(((IFCCONIC) basis).getPosition());
                    tf.get(center);
                }
                double x1 = temp[0].x;
                double y1 = temp[0].y;
                double z1 = temp[0].z;
                double x2 = temp[1].x;
                double y2 = temp[1].y;
                double z2 = temp[1].z;
                // The circle radius goes through the length converter.
                if (basis instanceof IFCCIRCLE) {
                    double r = toLengthValue(((IFCCIRCLE) basis).getRadius());
                    // Trim points equal within 1e-5 in x and y mean a full circle around the
                    // center.
                    if (Math.abs(x1 - x2) < 1e-5 && Math.abs(y1 - y2) < 1e-5) {
                        points = GeomUtils.getCirclePoints(center.x, center.y, r);
                    }
                    else {
                        // The arc is requested from the second trim point to the first.
                        points =
                            GeomUtils.getCirclePoints(x2, y2, x1, y1, center.x, 
                                center.y, r, false);
                    }
                    // A true combined sense reverses the arc, so it runs from the first trim point
                    // to the second.
                    if (bSenseAgreement) {
                         GeomUtils.reverse(points);
                    }
                }
                else if (basis instanceof IFCELLIPSE) {
                    // Ellipse arcs are computed around the origin and then moved by the conic
                    // placement, whose transformation stays identity for parameter trims.
                    IFCELLIPSE ellipse = (IFCELLIPSE) basis;
                    double r1 = toLengthValue(ellipse.getSemiAxis1());
                    double r2 = toLengthValue(ellipse.getSemiAxis2());
                    // The ellipse uses a looser 1e-3 tolerance than the circle to detect a full
                    // ellipse.
                    if (Math.abs(x1 - x2) < 1e-3 && Math.abs(y1 - y2) < 1e-3) {
                        points = GeomUtils.getEllipsePoints(0.0, 0.0, r1, r2);
                    }
                    else {
                        points =
                            GeomUtils.getEllipsePoints(x2, y2, x1, y1, 0.0, 0.0, r1, r2,
                                false);
                    }
                    for (Point point : points) {
                        tf.transform(point);
                    }
                    if (bSenseAgreement) {
                        GeomUtils.reverse(points);
                   }
                }
                else if (basis instanceof IFCLINE) {
                    // Straight trimmed lines keep the z values of the trim points.
                    points = new Point[] { new Point(x1, y1, z1), new Point(x2, y2, z2) };
                }
            }
            // Parameter trims were computed in the conic's own frame, so the placement is applied
            // afterwards.
            if (basis instanceof IFCCONIC && crit.equals(IFCTRIMMINGPREFERENCE.PARAMETER)) {
                IFCCONIC conic = (IFCCONIC) basis;
                TransformationMatrix ctm = getCoordinateSystem(conic.getPosition());
                for (int i = 0 ; i < points.length; i++) {
                    ctm.transform(points[i]);
                }
            }
        }
        else if (curve instanceof IFCCIRCLE) {
            // Circles use only the placement's location. The rotation does not affect a full
            // circle.
            IFCCIRCLE circle = (IFCCIRCLE) curve;
            double radius = toLengthValue(circle.getRadius());
            TransformationMatrix tm = getCoordinateSystem(circle.getPosition());
            Point center = tm.getLocation();
            points = GeomUtils.getCirclePoints(center.x, center.y, radius);
        }
        else if (curve instanceof IFCELLIPSE) {
            // The whole placement is applied to each ellipse point, so rotated ellipses keep their
            // orientation.
            IFCELLIPSE ellipse = (IFCELLIPSE)curve;
            double radius1 = toLengthValue(ellipse.getSemiAxis1());
            double radius2 = toLengthValue(ellipse.getSemiAxis2());
            TransformationMatrix tf = getCoordinateSystem(ellipse.getPosition());
            points = GeomUtils.getEllipsePoints(0.0, 0.0, radius1, radius2);
            for (Point point : points) {
                tf.transform(point);
            }
        }
        else if (curve instanceof IFCLINE) {
            // A bare line becomes the segment from its point to point plus direction times
            // magnitude.
            IFCLINE line = (IFCLINE) curve;
            IFCCARTESIANPOINT pnt = line.getPnt();
            IFCVECTOR dir = line.getDir();
            double magnitude = toLengthValue(dir.getMagnitude());
            // A zero magnitude is treated as 1, so the segment still has length.
            if (magnitude == 0.0) {
                magnitude = 1.0;
            }
            Point pnt1 = getCartesianPoint(pnt);
            Point pnt2 = getDirection(dir.getOrientation());
            pnt2.scale(magnitude);
            Point pnt3 = new Point();
            pnt3.add(pnt1, pnt2);

            // senseAgreement false swaps the two points.
            points =
                senseAgreement ? new Point[] { pnt1, pnt3 } : new Point[] { pnt3, pnt1 };
        }

        return points;
    }

       
    /**
     * IfcTrimmedCurve is tricky since the trimming points may be expressed
     * in both PARAMETER or CARTESIAN values regardless the 'master representation'
     * declaration.
     *  
     * @param trimCurve trimmed curve
     * @return the two trimming points ordered by the sense agreement, or null
     */    
    public Point[] getTrimmedCurvePoints(IFCTRIMMEDCURVE trimCurve)
    {
        // Points win over parameters when the master representation is Cartesian. Otherwise
        // parameters are turned into points on the basis line, circle or ellipse.
        Point pnt1 = null;
        Point pnt2 = null;
        Double d1 = null;
        Double d2 = null;
        
        IFCTRIMMINGSELECT_VECTOR trim1 = trimCurve.getTrim1();
        IFCTRIMMINGSELECT_VECTOR trim2 = trimCurve.getTrim2();
        // Both trims must be present, otherwise the curve cannot be trimmed and null is returned.
        if (trim1 == null || trim1.isEmpty() || trim2 == null || trim2.isEmpty()) {
            return null;
        }
        
        // Read once to decide whether Cartesian points override parameter values below.
        boolean cartesian = trimCurve.getMasterRepresentation().equals(
            IFCTRIMMINGPREFERENCE.CARTESIAN);
        // Each trim list may hold a parameter, a point or both. The last of each kind in the list
        // wins.
        for (Object select : trim1) {
            if (select instanceof IFCPARAMETERVALUE) {
                IFCPARAMETERVALUE param = (IFCPARAMETERVALUE) select;
                d1 = new Double(param.getValue());
            }
            else if (select instanceof IFCCARTESIANPOINT) {
                pnt1 = getCartesianPoint((IFCCARTESIANPOINT) select);
            }
        }
        for (Object select : trim2) {
            if (select instanceof IFCPARAMETERVALUE) {
                IFCPARAMETERVALUE param = (IFCPARAMETERVALUE) select;
                d2 = new Double(param.getValue());
            }
            else if (select instanceof IFCCARTESIANPOINT) {
                pnt2 = getCartesianPoint((IFCCARTESIANPOINT) select);
            }
        }
        // With Cartesian preference, a point given for a trim cancels its parameter, so only a
        // missing point falls back to the parameter.
        if (cartesian) {
            // CARTESIAN OVERRIDES
            if (pnt1 != null) {
                d1 = null;
            }
            if (pnt2 != null) {
                d2 = null;
            }
        }
        
        // Remaining parameters are evaluated on the basis curve. Other basis kinds leave the trim
        // points unresolved.
        if (d1 != null || d2 != null) {
            IFCCURVE basis = trimCurve.getBasisCurve();
            // On a line, parameter t gives point + t times magnitude times direction. For example,
            // t=2, magnitude 500 and direction (1,0) from (0,0) give (1000,0).
            if (basis instanceof IFCLINE) {
                IFCLINE line = (IFCLINE) basis;
                IFCCARTESIANPOINT pnt = line.getPnt();
                IFCVECTOR dir = line.getDir();
                if (pnt != null && dir != null) {
                    double magnitude = toLengthValue(dir.getMagnitude());
                    Point pnt3 = getCartesianPoint(pnt);
                    Point pnt4 = getDirection(dir.getOrientation());
                    // The direction ratios are used as they stand, without normalising.
                    if (d1 != null) {
                        pnt1 = new Point();
                        pnt1.scaleAdd(d1.doubleValue() * magnitude, pnt4, pnt3);
                    }
                    if (d2 != null) {
                        pnt2 = new Point();
                        pnt2.scaleAdd(d2.doubleValue() * magnitude, pnt4, pnt3);
                    }
                }
            }
            else if (basis instanceof IFCCIRCLE) {
                // On a circle the parameter is an angle converted by the plane angle converter. A
                // radius of 1000 at 90 degrees gives about (0, 1000) in the circle's own frame.
                IFCCIRCLE circle = (IFCCIRCLE)basis;
                double radius1 = toLengthValue(circle.getRadius());
                // The point is placed relative to the circle's center, and getCurvePoints applies
                // the placement afterwards.
                if (d1 != null) {
                    double x = planeAngleUnitConverter.getInternalValue(d1);
                    // cos/sin for radians.
                    double px = radius1 * Math.cos(x);
                    double py = radius1 * Math.sin(x);
                    pnt1 = new Point(px, py, 0);
                }
                if (d2 != null) {
                    double x = planeAngleUnitConverter.getInternalValue(d2);
                    double px = radius1 * Math.cos(x);
                    double py = radius1 * Math.sin(x);
                    pnt2 = new Point(px, py, 0);
                }
            }
            else if (basis instanceof IFCELLIPSE) {
                IFCELLIPSE ellipse = (IFCELLIPSE) basis;
                double radius1 = toLengthValue(ellipse.getSemiAxis1());
                double radius2 = toLengthValue(ellipse.getSemiAxis2());
                // On an ellipse each axis uses its own semi-axis: (r1 cos t, r2 sin t).
                if (d1 != null) {
                    double x = planeAngleUnitConverter.getInternalValue(d1);
                    double px = radius1 * Math.cos(x);
                    double py = radius2 * Math.sin(x);
                    pnt1 = new Point(px, py, 0);
                }
                if (d2 != null) {
                    double x = planeAngleUnitConverter.getInternalValue(d2);
                    double px = radius1 * Math.cos(x);
                    double py = radius2 * Math.sin(x);
                    pnt2 = new Point(px, py, 0);
                }
            }
        }
        
        Point[] points = null;
        // Both trims must resolve to points. The order follows the trimmed curve's own sense.
        if (pnt1 != null && pnt2 != null) {
           if (trimCurve.getSenseAgreement().getBooleanValue()) {
                points = new Point[] {
                    pnt1, pnt2
                };
           }
           else {
               points = new Point[] {
                   pnt2, pnt1
               };
           }
        }
        return points;
    }

    /**
     * Fills an extrusion from an extruded area solid: the profile rotated from z to the extrusion
     * direction, the solid's position, and a two-point route from the origin to direction times
     * depth.
     */
    private Extrusion createExtrudedAreaSolid(Extrusion extrudedSolid,
                                              com.renlerex.sae.step.ifc2x.IFCEXTRUDEDAREASOLID ifcExtrudedAreaSolid)
    {
        if (extrudedSolid == null) {
            extrudedSolid = new Extrusion();
        }

        IFCPROFILEDEF profile = ifcExtrudedAreaSolid.getSweptArea();
        IFCDIRECTION extrudedDir = ifcExtrudedAreaSolid.getExtrudedDirection();
        // The direction ratios are used as they stand, so their length scales the route below.
        REAL_VECTOR val = extrudedDir.getDirectionRatios();

        double x = val.elementAt(0).getValue();
        double y = val.elementAt(1).getValue();
        // A two-component direction gets 0 for z.
        double z = val.size() > 2 ? val.elementAt(2).getValue() : 0.0;

        Vector3d extrusionDir = new Vector3d(x, y, z);

        // rotation from the z axis to the extrusion direction
        Vector3d zVec = new Vector3d(0, 0, 1);
        double angle = zVec.angle(extrusionDir);

        TransformationMatrix rotation = null;
        // Directions within 1e-5 radians of z need no rotation.
        if (angle > 1e-5) {
            Vector3d axis = new Vector3d();
            axis.cross(zVec, extrusionDir);
            axis.normalize();

            // For a direction pointing straight down z, the cross product is zero and normalising
            // gives NaN, so no rotation is made.
            if (!Double.isNaN(axis.x)) {
                AxisAngle4d aa = new AxisAngle4d(axis, -angle);
                rotation = new TransformationMatrix();
                rotation.set(aa);
            }
        }
        // The helper applies the profile and the optional rotation to the solid.
        entityHelper.applyExtrusionProfile(extrudedSolid, rotation, this, profile);

        // The solid's position replaces any earlier transformation of a reused extrusion.
        extrudedSolid.setTransformation(getCoordinateSystem(ifcExtrudedAreaSolid.getPosition()));
        double depth = toLengthValue(ifcExtrudedAreaSolid.getDepth());
        // A zero depth leaves the raw direction as the route end. Otherwise the direction is
        // multiplied by the depth.
        if (depth != 0.0) {
            extrusionDir.scale(depth);
        }
        // For direction (0,0,1) and depth 3000 the route is (0,0,0) to (0,0,3000), and direction
        // (0,0,2) gives (0,0,6000).
        Point[] route = { new Point(), new Point(extrusionDir) };

        extrudedSolid.route.setValue(route, true);
        return extrudedSolid;
    }

    private Extrusion createSweptDiskSolid(Extrusion extrudedSolid,
                                           IFCSWEPTDISKSOLID ifcSweptDiskSolid)
    {
        if (extrudedSolid == null) {
            extrudedSolid = new Extrusion(null);
        }
        // The material comes from the solid's own style and replaces any earlier one on a reused
        // extrusion.
        extrudedSolid.setImportedMaterialInfo(findMaterial(ifcSweptDiskSolid));
        if (extrudedSolid == null) {
            extrudedSolid = new Extrusion();
        }

        // Radii go through the length converter.
        double radius = toLengthValue(ifcSweptDiskSolid.getRadius());
        IFCPOSITIVELENGTHMEASURE innerRadiusEntity = ifcSweptDiskSolid.getInnerRadius();
        // -1 marks an absent inner radius.
        double innerRadius = -1.0;
        if (innerRadiusEntity != null) {
            innerRadius = toLengthValue(innerRadiusEntity);
        }

        ParametricProfile profile;
        // With an inner radius the profile is hollow, and the second value is the wall thickness.
        // Radius 50 and inner radius 40 give 10.
        if (innerRadius > 0.0d) {
            profile =
                    ProfileFactory.createCircleHollowProfile(null,
                                                             IDENT,
                                                             new Double(radius),
                                                             new Double(radius - innerRadius));
        } else {
            profile = ProfileFactory.createCircleProfile(null, IDENT, new Double(radius));
        }
        extrudedSolid.profile.setValue(profile);
        // The route follows the directrix curve in its own direction.
        Point[] route = getCurvePoints(ifcSweptDiskSolid.getDirectrix(), true);

        extrudedSolid.route.setValue(route, true);
        return extrudedSolid;

    }

    private Extrusion createSurfaceCurveSweptAreaSolid(Extrusion sweptSolid,
                                                       com.renlerex.sae.step.ifc2x.IFCSURFACECURVESWEPTAREASOLID ifcSweptAreaSolid)
    {
        if (sweptSolid == null) {
            sweptSolid = new Extrusion();
        }

        IFCPROFILEDEF profile = ifcSweptAreaSolid.getSweptArea();
        Point[] route = getCurvePoints(ifcSweptAreaSolid.getDirectrix(), true);

        // Only the orientation of an elementary reference surface is used. Its location is zeroed
        // before it is passed to the profile.
        IFCSURFACE surface = ifcSweptAreaSolid.getReferenceSurface();
        TransformationMatrix surfacePosition = null;
        // Other surface kinds leave surfacePosition null, so the profile is not rotated.
        if (surface instanceof IFCELEMENTARYSURFACE) {
            IFCELEMENTARYSURFACE elemSurface = (IFCELEMENTARYSURFACE) surface;
            if (elemSurface != null) {
                surfacePosition = getCoordinateSystem(elemSurface.getPosition());
                surfacePosition.setLocation(0.0, 0.0, 0.0);
            }
        }

        // The transformation is set before the profile, the reverse of createRevolvedAreaSolid.
        sweptSolid.setTransformation(getCoordinateSystem(ifcSweptAreaSolid.getPosition()));

        // The surface orientation is passed as the profile's rotation.
        entityHelper.applyExtrusionProfile(sweptSolid, surfacePosition, this, profile);
        sweptSolid.route.setValue(route, true);

        return sweptSolid;
    }

    private Extrusion createRevolvedAreaSolid(Extrusion sweptSolid,
                                              com.renlerex.sae.step.ifc2x.IFCREVOLVEDAREASOLID ifcSweptAreaSolid)
    {
        if (sweptSolid == null) {
            sweptSolid = new Extrusion();
        }

        IFCPROFILEDEF profile = ifcSweptAreaSolid.getSweptArea();

        entityHelper.applyExtrusionProfile(sweptSolid, null, this, profile);
        sweptSolid.setTransformation(getCoordinateSystem(ifcSweptAreaSolid.getPosition()));

        // The axis location is the rotation center, and its direction defaults to x.
        IFCAXIS1PLACEMENT axis = ifcSweptAreaSolid.getAxis();
        IFCCARTESIANPOINT location = axis.getLocation();
        IFCDIRECTION axisDir = axis.getAxis();

        Vector3d rotationCenter = new Vector3d(getCartesianPoint(location));
        Vector3d revolutionAxis;
        // Direction ratios are used as they stand.
        if (axisDir != null) {
            revolutionAxis = new Vector3d(getDirection(axisDir));
        } else {
            revolutionAxis = new Vector3d(1, 0, 0);
        }

        AxisAngle4d rotation;

        // Angles go through the plane angle converter, and values above a full turn are capped at
        // 2 pi.
        double angle = toPlaneAngleValue(ifcSweptAreaSolid.getAngle());
        angle = Math.min(2 * Math.PI, angle);

        // Revolutions within 0.01 radians of a full turn are treated as closed.
        boolean isFull = 2 * Math.PI - angle < 0.01;
        // At least 9 points per full circle, even if GeomUtils uses fewer.
        int resolution = GeomUtils.CIRCLE_POINTS < 9 ? 9 : GeomUtils.CIRCLE_POINTS;
        // At least 9 sections. With a resolution of 36, a quarter turn gives 9 and a half turn
        // gives 18.
        int nSections = 9 > (int) (angle / (2 * Math.PI) * resolution) ? 9
                : (int) (angle / (2 * Math.PI) * resolution);

        // Two points beyond the sections: a partial revolution gets an extra step near each end.
        Point[] route = new Point[nSections + 2];
        // The translation to the rotation center, combined with the start point of minus the
        // center, makes each route point the origin rotated about the axis.
        TransformationMatrix trafo = new TransformationMatrix();
        trafo.setTranslation(rotationCenter);
        rotation = new AxisAngle4d(revolutionAxis, 0);

        // A point at angle 0 is the origin itself: minus the center rotated by 0, plus the center.
        for (int i = 0; i < route.length; i++) {
            // A full revolution spreads every point evenly, so the last equals the first.
            if (isFull) {
                rotation.angle = angle / (route.length - 1) * i;
            } else if (i == 0) {
                rotation.angle = 0;
            } else if (i == 1) {
                rotation.angle = 1e-4 * 2 * Math.PI;
            } else if (i == route.length - 2) {
                rotation.angle = angle / (nSections - 1) * (i - 1);
                rotation.angle -= 1e-4 * 2 * Math.PI;
            } else if (i == route.length - 1) {
                rotation.angle = angle;
            } else {
                rotation.angle = angle / (nSections - 1) * (i - 1);
            }
            trafo.setRotation(rotation);
            // Only the x and y of the center are used as the start point.
            route[i] = new Point(rotationCenter.x * (-1), rotationCenter.y * (-1), 0);
            trafo.transform(route[i]);
        }
        sweptSolid.route.setValue(route, true);
        return sweptSolid;
    }

    private Extrusion createSweptAreaSolid(Extrusion extrudedSolid, IFCSWEPTAREASOLID ifcSweptAreaSolid)
    {
        if (extrudedSolid == null) {
            extrudedSolid = new Extrusion(null);
        }
        // The material comes from the solid's style, for every swept area kind.
        extrudedSolid.setImportedMaterialInfo(findMaterial(ifcSweptAreaSolid));
        if (ifcSweptAreaSolid instanceof com.renlerex.sae.step.ifc2x.IFCEXTRUDEDAREASOLID) {
            return createExtrudedAreaSolid(extrudedSolid,
                                           (com.renlerex.sae.step.ifc2x.IFCEXTRUDEDAREASOLID) ifcSweptAreaSolid);
        } else if (ifcSweptAreaSolid instanceof com.renlerex.sae.step.ifc2x.IFCREVOLVEDAREASOLID) {
            return createRevolvedAreaSolid(extrudedSolid,
                                           (com.renlerex.sae.step.ifc2x.IFCREVOLVEDAREASOLID) ifcSweptAreaSolid);
        } else if (ifcSweptAreaSolid instanceof com.renlerex.sae.step.ifc2x.IFCSURFACECURVESWEPTAREASOLID) {
            return createSurfaceCurveSweptAreaSolid(extrudedSolid, (com.renlerex.sae.step.ifc2x.IFCSURFACECURVESWEPTAREASOLID) ifcSweptAreaSolid);
        }
        return extrudedSolid;
    }

    /**
     * Builds or refills a CSG solid from a boolean result. The operands are built recursively, the
     * operator is mapped, the solid is placed with its first child's transformation and the second
     * child is placed relative to the first. The material comes from the result or, failing that,
     * from either operand.
     */
    private CSGSolid createBooleanResult(CSGSolid solid, IFCBOOLEANRESULT ifcBooleanResult)
    {
        if (solid == null) {
            solid = new CSGSolid();
        }

        if (ifcBooleanResult != null) {
            IFCBOOLEANOPERAND operand1 = ifcBooleanResult.getFirstOperand();
            IFCBOOLEANOPERAND operand2 = ifcBooleanResult.getSecondOperand();

            // Only direct self-reference is detected. It is logged and the solid is returned with
            // its earlier state.
            if (operand1 == ifcBooleanResult || operand2 == ifcBooleanResult) {
                logger.error("Infite loop in IFCBOOLEANRESULT on line number {}",
                             ifcBooleanResult.getReference());
                return solid;
            }

            // The existing children are offered for reuse, so rebuilding keeps their objects when
            // the operand kinds match.
            ISolid firstSolid = createBooleanOperand(solid, operand1, solid.getFirstSolid());
            ISolid secondSolid = createBooleanOperand(solid, operand2, solid.getSecondSolid());

            // UNION and INTERSECTION map directly. Any other operator, including DIFFERENCE,
            // becomes DIFFERENCE.
            com.renlerex.sae.step.ifc2x.IFCBOOLEANOPERATOR op = ifcBooleanResult.getOperator();

            // init solid
            if (op == IFCBOOLEANOPERATOR.INTERSECTION) {
                solid.setOperation(CsgOperationEnum.INTERSECTION);
            } else if (op == IFCBOOLEANOPERATOR.UNION) {
                solid.setOperation(CsgOperationEnum.UNION);
            } else {
                solid.setOperation(CsgOperationEnum.DIFFERENCE);
            }

            solid.setChild1(firstSolid);
            // Set tramsformation of the first child as the absolute
            // transformation of the solid
            TransformationMatrix child1Trans = null;

            // For nested CSG children, the first non-CSG leaf's transformation is used.
            if (firstSolid instanceof CSGSolid) {
                CSGSolid csgChild = (CSGSolid) firstSolid;
                while (csgChild.getChild1() instanceof CSGSolid) {
                    csgChild = (CSGSolid) csgChild.getChild1();
                }

                child1Trans = ((GEntity) csgChild.getChild1()).getTransformation();
            } else {
                // A plain first child uses its global transformation.
                child1Trans = ((GEntity) firstSolid).getGlobalTransformation();
            }

            // Set the second child transformation to be relative to first child
            TransformationMatrix rel2 = new TransformationMatrix(child1Trans);
            // The inverse of the first child's transformation turns the second child's
            // transformation into one relative to the first.
            rel2.invert();

            TransformationMatrix child2Trans = ((GEntity) secondSolid).getTransformation();
            // Halfspaces get the inverse alone, because their plane already carries its own
            // placement.
            if (secondSolid instanceof Halfspace) {
                child2Trans.set(rel2);
            } else {
                child2Trans.mul(rel2, child2Trans);
            }

            // The relative transformation is stored on the solid, separately from the child
            // itself.
            solid.setChild2Transformation(child2Trans);

            solid.setChild2(secondSolid);
            solid.setTransformation(child1Trans);

            // Material priority: the boolean result's style, then the first operand's, then the
            // second operand's.
            MaterialInfo info = findMaterial(ifcBooleanResult);
            if (info == null && operand1 instanceof IFCREPRESENTATIONITEM) {
                info = findMaterial((IFCREPRESENTATIONITEM) operand1);
            }

            if (info == null && operand2 instanceof IFCREPRESENTATIONITEM) {
                info = findMaterial((IFCREPRESENTATIONITEM) operand2);
            }

            solid.setImportedMaterialInfo(info);
            return solid;
        }
        return null;
    }

    /**
     * Builds one operand into the given solid slot, reusing it when its class fits. Unsupported
     * operand kinds return the slot unchanged.
     */
    private ISolid createBooleanOperand(CSGSolid csgSolid, IFCBOOLEANOPERAND ifcBooleanOperand, ISolid solid)
    {
        ISolid res = solid;

        // Nested boolean results recurse into createBooleanResult.
        if (ifcBooleanOperand instanceof IFCBOOLEANRESULT) {
            res = createBooleanResult(res instanceof CSGSolid ? (CSGSolid) res : null,
                                      (IFCBOOLEANRESULT) ifcBooleanOperand);
        } else if (ifcBooleanOperand instanceof IFCEXTRUDEDAREASOLID) {
            res = createExtrudedAreaSolid(res instanceof Extrusion ? (Extrusion) res : null,
                                          (IFCEXTRUDEDAREASOLID) ifcBooleanOperand);
        } else if (ifcBooleanOperand instanceof IFCREVOLVEDAREASOLID) {
            res = createRevolvedAreaSolid(res instanceof Extrusion ? (Extrusion) res : null,
                                          (IFCREVOLVEDAREASOLID) ifcBooleanOperand);
        } else if (ifcBooleanOperand instanceof IFCHALFSPACESOLID) {
            res = createHalfspace(res instanceof Halfspace ? (Halfspace) res : null,
                                  (IFCHALFSPACESOLID) ifcBooleanOperand);
        } else if (ifcBooleanOperand instanceof IFCSHELLBASEDSURFACEMODEL
                                || ifcBooleanOperand instanceof IFCFACETEDBREP
                                || ifcBooleanOperand instanceof IFCFACEBASEDSURFACEMODEL) {
            // A brep operand goes through the same builder as whole representations, inside a
            // one-item vector.
            Vector items = new Vector(1);
            items.add(ifcBooleanOperand);
            res = buildBoundaryRepresentation(items,
                                              res instanceof BoundaryRepresentation ? (BoundaryRepresentation) res
                                                      : new BoundaryRepresentation());
        } else if (ifcBooleanOperand instanceof IFCSWEPTDISKSOLID) {
            res = createSweptDiskSolid(res instanceof Extrusion ? (Extrusion) res : null,
                                       (IFCSWEPTDISKSOLID) ifcBooleanOperand);
        }

        return res;
    }

    /**
     * Builds a plane halfspace, or a bounded one when the surface or solid supplies a boundary
     * polygon. The plane is the surface placement's xy-plane with the normal along its z. The
     * agreement flag turns the normal around. A reused halfspace is refilled only when its class
     * matches exactly.
     */
    private Halfspace createHalfspace(Halfspace hsolid, IFCHALFSPACESOLID ifcHalfspaceSolid)
    {
        IFCSURFACE baseSurface = ifcHalfspaceSolid.getBaseSurface();
        TransformationMatrix transform = new TransformationMatrix();
        Point3d basepoint = new Point3d();
        boolean flush = true;
        Point[] points = null;
        Vector3d normal = new Vector3d(0, 0, 1);

        // Elementary surfaces give the base point, placement and normal. Other surfaces leave the
        // origin, the identity and the z normal.
        if (baseSurface instanceof IFCELEMENTARYSURFACE) {
            IFCELEMENTARYSURFACE elemSurface = (IFCELEMENTARYSURFACE) baseSurface;
            IFCAXIS2PLACEMENT3D axis2placement3d = elemSurface.getPosition();
            basepoint = getCartesianPoint(axis2placement3d.getLocation());
            transform = getCoordinateSystem(axis2placement3d);
            transform.transform(normal);

            // Polygonal bounded halfspaces get their boundary polygon projected onto the base
            // plane.
            if (ifcHalfspaceSolid instanceof IFCPOLYGONALBOUNDEDHALFSPACE) {
                IFCPOLYGONALBOUNDEDHALFSPACE halfSpace = (IFCPOLYGONALBOUNDEDHALFSPACE) ifcHalfspaceSolid;
                IFCPOLYGONALBOUNDEDHALFSPACE polygonHalfSpace = (IFCPOLYGONALBOUNDEDHALFSPACE) ifcHalfspaceSolid;

                // The boundary placement is combined into the transformation, and its normals are
                // kept for the projection.
                TransformationMatrix boundaryTransform = getCoordinateSystem(halfSpace.getPosition());
                Vector3d boundaryNormal = new Vector3d(0, 0, 1);
                Vector3d normalNeg = new Vector3d(0, 0, -1);
                boundaryTransform.transform(boundaryNormal);
                boundaryTransform.transform(normalNeg);
                transform.mul(boundaryTransform);

                // The boundary is read reversed, then enlarged by 1.0 through enlargePolygon.
                points = getCurvePoints(polygonHalfSpace.getPolygonalBoundary(), false);
                points = LayoutPlugin.enlargePolygon(points, 1.0);

                // project the boundary points onto the base plane along the boundary normal
                for (int j = 0; j < points.length; j++) {
                        // Each boundary point is moved into place before being projected.
                        boundaryTransform.transform(points[j]);
                    
                    // The projection uses the boundary normal, then its opposite, and a point is
                    // left where it is if neither meets the plane.
                    Point intersec = GeomUtils.linePlaneIntersect3d(basepoint, normal, points[j], boundaryNormal);
                    if (intersec != null) {
                        points[j] = intersec;
                    } else {
                        intersec = GeomUtils.linePlaneIntersect3d(basepoint, normal, points[j], normalNeg);
                        if (intersec != null) {
                            points[j] = intersec;
                        }
                    }
                    
                }
            } else if (ifcHalfspaceSolid instanceof IFCBOXEDHALFSPACE) {
                // Boxed halfspaces get the enclosure's xy rectangle placed in the base plane, and
                // the route is not relative.
                IFCBOXEDHALFSPACE boxedHalfSpace = (IFCBOXEDHALFSPACE) ifcHalfspaceSolid;
                IFCBOUNDINGBOX box = boxedHalfSpace.getEnclosure();
                Point corner = getCartesianPoint(box.getCorner());
                double xDim = toLengthValue(box.getXDim());
                double yDim = toLengthValue(box.getYDim());
                
                // xy rect in plane of local coordinates
                points = new Point[]{new Point(corner.x, corner.y, 0),
                                     new Point(corner.x + xDim, corner.y, 0),
                                     new Point(corner.x + xDim, corner.y + yDim, 0),
                                     new Point(corner.x, corner.y + yDim, 0)};
                // The rectangle corners are placed by the surface transformation.
                for (int j = 0; j < points.length; j++) {
                    transform.transform(points[j]);
                }
                // flush false keeps the surface transformation instead of resetting it below.
                flush = false;
            }

        }

        // For a curve-bounded plane the outer boundary is scaled up by 2% around its bounding box
        // center and then placed.
        if (baseSurface instanceof IFCCURVEBOUNDEDPLANE) {
            IFCCURVEBOUNDEDPLANE boundedSurface = (IFCCURVEBOUNDEDPLANE) baseSurface;
            IFCAXIS2PLACEMENT3D basePlacement = boundedSurface.getBasisSurface().getPosition();
            basepoint = getCartesianPoint(basePlacement.getLocation());
            transform = getCoordinateSystem(basePlacement);
            transform.transform(normal);

            points = getCurvePoints(boundedSurface.getOuterBoundary(), true);

            // enlarge the points by 2% around the center of their bounding box
            Point3d c1 = new Point3d();
            // c1 and c2 receive the bounding box corners of the boundary points.
            Point3d c2 = new Point3d();
            GeomUtils.getBoundingBox(points, c1, c2);
            // The center is the middle of the bounding box.
            double centerX = c1.x + (c2.x - c1.x) / 2;
            double centerY = c1.y + (c2.y - c1.y) / 2;
            // The enlargement is a percentage: 2 gives a factor of 1.02.
            double enlargeMagnitude = 2;
            for (int pointIdx = 0; pointIdx < points.length; pointIdx++) {
                points[pointIdx].x -= centerX;
                points[pointIdx].y -= centerY;
                // For x from 0 to 1000 the center is 500, so a point at 1000 goes to 500 times
                // 1.02 plus 500, which is 1010.
                points[pointIdx].x *= (100 + enlargeMagnitude) / 100;
                points[pointIdx].y *= (100 + enlargeMagnitude) / 100;
                points[pointIdx].x += centerX;
                points[pointIdx].y += centerY;

                // Each point is placed after scaling, so the scaling happens in the boundary's own
                // coordinates.
                transform.transform(points[pointIdx]);
            }
        }

        // The points are already placed, so a flush halfspace drops its transformation to avoid
        // placing them twice.
        if (points != null && flush) {
            transform.setIdentity();
        }
        // A true agreement flag turns the normal around, so the material side flips.
        if (ifcHalfspaceSolid.getAgreementFlag().getBooleanValue()) {
            normal.negate();
        }

        // Without a boundary the result is an unbounded halfspace. A reused object of another
        // class is deleted and replaced.
        if (points == null) {
            if (hsolid != null && Halfspace.class == hsolid.getClass()) {
                hsolid.set(normal, basepoint, transform);
            } else {
                if (hsolid != null) {
                    hsolid.delete();
                }
                hsolid = new Halfspace(normal, basepoint, transform);
            }
        } else if (hsolid != null && BoundedHalfspace.class == hsolid.getClass()) {
            ((BoundedHalfspace) hsolid).set(normal, basepoint, transform, points);
        } else {
            if (hsolid != null) {
                hsolid.delete();
            }
            hsolid = new BoundedHalfspace(normal, basepoint, transform, points);
        }

        // The route-relative flag follows flush, so boxed halfspaces are the ones marked false.
        hsolid.setRouteRelative(flush);

        return hsolid;
    }

    private BoundaryRepresentation buildBoundaryRepresentation(Vector repvec, GEntity entity)
    {
        // Every brep-like item of the vector goes into one BrepInfo, each with its material. Items
        // that fail are printed and skipped. An empty result is logged and gives null.
        BrepInfo brepData = new BrepInfo();

        for (Enumeration en = repvec.elements(); en.hasMoreElements();) {
            try {
                IFCREPRESENTATIONITEM item = (IFCREPRESENTATIONITEM) en.nextElement();
                // The item's own style comes first, and shell models fall back to their first
                // shell's style.
                MaterialInfo materialInfo = findMaterial(item);

                if (item instanceof IFCSHELLBASEDSURFACEMODEL) {
                    IFCSHELLBASEDSURFACEMODEL srfMod = (IFCSHELLBASEDSURFACEMODEL) item;
                    IFCSHELL_VECTOR shellVector = srfMod.getSbsmBoundary();

                    addShellBasedSurfaceModel(brepData, srfMod);

                    // Shell-based models without an item style take the style of their first
                    // shell.
                    if (materialInfo == null) {
                        materialInfo = importMaterialInfo(shellVector);
                    }
                }
                else if (item instanceof IFCFACETEDBREP) {
                    // A faceted brep contributes the faces of its outer shell.
                    IFCFACE_VECTOR faces = ((IFCFACETEDBREP) item).getOuter().getCfsFaces();
                    if (faces != null && !faces.isEmpty()) {
                        addFaces(brepData, faces);
                    }
                }
                else if (item instanceof IFCFACEBASEDSURFACEMODEL) {
                    IFCFACEBASEDSURFACEMODEL surfMod = (IFCFACEBASEDSURFACEMODEL) item;
                    // Face-based models contribute each connected face set. Closed shells among
                    // them throw and skip the whole item.
                    for (Iterator iter = surfMod.getFbsmFaces().iterator(); iter.hasNext();) {
                        IFCCONNECTEDFACESET cfs = (IFCCONNECTEDFACESET) iter.next();
                        addConnectedFaceSet(brepData, cfs);
                    }

                }
                else if (item instanceof IFCSHELL) {
                    IFCSHELL shell = (IFCSHELL) item;
                    addShell(brepData, shell);
                }

                // adds the material info if it is set
                brepData.addMaterialInfo(materialInfo);
            } catch (Exception e) {
                // A failing item is skipped, and the faces it added before the failure stay in
                // brepData.
                e.printStackTrace();
            }
        }

        BoundaryRepresentation boundaryRep = null;

        // Without points there is nothing to show, so null is returned and any reusable geometry
        // is left unused.
        if (brepData.isEmpty()) {
            logger.error("Invalid Boundary Representation. Point list is empty");
        }
        else {
            // Reuse requires exactly the BoundaryRepresentation class, not a subclass.
            if (entity != null && BoundaryRepresentation.class == entity.getClass()) {
                boundaryRep = (BoundaryRepresentation) entity;
            }
            else {
                boundaryRep = new BoundaryRepresentation(null);
            }

            // Duplicate faces are removed only when the application check turned cleaning on.
            if (cleanDuplicates) {
                brepData.cleanDuplicateFacesBrep();
            }

            // If the minimum point is far from the origin, move the vertices
            // towards the origin and carry the offset in the transformation
            // of the BREP.
            Point minPoint = brepData.getMinPoint();
            // The threshold compares the squared distance, so vertices are shifted once the
            // minimum point is more than 1e6 from the origin. For example, (2e6,0,0) gives 4e12.
            if (minPoint.distanceSquared(new Point()) > 1E12) {
                // Subtract the minimum point from all the vertices
                for (Point p : brepData.getPointList()) {
                    p.sub(minPoint);
                }

                // Update the transformation with a translation of the minimum point and set
                TransformationMatrix oldTrans = boundaryRep.getTransformation();

                // The minimum point becomes a translation, composed with the existing
                // transformation.
                TransformationMatrix newTrans = new TransformationMatrix();
                newTrans.setTranslation(new Vector3d(minPoint));
                // The translation of the minimum point is composed inside the existing
                // transformation, so the shifted vertices keep their placed position.
                newTrans.mul(oldTrans, newTrans);
                // The shifted vertices plus this transformation keep the placed shape where it
                // was.
                boundaryRep.setTransformation(newTrans);
            }
            // The collected data replaces the content of a reused representation.
            boundaryRep.set(brepData);
        }

        return boundaryRep;
    }

    /**
     * Parses the IFCSHELLBASEDSURFACEMODEL data to retrieve the shells.
     * 
     * @param brepData A {@link BrepInfo} to collect the representation.
     * @param sbsm The {@link IFCSHELLBASEDSURFACEMODEL} model to parse.
     */
    private void addShellBasedSurfaceModel(BrepInfo brepData, IFCSHELLBASEDSURFACEMODEL sbsm)
    {
        // A null model or empty shell list adds nothing.
        if (sbsm != null) {
            IFCSHELL_VECTOR shellVector = sbsm.getSbsmBoundary();
            if (shellVector != null && !shellVector.isEmpty()) {
                for (Iterator iter = shellVector.iterator(); iter.hasNext();) {
                    IFCSHELL shell = (IFCSHELL) iter.next();
                    addShell(brepData, shell);
                }
            }
        }
    }

    /**
     * Parses the IFCCONNECTEDFACESET data to retrieve the faces.
     * Closed shells are rejected with an exception that is passed on to the caller.
     * 
     * @param brepData A {@link BrepInfo} to collect the representation.
     * @param cfs The {@link IFCCONNECTEDFACESET} model to parse.
     */
    private void addConnectedFaceSet(BrepInfo brepData, IFCCONNECTEDFACESET cfs)
    {
        // The checked exception for closed shells is rethrown through sneakyThrow, so the caller's
        // catch skips the item.
        try {
            if (cfs instanceof IFCOPENSHELL) {
                IFCFACE_VECTOR faces = ((IFCOPENSHELL) cfs).getCfsFaces();
                if (faces != null && !faces.isEmpty()) {
                    addFaces(brepData, faces);
                }
            }
            else if (cfs instanceof IFCCLOSEDSHELL) {
                // Thrown for closed shells in face-based surface models, while addShell accepts
                // closed shells.
                throw new Exception(
                    "Message from SMC import(getSurfaceModelRep): IFCCLOSEDSHELL profile not supported yet");
            }
            else {
                // IFCCONNECTEDFACESET
                IFCFACE_VECTOR faces = cfs.getCfsFaces();
                if (faces != null && !faces.isEmpty()) {
                    addFaces(brepData, faces);
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Parses the IFCSHELL data to retrieve the faces of the shell.
     * 
     * @param brepData A {@link BrepInfo} to collect the representation.
     * @param shell The {@link IFCSHELL} model to parse.
     */
    private void addShell(BrepInfo brepData, IFCSHELL shell)
    {
        // Open and closed shells are read the same way, through their connected faces.
        if (shell instanceof IFCOPENSHELL) {
            IFCOPENSHELL openShell = (IFCOPENSHELL) shell;
            IFCFACE_VECTOR faces = openShell.getCfsFaces();
            if (faces != null && !faces.isEmpty()) {
                addFaces(brepData, faces);
            }
        }

        // A separate if rather than an else, but a shell is never both kinds, so at most one
        // branch runs.
        if (shell instanceof IFCCLOSEDSHELL) {
            IFCCLOSEDSHELL closedShell = (IFCCLOSEDSHELL) shell;
            IFCFACE_VECTOR faces = closedShell.getCfsFaces();
            if (faces != null && !faces.isEmpty()) {
                addFaces(brepData, faces);
            }
        }
    }

    /**
     * Appends the loop's points to pointList in face orientation and returns how many were added.
     * Only polyloops with more than two points add anything. Loops that end with fewer than three
     * usable points are removed again.
     */
    private int addFaceBoundPoints(ArrayList<Point> pointList, IFCFACEBOUND faceBound)
    {
        int pointCount = 0;
        IFCLOOP bound = faceBound.getBound();

        if (bound instanceof IFCPOLYLOOP) {
            IFCPOLYLOOP polyLoop = (IFCPOLYLOOP) bound;
            IFCCARTESIANPOINT_VECTOR polyPoints = polyLoop.getPolygon();
            // Polyloops of two points or fewer add nothing and return 0.
            if (polyPoints.size() > 2) {
                int count = polyPoints.size();
                // A false orientation adds the points in reverse, so every bound runs in its
                // face's direction.
                if (faceBound.getOrientation().getBooleanValue()) {
                    for (int i = 0; i < count; i++) {
                        IFCCARTESIANPOINT cp = polyPoints.get(i);
                        // Points with fewer than two coordinates are skipped, so the count can be
                        // lower than the polygon size.
                        if (cp != null && cp.getCoordinates().size() > 1) {
                            Point point = getCartesianPoint(cp);
                            pointList.add(point);
                            pointCount++;
                        }
                    }
                }
                else {
                    // Same filter as the forward branch, walking from the last point.
                    for (int i = count - 1; i >= 0; i--) {
                        IFCCARTESIANPOINT cp = polyPoints.get(i);
                        if (cp != null && cp.getCoordinates().size() > 1) {
                            Point point = getCartesianPoint(cp);
                            pointList.add(point);
                            pointCount++;
                        }
                    }
                }

                // Polygons of five or more points are rotated in place through a sub-list view
                // over the points just added.
                if (pointCount > 4) {
                    GeomUtils.rotatePolygonToConvexPoint(pointList.subList(pointList.size()
                        - pointCount, pointList.size()));
                }
                else if (pointCount < 3) {
                    // this is a line or a point
                    for (int i = 0; i < pointCount; i++) {
                        // Fewer than three points cannot form a face, so the added points are
                        // removed. The caller ignores the returned count because it is not above
                        // 2.
                        pointList.remove(pointList.size() - 1);
                    }
                }
            }
        }
        else if (bound instanceof IFCVERTEXLOOP ||
            bound instanceof IFCEDGELOOP) {
            // vertex and edge loops are not supported
        }

        return pointCount;
    }

    private void addFaces(BrepInfo brepData, IFCFACE_VECTOR facesVector)
    {
        // For each face the outer bound is moved first. Each bound's point count then goes into
        // the strip list and each face's bound count into the contour list. A face with a 4-point
        // outer bound and a 4-point hole gives strips 4, 4 and contour 2.
        for (Iterator iter = facesVector.iterator(); iter.hasNext();) {
            IFCFACE face = (IFCFACE) iter.next();
            // The bounds vector belongs to the STEP model, and the swap below changes its order
            // there.
            IFCFACEBOUND_VECTOR faceBounds = face.getBounds();
            int boundCount = 0;

            // move the outer bound to the first position
            int outerIndex = -1;
            // The search starts at index 1 because an outer bound already first needs no swap.
            for (int i = 1; i < faceBounds.size(); i++) {
                Object boundary = faceBounds.get(i);
                if (boundary instanceof IFCFACEOUTERBOUND) {
                    outerIndex = i;
                    Object o = faceBounds.get(0);
                    faceBounds.set(0, (IFCFACEBOUND) boundary);
                    faceBounds.set(outerIndex, (IFCFACEBOUND) o);
                    break;
                }
            }

            // Bounds that yield fewer than three points add no strip and are not counted.
            for (Iterator iterator = faceBounds.iterator(); iterator.hasNext();) {
                IFCFACEBOUND faceBound = (IFCFACEBOUND) iterator.next();
                int pointCount = addFaceBoundPoints(brepData.getPointList(), faceBound);
                // Only bounds that added points get a strip entry, so strips and points stay in
                // step.
                if (pointCount > 2) {
                    brepData.getStripList().add(pointCount);
                    boundCount++;
                }
            }

            // Faces with no usable bound add no contour entry.
            if (boundCount > 0) {
                brepData.getContourList().add(boundCount);
            }
        }
    }

    public BoundingBox getBoundingBox(IFCBOUNDINGBOX boundBox, GEntity entity)
    {

        // The corner is read through the length converter like every other point.
        Point insertionPoint = getCartesianPoint(boundBox.getCorner());
        double bbx = toLengthValue(boundBox.getXDim());
        double bby = toLengthValue(boundBox.getYDim());
        double bbz = toLengthValue(boundBox.getZDim());

        // Any dimension above 1e8 makes the box unusable, so it is logged and null is returned.
        if (bbx > 1E08 || bby > 1E08 || bbz > 1E08) {
            logger.warn("Ignored too large IFCBOUNDINGBOX: x={} y={} z={}", bbx, bby, bbz);
            return null;
        }

        BoundingBox newBox;
        // Reusing an existing box keeps references to it. Any other geometry kind is not reused.
        if (entity instanceof BoundingBox) {
            newBox = (BoundingBox) entity;
        }
        else {
            newBox = new BoundingBox(null);
        }

        MaterialInfo materialInfo = findMaterial(boundBox);
        newBox.setImportedMaterialInfo(materialInfo);

        // The location is shifted to the middle of the footprint but not in z. Corner (0,0,0) with
        // 1000 by 2000 by 3000 gives location (500,1000,0).
        insertionPoint.x += bbx / 2;
        insertionPoint.y += bby / 2;

        newBox.setLocation(insertionPoint);
        newBox.x.setValue(bbx, true);
        newBox.y.setValue(bby, true);
        newBox.z.setValue(bbz, true);

        return newBox;
    }

    public CoordinateSystem getRefForLocalPlacement(IFCLOCALPLACEMENT placement)
    {
        // Returns the parent system of a local placement, or null when it has no parent or its
        // parent is neither local nor grid.
        IFCOBJECTPLACEMENT placeRelTo = placement.getPlacementRelTo();
        CoordinateSystem refSys = null;
        
        if (placeRelTo != null) {

            // A local parent comes from the shared cache, so it is the same object as the parent
            // product's system.
            if (placeRelTo instanceof IFCLOCALPLACEMENT) {
                refSys = getLocalPlacement((IFCLOCALPLACEMENT) placeRelTo, null);
            }
            else if (placeRelTo instanceof IFCGRIDPLACEMENT) {
                refSys = createGridPlacementSystem((IFCGRIDPLACEMENT) placeRelTo);
            }
        }
        return refSys;
    }

    @Override
    public void importIfcCoordinateSystem(String id, SEntity sentity)
    {
        // Ids not in the STEP table leave the entity's coordinate system as it was.
        if (stepModel.getIdToInstances().containsKey(id)) {
            Object instance = stepModel.getIdToInstances().get(id);
            CoordinateSystem coordSystem = null;
            if (instance instanceof IFCPRODUCT) {
                IFCPRODUCT product = (IFCPRODUCT)instance;
                IFCOBJECTPLACEMENT placement = product.getObjectPlacement();
                // Only local placements are turned into systems here. Grid placements fall to the
                // identity below and are linked in the relation pass.
                if (placement instanceof IFCLOCALPLACEMENT) {
                    coordSystem = getLocalPlacement((IFCLOCALPLACEMENT) placement, sentity);
                }
            }

            // Products without a usable placement get an identity transformation as their system,
            // added to the model.
            if (coordSystem == null) {
                sentity.setCoordinateSystem(new TransformationMatrix());
                getModel().add(sentity.getCoordinateSystem());
            }

            if (coordSystem != null) {
                sentity.setCoordinateSystem(coordSystem);
            }
        }
    }

    public CoordinateSystem getLocalPlacement(IFCLOCALPLACEMENT placement, SEntity sentity)
    {
        // A cached placement returns its system without changing sentity. The
        // importIfcCoordinateSystem caller assigns it afterwards.
        CoordinateSystem cachedSystem = (CoordinateSystem) entityCache.get(placement);
        if (cachedSystem != null) {
            return (cachedSystem);
        }

        CoordinateSystem refSystem = null;

        // The relative placement is either 3D or 2D. Anything that is not 3D is treated as 2D.
        IFCPLACEMENT refPlacement = (IFCPLACEMENT) placement.getRelativePlacement();

        TransformationMatrix sys;

        // 3D placements build the full rotation, while 2D placements use only the reference
        // direction.
        if (refPlacement instanceof IFCAXIS2PLACEMENT3D) {
            IFCAXIS2PLACEMENT3D a3 = (IFCAXIS2PLACEMENT3D) refPlacement;
            sys = getCoordinateSystem(a3);
        }
        else {
            IFCAXIS2PLACEMENT2D a2 = (IFCAXIS2PLACEMENT2D) refPlacement;
            sys = getCoordinateSystem(a2);
        }

        // A given entity's existing system is refilled, so references to it stay valid.
        if (sentity != null) {
            refSystem = sentity.getCoordinateSystem();
        }

        if (refSystem == null) {
            refSystem = new CoordinateSystem(null);
        }

        // The placement replaces the system's transformation. Its origin link is set in the
        // relation pass.
        refSystem.setTransformation(sys);

        // Added to the model on every cache miss, including when refilling an entity's existing
        // system.
        getModel().add(refSystem);

        if (sentity != null) {
            sentity.setCoordinateSystem(refSystem);
        }
        // Cached under the placement object, so any later lookup of the same placement returns
        // this system.
        entityCache.put(placement, refSystem);
        return (refSystem);
    }

    public TransformationMatrix getCoordinateSystem(IFCAXIS2PLACEMENT2D placement)
    {
        TransformationMatrix sys = null;

        // The location is read through the length converter.
        Point origin = getCartesianPoint(placement.getLocation());

        // limit the location coordinates to a sane range
        origin.clamp(-1E12, 1E12);

        // A missing reference direction means (1,0,0).
        IFCDIRECTION refDir = placement.getRefDirection();
        RotationMatrix refSys = null;

        double rat[] = new double[3];

        // Two ratios give z 0.
        if (refDir != null) {
            REAL_VECTOR ratios = refDir.getDirectionRatios();
            REAL r1 = ratios.elementAt(0);
            REAL r2 = ratios.elementAt(1);
            REAL r3 = null;
            if (ratios.size() > 2) {
                r3 = ratios.elementAt(2);
            }
            rat[0] = r1.getValue();
            rat[1] = r2.getValue();

            if (ratios.size() > 2) {
                rat[2] = r3.getValue();
            }
            else {
                rat[2] = 0;
            }
        }
        else {
            rat[0] = 1;
            rat[1] = 0;
            rat[2] = 0;
        }
        // The rotation is built from the direction ratios array.
        refSys = new RotationMatrix(rat);

        // the scale factor is always 1.0
        sys = new TransformationMatrix(refSys, origin, 1.0);
        return sys;
    }

    public TransformationMatrix getCoordinateSystem(IFCAXIS2PLACEMENT placement)
    {
        // Other placement kinds return null, and callers then keep their own default.
        if (placement instanceof IFCAXIS2PLACEMENT2D) {
            return getCoordinateSystem((IFCAXIS2PLACEMENT2D) placement);
        }
        else if (placement instanceof IFCAXIS2PLACEMENT3D) {
            return getCoordinateSystem((IFCAXIS2PLACEMENT3D) placement);
        }
        else {
            return null;
        }
    }

    public TransformationMatrix getCoordinateSystem(IFCAXIS2PLACEMENT3D placement)
    {
        TransformationMatrix sys = null;

        // The x axis comes from the reference direction, and the z axis from Axis, with z (0,0,1)
        // as the default.
        IFCDIRECTION refDir = placement.getRefDirection();
        Vector3d x = new Vector3d();

        if (refDir != null) {
            REAL_VECTOR ratios = refDir.getDirectionRatios();
            REAL r1 = ratios.elementAt(0);
            REAL r2 = ratios.elementAt(1);
            REAL r3 = null;
            if (ratios.size() > 2) {
                r3 = ratios.elementAt(2);
            }
            x.x = r1.getValue();
            x.y = r2.getValue();
            x.z = (r3 != null) ? r3.getValue() : 0;
        }

        // A missing or zero reference direction becomes (1,0,0).
        if (x.x == 0 && x.y == 0 && x.z == 0) {
            // default for ref_direction is (1,0,0)
            x.x = 1;
        }

        // The axis direction is read only when present.
        IFCDIRECTION axis = placement.getAxis();
        Vector3d z = new Vector3d();
        REAL_VECTOR ratios = (axis != null) ? axis.getDirectionRatios() : null;

        // Two ratios give a z component of 1, not 0, unlike the reference direction.
        if (ratios != null && !ratios.isEmpty()) {

            REAL r1 = ratios.elementAt(0);
            REAL r2 = ratios.elementAt(1);
            REAL r3 = null;
            if (ratios.size() > 2) {
                r3 = ratios.elementAt(2);
            }
            z.x = r1.getValue();
            z.y = r2.getValue();
            // Missing z values default to 1, so the axis tilts towards +z.
            z.z = (r3 != null) ? r3.getValue() : 1;
        }

        // A zero axis becomes (0,0,1), unless x already lies along it.
        if (z.x == 0 && z.y == 0 && z.z == 0) {
            // default for axis is (0,0,1)
            if (x.x == 0 && x.y == 0 && x.z == 1) {
                // x already lies along (0,0,1), so use (1,0,0) for z
                z.x = 1;
            }
            else {
                z.z = 1;
            }
        }

        // check that x and z are not parallel axes and correct them if they are

        double dot = Math.abs(x.dot(z));
        // The dot product uses the raw ratios. For example, x (1,0,1) and z (0,0,1) give 1, which
        // takes the near-parallel branch below.
        if (dot > 0.005) {
            Vector3d temp1, temp2;
            // Near-parallel axes rebuild x from world y, for example (0,1,0) cross (0,0,1) gives
            // (1,0,0).
            if (dot > 0.999) {
                // x and z are nearly parallel: derive x from world y,
                // or from world x if z lies along world y
                temp2 = new Vector3d(0, 1, 0);
                if (Math.abs(temp2.dot(z)) > 0.999) {
                    temp2.set(1, 0, 0);
                }
                // x is set to the helper axis cross z, which is perpendicular to z.
                x.cross(temp2, z);
            }
            else {
                // if x and z are not parallel, make x orthogonal to z
                temp1 = new Vector3d();
                // For x (1,0,0.5) and z (0,0,1), z cross x is (0,1,0), and that cross z gives x
                // (1,0,0).
                temp1.cross(z, x);
                x.cross(temp1, z);
            }
        }

        // The rotation is built from x and z.
        RotationMatrix refSys = new RotationMatrix(x, z);
        // The location is read through the length converter and then clamped.
        Point origin = getCartesianPoint(placement.getLocation());

        // limit the location coordinates to a sane range
        origin.clamp(-1E12, 1E12);

        // The scale is always 1.
        sys = new TransformationMatrix(refSys, origin, 1.0);

        return sys;
    }

    TransformationMatrix createTransformationMatrix(IFCCARTESIANTRANSFORMATIONOPERATOR cop)
    {
        // The operator's origin is read and clamped like placement locations.
        Point origin = getCartesianPoint(cop.getLocalOrigin());
        origin.clamp(-1e12, 1e12);
        // Default axes are the world axes, and each given direction replaces one column.
        double[] xAxis = new double[] { 1, 0, 0 };
        double[] yAxis = new double[] { 0, 1, 0 };
        double[] zAxis = new double[] { 0, 0, 1 };
        double scaleX = 1;
        double scaleY = 1;
        double scaleZ = 1;

        // Two ratios give z 0 for the first and second axes.
        IFCDIRECTION axis1 = cop.getAxis1();
        if (axis1 != null) {
            REAL_VECTOR dir = axis1.getDirectionRatios();
            REAL r0 = dir.elementAt(0);
            REAL r1 = dir.elementAt(1);
            REAL r2 = null;
            if (dir.size() > 2) {
                r2 = dir.elementAt(2);
            }
            xAxis[0] = r0.getValue();
            xAxis[1] = r1.getValue();
            if (dir.size() > 2) {
                xAxis[2] = r2.getValue();
            } else {
                xAxis[2] = 0;
            }
        }
        IFCDIRECTION axis2 = cop.getAxis2();
        if (axis2 != null) {
            REAL_VECTOR dir = axis2.getDirectionRatios();
            REAL r0 = dir.elementAt(0);
            REAL r1 = dir.elementAt(1);
            REAL r2 = null;
            if (dir.size() > 2) {
                r2 = dir.elementAt(2);
            }
            yAxis[0] = r0.getValue();
            yAxis[1] = r1.getValue();
            if (dir.size() > 2) {
                yAxis[2] = r2.getValue();
            } else {
                yAxis[2] = 0;
            }
        }
        // A uniform scale, when given, applies to all three axes.
        REAL scale = cop.getScale();
        if (scale != null) {
            scaleX = scale.getValue();
            scaleY = scaleX;
            scaleZ = scaleX;
        }
        // A 2D non-uniform operator replaces the y scale. The same check runs again below with the
        // same result.
        if (cop instanceof IFCCARTESIANTRANSFORMATIONOPERATOR2DNONUNIFORM) {
            REAL scale2 = ((IFCCARTESIANTRANSFORMATIONOPERATOR2DNONUNIFORM) cop).getScale2();
            if (scale2 != null) {
                scaleY = scale2.getValue();
            }
        }
        // Only 3D operators have a third axis. Two ratios give a z component of 1.
        if (cop instanceof IFCCARTESIANTRANSFORMATIONOPERATOR3D) {
            IFCDIRECTION axis3 = ((IFCCARTESIANTRANSFORMATIONOPERATOR3D) cop).getAxis3();
            if (axis3 != null) {
                REAL_VECTOR dir = axis3.getDirectionRatios();
                REAL r0 = dir.elementAt(0);
                REAL r1 = dir.elementAt(1);
                REAL r2 = null;
                if (dir.size() > 2) {
                    r2 = dir.elementAt(2);
                }
                zAxis[0] = r0.getValue();
                zAxis[1] = r1.getValue();
                if (dir.size() > 2) {
                    zAxis[2] = r2.getValue();
                } else {
                    // A two-component third axis defaults its z to 1.
                    zAxis[2] = 1;
                }
            }
        }
        // A 3D non-uniform operator replaces the y and z scales.
        if (cop instanceof IFCCARTESIANTRANSFORMATIONOPERATOR3DNONUNIFORM) {
            IFCCARTESIANTRANSFORMATIONOPERATOR3DNONUNIFORM nonUniformCop =
                (IFCCARTESIANTRANSFORMATIONOPERATOR3DNONUNIFORM) cop;
            REAL scale2 = nonUniformCop.getScale2();
            if (scale2 != null) {
                scaleY = scale2.getValue();
            }
            REAL scale3 = nonUniformCop.getScale3();
            if (scale3 != null) {
                scaleZ = scale3.getValue();
            }
        }
        if (cop instanceof IFCCARTESIANTRANSFORMATIONOPERATOR2DNONUNIFORM) {
            REAL scale2 = ((IFCCARTESIANTRANSFORMATIONOPERATOR2DNONUNIFORM) cop).getScale2();
            if (scale2 != null) {
                scaleY = scale2.getValue();
            }
        }
        // The axes become the columns of the rotation as given, without normalising or
        // orthogonalising.
        Matrix3d rotation = new Matrix3d();
        rotation.setColumn(0, xAxis);
        rotation.setColumn(1, yAxis);
        rotation.setColumn(2, zAxis);

        // The transformation is built with scale 1, and the per-axis scale is set separately
        // below.
        TransformationMatrix result = new TransformationMatrix(rotation, origin, 1);
        // The per-axis scale is applied after the rotation is set.
        result.setScale(scaleX, scaleY, scaleZ);
        return result;
    }

    //  #25= IFCCARTESIANPOINT ((1802.954, 6808.636, 0.));
    public Point getCartesianPoint(IFCCARTESIANPOINT point)
    {
        // A null point gives the origin.
        double x = 0;
        double y = 0;
        double z = 0;
        if (point != null) {
            Vector coords = point.getCoordinates();
            x = toLengthValue((IFCLENGTHMEASURE) coords.elementAt(0));
            y = toLengthValue((IFCLENGTHMEASURE) coords.elementAt(1));

            // Two-dimensional points get z 0.
            if (coords.size() > 2) {
                z = toLengthValue((IFCLENGTHMEASURE) coords.elementAt(2));
            }
        }

        return new Point(x, y, z);
    }

    public Point getDirection(IFCDIRECTION direction)
    {
        // Direction ratios are returned as they stand, so callers multiply by them without
        // normalising.
        REAL_VECTOR ratios = direction.getDirectionRatios();
        double x = ratios.elementAt(0).getValue();
        double y = ratios.elementAt(1).getValue();
        double z = 0;
        if (ratios.size() > 2) {
            z = ratios.elementAt(2).getValue();
        }
        return new Point(x, y, z);
    }

    /** Returns the real IFCPOSITIVELENGTHMEASURE value, or defaultvalue, if it is null. */
    double positiveLengthOrDefault(IFCPOSITIVELENGTHMEASURE value, double defaultValue)
    {
        if (value != null) {
            return toLengthValue(value);
        } else {
            return defaultValue;
        }
    }

    
    /** Returns the real IFCLENGTHMEASURE value, or defaultvalue, if it is null. */
    double lengthOrDefault(IFCLENGTHMEASURE value, double defaultValue) {
        if (value != null) {
            return toLengthValue(value);
        } else {
            return defaultValue;
        }
    }

    
    /**
     * Missing ratios such as colour components and transparency give the supplied default.
     */
    static double normalisedRatioOrDefault(IFCNORMALISEDRATIOMEASURE value, double defaultValue) {
        if (value != null) {
            return value.getValue();
        } else {
            return defaultValue;
        }
    }

    /**
     * lenghtUnitConverter is set by loadUnitConverters and converts into the internal length unit.
     */
    double toLengthValue(REAL value)
    {
        return value.getValue(lenghtUnitConverter);
    }

    /**
     * Area values go through the area converter set by loadUnitConverters.
     */
    double toAreaValue(REAL value)
    {
        return value.getValue(areaUnitConverter);
    }

    double toVolumeValue(REAL value)
    {
        return value.getValue(volumeUnitConverter);
    }

	/**
	 * Accepts positive length measures and any other REAL, and everything else, including null,
	 * gives 0. Callers treat 0 as absent because they only write values above 0.
	 */
	double lengthOrZero(Object o) {
		REAL value = null;
		if (o instanceof IFCPOSITIVELENGTHMEASURE) {
			IFCPOSITIVELENGTHMEASURE measure = (IFCPOSITIVELENGTHMEASURE) o;
			value = measure;			
		}
		else if (o instanceof REAL) {
			value = (REAL) o;
		}
		
		return (value != null) ? toLengthValue(value) : 0;
	}

    /**
     * Angles go through the plane angle converter chosen by loadUnitConverters.
     */
    double toPlaneAngleValue(REAL value)
    {
        return value.getValue(planeAngleUnitConverter);
    }

	
	/**
	 * Returns the factor of an SI prefix relative to the base unit, and 1 for none or an unknown
	 * key. MILLI gives 10e-4, that is 0.001, and KILO gives 1000.
	 */
	private double prefixFactor(IFCSIPREFIX prefix) {
		if (prefix == null) {
			return 1.0;
		}
		String key = prefix.getKey();
		// The small factors use the 10eN form: 10e-4 is 1e-3, 10e-7 is 1e-6, and so on.
		if("MILLI".equals(key)) {
			return 10e-4;
		}
		if("MICRO".equals(key)) {
			return 10e-7;
		}
		if("CENTI".equals(key)) {
			return 10e-3;
		}
		if("DECI".equals(key)) {
			return 10e-2;
		}
		if("DECA".equals(key)) {
			return 10.0;
		}
		if("HECTO".equals(key)) {
			return 100.0;
		}
		if("KILO".equals(key)) {
			return 1000.0;
		}
		if("MEGA".equals(key)) {
			return 1e6;
		}
		if("GIGA".equals(key)) {
			return 1e9;
		}
		if("TERA".equals(key)) {
			return 1e12;
		}
		if("PETA".equals(key)) {
			return 1e15;
		}
		if("EXA".equals(key)) {
			return 1e18;
		}
		if("NANO".equals(key)) {
			// NANO gives 10e-10, which is 1e-9.
			return 10e-10;
		}
		if("PICO".equals(key)) {
			return 10e-13;
		}
		if("FEMTO".equals(key)) {
			return 10e-16;
		}
		if("ATTO".equals(key)) {
			return 10e-19;
		}

		return 1.0;
	}

    private void loadUnitConverters()
    {
        // Only the first IFCPROJECT found is read, because of the break at the end.
        Enumeration propertyValues = stepModel.getIdToInstances().elements();
        while (propertyValues.hasMoreElements()) {
			Object obj = propertyValues.nextElement();
			// Units are read from the project's UnitsInContext. Unit kinds that are not handled
			// keep their previous converters.
			if (obj instanceof IFCPROJECT) {
				IFCPROJECT ifcProject = (IFCPROJECT) obj;

				// A project without UnitsInContext or units makes these calls fail, and the unit
				// reading stops there.
				Enumeration it2 = ifcProject.getUnitsInContext().getUnits().elements();
				while (it2.hasMoreElements()) {
					Object o = it2.nextElement();
					if (o instanceof IFCNAMEDUNIT) {
						IFCNAMEDUNIT unit = (IFCNAMEDUNIT) o;
						if (unit instanceof IFCSIUNIT) {
							IFCSIUNIT siUnit = (IFCSIUNIT) unit;
							// Steradian gives radian-based solid angles, and any other name gives
							// degrees.
							if (siUnit.getUnitType() == IFCUNITENUM.SOLIDANGLEUNIT) {
								if (siUnit.getName() == IFCSIUNITNAME.STERADIAN) {
									solidAngleUnitConverter = AngleUnitConverter.RADIANS;
								} else {
									solidAngleUnitConverter = AngleUnitConverter.DEGREES;
								}
							} else if (siUnit.getUnitType() == IFCUNITENUM.PLANEANGLEUNIT) {
								// Radian gives radian-based plane angles, and any other name gives
								// degrees.
								if (siUnit.getName() == IFCSIUNITNAME.RADIAN) {
									planeAngleUnitConverter = AngleUnitConverter.RADIANS;
								} else {
									planeAngleUnitConverter = AngleUnitConverter.DEGREES;
								}
							} else {
								// Length, area and volume factors come from the prefix.
								double factor = prefixFactor(siUnit.getPrefix());

								// For millimetres the factor is 0.001, so 1/(1000 times 0.001) =
								// 1. For plain metres the argument is 1/1000 = 0.001.
								if (siUnit.getUnitType() == IFCUNITENUM.LENGTHUNIT) {
									// We use only millimetres as a base unit
									// so we scale everything to that.
									lenghtUnitConverter = new StepUnitConverter((1 / (1000.0 * factor)), 0, "");
								} else if (siUnit.getUnitType() == IFCUNITENUM.AREAUNIT) {
									// The area converter uses the square of the prefix factor.
									areaUnitConverter = new StepUnitConverter(1 / (factor * factor), 0, "");
								} else if (siUnit.getUnitType() == IFCUNITENUM.VOLUMEUNIT) {
									// The volume converter uses the cube of the prefix factor.
									volumeUnitConverter = new StepUnitConverter((1 / (factor * factor * factor)), 0, "");
								}
							}
						}
						// Checked separately from the SI branch, so a unit matching both would
						// have both branches applied.
						if (unit instanceof IFCCONVERSIONBASEDUNIT) {
							
							IFCCONVERSIONBASEDUNIT ifcConversionUnit = (IFCCONVERSIONBASEDUNIT) unit;
							IFCMEASUREWITHUNIT ifcConversionFactor = ifcConversionUnit.getConversionFactor();
							// The value component is read as a plain number whatever its measure
							// type. Unsupported types leave a factor of 1.
							IFCVALUE value = ifcConversionFactor.getValueComponent();
							
							
							// 1 is kept when the value type is none of the supported measures.
							double conversionFactor = 1;
							if (value instanceof IFCPOSITIVELENGTHMEASURE) {
								IFCPOSITIVELENGTHMEASURE measure = (IFCPOSITIVELENGTHMEASURE) value;
								conversionFactor = measure.getValue();
							} else if (value instanceof IFCRATIOMEASURE) {
								IFCRATIOMEASURE measure = (IFCRATIOMEASURE) value;
								conversionFactor = measure.getValue();
							} else if (value instanceof IFCLENGTHMEASURE) {
								IFCLENGTHMEASURE measure = (IFCLENGTHMEASURE) value;
								conversionFactor = measure.getValue();
							} else if (value instanceof IFCREAL) {
								IFCREAL real = (IFCREAL) value;
								conversionFactor = real.getValue();
							} else if (value instanceof IFCPLANEANGLEMEASURE) {
								IFCPLANEANGLEMEASURE angleMeasure = (IFCPLANEANGLEMEASURE) value;
								conversionFactor = angleMeasure.getValue();
							}
							// Only conversion units defined in terms of an SI unit set a
							// converter. Others are ignored.
							if (ifcConversionFactor.getUnitComponent() instanceof IFCSIUNIT) {
								IFCSIUNIT siBaseUnit = (IFCSIUNIT) ifcConversionFactor.getUnitComponent();
								// The base unit's prefix is raised to the unit's length exponent,
								// so an area based on millimetres uses 0.001 squared.
								double factor = prefixFactor(siBaseUnit.getPrefix());
								IFCDIMENSIONALEXPONENTS dimExp = ifcConversionUnit.getDimensions();
								// Without dimensions the exponent defaults to 1.
								double lengthExp = dimExp != null ? dimExp.
										getLengthExponent().
										getValue() : 1;
								// For an inch defined as 0.0254 metres, the factor stays 1 and the
								// length converter below gets 1/(0.0254 times 1000), about 0.0394.
								factor = Math.pow(factor, lengthExp);

								// We use only millimetres as a base unit
								// so we scale everything to that.
								if (ifcConversionUnit.getUnitType() == IFCUNITENUM.LENGTHUNIT) {
									// Lengths are scaled to millimetres like the SI case, with the
									// conversion value folded in.
									lenghtUnitConverter = new StepUnitConverter(1 / (conversionFactor * 1000.0 * factor), 0, "");
								} else if (ifcConversionUnit.getUnitType() == IFCUNITENUM.AREAUNIT) {
									// For areas and volumes the prefix factor already carries the
									// exponent, so no 1000 appears.
									areaUnitConverter = new StepUnitConverter(1 / (conversionFactor * factor), 0, "");
								} else if (ifcConversionUnit.getUnitType() == IFCUNITENUM.VOLUMEUNIT) {
									volumeUnitConverter = new StepUnitConverter(1 / (conversionFactor * factor), 0, "");
								} else if (ifcConversionUnit.getUnitType() == IFCUNITENUM.PLANEANGLEUNIT) {
									// A degree defined as about 0.01745 radians gives a factor of
									// about 57.3.
									planeAngleUnitConverter = new StepUnitConverter(1 / (conversionFactor * factor), 0, "");
								}
							}
						}
					}
				}
				// Only the first project's units are read.
				break;
			}
		}
    }

    protected static String convertLabelToString(STRING label)
    {

        // Returns the label's value, or null for a null label.
        return label != null ? label.getValue() : null;
    }

	private boolean isPropertySetEmpty(IFCPROPERTYSET set, IFCOBJECT_VECTOR relatedExternals)
    {
        // A set counts as empty when it relates no objects or holds no properties. Either way the
        // pset handlers return early.
        if (relatedExternals.isEmpty()) {
            return true;
        }

        if (set.getHasProperties() == null) {
            return true;
        }

        return false;
    }

    protected void assignTypeToComponents(Collection objects, String typeName)
    {
    	// Each related object's entity gets a type of the class that SEntity.getTypeClass gives
    	// for its own class, so mixed lists get types of different classes with the same name.
    	for (Iterator it = objects.iterator(); it.hasNext();) {
			IFCROOT obj = (IFCROOT) it.next();
    		String guid = obj.getGuid();
            SEntity sEntity = getModel().getImportedObjects().get(guid);
            // The entity must exist for every guid here.
            SType authoringType = importType(SEntity.getTypeClass(sEntity.getClass()), typeName);
            sEntity.type.setValue(authoringType, true);
        }
    }

	protected void assignTypeToComponents(Collection collection, SType type, Class markerClass, Class entityClass)
    {
    	// Only objects of markerClass get the type, and others in the same relation are left
    	// untouched.
    	for (Iterator it = collection.iterator(); it.hasNext();) {
			Object o = it.next();
    	
	        // The marker check keeps, for example, a Pset_WallCommon relation from typing non-wall
	        // objects listed with it.
	        if (markerClass.isInstance(o)) {
	            String guid = ((IFCROOT) o).getGuid();
	            SEntity sim = getModel().getEntityWithGuid(guid, entityClass);
	            sim.type.setValue(type, true);
            }
        }
    }

    /**
     * Tries to resolve the layer assigned to the body representation of
	 * the product. If not found, returns null.
     */
    private String getProductBodyLayer(IFCPRODUCT product)
    {
        String bodyLayer = null;

        IFCREPRESENTATION_VECTOR representations = getRepresentations(product);
        if (representations != null) {
            Iterator it = representations.iterator();
            // The first Body representation that gives a layer name wins.
            while (it.hasNext() && bodyLayer == null) {
                IFCREPRESENTATION repr = (IFCREPRESENTATION) it.next();
                if (repr instanceof IFCSHAPEREPRESENTATION) {
                    bodyLayer = getBodyLayerName((IFCSHAPEREPRESENTATION) repr);
                }
            }
        }

        return bodyLayer;
    }

    /**
     * If the shaperepresentation holds the body layer, returns the the layer's name or null otherwise.
     */
    private String getBodyLayerName(IFCSHAPEREPRESENTATION shapeRepresentation)
    {
        String bodyLayerName = null;
        String repId = convertLabelToString(shapeRepresentation.getRepresentationIdentifier());

        if ("Body".equals(repId)) {
            IFCPRESENTATIONLAYERASSIGNMENT_VECTOR assignments = shapeRepresentation.getLayerAssignments();

            if (assignments != null && assignments.size() > 0) {
                // Only the first layer assignment's name is used.
                bodyLayerName = convertLabelToString(assignments.get(0).getName());
            } else {
                bodyLayerName = getMappedBodyLayerName(shapeRepresentation);
            }
        }

        return bodyLayerName;
    }

    private String getMappedBodyLayerName(IFCSHAPEREPRESENTATION repre)
    {
        String layerName = null;
        // Mapped representations are followed into their mapping sources, which must themselves be
        // identified as Body to give a name.
        if ("MappedRepresentation".compareToIgnoreCase(repre.getRepresentationType().getStringValue()) == 0) {
            Enumeration items = repre.getItems().elements();
            while (items.hasMoreElements() && layerName == null) {
                IFCREPRESENTATIONITEM item = (IFCREPRESENTATIONITEM)items.nextElement();
                if (item instanceof IFCMAPPEDITEM) {
                    // The search stops at the first mapped item whose source yields a layer name.
                    IFCREPRESENTATION mappedRepre = ((IFCMAPPEDITEM)item).getMappingSource().getMappedRepresentation();
                    if (mappedRepre instanceof IFCSHAPEREPRESENTATION) {
                        layerName = getBodyLayerName((IFCSHAPEREPRESENTATION)mappedRepre);
                    }
                }
            }
        }

        return layerName;
    }

    /** Reads the "Layername" value of the product's PSet_Draughting property set. */
    private String getDraughtingLayer(IFCPRODUCT product) {
        // Without defining relations there is no draughting pset and null is returned.
        IFCRELDEFINES_VECTOR isDefinedBy = product.getIsDefinedBy();
        if (isDefinedBy != null && !isDefinedBy.isEmpty()) {
            IFCPROPERTYSET draughtingPset = null;
            for (Object rel : isDefinedBy) {
                if (!(rel instanceof IFCRELDEFINESBYPROPERTIES)) {
                    continue;
                }
                IFCRELDEFINESBYPROPERTIES relDefines = (IFCRELDEFINESBYPROPERTIES) rel;
                // The pset name is compared without case, and the first matching relation is used.
                if ("PSet_Draughting".equalsIgnoreCase(
                        convertLabelToString(relDefines.getRelatingPropertyDefinition().getName()))) {
                    draughtingPset = (IFCPROPERTYSET) relDefines.getRelatingPropertyDefinition();
                    break;
                }
            }
            // The last Layername property wins if several are present.
            if (draughtingPset != null && draughtingPset.getHasProperties() != null) {
                String layerName = null;
                Enumeration propEnum = draughtingPset.getHasProperties().elements();
                while (propEnum.hasMoreElements()) {
                    IFCPROPERTY property = (IFCPROPERTY) propEnum.nextElement();
                    String property_name = property.getName().getStringValue();
                    if (property instanceof IFCPROPERTYSINGLEVALUE) {
                        IFCVALUE value = ((IFCPROPERTYSINGLEVALUE) property).getNominalValue();
                        // Layername must match exactly, including case.
                        if ("Layername".equals(property_name)) {
                            layerName = getStringTypeSafeValue(value);
                        }
                    }
                }
                return layerName;
            }
            return null;
        }
        return null;
    }

    /** Puts the geometry into the product's layer, creating the layer when the model has none of that name. */
    private void assignLayer(IFCPRODUCT product, GEntity geometry) {
        // The body layer comes first, and the draughting pset is the fallback.
        String layerName = getProductBodyLayer(product);
        if (layerName == null) {
            layerName = getDraughtingLayer(product);
        }
        if (layerName != null) {
            Layer layer = null;
            // Layers are matched by exact name through a linear search of the model's layers.
            Enumeration layers = getModel().getEntities(Layer.class);
            while (layers.hasMoreElements()) {
                Layer candidate = (Layer) layers.nextElement();
                if (layerName.equals(candidate.name.getStringValue())) {
                    layer = candidate;
                    break;
                }
            }
            // A missing layer is created, so one layer exists per distinct name.
            if (layer == null) {
                layer = getModel().create(Layer.class);
                layer.name.setValue(layerName, true);
            }
            if (geometry != null) {
                // Geometry becomes a member of the layer through a Groups relation.
                layer.relate(Groups.class, geometry, true);
            }
        }
    }

    private void applyBeamProperties(IFCPROPERTYSET property_set,
                                     IFCOBJECT_VECTOR object_vector) {
        // Skipped when there are no related objects or no properties.
        if(isPropertySetEmpty(property_set, object_vector))
            return;

        String reference = null;
        double width = -1;
        double height = -1;


        Enumeration propEnum = property_set.getHasProperties().elements();
        while (propEnum.hasMoreElements()) {
            IFCPROPERTY property = (IFCPROPERTY) propEnum.nextElement();
            String property_name = property.getName().getStringValue();
            IFCVALUE value = ((IFCPROPERTYSINGLEVALUE) property).getNominalValue();
            // Only the Reference property is read here, and the last one wins if repeated.
            if ("Reference".equals(property_name)) {
                reference = getStringTypeSafeValue(value);
            }
        }
        // Only beams among the related objects receive the type.
        if (reference != null && reference.length() > 0) {
            SBeamType type = importType(SBeamType.class, reference);
            assignTypeToComponents(object_vector, type, IFCBEAM.class, SBeam.class);
        }
        // The width and height checks below require values above 0.
        Enumeration elements = object_vector.elements();
        while (elements.hasMoreElements()) {
            Object ifcObj = elements.nextElement();
            if (ifcObj instanceof IFCBEAM) {
                String guid = ((IFCBEAM) ifcObj).getGuid();
                SBeam renlerexObject = (SBeam) getModel().getEntityWithGuid(guid, SBeam.class);
                if (width > 0) {
                    renlerexObject.profWidth.setValue(width, true);
                }
                if (height > 0) {
                    renlerexObject.profHeight.setValue(height, true);
                }
            }
        }
    }

    private void applyColumnProperties(IFCPROPERTYSET property_set,
                                       IFCOBJECT_VECTOR object_vector) {
        // Skipped when there are no related objects or no properties.
        if(isPropertySetEmpty(property_set, object_vector))
            return;

        String reference = null;
        double width = -1;
        double height = -1;
        double length = -1;


        Enumeration propEnum = property_set.getHasProperties().elements();
        while (propEnum.hasMoreElements()) {
            IFCPROPERTY property = (IFCPROPERTY) propEnum.nextElement();
            String property_name = property.getName().getStringValue();
            IFCVALUE value = ((IFCPROPERTYSINGLEVALUE) property).getNominalValue();
            // The pset property Length is stored in profHeight, Width in profWidth, and Height in
            // length.
            if ("Reference".equals(property_name)) {
                reference = getStringTypeSafeValue(value);
            } else if ("Length".equals(property_name)) {
                // lengthOrZero gives 0 for values that are not lengths, and 0 is not written.
                height = lengthOrZero(value);
            } else if ("Width".equals(property_name)) {
                width = lengthOrZero(value);
            } else if ("Height".equals(property_name)) {
                length = lengthOrZero(value);
            }
        }
        // Only columns among the related objects receive the type.
        if (reference != null && reference.length() > 0) {
            SColumnType type = importType(SColumnType.class, reference);
            assignTypeToComponents(object_vector, type, IFCCOLUMN.class, SColumn.class);
        }
        Enumeration elements = object_vector.elements();
        while (elements.hasMoreElements()) {
            Object ifcObj = elements.nextElement();
            if (ifcObj instanceof IFCCOLUMN) {
                String guid = ((IFCCOLUMN) ifcObj).getGuid();
                SColumn renlerexObject = (SColumn) getModel().getEntityWithGuid(guid, SColumn.class);
                if (width > 0) {
                    renlerexObject.profWidth.setValue(width, true);
                }
                if (height > 0) {
                    renlerexObject.profHeight.setValue(height, true);
                }
                if (length > 0) {
                    renlerexObject.length.setValue(length, true);
                }
            }
        }
    }

    private void applySpaceProperties(IFCPROPERTYSET property_set,
                                      IFCOBJECT_VECTOR object_vector) {
        // Skipped when there are no related objects or no properties.
        if(isPropertySetEmpty(property_set, object_vector))
            return;

        String codeUseType = null;
        String occupancyType = null;
        String reference = null;


        Enumeration propEnum = property_set.getHasProperties().elements();
        while (propEnum.hasMoreElements()) {
            IFCPROPERTY property = (IFCPROPERTY) propEnum.nextElement();
            String property_name = property.getName().getStringValue();
            IFCVALUE value = ((IFCPROPERTYSINGLEVALUE) property).getNominalValue();


            // Property names here are compared without case, unlike the other pset handlers.
            if ("Reference".equalsIgnoreCase(property_name)) {
                reference = getStringTypeSafeValue(value);
            } else if ("OccupancyType".equalsIgnoreCase(property_name)) {
                occupancyType = getStringTypeSafeValue(value);
            } else if ("CodeUseType".equalsIgnoreCase(property_name)) {
                codeUseType = getStringTypeSafeValue(value);
            }
        }
        // Priority is Reference, then OccupancyType, then CodeUseType. An empty Reference still
        // blocks the fallbacks and gives no type.
        String typeName = reference != null ? reference : occupancyType != null ? occupancyType : codeUseType;
        if (typeName != null && typeName.length() > 0) {
            SSpaceType type = importType(SSpaceType.class, typeName);
            assignTypeToComponents(object_vector, type, IFCSPACE.class, SSpace.class);
        }
    }

    private void applyWallProperties(IFCPROPERTYSET property_set,
                                     IFCOBJECT_VECTOR object_vector, Class ifcClass, Class renlerexClass) {
        // Skipped when there are no related objects or no properties.
        if(isPropertySetEmpty(property_set, object_vector))
            return;

        String reference = null;
        String fireRating = null;

        Enumeration propEnum = property_set.getHasProperties().elements();
        while (propEnum.hasMoreElements()) {
            IFCPROPERTY property = (IFCPROPERTY) propEnum.nextElement();
            String property_name = property.getName().getStringValue();
            IFCVALUE value = ((IFCPROPERTYSINGLEVALUE) property).getNominalValue();
            if ("Reference".equals(property_name)) {
                reference = getStringTypeSafeValue(value);
            } else if ("FireRating".equals(property_name)) {
                fireRating = getStringTypeSafeValue(value);
            }
        }

        // The fire rating is stored on the type only when a Reference names one.
        if (reference != null && reference.length() > 0) {
            SWallType type = importType(SWallType.class, reference);
            // The fire rating is written onto a shared type, so every wall of that type sees it.
            if (fireRating != null) {
                type.fireRating.setValue(fireRating, true);
            }
            assignTypeToComponents(object_vector, type, ifcClass, renlerexClass);
        }
    }

    private void applyFirstReferenceType(IFCPROPERTYSET property_set,
                                         IFCOBJECT_VECTOR vector) {
        // Skipped when there are no related objects or no properties.
        if (isPropertySetEmpty(property_set, vector)) {
            return;
        }
        String reference = null;

        Enumeration propEnum = property_set.getHasProperties().elements();
        while (propEnum.hasMoreElements()) {
            IFCPROPERTY property = (IFCPROPERTY) propEnum.nextElement();
            String property_name = property.getName().getStringValue();
            IFCVALUE value = ((IFCPROPERTYSINGLEVALUE) property).getNominalValue();
            // The first Reference found is used and the loop stops.
            if ("Reference".equals(property_name)) {
                reference = getStringTypeSafeValue(value);
                break;
            }
        }
        assignSlabAndRoofType(vector, reference);
    }

    private void applySlabAndRoofProperties(IFCPROPERTYSET property_set,
                                            IFCOBJECT_VECTOR vector) {
        // Skipped when there are no related objects or no properties.
        if (isPropertySetEmpty(property_set, vector)) {
            return;
        }

        String reference = null;

        Enumeration propEnum = property_set.getHasProperties().elements();
        while (propEnum.hasMoreElements()) {
            IFCPROPERTY property = (IFCPROPERTY) propEnum.nextElement();
            String property_name = property.getName().getStringValue();
            IFCVALUE value = ((IFCPROPERTYSINGLEVALUE) property).getNominalValue();
            // The loop does not stop, so the last Reference wins.
            if ("Reference".equals(property_name)) {
                reference = getStringTypeSafeValue(value);
            }
        }
        assignSlabAndRoofType(vector, reference);
    }

    private void assignSlabAndRoofType(IFCOBJECT_VECTOR vector, String reference) {
        // Types are created lazily, at most one slab type and one roof type per call.
        if (reference != null && reference.length() > 0) {
            SSlabType slabType = null;
            SRoofType roofType = null;
            Enumeration elements = vector.elements();
            while (elements.hasMoreElements()) {
                Object ifcObj = elements.nextElement();
                // IFCROOF objects are included because slabs of type ROOF and roofs share the type
                // handling.
                if (ifcObj instanceof IFCSLAB || ifcObj instanceof IFCROOF) {
                    String guid = ((IFCROOT) ifcObj).getGuid();
                    // The entity found for the guid is then checked for slab or roof.
                    SEntity renlerexObject = getModel().getEntityWithGuid(guid, SSlab.class);
                    if (renlerexObject instanceof SSlab) {
                        // The slab and roof types share the same name but are different type
                        // classes.
                        if (slabType == null) {
                            slabType = importType(SSlabType.class, reference);
                        }
                        renlerexObject.type.setValue(slabType, true);
                    } else if (renlerexObject instanceof SRoof) {
                        if (roofType == null) {
                            roofType = importType(SRoofType.class, reference);
                        }
                        renlerexObject.type.setValue(roofType, true);
                    }
                }
            }
        }
    }

    protected void importIfcDoorCommon(IFCPROPERTYSET property_set, IFCOBJECT_VECTOR object_vector) {
        // Skipped when there are no related objects or no properties.
        if (isPropertySetEmpty(property_set, object_vector)) {
            return;
        }

        String reference = null;
        String fireRating = null;
        // Empty means IsExternal was missing or not a boolean, and then the type's value is left
        // alone.
        Optional<Boolean> isExternal = Optional.empty();

        Enumeration propEnum = property_set.getHasProperties().elements();
        while (propEnum.hasMoreElements()) {
            IFCPROPERTY property = (IFCPROPERTY) propEnum.nextElement();
            String property_name = property.getName().getStringValue();
            IFCVALUE value = ((IFCPROPERTYSINGLEVALUE) property).getNominalValue();
            if ("Reference".equals(property_name)) {
                reference = getStringTypeSafeValue(value);
            } else if ("FireRating".equals(property_name)) {
                fireRating = getStringTypeSafeValue(value);
            } else if ("IsExternal".equals(property_name)) {
                // Non-boolean values are logged and give empty.
                isExternal = getBooleanTypeSafeValue(value);
            }
        }
        // Fire rating and IsExternal are stored only on a type created from a Reference.
        if (reference != null && reference.length() > 0) {
            SDoorType type = importType(SDoorType.class, reference);
            if (fireRating != null) {
                type.fireRating.setValue(fireRating, true);
            }
            if (isExternal.isPresent()) {
                type.isExternal.setValue(isExternal.get(), true);
            }
            assignTypeToComponents(object_vector, type, IFCDOOR.class, SDoor.class);
        }
    }

    protected Optional<Boolean> getBooleanTypeSafeValue(IFCVALUE value) {
        // Only IFCBOOLEAN values are accepted. A non-null value of another type is logged as an
        // error.
        if (value instanceof IFCBOOLEAN) {
            return Optional.of(((IFCBOOLEAN) value).getBooleanValue() ? Boolean.TRUE : Boolean.FALSE);
        } else {
            if (value != null) {
                logger.error("Boolean property value is instanceof {}", value.getClass());
            }
            return Optional.empty();
        }
    }

    protected String getStringTypeSafeValue(IFCVALUE value) {
        // String values return their text, and other values are converted through the property set
        // helper.
        if (value instanceof STRING) {
            return ((STRING) value).getStringValue();
        } else if (value != null) {
            return propertySetUtils.valueToString(value);
        } else {
            return null;
        }
    }

    protected void importIfcRailingCommon(IFCPROPERTYSET property_set, IFCOBJECT_VECTOR object_vector) {
        // Skipped when there are no related objects or no properties.
        if (isPropertySetEmpty(property_set, object_vector)) {
            return;
        }

        // -1 marks an absent height, and only values above 0 are written.
        double height = -1;

        Enumeration propEnum = property_set.getHasProperties().elements();
        while (propEnum.hasMoreElements()) {
            IFCPROPERTY property = (IFCPROPERTY) propEnum.nextElement();
            String property_name = property.getName().getStringValue();
            IFCVALUE value = ((IFCPROPERTYSINGLEVALUE) property).getNominalValue();
            if ("Height".equals(property_name)) {
                height = lengthOrZero(value);
            }
        }

        Enumeration elements = object_vector.elements();
        while (elements.hasMoreElements()) {
            Object ifcObj = elements.nextElement();
            if (ifcObj instanceof IFCRAILING) {
                String guid = ((IFCRAILING) ifcObj).getGuid();
                SRailing renlerexObject = (SRailing) getModel().getEntityWithGuid(guid, SRailing.class);
                if (height > 0) {
                    renlerexObject.height.setValue(height, true);
                }
            }

        }

    }

    protected void importTypeFromPset(IFCPROPERTYSET property_set,
                                      IFCOBJECT_VECTOR object_vector) {

        // Skipped when there are no related objects or no properties.
        if (isPropertySetEmpty(property_set, object_vector)) {
            return;
        }

        String reference = null;

        for (Iterator it = property_set.getHasProperties().iterator(); it.hasNext();) {
            IFCPROPERTY property = (IFCPROPERTY) it.next();
            String property_name = property.getName().getStringValue();
            // Only a single-value Reference counts, and the first one ends the search.
            if ("Reference".equals(property_name) && property instanceof IFCPROPERTYSINGLEVALUE) {
                IFCVALUE value = ((IFCPROPERTYSINGLEVALUE) property).getNominalValue();
                reference = getStringTypeSafeValue(value);
                break;
            }
        }
        // The type class is chosen per related entity by assignTypeToComponents.
        if (reference != null && reference.length() > 0) {
            assignTypeToComponents(object_vector, reference);
        }
    }

    public SEntity importIfcObject(String objID, Class objClass) {
        // The coordinate system is imported right after creation. A missing entity is logged and
        // null is returned.
        SEntity renlerexObject = getComponentInstance(objClass, objID);
        if (renlerexObject != null) {
            importIfcCoordinateSystem(objID, renlerexObject);
        } else {
            logger.error("The object with UID {} is not existing in the getModel().", objID);
        }
        return renlerexObject;
    }

    @Override
    public GEntity importIfcGeometry(String guid, SEntity entity) {
        GEntity geometry = null;
        // Doors and windows use the style-aware lookup, and everything else goes through the
        // StepInterface implementation.
        if (entity instanceof SDoor || entity instanceof SWindow) {
            geometry = getDoorWindowGeometry(guid, entity);
        } else {
            geometry = super.importIfcGeometry(guid, entity);
        }
        return geometry;
    }

    private GEntity getDoorWindowGeometry(String guid, SEntity entity) {
        // Reassigned below before use.
        GEntity geometry = entity != null ? entity.getGeometry() : null;
        boolean isDoor = entity instanceof SDoor;

        boolean isWindow = entity instanceof SWindow;
        if (isDoor || isWindow) {
            ArrayList styleObjects = new ArrayList();
            // Order of attempts: boundary representation, style geometry, extrusion, then bounding
            // box. The first non-null result wins.
            geometry = getProductShape(guid, entity, BoundaryRepresentation.class);
            if (geometry == null) {
                // Style geometry also collects guids of same-sized doors or windows of the same
                // type.
                geometry = findStyledGeometry(guid, styleObjects, entity);
                if (geometry == null) {
                    geometry = getProductShape(guid, entity, Extrusion.class);
                    if (geometry == null) {
                        geometry = getProductShape(guid, entity, BoundingBox.class);
                    }
                }
            }
            if (geometry != null) {
                geometry = addGeometry(geometry, entity);
                // Other products map the original source, not a mapping of a mapping.
                GEntity source = geometry;
                if (source instanceof MappedGeometry) {
                    source = ((MappedGeometry) source).getSource();
                }
                // other doors or windows that share this geometry get a mapped copy of it
                if (!styleObjects.isEmpty()) {
                    // Each collected guid is looked up with the same class as this product.
                    Iterator it = styleObjects.iterator();
                    String typeUID = null;
                    while (it.hasNext()) {
                        typeUID = (String) it.next();
                        SEntity typeEntity = null;
                        if (isWindow) {
                            typeEntity = getModel().getEntityWithGuid(typeUID, SWindow.class);
                        } else if (isDoor) {
                            typeEntity = getModel().getEntityWithGuid(typeUID, SDoor.class);
                        }
                        if (typeEntity != null) {
                            // Products that already have geometry keep it. Only those without get
                            // a MappedGeometry of this one.
                            if (typeEntity.getGeometry() == null) {
                                MappedGeometry mapGeom = new MappedGeometry(typeEntity, source);
                                addGeometry(mapGeom, typeEntity);
                            }
                        }
                    }
                }
            }
        }
        return geometry;
    }

    SOpening getFillingOpening(IFCELEMENT elem) {
        // Returns the opening entity filled by the element, or null when there is none.
        SOpening opening = null;
        IFCRELFILLSELEMENT_VECTOR vector = elem.getFillsVoids();
        if (vector != null && !vector.isEmpty()) {
            // Only the first fills relation is used.
            IFCRELFILLSELEMENT relFilling = vector.get(0);
            IFCOPENINGELEMENT openElem = relFilling.getRelatingOpeningElement();
            if (openElem != null) {
                opening =
                        (SOpening) getModel().getImportedObjects().get(openElem.getGuid());
            }
        }
        return opening;
    }

    public SStair importIfcStair(String objID) {
        // importIfcObject returns null when the entity cannot be created, and the cast passes null
        // through.
        return (SStair) importIfcObject(objID, SStair.class);
    }

    public SFurniture importIfcFurniture(String objID) {
        // Same as importIfcStair, for furniture.
        return (SFurniture) importIfcObject(objID, SFurniture.class);
    }

    /**
     * Rethrows the throwable unchanged, checked or not, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
    {
        // At call sites T is inferred as an unchecked type, so no throws clause is needed. The
        // cast has no effect at run time, so the original throwable reaches the caller.
        throw (T) t;
    }
}
