/*
 * Defines a fixed set of building-industry domain constants, each pairing resource keys for its
 * name, short name, abbreviation, icon and material schema with a sorted array of the entity
 * classes in that domain. The class arrays are built first, several by merging a shared
 * building-services base set with each trade's own classes. The constants are then created in
 * declaration order, each taking the next index. A static block then indexes every domain class
 * and container class by lowercased localized name, gives ANY the sorted union of all domain
 * classes, and builds the domain lists with ANY placed last or left out. Instances filter entities
 * by the domain of their model, and serialization keeps only the index, which readResolve maps
 * back to the shared constant.
 */
package com.renlerex.saf.plugins.modelhandling;

import com.renlerex.icons.Icons;
import com.renlerex.sae.geometry.Layer;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.UserInput;
import com.renlerex.sae.renlerex.construction.SBeam;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SBuildingElementPart;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SCeiling;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SCovering;
import com.renlerex.sae.renlerex.construction.SCurtainWall;
import com.renlerex.sae.renlerex.construction.SDiscreteAccessory;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SFurniture;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SObject;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SProject;
import com.renlerex.sae.renlerex.construction.SRailing;
import com.renlerex.sae.renlerex.construction.SRamp;
import com.renlerex.sae.renlerex.construction.SRoof;
import com.renlerex.sae.renlerex.construction.SSite;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SStair;
import com.renlerex.sae.renlerex.construction.STransportElement;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.renlerex.construction.SZone;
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
import com.renlerex.saf.core.Application;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Used both as an entity filter and as a sortable value; equals is not overridden, so equality is
 * identity. Instances are only made by the constant initializers below, and a deserialized copy is
 * swapped for the matching constant by readResolve.
 */
@ExtensionInterface
public final class BuildingIndustryDomains implements EntityFilterInterface, Serializable, Comparable
{
    private static final long serialVersionUID = -8818570785351692108L;
    /**
     * Filled on first use by getResourceBundle. It is declared above the constants so its null
     * initializer runs before the constructors load the bundle, instead of clearing it afterwards.
     */
    private static ResourceBundle bundle = null;
    /**
     * Resource keys built by the constructor from the domain key; for example, the key "Heat"
     * gives "Domain.NAME.Heat". They are transient because a deserialized instance is replaced by
     * the constant before it is used.
     */
    private final transient String nameKey;
    private final transient String abbreviationKey;
    private final transient String shortNameKey;
    private final transient String iconKey;
    /**
     * Caches filled on first use by getIcon, getDisplayName and getAbbreviation.
     */
    private transient Icon icon = null;
    private transient String displayName = null;
    private transient String abbreviation = null;
    /**
     * Not final because the static block replaces ANY's empty array with allClasses once every
     * other domain has been built.
     */
    private transient Class[] domainClasses;
    /**
     * File under the user data directory, named by this domain's "Domain.SCHEMA." resource inside
     * the plugin's materials schema directory.
     */
    private final transient File defaultMaterialFile;

    /**
     * Declared before the constants so each constructor call takes the next value: ARCHITECTURE
     * gets 0, AIR_CONDITIONING gets 1, and so on up to HVAC at 19.
     */
    private static int instanceCount = 0;
    /**
     * Position in declaration order and the only serialized field; readResolve looks it up in
     * domainValues and INDEX_COMPARATOR compares it.
     */
    private final int index = instanceCount++;

    /**
     * Grouping classes that are registered in classByName for getClass lookups but are not part of
     * any domain or of allClasses.
     */
    private static final Class[] containerClasses =
    {
        SZone.class, SSystem.class, SSite.class, SProject.class,
        SBuilding.class, SBuildingStorey.class, Layer.class, UserInput.class
    };

    /**
     * The same grouping classes as containerClasses, without Layer and UserInput.
     */
    private static final Class[] classifiableContainerClasses =
    {
        SZone.class, SSystem.class, SSite.class, SProject.class,
        SBuilding.class, SBuildingStorey.class
    };

    private static final Class[] architectureClasses =
    {
        SWall.class, SSlab.class, SRoof.class, SColumn.class,
        SBeam.class, SDoor.class, SWindow.class, SOpening.class, SSpace.class,
        SCurtainWall.class, SStair.class, SFurniture.class, SRailing.class, SRamp.class,
        SLightFixture.class, SObject.class, SBuildingElementPart.class,
        SCeiling.class, SCovering.class, STransportElement.class, SDiscreteAccessory.class
    };

