package com.renlerex.sae.redox;

import com.renlerex.sae.util.Utils;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IIntegerCalculator;
import com.renlerex.sai.pmi.IModel;
import com.renlerex.sai.pmi.IProperty;
import com.renlerex.sai.pmi.IStringCalculator;
import com.renlerex.smc.api.model.EntityType;
import com.renlerex.smc.api.model.PropertyReference;
import com.renlerex.smc.services.checking.SMCPropertyReference;
import com.renlerex.smc.services.model.EntityTypeClassConverter;
import com.renlerex.smc.services.model.PropertySetFactory;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Redox class for the entities in a model and for aggregation tools to identify
 * them, find relations to them and evaluate their properties. Note that it is
 * very important to inherit from this class for aggregation tools to work properly.
 */
@ExtensionInterface
public class Entity extends Item implements IComponent, Serializable, Comparable
{
   /**
    * Changing this value makes entities serialized under the old value unreadable.
    */
   final static long serialVersionUID = -6298967354018926767L;
   private static final Logger logger = LoggerFactory.getLogger(Entity.class);

   /**
    * the entity's unique identification number in the model
    */
   private int id;

   /**
    * the entity's UUID
    */
   private UUID uuid = null;

   /**
    * the reference to the parent model, that this entity belongs to
    */
   transient Model model;

   /**
    * the table of sub entities
    */
   private Vector<Entity> children = null;

   /**
    * the ID of Entity shown in ExternalProgramInterface
    */
   private PresentationProperty presentationId = null;

   /**
    * the index of Entity amongst its siblings
    */
   private IntegerProperty index = null;

   /**
    * the support for adding extension properties
    */
   private PropertySet extensionPropertySupport = null;

   /**
    * calculator used by {@link #presentationId presentationId} Redox property that
    * uses {@link ExternalProgramInterface#createPresentation(Entity)
    * createPresentation} inside the extension to calculate the property value
    */
   private static final IStringCalculator presentationCalculator = new IStringCalculator()
   {
      @Override
      public String calculateValue(IComponent component)
      {
         // The calculator is only attached to entities, so any other component fails this cast.
         Entity entity = (Entity) component;
         // This fallback text also marks "no presentation" in readObject and
         // registerPresentationKey, so those checks must keep the same literal.
         String result = "NoPresentation";
         if (entity.getExternalProgramInterface() != null)
         {
            result = entity.getExternalProgramInterface().createPresentation(entity);
         }
         return result;
      }
   };

   /**
    * Temporary storage for siblings.
    */
   private static final SortedSet<Entity> siblingBuffer = new TreeSet<>();

   /**
    * Calculator used by {@link #index index} Redox property that uses {@link
    * #getSiblings getSiblings} to assign an index to the Entity.
    */
   private static final IIntegerCalculator indexCalculator = new IndexCalculator(HasParts.class);

   /**
    * cache of the item fields per entity class
    */
   private static final HashMap<Class<? extends Entity>, Field[]> itemFieldsCache =
      new HashMap<Class<? extends Entity>, Field[]>();

   /**
    * cache of the property fields per entity class
    */
   private static final HashMap<Class<? extends Entity>, Field[]> propertyFieldsCache =
      new HashMap<Class<? extends Entity>, Field[]>();

   /**
    * @return the interface of the application handling this entity, if any
    */
   public ExternalProgramInterface getExternalProgramInterface()
   { // override in subclass returning the interface for specification
      return null;
   }

   /**
    * Return the siblings for this entity.
    * @param relationClass relation type for the siblings
    * @param result Container for the siblings, the old content will be cleared.
    */
   public void getSiblings(Class<? extends Relation> relationClass, Set result)
   {
      // The parent is found through the given relation, and the siblings
      // are then read from the parent through the same relation.

      // synchronize to prevent multiple modifications of result
      synchronized (result)
      {
         // The same set first holds the parent and then the siblings, so it starts empty.
         result.clear();

         // try to find parent:
         getRelated(relationClass, false, Item.class, 1, result);
         // Without a parent the result stays empty, and callers treat that as "no siblings".
         if (!result.isEmpty())
         { // found a parent: proceed
            // Only the first parent found is used.
            Item parent = (Item) result.iterator().next();
            // Cleared again so the parent itself is not returned among the siblings.
            result.clear();

            // The result includes this entity itself, restricted to entities of this entity's
            // class.
            parent.getRelated(relationClass, true, this.getClass(), 1, result);
         }
      }
   }

