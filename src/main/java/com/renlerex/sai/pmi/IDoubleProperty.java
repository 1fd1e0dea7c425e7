package com.renlerex.sai.pmi;

/**
 * A property whose value is a number, with the kind of quantity it measures.
 */
public interface IDoubleProperty extends IProperty
{
    int QUANTITY_TYPE_LENGTH = 1;

    int QUANTITY_TYPE_AREA = 2;

    int QUANTITY_TYPE_VOLUME = 3;

    int QUANTITY_TYPE_PERCENT = 4;

    int QUANTITY_TYPE_ANGLE = 5;

    int QUANTITY_TYPE_DISCRETE = 6;

    double getDoubleValue();

    void setDoubleValue(double value);

    void setDefaultValue(double value);

    /**
     * @return One of the QUANTITY_TYPE constants, or 0 for a plain number
     */
    int getQuantityType();

    void setQuantityType(int type);

    void setDoubleCalculator(IDoubleCalculator calculator);

    IDoubleCalculator getDoubleCalculator();
}
