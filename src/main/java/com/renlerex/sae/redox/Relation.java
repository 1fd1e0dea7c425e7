/*
 * Keeps a relation's related items in an Item array held as the property value, with null slots as
 * free space after the used entries. Lookups use a linear identity search on short unsorted arrays
 * and a binary search otherwise; the binary search relies on the transient sorted flag, which
 * sortItems sets and markUnsorted or unsorted insertions clear. set replaces the whole content in
 * sorted order and registers this relation on each item, while delete unregisters it from them.
 * Deserialization converts an older SortedSet value into an array and nulls adjacent duplicates.
 */
package com.renlerex.sae.redox;

import com.renlerex.sai.pmi.IValueCalculator;
import com.renlerex.smc.api.model.PropertyType;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

@ExtensionInterface
public class Relation extends Property {

	static final long serialVersionUID = 4984081931510314877L;

	/**
	 * Transient, so it is false after deserialization and the first binary search sorts the array
	 * again.
	 */
	private transient boolean sorted = false;

	/**
	 * Starts with no items and status SET.
	 */
	public Relation() {
		super(null);
		this.value = null;
		this.setStatus(SET);
	}

	/**
	 * Content changes go through add, remove and set; setting a value directly always throws.
	 */
	public void setValue(Object value, boolean setInRules) {
        throw new UnsupportedOperationException("unsupported: " +
                "setValue(Object value, boolean userSetting)");
    }

	void markRemoved() {
		removeValue();
	}

	boolean isRemoved() {
		return getStatus() == REMOVED;
	}

	/**
	 * Copies every non-null item into c, in array order.
	 */
	public <T extends Item> void getItems(Collection<T> c) {
        addFiltered(ItemFilter.ACCEPT_ALL, c);
	}
    
    <T extends Item> void addFiltered(ItemFilter filter, Collection<T> destination) {
        // Holds the array's monitor while reading, as set and add do while scanning it; null slots
        // are skipped.
        Item[] theItems = (Item[])getValue();
        if (theItems != null) {
            synchronized (theItems) {
                for (int i = 0; i < theItems.length; i++) {
                    if (theItems[i] != null && filter.accept(theItems[i])) {
                        ((Collection) destination).add(theItems[i]);
                    }
                }
            }
        }
	}

    // comparator used to order items, nulls last
	static class ItemComparator implements Comparator {
        /**
         * Nulls sort after every item and items follow Item.compareTo, so free slots gather at the
         * end of a sorted array, e.g. {b, null, a} becomes {a, b, null}.
         */
        public int compareItems(Item o1, Item o2) {
            if (o1 == null) {
                if (o2 == null) {
                    return 0;
                }
                return 1;
            } else if (o2 == null) {
                return -1;
            }
            return o1.compareTo(o2);
        }
        
        public int compare(Object o1, Object o2) {
            return compareItems((Item)o1, (Item)o2);
        }
	}

	// comparator used in this class to order items
	private static ItemComparator itemComparator = new ItemComparator();

	/**
	 * Sorts only once, until the flag is cleared again.
	 */
	private void sortItems() {
		if (!sorted && this.value != null) {
            Arrays.sort((Item[]) this.value, itemComparator);
			sorted = true;
		}
	}

	Item getRawParent() {
		return super.getParent();
	}

	/**
	 * Calls getValue first so any work it does runs before the parent is read; getRawParent skips
	 * this step.
	 */
	public Item getParent() {
		this.getValue();
		return super.getParent();
	}

	/**
	 * Allocates an array of minLength only when there is none; an existing array is returned as
	 * is, even if it is shorter.
	 */
	private final Item[] getOrCreateItems(int minLength) {
        Item[] items = (Item[]) this.value;
		if (items == null) {
			items = new Item[minLength];
            this.value = items;
		}

		return items;
	}

    /**
     * Matches by identity, not equals.
     */
    private static int indexOfItem(Item[] items, Item item) {
        for (int i = 0; i < items.length; ++i) {
            if (items[i] == item)
                return i;
        }
        return -1;
    }
 
	/**
	 * Sets sorted status to false. Remember to sort manually if needed.
	 */
	void markUnsorted() {
		this.sorted = false;
	}

