/*
 * Product id whose value starts at a fixed default and grows as features are added. Each constant
 * is a shared singleton, so changes to value and the trial flag reach every user of that constant.
 */
package com.renlerex.smp;

public enum RenlerexProduct
{

    SMC(1),
    SMVPro(2),
    SMV(0),
    Invalid(-1);

    private int value;
    private final int defaultValue;

    private boolean isTrial = false;


    private RenlerexProduct(int defValue)
    {
        defaultValue = defValue;
        value = defaultValue;
    }


    public int getValue()
    {
        return value;
    }


    public void setTrial(boolean value)
    {
        isTrial = value;
    }


    public boolean isTrial()
    {
        return isTrial;
    }


    public void resetValue()
    {
        value = defaultValue;
    }


    /**
     * Starting from SMC's 1, adding AUTORUN then JAVASCRIPT gives 5 and then 13. A repeated
     * feature adds again, and other flags add nothing.
     */
    public void addFeature(Features features)
    {
        switch (features) {
            case AUTORUN:
                value = value + 4;
                break;
            case JAVASCRIPT:
                value = value + 8;
                break;
            case SUPER_USER:
                value = value + 16;
                break;
            default:
                break;
        }
    }

}
