package com.torbera.JavaOne.cache;

import com.torbera.JavaOne.util.PyxisLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * @param <E> Base Type of Cacheable items maintained by this Cache 
 *
 *Basic Implementation of an ICache with LRU cache algorithm
 */
public abstract class CacheBase<E extends Cacheable> implements ICache<E>, Serializable
{
	/**
	 * so Java can serialize.
	 */
	private static final long serialVersionUID = 7653309634532692193L;
	/**
	 * The populated AccessInfoCacheItems
	 */
	protected Map<String, AccessInfoCacheItem<E>> myStore;
	/**
	 * the name of this cache
	 */
	protected String myCat;
	/**
	 * The maximum number of items this cache can hold
	 */
	protected int myMaxSize;
	/**
	 * The maximum age of items in this cache, in hours
	 */
	protected int myMaxAge;
	/**
	 * whether this cache should be marked for refresh
	 */
	protected boolean isRefresh;
	/**
	 * The default number of items in our cache w-o a trim
	 */
	protected static final int DEFAULT_MAX = 100;
	/**
	 * The listeners
	 */
	protected ArrayList<ICacheChangedListener> listeners = new ArrayList<ICacheChangedListener>(0);

	/**
	 * @param myCat
	 * @param myMaxSize
	 */
	public CacheBase(String myCat, int myMaxSize, int myMaxAge, boolean isRefresh)
	{
		// myStore is not assigned here; a subclass must set it before any other method runs.
		this.myCat = myCat;
		this.myMaxSize = myMaxSize;
		this.myMaxAge=myMaxAge;
		this.isRefresh=isRefresh;
	}

	@Override
	public void removeAll()
	{
		// Listeners fire only when the store actually went from non-empty to empty.
		boolean wasNonEmpty = (this.myStore.size() > 0);
		this.myStore.clear();
		if (wasNonEmpty && myStore.size() < 1)
			onCacheChanged();
	}

	@Override
	public void setMaxSize(int newMaxSize)
	{
		// Shrinking the limit evicts the least recently touched items right away.
		this.myMaxSize = newMaxSize;
		prune();
	}
	
	@Override
	public int size()
	{
		return myStore.size();
	}

	@Override
	public boolean contains(String id)
	{
		return myStore.containsKey(id);
	}

	@Override
	public String getCacheKey()
	{
		return getCacheCategory();
	}

	@Override
	public Set<String> getKeySet()
	{
		// This is the store's own key view, so changes to the store show through it.
		return myStore.keySet();
	}

	@Override
	public E get(String id)
	{
		// A hit refreshes the item's timestamp, so reads keep it from being pruned.
		AccessInfoCacheItem<E> result = myStore.get(id);
		if (result != null)
			result.touch();
		return result == null ? null : result.getObject();
	}

	@Override
	public String getCacheCategory()
	{
		return myCat;
	}

	@Override
	public int getMaxSize()
	{
		return myMaxSize;
	}

	@Override
	public E put(E toAdd)
	{
		// Insert first, then trim, so the new entry is counted against the limit along with the
		// rest.
		E result = putNoPrune(toAdd);
		prune();
		return result;
	}
	
	/**
	 * Returns the replaced object, or null for a new key. Listeners fire only for a new key;
	 * replacing keeps the wrapper, swaps the object and refreshes its time.
	 */
	protected E putNoPrune(E toAdd) {
		String key = toAdd.getCacheKey();
		E result = null;
		if (!myStore.containsKey(key))
		{
			myStore.put(key, new AccessInfoCacheItem<E>(toAdd));
			onCacheChanged();
		}
		else
		{
			// A key present with a null mapping gets a fresh wrapper instead.
			AccessInfoCacheItem<E> storedItem = myStore.get(key);
			if (storedItem != null)
			{
				result = storedItem.getObject();
				storedItem.setObject(toAdd);
				storedItem.touch();
			}
			else
				storedItem = new AccessInfoCacheItem<E>(toAdd);
			myStore.put(key, storedItem);
		}
		return result;
	}

	/**
	 * ensure we are within the bounds of our max size
	 */
	protected void prune()
	{
		synchronized (this)
		{
			int originalSize = myStore.size();
			// Example: 105 items with a max of 100 removes the 5 oldest; zero or less means
			// nothing to trim.
			int toRemove = this.myStore.size() - this.myMaxSize;
			if (toRemove > 0)
			{
				String[] targets = this.findOldestMembers(toRemove);
				for (int i = 0; i < targets.length; i++)
					this.myStore.remove(targets[i]);
			}
			// Listeners fire once per prune, not once per removed key.
			if (originalSize != myStore.size())
				onCacheChanged();
		}
	}

