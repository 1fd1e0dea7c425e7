package com.renlerex.sae.redox;

import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.io.Serializable;
import java.util.Objects;

/**
 * A file that a model was imported from or is bound to, e.g. its IFC file. The role names the
 * kind of file ("IFC", "DWG" …) and picks the {@link ExternalProgramInterface} that handles it.
 * The time stamp is the file's modification time when it was last read into the model.
 */
@ExtensionInterface
public class ExternalFile implements Serializable
{
    static final long serialVersionUID = 7519424370128371712L;

    private final File file;
    private final String role;
    private long timeStamp;

    public ExternalFile(File file, String role)
    {
        this.file = file;
        this.role = role;
    }

    public File getFile()
    {
        return file;
    }

    public String getFileName()
    {
        return file.getName();
    }

    /**
     * @return the location of the file as a URL text
     */
    public String getUrl()
    {
        return file.toURI().toString();
    }

    public String getRole()
    {
        return role;
    }

    public long getTimeStamp()
    {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp)
    {
        this.timeStamp = timeStamp;
    }

    /**
     * Two external files are equal when they name the same file in the same role.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ExternalFile)) {
            return false;
        }
        ExternalFile other = (ExternalFile)obj;
        return Objects.equals(file, other.file) && Objects.equals(role, other.role);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(file, role);
    }

    @Override
    public String toString()
    {
        return String.valueOf(file);
    }
}
