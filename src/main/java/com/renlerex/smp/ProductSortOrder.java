package com.renlerex.smp;

/**
 * Order of the products listed by the backend.
 */
public enum ProductSortOrder
{
    name
}
