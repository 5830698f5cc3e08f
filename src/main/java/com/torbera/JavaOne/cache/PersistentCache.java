package com.torbera.JavaOne.cache;

import com.torbera.JavaOne.util.PyxisLog;

/**
 * Class representing cached data that gets a persistent store.
 * This is handled via a file archive.
 * Todo:How this filesystem storage works-- and the ordering
 * Note that this class is not currently "aware" of the android context
 *
 * This class is not thread safe for FS access.  It can be made thread safe using synchronized access to the cache, but that has not been done.
 *
 */
public class PersistentCache<E extends Cacheable> extends CacheBase<E> implements IPersistableCache<E>{
   private static final long serialVersionUID = -3921390614487037946L;

   /**
    * Holds the flag given to the file map; it cannot change after construction.
    */
   private boolean isEncrypted;

   /**
    * Persistent constructor, takes in all params as a cacheBase does
    * and stores items unencrypted in a persistent filesystem map.
    *
    * @param id
    * @param maxSize
    * @param lifetime
    * @param isAutoRefresh
    */
   public PersistentCache(String id, int maxSize, int lifetime, boolean isAutoRefresh)
   {
      super(id,maxSize,lifetime,isAutoRefresh);
      Initialize(false);
   
   }
   
   /**
    * Same but allows for differentiation on encryption of items
    * @param id
    * @param maxSize
    * @param lifetime
    * @param isAutoRefresh
    * @param encrypt
    */
   public PersistentCache(String id, int maxSize, int lifetime, boolean isAutoRefresh, boolean encrypt){
      super(id,maxSize,lifetime,isAutoRefresh);
      Initialize(encrypt);
   }
   
   private void Initialize(boolean encrypt)
   {
      // myCat becomes the directory name, so two persistent caches with the same category share
      // the same files.
      myStore = new FileSystemCacheMap<String, AccessInfoCacheItem<E>>(myCat, encrypt);  
      isEncrypted = encrypt;
   }

   /**
    * Gets the modification time for the file with name 'key'
    * will return 0 if this is not providing a file based store
    */
   @Override
   protected long getModificationTime(String key) {
      //Not the cleanest way to implement this, functionality might be better off in MAP as part of the base class functions/interface
      //but this is better than having CacheBase grow overall

      long modificationTime = 0;
      // Returns 0 instead of throwing when the store is not file-backed.
      if (myStore instanceof FileSystemCacheMap) {
         modificationTime = ((FileSystemCacheMap) myStore).getModificationTime(key);
      }
      else {
         PyxisLog.e("Pyxis", "Error, persistant map needs to use a cache based on FS");
      }

      return modificationTime;
   }

   /**
    * Nothing to do: each put has already written its own file.
    */
   public void persist(){
      //I'm not sure if we need anything here.  Initially I'm planning for all files to be already persisted
   }

   @Override
   public void removeNoGet(String id) {
      // Deletes the file without rebuilding the object. Other stores fall back to remove, which
      // reads the value first.
      if (myStore instanceof  FileSystemCacheMap) {
         ((FileSystemCacheMap) myStore).removeNoGet(id);
      }
      else {
         PyxisLog.e("Pyxis", "Error, persistant map needs to use a cache based on FS");
         remove(id);
      }
   }

   /**
    * return true if this cache is encrypted.
    *
    * @return
    */
   public boolean isEncrypted()
   {
      return isEncrypted;
   }
}
