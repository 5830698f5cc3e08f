/*
 * Gives CacheBase an in-memory ConcurrentHashMap store; each constructor passes its settings to
 * CacheBase first, then Initialize builds the map from them.
 */
package com.torbera.JavaOne.cache;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

public class ThreadSafeCache<E extends Cacheable> extends CacheBase<E> implements Serializable{

   /**
    * HybridPersistentCache reuses these two constants for its own memory map.
    */
   public static final int INIT_CONCURRENT_LEVEL = 4; //default
   public static final float INIT_LOAD_FACTOR = 0.75f;

   private static final long serialVersionUID = 5188868822806073997L;

   public ThreadSafeCache(String cacheCategory) {
      // Defaults to max size 100, lifetime 1 and no auto refresh.
      super(cacheCategory, 100, 1, false);
      Initialize();
   }

   public ThreadSafeCache(String cacheCategory, int size) {
      super(cacheCategory, size, 1, false);
      Initialize();
   }

   public ThreadSafeCache(String id, int maxSize, int cacheItemLifetime, boolean isAutoRefresh) {
      super(id,maxSize,cacheItemLifetime,isAutoRefresh);
      Initialize();
   }


   private void Initialize() {
      // Uses myMaxSize as initial capacity, so it must run after the super constructor has set it.
      myStore = new ConcurrentHashMap<String, AccessInfoCacheItem<E>>(myMaxSize, INIT_LOAD_FACTOR, INIT_CONCURRENT_LEVEL); //TODO: look at best load "load" and "concurrency level" for this guy
   }
}
