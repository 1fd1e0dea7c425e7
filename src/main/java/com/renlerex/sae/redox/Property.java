package com.renlerex.sae.redox;

import com.renlerex.sae.res.SaeRes;
import com.renlerex.sai.pmi.IProperty;
import com.renlerex.sai.pmi.IValueCalculator;
import com.renlerex.sai.pmi.PropertyStatus;
import com.renlerex.smc.api.model.PropertyType;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

/**
 * Value holder for one entity attribute, with a status and two-way links to the properties it
 * reads and to those reading it. The status field keeps one of the status constants in its low
 * three bits and the maintained flag in bit 64. setStatus preserves bit 64, and getStatus masks it
 * off.
 */
@ExtensionInterface
public abstract class Property<T> extends Item implements IProperty, Serializable
{
    /** The property has been marked as dummy; its value could not be retrieved
    because the value calculation lead to an exception. */
    public static final int DUMMY = -2;
    
    /** Status unknown. */
    public static final int NOT_DETERMINED = 0;
    
    /** Property value has not been explicitly set but is default value from the DB,
    i.e. extracted on the fly. */
    public static final int DEFAULT = 1;
    
    /** Property value has been explicitly removed. Property value is set to null and
        the property status must not be explicitly changed from this state. */
    public static final int REMOVED = 2;
    
    /** The value has been determined at some point and cached.
    The value can be marked as invalid by setting the flag to NOT_DETERMINED
    so we do not need to clear the values. */
    public static final int CALCULATED = 3;
    
    /** The property value has been explicitly set and must not be changed unless
    explicitly removed. */
    public static final int SET = 4;

    /** The property value has been explicitly and must not be changed
     * or removed.*/
    public static final int LOCKED = 5;
    
    /** Set of property values for the type needs to be pre-calculated when
    entities of these types are deleted. Calculated during instantiation.  */
    private static final Set<Class<? extends Entity>> timeConsumingEntityClasses =
            new HashSet<Class<? extends Entity>>();
    
    /** Transient flag to hold methods which access property calculators for
    properties. This needs to be down when operations related to certain other
    function calls which use value calculators are performed. */
    private static boolean methodHold = false;
    
    /**
     * For each Entity (kept statically to allow fast access in function calls
     * from the store without having Model as parameter) we collect the
     * properties that need resolving.
     */
    private static PropertyResolver unfinishedProperties =
            new PropertyResolver();
    
    /** An integer status of the property. One of the static status ints listed
    above. */
    private int status = Property.NOT_DETERMINED;
    
    /** Transient variable that is used to store property that is using the value
    of this property.
    The dependencies Property[] must be in the following order:
    Property[] is regarded as split at the splitIndex. The values below the
    index fa are values of properties which are used by this property and the
    values above the index fa are properties that use this property's value.
    The from and to are defined as this property using the property value
    of the from, and the to property using the value of this.
    i.e. the dependency property is either used OUT of this to be fed INTO this
    as value, or it is fed INTO this as value to be used FROM this.
    Both from and to sides follow the First In Last Out (FILO) convention. */
    private transient Property<?>[] dependencies = null;
    
    /** The splitting point (inclusive) of the dependencies property array.
    0 stands for TO IN side, since there is no dependenciecy index below 0. */
    private transient int splitIndex = 0;
    
    
    //=========================================================================
    // Fields
    //=========================================================================    
    
    /** Property value. The concrete type of this object determines the type
    of the property. */
    T value;
    
    /** Serialization version. */
    static final long serialVersionUID = -460626762998179201L;
    
    /** Transient variable set to be the calculation method of this property,
    or null if the property does not have a calculate method.
    The same calculator may be shared between many properties, so a new
    calculator should be instantiated when a property is instantiated. For
    example, in the constructor. */
    private transient IValueCalculator calculator;
    
    /** Name of property, or null if the name is given by the parent entity. */
    private String name = null;
    
    /**
     * Pool for the array lists that are constructed for property values if
     * their dependency count reaches over a certain limit.
     * This should always be a very short stack, as it should contain one array
     * list per recursion depth in the calculation stack above the limit where
     * it is decided to allocate an array list.
     */
    private static final Stack<Collection<Property<?>>> collectionPool =
            new Stack<Collection<Property<?>>>();
    
    /**
     * Orders properties so that a property whose value another one reads comes before that reader.
     * removeValue uses this order to clear readers.
     */
    public static final Comparator<Property<?>> COMPARATOR =
        new PropertyComparator();

    private static class PropertyComparator implements Comparator
    {

