package com.torbera.JavaOne.cache;

import java.io.Serializable;

/**
 * A wrapper around a cacheable item that can be stored in a ICache<E>
 */
public class AccessInfoCacheItem<E> implements Cacheable, Serializable
{
	private static final long serialVersionUID = -3166021039832266149L;

	/**
	 * creation time
	 */
	private long myCreationTime;
	/**
	 * The last time the object was modified
	 */
	private long lastModifiedTime;
	/**
	 * The number of times the object was accessed
	 */
	private int accessCount;
	/**
	 * The object being maintained
	 */
	private E myObject;
	
	public AccessInfoCacheItem(E obj)
	{
		// Creation and modified time start equal, so a new item counts as just touched when the
		// oldest members are chosen.
		myCreationTime = System.currentTimeMillis();
		lastModifiedTime = myCreationTime;
		myObject = obj;
	}

	/**
	 * @return the lastModifiedTime
	 */
	public long getModifiedTime()
	{
		return lastModifiedTime;
	}

	@Override
	public String getCacheKey()
	{
		// With no object, the key falls back to this wrapper's own hash; otherwise it is the
		// object's own cache key, or else the object's hash.
		return (myObject == null) ? Integer.toString(hashCode()) : ((myObject instanceof Cacheable) ?
				((Cacheable)myObject).getCacheKey() : Integer.toString(myObject.hashCode()));
	}
	
	/**
	 * Refreshes the timestamp that LRU pruning and age-based deletion compare against.
	 */
	public void touch()
	{
		lastModifiedTime = System.currentTimeMillis();
	}
	
	public long getCreationTime()
	{
		return myCreationTime;
	}

	public void setAccessCount(int accessCount)
	{
		this.accessCount = accessCount;
	}

	public void setCreationTime(long creationTime)
	{
		this.myCreationTime = creationTime;
	}

	public E getObject() {
		return myObject;
	}

	public void setObject(E myObject) {
		this.myObject = myObject;
	}

}
