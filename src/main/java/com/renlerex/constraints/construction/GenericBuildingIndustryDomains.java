package com.renlerex.constraints.construction;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The "any domain" choice of the domain lists, shown before the building industry domains. It is
 * one shared instance, also after deserialization.
 */
final class GenericBuildingIndustryDomains
    implements Serializable
{
    private static final long serialVersionUID = 1L;

    static final GenericBuildingIndustryDomains ANY_DOMAIN = new GenericBuildingIndustryDomains();

    private GenericBuildingIndustryDomains()
    {
    }

    private Object readResolve() throws ObjectStreamException
    {
        return ANY_DOMAIN;
    }

    @Override
    public String toString()
    {
        return ConstraintUtils.getLocalizedString("anyDomain");
    }
}