        public int compareProperties(Property<?> prop1, Property<?> prop2)
        {
            if (prop1 == prop2)
            {
                return 0;
            }
            
                // Make sure no property comes before one it is dependent on.

            boolean front = prop2.hasDependency(prop1, true);
            // front is true when prop1 reads prop2's value, since prop1 is then on prop2's TO
            // side. back is true when prop2 reads prop1's value.
            boolean back = prop1.hasDependency(prop2, true);

                // First make sure no circular dependencies

            int hc = prop1.hashCode() - prop2.hashCode();
            // Each reads the other, so no dependency order exists and the hash code difference
            // decides. Example: hash codes 10 and 4 give 6, so prop2 sorts first.
            if (front && back)
            {
                return hc;
            }

            // These count only the TO side, that is, whether anything reads each property.
            boolean prop1HasDeps = prop1.hasDependencies();
            boolean prop2HasDeps = prop2.hasDependencies();

                // If we are dependend on then we should come before
                    
            if (!front && (prop1HasDeps || !prop2HasDeps))
            {
                if (!back && (prop2HasDeps || !prop1HasDeps))
                {
                    // Neither reads the other, and either both or neither have readers. The hash
                    // code difference decides, and equal hash codes give 0.
                    return hc;
                }
                // prop2 reads prop1, or prop1 has readers and prop2 has none, so prop1 goes first.
                return -Math.abs(hc);
            }
            // prop1 reads prop2, or prop2 has readers and prop1 has none, so prop1 goes after.
            return Math.abs(hc);
        }
        
        public int compare(Object o1, Object o2)
        {
            return compareProperties((Property)o1, (Property)o2);
        }
        
    }
    
     //=========================================================================
    // Status flags
    //=========================================================================
    
    /**
     * A property that is "maintained" even when values are removed.
     */ 
    public void setMaintained(boolean maintained)
    {
        // Bit 64 sits above the three status bits, so setting it leaves the status readable
        // through getStatus.
        if (maintained)
        {
            status |= 64;
        }
        else
        {
            // Masking with 7 drops bit 64 and any other bits above the status.
            status = status & 7;
        }
    }

    /**
     * A property that is "maintained" even when values are removed.
     */         
    public boolean isMaintained()
    {
        return (status & 64) != 0;
    }
    
    /**
     * A property that has been marked as so that it contains garbled data.
     * This may happen if its calculation lead to an exception which escaped
     * the user code due to end-of-script granularity.
     */
    public boolean isDummy()
    {
        // The raw field is compared because getStatus masks with 7. That turns -2 into 6, so
        // getStatus never returns DUMMY.
        return this.status == Property.DUMMY;
    }
    
    //=========================================================================
    // Constructors
    //=========================================================================
    
    /**
     * Constructs a new Property without a value.
     * Status is by default set to NOT_DETERMINED, see {@link #getStatus()}.
     **/    
    Property()
    {
    }
    
    
    /**
     * Constructs a new Property.
     * Status is by default set to NOT_DETERMINED, see {@link #getStatus()}.
     * @param parent the Entity this Property belogs to.
     **/    
    public Property(Entity parent)
    {
        setParent(parent);
    }
     
    /**
     * Constructs a new Property.
     * Status is by default set to DEFAULT.
     * @param parent the Entity this Property belongs to.
     * @param value the initial value for the Property. Note that this method does not
     * trigger notifications about new values directly - propagateChange has to be used
     * if notification is required.
     **/
    public Property(Entity parent, T value)
    {
        this(parent);
        // DEFAULT is not above CALCULATED and a new property has no links, so this neither marks
        // the model modified nor propagates.
        setValuePrimitive(value);
    }
    
    //=========================================================================
    // Basic methods (set/get/check value)
    //=========================================================================
    
    public IValueCalculator getCalculator()
    {
        return this.calculator;
    }
    
    /**
     * The parent must already be set. Its exact class is recorded only if it is an Entity at this
     * point.
     */
    protected void setCalculator(IValueCalculator newCalculator)
    {
        this.calculator = newCalculator;
        if (newCalculator instanceof TimeConsumingCalculator)
        {
            Item parent = getParent();
            if (parent instanceof Entity)
            {
                // Entries are only ever added here. collectTimeConsumingProperties skips entities
                // whose exact class is not in this set.
                timeConsumingEntityClasses.add(
                    (Class<? extends Entity>) parent.getClass());
            }
        }
    }
    
    /**
     * Returns the value of this Property with no calculation.
     * If the property is not set, default, or calculated value,
     * null is returned.
     */
    public T checkValue()
    {
        return this.value;
    }
    
    /**
     * @return whether the value was calculated, and not set, removed or taken as a default
     */
    public boolean isCalculated()
    {
        return getStatus() == CALCULATED;
    }

    /**
     * Returns true if this property currently holds a value,
     * without calculating it.
     */
    public boolean isValue()
    {
        return this.value != null;
    }
    
