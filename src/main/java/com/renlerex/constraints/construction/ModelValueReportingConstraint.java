/*
 * Builds a one-table quantity report for the target model by walking every SEntity and keeping
 * only walls, slabs, windows, doors, beams, spaces and columns. Kept entities are grouped into
 * ClassType buckets keyed by exact runtime class plus SType, with a null type forming its own
 * bucket. Each bucket yields a count row, and wall, slab and space buckets also yield a
 * summed-area row formatted with the unit plugin's area format. Rows are sorted by component name
 * plus type text and loaded into a four-column table with English and Finnish headings. check()
 * does nothing, and buckets build up across report calls until resetChecked() clears them.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.DefaultConstraint;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SType;
import com.renlerex.sae.renlerex.construction.SBeam;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.util.LocalizedString;
import com.renlerex.saf.plugins.unitsettingplugin.AreaFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 *  Target entity: Model
 *
 *  The user is informed of the counts of the objects of
 *  given class types, and of the areas of walls, slabs
 *  and spaces. The data is then printed into a
 *  report table.
 *
 *  Only construction classes (Wall, Slab, Window, Door,
 *  Beam, Space, and Column) can be used.
 */

public class ModelValueReportingConstraint extends DefaultConstraint {
    static final long serialVersionUID = -3250177211583306446L;
    private static LocalizedString constraintName = new LocalizedString("en", "Model Quantity Statistics");
    private static LocalizedString constraintDescription = new LocalizedString("en", "This rule reports quantity information from the model");
    private static LocalizedString reportTableDisplayName = new LocalizedString("en", "Quantity Statistics");
    private static LocalizedString reportTableDescription = new LocalizedString("en", "This table contains some quantity statistics of the model");
    /**
     * Holds the ClassType buckets between calls; being transient, it is null after
     * deserialization, which is why both resetChecked and getReportParameters test for null before
     * use.
     */
    transient HashSet classTypeSet = new HashSet();
    Object[] row = new Object[4];
    /**
     * Scratch counter reset at the start of each bucket's loop, so it carries no value from one
     * bucket to the next.
     */
    transient int number;
    /**
     * Area accumulator used only by the wall branch; slab and space branches sum into the local
     * groupArea instead.
     */
    transient double area;
    transient BigDecimal decimal;

    private static final int VALUECOLUMN = 3;

    //  Finnish translations of the rule texts
    static {
        // Runs once at class load and adds Finnish text to the shared static strings, so every
        // instance sees both languages.
        constraintName.addValue("fi", "Mallin määrätietoja");
        constraintDescription.addValue("fi", "Tämä sääntö näyttää mallin määrätietoja");
        reportTableDisplayName.addValue("fi", "Määrätietoja");
        reportTableDescription.addValue("fi", "Tämä taulukko sisältää joitain mallin määrätietoja");
    }

    //  Sets the default information of the rule
    public ModelValueReportingConstraint() {
        super();
        // Targets the whole Model rather than single entities, matching the empty check() and the
        // model-wide scan in getReportParameters.
        setEntityClass(Model.class);
        setName(constraintName);
        setExplanation(constraintDescription);
        setAuthor("Renlerex, Inc.");
    }

    //  Gives standard version information
    public String getVersion() {
        return "1.2";
    }

    //  Reports the release date of this variation of
    //  the rule
    public String getReleaseDate() {
        return "2003-12-02";
    }

    //  Gives the code associated with the authoring
    //  company
    public String getAuthorTag() {
        return "SOL";
    }

    //  A unique code associated with this constraint
    public String getConstraintUID() {
        return "18";
    }

    /**
     * Empties the buckets so the next report counts from zero; without this, a second report would
     * reuse the buckets built by the first.
     */
    public void resetChecked() {
        if (classTypeSet != null) {
            classTypeSet.clear();
        }
    }

    // Left empty, the quantities are collected in getReportParameters()
    public void check(Entity e) {
    }

