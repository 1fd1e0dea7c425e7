/*
 * Converts IFC4 building-services data into the importer's model: distribution elements become
 * instances of mapped target classes, and systems are linked to their grouped members, aggregate
 * parents and served buildings. The constructor fills a lookup table from IFC entity classes to
 * target classes. convertElement picks a target class from that table, trying the element's type
 * definitions first and its own runtime class second, then hands the element and class to the
 * shared Ifc4Interface. groupSystem needs the system to be found in the model's imported objects
 * under its global id, and the related buildings and parent entities to be found by GUID.
 */
package com.renlerex.sae.step.ifc4import;

import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SObject;
import com.renlerex.sae.renlerex.construction.buildingservices.SAirTerminal;
import com.renlerex.sae.renlerex.construction.buildingservices.SAirTerminalBox;
import com.renlerex.sae.renlerex.construction.buildingservices.SAirToAirHeatRecovery;
import com.renlerex.sae.renlerex.construction.buildingservices.SBoiler;
import com.renlerex.sae.renlerex.construction.buildingservices.SCable;
import com.renlerex.sae.renlerex.construction.buildingservices.SCableCarrier;
import com.renlerex.sae.renlerex.construction.buildingservices.SCableCarrierFitting;
import com.renlerex.sae.renlerex.construction.buildingservices.SChiller;
import com.renlerex.sae.renlerex.construction.buildingservices.SCoil;
import com.renlerex.sae.renlerex.construction.buildingservices.SCompressor;
import com.renlerex.sae.renlerex.construction.buildingservices.SCondenser;
import com.renlerex.sae.renlerex.construction.buildingservices.SCooledBeam;
import com.renlerex.sae.renlerex.construction.buildingservices.SCoolingTower;
import com.renlerex.sae.renlerex.construction.buildingservices.SDamper;
import com.renlerex.sae.renlerex.construction.buildingservices.SDistributionChamberElement;
import com.renlerex.sae.renlerex.construction.buildingservices.SDistributionElement;
import com.renlerex.sae.renlerex.construction.buildingservices.SDistributionFlowElement;
import com.renlerex.sae.renlerex.construction.buildingservices.SDuct;
import com.renlerex.sae.renlerex.construction.buildingservices.SDuctFitting;
import com.renlerex.sae.renlerex.construction.buildingservices.SDuctSilencer;
import com.renlerex.sae.renlerex.construction.buildingservices.SElectricAppliance;
import com.renlerex.sae.renlerex.construction.buildingservices.SElectricDistributionPoint;
import com.renlerex.sae.renlerex.construction.buildingservices.SElectricFlowStorageDevice;
import com.renlerex.sae.renlerex.construction.buildingservices.SElectricGenerator;
import com.renlerex.sae.renlerex.construction.buildingservices.SElectricMotor;
import com.renlerex.sae.renlerex.construction.buildingservices.SElectricTimeControl;
import com.renlerex.sae.renlerex.construction.buildingservices.SEnergyConversionDevice;
import com.renlerex.sae.renlerex.construction.buildingservices.SEvaporativeCooler;
import com.renlerex.sae.renlerex.construction.buildingservices.SEvaporator;
import com.renlerex.sae.renlerex.construction.buildingservices.SFan;
import com.renlerex.sae.renlerex.construction.buildingservices.SFilter;
import com.renlerex.sae.renlerex.construction.buildingservices.SFireSuppressionTerminal;
import com.renlerex.sae.renlerex.construction.buildingservices.SFlowController;
import com.renlerex.sae.renlerex.construction.buildingservices.SFlowFitting;
import com.renlerex.sae.renlerex.construction.buildingservices.SFlowMeter;
import com.renlerex.sae.renlerex.construction.buildingservices.SFlowMovingDevice;
import com.renlerex.sae.renlerex.construction.buildingservices.SFlowSegment;
import com.renlerex.sae.renlerex.construction.buildingservices.SFlowStorageDevice;
import com.renlerex.sae.renlerex.construction.buildingservices.SFlowTerminal;
import com.renlerex.sae.renlerex.construction.buildingservices.SFlowTreatmentDevice;
import com.renlerex.sae.renlerex.construction.buildingservices.SHeatExchanger;
import com.renlerex.sae.renlerex.construction.buildingservices.SHumidifier;
import com.renlerex.sae.renlerex.construction.buildingservices.SJunctionBox;
import com.renlerex.sae.renlerex.construction.buildingservices.SLamp;
import com.renlerex.sae.renlerex.construction.buildingservices.SLightFixture;
import com.renlerex.sae.renlerex.construction.buildingservices.SMotorConnection;
import com.renlerex.sae.renlerex.construction.buildingservices.SOutlet;
import com.renlerex.sae.renlerex.construction.buildingservices.SPipe;
import com.renlerex.sae.renlerex.construction.buildingservices.SPipeFitting;
import com.renlerex.sae.renlerex.construction.buildingservices.SProtectiveDevice;
import com.renlerex.sae.renlerex.construction.buildingservices.SPump;
import com.renlerex.sae.renlerex.construction.buildingservices.SSanitaryTerminal;
import com.renlerex.sae.renlerex.construction.buildingservices.SSpaceHeater;
import com.renlerex.sae.renlerex.construction.buildingservices.SStackTerminal;
import com.renlerex.sae.renlerex.construction.buildingservices.SSwitchingDevice;
import com.renlerex.sae.renlerex.construction.buildingservices.SSystem;
import com.renlerex.sae.renlerex.construction.buildingservices.STank;
import com.renlerex.sae.renlerex.construction.buildingservices.STransformer;
import com.renlerex.sae.renlerex.construction.buildingservices.STubeBundle;
import com.renlerex.sae.renlerex.construction.buildingservices.SUnitaryEquipment;
import com.renlerex.sae.renlerex.construction.buildingservices.SValve;
import com.renlerex.sae.renlerex.construction.buildingservices.SWasteTerminal;
import com.renlerex.sae.step.ifc4.IFCAIRTERMINAL;
import com.renlerex.sae.step.ifc4.IFCAIRTERMINALBOX;
import com.renlerex.sae.step.ifc4.IFCAIRTOAIRHEATRECOVERY;
import com.renlerex.sae.step.ifc4.IFCBOILER;
import com.renlerex.sae.step.ifc4.IFCBUILDING;
import com.renlerex.sae.step.ifc4.IFCCABLECARRIERFITTING;
import com.renlerex.sae.step.ifc4.IFCCABLECARRIERSEGMENT;
import com.renlerex.sae.step.ifc4.IFCCABLESEGMENT;
import com.renlerex.sae.step.ifc4.IFCCHILLER;
import com.renlerex.sae.step.ifc4.IFCCOIL;
import com.renlerex.sae.step.ifc4.IFCCOMPRESSOR;
import com.renlerex.sae.step.ifc4.IFCCONDENSER;
import com.renlerex.sae.step.ifc4.IFCCOOLEDBEAM;
import com.renlerex.sae.step.ifc4.IFCCOOLINGTOWER;
import com.renlerex.sae.step.ifc4.IFCDAMPER;
import com.renlerex.sae.step.ifc4.IFCDISTRIBUTIONCHAMBERELEMENT;
import com.renlerex.sae.step.ifc4.IFCDISTRIBUTIONCONTROLELEMENT;
import com.renlerex.sae.step.ifc4.IFCDISTRIBUTIONELEMENT;
import com.renlerex.sae.step.ifc4.IFCDISTRIBUTIONELEMENTTYPE;
import com.renlerex.sae.step.ifc4.IFCDISTRIBUTIONFLOWELEMENT;
import com.renlerex.sae.step.ifc4.IFCDUCTFITTING;
import com.renlerex.sae.step.ifc4.IFCDUCTSEGMENT;
import com.renlerex.sae.step.ifc4.IFCDUCTSILENCER;
import com.renlerex.sae.step.ifc4.IFCELECTRICAPPLIANCE;
import com.renlerex.sae.step.ifc4.IFCELECTRICDISTRIBUTIONBOARD;
import com.renlerex.sae.step.ifc4.IFCELECTRICFLOWSTORAGEDEVICE;
import com.renlerex.sae.step.ifc4.IFCELECTRICGENERATOR;
import com.renlerex.sae.step.ifc4.IFCELECTRICMOTOR;
import com.renlerex.sae.step.ifc4.IFCELECTRICTIMECONTROL;
import com.renlerex.sae.step.ifc4.IFCENERGYCONVERSIONDEVICE;
import com.renlerex.sae.step.ifc4.IFCEVAPORATIVECOOLER;
import com.renlerex.sae.step.ifc4.IFCEVAPORATOR;
import com.renlerex.sae.step.ifc4.IFCFAN;
import com.renlerex.sae.step.ifc4.IFCFILTER;
import com.renlerex.sae.step.ifc4.IFCFIRESUPPRESSIONTERMINAL;
import com.renlerex.sae.step.ifc4.IFCFLOWCONTROLLER;
import com.renlerex.sae.step.ifc4.IFCFLOWFITTING;
import com.renlerex.sae.step.ifc4.IFCFLOWMETER;
import com.renlerex.sae.step.ifc4.IFCFLOWMOVINGDEVICE;
import com.renlerex.sae.step.ifc4.IFCFLOWSEGMENT;
import com.renlerex.sae.step.ifc4.IFCFLOWSTORAGEDEVICE;
import com.renlerex.sae.step.ifc4.IFCFLOWTERMINAL;
import com.renlerex.sae.step.ifc4.IFCFLOWTREATMENTDEVICE;
import com.renlerex.sae.step.ifc4.IFCHEATEXCHANGER;
import com.renlerex.sae.step.ifc4.IFCHUMIDIFIER;
import com.renlerex.sae.step.ifc4.IFCJUNCTIONBOX;
import com.renlerex.sae.step.ifc4.IFCLAMP;
import com.renlerex.sae.step.ifc4.IFCLIGHTFIXTURE;
import com.renlerex.sae.step.ifc4.IFCMOTORCONNECTION;
import com.renlerex.sae.step.ifc4.IFCOUTLET;
import com.renlerex.sae.step.ifc4.IFCPIPEFITTING;
import com.renlerex.sae.step.ifc4.IFCPIPESEGMENT;
import com.renlerex.sae.step.ifc4.IFCPROTECTIVEDEVICE;
import com.renlerex.sae.step.ifc4.IFCPUMP;
import com.renlerex.sae.step.ifc4.IFCRELAGGREGATES;
import com.renlerex.sae.step.ifc4.IFCRELASSIGNSTOGROUP;
import com.renlerex.sae.step.ifc4.IFCRELDEFINES;
import com.renlerex.sae.step.ifc4.IFCRELDEFINESBYTYPE;
import com.renlerex.sae.step.ifc4.IFCRELSERVICESBUILDINGS;
import com.renlerex.sae.step.ifc4.IFCSANITARYTERMINAL;
import com.renlerex.sae.step.ifc4.IFCSENSOR;
import com.renlerex.sae.step.ifc4.IFCSOLARDEVICE;
import com.renlerex.sae.step.ifc4.IFCSPACEHEATER;
import com.renlerex.sae.step.ifc4.IFCSPATIALELEMENT;
import com.renlerex.sae.step.ifc4.IFCSTACKTERMINAL;
import com.renlerex.sae.step.ifc4.IFCSWITCHINGDEVICE;
import com.renlerex.sae.step.ifc4.IFCSYSTEM;
import com.renlerex.sae.step.ifc4.IFCTANK;
import com.renlerex.sae.step.ifc4.IFCTRANSFORMER;
import com.renlerex.sae.step.ifc4.IFCTUBEBUNDLE;
import com.renlerex.sae.step.ifc4.IFCTYPEOBJECT;
import com.renlerex.sae.step.ifc4.IFCUNITARYEQUIPMENT;
import com.renlerex.sae.step.ifc4.IFCVALVE;
import com.renlerex.sae.step.ifc4.IFCWASTETERMINAL;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Holds one Ifc4Interface and one class table for its whole life; both methods read the table but
 * neither changes it after construction.
 */
