/*
 * Version pair with Lombok accessors plus chaining setters, so new
 * ProductVersion().major(2).minor(1) builds 2.1 in one expression.
 */
package com.renlerex.os.model;

import lombok.Data;

/**
 * Major and minor version of a product.
 */
@Data
public class ProductVersion
{
    private Integer major;
    private Integer minor;


    public ProductVersion major(Integer major)
    {
        this.major = major;
        return this;
    }


    public ProductVersion minor(Integer minor)
    {
        this.minor = minor;
        return this;
    }
}
