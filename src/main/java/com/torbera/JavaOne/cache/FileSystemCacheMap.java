package com.torbera.JavaOne.cache;

import android.content.Context;

import com.torbera.JavaOne.common.Device;
import com.torbera.JavaOne.controller.AppController;
import com.torbera.JavaOne.util.Profiler;
import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.util.mpCrypto;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

/**
 * Cache implementation that is based entirely on the file system for storage
 * The paradigm is to serialize any Cacheable object to a file in a given directory.
 * The key elements of the map are file names.
 *
 * Note that access to this map won't return a "live" version" of anything, only serialized versions.
 * Put() will create a serialized version, get() will rebuild an object from serialized.
 *
 * this map is designed to be used for a persistent cache and is use by default for such.
 *
 * Concurrency notes:  the map methods are synchronized on this instance, but exceptions resulting from
 * multiple threads or processes interacting with the file system are possible.
 */
public class FileSystemCacheMap<K, V extends Serializable> implements Map<String, V>, Serializable {
   private static final long serialVersionUID = 1491827696313247054L;

   /**
    * Accepts only a name equal to fileName, and a null fileName accepts nothing. The one instance
    * is reused and renamed before each lookup, so setFileName and the following list call must run
    * under this map's lock.
    */
   private class ExactFileNameMatcher implements FilenameFilter, Serializable {
      private static final long serialVersionUID = -5128529865104272994L;

      private String fileName = null;

      public ExactFileNameMatcher(String input) {
         fileName = input;
      }

      public boolean accept(File dir, String name) {
         return fileName != null && fileName.equals(name);
      }

      public void setFileName(String fileName) {
         this.fileName = fileName;
      }
   }

   private File myDir;
   /**
    * Transient, like myCrypto, because readObject rebuilds it. myCrypto is rebuilt from the
    * current device's id.
    */
   private transient ExactFileNameMatcher myFNFilter;
   private final String myDirBase;
   private final boolean myIsEncrypt;
   private transient mpCrypto myCrypto;

   private static final char myPathSeperator = '/';

   /**
    * creates a cache of given dir base.
    * will attempt to create directory as {app cache dir}/{dirBase}
    * if can't create that will use {app cache dir}
    *
    * App cache dir is a dir used by android that doesn't get included in backups.
    * @param dirBase string, convention is that this is the "category" of the cache.
    */
   public FileSystemCacheMap(String dirBase, boolean isEncrypt) {
      myDirBase = dirBase;
      // This starting name is overwritten in containsKey before every use.
      myFNFilter = new ExactFileNameMatcher(dirBase);
      myIsEncrypt = isEncrypt;
      Context context = AppController.getAppContext();
      myCrypto = null;
      if (myIsEncrypt) {
         myCrypto = new mpCrypto(Device.getInstance().getDeviceId());
      }
      setupMyDir(context);
   }

   private void setupMyDir(Context context) {
      File cacheDir = context.getCacheDir();
      // The directory is {app cache dir}/{dirBase}. Only an exception falls back to cacheDir;
      // mkdirs returning false keeps the subdirectory path.
      String dirname = cacheDir.getPath() + "/" + myDirBase;
      File dirToUse;
      try {
         dirToUse = new File(dirname);
         dirToUse.mkdirs();
      } catch (Exception e) {
         PyxisLog.e("Pyxis", e.getMessage());
         PyxisLog.e("Pyxis","Error creating / updating:" + dirname + " falling back to cacheBase" );
         dirToUse = cacheDir;
      }
      myDir = dirToUse;
   }

   @SuppressWarnings("unused")
   private boolean stateIsOk() {
      if (myDir == null) return false;
      return myDir.exists() && myDir.isDirectory() && myDir.canRead() && myDir.canWrite();
   }

   @SuppressWarnings("unused")
   private boolean tryFixState() {
      // Only a missing directory is re-created. One that exists but cannot be read or written
      // stays failed.
      if (myDir == null || !myDir.exists()) { //if dir doesn't exist even try to create it
         PyxisLog.w("Pyxis", "Persistant Cache in invalid state, attempting to recover");
         setupMyDir(AppController.getAppContext());
      }

      return stateIsOk();
   }

