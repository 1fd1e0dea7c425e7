/*
 * Lets a filter test whether an entity has related entities through a given relation. getValue
 * follows the relation forward or backward, one step or to any depth when recurse is set. It
 * returns a sorted set of the reached entities, restricted to relatedClasses. Only IS_EMPTY and
 * IS_NOT_EMPTY are offered, and value serialization and string conversion return null. The
 * relation is either a user-defined relation enum or a relation class, both reached through the
 * transient relationReference. writeObject records the enum name, and readObject rebuilds the
 * reference and fills relatedClasses from the single relatedClass field when the stream lacks the
 * array.
 */
package com.renlerex.saf.plugins.filteringplugin.properties;

import com.renlerex.sae.database.HasDatabaseProperties;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.Relation;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.saf.plugins.filteringplugin.FilteringPlugin;
import com.renlerex.saf.plugins.filteringplugin.OperatorInterface;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.userdefinedrelationsplugin.RelationReference;
import com.renlerex.saf.plugins.userdefinedrelationsplugin.UserDefinedRelations;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

@ExtensionInterface
public class RelationPropertyReference extends AbstractPropertyReference {
    private static final long serialVersionUID = 5876643425108059806L;

    private Class<? extends Relation> relationClass;
    private boolean forward;
    private boolean recurse;
    /**
     * Used only in serialization: writeObject copies the first entry of relatedClasses here, and
     * readObject moves it back and clears it when relatedClasses is absent from the stream.
     */
    private Class<? extends Item> relatedClass;
    private Class<? extends Item>[] relatedClasses;
    /**
     * Filled by writeObject from the relation enum so readObject can rebuild a user-defined
     * relation reference; null for relations without an enum.
     */
    private String relationEnumName;

    private transient RelationReference relationReference;

    public RelationPropertyReference(RelationReference relationReference, boolean forward, boolean recurse) {
        // Defaults the related class to Entity, which removeUnrelatedEntities treats as matching
        // any entity.
        this(relationReference, forward, recurse, Entity.class);
    }

    public RelationPropertyReference(RelationReference relationReference, boolean forward, boolean recurse,
            Class<? extends Item> relatedClass) {
        this.relationReference = relationReference;
        this.relationClass = relationReference.getRelationClass();
        this.forward = forward;
        this.recurse = recurse;

        // A null related class leaves relatedClasses null instead of a one-element array.
        if (relatedClass != null) {
            this.relatedClasses = new Class[1];
            this.relatedClasses[0] = relatedClass;
        }
    }

    public RelationPropertyReference(RelationReference relationReference, boolean forward, boolean recurse,
            Class<? extends Item>[] relatedClasses) {
        this.relationReference = relationReference;
        this.relationClass = relationReference.getRelationClass();
        this.forward = forward;
        this.recurse = recurse;
        this.relatedClasses = relatedClasses;
    }

    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder(relationReference.toString());

        String directionString = forward ? "RelationPropertyReference.direction.forward"
                : "RelationPropertyReference.direction.backward";
        // The direction key is looked up in the plugin's resources, and each related class is
        // appended by its localized name, separated by spaces.
        ret.append(" (").append(FilteringPlugin.getInstance().getString(directionString)).append(")");

        for (int i = 0; i < relatedClasses.length; i++) {
            ret.append(" ").append(SEntity.getLocalizedClassName(relatedClasses[i]));
        }

