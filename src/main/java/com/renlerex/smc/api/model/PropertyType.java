/*
 * Maps each kind of building element property to the data type that holds its value, so many kinds
 * share one storage type. Each constant passes its data type to the constructor, which keeps it in
 * a final field. getDataType hands that data type back unchanged, and isNumberType asks it for its
 * Java class and tests whether that class is a Number.
 */
package com.renlerex.smc.api.model;

/**
 * Defines the possible types of building element properties.
 */
public enum PropertyType {
    /*
     * Boolean, integer and real value types (and array types)
     */
    Boolean(DataType.Boolean),
    Byte(DataType.Byte),
    Int(DataType.Int),
    Long(DataType.Long),
    Float(DataType.Float),
    Double(DataType.Double),
    /**
     * Date, DateTime and Timestamp all keep their values in the Long data type, so isNumberType
     * gives the same answer for them as for Long.
     */
    Date(DataType.Long),
    DateTime(DataType.Long),
    Timestamp(DataType.Long),
    /**
     * Color keeps a single value in the Int data type.
     */
    Color(DataType.Int),
    /**
     * String, Text and EntityReference share the String data type, so getDataType cannot tell
     * these three apart.
     */
    String(DataType.String),
    Text(DataType.String),
    EntityReference(DataType.String),
    BooleanArray(DataType.BooleanArray),
    ByteArray(DataType.ByteArray),
    IntArray(DataType.IntArray),
    LongArray(DataType.LongArray),
    FloatArray(DataType.FloatArray),
    DoubleArray(DataType.DoubleArray),
    /**
     * The date and time array kinds all use the LongArray data type, matching how their
     * single-value kinds use Long.
     */
    DateArray(DataType.LongArray),
    DateTimeArray(DataType.LongArray),
    TimeStampArray(DataType.LongArray),
    /**
     * ColorArray keeps its items in the FloatArray data type, not in the IntArray type that would
     * match a single Color's Int.
     */
    ColorArray(DataType.FloatArray),
    StringArray(DataType.StringArray),
    /*
     * SI base units and derived units (and array types)
     */
    AbsorbedDose(DataType.Double),
    Acceleration(DataType.Double),
    /**
     * Address holds its value as an array of strings.
     */
    Address(DataType.StringArray),
    AmountOfSubstance(DataType.Double),
    AngularVelocity(DataType.Double),
    Area(DataType.Double),
    AreaDensity(DataType.Double),
    /**
     * CompoundPlaneAngle holds its value as an array of ints.
     */
    CompoundPlaneAngle(DataType.IntArray),
    Curvature(DataType.Double),
    DoseEquivalent(DataType.Double),
    DynamicViscosity(DataType.Double),
    ElectricCapacitance(DataType.Double),
    ElectricCharge(DataType.Double),
    ElectricConductance(DataType.Double),
    ElectricCurrent(DataType.Double),
    ElectricResistance(DataType.Double),
    ElectricVoltage(DataType.Double),
    Energy(DataType.Double),
    Force(DataType.Double),
    Frequency(DataType.Double),
    HeatFluxDensity(DataType.Double),
    HeatingValue(DataType.Double),
    Illuminance(DataType.Double),
    Inductance(DataType.Double),
    IntegerCountRate(DataType.Double),
    IonConcentration(DataType.Double),
    IsothermalMoistureCapacity(DataType.Double),
    KinematicViscosity(DataType.Double),
    Length(DataType.Double),
    LinearForce(DataType.Double),
    LinearMoment(DataType.Double),
    LinearStiffness(DataType.Double),
    LinearVelocity(DataType.Double),
    LuminousFlux(DataType.Double),
    LuminousIntensityDistribution(DataType.Double),
    LuminousIntensity(DataType.Double),
    MagneticFlux(DataType.Double),
    MagneticFluxDensity(DataType.Double),
    Mass(DataType.Double),
    MassDensity(DataType.Double),
    MassFlowrate(DataType.Double),
    MassPerLength(DataType.Double),
    ModulusOfElasticity(DataType.Double),
    ModulusOfLinearSubgradeReaction(DataType.Double),
    ModulusOfRotationalSubgradeReaction(DataType.Double),
    ModulusOfSubgradeReaction(DataType.Double),
    MoistureDiffusivity(DataType.Double),
    MolecularWeight(DataType.Double),
    MomentOfInertia(DataType.Double),
    Monetary(DataType.Double),
    Percentage(DataType.Double),
    Ph(DataType.Double),
    PlanarForce(DataType.Double),
    PlaneAngle(DataType.Double),
    Power(DataType.Double),
    Pressure(DataType.Double),
    RadioActivity(DataType.Double),
    RadioactiveDoseEquivalent(DataType.Double),
    RotationalFrequency(DataType.Double),
    RotationalStiffness(DataType.Double),
    RotationalMass(DataType.Double),
    SectionAreaIntegral(DataType.Double),
    SectionModulus(DataType.Double),
    ShearModulus(DataType.Double),
    SolidAngle(DataType.Double),
    SoundPower(DataType.Double),
    SoundPowerLevel(DataType.Double),
    SoundPressure(DataType.Double),
    SoundPressureLevel(DataType.Double),
    SpecificHeatCapacity(DataType.Double),
    TemperatureGradient(DataType.Double),
    TemperatureRateOfChange(DataType.Double),
    ThermalConductance(DataType.Double),
    ThermalConductivity(DataType.Double),
    ThermalExpansionCoefficient(DataType.Double),
    ThermalResistance(DataType.Double),
    ThermalTransmittance(DataType.Double),
    ThermalAdmittance(DataType.Double),
    ThermodynamicTemperature(DataType.Double),
    Time(DataType.Double),
    Torque(DataType.Double),
    VaporPermeability(DataType.Double),
    WarpingConstant(DataType.Double),
    WarpingMoment(DataType.Double),
    Volume(DataType.Double),
    VolumetricFlowrate(DataType.Double);

    /**
     * Assigned once in the constructor and never reassigned, so each constant keeps the same data
     * type for its whole life.
     */
    private final DataType dataType;

    PropertyType(final DataType dataType) {
        this.dataType = dataType;
    }

    /**
     * Returns the data type object of the property.
     */
    public DataTypeInterface getDataType() {
        // The DataType is returned as its DataTypeInterface, and the same instance is shared by
        // every constant built with it.
        return dataType;
    }

    /**
     * Returns whether the property is a number.
     */
    public boolean isNumberType() {
        // Gives true only when the data class is Number or a subclass of it.
        // Number.class.isAssignableFrom(double.class) is false, so a primitive class here gives
        // false, and so does any array class.
        return Number.class.isAssignableFrom(dataType.getDataClass());
    }
}