    /**
     * Shared base merged into every building-services trade below, so each trade also covers the
     * generic flow and device classes.
     */
    private static final Class[] buildingServiceBaseClasses =
    {
        SEnergyConversionDevice.class, SFlowController.class,
        SFlowFitting.class, SFlowMovingDevice.class, SFlowSegment.class,
        SFlowStorageDevice.class, SFlowTerminal.class, SFlowTreatmentDevice.class, SObject.class,
        SUnitaryEquipment.class, SCovering.class
    };

    /**
     * The union drops duplicates such as SUnitaryEquipment, which appears both in the base and in
     * the added list.
     */
    private static final Class[] airConditioningClasses =
        union(buildingServiceBaseClasses, new Class[]
    {
        SAirToAirHeatRecovery.class, SChiller.class, SCoil.class, SCondenser.class,
        SCooledBeam.class, SCoolingTower.class, SEvaporativeCooler.class,
        SHeatExchanger.class, SHumidifier.class, SEvaporator.class, SSpaceHeater.class,
        SAirTerminalBox.class, SValve.class, SDamper.class, SFlowMeter.class,
        SDuctFitting.class, SCompressor.class, SFan.class, SDuct.class,
        SAirTerminal.class, STubeBundle.class, SDuctSilencer.class,
        SFilter.class, SUnitaryEquipment.class, SDistributionChamberElement.class
    });

    private static final Class[] electricalClasses =
        union(buildingServiceBaseClasses, new Class[]
    {
        SElectricGenerator.class, SElectricMotor.class, SMotorConnection.class,
        STransformer.class, SElectricDistributionPoint.class,
        SElectricTimeControl.class, SProtectiveDevice.class, SSwitchingDevice.class,
        SCableCarrierFitting.class, SCableCarrier.class, SJunctionBox.class,
        SCable.class, SElectricFlowStorageDevice.class, SElectricAppliance.class,
        SElectricHeater.class, SLamp.class, SLightFixture.class, SOutlet.class
    });

    private static final Class[] heatClasses =
        union(buildingServiceBaseClasses, new Class[]
    {
        SBoiler.class, SAirToAirHeatRecovery.class, SHeatExchanger.class,
        SSpaceHeater.class, SUnitaryEquipment.class, SValve.class, SPump.class,
        SFlowMeter.class, SPipe.class, SPipeFitting.class,
        STubeBundle.class, STank.class, SGasTerminal.class, SDistributionChamberElement.class
    });

    private static final Class[] structuralClasses =
    {
        SWall.class, SSlab.class, SRoof.class, SColumn.class,
        SBeam.class, SObject.class, SPile.class, SPlate.class,  SFooting.class,
        SMember.class, SBuildingElementPart.class, SOpening.class, SAssembly.class,
        SReinforcingBar.class, SReinforcingMesh.class, STendonAnchor.class,
        STendon.class, SDiscreteAccessory.class, SFastener.class
    };

    private static final Class[] ventilationClasses =
        union(buildingServiceBaseClasses, new Class[]
    {
        SAirToAirHeatRecovery.class,
        SCondenser.class, SHeatExchanger.class, SHumidifier.class,
        SAirTerminalBox.class, SValve.class, SDamper.class, SFlowMeter.class,
        SDuctFitting.class, SCompressor.class, SFan.class, SDuct.class, SAirTerminal.class,
        SDuctSilencer.class, SFilter.class, SDistributionChamberElement.class,
        SGasTerminal.class, SStackTerminal.class
    });

    private static final Class[] plumbingClasses =
        union(buildingServiceBaseClasses, new Class[]
    {
        SFlowMeter.class, SValve.class, SPipeFitting.class, SPump.class,
        SPipe.class, STank.class, SOutlet.class, SFilter.class, SBoiler.class,
        SGasTerminal.class, SDistributionChamberElement.class, SDistributionElement.class,
        SDistributionFlowElement.class, SSanitaryTerminal.class, SWasteTerminal.class
    });

    private static final Class[] sprinklerClasses =
        union(buildingServiceBaseClasses, new Class[]
    {
        SFlowMeter.class, SValve.class, SPipeFitting.class, SPump.class, SPipe.class,
        STank.class, SProtectiveDevice.class, SOutlet.class, SFilter.class, SBoiler.class,
        SDistributionChamberElement.class, SFireSuppressionTerminal.class
    });

    private static final Class[] landscapeClasses =
    {
        SWall.class, SSlab.class, SRoof.class, SColumn.class,
        SBeam.class, SOpening.class, SCurtainWall.class, SStair.class,
        SRailing.class, SRamp.class, SLightFixture.class, SObject.class, SBuildingElementPart.class
    };

