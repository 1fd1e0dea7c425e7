package com.renlerex.sae.redox;

import com.renlerex.sae.database.HasDatabaseProperties;
import com.renlerex.sai.pmi.IObject;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Super class for Properties and Entities.
 *
 */
@ExtensionInterface
public abstract class Item implements IObject, Serializable, Comparable {

	/**
	 * Suffixes of named relations that hold items related or unrelated by the user.
	 */
	protected enum RelatedState {
		UserRelated, UserUnrelated
	}

	static final long serialVersionUID = 6485213638644178662L;
	private static final List<Enum<?>> singleParentRelations = new ArrayList<>();
	private Item parent = null;

	public void delete() {
		clearRelations();
		relations = deletedMarker;
		parent = null;
	}

	@Override
	public final boolean isDeleted() {
		return relations == deletedMarker;
	}

	/**
	 * @param parent Link to parent entity that this item is strictly owned by.
	 */
	public void setParent(Item parent) {
		this.parent = parent;
	}

	/**
	 * Returns the item that strictly owns this item, or null if none.
	 *
	 * @return the parent
	 */
	public Item getParent() {
		return this.parent;
	}

	/**
	 * @param relationType
	 */
	public static void addSingleParentRelation(Enum<?> relationType) {
		if (!singleParentRelations.contains(relationType)) {
			singleParentRelations.add(relationType);
		}
	}

	/**
	 * @param relationType
	 * @return
	 */
	public static boolean isSingleParentRelation(Enum<?> relationType) {
		return singleParentRelations.contains(relationType);
	}

	private static final Vector<Relation> deletedMarker = new Vector<>(0);
	private transient Vector<Relation> relations = null;

	private synchronized void attachRelation(Relation relation) {
		if (relation == null || !addRelation(relation)) {
			// someone else has this relation already
			return;
		}

		Relation other = findOrCreateRelation(relation.getClass(), false);

		if (other != null) {
			// move the targets of the other relation to this one
			Collection to = other.getTo();

			if (to != null) {
				synchronized (to) {
					Iterator i = to.iterator();

					while (i.hasNext()) {
						Property to2 = (Property) i.next();
						relation.addTo(to2);
						to2.addFrom(relation);
					}
				}
			}

			other.delete();
			removeRelation(other);
		}

		if (hasRelations()) {
			for (int i = 0; i < relations.size(); i++) {
				other = relations.get(i);

				if (other.getClass() == relation.getClass() && other.getRawParent() != this) {
					other.propagateChange();
				}
			}
		}
	}

	private static final Class<? extends Relation>[] noRelationClasses = new Class[0];

	private Relation findOrCreateRelation(Class<? extends Relation> relationClass, boolean create) {
		if (hasRelations()) {
			for (int i = 0; i < relations.size(); i++) {
				Relation relation = relations.get(i);

				if (relation.isRemoved() && relationClass.isInstance(relation)) {
					return relation;
				}
			}
		}

		if (create) {
			Relation relation = null;

			try {
				relation = (Relation) relationClass.newInstance();
				relation.markRemoved();
				relation.setParent(this);
				this.addRelation(relation);
			}
			catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			catch (InstantiationException e) {
				e.printStackTrace();
			}

			return relation;
		}

		return null;
	}

