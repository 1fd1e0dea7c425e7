package com.renlerex.rules.accessibility;

import com.renlerex.constraints.construction.ConstraintUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.GeometryFactory;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.PolygonBrep;
import com.renlerex.sae.geometry.SolidOperation;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.sai.pmi.IComponent;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.media.j3d.GeometryArray;
import javax.vecmath.Point3d;

/**
 * Collection of common methods used by the Accessibility rules.
 */
public class AccessibityRuleUtils {

    private static ResourceBundle res;

    /**
     * Gets a localized string from the resource bundle.
     */
    public static String getString(String key) {
        // The bundle is loaded on the first call with the default locale at that moment. Later
        // locale changes do not reload it, and a missing key throws MissingResourceException.
        if (res == null) {
            res = ResourceBundle.getBundle("com.renlerex.rules.accessibility.res.AccessibityRuleUtils", Locale.getDefault(),
                    AccessibityRuleUtils.class.getClassLoader());
        }
        return res.getString(key);
    }

    /**
     * Checks if the classification can be found for all entities of the constraint.
     */
    public static void checkClassification(Constraint constraint, Classification classification) {
        SModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
        EntityFilterInterface filter = constraint.getEntityFilter();
        // A constraint without a filter checks every entity matched by the classification filter.
        if (filter == null) {
            filter = Utils.ACCEPT_ALL_FILTER;
        }
        // Without an open model or a classification, no problems are reported.
        if (model != null && classification != null) {
            Enumeration<SEntity> enu = model.getEntities(SEntity.class, classification.getFilter());
            while (enu.hasMoreElements()) {
                SEntity entity = enu.nextElement();
                if (filter.accept(entity) && classification.getClassification(entity) == null) {
                    String type = entity.getType(true);
                    Object[] args = {classification.getLocalizedName(), type};
                    ProblemCategory category = ConstraintUtils.getInadequateInformationCategory(constraint);
                    // All entities missing this classification share one sub-category. Problem
                    // keys add the entity type to that sub-category key.
                    String subCatKey = "MISSING_CLASSIFICATION" + classification.getName();
                    ProblemCategory subCat = constraint.getSubCategory("MISSING_CLASSIFICATION" + classification.getName(), category);
                    subCat.setName(MessageFormat.format(getString("MISSING_CLASSIFICATION_SUB_CATEGORY_NAME"), args));
                    Problem problem = constraint.createProblem(subCatKey + type, IssueSeverity.MINOR);
                    problem.setGeneratedComment(MessageFormat.format(getString("MISSING_CLASSIFICATION_PROBLEM_DESCRIPTION"), args));
                    problem.setName(type);
                    problem.addEntity(entity);
                    subCat.addIssue(problem);
                }
            }
        }
    }

    /**
     * Returns an empty string if classification is present, otherwise generates a comment.
     * Deprecated; use checkClassification() instead.
     */
    @SuppressWarnings("deprecation")
    @Deprecated
    public static String getClassificationMissingComment(String classificationKey) {
        Classification classification = ClassificationPlugin.getInstance().getClassification(classificationKey);
        return classification != null ? "" : MessageFormat.format(getString("MISSING_CLASSICATION"), classificationKey);
    }

    /**
     * Checks if the table has all parameters set.
     */
    public static void checkTableContent(Constraint constraint, TableParameter parameter) {
        checkTableContent(constraint, parameter, null);
    }

