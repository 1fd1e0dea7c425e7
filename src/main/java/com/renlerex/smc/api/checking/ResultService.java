package com.renlerex.smc.api.checking;

import java.util.Collection;

/**
 * Creates and finds the results of the rule being checked. A result is identified by a string
 * that is unique within the rule.
 */
public interface ResultService
{
    /**
     * @param identifier the identifier of the new result
     * @return the result, or null when it could not be created
     */
    Result createResult(String identifier);

    /**
     * @param identifier the identifier of a result
     * @return the result, or null when the rule has no result with that identifier
     */
    Result getResult(String identifier);

    Collection<Result> getResults();
}
