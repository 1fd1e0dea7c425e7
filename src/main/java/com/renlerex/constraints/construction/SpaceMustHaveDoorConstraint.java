/*
 * Checks whether each space, except space groups, can be reached. A space with at least one
 * connected door passes. A space without a door is reported as "no door" if one of its connected
 * spaces has a door, and as "no access" otherwise. Each problem is keyed by the space's toString
 * and filed under a per-storey category. The category key is the storey's toString plus a suffix,
 * so no-door and no-access issues on the same storey stay apart. Category and issue names are
 * filled into localized MessageFormat patterns. Evaluation is possible only when the model holds
 * at least one wall, one space and one door.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.DefaultConstraint;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.util.LocalizedString;

import java.text.MessageFormat;

/*-
 * This rule checks if there are doors on all spaces.
 * The basic idea is that every space needs a door or
 * a connection with a space which has a door.
 */
public class SpaceMustHaveDoorConstraint
    extends DefaultConstraint
{
    static final long serialVersionUID = -7486632112557642005L;

    // Descriptive variables
    private static LocalizedString constraintName =
        new LocalizedString("en", "Spaces Must Have an Access");

    private static LocalizedString constraintDescription =
        new LocalizedString(
            "en",
            "This rule checks that each space can be accessed through a door or another space.");

    private static LocalizedString irrelevantComment =
        new LocalizedString("en", "The model does not contain any spaces, walls or doors");

    /**
     * Issue patterns: {0} is the space's display name and {1} the connected space that has a door.
     */
    private static LocalizedString issueNoAccessName =
        new LocalizedString("en", "{0} has no access");

    private static LocalizedString issueNoAccessDesc =
        new LocalizedString("en", "{0} has no access at all.");

    private static LocalizedString issueNoDoorName =
        new LocalizedString("en", "{0} has no door");

    private static LocalizedString issueNoDoorDesc =
        new LocalizedString(
            "en",
            "{0} has no door, but it is connected to another space ({1}), which has a door.");

    /**
     * Category patterns: {0} is the storey's display name.
     */
    private static LocalizedString categoryNoAccessName =
        new LocalizedString("en", "Spaces on the {0} have no access");

    private static LocalizedString categoryNoDoorName =
        new LocalizedString("en", "Spaces on the {0} without doors");

    /**
     * Adds the Finnish variant of each text once, when the class loads.
     */
    static
    {
        constraintName.addValue("fi", "Tiloihin pitää olla pääsy");

        constraintDescription
            .addValue(
                "fi",
                "Tämä sääntö tarkastaa, että jokaiseen tilaan liittyy vähintään yksi ovi tai toinen tila.");

        irrelevantComment.addValue("fi", "Mallissa ei ole tiloja, seiniä tai ovia");

        issueNoAccessName.addValue("fi", "Tilaan {0} ei ole pääsyä");

        issueNoAccessDesc.addValue("fi", "Tilaan {0} ei ole lainkaan pääsyä.");

        issueNoDoorName.addValue("fi", "Tilalla {0} ei ole ovea");

        issueNoDoorDesc.addValue(
            "fi",
            "Tilalla {0} ei ole ovea, mutta se on liittyneenä tilaan ({1}), jossa on ovi.");

        categoryNoAccessName.addValue("fi", "{0}: Tiloihin ei ole pääsyä");

        categoryNoDoorName.addValue("fi", "{0}: Tiloilla ei ole ovea");
    }

    /**
     * Constructor
     */
    public SpaceMustHaveDoorConstraint()
    {
        // Sets the entity class to spaces; check still tests the type itself and returns on
        // anything else.
        this.setEntityClass(SSpace.class);
        this.setName(constraintName);
        this.setExplanation(constraintDescription);
        this.setAuthor("Example Builders Ltd");
    }

    /** 
     * @see com.renlerex.sae.greenox.Constraint#getVersion()
     */
    @Override
    public String getVersion()
    {
        return "1.3";
    }

    /** 
     * @see com.renlerex.sae.greenox.Constraint#getReleaseDate()
     */
    @Override
    public String getReleaseDate()
    {
        return "2004-06-23";
    }

    /** 
     * @see com.renlerex.sae.greenox.Constraint#getAuthorTag()
     */
    @Override
    public String getAuthorTag()
    {
        return "SOL";
    }

    /** 
     * @see com.renlerex.sae.greenox.Constraint#getConstraintUID()
     */
    @Override
    public String getConstraintUID()
    {
        return "13";
    }

    /** 
     * @see com.renlerex.sae.greenox.Constraint#isEvaluationPossible()
     */
    @Override
    public boolean isEvaluationPossible()
    {
        // All three counts must be nonzero. A model with spaces but no doors therefore counts as
        // not evaluable, and getIrrelevantComment explains why, instead of every space being
        // reported.
        Model model = getTargetModel();
        int wallCount = model.getComponentCount(SWall.class, true);
        int spaceCount = model.getComponentCount(SSpace.class, true);
        int doorCount = model.getComponentCount(SDoor.class, true);

        if ((wallCount == 0) || (spaceCount == 0) || (doorCount == 0))
            return false;

        return true;
    }

    /** 
     * @see com.renlerex.sae.greenox.Constraint#getIrrelevantComment()
     */
    @Override
    public String getIrrelevantComment()
    {
        return irrelevantComment.getValue();
    }

    /**
     * Checks the entity of the target model for compliance to the constraint.
     * @param entity The entity being checked against conditions based of
     *          the target model.
     * @see Model
     */
    @Override
    public void check(Entity entity)
    {
        // --- Prequalify object, skip if target is not accepted here ---
        if (!(entity instanceof SSpace))
            return;

        // don't process SpaceGroups
        if (ConstraintUtils.isSpaceGroup(entity))
            return;

        // Perform check
        SSpace aSpace = (SSpace)entity;

        // A space with any connected door yields no problem.
        SDoor[] doors = ConstraintUtils.getConnectedDoors(aSpace);
        if (doors.length == 0)
        {
            // Only the spaces directly returned for this space are checked for doors; their own
            // neighbours are not searched, so a space reached only through two other spaces counts
            // as having no access.
            SSpace connectedDoorSpace = getSpaceConnectedToSpaceWithDoor(aSpace);
            if (connectedDoorSpace != null)
            {
                // no door but a connected space
                Object probKey = aSpace.toString();
                // Both branches key the problem by the space's toString, so one space maps to one
                // key whichever branch applies.
                Problem prob = createProblem(probKey);

                Object[] args1 =
                {
                    aSpace.getDisplayName(), connectedDoorSpace.getDisplayName()
                };
                // The same args serve both patterns; the name uses only {0}. With spaces A101 and
                // A102, the description reads "A101 has no door, but it is connected to another
                // space (A102), which has a door."
                String probName = MessageFormat.format(issueNoDoorName.getValue(), args1);
                prob.setName(probName);
                prob.addEntity(aSpace);

                String probDesc = MessageFormat.format(issueNoDoorDesc.getValue(), args1);
                prob.setGeneratedComment(probDesc);

                SEntity stoComp = ConstraintUtils.getStoreyObject(aSpace);
                // The key is built the same way for every space on a storey, and its suffix keeps
                // this category apart from the no-access one.
                String catKey = stoComp.toString() + "NoDoor";
                String stoName = stoComp.getDisplayName();
                ProblemCategory catego = getCategory(catKey);
                catego.addIssue(prob);

                Object[] args2 =
                {
                    stoName
                };
                String catName = MessageFormat.format(categoryNoDoorName.getValue(), args2);
                // The name is set again for each issue added, always with the same text for a
                // given storey.
                catego.setName(catName);
            }
            else
            {
                // no access at all
                Object probKey = aSpace.toString();
                Problem prob = createProblem(probKey);

                Object[] args1 =
                {
                    aSpace.getDisplayName()
                };
                String probName = MessageFormat.format(issueNoAccessName.getValue(), args1);
                prob.setName(probName);
                prob.addEntity(aSpace);

                String probDesc = MessageFormat.format(issueNoAccessDesc.getValue(), args1);
                prob.setGeneratedComment(probDesc);

                SEntity stoComp = ConstraintUtils.getStoreyObject(aSpace);
                // Same key scheme as the no-door branch, with a different suffix.
                String catKey = stoComp.toString() + "NoAccess";
                String stoName = stoComp.getDisplayName();
                ProblemCategory catego = getCategory(catKey);
                catego.addIssue(prob);

                Object[] args2 =
                {
                    stoName
                };
                String catName = MessageFormat.format(categoryNoAccessName.getValue(), args2);
                catego.setName(catName);
            }

        }
    }

    /**
     * Returns the first connected space, in array order, that has a door, or null when none do or
     * when there are no connected spaces.
     */
    private SSpace getSpaceConnectedToSpaceWithDoor(SSpace aSpace)
    {
        SSpace[] conSpaces = ConstraintUtils.getConnectedSpaces(aSpace, true);
        for (int i = 0; i < conSpaces.length; i++)
        {
            SDoor[] doors = ConstraintUtils.getConnectedDoors(conSpaces[i]);
            if (doors.length > 0)
                return conSpaces[i];
        }
        return null;
    }
}