	/**
	 * Helper method to pull out the keys in this cache.
	 * 
	 * @return
	 */
	protected synchronized String[] getKeys()
	{
		Set<String> keys = this.getKeySet();
		int currentSize = (keys != null ? keys.size() : 0);
		// Copies the keys into an array, so later removals don't disturb the iteration.
		String[] keysToConsider = new String[currentSize];
		int pos = 0;
		for (Iterator<String> it = keys.iterator(); it.hasNext() && (pos < currentSize);)
			keysToConsider[pos++] = it.next();
		return keysToConsider;
	}

	/**
	 * Helper method to pull the access times of a given set of keys
	 * 
	 * @return a parallel array of modification times for all the keys passed in.
	 */
	protected long[] getModificationTimes(String[] keys)
	{
		long[] myTimes = new long[keys.length];
		int size = myTimes.length;
		for (int i = 0; i < size; i++)
			myTimes[i] = this.getModificationTime(keys[i]);
		return myTimes;
	}

	/**
	 * @param key
	 *            the key in question
	 * @return the time that the entry with the passed in key was last modified
	 */
	protected long getModificationTime(String key)
	{
		long l;
		// Null or missing keys report time 0, so they rank as oldest.
		if (key == null)
			l = 0;
		else
		{
			AccessInfoCacheItem<E> myItem = myStore.get(key);
			l = (myItem == null) ? 0 : myItem.getModifiedTime();
		}
		
		return l;
	}

	/**
	 * Removes the entries of the cache that were last modified before the given time
	 * 
	 * @param minAge
	 *            the time in ms; entries last modified before it are removed
	 * @return the removed items, if this cache is marked for refresh
	 */
	@Override
	public synchronized Vector<E> deleteOlderThan(long minAge)
	{
		// Keys and times are captured before removing, so the loop never walks the live key set.
		String[] keys = getKeys();
		long[] times = this.getModificationTimes(keys);
		Vector<E> deleted = new Vector<E>();
		E toDelete = null;
		for (int count = 0; count < times.length; count++)
			if (times[count] < minAge) {
				// Both branches remove the entry; only with isRefresh are the removed objects
				// collected for return.
				if (isRefresh) { // remove method will remove
					toDelete = remove(keys[count]);
					
					if (toDelete != null) {
						deleted.add(toDelete);
					}
				}
				else {
					removeNoGet(keys[count]);
				}
			}
		
		return deleted;
	}

	/**
	 * Pulls out the X oldest members of the given cache. Can be used for pruning.
	 * 
	 * @param numTargets
	 *            the number of entries you want
	 * @return The oldest entries in the cache, according to Last Date Accessed
	 */
	public synchronized String[] findOldestMembers(int numTargets)
	{
		return findOldestMembers(numTargets, getKeys());
	}

	/**
	 * Pulls out the X oldest members of the given cache. Can be used for pruning.
	 * 
	 * @param numTargets
	 *            the number of entries you want
	 * @return The oldest entries in the cache, according to Last Date Accessed
	 */
	public synchronized String[] findOldestMembers(int numTargets, String[] keys)
	{
		// A count of zero or less gives an empty array; a count above the key count is capped.
		if (numTargets <= 0)
			return new String[0];
		long[] times = this.getModificationTimes(keys);
		int numToGet = Math.min(numTargets, keys.length);
		String[] toReturn = new String[numToGet];
		for (int toGet = 0; toGet < numToGet; toGet++)
			toReturn[toGet] = findAndNullOldest(keys, times);
		return toReturn;
	}
	
	/**
	 * Pulls out the X newest members of the given cache.
	 * 
	 * @param numTargets
	 *            the number of entries you want
	 * @return The newest entries in the cache, according to Last Date Accessed
	 */
	public synchronized String[] findNewestMembers(int numTargets)
	{
		if (numTargets <= 0)
			return new String[0];
		String[] keys = getKeys();
		long[] times = this.getModificationTimes(keys);
		int numToGet = Math.min(numTargets, keys.length);
		String[] toReturn = new String[numToGet];
		for (int toGet = 0; toGet < numToGet; toGet++)
			toReturn[toGet] = findAndNullNewest(keys, times);
		return toReturn;
	}