    //  This method contains all of the checking logic of
    //  the rule.
    public ConstraintParameter[] getReportParameters() {
        // Recreates the transient set if the rule was deserialized and resetChecked has not run
        // since.
        if (classTypeSet == null) {
            classTypeSet = new HashSet();
        }
        SType type;
        Vector temp = new Vector();
        Model model = getTargetModel();
        // Yields every SEntity in the model; the filter below drops kinds the report does not
        // cover.
        Enumeration enu = model.getEntities(SEntity.class);
        while (enu.hasMoreElements()) {
            SEntity entity = (SEntity) enu.nextElement();
            if (entity instanceof SWall || entity instanceof SSlab || entity instanceof SWindow ||
                    entity instanceof SDoor || entity instanceof SBeam || entity instanceof SSpace ||
                    entity instanceof SColumn) {
                // The type may be null, and null-typed entities of one class share a single
                // bucket.
                type = entity.type.getValue();
                // Linear search for a bucket with the same exact class (equals, not assignability)
                // and either both types null or equal types; for example, two walls of type T and
                // one untyped wall give two buckets with counts 2 and 1.
                Iterator it = classTypeSet.iterator();
                ClassType instance = null;
                while (it.hasNext()) {
                    ClassType group = (ClassType) it.next();
                    if (group.getMyClass().equals(entity.getClass()) && group.getType() == null && type == null) {
                        instance = group;
                        break;
                    }
                    if (group.getMyClass().equals(entity.getClass()) && type != null && group.getType() != null && group.getType().equals(type)) {
                        instance = group;
                        break;
                    }
                }
                // The first entity of an unseen class and type pair opens a new bucket.
                if (instance == null) {
                    instance = new ClassType(entity.getClass(), type);
                    classTypeSet.add(instance);
                }
                // Instances live in a HashSet, so adding the same entity object again on a later
                // call without reset does not raise its count.
                instance.addItem(entity);
            }
        }
        double groupArea;
        // Fetched once from the plugin singleton and reused for every area row of this report.
        AreaFormat format = UnitSettingPlugin.getInstance().getAreaFormat();
        // HashSet iteration order is unspecified, so rows come out in arbitrary order until the
        // sort below.
        Iterator iter = classTypeSet.iterator();
        while (iter.hasNext()) {
            ClassType group = (ClassType) iter.next();
            // Buckets hold concrete runtime classes, so isAssignableFrom also routes subclasses of
            // SWall into this branch.
            if (SWall.class.isAssignableFrom(group.getMyClass())) {
                Iterator it = group.instances.iterator();
                number = 0;
                area = 0d;
                while (it.hasNext()) {
                    SWall wall = (SWall) it.next();
                    number++;
                    // Areas are summed as raw doubles; unit conversion and text formatting happen
                    // only once, when the row is built.
                    area += wall.area.getDoubleValue();
                }
                // Each row needs its own array because the Vector keeps references; reusing one
                // array would make every stored row show the last values written.
                Object[] row = new Object[4];
                row[0] = SEntity.getLocalizedClassName(SWall.class);
                if (group.getType() == null) {
                    // An untyped bucket shows a single space in the type column, which also feeds
                    // the sort key.
                    row[1] = " ";
                } else {
                    row[1] = group.getType().code.getStringValue();
                }
                // The quantity column holds a lower-cased localized label, so area and count rows
                // of one bucket differ only here and in the value column.
                row[2] = CCRes.res.getString("AREA").toLowerCase();
                row[3] = format.format(area);
                temp.add(row);
                // A fresh array again, since the area row just added must keep its contents.
                row = new Object[4];
                row[0] = SEntity.getLocalizedClassName(SWall.class);
                if (group.getType() == null) {
                    row[1] = " ";
                } else {
                    row[1] = group.getType().code.getStringValue();
                }
                row[2] = CCRes.res.getString("COUNT").toLowerCase();
                // The count is rendered as text followed by the localized piece unit, for example
                // 3 walls give "3 " plus that unit string.
                row[3] = new Integer(number) + " " + CCRes.res.getString("PCS");
                temp.add(row);
            } else if (SSlab.class.isAssignableFrom(group.getMyClass())) {
                // Slabs follow the wall pattern but accumulate into groupArea, giving the same
                // area-then-count row pair.
                Iterator it = group.instances.iterator();
                number = 0;
                groupArea = 0d;
                while (it.hasNext()) {
                    SSlab slab = (SSlab) it.next();
                    number++;
                    groupArea += slab.area.getDoubleValue();
                }
                Object[] row = new Object[4];
                row[0] = SEntity.getLocalizedClassName(SSlab.class);
                if (group.getType() == null) {
                    row[1] = " ";
                } else {
                    row[1] = group.getType().code.getStringValue();
                }
                row[2] = CCRes.res.getString("AREA").toLowerCase();
                row[3] = format.format(groupArea);
                temp.add(row);
                row = new Object[4];
                row[0] = SEntity.getLocalizedClassName(SSlab.class);
                if (group.getType() == null) {
                    row[1] = " ";
                } else {
                    row[1] = group.getType().code.getStringValue();
                }
                row[2] = CCRes.res.getString("COUNT").toLowerCase();
                row[3] = new Integer(number) + " " + CCRes.res.getString("PCS");
                temp.add(row);
            } else if (SWindow.class.isAssignableFrom(group.getMyClass())) {
                // Windows, doors, columns and beams carry no area here, so each of their buckets
                // yields only a count row.
                Iterator it = group.instances.iterator();
                number = 0;
                // The loop only counts elements; the cast checks that each element is a window.
                while (it.hasNext()) {
                    SWindow window = (SWindow) it.next();
                    number++;
                }
                Object[] row = new Object[4];
                row[0] = SEntity.getLocalizedClassName(SWindow.class);
                if (group.getType() == null) {
                    row[1] = " ";
                } else {
                    row[1] = group.getType().code.getStringValue();
                }
                row[2] = CCRes.res.getString("COUNT").toLowerCase();
                row[3] = new Integer(number) + " " + CCRes.res.getString("PCS");
                temp.add(row);
            } else if (SDoor.class.isAssignableFrom(group.getMyClass())) {
                Iterator it = group.instances.iterator();
                number = 0;
                while (it.hasNext()) {
                    SDoor door = (SDoor) it.next();
                    number++;
                }
                Object[] row = new Object[4];
                row[0] = SEntity.getLocalizedClassName(SDoor.class);
                if (group.getType() == null) {
                    row[1] = " ";
                } else {
                    row[1] = group.getType().code.getStringValue();
                }
                row[2] = CCRes.res.getString("COUNT").toLowerCase();
                row[3] = new Integer(number) + " " + CCRes.res.getString("PCS");
                temp.add(row);
            } else if (SColumn.class.isAssignableFrom(group.getMyClass())) {

                Iterator it = group.instances.iterator();
                number = 0;
                while (it.hasNext()) {
                    SColumn column = (SColumn) it.next();
                    number++;
                }
                Object[] row = new Object[4];
                row[0] = SEntity.getLocalizedClassName(SColumn.class);
                if (group.getType() == null) {
                    row[1] = " ";
                } else {
                    row[1] = group.getType().code.getStringValue();
                }
                row[2] = CCRes.res.getString("COUNT").toLowerCase();
                row[3] = new Integer(number) + " " + CCRes.res.getString("PCS");
                temp.add(row);
            } else if (SBeam.class.isAssignableFrom(group.getMyClass())) {
                Iterator it = group.instances.iterator();
                number = 0;
                while (it.hasNext()) {
                    SBeam beam = (SBeam) it.next();
                    number++;
                }
                Object[] row = new Object[4];
                row[0] = SEntity.getLocalizedClassName(SBeam.class);
                if (group.getType() == null) {
                    row[1] = " ";
                } else {
                    row[1] = group.getType().code.getStringValue();
                }
                row[2] = CCRes.res.getString("COUNT").toLowerCase();
                row[3] = new Integer(number) + " " + CCRes.res.getString("PCS");
                temp.add(row);
            } else if (SSpace.class.isAssignableFrom(group.getMyClass())) {
                // Spaces, like walls and slabs, yield an area row followed by a count row.
                Iterator it = group.instances.iterator();
                number = 0;
                groupArea = 0d;
                while (it.hasNext()) {
                    SSpace space = (SSpace) it.next();
                    number++;
                    groupArea += space.area.getDoubleValue();
                }
                Object[] row = new Object[4];
                row[0] = SEntity.getLocalizedClassName(SSpace.class);
                if (group.getType() == null) {
                    row[1] = " ";
                } else {
                    row[1] = group.getType().code.getStringValue();
                }
                row[2] = CCRes.res.getString("AREA").toLowerCase();
                row[3] = format.format(groupArea);
                temp.add(row);
                row = new Object[4];
                row[0] = SEntity.getLocalizedClassName(SSpace.class);
                if (group.getType() == null) {
                    row[1] = " ";
                } else {
                    row[1] = group.getType().code.getStringValue();
                }
                row[2] = CCRes.res.getString("COUNT").toLowerCase();
                row[3] = new Integer(number) + " " + CCRes.res.getString("PCS");
                temp.add(row);
            }
        }

        // Collects the rows into an array so they can be sorted before being copied into the
        // table.
        Object[] array = temp.toArray(new Object[0]);
        // Arrays.sort on objects is a stable merge sort, so the area and count rows of one bucket,
        // which compare equal, keep their area-then-count order.
        Arrays.sort(array, new StringComparator());
        LocalizedString name1 = new LocalizedString("en", "Component");
        LocalizedString name2 = new LocalizedString("en", "Type");
        LocalizedString name3 = new LocalizedString("en", "Quantity");
        LocalizedString name4 = new LocalizedString("en", "Value");
        name1.addValue("fi", "Komponentti");
        name2.addValue("fi", "Tyyppi");
        name3.addValue("fi", "Määrä");
        name4.addValue("fi", "Arvo");
        LocalizedString[] names = new LocalizedString[]{name1, name2, name3, name4};
        // Copies into a rectangular four-column array as the table model expects; every row built
        // above has exactly four cells.
        Object[][] rows = new Object[temp.size()][4];
        for (int i = 0; i < array.length; i++) {
            Object[] rowObjects = (Object[]) array[i];
            for (int j = 0; j < rowObjects.length; j++) {
                rows[i][j] = rowObjects[j];
            }
        }
        // The row count passed here matches the number of rows in the data set on the next line.
        DefaultTableParameterModel modelTable = new DefaultTableParameterModel(names, temp.size());
        modelTable.setDataVector(rows, names);
        // Wraps the model in a single table parameter, which is the only element of the returned
        // array.
        TableParameter table = new TableParameter(" ", reportTableDisplayName, reportTableDescription, modelTable);
        ConstraintParameter[] returnArray = new ConstraintParameter[1];
        returnArray[0] = table;
        return returnArray;
    }

