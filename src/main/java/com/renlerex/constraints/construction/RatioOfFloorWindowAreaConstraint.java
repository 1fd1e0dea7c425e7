/*
 * Checks, for each space, whether the light-opening area of its windows, curtain walls and
 * qualifying doors, divided by its floor area, stays between a minimum and a maximum ratio. accept
 * filters out space groups and spaces that match the skipped spaces table. preCheck sets a flag
 * that check later reads. check collects the openings and sums each one's light area. That area
 * comes from a property, then from the light opening area table, and falls back to the glass area
 * left after the frame is deducted. The rounded ratio is then compared with both limits and
 * problems are reported. readObject rebuilds parameters and table layouts saved in older forms,
 * initUiComponents wires the table editors, and convertDataSourceSolution copies imported rows
 * into either table.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.ClassificationParameter;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.LengthMeasureParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.PropertyParameter;
import com.renlerex.sae.greenox.PropertyParameterSettingPanel;
import com.renlerex.sae.greenox.RatioParameter;
import com.renlerex.sae.greenox.RealParameter;
import com.renlerex.sae.greenox.RealParameterSettingPanel;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.SContainsReferenced;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SCurtainWall;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.checkingplugin.rule.problems.ProblemFactory;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceSolution;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.saf.plugins.unitsettingplugin.AreaFormat;
import com.renlerex.saf.plugins.unitsettingplugin.AreaUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.LengthUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.PercentFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.saf.plugins.visualizationplugin.tasks.ComponentVisualizationTask;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.table.TableCellEditor;

/**
 * The purpose of this Constraint is to check if the ratio of Spaces' windows's total area to their
 * floor area is within acceptable limits. The ratio is calculated for all Spaces independently,
 * i.e. no attempt is made to make sure a single window is not added to more than one Space.
 */
@ExtensionInterface
final public class RatioOfFloorWindowAreaConstraint extends DefaultRule implements EntityFilterInterface {
    static final long serialVersionUID = 3340943455375482506L;

    /**
     * Optional space classification. Its values are matched against column 0 of the skipped spaces
     * table in accept, and preCheck requires it only when that column holds a real classification
     * name.
     */
    private ClassificationParameter rpClassification;
    /**
     * Optional window and door classification. When it is set, getLightOpeningArea matches the
     * entity's value under it against column 0 of the light opening area table; otherwise the
     * entity's type is matched.
     */
    private ClassificationParameter rpWindowDoorClassification;
    /**
     * Lower and upper limits compared with the rounded light-to-floor ratio in check. They are
     * edited with percent panels and compared directly with a fraction, so they hold fractions of
     * the floor area.
     */
    private RealParameter cpMinRatio;
    private RealParameter cpMaxRatio;
    /**
     * Rows of classification, space type, space name and space number; a space matching any row is
     * filtered out by accept.
     */
    private TableParameter cpSkippedSpaces;
    /**
     * Rows of opening classification, width, height and light area. An opening whose
     * classification, width and height all match a row takes that row's area.
     */
    private TableParameter cpLightOpeningAreaTable;
    /**
     * Frame width deducted along the whole perimeter of windows and curtain walls in getGlassArea,
     * which is the fallback when no light area is found.
     */
    private LengthMeasureParameter cpDefaultFrameWidth;
    /**
     * Optional property read before the table by getLightOpeningArea. An area or plain number is
     * used directly, and a percent is applied to the opening's gross area.
     */
    private PropertyParameter cpCheckedPropertyLightOpeningArea;

    /**
     * Column order the code indexes by: accept passes columns 0 to 3, while preCheck,
     * convertDataSourceSolution and SkippedSpacesPanel all treat column 0 as the classification.
     */
    private static final String[] skippedSpaceColumnIds = new String[]{"spaceClassi", "spaceType", "spaceName",
            "spaceNumber"};
    /**
     * Indices fixed by this order are 0 classification, 1 width, 2 height and 3 area.
     * getLightOpeningArea, initUiComponents and the column swap in readObject all depend on it.
     */
    private static final String[] lightOpeningColumnIds = new String[]{"classificationName", "width", "height",
            "area"};

    /**
     * Set by preCheck and read by check, so preCheck has to run before spaces are checked. Being
     * transient, it is false after deserialization until preCheck runs again.
     */
    transient boolean skippedSpacesActive = false;

    /**
     * Category sorter keys; the four distinct values give the four problem categories a fixed
     * relative order.
     */
    private static final Double smallRatioSorterKey = new Double(30);
    private static final Double noLightAreaSorterKey = new Double(50);
    private static final Double wrongLightAreaSorterKey = new Double(40);
    private static final Double largeRatioSorterKey = new Double(20);

    /**
     * Creates all eight parameters. Both classifications are optional so the rule can run without
     * them, and the two tables are tied to their data source requirements, which readObject
     * applies again after loading.
     */
    public RatioOfFloorWindowAreaConstraint() {
        cpMinRatio = new RealParameter(this, "minRatio");
        cpMaxRatio = new RealParameter(this, "maxRatio");
        cpSkippedSpaces = new TableParameter(this, "skippedSpaces", skippedSpaceColumnIds);
        cpLightOpeningAreaTable = new TableParameter(this, "lightOpeningArea", lightOpeningColumnIds);
        cpDefaultFrameWidth = new LengthMeasureParameter(this, "defaultFrameWidth");
        cpCheckedPropertyLightOpeningArea = new PropertyParameter(this, "cpCheckedPropertyLightOpeningArea");
        rpClassification = new ClassificationParameter(this, "rpClassification");
        rpClassification.setOptional(true);
        rpWindowDoorClassification = new ClassificationParameter(this, "rpWindowDoorClassification");
        rpWindowDoorClassification.setOptional(true);
        cpLightOpeningAreaTable.setDataSourceRequirement(DataSourceRequirements.LIGHT_OPENING_AREAS);
        cpSkippedSpaces.setDataSourceRequirement(DataSourceRequirements.IGNORED_SPACES);
    }

