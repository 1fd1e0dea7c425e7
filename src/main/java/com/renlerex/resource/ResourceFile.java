package com.renlerex.resource;

import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;

/**
 * A resource that is a file.
 */
@ExtensionInterface
public class ResourceFile extends Resource
{
    /** The name of the provider of files. */
    public static final String PROVIDER_NAME = "Files";

    private final File file;

    /**
     * @param file the file
     * @param type the kind of document, a {@code ResourceType} name
     */
    public ResourceFile(File file, String type)
    {
        super(file.getName(), file.getPath(), type, null, PROVIDER_NAME);
        this.file = file;
    }

    public File getFile()
    {
        return file;
    }

    @Override
    public boolean exists()
    {
        return file.exists();
    }
}