    /**
     * Checks if the table has all required parameters set.
     * 
     * @param required Optional array telling with true and false which values need to be present. The column
     * 'required[0]' tells for all rows if it is required or not and so on. If null, all columns are required.
     */
    public static void checkTableContent(Constraint constraint, TableParameter parameter, boolean[] required) {
        // If required is not null, it must have at least as many entries as the table has columns.
        DefaultTableParameterModel tableModel = parameter.getTableModel();
        ArrayList missingColumns = new ArrayList();
        for (int row = 0; row < tableModel.getRowCount(); row++) {
            // The list is reused for each row and later holds column names instead of indices.
            missingColumns.clear();
            for (int column = 0; column < tableModel.getColumnCount(); column++) {
                if ((required == null || required[column])
                        && tableModel.getValueAt(row, column) == null) {
                    missingColumns.add(new Integer(column));
                }
            }
            if (!missingColumns.isEmpty()) {
                ProblemCategory category = ConstraintUtils.getInadequateInformationCategory(constraint);
                ProblemCategory subCat = constraint.getSubCategory(parameter.getNameID(), category);
                subCat.setName(getString("MISSING_PARAMETER_SUB_CATEGORY_NAME"));
                // Add an issue row by row
                Object rowName = tableModel.getValueAt(row, 0);
                if (rowName == null) {
                    rowName = Integer.toString(row + 1);
                }
                Problem problem = constraint.createProblem(parameter.getNameID() + rowName, IssueSeverity.MINOR);
                problem.setName(MessageFormat.format(getString("MISSING_TABLE_PARAMETER_PROBLEM_NAME"), parameter.getName(),
                        rowName));
                // The sorter key is the negated row index, for example -3 for row 3.
                problem.setSorterKey(new Integer(-row));
                subCat.addIssue(problem);
                // The problem is attached to the current model as a whole, not to a model element.
                problem.addEntity((Entity) ProductModelHandlingPlugin.getInstance().getCurrentModel());
                // Indices are replaced in place by column names so collectionToString lists names.
                ListIterator iter = missingColumns.listIterator();
                while (iter.hasNext()) {
                    int missingColumn = ((Integer) iter.next()).intValue();
                    iter.set(tableModel.getColumnName(missingColumn));
                }
                String columnNames = ConstraintUtils.collectionToString(missingColumns, false);
                String pattern = getString("MISSING_TABLE_PARAMETER_PROBLEM_DESCRIPTION");
                problem.setGeneratedComment(MessageFormat.format(pattern, parameter.getName(), columnNames, rowName));
            }
        }
    }

    static EntityFilterInterface getFilter(Class defaultClass, String classificationName, String classificationString) {
        return new ClassAndClassicationFilter(defaultClass, classificationName, classificationString);
    }

    /**
     * The filter evaluates true if the given classification's value starts with a given string (ignoring case). If
     * the classification is not defined for the entity, it evaluates true if the entity is of the given class.
     */
    private static class ClassAndClassicationFilter implements EntityFilterInterface {

        private static final long serialVersionUID = 1L;
        private final Classification classification;
        private final Class defaultClass;
        private final String classificationString;

        private ClassAndClassicationFilter(Class defaultClass, String classificationName, String classificationString) {
            this.defaultClass = defaultClass;
            classification = ClassificationPlugin.getInstance().getClassification(classificationName);
            // The prefix is lowercased once here, and the entity's value is lowercased in accept,
            // so matching ignores case. A null classificationString throws here.
            this.classificationString = classificationString.toLowerCase();
        }

        @Override
        public boolean accept(Entity entity) {
            String s = classification != null ? classification.getClassification(entity) : null;
            // A classified entity is judged only by the prefix, so an entity of defaultClass whose
            // value does not match is rejected.
            if (s != null) {
                // there is a classification
                s = s.toLowerCase();
                return s.startsWith(classificationString);
            }
            if (defaultClass.isInstance(entity)) {
                return true;
            }
            return false;
        }

    }

    /**
     * Returns the smallest distance greater than 200 between the free boundary points of the two halves of the
     * bounding box along the route. Route intersecting components are added to _intersecting_.
     */
    static double getClearDistance(Point[] route, Point[] mbb, HashSet obstacles, boolean longDirection, Collection intersecting) {
        double minDistSqr = Double.MAX_VALUE;
        Point[] half1 = getHalfBoundingBox(mbb, true, longDirection);
        Point[] half2 = getHalfBoundingBox(mbb, false, longDirection);
        // among boundary points of clear area, find partial free sides
        ArrayList<Point3d> list1 = new ArrayList(), list2 = new ArrayList();
        for (Iterator iter = obstacles.iterator(); iter.hasNext();) {
            IComponent obstacle = (IComponent) iter.next();
            // calculate the intersection points of the routeBrep and half that side
            Point3d[] point3ds = intersectionPoints(route, half1, obstacle);
            // Indices 0 and 1 of the first half and 2 and 3 of the second half are the original
            // box corners in every branch of getHalfBoundingBox, so an unobstructed half
            // contributes its outer edge.
            if (point3ds == null) {
                list1.add(half1[0]);
                list1.add(half1[1]);
            } else {
                // An obstacle is added once per half it hits, so the same component can be added
                // to intersecting twice.
                intersecting.add(obstacle);
                for (int i = 0; i < point3ds.length; i++) {
                    list1.add(point3ds[i]);
                }
            }
            // and same for the other side
            point3ds = intersectionPoints(route, half2, obstacle);
            if (point3ds == null) {
                list2.add(half2[2]);
                list2.add(half2[3]);
            } else {
                intersecting.add(obstacle);
                for (int i = 0; i < point3ds.length; i++) {
                    list2.add(point3ds[i]);
                }
            }
        }
        for (Point3d point1 : list1) {
            for (Point3d point2 : list2) {
                // only distances over 200 are taken into account
                double dot = GeomUtils2D.lengthSquared(point1, point2);
                // Squared lengths are compared against 200 squared to avoid a square root per
                // pair. For example, points 150 apart give 22500 and are ignored, while points 250
                // apart give 62500 and the result becomes 250.
                if (dot > 200 * 200) {
                    minDistSqr = Math.min(minDistSqr, dot);
                }
            }
        }
        return Math.sqrt(minDistSqr);
    }

