package com.renlerex.sae.util;

import com.renlerex.util.extensions.ExtensionInterface;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Static utility methods.
 */
@ExtensionInterface
public final class ArrayUtils {

    /** Check if this array contains this object */
    public static <T> boolean contains(T[] array, Object object) {
        // Relies on indexOf, so null is found by identity and other objects by their own equals.
        return indexOf(array, object) >= 0;
    }

    /** Return the index of the item in the array. Return -1 if not found. */
    public static <T> int indexOf(T[] array, Object object) {
        // A null search object is matched by identity against null slots. Any other object decides
        // the match through its own equals, which also sees null elements.
        if (object == null) {
            for (int i = 0; i < array.length; ++i) {
                if (array[i] == null) {
                    return i;
                }
            }
        }
        else {
            for (int i = 0; i < array.length; ++i) {
                if (object.equals(array[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Removes the null values of the given array.
     * If no null values are found it will return the given array as is. If null values are found it will return
     * a new reference with array length decreased by the count of nulls.
     *
     * @param array A reference array with null values in it.
     * @return An array without any null values
     */
    public static <T> T[] removeNulls(T[] array) {
        int nCount = 0;

        for (int i = 0; i < array.length; i++) {
            if (array[i] == null) {
                array[i] = null;
                nCount++;
            }
        }
        if (nCount > 0) {
            // The result takes the runtime component type of the input, so a String[] stays a
            // String[]. For example, 5 slots with 2 nulls give a new array of length 3.
            T[] tRet = (T[])Array.newInstance(array.getClass().getComponentType(), array.length - nCount);
            int j = 0;
            for (int i = 0; i < array.length; i++) {
                T t = array[i];
                if (t != null) {
                    tRet[j++] = t;
                }
            }
            return tRet;
        }
        // With no nulls the same reference comes back, so callers must not assume they hold a
        // copy.
        return array;
    }

    /**
     * Sorts the primary array according to the comparator.
     * Optionally keeps the contents of the secondary arrays
     * in sync with the primary array, so the i-th secondary array contains
     * objects corresponding to the i-th object in the primary array.
     *
     * The comparator will be applied to the primary array only, not to the secondary arrays.
     *
     * The primary and secondary arrays must have the same length.
     */
    public static <T> void sort(
            final Comparator<? super T> comparator,
            final T[] array,
            final Object[]... secondaryArrays) {

        if (secondaryArrays.length == 0) {
            // Arrays.sort on objects is stable, so equal elements keep their original order.
            Arrays.sort(array, comparator);
        }
        else if (secondaryArrays.length > 0) {
            // First we generate an index array whose content is based on the comparator
            // and comparing the indexed objects,
            // only then sort the secondaryArrays according to the index array

            Integer[] indexArray = new Integer[array.length];
            for (int i = 0; i < indexArray.length; i++) {
                indexArray[i] = i;
            }
            // Sorting indexes instead of elements lets every secondary array be permuted the same
            // way. Ties keep their original order because the sort is stable.
            Arrays.sort(indexArray, new Comparator<Integer>() {
                @Override
                public int compare(Integer o1, Integer o2) {
                    return comparator.compare(array[o1], array[o2]);
                }
            });

            // Now we sort the array and all the secondary arrays according to the index array
            Object[] orderHelper = new Object[array.length];
            // reorder never writes to indexArray, so one index array and one helper buffer serve
            // the primary and every secondary array.
            reorder(indexArray, array, orderHelper);
            for (Object[] secondaryArray : secondaryArrays) {
                reorder(indexArray, secondaryArray, orderHelper);
            }
        }
    }

    // Requires that secondaryArray and orderHelper have the same length
    private static void reorder(Integer[] indexArray, Object[] secondaryArray, Object[] orderHelper) {
        // A secondary array longer or shorter than the primary makes the indexing here throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < secondaryArray.length; i++) {
            // Slot i takes the element that was at indexArray[i]. For example, {2,0,1} moves old
            // slot 2 to slot 0. The buffer keeps elements that are still needed from being
            // overwritten.
            orderHelper[i] = secondaryArray[indexArray[i]];
        }

        System.arraycopy(orderHelper, 0, secondaryArray, 0, secondaryArray.length);
    }
}
