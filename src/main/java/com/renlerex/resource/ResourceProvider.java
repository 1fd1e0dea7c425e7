package com.renlerex.resource;

import com.renlerex.saf.core.ExtensionHandler;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds resources of some kinds and opens them. The application has the provider of files; an
 * extension brings its own provider, which {@link ExtensionHandler} finds in the extension's jar
 * and creates with the constructor without arguments.
 */
@ExtensionInterface
public abstract class ResourceProvider
{
    private static final ResourceProvider FILES = new ResourceProvider()
    {
        @Override
        public String getName()
        {
            return ResourceFile.PROVIDER_NAME;
        }

        @Override
        public String getProductId()
        {
            return null;
        }

        @Override
        public List<Resource> getResources()
        {
            return Collections.emptyList();
        }

        @Override
        public URI getURI(Resource resource)
        {
            return new File(resource.getLocation()).toURI();
        }

        @Override
        public boolean isProtected(Resource resource)
        {
            return false;
        }

        @Override
        public InputStream getInputStream(Resource resource) throws IOException
        {
            return new FileInputStream(resource.getLocation());
        }

        @Override
        public boolean exists(Resource resource)
        {
            return new File(resource.getLocation()).exists();
        }
    };

    /**
     * The name of the provider; resources name their provider by it.
     */
    public abstract String getName();

    /**
     * The id of the product that licenses the provider's extension, or null.
     */
    public abstract String getProductId();

    /**
     * All the resources that the provider holds.
     */
    public abstract List<Resource> getResources();

    /**
     * The resources of the given type that the provider holds.
     *
     * @param type a {@code ResourceType} name
     */
    public List<Resource> getResources(String type)
    {
        List<Resource> result = new ArrayList<Resource>();
        for (Resource resource : getResources())
        {
            if (type == null || type.equals(resource.getType()))
            {
                result.add(resource);
            }
        }
        return result;
    }

    /**
     * The address of one of the provider's resources; by default its location read as a URI.
     */
    public URI getURI(Resource resource)
    {
        return URI.create(resource.getLocation());
    }

    /**
     * Whether the resource is read-only, so that it cannot be saved back where it came from.
     * True by default: the resources of extensions are protected.
     */
    public boolean isProtected(Resource resource)
    {
        return true;
    }

    /**
     * Opens the content of one of the provider's resources.
     */
    public abstract InputStream getInputStream(Resource resource) throws IOException;

    /**
     * Whether the resource can still be read. True by default.
     */
    public boolean exists(Resource resource)
    {
        return true;
    }

    @Override
    public String toString()
    {
        return getName();
    }

    /**
     * The provider of files and those of the extensions that are loaded.
     */
    public static List<ResourceProvider> getResourceProviders()
    {
        List<ResourceProvider> providers = new ArrayList<ResourceProvider>();
        providers.add(FILES);
        providers.addAll(ExtensionHandler.getInstance().getResourceProviders());
        return providers;
    }

    /**
     * The provider with the given name, or null when none is installed.
     */
    public static ResourceProvider getResourceProvider(String name)
    {
        if (name == null || ResourceFile.PROVIDER_NAME.equals(name))
        {
            return FILES;
        }
        for (ResourceProvider provider : ExtensionHandler.getInstance().getResourceProviders())
        {
            if (name.equals(provider.getName()))
            {
                return provider;
            }
        }
        return null;
    }
}
