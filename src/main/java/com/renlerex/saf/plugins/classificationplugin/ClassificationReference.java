package com.renlerex.saf.plugins.classificationplugin;

import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.ItemFilter;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;

/**
 * This class is a representation of a single entity or group
 * of entities which have a reference to a classification.
 *
 *
 */
@ExtensionInterface
public final class ClassificationReference extends Entity implements ClassificationSource {

    private static final long serialVersionUID = -627044312340136812L;
    /**
     * Names holding several classifications are stored joined by this character. changeSeparators
     * swaps it for RENDERER_SEPARATOR for display and back.
     */
    public static final char BACKGROUND_SEPARATOR = '\u25B2';
    public static final char RENDERER_SEPARATOR = ';';
    /**
     * Shared instance with no classification. Building it at class load calls
     * ClassificationPlugin.getInstance(), so the plugin must be available before this class is
     * first used.
     */
    public static final ClassificationReference UNCLASSIFIED =
        new ClassificationReference(null, ClassificationPlugin.getInstance().getString(
            "Classification.UNCLASSIFIED"), Source.MANUAL);

    /**
     * Defines the input sources of classifications.
     *
     *
     */
    public enum Source {
        MANUAL, IFC, SETTING;

        /**
         * Resolved once, when the enum is initialized, so it needs the plugin instance at that
         * point as well.
         */
        private final String displayName = ClassificationPlugin.getInstance().getString(
            "ClassificationReference.Source." + name());

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return this.displayName;
        }
    }

    ;

    /**
     * Cache for classification.
     */
    private Classification classification;

    private final String name;

    // Must always be sorted in alphabetical order.
    private transient String cachedNames[];
    /**
     * cachedNames is transient, so getNames rebuilds it after deserialization.
     */
    private final String description;
    private final Source source;

    /**
     * The material which this reference is using.
     */
    private MaterialInfo material = MaterialInfo.DEFAULT_MATERIAL;

    public ClassificationReference(Classification classification, String name, Source source) {
        this(classification, name, null, source);
    }

    public ClassificationReference(Classification classification, String name, String description,
            Source source) {
        this.name = name;
        this.description = description;
        this.source = source;
        this.classification = classification;
    }

    /**
     * This method is used to separate a String into an string array to be
     * stored in classificationNames-field.
     *
     * @param multiName
     *            is a string with many names (separationg char is 25B2)
     */
    public static String[] toMultiNameArray(String multiName) {
        // Splits on the background separator and skips empty tokens. Example: "B<sep>A" gives
        // {"A", "B"}. When there are no tokens (null, or only separators), the single-element
        // array {multiName} is returned. Sorting is required by the binary search in hasName.
        List<String> names = new ArrayList<String>();

        if (multiName != null) {
            StringTokenizer stringTokenizer = new StringTokenizer(multiName, "\u25b2");
            while (stringTokenizer.hasMoreElements()) {
                String key = stringTokenizer.nextToken();
                names.add(key);
            }
        }
        String[] array;
        if (names.isEmpty()) {
            array = new String[] { multiName };
        }
        else {
            array = names.toArray(new String[names.size()]);
        }
        if (array.length > 0) {
            // Sort array to alphabetical order.
            Arrays.sort(array);
        }
        return array;
    }

    /**
     * Set classification
     *
     * @param classification
     */
    void setClassification(Classification classification) {
        this.classification = classification;
    }

    /**
     * Get name of classification.
     *
     * @return classification name
     */
    public String getName() {
        return this.name;
    }

    /**
     * Transforms separator char from 0x25B2 to ';' or reverse.
     *
     * @param changed
     *            string
     * @param toClient
     * @return string with changed separators
     */
    public static String changeSeparators(String changed, boolean toClient) {
        // replaceAll runs only if the separator being replaced is present. Example: "A<sep>B" with
        // toClient true gives "A;B", and false turns "A;B" back into "A<sep>B".
        if (changed != null) {
            boolean containsRightSeparator =
                changed.indexOf(toClient ? BACKGROUND_SEPARATOR : RENDERER_SEPARATOR) != -1;
            if (containsRightSeparator) {
                String sep1 = Character.toString(BACKGROUND_SEPARATOR);
                String sep2 = Character.toString(RENDERER_SEPARATOR);

                changed =
                    changed.replaceAll(toClient ? sep1 : sep2, toClient ? sep2 : sep1);
            }
        }
        return changed;
    }

    /**
     * Get the first name
     *
     * @param name
     * @return the first part of a string (names separated by 0x25B2).
     */
    public static String getFirstName(String name) {
        // Null gives null, and a name without a separator is returned whole.
        if (name != null) {
            int ind = name.indexOf(BACKGROUND_SEPARATOR);
            return name.substring(0, ind != -1 ? ind : name.length());
        }

        return null;
    }

    /**
     * Get list of all classification names for this classification.
     *
     * @return ordered list of classification names
     */
    public String[] getNames() {
        // The cached array itself is returned, so callers that modify it would also change what
        // hasName searches.
        if (this.cachedNames == null) {
            this.cachedNames = toMultiNameArray(this.name);
        }
        return this.cachedNames;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return getName();
    }

    /**
     * Get description of the classification.
     *
     * @return classification description
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Returns name with right separators for the client.
     *
     * @return classification name with correct separators
     */
    @Override
    public String getDisplayName() {
        return changeSeparators(super.getDisplayName(), true);
    }

    /**
     * Returns the source of the classification reference: IFC, Manual or default setting.
     *
     * @return source of the classification
     */
    public Source getSource() {
        return this.source;
    }

    /**
     * Returns the material presented by classification reference.
     *
     * @return material
     */
    public MaterialInfo getMaterial() {
        return this.material;
    }

    /**
     * Update material of classification reference
     *
     * @param material
     */
    public void setMaterial(MaterialInfo material) {
        this.material = material;
    }

    /**
     * @return the classification for this reference.
     */
    @Override
    public Classification getClassification() {
        // Finds the owning classification through HasClassificationReferences only when none is
        // cached and the reference is not deleted. It takes the first parent and registers this
        // reference with it. If there is no parent, the field stays null and the lookup repeats on
        // the next call.
        if (this.classification == null && !isDeleted()) {
            SortedSet parents =
                getRelated(HasClassificationReferences.class, false, Classification.class);
            if (!parents.isEmpty()) {
                this.classification = (Classification) parents.first();

                this.classification.updateReference(this);
            }
        }

        return this.classification;
    }

    /**
     * Return the entities that are references from this classification reference.
     *
     * @return classified entities
     */
    public Set<Entity> getClassifiedEntities() {
        return getRelated(Classifies.class, true, Entity.class);
    }

    /**
     * Get entity set referred by this classification.
     *
     * @param set
     *            where entities are to be added.
     */
    public void getClassifiedEntities(Set<Entity> set) {
        getRelated(Classifies.class, true, Entity.class, 1, set);
    }

    @Override
    public void delete() {
        // Detach from the classification before the entity itself is deleted.
        if (this.classification != null) {
            this.classification.removeReference(this);
            this.classification = null;
        }

        super.delete();
    }

    public boolean hasName(String classificationName) {
        // The whole stored name matches first. Only multi-names are split, so for "A<sep>B" both
        // "A<sep>B" and "B" match, but "A;B" does not.
        if (this.name.equals(classificationName)) {
            return true;
        }
        else if (this.name.indexOf(ClassificationReference.BACKGROUND_SEPARATOR) >= 0) {
            return Arrays.binarySearch(getNames(), classificationName) >= 0;
        }
        else {
            return false;
        }
    }

    /**
     *
     * Filter for the classification references
     *
     *
     */
    public static final class Filter implements ItemFilter {

        private final String name;
        private final Source source;

        public Filter(String name, Source source) {
            this.name = name;
            this.source = source;
        }

        /*
         * (non-Javadoc)
         *
         * @see com.renlerex.sae.redox.ItemFilter#accept(java.lang.Object)
         */
        @Override
        public boolean accept(Object obj) {
            if (obj instanceof ClassificationReference) {
                final ClassificationReference ref = (ClassificationReference) obj;
                // Needs the same source and an exact match on the whole name. A single part of a
                // multi-name does not match.
                return this.source == ref.getSource() && this.name.equals(ref.getName());
            }
            return false;
        }
    }
}