        return ret.toString();
    } // toString

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = prime * result + (forward ? 1231 : 1237);
        result = prime * result + (recurse ? 1231 : 1237);
        result = prime * result + Arrays.hashCode(relatedClasses);
        result = prime * result + ((relationClass == null) ? 0 : relationClass.hashCode());
        result = prime * result + ((relationReference == null) ? 0 : relationReference.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        RelationPropertyReference other = (RelationPropertyReference) obj;
        if (forward != other.forward) {
            return false;
        }
        if (recurse != other.recurse) {
            return false;
        }
        if (relatedClasses == null) {
            if (other.relatedClasses != null) {
                return false;
            }
        } else if (!Arrays.equals(relatedClasses, other.relatedClasses)) {
            return false;
        }
        if (relationClass == null) {
            if (other.relationClass != null) {
                return false;
            }
        } else if (!relationClass.equals(other.relationClass)) {
            return false;
        }

        if (relationReference == null) {
            if (other.relationReference != null) {
                return false;
            }
        } else if (!relationReference.equals(other.relationReference)) {
            return false;
        }

        return Arrays.deepEquals(relatedClasses, other.relatedClasses);
    } // equals

    public RelationReference getRelationReference() {
        return relationReference;
    }

    /**
     * True means the relation is followed forward.
     */
    public boolean getDirection() {
        return forward;
    }

    public Class<? extends Item>[] getRelatedClasses() {
        return relatedClasses;
    }

    @Override
    public Class<?> getQuantityType() {
        return String.class;
    }

    @Override
    public Object getValue(Entity entity) {
        // User-defined relations are followed by their enum, others by relation class. recurse
        // raises the depth limit from 1 to Integer.MAX_VALUE, and the TreeSet keeps the reached
        // entities in natural order without duplicates.
        if (relationReference.isUserDefinedRelation()) {
            // With exactly one related class, that class is passed to getRelated and no pruning
            // follows. With several, all entities are fetched as Entity and pruned afterwards.
            if (relatedClasses.length == 1) {
                TreeSet<Entity> set = new TreeSet<>();
                entity.getRelated(relationReference.getRelationEnum(),
                                  forward,
                                  relatedClasses[0],
                                  recurse ? Integer.MAX_VALUE : 1,
                                  set);
                return set;
            } else {
                TreeSet<Entity> set = new TreeSet<>();
                entity.getRelated(relationReference.getRelationEnum(),
                                  forward,
                                  Entity.class,
                                  recurse ? Integer.MAX_VALUE : 1,
                                  set);
                removeUnrelatedEntities(set);
                return set;
            }

        } else {
            TreeSet<Entity> set = new TreeSet<>();
            entity.getRelated(relationClass, forward, Entity.class, recurse ? Integer.MAX_VALUE : 1, set);
            removeUnrelatedEntities(set);
            return set;
        }

    } // getValue


    /**
     * Keeps an entity when any related class matches it. With related classes {SWall}, an entity
     * whose class extends SWall is removed. With {Entity}, every entity is kept, because Entity is
     * not SWall and is assignable from all of them.
     */
    private void removeUnrelatedEntities(Set<Entity> set) {
        Iterator<Entity> iterator = set.iterator();
        while (iterator.hasNext()) {
            Entity entity = iterator.next();

            // SWall matches only its exact class, other filter classes also match subclasses
            boolean remove = true;
            for (Class filterClass : relatedClasses) {
                Class entityClass = entity.getClass();
                if (filterClass == entityClass
                        || (filterClass != SWall.class)
                            && filterClass.isAssignableFrom(entityClass))
                {
                    remove = false;
                    break;
                }
            }

            if (remove) {
                iterator.remove();
            }
        }
    }

    /**
     * Every write refreshes relationEnumName and copies the first related class into relatedClass
     * before the default fields are written.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        relationEnumName = (relationReference != null && relationReference.getRelationEnum() != null)
            ? relationReference.getRelationEnum().name()
                : null;

                if (relatedClasses != null && relatedClasses.length > 0) {
                    relatedClass = relatedClasses[0];
                }

                stream.defaultWriteObject();
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();

        // A stream without relatedClasses gets a one-element array holding relatedClass, or
        // holding null when that field is absent too.
        if (relatedClasses == null) {
            relatedClasses = new Class[1];

            if (relatedClass != null) {
                relatedClasses[0] = relatedClass;
                relatedClass = null;
            }
        }

        // The reference is first rebuilt from the relation class alone. A stored enum name then
        // replaces it with a reference on HasDatabaseProperties for that enum. valueOf throws
        // IllegalArgumentException for a name that is not in UserDefinedRelations.
        relationReference = RelationReference.getRelationReference(relationClass, null);

        if (relationEnumName != null) {
            UserDefinedRelations relation = UserDefinedRelations.valueOf(relationEnumName);
            if (relation != null) {
                relationReference =
                        RelationReference.getRelationReference(HasDatabaseProperties.class, relation);
            }
        }
    }

    @Override
    public OperatorInterface[] getOperators() {
        // Only emptiness tests are offered, so the reached set is never compared with a typed
        // value.
        return new OperatorInterface[]{Operators.IS_EMPTY, Operators.IS_NOT_EMPTY};
    }

    @Override
    public Object serializeValue(Object value) {
        return null;
    }

    @Override
    public Object deserializeValue(Object value) {
        return null;
    }

    @Override
    public String getStringValue(Object obj) {
        return null;
    }

    @Override
    public Object getValues(Entity entity) {
        // Every branch of getValue returns a set, so the array here holds that one set, whether
        // empty or not.
        Object value = getValue(entity);
        if (value == null) {
            return new Object[0];
        } else {
            return new Object[]{value};
        }
    }
}
