package com.renlerex.sae.redox;

import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * A named set of selected objects that notifies registered listeners when its contents change.
 */
@ExtensionInterface
public class SelectionSet<T> extends HashSet<T>
{
    private static final long serialVersionUID = 4134013579178828341L;

    public static final String DEFAULT_SELECTION_SET = "*** DEFAULT SELECTION ***";

    /**
     * This name makes isModifiable return false and makes toString return a localized text. The
     * match is exact and case-sensitive.
     */
    public static final String CHECKED_SELECTION_SET = "Checked Selection";

    /**
     * Name of this selection set. May be null.
     */
    private String name;

    /**
     * Transient, so a deserialized set starts with no listeners. Add and remove replace this
     * vector with an edited clone and never change it in place, so a fire loop keeps working on
     * the vector it started with.
     */
    private transient Vector<SelectionSetChangedEventListener> listeners;

    /**
     * Creates a new SelectionSet consisting of the elements of the specified collection.
     * 
     * @param collection - the collection whose elements are to be placed into this set.
     */
    public SelectionSet(Collection<T> collection)
    {
        // Any event fired while copying the collection reaches nobody, because no listener can be
        // registered yet.
        super(collection);
    }

    /**
     * Creates a new empty SelectionSet with no items contained.
     */
    public SelectionSet()
    {

    }

    /**
     * Sets a new name for this selection set. The name may be null. In case of a name longer than 40
     * characters, the name is cut to 40 characters.
     * 
     * @param name the new selection set name
     */
    public void setName(String name)
    {
        // Example: a 45-character name keeps its first 40 characters, a name of exactly 40 is
        // stored unchanged, and null is stored as null.
        if (name != null && name.length() > 40) {
            name = name.substring(0, 40);
        }
        this.name = name;
    }

    /**
     * Returns the name of this selection set.
     * 
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Specifies if this selection set is modifiable, i.e either the items of the selection set or
     * its name can be modified or not. Normal or default selection sets are modifiable unless there
     * is some library selection sets which behave exceptionally as a protected or non modifiable
     * selection sets (e.g. Checked Selection Set).
     * 
     * @return true in case of a modifiable selection set otherwise false.
     */
    public boolean isModifiable()
    {
        // Compares the raw name, so an unnamed set counts as modifiable. Nothing in this class
        // stops add or remove on a non-modifiable set.
        return !CHECKED_SELECTION_SET.equals(getName());
    }

    /**
     * Adds the item and fires selection set changed event to any registered listeners if the item was
     * not already contained.
     *
     * @param item the item to be added into this selection set
     * @return <tt>true</tt> if this set did not already contain the specified item
     */
    @Override
    public boolean add(T item)
    {
        // Adding a duplicate returns false and fires nothing.
        boolean added = super.add(item);
        if (added) {
            notifyChange(0);
        }
        return added;
    }

    /**
     * Removes all items and fires selection set changed event to any registered listeners if this
     * selection set was not empty.
     *
     */
    @Override
    public void clear()
    {
        // Size must be read before clearing, since it is always zero afterwards. Clearing an empty
        // set fires no event.
        boolean changed = size() > 0;
        super.clear();
        if (changed) {
            notifyChange(1);
        }
    }

    /**
     * Removes the given elements and fires selection set changed event to any registered listeners if
     * the collection and this selection set had common items.
     *
     * @param collection the collection containing elements to be removed from this selection set.
     * @return <tt>true</tt> if this selection set contained any
     *         of the specified entities.
     */
    @Override
    public boolean removeAll(Collection<?> collection)
    {
        boolean removed = false;
        Iterator<T> i = iterator();
        while (i.hasNext()) {
            if (collection.contains(i.next())) {
                i.remove();
                removed = true;
            }
        }
        if (removed) {
            notifyChange(1);
        }
        return removed;
    }

