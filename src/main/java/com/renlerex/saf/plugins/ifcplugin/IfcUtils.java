package com.renlerex.saf.plugins.ifcplugin;

import com.renlerex.ifc.compiler.StepPFCompiler;
import com.renlerex.ifc.ifc.StepModel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.PropertySet;
import com.renlerex.sae.redox.StringProperty;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SProject;
import com.renlerex.saf.core.PerspectiveStatusInputStream;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import lombok.SneakyThrows;

/**
 * Various static convenience methods for importing an IFC file into a Product Model
 * structure.
 *
 *
 */
@ExtensionInterface
public class IfcUtils
{

    /**
     * Disabled constructor as this class will just contain static methods.
     */
    private IfcUtils()
    {
    }

    /**
     * Used to set header value.
     *
     * @param key key for header.
     * @param name true to keep the key as is, false to lowercase it.
     * @param properties Properties for header.
     * @param value value for header.
     */
    private static void setHeaderValue(String key, boolean name, PropertySet properties, Object value)
    {
        // A Vector yields its last element and an empty one yields ""; any other non-String value
        // uses toString().
        String valueString = "";
        if (value instanceof String) {
            valueString = (String) value;
        } else if (value instanceof Vector) {
            if (!((Vector) value).isEmpty()) {
                valueString = (String) ((Vector) value).lastElement();
            }
        } else {
            valueString = value.toString();
        }

        // Used for project copies. For example, "TIME_STAMP" is stored as "time_stamp".
        if (!name) {
            key = key.toLowerCase();
        }
        properties.setValue(key, StringProperty.class, valueString, false);
    }

    /**
     * Sets header values.
     *
     * @param stepModel reference STEP model which the header entities are from.
     * @param ifcPrefixForAttributes use IFC name to handle attributes.
     * @param targetPropertyOwner target property owner to setupValues.
     */
    private static void applyHeaderProperties(StepModel stepModel, boolean ifcPrefixForAttributes,
        Entity targetPropertyOwner)
    {
        // No owner means no header copy; this is not an error.
        if (targetPropertyOwner == null) {
            return;
        }

        Map headerEntities = stepModel.getHeaderEntities();
        Iterator iter = headerEntities.keySet().iterator();
        while (iter.hasNext()) {

            Object key = iter.next();
            ArrayList list = (ArrayList) headerEntities.get(key);
            // Missing or empty header entries are skipped.
            if (list == null || list.isEmpty()) {
                continue;
            }

            // FILE_DESCRIPTION needs at least 2 values, and FILE_NAME at least 7, or get() throws
            // IndexOutOfBoundsException.
            if ("FILE_DESCRIPTION".equals(key)) {
                // Header 1, contains DESCRIPTION and IMPL_LEVEL.
                PropertySet fileDescriptionProperties =
                    getHeaderPropertySet(key, ifcPrefixForAttributes,
                        targetPropertyOwner);

                setHeaderValue("DESCRIPTION", ifcPrefixForAttributes,
                    fileDescriptionProperties, list.get(0));
                setHeaderValue("IMPLEMENTATION_LEVEL", ifcPrefixForAttributes,
                    fileDescriptionProperties, list.get(1));
            } else if ("FILE_NAME".equals(key)) {
                // File parameters.
                PropertySet fileNameProperties =
                    getHeaderPropertySet(key, ifcPrefixForAttributes,
                        targetPropertyOwner);

                // The time stamp must be a String or null; null is stored as "".
                String timeStamp = (String) list.get(1);
                if (timeStamp == null) {
                    timeStamp = "";
                } else {
                    // Replace 'T' as 'T' is used by STEP for separating the date from time
                    timeStamp = timeStamp.replace('T', ' ');
                }

                setHeaderValue("NAME", ifcPrefixForAttributes,
                    fileNameProperties, list.get(0));
                setHeaderValue("TIME_STAMP", ifcPrefixForAttributes,
                    fileNameProperties, timeStamp);
                setHeaderValue("AUTHOR", ifcPrefixForAttributes,
                    fileNameProperties, list.get(2));
                setHeaderValue("ORGANIZATION", ifcPrefixForAttributes,
                    fileNameProperties, list.get(3));
                setHeaderValue("PREPROCESSOR_VERSION", ifcPrefixForAttributes,
                    fileNameProperties, list.get(4));
                setHeaderValue("ORIGINATING_SYSTEM", ifcPrefixForAttributes,
                    fileNameProperties, list.get(5));
                setHeaderValue("AUTHORIZATION", ifcPrefixForAttributes,
                    fileNameProperties, list.get(6));
            } else if ("FILE_SCHEMA".equals(key)) {
                // Show file schema identifier.
                PropertySet fileSchemaProperties =
                    getHeaderPropertySet(key, ifcPrefixForAttributes,
                        targetPropertyOwner);

                setHeaderValue("SCHEMA_NAME", ifcPrefixForAttributes,
                    fileSchemaProperties, list.get(0));
            }
        }
    }

    /**
     * Gets PropertySet for headers.
     *
     * @param key key for header.
     * @param useIfcAtKey flag to prefix key (header) by IFC_ or not.
     * @param properties Object header is owned.
     * @return Header PropertySet.
     */
    private static PropertySet getHeaderPropertySet(Object key,
        boolean useIfcAtKey, Entity properties)
    {
        String headerName = key.toString();
        // With the prefix, "FILE_NAME" becomes the set "IFC_FILE_NAME"; without it, the key is
        // used unchanged.
        if (useIfcAtKey) {
            headerName = "IFC_" + key;
        }

        // An existing set is reused, so a repeated import overwrites values instead of adding a
        // second set.
        PropertySet propertyset = (PropertySet) properties.getExtensionProperty(headerName);
        if (propertyset == null) {
            propertyset = new PropertySet(properties);
            propertyset.setSource("IFC");
            properties.addExtensionProperty(headerName, propertyset);
        }

        return propertyset;
    }

