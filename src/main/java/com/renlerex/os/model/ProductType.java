package com.renlerex.os.model;

/**
 * The products that the backend hands out licences for.
 */
public enum ProductType
{
    MODELCHECKER, MODELVIEWERPRO
}