	private synchronized <T extends Item> void fillRelated(Class<? extends Relation> relationClass, Enum<?> related, RelatedState userRelated,
			boolean isMaintained, Collection<T> coll) {
		if (isDeleted() || this.relations == null && !isMaintained) {
			return;
		}

		try {
			boolean foundR = collectRelatedItems(relationClass, relationNameFor(related, userRelated), coll);

			if (!foundR && isMaintained) {
				Relation r = findOrCreateRelation(relationClass, true);

				r.getValue();
			}

			if (related != null && userRelated == null) {
				collectRelatedItems(null, relationNameFor(related, RelatedState.UserRelated), coll);

				Collection<T> userUnrelated = new ArrayList<T>();
				collectRelatedItems(null, relationNameFor(related, RelatedState.UserUnrelated), userUnrelated);
				coll.removeAll(userUnrelated);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized <T extends Item> boolean collectRelatedItems(Class<? extends Relation> relationClass, String relationName, Collection<T> coll) {
		boolean foundAny = false;

		synchronized (this) {
			if (hasRelations()) {
				for (int i = 0; relations != null && i < relations.size(); i++) {
					Relation relation = relations.get(i);
					boolean sameName = relationName != null && relation instanceof HasDatabaseProperties
							&& relationName.equals(((HasDatabaseProperties) relation).getRelationName());

					if (relation.getRawParent() != this && (sameName || relationClass != null && relationClass.isAssignableFrom(relation.getClass()))) {
						coll.add((T) relation.getParent());
						foundAny = true;
					}
				}
			}
		}

		return foundAny;
	}

	/**
	 * Checks if this item has a relation of relationClass to another item. If items can be added or removed to a relation then
	 * this method returns "true" even if the relation is empty at the moment.
	 *
	 * @param relationClass
	 * @return
	 */
	public boolean hasRelation(Class<? extends Relation> relationClass) {
		if (!hasRelations()) {
			return false;
		}

		return findRelationTo(this, relationClass, false) != null;
	}

	/**
	 * Finds the relation of relationClass to item.
	 *
	 * @param relationClass
	 * @return
	 */
	public <T extends Relation> T findRelation(Class<T> relationClass) {
		return findRelationTo(this, relationClass, true);
	}

	private <T extends Relation> T findRelationTo(Item item, Class<T> relationClass, boolean create) {
		return findNamedRelationTo(item, relationClass, null, create);
	}

	private synchronized <T extends Relation> T findNamedRelationTo(Item item, Class<T> relationClass, String relationName, boolean create) {
		Relation found = null;

		try {
			synchronized (this) {
				if (hasRelations()) {
					for (int i = 0; relations != null && i < relations.size(); i++) {
						Relation relation = relations.get(i);
						boolean sameName = relationName != null && relation instanceof HasDatabaseProperties
								&& relationName.equals(((HasDatabaseProperties) relation).getRelationName());

						if (!relation.isRemoved() && relation.getRawParent() == item
								&& (sameName || relationClass != null && relationClass.isInstance(relation))) {
							found = relation;
							break;
						}
					}
				}

				if (create && found == null) {
					if (relationName != null && !relationName.isEmpty()) {
						found = new HasDatabaseProperties(relationName);
					}
					else {
						found = (Relation) relationClass.newInstance();
					}

					found.setParent(this);
					addRelation(found);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return (T) found;
	}

	/**
	 * Checks if "item" is related to this item with the specified relation.
	 *
	 * @param relationClass
	 * @param needValue
	 * @param item
	 * @return
	 */
	public boolean isRelated(Class<? extends Relation> relationClass, boolean needValue, Item item) {
		return getRelated(relationClass, needValue, item.getClass()).contains(item);
	}

	/**
	 * Returns the items this item is related to. The returned value can be empty if the relation does not allow one side to contain
	 * items.
	 *
	 * @param relationClass
	 * @return
	 */
	public <T extends Item> SortedSet<T> getRelated(Class<? extends Relation> relationClass) {
		return getRelated(relationClass, true);
	}

	public final synchronized Class<? extends Relation>[] getRelationClasses() {
		if (!hasRelations()) {
			return noRelationClasses;
		}

		List classes = new ArrayList(this.relations.size());

		for (int i = 0; i < this.relations.size(); i++) {
			Class clazz = this.relations.get(i).getClass();

			if (!classes.contains(clazz) && !(HasDatabaseProperties.class.equals(clazz))) {
				classes.add(clazz);
			}
		}

		return (Class<? extends Relation>[]) classes.toArray(new Class[classes.size()]);
	}

	/**
	 *
	 * @param relationClass
	 * @return
	 */
	public String getRelationDisplayName(Class<? extends Relation> relationClass) {
		Relation relation = findRelationTo(this, relationClass, true);

		if (relation == null) {
			relation = findRelationTo(this, relationClass, false);
		}

		String name = null;
		if (relation != null) {
			name = relation.getDisplayName();
		}
		return name;
	}

	/**
	 * Returns the items this item is related to. The returned value can be empty if the relation does not allow one side to contain
	 * items.
	 * <p />
	 * If you do not know the type of related items, use this method instead of implicit cast
	 * <pre>
	 * if (space.getRelated(SupportingComponentRelation.class)) {
	 *    SortedSet<Component> components = (SortedSet<Component>) space.getRelated(SupportingComponentRelation.class);
	 *    // bad code, if any of components is not Component, the application will crash here immediately 
	 * }
	 *
	 * if (space.getRelated(SupportingComponentRelation.class)) {
	 *    SortedSet<Component> components = space.getRelated(SupportingComponentRelation.class, Component.class);
	 *    // you will only be able to iterate over Component elements
	 * }
	 * </pre>
	 *
	 * @param relationClass
	 * @param needValue
	 * @return
	 */
	public <T extends Item> SortedSet<T> getRelated(Class<? extends Relation> relationClass, boolean needValue) {
		return relatedSet(relationClass, null, null, needValue);
	}

	private final <T extends Item> SortedSet<T> relatedSet(Class<? extends Relation> relationClass, Enum<?> related, RelatedState userRelated, boolean needValue) {
		SortedSet<Item> items = null;

		boolean maintainedProperty = related != null || DirectedRelation.class.isAssignableFrom(relationClass);

		/**
		 * assuming the calling property will be maintained, should return maintained value
		 */
		boolean isMaintained = Property.getCurrentProperty() != null;

		if (needValue || !maintainedProperty) {
			Relation relationTo = findNamedRelationTo(this, relationClass, relationNameFor(related, userRelated), isMaintained);

			if (relationTo == null) {
				items = new TreeSet();
			}
			else {
				items = new TreeSet();
				relationTo.getItems((Collection<Item>) items);
			}

			if (related != null && userRelated == null) {
				collectUserRelatedItems(related, (Collection<Item>) items);
			}
		}
		if (!needValue || !maintainedProperty) {
			if (items == null) {
				items = new TreeSet();
			}
			fillRelated(relationClass, related, userRelated, isMaintained, items);
		}

		return (SortedSet<T>) items;
	}

	private <T extends Item> void collectUserRelatedItems(Enum<?> related, Collection<T> items) {
		Relation rels = findNamedRelationTo(this, null, relationNameFor(related, RelatedState.UserRelated), false);
		if (rels != null) {
			rels.getItems(items);
		}
		Relation userUnrels = findNamedRelationTo(this, null, relationNameFor(related, RelatedState.UserUnrelated), false);
		if (userUnrels != null) {
			TreeSet hs = new TreeSet();
			userUnrels.getItems(hs);
			items.removeAll(hs);
		}
	}

	private static String relationNameFor(Enum<?> related, RelatedState userRelated) {
		return related != null ? related.name() + (userRelated != null ? userRelated.name() : "") : null;
	}

	public static final int ANY_DEPTH = Integer.MAX_VALUE;

	/**
	 * Returns related items, traversed recursively over the same relation depthMax times.
	 *
	 * @param relationClass
	 * @param needValue
	 * @param depthMax
	 * @return
	 */
	public <T> SortedSet<T> getRelated(Class<? extends Relation> relationClass, boolean needValue, Class<? extends T> clazz, int depthMax) {
		SortedSet<T> related = new TreeSet<>();
		getRelated(relationClass, needValue, clazz, depthMax, related);

		return related;
	}

	/**
	 * Returns related items, traversed recursively over the same relation depthMax times.
	 *
	 * @param relationClass
	 * @param needValue
	 * @param depthMax
	 * @return
	 */
	public <T> void getRelated(Class<? extends Relation> relationClass, boolean needValue, Class<?> clazz, int depthMax, Collection<T> related) {
		collectRelatedDepth(relationClass, null, null, needValue, depthMax, this, related);
		related.remove(this);
		retainInstancesOf(related, clazz);
	}

	@SuppressWarnings("unchecked")
	private static <T> void collectRelatedDepth(Class<? extends Relation> relationClass, Enum<?> related, RelatedState userRelated,
			boolean needValue, int depthMax, Item item, Collection<T> collected) {
		if (depthMax == 0) {
			return;
		}

		Collection<T> next = null;
		if (needValue) {
			Relation relationTo = item.findNamedRelationTo(item, relationClass, relationNameFor(related, userRelated), false);

			next = depthMax == 1 && collected.isEmpty() ? collected : new ArrayList<T>();

			if (relationTo != null) {
				relationTo.getItems((Collection) next);
			}

			if (related != null && userRelated == null) {
				item.collectUserRelatedItems(related, (Collection) next);
			}
		}
		else {
			next = depthMax == 1 && collected.isEmpty() ? collected : new ArrayList<T>();

			/**
			 * assuming the calling property will be maintained, should return maintained value
			 */
			item.fillRelated(relationClass, related, userRelated, Property.getCurrentProperty() != null, (Collection) next);
		}

		if (collected == next) {
			collected.remove(item);
		}
		else if (next != null) {
			for (T cb : next) {
				if (cb != item && collected.add(cb)) {
					collectRelatedDepth(relationClass, related, userRelated, needValue, depthMax - 1, (Item) cb, collected);
				}
			}
		}
	}

	/**
	 * This is utility method for getRelated(relationClass) that does explicit cast of returned items to desired type. If
	 * any of items is not instance of specified type, it is removed from result.
	 *
	 * @param relationClass
	 * @param clazz
	 * @return
	 */
	public <T> SortedSet<T> getRelated(Class<? extends Relation> relationClass, Class<? extends T> clazz) {
		return getRelated(relationClass, true, clazz);
	}

	/**
	 *
	 * @param coll
	 * @param clazz
	 */
	private static void retainInstancesOf(Collection<?> coll, Class<?> clazz) {
		try {
			synchronized (coll) {
				Iterator<?> it = coll.iterator();
				while (it.hasNext()) {
					Object i = it.next();
					if (!clazz.isInstance(i)) {
						it.remove();
					}
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 *
	 * @param relationClass
	 * @param needValue
	 * @param clazz
	 * @return
	 */
	public <T> SortedSet<T> getRelated(Class<? extends Relation> relationClass, boolean needValue, Class<? extends T> clazz) {
		SortedSet items = getRelated(relationClass, needValue);
		retainInstancesOf(items, clazz);
		return items;
	}

	/**
	 * Set the items this item is related to. Works only for relations that allow both sides to have items.
	 *
	 * @param relationClass
	 * @param items
	 */
	public void setRelated(Class<? extends Relation> relationClass, Collection<Item> items) {
		Property caller = Property.getCurrentProperty();
		Property.setCurrentProperty(null);

		if (caller != null) {
			caller.setMaintained(true);
		}

		findRelation(relationClass).set(items);

		Property.setCurrentProperty(caller);
	}

	/**
	 * Relate this item to "item" with the specified relation and name. If the name is null, default relation name of the Relation
	 * class is used.
	 *
	 * @param relationClass
	 * @param item
	 * @return
	 */
	public Relation relate(Class<? extends Relation> relationClass, Item item, String name) {
		Relation relation = relate(relationClass, item);
		if (relation != null && name != null) {
			relation.setName(name);
		}
		return relation;
	}

	public void relate(Enum<?> name, Item item) {
		relateByName(null, name.name(), item);
	}

	public Relation unrelate(Enum<?> name, Item item) {
		return unrelateByName(null, name.name(), item, true);
	}

	public Relation unRelate(Enum<?> name, Item item, boolean directOnly) {
		return unrelateByName(null, name.name(), item, directOnly);
	}

	/**
	 *
	 * @param name
	 * @param item
	 */
	public void userRelate(Enum<?> name, Item item) {
		if (isSingleParentRelation(name)) {
			for (Item relation : item.getRelated(name, false)) {
				if (relation != this) {
					relation.userUnrelate(name, item);
				}
			}
		}
		unrelateByName(null, relationNameFor(name, RelatedState.UserUnrelated), item, true);

		if (!getRelated(name).contains(item)) {
			relateByName(null, relationNameFor(name, RelatedState.UserRelated), item);
		}
	}

	/**
	 *
	 * @param name
	 * @return
	 */
	public SortedSet<Item> getUserRelated(Enum<?> name) {
		return relatedSet(null, name, RelatedState.UserRelated, true);
	}

	/**
	 *
	 * @param name
	 * @return
	 */
	public SortedSet<Item> getUserRelated(Enum<?> name, boolean needValue) {
		return relatedSet(null, name, RelatedState.UserRelated, needValue);
	}

	/**
	 *
	 * @param name
	 * @param needValue
	 * @param clazz
	 * @return
	 */
	public <T extends Item> SortedSet<T> getUserRelated(Enum<?> name, boolean needValue, Class<T> clazz) {
		return getUserRelatedOfType(name, needValue, RelatedState.UserRelated, clazz);
	}

	/**
	 *
	 * @param name
	 * @param needValue
	 * @param userRelated
	 * @param clazz
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private <T> SortedSet<T> getUserRelatedOfType(Enum<?> name, boolean needValue, RelatedState userRelated, Class<? extends T> clazz) {
		SortedSet items = relatedSet(null, name, userRelated, needValue);
		retainInstancesOf(items, clazz);
		return items;
	}

	/**
	 * Returns the user related items recursively.
	 * @param name to all user related items recursively.
	 * @param needValue Consider any connection to evaluate user related items
	 * @param clazz
	 * @param depthMax
	 */
	public <T extends Item> void getUserRelated(Enum<?> name, boolean needValue, Class<T> clazz, int depthMax, Set<T> userRelatedItems) {
		collectRelatedDepth(null, name, RelatedState.UserRelated, needValue, depthMax, this, userRelatedItems);
		retainInstancesOf(userRelatedItems, clazz);
	}

	/**
	 * Unrelates the item if it is user related.
	 * If item is related through any connection then it is not related.
	 *
	 * @param name
	 * @param item
	 */
	public void userUnrelate(Enum<?> name, Item item) {
		unrelateByName(null, relationNameFor(name, RelatedState.UserRelated), item, true);
		if (getRelated(name).contains(item)) {
			relateByName(null, relationNameFor(name, RelatedState.UserUnrelated), item);
		}
	}

	/**
	 *
	 * @param name
	 * @return
	 */
	public SortedSet<Item> getUserUnrelated(Enum<?> name) {
		return relatedSet(null, name, RelatedState.UserUnrelated, true);
	}

	/**
	 *
	 * @param name
	 * @param needValue
	 * @return
	 */
	public SortedSet<Item> getUserUnrelated(Enum<?> name, boolean needValue) {
		return relatedSet(null, name, RelatedState.UserUnrelated, needValue);
	}

	/**
	 *
	 * @param name
	 * @param needValue
	 * @param clazz
	 * @return
	 */
	public <T extends Item> SortedSet<T> getUserUnrelated(Enum<?> name, boolean needValue, Class<T> clazz) {
		return getUserRelatedOfType(name, needValue, RelatedState.UserUnrelated, clazz);
	}

	/**
	 * Returns the items this item is related to. This method works also if relation maintains items only on this item.
	 *
	 * @param name
	 * @return
	 */
	public SortedSet<Item> getRelated(Enum<?> name) {
		return relatedSet(null, name, null, true);
	}

	/**
	 * Returns the items this item is related to. This method works also if relation maintains items only on this item.
	 *
	 * @param name
	 * @return
	 */
	public SortedSet<Item> getRelated(Enum<?> name, boolean needValue) {
		return relatedSet(null, name, null, needValue);
	}

	/**
	 *
	 * @param name
	 * @param needValue
	 * @param clazz
	 * @return
	 */
	public <T> SortedSet<T> getRelated(Enum<?> name, boolean needValue, Class<? extends T> clazz) {
		return getUserRelatedOfType(name, needValue, null, clazz);
	}

	/**
	 * Returns the items that this item is related to recursively.
	 * @param name related connections to search
	 * @param needValue Consider any connection to evaluate related
	 * @param clazz
	 * @param depthMax
	 */
	public <T> void getRelated(Enum<?> name, boolean needValue, Class<?> clazz, int depthMax, Collection<T> relatedItems) {
		collectRelatedDepth(null, name, null, needValue, depthMax, this, relatedItems);
		retainInstancesOf(relatedItems, clazz);
	}

	/**
	 * Get all names of the user defined relations
	 *
	 * @return
	 */
	public synchronized String[] getUserRelations() {
		if (!hasRelations()) {
			return new String[] {};
		}

		ArrayList<String> relationNames = new ArrayList<String>();

		for (int i = 0; i < relations.size(); i++) {
			Relation relation = relations.get(i);

			if (relation instanceof HasDatabaseProperties) {
				String name = relation.getName().replaceFirst("UserRelated", "").replaceFirst("UserUnrelated", "");

				if (!relationNames.contains(name)) {
					relationNames.add(name);
				}
			}
		}

		return relationNames.toArray(new String[relationNames.size()]);
	}

	/**
	 * Relates the item to "item" with the "relationClass".
	 *
	 * @param relationClass
	 * @param item
	 */
	public Relation relate(Class<? extends Relation> relationClass, Item item) {
		return relateByName(relationClass, null, item);
	}

	/**
	 *
	 * @param relationClass
	 * @param item
	 * @return
	 */
	private Relation relateByName(Class<? extends Relation> relationClass, String relationName, Item item) {
		Property caller = Property.getCurrentProperty();
		Property.setCurrentProperty(null);

		if (caller != null) {
			caller.setMaintained(true);
		}

		try {
			Relation relation = findNamedRelationTo(this, relationClass, relationName, true);
			relation.add(item);
			item.attachRelation(relation);
			Property.setCurrentProperty(caller);
			return relation;
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		Property.setCurrentProperty(caller);

		return null;
	}

	/**
	 *
	 * @param relationClass
	 * @param item
	 * @param toward
	 */
	public Relation relate(Class<? extends Relation> relationClass, Item item, boolean toward) {
		if (toward) {
			return relate(relationClass, item);
		}
		else {
			return item.relate(relationClass, this);
		}
	}

	/**
	 *
	 * @param relationClass
	 * @param item
	 */
	public Relation unrelate(Class<? extends Relation> relationClass, Item item) {
		return unrelate(relationClass, item, true);
	}

	/**
	 *
	 * @param relationClass
	 * @param item
	 */
	public Relation unrelate(Class<? extends Relation> relationClass, Item item, boolean directOnly) {
		return unrelateByName(relationClass, null, item, directOnly);
	}

	/**
	 *
	 * @param relationClass
	 * @param item
	 * @param directOnly
	 * @return
	 */
	private final Relation unrelateByName(Class<? extends Relation> relationClass, String relationName, Item item, boolean directOnly) {
		if (directOnly) {
			Relation relationTo = findNamedRelationTo(this, relationClass, relationName, false);

			if (relationTo != null) {
				relationTo.remove(item);
				if (item != this) {
					item.removeRelation(relationTo);
				}

				return relationTo;
			}
		}
		else if (item != null) {
			return item.unrelateByName(relationClass, relationName, this, true);
		}

		return null;
	}

	/**
	 * Init relation if needed and removes the given items from it
	 *
	 * @param relationClass
	 * @param items
	 */
	public Relation unrelate(Class<? extends Relation> relationClass, Item[] items) {
		return unrelate(relationClass, items, true);
	}

	public Relation unrelate(Class<? extends Relation> relationClass, Item[] items, boolean directOnly) {
		Relation rel = null;

		if (directOnly) {
			rel = findRelationTo(this, relationClass, Property.getCurrentProperty() != null);

			if (rel != null) {
				rel.remove(items);

				for (int i = 0; i < items.length; i++) {
					if (items[i] != this) {
						items[i].removeRelation(rel);
					}
				}
			}
		}
		else {
			for (int i = 0; i < items.length; i++) {
				rel = items[i].unrelate(relationClass, this, true);
			}
		}

		return rel;
	}

	/**
	 * Init relation if needed and removes the given items from it
	 *
	 * @param relationClass
	 * @param items
	 */
	public Relation unrelate(Class<? extends Relation> relationClass, Collection<? extends Item> items) {
		return unrelate(relationClass, items, true);
	}

	public Relation unrelate(Class<? extends Relation> relationClass, Collection<? extends Item> items, boolean directOnly) {
		return unrelate(relationClass, items.toArray(new Item[items.size()]), directOnly);
	}

	/**
	 * Removes all connections of given type towards this item.
	 *
	 * @param relationClass type of connection
	 */
	public void unrelateAll(Class<? extends Relation> relationClass) {
		Relation relation = findRelationTo(this, relationClass, false);

		if (relation != null && !relation.isEmpty()) {
			unrelate(relationClass, getRelated(relationClass));
		}
	}

	/**
	 * Delete all the relations FROM this item and relation item itself so that no other items relate to this item unless invoked by
	 * relation
	 */
	synchronized void clearRelations() {
		if (hasRelations()) {
			Relation[] relationArray = relations.toArray(new Relation[relations.size()]);

			for (int i = 0; i < relationArray.length; i++) {
				Item parent = relationArray[i].getRawParent();

				if (parent == this) {
					// if not in deletion chain, delete the entity
					if (!relationArray[i].isDeleted()) {
						relationArray[i].delete();
					}
				}
				else if (parent != null) {
					if (relationArray[i] instanceof HasDatabaseProperties) {
						// named relations are removed by their name
						parent.unrelateByName(null, relationArray[i].getName(), this, true);
					}
					else {
						parent.unrelate(relationArray[i].getClass(), this);
					}
				}
			}
		}

		// if delete chain restarts, do not forget deleting this...
		if (!isDeleted()) {
			relations = null;
		}
	}

	protected abstract void addRelationsToModel();

	protected synchronized void addRelationsTo(Collection<Relation> rels) {
		if (hasRelations()) {
			for (int i = 0; i < relations.size(); i++) {
				Relation relation = relations.get(i);
				Item parent = relation.getRawParent();

				if (parent == this && !parent.isDeleted()) {
					if (!relation.isRemoved()) {
						rels.add(relation);
					}
					else if (Property.timeConsumingProperties.contains(relation) && relation.isCalculated()) {
						rels.add(relation);
					}
				}
			}
		}
	}

	/*
	 * Adds the relation to this item unless already present; returns true if it was added.
	 */
	synchronized boolean addRelation(Relation relation) {
		boolean newRelation = false;

		if (relation != null && !this.isDeleted()) {
			if (relations == null) {
				relations = new Vector(3, 1);
				relations.add(relation);
				newRelation = true;
			}
			else if (!relations.contains(relation)) {
				relations.add(relation);
				newRelation = true;
			}
		}

		return newRelation;
	}

	synchronized void removeRelation(Relation relation) {
		if (relation != null && !isDeleted() && relations != null) {
			relations.remove(relation);

			if (relations.isEmpty()) {
				relations = null;
			}
		}
	}

	final synchronized boolean hasRelations() {
		return relations != null && !relations.isEmpty();
	}

	public synchronized void getRelations(Collection<Relation> chain) {
		if (hasRelations()) {
			chain.addAll(relations);
		}
	}

	public Hyperlink[] getSortedHyperlinks() {
		return Hyperlink.getSortedHyperlinks(getHyperlinks());
	}

	public Set<Hyperlink> getHyperlinks() {
		return getRelated(HyperlinksTo.class, false, Hyperlink.class);
	}

	private void writeObject(ObjectOutputStream s) throws IOException {
		if (parent != null && parent.isDeleted()) {
			System.err.println("Parent of " + this + " is deleted :" + parent + " Clearing the parent ");
			parent = null;
		}

		if (isDeleted()) {
			System.err.println("Trying to serialize a deleted component: " + this);
		}

		s.defaultWriteObject();

		addRelationsToModel();
	}

	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		ObjectInputStream.GetField gf = s.readFields();
		parent = (Item) gf.get("parent", null);
	}

	/**
	 * Calculate a sort key so that Entities are always first and Properties second
	 * Entity is comparable by id
	 * Property is comparable by ordinal number within the container
	 *
	 * @param obj
	 * @return
	 */
	private static final int sortKey(Object obj) {
		if (obj instanceof Entity) {
			return ((Entity) obj).getId() * 100;

		}
		else if (obj instanceof Property) {
			// return ordinal number, starts from 1
			Entity parent = (Entity) ((Property) obj).getParent();
			Item[] items = parent.getItems();
			int ordinal = 1;

			for (int i = 0; i < items.length; i++) {
				if (items[i] == obj) {
					ordinal = i + 1;
				}
			}

			return parent.getId() * 100 + ordinal;
		}

		return 0;
	}

	/**
	 * @see java.lang.Comparable#compareTo(Object)
	 */
	@Override
	public int compareTo(Object object) {
		return sortKey(this) - sortKey(object);
	}

	/**
	 * Sort items by their display name
	 */
	public static final DisplayNameComparator DISPLAY_NAME_COMPARATOR = DisplayNameComparator.INSTANCE;

	/**
	 * @see com.renlerex.sai.pmi.IObject#getDisplayName()
	 */
	@Override
	public String getDisplayName() {
		return toString();
	}
}