@ExtensionInterface
class BuildingServicesImporter
{   
    /**
     * Shared import context: gives access to the model, the imported-object lookup, grouping and
     * the object import call.
     */
    private final Ifc4Interface ifcInterface;
    /**
     * Raw map from IFC entity class to target class. Lookups use the exact runtime class, so a
     * class counts only if it is listed here itself; being a subclass of a listed class does not
     * match.
     */
    private final HashMap classMap = new HashMap();

    /**
     * Fills classMap once; later put calls for the same key would replace earlier ones, and each
     * key here appears once.
     */
    BuildingServicesImporter(Ifc4Interface ifcInterface)
    {
        this.ifcInterface = ifcInterface;
        
        // The generic distribution element and the control element share one target class, so both
        // import as SDistributionElement.
        classMap.put(IFCDISTRIBUTIONELEMENT.class, SDistributionElement.class);
        classMap.put(IFCDISTRIBUTIONCONTROLELEMENT.class, SDistributionElement.class);
        
        // Flow elements that are not one of the more specific classes below fall back to this
        // general flow target.
        classMap.put(IFCDISTRIBUTIONFLOWELEMENT.class, SDistributionFlowElement.class);

        // Control Elements.
        classMap.put(IFCFLOWCONTROLLER.class,          SFlowController.class);
        // Each generic flow category below is listed first, followed by its specific subtypes, so
        // an element of only the generic category still finds a target.
        classMap.put(IFCAIRTERMINALBOX.class,          SAirTerminalBox.class);
        classMap.put(IFCDAMPER.class,                  SDamper.class);
        classMap.put(IFCELECTRICTIMECONTROL.class,     SElectricTimeControl.class);
        // The IFC distribution board maps to SElectricDistributionPoint; the two names do not
        // match.
        classMap.put(IFCELECTRICDISTRIBUTIONBOARD.class, SElectricDistributionPoint.class);
        classMap.put(IFCFLOWMETER.class,               SFlowMeter.class);
        classMap.put(IFCPROTECTIVEDEVICE.class,        SProtectiveDevice.class);
        classMap.put(IFCSWITCHINGDEVICE.class,         SSwitchingDevice.class);
        classMap.put(IFCVALVE.class,                   SValve.class);

        // Fittings.
        classMap.put(IFCFLOWFITTING.class,            SFlowFitting.class);
        // Fittings of cable carriers, ducts, junction boxes and pipes each get their own target
        // class next to the generic SFlowFitting.
        classMap.put(IFCCABLECARRIERFITTING.class,    SCableCarrierFitting.class);
        classMap.put(IFCDUCTFITTING.class,            SDuctFitting.class);
        classMap.put(IFCJUNCTIONBOX.class,            SJunctionBox.class);
        classMap.put(IFCPIPEFITTING.class,            SPipeFitting.class);

        // Segments.
        classMap.put(IFCFLOWSEGMENT.class,            SFlowSegment.class);
        // IFC segment classes map to plain target names here, for example a cable segment becomes
        // SCable and a pipe segment becomes SPipe.
        classMap.put(IFCCABLESEGMENT.class,           SCable.class);
        classMap.put(IFCCABLECARRIERSEGMENT.class,    SCableCarrier.class);
        classMap.put(IFCDUCTSEGMENT.class,            SDuct.class);
        classMap.put(IFCPIPESEGMENT.class,            SPipe.class);

        // Terminals.
        classMap.put(IFCFLOWTERMINAL.class,           SFlowTerminal.class);
        // Terminals span air, electrical, fire-suppression, lighting, sanitary, stack and waste
        // devices, each with its own target.
        classMap.put(IFCAIRTERMINAL.class,            SAirTerminal.class);
        classMap.put(IFCELECTRICAPPLIANCE.class,      SElectricAppliance.class);
        classMap.put(IFCFIRESUPPRESSIONTERMINAL.class, SFireSuppressionTerminal.class);
        classMap.put(IFCLAMP.class,                   SLamp.class);
        classMap.put(IFCLIGHTFIXTURE.class,           SLightFixture.class);
        classMap.put(IFCOUTLET.class,                 SOutlet.class);
        classMap.put(IFCSANITARYTERMINAL.class,       SSanitaryTerminal.class);
        classMap.put(IFCSTACKTERMINAL.class,          SStackTerminal.class);
        classMap.put(IFCWASTETERMINAL.class,          SWasteTerminal.class);

        // Moving Devices.
        classMap.put(IFCFLOWMOVINGDEVICE.class,       SFlowMovingDevice.class);
        // Compressors, fans and pumps are the specific moving devices; anything else in that
        // category uses SFlowMovingDevice.
        classMap.put(IFCCOMPRESSOR.class,             SCompressor.class);
        classMap.put(IFCFAN.class,                    SFan.class);
        classMap.put(IFCPUMP.class,                   SPump.class);

        // Energy Conversion Devices.
        classMap.put(IFCENERGYCONVERSIONDEVICE.class, SEnergyConversionDevice.class);
        // The energy-conversion group is the largest block; each specific device maps one-to-one
        // to a target class of matching name.
        classMap.put(IFCAIRTOAIRHEATRECOVERY.class,   SAirToAirHeatRecovery.class);
        classMap.put(IFCBOILER.class,                 SBoiler.class);
        classMap.put(IFCCHILLER.class,                SChiller.class);
        classMap.put(IFCCOIL.class,                   SCoil.class);
        classMap.put(IFCCONDENSER.class,              SCondenser.class);
        classMap.put(IFCCOOLEDBEAM.class,             SCooledBeam.class);
        classMap.put(IFCCOOLINGTOWER.class,           SCoolingTower.class);
        classMap.put(IFCELECTRICGENERATOR.class,      SElectricGenerator.class);
        classMap.put(IFCELECTRICMOTOR.class,          SElectricMotor.class);
        classMap.put(IFCEVAPORATIVECOOLER.class,      SEvaporativeCooler.class);
        classMap.put(IFCEVAPORATOR.class,             SEvaporator.class);
        classMap.put(IFCHEATEXCHANGER.class,          SHeatExchanger.class);
        classMap.put(IFCHUMIDIFIER.class,             SHumidifier.class);
        classMap.put(IFCMOTORCONNECTION.class,        SMotorConnection.class);
        classMap.put(IFCSPACEHEATER.class,            SSpaceHeater.class);
        classMap.put(IFCTRANSFORMER.class,            STransformer.class);
        classMap.put(IFCTUBEBUNDLE.class,             STubeBundle.class);
        classMap.put(IFCUNITARYEQUIPMENT.class,       SUnitaryEquipment.class);

        // Flow Storage Devices.
        classMap.put(IFCFLOWSTORAGEDEVICE.class,      SFlowStorageDevice.class);
        // Electric flow storage devices and tanks are the specific storage targets beside the
        // generic SFlowStorageDevice.
        classMap.put(IFCELECTRICFLOWSTORAGEDEVICE.class, SElectricFlowStorageDevice.class);
        classMap.put(IFCTANK.class,                   STank.class);

        // Flow Treatment Devices.
        classMap.put(IFCFLOWTREATMENTDEVICE.class,    SFlowTreatmentDevice.class);
        // Duct silencers and filters are the specific treatment targets beside the generic
        // SFlowTreatmentDevice.
        classMap.put(IFCDUCTSILENCER.class,           SDuctSilencer.class);
        classMap.put(IFCFILTER.class,                 SFilter.class);
        
        // Distribution Chamber Elements (IFC4)
        classMap.put(IFCDISTRIBUTIONCHAMBERELEMENT.class, SDistributionChamberElement.class);

        // Sensors and solar devices, imported as generic objects.
        classMap.put(IFCSENSOR.class,                 SObject.class);
        // Mapping to SObject means these elements still import, but without any
        // building-services-specific class.
        classMap.put(IFCSOLARDEVICE.class,            SObject.class);
    }