    /**
     * Built only from arrays declared above it. A union result comes out in hash-set order until a
     * constructor sorts it.
     */
    private static final Class[] buildingServicesClasses =
        union(buildingServiceBaseClasses, airConditioningClasses, electricalClasses, heatClasses,
                ventilationClasses, plumbingClasses, sprinklerClasses);

    /**
     * The widest set: every service trade plus the architecture and structural classes.
     */
    private static final Class[] facilityManagementClasses =
        union(buildingServicesClasses, architectureClasses, structuralClasses);

    /**
     * Merges heat, ventilation and plumbing, but not the air-conditioning or electrical additions.
     */
    private static final Class[] hvacClasses =
        union(heatClasses, ventilationClasses, plumbingClasses);

    /**
     * Each constructor sorts the array it receives in place. Constants given the same array, such
     * as ARCHITECTURE and INVENTORY, therefore hold one shared sorted array object.
     */
    public static final BuildingIndustryDomains ARCHITECTURE
        = new BuildingIndustryDomains("Architecture", architectureClasses);
    public static final BuildingIndustryDomains AIR_CONDITIONING
        = new BuildingIndustryDomains("AC", airConditioningClasses);
    public static final BuildingIndustryDomains BUILDING_SERVICES
        = new BuildingIndustryDomains("BuildingServices", buildingServicesClasses);
    public static final BuildingIndustryDomains ELECTRICAL
        = new BuildingIndustryDomains("Electrical", electricalClasses);
    public static final BuildingIndustryDomains HEAT
        = new BuildingIndustryDomains("Heat", heatClasses);
    public static final BuildingIndustryDomains STRUCTURAL_ELEMENTS
        = new BuildingIndustryDomains("StructuralElements", structuralClasses);
    public static final BuildingIndustryDomains VENTILATION
        = new BuildingIndustryDomains("Ventilation", ventilationClasses);
    public static final BuildingIndustryDomains PLUMBING
        = new BuildingIndustryDomains("Plumbing", plumbingClasses);
    public static final BuildingIndustryDomains SPRINKLER
        = new BuildingIndustryDomains("Sprinkler", sprinklerClasses);
    /**
     * Shares architectureClasses with ARCHITECTURE; the two differ only in their resource keys and
     * index.
     */
    public static final BuildingIndustryDomains INVENTORY
        = new BuildingIndustryDomains("Inventory", architectureClasses);
    public static final BuildingIndustryDomains FACILITY_MANAGEMENT
        = new BuildingIndustryDomains("FacilityManagement", facilityManagementClasses);
    public static final BuildingIndustryDomains LANDSCAPE
        = new BuildingIndustryDomains("Landscape", landscapeClasses);
    /**
     * Starts with an empty array, so the static block's name indexing adds nothing for it; the
     * block then assigns it allClasses.
     */
    public static final BuildingIndustryDomains ANY
        = new BuildingIndustryDomains("ANY", new Class[]{});
    /**
     * PREFAB_CONCRETE, STEEL_STRUCTURE and SITE_OPERATIONS all reuse structuralClasses, just as
     * COOLING reuses the ventilation array and SPECIAL_PIPING and PROCESS reuse the plumbing
     * array.
     */
    public static final BuildingIndustryDomains PREFAB_CONCRETE
        = new BuildingIndustryDomains("PrefabConcrete", structuralClasses);
    public static final BuildingIndustryDomains STEEL_STRUCTURE
        = new BuildingIndustryDomains("SteelStructure", structuralClasses);
    public static final BuildingIndustryDomains SITE_OPERATIONS
        = new BuildingIndustryDomains("SiteOperations", structuralClasses);
    public static final BuildingIndustryDomains COOLING
        = new BuildingIndustryDomains("Cooling", ventilationClasses);
    public static final BuildingIndustryDomains SPECIAL_PIPING
        = new BuildingIndustryDomains("SpecialPiping", plumbingClasses);
    public static final BuildingIndustryDomains PROCESS
        = new BuildingIndustryDomains("Process", plumbingClasses);
    public static final BuildingIndustryDomains HVAC
        = new BuildingIndustryDomains("HVAC", hvacClasses);

