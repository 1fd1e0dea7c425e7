package com.renlerex.sae.step.ifc4import;

import com.renlerex.sae.TaskProgressMonitor;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.construction.SBeam;
import com.renlerex.sae.renlerex.construction.SBuildingElementPart;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SDiscreteAccessory;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SFurniture;
import com.renlerex.sae.renlerex.construction.SGroup;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SObject;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SRailing;
import com.renlerex.sae.renlerex.construction.SRamp;
import com.renlerex.sae.renlerex.construction.SRoof;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SStair;
import com.renlerex.sae.renlerex.construction.STransportElement;
import com.renlerex.sae.renlerex.construction.SVirtualElement;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.renlerex.construction.SZone;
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
import com.renlerex.sae.step.ifc4.IFC4INVERSEINFORMATION;
import com.renlerex.sae.step.ifc4.IFCANNOTATION;
import com.renlerex.sae.step.ifc4.IFCBEAM;
import com.renlerex.sae.step.ifc4.IFCBUILDING;
import com.renlerex.sae.step.ifc4.IFCBUILDINGELEMENT;
import com.renlerex.sae.step.ifc4.IFCBUILDINGELEMENTPART;
import com.renlerex.sae.step.ifc4.IFCBUILDINGELEMENTPROXY;
import com.renlerex.sae.step.ifc4.IFCBUILDINGSTOREY;
import com.renlerex.sae.step.ifc4.IFCCLASSIFICATION;
import com.renlerex.sae.step.ifc4.IFCCOLUMN;
import com.renlerex.sae.step.ifc4.IFCCOVERING;
import com.renlerex.sae.step.ifc4.IFCCURTAINWALL;
import com.renlerex.sae.step.ifc4.IFCDISCRETEACCESSORY;
import com.renlerex.sae.step.ifc4.IFCDISTRIBUTIONELEMENT;
import com.renlerex.sae.step.ifc4.IFCDOOR;
import com.renlerex.sae.step.ifc4.IFCELEMENTASSEMBLY;
import com.renlerex.sae.step.ifc4.IFCFASTENER;
import com.renlerex.sae.step.ifc4.IFCFOOTING;
import com.renlerex.sae.step.ifc4.IFCFURNISHINGELEMENT;
import com.renlerex.sae.step.ifc4.IFCFURNITURE;
import com.renlerex.sae.step.ifc4.IFCGLOBALLYUNIQUEID;
import com.renlerex.sae.step.ifc4.IFCGRID;
import com.renlerex.sae.step.ifc4.IFCGROUP;
import com.renlerex.sae.step.ifc4.IFCMEMBER;
import com.renlerex.sae.step.ifc4.IFCOBJECT;
import com.renlerex.sae.step.ifc4.IFCOCCUPANT;
import com.renlerex.sae.step.ifc4.IFCOPENINGELEMENT;
import com.renlerex.sae.step.ifc4.IFCOWNERHISTORY;
import com.renlerex.sae.step.ifc4.IFCPILE;
import com.renlerex.sae.step.ifc4.IFCPLATE;
import com.renlerex.sae.step.ifc4.IFCPRODUCT;
import com.renlerex.sae.step.ifc4.IFCPROJECT;
import com.renlerex.sae.step.ifc4.IFCRAILING;
import com.renlerex.sae.step.ifc4.IFCRAMP;
import com.renlerex.sae.step.ifc4.IFCRAMPFLIGHT;
import com.renlerex.sae.step.ifc4.IFCREINFORCINGBAR;
import com.renlerex.sae.step.ifc4.IFCREINFORCINGMESH;
import com.renlerex.sae.step.ifc4.IFCRELAGGREGATES;
import com.renlerex.sae.step.ifc4.IFCRELASSOCIATES;
import com.renlerex.sae.step.ifc4.IFCRELASSOCIATESCLASSIFICATION;
import com.renlerex.sae.step.ifc4.IFCRELASSOCIATESMATERIAL;
import com.renlerex.sae.step.ifc4.IFCRELCONNECTS;
import com.renlerex.sae.step.ifc4.IFCRELCONNECTSELEMENTS;
import com.renlerex.sae.step.ifc4.IFCRELCONNECTSPATHELEMENTS;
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
import com.renlerex.sae.step.ifc4.IFCROOF;
import com.renlerex.sae.step.ifc4.IFCROOT;
import com.renlerex.sae.step.ifc4.IFCSITE;
import com.renlerex.sae.step.ifc4.IFCSLAB;
import com.renlerex.sae.step.ifc4.IFCSPACE;
import com.renlerex.sae.step.ifc4.IFCSTAIR;
import com.renlerex.sae.step.ifc4.IFCSTAIRFLIGHT;
import com.renlerex.sae.step.ifc4.IFCSYSTEM;
import com.renlerex.sae.step.ifc4.IFCTENDON;
import com.renlerex.sae.step.ifc4.IFCTENDONANCHOR;
import com.renlerex.sae.step.ifc4.IFCTRANSPORTELEMENT;
import com.renlerex.sae.step.ifc4.IFCTYPEOBJECT;
import com.renlerex.sae.step.ifc4.IFCVIRTUALELEMENT;
import com.renlerex.sae.step.ifc4.IFCWALL;
import com.renlerex.sae.step.ifc4.IFCWINDOW;
import com.renlerex.sae.step.ifc4.IFCZONE;
import com.renlerex.sae.step.res.Ifc2xInterfaceMessages;
import com.renlerex.saf.plugins.ifcplugin.IfcFactory;
import com.renlerex.saf.plugins.ifcplugin.StepInterface;
import com.renlerex.util.extensions.ExtensionInterface;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imports an IFC4 STEP model into the SModel through several passes over the same entity table.
 * Each pass depends on what the earlier passes created.
 */
