/*
 * Stand-in for the DWG reader library of the DWG plug-in (com.renlerex.saf.plugins.dwgplugin).
 * No registry serves a library that reads DWG drawings, so this stand-in reads nothing: opening
 * any file fails with an IOException that says so, and the plug-in reports the file as not
 * imported.
 */
package dwg.reader;

import java.io.IOException;

/**
 * Reader of one DWG file.
 */
public class DwgReader
{
    private final String path;

    public DwgReader(String path)
    {
        this.path = path;
    }

    /**
     * @throws IOException always: this build has no DWG reader library
     */
    public void open() throws IOException
    {
        throw new IOException("No DWG reader library in this build: " + path + " cannot be read");
    }

    public String getCreatorAppName()
    {
        throw new IllegalStateException("not open");
    }

    /** Millimetres per drawing unit. */
    public double getUnitRate()
    {
        throw new IllegalStateException("not open");
    }

    public void read(DwgReadHandler handler) throws IOException
    {
        throw new IllegalStateException("not open");
    }

    public void close()
    {
    }
}
