/*
 * Token that matches a run of characters that are neither punctuation nor digits, with a length
 * bounded by a minimum and a maximum (1 and 5 by default).
 */
package com.renlerex.constraints.construction;

class AlphabetToken
    extends BaseToken
{
    int getMinNrCharacters()
    {
        return this.minNrCharacters;
    }

    void setMinNrCharacters(int nr)
    {
        this.minNrCharacters = nr;
    }

    int getMaxNrCharacters()
    {
        return this.maxNrCharacters;
    }

    void setMaxNrCharacters(int nr)
    {
        this.maxNrCharacters = nr;
    }

    @Override
    public String toRegex()
    {
        // With the defaults this yields [^\p{Punct}^\d]{1,5}.
        return "[^\\p{Punct}^\\d]{" + getMinNrCharacters() + ',' + getMaxNrCharacters() + '}';
    }

    @Override
    public String getSample()
    {
        // The sample's length depends only on the minimum.
        return UniqueSpaceNumberConstraint.getAlphabetTokenSample(minNrCharacters);
    }

    @Override
    public Object clone()
    {
        AlphabetToken clone = new AlphabetToken();
        clone.setMinNrCharacters(getLength());
        clone.minNrCharacters = minNrCharacters;
        clone.maxNrCharacters = maxNrCharacters;
        return clone;
    }

    private int minNrCharacters = 1;

    private int maxNrCharacters = 5;

    private static final long serialVersionUID = 131338205970892716L;
}
