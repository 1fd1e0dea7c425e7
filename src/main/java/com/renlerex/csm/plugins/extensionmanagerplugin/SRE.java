/*
 * Holds the metadata of a rule extension and eight resource lists, one per kind. The backing file
 * and the modified flag are marked @JsonIgnore, so they stay out of the saved JSON. get maps a
 * ResourceType to its list, and all gathers the eight lists for checks that cover every resource.
 * updateLinks opens each role file and records that role on each listed ruleset, classification,
 * ITO and layout the role names. getBrokenLinks and hasBrokenLinks then compare the recorded links
 * with the current roles and files.
 */
package com.renlerex.csm.plugins.extensionmanagerplugin;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.renlerex.resource.ResourceFile;
import com.renlerex.saf.core.ui.ResourceType;
import com.renlerex.saf.plugins.modelhandling.StatefulResource;
import com.renlerex.saf.plugins.roleplugin.Role;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A rule extension (SRE): a named bundle of roles, rulesets, classifications, ITOs, ITO templates,
 * layouts and report templates that is saved as JSON (.sre) and exported as a jar. A resource is
 * linked to the roles of the SRE that list it; a link is broken when its role is no longer in the
 * SRE or its file is gone.
 */
@ExtensionInterface
public class SRE
{
    private static final Logger logger = LoggerFactory.getLogger(SRE.class);

    /**
     * Metadata of the SRE; the name also serves as toString and as the suggested file name when
     * saving or exporting.
     */
    private String sreName;
    private String sreAuthor;
    private String sreOrganisation;
    private Date sreDate;
    private String sreType;
    /**
     * The eight resource lists, one per kind. get and all hand out these lists themselves, so
     * changes made through them change the SRE.
     */
    private SreResourceVector roles = new SreResourceVector();
    private SreResourceVector rulesets = new SreResourceVector();
    private SreResourceVector classifications = new SreResourceVector();
    private SreResourceVector itos = new SreResourceVector();
    private SreResourceVector itoTemplates = new SreResourceVector();
    private SreResourceVector defaultLayoutFiles = new SreResourceVector();
    private SreResourceVector summaryReportTemplates = new SreResourceVector();
    private SreResourceVector coordinationReportTemplates = new SreResourceVector();

    @JsonIgnore
    private transient File file;
    @JsonIgnore
    private transient boolean modified;

    public String getSreName()
    {
        return sreName;
    }

    public void setSreName(String sreName)
    {
        this.sreName = sreName;
    }

    public String getSreAuthor()
    {
        return sreAuthor;
    }

    public void setSreAuthor(String sreAuthor)
    {
        this.sreAuthor = sreAuthor;
    }

    public String getSreOrganisation()
    {
        return sreOrganisation;
    }

    public void setSreOrganisation(String sreOrganisation)
    {
        this.sreOrganisation = sreOrganisation;
    }

    public Date getSreDate()
    {
        return sreDate;
    }

    public void setSreDate(Date sreDate)
    {
        this.sreDate = sreDate;
    }

    public String getSreType()
    {
        return sreType;
    }

    public void setSreType(String sreType)
    {
        this.sreType = sreType;
    }

    public File getFile()
    {
        return file;
    }

    public void setFile(File file)
    {
        this.file = file;
    }

    public boolean isModified()
    {
        return modified;
    }

    public void setModified(boolean modified)
    {
        this.modified = modified;
    }

    public SreResourceVector getRoles()
    {
        return roles;
    }

    public void setRoles(SreResourceVector roles)
    {
        this.roles = roles;
    }

    public SreResourceVector getRulesets()
    {
        return rulesets;
    }

    public void setRulesets(SreResourceVector rulesets)
    {
        this.rulesets = rulesets;
    }

    public SreResourceVector getClassifications()
    {
        return classifications;
    }

    public void setClassifications(SreResourceVector classifications)
    {
        this.classifications = classifications;
    }

    public SreResourceVector getItos()
    {
        return itos;
    }

    public void setItos(SreResourceVector itos)
    {
        this.itos = itos;
    }

    public SreResourceVector getItoTemplates()
    {
        return itoTemplates;
    }

    public void setItoTemplates(SreResourceVector itoTemplates)
    {
        this.itoTemplates = itoTemplates;
    }

    public SreResourceVector getDefaultLayoutFiles()
    {
        return defaultLayoutFiles;
    }

    public void setDefaultLayoutFiles(SreResourceVector defaultLayoutFiles)
    {
        this.defaultLayoutFiles = defaultLayoutFiles;
    }

    public SreResourceVector getSummaryReportTemplates()
    {
        return summaryReportTemplates;
    }

    public SreResourceVector getCoordinationReportTemplates()
    {
        return coordinationReportTemplates;
    }