    /**
     * Only spaces are checked; windows, doors and curtain walls are reached through each space
     * inside check.
     */
    protected Class<?> getCheckedClass() {
        return SSpace.class;
    }

    /**
     * @param entity the entity to be considered for checking.
     * @return true if the SSpace is not a SpaceGroup and does not match any row in the skipped
     * spaces table parameter.
     */
    @Override
    public boolean accept(Entity entity) {
        // Space groups are never checked. getMatchingRow returns -1 when no skipped spaces row
        // matches, with columns 0 to 3 passed as the classification, type, name and number
        // columns.
        return !((SSpace) entity).isSpaceGroup() && ConstraintUtils.getMatchingRow(rpClassification.getClassification(), (SSpace) entity,
                cpSkippedSpaces.getTableModel(), 0, 1, 2, 3, false) == -1;
    }

    /**
     * Returning this makes accept the filter applied to candidate entities.
     */
    @Override
    public EntityFilterInterface getEntityFilter() {
        return this;
    }

    /**
     * Reads the stored fields by name so that objects saved with older field sets still load. Any
     * parameter missing from the stream is created fresh, and older table layouts are rebuilt in
     * the current column order.
     */
    private void readObject(java.io.ObjectInputStream pIn) {
        try {
            ObjectInputStream.GetField origFields = pIn.readFields();
            RatioParameter oldRatioParameter = null;

            // An older single ratio parameter is dropped from the control parameters. Its value
            // seeds cpMinRatio only when no stored cpMinRatio exists.
            if (origFields.getObjectStreamClass().getField("ratio") != null) {
                oldRatioParameter = (RatioParameter) origFields.get("ratio", null);
                if (oldRatioParameter != null) {
                    removeControlParameter(oldRatioParameter);
                }
            }

            /*
             * RealParameter for min ratio
             */
            cpMinRatio = (RealParameter) origFields.get("cpMinRatio", null);
            if (cpMinRatio == null) {
                cpMinRatio = new RealParameter(this, "minRatio");
                if (oldRatioParameter != null) {
                    cpMinRatio.setValue(oldRatioParameter.getValue());
                }
            }

            /*
             * Property used for the light opening area
             */
            cpCheckedPropertyLightOpeningArea = (PropertyParameter) origFields.get("cpCheckedPropertyLightOpeningArea", null);
            if (cpCheckedPropertyLightOpeningArea == null) {
                cpCheckedPropertyLightOpeningArea = new PropertyParameter(this, "cpCheckedPropertyLightOpeningArea");
            }

            /*
             * The classificationis used for space classifications
             */
            rpClassification = (ClassificationParameter) origFields.get("rpClassification", null);
            if (rpClassification == null) {
                rpClassification = new ClassificationParameter(this, "rpClassification");
            }
            // Reapplied whether the parameter was read or created, so it is optional in both
            // cases; the same holds for the window and door classification below.
            rpClassification.setOptional(true);

            /*
             * The classification is used for window and door classifications
             */
            rpWindowDoorClassification = (ClassificationParameter) origFields.get("rpWindowDoorClassification", null);
            if (rpWindowDoorClassification == null) {
                rpWindowDoorClassification = new ClassificationParameter(this, "rpWindowDoorClassification");
            }
            rpWindowDoorClassification.setOptional(true);

            /*
             * RealParameter for max Ratio
             */
            cpMaxRatio = (RealParameter) origFields.get("cpMaxRatio", null);
            if (cpMaxRatio == null) {
                cpMaxRatio = new RealParameter(this, "maxRatio");
            }

            /*
             * Older skipped spaces tables with fewer than four columns are converted to the
             * current model, with "*" in the new classification column.
             */
            cpSkippedSpaces = (TableParameter) origFields.get("cpSkippedSpaces", null);
            if (cpSkippedSpaces == null) {
                cpSkippedSpaces = new TableParameter(this, "skippedSpaces", skippedSpaceColumnIds);
            } else {
                // A table with fewer than four columns lacks the leading classification column.
                // For example, old row [Storage, Store, 12] becomes [*, Storage, Store, 12], and
                // an old one-column row [Storage] becomes [*, Storage]. "*" is the same
                // placeholder preCheck ignores when deciding whether classification matching is
                // active.
                if (cpSkippedSpaces.getTableModel().getColumnCount() < 4) {
                    List<Vector<Object>> rowContents = new ArrayList<>();
                    DefaultTableParameterModel oldModel = cpSkippedSpaces.getTableModel();
                    for (int i = 0; i < cpSkippedSpaces.getTableModel().getRowCount(); i++) {
                        Vector<Object> rowV = new Vector<>();
                        rowV.add(0, "*");
                        rowV.add(1, oldModel.getValueAt(i, 0));
                        if (oldModel.getColumnCount() > 1) {
                            rowV.add(2, oldModel.getValueAt(i, 1));
                            rowV.add(3, oldModel.getValueAt(i, 2));
                        }
                        rowContents.add(rowV);
                    }
                    // The old parameter is removed before a new one with the current column ids is
                    // created, so it does not stay among the control parameters.
                    removeControlParameter(cpSkippedSpaces);
                    cpSkippedSpaces = new TableParameter(this, "skippedSpaces", skippedSpaceColumnIds);
                    DefaultTableParameterModel newModel = cpSkippedSpaces.getTableModel();
                    for (int i = 0; i < rowContents.size(); i++) {
                        newModel.addRow(rowContents.get(i));
                    }
                }
            }

            /*
             * LengthMeasureParameter for frame width
             */
            if (origFields.getObjectStreamClass().getField("cpDefaultFrameWidth") != null) {
                cpDefaultFrameWidth = (LengthMeasureParameter) origFields.get("cpDefaultFrameWidth", null);
            }
            if (cpDefaultFrameWidth == null) {
                cpDefaultFrameWidth = new LengthMeasureParameter(this, "defaultFrameWidth");
            }

            /*
             * TableParamter for lightopening areas. Older tables without column ids, or with the
             * height column before the width column, are converted to the current column order.
             */
            cpLightOpeningAreaTable = (TableParameter) origFields.get("cpLightOpeningAreaTable", null);
            if (cpLightOpeningAreaTable == null) {
                cpLightOpeningAreaTable = new TableParameter(this, "lightOpeningArea", lightOpeningColumnIds);
            } else {
                String[] columnIDs = cpLightOpeningAreaTable.getColumnIDs();
                // Without column ids, the stored data vector is moved unchanged into a new
                // parameter that carries the current ids.
                if (columnIDs == null) {
                    Vector tableData = cpLightOpeningAreaTable.getTableModel().getDataVector();
                    cpLightOpeningAreaTable = new TableParameter(this, "lightOpeningArea", lightOpeningColumnIds);
                    cpLightOpeningAreaTable.getTableModel().setDataVector(tableData);
                } else if (columnIDs.length == 4 && "height".equals(columnIDs[1])) {
                    Vector oldTableData = cpLightOpeningAreaTable.getTableModel().getDataVector();
                    removeControlParameter(cpLightOpeningAreaTable);
                    cpLightOpeningAreaTable = new TableParameter(this, "lightOpeningArea", lightOpeningColumnIds);
                    Vector<Vector> newTableData = new Vector<>(oldTableData.size());
                    for (int i = 0; i < oldTableData.size(); i++) {
                        Vector oldRow = (Vector) oldTableData.get(i);
                        Vector<Object> newRow = new Vector<>(lightOpeningColumnIds.length);
                        newRow.add(oldRow.get(0));
                        newRow.add(oldRow.get(2)); // width
                        newRow.add(oldRow.get(1)); // height
                        newRow.add(oldRow.get(3));
                        newTableData.add(newRow);
                    }
                    cpLightOpeningAreaTable.getTableModel().setDataVector(newTableData);
                }
            }
            // Reapplied because a deserialized or rebuilt parameter must carry the same data
            // source requirements as one built by the constructor.
            cpLightOpeningAreaTable.setDataSourceRequirement(DataSourceRequirements.LIGHT_OPENING_AREAS);
            cpSkippedSpaces.setDataSourceRequirement(DataSourceRequirements.IGNORED_SPACES);
        } catch (Throwable e) {
            // Any failure, checked or not, leaves readObject unchanged even though the method
            // declares no exceptions.
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns the user input parameters for this Constraint
     *
     * @return The user input parameters for this Constraint
     */
    @Override
    public ConstraintParameter[] getControlParameters() {
        // All eight parameters are returned, including both optional classifications.
        return new ConstraintParameter[]{rpClassification, cpMinRatio, cpMaxRatio, cpSkippedSpaces,
                cpDefaultFrameWidth, cpCheckedPropertyLightOpeningArea, rpWindowDoorClassification,
                cpLightOpeningAreaTable};
    }

    /**
     * Ratios are edited through percent panels. The property panel offers only area quantities,
     * although getLightOpeningArea also accepts percent and plain number quantities.
     */
    protected void initUiComponents() {
        final PercentFormat formatter = UnitSettingPlugin.getInstance().getPercentFormat();
        // Customize the input parameters
        final RealParameterSettingPanel minRatioPanel = new RealParameterSettingPanel(cpMinRatio, formatter);
        final RealParameterSettingPanel maxRatioPanel = new RealParameterSettingPanel(cpMaxRatio, formatter);
        @SuppressWarnings("unchecked") final PropertyParameterSettingPanel propertyParameterSettingPanel = (PropertyParameterSettingPanel) cpCheckedPropertyLightOpeningArea.getSettingParameterPanel();
        propertyParameterSettingPanel.setQuantityTypes(new Class[]{AreaFormat.class});

        cpMinRatio.setSettingParameterPanel(minRatioPanel);
        cpMaxRatio.setSettingParameterPanel(maxRatioPanel);

        /*
         * Add editors and renderers
         */
        cpLightOpeningAreaTable.getTableModel().setColumnClass(0, Classification.class);
        // Width and height columns get length renderers and editors, area gets an area one, and
        // classification cells use the window and door classification editor.
        cpLightOpeningAreaTable.getTableModel().setColumnClass(2, LengthFormat.class);
        cpLightOpeningAreaTable.getTableModel().setColumnClass(1, LengthFormat.class);
        cpLightOpeningAreaTable.getTableModel().setColumnClass(3, AreaFormat.class);
        cpLightOpeningAreaTable.getTable().setDefaultEditor(Classification.class, rpWindowDoorClassification.getClassificationTableCellEditor());

        // Each skipped spaces column gets its own marker class because JTable picks default
        // editors by column class. This lets the type, name and number columns use different
        // editors.
        cpSkippedSpaces.getTableModel().setColumnClass(0, Classification.class);
        cpSkippedSpaces.getTableModel().setColumnClass(1, SpaceTypeColumn.class);
        cpSkippedSpaces.getTableModel().setColumnClass(2, SpaceNameColumn.class);
        cpSkippedSpaces.getTableModel().setColumnClass(3, SpaceNumberColumn.class);

        TableCellEditor classificationTableCellEditor = rpClassification.getClassificationTableCellEditor();
        cpSkippedSpaces.setSettingParameterPanel(new SkippedSpacesPanel(cpSkippedSpaces, rpClassification));
        cpSkippedSpaces.getTable().setDefaultEditor(SpaceTypeColumn.class, ConstraintUtils.getSpaceTypeCellEditor());
        cpSkippedSpaces.getTable().setDefaultEditor(SpaceNameColumn.class, ConstraintUtils.getSpaceNameCellEditor());
        cpSkippedSpaces.getTable().setDefaultEditor(SpaceNumberColumn.class, ConstraintUtils.getSpaceNumberCellEditor());
        cpSkippedSpaces.getTable().setDefaultEditor(Classification.class, classificationTableCellEditor);
    }

    /**
     * Checks whether ignored spaces are defined in 'skipped spaces'
     */
    @Override
    public void preCheck() {
        // Becomes true once any row's column 0, trimmed, is neither empty nor "*". For rows "*",
        // blank and "Office", it turns true at the third row and the loop stops; an empty table,
        // or one with only "*" and blank rows, leaves it false.
        skippedSpacesActive = false;
        DefaultTableParameterModel spacesTable = cpSkippedSpaces.getTableModel();
        for (int row = 0; row < spacesTable.getRowCount(); row++) {
            String classification = (String) spacesTable.getValueAt(row, 0);
            classification = (classification == null) ? null : classification.trim();
            skippedSpacesActive = classification != null && !classification.isEmpty() && !"*".equals(classification);
            if (skippedSpacesActive) {
                break;
            }
        }
        // A real classification name in the table cannot be matched without a space
        // classification, so the missing classification problem is raised here rather than once
        // per space.
        if (skippedSpacesActive && rpClassification.getClassification() == null) {
            ProblemFactory.createMissingClassificationProblem(this, rpClassification);
        }
    }

    /**
     * Checks whether the ratio between the light opening area and the floor area is within
     * acceptable limits.
     *
     * @param pEntity The Space to be checked
     */
    public void check(Entity pEntity) {
        SSpace lSpace = (SSpace) pEntity;
        // Unclassified spaces are reported but still checked, since the ratio itself does not
        // depend on the classification.
        if (skippedSpacesActive) {
            Classification classification = rpClassification.getClassification();
            if (classification != null && classification.getClassification(lSpace) == null) {
                reportNonClassifiedSpace(lSpace);
            }
        }
        // Windows and curtain walls always count. Doors count only when getLightOpeningArea gives
        // them a positive area, through mapLightOpeningAreas, and they join containedEntities in
        // HashMap order, which is unspecified.
        SWindow[] lightOpenings = ConstraintUtils.getConnectedWindows(lSpace);
        SDoor[] doors = ConstraintUtils.getConnectedDoors(lSpace);
        Collection curtainwalls = lSpace.getRelated(SContainsReferenced.class, true, SCurtainWall.class);
        Vector containedEntities = new Vector();
        containedEntities.addAll(Arrays.asList(lightOpenings));
        containedEntities.addAll(curtainwalls);
        final HashMap<SEntity, Double> mapLightOpeningAreas = mapLightOpeningAreas(doors);
        containedEntities.addAll(mapLightOpeningAreas.keySet());
        // With no window, no qualifying door and no curtain wall, the space is reported as
        // windowless and no ratio is computed.
        if (lightOpenings.length == 0 && mapLightOpeningAreas.isEmpty() && curtainwalls.isEmpty()) {
            reportSpaceWithoutWindow(lSpace);
        } else {
            // Missing table rows are reported only when the table has at least one row. With an
            // empty table, every opening without a property value silently uses its glass area.
            double totalWindowArea = sumLightOpeningAreas(containedEntities, cpLightOpeningAreaTable.getTableModel().getRowCount() > 0);
            // Ratio as a fraction of the floor area: 3 m² of light over a 20 m² floor gives 0.15.
            double realRatio = totalWindowArea / lSpace.area.getDoubleValue();
            // Make sure the calculated ratio is rounded correctly before
            // checking min and max ratios.
            final PercentFormat formatter = UnitSettingPlugin.getInstance().getPercentFormat();
            try {
                // Formatting and then parsing rounds the ratio to the displayed percent precision,
                // so the verdict agrees with the percentage shown in the problem text. If parsing
                // fails, the unrounded ratio is kept.
                realRatio = formatter.parse(formatter.format(realRatio)).doubleValue();
            } catch (Exception pEx) {
                pEx.printStackTrace();
            }
            // The two limits are tested independently, so one space gets both problems when
            // minRatio is set above maxRatio.
            if (realRatio < cpMinRatio.getDoubleValue()) {
                reportTooSmallRatio(lSpace, realRatio, containedEntities);
            }
            if (realRatio > cpMaxRatio.getDoubleValue()) {
                reportTooLargeRatio(lSpace, realRatio, containedEntities);
            }
        }
    }

    /**
     * Return a short space description.
     *
     * @param space space
     * @return the space name, or the space type if the name is empty
     */
    private String describeSpace(SSpace space) {
        // The result feeds both problem texts and problem and subcategory keys, so spaces with the
        // same name, or unnamed spaces of the same type, share a subcategory.
        String description = space.name.getStringValue();
        if (description == null || description.trim().isEmpty()) {
            description = space.getType(true);
        }
        return description;
    }

    /**
     * Generates a Problem when a Space does not contain any windows.
     *
     * @param pSpace The Space the check is made against.
     */
    private void reportSpaceWithoutWindow(SSpace pSpace) {
        // The problem key joins the id and the space description. Texts are looked up by the id
        // plus a Cat, Name or Desc suffix, with the description as argument.
        String descId = "SpaceWithoutWindow";

        Object[] args = new Object[1];
        args[0] = describeSpace(pSpace);

        ProblemCategory cat = getCategory(descId);
        cat.setName(getString(descId + "Cat"));
        Problem problem = createProblem(descId + args[0], IssueSeverity.NORMAL);
        problem.setName(getString(descId + "Name", args));
        problem.setGeneratedComment(getString(descId + "Desc", args));
        problem.addEntity(pSpace);
        cat.addIssue(problem);
    }

    /**
     * Adds up each entity's light area: a property or table value when one exists, else the glass
     * area. A result of -1 means nothing was found. It is replaced by the glass area, with a
     * NoLightAreaDefined problem only when the table has rows.
     */
    private double sumLightOpeningAreas(Vector pEntities, boolean lopMappingExists) {
        double totalArea = 0.0;
        Enumeration entities = pEntities.elements();
        while (entities.hasMoreElements()) {
            SEntity entity = (SEntity) entities.nextElement();
            double tempValue = getLightOpeningArea(entity);
            if (tempValue == -1 && lopMappingExists) {
                reportNoLightAreaDefined(entity);
                tempValue = getGlassArea(entity);
            }
            // Compared with the gross area rounded as square metres. For example, a table area of
            // 2.0 for a window of 1.5 is reported as WrongLightArea and replaced by the window's
            // glass area.
            if (tempValue > getEntityArea(entity)) {
                reportWrongLightArea(entity);
                tempValue = getGlassArea(entity);
            }
            // With an empty table a -1 result reaches this point and is replaced by the glass area
            // without any report.
            if (tempValue == -1) {
                tempValue = getGlassArea(entity);
            }
            totalArea += tempValue;
        }
        return totalArea;
    }

    /**
     * Gross area of a door, window or curtain wall, rounded as square metres; any other entity
     * gives 0.
     */
    private double getEntityArea(SEntity entity) {
        double totalArea = 0.0;
        if (entity instanceof SDoor) {
            totalArea = ((SDoor) entity).area.getDoubleValue();

        } else if (entity instanceof SWindow) {
            totalArea = ((SWindow) entity).area.getDoubleValue();

        } else if (entity instanceof SCurtainWall) {
            totalArea = ((SCurtainWall) entity).area.getDoubleValue();
        }
        return AreaUnitType.SQUARE_METER.getRoundedInternalValue(totalArea);
    }

    /**
     * Doors yield no glass area, so a door only counts through a property or table light area. For
     * windows and curtain walls, height 1200 and width 1000 give a perimeter of 4400; with frame
     * width 50 the product 220000 is converted as square millimetres, i.e. 0.22 m², and subtracted
     * from the area.
     */
    private double getGlassArea(SEntity pEntity) {
        double area = 0.0;
        double frameLength = 0.0; // frame length
        if (pEntity instanceof SDoor) {
            return 0.0;
        } else if (pEntity instanceof SWindow) {
            SWindow window = (SWindow) pEntity;
            frameLength = 2 * (window.height.getDoubleValue() + window.width.getDoubleValue());
            area = window.area.getDoubleValue();
        } else if (pEntity instanceof SCurtainWall) {
            SCurtainWall curtainWall = (SCurtainWall) pEntity;
            frameLength = 2 * (curtainWall.height.getDoubleValue() + curtainWall.length.getDoubleValue());
            area = curtainWall.area.getDoubleValue();
        }

        // Entities of other types, or with zero height and width, keep their area without a frame
        // deduction.
        if (frameLength > 0) {
            double frameWidth = cpDefaultFrameWidth.getDoubleValue();

            double frameAreaMillimeters = frameLength * frameWidth;

            double frameArea = AreaUnitType.SQUARE_MILLIMETER.getInternalValue(frameAreaMillimeters);

            area -= frameArea;
        }
        return AreaUnitType.SQUARE_METER.getRoundedInternalValue(area);

    }

    /**
     * Height and width are rounded as millimetres, just like the table values in
     * getLightOpeningArea, so the exact equality test there can match.
     */
    private double getEntityHeight(SEntity entity) {
        double totalHeight = 0.0;
        if (entity instanceof SDoor) {
            totalHeight = ((SDoor) entity).height.getDoubleValue();
        } else if (entity instanceof SWindow) {
            totalHeight = ((SWindow) entity).height.getDoubleValue();
        } else if (entity instanceof SCurtainWall) {
            // For curtain walls, the height is used when matching table rows.
            totalHeight = ((SCurtainWall) entity).height.getDoubleValue();
        }
        return LengthUnitType.MILLIMETER.getRoundedInternalValue(totalHeight);
    }

    private double getEntityWidth(SEntity entity) {
        double totalWidth = 0.0;
        if (entity instanceof SDoor) {
            totalWidth = ((SDoor) entity).width.getDoubleValue();
        } else if (entity instanceof SWindow) {
            totalWidth = ((SWindow) entity).width.getDoubleValue();
        } else if (entity instanceof SCurtainWall) {
            // A curtain wall's length serves as its width when matching table rows.
            totalWidth = ((SCurtainWall) entity).length.getDoubleValue();
        }
        return LengthUnitType.MILLIMETER.getRoundedInternalValue(totalWidth);
    }

    /**
     * Returns the light opening area of the entity from the checked property or from the light
     * opening area table, or -1 if none is found.
     */
    public double getLightOpeningArea(SEntity entity) {
        // The property wins over the table when its value is a Double and its quantity type is
        // area, plain number or percent. A missing property, a non-Double value or any other
        // quantity type falls through to the table lookup.
        final PropertyReference propertyReference = cpCheckedPropertyLightOpeningArea.getPropertyReference();
        final Class quantityType = propertyReference != null? propertyReference.getQuantityType() : null;

        if (propertyReference != null) {
            final Object value = propertyReference.getValue(entity);
            if (value != null && value instanceof Double) {
                if (quantityType == AreaFormat.class || quantityType == Double.class) {
                    return ((Double) value).doubleValue();
                } else if (quantityType == PercentFormat.class) {
                    double totalArea = 0.0;
                    if (entity instanceof SWindow) {
                        totalArea = ((SWindow) entity).area.getDoubleValue();
                    } else if (entity instanceof SDoor) {
                        totalArea = ((SDoor) entity).area.getDoubleValue();
                    } else if (entity instanceof SCurtainWall) {
                        totalArea = ((SCurtainWall) entity).area.getDoubleValue();
                    }
                    return totalArea * ((Double) value).doubleValue();
                }
            }
        }

        DefaultTableParameterModel lightOpeningAreaTable = cpLightOpeningAreaTable.getTableModel();
        Classification classification = rpWindowDoorClassification.getClassification();
        // Without a window and door classification, the entity's type is matched against the
        // table's classification column.
        String entityClassificationName = (classification != null)? classification.getClassification(entity) : entity.getType(true);
        double entityWidth = getEntityWidth(entity);
        double entityHeight = getEntityHeight(entity);
        // Rows are scanned top down, and the first row whose name matches and whose width and
        // height both equal the entity's gives the area. A zero from the table or the property is
        // returned as is, not as -1.
        for (int row = 0; row < lightOpeningAreaTable.getRowCount(); row++) {
            Object tableClassificationName = lightOpeningAreaTable.getValueAt(row, 0);
            // Make sure that the classification is not null
            if (tableClassificationName != null && Operators.MATCHES.accept(entityClassificationName, tableClassificationName)) {
                double width = ((Double) lightOpeningAreaTable.getValueAt(row, 1)).doubleValue();
                double height = ((Double) lightOpeningAreaTable.getValueAt(row, 2)).doubleValue();
                // primitive double is now converted to model internal units
                width = LengthUnitType.MILLIMETER.getRoundedInternalValue(width);
                height = LengthUnitType.MILLIMETER.getRoundedInternalValue(height);
                if (width == entityWidth && height == entityHeight) {
                    return ((Double) lightOpeningAreaTable.getValueAt(row, 3)).doubleValue();
                }
            }
        }
        // -1 signals that neither the property nor the table applies; callers treat it as not
        // found.
        return -1;
    }

    /*
     * Maps each entity with a positive light opening area to that area.
     */
    private HashMap<SEntity, Double> mapLightOpeningAreas(SEntity[] pEntity) {
        // Only areas above zero are kept, so both -1 and 0 leave the entity out. Null or empty
        // input gives an empty map.
        HashMap<SEntity, Double> openingAreas = new HashMap<>();
        if (pEntity != null && pEntity.length > 0) {
            for (int index = 0; index < pEntity.length; index++) {
                double area = getLightOpeningArea(pEntity[index]);
                if (area > 0) {
                    openingAreas.put(pEntity[index], area);
                }
            }
        }
        return openingAreas;
    }

    /**
     * Generates a Problem when a window type can not be found in the table parameter.
     */
    private void reportNoLightAreaDefined(SEntity entity) {
        // Formatted width, height and frame width go into the texts. The problem key includes
        // type, width and height, so openings of the same type and size share one key.
        String className = entity.getType(true);

        final LengthFormat formatter = UnitSettingPlugin.getInstance().getLengthFormat();
        double width = getEntityWidth(entity);
        double height = getEntityHeight(entity);
        double frame = cpDefaultFrameWidth.getDoubleValue();
        Object[] args = new Object[4];
        args[0] = className;
        args[1] = formatter.format(width);
        args[2] = formatter.format(height);
        args[3] = formatter.format(frame);

        String descId = "NoLightAreaDefined";
        ProblemCategory cat = getCategory(descId);
        cat.setName(getString(descId + "Cat"));
        Problem problem = createProblem(descId + args[0] + args[1] + args[2], IssueSeverity.MINOR);
        problem.setName(getString(descId + "Name", args));
        problem.setGeneratedComment(getString(descId + "Desc", args));
        problem.addEntity(entity);
        cat.setSorterKey(noLightAreaSorterKey);
        cat.addIssue(problem);
    }

    /**
     * Generates a Problem when a listed light opening is larger then the related entity area.
     */
    private void reportWrongLightArea(SEntity entity) {
        // Severity MAJOR, keyed by entity type only, so all wrong light areas of one type share a
        // key.
        final String className = entity.getType(true);

        Object[] args = new Object[1];
        args[0] = className;

        String descId = "WrongLightArea";
        ProblemCategory cat = getCategory(descId);
        cat.setName(getString(descId + "Cat"));
        Problem problem = createProblem(descId + args[0], IssueSeverity.MAJOR);
        problem.setName(getString(descId + "Name", args));
        problem.setGeneratedComment(getString(descId + "Desc", args));
        problem.addEntity(entity);
        cat.setSorterKey(wrongLightAreaSorterKey);
        cat.addIssue(problem);
    }

    /**
     * Generates a Problem if the glass area/floor area ratio is too low.
     */
    private void reportTooSmallRatio(SSpace pSpace, double pRealRatio, Vector containedEntities) {
        // Arguments are the display name, the actual ratio, the minimum, and the space
        // description, with both numbers formatted as percent.
        final PercentFormat formatter = UnitSettingPlugin.getInstance().getPercentFormat();

        Object[] args = new Object[4];
        args[0] = pSpace.getDisplayName();
        args[1] = formatter.format(pRealRatio);
        args[2] = formatter.format(cpMinRatio.getDoubleValue());
        args[3] = describeSpace(pSpace);
        String descId = "TooSmallRatio";

        ProblemCategory cat = getCategory(descId);
        cat.setName(getString(descId + "Cat"));
        // One subcategory per space description, so spaces with the same name, or unnamed spaces
        // of the same type, are grouped.
        String subCatId = descId + describeSpace(pSpace);
        ProblemCategory subCat = getSubCategory(subCatId, cat);
        subCat.setName(getString(descId + "SubCat", args));
        Problem problem = createProblem(subCatId + pSpace.toString(), IssueSeverity.MAJOR);
        // The ratio is negated as sorter key: 0.08 gives -0.08, so within a subcategory a larger
        // ratio gets a smaller key.
        problem.setSorterKey(new Double(-pRealRatio));
        problem.setName(getString(descId + "Name", args));
        problem.setGeneratedComment(getString(descId + "Desc", args));
        problem.addEntity(pSpace);
        // Every counted opening is attached with the INFORMATION decision state, alongside the
        // space itself.
        Enumeration entities = containedEntities.elements();
        while (entities.hasMoreElements()) {
            problem.assignDecisionState((SEntity) entities.nextElement(), DecisionState.INFORMATION);
        }
        subCat.addIssue(problem);
        cat.setSorterKey(smallRatioSorterKey);
    }

    /**
     * Generates a Problem if the glass area/floor area ratio is too high.
     */
    private void reportTooLargeRatio(SSpace space, double ratio, Vector containedEntities) {
        // Same structure as reportTooSmallRatio but with the maximum limit, NORMAL severity, and
        // its own category, texts and sorter key.
        final PercentFormat formatter = UnitSettingPlugin.getInstance().getPercentFormat();

        Object[] args = new Object[4];
        args[0] = space.getDisplayName();
        args[1] = formatter.format(ratio);
        args[2] = formatter.format(cpMaxRatio.getDoubleValue());
        args[3] = describeSpace(space);
        String descId = "TooLargeRatio";

        ProblemCategory cat = getCategory(descId);
        cat.setName(getString(descId + "Cat"));
        String subCatId = descId + describeSpace(space);
        ProblemCategory subCat = getSubCategory(subCatId, cat);
        subCat.setName(getString(descId + "SubCat", args));
        Problem problem = createProblem(subCatId + space.toString(), IssueSeverity.NORMAL);
        problem.setSorterKey(new Double(-ratio));
        problem.setName(getString(descId + "Name", args));
        problem.setGeneratedComment(getString(descId + "Desc", args));
        problem.addEntity(space);

        Enumeration entities = containedEntities.elements();
        while (entities.hasMoreElements()) {
            problem.assignDecisionState((SEntity) entities.nextElement(), DecisionState.INFORMATION);
        }

        subCat.addIssue(problem);
        cat.setSorterKey(largeRatioSorterKey);
    }

    /**
     * Generates a Problem when a Space has no classification in the space classification.
     */
    private void reportNonClassifiedSpace(SSpace space) {
        // All unclassified spaces go into one subcategory with a fixed id, and each gets its own
        // problem keyed by its description.
        Object[] args = new Object[1];
        args[0] = describeSpace(space);
        String descId = "NonClassifiedSpace";

        ProblemCategory cat = getCategory(descId);
        cat.setName(getString(descId + "Cat"));
        String subCatId = descId + "non classified spaces";
        ProblemCategory subCat = getSubCategory(subCatId, cat);
        subCat.setName(getString(descId + "SubCat"));
        Problem problem = createProblem(subCatId + args[0], IssueSeverity.MINOR);
        problem.setName(getString(descId + "Name", args));
        problem.setGeneratedComment(getString(descId + "Desc", args));
        problem.addEntity(space);
        subCat.addIssue(problem);
    }

    @Override
    public boolean isEvaluationPossible() {
        // Evaluation is possible only when every check in getIrrelevantComment passes.
        return getIrrelevantComment().isEmpty();
    }

    @Override
    public void visualize(Problem problem, VisualizerInterface vi) {
        // After the default visualization, the problem's for-information entities are passed to
        // the visualizer as components.
        super.visualize(problem, vi);
        Set spaces = problem.getForInformationEntities();
        vi.visualize(new ComponentVisualizationTask(spaces));
    }

    public String getIrrelevantComment() {
        // Checks run in order, and the first failing one names the missing class: no checked
        // spaces, then no walls, then no windows in the target model. Doors or curtain walls alone
        // do not make the rule relevant.
        if (ConstraintUtils.getComponentCount(getCheckedComponents(), SSpace.class) == 0) {
            return ConstraintUtils.getCommonIrrelevantComment(new Class[]{SSpace.class});
        }
        if (getTargetModel().getComponentCount(SWall.class, true) == 0) {
            return ConstraintUtils.getCommonIrrelevantComment(new Class[]{SWall.class});
        }
        if (getTargetModel().getComponentCount(SWindow.class, true) == 0) {
            return ConstraintUtils.getCommonIrrelevantComment(new Class[]{SWindow.class});
        }
        return ""; // The constraint can be checked
    }

    public void convertDataSourceSolution(DataSourceSolution solution, TableParameter parameter) {
        DefaultTableParameterModel sourceModel = solution.getTableModel();
        DefaultTableParameterModel targetModel = parameter.getTableModel();
        // Existing rows are always cleared first; a parameter that is neither table is left empty.
        targetModel.setRowCount(0);

        if (parameter.equals(cpLightOpeningAreaTable)) {
            for (int rowIdx = 0; rowIdx < sourceModel.getRowCount(); rowIdx++) {
                // Light opening rows with a blank classification are dropped; other rows are
                // copied column by column.
                if (sourceModel.getValueAt(rowIdx, 0) == null || ((String) sourceModel.getValueAt(rowIdx, 0)).trim().isEmpty()) {
                    continue;
                }
                Vector<Object> row = new Vector<>();
                row.add(0, sourceModel.getValueAt(rowIdx, 0));
                row.add(1, sourceModel.getValueAt(rowIdx, 1));
                row.add(2, sourceModel.getValueAt(rowIdx, 2));
                row.add(3, sourceModel.getValueAt(rowIdx, 3));
                targetModel.addRow(row);
            }
        } else if (parameter.equals(cpSkippedSpaces)) {
            targetModel.setRowCount(0);
            for (int rowIdx = 0; rowIdx < sourceModel.getRowCount(); rowIdx++) {
                String classificationValue = (String) sourceModel.getValueAt(rowIdx, 0);
                String typeValue = (String) sourceModel.getValueAt(rowIdx, 1);
                String nameValue = (String) sourceModel.getValueAt(rowIdx, 2);
                String numberValue = (String) sourceModel.getValueAt(rowIdx, 3);
                // Skipped spaces rows are dropped only when all four cells are blank, so a row
                // holding just a space name is kept.
                if ((classificationValue == null || classificationValue.trim().isEmpty()) && (typeValue == null || typeValue.trim().isEmpty()) && (nameValue == null || nameValue.trim().isEmpty()) && (numberValue == null || numberValue.trim().isEmpty())) {
                    continue;
                }
                Vector<Object> row = new Vector<>();
                row.add(0, classificationValue);
                row.add(1, typeValue);
                row.add(2, nameValue);
                row.add(3, numberValue);
                targetModel.addRow(row);
            }
        }
    }

    /*
     * Rethrows the given throwable unchanged without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure makes this cast unchecked, so a checked throwable leaves without being
        // declared. The RuntimeException return type lets callers write throw sneakyThrow(e),
        // although the method never returns.
        throw (T) thrown;
    }

    /**
     * Setting panel for the skipped spaces table whose add action inserts a row prefilled with a
     * classification name.
     */
    private final class SkippedSpacesPanel extends TableParameterSettingPanel {

        private final ClassificationParameter classificationParameter;

        private SkippedSpacesPanel(TableParameter parameter, ClassificationParameter classificationParameter) {
            super(parameter);
            this.classificationParameter = classificationParameter;
        }

        public void addRow() {
            // The prefill is the first name of the space classification, or "*" when no
            // classification is set or it has no names.
            String defaultName = "*";
            Classification classification = classificationParameter.getClassification();
            if (classification != null) {
                String[] names = classification.getAllClassifications();
                if (names.length > 0) {
                    defaultName = names[0];
                }
            }

            DefaultTableParameterModel paramTableModel = cpSkippedSpaces.getTableModel();
            Vector<String> row = new Vector<>(1);
            row.add(defaultName);

            // Inserted above the selected row when there is one, else appended. The new row holds
            // only the classification cell and targets the outer rule's cpSkippedSpaces table.
            int selectedRow = getTable().getSelectedRow();
            if (selectedRow != -1) {
                paramTableModel.insertRow(selectedRow, row);
            } else {
                paramTableModel.addRow(row);
            }
            // Reports the inserted row as a change of the parameter.
            notifyParameterChange();
        }
    }

    /**
     * Empty marker classes used only as column classes, so that each skipped spaces column can be
     * given its own default editor.
     */
    private class SpaceTypeColumn {
    }

    private class SpaceNameColumn {
    }

    private class SpaceNumberColumn {
    }

}