    private static final BuildingIndustryDomains[] allDomains;
    private static final BuildingIndustryDomains[] allDomainsWithoutAny;
    /**
     * Must list the constants in the same order as their declarations, because readResolve returns
     * domainValues[index]. An entry out of place would map a deserialized domain to a different
     * constant.
     */
    private static final BuildingIndustryDomains[] domainValues =
    {
        ARCHITECTURE, AIR_CONDITIONING, BUILDING_SERVICES, ELECTRICAL, HEAT,
        STRUCTURAL_ELEMENTS, VENTILATION, PLUMBING, SPRINKLER, INVENTORY,
        FACILITY_MANAGEMENT, LANDSCAPE, ANY, PREFAB_CONCRETE, STEEL_STRUCTURE,
        SITE_OPERATIONS, COOLING, SPECIAL_PIPING, PROCESS, HVAC
    };
    /**
     * Maps a trimmed, lowercased localized class name to its class. When two classes share a name,
     * the one put last wins.
     */
    private static final HashMap classByName = new HashMap();

    /**
     * Every distinct class from all domains, sorted by class name. The container classes are not
     * included.
     */
    @SuppressWarnings("unchecked") 
    private static final Class<? extends Entity>[] allClasses;

    static
    {
        // ANY's array is still empty at this point, so ANY contributes nothing here.
        for (int i = 0; i < domainValues.length; i++)
        {
            Class[] domainClasses = domainValues[i].getDomainClasses();
            for (int j = 0; j < domainClasses.length; j++)
            {
                // Classes without a localized name are skipped here, so they never reach
                // allClasses or getClass.
                String className = SEntity.getLocalizedClassName(domainClasses[j]);
                if (className != null)
                {
                    className = className.trim().toLowerCase();
                    // A class listed in several domains simply rewrites the same entry, which
                    // removes the duplicates.
                    classByName.put(className, domainClasses[j]);
                }
            }
        }

        // Taken before the container classes are added below, so allClasses holds domain classes
        // only.
        Collection allClassesCollection = classByName.values();
        allClasses = (Class[])allClassesCollection.toArray(new Class[allClassesCollection.size()]);
        Arrays.sort(allClasses, SEntity.getClassNameComparor());
        // From here on ANY.getDomainClasses() and getAllClasses() return the same array object.
        ANY.domainClasses = allClasses;

        // With 20 domains, both arrays take the 19 non-ANY domains at indexes 0 to 18 in
        // domainValues order. allDomains has one extra slot, index 19, which receives ANY.
        allDomains = new BuildingIndustryDomains[domainValues.length];
        allDomainsWithoutAny = new BuildingIndustryDomains[domainValues.length - 1];
        // j advances only for non-ANY entries, which closes the gap left where ANY sits in
        // domainValues (position 12).
        for (int i = 0, j = 0; i < domainValues.length; i++)
        {
            if (domainValues[i] != ANY)
            {
                allDomains[j] = domainValues[i];
                allDomainsWithoutAny[j++] = domainValues[i];
            }
        }
        allDomains[allDomains.length - 1] = ANY;

        // Container classes are added after allClasses has been built, so getClass can find them
        // but getAllClasses does not list them.
        for (int i = 0; i < containerClasses.length; i++)
        {
            String className = SEntity.getLocalizedClassName(containerClasses[i]);
            if (className != null)
            {
                className = className.trim().toLowerCase();
                classByName.put(className, containerClasses[i]);
            }
        }
    }

    /**
     * Merges any number of arrays into one without duplicates, using a HashSet. The result is in
     * hash order, so the constructor's sort gives each domain its ordering.
     */
    @SuppressWarnings("unchecked")
    private static final Class<?>[] union(Class<?>[]... classes)
    {
        HashSet result = new HashSet(101);
        for (Class[] cs : classes)
        {
            result.addAll(Arrays.asList(cs));
        }

        return (Class<?>[])result.toArray(new Class[result.size()]);
    }

    /**
     * Builds the four resource keys from the domain key, sorts the given classes in place by name,
     * and resolves the default material file. ResourceBundle.getString throws
     * MissingResourceException if the directory or schema entry is absent, and during static
     * initialization that failure aborts loading of the whole class.
     */
    private BuildingIndustryDomains(String key, Class<?>[] domainClasses)
    {
        nameKey = "Domain.NAME." + key;
        shortNameKey = "Domain.SHORT." + key;
        abbreviationKey = "Domain.ABBR." + key;
        iconKey = "Domain.ICON." + key;
        this.domainClasses = domainClasses;
        Arrays.sort(this.domainClasses, SEntity.getClassNameComparor());

        // The directory is read from the plugin's own bundle on each constructor call, not from
        // the domain bundle.
        String directory = ResourceBundle.getBundle("com.renlerex.saf.plugins.modelhandling."
                + "res.ModelHandlingPlugin").getString("MATERIALS.SCHEMA.DIR");
        File userDir = Application.getUserDataDirectory();
        String name = getResourceBundle().getString("Domain.SCHEMA." + key);
        defaultMaterialFile = new File(userDir, directory + "/" + name);
    }

