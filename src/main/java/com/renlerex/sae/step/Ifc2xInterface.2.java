package com.renlerex.sae.step;

import com.renlerex.sae.TaskProgressMonitor;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.construction.SBuildingElementPart;
import com.renlerex.sae.renlerex.construction.SDiscreteAccessory;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SGroup;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SObject;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SRamp;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SVirtualElement;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.renlerex.construction.SZone;
import com.renlerex.sae.renlerex.construction.buildingservices.SLightFixture;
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
import com.renlerex.sae.step.ifc2x.IFC2XINVERSEINFORMATION;
import com.renlerex.sae.step.ifc2x.IFCANNOTATION;
import com.renlerex.sae.step.ifc2x.IFCBEAM;
import com.renlerex.sae.step.ifc2x.IFCBUILDING;
import com.renlerex.sae.step.ifc2x.IFCBUILDINGELEMENT;
import com.renlerex.sae.step.ifc2x.IFCBUILDINGELEMENTPART;
import com.renlerex.sae.step.ifc2x.IFCBUILDINGELEMENTPROXY;
import com.renlerex.sae.step.ifc2x.IFCBUILDINGSTOREY;
import com.renlerex.sae.step.ifc2x.IFCCLASSIFICATION;
import com.renlerex.sae.step.ifc2x.IFCCOLUMN;
import com.renlerex.sae.step.ifc2x.IFCCOVERING;
import com.renlerex.sae.step.ifc2x.IFCCURTAINWALL;
import com.renlerex.sae.step.ifc2x.IFCDISCRETEACCESSORY;
import com.renlerex.sae.step.ifc2x.IFCDISTRIBUTIONELEMENT;
import com.renlerex.sae.step.ifc2x.IFCDOOR;
import com.renlerex.sae.step.ifc2x.IFCELECTRICALELEMENT;
import com.renlerex.sae.step.ifc2x.IFCELEMENTASSEMBLY;
import com.renlerex.sae.step.ifc2x.IFCFASTENER;
import com.renlerex.sae.step.ifc2x.IFCFOOTING;
import com.renlerex.sae.step.ifc2x.IFCFURNISHINGELEMENT;
import com.renlerex.sae.step.ifc2x.IFCFURNITURE;
import com.renlerex.sae.step.ifc2x.IFCGLOBALLYUNIQUEID;
import com.renlerex.sae.step.ifc2x.IFCGRID;
import com.renlerex.sae.step.ifc2x.IFCGROUP;
import com.renlerex.sae.step.ifc2x.IFCMEMBER;
import com.renlerex.sae.step.ifc2x.IFCOBJECT;
import com.renlerex.sae.step.ifc2x.IFCOCCUPANT;
import com.renlerex.sae.step.ifc2x.IFCOPENINGELEMENT;
import com.renlerex.sae.step.ifc2x.IFCOWNERHISTORY;
import com.renlerex.sae.step.ifc2x.IFCPILE;
import com.renlerex.sae.step.ifc2x.IFCPLATE;
import com.renlerex.sae.step.ifc2x.IFCPRODUCT;
import com.renlerex.sae.step.ifc2x.IFCPROJECT;
import com.renlerex.sae.step.ifc2x.IFCRAILING;
import com.renlerex.sae.step.ifc2x.IFCRAMP;
import com.renlerex.sae.step.ifc2x.IFCRAMPFLIGHT;
import com.renlerex.sae.step.ifc2x.IFCREINFORCINGBAR;
import com.renlerex.sae.step.ifc2x.IFCREINFORCINGMESH;
import com.renlerex.sae.step.ifc2x.IFCRELAGGREGATES;
import com.renlerex.sae.step.ifc2x.IFCRELASSOCIATES;
import com.renlerex.sae.step.ifc2x.IFCRELASSOCIATESCLASSIFICATION;
import com.renlerex.sae.step.ifc2x.IFCRELASSOCIATESMATERIAL;
import com.renlerex.sae.step.ifc2x.IFCRELCONNECTS;
import com.renlerex.sae.step.ifc2x.IFCRELCONNECTSELEMENTS;
import com.renlerex.sae.step.ifc2x.IFCRELCONNECTSPATHELEMENTS;
import com.renlerex.sae.step.ifc2x.IFCRELCONNECTSPORTTOELEMENT;
import com.renlerex.sae.step.ifc2x.IFCRELCONTAINEDINSPATIALSTRUCTURE;
import com.renlerex.sae.step.ifc2x.IFCRELCOVERSBLDGELEMENTS;
import com.renlerex.sae.step.ifc2x.IFCRELDECOMPOSES;
import com.renlerex.sae.step.ifc2x.IFCRELDEFINES;
import com.renlerex.sae.step.ifc2x.IFCRELDEFINESBYPROPERTIES;
import com.renlerex.sae.step.ifc2x.IFCRELDEFINESBYTYPE;
import com.renlerex.sae.step.ifc2x.IFCRELFILLSELEMENT;
import com.renlerex.sae.step.ifc2x.IFCRELOCCUPIESSPACES;
import com.renlerex.sae.step.ifc2x.IFCRELSERVICESBUILDINGS;
import com.renlerex.sae.step.ifc2x.IFCRELSPACEBOUNDARY;
import com.renlerex.sae.step.ifc2x.IFCRELVOIDSELEMENT;
import com.renlerex.sae.step.ifc2x.IFCROOF;
import com.renlerex.sae.step.ifc2x.IFCROOT;
import com.renlerex.sae.step.ifc2x.IFCSITE;
import com.renlerex.sae.step.ifc2x.IFCSLAB;
import com.renlerex.sae.step.ifc2x.IFCSPACE;
import com.renlerex.sae.step.ifc2x.IFCSTAIR;
import com.renlerex.sae.step.ifc2x.IFCSTAIRFLIGHT;
import com.renlerex.sae.step.ifc2x.IFCSYSTEM;
import com.renlerex.sae.step.ifc2x.IFCTENDON;
import com.renlerex.sae.step.ifc2x.IFCTENDONANCHOR;
import com.renlerex.sae.step.ifc2x.IFCTRANSPORTELEMENT;
import com.renlerex.sae.step.ifc2x.IFCTYPEOBJECT;
import com.renlerex.sae.step.ifc2x.IFCVIRTUALELEMENT;
import com.renlerex.sae.step.ifc2x.IFCWALL;
import com.renlerex.sae.step.ifc2x.IFCWINDOW;
import com.renlerex.sae.step.ifc2x.IFCZONE;
import com.renlerex.sae.step.res.Ifc2xInterfaceMessages;
import com.renlerex.saf.plugins.ifcplugin.IfcFactory;
import com.renlerex.saf.plugins.ifcplugin.StepInterface;
import com.renlerex.util.extensions.ExtensionInterface;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The interface for converting the entities in an IFC data file into
 * Renlerex entities
 */
