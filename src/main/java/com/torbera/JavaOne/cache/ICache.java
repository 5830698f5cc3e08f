package com.torbera.JavaOne.cache;

import java.util.Set;
import java.util.Vector;

/**
 * Generic template interface for a cache.  Categories are made at cache creation time.
 * requires serializable cacheable items.
 */
public interface ICache<E extends Cacheable> extends Cacheable {

    /**
    * Returns the maximum number of elements this cache will contain.
    *
    * @return
    */
    public int getMaxSize();

    /**
     * Returns the age at which cache items will expire.
     * @return
     */
    public int getMaxAge();

   /**
    * Sets the maximum number of elements this cache will contain.
    * This will not change old cached items.  If the cache is over max size
    * or max age, it will clean up the next time anything is added to the cache
    *
    * @param maxSize
    */
    public void setMaxSize(int maxSize);


   /**
    * Sets the value of max age for the cache.  This will not force the cache
    * to "clean up" nor will it change already cached items.  If the cache is over
    * max size or over max age the cache will clean up the next time anything is added
    * to the cache
    *
    * @param maxAge in minutes for the cache.
    */
    public void setMaxAge(int maxAge);

    /**
    *Sets whether or not new copies of existing elements are retrieved such that subsequent gets will return
    *multiple instances of the element.  Changing this will remove all current items in the cache
    *so it is recommended this is set at cache creation time.
    *
    *@param isRefresh
    */
    public void setRefresh(boolean isRefresh);


   /**
    * Returns true if returned objects are copies, false otherwise.
    * @return
    */
   public boolean isRefresh();

   /**
    * Adds the item to the cache.
    * @param toAdd
    * @return the item that was added
    */
   public E put(E toAdd);

   /**
    * Retrieves the Android Cache cat of this cache.
    *
    * @return
    */
   public String getCacheCategory();

   /**
    * Retrieves the item with the requested id, or null if it is not found.
    *
    * @param id
    * @return
    */
   public E get(String id);

   /**
    * Removes the cached item with the requested id.  if not found nothing is done.
    * @param id
    * @return
    */
   public E remove(String id);

   /**
    * Removes an element from the store without returning that element.  If that element does not
    * exist nothing happens.  The tricky part here is that it does not return the element, while this
    * is different from remove() we want it to be this way.  Assumptions are that we might use this
    * when the number of elements we have is very large.
    *
    * @param id
    */
   public void removeNoGet(final String id);

   /**
    * Removes all items in the cache.
    */
   public void removeAll();

   /**
    * Returns the string description
    */
   public String toString();

   /**
    * Returns true if this cache contains that element, false otherwise
    * @param id
    * @return
    */
   public boolean contains(String id);

   /**
    * Returns a vector of all the elements in the cache at the time it was called.
    * will return the data in the same order every time.
    *
    * The best way to implement this generically should probably be to return an Array of type Class_info<E> (whatever that may be)
    * some kind of object that wraps the access time & object;  We need something like this to handle cache items expiring and all
    * not create a mspManager variation.
    *
    * But Vector seems to be a good easy way to handle this all just as
    * @return
    */
   public Vector<E> getAll();



   /**
    * Deletes all elements from this cache with access time less than that given as input.  All deleted elements are returned by the cache.  If none are deleted, an empty vector is returned.
    * @param time the time, in milliseconds, to delete from.  All elements whose last access time is
    * less than this will be deleted.
    *
    * @see java.lang.System.currentTimeMillis()
    *
    * @return the elements that were removed.  if none are removed an empty vector will be returned.
    */
   public Vector<E> deleteOlderThan(long time );


   /**
    * Returns the set of all identifiers in the keyset
    */
   public Set<String> getKeySet();

   /**
    * Returns number elements in the cache
    */
   public int size();
}