    /**
     * Returns the value of this property.
     * Issue: Possibly a clone of DEFAULT properties should be returned, otherwise
     *  viewers and others may unintentionally change the values of properties.
     **/
    @SuppressWarnings("unchecked")
    public synchronized T getValue()
    {
        // Reads the value and, when called inside another property's calculation, records that the
        // caller reads this one. It recalculates when the status is NOT_DETERMINED, DEFAULT or
        // REMOVED and a calculator is set. CALCULATED, SET, LOCKED and DUMMY (masked to 6) return
        // the stored value.
        T result = this.value; 
        // Update dependent properties
        Property<?> parentProp = getCurrentProperty();
        // Properties read by the calculator below register against this one. The finally block
        // restores the caller.
        setCurrentProperty(this);
        if (parentProp != null)
        {
            // The caller reads this property, so it goes on this property's FROM-side list of the
            // caller and the caller goes on this one's TO side.
            parentProp.addFrom(this);
            this.addTo(parentProp);            
        }
        // Update my value depending on the situation
        try
        {
            if (getStatus() < Property.CALCULATED)
            { 
                if (this.calculator != null)
                {
                    // The FROM entries are moved out before calculating. The calculation
                    // re-registers the ones it still reads, and the rest are unlinked afterwards.
                    Collection from = null;
                    
                    if (this.splitIndex > 0)
                    {
                        // One pooled collection is used per nested calculation depth. Each is
                        // returned to the pool below after use.
                        synchronized (collectionPool)
                        {
                            if (collectionPool.isEmpty())
                            {
                                from = new ArrayList(this.splitIndex);
                            }
                            else
                            {
                                from = collectionPool.pop();
                            }
                        }
                        for (int n = 0; n < this.splitIndex; ++n)
                        {
                            Property<?> prop = this.dependencies[n];
                            if (prop != null)
                            {
                                from.add(prop);
                                // Nulling leaves holes that addFrom fills again during the
                                // calculation.
                                this.dependencies[n] = null;
                            }
                        }
                    }
                    
                    result = calculateValue(this.calculator);
                    
                    if (from != null)
                    {
                        // Any property registered again during the calculation is still in use and
                        // is kept.
                        if (this.dependencies != null)
                        {
                            for (int n = 0; n < this.dependencies.length; ++n)
                            {
                                Property<?> prop = this.dependencies[n];
                                if (prop != null)
                                {
                                    from.remove(prop);
                                }
                            }
                        }
                        
                        
                        Collection<Property> thisTemporaryCollection = from;
                        for (Property<?> prop : thisTemporaryCollection)
                        {
                            // Properties that are no longer read lose their TO link back to this
                            // one.
                            prop.removeDependency(this, true);
                        }
                        
                        from.clear();
                        // Cleared before pooling so the next calculation starts with an empty
                        // collection.
                        collectionPool.push(from);
                    }
                    
                    // parentProp is passed as originator, so propagation stops on reaching the
                    // property that triggered this read.
                    setValueAndStatus(parentProp, result, Property.CALCULATED);
                }
            }
        }
        finally 
        {
            // Restored even if the calculation throws, so a failing calculation does not leave
            // later reads registering against this property.
            setCurrentProperty(parentProp);
        }
        return result;
    }
    
    /**
     * Clears only the first matching slot on the chosen side, which is TO when outSide is true.
     * The array keeps its length, and addDependency reuses the hole.
     */
    public void removeDependency(Property<?> prop, boolean outSide)
    {
        int nStart;
        int nEnd;
        
        if (this.dependencies != null)
        {
            nStart = outSide ? this.splitIndex : 0;
            nEnd =  outSide ? this.dependencies.length : this.splitIndex;
        }
        else
        {
            return;
        }

        for (int n = nStart ; n < nEnd ; ++n)
        {
            if (this.dependencies[n] == prop)
            {
                this.dependencies[n] = null;
                return;
            }
        }
    }
    
    /**
     * The method which Property subtypes use to actually calculate their value.
     * The method should use the provided <code>IValueCalculator</code>.
     * @param calc the calculator to use.
     * @return the Property value.
     **/
    protected abstract T calculateValue(IValueCalculator calc);
    
    /**
     * Recalculate this property if it is maintained.
     */
    private void recalculateIfMaintained()
    {

        // Maintained properties need recalculation
        if (this.isMaintained())
        {
            // If maintained but parent is marked for delete the value needs to be removed
            // completely and the property cleared.
            if (isDeleted() || getParent().isDeleted())
            {
                // The status is reset and the stored value is dropped.
                setStatus(Property.NOT_DETERMINED);
                this.value = null;
                return;
            }

            // REMOVED is below CALCULATED, so the getValue call below recalculates.
            setStatus(Property.REMOVED);
            if (Property.getMethodHold())
            {
                // While methods are held, the recalculation is queued and run later by
                // releaseMethods.
                Property.getUnfinishedProperties().enqueue(this);
            }
            else
            {
                try
                {
                    // Cleared so this recalculation is not recorded as read by whatever property
                    // this thread is calculating. The thread is left with no current property
                    // afterwards.
                    Property.setCurrentProperty(null);
                    getValue();
                    Property.setCurrentProperty(null);
                }
                catch (Exception e)
                {
                    // Silently fail. This may happen due to the automatic nature of
                    // the recalculation.
                    this.value = null;
                }
            }
        }
        else
        {
            // A property that is not maintained has its value dropped, not recalculated.
            setStatus(Property.REMOVED);
            this.value = null;
        }
    }

    /**
     * Clear dependencies from this property.
     */
    private void clearDependencies()
    {
        // Removes the mirror link from each linked property. An entry below splitIndex is one this
        // reads, so this is removed from that entry's TO side; the reverse applies to the rest.
        for (int i = 0; this.dependencies != null && i < this.dependencies.length; ++i)
        {
            Property<?> prop = this.dependencies[i];
            if (prop != null)
            {
                prop.removeDependency(this, i < this.splitIndex);
            }
        }
        // clear dependencies
        this.dependencies = null;
        this.splitIndex = 0;        
    }

