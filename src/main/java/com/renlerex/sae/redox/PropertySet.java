package com.renlerex.sae.redox;

import com.renlerex.sai.pmi.IProperty;
import com.renlerex.sai.pmi.IValueCalculator;
import com.renlerex.smc.api.model.PropertyType;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A named group of properties kept in a list that is sorted by name on demand, so lookups can
 * binary-search it. The set's own value is not used.
 */
@ExtensionInterface
public class PropertySet extends Property<Object>
{
	static final long serialVersionUID = 5533359766805406131L;

	/**
	 * Null until the first property is added and again after delete. Every reader checks for null
	 * before use.
	 */
	private ArrayList<Property<?>> propertyList = null;

    private String source = null;

    // true when propertyList is known to be sorted by name
    private transient boolean sorted = false;

    /**
     * Either side may be a bare String or a Property, so the same comparator can sort the list and
     * binary-search it by name. Null names sort after all non-null names.
     */
    private static final Comparator<Object> nameComparator = new Comparator<Object>() {
        public int compare(Object o1, Object o2)
        {
            String name1 = o1 instanceof String ? (String)o1
                    : ((Property<?>)o1).getName();
            String name2 = o2 instanceof String ? (String)o2
                    : ((Property<?>)o2).getName();
            if (name1 == null) {
                return name2 == null ? 0 : 1;
            }
            if (name2 == null) {
                return -1;
            }
            return name1.compareTo(name2);
        }
    };

	public PropertySet(Entity parent) {
		super(parent);
	}

	/**
	 * Reads three stored layouts: a propertyList field, an array of name/property pairs, or a
	 * name-to-property map. The map layout has no order, but sorted is transient and starts false,
	 * so the list is sorted on first lookup.
	 */
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		ObjectInputStream.GetField names = s.readFields();
		ObjectStreamClass objClass = names.getObjectStreamClass();

		if (objClass.getField("propertyList") != null) {
			this.propertyList = (ArrayList<Property<?>>) names.get("propertyList", null);
        } else if (objClass.getField("namesAndProperties") != null) {
	    	// older storage format: array of name/property pairs
			Object[][] old = (Object[][])names.get("namesAndProperties", null);
            if (old != null && old.length > 0) {
                propertyList = new ArrayList<Property<?>>(old.length);
                for (int i = 0; i < old.length; i++) {
                    // Only column 1, the property, is kept. The stored name in column 0 is
                    // dropped, so the property's own name decides ordering.
                    this.propertyList.add((Property<?>)old[i][1]);
                }
            }
        } else if (objClass.getField("namePropertyMap") != null) {
			// older storage format: map from name to property
			@SuppressWarnings("unchecked")
			HashMap<String, Property<?>> map = (HashMap<String, Property<?>>)names.get("namePropertyMap", null);
			if (map != null) {
				this.propertyList = new ArrayList<Property<?>>(map.values());
			}
		}

        if (objClass.getField("source") != null) {
            this.source = (String) names.get("source", null);
        }

        // Null entries are dropped so that the name comparator and later iteration never see a
        // null element.
        if (this.propertyList != null) {
            for (Iterator<Property<?>> iter = this.propertyList.iterator(); iter.hasNext(); ) {
                if (iter.next() == null) {
                    iter.remove();
                }
            }
        }