    /**
     * Adds all items of the collection to this selection set. The selection set changed event is fired
     * once after the items are added, if at least one item was added.
     * <p>
     * Note: Items already contained in this selection set are not added again.
     * 
     * @param collection the collection containing elements that are added to this selection set.
     * @return true if at least 1 item added to this selection set.
     * @see #add(Object)
     */
    @Override
    public boolean addAll(Collection<? extends T> collection)
    {
        boolean changed = false;

        for (T i : collection) {
            // Uses super.add and not add, so no event fires per item; the single event fires after
            // the loop. An empty collection returns false and fires nothing.
            boolean addOK = super.add(i);
            if (addOK) {
                changed = true;
            }
        }

        if (changed) {
            notifyChange(0);
        }

        return changed;

    }

    /**
     * Adds all of the items from the enumeration unto this selection set.
     * <p>
     * Note: Items already contained in this selection set are not added again. If one or more items
     * were added, the selection set changed event is fired once.
     * 
     * @param enumeration an enumeration containing elements to be added to this set.
     * @return true if at least 1 item was added
     */
    public boolean addAll(Enumeration<T> enumeration)
    {
        boolean changed = false;
        while (enumeration.hasMoreElements()) {
            // As in the collection variant, super.add keeps this to one event for the whole
            // enumeration.
            boolean addOK = super.add(enumeration.nextElement());
            if (addOK) {
                changed = true;
            }
        }

        if (changed) {
            notifyChange(0);
        }

        return changed;

    }

    /**
     * Fires a change event of the given type: 0 when items were added, 1 when items were removed.
     */
    private void notifyChange(int type)
    {
        fireSelectionSetChanged(new SelectionSetChangedEvent(this, type));
    }

    /**
     * Removes all of the items from the enumeration from this selection set.
     * <p>
     * 
     * Note: Only items contained in this selection set can be removed. If one or more items were
     * removed, the selection set changed event is fired.
     * 
     * @param enumeration an enumeration containing elements to be removed to this set.
     * @return true if at least 1 item was removed.
     */

    public boolean removeAll(Enumeration<T> enumeration)
    {
        boolean changed = false;
        while (enumeration.hasMoreElements()) {
            // Uses super.remove, so a Class object in the enumeration is removed as an ordinary
            // element. The type-wide removal in remove(Object) does not apply here.
            boolean removeOK = super.remove(enumeration.nextElement());
            if (removeOK) {
                changed = true;
            }
        }

        if (changed) {
            notifyChange(1);
        }

        return changed;
    }

    /**
     * Removes all selected items that have been deleted. The events are fired <strong>after</strong> all deleted items
     * have been removed. If something is removed, then the selection set changed event is fired.
     * 
     * @return true if something was removed
     */
    public boolean removeDeletedEntities()
    {
        // Only Item elements are checked; elements of other types always stay. Removal goes
        // through the iterator so the set can change during the loop.
        Iterator<T> i = this.iterator();
        boolean somethingRemoved = false;
        while (i.hasNext()) {
            Object o = i.next();
            if (o instanceof Item) {
                if (((Item) o).isDeleted()) {
                    somethingRemoved = true;
                    i.remove();
                }
            }
        }
        if (somethingRemoved) {
            notifyChange(1);
        }
        return somethingRemoved;
    }

    /**
     * Removes the given element, or, if a class is given, every element that is an instance of it.
     * If something was removed, the selection set changed event is fired.
     * 
     * @param o either an element to be removed, an class who's subclass should be removed
     * @return true if something was removed
     * 
     * @see HashSet#remove(java.lang.Object)
     */
    @Override
    public boolean remove(Object o)
    {
        // A Class argument removes every element whose runtime class is that class or a subtype.
        // Example: remove(Item.class) drops all Item instances. A Class object stored as an
        // element therefore cannot be removed through this method.
        if (o instanceof Class) {
            Class<?> c = (Class<?>) o;
            Iterator<T> i = iterator();
            boolean removed = false;
            while (i.hasNext()) {
                T next = i.next();
                if (c.isAssignableFrom(next.getClass())) {
                    i.remove();
                    removed = true;
                }
            }
            if (removed) {
                notifyChange(1);
            }
            return removed;
        } else {
            boolean removed = super.remove(o);
            if (removed) {
                notifyChange(1);
            }
            return removed;
        }
    }