    /**
     * Delete all entities in the relation.
     */
    private void deleteRequiredEntities()
    {
        if (!this.hasRelation(Required.class))
        {
            return;
        }
        Collection<Entity> reqEntities =
                this.getRelated(Required.class, true, Entity.class);
        for (Entity entity : reqEntities)
        {
            entity.delete();
        }
    }

    /**
     * Removes the value from this property.
     * Status is set to REMOVED.
     * See {@link #getStatus()}.
     **/
    @Override
    public void removeValue()
    {
        removeValue(false);
    }
    
    /**
     * Removes the value from this property.
     * Status is set to REMOVED.
     * See {@link #getStatus()}.
     * @param recalculate if true, value removal should involve recalculation
     * of value in order to remove all dependencies properly.
     **/
    protected void removeValue(boolean recalculate)
    {
        // Do nothing if the value is already removed.
        if (this.getStatus() == REMOVED)
        {
            return;
        }

        // Mark the model as modified, if we set any value.
        final Item parent = getParent();
        if (parent instanceof Entity)
        {
            Model model = ((Entity)parent).getModel();
            // The status before the change to REMOVED decides whether the model is marked
            // modified.
            if (model != null && getStatus() > Property.CALCULATED)
            {
                model.setModified(true);
            }
        }
        setStatus(Property.REMOVED);

        boolean recalculated = false;
        if (recalculate)
        {
            recalculateIfMaintained();
            // A recalculated value already went through setValueAndStatus, which propagates a
            // changed value, so readers are not cleared here.
            recalculated = (this.value != null);
        }
        else
        {
            this.value = null;
        }
        
        // Ask all property users to recalculate their values
        if (!recalculated && this.dependencies != null &&
            this.dependencies.length - this.splitIndex > 0) // TO ( FROM )
        {
            // Readers are copied first because clearing them can recalculate them. That unlinks
            // and relinks entries in this array while it would be iterated.
            ArrayList list =
                new ArrayList(this.dependencies.length - this.splitIndex); // TO ( FROM )
            for (int i = this.splitIndex; i < this.dependencies.length; ++i) // TO ( FROM )
            {
                Property<?> prop = this.dependencies[i];
                if (prop != null)
                {
                    list.add(prop);
                }
            }
            
            Property<?>[] arr =
                (Property[])list.toArray(new Property[list.size()]);
            try
            {
                // Arrays.sort throws IllegalArgumentException when it detects inconsistent
                // comparisons. The readers are then handled in whatever order the array was left
                // in.
                Arrays.sort(arr, COMPARATOR);
            }
            catch (IllegalArgumentException ex)
            {
            }
            
            for (int n = 0 ; n < arr.length ; ++n)
            {
                // Rechecked per element because clearing an earlier reader may already have
                // removed this one. SET and LOCKED readers keep their values.
                if (arr[n].getStatus() != REMOVED &&
                    arr[n].getStatus() < SET)
                {
                    arr[n].removeValue(recalculate);
                }
            }
        }
    }

    /**
     * Set property value.
     * @param value new value. Note that this does not result in notification about
     * new values directly. If such notification is required,
     *  {@link #propagateChange(boolean)} has to be called after
     *  the value is set.
     * @param userSet indicates if the property value was explicitly set by a user
     * (setting this to true sets property
     * status to {@link #SET}) or was set by other means (setting
     * this to false sets property status to
     * {@link #DEFAULT}).
     *  @see #getStatus()
     */
    protected abstract void setValue(T value, boolean userSet);
    
    /**
     * Sets the value and status of the Property.
     * The more clever subtypes may convert value.
     * This should therefore be overridden in the subtypes.
     * See {@link #getStatus()} about status.
     * @param value the new value - can be object for primitive types.
     * @param userSet indicates if the property value was explicitly set
     * (set status to {@link #SET}) or was set by other means
     * (set status to {@link #DEFAULT}).
     */
    @SuppressWarnings("unchecked")
    protected void setValuePrimitive(T value, boolean userSet)
    {
        // Strings of any length except 22 are interned, so equal values share one instance.
        // Strings of exactly 22 characters are stored as given.
        if (value instanceof String)
        {
            String s = (String)value;
            if (s.length() != 22)
            {
                value = (T)s.intern();
            }
        }
        
        if (userSet)
        {
            this.setValueAndStatus(null, value, Property.SET);
        }
        else
        {
            this.setValueAndStatus(null, value, Property.DEFAULT);
        }
    }
    
    /**
     * Sets the value of the Property.
     * The more clever subtypes may convert value.
     * @param value the new value - can be object for primitive types.
     * This is set to DEFAULT status.
     */
    protected final void setValuePrimitive(T value)
    {
        // Unlike the two-argument form, strings are not interned here.
        setValueAndStatus(null, value, Property.DEFAULT);
    }
    
    /**
     * Changes the value for all added dependent Properties.
     **/
    
    public void propagateChange()
    {
        propagateToDependents(null, false);
    }
    
    public void propagateChange(boolean entityDeleted)
    {
        propagateToDependents(null, entityDeleted);
    }
    
    /**
     * Changes the values of all properties using this property's value
     * to the same status as where this property after this Property's status
     * has been changed.
     * @param originator the Property that initiated the change.
     */
    