@ExtensionInterface
public class Ifc4Interface
    extends StepInterface
{
    /**
     * Loaded when the class is initialised. A missing bundle makes ResourceBundle.getBundle throw
     * MissingResourceException, and the class fails to load.
     */
    static final ResourceBundle propertySetBundle =
        ResourceBundle.getBundle( "com.renlerex.sae.step.res.CommonPropertySetsByClasses" );
    private static final Logger logger = LoggerFactory.getLogger( Ifc4Interface.class );
    final Ifc4ArchStructUtils archStructUtils = new Ifc4ArchStructUtils( this );
    private final BuildingServicesImporter attributeMapper = new BuildingServicesImporter( this );
    private final Ifc4PropertyImporter placementUtils = new Ifc4PropertyImporter( this );
    final Ifc4GeomUtils geomUtils = new Ifc4GeomUtils( this );

    @Override
    @SuppressFBWarnings("CC_CYCLOMATIC_COMPLEXITY")
    public void export( Component parent, IfcFactory factory )
    {
        long startTime = System.currentTimeMillis();
        refreshUnitConverters();
        // Six progress tasks: the inverse index on the first task's range model, then the entity,
        // relationship, two geometry and property passes, each entered with moveToNextTask.
        int exportStepCount = 6;
        TaskProgressMonitor progressMonitor = new TaskProgressMonitor( parent,
            Ifc2xInterfaceMessages.getString( "Ifc2xInterface.OpeningBIM" ), exportStepCount );

        Object[][] inverseAttributes = IFC4INVERSEINFORMATION.inverseAttributes;
        // The inverse index is built once before any pass and skipped when the table is null.
        if ( inverseAttributes != null )
        {
            stepModel.initInverse( progressMonitor.getBoundedRangeModel(), inverseAttributes );
        }

        // Geometry state is reset here and again at the end, so nothing carries over between
        // imports.
        geomUtils.reset();

        Object element;
        IFCPRODUCT ifcproduct;
        // Hashtable enumeration order is unspecified, so no pass may rely on one entity being seen
        // before another. Work that needs other entities is done in a later pass over the same
        // table.
        Hashtable elements = stepModel.getIdToInstances();
        int expectedCount = elements.size();
        int count = 0;
        SModel model = getModel();
        removeUnmatchedImports( model.getImportedObjects(), elements );
        boolean first = true;
        progressMonitor.moveToNextTask();
        for ( Enumeration enumeration = elements.elements(); enumeration.hasMoreElements(); )
        {
            element = enumeration.nextElement();
            try
            {
                // count is incremented before the work, so progress advances even when the entity
                // throws.
                reportProgress( progressMonitor, count++, expectedCount );

                // A missing GlobalId is filled in before any importer sees the entity. The error
                // handlers and the clean-up at the end call getGlobalId().getStringValue() and
                // would throw on null.
                if ( element instanceof IFCROOT )
                {
                    IFCROOT ifcroot = (IFCROOT) element;
                    if ( ifcroot.getGlobalId() == null )
                    {
                        String uid = getQuotedGloballyUniqueId();
                        logger.warn( "Global Id missing: {} Generated id: {}",
                            element.getClass().getName(), uid );
                        ifcroot.setGlobalId( new IFCGLOBALLYUNIQUEID( uid ) );
                    }
                }

                // The application and owner history come from the first IFCROOT, in enumeration
                // order, that has an owner history. Roots without one leave first set, so the
                // search continues.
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
                else if ( element instanceof IFCSYSTEM )
                {
                    importObjectDefinitionSimple( (IFCSYSTEM) element, SSystem.class );
                }
                else if ( element instanceof IFCZONE )
                {
                    importObjectDefinitionSimple( (IFCOBJECT) element, SZone.class );
                }
                else if ( element instanceof IFCGROUP && element.getClass() == IFCGROUP.class )
                {
                    importObjectDefinitionSimple( (IFCOBJECT) element, SGroup.class );
                }
                else if ( element instanceof IFCBUILDINGSTOREY )
                {
                    archStructUtils.importIfcBuildingStorey( (IFCBUILDINGSTOREY) element );
                }
                else if ( element instanceof IFCWALL || element instanceof IFCCURTAINWALL )
                {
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
                    // All distribution elements go to the building services importer and are not
                    // matched by the product catch-all below.
                    attributeMapper.convertElement( (IFCDISTRIBUTIONELEMENT) element );
                }
                else if ( element instanceof IFCFURNITURE )
                {
                    // IFCFURNITURE is tested before IFCFURNISHINGELEMENT; both become SFurniture.
                    importObjectDefinitionSimple( (IFCFURNITURE) element, SFurniture.class );
                }
                else if ( element instanceof IFCFURNISHINGELEMENT )
                {
                    importObjectDefinitionSimple( (IFCOBJECT) element, SFurniture.class );
                }
                else if ( element instanceof IFCSTAIR || element instanceof IFCSTAIRFLIGHT )
                {
                    importObjectDefinitionSimple( (IFCBUILDINGELEMENT) element, SStair.class );
                }
                else if ( element instanceof IFCRAILING )
                {
                    IFCRAILING railing = (IFCRAILING) element;
                    // Railing, pile, footing, assembly and tendon pass their predefined type on;
                    // the other types use importObjectDefinitionSimple.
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
                    importObjectDefinitionSimple( (IFCOBJECT) element, SObject.class );
                }
                else if ( element instanceof IFCANNOTATION )
                {
                    // Annotations are kept out of the model
                }

                // Runs for every IFCROOT after its type-specific branch, including relationships
                // and entities that got no object above.
                if ( element instanceof IFCROOT )
                {
                    archStructUtils.importIfcRoot( (IFCROOT) element );
                }

                if ( element instanceof IFCPRODUCT )
                {
                    importTypeFromProduct( (IFCPRODUCT) element );
                }
            }
            catch ( Exception ex )
            {
                ex.printStackTrace();
            }
        }


        // RELATIONSHIPS:
        count = 0;
        progressMonitor.moveToNextTask();
        // Relationships are linked only after the first pass has finished over every entity.
        for ( Enumeration enumeration = elements.elements(); enumeration.hasMoreElements(); )
        {
            element = enumeration.nextElement();
            try
            {
                reportProgress( progressMonitor, count++, expectedCount );

                if ( element instanceof IFCPRODUCT )
                {
                    ifcproduct = (IFCPRODUCT) element;
                    exportCoordinateSystemRelation( ifcproduct );
                }
                else if ( element instanceof IFCRELCONNECTS )
                {
                    // IFCRELCONNECTSELEMENTS is tested after IFCRELCONNECTSPATHELEMENTS so path
                    // connections take their own branch. Other IFCRELCONNECTS subtypes are
                    // ignored.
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
                        exportIfcRelConnectsElements( (IFCRELCONNECTSELEMENTS) element );
                    }
                    else if ( element instanceof IFCRELSERVICESBUILDINGS )
                    {
                        exportIfcRelServicesBuildings( (IFCRELSERVICESBUILDINGS) element );
                    }
                }
                else if ( element instanceof IFCRELASSOCIATES )
                {
                    // Only material and classification associations are handled here; other
                    // IFCRELASSOCIATES subtypes are ignored.
                    if ( element instanceof IFCRELASSOCIATESMATERIAL )
                    {
                        exportIfcRelAssociatesMaterial( (IFCRELASSOCIATESMATERIAL) element );
                    }
                    else if ( element instanceof IFCRELASSOCIATESCLASSIFICATION )
                    {
                        associateClassification( (IFCRELASSOCIATESCLASSIFICATION) element );
                    }

                }
                else if ( element instanceof IFCRELDECOMPOSES )
                {
                    if ( element instanceof IFCRELAGGREGATES )
                    {
                        exportIfcRelAggregates( (IFCRELAGGREGATES) element );
                    }
                    else if ( element instanceof IFCRELVOIDSELEMENT )
                    {
                        exportIfcRelVoidsElement( (IFCRELVOIDSELEMENT) element );
                    }

                }
                else if ( element instanceof IFCSYSTEM )
                {
                    attributeMapper.groupSystem( (IFCSYSTEM) element );
                }
                else if ( element.getClass() == IFCZONE.class
                    || element.getClass() == IFCGROUP.class )
                {
                    importGroup( (IFCGROUP) element );
                }
                else if ( element instanceof IFCCLASSIFICATION )
                {
                    importClassification( (IFCCLASSIFICATION) element );
                }
            }
            catch ( Exception ex )
            {
                // Failures on IFCROOT entities are logged by GlobalId and the pass continues;
                // other failures are rethrown and end the export.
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

        progressMonitor.moveToNextTask();

        SEntity entity;
        // Products with mapped representations are collected here and imported in batches by
        // processProducts. The list is never cleared, so the second call gets the first pass's
        // products again together with the new ones.
        List<IFCPRODUCT> _deferredExports = new ArrayList<IFCPRODUCT>();
        // Cleared so that, if the first enumeration step throws, the catch below sees null and
        // rethrows instead of blaming the last entity of the relationship pass.
        element = null;
        // One try covers both geometry passes. An exception on an IFCROOT is logged and ends
        // geometry import for every product not yet reached; any other exception aborts the
        // export.
        try
        {
            for ( Enumeration enumeration = elements.elements(); enumeration.hasMoreElements(); )
            {
                reportProgress( progressMonitor, count++, expectedCount );

                element = enumeration.nextElement();
                if ( element instanceof IFCPRODUCT && !( element instanceof IFCANNOTATION ) )
                {
                    ifcproduct = (IFCPRODUCT) element;
                    // This pass takes products without openings that are neither windows nor
                    // doors. The next pass uses the exact complement, so each product is handled
                    // once, and all of these come before any product with openings, window or
                    // door.
                    if ( !hasOpenings( ifcproduct ) && !( ifcproduct instanceof IFCWINDOW )
                        && !( ifcproduct instanceof IFCDOOR ) )
                    {
                        if ( hasMappedRepresentation( ifcproduct ) )
                        {
                            _deferredExports.add( ifcproduct );
                        }
                        else
                        {
                            geomUtils.importProductGeometry( ifcproduct );
                        }
                    }
                }
                else if ( element instanceof IFCRELDEFINESBYTYPE )
                {
                    // Types are related to their objects here, after all objects exist, and before
                    // type properties are propagated at the end.
                    relateTypeToObjects( (IFCRELDEFINESBYTYPE) element );
                }
            }

            // Import the deferred geometry of the products without openings, windows and doors
            geomUtils.processProducts( _deferredExports );

            count = 0;
            progressMonitor.moveToNextTask();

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
                            geomUtils.importProductGeometry( ifcproduct );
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
                // Keeps only the text after the last dot of Class.toString(); for example, "class
                // a.b.IFCWALL" gives "IFCWALL".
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
        while ( importedIterator.hasNext() )
        {
            placementUtils.removeIfcProperties( (SEntity) importedIterator.next() );
        }
        // Remove the deleted property sets from the model cache
        getModel().clearDeletedPropertySetsFromCache();
        count = 0;
        progressMonitor.moveToNextTask();
        for ( Enumeration enumeration = elements.elements(); enumeration.hasMoreElements(); )
        {
            element = enumeration.nextElement();
            try
            {
                reportProgress( progressMonitor, count++, expectedCount );
                // Only property definitions are used from IFCRELDEFINES; type relations were
                // handled in the geometry pass. The continue keeps every IFCRELDEFINES out of the
                // branches below.
                if ( element instanceof IFCRELDEFINES )
                {
                    if ( element instanceof IFCRELDEFINESBYPROPERTIES )
                    {
                        placementUtils.addPropertySets( (IFCRELDEFINESBYPROPERTIES) element );
                    }
                    continue;
                }
                if ( element instanceof IFCRELASSOCIATESMATERIAL )
                {
                    exportMaterialFromIfcRelAssociatesMaterial( (IFCRELASSOCIATESMATERIAL) element );
                }
                else if ( element instanceof IFCRELASSOCIATESCLASSIFICATION )
                {
                    // associateClassification also ran for the same relations in the relationship
                    // pass, so it is called twice for each.
                    associateClassification( (IFCRELASSOCIATESCLASSIFICATION) element );
                }
                else if ( element instanceof IFCTYPEOBJECT )
                {
                    placementUtils.addTypePropertySets( (IFCTYPEOBJECT) element );
                }
                else if ( element instanceof IFCWINDOW )
                {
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

        // Runs after every type property set was added in the pass above and after types were
        // related to their objects in the geometry pass.
        placementUtils.propagateTypeProperties( getModel() );
        // Merge the classifications after processing
        getModel().mergeIfcClassifications();

        // Copy property sets to the model cache
        getModel().addCachedPropertySets( placementUtils.getInternedSets() );

        // Delete imported elements and spaces whose geometry could not be resolved
        boolean firstErrorProcessed = true;
        HashSet<Entity> todelete = new HashSet<>();
        for ( IFCPRODUCT product : geomUtils.getUnresolvedProducts() )
        {
            String globalId = product.getGlobalId().getStringValue();
            entity = (SEntity) model.getImportedObjects().get( globalId );
            // A product that never became an imported object has nothing to delete or clear.
            if ( entity == null )
            {
                continue;
            }
            boolean unresolved = true;
            // A window or door is not deleted if the opening it fills has geometry
            if ( entity instanceof SDoor || entity instanceof SWindow )
            {
                // Only the first SFills relation is examined, and the cast expects its related
                // entity to be an SOpening. A door or window that fills no opening stays
                // unresolved.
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
                // Scratch set reused for every product and cleared just above. Finding any entity
                // through SDecomposes keeps the product.
                entity.getRelated( SDecomposes.class, true, Entity.class, 1, todelete );
                unresolved = todelete.isEmpty();
            }
            if ( unresolved )
            {
                // Unresolved entities that are neither elements nor spaces keep their geometry and
                // are neither logged nor deleted.
                if ( !( entity instanceof SElement ) && !( entity instanceof SSpace ) )
                {
                    // Entities that are neither elements nor spaces are neither reported nor deleted
                    continue;
                }
                // The header line is logged once, before the first deleted product.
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
                // Entities kept because of a filled opening or a decomposition lose their
                // unresolved geometry.
                entity.setGeometry( null );
            }
        }
        geomUtils.reset();
        // Material caches are dropped once the last pass no longer needs them.
        clearMaterialCaches();
        progressMonitor.close();

        long elapsedTime = System.currentTimeMillis() - startTime;
        logger.info( "IFC model ({}) converted in: {} ms.", getModel().getName(), elapsedTime );
    }

}