	/**
	 * Returns true only when the item was absent and got inserted; deleted items are refused.
	 */
	protected synchronized boolean add(Item item) {
        if (item.isDeleted()) {
            System.err.println("Trying to relate a deleted item: " + item);
            return false;
        }
		
		// A new relation starts with three empty slots.
		Item[] v = getOrCreateItems(3);

        int index;
        // A 5-slot unsorted array is searched linearly; at 10 or more slots, or once sorted, the
        // array is sorted and binary searched, which yields -(insertion point)-1 for an absent
        // item.
        if (v.length < 10 && !sorted) {
            index = indexOfItem(v, item);
        } else {
            sortItems();
            index = Arrays.binarySearch(v, item, itemComparator);
        }

		if (index < 0) {
			int firstFreeIdx = -1;

			synchronized (v) {
				for (int i = 0; i < v.length; i++) {
					if (v[i] == null) {
						firstFreeIdx = i;
						break;
					}
				}
			}
			// True when the last slot holds an item, meaning there is no empty tail to shift into.
			boolean noRoomLeft = (v.length == 0 || v[v.length - 1] != null);

			// When unsorted, or when a gap exists but the tail is full, the item goes into the
			// first gap or is appended after growing, and the order is no longer known.
			if ((firstFreeIdx != -1 && noRoomLeft) || !sorted) {
				if (firstFreeIdx != -1) {
					v[firstFreeIdx] = item;
				} else {
					int oldSize = v.length;
					// Growth is a tenth of the length, at least 2: 3 slots grow to 5 and 40 slots
					// grow to 44.
					int growAmount = Math.max(2, v.length / 10);
					Item[] newV = growItems(v.length + growAmount);
					newV[oldSize] = item;
				}
				sorted = false;
			} else {
				// A binary search result of -3 gives insertion position 2.
				int ins = -index - 1;

				// we have to move the items after the ins position

				if (noRoomLeft) {
					// expand the array
					int growAmount = Math.max(2, v.length / 10);
					v = growItems(v.length + growAmount);
				}

				// Shifts the items from ins one slot right; the dropped last slot is null, either
				// because there was room or because the array has just grown.
				System.arraycopy(v, ins, v, ins + 1, v.length - ins - 1);

                v[ins] = item;
			}
			// Only a real insertion propagates a change.
			propagateChange();
			return true;
		}
		return false;
	}

	/**
	 * When the current array is shorter than newLength, it is replaced by a copy of that length
	 * with the old items at the front and nulls after them.
	 */
	private final Item[] growItems(int newLength) {
        Item[] items = getOrCreateItems(newLength);
		if (items.length < newLength) {
			Item[] newValue = new Item[newLength];
			System.arraycopy(items, 0, newValue, 0, items.length);

			items = newValue;

            this.value = items;
        }
		return items;
	}

	/**
	 * Overwrites the slots with the items in sorted order and nulls the rest, propagating only if
	 * some slot actually changed.
	 */
	public synchronized void set(Collection<? extends Item> items) {

		sortItems();
        // Ensures at least items.size() slots so the copy loop below fits.
        growItems(items.size());
        boolean isChanged = false;

        Item[] v = (Item[]) this.value;

		synchronized (v) {
            // Unsorted input is copied into a TreeSet, which orders by Item's natural ordering and
            // drops items that compare equal.
            if (!(items instanceof SortedSet<?>)) {
                items = new TreeSet<Item>(items);
            }

            int i = 0;
            for (Item item :	items) {
				if (v[i] != item) {
					v[i] = item;
					isChanged = true;
				}
				i++;
			}
			for (; i < v.length; ++i) {
				if (v[i] != null) {
					v[i] = null;
					isChanged = true;
				}
			}
			// Always true at this point, because of the conversion above.
			sorted = items instanceof SortedSet<?>;

            // Update the relation from the opposite side too, that is, add
            // this relation to the items that will be related to this.
            for (Item item : items) {
                // Each item also records this relation, so both ends stay consistent.
                item.addRelation(this);
			}
		}

		if (isChanged) {
			propagateChange();
		}
	}

    /**
     * Uses equals through a HashSet and stops once every distinct target has been found, then
     * compacts the later items leftwards in order; e.g. removing b from {a,b,c,d} gives
     * {a,null,c,d} and then {a,c,d,null}.
     */
    protected synchronized void remove(Item... items) {
        Item[] v = (Item[]) this.value;
        if (v == null || v.length == 0 || items.length == 0) {
			return;
		}

        Set<Item> c = new HashSet<Item>(Arrays.asList(items));

		int itemsLeftToFind = c.size();
        int firstRemovedIndex = -1;

		for (int i = 0; (i < v.length) && (itemsLeftToFind > 0); ++i) {
            if (c.contains(v[i])) {
				v[i] = null;
				itemsLeftToFind -= 1;
                if (firstRemovedIndex == -1) {
                    firstRemovedIndex = i;
                }
			}
		}
        if (firstRemovedIndex >= 0) {
			int gaps = 0;
            for (int i = firstRemovedIndex; i < v.length; i++) {
				Object obj = v[i];
                if (obj == null) {
                    gaps++;
                    v[i] = null;
                } else if (gaps > 0) {
                    v[i - gaps] = v[i];
					v[i] = null;
				}
			}
		}
	}