   /**
    * sets calculators of Properties that implement Redox-functionality
    */
   public void setCalculators() {
      // Only properties that already exist get a calculator here; getPresentationId and getIndex
      // attach one when they create the property.
      if (presentationId != null) {
         presentationId.setCalculator(presentationCalculator);
      }
      if (index != null) {
         index.setCalculator(indexCalculator);
      }
   }

   /**
    * Hook for subclasses; does nothing by default.
    */
   public void initialize() {
   }

   // -------------------------------------------------------
   // Constructors
   // -------------------------------------------------------

   /**
    * the constructor of an empty entity, that is neither added to the
    * model nor has an owner
    */
   public Entity()
   {
   }

   /**
    * the constructor of an empty entity owned by the given parent
    * @param parent the reference to the owner item
    */
   public Entity(Entity parent)
   {
      this();
      // A null parent leaves the entity unowned, as with the no-argument constructor.
      if (parent != null)
      {
         setParent(parent);
      }
   }

   // -------------------------------------------------------
   // Control methods
   // -------------------------------------------------------

   /**
    * sets the parent of this entity.
    * @param parent the parent that owns this item
    */
   @Override
   public void setParent(Item parent)
   {
      // The entity leaves the old parent's children list before joining the new one, so setting
      // the same parent again does not add a duplicate.
      Item itemParent = getParent();
      if (itemParent != null && itemParent instanceof Entity)
      {
         ((Entity) itemParent).children.remove(this);
      }
      if (parent instanceof Entity)
      {
         ((Entity) parent).addChild(this);
      }
      // The children lists are updated before the parent link itself is changed.
      super.setParent(parent);
   }

   /**
    * @return the entity that strictly owns this entity, or null if none
    */
   @Override
   public Entity getParent()
   {
      return (Entity) super.getParent();
   }

   final void addChild(Entity child)
   {
      if (children == null)
      {
         // Created lazily because most entities have no children.
         children = new Vector<Entity>(2);
      }
      children.add(child);
   }

   /**
    * sets the ID of the counted entity to the given value
    */
   protected void setId(int id)
   {
      // Entities compare by id, so relations held by other entities must re-sort when the id
      // changes. Relations owned by this entity are not marked. Nothing is marked when the id
      // stays the same.
      if (this.id != id)
      {
         if (hasRelations())
         { // notify the relations not owned by this entity
            List<Relation> relationsList = new ArrayList<Relation>();
            getRelations(relationsList);
            for (Relation relation : relationsList)
            {
               if (relation.getParent() != this)
               {
                  relation.markUnsorted();
               }
            }
         }
      }
      this.id = id;
   }

   /**
    * returns the ID of the entity
    * @return The ID of the entity
    */
   @Override
   public int getId()
   {
      return id;
   }

   /**
    * identify the role an item plays in this entity based on the reference
    * value
    * @param item
    * @return the name of the property or the empty String if no such
    * property could be found.
    */
   public String getNameForItem(Item item)
   {
      // Matches by identity (==) rather than equals, and returns the first matching field in the
      // class-hierarchy order.
      Field[] fields = getItemFields(false);
      for (int fieldIndex = 0; fieldIndex < fields.length; fieldIndex++)
      {
         try
         {
            // Read errors are ignored, so an unreadable field simply does not match.
            if (fields[fieldIndex].get(this) == item)
            {
               return fields[fieldIndex].getName();
            }
         }
         catch (Exception exception)
         { // in case of doubt, ignore the error
         }
      }
      return "";
   }

   /**
    * identifies the reference variable of a property given its name
    * @param name the name of the property
    * @return the property or null if there is no property with this
    * name
    */
   public Property<?> getProperty(String name)
   {
      // A linear search by field name. It returns null both for an unknown name and for a field
      // whose value is null.
      Field[] fields = getPropertyFields();
      for (int fieldIndex = 0; fieldIndex < fields.length; fieldIndex++)
      {
         if (fields[fieldIndex].getName().equals(name))
         {
            try
            {
               return (Property<?>) fields[fieldIndex].get(this);
            }
            catch (IllegalAccessException exception)
            {
               // The error is only printed and the search goes on, so the method then returns
               // null.
               exception.printStackTrace();
            }
         }
      }
      return null;
   }

