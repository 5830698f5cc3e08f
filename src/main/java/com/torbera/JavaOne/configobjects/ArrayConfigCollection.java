package com.torbera.JavaOne.configobjects;

import android.util.SparseIntArray;

import java.util.ArrayList;

/**
 * Implementation of ConfigCollection using an
 * ArrayList, allowing items to be retrieved by position or by ID.
 * @param <T> Object that extends the ConfigBase class that this List is to
 *              contain.
 */
public class ArrayConfigCollection<T extends ConfigBase> extends 
        ConfigCollection<T> {

    /**
     * configObjects and idToIndex are kept in step: idToIndex maps each item's getID() to its
     * position in the list. Both stay null until CreateNewCollection runs, and every accessor
     * treats that state as empty.
     */
    private ArrayList<T> configObjects;
    private SparseIntArray idToIndex;
    
    /**
     * Creates a configList with all records of the specified type.
     * @param classType Type of configuration object to handle
     */
    public ArrayConfigCollection (Integer primaryID, String primaryKey, Class<T> classType) {
        super(primaryID, primaryKey, classType);
    }
    
    /**
     * Creates a configList with all records of the specified type.
     * @param classType Type of configuration object to handle
     */
    public ArrayConfigCollection (Integer primaryID, String primaryKey, Class<T> classType, String orderBy) {
        super(primaryID, primaryKey, classType, orderBy);
    }
    
    @Override
    public void CreateNewCollection(int capacity) {
        configObjects = new ArrayList<T>(capacity);
        idToIndex = new SparseIntArray(capacity);
    }

    public int size() {
        return configObjects == null ? 0 : configObjects.size();
    }

    public T getItem(int ID) {
        if (configObjects == null) {
            return null;
        }
        // An unknown ID maps to -1, so this returns null rather than throwing.
        int index = idToIndex.get(ID, -1);
        return index > -1 ? configObjects.get(index) : null;
    }

    public T getItemAt(int index) {
        if (configObjects == null) {
            return null;
        }
        
        return (index >=0 && index < configObjects.size()) ? configObjects.get(index) : null;
    }

    public void put(T item) {
        if (configObjects != null) {
            int index = configObjects.size();
            configObjects.add(item);
            // A duplicate ID adds a second list entry but points the map at the newer one, so
            // getItem returns the last item put for that ID.
            idToIndex.put(item.getID(), (index));
        }
    }
    
    public String toString() {
        return (configObjects != null ? configObjects.toString(): "");
    }
    
    @Override
    public ConfigIterator iterator() {
        return new ArrayConfigIterator();
    }
    
    /**
     * Extends ConfigIterator to allow iterating over the underlying ArrayList.
     */
    private class ArrayConfigIterator extends ConfigIterator {
        @Override
        public boolean hasNext() {
            return (configObjects != null && nextIndex <= configObjects.size() - 1);
        }
        
        @Override
        public T next() {
            // There is no bounds or null check here; callers must check hasNext first.
            return configObjects.get(nextIndex++);
        }

        @Override
        public void remove() {
            // Removal would shift list positions and leave idToIndex pointing at the wrong items.
            throw new UnsupportedOperationException();
        }
    }
}
