package com.renlerex.sae.greenox;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Involves;
import com.renlerex.sae.redox.Issue;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Item;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class represents relation between {@link Problem} and the {@link Entity} it involves.
 */
@ExtensionInterface
public class InvolvesWithState extends Involves
{
    /**
     * Fixed so that saved issue data stays readable. Changing it breaks deserialization of
     * existing streams.
     */
    static final long serialVersionUID = -6454204998733409028L;

    /** Decision state for each involved entities. */
    final HashMap<Entity, ComponentProblemState> decisionState = new HashMap<Entity, ComponentProblemState>(3);
    
    /**
     * Sets the given {@link DecisionState} into the given {@link Entity} of this
     *  {@link InvolvesWithState}.
     * 
     * @param item The {@link Entity} of this {@link InvolvesWithState}
     * @param state The {@link DecisionState} to be assigned
     * @return a boolean indicating whether the assignment succeeded
     */
    public boolean assignDecisionState(Entity item, DecisionState state)
    {
        // This creates a state entry for the entity if none exists yet.
        boolean isAssigned = getProblemState(item).setDecisionState(state);

        // update corresponding model
        final Item parent = getParent();
        // The owning model is marked modified even when the assignment reports failure.
        if (parent instanceof Issue) {
            ((Issue)parent).getModel().setModified();
        } else if (parent instanceof Entity) {
            ((Entity)parent).getModel().setModified();
        }
        return isAssigned;
    }

    /**
     * Sets the severity level affecting the given {@link Entity} of this {@link InvolvesWithState}.
     * 
     * @param item The {@link Entity} of this {@link InvolvesWithState}
     * @param severity The severity to be assigned
     * @return a Boolean indicating whether the assignment succeeded
     */
    public boolean assignSeverity(Entity item, IssueSeverity severity)
    {
        final boolean isAssigned = ((ComponentProblemState)this.getProblemState(item)).setSeverity(severity);

        // update corresponding model
        final Item parent = getParent();
        if (parent instanceof Issue) {
            ((Issue)parent).getModel().setModified();
        } else if (parent instanceof Entity) {
            ((Entity)parent).getModel().setModified();
        }

        return isAssigned;
    }

    @Override
    protected void remove(Item item)
    {
        super.remove(item);
        // Keeps the state map in step with the involved items, so removed items leave no state
        // behind.
        decisionState.remove(item);
    }
    
    @Override
    protected void remove(Item... items)
    {
        super.remove(items);
        for (Item item : items) {
            decisionState.remove(item);
        }
    }

    /**
     * Returns the state of the given {@link Entity} of this {@link InvolvesWithState}.
     * 
     * @param item The {@link Entity} of this {@link InvolvesWithState}
     * @return the {@link ProblemStateInterface} of this {@link InvolvesWithState}.
     */
    public ProblemStateInterface getProblemState(Entity item)
    {
        // Lazily creates and stores a state bound to the parent, which must be a Problem for the
        // cast to succeed.
        ComponentProblemState itemProblemState = decisionState.get(item);
        if (itemProblemState == null) {
            itemProblemState = new ComponentProblemState();
            itemProblemState.setProblemAndComponent((Problem)getParent(), item);
            decisionState.put(item, itemProblemState);
        }
        return itemProblemState;
    }
    
    boolean hasProblemState(Entity component) {
        // Unlike getProblemState, this never creates an entry.
        return decisionState.get(component) != null;
    }
    
    public void setProblemState(Entity component, ComponentProblemState state) {
        decisionState.put(component, state);
    }

    /**
     * Returns the decision state of the given {@link Entity} of this {@link InvolvesWithState}.
     * 
     * @param item The {@link Entity} of this {@link InvolvesWithState}
     * @return The decision state
     */
    public DecisionState getDecisionState(Entity item)
    {
        Object decisionData = decisionState.get(item);
        // Data from old streams may still be a bare DecisionState rather than a state object.
        if (decisionData instanceof ProblemStateInterface) {
            return ((ProblemStateInterface) decisionData).getDecisionState();
        }
        // A missing entry reads as UNDEFINED and is not created.
        return decisionData == null ? DecisionState.UNDEFINED : (DecisionState) decisionData;
    }
    
    /**
     * Reads this object from the given input stream.
     *
     * @param in The input stream for reading this object
     * @throws IOException Thrown to indicate that I/O failure occurred
     * @throws ClassNotFoundException Thrown to indicate that there is no corresponding class
     */
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        
        Iterator<Entity> iterator = decisionState.keySet().iterator();
        for (; iterator.hasNext();) {
            Entity component = iterator.next();
            Object decisionData = decisionState.get(component);
            // States are re-linked to their problem and entity after every read.
            if (decisionData instanceof ComponentProblemState) {
                ((ComponentProblemState)decisionData).setProblemAndComponent((Problem)getParent(), component);
            } else {
                // import old data
               ComponentProblemState problemState = new ComponentProblemState();
               problemState.setProblemAndComponent((Problem)getParent(), component);
               problemState.setDecisionState((DecisionState)decisionData);
               // Putting on an existing key only replaces the value, so the key iteration stays
               // valid.
               decisionState.put(component, problemState);
            }
        }
    }
    
    /**
     * Writes this object into the given output stream.
     *
     * @param out The output stream for writing this object
     * @throws IOException Thrown to indicate that I/O failure occurred
     */
    private void writeObject(ObjectOutputStream out)
        throws IOException
    {
        Iterator<Entity> iterator = this.decisionState.keySet().iterator();
        while (iterator.hasNext()) {
            Entity component = iterator.next();
            // Deleted entities are dropped from the live map itself, not just from the written
            // copy.
            if (component.isDeleted()) {
                iterator.remove();
            }
        }
        out.defaultWriteObject();
    }
    
    @Override
   public void delete()
   {
       // Each state is deleted at most once. The map is then emptied before the superclass deletes
       // this relation.
       for (ComponentProblemState state : decisionState.values()) {
           if(!state.isDeleted())
           {
               state.delete();
           }
       }
       decisionState.clear();
       super.delete();
   }
}
