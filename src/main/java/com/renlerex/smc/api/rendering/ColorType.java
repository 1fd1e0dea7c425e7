package com.renlerex.smc.api.rendering;

/**
 * The layers in which components are coloured in the 3D view, from the lowest priority to the
 * highest: a colour of a later type shows over one of an earlier type.
 */
public enum ColorType
{
    Material,
    Classification,
    Paint,
    Visualization
}
