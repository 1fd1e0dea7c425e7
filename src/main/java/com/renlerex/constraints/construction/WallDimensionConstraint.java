package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.DefaultConstraint;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.util.LocalizedString;

import java.util.Hashtable;

/**
 * Constraint over wall entities. Its evaluation depends only on whether the model contains walls.
 */
public class WallDimensionConstraint extends DefaultConstraint
{
    /**
     * Keep this fixed so that saved instances of the constraint still deserialize.
     */
    static final long serialVersionUID = 3607605115323581747L;
    
    private static LocalizedString constraintName = new LocalizedString( 
            "en", "Dimensions Must Be Sensible: Wall");

    private static LocalizedString constraintDescription = new LocalizedString("en", 
            "Constraint checks, that wall dimensioins are sensible. "
            +"Sensible dimensions depends on type of the wall.");
  
    private static LocalizedString irrelevantComment =  new LocalizedString("en", 
            "The model does not contain any wall components");
    
    Hashtable valueTable;

    double minLength = -1;
    double minThickness = -1;
    double minHeight = -1;

    static
    {
        constraintName.addValue("fi", "Mittojen tulee olla j\u00e4rkevi\u00e4: Sein\u00e4");
        constraintDescription.addValue("fi",
                "S\u00e4\u00e4nt\u00f6 tarkastaa, ett\u00e4 sein\u00e4n mitat ovat j\u00e4rkevi\u00e4. J\u00e4rkev\u00e4t mitat riippuvat sein\u00e4n tyypist\u00e4.");
        irrelevantComment.addValue("fi", "Mallissa ei ole yht\u00e4\u00e4n sein\u00e4komponenttia");
    }


    /**
     * Constructs an empty WallDimensionConstraint.
     */
    public WallDimensionConstraint()
    {
        // Makes walls the entities passed to check.
        setEntityClass(SWall.class);
        setName(constraintName);
        setExplanation(constraintDescription);

        setAuthor("Renlerex, Inc.");
    }

    /**
     * Returns the version number of the constraint. The version number is
     * independent of the version number of the software package.
     * 
     * @return Version number as a String.
     */
    public String getVersion()
    {
        return "1.2";
    }

    /**
     * Returns the release date of the constraint. The release date is
     * independent of the release date of the software package.
     * 
     * @return Release date as a String.
     */
    public String getReleaseDate()
    {
        return "2002-12-02";
    }

    /**
     * Returns the three letter author tag of this entry.
     * 
     * @return Author tag as a String.
     */
    public String getAuthorTag()
    {
        return "SOL";
    }

    /**
     * Returns the UID of this constraint.
     * 
     * @return UID as a String
     */
    public String getConstraintUID()
    {
        return "78";
    }

    /**
     * Called for each wall; walls are currently not checked, so no issues are created.
     * 
     * @param entity Entity examined
     */
    public void check(Entity entity)
    {
    }
    
    /**
     * Checks whether evaluation needs doing. If there are no walls in the model then
     * no evaluation is needed.
     * @return  false, if the model has no wall components.
     */
    public boolean isEvaluationPossible()
    {
        Model model = getTargetModel();
       
        int count = model.getComponentCount(SWall.class, true);
        if(count == 0)
        {
            return false;
        }
        return true;
    }
    
    /**
     * Returns the comment shown when the evaluation is not necessary.
     * @return  Comment text string
     */
    public String getIrrelevantComment()
    {
        return irrelevantComment.getValue();
    }
}
