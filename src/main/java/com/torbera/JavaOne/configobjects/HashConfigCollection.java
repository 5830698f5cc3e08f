/*
 * Stores config objects in a Hashtable keyed by each object's ID and exposes them through the
 * ConfigCollection interface. CreateNewCollection must run first: until it does, getItem returns
 * null and toString returns an empty string, while size and put use the table directly. The
 * private iterator walks the key set and looks up each value, in Hashtable order rather than
 * insertion order, and refuses removal.
 */
package com.torbera.JavaOne.configobjects;

import java.util.Hashtable;
import java.util.Iterator;

public class HashConfigCollection<T extends ConfigBase> extends ConfigCollection<T>
{
	Hashtable<Integer, T> configObjects;
		
	public HashConfigCollection(Integer primaryID, String primaryKey, Class<T> configType)
	{
		super(primaryID, primaryKey, configType);
	}

	@Override
	public void CreateNewCollection(int count) 
	{
		configObjects = new Hashtable<Integer, T>(count);
	}

	@Override
	public int size() 
	{		
		return configObjects.size();
	}

	@Override
	public T getItem(int ID) 
	{
		T retVal = null;
		
		if(configObjects != null)
		{
			retVal = configObjects.get(new Integer(ID));
		}
		
		return retVal;
	}

	@Override
	public void put(T configObject) 
	{
		if(configObject != null)
		{ 
			// An object whose ID is already present replaces the earlier one.
			configObjects.put(configObject.getID(), configObject);
		}		
	}
	
	@Override
	public String toString()
	{
		return (configObjects !=null)? configObjects.toString():"";
	}
	
	private class HashConfigIterator extends ConfigIterator
	{
		Iterator<Integer> configKeyIterator;
		
		private HashConfigIterator()
		{
			configKeyIterator = configObjects.keySet().iterator();
		}
		
		@Override
		public boolean hasNext() 
		{
			return configKeyIterator.hasNext();
		}
		
		@Override
		public T next() 
		{
			Integer key = configKeyIterator.next();
			return configObjects.get(key);
		}
		
		@Override
		public void remove() 
		{
			throw new UnsupportedOperationException();
		}		
	}

	@Override
	public ConfigCollection<T>.ConfigIterator iterator() 
	{
		return new HashConfigIterator();
	}
}