    /**
     * Returns one half of the bounding box as four corner points.
     * 
     * @param mbb mbb
     * @param side selects which of the two halves is returned
     * @param splitShort if true, the box is split in the other direction
     * @return the half.
     */
    private static Point[] getHalfBoundingBox(Point[] mbb, boolean side, boolean splitShort) {
        Point[] half = {new Point(), new Point(), new Point(), new Point()};
        // The mbb corners are expected in order around the box, so 0-1 and 1-2 are adjacent edges.
        // For (0,0), (100,0), (100,400), (0,400), edge 0-1 is shorter (10000 < 160000), and the
        // first half is (0,0), (100,0), (100,200), (0,200).
        boolean shortIs0to1 = mbb[0].distanceSquared(mbb[1]) < mbb[1].distanceSquared(mbb[2]);
        if (splitShort) {
            // swap the split direction, before interpolating.
            shortIs0to1 = !shortIs0to1;
        }
        // Each half keeps one original short edge and is cut at the midpoints of the two long
        // edges.
        if (shortIs0to1) {
            // short side is 0 - 1 and 3 - 2
            if (side) {
                half[0].set(mbb[0]);
                half[1].set(mbb[1]);
                half[2].interpolate(mbb[1], mbb[2], 0.5);
                half[3].interpolate(mbb[3], mbb[0], 0.5);
            } else {
                half[0].interpolate(mbb[3], mbb[0], 0.5);
                half[1].interpolate(mbb[1], mbb[2], 0.5);
                half[2].set(mbb[2]);
                half[3].set(mbb[3]);
            }
        } else {
            // short side is 1 - 2 and 0 - 3
            if (side) {
                half[0].set(mbb[1]);
                half[1].set(mbb[2]);
                half[2].interpolate(mbb[3], mbb[2], 0.5);
                half[3].interpolate(mbb[0], mbb[1], 0.5);
            } else {
                half[0].interpolate(mbb[3], mbb[2], 0.5);
                half[1].interpolate(mbb[0], mbb[1], 0.5);
                half[2].set(mbb[0]);
                half[3].set(mbb[3]);
            }
        }
        return half;
    }

    /**
     * Returns the points of the extrusion of _profile_ along _route_, intersected by the obstacle. Returns _null_ if
     * the obstacle did not intersect.
     */
    private static Point3d[] intersectionPoints(Point[] route, Point[] profile, IComponent obstacle) {
        Point3d[] point3ds = null;
        PolygonBrep pb2 = new PolygonBrep((SEntity) obstacle);
        // An obstacle without boundary points is never intersected and always yields null.
        if (pb2.getNumberOfPoints() > 0) {
            GeometryArray geometryArray = GeometryFactory.getInstance().createExtrusion(profile, Collections.EMPTY_LIST, route);
            PolygonBrep pb1 = new PolygonBrep(geometryArray, null);
            PolygonBrep s = SolidOperation.intersection(pb1, new PolygonBrep[]{pb2});
            point3ds = getPoints(s);
            // Three or fewer points are not treated as an intersection, so the obstacle is handled
            // like a free side.
            if (point3ds != null && point3ds.length <= 3) {
                // too few points to count as an intersection
                point3ds = null;
            }
        }
        return point3ds;
    }

    /** Returns the points of the shape. */
    static Point3d[] getPoints(PolygonBrep shape) {
        return shape.getPoints();
    }
}