    /**
     * Checks if this set is equal in contents to a collection.
     * 
     * @param anotherSet set to be compared
     * @return true if all elements of the parameter are contained in this set, and all elements of this set are
     *         contained in the parameter.
     */
    public boolean equalContents(Collection<?> anotherSet)
    {
        // Plain set comparison that ignores the name, unlike equals.
        return super.equals(anotherSet);
    }

    /**
     * Compares the specified object with this selection set for equality.
     * Returns true if the given object is also a selection set of the same class, the two sets have
     * the same size, every member of the given set is contained in this selection set, and the names are equal.
     * 
     * @param o to be compared with this selection set
     * @return <tt>true</tt> if the specified object is equal to this set
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }
        // Once the set comparison passes, o is non-null and a Set with the same members.
        if (!super.equals(o)) {
            return false;
        }
        // Requires the exact same class, so an instance of a subclass never equals a plain
        // SelectionSet with the same items.
        if (getClass() != o.getClass()) {
            return false;
        }
        final SelectionSet other = (SelectionSet) o;
        // Two unnamed sets count as equal names.
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        return true;
    }

    /**
     * Returns a string that displays and identifies this selection set.
     * 
     * @return the localized name of the checked selection set, otherwise the name of this selection set
     *         or an empty string if it has no name
     */
    @Override
    public String toString()
    {
        if (CHECKED_SELECTION_SET.equals(name)) {
            return SelectionPlugin.getInstance().getString("CheckedSelectionSet.NAME");
        } else {
            return (name != null) ? name : "";
        }
    }

    /**
     * Removes the specified selection set event listener to notify when the
     * properties of this class change.
     *
     * @param listener the selection set listener.
     */
    public synchronized void removeSelectionSetChangedEventListener(SelectionSetChangedEventListener listener)
    {
        // Swaps in an edited copy so a fire already in progress still sees the old listener list.
        if (listeners != null && listeners.contains(listener)) {
            Vector<SelectionSetChangedEventListener> v = (Vector<SelectionSetChangedEventListener>) listeners.clone();
            v.removeElement(listener);
            listeners = v;
        }
    }

    /**
     * Adds the specified selection set event listener to notify when the
     * properties of this class change.
     *
     * @param listener the selection set listener.
     */
    public synchronized void addSelectionSetChangedEventListener(SelectionSetChangedEventListener listener)
    {
        // Registering the same listener twice has no effect. The first vector starts with capacity
        // 2.
        Vector<SelectionSetChangedEventListener> v =
                (listeners == null) ? new Vector<SelectionSetChangedEventListener>(2) : (Vector<SelectionSetChangedEventListener>) listeners
                        .clone();
        if (!v.contains(listener)) {
            v.addElement(listener);
            listeners = v;
        }
    }

    /**
     * Fires a {@link SelectionSetChangedEvent} to notify all registered {@link SelectionSetChangedEventListener}s.
     * 
     * @param event the event which holds the changed selection set and the changes type.
     */
    protected void fireSelectionSetChanged(SelectionSetChangedEvent event)
    {
        if (listeners != null) {
            // The field is read once because add or remove may swap in a new vector while
            // listeners run. A listener added during firing only receives later events. This
            // method is not synchronized.
            Vector<?> cpyListeners = listeners;
            int count = cpyListeners.size();
            for (int i = 0; i < count; i++) {
                ((SelectionSetChangedEventListener) cpyListeners.elementAt(i)).selectionSetChanged(event);
            }
        }
    }
}