    /**
     * Imports a new IFC model from a file.
     *
     * @param parent window under which to display potential dialogs.
     * @param file the file to import the model from.
     * @param label the label for displaying the status.
     * @param targetModel model under which the STEP model will be placed.
     * @return the IfcFactory object responsible for the import.
     */
    @SneakyThrows
    public static IfcFactory importIfcModel(Component parent, File file, String label, SModel targetModel)
    {
        // @SneakyThrows lets IOException and other checked exceptions from reading and parsing
        // reach the caller undeclared.
        IfcFactory factory;
        InputStream fis = null;
        ZipFile zipFile = null;

        // Check for zipped file
        fis = new FileInputStream(file);
        byte[] bytes = new byte[2];
        // A file shorter than 2 bytes reads -1, which never counts as zipped.
        bytes[0] = (byte) fis.read();
        bytes[1] = (byte) fis.read();
        fis.close();
        fis = null;

        // 80 and 75 are ASCII 'P' and 'K', the first bytes of a zip signature. The check decides
        // whether a ZipException means a corrupt zip or plain text.
        boolean zipped = (bytes[0] == 80 && bytes[1] == 75);

        // Does the file contain zipped entries?
        try {
            // Any file that opens as a zip is read from its first entry, whatever the extension.
            zipFile = new ZipFile(file);
            Enumeration entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry ze = (ZipEntry) entries.nextElement();
                if (!ze.isDirectory()) {
                    fis = zipFile.getInputStream(ze);
                }
                // Only the first entry is looked at, even when it is a directory.
                break; // Get just first entry if there are more.
            }
        } catch (ZipException e) {
            // Throws exception if not a zip file
            if (zipped) {
                // File is a zip file
                throw new IOException("Detected a corrupted zip file!");
            }
            // File is not a zip file
            fis = null;
        }

        // Not a zip, or a zip with no entries: read the file itself.
        if (fis == null) {
            // No zips. Proceed reading
            fis = new FileInputStream(file);
        }

        // Create statusinputstream and wrap it with buffering
        BufferedInputStream bis = new BufferedInputStream(fis, 16 * 1024);
        // The label names the progress status; this variant gets no length up front.
        PerspectiveStatusInputStream psi = new PerspectiveStatusInputStream(label, bis);
        try {
            // Create the factory
            factory = new IfcFactory(file.toURI().toURL(), targetModel);

            // Use the compiler to parse the file.
            StepPFCompiler.parseStepFile(psi, factory, true);
        } finally {
            psi.close();
            if (zipFile != null) {
                zipFile.close();
            }
        }

        // After parsing, let the factory free memory.
        factory.clearTemporaryMaps();

        // The interface is read only after parsing, because the factory fills it while parsing.
        StepInterface interf = factory.getInterface();
        StepModel stepModel = interf.getStepModel();

        interf.export(parent, factory);

        // Cached geometry is cleared after export, so the new model's shapes are built fresh.
        Java3dPlugin.getInstance().getGeometryCache().clear();

        // Must come before applyHeaderProperties, which reads the header entities from the STEP
        // model.
        stepModel.setHeaderEntities(factory.getHeaders());

        // Copy the header values to the model
        SModel targetProductModel = interf.getModel();
        // The model gets "IFC_"-prefixed sets with upper-case keys; projects below get plain set
        // names with lower-case keys.
        applyHeaderProperties(stepModel, true, targetProductModel);

        // ... and to each project
        SProject[] projects = targetProductModel.findAll(SProject.class);
        for (SProject project : projects) {
            applyHeaderProperties(stepModel, false, project);
        }
        // Last step, after headers are copied, so import-end handling sees the finished model.
        interf.getModel().importEnd();
        return factory;
    }

    /**
     * Same as importIfcModel(Component parent, File file, String label, SModel targetModel),
     * but reads the model from the given input stream.
     */
    @SneakyThrows
    public static IfcFactory importIfcModel(Component parent, long fileLength, InputStream inputStream,
        URL source, String label, SModel targetModel)
    {
        // Null only if wrapping failed before parsing began; then there is nothing to close.
        PerspectiveStatusInputStream psi = null;
        try {
            InputStream inputStreamToRead = inputStream;

            // Progress input stream wrapper with buffering.
            BufferedInputStream bis = new BufferedInputStream(inputStreamToRead, 16 * 1024);
            // fileLength feeds the progress display, since a stream has no size of its own.
            psi = new PerspectiveStatusInputStream(label, fileLength, bis);

            IfcFactory factory = new IfcFactory(source, targetModel);

            // Use the compiler to parse the file
            StepPFCompiler.parseStepFile(psi, factory, true);

            // After parsing, let the factory free memory.
            factory.clearTemporaryMaps();

            StepInterface interf = factory.getInterface();
            StepModel stepModel = interf.getStepModel();

            interf.export(parent, factory);

            Java3dPlugin.getInstance().getGeometryCache().clear();

            stepModel.setHeaderEntities(factory.getHeaders());

            // Copy the header values to the model
            SModel targetProductModel = interf.getModel();
            applyHeaderProperties(stepModel, true, targetProductModel);

            // ... and to each project
            SProject[] projects = targetProductModel.findAll(SProject.class);
            for (SProject project : projects) {
                applyHeaderProperties(stepModel, false, project);
            }

            interf.getModel().importEnd();

            return factory;
        } finally {
            // Closed whether parsing succeeds or throws.
            if (psi != null) {
                psi.close();
            }
        }
    }
}
