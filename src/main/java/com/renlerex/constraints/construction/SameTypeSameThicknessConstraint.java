/*
 * Flags walls, slabs or roofs whose construction type is shared by components of differing
 * thickness. preCheck maps the selected component class to its type class and fills valueTable
 * with just the types whose components yield more than one formatted thickness. check files each
 * component of such a type under a problem keyed by type code and thickness, inside a category per
 * type code or a shared one for undetermined thickness. postCheck appends the component count to
 * every problem comment and clears valueTable, so preCheck must come before check and postCheck in
 * each run.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.DefaultConstraint;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.redox.Category;
import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.PropertyValueEqualsFilter;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SType;
import com.renlerex.sae.renlerex.construction.SRoof;
import com.renlerex.sae.renlerex.construction.SRoofType;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SSlabType;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWallType;
import com.renlerex.sae.renlerex.construction.ui.ComponentParameter;
import com.renlerex.sae.util.LocalizedString;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class SameTypeSameThicknessConstraint extends DefaultConstraint 
{
	static final long serialVersionUID = 7449500581256970698L;

	/**
	 * Each message below is an English default that the static block extends with Finnish text;
	 * the {n} placeholders are filled with MessageFormat in check, postCheck and
	 * getIrrelevantComment.
	 */
	private static LocalizedString constraintName            = new LocalizedString( "en", "Component Thickness Must Be Consistent" );
	private static LocalizedString constraintDescription     = new LocalizedString( "en", "This rule checks that components that have the same construction type have the same thickness. " +
	                                                                                      "Applies for walls, slabs and roofs." );

	private static LocalizedString componentsTypesDisplayName = new LocalizedString( "en", "Component" );
	private static LocalizedString componentsTypesDescription = new LocalizedString( "en", "The component type to check" );

	private static LocalizedString irrelevantComment         = new LocalizedString( "en", "The model does not contain any {0} components" );
	private static LocalizedString irrelevantCommentNoType   = new LocalizedString( "en", "The model does not contain any construction type for {0} components" );

	private static LocalizedString multipleThicknessIssueName    = new LocalizedString( "en", "{0} [{1}], thickness {2}" );
	private static LocalizedString multipleThicknessCategoryName = new LocalizedString( "en", "{0} [{1}]" );

	private static LocalizedString noThicknessIssueName     = new LocalizedString( "en", "{0} [{1}], thickness cannot be determined" );
	private static LocalizedString noThicknessIssueComment  = new LocalizedString( "en", "undefined" );
	private static LocalizedString issueComment             = new LocalizedString( "en", "Number of components with thickness {0} is {1}" );
	private static LocalizedString noThicknessCategoryName  = new LocalizedString( "en", "Thickness cannot be determined" );

	static
	{
		constraintName            .addValue( "fi", "Komponenttien paksuuksien pitää olla yhtenevät" );
		constraintDescription     .addValue( "fi", "Tämä sääntö tarkastaa että komponenteilla, joilla on sama rakennetyyppi, on sama paksuus. " +
		                                           "Voidaan käyttää seinien, laattojen ja kattojen kanssa." );

		componentsTypesDisplayName .addValue( "fi", "Komponenttityyppi" );
		componentsTypesDescription .addValue( "fi", "Tarkastettava komponenttityyppi" );

		irrelevantComment         .addValue( "fi", "Mallissa ei ole yhtään {0} komponenttia" );
		irrelevantCommentNoType   .addValue( "fi", "Mallissa ei ole rakennetyyppejä yhdellekään {0} komponentille." );

		multipleThicknessIssueName    .addValue( "fi", "{0} [{1}], paksuus {2}" );
		multipleThicknessCategoryName .addValue( "fi", "{0} [{1}]" );

		noThicknessIssueName     .addValue( "fi", "{0} [{1}], paksuuttta ei ole määritelty" );
		issueComment             .addValue( "fi", "{0} paksuja komponentteja on {1} kpl" );
		noThicknessIssueComment  .addValue( "fi", "Määrittelemätön" );
		noThicknessCategoryName  .addValue( "fi", "Paksuutta ei ole määritelty" );
	}

	/**
	 * Control parameter through which the user picks the checked component class from
	 * componentTypes; setSelectedClass changes that pick.
	 */
	ComponentParameter componentType;
	Vector             componentTypes = new Vector();

	public void setSelectedClass( Object aClass )
	{
		componentType.getEnumValue().setSelectedItem( aClass );
	}

	/**
	 * Class of construction-type entities that setValueTable enumerates; preCheck overwrites it to
	 * match the entity class and leaves it unchanged if the entity class is none of the three.
	 */
	Class typeClass           = SWallType.class;

	/**
	 * Maps each SType whose components show more than one distinct formatted thickness to the
	 * HashSet of those strings; being transient, it is null until setValueTable runs after
	 * construction or deserialization.
	 */
	transient Hashtable valueTable;

	public SameTypeSameThicknessConstraint()
	{
		// The choice vector is still empty here; the three component classes are added below, and
		// the wall class is selected to match setEntityClass.
		componentType = new ComponentParameter( "Component", componentsTypesDisplayName,componentsTypesDescription, componentTypes, this );

		addControlParameter( componentType );
		setEntityClass( SWall.class );

		setName( constraintName );
		setExplanation( constraintDescription );
		setAuthor("Renlerex, Inc.");

		componentTypes.add( SWall.class );
		componentTypes.add( SSlab.class );
		componentTypes.add( SRoof.class );
		componentType.getEnumValue().setSelectedItem( SWall.class );
	}


	public String getVersion()
	{
		return "1.3";
	}

	public String getReleaseDate()
	{
		return( "2004-04-02" );
	}

	public String getAuthorTag()
	{
		return( "SOL" );
	}

	public String getConstraintUID()
	{
		return( "6" );
	}

	/**
	 * A missing property, a status of 0 or 1, or a stored value of zero or below all count as
	 * undetermined, so only a positive value with another status returns true.
	 */
	private boolean thicknessIsDetermined( SEntity entity )
	{
		DoubleProperty prop = null;

		if ( entity instanceof SWall )
		{
			prop = ((SWall)entity).thickness;
		}else if ( entity instanceof SRoof )
		{
			prop = ( ( SRoof ) entity ).thickness;
		}else if ( entity instanceof SSlab )
		{
			prop = ( ( SSlab ) entity ).thickness;
		}

		if ( prop == null )
		{
			return false;
		}

		int status = prop.getStatus();

		// statuses 0 and 1 mean the value is not available
		if ( status == 0 || status == 1 )
		{
			return false;
		}
		else
		{
			double value = prop.getDoubleValue();

			if ( value > 0 )
			{
				return true;
			}else
			{
				return false;
			}
		}
	}

	public void check( Entity entity )
	{

		SEntity aEntity = ( SEntity )entity;
		// A missing type, code or code string falls back to a single blank, which the trim test
		// then rejects, so components without a type code are never reported.
		SType myType = aEntity.type.getValue();
		
		String typeCode = " ";
		if ( ( myType != null ) && ( myType.code != null ) && ( myType.code.getStringValue() != null ) )
		{
			typeCode = myType.code.getStringValue();
		}

		if ( typeCode.trim().equals( "" ) )
		{
			return;
		}

		// Types absent from valueTable have a single thickness among their components, so their
		// components are not reported; this lookup needs preCheck to have built the table.
		if ( ! valueTable.containsKey( myType ) )
		{
			return;
		}

		boolean thicknessExist = thicknessIsDetermined( aEntity );

		// create key for the problem
		String probKey = typeCode + "_" + ( thicknessExist ? getThickness( aEntity ) : "NaN" );
		// For example, type code W1 with thickness formatted as 200 gives key W1_200, and an
		// undetermined thickness gives W1_NaN; postCheck later counts the entities gathered under
		// each problem.
		Problem prob = createProblem( probKey );	
		
		String probName;
		String comment;		
		
		if ( !thicknessExist )
		{
			Object[] args = { SEntity.getLocalizedClassName( getEntityClass() ), typeCode };
			probName = java.text.MessageFormat.format( noThicknessIssueName.getValue(), args );
			comment = noThicknessIssueComment.getValue();
		}
		else
		{	
			Object[] args = { SEntity.getLocalizedClassName( getEntityClass() ), typeCode, getThickness( aEntity ) };
			probName = java.text.MessageFormat.format( multipleThicknessIssueName.getValue(), args );
			// The bare formatted thickness is stored as the comment, and postCheck wraps it into
			// the count sentence.
			comment = getThickness( aEntity );
		}
				
		prob.setName( probName );
		prob.setGeneratedComment( comment );
		prob.addEntity( aEntity );

		// create a category
		String catKey;
		
		// Since blank type codes returned early, a component of undetermined thickness lands in
		// the TH category and one with a thickness in ST followed by its code, e.g. STW1.
		if ( !thicknessExist && !typeCode.equals( " " ) )
		{
			catKey = "TH";
		}
		else if ( thicknessExist && typeCode.equals( " " ) )
		{
			catKey = "TY";
		}
		else if ( !thicknessExist && typeCode.equals( " " ) )
		{
			catKey = "THTY";
		}
		else
		{
			catKey = "ST" + typeCode;
		}
		
		ProblemCategory probCat = getCategory( catKey );
	
		probCat.addIssue( prob );
	
		String catName;
		// The category name matches the key: one shared name for undetermined thickness, otherwise
		// the localized class name and type code, e.g. Wall [W1].
		if ( !thicknessExist )
		{			
			catName= noThicknessCategoryName.getValue();			
		}
		else
		{
			Object[] args = { SEntity.getLocalizedClassName( getEntityClass() ), typeCode };
			catName = java.text.MessageFormat.format( multipleThicknessCategoryName.getValue(), args );
		}
	
		probCat.setName( catName );
	}

	/**
	 * Formats the thickness with the unit settings' length format, ignoring the property status;
	 * an entity of another class formats 0.0, and if formatting throws, the literal 0.0 is
	 * returned.
	 */
	String getThickness( SEntity entity )
	{
		LengthFormat form = UnitSettingPlugin.getInstance().getLengthFormat();
		DoubleProperty prop = null;

		if ( entity instanceof SWall )
		{
			prop = ( ( SWall ) entity).thickness;
		}else if ( entity instanceof SRoof )
		{
			prop = ( ( SRoof ) entity ).thickness;
		}
		else if ( entity instanceof SSlab)
		{
			prop = ( ( SSlab ) entity ).thickness;
		}

		double thickness = 0.0;
		String returnvalue = "0.0";

		try
		{
			if ( prop != null )
			{
				thickness = prop.getDoubleValue();
			}
			returnvalue = form.format( new Double( thickness ) );
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return returnvalue;
	}

	/**
	 * Strings that format alike count once. Example: walls of type W1 at 200, 200 and 250 give
	 * {200, 250}, size 2, so W1 is stored; walls of W2 all at 200 give a set of size 1, so W2 is
	 * left out. Entries are only added here; postCheck clears them.
	 */
	private void setValueTable()
	{
		if ( valueTable == null )
		{
			valueTable = new Hashtable();
		}

		Model myModel = getTargetModel();

		Enumeration enu = myModel.getEntities( typeClass );

		while ( enu.hasMoreElements() )
		{
			SType aType = (SType) enu.nextElement();
			ConstructionTypeEqualsFilter filter = new ConstructionTypeEqualsFilter( aType );

			HashSet thicks = new HashSet();

			Class cc = getEntityClass();
			Enumeration enu2 = myModel.getEntities( cc, filter );

			while ( enu2.hasMoreElements() )
			{
				SEntity ent = (SEntity) enu2.nextElement();

				if ( ( ent instanceof SWall ) ||
		             ( ent instanceof SSlab ) ||
		             ( ent instanceof SRoof )
		            )
				{
					String thickString = getThickness( ent );

					if ( thickString != null )
					{
						thicks.add( thickString );
					}
				}
			}

			if ( thicks.size() > 1 )
			{
				valueTable.put( aType, thicks );
			}
		}
	}

	/**
	 * The type class must be set before setValueTable enumerates types, hence this order.
	 */
	public void preCheck()
	{
		Class aClass = getEntityClass();

		if ( aClass == SWall.class )
		{
			typeClass = SWallType.class;
		}else if ( aClass == SSlab.class )
		{
			typeClass = SSlabType.class;
		}else if ( aClass == SRoof.class )
		{
			typeClass = SRoofType.class;
		}
		setValueTable();
	}

	public void postCheck()
	{
		Iterator categories = getCategories().iterator();        // update the comments of the problems

		Object[] args = new Object[ 2 ];

		while (categories.hasNext())
		{
			Category category = (Category) categories.next();

			Iterator issues = category.getIssues().iterator();

			while (issues.hasNext())
			{
				Problem problem = (Problem) issues.next();

				// With comment 200 and three components, the comment becomes Number of components
				// with thickness 200 is 3.
				int nr_components = problem.getAllInvolvedEntities().size();
				String current_comment = problem.getGeneratedComment();             // thickness set in check(), or the undefined text

				// add the number of components to the comment
				args[0] = current_comment;
				args[1] = Integer.toString( nr_components);
				problem.setGeneratedComment(java.text.MessageFormat.format( issueComment.getValue(), args ) );

			}

		}

		// Needs preCheck to have created the table; clearing it stops this run's types from
		// lingering into the next preCheck, which only adds entries.
		valueTable.clear();
	}
		
	/**
	 * Works out the type class in a local variable rather than the field, so the answer holds
	 * before preCheck runs; false when there are no components of the checked class or no
	 * construction types for them.
	 */
	public boolean isEvaluationPossible()
	{
		Model model = getTargetModel();

		int count = model.getComponentCount( getEntityClass(), true );

		if ( count == 0 ){
			return false;
		}

		Class typeClass = SWallType.class;

		if ( getEntityClass().equals( SSlab.class ) ) {
			typeClass = SSlabType.class;
		} else if ( getEntityClass().equals( SRoof.class ) ) {
			typeClass = SRoofType.class;
		}

		count = model.getComponentCount( typeClass, true );

		if ( count == 0 ){
			return false;
		}

		return true;
	}

	/**
	 * Returns a string that explains why the constraint could not be evaluated.
	 * This method returns one of the following string:
	 *
	 * "The model does not contain any {,Wall,Slab,Roof} components"
	 * "The model does not contain any construction type for {0} components"
	 *
	 * @return explanation
	 */
	public String getIrrelevantComment()
	{
		// If components exist, the missing construction types are taken as the reason.
		Model model = getTargetModel();
		Object[] args = { SEntity.getLocalizedClassName( getEntityClass() ) };

		int count = model.getComponentCount( getEntityClass(), true );

		if ( count == 0 )
		{
			return java.text.MessageFormat.format( irrelevantComment.getValue(), args );
		}

		return java.text.MessageFormat.format( irrelevantCommentNoType.getValue(), args );
	}

	/**
	 * Matches entities whose type property equals the given construction type; setValueTable uses
	 * it to collect one type's components.
	 */
	class ConstructionTypeEqualsFilter extends PropertyValueEqualsFilter
	{
		ConstructionTypeEqualsFilter( SType value )
		{
			super( "type", value, false );
		}
	}
}
