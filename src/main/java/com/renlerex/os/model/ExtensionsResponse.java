package com.renlerex.os.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * The extensions available to the user.
 */
@Data
public class ExtensionsResponse
{
    private List<Extension> extensions = new ArrayList<>();
}
