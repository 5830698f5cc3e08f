package com.torbera.JavaOne.cache;

import com.torbera.JavaOne.util.PyxisLog;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache that combines an in memory cache and a persistent store
 *
 * The goal of this cache is to make it as easy as possible to have items efficiently cached to FS & persistent between
 * executions.  An additional goal is to keep recent and 'important' items in memory to improve the performance.
 *
 * The goal with this it to provide a simple "automagical" persistent cache to our system.
 *
 * Future Options:  Move to persist every change?  Persist on change [though this may adversely impact performance].
 *
 */
public class HybridPersistentCache<E extends Cacheable> extends CacheBase<E> implements IPersistableCache<E> {
   private static final long serialVersionUID = 445929923786623238L;

   /**
    * myStore holds up to myMemorySize items in memory. myPersistedStore is the file-backed map,
    * limited to myMaxSize.
    */
   private PersistentCache<E> myPersistentCache;
   private Map<String, AccessInfoCacheItem<E>> myPersistedStore;
   private int myMemorySize;


   /**
    * Hybrid Cache---simplest constructor automatically uses a ConcurrentHashMap for In Memory storage
    * @param id
    * @param maxSize
    * @param maxAge
    * @param isAutoRefresh
    *
    */
   public HybridPersistentCache(String id, int maxSize, int maxAge, boolean isAutoRefresh) {
      super(id, maxSize, maxAge, isAutoRefresh);
      // Memory holds as many items as disk.
      Initialize(maxSize,false); //default back to maxsize for memory store
   }

   /**
    * Hybrid Cache---simple constructor uses concurrent hashmap for In Memory storage
    * @param id
    * @param maxSize
    * @param maxAge
    * @param isAutoRefresh
    *
    */
   public HybridPersistentCache(String id, int maxSize, int memSize, int maxAge, boolean isAutoRefresh) {
      super(id, maxSize, maxAge, isAutoRefresh);
      Initialize(memSize, false); //TODO: turn on encryption here [need to see how slow this is on device]
   }

   /**
    * Hybrid Cache---simple constructor uses concurrent hashmap for In Memory storage
    * @param id
    * @param maxSize
    * @param maxAge
    * @param isAutoRefresh
    * @param encrypt -- encrypt persistent store
    *
    */
   public HybridPersistentCache(String id, int maxSize, int memSize, int maxAge, boolean isAutoRefresh, boolean encrypt) {
      super(id, maxSize, maxAge, isAutoRefresh);
      Initialize(memSize, encrypt); 
   }


   /**
    * sets up the "internals" of this cache
    * @param memSize
    * @param encrypt -- if true encrypt all items in the persistent store
    */
   private void Initialize(int memSize, boolean encrypt) {
      myPersistentCache = new PersistentCache<E>(myCat, myMaxSize, myMaxAge, isRefresh, encrypt);
      // Shares the persistent cache's file map, so prune and get read and delete files directly.
      myPersistedStore = myPersistentCache.myStore;
      myStore = new ConcurrentHashMap<String, AccessInfoCacheItem<E>> (memSize,ThreadSafeCache.INIT_LOAD_FACTOR, ThreadSafeCache.INIT_CONCURRENT_LEVEL);
      myMemorySize = memSize;
   }

   @Override
   public boolean contains(String id) {
      // Memory is checked first so the disk is read only on a miss.
      return super.contains(id) || myPersistentCache.contains(id);
   }

   /**
    * Gets the object with the requested id, or null if none found
    */
   synchronized public E get(String id) {
      // The size is taken first so onCacheChanged fires only when the memory tier's count changes.
      int originalSize = myStore.size();

      AccessInfoCacheItem<E> cacheItem;
      if (myStore.containsKey(id)) {
         cacheItem = myStore.get(id);

         if (cacheItem != null) {
            return cacheItem.getObject();
         }
      }

      // Not found in memory, look on disk
      cacheItem = myPersistedStore.get(id);

      if (cacheItem != null) {
         // The item is touched before it enters memory and prune runs.
         cacheItem.touch();
         // Memory holds the copy rebuilt from disk, so later changes to it are not written back.
         myStore.put(id, cacheItem);
         prune();
      }

      if (originalSize != myStore.size()) {
         onCacheChanged(); //todo: fire with appropriate arguments 
      }

      return (cacheItem == null) ? null : cacheItem.getObject();
   }


