/*
 * Creates model entities for IFC distribution elements and links already imported IFC systems to
 * their members, assemblies and buildings, working through the shared Ifc2xInterface and its
 * model. The constructor fills classMap once, and importDistributionElement uses it to choose an
 * entity class. It tries the class of the element's type object first and falls back to the
 * element's own class. importSystem creates no entities; it only relates objects it finds by
 * GlobalId, so the system, the objects it decomposes into or is part of, and the buildings it
 * services must already be imported.
 */
package com.renlerex.sae.step;

import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBuilding;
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
import com.renlerex.sae.renlerex.construction.buildingservices.SElectricHeater;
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
import com.renlerex.sae.renlerex.construction.buildingservices.SGasTerminal;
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
import com.renlerex.sae.step.ifc2x.IFCAIRTERMINALBOXTYPE;
import com.renlerex.sae.step.ifc2x.IFCAIRTERMINALTYPE;
import com.renlerex.sae.step.ifc2x.IFCAIRTOAIRHEATRECOVERYTYPE;
import com.renlerex.sae.step.ifc2x.IFCBOILERTYPE;
import com.renlerex.sae.step.ifc2x.IFCBUILDING;
import com.renlerex.sae.step.ifc2x.IFCCABLECARRIERFITTINGTYPE;
import com.renlerex.sae.step.ifc2x.IFCCABLECARRIERSEGMENTTYPE;
import com.renlerex.sae.step.ifc2x.IFCCABLESEGMENTTYPE;
import com.renlerex.sae.step.ifc2x.IFCCHILLERTYPE;
import com.renlerex.sae.step.ifc2x.IFCCOILTYPE;
import com.renlerex.sae.step.ifc2x.IFCCOMPRESSORTYPE;
import com.renlerex.sae.step.ifc2x.IFCCONDENSERTYPE;
import com.renlerex.sae.step.ifc2x.IFCCOOLEDBEAMTYPE;
import com.renlerex.sae.step.ifc2x.IFCCOOLINGTOWERTYPE;
import com.renlerex.sae.step.ifc2x.IFCDAMPERTYPE;
import com.renlerex.sae.step.ifc2x.IFCDISTRIBUTIONCHAMBERELEMENT;
import com.renlerex.sae.step.ifc2x.IFCDISTRIBUTIONCONTROLELEMENT;
import com.renlerex.sae.step.ifc2x.IFCDISTRIBUTIONELEMENT;
import com.renlerex.sae.step.ifc2x.IFCDISTRIBUTIONELEMENTTYPE;
import com.renlerex.sae.step.ifc2x.IFCDISTRIBUTIONFLOWELEMENT;
import com.renlerex.sae.step.ifc2x.IFCDUCTFITTINGTYPE;
import com.renlerex.sae.step.ifc2x.IFCDUCTSEGMENTTYPE;
import com.renlerex.sae.step.ifc2x.IFCDUCTSILENCERTYPE;
import com.renlerex.sae.step.ifc2x.IFCELECTRICAPPLIANCETYPE;
import com.renlerex.sae.step.ifc2x.IFCELECTRICDISTRIBUTIONPOINT;
import com.renlerex.sae.step.ifc2x.IFCELECTRICFLOWSTORAGEDEVICETYPE;
import com.renlerex.sae.step.ifc2x.IFCELECTRICGENERATORTYPE;
import com.renlerex.sae.step.ifc2x.IFCELECTRICHEATERTYPE;
import com.renlerex.sae.step.ifc2x.IFCELECTRICMOTORTYPE;
import com.renlerex.sae.step.ifc2x.IFCELECTRICTIMECONTROLTYPE;
import com.renlerex.sae.step.ifc2x.IFCENERGYCONVERSIONDEVICE;
import com.renlerex.sae.step.ifc2x.IFCEVAPORATIVECOOLERTYPE;
import com.renlerex.sae.step.ifc2x.IFCEVAPORATORTYPE;
import com.renlerex.sae.step.ifc2x.IFCFANTYPE;
import com.renlerex.sae.step.ifc2x.IFCFILTERTYPE;
import com.renlerex.sae.step.ifc2x.IFCFIRESUPPRESSIONTERMINALTYPE;
import com.renlerex.sae.step.ifc2x.IFCFLOWCONTROLLER;
import com.renlerex.sae.step.ifc2x.IFCFLOWFITTING;
import com.renlerex.sae.step.ifc2x.IFCFLOWMETERTYPE;
import com.renlerex.sae.step.ifc2x.IFCFLOWMOVINGDEVICE;
import com.renlerex.sae.step.ifc2x.IFCFLOWSEGMENT;
import com.renlerex.sae.step.ifc2x.IFCFLOWSTORAGEDEVICE;
import com.renlerex.sae.step.ifc2x.IFCFLOWTERMINAL;
import com.renlerex.sae.step.ifc2x.IFCFLOWTREATMENTDEVICE;
import com.renlerex.sae.step.ifc2x.IFCGASTERMINALTYPE;
import com.renlerex.sae.step.ifc2x.IFCHEATEXCHANGERTYPE;
import com.renlerex.sae.step.ifc2x.IFCHUMIDIFIERTYPE;
import com.renlerex.sae.step.ifc2x.IFCJUNCTIONBOXTYPE;
import com.renlerex.sae.step.ifc2x.IFCLAMPTYPE;
import com.renlerex.sae.step.ifc2x.IFCLIGHTFIXTURETYPE;
import com.renlerex.sae.step.ifc2x.IFCMOTORCONNECTIONTYPE;
import com.renlerex.sae.step.ifc2x.IFCOUTLETTYPE;
import com.renlerex.sae.step.ifc2x.IFCPIPEFITTINGTYPE;
import com.renlerex.sae.step.ifc2x.IFCPIPESEGMENTTYPE;
import com.renlerex.sae.step.ifc2x.IFCPROTECTIVEDEVICETYPE;
import com.renlerex.sae.step.ifc2x.IFCPUMPTYPE;
import com.renlerex.sae.step.ifc2x.IFCRELASSIGNSTOGROUP;
import com.renlerex.sae.step.ifc2x.IFCRELDECOMPOSES;
import com.renlerex.sae.step.ifc2x.IFCRELDECOMPOSES_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCRELDEFINES;
import com.renlerex.sae.step.ifc2x.IFCRELDEFINESBYTYPE;
import com.renlerex.sae.step.ifc2x.IFCRELDEFINES_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCRELSERVICESBUILDINGS;
import com.renlerex.sae.step.ifc2x.IFCRELSERVICESBUILDINGS_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCROOT;
import com.renlerex.sae.step.ifc2x.IFCSANITARYTERMINALTYPE;
import com.renlerex.sae.step.ifc2x.IFCSPACEHEATERTYPE;
import com.renlerex.sae.step.ifc2x.IFCSPATIALSTRUCTUREELEMENT;
import com.renlerex.sae.step.ifc2x.IFCSPATIALSTRUCTUREELEMENT_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCSTACKTERMINALTYPE;
import com.renlerex.sae.step.ifc2x.IFCSWITCHINGDEVICETYPE;
import com.renlerex.sae.step.ifc2x.IFCSYSTEM;
import com.renlerex.sae.step.ifc2x.IFCTANKTYPE;
import com.renlerex.sae.step.ifc2x.IFCTRANSFORMERTYPE;
import com.renlerex.sae.step.ifc2x.IFCTUBEBUNDLETYPE;
import com.renlerex.sae.step.ifc2x.IFCTYPEOBJECT;
import com.renlerex.sae.step.ifc2x.IFCUNITARYEQUIPMENTTYPE;
import com.renlerex.sae.step.ifc2x.IFCVALVETYPE;
import com.renlerex.sae.step.ifc2x.IFCWASTETERMINALTYPE;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Imports IFC systems and distribution elements into the model.
 */
