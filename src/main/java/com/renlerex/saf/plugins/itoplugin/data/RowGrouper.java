package com.renlerex.saf.plugins.itoplugin.data;

import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

/**
 * Splits the components of an information takeoff row by the values of its grouping columns:
 * each combination of values becomes a row of its own. A column whose value is a collection
 * (such as related components) puts a component into the group of each element.
 */
@ExtensionInterface
public final class RowGrouper
{
    private RowGrouper()
    {
    }

    /**
     * One value of one grouping column.
     */
    public static final class GroupKey
    {
        private final int columnIndex;

        private final Object value;

        public GroupKey(int columnIndex, Object value)
        {
            this.columnIndex = columnIndex;
            this.value = value;
        }

        public int getColumnIndex()
        {
            return columnIndex;
        }

        public Object getValue()
        {
            return value;
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(columnIndex, value);
        }

        @Override
        public boolean equals(Object obj)
        {
            if (!(obj instanceof GroupKey)) {
                return false;
            }
            GroupKey other = (GroupKey) obj;
            return columnIndex == other.columnIndex && Objects.equals(value, other.value);
        }

        @Override
        public String toString()
        {
            return columnIndex + "=" + value;
        }
    }

    /**
     * @return the indexes of the columns used in grouping, in column order
     */
    public static List<Integer> getGroupedColumnIndexes(List<ItoColumn> columns)
    {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).isUsedInGrouping()) {
                indexes.add(i);
            }
        }
        return indexes;
    }

    /**
     * Maps the components by the keys of their values in the grouping columns.
     */
    public static Multimap<List<GroupKey>, IComponent> mapComponentsByKeys(List<ItoColumn> columns,
        List<Integer> groupedColumns, Collection<IComponent> components)
    {
        Multimap<List<GroupKey>, IComponent> map = LinkedHashMultimap.create();
        for (IComponent component : components) {
            List<GroupKey> keys = new ArrayList<>();
            for (int index : groupedColumns) {
                Object value = columns.get(index).getValue(component);
                if (value instanceof Collection && !((Collection<?>) value).isEmpty()) {
                    for (Object element : (Collection<?>) value) {
                        keys.add(new GroupKey(index, element));
                    }
                }
                else {
                    keys.add(new GroupKey(index, value instanceof Collection ? null : value));
                }
            }
            map.put(keys, component);
        }
        return map;
    }

    /**
     * @return the keys by their column index
     */
    public static HashMultimap<Integer, GroupKey> groupKeys(Collection<GroupKey> keys)
    {
        HashMultimap<Integer, GroupKey> map = HashMultimap.create();
        for (GroupKey key : keys) {
            map.put(key.getColumnIndex(), key);
        }
        return map;
    }

    /**
     * Builds every combination of one key per grouping column.
     *
     * @param groupedColumns the grouping column indexes still to combine
     * @param keysByColumn the keys by column index
     * @param groups the combinations, filled in
     * @param current the keys chosen so far, null at the start
     */
    public static void buildGroups(List<Integer> groupedColumns, HashMultimap<Integer, GroupKey> keysByColumn,
        List<List<GroupKey>> groups, List<GroupKey> current)
    {
        List<GroupKey> chosen = current != null ? current : Collections.<GroupKey>emptyList();
        if (chosen.size() == groupedColumns.size()) {
            groups.add(new ArrayList<>(chosen));
            return;
        }
        for (GroupKey key : keysByColumn.get(groupedColumns.get(chosen.size()))) {
            List<GroupKey> next = new ArrayList<>(chosen);
            next.add(key);
            buildGroups(groupedColumns, keysByColumn, groups, next);
        }
    }

    /**
     * @return the components that have all the keys of the group
     */
    public static Collection<IComponent> getComponentsForKeys(List<GroupKey> group,
        Multimap<List<GroupKey>, IComponent> componentsByKeys)
    {
        Set<IComponent> components = new LinkedHashSet<>();
        for (List<GroupKey> keys : componentsByKeys.keySet()) {
            if (keys.containsAll(group)) {
                components.addAll(componentsByKeys.get(keys));
            }
        }
        return components;
    }
}
