package com.torbera.JavaOne.cache;

/**
 * Common interface for receiving changes from a cache.
 * Specific details about change left to implementing functions for the moment.  No need to add complexity unless the feature is needed, etc.
 */
public interface ICacheChangedListener {

   /**
    * Takes no arguments, so a listener must re-read the cache to learn what changed.
    */
   public void onCacheChanged();
}
