package com.renlerex.smc.api.checking;

/**
 * Represents severity of checking result.
 */
public enum Severity {
    /**
     * A critical severity.
     */
    Critical,

    /**
     * A moderate severity.
     */
    Moderate,

    /**
     * A low severity.
     */
    Low,

    /**
     * A passed severity. Can be in addition to failed severity.
     */
    Passed;
}
