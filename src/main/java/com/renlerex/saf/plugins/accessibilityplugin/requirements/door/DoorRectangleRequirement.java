/*
 * Base for door rectangle requirements: it decides which model objects count as obstructing the
 * rectangle and gives a fixed bottom tolerance. Subclasses such as FrontDoorRectangleRequirement
 * supply the footprint, name, text and editor.
 */
package com.renlerex.saf.plugins.accessibilityplugin.requirements.door;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.SVoids;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.AbstractRectangleRequirement;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Iterator;

/**
 * A functional rectangle requirement for a door.
 *
 */
@ExtensionInterface
public abstract class DoorRectangleRequirement
  extends AbstractRectangleRequirement
{
  private static final long serialVersionUID = 5248747635580717189L;


  protected DoorRectangleRequirement()
  {
    super();
  }


  protected DoorRectangleRequirement(DoorRectangleRequirement requirement)
  {
    super(requirement);
  }


  @Override
  public boolean isViolatingComponent(IComponent comp, IComponent violatingObject)
  {
    // Spaces and openings never count as violating, whatever component is being checked.
    if (violatingObject instanceof SSpace || violatingObject instanceof SOpening) {
      return false;
    }

    // Only doors and openings are checked; for any other component, nothing is reported as
    // violating.
    if (comp instanceof SDoor || comp instanceof SOpening) {
      if (violatingObject instanceof SWall) {
        // A wall is excused when one of its related void entities lists comp among its related
        // fills, which is the wall the door sits in. Any other wall, and any other non-space,
        // non-opening object, violates.
        Iterator iter = ((SWall)violatingObject).getRelated(SVoids.class, false, Entity.class).iterator();
        while (iter.hasNext()) {
          Entity voids = (Entity)iter.next();
          if (voids.getRelated(SFills.class, false, Entity.class).contains(comp)) {
            return false;
          }
        }
      }

      return true;
    }

    return false;
  }


  @Override
  public double getBottomTolerance()
  {
    // A fixed value, the same for every component.
    return 20;
  }

}
