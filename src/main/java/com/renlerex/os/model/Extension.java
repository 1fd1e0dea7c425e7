/*
 * Plain data holder for one extension entry, with accessors generated by Lombok.
 * productDescription starts as an empty list, so an entry read without descriptions gives an empty
 * list.
 */
package com.renlerex.os.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * A licensed extension as the backend lists it.
 */
@Data
public class Extension
{
    private String productId;
    private String productName;
    private String developerName;
    private ProductVersion productVersion;
    private String buildDescription;
    private List<TextField> productDescription = new ArrayList<>();
    private String logoUrl;
    private String downloadUrl;
}
