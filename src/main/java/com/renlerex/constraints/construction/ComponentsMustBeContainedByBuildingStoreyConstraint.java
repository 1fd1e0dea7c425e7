package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.DefaultConstraint;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.util.LocalizedString;

/**
 * Constraint stating that all components must be contained in a floor.
 * Its check does nothing.
 *
 * @see DefaultConstraint
 */
public class ComponentsMustBeContainedByBuildingStoreyConstraint extends DefaultConstraint{


  static final long serialVersionUID = 8968136282378747496L;

  /**
   * Unlike the static strings of other constraints, these localized strings are built for each
   * instance.
   */
  public ComponentsMustBeContainedByBuildingStoreyConstraint()
  {
	  // Setting information
	  LocalizedString csName=new LocalizedString("en","All Components Must Be Contained in a Floor");
	  // Finnish text is added to each string before it is passed to setName and setExplanation.
	  csName.addValue("fi","Kaikkien komponenttien pitää sisältyä johonkin kerrokseen");
	  LocalizedString csExpla=new LocalizedString("en", "This rule checks that all components are contained in a floor");
	  csExpla.addValue("fi","Sääntö tarkastaa, että kaikki komponentit kuuluvat johonkin kerrokseen");
	  setName(csName);
	  setExplanation(csExpla);
	  // SEntity rather than a component subclass, matching the rule's reach over all components.
	  setEntityClass(SEntity.class);
	  setAuthor("Example Software Ltd.");
  }

  // Information functions
  public String getReleaseDate()
  {
	  return "2001-08-15";
  }
  public String getVersion()
  {
	  return "1.0";
  }
  public String getAuthorTag()
  {
	  return "SOL";
  }
  public String getConstraintUID()
  {
  	return "15";
  }

  /**
	* Does nothing.
	* @param entity Entity specified in constraint.
	*/
  public void check(Entity entity)
  {  
  }//end check

}//end class ComponentsMustBeContainedByBuildingStoreyConstraint