	protected synchronized void remove(Item item) {
        Item[] v = (Item[]) this.value;
		if (v == null) {
			return;
		}

        int index;
        // Below 10 slots the search is linear; otherwise the array is sorted and binary searched.
        if (v.length < 10) {
            index = indexOfItem(v, item);
        } else {
            sortItems();
            index = Arrays.binarySearch(v, item, itemComparator);
        }

		if (index >= 0) {
			// move rest of the elems
            for (int i = index; i < v.length - 1; ++i) {
                Item tmp = v[i + 1];
				v[i] = tmp;
				if (tmp == null) {
					break;
				}
			}
            // Clears the last slot so that a full array does not keep its last item twice after
            // the shift.
            v[v.length-1] = null;
			propagateChange();
		}
	}

	/**
	 * Simple class name, taken after the last dot of Class.toString.
	 */
	public String getDisplayName() {
		String typeName = this.getClass().toString();
		return typeName.substring(typeName.lastIndexOf('.') + 1);
	}

	/**
	 * Returns the string of the parent item, or when deleted:
	 * "Deleted:" + type name
	 */
	public String toString() {
		String typeName = this.getClass().toString();
		typeName = typeName.substring(typeName.lastIndexOf('.') + 1);
		if (!this.isDeleted()) {
			return getRawParent().toString();
		}
		return "Deleted:" + typeName;
	}

    protected Object calculateValue(IValueCalculator calculator) {
        // relations are never calculated
		return null;
	}

	/**
	 * Unregisters this relation from every related item before the property itself is deleted.
	 */
	public void delete() {
        Item[] theItems = (Item[]) this.getValue();
		if (theItems != null) {
            for(Item item : theItems) {
                if(item != null) {
			item.removeRelation(this);
		}
            }
		}
		super.delete();
	}

	private void readObject(ObjectInputStream s)
            throws IOException, ClassNotFoundException {
		s.defaultReadObject();


		// Older data may store the value as a SortedSet; it becomes an array, or null when empty.
		if (this.value instanceof SortedSet) {
			@SuppressWarnings("unchecked")
			SortedSet<Item> ss = (SortedSet<Item>) this.value;
			if (!ss.isEmpty()) {
				this.value = ss.toArray(new Item[ss.size()]);
			} else {
                this.value = null;
			}
		}

		// Removes consecutive duplicates from items.
        if (this.value instanceof Item[]) {
            Item[] v = (Item[]) this.value;
			removeRedundant(v);
        }

	}

    /**
     * Only adjacent identical items are nulled, in place and leaving gaps, so it catches every
     * duplicate only in sorted arrays; e.g. {a,a,b} becomes {a,null,b} and the sorted flag is
     * cleared.
     */
    public void removeRedundant(Item[] items) {
        if (items.length > 1) {
            Item lastValid = items[0];
            for (int i = 1; i < items.length; ++i) {
                Item item = items[i];
                if (lastValid != null && item == lastValid) {
                    items[i] = null;
                    sorted = false;
                } else {
                    lastValid = item;
                }
            }
        }
    }

    /**
     * Copies the other relation's items one by one through add, then takes its name and parent.
     */
    protected void set(Relation other) {
        Collection<Item> items = new ArrayList<Item>();
        other.getItems(items);
        for (Item item : items) {
            add(item);
        }
        setName(other.getName());
        setParent(other.getParent());
    }

    /**
     * @return true if all values of this relation are null
     */
    public boolean isEmpty() {
        // True when there is no array, the array is empty, or every slot is null.
        Object thisValue = getValue();
        if (thisValue instanceof Object[]
                && ((Object[]) thisValue).length > 0) {
            Object[] myValues = (Object[]) thisValue;
            int i = 0;
            while (i < myValues.length && myValues[i] == null) {
                i++;
            }
            return i == myValues.length;
        }
        return true;
    }

 
    public PropertyType getPropertyType()
    {        
        return null;    
    }
}