   /**
    * The convenience method to get the fields of all {@link Property}
    * in the Redox class. It is equivalent to {@link #getItemFields
    * getItemFields}(true).
    */
   Field[] getPropertyFields()
   {
      return getItemFields(true);
   }

   /**
    * get all items aggregated from this entity
    */
   public Item[] getItems()
   {
      // Null field values are kept as null entries, so the array can contain nulls.
      Field[] fields = getItemFields(false);
      List<Item> result = new ArrayList<Item>(fields.length);
      for (int i = 0; i < fields.length; i++)
      {
         try
         {
            result.add((Item) fields[i].get(this));
         }
         catch (IllegalAccessException exception)
         {
            // inaccessible fields are skipped
         }
      }
      return result.toArray(new Item[result.size()]);
   }

   /**
    * Return the array of fields representing the Redox items of the Entity.
    *
    * @param propertyRequest true for {@link Property}, false for {@link Item}.
    */
   public Field[] getItemFields(boolean propertyRequest)
   {
      // Uses the runtime class, so fields declared in subclasses are included.
      return getItemFields(getClass(), propertyRequest);
   }

   /**
    * Static method to get the array of fields representing the Redox items
    * accessible for a given Entity class. The result of this call will be buffered.
    *
    * @param entityClass the class to check
    * @param propertyRequest true for {@link Property}, false for {@link Item}.
    */
   public static Field[] getItemFields(Class<? extends Entity> entityClass, boolean propertyRequest)
   {
      // Each class's field list is collected once per kind and then reused. Callers get the cached
      // array itself and must not modify it.
      Field[] result;
      if (propertyRequest)
      {
         result = propertyFieldsCache.get(entityClass);
         if (result == null)
         {
            result = collectItemFields(entityClass, Property.class);
            propertyFieldsCache.put(entityClass, result);
         }
      }
      else
      {
         result = itemFieldsCache.get(entityClass);
         if (result == null)
         {
            result = collectItemFields(entityClass, Item.class);
            itemFieldsCache.put(entityClass, result);
         }
      }
      return result;
   }

   /**
    * Iterates over all the Redox classes in the class hierarchy, and finds all 
    * their fields  of the given type.
    * 
    * @param entityClass The Redox class whose hierarchy is iterated.
    * @param itemType The type that the fields should have.
    * @return The fields of the given type.
    */
   private static Field[] collectItemFields(Class<? extends Entity> entityClass,
                                            Class<? extends Item> itemType)
   {
      // The class list runs from entityClass up to Entity, so subclass fields come before
      // inherited ones.
      Class<?>[] classes = collectEntityClasses(entityClass, true);
      List<Field> itemFieldList = new ArrayList<Field>();
      for (int i = 0; i < classes.length; i++)
      {
         Field[] fields = classes[i].getDeclaredFields();
         try
         {
            for (int j = 0; j < fields.length; j++)
            {
               // Fields whose declared type is a subtype of itemType are included too.
               if (itemType.isAssignableFrom(fields[j].getType()))
               {
                  // Made accessible so that later get and set calls work on private fields.
                  fields[j].setAccessible(true);
                  itemFieldList.add(fields[j]);
               }
            }
         }
         catch (Exception exception)
         {
            exception.printStackTrace();
         }
      }
      return itemFieldList.toArray(new Field[itemFieldList.size()]);
   }

   /**
    * Collects the Redox classes in the class hierarchy.
    * 
    * @param entityClass The Redox class whose hierarchy is iterated.
    * @param includeSelf Whether the given class should be included.
    * @return The classes that were iterated over. 
    */
   @SuppressWarnings("unchecked")
   private static Class<? extends Entity>[] collectEntityClasses(Class<? extends Entity> entityClass,
                                                                 boolean includeSelf)
   {
      // Store all classes from the class hierarchy of the entity:
      List<Class<? extends Entity>> classes = new ArrayList<Class<? extends Entity>>();
      Class<?> curClass;
      if (includeSelf)
      {
         classes.add(entityClass);
      }
      curClass = entityClass;
      // The walk stops at the first superclass that is not an Entity, so Item and Object fields
      // are never collected.
      while ((curClass = curClass.getSuperclass()) != null && Entity.class.isAssignableFrom(curClass))
      {
         classes.add((Class<? extends Entity>) curClass);
      }
      return classes.toArray((Class<? extends Entity>[]) new Class[classes.size()]);
   }

