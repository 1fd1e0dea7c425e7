package com.renlerex.sae.redox;

import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.io.Serializable;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Objects;

/**
 * A file that a model was imported from or is bound to, e.g. its IFC file. The role names the
 * kind of file ("IFC", "DWG" …) and picks the {@link ExternalProgramInterface} that handles it.
 * A file read from a URL that is no local file is kept as its URL. The time stamp is the file's
 * modification time when it was last read into the model.
 */
@ExtensionInterface
public class ExternalFile implements Serializable
{
    static final long serialVersionUID = 7519424370128371712L;

    private File file;
    private String url;
    private final String role;
    private long timeStamp;

    public ExternalFile(File file, String role)
    {
        this.file = file;
        this.role = role;
    }

    /**
     * @param url the location of the file; a file: URL gives a local file
     */
    public ExternalFile(URL url, String role)
    {
        this.role = role;
        if ("file".equals(url.getProtocol())) {
            try {
                this.file = new File(url.toURI());
            }
            catch (URISyntaxException | IllegalArgumentException e) {
                this.file = new File(url.getPath());
            }
        }
        else {
            this.url = url.toString();
        }
    }

    /**
     * @return the local file, or null for a file known by its URL only
     */
    public File getFile()
    {
        return file;
    }

    /**
     * Binds this to another local file, e.g. after the file was saved under a new name.
     */
    public void setFile(File file)
    {
        this.file = file;
        this.url = null;
    }

    public String getFileName()
    {
        return file != null ? file.getName() : url.substring(url.lastIndexOf('/') + 1);
    }

    /**
     * @return the location of the file as a URL text
     */
    public String getUrl()
    {
        return file != null ? file.toURI().toString() : url;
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
        return Objects.equals(file, other.file) && Objects.equals(url, other.url)
            && Objects.equals(role, other.role);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(file, url, role);
    }

    @Override
    public String toString()
    {
        return getUrl();
    }
}