    /**
     * Links one imported system to the rest of the model in three passes: group assignments,
     * aggregation relations and served buildings. The system must already be among the imported
     * objects, since it is fetched by its global id and not created here.
     */
    void groupSystem(IFCSYSTEM cssystem)
    {
        // The global id is both the key for fetching the imported system and the value compared
        // against aggregate parents below.
        String globalId = cssystem.getGlobalId().getStringValue();
        // The cast requires the imported object stored under this id to be an SSystem; a value of
        // another type fails with ClassCastException.
        SSystem system = (SSystem) ifcInterface.getModel().getImportedObjects().get(globalId);
        
        // Each group-assignment relation of the system is walked; every element in it is taken to
        // be an IFCRELASSIGNSTOGROUP.
        Iterator grouped = cssystem.getIsGroupedBy().iterator();
        while ( grouped.hasNext())
        {
            IFCRELASSIGNSTOGROUP group = (IFCRELASSIGNSTOGROUP) grouped.next();
            
            // Passes the relation itself along with its related objects, so the interface has both
            // the relation and its members when grouping them under the system.
            ifcInterface.groupObjects(system, group, group.getRelatedObjects());
        }
        
        // Aggregation relations can put the system on either side, so each one is checked to see
        // whether the system is the whole or a part.
        Iterator decompose = cssystem.getDecomposes().iterator();
        while ( decompose.hasNext())
        {
            IFCRELAGGREGATES holding = (IFCRELAGGREGATES) decompose.next();
            
            // The parent is identified by its GUID string so it can be compared with this system's
            // id and, if different, looked up in the model.
            String parentId = holding.getRelatingObject().getGlobalId().getStringValue();
            // Example: for system S1, a relation whose relating object is S1 makes S1 the parent,
            // and its related objects are grouped under it. A relation whose relating object is P
            // instead makes S1 a part of P.
            if ( globalId.equals(parentId))
            {
                ifcInterface.groupObjects(system, holding, holding.getRelatedObjects());
            }
            else
            {
                // Here the system is a part, so the parent entity is fetched by GUID from the
                // model and related to the system.
                SEntity group = ifcInterface.getModel().getEntityWithGuid(parentId, SEntity.class);
                
                // Relates parent to system with the Groups relation class, the same link kind this
                // file uses for a parent that groups a system.
                group.relate(Groups.class, system, true);
            }
            
        }
        
        // Each services-buildings relation can list several spatial elements, so the loop is
        // nested over relations and their buildings.
        Iterator services = cssystem.getServicesBuildings().iterator();
        while ( services.hasNext())
        {
            IFCRELSERVICESBUILDINGS services1 = (IFCRELSERVICESBUILDINGS) services.next();
            Iterator it = services1.getRelatedBuildings().iterator();
            while ( it.hasNext())
            {
                // Related entries are taken as spatial elements, and only buildings among them are
                // used.
                IFCSPATIALELEMENT entity = (IFCSPATIALELEMENT) it.next();
                
                // Spatial elements that are not IFCBUILDING are skipped without notice, so a
                // system serving such an element gets no link to it.
                if ( entity instanceof IFCBUILDING)
                {
                    String shared = ((IFCBUILDING) entity).getGlobalId().getStringValue();
                    
                    // The building is looked up by GUID as an SBuilding; the result is used
                    // without a null check.
                    SBuilding building = (SBuilding) ifcInterface.getModel().getEntityWithGuid(shared, SBuilding.class);
                    
                    // The building is linked to the system through SContains, so a served building
                    // holds the system like it holds its other contents.
                    building.relate(SContains.class, system, true);
                }
            }
        }
    }
    
