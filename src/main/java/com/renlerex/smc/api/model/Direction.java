package com.renlerex.smc.api.model;

/**
 * The direction in which a relation is followed: from the relating entity to the related ones
 * (Forward), back from a related entity (Backward), or both ways (Free).
 */
public enum Direction
{
    Forward,
    Backward,
    Free
}
