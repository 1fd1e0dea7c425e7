package com.renlerex.constraints.construction;

/**
 * One part of a space number format, such as a run of letters, a run of digits or a fixed text.
 */
interface Token
    extends Cloneable
{
    /**
     * @return the regular expression that this token matches
     */
    String getRegex();

    /**
     * @return true when the token may be absent from a space number
     */
    boolean isOptional();

    void setOptional(boolean optional);

    /**
     * @return the token as shown in the format: its sample, in brackets when optional
     */
    String getDisplayText();

    /**
     * @return a sample text that the token matches, empty when optional
     */
    String getSampleText();

    /**
     * @return the label of the token's button
     */
    String getLabel();

    /**
     * @return the tooltip of the token's button
     */
    String getDescription();

    Object clone() throws CloneNotSupportedException;
}
