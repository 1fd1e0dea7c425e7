/*
 * Enumerates seven plain constants with no fields or methods of their own.
 */
package com.renlerex.smc.api.model;

public enum PropertyReferenceParameter
{
    Field,
    IFCField,
    Classification,
    PropertySet,
    Property,
    Relation,
    RelationDirection
}
