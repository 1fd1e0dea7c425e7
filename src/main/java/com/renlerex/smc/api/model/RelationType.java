/*
 * Lists the relation kinds passed to the relation queries of ReadModelService, such as
 * getRelatedEntities and findRelatedRecursively. Each constant's ordinal follows its position, so
 * reordering the list changes the ordinals.
 */
package com.renlerex.smc.api.model;

/**
 * The relations between the entities of a building model.
 */
public enum RelationType
{
    Groups,
    HasParts,
    HyperlinksTo,
    Serves,
    BoundedBy,
    Connected,
    ConnectedTo,
    Connects,
    ConnectsPathElements,
    ConsistsOf,
    Contains,
    ContainsReferenced,
    Costs,
    CoversElements,
    Decomposes,
    DefinesByType,
    DirectedRelation,
    Fills,
    HasBoundaries,
    HasShape,
    Nests,
    OccupiesSpaces,
    OperatesOn,
    PartiallyVoids,
    Provides,
    RelatesToSpaces,
    SeparatesSpaces,
    Sequences,
    Uses,
    Voids
}
