/*
 * Checks every opening that voids a wall, together with the door or window filling it, for the
 * spaces it leads into, and reports issues based on how many spaces are found and which side of
 * the component each lies on. initEntityFilter builds the entity filter from the three check
 * flags, and preCheck clears the set of storeys. check then runs once per filtered entity. It
 * records the wall's storey, picks the filling or the bare opening, and gathers spaces through
 * collectSpaces. It sorts them by side through getSpaceSide and isSpaceOnSide, and reports through
 * createIssue. postCheck finally reports missing external walls for the whole model or for the
 * storeys recorded by check.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.SContainsReferenced;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.SVoids;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.checkingplugin.rule.utils.CheckedClassesFilter;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.spacegroupingplugin.SpaceGroupTypes;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.saf.plugins.visualizationplugin.tasks.ComponentVisualizationTask;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.vecmath.Vector3d;

/**
 * Constraint that checks that doors, windows and openings are related to the spaces next to
 * them. The number of spaces found for each component, and the sides of the component they lie
 * on, determine the issues reported.
 * <p>
 * The spaces are taken from the relations of the component if the option
 * {@link #cpUseOnlyRelations} is selected, otherwise the spaces adjacent to the opening are
 * searched. Space groups are left out of the ordinary spaces and are reported separately only
 * when relations are used.
 */