@ExtensionInterface
@SuppressWarnings("Annotator")
public class Ifc2xInterface extends StepInterface
{
    /**
     * The bundle is loaded once, at class initialization. If it is missing, ResourceBundle throws
     * MissingResourceException and the class fails to initialize.
     */
    static final ResourceBundle commonPropertySetBundle = ResourceBundle.getBundle("com.renlerex.sae.step.res." + //$NON-NLS-1$
                                                                                   "CommonPropertySetsByClasses"); //$NON-NLS-1$

    private static final Logger logger = LoggerFactory.getLogger(Ifc2xInterface.class);

    private final ProfileConverter entityHelper = new ProfileConverter(this);
    private final StepModelImporter distributionExporter = new StepModelImporter(this);
    private final Ifc2xPropertySetUtils propertySetUtils = new Ifc2xPropertySetUtils(this);

    private HashMap elementCache = null;


    private ArrayList<IFCPRODUCT> products = new ArrayList<>();

    @Override
    @SuppressFBWarnings("CC_CYCLOMATIC_COMPLEXITY")
    public void export(Component parent, IfcFactory ifcFactory)
    {
        // The logged time covers every stage, including progress dialog setup and cleanup.
        long startTime = System.currentTimeMillis();
        loadUnitConverters();

        // The total of 6 covers the inverse setup ahead of the first moveToNextTask, plus the five
        // stages that follow.
        TaskProgressMonitor taskProgress =
            new TaskProgressMonitor(parent, Ifc2xInterfaceMessages.getString("Ifc2xInterface.OpeningBIM"), 6); //$NON-NLS-1$
        // Inverse attributes are set up only when a table is present, and always before any pass
        // reads relations.
        Object[][] inverse = IFC2XINVERSEINFORMATION.inverseAttributes;
        if (inverse != null) {
            stepModel.initInverse(taskProgress.getBoundedRangeModel(), inverse);
        }

        // A fresh cache and an empty product list are created on every call, so nothing from a
        // previous export carries over.
        elementCache = new HashMap();
        products.clear();

        // Get all entities from the STEP file
        Hashtable entities = stepModel.getIdToInstances();
        // Each pass enumerates every entity, so this one count serves as the progress total for
        // all of them.
        int total = entities.size();

        SModel model = getModel();

        // This runs before any object is created in this call, so it only sees objects imported
        // earlier.
        removeDeletedObjects(model.getImportedObjects(), entities);

        int progress = 0;
        boolean checkOwnerHistory = true;

        // Create SObjects, SElements...
        taskProgress.moveToNextTask();

        {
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

                    // Owner history is applied only once, taken from the first IFCROOT encountered
                    // that has one. Hashtable enumeration order is unspecified, so when the file
                    // holds several histories, which one wins is not fixed.
                    if (checkOwnerHistory && obj instanceof IFCROOT) {
                        IFCROOT root = (IFCROOT) obj;
                        IFCOWNERHISTORY history = root.getOwnerHistory();
                        if (history != null) {
                            checkOwnerHistory = false;
                            exportApplication(history.getOwningApplication());
                            applyOwnerHistory(history);
                        }
                    }

                    // Order matters in this chain because each test is instanceof: a subtype must
                    // be tested before any supertype that would also match it.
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
                        distributionExporter.importDistributionElement((IFCDISTRIBUTIONELEMENT) obj);
                    } else if (obj instanceof IFCFURNITURE) {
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
                    // This runs after the dispatch, so the object created above already exists
                    // when its description is applied. Entities matching no branch also reach this
                    // line.
                    if (obj instanceof IFCROOT) {
                        applyDescription((IFCROOT) obj);
                    }
                } catch (Exception e) {
                    // Any failure in this pass is printed and the loop moves on to the next
                    // entity, whatever its type.
                    e.printStackTrace();
                }
            }
        }

        // Build the associations (relations)
        progress = 0;
        // Relations are built only after the first pass has created every object, so both ends of
        // a relation can be found.
        taskProgress.moveToNextTask();

        {
            Enumeration objects = entities.elements();
            while (objects.hasMoreElements()) {
                Object obj = objects.nextElement();
                try {
                    reportProgress(taskProgress, progress++, total);

                    // Coordinates grids
                    if (obj instanceof IFCPRODUCT) {
                        exportCoordinateSystemRelation((IFCPRODUCT) obj);
                    }

                    // Connections
                    else if (obj instanceof IFCRELCONNECTS) {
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
                    // Relation failures on IFCROOT entities are logged and skipped. Any other
                    // failure is rethrown, which ends export before the later stages and before
                    // the progress monitor closes.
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

        progress = 0;
        taskProgress.moveToNextTask();
        Object lastObject = null;
        ArrayList mappedProducts = new ArrayList();
        try {
            Enumeration objects = entities.elements();
            while (objects.hasMoreElements()) {
                reportProgress(taskProgress, progress++, total);

                lastObject = objects.nextElement();
                if (lastObject instanceof IFCPRODUCT && !(lastObject instanceof IFCANNOTATION)) {
                    IFCPRODUCT product = (IFCPRODUCT) lastObject;
                    // Windows, doors and products with openings wait for the second loop. By then
                    // every product without openings, including the opening elements themselves,
                    // has already been imported.
                    if (hasOpenings(product) || product instanceof IFCWINDOW || product instanceof IFCDOOR) { // Postpone objects having openings
                        continue;
                    } else if (hasMappedRepresentation(product)) {
                        // Products with mapped representations are batched and imported together
                        // after the loop, not one by one.
                        mappedProducts.add(product);
                    } else {
                        importProduct(product);
                    }
                } else if (lastObject instanceof IFCRELDEFINESBYTYPE) {
                    relateToType((IFCRELDEFINESBYTYPE) lastObject);
                }
            }

            importProducts(mappedProducts);

            // Postponed objects
            progress = 0;
            taskProgress.moveToNextTask();

            {
                objects = entities.elements();
                while (objects.hasMoreElements()) {
                    reportProgress(taskProgress, progress++, total);

                    lastObject = objects.nextElement();
                    if (lastObject instanceof IFCPRODUCT && !(lastObject instanceof IFCANNOTATION)) {
                        IFCPRODUCT product = (IFCPRODUCT) lastObject;
                        // This is the inverse of the first loop's test, so each product is
                        // imported exactly once across the two loops.
                        if (!hasOpenings(product) && !(product instanceof IFCWINDOW) && !(product instanceof IFCDOOR)) {
                            continue;
                        } else if (hasMappedRepresentation(product)) {
                            mappedProducts.add(product);
                        } else {
                            importProduct(product);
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
            // SLF4J treats a trailing Throwable in the argument array as the exception to log, so
            // only the first two values fill the placeholders.
            logger.error("Problem creating geometry of {}, {}",
                         new Object[] {simpleName, ((IFCROOT) lastObject).getGlobalId().getStringValue(), e});
        }

        // This must follow the geometry stage, because that stage is where relateToType links
        // instances to their types.
        indexTypes();

        progress = 0;
        // Property sets, materials and dimensions are applied last, after the objects and their
        // geometry exist.
        taskProgress.moveToNextTask();
        {
            Enumeration objects = entities.elements();
            while (objects.hasMoreElements()) {
                Object obj = objects.nextElement();
                try {
                    reportProgress(taskProgress, progress++, total);
                    // Only IFCRELDEFINESBYPROPERTIES is handled among IFCRELDEFINES. Other kinds
                    // of IFCRELDEFINES are skipped.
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
                    // As in the relation pass, failures on IFCROOT entities are logged, and
                    // failures on other entities are rethrown.
                    if (obj instanceof IFCROOT) {
                        logger.error("Problem converting relation defined with guid {}",
                                     ((IFCROOT) obj).getGlobalId().getStringValue(), e);
                    } else {
                        throw e;
                    }
                }
            }
        }


        // This runs once, after both type and instance property sets have been collected in the
        // pass above.
        propertySetUtils.mergeTypeAndInstancePropertySets(getModel());

        getModel().mergeIfcClassifications();
        getModel().addCachedPropertySets(propertySetUtils.getCanonicalPropertySets());

        // This checks every product collected during import. An element counts as converted if it
        // is a door or window filling an opening that has geometry, or if it is decomposed into
        // other entities.
        final int productCount = products.size();
        HashSet<Entity> set = new HashSet<>();
        for (int productIndex = 0; productIndex < productCount; productIndex++) {
            IFCPRODUCT product = products.get(productIndex);
            String guid = product.getGuid();
            // Products that have no imported object under their GUID are skipped.
            SEntity element = (SEntity) model.getImportedObjects().get(guid);
            if (element == null) {
                continue;
            }
            // If the IFCPRODUCT subtype has no representation or its representation had no geometries,
            // Create error
            boolean error = true;
            if (element instanceof SDoor || element instanceof SWindow) {
                // If the entity fills an opening and the opening has geometry, the conversion succeeded.
                Iterator i = element.getRelated(SFills.class, true).iterator();
                if (i.hasNext()) {
                    SOpening o = (SOpening) i.next();
                    error = o.getGeometry() == null;
                }
            }

            if (error) {
                // The conversion also succeeded if the product is decomposed into other entities
                set.clear();
                element.getRelated(SDecomposes.class, true, Entity.class, 1, set);
                error = set.isEmpty();
            }

            if (error) {
                // Failed elements and spaces are removed from the model
                if (element instanceof SElement || element instanceof SSpace) {
                    logger.warn("Warning: Importing of following IFCPRODUCT failed: {} GUID: {}", product.getClass(), guid);
                    model.deleteImportedEntity(element, true);
                }
            } else {
                // Elements that passed either check have their geometry set to null here.
                element.setGeometry(null);
            }
        }

        // Garbage collection...
        products.clear();

        // elementCache is null after export returns, until the next call creates it again.
        elementCache.clear();
        elementCache = null;

        clearMaterialCaches();
        taskProgress.close();

        long endTime = System.currentTimeMillis();
        long time = endTime - startTime;
        logger.info("IFC model ({}) converted in: {} ms.", getModel().getName(), time); //$NON-NLS-1$
    }

}