   @Override
   public Vector<E> getAll() {
      return super.getAll();
   }

   /**
    * Returns the key set of all the elements this cache contains
    */
   public Set<String> getKeySet() {
      Set<String> memStrs = myStore.keySet();
      Set<String> fileStrs = myPersistedStore.keySet();

      Set<String> combined = new HashSet<String>(memStrs);
      combined.addAll(fileStrs);

      return combined;
   }

   /**
    * Removes the cache entry with the requested id.
    * return that entry if successful, if it was not found null is returned.
    */
   synchronized public E remove(String id) {
      //asymmetric, we're persisting back to the only file
      E toReturn = myPersistentCache.remove(id);
      // Disk is tried first; memory is always removed too, and its item is returned when disk returned nothing.
      E memReturn = super.remove(id);
      toReturn = (toReturn == null) ? memReturn : toReturn; //if id wasn't in the file we need to remove it from the master
      return toReturn;
   }



   /**
    * Removes all the cache entries;
    */
   synchronized public void removeAll() {
      super.removeAll();
      myPersistentCache.removeAll();
   }



   /**
    * Sets the maximum size of the cache
    * this will immediately resize the cache if it currently exceeds size after call completes.  This will result in old data removed
    */
   synchronized public void setMaxSize(int newMaxSize) {
      PyxisLog.d("Pyxis", "Resizing Hybrid Cache, old size was: " + myMaxSize + " on disk " + myMemorySize + " in memory");
      myMaxSize = newMaxSize;
      // E.g. maxSize 100 and memory 50: setting 30 makes memory 30, while setting 200 leaves
      // memory 50.
      myMemorySize = Math.min(myMaxSize, myMemorySize); //if we are shrinking memsize will shrink as well
      PyxisLog.d("Pyxis", "New size is: " + myMaxSize + " on disk " + myMemorySize + " in memory");
      prune();
   }

   /**
    * Returns how many elements exist in this cache
    */
   public int size() {
      return getKeySet().size();
   }


   /**
    * forces cache to conform to the appropriate size
    */
   @Override
   synchronized protected void prune() {
      // E.g. 60 in memory with a limit of 50: the 10 oldest leave memory only and stay on disk.
      int memItems = myStore.size();
      if (myMemorySize < memItems )
      {
         int numToGo = memItems - myMemorySize; //number we need to remove
         String [] toGo = findOldestMembers(numToGo, myStore.keySet().toArray(new String[memItems]));
         for (int i = 0; i < toGo.length; i++)
         {
            myStore.remove(toGo[i]);
         }
      }

      int diskItems = myPersistedStore.size();
      if (myMaxSize < diskItems )
      {
         // These removals delete the files through the shared map.
         int numToGo = diskItems - myMaxSize;
         String [] toGo = myPersistentCache.findOldestMembers(numToGo); //get all keys, in future more efficient way
         for (int i = 0; i < toGo.length; i ++)
         {
            myPersistedStore.remove(toGo[i]);
         }
      }

      //TODO: wrap around above if we create the 3-way thing
      if (memItems != myStore.size()) {
         onCacheChanged(); //todo: fire with appropriate arguments 
      }
   }

   @Override
   public E put(E toAdd) {
      E result;
      result = super.put(toAdd);
      // Every put writes a file before returning.
      myPersistentCache.put(toAdd); //there is an asymmetry here someplace i'm not handling
      return result;
   }

   @Override
   protected long getModificationTime(String key) {
      // Memory is preferred. An item only on disk uses its file time, which put set from the
      // item's modified time.
      return (myStore.containsKey(key)) ? super.getModificationTime(key) : myPersistentCache.getModificationTime(key);
   }

   @Override
   public void persist() {
      //bogus for now for Serializable

   }
}
