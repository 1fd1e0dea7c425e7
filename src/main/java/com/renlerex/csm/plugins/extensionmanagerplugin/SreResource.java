package com.renlerex.csm.plugins.extensionmanagerplugin;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.renlerex.resource.Resource;
import com.renlerex.resource.ResourceFile;
import com.renlerex.saf.core.ui.ResourceType;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A resource (ruleset, classification, ITO, role, layout or template) of an SRE: where it is,
 * whether it is exported, and the roles (by file) that it was taken from, its links. Stored in the
 * .sre file by its fields.
 */
@ExtensionInterface
public class SreResource implements Comparable<SreResource>
{
    private String name;
    private String location;
    private String type;
    private String providerName;
    private boolean selected;
    private List<String> sourceRoles = new ArrayList<>();

    @JsonIgnore
    private transient Resource resource;

    /** For reading from a file. */
    SreResource()
    {
    }

    public SreResource(Resource resource)
    {
        this.resource = resource;
        this.name = resource.getName();
        this.location = resource instanceof ResourceFile ? ((ResourceFile) resource).getFile().getAbsolutePath()
            : resource.getLocation();
        this.type = resource.getType();
        this.providerName = resource.getResourceProviderName();
    }

    /**
     * @return the resource; a file resource when it was one
     */
    public Resource getResourceFile()
    {
        if (resource == null)
        {
            resource = ResourceFile.PROVIDER_NAME.equals(providerName) ? new ResourceFile(new File(location), type)
                : new Resource(name, location, type, null, providerName);
        }
        return resource;
    }

    public String getName()
    {
        return name;
    }

    public String getLocation()
    {
        return location;
    }

    public String getType()
    {
        return type;
    }

    public void setType(ResourceType type)
    {
        this.type = type.name();
        if (resource != null)
        {
            resource.setType(this.type);
        }
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    /**
     * Records that the resource belongs to the role of the file.
     */
    public void addSourceRole(File roleFile)
    {
        String path = roleFile.getAbsolutePath();
        if (!sourceRoles.contains(path))
        {
            sourceRoles.add(path);
        }
    }

    public boolean isLinkedToRole(File roleFile)
    {
        return sourceRoles.contains(roleFile.getAbsolutePath());
    }

    public boolean hasLinks()
    {
        return !sourceRoles.isEmpty();
    }

    /**
     * @return the files of the roles the resource belongs to
     */
    public List<File> getLinks()
    {
        List<File> links = new ArrayList<>();
        for (String path : sourceRoles)
        {
            links.add(new File(path));
        }
        return links;
    }

    void clearLinks()
    {
        sourceRoles.clear();
    }

    @Override
    public int compareTo(SreResource other)
    {
        return ResourceFileNameComparator.INSTANCE.compare(this, other);
    }

    /**
     * Two entries are the same resource when they have the same location and type.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof SreResource))
        {
            return false;
        }
        SreResource other = (SreResource) obj;
        return Objects.equals(location, other.location) && Objects.equals(type, other.type);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(location, type);
    }

    @Override
    public String toString()
    {
        return name;
    }
}
