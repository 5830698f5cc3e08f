package com.torbera.JavaOne.cache;

/**
 * Interface for "overarching" persistent cache
 *
 * Initially these merely provide a signature on storing / retrieving to persistent storage.
 *
 * Long term we can use this interface for taking actions on where to persist items or how many
 * elements to try and persist.
 */

public interface IPersistableCache <E extends Cacheable> extends ICache<E>{

   /**
    * Stores contents of this cache to persistent storage
    */
   public void persist();
}
