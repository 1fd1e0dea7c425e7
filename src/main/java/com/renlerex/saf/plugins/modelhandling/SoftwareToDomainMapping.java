/*
 * Chooses the discipline of a model from the software that wrote it and its file name.
 * getMatchingDomainMapping walks an array of mappings in order and returns the first whose matches
 * accepts the model's application name and file name. matches needs every non-empty criterion to
 * hit: the software as a case-insensitive substring, the file name as a wildcard pattern that
 * wildcardToRegex turns into a quoted regex. The constructors turn null texts into empty ones,
 * which count as no criterion.
 */
package com.renlerex.saf.plugins.modelhandling;

import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Maps the software that wrote a model, and optionally its file name, to the discipline of the
 * model. The file name may hold '*' wildcards; both texts match without regard to case, the
 * software as a part of the model's application name.
 */
@ExtensionInterface
public class SoftwareToDomainMapping implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String software = "";

    private String fileName = "";

    private BuildingIndustryDomains domain;

    public SoftwareToDomainMapping()
    {
    }

    public SoftwareToDomainMapping(SoftwareToDomainMapping original)
    {
        this(original.software, original.fileName, original.domain);
    }

    public SoftwareToDomainMapping(SoftwareToDisciplineAndMaterialSchemaMapping legacy)
    {
        // Takes only software, file name and discipline; the legacy material schema is left to a
        // DomainToMaterialSchemaMapping.
        this(legacy.getSoftware(), legacy.getFileName(), legacy.getDomain());
    }

    public SoftwareToDomainMapping(String software, String fileName, BuildingIndustryDomains domain)
    {
        this.software = software == null ? "" : software;
        this.fileName = fileName == null ? "" : fileName;
        this.domain = domain;
    }

    /**
     * The mappings offered when none are stored.
     */
    public static SoftwareToDomainMapping[] getDefaultMappings()
    {
        // Builds a new array on each call, so callers may edit it freely; with empty file names
        // only the application name decides.
        return new SoftwareToDomainMapping[] {
            new SoftwareToDomainMapping("ArchiCAD", "", BuildingIndustryDomains.ARCHITECTURE),
            new SoftwareToDomainMapping("Revit Architecture", "", BuildingIndustryDomains.ARCHITECTURE),
            new SoftwareToDomainMapping("Revit Structure", "", BuildingIndustryDomains.STRUCTURAL_ELEMENTS),
            new SoftwareToDomainMapping("Revit MEP", "", BuildingIndustryDomains.BUILDING_SERVICES),
            new SoftwareToDomainMapping("Tekla Structures", "", BuildingIndustryDomains.STRUCTURAL_ELEMENTS),
            new SoftwareToDomainMapping("MagiCAD", "", BuildingIndustryDomains.BUILDING_SERVICES)};
    }

    /**
     * @return the first mapping that matches the model, or null
     */
    public static SoftwareToDomainMapping getMatchingDomainMapping(SModel model, SoftwareToDomainMapping[] mappings)
    {
        // The order of the array decides ties: the first match wins and null entries are skipped.
        // The model must not be null, since its names are read for each mapping.
        for (SoftwareToDomainMapping mapping : mappings)
        {
            if (mapping != null && mapping.matches(model.getApplicationName(), model.getFileName()))
            {
                return mapping;
            }
        }
        return null;
    }

    /**
     * A mapping with neither software nor file name matches nothing.
     */
    boolean matches(String applicationName, String modelFileName)
    {
        if (software.isEmpty() && fileName.isEmpty())
        {
            return false;
        }
        // Lower-casing with Locale.ROOT keeps the comparison independent of the user's locale;
        // "Revit Structure" matches an application name "Autodesk Revit Structure Suite".
        boolean softwareMatches = software.isEmpty() || (applicationName != null
            && applicationName.toLowerCase(Locale.ROOT).contains(software.toLowerCase(Locale.ROOT)));
        // find rather than matches lets the pattern occur anywhere in the file name, so "ARC*.ifc"
        // matches "Project_ARC_01.ifc".
        boolean fileMatches = fileName.isEmpty() || (modelFileName != null && Pattern
            .compile(wildcardToRegex(fileName), Pattern.CASE_INSENSITIVE).matcher(modelFileName).find());
        return softwareMatches && fileMatches;
    }

    private static String wildcardToRegex(String pattern)
    {
        StringBuilder regex = new StringBuilder();
        // The limit -1 keeps trailing empty parts, so "ARC*" splits into "ARC" and "" and still
        // ends in ".*". Each part is quoted, so a '.' in the pattern matches only a dot.
        String[] parts = pattern.split("\\*", -1);
        for (int i = 0; i < parts.length; i++)
        {
            regex.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
        }
        return regex.toString();
    }

    public String getSoftware()
    {
        return software;
    }

    public void setSoftware(String software)
    {
        this.software = software;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public BuildingIndustryDomains getDomain()
    {
        return domain;
    }

    public void setDomain(BuildingIndustryDomains domain)
    {
        this.domain = domain;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof SoftwareToDomainMapping))
        {
            return false;
        }
        SoftwareToDomainMapping other = (SoftwareToDomainMapping) obj;
        // The discipline may be null, hence Objects.equals for it alone.
        return software.equals(other.software) && fileName.equals(other.fileName)
            && Objects.equals(domain, other.domain);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(software, fileName, domain);
    }
}
