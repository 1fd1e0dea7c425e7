package com.renlerex.saf.plugins.modelhandling;

import com.renlerex.saf.plugins.modelhandling.material.MaterialSchema;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;

/**
 * The oldest stored form of the mappings: software and file name to a discipline and a material
 * schema at once. It is read from old preferences and turned into a {@link SoftwareToDomainMapping}
 * and a {@link DomainToMaterialSchemaMapping}.
 */
@ExtensionInterface
public class SoftwareToDisciplineAndMaterialSchemaMapping implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String software;

    private String fileName;

    private BuildingIndustryDomains domain;

    private MaterialSchema materialSchema;

    public String getSoftware()
    {
        return software;
    }

    public String getFileName()
    {
        return fileName;
    }

    public BuildingIndustryDomains getDomain()
    {
        return domain;
    }

    public MaterialSchema getMaterialSchema()
    {
        return materialSchema;
    }
}