@ExtensionInterface
class StepModelImporter
{
	/**
	 * Every model lookup, entity creation, grouping and labelling step goes through this
	 * interface, so it sets which model the imported objects end up in.
	 */
	private final Ifc2xInterface ifcInterface;
	
	// Maps IFC element and element type classes to the model entity classes.
	private final HashMap classMap = new HashMap();
	
	/**
	 * The keys are looked up with the exact runtime class from getClass(), not with instanceof. A
	 * subclass of a listed IFC class therefore finds no entity class unless it is registered
	 * itself.
	 */
	StepModelImporter( Ifc2xInterface ifcInterface )
	{
		this.ifcInterface = ifcInterface;
		
		// These generic element classes are reached only by the fallback on the element's own
		// class. IFCDISTRIBUTIONCONTROLELEMENT shares SDistributionElement with its parent, so
		// control elements get no more specific entity from their own class.
		classMap.put( IFCDISTRIBUTIONELEMENT.class, SDistributionElement.class );
		classMap.put( IFCDISTRIBUTIONCONTROLELEMENT.class, SDistributionElement.class );
		classMap.put( IFCDISTRIBUTIONFLOWELEMENT.class, SDistributionFlowElement.class );
		// Each block starts with a generic element class, used when no type object gives a match,
		// and then lists the type classes that give a more specific entity.
		classMap.put( IFCFLOWCONTROLLER.class, SFlowController.class );
		
		classMap.put( IFCAIRTERMINALBOXTYPE.class, SAirTerminalBox.class );
		classMap.put( IFCDAMPERTYPE.class, SDamper.class );
		classMap.put( IFCELECTRICDISTRIBUTIONPOINT.class, SElectricDistributionPoint.class );
		classMap.put( IFCELECTRICTIMECONTROLTYPE.class, SElectricTimeControl.class );
		classMap.put( IFCFLOWMETERTYPE.class, SFlowMeter.class );
		classMap.put( IFCPROTECTIVEDEVICETYPE.class, SProtectiveDevice.class );
		classMap.put( IFCSWITCHINGDEVICETYPE.class, SSwitchingDevice.class );
		classMap.put( IFCVALVETYPE.class, SValve.class );
		
		// Fittings: an IFCFLOWFITTING without a mapped type becomes an SFlowFitting, and one typed
		// as IFCDUCTFITTINGTYPE becomes an SDuctFitting.
		classMap.put( IFCFLOWFITTING.class, SFlowFitting.class );
		classMap.put( IFCCABLECARRIERFITTINGTYPE.class, SCableCarrierFitting.class );
		classMap.put( IFCDUCTFITTINGTYPE.class, SDuctFitting.class );
		classMap.put( IFCJUNCTIONBOXTYPE.class, SJunctionBox.class );
		classMap.put( IFCPIPEFITTINGTYPE.class, SPipeFitting.class );
		
		// Segments: the entity class depends on the segment type, for example IFCPIPESEGMENTTYPE
		// gives SPipe and IFCCABLESEGMENTTYPE gives SCable.
		classMap.put( IFCFLOWSEGMENT.class, SFlowSegment.class );
		classMap.put( IFCCABLESEGMENTTYPE.class, SCable.class );
		classMap.put( IFCCABLECARRIERSEGMENTTYPE.class, SCableCarrier.class );
		classMap.put( IFCDUCTSEGMENTTYPE.class, SDuct.class );
		classMap.put( IFCPIPESEGMENTTYPE.class, SPipe.class );
		
		// Terminals, all of which fall back to SFlowTerminal when the element has no matching
		// type.
		classMap.put( IFCFLOWTERMINAL.class, SFlowTerminal.class );
		classMap.put( IFCAIRTERMINALTYPE.class, SAirTerminal.class );
		classMap.put( IFCELECTRICAPPLIANCETYPE.class, SElectricAppliance.class );
		classMap.put( IFCELECTRICHEATERTYPE.class, SElectricHeater.class );
		classMap.put( IFCFIRESUPPRESSIONTERMINALTYPE.class, SFireSuppressionTerminal.class );
		classMap.put( IFCGASTERMINALTYPE.class, SGasTerminal.class );
		classMap.put( IFCLAMPTYPE.class, SLamp.class );
		classMap.put( IFCLIGHTFIXTURETYPE.class, SLightFixture.class );
		classMap.put( IFCOUTLETTYPE.class, SOutlet.class );
		classMap.put( IFCSANITARYTERMINALTYPE.class, SSanitaryTerminal.class );
		classMap.put( IFCSTACKTERMINALTYPE.class, SStackTerminal.class );
		classMap.put( IFCWASTETERMINALTYPE.class, SWasteTerminal.class );
		
		// Flow moving devices: compressors, fans and pumps.
		classMap.put( IFCFLOWMOVINGDEVICE.class, SFlowMovingDevice.class );
		classMap.put( IFCCOMPRESSORTYPE.class, SCompressor.class );
		classMap.put( IFCFANTYPE.class, SFan.class );
		classMap.put( IFCPUMPTYPE.class, SPump.class );
		
		// Energy conversion devices form the largest group of type classes.
		classMap.put( IFCENERGYCONVERSIONDEVICE.class, SEnergyConversionDevice.class );
		classMap.put( IFCAIRTOAIRHEATRECOVERYTYPE.class, SAirToAirHeatRecovery.class );
		classMap.put( IFCBOILERTYPE.class, SBoiler.class );
		classMap.put( IFCCHILLERTYPE.class, SChiller.class );
		classMap.put( IFCCOILTYPE.class, SCoil.class );
		classMap.put( IFCCONDENSERTYPE.class, SCondenser.class );
		classMap.put( IFCCOOLEDBEAMTYPE.class, SCooledBeam.class );
		classMap.put( IFCCOOLINGTOWERTYPE.class, SCoolingTower.class );
		classMap.put( IFCELECTRICGENERATORTYPE.class, SElectricGenerator.class );
		classMap.put( IFCELECTRICMOTORTYPE.class, SElectricMotor.class );
		classMap.put( IFCEVAPORATIVECOOLERTYPE.class, SEvaporativeCooler.class );
		classMap.put( IFCEVAPORATORTYPE.class, SEvaporator.class );
		classMap.put( IFCHEATEXCHANGERTYPE.class, SHeatExchanger.class );
		classMap.put( IFCHUMIDIFIERTYPE.class, SHumidifier.class );
		classMap.put( IFCMOTORCONNECTIONTYPE.class, SMotorConnection.class );
		classMap.put( IFCSPACEHEATERTYPE.class, SSpaceHeater.class );
		classMap.put( IFCTRANSFORMERTYPE.class, STransformer.class );
		classMap.put( IFCTUBEBUNDLETYPE.class, STubeBundle.class );
		classMap.put( IFCUNITARYEQUIPMENTTYPE.class, SUnitaryEquipment.class );
		
		// Storage devices fall back to SFlowStorageDevice.
		classMap.put( IFCFLOWSTORAGEDEVICE.class, SFlowStorageDevice.class );
		classMap.put( IFCELECTRICFLOWSTORAGEDEVICETYPE.class, SElectricFlowStorageDevice.class );
		classMap.put( IFCTANKTYPE.class, STank.class );
		
		// Treatment devices fall back to SFlowTreatmentDevice.
		classMap.put( IFCFLOWTREATMENTDEVICE.class, SFlowTreatmentDevice.class );
		classMap.put( IFCDUCTSILENCERTYPE.class, SDuctSilencer.class );
		classMap.put( IFCFILTERTYPE.class, SFilter.class );
		
		// No type class is registered for chamber elements, so they can only map through their own
		// element class.
		classMap.put( IFCDISTRIBUTIONCHAMBERELEMENT.class, SDistributionChamberElement.class );
	}
	
