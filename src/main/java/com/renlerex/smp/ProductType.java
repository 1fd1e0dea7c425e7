package com.renlerex.smp;

/**
 * Kind of the products listed by the backend.
 */
public enum ProductType
{
    extension
}