   private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
      in.defaultReadObject();
      // Must follow defaultReadObject, because myDir is null until then.
      myDir.mkdirs(); //this object may have been deserialized on a different device, we want to rebuild directory
      myFNFilter = new ExactFileNameMatcher(myDirBase);
      if (myIsEncrypt) {
         myCrypto = new mpCrypto(Device.getInstance().getDeviceId());
      }
   }

   @SuppressWarnings("unused")
   private boolean checkAndFix() {
      boolean ok = true;
      if (!stateIsOk())
      {
         ok = tryFixState();
      }
      if (!ok)
      {
         PyxisLog.e("Pyxis","Unrecoverable Persistant Cache Problem");
      }
      return ok;
   }

   @SuppressWarnings("unused")
   private String formFileName(Object o) {
      return formFileName(o.toString());
   }

   /**
    * Keys are used as raw file names, e.g. dir ".../cache/images" and key "a1" give
    * ".../cache/images/a1".
    */
   private String formFileName(String file) {
      return myDir.getPath() + myPathSeperator + file;
   }

   public synchronized void clear() {
      if (!checkAndFix())
      {
         return;
      }

      //TODO: consider adding a safety where the FNOM is set to a file I don't want to delete... needs to be done all over these classes, so we don't delete somthing like classes.7z
      String [] myFilenames = myDir.list();
      // list() returns null when the directory cannot be read.
      if (myFilenames == null) {
         return;
      }


      for (int i = 0; i < myFilenames.length; i++){
         try
         {
            File myFile = new File(formFileName(myFilenames[i]));
            myFile.delete();
         }
         catch (SecurityException e)
         {
            PyxisLog.e("Pyxis", "Permissions error deleting file, skipping: " + myFilenames[i]);
         }
         catch (Exception e)
         {
            //we're intentionally catching broader than this because we don't want this system to lock up without our knowledge over an unexpected case, we always want to make some degree of progress clearing
            PyxisLog.e("Pyxis", "Unknown error deleting file, skipping: " + myFilenames[i], e);
         }
      }

      // Removes the now empty directory; the next checkAndFix re-creates it through tryFixState.
      if (myDir.list().length == 0) { //delete directory if empty
         myDir.delete();
      }
   }

   public synchronized boolean containsKey(Object key) {
      if (!checkAndFix()) return false;

      // Matches the key's toString against the directory's names, so a null key throws here.
      myFNFilter.setFileName(key.toString());
      String [] matching = myDir.list(myFNFilter);
      return (matching == null) ? false : matching.length > 0;
   }

   /**
    * Returns 0 when no file exists. No checkAndFix is done here.
    */
   public synchronized long getModificationTime(String key) {
      String fileName = formFileName(key);
      File myFile = new File(fileName);

      return myFile.exists() ? myFile.lastModified() : 0 ;
   }

   public synchronized boolean containsValue(Object value) {
      //TODO: might be able to implement, but this might be very slow.
      //not sure if there is a practical need for this
      return false;
   }

   public synchronized Set<Entry<String, V>> entrySet() {
      //TODO: might be able to implement, but this might be very slow.
      //not sure if there is a practical need for this
      return null;
   }

   @SuppressWarnings("unchecked")
   public synchronized V get(Object key) {
      if (!checkAndFix()) {
         return null;
      }

      // Re-enters this instance's lock, which Java allows for synchronized methods.
      if (!containsKey(key)) {
         return null;
      }

      V toReturn = null;

      try
      {
         final InputStream file = new FileInputStream(formFileName(key));
         final InputStream buffer = new BufferedInputStream(file);
         final ObjectInput input;
         // The stream layers must mirror put: buffer, then cipher, then object stream. An item
         // written with another encrypt setting or device key cannot be read; it lands in one of
         // the catches below and null is returned.
         try {
            if (myCrypto != null && myIsEncrypt) {
               CipherInputStream cis = new CipherInputStream(buffer,myCrypto.getDecryptor());
               input = new ObjectInputStream(cis);
            }
            else {
               input = new ObjectInputStream (buffer);
            }
         } catch (IOException | RuntimeException e) {
            // Closing the buffer also closes the file stream under it.
            buffer.close();
            throw e;
         }
         try
         {
            Object obj  = input.readObject();
            // Unchecked cast: a stored object of another type fails at the caller, not here.
            toReturn = (V) obj;
         } 
         finally
         {
            // Closing the object stream also closes the cipher, buffer and file streams under it.
            input.close();
         }
      }
      catch(ClassNotFoundException ex)
      {
         PyxisLog.d("Pyxis", "Cannot restore serialized object. Class not found.");
      }
      catch(FileNotFoundException ex){
         //another thread might have deleted it or we are out of date and processing (or competing) with another thread
         PyxisLog.w("Pyxis", "File not found during cache get.");
      }
      catch (ObjectStreamException e) {
         PyxisLog.w("Pyxis", e);
      }
      catch (IOException e) {
         PyxisLog.w("Pyxis", "IO Exception Reading Cache:  File may be corrupted or empty" + e);
      }

      return toReturn;
   }

   public synchronized boolean isEmpty() {
      return (!checkAndFix()) ? true : size() == 0;
   }

   /**
    * Empty files, such as those left by a failed write, are left out. The returned set is a new
    * snapshot, so changing it never touches the disk.
    */
   public synchronized Set<String> keySet() {
      if (!checkAndFix()) return null;

      Set<String> myStrings;
      String [] matching = myDir.list();
      if (matching != null) {
         myStrings = new HashSet<String>(matching.length);
         for (int s = 0, size = matching.length; s < size; s++) {
            //don't include empty files in key set
            //this won't guarantee 100% that we don't have corrupted objects but it is good enough for now
            //to detect write corruption
            //TODO: consider some kind of hashing mechanism to have this be a little more robust
            if (new File(formFileName(matching[s])).length() > 0) {
               myStrings.add(matching[s]);
            }
         }
      }
      else {
         myStrings = new HashSet<String>(1);
      }
      return myStrings;
   }

   /**
    * Always returns null, never the value being replaced.
    */
   public synchronized V put(String key, V value) {
      if (!checkAndFix()) {
         return null;
      }
      if (value == null) {
         PyxisLog.e("Pyxis","Cache put called with null argument");
         return null;
      }

      FileOutputStream outStream = null;
      ObjectOutputStream output = null;
      // Opening the stream truncates any existing file, so a failed write leaves an empty or
      // partial file in place of the old item.
      File file = new File(formFileName(key));
      Profiler myProfiler = new Profiler();
      myProfiler.start("WritingOut");

      try {
         outStream = new FileOutputStream(file);

          OutputStream buffer = new BufferedOutputStream( outStream);

          // The cipher sits between the buffer and the object stream, the same order get reads in.
          if (myCrypto != null && myIsEncrypt) {
             CipherOutputStream cipherOutput = new CipherOutputStream(buffer, myCrypto.getEncryptor());
             //write the serialized object to the encrypted file
             output = new ObjectOutputStream(cipherOutput);
          }
          else {
             output = new  ObjectOutputStream( buffer );
          }
          output.writeObject( value );


      } catch (FileNotFoundException e) {
         PyxisLog.e("Pyxis", "Error opening output stream", e);
      } catch (IOException e)
      {
         PyxisLog.e("Pyxis", "Serialziation error, failed to write:", e);
         file.delete(); //delete file if we can't write it properly
      }
      finally
      {
         try
         {
            // Closing the object stream flushes the cipher's final block. Without the close, the
            // file is left incomplete.
            if (output != null) {
                output.flush();
               output.close();
            }
            if (outStream != null) {
               outStream.flush();
               outStream.close();
            }

            myProfiler.stop("WritingOut");
            myProfiler.logAllStats();

            // Runs after the streams are closed, because writing would otherwise overwrite this
            // time. The file time then matches the item's own modified time for
            // getModificationTime.
            if (value instanceof AccessInfoCacheItem) {
               AccessInfoCacheItem valueAsAICI = (AccessInfoCacheItem) value;
               file.setLastModified(valueAsAICI.getModifiedTime());
            }
         }
         catch(IOException ex){
            PyxisLog.e("Pyxis", "Error closing output stream", ex);
         }
      }

      return null;
   }

   public synchronized void putAll(Map<? extends String, ? extends V> map) {
      if (!checkAndFix()) return;

      if (map != null) {
         for (String s : map.keySet()) {
            put(s,map.get(s));
         }
      }
   }

   public synchronized V remove(Object key) {
      if (!checkAndFix()) return null;

      // The value is read before the file is deleted so it can be returned.
      if (containsKey(key)) {
         V toReturn = get(key);
         File file = new File(formFileName(key.toString()));
         if (!file.delete())
         {
            PyxisLog.w("Pyxis", "Warning--could not delete cache item:" + key);
         }
         return toReturn;
      }
      return null;
   }

   /**
    * Not synchronized and does no checkAndFix. A missing file is ignored.
    */
   public void removeNoGet(String id) {
      File file = new File(formFileName(id));
      file.delete();
   }


   /**
    * how many items in this map
    * counts only non-empty files and directories inside the root directory.
    */
   public synchronized int size() {
      // Lists the directory and checks the length of every file, so the cost grows with the number
      // of items.
      return (!checkAndFix()) ? 0 : keySet().size();
   }

   /**
    * Returns all values in the store.
    * WARNING--this WILL cause much file IO, and serialization
    * and all objects retrieved will be rebuilt.
    *
    * The objects returned will NOT be live versions, so any changes
    * to them will not be persisted.
    */
   public synchronized Collection<V> values() {
      if (!checkAndFix()) return null;

      // FUTURE: We need a hashCode/equals method on any V that is a Cacheable

      ArrayList<V> result = new ArrayList<V>();
      // Each value is rebuilt from disk. A key whose read fails adds null.
      for (String k : keySet()) {
         result.add(get(k));
      }

      return result;
   }


   /**
    * Returns the name of this cache item.
    * @return
    */
   public synchronized String getMyDirBase() {
      return myDirBase;
   }



}