	/**
	 * Imports the contained objects into an already imported SSystem object. The system decomposition and the
	 * buildings the system services must already be imported.
	 * @param ifcsystem The IFC source system.
	 */
	void importSystem( final IFCSYSTEM ifcsystem )
	{
		// Use Redox group object relation for all which are
		// 1. decomposed by the given system or...
		// 2. grouped into the given system

		String systemGuid = ifcsystem.getGlobalId().getStringValue();

		// The system is read from the imported-objects map by its GlobalId, so it must already be
		// imported. A missing entry leaves system null, and that null is then passed to
		// groupObjects and relate below.
		SSystem system = (SSystem) ifcInterface.getModel().getImportedObjects().get( systemGuid );

		// The IfcRelAssignsToGroup relation lists the system's members. The relation object is
		// passed along with its related objects.
		IFCRELASSIGNSTOGROUP isGroupedBy = ifcsystem.getIsGroupedBy();
		if ( isGroupedBy != null )
		{
			ifcInterface.groupObjects( system, isGroupedBy, isGroupedBy.getRelatedObjects() );
		}
		
		// An IfcRelDecomposes can have the system as the whole or as a part, so each relation's
		// relating object is compared with the system by GlobalId.
		IFCRELDECOMPOSES_VECTOR decomposes = ifcsystem.getDecomposes();
		if ( decomposes != null )
		{
			for ( Iterator iterator = decomposes.iterator(); iterator.hasNext(); )
			{
				IFCRELDECOMPOSES ifcreldecomposes = (IFCRELDECOMPOSES) iterator.next();
				// The relating object and its GlobalId are dereferenced without a null check, so
				// every relation in the vector needs a relating object with a GlobalId.
				String relatingAssemblyGuid = ifcreldecomposes.getRelatingObject().getGlobalId().getStringValue();

				// Example: for system GUID "A", a relation whose relating object is "A" puts its
				// related objects into the system. A relation whose relating object is "B" makes
				// the entity with GUID "B" group the system, and that entity must already exist in
				// the model.
				if ( systemGuid.equals( relatingAssemblyGuid ) )
				{
					// The system is the relating object. Thus we group its related objects into this SSystem.
					ifcInterface.groupObjects( system, ifcreldecomposes, ifcreldecomposes.getRelatedObjects() );
				}
				else
				{
					// The system is part of another object. Thus that object groups this SSystem.
					ifcInterface.getModel().getEntityWithGuid( relatingAssemblyGuid, SEntity.class ).relate( Groups.class,
							system, true );
				}
			}
		}

		// Both the services-buildings vector and each relation's building list can be null, and
		// each is skipped when it is.
		IFCRELSERVICESBUILDINGS_VECTOR servicesBuildings = ifcsystem.getServicesBuildings();
		if ( servicesBuildings != null )
		{
			for ( Iterator iterator = servicesBuildings.iterator(); iterator.hasNext(); )
			{
				IFCRELSERVICESBUILDINGS ifcrelservicesbuildings = (IFCRELSERVICESBUILDINGS) iterator.next();
				IFCSPATIALSTRUCTUREELEMENT_VECTOR relatedBuildings = ifcrelservicesbuildings.getRelatedBuildings();
				if ( relatedBuildings != null )
				{
					for ( Iterator iterator2 = relatedBuildings.iterator(); iterator2.hasNext(); )
					{
						IFCSPATIALSTRUCTUREELEMENT ifcspatialstructureelement = (IFCSPATIALSTRUCTUREELEMENT) iterator2.next();
						// Only IFCBUILDING entries are used; any other spatial structure element
						// in the list is skipped.
						if ( ifcspatialstructureelement instanceof IFCBUILDING )
						{
							String buildingGuid = ( (IFCBUILDING) ifcspatialstructureelement ).getGlobalId().getStringValue();
							// The building must already exist in the model as an SBuilding,
							// because the result is used without a null check.
							SBuilding building = (SBuilding) ifcInterface.getModel().getEntityWithGuid( buildingGuid, SBuilding.class ); 
							// The direction is building to system: the building contains the
							// system.
							building.relate( SContains.class, system, true );
						}
					}
				}
			}
		}
	}

