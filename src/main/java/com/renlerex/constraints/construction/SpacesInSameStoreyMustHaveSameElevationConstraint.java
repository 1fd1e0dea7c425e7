/*
 * Finds spaces whose elevation differs from that of other spaces in the same building storey, and
 * spaces that belong to no storey that holds spaces. preCheck builds a per-run table mapping each
 * storey to its distinct formatted elevations and the spaces at each, and sets two flags from it.
 * check then runs per space, reads that table and those flags, and files the space under an issue
 * keyed by storey and elevation. preCheck must therefore run before check in each evaluation. Two
 * control parameters choose bottom or top elevation and whether space groups are included.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.DefaultConstraint;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.util.LocalizedString;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SpacesInSameStoreyMustHaveSameElevationConstraint extends DefaultConstraint
{
    static final long serialVersionUID = 4689127084780604557L;
    
    private static LocalizedString constraintName = new LocalizedString("en",
            "Spaces in Same Floor Must Have Same Elevation");

    private static LocalizedString constraintDescription = new LocalizedString("en", 
            "This rule checks that spaces in the same floor "
            +"has the same comparative elevation or they end up to the same level.");

    private static LocalizedString checkSpaceGroupsName = new LocalizedString("en", 
            "Check Space Groups");

    private static LocalizedString checkSpaceGroupsDesc = new LocalizedString("en", 
            "If checked, space groups are also considered.");

    private static LocalizedString levelToCheckName = new LocalizedString("en", 
            "Level to Check");

    private static LocalizedString levelToCheckDesc = new LocalizedString("en", 
            "Orders, if bottom or top elevation of spaces is checked.");

    private static LocalizedString issueNameElevation = new LocalizedString("en", 
            "Elevation {0}");

    private static LocalizedString issueDescriptionElevation = new LocalizedString("en",
            "Spaces with elevation {0}.");

    private static LocalizedString issueDescriptionStoreyElevation = new LocalizedString(
            "en", "Spaces with elevation {0} in floor {1}.");

    /**
     * The pattern uses {1} because check passes the elevation at index 0 and the storey display
     * name at index 1.
     */
    private static LocalizedString catNameStorey = new LocalizedString("en", "Floor : {1}");

    private static LocalizedString catNameNoStorey = new LocalizedString("en", 
            "Spaces not contained in any floor");

    private static LocalizedString irrelevantCommentNoSpaces =  new LocalizedString("en",
                    "The model does not have any spaces.");
    
    private static LocalizedString irrelevantCommentNoStories = new LocalizedString("en",
            "The model does not have any floors.");

    /**
     * Holds the choices offered by the level parameter; the constructor adds "bottom" and "top"
     * and selects "bottom".
     */
    private Vector levels = new Vector();

    transient SpaceLevelComboBoxRenderer renderer = null;

    private EnumerationParameter cpLevelToCheck = new EnumerationParameter("levelToCheck",
            levelToCheckName, levelToCheckDesc, levels);

    private BooleanParameter cpCheckSpaceGroups = new BooleanParameter("checkSpaceGroups",
            checkSpaceGroupsName, checkSpaceGroupsDesc, new Boolean(false));

    /**
     * Maps each storey that contains spaces to a Hashtable from formatted elevation text to the
     * Vector of spaces at that elevation. Being transient, it is null after deserialization, which
     * setTable handles.
     */
    private transient Hashtable elevations = new Hashtable();
    /**
     * Set by preCheck when any storey in the table has more than one distinct elevation.
     */
    private transient boolean hasMultiple = false;
    /**
     * Set by setTable when a space's storey object has no entry in the elevation table.
     */
    private transient boolean hasNoStoreySpace = false;

    /**
     * Adds Finnish ("fi") values beside the English text of each localized string.
     */
    static
    {
        constraintName.addValue("fi", "Samassa kerroksessa olevien tilojen korkeusaseman tulee olla sama");
        constraintDescription.addValue("fi",
                "T\u00e4m\u00e4 s\u00e4\u00e4nt\u00f6 tarkastaa, ett\u00e4 samassa kerroksessa olevien tilojen korkeusasema on sama.");
        checkSpaceGroupsName.addValue("fi", "Tarkasta tilaryhm\u00e4t");
        checkSpaceGroupsDesc.addValue("fi",
                "Tilaryhm\u00e4t tarkastetaan vain, jos t\u00e4m\u00e4 parametri on p\u00e4\u00e4ll\u00e4.");
        levelToCheckName.addValue("fi", "Tarkastettava korkeusasema");
        levelToCheckDesc.addValue("fi",
                "M\u00e4\u00e4ritt\u00e4\u00e4 tarkastetaanko tilan ala- vai yl\u00e4pinnan korkeustasoa.");
        issueNameElevation.addValue("fi", "Korkeus:  {0} ");
        issueDescriptionElevation.addValue("fi", "Tilat, joiden korkeus on {0}.");
        issueDescriptionStoreyElevation.addValue("fi", "Tilat, joiden korkeus on {0} kerroksessa {1}.");
        catNameStorey.addValue("fi", "Kerros : {1}");
        catNameNoStorey.addValue("fi", "Tiloja, jotka eiv\u00e4t kuulu mihink\u00e4\u00e4n kerrokseen");
        irrelevantCommentNoSpaces.addValue("fi", "Mallissa ei ole tiloja.");
        irrelevantCommentNoStories.addValue("fi", "Mallissa ei ole kerroksia.");
    }


    /**
     * Constructs an empty SpacesInSameStoreyMustHaveSameElevationConstraint.
     */
    public SpacesInSameStoreyMustHaveSameElevationConstraint()
    {

        addControlParameter(cpLevelToCheck);
        addControlParameter(cpCheckSpaceGroups);
        setEntityClass(SSpace.class);
        setName(constraintName);
        setExplanation(constraintDescription);

        setAuthor("Renlerex, Inc.");

        levels.addElement("bottom");
        levels.addElement("top");
        // Bottom elevation is checked unless the user picks top.
        cpLevelToCheck.getEnumValue().setSelectedItem("bottom");
    }

    /**
     * Returns the version number of the constraint. The version number is
     * independent of the version number of the software package.
     * 
     * @return Version number as a String.
     */
    public String getVersion()
    {
        return "1.1";
    }

    /**
     * Returns the release date of the constraint. The release date is
     * independent of the release date of the software package.
     * 
     * @return Release date as a String.
     */
    public String getReleaseDate()
    {
        return "2004-08-19";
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
        return "46";
    }


    protected void initUiComponents()
    {
        // Gives the level combo box its renderer; the renderer is transient, so it is created here
        // rather than serialized.
        renderer = new SpaceLevelComboBoxRenderer();
        cpLevelToCheck.setRenderer(renderer);
    }

    /**
     * Checks a space.
     * 
     * @param entity Entity examined
     */
    public void check(Entity entity)
    {

        // When preCheck found no storey with mixed elevations and no storeyless space, no space
        // can yield an issue, so each call returns at once.
        if(!hasNoStoreySpace && !hasMultiple) {
            return;
        }

        Problem prob;
        ProblemCategory probCat;

        // Skips space groups with the same rule setTable uses, so the issues match the table built
        // in preCheck.
        if(!cpCheckSpaceGroups.getBooleanValue() && entity instanceof SSpace) {
            SSpace space = (SSpace)entity;
            if(space.isSpaceGroup()) {
                return;
            }
        }

        
        // The cast relies on the entity class set to SSpace in the constructor.
        SSpace aSpace = (SSpace)entity;

        String elevation = getSpaceElevation(aSpace);
        SEntity sto = ConstructionUtils.getStoreyObject(aSpace);
          
        // Anything that is not an SBuildingStorey, null included, goes to the single "NoStorey"
        // category.
        if(!(sto instanceof SBuildingStorey)){
            Object catKey;
            String cateName;
            Object[] args = {elevation};
            // The key joins "NoStorey" with the elevation text, so spaces without a storey that
            // share an elevation get the same key.
            prob = this.createProblem("NoStorey" + args[0], IssueSeverity.NORMAL);

            String probName = MessageFormat.format(issueNameElevation.getValue(), args);
            prob.setName(probName);

            prob.addEntity(aSpace);

            String probComment = MessageFormat.format(issueDescriptionElevation.getValue(),
                    args);
            prob.setGeneratedComment(probComment);

            catKey = "NoStorey"; 
            probCat = this.getCategory(catKey);
            probCat.addIssue(prob);

            cateName = catNameNoStorey.getValue();
            probCat.setName(cateName);
        }else{
            // A storey with exactly one elevation entry has all its spaces at one level, so it
            // gives no issue. For example, spaces at 0.00 and 0.50 in one storey give two entries,
            // and every space there is reported.
            Hashtable elesInSto = (Hashtable) elevations.get(sto);
            if(elesInSto.size() <= 1 ){
                return;
            }

            Object catKey;
            String cateName;
            Object[] args = {elevation, sto.getDisplayName()};
            // The key is the storey text plus the elevation, so in the example above one storey
            // yields two keys, one per elevation.
            prob = this.createProblem(sto.toString() + args[0], IssueSeverity.NORMAL);

            String probName = MessageFormat.format(issueNameElevation.getValue(), args);
            prob.setName(probName);

            prob.addEntity(aSpace);

            String probComment = MessageFormat.format(issueDescriptionStoreyElevation
                    .getValue(), args);
            prob.setGeneratedComment(probComment);

            catKey = sto.toString(); 
            probCat = this.getCategory(catKey);
            probCat.addIssue(prob);

            // Only args[1], the storey name, appears in the category name.
            cateName = MessageFormat.format(catNameStorey.getValue(), args);
            probCat.setName(cateName);
        }
    }

    private void setTable(){
        if(elevations == null){
            elevations = new Hashtable();
        }else{
            elevations.clear();
        }

        // The first pass registers storeys, so that the second pass can tell spaces in a known
        // storey from the rest.
        Enumeration storeys = getTargetModel().getEntities(SBuildingStorey.class);
        while(storeys.hasMoreElements()){
            SBuildingStorey sto = (SBuildingStorey)storeys.nextElement();
            
            // Only storeys with at least one contained space get a table; spaces whose storey is
            // missing here count as storeyless.
            if(sto.getRelated(SContains.class, true, SSpace.class).size() > 0)
                elevations.put(sto, new Hashtable());
        }

        Enumeration spaces = getTargetModel().getEntities(SSpace.class);
        while(spaces.hasMoreElements()){
            SSpace aSpace = (SSpace)spaces.nextElement();
            // Space groups are left out of the table unless the parameter asks for them.
            if(!cpCheckSpaceGroups.getBooleanValue()) {
                if(aSpace.isSpaceGroup()) {
                    continue;
                }
            }

            String spaceElevation = getSpaceElevation(aSpace);      
            SEntity sto = ConstructionUtils.getStoreyObject(aSpace);
            
            Hashtable stoSpaces = (Hashtable) elevations.get(sto);
            if(stoSpaces == null){
                hasNoStoreySpace = true;
            }else{
                // Adds the space to the Vector for an elevation already seen in this storey, or
                // starts a new Vector for a new elevation.
                if(stoSpaces.containsKey(spaceElevation)){
                    Vector spacesInEle = (Vector)stoSpaces.get(spaceElevation);
                    spacesInEle.addElement(aSpace);
                    stoSpaces.put(spaceElevation, spacesInEle);
                }else{
                    Vector spacesInEle = new Vector();
                    spacesInEle.addElement(aSpace);
                    stoSpaces.put(spaceElevation, spacesInEle);
                }
            }
        }
    }

    protected String getSpaceElevation(SSpace aSpace) 
    {
            // With "top" selected, a space with bottom elevation 2.0 and height 3.0 is compared at
            // 5.0. With "bottom" it is compared at 2.0.
            double value = aSpace.bottomElevation.getDoubleValue();
            if(cpLevelToCheck.getEnumValue().getSelectedItem().equals("top"))
                value = value + aSpace.height.getDoubleValue();

            // Elevations are compared as formatted text, so two values that format to the same
            // string count as one elevation.
            LengthFormat lf = UnitSettingPlugin.getInstance().getLengthFormat();
            return lf.format(value);
    }


    public void preCheck()
    {
        // Flags are cleared each run, so results from an earlier model do not carry over.
        hasMultiple = false;
        hasNoStoreySpace = false;
        setTable();
        // check if "multiple" level - problems exists.
        Enumeration enu = elevations.keys();
        // Scanning stops at the first storey with more than one elevation entry, since one is
        // enough to make check do work.
        while(enu.hasMoreElements()){
            Hashtable elesInSto = (Hashtable) 
                    elevations.get(enu.nextElement());
            if(elesInSto.size() > 1){
                hasMultiple = true;
                break;
            }
        }

    }

    /**
     * Checks whether evaluation needs doing. If there are no spaces or no storeys in
     * the model then no evaluation is needed.
     * @return  false, if the model has no spaces or no storeys.
     */
    public boolean isEvaluationPossible()
    {
        Model model = getTargetModel();
       
        // Evaluation needs both spaces and storeys; either count being zero makes it impossible.
        int count = model.getComponentCount(SSpace.class, true);
        if(count == 0)
        {
            return false;
        }
        
        count = model.getComponentCount(SBuildingStorey.class, true);
        if(count == 0)
        {
            return false;
        }
        return true;
    }
    
    /**
     * Returns the comment shown when the evaluation is not necessary.
     * @return a comment text String
     */
    public String getIrrelevantComment()
    {
        Model model = getTargetModel();
        
        // A nonzero space count here means the storeys were the missing part, so that message is
        // returned.
        int count = model.getComponentCount(SSpace.class, true);
        if(count == 0)
        {
            return irrelevantCommentNoSpaces.getValue();
        }
        
        return irrelevantCommentNoStories.getValue();
    } 
}