    private static ResourceBundle getResourceBundle()
    {
        if (bundle == null)
        {
            bundle = ResourceBundle.getBundle(
                    "com.renlerex.saf.plugins.modelhandling.res.BuildingIndustryDomains");
        }

        return bundle;
    }

    /**
     * Returns the stored arrays themselves, not copies, so anything a caller writes into the
     * result is seen by every later caller. With true, ANY is the last element.
     */
    public static BuildingIndustryDomains[] getAllDomains(boolean withAny)
    {
        return (withAny) ? allDomains : allDomainsWithoutAny;
    }

    /**
     * Defaults to the list without ANY.
     */
    public static BuildingIndustryDomains[] getAllDomains()
    {
        return getAllDomains(false);
    }

    /**
     * The same array object that ANY holds as its domain classes.
     */
    public static Class[] getAllClasses()
    {
        return allClasses;
    }

    public static Class[] getContainerClasses()
    {
        return containerClasses;
    }

    public static Class[] getClassifiableContainerClasses()
    {
        return classifiableContainerClasses;
    }

    /**
     * Surrounding spaces and letter case are ignored, so " Beam " and "beam" find the same entry.
     * A null name or an unknown name gives null.
     */
    public static Class getClass(String name)
    {
        if (name != null)
        {
            name = name.trim().toLowerCase();
            return (Class)classByName.get(name);
        }

        return null;
    }

    /**
     * Compares against each domain's localized display name exactly and case-sensitively. It
     * searches allDomains, so ANY can be found too, and returns the first match or null.
     */
    public static BuildingIndustryDomains getDomainByPrettyName(String dom)
    {
        BuildingIndustryDomains result = null;

        for (BuildingIndustryDomains d : allDomains)
        {
            if (d.toString().equals(dom))
            {
                result = d;
                break;
            }
        }

        return result;
    }

     /**
     * Gets a collection that contains domains. The collection can be a list (array list), or a
     * single element list of type BuildingIndustryDomains, or an empty list.
     * Translates different objects to a collection.
     *
     * @param o an object to be translated
     * @return the collection of domains found in the parameter
     */
    public static Collection<BuildingIndustryDomains> convert(Object o)
    {
        Collection<BuildingIndustryDomains> res = new ArrayList<BuildingIndustryDomains>(3);
        // Branches are tested in order. Elements that are neither domains nor resolvable display
        // names are skipped, duplicates are kept, and null or any other argument type yields an
        // empty list.
        if (o instanceof Collection)
        {
            for (Object e : ((Collection)o))
            {
                if (e instanceof BuildingIndustryDomains)
                {
                    res.add((BuildingIndustryDomains)e);
                }
                else if (e instanceof String)
                {
                    BuildingIndustryDomains domain =
                        BuildingIndustryDomains.getDomainByPrettyName(e.toString());
                    if (domain != null)
                    {
                        res.add(domain);
                    }
                }
            }
        }
        else if (o instanceof BuildingIndustryDomains)
        {
            res.add((BuildingIndustryDomains)o);
        }
        else if (o instanceof String)
        {
            BuildingIndustryDomains domain = BuildingIndustryDomains.getDomainByPrettyName(
                    o.toString());
            if (domain != null)
            {
                res.add(domain);
            }
        }
        else if (o instanceof Object[])
        {
            // String[] and other object arrays land here, because Collection has already been
            // tested. Elements are handled exactly as in the collection branch.
            for (Object e : (Object[])o)
            {
                if (e instanceof BuildingIndustryDomains)
                {
                    res.add((BuildingIndustryDomains)e);
                }
                else if (e instanceof String)
                {
                    BuildingIndustryDomains domain =
                        BuildingIndustryDomains.getDomainByPrettyName(e.toString());
                    if (domain != null)
                    {
                        res.add(domain);
                    }
                }
            }
        }

        return res;
    }

    public String getShortName()
    {
        // Unlike the name and abbreviation, the short name is not cached and is read from the
        // bundle on every call.
        return getResourceBundle().getString(shortNameKey);
    }

    public String getDisplayName()
    {
        if (displayName == null)
        {
            displayName = getResourceBundle().getString(nameKey);
        }

        return displayName;
    }