    /**
     * @return the resources of the kind; an empty list for a kind an SRE does not hold
     */
    public SreResourceVector get(ResourceType type)
    {
        // A null type makes the switch throw a NullPointerException.
        switch (type)
        {
            case Role:
                return roles;
            case Ruleset:
                return rulesets;
            case Classification:
                return classifications;
            case InformationTakeoff:
                return itos;
            case InformationTakeoffTemplate:
                return itoTemplates;
            case LayoutSets:
                return defaultLayoutFiles;
            case SummaryReportTemplate:
                return summaryReportTemplates;
            case CoordinationReportTemplate:
                return coordinationReportTemplates;
            // The fallback is a new list that the SRE does not hold, so anything added to it is
            // lost.
            default:
                return new SreResourceVector();
        }
    }

    private List<SreResourceVector> all()
    {
        // The same eight lists in a fixed order, as live references rather than copies.
        return Arrays.asList(roles, rulesets, classifications, itos, itoTemplates, defaultLayoutFiles,
            summaryReportTemplates, coordinationReportTemplates);
    }

    public void clearRoles()
    {
        roles.clear();
    }

    public void clearRulesets()
    {
        rulesets.clear();
    }

    public void clearClassifications()
    {
        classifications.clear();
    }

    public void clearItos()
    {
        itos.clear();
    }

    public void clearItoTemplates()
    {
        itoTemplates.clear();
    }

    public void clearSummaryReportTemplates()
    {
        summaryReportTemplates.clear();
    }

    public void clearCoordinationTemplates()
    {
        coordinationReportTemplates.clear();
    }

    /**
     * Clears the remaining resources, the layouts.
     */
    public void clearSreResources()
    {
        defaultLayoutFiles.clear();
    }

    /**
     * @return whether the SRE holds any resource
     */
    public boolean isSreHasResources()
    {
        for (SreResourceVector resources : all())
        {
            // Stops at the first non-empty list; an SRE whose eight lists are all empty gives
            // false.
            if (!resources.isEmpty())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @return whether a resource of the SRE no longer exists
     */
    public boolean hasMissingFiles()
    {
        for (SreResourceVector resources : all())
        {
            for (SreResource resource : resources)
            {
                // Existence is judged by each resource's file, and the first missing one ends the
                // search.
                if (!resource.getResourceFile().exists())
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return the role files the resource is linked to that are no longer roles of the SRE or no
     *     longer exist
     */
    public List<File> getBrokenLinks(SreResource resource)
    {
        // Role locations are matched against the absolute path of each link by exact string
        // comparison.
        Set<String> rolePaths = new HashSet<>();
        for (SreResource role : roles)
        {
            rolePaths.add(role.getLocation());
        }
        List<File> broken = new ArrayList<>();
        for (File link : resource.getLinks())
        {
            // Example: a resource linked to the files of roles R1 and R2, with R2 since removed
            // from the SRE, yields R2's file. A link whose file was deleted is reported even while
            // its role is still listed.
            if (!link.exists() || !rolePaths.contains(link.getAbsolutePath()))
            {
                broken.add(link);
            }
        }
        return broken;
    }

    public boolean hasBrokenLinks()
    {
        for (SreResourceVector resources : all())
        {
            for (SreResource resource : resources)
            {
                // Builds the broken-link list of each resource anew and stops at the first
                // non-empty one.
                if (!getBrokenLinks(resource).isEmpty())
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Links every resource to the roles of the SRE whose files list it. Roles that cannot be read
     * link nothing.
     */
    public void updateLinks()
    {
        for (SreResource role : roles)
        {
            // Roles whose resource is not a ResourceFile, or does not exist, are skipped and link
            // nothing.
            if (!(role.getResourceFile() instanceof ResourceFile) || !role.getResourceFile().exists())
            {
                continue;
            }
            File roleFile = ((ResourceFile) role.getResourceFile()).getFile();
            try
            {
                Role openedRole = Role.openRole(role.getResourceFile(), false);
                // A role that opens as null links nothing.
                if (openedRole == null)
                {
                    continue;
                }
                // Only rulesets, classifications, ITOs and layouts are linked; ITO templates,
                // report templates and roles gain no links here.
                link(roleFile, openedRole.getRulesets(true), rulesets);
                link(roleFile, openedRole.getClassifications(true), classifications);
                link(roleFile, openedRole.getItos(true), itos);
                link(roleFile, openedRole.getDefaultLayoutFile(true), defaultLayoutFiles);
            }
            catch (RuntimeException e)
            {
                logger.error("The role {} could not be read", roleFile, e);
            }
        }
    }

    private static void link(File roleFile, List<StatefulResource> roleResources, SreResourceVector resources)
    {
        for (StatefulResource roleResource : roleResources)
        {
            // Wrapping the role's resource gives a location to compare with.
            SreResource listed = new SreResource(roleResource.getResource());
            for (SreResource resource : resources)
            {
                // Locations are compared ignoring case, and a listed resource without a location
                // never matches. Every match records the role file.
                if (resource.getLocation() != null && resource.getLocation().equalsIgnoreCase(listed.getLocation()))
                {
                    resource.addSourceRole(roleFile);
                }
            }
        }
    }

    @Override
    public String toString()
    {
        return sreName;
    }
}
