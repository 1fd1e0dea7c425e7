/*
 * Describes a model file for a topic header. createIFile fills the project GUID, file name and
 * file date from an SModel. Reference, spatial structure element and the external flag are left
 * for callers to set.
 */
package com.renlerex.saf.plugins.presentationplugin.wrappers;

import com.renlerex.bcf.interfaces.IFile;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.redox.PropertySet;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SProject;
import com.renlerex.saf.plugins.checkingplugin.BCFDate;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Date;

/**
 * File wrapper
 */
@ExtensionInterface
public class WFile implements IFile {

    private String fileName;

    private Date date;

    private String reference;

    private String ifcProject;

    private String ifcSpatialStructureElement;

    private boolean external;

    WFile() {
    }

    /**
     * Returns a WFile with every field unset when ifcModel is null; each later value is filled
     * only when its source is found.
     */
    public static IFile createIFile(SModel ifcModel) {

        IFile file = new WFile();

        if (ifcModel != null) {

            // The project GUID comes from the SProject that ifcModel.find returns; when none is
            // found it stays null.
            SProject ifcproject = ifcModel.find(SProject.class);

            if (ifcproject != null) {
                file.setIfcProject(ifcproject.getUniqueId());
            }

            // The IFC_FILE_NAME extension property is cast to PropertySet, so a value of another
            // type throws ClassCastException. A missing one leaves the file name and date null.
            PropertySet ifcFilenameSet = (PropertySet) ifcModel.getExtensionProperty("IFC_FILE_NAME");

            if (ifcFilenameSet != null) {

                Property ifcFileName = ifcFilenameSet.getProperty("NAME");

                // A property is used only when present and isValue is true, and its value is taken
                // through toString.
                if (ifcFileName != null && ifcFileName.isValue()) {

                    file.setFileName(ifcFileName.getValue().toString());
                }

                Property ifcFileDate = ifcFilenameSet.getProperty("TIME_STAMP");

                if (ifcFileDate != null && ifcFileDate.isValue()) {

                    // The TIME_STAMP text is turned into a Date by BCFDate.parseIfcDate.
                    file.setDate(BCFDate.parseIfcDate(ifcFileDate.getValue().toString()));
                }
            }

        }

        return file;
    }

    public String getFileName() {

        return fileName;
    }

    public void setFileName(String filename) {

        fileName = filename;
    }

    public Date getDate() {

        return date;
    }

    public void setDate(Date fileDate) {

        date = fileDate;
    }

    public String getReference() {

        return reference;
    }

    public void setReference(String fileReference) {

        reference = fileReference;
    }

    public String getIfcProject() {

        return ifcProject;
    }

    public void setIfcProject(String guid) {

        ifcProject = guid;
    }

    public String getIfcSpatialStructureElement() {

        return ifcSpatialStructureElement;
    }

    public void setIfcSpatialStructureElement(String guid) {

        ifcSpatialStructureElement = guid;
    }

    public boolean isExternal() {

        return external;
    }

    public void setExternal(boolean isExternal) {

        external = isExternal;
    }
}