   /**
    * The result is the model which has been provided by {@link #setModel}.
    */
   public Model getModel()
   {
      return model;
   }

   /**
    * Links the entity to the given model and adds it and all its children to
    * the model. Deleted children are dropped.
    *
    * @param newModel {@link #model model}
    */
   protected void setModel(Model newModel)
   {
      // Reassigning the same model is a no-op, so an entity is never added twice.
      if (model == newModel)
      {
         return;
      }
      model = newModel;
      newModel.add(this);
      // Only direct children are added here. Deleted children are dropped from the list at the
      // same time.
      if (children != null && !children.isEmpty())
      {
         Iterator itr = children.iterator();
         while (itr.hasNext())
         {
            Entity child = (Entity) itr.next();
            if (child.isDeleted())
            {
               itr.remove();
            }
            else
            {
               model.add(child);
            }
         }
      }
   }

   /**
    * Maintains entities of class requiredClass related to this entity. This method
    * can only be called from within a property calculation. The relation types are
    * like for the relate method. If not enough entities of the required class exist,
    * they will be automatically created and get the model of the current property's
    * parent.
    * 
    * @param requiredClass
    *           the class of the related entities
    * @param relationType
    *           the class of the relation
    * @param directionRequired
    *           flag for the required direction
    * @param count
    *           the number of entities that have to be in the relation
    * @return the array of entities of requiredClass that are required by the
    *         current property
    */
   public Entity[] require(Class requiredClass, Class relationType,
                           boolean directionRequired, int count)
   {
      // The current property is cleared while this runs and restored after the catch, so nested
      // calculations are not attributed to the owner.
      Property<?> owner = Property.getCurrentProperty();
      Property.setCurrentProperty(null);
      Entity[] result = null;

      try
      {
         // check, if a property is open for requiring.
         if (owner == null)
         { // owner may not be null
            // This is caught below, so a call made outside a calculation prints the trace and
            // returns null.
            throw new IllegalStateException(
               "CurrentProperty not set. \r" + "Require must be called from within a calculation method");
         }

         // set the current property to maintained
         owner.setMaintained(true);

         // get the entities of class requiredClass related by relationType
         SortedSet relationSet = getRelated(relationType, requiredClass);
         // Get the entities of class requiredClass required by the owner.
         SortedSet requiredSet = owner.getRelated(Required.class, requiredClass);

         // The number to create is based on entities related by relationType, not on those already
         // required.
         int oldEntityCount = relationSet.size();
         // find the entities required by the owner that are no longer related
         SortedSet obsoleteSet = new TreeSet(requiredSet);
         // Obsolete means required by the owner but no longer related to this entity.
         obsoleteSet.removeAll(relationSet);

         // drop the Required-relations to those entities
         Iterator unrequire = obsoleteSet.iterator();
         while (unrequire.hasNext())
         {
            owner.unrelate(Required.class, (Entity) unrequire.next());
         }

         // Re-get the set pointing to requiredClass, since this set is altered above.
         requiredSet = owner.getRelated(Required.class, requiredClass);
         int entityCount = requiredSet.size();

         // Only the shortfall is created. For example, count 3 with 1 related entity creates 2 new
         // ones.
         if (count > oldEntityCount)
         {
            Entity[] requires = new Entity[count - oldEntityCount];
            // New entities go into the model of the entity that owns the calculating property.
            Model model = ((Entity) owner.getParent()).getModel();
            // create the remaining Required-relations.
            for (int i = 0; i < requires.length; i++)
            {
               // requiredClass must have an accessible no-argument constructor, or the exception
               // ends the method with a null result.
               requires[i] = (Entity) requiredClass.newInstance();
               requires[i].setModel(model);
               // relate the newly created element of class requiredType to
               // the owner property
               owner.relate(Required.class, requires[i]);
               this.relate(relationType, requires[i], directionRequired);
            }
         }
         else if (count < entityCount) // remove unneeded Required-relations
         {
            Iterator<Entity> it = requiredSet.iterator();
            int i = 1;
            synchronized (it)
            {
               while (it.hasNext())
               {
                  if (i++ > count)
                  {
                     it.next().delete();
                  }
                  else
                  {
                     it.next();
                  }
               }
            }
         }

         // create the list of entities required by the owner
         requiredSet = owner.getRelated(Required.class, requiredClass);
         synchronized (requiredSet)
         {
            // The array is typed with requiredClass, so callers can cast the result to an array of
            // that subclass.
            result = (Entity[]) Array.newInstance(requiredClass, requiredSet.size());
            result = (Entity[]) requiredSet.toArray(result);
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      // The restore runs after the catch, so it also happens when the body failed.
      Property.setCurrentProperty(owner);
      return result;
   }

   private void resetSiblingIndexes()
   {
      // Indexes are reset only if this entity's index was computed by an IndexCalculator and
      // linked to a source relation.
      if (!isDeleted()
         && index != null
         && index.getCalculator() instanceof IndexCalculator
         && index.getFrom() != null && !index.getFrom().isEmpty())
      { // Determine siblings now, before the parent is lost,
        // and reset their indices.
         synchronized (siblingBuffer)
         {
            getSiblings(((IndexCalculator) index.getCalculator()).relationClass, siblingBuffer);
            // This entity is excluded, since it is being deleted and its own index is not reset.
            siblingBuffer.remove(this);
            Iterator<Entity> siblingsIter = siblingBuffer.iterator();
            while (siblingsIter.hasNext())
            {
               // Removing the value makes each remaining sibling recompute its index on next
               // access.
               Entity sibling = siblingsIter.next();
               if (sibling.index != null)
               {
                  sibling.index.removeValue();
               }
            }
         }
      }
   }

   /**
    * delete the entity from model and parent. Also delete the entities
    * subparts recursively.
    */
   @Override
   public void delete()
   {
      // Methods are held only by the outermost delete, so the recursive deletes of children do not
      // release them early.
      boolean restore = Property.getMethodHold();
      if (!restore)
      {
         Property.holdMethods();
      }
      try
      {
         resetSiblingIndexes();

         // The parent is captured first so its children list can still be updated after
         // super.delete().
         Item nodeParent = getParent();
         super.delete();

         if (nodeParent instanceof Entity && ((Entity) nodeParent).children != null)
         {
            ((Entity) nodeParent).children.remove(this);
         }

         // delete child entities
         if (children != null)
         {
            // children is nulled before iterating, so each child's delete skips removal from this
            // list and the vector is not modified during the loop.
            Vector<Entity> baseWing = children;
            children = null;
            for (Entity child : baseWing)
            {
               child.delete();
            }
         }

         // delete properties
         Field[] propertyFields = getPropertyFields();
         for (int counter = 0; counter < propertyFields.length; counter++)
         {
            Property property = null;
            try
            {
               property = (Property) propertyFields[counter].get(this);
               if (property != null)
               {
                  property.delete();
                  // Property fields are set to null after deletion, so reading them on a deleted
                  // entity yields null.
                  propertyFields[counter].set(this, null);
               }
            }
            catch (Exception exception)
            {
               exception.printStackTrace();
            }
         }
         if (extensionPropertySupport != null)
         {
            extensionPropertySupport.delete();
         }
         // remove from model
         if (model != null)
         {
            // The model reference is cleared last, after properties and children are gone.
            model.removeEntity(this);
            model = null;
         }
      }
      finally
      {
         if (!restore)
         {
            Property.releaseMethods();
         }
      }
   }

   //
   // Serialization support
   //

   /**
    * Calls addRelationsTo(model.relations) in order to add relations to the model.
    */
   @Override
   public void addRelationsToModel()
   {
      // Nothing to add when the entity has no relations or no model.
      if (!hasRelations())
      {
         return;
      }
      Model model = getModel();
      if (model != null)
      {
         addRelationsTo(model.getRelationsStore());
      }
   }

   /**
    * Method for serialization.
    */
   private void writeObject(ObjectOutputStream stream) throws IOException
   {
      // Write only the property fields worth serializing.
      IntegerProperty indexSwap = index;
      PresentationProperty presentationIdSwap = presentationId;
      // Properties not worth writing are nulled only for the duration of defaultWriteObject and
      // are restored right after.
      if (!shouldWriteProperty(index))
      {
         index = null;
      }
      if (!shouldWriteProperty(presentationId))
      {
         presentationId = null;
      }
      try
      {
         stream.defaultWriteObject();
      }
      finally
      {
         index = indexSwap;
         presentationId = presentationIdSwap;
      }
   }

   /**
    * Checks if the given property is worth serializing.
    */
   protected boolean shouldWriteProperty(Property<?> property)
   {
      if (property != null)
      {
         // Status -2 is never written. Status 3 is written only for properties in
         // timeConsumingProperties. Any other status is written only when the property holds a
         // value.
         switch (property.getStatus())
         {
            case -2:
               return false;
            case 3:
               {
                  if (Property.timeConsumingProperties.contains(property))
                     return true;
               }
               break;
            default:
               return property.isValue();
         }
      }
      return false;
   }

   /**
    * Method for de-serialization.<br/>
    * Reads the fields, dropping dummy or substitute presentation ids, dummy
    * indices and deleted children.
    */
   private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
   {
      // Fields are read by name, so a field missing from the stream takes the default given here.
      ObjectInputStream.GetField fields = stream.readFields();
      // -1 is the id used when the stream has no id.
      id = fields.get("id", -1);
      children = (Vector<Entity>) fields.get("children", null);

      presentationId = (PresentationProperty) fields.get("presentationId", null);
      // Dummy ids, ids with status 3, and ids holding the fallback text are discarded. They are
      // recalculated on demand through getPresentationId.
      if (presentationId != null
         && (presentationId.isDummy()
            || presentationId.getStatus() == 3
            || "NoPresentation".equals(presentationId.checkValue())))
      {
         presentationId.delete();
         presentationId = null;
      }

      uuid = (UUID) fields.get("uuid", null);

      // Handle Index. Remove if a dummy index was de-serialized.
      index = (IntegerProperty) fields.get("index", null);
      if (index != null)
      {
         // A dummy index is dropped, so getIndex creates a fresh one with the index calculator.
         if (index.isDummy())
         {
            index = null;
         }
      }
      extensionPropertySupport = (PropertySet) fields.get("extensionPropertySupport", null);

      // skip deleted children
      if (children != null)
      {
         // Deleted children are not restored into the children list.
         Iterator itr = children.iterator();
         while (itr.hasNext())
         {
            if (((Entity) itr.next()).isDeleted())
            {
               itr.remove();
            }
         }
      }
   }

   void registerPresentationKey()
   {
      // Only a real computed key with status 3 or higher is registered, and only when an interface
      // exists to hold it.
      if (presentationId != null
         && presentationId.isValue()
         && presentationId.getStatus() >= 3
         && !"NoPresentation".equals(presentationId.checkValue())
         && getExternalProgramInterface() != null)
      {
         getExternalProgramInterface().keyTable.put(presentationId.checkValue().toString(), this);
      }
   }

   /**
    * Returns the class name together with the object's ID.
    */
   @Override
   public String toString()
   {
      String className = this.getClass().getName();
      // Keeps only the simple class name; without a package, lastIndexOf gives -1, so the start is
      // 0. For example, class a.b.Wall with id 7 gives "Wall.7".
      className = className.substring(Math.max(0, className.lastIndexOf(".") + 1));
      return className + "." + id;
   }

   //
   // additional attributes
   //

   /**
    * Compares this Entity with another Entity or an Integer.
    */
   @Override
   public final int compareTo(Object anObject)
   {
      if (anObject instanceof Entity)
      {
         // Order follows the id only, so two entities with equal ids count as duplicates in sorted
         // sets.
         return id - ((Entity) anObject).getId();
      }
      else if (anObject instanceof Integer)
      {
         return id - ((Integer) anObject).intValue();
      }
      // Any other object, including null, sorts before this entity.
      return 1;
   }

   /**
    * Returns an extension property with the given name.
    */
   @Override
   public IProperty getExtensionProperty(String name)
   {
      if (extensionPropertySupport == null)
      {
         return null;
      }
      return extensionPropertySupport.getProperty(name);
   }

   /**
    * Returns an extension property with the given PropertySet name and property name.
    */
   public Object getPropertyValue(String propertySetName, String propertyName)
   {
      return extensionPropertySupport == null ? null :
         extensionPropertySupport.getNestedValue(propertySetName, propertyName);
   }

   /**
    * Remove all extension properties with the give source.
    */
   public void removeExtensionPropertiesWithSource(String propertySource)
   {
      if (extensionPropertySupport != null)
      {
         extensionPropertySupport.removePropertiesWithSource(propertySource);
      }
   }

   /**
    * Returns an iterator over all extension properties.
    */
   @Override
   public Iterator<Property<?>> getExtensionProperties()
   {
      if (extensionPropertySupport == null)
      {
         // An empty iterator rather than null when no extension properties exist.
         return Collections.<Property<?>> emptyList().iterator();
      }
      return extensionPropertySupport.getProperties();
   }

   /**
    * Adds an extension property.
    */
   @Override
   public void addExtensionProperty(String name, IProperty property)
   {
      if (extensionPropertySupport == null)
      {
         // Property support is created lazily on the first added extension property.
         extensionPropertySupport = new PropertySet(this);
      }
      extensionPropertySupport.addProperty(name, property);
   }

   /**
    * Removes an extension property.
    */
   public void removeExtensionProperty(String name)
   {
      if (extensionPropertySupport != null)
      {
         extensionPropertySupport.removeProperty(name);
      }
   }

   /**
    * Removes an extension property.
    */
   public void removeExtensionProperty(Property<?> property)
   {
      if (extensionPropertySupport != null)
      {
         extensionPropertySupport.removeProperty(property);
      }
   }

   /**
    * Returns the {@link IModel} this entity belongs to.
    */
   @Override
   public IModel getIModel()
   {
      return getModel();
   }

   /**
    * @return The property of the entity that determines the presentation ID.
    */
   public PresentationProperty getPresentationId()
   {
      if (presentationId == null)
      {
         // Created on first access, starting with the fallback text and using the presentation
         // calculator.
         presentationId = new PresentationProperty(this, "NoPresentation");
         presentationId.setCalculator(presentationCalculator);
      }
      return presentationId;
   }

   /**
    * @return {@link #index index}
    */
   public IntegerProperty getIndex()
   {
      if (index == null)
      {
         // Created on first access with the shared calculator, which numbers siblings through
         // HasParts.
         index = new IntegerProperty(this);
         index.setCalculator(indexCalculator);
      }
      return index;
   }

   /**
    * Determines whether an ExternalProgramInterface can visualize this property.<br>
    * 
    * Override this one to activate {@link #visualizeProperties} for a specific group of
    * properties.
    * 
    * @param property
    *           the property to check
    * @return true if the property can be visualized, false otherwise
    */
   public boolean isVisualizableProperty(Property<?> property)
   {
      return false;
   }

   /**
    * Visualizes the given properties. Does nothing by default; override in
    * subclasses.
    * 
    * @param properties
    *           a Set of Redox properties
    * @param user
    *           the user string passed by the caller
    */
   public void visualizeProperties(Set<Property<?>> properties, String user)
   {}

   @Override
   public UUID getUUID()
   {
      // A random UUID is assigned on first request and then kept. It is serialized along with the
      // entity.
      if (uuid == null)
      {
         uuid = UUID.randomUUID();
      }
      return uuid;
   }

   public UUID getModelUUID()
   {
      // Null when the entity belongs to no model.
      return getModel() != null ? getModel().getModelUUID() : null;
   }

   public EntityType getEntityType()
   {
      return EntityTypeClassConverter.getType(this);
   }

   private List<Property<?>> getPropertiesOfFields(Field[] fields)
   {
      // An unset property field yields a null element, so the list can contain nulls.
      return Arrays.stream(fields)
         .flatMap(field ->
         {
            try
            {
               return Stream.of((Property<?>) field.get(this));
            }
            catch (IllegalAccessException e)
            {
               logger.warn("Attempt to access an inaccessible field. This means that the property"
                  + " fields for this Entity have not been constructed properly.\n{}", e);
               return Stream.empty();
            }
         })
         .collect(Collectors.toList());
   }

   private Collection<com.renlerex.smc.api.model.PropertySet> getFilteredPropertySets(
      Optional<String> path)
   {
      PropertySetFactory factory = new PropertySetFactory();
      return factory.createFilteredPropertySets(getPropertiesOfFields(getPropertyFields()), path);
   }

   public Collection<com.renlerex.smc.api.model.PropertySet> getPropertySets()
   {
      return getFilteredPropertySets(Optional.empty());
   }

   public Collection<com.renlerex.smc.api.model.PropertySet> getPropertySets(String path)
   {
      // A null path behaves like getPropertySets() without a path.
      return getFilteredPropertySets(Optional.ofNullable(path));
   }

   public <T> Optional<T> getPropertyValue(
      PropertyReference propertyReference, Class<T> desiredType)
   {
      Optional<T> resultValue = Optional.empty();
      // The result is empty for other reference types, for a null value, and for a value of
      // another type.
      if (propertyReference instanceof SMCPropertyReference)
      {
         SMCPropertyReference reference = (SMCPropertyReference) propertyReference;
         Object value = reference.getInternalPropertyReference().getValue(this);
         if (desiredType.isInstance(value))
         {
            resultValue = Optional.ofNullable(desiredType.cast(value));
         }
      }
      return resultValue;
   }

   // inner classes:

   /**
    * Calculates the index of an entity among its siblings related by the given
    * relation class.
    */
   public static class IndexCalculator implements IIntegerCalculator
   {
      private final Class<? extends Relation> relationClass;

      public IndexCalculator(Class<? extends Relation> ownershipRelationClass)
      {
         relationClass = ownershipRelationClass;
      }

      /**
       * Determines the index of the given entity among its siblings and also
       * assigns indices to the siblings that use this calculator.
       */
      @Override
      public int calculateValue(IComponent component)
      {
         // -1 is returned when the entity is not found among the entities that were numbered.
         int result = -1;
         Entity item = (Entity) component;
         // The static buffer is shared by all calculators and by resetSiblingIndexes, so every use
         // holds its lock.
         synchronized (siblingBuffer)
         {
            item.getSiblings(relationClass, siblingBuffer);
            // Indexes start at 1.
            int entityCount = 1;

            // Without a parent, entities of the same class in the model are numbered in
            // enumeration order. Only this entity and entities using this calculator use up a
            // number.
            if (siblingBuffer.isEmpty())
            {
               Model model = item.getModel();
               if (model != null)
               {
                  // without a parent, number all entities of the same class
                  @SuppressWarnings("unchecked")
                  Enumeration<Entity> siblingEnum =
                     model.getEntities((Class) item.getClass(),
                        Utils.ACCEPT_ALL_FILTER,
                        false);
                  while (siblingEnum.hasMoreElements())
                  {
                     Entity sibling = siblingEnum.nextElement();
                     if (sibling == item)
                     {
                        result = entityCount++;
                        continue;
                     }
                     // getIndex creates the index property if the sibling has none yet.
                     IntegerProperty indexProperty = sibling.getIndex();
                     // Identity check, so only siblings using this exact calculator instance are
                     // assigned a value here.
                     if (indexProperty.getCalculator() == this)
                     {
                        // The buffer can be reused here because this branch runs only while it is
                        // empty, and getSiblings clears it again.
                        sibling.getSiblings(relationClass, siblingBuffer);

                        if (siblingBuffer.isEmpty())
                        { // link the index to the sibling's own relation of that class
                           if (sibling.hasRelations())
                           {
                              Set<Relation> from = new HashSet<Relation>();
                              sibling.getRelations(from);
                              Iterator entityRelations = from.iterator();
                              while (entityRelations.hasNext())
                              {
                                 Relation next = (Relation) entityRelations.next();
                                 if (next.getParent() == sibling)
                                 {
                                    if (next.getClass().equals(this.relationClass))
                                    {
                                       indexProperty.addFrom(next);
                                       next.addTo(indexProperty);
                                       break;
                                    }
                                 }
                              }
                           }
                        }
                        indexProperty.setValue(new Integer(entityCount++));
                        indexProperty.setStatus(3);
                     }
                  }
               }
            }
            else
            {
               // The buffer is ordered by id, so the index is the position by id. Siblings with
               // ids 5, 9 and 12 get 1, 2 and 3.
               Iterator<Entity> siblingEntityIter = siblingBuffer.iterator();
               while (siblingEntityIter.hasNext())
               {
                  Entity sibling = siblingEntityIter.next();
                  if (sibling == component)
                  {
                     result = entityCount;
                  }
                  else
                  {
                     IntegerProperty indexProperty = sibling.getIndex();
                     if (indexProperty.getCalculator() == this)
                     {
                        indexProperty.setValue(new Integer(entityCount));
                        indexProperty.setStatus(3);
                     }
                  }
                  // Here every sibling uses up a number, whatever its calculator.
                  entityCount++;
               }
            }
            // Cleared so the shared buffer keeps no entities between calls.
            siblingBuffer.clear();
         }
         return result;
      }
   }
}