    /**
     * Chooses the target class for one distribution element and imports it, or reports it as
     * unsupported. A type-based match takes priority over the element's own class.
     */
    void convertElement(IFCDISTRIBUTIONELEMENT cselement)
    {
        // Null marks "no target chosen yet" and is tested below to decide whether to fall back to
        // the element's own class.
        Class clazz = null;

        // The last distribution element type wins over the element's own class.
        Iterator isdefined = cselement.getIsDefinedBy().iterator();
        // Every defining relation is visited in order. Each by-type relation with a distribution
        // element type replaces clazz, so the last such one decides. A type class missing from the
        // map sets clazz back to null, which discards any earlier match.
        while ( isdefined.hasNext())
        {
            IFCRELDEFINES has = (IFCRELDEFINES) isdefined.next();
            if ( has instanceof IFCRELDEFINESBYTYPE)
            {
                IFCTYPEOBJECT type = ((IFCRELDEFINESBYTYPE) has).getRelatingType();
                if ( type instanceof IFCDISTRIBUTIONELEMENTTYPE)
                {
                    // Looks up the type object's runtime class, not the element's; only an entry
                    // for that exact class gives a target.
                    clazz = (Class) classMap.get(type.getClass());
                }
            }
        }

        // Reached when no defining type yields a mapping, including when the element has no
        // by-type definitions at all.
        if ( clazz == null)
        {
            // Example: an IFCPUMP element with no usable type definition is looked up by its own
            // class and maps to SPump.
            clazz = cselement.getClass();
            clazz = (Class) classMap.get(clazz);
        }

        // A non-null class here comes either from a type definition or from the element's own
        // class.
        if ( clazz != null)
        {
            // The element and the chosen target class go to the shared interface, which performs
            // the actual object import.
            ifcInterface.importObjectDefinitionSimple(cselement, clazz);
        }
        else
        {
            // The global id is read only for the message, so the log identifies which instance was
            // skipped.
            String globalId = cselement.getGlobalId().getStringValue();
            clazz = cselement.getClass();

            // Unsupported elements are only reported on standard error with their IFC class name
            // and global id; no exception is raised and nothing is imported for them.
            System.err.println(clazz.getName() + ":" + globalId + " currently not supported.");
        }
    }

}
