/*
 * Declares an empty interface whose two constant instances differ only by identity; their toString
 * labels make them readable when printed.
 */
package com.renlerex.smc.api.filter;

public interface FilterInterface
{
    FilterInterface ACCEPT_ALL = new FilterInterface()
    {
        @Override
        public String toString()
        {
            return "(ACCEPT_ALL)";
        }
    };
    
    FilterInterface ACCEPT_NONE = new FilterInterface()
    {
        @Override
        public String toString()
        {
            return "(ACCEPT_NONE)";
        }
    };
}
