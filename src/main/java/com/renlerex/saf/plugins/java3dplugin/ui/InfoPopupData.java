/*
 * Describes one configured row of the entity info popup: which property to read, an optional label
 * for it, and an optional filter that decides which entities the row applies to. readFromXml
 * builds the list of rows from an XML document whose "row" elements each hold a "property" child
 * and optional "filter" and "displayname" attributes. The filter is a Java-serialized list of
 * class-and-property filters that is read from a file and wrapped in a TotalFilter; accept lets
 * every entity through when no filter was loaded.
 */
package com.renlerex.saf.plugins.java3dplugin.ui;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.filteringplugin.FilteringPlugin;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.saf.plugins.filteringplugin.PropertyReferenceSerializer;
import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter;
import com.renlerex.saf.plugins.filteringplugin.TotalFilter;
import com.renlerex.saf.plugins.filteringplugin.properties.IdentificationPropertyReference;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

@ExtensionInterface
public final class InfoPopupData implements EntityFilterInterface
{
    private static final long serialVersionUID = 1L;

    private File filterFile = null;
    private TotalFilter totalFilter = null;
    private PropertyReference propertyReference = null;
    private String displayName = null;


    /**
     * Reads the given identification type and has no filter or display name, so accept passes
     * every entity and the popup labels the row with the reference itself.
     */
    public InfoPopupData(IdentificationType aIdentificationType)
    {
        propertyReference = new IdentificationPropertyReference(aIdentificationType);
    }

    /**
     * Fields stay null until readFromXml sets them through the private setters.
     */
    public InfoPopupData()
    {
        // See readFromXml
    }


    public File getFilterFile()
    {
        return filterFile;
    }

    /**
     * Typed as Object although it only ever holds a String or null; InfoPopup casts it back to
     * String.
     */
    public Object getDisplayName()
    {
        return displayName;
    }

    private void setDisplayName(String aDisplayName)
    {
        displayName = aDisplayName;
    }

    /**
     * The file is stored even when loading fails; only a deserialized List becomes a TotalFilter,
     * and anything else or any exception leaves totalFilter null.
     */
    private void setFilterFile(File aFilterFile)
    {
        filterFile = aFilterFile;

        try
        {
            if (aFilterFile != null && aFilterFile.exists())
            {
                final ObjectInputStream inputStream = new ObjectInputStream(new FileInputStream(aFilterFile));
                final Object inputObject = inputStream.readObject();
                if (inputObject instanceof List)
                {
                    totalFilter = new TotalFilter((List<ClassAndPropertyFilter>)inputObject);
                }
                inputStream.close();
            }
        }
        catch (Exception ex)
        {
            // A filter file that cannot be read leaves the filter unset
        }
    }

    public PropertyReference getPropertyReference()
    {
        return propertyReference;
    }

    private void setPropertyReference(PropertyReference aPropertyReference)
    {
        propertyReference = aPropertyReference;
    }

    public boolean accept(Entity aEntity)
    {
        // With no loaded filter every entity is accepted.
        return totalFilter == null || totalFilter.accept(aEntity);
    }

    public static ArrayList<InfoPopupData> readFromXml(String aXml)
    {
        final ArrayList<InfoPopupData> entries = new ArrayList<InfoPopupData>();
        // Null or empty input gives an empty list without parsing.
        if (aXml != null && !aXml.isEmpty())
        {
            try
            {
                final SAXBuilder builder = new SAXBuilder();
                // External entities are not resolved
                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                final Document document = builder.build(new StringReader(aXml));
                final Element rootElement = document.getRootElement();

                // Only direct children of the root named "row" are read; other elements are
                // ignored.
                final List<?> rows = rootElement.getChildren("row");
                for (Object row : rows)
                {
                    final Element rowElement = (Element)row;

                    final Element propertyElement = rowElement.getChild("property");
                    final PropertyReference propertyReference = PropertyReferenceSerializer.getPropertyReference(propertyElement);

                    final String filterPath = rowElement.getAttributeValue("filter");
                    File filterFile = (filterPath != null) ? new File(filterPath) : null;

                    // A relative path is resolved against the parent of the filter folder, so
                    // "sets/a.flt" with a filter folder of /data/filters becomes /data/sets/a.flt;
                    // if that parent is null the path stays relative to the working directory.
                    if (filterFile != null && !filterFile.isAbsolute())
                    {
                        final File folder = FilteringPlugin.getInstance().getFilterFolder().getParentFile();
                        if (folder != null)
                        {
                            filterFile = new File(folder, filterFile.getPath());
                        }
                    }

                    final InfoPopupData configuration = new InfoPopupData();
                    // A missing or unreadable file is passed as null, so the row has no filter and
                    // matches every entity.
                    configuration.setFilterFile((filterFile == null || !filterFile.exists() || !filterFile.canRead()) ? null : filterFile);
                    configuration.setPropertyReference(propertyReference);
                    configuration.setDisplayName(rowElement.getAttributeValue("displayname"));
                    entries.add(configuration);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        return entries;
    }
}