	/**
	 * Imports an IFC distribution element.
	 * @param ifcdistributionelement The IFC distribution element.
	 */
	void importDistributionElement( final IFCDISTRIBUTIONELEMENT ifcdistributionelement )
	{
		// Use the class of the related IfcDistributionElementType to choose the entity class, when it is present.
		Class entityClass = null;

		// The type relation takes priority over the element's own class, so a fan element typed by
		// IFCFANTYPE becomes SFan instead of SFlowMovingDevice.
		IFCRELDEFINES_VECTOR isDefinedBy = ifcdistributionelement.getIsDefinedBy();
		if ( isDefinedBy != null )
		{
			// Because of the entityClass == null check in the loop header, the loop stops at the
			// first relation that gives a mapped class. Example: with relations
			// [IFCRELDEFINESBYTYPE to an unmapped type, IFCRELDEFINESBYTYPE to IFCPUMPTYPE], the
			// first gives null and the loop goes on, and the second gives SPump and ends it.
			for ( Iterator iterator = isDefinedBy.iterator(); iterator.hasNext() && entityClass == null; )
			{
				IFCRELDEFINES ifcreldefines = (IFCRELDEFINES) iterator.next();	
				// Other IFCRELDEFINES relations, which define properties rather than a type, are
				// passed over.
				if ( ifcreldefines instanceof IFCRELDEFINESBYTYPE )
				{
					IFCTYPEOBJECT relatingType = ( (IFCRELDEFINESBYTYPE) ifcreldefines ).getRelatingType();
					// A type object outside IFCDISTRIBUTIONELEMENTTYPE is ignored even if its
					// class appears in classMap.
					if ( relatingType instanceof IFCDISTRIBUTIONELEMENTTYPE )
					{
						// This is an exact-class lookup, so a type class that is not registered
						// gives null and the search goes on.
						entityClass = (Class) classMap.get( relatingType.getClass() );
					}
				}
			}
		}

		// Otherwise fall back to the class of the element itself.
		if ( entityClass == null )
		{
			// Example: an IFCFLOWSEGMENT with no type relation becomes SFlowSegment. An element
			// whose exact class is not a key stays null and goes to the unsupported branch below.
			entityClass = (Class) classMap.get( ifcdistributionelement.getClass() );
		}

		// Label and BIM tool id are applied only after importIfcObject and address the object by
		// the same GlobalId, so the entity is created before they run.
		if ( entityClass != null )
		{
			String globalId = ifcdistributionelement.getGlobalId().getStringValue();
			ifcInterface.importIfcObject( globalId, entityClass );
			// The element is cast to IFCROOT because applyLabel takes that type.
			ifcInterface.applyLabel( (IFCROOT) ifcdistributionelement, globalId );
			ifcInterface.applyBimToolId( ifcdistributionelement, globalId );
		}
		else
		{
			// An unsupported element creates no entity and throws nothing; the import only writes
			// a line to standard error with the class name and GlobalId.
			String globalId = ifcdistributionelement.getGlobalId().getStringValue();
			Class elementClass = ifcdistributionelement.getClass();
			System.err.println( elementClass.getName() + ":" + globalId + " currently not supported." );
		}
	}
}
