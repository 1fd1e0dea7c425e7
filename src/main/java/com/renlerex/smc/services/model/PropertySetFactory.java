package com.renlerex.smc.services.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * {@link PropertySetFactory} acts as a factory for creating {@link PropertySet PropertySets} from
 * legacy property structures.
 */
public class PropertySetFactory
{
    /**
     * Convert a {@link com.renlerex.sae.redox.Property redox Property} to a
     * {@link com.renlerex.smc.api.model.Property SMC Property}
     *
     * @param property the redox Property
     * @return optionally the converted SMC Property
     */
    private Optional<com.renlerex.smc.api.model.Property<?>> convertProperty(
        com.renlerex.sae.redox.Property<?> property)
    {
        // A null redox property yields an empty Optional, so callers drop it. A property that is
        // not a value keeps its name but gets an empty value, and a null value also becomes empty.
        return property != null ?
            Optional.of(new Property<>(
                 property.getName(), property.isValue() ? Optional.ofNullable(property.getValue()) : Optional.empty())) :
            Optional.empty();
    }

    /**
     * Convert a list of legacy properties to a list of SMC properties
     *
     * @param properties the list of properties to convert
     * @return a list of converted properties
     */
    private List<com.renlerex.smc.api.model.Property<?>> convertProperties(
        Collection<com.renlerex.sae.redox.Property<?>> properties)
    {
        // The flatMap drops the empty results from null inputs. Input order is kept, so the output
        // can be shorter than the input but never longer.
        return properties.stream()
            .flatMap(p -> convertProperty(p).map(Stream::of).orElseGet(Stream::empty))
            .collect(Collectors.toList());
    }

    /**
     * Convert a PropertySet of leaf properties to a flat {@link com.renlerex.smc.api.model.PropertySet PropertySet}
     *
     * @param propertySet the legacy PropertySet
     * @return the converted PropertySet containing the leaf properties
     */
    private com.renlerex.smc.api.model.PropertySet convertPropertySet(com.renlerex.sae.redox.PropertySet propertySet)
    {
        // Only direct leaf children go into this flat set. Nested sets are skipped here because
        // propertySetStream converts each of them into a set of its own.
        ArrayList<com.renlerex.sae.redox.Property<?>> leafProperties = new ArrayList<>();
        propertySet.getProperties().forEachRemaining(p -> {
            if (!(p instanceof com.renlerex.sae.redox.PropertySet))
            {
                leafProperties.add(p);
            }
        });
        List<com.renlerex.smc.api.model.Property<?>> properties = convertProperties(leafProperties);

        return new PropertySet(propertySet.getName(), properties);
    }

    /**
     * Create a stream of legacy PropertySets which are children in the property hierarchy of the given property passed
     * as argument.
     *
     * @param property a property that you wish to get the children property sets for
     * @return a stream of child property sets
     */
    private Stream<com.renlerex.sae.redox.PropertySet> propertySetStream(com.renlerex.sae.redox.Property<?> property)
    {
        // Null and leaf properties give an empty stream, so top-level leaves appear only in the
        // default set.
        if (property != null && property instanceof com.renlerex.sae.redox.PropertySet)
        {
            // This recurses depth-first into nested sets, with no guard against a set containing
            // itself. For example, set A holding B, which holds C, yields A, B, C.
            final Stream<com.renlerex.sae.redox.PropertySet> directChildren = StreamSupport.stream(
                Spliterators.spliteratorUnknownSize(
                    ((com.renlerex.sae.redox.PropertySet) property).getProperties(), 0), false)
                .flatMap(p -> p instanceof com.renlerex.sae.redox.PropertySet ? propertySetStream(p) : Stream.empty());

            // Each parent comes before its descendants, so results keep the hierarchy's pre-order.
            return Stream.concat(Stream.of((com.renlerex.sae.redox.PropertySet) property), directChildren);
        }
        return Stream.empty();
    }

    /**
     * Filter legacy properties and only return leaf (non PropertySet) properties.
     *
     * @param properties the list of properties to filter.
     * @return the list of filtered leaf properties
     */
    private List<com.renlerex.sae.redox.Property<?>> filterLeafProperties(
        Collection<com.renlerex.sae.redox.Property<?>> properties)
    {
        // Nulls are dropped as well as sets, so only real leaf properties reach the default set.
        return properties.stream()
            .filter(p -> p != null && !(p instanceof com.renlerex.sae.redox.PropertySet))
            .collect(Collectors.toList());
    }

    /**
     * This is the name of the synthetic set. Asking for this name returns that set, and also any
     * real set with the same name.
     */
    private static final String DEFAULT_PROPERTY_SET_NAME = "[default]";

    /**
     * This method can be used for getting a collection of {@link PropertySet PropertySets} flattened from a list of
     * legacy properties of which name pertains to the optionally passed propertySetName.
     * <p>
     * Filtering is applied to a list formed of a default property set that encapsulates all leaf level properties
     * i.e. non property set properties, concatenated with all the encountered property sets recursively.
     * <p>
     * When the propertySetName is not provided the default property set is available in the result list. It is
     * recommended to always provide the name of the property set unless you need access to the default property set and
     * only need the referenced property set to be in the result list.
     *
     * @param properties the properties to probe
     * @param propertySetName the optional name of a property set to get
     * @return the collection of resolved property sets
     */
    public Collection<com.renlerex.smc.api.model.PropertySet> createFilteredPropertySets(
        Collection<com.renlerex.sae.redox.Property<?>> properties,
        Optional<String> propertySetName)
    {
        // Only top-level leaves go into the default set. Leaves inside nested sets stay in their
        // own converted set.
        List<com.renlerex.sae.redox.Property<?>> leafProperties = filterLeafProperties(properties);
        final PropertySet defaultPropertySet = new PropertySet(
            DEFAULT_PROPERTY_SET_NAME, convertProperties(leafProperties));

        Stream<com.renlerex.smc.api.model.PropertySet> propertySetStream = properties.stream()
            .flatMap(this::propertySetStream)
            .map(this::convertPropertySet);

        // The default set is always first. With a name given, only sets whose name equals it
        // exactly are kept, and several sets sharing a name are all returned.
        return Stream.concat(Stream.of(defaultPropertySet), propertySetStream)
            .filter(p -> !propertySetName.isPresent() || propertySetName.get().equals(p.getName()))
            .collect(Collectors.toList());
    }
}