    private void propagateToDependents(Property<?> originator, boolean entityDeleted)
    {
        if (this.dependencies == null)
            return;
        
        
        // Only the TO side is visited, that is, properties reading this value.
        for (int n = this.splitIndex ; n < this.dependencies.length ; ++n)  //TO ( FROM )
        {
            Property<?> prop = this.dependencies[n];
            if (prop != null)
            {
                // Skips the originator; readers after it are still visited.
                if (prop == originator)
                {
                    continue;
                }
                // Readers at CALCULATED or below are cleared and, if maintained, recalculated.
                // removeValue(true) then clears their readers in turn.
                if (this != prop && prop.getStatus() <= Property.CALCULATED)
                {
                    prop.removeValue(true);
                }
                else
                {
                    // SET, LOCKED and dummy readers keep their values. On entity deletion the
                    // change is passed on through them, with this property as originator.
                    if (entityDeleted)
                    {
                        prop.propagateToDependents(this, entityDeleted);
                    }
                    else
                    {
                        if (this == prop)
                        {
                            System.out.println("Error : this == prop: parent = " +
                                    this.getParent().toString() + " " + this);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Stores the value and status, and notifies readers only when the value differs by equals. The
     * status is written even when unchanged.
     */
    private void setValueAndStatus(Property<?> prop, T value, int status)
    {
        // Check if the value has changed.
        boolean newValue = false;
        if (value == null && this.value != null ||
            value != null && this.value == null)
        {
            newValue = true;    // If one of then is null and not the other...
        }
        else if (value != null && this.value != null)
        {
            newValue = !this.value.equals(value);    // Both are non-null.
        }
        
        // Set the value.
        if (newValue)
        {
            this.value = value;
        }
        
        // Mark the model as modified, since this will need to be saved later.
        if ((newValue || getStatus() != status) && getParent() instanceof Entity)
        {
            Model model = ((Entity)getParent()).getModel();
            // Only a new status above CALCULATED, meaning SET or LOCKED, marks the model modified.
            // Calculated and default values never do.
            if (model != null && status > Property.CALCULATED)
            {
                model.setModified(true);
            }
        }
        
        // Change the status of the Property if changed or if a new value was set
        // INFO Note that an empty String is not null - that is treated as a value
        // which is set to a String with no characters.
        setStatus(status);
        
        // Propagate values to dependent properties only if the value has changed.
        if (newValue)
        {
            propagateToDependents(prop, false);    
        }
    }
    
    /*
     * @param newName the new name of this property.
     */
    public void setName(String newName)
    {
        // Same rule as for values: names of any length except 22 are interned.
        if (newName != null && newName.length() != 22)
        {
            this.name = newName.intern();
        }
        else
        {
            this.name = newName;
        }
    }
    
    public final String getName()
    {
        if (this.name != null)
        {
            return this.name;
        }
        else
        {
            // An unnamed property takes its name from the parent, which must then be an Entity or
            // null.
            Entity parent = (Entity)getParent();
            return parent != null ? parent.getNameForItem(this) : null;
        }
    }
    
    @Override
    public String getDisplayName()
    {
        return getName();
    }
    
    public void addFrom(Property<?> prop)
    {
        addDependency(prop, false);
    }
    
    public void addTo(Property<?> prop)
    {
        addDependency(prop, true);
    }    
    
    /**
     * Adds prop to one side unless it is already there by identity. A null slot is reused first;
     * otherwise the array grows by 2. Example: length 3 with splitIndex 1 and a full FROM side
     * grows to length 5 with splitIndex 3. The FROM slots become [null, prop, old0], and the TO
     * slots hold old1 and old2.
     */
    private final void addDependency(Property<?> prop, boolean bOut)
    {
        if (this.dependencies == null)
        {
            // For the first link, the array gets three slots and prop goes in slot 0. A FROM link
            // sets splitIndex to 1; a TO link sets it to 0, leaving all three slots on the TO
            // side.
            this.dependencies = new Property[3];
            this.dependencies[0] = prop;
            this.splitIndex = bOut ? 0 : 1;
            return;
        }
        
        int nStart;
        int nEnd;
        
        nStart = bOut ? this.splitIndex : 0;
        nEnd =  bOut ? this.dependencies.length : this.splitIndex;
         
        for (int n = nStart ; n < nEnd ; ++n)
        {
              if (prop == this.dependencies[n])
              {
                  return;
              }
        }
        
        for (int n = nStart ; n < nEnd ; ++n)
          {
              if (this.dependencies[n] == null)
              {
                this.dependencies[n] = prop;
                return;
              }
        }
         
        Property<?>[] oldDep = this.dependencies;
        this.dependencies = new Property[oldDep.length + 2];
        if (bOut)
        {
             // The TO side grows at the end: prop goes at the old length, with one spare null
             // after it.
             System.arraycopy(oldDep, 0, this.dependencies, 0, oldDep.length);
             this.dependencies[oldDep.length] = prop;
        }
        else
        {
            // The FROM side grows at the front: old entries shift by 2, prop goes in slot 1, and
            // slot 0 stays a spare null.
            System.arraycopy(oldDep, 0, this.dependencies, 2, oldDep.length);
            this.splitIndex += 2;
            this.dependencies[1] = prop;
        }
    }
    
    /**
     * Returns a new list of the non-null entries on one side, or an immutable empty list when
     * there are none. Callers must not add to the result.
     */
    private Collection<Property<?>> collectDependencies(boolean bOut)
    {
        if (this.dependencies == null)
        {
            return Collections.emptyList();
        }

        int nStart;
        int nEnd;
        
        nStart = bOut ? this.splitIndex : 0;
        nEnd =  bOut ? this.dependencies.length : this.splitIndex;
        
        Collection<Property<?>> resultList = null;

        for (int n = nStart ; n < nEnd ; ++n)
        {
            Property<?> prop = this.dependencies[n];
            if (prop != null)
            {
                if (resultList == null)
                {
                    resultList = new ArrayList<Property<?>>(nEnd - n);
                }
                resultList.add(prop);
            }
        }
        if (resultList == null)
        {
            return Collections.emptyList();
        }
        return resultList;
    }
    
    /**
     * Identity test against one side only, which is TO when bOut is true.
     */
    private boolean hasDependency(Property<?> prop, boolean bOut)
    {
        if (this.dependencies != null)
        {
            int nStart;
            int nEnd;

            nStart = bOut ? this.splitIndex : 0;
            nEnd =  bOut ? this.dependencies.length : this.splitIndex;

            for (int n = nStart ; n < nEnd ; ++n)
            {
                if (this.dependencies[n] == prop)
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Adds dependencies from the caller to the properties given per parameter.
     * Forms a directed link from caller to the parameter property.
     * @param deps properties to be set as dependants.
     */
    void addDependencies(Collection<Property<?>> deps)
    {
        if (deps != null)
        {
            if (this.dependencies == null)
            {
                // All slots start on the TO side (splitIndex 0), and addTo fills them. An empty
                // collection leaves a zero-length array that grows on the next link.
                this.dependencies = new Property[deps.size()];
                this.splitIndex = 0;
            }
            for (Property<?> dep : deps)
            {
                this.addTo(dep);
            }
        }
    }
    
    public Collection<Property<?>> getFrom()
    {
        return collectDependencies(false);
    }
    
    public Collection<Property<?>> getTo()
    {
        return collectDependencies(true);
    }
    
    /**
     * True only when some property reads this value; FROM entries are ignored.
     */
    boolean hasDependencies()
    {
        if (this.dependencies == null)
        {
            return false;
        }
        for (int n = this.splitIndex ; n < this.dependencies.length ; ++n)
        {
            if (this.dependencies[n] != null)
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns the type of the value of this property.
     *
     */
    public abstract PropertyType getPropertyType();
    
    /**
     * Sets the status of the property.
     * Status has to be one of the static ints above.
     */
    public void setStatus(int status)
    {
        //keep the maintainance part
        this.status = this.isMaintained() ? status | 64 : status;
    }
    
    /**
     * Gets the current status of the property. Use the following static int
     * constants in class Property to check for status :
     * <ul>
     * <li>{@link #NOT_DETERMINED}
     * <li>{@link #DEFAULT}
     * <li>{@link #REMOVED}
     * <li>{@link #CALCULATED}
     * <li>{@link #SET}
     * <li>{@link #LOCKED}
     * </ul>
     *
     * <p>The call to get the value of the property may trigger a value
     * calculation algorithm if the property does not already have a value,
     * so the status of the property can change during a call to getValue().
     */
    public int getStatus()
    {
        // Masks off bit 64 and anything above the three status bits.
        return this.status & 7;
    }
    
    /**
     * Loads the relations of this item, if they exist, to the model.
     */
    @Override
    public void addRelationsToModel()
    {
        if (!this.hasRelations())
        {
            return;
        }
        
        Item parent = getParent();
        if (parent instanceof Entity)
        {
            // Assumes an Entity parent has a model; a null model fails here.
            this.addRelationsTo(((Entity)parent).getModel().getRelationsStore());
        }
    }
    
    /**
     * Calculated properties with time-consuming calculators, and the
     * properties they depend on, whose values are written on serialization.
     */
    static HashSet<Property<?>> timeConsumingProperties;
    
    /**
     * Rebuilds the set on each call, so the result of an earlier collection is dropped. Entities
     * whose exact class never received a time-consuming calculator are skipped.
     */
    static void collectTimeConsumingProperties(Model model)
    {
        timeConsumingProperties = new HashSet<Property<?>>();
        // Values not wanted if time consuming calculators not set.
        if (timeConsumingEntityClasses.isEmpty())
        {
            return;
        }
        
        // Collect all time consuming values.
        Enumeration enumeration = model.getEntities();
        for (; enumeration.hasMoreElements();)
        {
            Entity entity = (Entity)enumeration.nextElement();
            Class<?> entityType = entity.getClass();
            
            // Go through all time consumers.
            if (!timeConsumingEntityClasses.contains(entityType))
            {
                continue;
            }
            Field[] fields = entity.getPropertyFields();
            for (int i = 0; i < fields.length; ++i)
            {
                Property item = null;

                try
                {
                    // Property fields are read reflectively. Only CALCULATED values from a
                    // time-consuming calculator are kept, together with everything they read,
                    // transitively.
                    item = (Property)fields[i].get(entity);
                    // Some fields may be null - only handle existing.
                    if (item != null &&
                        item.getCalculator() instanceof TimeConsumingCalculator &&
                        item.getStatus() == Property.CALCULATED)
                    {
                        timeConsumingProperties.add(item);
                        collectFromRecursively(item, timeConsumingProperties);
                    }
                }
                catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                }
                catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * collectTimeConsumingProperties must have run first, because it creates the set.
     */
    static void clearTimeConsumingProperties()
    {
        timeConsumingProperties.clear();
    }

    /**
     * Starts writing the model: collects the calculated values that are slow to compute, so that
     * they are written with it and the others are written empty.
     */
    public static void beginModelWrite(Model model)
    {
        collectTimeConsumingProperties(model);
    }

    /**
     * Ends writing the model started with {@link #beginModelWrite(Model)}.
     */
    public static void endModelWrite()
    {
        clearTimeConsumingProperties();
    }
    
    /**
     * Follows FROM links only, collecting everything the given property reads directly or
     * indirectly.
     */
    private static void collectFromRecursively(Property<?> property, HashSet<Property<?>> collection)
    {
        Collection<Property<?> > from = property.getFrom();
        
        for (Property<?> prop : from)
        {
            if (collection.add(prop))
            {
                collectFromRecursively(prop, collection);
            }
        }
    }
    
    //=========================================================================
    // Serialization
    //=========================================================================

    /**
     * Writes name, status and value. Calculated values that are not
     * time-consuming are written as null with DEFAULT status. Dependencies
     * on the TO side are registered with the model.
     */
    private void writeObject(java.io.ObjectOutputStream s) throws IOException
    {
        // True when no collection has run (the set is null) or when this property was collected.
        // So without a collection, every value is written.
        boolean timeConsumer =
            timeConsumingProperties != null &&
            !timeConsumingProperties.contains(this) ? false : true;
        
        // Non-calculated values are always written. A calculated value is written only if it
        // counts as time-consuming.
        boolean savingValue =
            getStatus() != CALCULATED || timeConsumer;
        
        java.io.ObjectOutputStream.PutField fields = s.putFields();
        fields.put("name", this.name);
        T saveValue = this.value;
        // The raw field is saved, so bit 64 is written along with the status. Both fields are
        // restored right after writing.
        int saveStatus = this.status;
        if (!savingValue)
        {
            // Written as null with DEFAULT status, which also drops the maintained bit from the
            // stream.
            this.value = null;
            this.status = Property.DEFAULT;
        }
        fields.put("status", this.status);
        try
        {
            writeValueField(fields);
            s.writeFields();
        }
        finally
        {
            this.value = saveValue;
            this.status = saveStatus;
        }
        
        // Register the properties using this value with the model.
        if (this.dependencies != null && timeConsumer && hasDependencies())
        {
            Item parent = getParent();
            Model model = null;
            // Walks up the parents until one yields a model. An Entity without a model passes the
            // search on to its own parent.
            while (model == null && parent != null)
            {
                if (parent instanceof Entity)
                {
                    model = ((Entity)parent).getModel();
                }
                else if (parent instanceof Model)
                {
                    model = (Model)parent;
                }
                else if (parent instanceof Issue)
                {
                    model = ((Issue)parent).getModel();
                }
                parent = parent.getParent();
            }
            // drop references to deleted properties
            for (int i = 0 ; i < this.dependencies.length; ++i)
            {
                // Deleted readers are removed from this property itself, not only from the stream.
                Property<?> dep = this.dependencies[i];
                if (dep != null && dep.isDeleted())
                {
                    this.dependencies[i] = null;
                }
            }
            Collection<Property<?>> deps = getTo();
            if (deps.size() > 0)
            {
                if (model != null)
                {
                    // The model receives this property together with every remaining reader.
                    model.addPropertyWithDependencies(this,  deps);
                }
                else
                {
                    Item p = getParent();
                    Item pp = null;
                    if (p != null)
                    {
                        pp = p.getParent();
                    }
                    if (p == null)
                    {
                        System.err.println("Parent not set for " + this + " parent = " + p + " parent's parent = " + pp);
                    }
                    else if (((Entity)p).getModel() == null)
                    {
                        System.err.println("Model not set for " + p + " parent = " + pp);
                    }
                }
            }
        }
    }
    
    /**
     * Subclasses may override this to write their own representation. readObject reads it back
     * from the "value" field as an Object.
     */
    void writeValueField(java.io.ObjectOutputStream.PutField fields)
    {
        fields.put("value", (Object)this.value); // can be object always
    }
    
    private void readObject(java.io.ObjectInputStream s)
		throws IOException, ClassNotFoundException
    {
        ObjectInputStream.GetField fields = s.readFields();
        // -1 marks a stream without a "status" field.
        this.status = fields.get("status", -1);
        this.value = (T)fields.get("value", null);
        
        // Streams may carry the maintained status as a separate field.
        if (fields.getObjectStreamClass().getField("isMaintained") != null)
        {
            boolean tmpMaintained = fields.get("isMaintained", false);
            if (tmpMaintained)
            {
                // Done after status is read, so bit 64 is ORed into the loaded status rather than
                // overwritten.
                this.setMaintained(tmpMaintained);
            }
        }
        this.name = (String)fields.get("name", null);
        
        // A stream without "status" is read from the fields a, d and j instead. The transient
        // links and the calculator are empty after reading.
        if (this.status == -1) // old version
        {
            this.status = fields.get("a", Property.DEFAULT);
            this.value = (T)fields.get("d", null);        
            this.name = (String)fields.get("j", null);
        }
        if (this.name != null)
        {
            // Names read from a stream are always interned, unlike in setName, which skips
            // 22-character names.
            this.name = this.name.intern();
        }
    }
  
    //=========================================================================
    // Helper methods

    /**
     * Deletes the required entities, removes the value and the dependencies
     * of this property, and deletes it.
     */
    @Override
    public void delete()
    {
        // Order matters: removeValue clears readers through the TO links, so the links are cleared
        // only afterwards.
        this.deleteRequiredEntities();
        removeValue();
        clearDependencies();
        super.delete();
    }

    //=========================================================================
    // Overridden methods from java.lang.Object
    //=========================================================================
    
    public String toString()
    {
        Item parent = getParent();
        return parent != null ? parent + ":" + this.getName() :
            "null parent: " + super.toString();
    }
    
    //=========================================================================
    // Overridden methods returning type Item or Property
    //=========================================================================
    
    /**
     * Returns the entity (currently initialized) where calculations
     * are being made and thus the dependencies should be registered.
     */
    public static Property<?> getCurrentProperty()
    {
        // Held per thread, so calculations on different threads register dependencies separately.
        // The hold flag, the resolver and the collection pool are shared across threads.
        return (Property<?>)Property.currentProperty.get();
    }
    
    /** The property currently being calculated on each thread. */
    private static final ThreadLocal<Property<?>> currentProperty =
        new ThreadLocal<Property<?>>();
    
    /**
     * Sets the entity (currently initialized) where calculations
     * are being made and thus the dependencies should be registered.
     * When calculations end, this should be set back to the
     * earlier value!
     */
    public static void setCurrentProperty(Property<?> value)
    {
        // Callers must restore the previous value after a calculation, as getValue does in its
        // finally block.
        Property.currentProperty.set(value);
    }

    //=========================================================================
    // Other Property-specific methods
    //=========================================================================

    public static String getStatusAsString(int status)
    {
        // Returns null for any other value, including DUMMY.
        String statusAsString = null;
        switch (status)
        {
        case Property.NOT_DETERMINED:
            statusAsString = SaeRes.getString("UNDEFINED");
            break;
        case Property.DEFAULT:
            statusAsString = SaeRes.getString("DEFAULT");
            break;
        case Property.REMOVED:
            statusAsString = SaeRes.getString("REMOVED");
            break;
        case Property.CALCULATED:
            statusAsString = SaeRes.getString("CALCULATED");
            break;
        case Property.SET:
            statusAsString = SaeRes.getString("SET");
            break;
        case Property.LOCKED:
            statusAsString = SaeRes.getString("LOCKED");
            break;
        }
        return statusAsString;
    }

    public PropertyStatus getPropertyStatus()
    {
        // CALCULATED, SET, LOCKED and a masked DUMMY (6) all report as PropertyStatus.SET.
        switch (getStatus())
        {
        case NOT_DETERMINED:
            return PropertyStatus.NOT_DETERMINED;
        case DEFAULT:
            return PropertyStatus.DEFAULT;
        case REMOVED:
            return PropertyStatus.REMOVED;
        default:
            return PropertyStatus.SET;
        }
    }

    public void setPropertyStatus(PropertyStatus status)
    {
        // Any other PropertyStatus leaves the status unchanged; LOCKED cannot be set through this
        // method.
        if (status == PropertyStatus.NOT_DETERMINED)
        {
            setStatus(Property.NOT_DETERMINED);
        }
        else if (status == PropertyStatus.DEFAULT)
        {
            setStatus(Property.DEFAULT);
        }
        else if (status == PropertyStatus.REMOVED)
        {
            setStatus(Property.REMOVED);
        }
        else if (status == PropertyStatus.SET)
        {
            setStatus(Property.SET);
        }
        else if (status == PropertyStatus.CALCULATED)
        {
            setStatus(Property.CALCULATED);
        }
    }
    
    /**
     * For function calls not allowed inside property calculators.
     * This is required for example when property values need to be deleted.
     * Waiting property recalcultions should be collected and executed
     * after the processing is finished.
     */
    public static void holdMethods()
    {
        // Until releaseMethods is called, maintained recalculations are queued instead of run.
        Property.methodHold = true;
    }
    
    /**
     * For function calls not allowed inside property calculators.
     * Releases the delayed functions that need to be executed
     * for the hold.
     */
    public static void releaseMethods()
    {
        if (Property.methodHold)
        {
            Property.methodHold = false;
            // Cleared around the flush so the queued recalculations do not register as read by a
            // calculation in progress. The thread is left with no current property.
            setCurrentProperty(null);
            Property.getUnfinishedProperties().flush();
            setCurrentProperty(null);
        }
    }

    /**
     * Is methods hold used.
     * @return true if hold has been set
     */
    public static boolean getMethodHold()
    {
        return Property.methodHold;
    }
    
    /**
     * @return the list of properties whose values still need setting.
     */
    public static PropertyResolver getUnfinishedProperties()
    {
        return Property.unfinishedProperties;
    }

 
}