	/**
	 * Efficient, single pass method for getting the most recently accessed items
	 * 
	 * @param keys
	 *            The keys of the cache items
	 * @param times
	 *            the modification times of the caches items
	 * @return the youngest items in the cache
	 */
	private static String findAndNullNewest(String[] keys, long[] times)
	{
		// -1 marks "no candidate yet"; on ties the earlier index wins, since only a strictly
		// greater time replaces it.
		long newest = -1L;
		int newestIndex = -1;

		// find next largest:
		for (int key = 0; key < keys.length; key++)
			if (keys[key] != null && (times[key] > newest || newest == -1L))
			{
				newestIndex = key;
				newest = times[newestIndex];
			}

		// sanity check:
		if (newestIndex < 0 || newestIndex > keys.length)
		{
			PyxisLog.e("Pyxis", "Error finding oldest entry, bad entry found");
			newestIndex = 0;
			newest = times[0];
		}

		// null out the existing value, so we can do this increasingly without sorting.
		String toReturn = keys[newestIndex];
		keys[newestIndex] = null;

		return toReturn;
	}

	/**
	 * Efficient, single pass method for getting the least recently accessed items
	 * 
	 * @param keys
	 *            The keys of the cache items
	 * @param times
	 *            the modification times of the caches items
	 * @return the oldest items in the cache
	 */
	private static String findAndNullOldest(String[] keys, long[] times)
	{
		// -1 marks "no candidate yet"; on ties the earlier index wins, since only a strictly
		// smaller time replaces it.
		long oldest = -1L;
		int oldestIndex = -1;

		// find next smallest:
		for (int key = 0; key < keys.length; key++)
			if (keys[key] != null && (times[key] < oldest || oldest == -1L))
			{
				oldestIndex = key;
				oldest = times[oldestIndex];
			}

		// sanity check:
		if (oldestIndex < 0 || oldestIndex > keys.length)
		{
			PyxisLog.e("Pyxis", "Error finding oldest entry, bad entry found");
			oldestIndex = 0;
			oldest = times[0];
		}

		// null out the existing value, so we can do this increasingly without sorting.
		String toReturn = keys[oldestIndex];
		keys[oldestIndex] = null;

		return toReturn;
	}

	@SuppressWarnings("unchecked")
	@Override
	public E remove(String id)
	{
		// Listeners fire only if the key was present.
		AccessInfoCacheItem<E> result = myStore.remove(id);
		E object = null;
		if (result != null)
		{
			onCacheChanged();
			object = result.getObject();
		}
		return object;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Vector<E> getAll()
	{
		// Collects the objects in key-set order; null wrappers are skipped.
		Vector<E> myObjects = new Vector<E>(this.myStore.size());
		AccessInfoCacheItem<E> myObj;
		for (String s : myStore.keySet())
		{
			myObj = this.myStore.get(s);
			if (myObj != null)
				myObjects.add(myObj.getObject());
		}
		return myObjects;
	}

	@Override
	public void removeNoGet(String id)
	{
		this.remove(id);
	}
	
	/**
	 * @return the myMaxAge
	 */
	@Override
	public int getMaxAge()
	{
		return this.myMaxAge;
	}

	/**
	 * @param myMaxAge
	 *            the myMaxAge to set
	 */
	@Override
	public void setMaxAge(int myMaxAge)
	{
		this.myMaxAge = myMaxAge;
	}

	/**
	 * @return the isRefresh
	 */
	@Override
	public boolean isRefresh()
	{
		return this.isRefresh;
	}

	/**
	 * @param isRefresh
	 *            the isRefresh to set
	 */
	@Override
	public void setRefresh(boolean isRefresh)
	{
		this.isRefresh = isRefresh;
	}

	public void addChangeListener(ICacheChangedListener listener) {
		// Duplicate registrations are ignored, so each listener is called once per change.
		if (!this.listeners.contains(listener))
			this.listeners.add(listener);
	}

	public void removeChangeListener(ICacheChangedListener listener) {
		if (this.listeners.contains(listener))
			this.listeners.remove(listener);
	}
	
	public void clearChangeListeners()
	{
		this.listeners.clear();
	}
	
	protected void onCacheChanged()
	{
		// Listeners are called in registration order, on the thread that changed the cache.
		for (int i = 0; i < listeners.size(); i++)
			listeners.get(i).onCacheChanged();
	}
}