        this.setValuePrimitive(null);
        this.setStatus(LOCKED);
    }

    /**
     * Sorts only when the list is not known to be sorted. Lists of zero or one element are just
     * marked sorted. Sorting replaces propertyList with a new ArrayList, so an iterator taken
     * earlier keeps walking the old list.
     */
    private void sortIfNeeded() {
        if (propertyList != null && !sorted) {
            if (propertyList.size() > 1) {
                Property<?>[] tmpArray = propertyList
                        .toArray(new Property[propertyList.size()]);
                Arrays.sort(tmpArray, nameComparator);

                this.propertyList = new ArrayList<Property<?>>(Arrays
                        .asList(tmpArray));
            }
            this.sorted = true;
        }
    }

    /**
     * This should never be used!
     */
    public synchronized Object getValue() {
        System.err.println("Value of property set shouldn't be called");
        // Returns the list itself, not a copy.
        return this.propertyList;
    }

    /**
     * Do not call this for PropertySet, use setValue(String, Class, Object, boolean) instead.
     */
    @Override
    protected void setValue(Object value, boolean noSubEntitiesChange) {
        System.err.println("Do not use setValue with the PropertySet");
    }

	/**
	 * @param name the name of the Property to set/create
	 * @param propertyType the <b>subtype</b> of Property
	 * @param value the value for the property
	 * @param userSetting passed on to the property's setValue
	 * @return the existing or created Property
	 */
	@SuppressWarnings("unchecked")
	public Property<?> setValue(String name, Class propertyType, Object value, boolean userSetting) {
		// An existing property with this name is reused. A new one is created only when none is
		// found.
		Property p = getProperty(name);
		if (p == null) {
			p = newProperty(name, propertyType);
		}
		// isInstance is false for null. If newProperty failed, or the name is held by a property
		// of another type, nothing is set and that property (or null) is returned.
		if (propertyType.isInstance(p)) {
			p.setValue(value, userSetting);
		} else {
			System.err.println("Setting pset value failed: " + this.getName() + "." + name + "=" + value);
		}
		return p;
	}

	/**
	 * @param name name of the property
	 * @param p property
	 */
	public synchronized void addProperty(String name, IProperty p) {
		Property property = (Property)p;
        if (this.propertyList == null) {
            this.propertyList = new ArrayList<Property<?>>();
        }
        // contains uses equals, so an equal property is not added twice. A different property with
        // the same name is still appended, so names may repeat.
        if (!this.propertyList.contains(p)) {
            if (property.getParent() == null) {
                // A property without a parent takes this set's parent, not the set itself.
                property.setParent(getParent());
            }
            property.setName(name);
            this.propertyList.add(property);
            // Appending may break name order. Only a list of fewer than two entries is still known
            // to be sorted.
            this.sorted = propertyList.size() < 2;
		}
	}

    /**
     * @param name
     *            name of the property to remove, may be null
     */
    public synchronized void removeProperty(String name) {
        if (this.propertyList != null) {
            // binary search requires the list to be sorted
            sortIfNeeded();
            int index;
			// Names may repeat, and each search finds only one match, so the loop repeats until
			// none is left. Removing from a sorted list keeps it sorted, so no re-sort is needed
			// between searches.
			do {
				index = Collections.binarySearch(propertyList, name, nameComparator);
				if (index >= 0) {
					Property<?> p = this.propertyList.remove(index);
					if (p != null) {
						p.delete();
					}
				}
			} while (index >= 0);
		}
	}

    /**
     * @param p property to remove
     */
    public synchronized void removeProperty(IProperty p) {
        if (this.propertyList != null) {
            // Removes by equals and, unlike removal by name, does not delete the property. Order
            // is kept, so sorted stays valid.
            this.propertyList.remove(p);
		}
	}

    @Override
    public void delete() {
        super.delete();
        Item parent = getParent();

        if (this.propertyList != null) {
            // delete all contained properties that have the same parent.
            for (Property p : this.propertyList) {
                if (p != null) {
                    // Only properties sharing this set's parent are deleted. Others are just
                    // dropped from the list.
                    if (p.getParent() == parent) {
                        p.delete();
                    }
                } else {
                    System.err.println("Null property");
                }
            }
            this.propertyList.clear();
            // Afterwards the set behaves as empty: lookups return null and iteration yields
            // nothing.
            this.propertyList = null;
        }
    }

	/**
	 * Creates a new property of some specific subtype of property to this property set. Used internally when setting
	 * values for properties. Do not call this without then setting the value of the created property.
     *
	 * @param name the name of the property
	 * @param propertyType the type of the property
	 * @return the created property, or null if it could not be created
	 */
    @SuppressWarnings("unchecked")
    public synchronized <T extends Property<?>> Property<T> newProperty(
            String name, Class<T> propertyType) {
		// propertyType needs a public constructor taking a single Entity. It is called with null,
		// and the parent is then set by addProperty. Any reflective failure is printed and null is
		// returned, with nothing added.
		Property p = null;
		Class[] parameterTypes = { Entity.class };

		Object[] params = { null };
		try {
			p = propertyType.getConstructor(parameterTypes).newInstance(params);
			addProperty(name, p);
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}
        return p;
    }

    /**
     * @param name name of the property
     * @return the property with the given name, or null
     */
	public synchronized Property<?> getProperty(String name) {
		if (this.propertyList != null) {
            sortIfNeeded();
            // With repeated names, binarySearch returns one of the matches, not necessarily the
            // first.
            int index = Collections.binarySearch(propertyList, name, nameComparator);
            if (index >= 0) {
                return this.propertyList.get(index);
			}
		}
        return null;
	}

	/**
	 * Convenience method for handling groups => returns value of property named nestedName
	 * contained by the group named name, or null if it can't be found. Equivalent with:<br>
	 * getProperty(name).getProperty(nestedName).getValue();<br>
	 * except it doesn't throw an exception if the property name isn't a property set
	 * or if nestedName isn't found in it.
	 */
    synchronized Object getNestedValue(String name, String nestedName) {
        if (propertyList != null) {
            sortIfNeeded();
            int index = Collections.binarySearch(propertyList, name,
                    nameComparator);
            if (index >= 0) {
                Object value = this.propertyList.get(index);
                // If the entry hit by the search is not a PropertySet, its neighbours are not
                // tried and null is returned.
                if (value instanceof PropertySet) {
                    PropertySet psetValue = (PropertySet) value;
                    Property<?> valueProperty = psetValue.getProperty(nestedName);
                    if (valueProperty != null) {
                        return valueProperty.getValue();
                    }
                    // several groups may share the same name; search the
                    // neighbouring groups with that name too.
                    int index2 = index - 1;
                    // The hit can lie anywhere inside the run of equal names. So the scan goes
                    // down first, then up from index + 1. Each direction stops at the first entry
                    // with another name or one that is not a set.
                    while (index2 >= 0) {
                        value = this.propertyList.get(index2);
                        if (nameComparator.compare(name, value) != 0
                                || !(value instanceof PropertySet)) {
                            break;
                        }
                        psetValue = (PropertySet) value;
                        Property<?> p = psetValue.getProperty(nestedName);
                        if (p != null) {
                            return p.getValue();
                        }
                        index2--;
                    }
                    index2 = index + 1;
                    while (index2 < this.propertyList.size()) {
                        value = this.propertyList.get(index2);
                        if (nameComparator.compare(name, value) != 0
                                || !(value instanceof PropertySet)) {
                            return null;
                        }
                        psetValue = (PropertySet) value;
                        Property<?> p = psetValue.getProperty(nestedName);
                        if (p != null) {
                            return p.getValue();
                        }
                        index2++;
                    }
                }
            }
        }
        return null;
	}

    public void setParent(Item parent) {
        super.setParent(parent);
    }


    /**
     * Removes all property sets that have the specified source set. equals is used
     */
    public void removePropertiesWithSource(String source) {
        // Only nested PropertySets are checked. Plain properties are never removed, and removed
        // sets are not deleted. source must be non-null once a nested set is present. Removal
        // keeps the name order.
        if (propertyList != null) {
            for (Iterator<?> iter = propertyList.iterator(); iter.hasNext();) {
                Object value = iter.next();
                if (value instanceof PropertySet) {
                    PropertySet ps = (PropertySet) value;
                    if (source.equals(ps.getSource())) {
                        iter.remove();
                    }
                }
            }
        }
    }

    /**
     * @return a read-only iterator over the properties, sorted by name
     */
    public synchronized Iterator<Property<?>> getProperties() {
        if (this.propertyList == null) {
            return new PropertyIterator(null);
        } else {
		sortIfNeeded();
            // The iterator walks the list itself, not a copy.
            return new PropertyIterator(this.propertyList);
		}
	}

	/**
	 * Read-only: remove always throws. A null list gives an iterator with no elements.
	 */
	private class PropertyIterator implements Iterator {

		private Iterator<Property<?>> delegate;

        private PropertyIterator(ArrayList<Property<?>> properties) {
            this.delegate = properties != null ? properties.iterator() : null;
		}

		public boolean hasNext() {
            return this.delegate != null ? this.delegate.hasNext() : false;
		}

        public Property<?> nextProperty() {
            return this.delegate.next();
		}

		public void remove() {
			throw new UnsupportedOperationException();

		}

		public Object next() {
			return nextProperty();
		}
	}

    protected Object calculateValue(IValueCalculator calculator) {
        System.err.println("Do not use calculateValue with the PropertySet");
        return null;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Used in comparison of whether two modelbuilds model different buildings. So only the name and content is checked
     * and using an equals -> hashCode pattern.
     */
    public int mappingHashCode() {
        // Sorting first makes sets whose properties were added in different orders hash alike. The
        // set's own name is left out, which stays consistent with mappingEquals. For an empty set
        // with no source: 31*31 = 961, then 961*31 = 29791.
        sortIfNeeded();
		final int prime = 31;
		int result = prime;
		result = prime * result
                + ((this.propertyList == null) ? 0 : collectionHashCode(this.propertyList));
		result = prime * result + ((source == null) ? 0 : source.hashCode());
		return result;
	}

    public boolean mappingEquals(final PropertySet other) {
		if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		if (getClass() != other.getClass()) {
			return false;
		}
		if (getName() == null) {
			if (other.getName() != null) {
				return false;
            }
        } else if (!getName().equals(other.getName())) {
				return false;
		}
        if (this.propertyList == null) {
            if (other.propertyList != null) {
				return false;
            }
        } else {
            // Both lists are sorted by name before the element-by-element comparison. Arrays.sort
            // is stable, so properties sharing a name keep their insertion order.
            sortIfNeeded();
            other.sortIfNeeded();
            if (!propertyListsEqual(this.propertyList, other.propertyList)) {
				return false;
			}
		}
		if (source == null) {
			if (other.source != null) {
				return false;
			}
        } else if (!source.equals(other.source)) {
			return false;
		}
		return true;
	}

    private static boolean propertyListsEqual(ArrayList a, ArrayList b) {
        if (a == null) {
            return b == null;
        }
        if (b == null) {
            return false;
        }
        if (a.size() != b.size()) {
            return false;
        }
        Iterator ia = a.iterator();
        Iterator ib = b.iterator();
        while (ia.hasNext() && ib.hasNext()) {
            
            Object oa = ia.next();
            Object ob = ib.next();
            if (oa == null ? ob != null : !propertiesEqual((Property)oa, (Property)ob)) {
                return false;
            }
        }
        return !ia.hasNext() && !ib.hasNext();
    }

    /**
     * Matches on exact class, name, and the value from checkValue.
     */
    private static boolean propertiesEqual(Property a, Property b) {
        if (a == b) {
            return true;
        }
        if (b == null) {
            return false;
        }
        if (a.getClass() != b.getClass()) {
            return false;
        }
        Property other = b;
        if (a.getName() == null) {
            if (other.getName() != null) {
                return false;
            }
        } else if (!a.getName().equals(other.getName())) {
            return false;
        }
        if (!valuesEqual(a, other)) {
            return false;
        }
        return true;
    }

    private static boolean valuesEqual(Property a, Property b) {
        // Two null values count as equal. One null value does not.
        Object va = a.checkValue();
        Object vb = b.checkValue();
        if (va != null && vb != null) {
            return va.equals(vb);
        } else {
            return va == vb;
        }
    }

    /**
     * Same formula as List.hashCode, except that Property elements hash by name and checkValue.
     * Collection values are hashed recursively.
     */
    private static int collectionHashCode(Collection collection) {
        if (collection == null) {
            return 0;
        }
        int result = 1;
        for (Iterator iter = collection.iterator(); iter.hasNext();) {
            Object element = iter.next();
            result = 31
                    * result
                    + (element == null ? 0
                            : (element instanceof Property
                                    ? propertyHashCode((Property) element) : element
                                            .hashCode()));
        }
        return result;
    }

    private static int propertyHashCode(Property property) {
        final int prime = 31;
        int result = 1;
        String name = property.getName();
        Object value = property.checkValue();

        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime
                * result
                + ((value == null) ? 0 : value instanceof Collection
                        ? collectionHashCode((Collection)value) : value
                                .hashCode());
        return result;
    }

    public PropertyType getPropertyType()
    {
        return null;
    }

}
