package com.renlerex.constraints.construction;

/**
 * Token matching a run of digits. The rule can require the numbers of this token to be
 * consecutive within a storey, and to start with the same digit in a storey.
 */
class NumberToken
    extends BaseToken
{
    private static final long serialVersionUID = 1L;

    private int minNrDigits = 1;
    private int maxNrDigits = 5;
    private boolean consecutive = false;
    private boolean startSameNumber = false;

    int getMinNrDigits()
    {
        return this.minNrDigits;
    }

    void setMinNrDigits(int nr)
    {
        this.minNrDigits = nr;
    }

    int getMaxNrDigits()
    {
        return this.maxNrDigits;
    }

    void setMaxNrDigits(int nr)
    {
        this.maxNrDigits = nr;
    }

    boolean isConsecutive()
    {
        return this.consecutive;
    }

    void setConsecutive(boolean consecutive)
    {
        this.consecutive = consecutive;
    }

    boolean isStartSameNumber()
    {
        return this.startSameNumber;
    }

    void setStartSameNumber(boolean startSameNumber)
    {
        this.startSameNumber = startSameNumber;
    }

    /**
     * The settings dialog's name for {@link #isStartSameNumber()}.
     */
    boolean isStartWithSameNumber()
    {
        return isStartSameNumber();
    }

    /**
     * The settings dialog's name for {@link #setStartSameNumber(boolean)}.
     */
    void setStartWithSameNumber(boolean startSameNumber)
    {
        setStartSameNumber(startSameNumber);
    }

    @Override
    public String toRegex()
    {
        return "\\d{" + minNrDigits + ',' + maxNrDigits + '}';
    }

    @Override
    public String getSample()
    {
        return UniqueSpaceNumberConstraint.getNumberTokenSample(minNrDigits);
    }

    @Override
    public Object clone()
    {
        NumberToken clone = new NumberToken();
        clone.setOptional(isOptional());
        clone.minNrDigits = minNrDigits;
        clone.maxNrDigits = maxNrDigits;
        clone.consecutive = consecutive;
        clone.startSameNumber = startSameNumber;
        return clone;
    }
}
