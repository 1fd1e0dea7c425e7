package com.renlerex.saf.plugins.dwgplugin;

import com.renlerex.util.extensions.ExtensionInterface;

import dwg.reader.DwgReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Access to the DWG reader library. {@link #getInstance(DwgResult)} tells through its result
 * whether the library can be used.
 */
@ExtensionInterface
public final class DwgSupport
{
    private static final Logger logger = LoggerFactory.getLogger(DwgSupport.class);

    private static DwgSupport instance = null;

    private DwgSupport()
    {
    }

    /**
     * Returns the support, or null with {@link DwgResult#NO_READER} set in the result when the
     * reader library cannot be loaded.
     *
     * @param result receives the outcome
     * @return the support or null
     */
    public static synchronized DwgSupport getInstance(DwgResult result)
    {
        if (instance == null) {
            try {
                // Loading the reader class fails when the library is missing from the class path.
                Class.forName(DwgReader.class.getName());
                instance = new DwgSupport();
            }
            catch (ClassNotFoundException | LinkageError e) {
                logger.warn("DWG reader library not available", e);
                result.set(DwgResult.NO_READER, e.getMessage());
                return null;
            }
        }
        return instance;
    }

    /**
     * @param path absolute path of the DWG file
     * @return a file to be opened with {@link DwgFile#open(DwgResult)}
     */
    public DwgFile createFileForReading(String path)
    {
        return new DwgFile(new DwgReader(path), path);
    }
}
