package com.renlerex.sae.util;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * This class represents hash map which stores List of objects that are indexed by single keys.
 */
@ExtensionInterface
public class MultiHashMap extends HashMap {
        /**
         * Uses raw types. Every value stored through put is a List.
         */
        private static final long serialVersionUID = 7905935671152018976L;

        private final int initialListSize;
        private final boolean useLindedLists;

        /**
         * Creates the map.
         * @param initialMapSize initial size of the map
         */
        public MultiHashMap(int initialMapSize) {
            super(initialMapSize);
            // Defaults to ArrayLists with capacity 10.
            initialListSize=10;
            useLindedLists=false;
        }
        /**
         * Creates the map.
         * @param initialMapSize initial size of the map
         * @param initialListSize initial size of lists inside
         */
        public MultiHashMap(int initialMapSize, int initialListSize) {
            super(initialMapSize);
            this.initialListSize = initialListSize;
            this.useLindedLists=false;
        }
        /**
         * Creates the map.
         * @param initialMapSize initial size of the map
         * @param initialListSize initial size of lists inside, ignored if lists are linked
         * @param useLinkedLists if <code>true</code> lists will be implemented as linked lists
         */
        public MultiHashMap(int initialMapSize, int initialListSize, boolean useLinkedLists) {
            super(initialMapSize);
            this.initialListSize = initialListSize;
            this.useLindedLists=useLinkedLists;
        }

        /**
         * Puts single object into the list indexed by key.
         *
         * @param key list key
          * @param object object which should go to the list
         * @return list to which object was added
         */
        @Override
        public Object put(Object key, Object object) {
            // Appends instead of replacing, and duplicates are kept. Unlike Map.put, it returns
            // the list for the key, never a previous value.
            List objectsForKey = (List) this.get(key);
            if(objectsForKey==null) {
                if(this.useLindedLists){
                    objectsForKey=new LinkedList();
                }
                else    {
                    objectsForKey = new ArrayList(initialListSize);
                }
                // Calls super.put so the list itself is stored, instead of being added to itself
                // through this put.
                super.put(key, objectsForKey);
            }
            objectsForKey.add(object);
            return objectsForKey;
        }

        /**
         * Retrieves list of objects indexed by passed key.
         *
         * @param key key for which list should be returned
         * @return list
         */
        public List getList(Object key) {
            // Null for a key that was never put.
            return (List) this.get(key);
        }
}
