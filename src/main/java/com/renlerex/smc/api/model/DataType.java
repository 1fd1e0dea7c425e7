/*
 * Maps each property storage type to the Java class its values have, which getDataClass returns.
 */
package com.renlerex.smc.api.model;

/**
 * The storage types of property values.
 */
public enum DataType implements DataTypeInterface
{
    Boolean(java.lang.Boolean.class),
    Byte(java.lang.Byte.class),
    Int(Integer.class),
    Long(java.lang.Long.class),
    Float(java.lang.Float.class),
    Double(java.lang.Double.class),
    String(java.lang.String.class),
    /**
     * Array types use primitive element arrays except StringArray, so a BooleanArray value is a
     * boolean[], not a Boolean[].
     */
    BooleanArray(boolean[].class),
    ByteArray(byte[].class),
    IntArray(int[].class),
    LongArray(long[].class),
    FloatArray(float[].class),
    DoubleArray(double[].class),
    StringArray(java.lang.String[].class);

    private final Class<?> dataClass;

    DataType(Class<?> dataClass)
    {
        this.dataClass = dataClass;
    }

    @Override
    public Class<?> getDataClass()
    {
        return dataClass;
    }
}
