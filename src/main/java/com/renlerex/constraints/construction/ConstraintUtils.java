/*
 * Static helpers for checking rules that run over building models. They localize message text from
 * a lazily loaded resource bundle and read identity values of spaces and components: name, number,
 * type and classification. They match a space against rows of rule parameter tables, where blank
 * cells act as wildcards and the most specific row wins. Other helpers collect related spaces,
 * doors, windows and storeys through model relations and layout lookups, and build the comments
 * that explain why a rule had nothing to check. The rest create Swing renderers, cell editors and
 * setting panels for rule parameter tables, and normalize discipline and domain parameters in
 * place. The outer class is never instantiated; its shared static state is the resource bundle,
 * the colour table and the undefined-type label.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.geometry.Extrusion;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.AndFilter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.SelectionSet;
import com.renlerex.sae.renlerex.SBoundedBy;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SContainsReferenced;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SProvides;
import com.renlerex.sae.renlerex.SType;
import com.renlerex.sae.renlerex.construction.SBeam;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SGrossAreaCompartment;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SProduct;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SSpaceBoundary;
import com.renlerex.sae.renlerex.construction.SSpaceType;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.renlerex.construction.ui.ItemTreeCellRenderer;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.sae.ui.AbstractComboBoxPanelModel;
import com.renlerex.sae.ui.ComboBoxPanelCellEditor;
import com.renlerex.sae.ui.DomainRenderer;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.plugins.checkingplugin.rule.Rule;
import com.renlerex.saf.plugins.checkingplugin.rule.ui.SpaceNameListModel;
import com.renlerex.saf.plugins.checkingplugin.rule.ui.SpaceNumberListModel;
import com.renlerex.saf.plugins.checkingplugin.rule.ui.SpaceTypeListModel;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.modelhandling.ui.ClassSelectionDialog;
import com.renlerex.saf.plugins.modelhandling.ui.ComboBoxClassDialogPanel;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.saf.plugins.spacegroupingplugin.SpaceGroupTypes;
import com.renlerex.saf.plugins.unitsettingplugin.UnitFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.SortedSet;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

@ExtensionInterface
public class ConstraintUtils {
    /**
     * Orders arbitrary objects by the natural String order of their toString results, so sorting
     * is case-sensitive and a null element throws NullPointerException.
     */
    private static final Comparator<Object> toStringComparator = new Comparator<Object>() {
        public int compare(Object obj1, Object obj2) {
            return obj1.toString().compareTo(obj2.toString());
        }
    };

    /**
     * Loaded on the first getLocalizedString call and reused afterwards; this null initializer
     * runs during class initialization before undefinedTypeName, declared further down, triggers
     * the first load.
     */
    private static java.util.ResourceBundle resourceBundle = null;

    /**
     * Fifty entries of six hex digits each, two digits per red, green and blue channel;
     * getColorPalette reads exactly indexes 0 to 49, so the array must keep at least 50 entries.
     */
    private static String[] colorHexCodes = {"FFFF00", "00FFFF", "FF00FF", "0000FF", "FF9900", "FF0066", "0099FF",
            "99FF00", "FF6600", "9900FF", "990000", "999900", "009900", "009999", "000099", "990099", "FF9977",
            "FFFF66", "66FF66", "66FFFF", "6666FF", "FF66FF", "CCCC33", "33CC33", "33CCCC", "3333CC", "CC33CC",
            "CC3333", "999966", "336600", "669999", "330066", "996699", "CCFF99", "666666", "999999", "669966",
            "003333", "666699", "330000", "996666", "CCFFFF", "CC99FF", "FFBBBB", "333333", "CCCCCC", "CC9933",
            "CC3399", "3366CC", "33CC99"};

    /**
     * Returns the bundle text for key, or the key itself when lookup fails, so callers always get
     * a usable string. The bundle is looked up for the default locale with this class's loader.
     */
    static String getLocalizedString(String key) {

        if (resourceBundle == null) {
            resourceBundle = java.util.ResourceBundle.getBundle("com.renlerex.constraints.construction.res.ConstraintUtils", //$NON-NLS-1$
                    Locale.getDefault(), ConstraintUtils.class.getClassLoader());
        }
        // Pre-setting result to the key makes the key the fallback when getString throws, for
        // example on an unknown key; the failure is only printed to standard error, never
        // rethrown.
        String result = key;
        try {
            result = resourceBundle.getString(key);
        } catch (Exception e) {
            System.err.println("ConstraintUtils can't find resource string for key: " + key); //$NON-NLS-1$
        }
        return result;
    }

    /**
     * Treats null, a blank value or a lone asterisk as the match-everything pattern; non-strings
     * are judged by their trimmed toString, so "  *  " also returns true.
     */
    public static boolean isMatchAnyString(Object pattern) {
        Object string = pattern != null ? pattern.toString().trim() : pattern;

        return string == null || "".equals(string) || "*".equals(string); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Public comparator that can be used when sorting levels
     * @return the comparator of building storeys
     */
    public static java.util.Comparator getBuildingStoreyComparator() {
        return SBuildingStorey.STOREY_COMPARATOR;
    }

    private ConstraintUtils() {
    }

    public static SEntity getStoreyObject(SEntity obj) {
        return ConstructionUtils.getStoreyObject(obj);
    }

    public static SBuildingStorey getEntityStorey(SProduct product, Model model) {
        return ConstructionUtils.getNearestStorey(product);
    }

    /**
     * Only SSpace instances can be space groups; any other entity, including null, yields false.
     */
    public static boolean isSpaceGroup(Entity obj) {
        if (obj instanceof SSpace) {
            return ((SSpace) obj).isSpaceGroup();
        }
        return false;
    }

    /**
     * Removes space groups in place through the iterator, so the collection must support
     * Iterator.remove; other element types are kept and a null collection is ignored.
     */
    public static void removeSpaceGroups(Collection collection) {
        if (collection != null) {
            Iterator iter = collection.iterator();
            while (iter.hasNext()) {
                Object obj = iter.next();
                if ((obj instanceof SSpace) && ((SSpace) obj).isSpaceGroup()) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Reports true when no cell holds a non-null value; a table with zero rows or columns counts
     * as empty, while a cell holding an empty string counts as filled.
     */
    public static boolean isEmpty(TableParameter parameter) {
        DefaultTableParameterModel model = parameter.getTableModel();
        int rows = model.getRowCount();
        int cols = model.getColumnCount();
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                if (model.getValueAt(row, col) != null) {
                    return false;
                }
            }
        }
        return true;
    }

    public static String getSpaceType(SSpace space) {
        return space.getType(true);
    }

    /**
     * Checks if the given building storey has any external walls or columns
     * @param storey The storey to be checked
     * @return true if at least one wall or column is external
     */
    public static boolean hasExternalWalls(SBuildingStorey storey) {
        // Walls are scanned first and columns second; the first element whose isExternal flag is
        // true ends the search, so false means neither kind had an external member.
        SortedSet walls = storey.getRelated(SContains.class, true, SWall.class);
        Iterator iter = walls.iterator();
        while (iter.hasNext()) {
            SWall wall = (SWall) iter.next();
            if (wall.isExternal.getBooleanValue()) {
                return true; //found at least one external wall
            }
        }
        walls = storey.getRelated(SContains.class, true, SColumn.class);
        iter = walls.iterator();
        while (iter.hasNext()) {
            SColumn wall = (SColumn) iter.next();
            if (wall.isExternal.getBooleanValue()) {
                return true; //found at least one external column
            }
        }
        return false;

    }

    /**
     * Keeps only selected items that are BuildingIndustryDomains values, in selection order;
     * strings or other leftover entries are dropped, so the result may be shorter than the
     * selection or empty.
     */
    public static BuildingIndustryDomains[] getSelectedDisciplines(EnumerationParameter parameter) {
        Vector selectedDisciplines = parameter.getSelectedItems();
        List domainList = new ArrayList(selectedDisciplines.size());
        Collection selectedCount = selectedDisciplines;
        Iterator iter = selectedCount.iterator();
        while (iter.hasNext()) {
            Object obj = iter.next();
            if (obj instanceof BuildingIndustryDomains) {
                domainList.add((BuildingIndustryDomains) obj);
            }
        }
        return (BuildingIndustryDomains[]) domainList.toArray(new BuildingIndustryDomains[domainList.size()]);
    }

    /**
     * True as soon as any selected discipline passes the single-domain check below; an empty
     * selection returns false, whereas a selected ANY returns true because that check accepts it
     * without looking at the model.
     */
    public static boolean hasDomain(SModel model, EnumerationParameter domainParameter) {
        boolean domainExists = false;
        BuildingIndustryDomains[] domains = getSelectedDisciplines(domainParameter);
        for (int i = 0; i < domains.length; i++) {
            if (hasDomain(model, domains[i])) {
                domainExists = true;
                break;
            }
        }

        return domainExists;
    }

    /**
     * Accepts ANY, any non-domain object and a null model without consulting the model. Otherwise
     * every SModel found through findAll is compared by identity on getDomain; with found models
     * of domains A and B, asking for C returns false and asking for B stops the loop at the second
     * model.
     */
    public static boolean hasDomain(SModel model, Object domain) {
        boolean domainExists = true;
        if (!BuildingIndustryDomains.ANY.equals(domain)) {
            if (domain instanceof BuildingIndustryDomains) {
                if (model != null) {
                    domainExists = false;
                    SModel[] allModels = model.findAll(SModel.class);
                    for (int i = 0; i < allModels.length && !domainExists; i++) {
                        if (allModels[i].getDomain() == domain) {
                            domainExists = true;
                        }
                    }
                }
            } else {
                domainExists = true;
            }
        } else {
            domainExists = true;
        }

        return domainExists;
    }

    /**
     * Checks if the given building has any external walls or columns
     * @param building The building to be checked
     * @return true if at least one contained wall or column is external
     */
    public static boolean hasExternalWalls(SBuilding building) {
        // Mirrors the storey overload over the building's related walls and then columns,
        // returning on the first external one.
        SortedSet walls = building.getRelated(SContains.class, true, SWall.class, 10);
        Iterator iter = walls.iterator();
        while (iter.hasNext()) {
            SWall wall = (SWall) iter.next();
            if (wall.isExternal.getBooleanValue()) {
                return true; //found at least one external wall
            }
        }
        walls = building.getRelated(SContains.class, true, SColumn.class);
        iter = walls.iterator();
        while (iter.hasNext()) {
            SColumn wall = (SColumn) iter.next();
            if (wall.isExternal.getBooleanValue()) {
                return true; //found at least one external column
            }
        }
        return false;
    }

    /**
     * Return prettified space identifications. These are created by formatting
     * and mixing non-null or non-empty values to a single string. The rest of
     * the elements are ignored.
     *
     * @param type The space type
     * @param name The space name
     * @param number The space number
     * @return Space identifications for the element in prettified string format
     */
    public static String getPrettySpaceIdentification(String type, String name, String number) {
        // Each present part becomes a localized label, " = " and the value, joined by ": ". With
        // type "Office", no name and number "101" the result is the typeIs label = Office, then ":
        // ", then the numberIs label = 101. Blank checks use trimmed text, but the appended values
        // keep their spaces; all three blank give "".
        String id = ""; //$NON-NLS-1$

        if (type == null) {
            type = ""; //$NON-NLS-1$
        }
        if (name == null) {
            name = ""; //$NON-NLS-1$
        }
        if (number == null) {
            number = ""; //$NON-NLS-1$
        }

        if (!type.trim().isEmpty()) {
            id += getLocalizedString("typeIs") + " = " + type; //$NON-NLS-1$ //$NON-NLS-2$
        }

        if (!name.trim().isEmpty()) {
            if (!id.isEmpty()) {
                id += ": "; //$NON-NLS-1$
            }
            id += getLocalizedString("nameIs") + " = " + name; //$NON-NLS-1$ //$NON-NLS-2$
        }

        if (!number.trim().isEmpty()) {
            if (!id.isEmpty()) {
                id += ": "; //$NON-NLS-1$
            }
            id += getLocalizedString("numberIs") + " = " + number; //$NON-NLS-1$ //$NON-NLS-2$
        }

        return id;
    }

    /*
     * Public functions for checking space related issues
     */

    /**
     * Utility function for fetching the space name, defaults to the
     * undefined type if the name is null or empty string
     * @param space The space whose name is fetched
     * @return The name for the space
     */
    public static String getSpaceName(SSpace space) {
        // A blank name, not only a null one, falls back to the localized undefined-type label, so
        // name matching sees that label instead of whitespace.
        String returnValue = getUndefinedType();
        String spaceName = space.name.getStringValue();
        if (spaceName != null && spaceName.trim().length() > 0) {
            returnValue = spaceName;
        }
        return returnValue;
    }

    /**
     * Utility function for fetching the space number
     * @param space The space whose number is fetched
     * @return The number for the space or an empty string if the number is null
     */
    public static String getSpaceNumber(SSpace space) {
        // A blank number becomes "" as well, while a non-blank number is returned untrimmed.
        String returnValue = ""; //$NON-NLS-1$
        String number = space.spaceNumber.getStringValue();
        if (number != null && number.trim().length() > 0) {
            returnValue = number;
        }
        return returnValue;
    }

    /**
     * Finds the table row that best describes the space by name and type and returns its index, or
     * -1 when none fits. A blank cell is a wildcard for its column and a filled cell must pass
     * isValueIncluded against the space's value. Among several fitting rows, those with both cells
     * filled beat those with one; a single row in the winning group is returned directly, and
     * several are reduced to one by a length score, the earliest row keeping ties.
     */
    public static int getMatchingRow(SSpace space, TableModel table,
            int typeColumn, int nameColumn, boolean matchCase) {
        // Because the name falls back to the undefined-type label, a row naming that label can
        // select unnamed spaces.
        String spaceName = getSpaceName(space);
        String spaceType = space.getType(true);

        ArrayList rows = new ArrayList();
        // First find rows that match with the name and type fields
        for (int i = 0; i < table.getRowCount(); i++) {
            String cellName = (String) table.getValueAt(i, nameColumn);
            String cellType = (String) table.getValueAt(i, typeColumn);

            // Without this skip, an all-blank row would match every space through the wildcard
            // rule and compete in the ranking below.
            if ((cellName == null || cellName.trim().isEmpty())
                    && (cellType == null || cellType.trim().isEmpty())) {
                continue; // Skip empty rows
            }

            boolean nameMatch = false;
            boolean typeMatch = false;

            // Only a filled cell is trimmed and compared, with the cell as the pattern and the
            // space value as the value.
            if (cellName == null || cellName.trim().isEmpty()) {
                nameMatch = true;
            }
            if (!nameMatch) {
                nameMatch =
                        isValueIncluded(cellName.trim(), spaceName, matchCase);
            }

            if (cellType == null || cellType.trim().isEmpty()) {
                typeMatch = true;
            }
            if (!typeMatch) {
                typeMatch =
                        isValueIncluded(cellType.trim(), spaceType, matchCase);
            }
            if (nameMatch && typeMatch) {
                rows.add(new Integer(i));
            }
        }

        // Zero candidates give -1 and a single candidate is returned without ranking.
        if (rows.size() == 0) {
            return -1;
        }
        if (rows.size() == 1) {
            return ((Integer) rows.get(0)).intValue();
        }

        // Ranking example: for a space named Meeting of type Office, row 0 with type Office and a
        // blank name and row 3 with both Office and Meeting both match; row 3 lands alone in
        // bothFilledRows and is returned.
        ArrayList bothFilledRows = new ArrayList();
        ArrayList oneFilledRows = new ArrayList();
        for (Iterator iter = rows.iterator(); iter.hasNext();) {
            int row = ((Integer) iter.next()).intValue();

            String cellName = (String) table.getValueAt(row, nameColumn);
            String cellType = (String) table.getValueAt(row, typeColumn);

            int count = 0;
            if (cellName != null && cellName.trim().length() > 0) {
                count++;
            }
            if (cellType != null && cellType.trim().length() > 0) {
                count++;
            }
            if (count == 2) {
                bothFilledRows.add(new Integer(row));
            }
            if (count == 1) {
                oneFilledRows.add(new Integer(row));
            }
        }
        int selectedRow = -1;
        if (bothFilledRows.size() == 1) {
            return ((Integer) bothFilledRows.get(0)).intValue();
        }
        if (bothFilledRows.size() > 1) { // choose longest
            int size = 0;
            for (Iterator iter = bothFilledRows.iterator(); iter.hasNext();) {
                int row = ((Integer) iter.next()).intValue();
                String cellName = (String) table.getValueAt(row, nameColumn);
                String cellType = (String) table.getValueAt(row, typeColumn);
                if (cellName == null) {
                    cellName = ""; //$NON-NLS-1$
                }
                if (cellType == null) {
                    cellType = ""; //$NON-NLS-1$
                }
                int newSize = cellType.trim().length() + spaceName.trim().length();
                if (newSize > size) {
                    size = newSize;
                    selectedRow = row;
                }
            }
            return selectedRow;
        }

        // Reached only when no candidate has both cells filled; since empty rows were skipped,
        // every remaining candidate has exactly one filled cell.
        if (oneFilledRows.size() == 1) {
            return ((Integer) oneFilledRows.get(0)).intValue();
        }
        // The largest summed trimmed length of the two cells wins; only a strictly greater sum
        // replaces the choice, so the earliest row wins a tie.
        int size = 0;
        for (Iterator iter = oneFilledRows.iterator(); iter.hasNext();) {
            int row = ((Integer) iter.next()).intValue();
            String cellName = (String) table.getValueAt(row, typeColumn);
            String cellType = (String) table.getValueAt(row, nameColumn);
            if (cellName == null) {
                cellName = ""; //$NON-NLS-1$
            }
            if (cellType == null) {
                cellType = ""; //$NON-NLS-1$
            }
            int newSize = cellName.trim().length() + cellType.trim().length();
            if (newSize > size) {
                size = newSize;
                selectedRow = row;
            }
        }
        return selectedRow;
    }

    /**
     * Four-column variant that also matches the space's classification, number, name and type.
     * Candidates are grouped by how many of the four cells are filled, four before three before
     * two before one. In the first non-empty group a single row is returned directly, and several
     * rows are split by the largest summed trimmed cell length, earliest row on ties. Returns -1
     * when no row fits.
     */
    public static int getMatchingRow(Classification elementClassifications, SSpace space,
            TableModel table, int classificationColumn, int typeColumn,
            int nameColumn, int numberColumn, boolean matchCase) {
        // Without a classification source, or when the space has none, the literal "Undefined" is
        // used, so a row whose classification cell matches that text selects unclassified spaces.
        String classification = null;
        if (elementClassifications != null) {
            classification = elementClassifications.getClassification(space);
        }

        if (classification == null) {
            classification = "Undefined";
        }

        String spaceName = getSpaceName(space);
        String spaceType = getSpaceType(space);
        // The number is read raw and may be null; a filled number cell then matches only as the
        // "*" pattern, per isValueIncluded.
        String spaceNumber = space.spaceNumber.getStringValue();

        ArrayList rows = new ArrayList();
        // First find rows that match with the classification, name, no and type fields
        for (int i = 0; i < table.getRowCount(); i++) {
            String cellClassification = (String) table.getValueAt(i, classificationColumn);
            String cellName = (String) table.getValueAt(i, nameColumn);
            String cellType = (String) table.getValueAt(i, typeColumn);
            String cellNo = (String) table.getValueAt(i, numberColumn);

            // All four cells blank means the row constrains nothing, so it is skipped rather than
            // matching every space.
            if ((cellClassification == null || cellClassification.trim().isEmpty())
                    && (cellType == null || cellType.trim().isEmpty())
                    && (cellName == null || cellName.trim().isEmpty())
                    && (cellNo == null || cellNo.trim().isEmpty())) {
                continue; // Skip empty rows
            }

            boolean nameMatch = false;
            boolean typeMatch = false;
            boolean noMatch = false;
            boolean classMatch = false;

            if (cellName == null || cellName.trim().isEmpty()) {
                nameMatch = true;
            }
            if (!nameMatch) {
                nameMatch =
                        isValueIncluded(cellName.trim(), spaceName, matchCase);
            }

            if (cellType == null || cellType.trim().isEmpty()) {
                typeMatch = true;
            }
            if (!typeMatch) {
                typeMatch =
                        isValueIncluded(cellType.trim(), spaceType, matchCase);
            }

            if (cellNo == null || cellNo.trim().isEmpty()) {
                noMatch = true;
            }
            if (!noMatch) {
                noMatch =
                        isValueIncluded(cellNo.trim(), spaceNumber, matchCase);
            }

            if (cellClassification == null || cellClassification.trim().isEmpty()) {
                classMatch = true;
            }
            if (!classMatch) {
                classMatch =
                        isValueIncluded(cellClassification.trim(), classification, matchCase);
            }

            if (nameMatch && typeMatch && noMatch && classMatch) {
                rows.add(new Integer(i));
            }
        }

        if (rows.size() == 0) {
            return -1;
        }
        if (rows.size() == 1) {
            return ((Integer) rows.get(0)).intValue();
        }

        // allFilledRows receives rows with 4 filled cells, and fiveFilledRows, fourFilledRows and
        // threeFilledRows receive rows with 3, 2 and 1, as the count checks below assign them.
        ArrayList allFilledRows = new ArrayList();
        ArrayList fiveFilledRows = new ArrayList();
        ArrayList fourFilledRows = new ArrayList();
        ArrayList threeFilledRows = new ArrayList();
        for (Iterator iter = rows.iterator(); iter.hasNext();) {
            int row = ((Integer) iter.next()).intValue();

            String cellName = (String) table.getValueAt(row, nameColumn);
            String cellType = (String) table.getValueAt(row, typeColumn);
            String cellNo = (String) table.getValueAt(row, numberColumn);
            String cellClass = (String) table.getValueAt(row, classificationColumn);

            int count = 0;
            if (cellName != null && cellName.trim().length() > 0) {
                count++;
            }
            if (cellType != null && cellType.trim().length() > 0) {
                count++;
            }
            if (cellNo != null && cellNo.trim().length() > 0) {
                count++;
            }
            if (cellClass != null && cellClass.trim().length() > 0) {
                count++;
            }
            if (count == 4) {
                allFilledRows.add(new Integer(row));
            }
            if (count == 3) {
                fiveFilledRows.add(new Integer(row));
            }
            if (count == 2) {
                fourFilledRows.add(new Integer(row));
            }
            if (count == 1) {
                threeFilledRows.add(new Integer(row));
            }
        }
        int selectedRow = -1;
        if (allFilledRows.size() == 1) {
            return ((Integer) allFilledRows.get(0)).intValue();
        }
        // Tie-break example: two fully filled rows, the first with trimmed cell lengths 4, 6, 3
        // and 2 (sum 15) and a later one summing 12, give the first row; equal sums also keep the
        // first because only a strictly larger sum replaces the choice.
        if (allFilledRows.size() > 1) { // choose longest
            int size = 0;
            for (Iterator iter = allFilledRows.iterator(); iter.hasNext();) {
                int row = ((Integer) iter.next()).intValue();
                String cellName = (String) table.getValueAt(row, nameColumn);
                String cellType = (String) table.getValueAt(row, typeColumn);
                String cellNo = (String) table.getValueAt(row, numberColumn);
                String cellClass = (String) table.getValueAt(row, classificationColumn);
                if (cellName == null) {
                    cellName = ""; //$NON-NLS-1$
                }
                if (cellType == null) {
                    cellType = ""; //$NON-NLS-1$
                }
                if (cellNo == null) {
                    cellNo = ""; //$NON-NLS-1$
                }
                if (cellClass == null) {
                    cellClass = ""; //$NON-NLS-1$
                }
                int newSize =
                        cellType.trim().length() + cellName.trim().length() + cellNo.trim().length()
                                + cellClass.trim().length();
                if (newSize > size) {
                    size = newSize;
                    selectedRow = row;
                }
            }
            return selectedRow;
        }
        if (fiveFilledRows.size() == 1) {
            return ((Integer) fiveFilledRows.get(0)).intValue();
        }

        if (fiveFilledRows.size() > 1) { // choose longest
            int size = 0;
            for (Iterator iter = fiveFilledRows.iterator(); iter.hasNext();) {
                int row = ((Integer) iter.next()).intValue();
                String cellName = (String) table.getValueAt(row, nameColumn);
                String cellType = (String) table.getValueAt(row, typeColumn);
                String cellNo = (String) table.getValueAt(row, numberColumn);
                String cellClass = (String) table.getValueAt(row, classificationColumn);
                if (cellName == null) {
                    cellName = ""; //$NON-NLS-1$
                }
                if (cellType == null) {
                    cellType = ""; //$NON-NLS-1$
                }
                if (cellNo == null) {
                    cellNo = ""; //$NON-NLS-1$
                }
                if (cellClass == null) {
                    cellClass = ""; //$NON-NLS-1$
                }
                int newSize =
                        cellType.trim().length() + cellName.trim().length() + cellNo.trim().length()
                                + cellClass.trim().length();
                if (newSize > size) {
                    size = newSize;
                    selectedRow = row;
                }
            }
            return selectedRow;
        }
        if (fourFilledRows.size() == 1) {
            return ((Integer) fourFilledRows.get(0)).intValue();
        }

        if (fourFilledRows.size() > 1) { // choose longest
            int size = 0;
            for (Iterator iter = fourFilledRows.iterator(); iter.hasNext();) {
                int row = ((Integer) iter.next()).intValue();
                String cellName = (String) table.getValueAt(row, nameColumn);
                String cellType = (String) table.getValueAt(row, typeColumn);
                String cellNo = (String) table.getValueAt(row, numberColumn);
                String cellClass = (String) table.getValueAt(row, classificationColumn);
                if (cellName == null) {
                    cellName = ""; //$NON-NLS-1$
                }
                if (cellType == null) {
                    cellType = ""; //$NON-NLS-1$
                }
                if (cellNo == null) {
                    cellNo = ""; //$NON-NLS-1$
                }
                if (cellClass == null) {
                    cellClass = ""; //$NON-NLS-1$
                }
                int newSize =
                        cellType.trim().length() + cellName.trim().length() + cellNo.trim().length()
                                + cellClass.trim().length();
                if (newSize > size) {
                    size = newSize;
                    selectedRow = row;
                }
            }
            return selectedRow;
        }
        // Only rows with a single filled cell remain here, since every candidate has at least one.
        if (threeFilledRows.size() == 1) {
            return ((Integer) threeFilledRows.get(0)).intValue();
        }
        int size = 0;
        for (Iterator iter = threeFilledRows.iterator(); iter.hasNext();) {
            int row = ((Integer) iter.next()).intValue();
            String cellName = (String) table.getValueAt(row, nameColumn);
            String cellType = (String) table.getValueAt(row, typeColumn);
            String cellNo = (String) table.getValueAt(row, numberColumn);
            String cellClass = (String) table.getValueAt(row, classificationColumn);
            if (cellName == null) {
                cellName = ""; //$NON-NLS-1$
            }
            if (cellType == null) {
                cellType = ""; //$NON-NLS-1$
            }
            if (cellNo == null) {
                cellNo = ""; //$NON-NLS-1$
            }
            if (cellClass == null) {
                cellClass = ""; //$NON-NLS-1$
            }
            int newSize =
                    cellType.trim().length() + cellName.trim().length() + cellNo.trim().length()
                            + cellClass.trim().length();
            if (newSize > size) {
                size = newSize;
                selectedRow = row;
            }
        }
        return selectedRow;

    }

    /**
     * Delegates with case-insensitive matching and without trimming the space's own values.
     */
    public static int getMatchingRow(SSpace space, TableModel table,
            int typeColumn, int nameColumn, int numberColumn) {
        return getMatchingRow(space, table, typeColumn, nameColumn,
                numberColumn, false, false);
    }

    /**
     * Three-column match on name, type and number with the same wildcard and empty-row rules as
     * the two-column variant, ranking groups of 3, 2 and 1 filled cells. Unlike getSpaceName, the
     * raw name is used, so only a null name becomes the undefined-type label while a blank name
     * stays blank.
     */
    public static int getMatchingRow(SSpace space, TableModel table,
            int typeColumn, int nameColumn, int numberColumn, boolean matchCase, boolean attributeIsUndefined) {
        String spaceName = space.name.getStringValue();
        String spaceType = space.getType(true);
        String spaceNumber = space.spaceNumber.getStringValue();

        // With attributeIsUndefined set, the space's own values are trimmed first, so a stored
        // name " Lobby " can equal a cell "Lobby"; without it the untrimmed values are compared.
        if (attributeIsUndefined) {
            if (spaceName != null) {
                spaceName = spaceName.trim();
            }
            if (spaceType != null) {
                spaceType = spaceType.trim();
            }
            if (spaceNumber != null) {
                spaceNumber = spaceNumber.trim();
            }
        }

        // The type is not defaulted here; if it is null, a filled type cell matches only as the
        // "*" pattern.
        if (spaceName == null) {
            spaceName = getUndefinedType();
        }
        if (spaceNumber == null) {
            spaceNumber = ""; //$NON-NLS-1$
        }

        ArrayList rows = new ArrayList();
        // First find rows that match with the name, type and number fields
        for (int i = 0; i < table.getRowCount(); i++) {
            String cellName = (String) table.getValueAt(i, nameColumn);
            String cellType = (String) table.getValueAt(i, typeColumn);
            String cellNumber = (String) table.getValueAt(i, numberColumn);

            if ((cellName == null || cellName.trim().isEmpty())
                    && (cellType == null || cellType.trim().isEmpty())
                    && (cellNumber == null || cellNumber.trim().isEmpty())) {
                continue; // Skip empty rows
            }

            boolean nameMatch = false;
            boolean typeMatch = false;
            boolean numberMatch = false;

            // Check name
            if (cellName == null || cellName.trim().isEmpty()) {
                nameMatch = true;
            }
            if (!nameMatch) {
                nameMatch =
                        isValueIncluded(cellName.trim(), spaceName, matchCase);
            }

            // Check type
            if (cellType == null || cellType.trim().isEmpty()) {
                typeMatch = true;
            }
            if (!typeMatch) {
                typeMatch =
                        isValueIncluded(cellType.trim(), spaceType, matchCase);
            }

            // Check number
            if (cellNumber == null || cellNumber.trim().isEmpty()) {
                numberMatch = true;
            }
            if (!numberMatch) {
                numberMatch =
                        isValueIncluded(cellNumber.trim(), spaceNumber, matchCase);
            }

            if (nameMatch && numberMatch && typeMatch) {
                rows.add(new Integer(i));
            }
        }

        if (rows.size() == 0) {
            return -1;
        }
        if (rows.size() == 1) {
            return ((Integer) rows.get(0)).intValue();
        }

        // Rows are grouped by filled-cell count, 3, 2 or 1; groups are tried in that order and the
        // first group holding rows decides the result.
        ArrayList allFilledRows = new ArrayList();
        ArrayList twoFilledRows = new ArrayList();
        ArrayList oneFilledRows = new ArrayList();
        for (Iterator iter = rows.iterator(); iter.hasNext();) {
            int row = ((Integer) iter.next()).intValue();

            String cellName = (String) table.getValueAt(row, nameColumn);
            String cellType = (String) table.getValueAt(row, typeColumn);
            String cellNumber = (String) table.getValueAt(row, numberColumn);

            int count = 0;
            if (cellName != null && cellName.trim().length() > 0) {
                count++;
            }
            if (cellType != null && cellType.trim().length() > 0) {
                count++;
            }
            if (cellNumber != null && cellNumber.trim().length() > 0) {
                count++;
            }
            if (count == 3) {
                allFilledRows.add(new Integer(row));
            }
            if (count == 2) {
                twoFilledRows.add(new Integer(row));
            }
            if (count == 1) {
                oneFilledRows.add(new Integer(row));
            }
        }
        int selectedRow = -1;
        if (allFilledRows.size() == 1) {
            return ((Integer) allFilledRows.get(0)).intValue();
        }
        if (allFilledRows.size() > 1) { // choose longest
            int size = 0;
            for (Iterator iter = allFilledRows.iterator(); iter.hasNext();) {
                int row = ((Integer) iter.next()).intValue();
                String cellType = (String) table.getValueAt(row, typeColumn);
                String cellName = (String) table.getValueAt(row, nameColumn);
                String cellNumber = (String) table.getValueAt(row, numberColumn);
                if (cellType == null) {
                    cellType = ""; //$NON-NLS-1$
                }
                if (cellName == null) {
                    cellName = ""; //$NON-NLS-1$
                }
                if (cellNumber == null) {
                    cellNumber = ""; //$NON-NLS-1$
                }
                int newSize =
                        cellType.trim().length() + spaceName.trim().length() + cellNumber.trim().length();
                if (newSize > size) {
                    size = newSize;
                    selectedRow = row;
                }
            }
            return selectedRow;
        }

        if (twoFilledRows.size() == 1) {
            return ((Integer) twoFilledRows.get(0)).intValue();
        }
        if (twoFilledRows.size() > 1) { // choose longest
            int size = 0;
            for (Iterator iter = twoFilledRows.iterator(); iter.hasNext();) {
                int row = ((Integer) iter.next()).intValue();
                String cellType = (String) table.getValueAt(row, typeColumn);
                String cellName = (String) table.getValueAt(row, nameColumn);
                String cellNumber = (String) table.getValueAt(row, numberColumn);
                if (cellType == null) {
                    cellType = ""; //$NON-NLS-1$
                }
                if (cellName == null) {
                    cellName = ""; //$NON-NLS-1$
                }
                if (cellNumber == null) {
                    cellNumber = ""; //$NON-NLS-1$
                }
                int newSize =
                        cellType.trim().length() + spaceName.trim().length() + cellNumber.trim().length();
                if (newSize > size) {
                    size = newSize;
                    selectedRow = row;
                }
            }
            return selectedRow;
        }

        if (oneFilledRows.size() == 1) {
            return ((Integer) oneFilledRows.get(0)).intValue();
        }
        int size = 0;
        for (Iterator iter = oneFilledRows.iterator(); iter.hasNext();) {
            int row = ((Integer) iter.next()).intValue();
            String cellName = (String) table.getValueAt(row, typeColumn);
            String cellType = (String) table.getValueAt(row, nameColumn);
            String cellNumber = (String) table.getValueAt(row, numberColumn);
            if (cellName == null) {
                cellName = ""; //$NON-NLS-1$
            }
            if (cellType == null) {
                cellType = ""; //$NON-NLS-1$
            }
            if (cellNumber == null) {
                cellNumber = ""; //$NON-NLS-1$
            }
            int newSize = cellName.trim().length() + cellType.trim().length()
                    + cellNumber.trim().length();
            if (newSize > size) {
                size = newSize;
                selectedRow = row;
            }
        }
        return selectedRow;
    }

    /**
     * Returns every fitting row index in table order without ranking, using the same
     * blank-as-wildcard and empty-row rules with case-insensitive comparison; an empty array means
     * no row fits. Name and number come from getSpaceName and getSpaceNumber, so blanks become the
     * undefined label and "" respectively.
     */
    public static int[] getMatchingRows(SSpace space, TableModel table,
            int typeColumn, int nameColumn, int numberColumn) {
        String spaceName = getSpaceName(space);
        String spaceType = getSpaceType(space);
        String spaceNumber = getSpaceNumber(space);

        ArrayList rows = new ArrayList();
        // First find rows that match with the name, type and number fields
        for (int i = 0; i < table.getRowCount(); i++) {
            String cellName = (String) table.getValueAt(i, nameColumn);
            String cellType = (String) table.getValueAt(i, typeColumn);
            String cellNumber = (String) table.getValueAt(i, numberColumn);

            if ((cellName == null || cellName.trim().isEmpty())
                    && (cellType == null || cellType.trim().isEmpty())
                    && (cellNumber == null || cellNumber.trim().isEmpty())) {
                continue; // Skip empty rows
            }

            boolean nameMatch = false;
            boolean typeMatch = false;
            boolean numberMatch = false;
            if (cellName == null || cellName.trim().isEmpty()) {
                nameMatch = true;
            }
            if (!nameMatch) {
                nameMatch =
                        isValueIncluded(cellName.trim(), spaceName, false /*matchCase*/);
            }
            if (cellType == null || cellType.trim().isEmpty()) {
                typeMatch = true;
            }
            if (!typeMatch) {
                typeMatch =
                        isValueIncluded(cellType.trim(), spaceType, false /*matchCase*/);
            }

            if (cellNumber == null || cellNumber.trim().isEmpty()) {
                numberMatch = true;
            }
            if (!numberMatch) {
                numberMatch =
                        isValueIncluded(cellNumber.trim(), spaceNumber, false /*matchCase*/);
            }
            if (nameMatch && numberMatch && typeMatch) {
                rows.add(new Integer(i));
            }
        }

        // Unboxes the collected indexes into a primitive array sized exactly to the match count.
        int[] returnRows = new int[rows.size()];
        int i = 0;
        for (Iterator iter = rows.iterator(); iter.hasNext();) {
            returnRows[i] = ((Integer) iter.next()).intValue();
            i++;
        }
        return returnRows;
    }

    /**
     * Looks up the category with key INADEQUATE_INFORMATION and sets its name to the localized
     * text on every call before returning it.
     */
    public static ProblemCategory getInadequateInformationCategory(
            Constraint constraint) {
        ProblemCategory inadequateInformation =
                constraint.getCategory("INADEQUATE_INFORMATION"); //$NON-NLS-1$

        inadequateInformation.setName(getLocalizedString("InadequateInformation")); //$NON-NLS-1$

        return inadequateInformation;
    }

    /**
     * Tests one table cell pattern against one space value. A null pattern accepts everything, and
     * a null value is accepted only by the "*" pattern. Equality, case-insensitive unless
     * matchCase, accepts directly; otherwise the filtering plugin's matching operator decides,
     * given the value first and the pattern second. Example: with matchCase false, pattern
     * "office" and value "Office" return true at the equalsIgnoreCase step.
     */
    public static boolean isValueIncluded(String pattern, String value,
            boolean matchCase) {
        if (pattern == null) {
            return true;
        }
        if (value == null) {
            if ("*".equals(pattern)) { //$NON-NLS-1$
                return true;
            }
            return false;
        }

        if (matchCase) {
            if (pattern.equals(value)) {
                return true;
            }
        } else {
            if (pattern.equalsIgnoreCase(value)) {
                return true;
            }
            if ("?".equals(pattern)) { //$NON-NLS-1$
                return "?".equals(value); // We do not allow ? as wildcard, if case ignored //$NON-NLS-1$
            }
        }
        return matchCase ?
                Operators.MATCHES_CASE.accept(value, pattern) :
                Operators.MATCHES.accept(value, pattern);
    }

    /**
     * Adapts a collection of Point[] segments to the array form the geometry helper takes; an
     * element that is not a Point[] makes toArray throw ArrayStoreException. The single tolerance
     * is passed for both tolerance arguments.
     */
    public static Point[][] findSegmentsNotCoveredBySegments(Point[] segment,
            Collection segments, double tolerance) {
        return GeomUtils.findSegmentsNotCoveredBySegments(segment,
                (Point[][]) segments.toArray(new Point[segments.size()][]),
                tolerance, tolerance);
    }

    /**
     * Gathers candidate spaces and returns those that LayoutUtils reports as referenced by the
     * space with the value 50; the HashSet drops duplicates and the array order is unspecified.
     * When the storey lookup yields an SBuildingStorey, the candidates are its non-group spaces.
     */
    public static SSpace[] getConnectedSpaces(SSpace space, boolean useLayouts) {
        HashSet targetSpaces = new HashSet();
        ArrayList allSpaces = new ArrayList();
        SEntity storey = getStoreyObject(space);
        if (storey instanceof SBuildingStorey) {
            Collection spaces = storey.getRelated(SContains.class, true, SSpace.class);
            Iterator iter = spaces.iterator();
            while (iter.hasNext()) {
                SSpace tempSpace = (SSpace) iter.next();
                if (!isSpaceGroup(tempSpace)) {
                    allSpaces.add(tempSpace);
                }
            }
        } else {
            // Without a storey, candidates are all other non-group spaces whose bottom elevation
            // lies within 500 of this space's, inclusive; a space at 3000 admits bottoms from 2500
            // to 3500. Only this branch excludes the space itself from the candidates.
            Enumeration spaceEnum = space.getModel().getEntities(SSpace.class);
            double height = space.bottomElevation.getDoubleValue();
            while (spaceEnum.hasMoreElements()) {
                SSpace tempSpace = (SSpace) spaceEnum.nextElement();
                double bottomElevation = tempSpace.bottomElevation.getDoubleValue();
                if (!tempSpace.equals(space) && !isSpaceGroup(tempSpace)
                        && bottomElevation >= height - 500
                        && bottomElevation <= height + 500) {
                    allSpaces.add(tempSpace);
                }
            }
        }
        targetSpaces.addAll(LayoutUtils.getReferencedComponents(space, allSpaces, 50));
        return (SSpace[]) targetSpaces.toArray(new SSpace[targetSpaces.size()]);
    }

    /**
     * Returns the type of the element's parent; a parent that is not an SEntity makes the cast
     * throw ClassCastException, and a null parent throws NullPointerException.
     */
    public static SType getParentType(GEntity element) {
        return ((SEntity) element.getParent()).type
                .getValue();
    }

    public static String getUndefinedType() {
        return undefinedTypeName;
    }

    /**
     * Returns the text used as a component's type. A space with no type, in a model where
     * getComponentCount reports no SSpaceType, is typed by its trimmed name, so a blank name gives
     * "" and only a null name gives the undefined label. Every other case uses the trimmed code of
     * the assigned type, falling back to the undefined label when the type or its code is missing
     * or blank.
     */
    public static String getComponentType(SEntity entity) {

        if (entity instanceof SSpace && entity.type.getValue() == null
                && entity.getModel().getComponentCount(SSpaceType.class, true) == 0) {
            String name = ((SSpace) entity).name.getStringValue();
            if (name == null) {
                return undefinedTypeName;
            } else {
                return name.trim();
            }
        } else {
            if (entity.type.getValue() == null) {
                return undefinedTypeName;
            } else {
                String code = entity.type.getValue().code.getStringValue();
                if (code == null) {
                    return undefinedTypeName;
                } else if (code.trim().isEmpty()) {
                    return undefinedTypeName;
                } else {
                    return code.trim();
                }
            }
        }
    }

    /**
     * With allowUndefinedType set, the same lookup returns null wherever the one-argument form
     * would give the undefined label, and a blank space name also gives null; with it cleared, the
     * call is exactly the one-argument form.
     */
    public static String getComponentType(SEntity entity, boolean allowUndefinedType) {
        if (allowUndefinedType) {
            if (entity instanceof SSpace && entity.type.getValue() == null
                    && entity.getModel().getComponentCount(SSpaceType.class, true) == 0) {
                String name = ((SSpace) entity).name.getStringValue();
                if (name != null && !((SSpace) entity).name.getStringValue()
                        .trim()
                        .isEmpty()) {
                    return ((SSpace) entity).name.getStringValue()
                            .trim();
                } else {
                    return null;
                }
            } else {
                if (entity.type.getValue() == null) {
                    return null;
                } else {
                    String code = entity.type.getValue().code.getStringValue();
                    if (code == null) {
                        return null;
                    } else if (code.trim().isEmpty()) {
                        return null;
                    } else {
                        return code.trim();
                    }
                }
            }
        }
        return getComponentType(entity);
    }

    /**
     * Starts from the product's top elevation, or its bottom elevation when allowMinElevation is
     * set, and adds the bottom elevation of the first containing storey if there is one. Example:
     * bottom elevation 300 in a storey whose bottom is 6000 gives 6300; a product in no storey
     * keeps its own value.
     */
    public static double getComponentGlobalElevation(SProduct product, boolean allowMinElevation) {
        double elevation = product.topElevation.getDoubleValue();
        if (allowMinElevation) {
            elevation = product.bottomElevation.getDoubleValue();
        }
        if (product.getRelated(SContains.class, false, SBuildingStorey.class).size() > 0) {
            SBuildingStorey count =
                    product.getRelated(SContains.class, false, SBuildingStorey.class)
                            .first();
            elevation += count.bottomElevation.getDoubleValue();
        }
        return elevation;

    }

    /**
     * Builds a combo editor offering every IdentificationType value plus the rule-specific
     * strings, all sorted together by toString; strings are displayed through the rule's
     * localization while the combo items themselves stay the original objects.
     */
    public static DefaultCellEditor getCategorizationCellEditor(String[] constraintSpecificValues, Rule rule) {
        final ArrayList list = new ArrayList();
        Collections.addAll(list, IdentificationType.getSortedValues());
        for (String additionalValue : constraintSpecificValues) {
            list.add(additionalValue);
        }
        Collections.sort(list, toStringComparator);
        final JComboBox combo = new JComboBox(list.toArray());
        combo.setRenderer(new LocalizedStringRenderer(rule));
        return new DefaultCellEditor(combo);
    }

    public static String[] getCategories(Entity obj,
            TableParameter parameter) {
        return getCategories(obj, parameter, null);
    }

    /**
     * Produces one category string per parameter row from column 0. An IdentificationType row
     * yields that identification's value for the entity, skipped when null or empty. A string row
     * yields the constraint-specific category for "IssueType" when one is given, and the entity's
     * localized class name otherwise. Other cell contents, including null, add nothing, and an
     * empty result falls back to the class name alone, so at least one category is always
     * returned.
     */
    public static String[] getCategories(Entity obj,
            TableParameter parameter, String constraintSpecificCategory) {
        DefaultTableParameterModel model = parameter.getTableModel();
        ArrayList categories = new ArrayList(model.getRowCount());
        for (int i = 0; i < model.getRowCount(); i++) {
            Object value = model.getValueAt(i, 0);
            if (value instanceof IdentificationType) {
                String idValue = ((IdentificationType) value).getStringValue(obj);
                if (idValue != null && idValue.length() > 0) {
                    categories.add(idValue);
                }
            } else if (value instanceof String) {
                if (constraintSpecificCategory != null && "IssueType".compareTo((String) value) == 0) {
                    categories.add(constraintSpecificCategory);
                } else {
                    categories.add(SEntity.getLocalizedClassName(obj.getClass()));
                }
            }
        }
        if (categories.isEmpty()) {
            categories.add(SEntity.getLocalizedClassName(obj.getClass()));
        }
        return (String[]) categories.toArray(new String[categories.size()]);
    }

    /**
     * Joins the first name, each middle one after the multipleAndString text and the last after
     * andString, then formats the result into irrelevantNoDomain. Three disciplines A, B, C give
     * A, multipleAndString, B, andString, C; one gives just A. An empty array throws
     * ArrayIndexOutOfBoundsException at index 0.
     */
    public static String getCommonIrrelevantComment(BuildingIndustryDomains[] disciplines) {
        String disciplinesString = disciplines[0].toString();
        if (disciplines.length > 1) {
            for (int i = 1; i < disciplines.length - 1; i++) {
                disciplinesString +=
                        getLocalizedString("multipleAndString") + disciplines[i].toString(); //$NON-NLS-1$
            }
            disciplinesString +=
                    getLocalizedString("andString") + disciplines[disciplines.length - 1].toString(); //$NON-NLS-1$
        }
        String message = MessageFormat.format(
                getLocalizedString("irrelevantNoDomain"), //$NON-NLS-1$
                disciplinesString);
        return message;
    }

    /**
     * Chooses the selected-components wording when the selection plugin currently has a checking
     * selection set.
     */
    public static String getCommonIrrelevantComment(Class<?>... classes) {
        return getCommonIrrelevantComment(SelectionPlugin.getInstance()
                .getCheckingSelectionSet()
                .isPresent(), classes);
    }

    /**
     * With no classes the fixed irrelevantNoComponents2 text is returned unformatted; otherwise
     * the localized class names are joined like the discipline list and placed into the selected
     * or unselected message.
     */
    public static String getCommonIrrelevantComment(boolean selected, Class<?>... classes) {
        String componentClasses;

        if (classes.length == 0) {
            componentClasses = getLocalizedString("irrelevantNoComponents2"); //$NON-NLS-1$
        } else {
            StringBuilder stringBuilder = new StringBuilder(SEntity.getLocalizedClassName(classes[0]));
            if (classes.length > 1) {
                for (int i = 1; i < classes.length - 1; i++) {
                    stringBuilder.append(getLocalizedString("multipleAndString"))
                            .append(SEntity.getLocalizedClassName(classes[i]));
                }

                stringBuilder.append(getLocalizedString("andString"))
                        .append(SEntity.getLocalizedClassName(classes[classes.length - 1]));
            }
            componentClasses = MessageFormat.format(getLocalizedString((
                    selected ? "irrelevantNoSelectedComponents1" : "irrelevantNoComponents1")), //$NON-NLS-1$
                    stringBuilder.toString());
        }

        return componentClasses;
    }

    /**
     * Narrows a filter to the current checking selection by AND-combining a membership test with
     * it; when no selection set is present the given filter is returned as is. The selection set
     * object is captured at call time, so choosing another set later does not change the returned
     * filter.
     */
    public static EntityFilterInterface withCheckedSelectionFilter(EntityFilterInterface efi) {
        Optional checkedSelectionSet = SelectionPlugin.getInstance()
                .getCheckingSelectionSet();
        EntityFilterInterface combinedFilter;
        if (checkedSelectionSet.isPresent()) {
            SelectionSet selectionSet = (SelectionSet) checkedSelectionSet.get();
            EntityFilterInterface checkedFilter = new EntityFilterInterface() {
                private static final long serialVersionUID = 1L;

                @Override
                public boolean accept(Entity entity) {
                    return selectionSet.contains(entity);
                }

            };
            AndFilter filter = new AndFilter();
            filter.addFilter(checkedFilter);
            filter.addFilter(efi);
            combinedFilter = filter;
        } else {
            combinedFilter = efi;
        }

        return combinedFilter;
    }

    /**
     * Explains why a filter parameter left the rule with nothing to check, or returns "" when it
     * did not. With no filters the no-rows message is used; otherwise the current model is
     * searched for one entity the filter accepts, restricted to the checking selection when
     * present. A message is returned only when none is found, its One or Multiple wording picked
     * by the word count of the parameter name: "Walls" gives One and "Exterior walls" gives
     * Multiple.
     */
    public static String getCommonIrrelevantComment(FilterParameter parameter) {
        Collection col = new ArrayList();
        parameter.getFilters(col);
        String idText = parameter.getName();
        // Splitting on a single space counts words, so a name without any space counts as 1.
        int words = idText.split(" ").length; //$NON-NLS-1$
        if (col.isEmpty()) {
            return getNoRowsComment(idText);
        } else {
            EntityFilterInterface filter = parameter.getFilter();
            SModel model = ProductModelHandlingPlugin.getInstance()
                    .getCurrentModel();

            // filter components
            // check whether there is one or more components left:
            if (SelectionPlugin.getInstance().getCheckingSelectionSet().isPresent()) {
                Entity filteredComponent = model.find(Entity.class,
                        withCheckedSelectionFilter(filter));
                if (filteredComponent == null) {
                    return words == 1 ?
                            MessageFormat.format(getLocalizedString("irrelevantSelectedEntitiesFilteredOutOne"), idText) : //$NON-NLS-1$
                            MessageFormat.format(getLocalizedString("irrelevantSelectedEntitiesFilteredOutMultiple"), idText); //$NON-NLS-1$
                }
            } else {
                Entity filteredComponent = model.find(Entity.class, filter);
                if (filteredComponent == null) {
                    return words == 1 ?
                            MessageFormat.format(getLocalizedString("irrelevantAllEntitiesFilteredOutOne"), idText) : //$NON-NLS-1$
                            MessageFormat.format(getLocalizedString("irrelevantAllEntitiesFilteredOutMultiple"), idText); //$NON-NLS-1$
                }
            }
            return ""; //$NON-NLS-1$
        }
    }

    /**
     * Returns the no-rows comment when every cell of the table is null and "" otherwise, so any
     * filled cell makes the parameter relevant.
     */
    public static String getCommonIrrelevantComment(TableParameter parameter) {
        if (isEmpty(parameter)) {
            return getNoRowsComment(parameter.getName());
        }
        return ""; //$NON-NLS-1$
    }

    /**
     * A name containing a space selects the Multiple wording, matching the word-count choice made
     * for filter parameters.
     */
    private static String getNoRowsComment(String idText) {
        if (!idText.contains(" ")) { //$NON-NLS-1$
            return MessageFormat.format(getLocalizedString("irrelevantCommentNoRowsOne"), idText); //$NON-NLS-1$
        }
        return MessageFormat.format(getLocalizedString("irrelevantCommentNoRowsMultiple"), idText); //$NON-NLS-1$
    }

    public static String getCommonIrrelevantNoParametersComment() {
        return getLocalizedString("irrelevantTurnedOff"); //$NON-NLS-1$
    }

    /**
     * @return The default font that should be applied to the parameter
     *         UI Components.
     */
    public static Font getDefaultParameterUIFont() {
        return new Font("Dialog", Font.PLAIN, 12);
    }

    /**
     * Gathers the space's openings, then the door fills of those openings; the HashSets drop
     * duplicates, so each door appears once, in unspecified order.
     */
    public static SDoor[] getConnectedDoors(SSpace space) {
        HashSet spaceOpenings = new HashSet();
        ConstructionUtils.getSpaceOpenings(space, spaceOpenings);
        HashSet doors = new HashSet();
        ConstructionUtils.getFillsFromOpenings(spaceOpenings, SDoor.class, doors);
        return (SDoor[]) doors.toArray(new SDoor[doors.size()]);
    }

    /**
     * Same two-step lookup as getConnectedDoors, keeping window fills instead.
     */
    public static SWindow[] getConnectedWindows(SSpace space) {
        HashSet spaceOpenings = new HashSet();
        ConstructionUtils.getSpaceOpenings(space, spaceOpenings);
        HashSet windows = new HashSet();
        ConstructionUtils.getFillsFromOpenings(spaceOpenings, SWindow.class, windows);
        return (SWindow[]) windows.toArray(new SWindow[windows.size()]);
    }

    /**
     * Follows SProvides from the space to its space boundaries, then SBoundedBy back to every
     * space each boundary is related to.
     */
    private static HashSet getSpaceBoundarySpaces(SEntity space) {
        Iterator spaceBoundaries = space.getRelated(SProvides.class, true, SSpaceBoundary.class)
                .iterator();
        HashSet spaces = new HashSet();
        while (spaceBoundaries.hasNext()) {
            spaces.addAll(((SSpaceBoundary) spaceBoundaries.next()).getRelated(SBoundedBy.class, false, SSpace.class));
        }
        return spaces;
    }

    /**
     * Starts from spaces related by SContainsReferenced and spaces sharing its space boundaries.
     * Without geometric lookup these are returned, minus space groups unless withSpaceGroups is
     * set, and the space itself is not removed on this path. With geometric lookup,
     * layout-referenced spaces are added and the space itself is removed before returning.
     */
    public static SSpace[] getConnectedSpaces(SEntity space, boolean geometric, boolean withSpaceGroups) {
        Collection connectedSpaces = new HashSet();
        connectedSpaces.addAll(space.getRelated(SContainsReferenced.class, false, SSpace.class));
        connectedSpaces.addAll(getSpaceBoundarySpaces(space));

        if (!geometric) {
            if (!withSpaceGroups) {
                Iterator i = connectedSpaces.iterator();
                HashSet spaceGroups = new HashSet();
                while (i.hasNext()) {
                    SSpace temp = (SSpace) i.next();
                    if (isSpaceGroup(temp)) {
                        spaceGroups.add(temp);
                    }
                }
                connectedSpaces.removeAll(spaceGroups);
            }

            return (SSpace[]) connectedSpaces.toArray(new SSpace[connectedSpaces.size()]);
        }

        // A space contained in a storey lets LayoutUtils search by the SSpace class; otherwise the
        // candidates are model spaces whose bottom elevation lies within 2000 of this entity's,
        // inclusive, so 1000 admits bottoms from -1000 to 3000.
        if (space.getRelated(SContains.class, false, SBuildingStorey.class).size() > 0) {
            connectedSpaces.addAll(LayoutUtils.getReferencedComponents(space, SSpace.class, 50));
        } else {
            Enumeration spaceEnum = space.getModel().getEntities(SSpace.class);
            Vector spaces = new Vector();
            double elevationValue = getBottomElevation(space);
            while (spaceEnum.hasMoreElements()) {
                SSpace tempSpace = (SSpace) spaceEnum.nextElement();
                double level = tempSpace.bottomElevation.getDoubleValue();
                if (level >= elevationValue - 2000 && level <= elevationValue + 2000) {
                    spaces.add(tempSpace);
                }
            }
            connectedSpaces.addAll(LayoutUtils.getReferencedComponents(space, spaces, 50));
        }

        if (!withSpaceGroups) {
            Iterator i = connectedSpaces.iterator();
            HashSet spaceGroups = new HashSet();
            while (i.hasNext()) {
                SSpace temp = (SSpace) i.next();
                if (temp.isSpaceGroup()) {
                    spaceGroups.add(temp);
                }
            }
            connectedSpaces.removeAll(spaceGroups);
        }

        connectedSpaces.remove(space);
        return (SSpace[]) connectedSpaces.toArray(new SSpace[connectedSpaces.size()]);
    }

    public static TableCellEditor getLengthCellEditor() {
        return getFormattedCellEditor(UnitSettingPlugin.getInstance().getLengthFormat());
    }

    public static TableCellEditor getFormattedCellEditor(final UnitFormat format) {
        return new DefaultCellEditor(new JFormattedTextField(format));
    }

    public static SpaceGroupCheckComboBoxRenderer getSpaceGroupCheckRenderer() {
        return new SpaceGroupCheckComboBoxRenderer();
    }

    public static TableCellRenderer getLengthCellRenderer() {
        return getFormattedCellRenderer(UnitSettingPlugin.getInstance().getLengthFormat());
    }

    /**
     * Formats Double cell values with the unit format before the default renderer draws them;
     * values of any other type, such as Integer or String, are drawn as the default renderer
     * would.
     */
    public static TableCellRenderer getFormattedCellRenderer(final UnitFormat format) {
        return new DefaultTableCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getTableCellRendererComponent(
                    JTable table, Object value, boolean isSelected,
                    boolean hasFocus, int row, int column) {
                if (value instanceof Double) {
                    value = format.format(value);
                }
                return super.getTableCellRendererComponent(table, value,
                        isSelected, hasFocus, row, column);
            }

        };
    }

    /**
     * Products carry their own bottom elevation; other entities get it computed by QtoUtils with
     * the flag true.
     */
    private static double getBottomElevation(SEntity entity) {
        if (entity instanceof SProduct) {
            return ((SProduct) entity).bottomElevation.getDoubleValue();
        } else {
            return QtoUtils.getBottomElevation(entity, true);
        }
    }

    /**
     * A wall counts as part of an external wall enclosure when any gross area compartment is
     * related to it through SBoundedBy.
     */
    public static boolean isWallInExternalWallEnclosure(SWall wall) {
        return !wall.getRelated(SBoundedBy.class, false, SGrossAreaCompartment.class).isEmpty();
    }

    /**
     * Classifies a wall as curved from point counts alone: an extrusion route of more than 2
     * points or a profile of more than 5, a missing baseline, or a baseline of more than 2 points.
     * A wall without extrusion geometry is judged by its baseline only, so a two-point baseline
     * gives false.
     */
    public static boolean wallIsCurved(SWall wall) {

        Extrusion geom = wall.getGeometry(Extrusion.class);
        if (geom != null && (geom.route.getOuterCurve().length > 2
                || geom.profile.getOuterCurve().length > 5)) {
            return true;
        }

        Point[] baseline = wall.baseline.getOuterCurve();
        if (baseline == null) {
            return true;
        }
        if (baseline.length > 2) {
            return true;
        }

        return false;
    }

    /**
     * Enables or disables every descendant component recursively; the container passed in keeps
     * its own state.
     */
    public static void setEnabledAll(Container container, boolean enabled) {
        for (int count = 0; count < container.getComponentCount(); count++) {
            Component component = container.getComponent(count);
            component.setEnabled(enabled);
            if (component instanceof Container) {
                setEnabledAll((Container) component, enabled);
            }
        }
    }

    /**
     * @param transparent The color shall have transparency.
     * @return An array of 50 predefined colors that can be used with rules.
     */
    public static Color[] getColorPalette(boolean transparent) {
        // Alpha 255 is fully opaque; a transparent palette uses 153 for every colour.
        int alpha = transparent ? 153 : 255;
        Color[] colors = new Color[50];
        for (int i = 0; i < 50; i++) {
            // Each pair of hex digits is parsed by Integer.decode with a # prefix, which reads it
            // as base 16; a made-up entry 1A2B3C would give red 26, green 43 and blue 60.
            int r = Integer.decode("#" + colorHexCodes[i].substring(0, 2)); //$NON-NLS-1$
            int g = Integer.decode("#" + colorHexCodes[i].substring(2, 4)); //$NON-NLS-1$
            int b = Integer.decode("#" + colorHexCodes[i].substring(4, 6)); //$NON-NLS-1$
            colors[i] = new Color(r, g, b, alpha);
        }
        return colors;
    }

    public static Class getClassFromString(String classString) {
        return BuildingIndustryDomains.getClass(classString);
    }

    /**
     * The generic any-domain entry comes first, followed by every supported domain in the order
     * getAllDomains returns them.
     */
    public static Object[] getDomains(boolean addAnyIfNotFound) {
        List domains = new ArrayList();
        domains.add(GenericBuildingIndustryDomains.ANY_DOMAIN);
        BuildingIndustryDomains[] supportedDomains = BuildingIndustryDomains.getAllDomains();
        for (int i = 0; i < supportedDomains.length; i++) {
            domains.add(supportedDomains[i]);
        }
        return domains.toArray();
    }

    /**
     * @param includeAnyDiscipline value to include the Any Discipline option or
     *            not
     * @return the disciplines, optionally with an any discipline
     */
    public static BuildingIndustryDomains[] getDisciplines(boolean includeAnyDiscipline) {

        // With the any option, ANY takes index 0 and the supported disciplines shift up by one;
        // five supported disciplines give an array of 6.
        int addition = includeAnyDiscipline ? 1 : 0;

        BuildingIndustryDomains[] supportedDisciplines = BuildingIndustryDomains.getAllDomains(false);
        BuildingIndustryDomains[] returnDomains = new BuildingIndustryDomains[supportedDisciplines.length + addition];
        if (includeAnyDiscipline) {
            returnDomains[0] = BuildingIndustryDomains.ANY;
        }
        System.arraycopy(supportedDisciplines, 0, returnDomains, addition, supportedDisciplines.length);
        return returnDomains;
    }

    /**
     * Rewrites legacy field names in a parameter table. Beam rows rename height and width to
     * profHeight and profWidth; rows of any class rename comparativeElevation to bottomElevation
     * and areaOfEmptyHoles to areaOfOpenings. Other rows are left alone, and the class column must
     * hold Class values or null, else the cast throws.
     */
    public static void fixOldFieldNames(DefaultTableParameterModel model,
            int classColumn, int fieldColumn) {
        int rows = model.getRowCount();

        for (int row = 0; row < rows; row++) {
            Class clazz = (Class) model.getValueAt(row, classColumn);
            Object field = model.getValueAt(row, fieldColumn);
            String newName = null;
            if (SBeam.class.equals(clazz)) {
                if ("height".equals(field)) { //$NON-NLS-1$
                    newName = "profHeight"; //$NON-NLS-1$
                } else if ("width".equals(field)) { //$NON-NLS-1$
                    newName = "profWidth"; //$NON-NLS-1$
                }
            }
            if (field instanceof String) {
                if ("comparativeElevation".equals(field)) { //$NON-NLS-1$
                    newName = "bottomElevation"; //$NON-NLS-1$
                } else if ("areaOfEmptyHoles".equals(field)) { //$NON-NLS-1$
                    newName = "areaOfOpenings"; //$NON-NLS-1$
                }
            }
            if (newName != null) {
                model.setValueAt(newName, row, fieldColumn);
            }
        }
    }

    /**
     * Accepts an entity that is an instance of any listed class, except that space groups are
     * always rejected; the first matching class decides, and an empty array accepts nothing.
     */
    public static EntityFilterInterface getClassFilter(Class[] classes) {
        return new EntityFilterInterface() {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean accept(Entity e) {
                boolean returnValue = false;
                for (int i = 0; i < classes.length; i++) {
                    if (classes[i].isInstance(e)) {
                        if (e instanceof SSpace) {
                            returnValue = !((SSpace) e).isSpaceGroup();
                        } else {
                            returnValue = true;
                        }
                        break;
                    }
                }
                return returnValue;
            }

        };
    }

    /**
     * Looks for a row whose class cell the entity is an instance of. When a type column is given,
     * that row also needs its type cell to accept the entity's type through case-insensitive
     * isValueIncluded, where a null cell accepts. A negative typeColumn makes the class match
     * enough. The first accepting row stops the scan, and a null entity gives false.
     */
    public static boolean isComponentIncluded(SEntity entity, TableParameter component,
            int classColumn, int typeColumn) {
        boolean returnValue = false;
        if (entity != null) {
            DefaultTableParameterModel model = component.getTableModel();
            int rowCount = model.getRowCount();
            for (int row = 0; row < rowCount && !returnValue; row++) {
                Object elementClass = model.getValueAt(row, classColumn);
                if (elementClass instanceof Class
                        && ((Class) elementClass).isInstance(entity)) {
                    if (typeColumn >= 0 && model.getColumnCount() >= typeColumn) {
                        String typeCode = (String) model.getValueAt(row, typeColumn);
                        returnValue = isValueIncluded(typeCode,
                                entity.getType(false), false);
                    } else {
                        returnValue = true;
                    }
                }
            }
        }
        return returnValue;
    }

    public static TableCellEditor getDefaultClassTableCellEditor(boolean multipleSelection) {
        return getDefaultClassTableCellEditor(multipleSelection, ClassSelectionDialog.ContainerOption.None);
    }

    /**
     * Class editor backed by a class selection dialog over all domains, with single or multiple
     * choice and the given container option.
     */
    public static TableCellEditor getDefaultClassTableCellEditor(boolean multipleSelection, ClassSelectionDialog.ContainerOption containerOptions) {
        return new ComboBoxPanelCellEditor(
                new ComboBoxClassDialogPanel(BuildingIndustryDomains.getAllDomains(),
                        multipleSelection, containerOptions, false));
    }

    public static TableCellEditor getDefaultClassTableCellEditor(BuildingIndustryDomains[] domains) {
        return new ComboBoxPanelCellEditor(domains);
    }

    /**
     * Editor restricted to the given classes, shown with class icons and localized names through
     * ClassComboRenderer.
     */
    public static TableCellEditor getDefaultClassTableCellEditor(Class[] classes) {
        return new ClassCellEditor(new JComboBox(classes));
    }

    public static TableCellRenderer getDefaultClassTableCellRenderer() {
        return Ui.getClassTableCellRenderer();
    }

    public static ListCellRenderer getDefaultClassListCellRenderer() {
        return Ui.getClassListCellRenderer();
    }

    public static ComboBoxPanelCellEditor getSpaceNameCellEditor() {
        SpaceNameListModel infoModel = new SpaceNameListModel();
        return new ComboBoxPanelCellEditor(infoModel, infoModel, true);
    }

    public static ComboBoxPanelCellEditor getSpaceTypeCellEditor() {
        SpaceTypeListModel infoModel = new SpaceTypeListModel();
        return new ComboBoxPanelCellEditor(infoModel, infoModel, true);
    }

    public static ComboBoxPanelCellEditor getSpaceNumberCellEditor() {
        SpaceNumberListModel infoModel = new SpaceNumberListModel();
        return new ComboBoxPanelCellEditor(infoModel, infoModel, true);
    }

    /**
     * Edits a type cell whose choices depend on the class held in classColumn of the same row.
     */
    public static ComboBoxPanelCellEditor getConstructionTypeCellEditor(TableModel tableModel, int classColumn) {
        return new ConstructionTypeEditor(tableModel, classColumn);
    }

    /**
     * Edits a type cell whose choices always come from the given class.
     */
    public static ComboBoxPanelCellEditor getConstructionTypeCellEditor(
            TableModel tableModel, Class clazz) {
        return new ConstructionTypeEditor(tableModel, clazz);
    }

    /**
     * Wraps the text in single quotes; a null name yields 'null' through string concatenation.
     */
    public static String getStringWithSingleQuotations(String name) {
        return '\'' + name + '\'';
    }

    /**
     * Resolved once during class initialization by calling getLocalizedString; it sits after the
     * resourceBundle declaration, whose null initializer would otherwise run later and discard the
     * bundle this call loads.
     */
    private final static String undefinedTypeName = getLocalizedString("undefinedType");

    /**
     * Turns components into a sorted readable list: IComponents by display name, classes by
     * localized class name, nulls by the undefined label and other objects by toString. Items are
     * separated by ", " except before the last, which takes the AND text for a two-element
     * collection and LIST_AND otherwise; Wall and Door give Door, the AND text, Wall.
     */
    public static String collectionToString(Collection components, boolean group) {
        String[] names = new String[components.size()];
        int i = 0;
        for (Object object : components) {
            String name;
            if (object instanceof IComponent) {
                name = ((IComponent) object).getDisplayName();
            } else if (object instanceof Class) {
                name = SEntity.getLocalizedClassName((Class<?>) object);
            } else {
                name = object != null ? object.toString() : undefinedTypeName;
            }
            names[i++] = name;
        }
        Arrays.sort(names);

        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < names.length; k++) {
            sb.append(names[k]);
            // Grouping folds equal adjacent names into one entry followed by its count in
            // parentheses and advances k past the duplicates, so the separator test uses the last
            // duplicate's position; Door, Wall, Wall gives "Door, Wall (2)".
            if (group) {
                int count = 1;
                for (int j = k + 1; j < names.length; j++, k++) {
                    if (!names[j].equals(names[k])) {
                        break;
                    }
                    count++;
                }
                if (count > 1) {
                    sb.append(" (") //$NON-NLS-1$
                            .append(count)
                            .append(")"); //$NON-NLS-1$
                }
            }
            if (k < names.length - 1) {
                String lastSeparator =
                        components.size() == 2 ? getLocalizedString("AND") : getLocalizedString("LIST_AND"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                sb.append(k < names.length - 2 ? ", " : lastSeparator); //$NON-NLS-1$
            }
        }
        return sb.toString();
    }

    /**
     * The combo lists exactly the given domains and draws them with the shared domain list
     * renderer.
     */
    public static TableCellEditor getDefaultDomainCellEditor(Vector domains) {
        JComboBox comboField = new JComboBox(domains);
        comboField.setRenderer(Ui.getDomainListCellRenderer());
        return new DefaultCellEditor(comboField);
    }

    public static TableCellEditor getDefaultDomainCellEditor() {
        JComboBox comboField = new JComboBox(BuildingIndustryDomains.getAllDomains());
        comboField.setRenderer(Ui.getDomainListCellRenderer());
        return new DefaultCellEditor(comboField);
    }

    public static AbstractComboBoxPanelModel getTypeListModel(final Class clazz) {
        return new TypeListModel(clazz);
    }

    /**
     * Builds a class table setting panel over all domains, installs it on the parameter and
     * returns it; the other overloads differ only in domain list, multiple selection and container
     * option, defaulting to single selection and ContainerOption.None.
     */
    public static ClassTableSettingPanel setComponentTableParameterSettingsPanel(
            TableParameter parameter, int classColumn, Object[] defaultValues,
            boolean excludeExisting, boolean multipleSelection) {
        ClassTableSettingPanel settingPanel = new ClassTableSettingPanel(parameter,
                classColumn, defaultValues, excludeExisting,
                BuildingIndustryDomains.getAllDomains(),
                multipleSelection,
                ClassSelectionDialog.ContainerOption.None);
        parameter.setSettingParameterPanel(settingPanel);
        return settingPanel;
    }

    public static ClassTableSettingPanel setComponentTableParameterSettingsPanel(
            TableParameter parameter, int classColumn, Object[] defaultValues,
            boolean excludeExisting) {
        ClassTableSettingPanel settingPanel = new ClassTableSettingPanel(parameter,
                classColumn, defaultValues, excludeExisting,
                BuildingIndustryDomains.getAllDomains(), false, ClassSelectionDialog.ContainerOption.None);
        parameter.setSettingParameterPanel(settingPanel);
        return settingPanel;
    }

    public static ClassTableSettingPanel setComponentTableParameterSettingsPanel(
            TableParameter parameter, int classColumn, Object[] defaultValues,
            boolean excludeExisting, BuildingIndustryDomains[] domains) {
        ClassTableSettingPanel settingPanel = new ClassTableSettingPanel(parameter,
                classColumn, defaultValues, excludeExisting, domains, false, ClassSelectionDialog.ContainerOption.None);
        parameter.setSettingParameterPanel(settingPanel);
        return settingPanel;
    }

    public static ClassTableSettingPanel setComponentTableParameterSettingsPanel(
            TableParameter parameter, int classColumn, Object[] defaultValues,
            boolean excludeExisting, boolean multipleSelection, ClassSelectionDialog.ContainerOption containerOptions) {
        ClassTableSettingPanel settingPanel = new ClassTableSettingPanel(parameter,
                classColumn, defaultValues, excludeExisting,
                BuildingIndustryDomains.getAllDomains(), multipleSelection, containerOptions);
        parameter.setSettingParameterPanel(settingPanel);
        return settingPanel;
    }

    /**
     * Installs a panel whose table lists disciplines and whose add action offers only those from
     * the given array not yet present.
     */
    public static void initDisciplineTableParameter(TableParameter parameter,
            BuildingIndustryDomains[] domains) {
        parameter.setSettingParameterPanel(new DomainTableSettingPanel(parameter,
                domains));
    }

    /**
     * Brings a multi-select discipline parameter in line with the current discipline list. Stale
     * String or generic-domain values are replaced by ANY in place; the values are then rebuilt
     * from getDisciplines when their count differs, or when ANY is wanted but not first. Selected
     * strings or generic domains become ANY, null selections are dropped, and an empty selection
     * falls back to the first discipline.
     */
    private static void updateMultiSelectDisciplineParameter(EnumerationParameter parameter,
            boolean includeAnyDiscipline) {
        BuildingIndustryDomains[] disciplines = getDisciplines(includeAnyDiscipline);
        DefaultTableModel enumValues = parameter.getEnumValues();
        Vector selectedItems = parameter.getSelectedItems();
        // String and generic domain values are replaced by the any discipline
        for (int i = 0; i < enumValues.getRowCount(); i++) {
            Object value = enumValues.getValueAt(i, 0);
            if (value instanceof String || value instanceof GenericBuildingIndustryDomains) {
                enumValues.removeRow(i);
                Vector row = new Vector(1);
                row.add(BuildingIndustryDomains.ANY);
                enumValues.insertRow(i, row);
            }
        }
        if (enumValues.getRowCount() != disciplines.length) {
            enumValues.getDataVector().clear();
            for (int i = 0; i < disciplines.length; i++) {
                Vector row = new Vector(1);
                row.add(disciplines[i]);
                enumValues.addRow(row);
            }
        }
        if (includeAnyDiscipline && enumValues.getValueAt(0, 0) != BuildingIndustryDomains.ANY) {
            enumValues.getDataVector().clear();
            for (int i = 0; i < disciplines.length; i++) {
                Vector row = new Vector(1);
                row.add(disciplines[i]);
                enumValues.addRow(row);
            }
        }
        Vector newSelection = new Vector(selectedItems.size());
        for (Object item : selectedItems) {
            if (item instanceof String || item instanceof GenericBuildingIndustryDomains) {
                newSelection.add(BuildingIndustryDomains.ANY);
            } else if (item != null) {
                newSelection.add(item);
            }
        }
        if (newSelection.isEmpty()) {
            newSelection.add(disciplines[0]);
        }
        parameter.setSelectedItems(newSelection);
    }

    /**
     * Single-select counterpart working on the combo model. Stale elements become ANY in place,
     * and the element list is rebuilt on a size mismatch or a missing leading ANY. The previous
     * selection is then restored, with strings or generic domains mapped to ANY and null replaced
     * by the first discipline.
     */
    private static void updateSingleSelectDisciplineParameter(EnumerationParameter parameter,
            boolean includeAnyDiscipline) {
        BuildingIndustryDomains[] disciplines = getDisciplines(includeAnyDiscipline);
        DefaultComboBoxModel enumValue = parameter.getEnumValue();
        // The selection is read before any element is touched, since removing and rebuilding
        // elements of a DefaultComboBoxModel can change its selected item.
        Object selectedItem = enumValue.getSelectedItem();
        // String and generic domain values are replaced by the any discipline
        for (int i = 0; i < enumValue.getSize(); i++) {
            Object element = enumValue.getElementAt(i);
            if (element instanceof String || element instanceof GenericBuildingIndustryDomains) {
                enumValue.removeElementAt(i);
                enumValue.insertElementAt(BuildingIndustryDomains.ANY, i);
            }
        }
        if (enumValue.getSize() != disciplines.length) {
            enumValue.removeAllElements();
            for (int i = 0; i < disciplines.length; i++) {
                enumValue.addElement(disciplines[i]);
            }
        }
        if (includeAnyDiscipline && parameter.getEnumValue().getElementAt(0) != BuildingIndustryDomains.ANY) {
            enumValue.removeAllElements();
            for (int i = 0; i < disciplines.length; i++) {
                enumValue.addElement(disciplines[i]);
            }
        }
        if (selectedItem instanceof String || selectedItem instanceof GenericBuildingIndustryDomains) {
            selectedItem = BuildingIndustryDomains.ANY;
        }
        enumValue.setSelectedItem(selectedItem != null ? selectedItem : disciplines[0]);
    }

    /**
     * The parameter's multi-select flag decides whether the selected-items table or the single
     * combo selection is brought up to date.
     */
    public static void updateDisciplineParameter(EnumerationParameter parameter, boolean includeAnyDiscipline) {
        if (parameter.isMultiSelectEnabled()) {
            updateMultiSelectDisciplineParameter(parameter, includeAnyDiscipline);
        } else {
            updateSingleSelectDisciplineParameter(parameter, includeAnyDiscipline);
        }
    }

    /**
     * Rebuilds the domain combo only when its size differs from the domain list, keeping the
     * previous selection. A string selection becomes the generic any-domain, and a null selection
     * takes the first entry, which getDomains fills with that same any-domain.
     */
    public static void updateDomainParameter(EnumerationParameter parameter, boolean addAnyIfNotFound) {
        Object[] domains = getDomains(addAnyIfNotFound);
        DefaultComboBoxModel enumValue = parameter.getEnumValue();
        if (enumValue.getSize() != domains.length) {
            Object selectedItem = enumValue.getSelectedItem();
            enumValue.removeAllElements();
            for (int i = 0; i < domains.length; i++) {
                enumValue.addElement(domains[i]);
            }
            if (selectedItem instanceof String) {
                selectedItem = GenericBuildingIndustryDomains.ANY_DOMAIN;
            }
            if (selectedItem != null) {
                enumValue.setSelectedItem(selectedItem);
            } else {
                enumValue.setSelectedItem(domains[0]);
            }
        }
    }

    public static DomainRenderer getDomainRenderer() {
        return new DomainRenderer();
    }

    /**
     * Builds a key of the sorted entity ids separated by semicolons.
     */
    protected static String createKeyFromCollection(Entity[] entities) {
        // Sorting happens in place on the caller's array and needs mutually comparable entities,
        // so the key does not depend on input order. Three entities give three ids joined by two
        // semicolons, and an empty array gives "".
        Arrays.sort(entities);
        StringBuilder sb = new StringBuilder(entities.length * 3);
        for (int i = 0; i < entities.length; i++) {
            sb.append(entities[i].getId());
            if (i < entities.length - 1) {
                sb.append(';');
            }
        }
        return sb.toString();
    }

    public static final int getComponentCount(Collection<? extends Entity> collection, Class clazz) {
        if (collection != null) {
            // Counts exact class matches only, so subclasses of clazz are not counted; a null
            // collection counts as 0.
            return (int) collection.stream().filter(entity -> entity.getClass() == clazz).count();
        }
        return 0;
    }

    public static int getComponentCount(Collection<? extends Entity> collection, EntityFilterInterface efi) {
        if (efi != null && collection != null) {
            // Counts entities the filter accepts; a null filter or a null collection gives 0.
            return (int) collection.stream().filter(entity -> efi.accept(entity)).count();
        }
        return 0;
    }

    /**
     * Setting panel for a one-column discipline table without a header; cells render with the
     * domain renderer and edit through a combo over this panel's domain list.
     */
    private static final class DomainTableSettingPanel extends
            TableParameterSettingPanel {
        private final Vector<BuildingIndustryDomains> domains;

        public DomainTableSettingPanel(TableParameter parameter,
                BuildingIndustryDomains[] domains) {
            super(parameter);
            this.domains = new Vector<BuildingIndustryDomains>(Arrays.asList(domains));
            JTable table = getTable();
            table.setTableHeader(null);
            table.setDefaultRenderer(Object.class, Ui.getDomainTableCellRenderer());
            table.setDefaultEditor(Object.class, ConstraintUtils.getDefaultDomainCellEditor(this.domains));
        }

        /**
         * Column 0 values are cast to BuildingIndustryDomains, so that column must hold only
         * domains or null.
         */
        private HashSet<BuildingIndustryDomains> getSelectedDomains() {
            HashSet<BuildingIndustryDomains> selected = new HashSet<BuildingIndustryDomains>();

            DefaultTableParameterModel model = getParameter().getTableModel();
            for (int i = 0; i < model.getRowCount(); i++) {
                selected.add((BuildingIndustryDomains) model.getValueAt(i, 0));
            }
            return selected;
        }

        private Vector<BuildingIndustryDomains> getAvailableDomains() {
            HashSet<BuildingIndustryDomains> selected = getSelectedDomains();
            Vector<BuildingIndustryDomains> availableItems = new Vector<BuildingIndustryDomains>(domains);
            availableItems.removeAll(selected);
            return availableItems;
        }

        /**
         * Offers only domains not yet in the table, in a multi-select list. Nothing happens when
         * all are used or the dialog is not confirmed with OK, and each chosen domain becomes its
         * own row.
         */
        @Override
        public void addRow() {
            Vector<BuildingIndustryDomains> domains = getAvailableDomains();
            if (domains.isEmpty()) {
                return;
            }
            JList domainList = new JList(domains);
            domainList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            domainList.setCellRenderer(Ui.getDomainListCellRenderer());
            domainList.setBorder(BorderFactory.createEtchedBorder());
            if (JOptionPane.showConfirmDialog(getTable(), domainList, ConstraintUtils.getLocalizedString("selectDomains"), //$NON-NLS-1$
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
                Object[] selectedValues = domainList.getSelectedValues();
                DefaultTableParameterModel model =
                        getParameter().getTableModel();
                for (int i = 0; i < selectedValues.length; i++) {
                    model.addRow(new Object[] { selectedValues[i] });
                }
            }
        }
    }

    /**
     * Combo model for space group types: it reports SSpace as its info class and each space's
     * spaceGroupType as the value, starts from all SpaceGroupTypes values, and sorts by toString.
     */
    final static class SpaceGroupingTypeListModel extends
            AbstractComboBoxPanelModel implements Comparator {
        private static final long serialVersionUID = 1L;

        @Override
        protected Class getInfoClass() {
            return SSpace.class;
        }

        @Override
        protected Object getInfoValue(Object obj) {
            return ((SSpace) obj).spaceGroupType.getValue();
        }

        @Override
        protected void initDefaultValues() {
            values.addAll(SpaceGroupTypes.getAllValues());
            valueSet.addAll(values);
        }

        @Override
        protected void sortValues() {
            if (values.size() > 1) {
                Collections.sort(values, this);
            }
        }

        /**
         * The same object, including two nulls, compares equal; a lone null sorts first; otherwise
         * toString order decides.
         */
        @Override
        public int compare(Object obj1, Object obj2) {
            if (obj1 == obj2) {
                return 0;
            } else if (obj1 == null) {
                return -1;
            } else if (obj2 == null) {
                return 1;
            } else {
                String s1 = obj1.toString();
                String s2 = obj2.toString();
                return s1.compareTo(s2);
            }
        }

    }

    /**
     * Setting panel for tables whose classColumn holds component classes; adding a row opens a
     * class selection dialog and appends one row per chosen class, with per-column defaults
     * elsewhere.
     */
    static class ClassTableSettingPanel extends TableParameterSettingPanel {
        /**
         * Shared by every panel built without its own domain list, one dialog for multiple and one
         * for single selection, each created on first need.
         */
        private static ClassSelectionDialog multiDialog = null;
        private static ClassSelectionDialog singleDialog = null;
        /**
         * Chosen on this panel's first visible addRow and reused afterwards.
         */
        private ClassSelectionDialog dialog = null;
        private final Object[] defaultValues;
        private final int classColumn;
        private final boolean excludeExisting;
        private final BuildingIndustryDomains[] domains;
        private final boolean multipleSelection;
        private final ClassSelectionDialog.ContainerOption containerOption;

        public ClassTableSettingPanel(TableParameter parameter, int classColumn,
                Object[] defaultValues, boolean excludeExisting,
                BuildingIndustryDomains[] domains, boolean multipleSelection,
                ClassSelectionDialog.ContainerOption containerOption) {
            super(parameter);
            this.defaultValues = defaultValues;
            this.classColumn = classColumn;
            this.excludeExisting = excludeExisting;
            this.domains = domains;
            this.multipleSelection = multipleSelection;
            this.containerOption = containerOption;
        }

        @Override
        public void addRow() {
            // A visible table gets the dialog; a table that is not showing instead gets one row of
            // defaults with no class chosen.
            if (getTable().isShowing()) {
                if (dialog == null) {
                    // Without a domain list the shared dialogs are used, built with all domains
                    // and only the selection mode, so the container option takes effect only for
                    // panels given their own domains.
                    if (domains == null) {
                        createDialogs();
                        dialog = multipleSelection ? multiDialog : singleDialog;
                    } else {
                        dialog = new ClassSelectionDialog(domains, true, multipleSelection, containerOption, false);
                    }
                }
                if (getTable().getParent() != null) {
                    Ui.centerInContainer(dialog, getTable().getParent());
                }
                // getButton is read as soon as setVisible(true) returns, so the result is taken
                // from the dialog's state at that point.
                dialog.setVisible(true);
                // Rows are added only when getButton() returns OK. notifyParameterChange runs
                // either way.
                if (dialog.getButton() == OkCancelDialog.OK) {
                    Class[] selectedClasses = dialog.getSelectedClasses();
                    if (selectedClasses.length > 0) {
                        DefaultTableModel model =
                                (DefaultTableModel) getTable().getModel();
                        // With excludeExisting, classes already in classColumn are dropped from
                        // the choice; choosing Wall and Door while Wall is present adds only Door.
                        // The remaining classes are re-sorted by class name because the HashSet
                        // loses the dialog's order.
                        if (excludeExisting) {
                            HashSet selected = new HashSet();
                            for (int i = 0; i < selectedClasses.length; i++) {
                                selected.add(selectedClasses[i]);
                            }
                            boolean changed = false;
                            for (int i = 0; i < model.getRowCount();
                                    i++) {
                                changed |=
                                        selected.remove(model.getValueAt(i, classColumn));
                            }
                            if (changed) {
                                selectedClasses =
                                        (Class[]) selected.toArray(new Class[selected.size()]);
                                Arrays.sort(selectedClasses,
                                        SEntity.getClassNameComparor());
                            }
                        }
                        int columnCount = model.getColumnCount();
                        for (int i = 0; i < selectedClasses.length; i++) {
                            Vector row = new Vector(columnCount);
                            // Each new row puts the class in classColumn and fills other columns
                            // from defaultValues by column index, with null past its end.
                            for (int c = 0; c < columnCount; c++) {
                                if (c == classColumn) {
                                    row.add(selectedClasses[i]);
                                } else if (defaultValues != null
                                        && c < defaultValues.length) {
                                    row.add(defaultValues[c]);
                                } else {
                                    row.add(null);
                                }
                            }
                            model.addRow(row);
                        }
                    }
                }
                notifyParameterChange();
            } else {
                DefaultTableModel model = (DefaultTableModel) getTable().getModel();
                int columnCount = model.getColumnCount();
                Vector row = new Vector(columnCount);
                for (int c = 0; c < columnCount; c++) {
                    if (defaultValues != null && c < defaultValues.length) {
                        row.add(defaultValues[c]);
                    } else {
                        row.add(null);
                    }
                }
                model.addRow(row);
            }
        }

        private static void createDialogs() {
            if (multiDialog == null) {
                multiDialog =
                        new ClassSelectionDialog(BuildingIndustryDomains.getAllDomains(), true);
            }
            if (singleDialog == null) {
                singleDialog =
                        new ClassSelectionDialog(BuildingIndustryDomains.getAllDomains(), false);
            }
        }

    }

    /**
     * Combo model over objects of one type class, listing each object's type code.
     */
    private static class TypeListModel extends AbstractComboBoxPanelModel {
        private static final long serialVersionUID = 1L;
        private final Class typeClass;

        TypeListModel(Class typeClass) {
            this.typeClass = typeClass;
        }

        @Override
        protected Class getInfoClass() {
            return typeClass;
        }

        @Override
        protected Object getInfoValue(Object object) {
            return ((SType) object).code.getStringValue();
        }

    }

    private static class ConstructionTypeListModel extends
            AbstractComboBoxPanelModel {
        private static final long serialVersionUID = 1L;
        /**
         * Set by ConstructionTypeEditor just before each edit; while it is null, getInfoValue
         * yields null for every object.
         */
        private Class clazz = null;

        @Override
        protected Class getInfoClass() {
            return clazz;
        }

        @Override
        protected Object getInfoValue(Object object) {
            String type = null;
            if (clazz != null && object instanceof SEntity) {
                type = ((SEntity) object).getType(true);
            }
            return type;
        }

    }

    /**
     * Type cell editor with two modes: a fixed class, or the class read from another column of the
     * edited row. The public constructor's classColumn argument is stored in typeColumn, and -1
     * there marks the fixed-class mode.
     */
    private static class ConstructionTypeEditor extends ComboBoxPanelCellEditor {
        private static final long serialVersionUID = 1L;
        private final ConstructionTypeListModel typeListModel;
        private final TableModel tableModel;
        private final int typeColumn;
        private final Class clazz;

        public ConstructionTypeEditor(TableModel tableModel, int classColumn) {
            this(new ConstructionTypeListModel(), tableModel, classColumn, null);
        }

        private ConstructionTypeEditor(ConstructionTypeListModel typeListModel,
                TableModel tableModel, int typeColumn, Class clazz) {
            super(typeListModel, typeListModel, true);
            this.typeListModel = typeListModel;
            this.tableModel = tableModel;
            this.typeColumn = typeColumn;
            this.clazz = clazz;
        }

        public ConstructionTypeEditor(TableModel tableModel, Class clazz) {
            this(new ConstructionTypeListModel(), tableModel, -1, clazz);
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            // The list model's class is set before delegating, so any use of the model during the
            // superclass call sees this row's class; in column mode the cell must hold a Class or
            // the cast fails.
            Class classToUse = clazz != null ? clazz : (Class) tableModel.getValueAt(row, typeColumn);
            typeListModel.clazz = classToUse;
            return super.getTableCellEditorComponent(table, value, isSelected, row, column);
        }

    }

    /**
     * Shows classes with their tree icon and localized name; the icon is cleared for other values
     * because a DefaultListCellRenderer reuses one component for every cell.
     */
    private static class ClassComboRenderer extends DefaultListCellRenderer {
        private static final long serialVersionUID = 1L;
        private ItemTreeCellRenderer itemTreeCellRenderer = new ItemTreeCellRenderer();

        @Override
        public Component getListCellRendererComponent(
                JList list, Object value, int index, boolean isSelected,
                boolean hasFocus) {

            if (value instanceof Class) {
                setIcon(itemTreeCellRenderer.getLeafIcon((Class) value));
                value = SEntity.getLocalizedClassName((Class) value);
            } else {
                setIcon(null);
            }

            return super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);
        }

    }

    private static class ClassCellEditor extends DefaultCellEditor {
        private static final long serialVersionUID = 1L;
        private final JComboBox comboBox;

        /**
         * The combo gets ClassComboRenderer so classes display by localized name while the
         * editor's value stays the Class object.
         */
        ClassCellEditor(JComboBox comboBox) {
            super(comboBox);
            this.comboBox = comboBox;
            this.comboBox.setRenderer(new ClassComboRenderer());
        }

        @Override
        public Component getTableCellEditorComponent(
                JTable table, Object value, boolean isSelected, int row, int column) {
            return super.getTableCellEditorComponent(table, value, isSelected, row, column);
        }

    }

    /**
     * One renderer usable in both lists and tables: String values are swapped for the rule's text
     * for them and then drawn by a private default renderer of the matching kind, while other
     * values pass through unchanged.
     */
    public final static class LocalizedStringRenderer implements
            ListCellRenderer, TableCellRenderer {
        private final DefaultTableCellRenderer tableRenderer =
                new DefaultTableCellRenderer();
        private final DefaultListCellRenderer listRenderer =
                new DefaultListCellRenderer();
        private final Rule rule;

        public LocalizedStringRenderer(final Rule rule) {
            this.rule = rule;
        }

        /**
         * If value is a String, it is localized with the rule
         */
        @Override
        public Component getTableCellRendererComponent(
                JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            if (value instanceof String) {
                value = rule.getString((String) value);
            }
            return tableRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }

        /**
         * If value is a String, it is localized with the rule
         */
        @Override
        public Component getListCellRendererComponent(
                JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            if (value instanceof String) {
                value = rule.getString((String) value);
            }
            return listRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }

    }

}
