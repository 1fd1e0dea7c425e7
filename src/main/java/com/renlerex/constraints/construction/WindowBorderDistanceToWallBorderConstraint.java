package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.DefaultConstraint;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.RealParameter;
import com.renlerex.sae.redox.Category;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.SVoids;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.util.LocalizedString;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;

import java.text.MessageFormat;
import java.util.SortedSet;
import java.util.Vector;

import javax.vecmath.Point3d;

/** Constraint calculates distance between top / bottom edge of a window and the wall in which the window is located.
  * If distance is less than given limit then an issue is shown.
  */
public class WindowBorderDistanceToWallBorderConstraint extends DefaultConstraint
{
    static final long serialVersionUID = 7765268621887456395L;
    
    private static LocalizedString constraintName =
        new LocalizedString("en", "Distance Between Wall Edge and Window");
    
    private static LocalizedString constraintDescription =
        new LocalizedString("en", 
            "Constraint checks, that distance between edge of wall and window header or window sill is not over the limit value.");
    
    private static LocalizedString limitValueDisplayName =
        new LocalizedString("en", "Minimum value [mm]");

    private static LocalizedString limitValueDescription =
        new LocalizedString("en", "");
    
    private static LocalizedString sideDisplayName =
        new LocalizedString("en", "Window header or sill");
    
    private static LocalizedString sideDescription =
        new LocalizedString("en", 
            "Select distance between window header and wall top edge or window sill and wall bottom edge.");
  
    
    private static LocalizedString irrelevantComment =
        new LocalizedString("en", "The model does not contain any {0} components");
    
    private static LocalizedString issueName =
        new LocalizedString("en", "Distance in wall {0} is {1} mm");
    
    private static LocalizedString issueComment =
        new LocalizedString("en", "Window distance to wall edge is {0} mm");
    
    private static LocalizedString categoryName =
        new LocalizedString("en", "Floor : {0}");

    private static LocalizedString noStoreyCategoryName =
        new LocalizedString("en", "Floor : Unknown");
    
    static LocalizedString top = new LocalizedString("en", "Top");
    static LocalizedString bottom = new LocalizedString("en", "Bottom");
    
    static {
        constraintName.addValue("fi", "Ikkunan ja seinän reunojen välinen etäisyys");
        constraintDescription.addValue("fi", 
            "Sääntö tarkastaa ettei seinän reuna ja ikkunan reunan etäisyys ylitä raja-arvoa.");
        limitValueDisplayName.addValue("fi", "Minimiarvo");
        limitValueDescription.addValue("fi", "");
        sideDisplayName.addValue("fi", "Ylä- tai alareuna");
        sideDescription.addValue("fi", 
            "Valitse onko mitattava etäisyys ikkunan ja seinän alareunojen vai ikkunan ja seinän yläreunojen välinen etäisyys.");
        irrelevantComment.addValue("fi", "Mallissa ei ole yhtään {0} komponenttia");
        issueName.addValue("fi", "Etäisyys seinässä {0} on {1} mm");
        issueComment.addValue("fi", "Ikkunan etäisyys seinän reunasta on {0}mm");
        categoryName.addValue("fi", "Kerros : {0}");
        noStoreyCategoryName.addValue("fi", "Määrittelemätön kerros");
        top.addValue("fi", "Yläpuoli");
        bottom.addValue("fi", "Alapuoli");
    }

    Vector sides = new Vector();                                                          // for side selection list
    /**
     * The renderer is transient and is created again in initUiComponents.
     */
    transient SideComboBoxRenderer  renderer = null;                                      // for side names

    EnumerationParameter side = 
        new EnumerationParameter("Side", sideDisplayName, sideDescription, sides);        // Selection of side
    RealParameter limitValue = 
        new RealParameter("limit", limitValueDisplayName, limitValueDescription, new Double(100)); // Limit value
    
    /**
     * The formats are transient because they are rebuilt for each run in preCheck and are not kept
     * with the saved constraint.
     */
    private transient MessageFormat commentFormat = null;
    private transient MessageFormat issueNameFormat = null;

    
    /** Constructor of the class registers parameters and side choices
      */
    public WindowBorderDistanceToWallBorderConstraint()
    {
        addControlParameter(side);
        addControlParameter(limitValue);

        setEntityClass(SWindow.class);
        setName(constraintName);
        setExplanation(constraintDescription);
        setAuthor("Renlerex, Inc.");

        // These strings must match the literal compared in check. Their order sets the order of
        // the selection list.
        sides.addElement("top");    // top edge
        sides.addElement("bottom"); // bottom edge
        side.getEnumValue().setSelectedItem("bottom");
    }
    
    
    /** Method initializes GUI components of plug-in
      */
    protected void initUiComponents()
    {
        renderer = new SideComboBoxRenderer();
        side.setRenderer(renderer);
    }
    
    /** Returns version of the constraint
      * @return String constraint version
      */
    public String getVersion()
    {
        return "1.2";
    }

    /** Returns release date of the constraint
      * @return String constraint release date
      */
    public String getReleaseDate()
    {
        return "2003-12-02";
    }

