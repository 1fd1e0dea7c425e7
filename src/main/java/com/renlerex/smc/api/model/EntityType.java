/*
 * Lists the kinds an Entity can report through getEntityType: building structure, spatial and
 * grouping types, followed by distribution equipment such as ducts, pipes, valves and electric
 * devices.
 */
package com.renlerex.smc.api.model;

/**
 * The types of the building model's entities. A constant is named as the model class of the type
 * without its "S" prefix, for example Wall for SWall.
 */
public enum EntityType
{
    /**
     * Declaration order fixes each constant's ordinal, so inserting a constant shifts the ordinals
     * of all later ones and changes ordinal comparisons, while lookup by name with valueOf is
     * unaffected.
     */
    Beam, BeamType, Building, BuildingElementPart, BuildingStorey, BuildingType, Ceiling,
    Classification, Column, ColumnType, Compartment, Covering, CoveringType, CurtainWall,
    DiscreteAccessory, Door, DoorType, Element, FireCompartment, Furniture, FurnitureType, Grid, GridAxis,
    GrossAreaCompartment, Group, LightFixtureType, ManufacturerInformation, Material, ObjectType,
    Opening, OpeningType, Product, Project, Railing, RailingType, Ramp, Roof, RoofType, SecureCompartment,
    Site, Slab, SlabType, Space, SpaceBoundary, SpaceGroupType, SpaceType, SpatialElement, Stair, StairType,
    TransportElement, VirtualElement, Wall, WallEnclosure, WallEnclosureType, WallType, Window,
    /**
     * The list runs alphabetically up to Zone, then restarts at AirTerminal for the distribution
     * types; LightFixtureType sits in the first run and LightFixture in the second.
     */
    WindowType, Zone, AirTerminal, AirTerminalBox, AirToAirHeatRecovery, Boiler, Cable, CableCarrier,
    CableCarrierFitting, Chiller, Coil, Compressor, Condenser, CooledBeam, CoolingTower, Damper,
    DistributionChamberElement, DistributionElement, DistributionFlowElement, Duct, DuctFitting,
    DuctSilencer, ElectricAppliance, ElectricDistributionPoint, ElectricFlowStorageDevice,
    ElectricGenerator, ElectricHeater, ElectricMotor, ElectricTimeControl, EnergyConversionDevice,
    EvaporativeCooler, Evaporator, Fan, Filter, FireSuppressionTerminal, FlowController, FlowFitting,
    FlowMeter, FlowMovingDevice, FlowSegment, FlowStorageDevice, FlowTerminal, FlowTreatmentDevice,
    GasTerminal, HeatExchanger, Humidifier, JunctionBox, Lamp, LightFixture, MotorConnection, Outlet, Pipe,
    PipeFitting, Port, ProtectiveDevice, Pump, SanitaryTerminal, SpaceHeater, StackTerminal,
    SwitchingDevice, System, Tank, Transformer, TubeBundle, UnitaryEquipment, Valve, WasteTerminal;
}
