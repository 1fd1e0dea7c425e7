/*
 * Checks each space in the target model for a missing type code, name or number, depending on
 * which of three boolean switches are on, and reports one issue per space that lists what is
 * missing. preCheck runs once before the per-space checks. When type checking is on but the model
 * holds no space types, it files a single issue on the buildings and clears hasTypes so that check
 * skips the type test. The rule returns itself as its entity filter, so space groups reach check
 * only when the space-group switch is on. readObject restores the switches from serialized rules
 * and maps an older single "property" choice onto them.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SSpaceType;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/** Rule SpacePropertyMustBeSet */
public class SpacePropertyMustBeSet
    extends DefaultRule
    implements EntityFilterInterface
{

    /** ID for serialization version */
    static final long serialVersionUID = -8009403200819090607L;

    /**
     * Type, name and number each have their own switch, so any combination can be checked in one
     * pass; with all three off, the rule reports itself as not evaluable.
     */
    protected BooleanParameter cpCheckType = new BooleanParameter( this, "checkType" );
    protected BooleanParameter cpCheckName = new BooleanParameter( this, "checkName" );
    protected BooleanParameter cpCheckNumber = new BooleanParameter( this, "checkNumber" );
    /**
     * Only decides which spaces pass the filter; it adds no property test of its own.
     */
    protected BooleanParameter cpCheckSpaceGroups = new BooleanParameter( this,
        "checkSpaceGroups" );

    /**
     * preCheck assigns this on every path, so its starting value does not matter as long as
     * preCheck runs before check.
     */
    transient boolean hasTypes = true;

    /**
     * Returns the class of the entities this <code>Rule</code> checks. <br>
     *
     * @return the class of the entities this <code>Rule</code> checks.
     */
    @Override
    protected Class<? extends Entity> getCheckedClass()
    {
        return SSpace.class;
    }

    // ------------------------------------------------------
    //  EntityFilterInterface methods
    // ------------------------------------------------------

    @Override
    public boolean accept( Entity entity )
    {
        // A space that is not a group always passes; a space group passes only when the
        // space-group switch is true.
        return !( (SSpace) entity ).isSpaceGroup() || cpCheckSpaceGroups.getBooleanValue();
    }

    @Override
    public EntityFilterInterface getEntityFilter()
    {
        // Returning this makes accept above the filter applied to the checked SSpace entities.
        return this;
    }

    // -------------------------------------------------------
    // Methods for handling older versions of the rule
    // -------------------------------------------------------

    @SuppressWarnings("unused")
    private void readObject( ObjectInputStream ois )
            throws ClassNotFoundException,
                IOException
    {
        // readFields lets each persisted field be looked up by name, and a name absent from the
        // stream falls back to the given default.
        ObjectInputStream.GetField gf = ois.readFields();

        // Each parameter is read back from the stream or, when the stream lacks it, recreated with
        // its default, so all four are non-null afterwards.
        cpCheckSpaceGroups = (BooleanParameter) gf.get( "cpCheckSpaceGroups", null );
        if ( cpCheckSpaceGroups == null )
            cpCheckSpaceGroups = new BooleanParameter( this, "checkSpaceGroups" );
        cpCheckType = (BooleanParameter) gf.get( "cpCheckType", null );
        if ( cpCheckType == null )
            cpCheckType = new BooleanParameter( this, "checkType" );
        cpCheckName = (BooleanParameter) gf.get( "cpCheckName", null );
        if ( cpCheckName == null )
            cpCheckName = new BooleanParameter( this, "checkName" );
        cpCheckNumber = (BooleanParameter) gf.get( "cpCheckNumber", null );
        if ( cpCheckNumber == null )
            cpCheckNumber = new BooleanParameter( this, "checkNumber" );

        // Convert from old property parameter
        if ( gf.getObjectStreamClass().getField( "property" ) != null )
        {
            EnumerationParameter property = (EnumerationParameter) gf.get( "property", null );
            // The old single choice becomes exactly one true switch; for example "number" sets
            // checkNumber true and the other two false. Any other value leaves the switches as
            // read.
            String selectedProperty = (String) property.getEnumValue().getSelectedItem();
            // The obsolete parameter is detached from the rule so it no longer appears among its
            // control parameters.
            removeControlParameter( property );
            if ( selectedProperty.equals( "type" ) )
            {
                cpCheckType.setValue( Boolean.TRUE );
                cpCheckName.setValue( Boolean.FALSE );
                cpCheckNumber.setValue( Boolean.FALSE );
            }
            else if ( selectedProperty.equals( "name" ) )
            {
                cpCheckType.setValue( Boolean.FALSE );
                cpCheckName.setValue( Boolean.TRUE );
                cpCheckNumber.setValue( Boolean.FALSE );
            }
            else if ( selectedProperty.equals( "number" ) )
            {
                cpCheckType.setValue( Boolean.FALSE );
                cpCheckName.setValue( Boolean.FALSE );
                cpCheckNumber.setValue( Boolean.TRUE );
            }
        }

        // Recreate checkName parameter with new Nameid
        if ( cpCheckName.getNameID().equals( "checkname" ) )
        {
            // Older rules registered this switch under the id "checkname". Its value is copied to
            // a parameter with the id "checkName" and the old one is removed, so the setting
            // survives the rename.
            BooleanParameter newCheckName = new BooleanParameter( this, "checkName" );
            newCheckName.setValue( cpCheckName.getValue() );
            removeControlParameter( cpCheckName );
            cpCheckName = newCheckName;
        }
    }// end readObject

    // ------------------------------------------------------
    //  Rule methods
    // ------------------------------------------------------

    @Override
    public boolean isEvaluationPossible()
    {
        // With no property selected there is nothing to test, so evaluation is refused before the
        // model is queried.
        if ( !cpCheckType.getBooleanValue() && !cpCheckName.getBooleanValue()
            && !cpCheckNumber.getBooleanValue() )
            return false;
        // Evaluation needs at least one SSpace in the target model.
        if ( getTargetModel().getComponentCount( SSpace.class, true ) > 0 )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns a String that describes why this rule is irrelevant in the current model.
     *
     * @return a String that describes why this rule is irrelevant in the current model.
     */
    @Override
    public String getIrrelevantComment()
    {
        // The no-parameters case is tested first and takes priority, so its message is shown even
        // when spaces also exist.
        if ( !cpCheckType.getBooleanValue() && !cpCheckName.getBooleanValue()
            && !cpCheckNumber.getBooleanValue() )
            return ConstraintUtils.getCommonIrrelevantNoParametersComment();

        Class<?>[] classes = { SSpace.class };
        return ConstraintUtils.getCommonIrrelevantComment( classes );
    }

    /**
     * This method is called once before all checking.
     */
    @Override
    public void preCheck()
    {
        if ( cpCheckType.getBooleanValue() )
        {
            // Without any space type in the model, every space would fail the type test, so one
            // model-wide issue is raised instead of one per space.
            if ( getTargetModel().getComponentCount( SSpaceType.class, true ) == 0 )
            {
                createNoTypesAtAllIssue();
                hasTypes = false;
            }
            else
                hasTypes = true;
        }
        else
            hasTypes = true;
    }

    /**
     * This is the main check method of the <code>Rule</code>.
     *
     * @param entity
     *            the building element to check.
     */
    @Override
    public void check( Entity entity )
    {
        SSpace aSpace = (SSpace) entity;
        HashSet<String> missingProperties = new HashSet<String>();
        // The type test is skipped for every space when preCheck found no types, because that case
        // was already reported once.
        if ( cpCheckType.getBooleanValue() && hasTypes )
        {
            // Type counts as missing when there is no type, the type's code is null, or the code
            // is blank after trimming; for example, a code of "  " is missing.
            if ( aSpace.type.getValue() == null
                || ( (SSpaceType) aSpace.type.getValue() ).code.getValue() == null
                || ( (SSpaceType) aSpace.type.getValue() ).code.getStringValue().trim().equals( "" ) )
                missingProperties.add( getString( "type" ) );
        }
        if ( cpCheckName.getBooleanValue() )
        {
            // A name made only of whitespace counts as unset.
            if ( aSpace.name.getValue() == null || aSpace.name.getStringValue().trim().equals( "" ) )
                missingProperties.add( getString( "name" ) );
        }
        if ( cpCheckNumber.getBooleanValue() )
        {
            if ( aSpace.spaceNumber.getValue() == null
                || aSpace.spaceNumber.getStringValue().trim().equals( "" ) )
                missingProperties.add( getString( "number" ) );
        }
        // At most one issue is created per space, however many properties are missing.
        if (missingProperties.size() > 0)
        {
            createIssue( aSpace, missingProperties );
        }
    }

    /** Creates an issue for the case that no space type exists */
    private void createNoTypesAtAllIssue()
    {
        // The problem key is the localized "type" text, the same text the per-space check adds for
        // a missing type.
        String probKey = getString( "type" );
        Problem prob = createProblem( probKey, IssueSeverity.NORMAL );

        Object[] args = { getString( "type" ) };
        prob.setName( getString( "issueName", args ) );

        // Add buildings as PM issue target entities
        Enumeration<?> enu = getTargetModel().getEntities( SBuilding.class );
        // Every building in the model becomes a target of this issue, because no single space is
        // at fault.
        while ( enu.hasMoreElements() )
        {
            SBuilding building = (SBuilding) enu.nextElement();
            prob.addEntity( building );
        }

        prob.setGeneratedComment( getString( "issueNoTypesAtAllComment" ) );

        // Both kinds of issue share the "NO_VALUE" category.
        String catKey = "NO_VALUE";
        ProblemCategory probCat = getCategory( catKey );
        probCat.addIssue( prob );
        probCat.setName( getString( "categoryName" ) );
    }

    /**
     * Creates the actual issue for the checking violations.
     * 
     * @param aSpace the space itself
     * @param missingProps the names of the properties that are not set 
     */
    private void createIssue( SSpace aSpace, Set<String> missingProps )
    {
        // Report the checking result
        String probKey = "";
        // Joins the missing names with ", ", e.g. {"name", "number"} gives "name, number". The
        // order follows HashSet iteration and is not fixed.
        Iterator<String> ite = missingProps.iterator();
        while ( ite.hasNext() )
        {
            String propName = ite.next();
            if ( probKey.equals( "" ) )
                probKey = propName;
            else
                probKey += ", " + propName;
        }

        // The joined text serves as both the problem key and the argument for the issue name and
        // comment.
        Problem prob = createProblem( probKey, IssueSeverity.NORMAL );

        Object[] args = { probKey };
        prob.setName( getString( "issueName", args ) );
        prob.addEntity( aSpace );

        prob.setGeneratedComment( getString( "issueComment", args ) );

        // Sort by the number of missing properties
        prob.setSorterKey( new Integer( missingProps.size() ) );

        // Issues with more missing properties get a larger sorter key, set just above, so they
        // sort apart from those with fewer.
        String catKey = "NO_VALUE";
        ProblemCategory probCat = getCategory( catKey );
        probCat.addIssue( prob );
        probCat.setName( getString( "categoryName" ) );
    }
}