    public String getAbbreviation()
    {
        if (abbreviation == null)
        {
            abbreviation = getResourceBundle().getString(abbreviationKey);
        }

        return abbreviation;
    }

    /**
     * Turns the icon resource name into an icon through Icons once and keeps it. If Icons returns
     * null, the lookup is repeated on the next call.
     */
    public Icon getIcon()
    {
        if (icon == null)
        {
            icon = Icons.getIcon(getResourceBundle()
                .getString(iconKey));
        }
        return icon;
    }

    public File getDefaultMaterialFile()
    {
        return defaultMaterialFile;
    }

    @Override
    public String toString()
    {
        // Returns the localized name, so compareTo, getDomainByPrettyName and convert all depend
        // on the current bundle's text.
        return getDisplayName();
    }

    /**
     * True for the eleven service trades listed. Null and every other domain give false.
     */
    public static final boolean isBuildingServiceDomain(BuildingIndustryDomains dom)
    {
        if (dom == AIR_CONDITIONING || dom == COOLING || dom == BUILDING_SERVICES
            || dom == ELECTRICAL || dom == HEAT || dom == HVAC || dom == PLUMBING
            || dom == SPECIAL_PIPING || dom == SPRINKLER || dom == VENTILATION || dom == PROCESS)
        {
            return true;
        }
        return false;
    }

    /**
     * Decides by the domain of the entity's model, not by the entity's class.
     */
    public static final boolean isBuildingServiceDomain(SEntity ent)
    {
        SModel model = ent.getModel();
        BuildingIndustryDomains dom = model.getDomain();
        return isBuildingServiceDomain(dom);
    }

    /**
     * Collapses a domain to one of three groups. For example, COOLING gives BUILDING_SERVICES, and
     * STEEL_STRUCTURE gives STRUCTURAL_ELEMENTS. LANDSCAPE, SITE_OPERATIONS, INVENTORY, ANY and
     * null all fall through to ARCHITECTURE.
     */
    public static BuildingIndustryDomains getGenericDomain(BuildingIndustryDomains dom)
    {
        if (isBuildingServiceDomain(dom))
        {
            return BUILDING_SERVICES;
        }

        if (dom == PREFAB_CONCRETE || dom == STRUCTURAL_ELEMENTS || dom == STEEL_STRUCTURE)
        {
            return STRUCTURAL_ELEMENTS;
        }

        return ARCHITECTURE;
    }

    // Maps a deserialized instance back to the shared constant with the same index.
    private Object readResolve()
    {
        // ARCHITECTURE is returned when the stored index lies beyond the known constants.
        Object result = ARCHITECTURE;

        if (index < domainValues.length)
        {
            result = domainValues[index];
        }

        return result;
    }

    @Override
    public int compareTo(Object o)
    {
        int result = 0;

        if (this == o) // equals
        {
            result = 0;
        }
        else if (this == ANY)
        {
            result = -1;
        }
        else if (o == ANY)
        {
            result = 1;
        }
        else
        {
            // Any other object, whether a domain or not, is compared through its toString text.
            result = toString().compareTo(o.toString());
        }

        return result;
    }

    /**
     * Returns the internal sorted array, which is shared with every constant built from the same
     * array.
     */
    public Class[] getDomainClasses()
    {
        return domainClasses;
    }

    /**
     * Orders domains by declaration order; for example, ARCHITECTURE (0) against HEAT (4) gives
     * -4. The subtraction cannot overflow, since indexes stay between 0 and 19.
     */
    public static final Comparator<BuildingIndustryDomains> INDEX_COMPARATOR
        = new Comparator()
    {
        public int compareByIndex(BuildingIndustryDomains bid0, BuildingIndustryDomains bid1)
        {
            return bid0.index - bid1.index;
        }

        @Override
        public int compare(Object o0, Object o1)
        {
            // Casts both arguments, so passing anything other than a domain throws
            // ClassCastException.
            return compareByIndex((BuildingIndustryDomains)o0, (BuildingIndustryDomains)o1);
        }
    };

    @Override
    public boolean accept(Entity entity)
    {
        SModel smodel = null;

        if (entity instanceof SModel)
        {
            smodel = (SModel)entity;
        }
        else
        {
            Model model = entity.getModel();

            if (model instanceof SModel)
            {
                smodel = (SModel)model;
            }
        }

        // accept entities whose model belongs to this domain
        return smodel != null && this == smodel.getDomain();
    }
}
