/*
 * Base for report classes that work from an XML check file, holding that file, the checking
 * plugin's resource bundle and a table of indentation strings. valueText localizes severity and
 * decision values and leaves other text unchanged. getHeaderTableData turns a check-summary
 * element into label and value rows for a report header.
 */
package com.renlerex.saf.plugins.checkingplugin;

import com.renlerex.sae.res.SaeRes;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.jdom.Element;

/**
 * Base class for the XML reporting APIs
 *
 */
@ExtensionInterface
abstract class XmlReportBase
{
    /**
     * Entry i holds i copies of three spaces: entry 0 is empty and entry 29 has 87 spaces. Depths
     * of 30 or more are beyond the array.
     */
    protected static String[] INDENTATIONS = new String[30];
    static {
        StringBuilder indent = new StringBuilder();
        for (int i = 0; i < INDENTATIONS.length; i++) {
            INDENTATIONS[i] = indent.toString();
            indent.append("   ");
        }
    }

    /**
     * Fetched as each instance is created, so the CheckingPlugin instance must already exist.
     */
    protected final ResourceBundle res = CheckingPlugin.getInstance().getResources();

    protected final File xmlFile;

    protected XmlReportBase(File xmlFile)
    {
        this.xmlFile = xmlFile;
    }

    /**
     * Returns the word for the text of an element: the XML holds a severity's name (MAJOR), read
     * here as Reporting.MAJOR, and a decision's resource key (NONE), read from the SAE bundle as
     * DecisionState.toString reads it. Other text, and a name without a word, stay as written.
     */
    protected String valueText(String elementName, String text)
    {
        try {
            if ("Severity".equals(elementName)) {
                // For example, a Severity text of MAJOR looks up Reporting.MAJOR in the checking
                // bundle.
                return res.getString("Reporting." + text);
            }
            if ("UserDecision".equals(elementName)) {
                return SaeRes.getString(text);
            }
        }
        catch (MissingResourceException e) {
            // The name itself is shown.
        }
        return text;
    }

    /**
     * Rows are model name with version, checker, organization and date, then one row per child of
     * Models. The element must have each of these children, and each model child must have all
     * five attributes read below, or a NullPointerException follows.
     */
    protected String[][] getHeaderTableData(Element checkSummaryElement)
    {
        final String modelNameTxt = res.getString("Reporting.MODEL_NAME");
        final String checkerTxt = res.getString("Reporting.CHECKER");
        final String organizationTxt = res.getString("Reporting.ORGANIZATION");
        final String dateTxt = res.getString("Reporting.DATE");
        final String applicationTxt = res.getString("Reporting.APPLICATION");
        final String versionTxt = res.getString("Reporting.VERSION");

        ArrayList<String[]> rowList = new ArrayList<String[]>();

        // Combine name and version number to one info field
        Element nameElement = checkSummaryElement.getChild("ModelName");
        final String name = nameElement.getValue();
        final String versionNro = nameElement.getAttribute("Version").getValue();
        // For example, name Plan and version 3 give "Plan Version: 3", with the localized word for
        // Version.
        final String nameAndVersion = name + " " + versionTxt + ": " + versionNro;

        rowList.add(new String[] { modelNameTxt, nameAndVersion });

        Element authorNameElement = checkSummaryElement.getChild("AuthorName");
        rowList.add(new String[] { checkerTxt, authorNameElement.getValue() });

        Element companyElement = checkSummaryElement.getChild("OrganizationName");
        rowList.add(new String[] { organizationTxt, companyElement.getValue() });

        Element dateElement = checkSummaryElement.getChild("CreationDate");
        rowList.add(new String[] { dateTxt, dateElement.getValue() });

        Element modelsElement = checkSummaryElement.getChild("Models");
        @SuppressWarnings("unchecked")
        List<Element> modelElements = (List<Element>) modelsElement.getChildren();

        for (Element modelElement : modelElements) {
            String nameFullTxt = modelElement.getAttribute("Name").getValue();
            String nameShortTxt = modelElement.getAttribute("ShortName").getValue();
            // A non-empty ShortName is appended in parentheses, e.g. "Building (B1)".
            if (nameShortTxt != null && nameShortTxt.length() > 0) {
                nameFullTxt = nameFullTxt + " (" + nameShortTxt + ")";
            }
            // Adds each non-empty part among date, application and IFC schema, followed by a
            // space; if all are empty, the info text is empty.
            String infoText = "";

            final String timestamp = modelElement.getAttribute("TimeStamp").getValue();
            if (timestamp != null && timestamp.length() > 0) {
                infoText += dateTxt + ": " + timestamp + " ";
            }
            final String application = modelElement.getAttribute("Application").getValue();
            if (application != null && application.length() > 0) {
                infoText += applicationTxt + ": " + application + " ";
            }
            final String ifcSchemaName = modelElement.getAttribute("IfcSchemaName").getValue();
            if (ifcSchemaName != null && ifcSchemaName.length() > 0) {
                infoText += "IFC: " + ifcSchemaName + " ";
            }
            rowList.add(new String[] { nameFullTxt, infoText });
        }
        return rowList.toArray(new String[rowList.size()][]);
    }
}