    /** Returns author tag of the constraint
      * @return String constraint tag
      */
    public String getAuthorTag()
    {
        return "SOL";
    }

    /** Constraint unique id
      * @return String constraint id
      */
    public String getConstraintUID()
    {
        return "115";
    }

    /** Constraint checks distance between given top or bottom edges of wall and window.
      * @param entity Entity to be checked
      */
    public void check(Entity entity)
    {
        SWindow window = (SWindow)entity;
        SWall wall = null;

        // Only the first filled opening and the first wall it voids are used, by the sorted set's
        // order.
        SortedSet fills = window.getRelated(SFills.class, true);    // representation for hole
        if (fills.size() > 0)
        {
            Entity opening = (Entity)fills.first();
            SortedSet walls = opening.getRelated(SVoids.class, true, SWall.class);
            
            // use the first wall voided by the opening
            if (walls.size() > 0) wall = (SWall)walls.first();
        }
        
        // A window that fills no opening in a wall is skipped without an issue.
        if (wall == null) return;                // no wall found - ignore

        Point3d windowUpper = new Point3d();
        Point3d windowLower = new Point3d();
        // getBounds fills the lower and upper corner points of the entity's bounding box, and only
        // their z values are used.
        ModelSearchTreePlugin.getInstance().getBounds(window, windowLower, windowUpper);

        Point3d wallUpper = new Point3d();
        Point3d wallLower = new Point3d();
        ModelSearchTreePlugin.getInstance().getBounds(wall, wallLower, wallUpper);

        // The choice is compared with the literal "top", so any other stored value is measured as
        // the bottom side.
        Object selected = side.getEnumValue().getSelectedItem();

        // The top side gives the wall top minus the window top, and any other selection gives the
        // window bottom minus the wall bottom. For example, a wall top at z 3000 and a window top
        // at z 2850 give 150, which passes the default limit of 100. A window that reaches past
        // the wall edge gives a negative distance, which is always reported.
        double distance = 
           (selected.equals("top"))
                ? wallUpper.z - windowUpper.z
                : windowLower.z - wallLower.z;

        // The comparison is strict, so a distance equal to the limit raises no issue.
        if (distance < limitValue.getDoubleValue())        // issue found
        {
            String prettyDistance = UnitSettingPlugin.getInstance().getLengthFormat().format(distance);
            
            // The key joins the wall id and the formatted distance, so windows in the same wall
            // that show the same rounded distance share one key.
            String problemKey = wall.getId() + prettyDistance;
            Problem problem = createProblem(problemKey, IssueSeverity.NORMAL);

            // create a problem for the window
            problem.addEntity(window);
            problem.addEntity(wall);
                    
            Object[] args = { wall.getDisplayName(), prettyDistance };
            problem.setName(MessageFormat.format(issueName.getValue(), args));
            problem.setGeneratedComment(
                commentFormat.format(new String[]{prettyDistance}));
            Category category = getCategoryForStorey(window);
            category.addIssue(problem);
        }
    }

    // utility method
    private Category getCategoryForStorey(SWindow window)
    {
        SortedSet storeys = window.getRelated(SContains.class, false, SBuildingStorey.class);
        
        // Windows not contained in any storey are grouped under the unknown floor category.
        // Otherwise only the first storey is used.
        String categoryName = noStoreyCategoryName.getValue();
        if (storeys.size() > 0)
        {
            SBuildingStorey storey = (SBuildingStorey)storeys.first();
            categoryName = MessageFormat.format(
                this.categoryName.getValue(),
                storey.getDisplayName());
        }
        
        Category category = getCategory(categoryName);
        // The name is set again on the category returned by getCategory.
        category.setName(categoryName);
        return category;
    }

    /** Overrided method from base class that creates format parsers
      * for the issue name and comment before checking of the model.
      */
    public void preCheck()
    {
        commentFormat = new MessageFormat(issueComment.getValue());
        issueNameFormat = new MessageFormat(issueName.getValue());
    }

    /** Overrided method from base class that removes
      * constraint instance specific data after checking
      * of model.
      */
    public void postCheck()
    {
        commentFormat = null;
        issueNameFormat = null;
    }

    /**
      * Checks whether or not the target model contains any components of classes to which
      * this constraint is relevant.
      */
    public boolean isEvaluationPossible()
    {
        Model model = getTargetModel();

        // if no windows, return false
        int number = model.getComponentCount(SWindow.class, true);
        // The check needs both windows and walls, and if either count is zero the model is
        // reported with the irrelevant comment.
        if( number < 1 )
            return false;

        // if no walls, return false
        number = model.getComponentCount(SWall.class, true);
        if( number < 1 )
            return false;

        return true;
    }

    /** returns comment for irrelevant result
      * @return String display comment for result if check
      * can't be performed due irrelevant model
      */
    public String getIrrelevantComment()
    {
        Class<?> missing = (getTargetModel().getComponentCount(SWindow.class, true) < 1)
            ? SWindow.class : SWall.class;
        return MessageFormat.format(irrelevantComment.getValue(),
            new Object[]{ SEntity.getLocalizedClassName(missing) });
    }
}
