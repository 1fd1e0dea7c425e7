package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.DefaultConstraint;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.util.LocalizedString;

/**
 * Deprecated constraint about external walls of building storeys.
 * Its evaluation is disabled and its check does nothing.
 */
public class BuildingStoreyHasExternalWallsConstraint extends DefaultConstraint
{
    static final long serialVersionUID = -3886581794429297375L;

    /**
     * Shared by every instance; the static block below adds the Finnish values once, before any
     * constructor runs.
     */
    private static LocalizedString constraintName = new LocalizedString(
        "en", "Floor Must Have External Walls");
	
    private static LocalizedString constraintDescription = new LocalizedString(
        "en", "This rule checks, that floor has value for external walls");
	
    private static LocalizedString irrelevantComment = new LocalizedString(
        "en", "Deprecated constraint, should not use at all");

    static {
        // localizations
        constraintName.addValue("fi", "Kerroksella pitää olla ulkoseinäpiiri");
        constraintDescription.addValue(
            "fi", "Sääntö tarkastaa, että kerroksen ulkoseinäpiiri on määritelty");
        irrelevantComment.addValue("fi", "Hylätty sääntö, tätä ei pitäisi käyttää.");
    }
	
    /**
     * Name and explanation refer to the shared static strings, so every instance carries both
     * English and Finnish text.
     */
    public BuildingStoreyHasExternalWallsConstraint()
    {
        setEntityClass(SBuildingStorey.class);
        setName(constraintName);
        setExplanation(constraintDescription);
        setAuthor("Example Software Ltd.");
    }

    /// Information functions
    public String getVersion()
    {
        return "1.0";
    }
    public String getReleaseDate()
    {
        return "2002-12-03";
    }
    public String getAuthorTag()
    {
        return "SOL";
    }
    public String getConstraintUID()
    {
        return "28";
    }

    /**
     * Disables constraint
     * @return Always false, since this constraint is deprecated.
     */
    public boolean isEvaluationPossible()
    {
        // Evaluation is never possible, so getIrrelevantComment supplies the reason text from the
        // localized string set up above.
        return false;
    }
    public String getIrrelevantComment()
    {
        return irrelevantComment.getValue();
    }
    // end of information functions

    /**
     * Does nothing, since this constraint is deprecated.
     * @param entity Entity specified in constraint.
     */
    public void check(Entity entity)
    {
    }
}