@ExtensionInterface
public class ComponentsMustBeRelatedToSpace
    extends DefaultRule
{
    private static final long serialVersionUID = -6253341107970322846L;

    private BooleanParameter cpCheckDoors = new BooleanParameter(this, "checkDoors");
    private BooleanParameter cpCheckWindows = new BooleanParameter(this, "checkWindows");
    private BooleanParameter cpCheckOpenings = new BooleanParameter(this, "checkOpenings");
    private BooleanParameter cpUseOnlyRelations = new BooleanParameter(this, "cpUseOnlyRelations");

    /**
     * Transient, so it is null after deserialization until initEntityFilter rebuilds it.
     */
    private transient CheckedClassesFilter classesFilter;
    
    /**
     * Null until preCheck runs; check adds to it and postCheck iterates it, so preCheck must come
     * first in every run.
     */
    private transient HashSet checkedStoreys = null;
  
    protected Class<? extends Entity> getCheckedClass()
    {
        return SElement.class;
    }
    
    @Override
    public void initEntityFilter()
    {
        // The list gets the window, door and opening classes in that order, one for each flag that
        // is set.
        ArrayList classes = new ArrayList();
        if (cpCheckWindows.getBooleanValue())
        {
            classes.add(SWindow.class);
        }
        if (cpCheckDoors.getBooleanValue())
        {
            classes.add(SDoor.class);
        }
        if (cpCheckOpenings.getBooleanValue())
        {
            classes.add(SOpening.class);
        }
        classesFilter = new CheckedClassesFilter(classes);
    }
    
    @Override
    public EntityFilterInterface getEntityFilter()
    {
        return classesFilter;
    }

    /**
     * Acts only when more than the four parameter fields are registered. It then detaches every
     * parameter and re-adds just the four, in the order doors, windows, openings,
     * useOnlyRelations. For example, six registered parameters become these four; with four or
     * fewer nothing changes.
     */
    private void resetControlParameters()
    {
        ConstraintParameter[] params = getControlParameters();
        if (params.length > 4)
        {
            // Detach all controlParameters.
            for (int i = 0; i < params.length; i++)
            {
                removeControlParameter(params[i]);
            }
            // Attach controlParameters again.
            addControlParameter(cpCheckDoors);
            addControlParameter(cpCheckWindows);
            addControlParameter(cpCheckOpenings);
            addControlParameter(cpUseOnlyRelations);
        }
    }

    private void readObject(ObjectInputStream s)
    {
        try
        {
            // Fields are read by name through GetField, so a field missing from the stream comes
            // back as the null default passed to get.
            ObjectInputStream.GetField fields = s.readFields();
            ObjectStreamClass osc = fields.getObjectStreamClass();
            // Streams carrying these two parameter fields have them detached, so they do not stay
            // among the control parameters.
            if (osc.getField("cpUseExtWallAlogInDoors") != null)
            {
                BooleanParameter c1 = (BooleanParameter)fields.get("cpUseExtWallAlogInDoors", null);
                removeControlParameter(c1);
            }
            if (osc.getField("cpUseExtWallAlogInWindows") != null)
            {
                BooleanParameter c2 = (BooleanParameter)fields.get("cpUseExtWallAlogInWindows", null);
                removeControlParameter(c2);
            }

            cpCheckDoors = (BooleanParameter)fields.get("cpCheckDoors", null);
            cpCheckOpenings = (BooleanParameter)fields.get("cpCheckOpenings", null);
            cpCheckWindows = (BooleanParameter)fields.get("cpCheckWindows", null);
            cpUseOnlyRelations =
                (BooleanParameter)fields.get("cpUseOnlyRelations", null);
            // A stream without cpUseOnlyRelations gets a fresh parameter, so collectSpaces can
            // read its value.
            if (cpUseOnlyRelations == null)
            {
                cpUseOnlyRelations = new BooleanParameter(this, "cpUseOnlyRelations");
            }
            resetControlParameters();
        }
        catch (Throwable e)
        {
            // readObject declares no checked exceptions, so every Throwable, IOException included,
            // is rethrown unchanged through sneakyThrow.
            throw sneakyThrow(e);
        }
    }
  
    @Override
    public void preCheck()
    {
        // A fresh set for each run, so storeys from an earlier run are not reported again.
        checkedStoreys = new HashSet();
    }

    @Override
    public void postCheck()
    {
        // If no building of the model has external walls, one model-wide issue is raised and the
        // per-storey check is skipped. Otherwise each storey recorded by check that lacks external
        // walls gets its own issue.
        SBuilding[] buildings =
            getTargetModel().findAll(SBuilding.class);
        boolean hasWall = false;

        for (int i = 0; i < buildings.length; i++)
        {
            if (ConstraintUtils.hasExternalWalls(buildings[i]))
            {
                hasWall = true;
                break;
            }
        }
        if (!hasWall)
        {
            reportNoExternalWalls(null);
        }
        else
        {
            for (Iterator iter = checkedStoreys.iterator(); iter.hasNext();)
            {
                SBuildingStorey storey = (SBuildingStorey)iter.next();
                if (!ConstraintUtils.hasExternalWalls(storey))
                {
                    reportNoExternalWalls(storey);
                }
            }
        }
    }

    /**
     * For each entity, returns early unless it voids a wall and its type is selected. It then
     * reports exactly one of these: no space, space groups, or the count-based issues. A separate
     * far-space issue may be added to the count-based ones.
     */
    public void check(Entity entity)
    {
        // Ignore openings that do not void a wall.
        SortedSet wallRelations = entity.getRelated(SVoids.class, true, SWall.class);

        if (wallRelations.isEmpty())
        {
            return; // ignored
        }
        
        // Collect the storey also for components that are not checked, to 
        // run the lack of external walls check.
        SEntity routableStorey = 
            ConstructionUtils.getStoreyObject((SWall)wallRelations.first());
          // Only genuine building storeys are recorded. This happens before the relevance test, so
          // the external-wall check also covers storeys of unselected components.
          if (routableStorey instanceof SBuildingStorey)
          {
              checkedStoreys.add(routableStorey); 
          }
           
        // Find the door/window/opening:
        SElement component = (SElement) entity;
        
        // Check whether the filling or the empty opening is to be checked
        boolean componentRelevant = false;
        // If the opening has a filling, the first filling becomes the checked component and its
        // own flag decides. A filling that is neither a door nor a window leaves componentRelevant
        // false and is skipped. An unfilled opening is governed by the openings flag.
        SortedSet fillings = entity.getRelated(SFills.class, false);
        if (fillings.isEmpty())
        {
            componentRelevant = cpCheckOpenings.getBooleanValue();
        }
        else
        {
            component = (SElement)fillings.first();
            if (component instanceof SDoor)
            {
                componentRelevant = cpCheckDoors.getBooleanValue();
            }
            else if (component instanceof SWindow)
            {
                componentRelevant = cpCheckWindows.getBooleanValue();
            }
        }

        if (!componentRelevant)
        {
            return; // ignored
        }

        boolean isWallExternal = ((SWall)wallRelations.first()).isExternal.getBooleanValue();

        TreeSet spaceSet = new TreeSet();
        TreeSet spaceGroupSet = new TreeSet();
        // Both sets are TreeSets, so a space found twice is kept once and the arrays below come
        // out sorted.
        collectSpaces(component, spaceSet, spaceGroupSet);

        SSpace[] spaces = (SSpace[])spaceSet.toArray(new SSpace[spaceSet.size()]);
        SSpace[] spaceGroups = (SSpace[])spaceGroupSet.toArray(new SSpace[spaceGroupSet.size()]);

        // Any space group takes precedence: only the group issue is raised, and ordinary spaces
        // found alongside are not analysed. With no spaces at all, an empty array is passed, so
        // the issue lists no spaces.
        if (spaces.length == 0 && spaceGroups.length == 0)
        {
            createIssue(component, spaces, "issueNoSpace", IssueSeverity.NORMAL);
        }
        else if (spaceGroups.length > 0)
        {
            // Report space groups found
            createIssue(component, spaceGroups, "issueRelatedToSpaceGroup",
                IssueSeverity.NORMAL);
        }
        else
        {
            ArrayList farSpaces = new ArrayList();
            // Each space gets a side code: 1 for the first side, 2 for the opposite side, and 0
            // when it reaches neither side within the tested strips.
            int[] sides = new int[spaces.length];
            // Check which of the spaces found lie on the same side of the object
            for (int i = 0; i < spaces.length; i++)
            {
                SSpace space = spaces[i];
                sides[i] = getSpaceSide(component, space);
                if (sides[i] == 0)
                {
                    farSpaces.add(space);
                }
            }
            
            // Add separate NORMAL severity issue for spaces that are far away
            if (!farSpaces.isEmpty())
            {
                createIssue(component, (SSpace[])farSpaces.toArray(new SSpace[farSpaces.size()]),
                    "issueSpacesTooFar", IssueSeverity.NORMAL);
            }

            // Report severities according to number of spaces found
            if (spaces.length == 1)
            {
                // One space is expected beside an external wall, so it is reported only for
                // internal walls.
                if (!isWallExternal)
                {
                    createIssue(component, spaces, "issueOneSpace", IssueSeverity.MINOR);
                }
            }
            else if (spaces.length == 2)
            {
                // Two spaces are reported on an external wall. On an internal wall they are
                // reported only if both lie on the same known side. For example, sides 1 and 1
                // give issueOneSideSpaces, sides 1 and 2 give nothing, and sides 0 and 0 give only
                // the far-space issue above.
                if (isWallExternal)
                {
                    createIssue(component, spaces, "issueTwoSpaces", IssueSeverity.MINOR);
                }
                else if (sides[0] == sides[1] && sides[0] != 0)
                {
                    createIssue(component, spaces, "issueOneSideSpaces",
                        IssueSeverity.MINOR);
                }
            }
            else
            {
                // Three or more spaces are always reported, whatever the wall type.
                createIssue(component, spaces, "issueMoreThanTwoSpaces",
                    IssueSeverity.MINOR);
            }
        }
    }

    /**
     * Fills spaceSet from either the component's SContainsReferenced relations or a geometric
     * search around the opening. It then moves space groups out of it into spaceGroupSet.
     */
    private void collectSpaces(SElement component, TreeSet spaceSet, TreeSet spaceGroupSet)
    {
        // Find a set of related spaces (or space groups)
        if (cpUseOnlyRelations.getBooleanValue())
        {
            // Get the spaces the component is related to
            spaceSet.addAll(
                component.getRelated(SContainsReferenced.class, false, SSpace.class));
        }
        else
        {
            // Determine the spaces situated adjacent to the opening / door / window
            ConstructionUtils.getOpeningSpaces(component, spaceSet, false);
        }
        // Remove space groups from the ordinary spaces; record them only when relations are used
        Iterator it = spaceSet.iterator();
        while (it.hasNext())
        {
            SSpace space = (SSpace)it.next();
            // Spaces flagged as groups whose group type is NOT_SPACE_GROUP stay as ordinary
            // spaces.
            if (space.isSpaceGroup()
                && space.spaceGroupType.getValue() != SpaceGroupTypes.NOT_SPACE_GROUP)
            {
                // Removal goes through the iterator, so the set can be changed while it is being
                // walked.
                it.remove();
                // With the geometric search, groups are dropped entirely, so check never reports
                // space groups in that mode.
                if (cpUseOnlyRelations.getBooleanValue())
                {
                    spaceGroupSet.add(space);
                }
            }
        }
    }
    
    /**
     * Builds a unit direction from the shorter edge of the footprint's minimum-area bounding box,
     * then tests both directions along it. For a 900 by 200 footprint, edge 0–1 (900) is longer
     * than edge 1–2 (200), so the direction runs from corner 2 to corner 1. Side 1 is tried first,
     * so a space reaching both sides returns 1.
     */
    private int getSpaceSide(SElement component, SSpace space)
    {
        // Take the direction of the shorter side of the footprint's bounding box
        Point[] corners = GeomUtils.minimumAreaBoundingBox2d(LayoutPlugin.getFootprint(component));
        Vector3d wallFaceDir = new Vector3d();
        if (corners[0].distanceSquared(corners[1]) < corners[1].distanceSquared(corners[2]))
        {
            wallFaceDir.sub(corners[0], corners[1]);
        }
        else
        {
            wallFaceDir.sub(corners[1], corners[2]);
        }
        wallFaceDir.normalize();

        // Check whether the space is situated on one side of the component
        if (isSpaceOnSide(component, space, wallFaceDir, corners))
        {
            return 1;
        }
        
        // Check whether the space is situated on another side of the component
        wallFaceDir.negate();
        if (isSpaceOnSide(component, space, wallFaceDir, corners))
        {
            return 2;
        }
        return 0;
    }

    /**
     * Returns true when the space's area overlaps any of the three probe rectangles laid out along
     * sideDirection.
     */
    private boolean isSpaceOnSide(SElement component, SSpace space, Vector3d sideDirection,
        Point[] corners)
    {
        // Shrink the bounding box halfway towards its center, then move it three times 
        // along the side direction and join the moved rectangles into one Area for 
        // testing intersection with the space.
        Point[] rect = {new Point(), new Point(), new Point(), new Point()};
        Point centroid = new Point();
        for (int j = 0; j < rect.length; j++)
        {
            // Only the first four corners are read, and the corners array itself is left untouched
            // because the rectangle is a copy.
            rect[j].set(corners[j]);
            centroid.add(rect[j]);
        }

        centroid.scale(0.25);
        for (int j = 0; j < rect.length; j++)
        {
            // Moves each corner halfway to the centroid, giving a rectangle of half the size on
            // the same centre. For example, 900 by 200 becomes 450 by 100.
            rect[j].interpolate(centroid, 0.5);
        }

        Area sideArea = new Area();
        for (int i = 0; i < 3; i++)
        {
            // Move the rectangle by 300 along the side direction.
            for (int j = 0; j < rect.length; j++)
            {
                // rect is both target and base, so the offsets add up to 300, 600 and 900 over the
                // three passes. A probe thinner than 300 along the direction therefore yields
                // three separate bands, not one strip.
                rect[j].scaleAdd(300, sideDirection, rect[j]);
            }

            sideArea.add(LayoutPlugin.polygonToArea(rect));
        }

        // Intersect with the space area
        sideArea.intersect(LayoutPlugin.getArea(space));
        // Area.isEmpty is true when the intersection encloses no area, so a space that only
        // touches the probe along an edge does not count.
        return !sideArea.isEmpty();
    }
    
    private String getEntityTypeLabel(SEntity e)
    {
        // Any entity that is neither a window nor an opening is labelled as a door.
        if (e instanceof SWindow)
        {
            return getString("windows");
        }
        else if (e instanceof SOpening)
        {
            return getString("openings");
        }
        else
        {
            return getString("doors");
        }
    }

    /**
     * Creates a new <code>Problem</code>, adds <code>spaces</code> to it and categorizes the
     * problem.
     */
    private void createIssue(SEntity entity, SSpace[] spaces, String type,
        IssueSeverity severity)
    {
        // The key combines the issue type and the entity, so one component can carry several
        // issues, for example issueSpacesTooFar together with issueTwoSpaces.
        Problem problem = createProblem(type + entity.toString(), severity);
        Object[] args1 = new Object[] {entity.getDisplayName()};

        // Set name and comment
        problem.setName(getString(type + ".Name", args1));
        problem.addEntity(entity);
        for (int i = 0; i < spaces.length; i++)
        {
            // Spaces are marked for information; visualize reads them back through
            // getForInformationEntities.
            problem.assignDecisionState(spaces[i], DecisionState.INFORMATION);
        }
        String comment = getString(type + ".Comment", args1);

        if (spaces.length > 0)
        {
            for (int i = 0; i < spaces.length; i++)
            {
                // The comment becomes the type's text followed by one "-name" line per space, with
                // the group type added for space groups.
                comment = comment + "\n-" + spaces[i].getDisplayName();
                // Add space group annotation
                if (spaces[i].isSpaceGroup())
                {
                    comment =
                        comment + " " + IdentificationType.SPACE_GROUP_TYPE.getName() + ": "
                            + spaces[i].spaceGroupType.getValue();
                }
            }
        }
        problem.setGeneratedComment(comment);

        // Categorize
        String category = entity.getType(true);
        Object[] entityArgArray = new Object[]{getEntityTypeLabel(entity)};
        // The top category is keyed by issue type and component class, and the subcategory by that
        // key plus the entity's type string. Issues of the same type, class and entity type share
        // a category.
        String topCategoryType = type + entity.getClass().toString();
        ProblemCategory topCategory = getCategory(topCategoryType);
        topCategory.setName(getString(type + ".CategoryName", entityArgArray));
        ProblemCategory subCategory = getSubCategory(topCategoryType + category, topCategory);
        subCategory.setName(category);
        subCategory.addIssue(problem);
    }

    /**
     * Creates a <code>Problem</code> for missing external walls and marks it as an
     * "Inadequate information" issue. Building storey and the problem will be connected.
     * 
     * @param storey a <code>BuildingStorey</code> a problem is added to. Can be null, in which
     * case the buildings of the model are added to the problem.
     * @see #postCheck()
     * @see #createIssue(SEntity, SSpace[], String, IssueSeverity)
     */
    private void reportNoExternalWalls(SBuildingStorey storey)
    {
        // Adding the storey to the key keeps each storey's issue separate from the others and from
        // the model-wide issue.
        String problemName = "No_Ext_Walls";
        if (storey != null)
        {
            problemName += storey.toString();
        }

        Problem problem = createProblem(problemName, IssueSeverity.NORMAL);

        String name = "";
        String comment = "";
        if (storey != null)
        {
            Object[] args = new Object[] {storey.getDisplayName()};
            name = getString("issueNoExtWallsInStoreyName", args);
            comment = getString("issueNoExtWallsInStoreyComment", args);
        }
        else
        {
            name = getString("issueNoExtWallsAtAllName");
            comment = getString("issueNoExtWallsAtAllComment");
        }

        problem.setName(name);
        if (storey != null)
        {
            problem.addEntity(storey);
        }
        else
        {
            // With no storey, every building of the model is attached, matching the model-wide
            // test in postCheck.
            SBuilding[] buildings =
                ((SModel)getTargetModel()).findAll(SBuilding.class);
            for (int i = 0; i < buildings.length; i++)
            {
                problem.addEntity(buildings[i]);
            }
        }
        problem.setGeneratedComment(comment);

        // Categorize
        String catType = "NoExtWalls";
        // Every missing-wall issue goes under the NoExtWalls category, which is attached beneath
        // the "Inadequate Information" root.
        ProblemCategory catRoot = getCategory("Inadequate Information");
        ProblemCategory cat = getCategory(catType);
        catRoot.addSubCategory(cat);
        cat.addIssue(problem);
        cat.setName(getString("catNoExtWalls"));
        catRoot.setName(getString("catInadequateInfo"));
    }

    @Override
    public boolean isEvaluationPossible()
    {
        // Code 0 is the only code meaning there is something to check; codes 1 to 3 each have a
        // comment in getIrrelevantComment.
        return getIrrelevanceCode() == 0;
    }

    public String getIrrelevantComment()
    {
        // Code 1 means the model has no spaces, code 2 means every check flag is off, and code 3
        // means no selected component type is present. Any other code gives an empty string.
        int irrelevantCode = getIrrelevanceCode();
        if (irrelevantCode == 1)
        {
            return ConstraintUtils.getCommonIrrelevantComment(new Class[] {SSpace.class});
        }
        else if (irrelevantCode == 2)
        {
            return getString("irrelevantCommentOff");
        }
        else if (irrelevantCode == 3)
        {
            // Construct the irrelevance comment. Include Doors, Windows 
            // and Openings based on what is selected for checking.
            ArrayList elementClass = new ArrayList();

            // The comment names only the selected classes, in the order doors, windows, openings.
            if (cpCheckDoors.getBooleanValue())
            {
                elementClass.add(SDoor.class);
            }
            if (cpCheckWindows.getBooleanValue())
            {
                elementClass.add(SWindow.class);
            }
            if (cpCheckOpenings.getBooleanValue())
            {
                elementClass.add(SOpening.class);
            }
            return ConstraintUtils.getCommonIrrelevantComment(
                            (Class[]) elementClass.toArray(new Class[elementClass.size()]));
        }
        return "";
    }

    /**
     * The flags are tested first, so code 2 is returned without querying the model. Code 1 comes
     * next, then code 3, and 0 when some selected type has components to check.
     */
    private int getIrrelevanceCode()
    {
        boolean isDoorsSelected = cpCheckDoors.getBooleanValue();
        boolean isWindowsSelected = cpCheckWindows.getBooleanValue();
        boolean isOpeningsSelected = cpCheckOpenings.getBooleanValue();
        if (!isDoorsSelected && !isWindowsSelected && !isOpeningsSelected)
        {
            // Parameter combination is irrelevant
            return 2;
        }
        boolean areSpacesObjects = getTargetModel().getComponentCount(SSpace.class, true) > 0;
        if (!areSpacesObjects)
        {
            return 1;
        }
        else
        {
            boolean areCheckedDoors = false;
            boolean areCheckedWindows = false;
            boolean areCheckedOpenings = false;
            Collection structures = getCheckedComponents();
            areCheckedDoors =
                ConstraintUtils.getComponentCount(structures, SDoor.class) > 0;
            areCheckedWindows =
                ConstraintUtils.getComponentCount(structures, SWindow.class) > 0;
            // Only unfilled openings count toward the openings type, matching check, which handles
            // a filled opening through its filling's flag. The loop stops at the first unfilled
            // opening.
            Iterator it = structures.iterator();
            while (it.hasNext())
            {
                Entity structure = (Entity)it.next();
                if (structure instanceof SOpening)
                {
                    SortedSet filling = structure.getRelated(SFills.class, false);
                    areCheckedOpenings = areCheckedOpenings | filling.size() == 0;
                    if (areCheckedOpenings)
                    {
                        break;
                    }
                }
            }

            // Code 3 applies only when no selected type has a matching checked component. For
            // example, doors selected with only windows present gives 3.
            if (!(isDoorsSelected && areCheckedDoors) 
                && !(isWindowsSelected && areCheckedWindows)
                && !(isOpeningsSelected && areCheckedOpenings))
            {
                // No checked components
                return 3;
            }

            return 0;
        }
    }

    @Override
    public void visualize(Problem problem, VisualizerInterface visualizer)
    {
        // Draws the default problem view, then the spaces the issue marked for information.
        super.visualize(problem, visualizer);
        // Also visualize the entities marked for information (the spaces of the issue)
        Set spaces = problem.getForInformationEntities();
        ComponentVisualizationTask componentTask;
        componentTask = new ComponentVisualizationTask(spaces);
        visualizer.visualize(componentTask);
    }

    /**
     * The cast to T is erased at runtime, so the throwable, even a checked one, leaves unwrapped.
     * The method never returns, and its RuntimeException return type lets callers write throw
     * sneakyThrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
