package com.renlerex.sae.redox;

import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saves data of a plug-in into the model file, as a zip entry of its own beside the model.
 */
@ExtensionInterface
public interface ExtensionDataHandler
{
    /**
     * @return the name of the zip entry that holds the data
     */
    String getKey();

    /**
     * Writes the data into the open zip entry. The stream must be left open.
     */
    void writeData(OutputStream out) throws IOException;

    /**
     * Reads the data from the zip entry.
     */
    void readData(InputStream in) throws IOException;
}