    /**
     * Grouping key and member set for one bucket: an entity class, a possibly null SType, and the
     * entities collected for that pair.
     */
    class ClassType {
        Class myClass;
        SType myType;
        HashSet instances = new HashSet();

        ClassType(Class clazzis, SType typeis) {
            myClass = clazzis;
            myType = typeis;
        }

        void addItem(SEntity item) {
            instances.add(item);
        }

        Class getMyClass() {
            return myClass;
        }

        SType getType() {
            return myType;
        }
    }

    /**
     * Orders report rows by the text of their first two cells, component name followed by type
     * code.
     */
    public class StringComparator implements Comparator {
        public StringComparator() {
        }

        public int compare(Object obj1, Object obj2) {
            String string1 = "";
            String string2 = "";
            // Arguments that are not both arrays compare as two empty strings and so count as
            // equal.
            if (obj1 instanceof Object[] && obj2 instanceof Object[]) {
                Object[] object1 = (Object[]) obj1;
                Object[] object2 = (Object[]) obj2;
                // Concatenating name and type groups rows by component; an untyped bucket's single
                // space sorts before type codes that start with a letter or digit, so "Wall "
                // precedes "WallW1".
                string1 = (String) object1[0] + (String) object1[1];
                string2 = (String) object2[0] + (String) object2[1];
            }
            return string1.compareTo(string2);
        }
    }
}
