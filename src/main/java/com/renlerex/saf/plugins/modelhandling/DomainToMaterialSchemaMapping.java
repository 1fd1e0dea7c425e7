package com.renlerex.saf.plugins.modelhandling;

import com.renlerex.saf.plugins.modelhandling.material.MaterialSchema;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;

/**
 * The material schema and the IFC colour choice of a discipline. A mapping without a schema
 * uses the default schema.
 */
@ExtensionInterface
public class DomainToMaterialSchemaMapping implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** One mapping for each discipline, all with the default schema and IFC colours. */
    public static final DomainToMaterialSchemaMapping[] defaultMappings = createDefaultMappings();

    private final BuildingIndustryDomains domain;

    private MaterialSchema materialSchema;

    private boolean useIfcColors = true;

    public DomainToMaterialSchemaMapping(BuildingIndustryDomains domain)
    {
        this.domain = domain;
    }

    private static DomainToMaterialSchemaMapping[] createDefaultMappings()
    {
        BuildingIndustryDomains[] domains = BuildingIndustryDomains.getAllDomains();
        DomainToMaterialSchemaMapping[] mappings = new DomainToMaterialSchemaMapping[domains.length];
        for (int i = 0; i < domains.length; i++)
        {
            mappings[i] = new DomainToMaterialSchemaMapping(domains[i]);
        }
        return mappings;
    }

    public BuildingIndustryDomains getDomain()
    {
        return domain;
    }

    public MaterialSchema getMaterialSchema()
    {
        return materialSchema;
    }

    public void setMaterialSchema(MaterialSchema materialSchema)
    {
        this.materialSchema = materialSchema;
    }

    /**
     * Takes the schema of an old stored mapping; a missing one keeps the current schema.
     */
    public void assignLegacyMaterialSchema(MaterialSchema schema)
    {
        if (schema != null)
        {
            this.materialSchema = schema;
        }
    }

    public boolean isUseIfcColors()
    {
        return useIfcColors;
    }

    public void setUseIfcColors(boolean useIfcColors)
    {
        this.useIfcColors = useIfcColors;
    }
}
