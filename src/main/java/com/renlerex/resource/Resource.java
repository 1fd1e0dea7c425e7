package com.renlerex.resource;

import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Comparator;
import java.util.Objects;

/**
 * A document the application opens, such as a model, a ruleset or a template, wherever it is
 * kept: a file ({@link ResourceFile}) or an entry of a {@link ResourceProvider} of an extension.
 * A resource is identified by its location, type and provider, and is stored as a string with
 * {@link #getString()} and read back with {@link #parse(String)}.
 */
@ExtensionInterface
public class Resource
{
    /** Orders resources by name, ignoring case, then by location. */
    public static final Comparator<Resource> RESOURCE_COMPARATOR = new Comparator<Resource>()
    {
        @Override
        public int compare(Resource r1, Resource r2)
        {
            int c = String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(r1.getName()),
                String.valueOf(r2.getName()));
            return (c != 0) ? c : String.valueOf(r1.getLocation()).compareTo(String.valueOf(r2.getLocation()));
        }
    };

    private static final String SEPARATOR = "|";

    private final String name;

    private final String location;

    private String type;

    private final String description;

    private final String resourceProviderName;

    /**
     * @param name the name shown to the user, for example the file name
     * @param location where the provider finds it, for example the path of the file
     * @param type the kind of document, a {@code ResourceType} name
     * @param description a description, or null
     * @param resourceProviderName the name of the provider that holds it
     */
    public Resource(String name, String location, String type, String description,
        String resourceProviderName)
    {
        this.name = name;
        this.location = location;
        this.type = type;
        this.description = description;
        this.resourceProviderName = resourceProviderName;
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

    public void setType(String type)
    {
        this.type = type;
    }

    public String getDescription()
    {
        return description;
    }

    public String getResourceProviderName()
    {
        return resourceProviderName;
    }

    /**
     * The provider that holds the resource, or null when it is not installed.
     */
    public ResourceProvider getResourceProvider()
    {
        return ResourceProvider.getResourceProvider(resourceProviderName);
    }

    /**
     * Opens the content of the resource.
     *
     * @throws IOException when the provider is not installed or cannot read it
     */
    public InputStream getInputStream() throws IOException
    {
        ResourceProvider provider = getResourceProvider();
        if (provider == null)
        {
            throw new IOException("No resource provider " + resourceProviderName + " for " + name);
        }
        return provider.getInputStream(this);
    }

    /**
     * The address of the resource.
     *
     * @throws IllegalStateException when its provider is not installed
     */
    public URI getURI()
    {
        ResourceProvider provider = getResourceProvider();
        if (provider == null)
        {
            throw new IllegalStateException("No resource provider " + resourceProviderName + " for " + name);
        }
        return provider.getURI(this);
    }

    /**
     * Whether the resource is read-only, so that a document opened from it cannot be saved back.
     */
    public boolean isProtected()
    {
        ResourceProvider provider = getResourceProvider();
        return provider == null || provider.isProtected(this);
    }

    /**
     * Whether the resource can still be read.
     */
    public boolean exists()
    {
        ResourceProvider provider = getResourceProvider();
        return provider != null && provider.exists(this);
    }

    /**
     * The resource as a string that {@link #parse(String)} reads back.
     */
    public String getString()
    {
        return encode(resourceProviderName) + SEPARATOR + encode(type) + SEPARATOR + encode(name)
            + SEPARATOR + encode(description) + SEPARATOR + encode(location);
    }

    /**
     * Reads a resource written by {@link #getString()}. A resource of the file provider comes back
     * as a {@link ResourceFile}.
     *
     * @return the resource, or null when the string is not one
     */
    public static Resource parse(String string)
    {
        if (string == null)
        {
            return null;
        }
        String[] parts = string.split("\\" + SEPARATOR, -1);
        if (parts.length != 5)
        {
            return null;
        }
        String providerName = decode(parts[0]);
        String type = decode(parts[1]);
        String name = decode(parts[2]);
        String description = decode(parts[3]);
        String location = decode(parts[4]);
        if (ResourceFile.PROVIDER_NAME.equals(providerName) && location != null)
        {
            return new ResourceFile(new java.io.File(location), type);
        }
        return new Resource(name, location, type, description, providerName);
    }

    private static String encode(String s)
    {
        try
        {
            return (s == null) ? "" : URLEncoder.encode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s)
    {
        try
        {
            return s.isEmpty() ? null : URLDecoder.decode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(location, type, resourceProviderName);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof Resource))
        {
            return false;
        }
        Resource other = (Resource) obj;
        return Objects.equals(location, other.location) && Objects.equals(type, other.type)
            && Objects.equals(resourceProviderName, other.resourceProviderName);
    }

    @Override
    public String toString()
    {
        return name;
    }
}
