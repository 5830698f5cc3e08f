package com.torbera.JavaOne.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Debug;

import com.torbera.JavaOne.common.User;
import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.AppProperty;
import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.controller.AppController;
import com.torbera.JavaOne.data.AsyncImageResponse;
import com.torbera.JavaOne.data.DataServerRequest;
import com.torbera.JavaOne.data.DataServerResponse;
import com.torbera.JavaOne.data.LoginResponse;
import com.torbera.JavaOne.data.MessageEnvelope;
import com.torbera.JavaOne.util.Profiler;
import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.util.Utilities;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * DSResponseCache - manages the app's DataServer request/response caches (per screen and for local authentication),
 * the separate cache used for storing AsyncImage data, and the set of content-authenticated screens.
 *
 * Screen caches are created on demand, using the cache settings of the screen's configuration where available.
 */
public class DSResponseCacheManager {

    private static final String MAIN_CACHE = "#DSRCache#";
    private static final String IMAGE_CACHE = "#ImageCache#";

    private static DSResponseCacheManager mySelf = null;
    private static ThreadSafeCache<CacheBase<DataServerResponse>> myCaches;
    private static ThreadSafeCache<DataServerResponse> myImageCache;
    private static FileSystemCacheMap<String, ContentAuthScreen> myAuthenticatedScreens;
    private static Profiler myProfiler; //Used for timing cache operations

    static final String AUTHENSCREENS = "AUTHSCREENS";
    static final int LIFETIME_DEFAULT = 1;  //Amount of time to retain data
    static final int SIZE_DEFAULT = 5;  //Total number of transactions to store
    static final boolean AUTO_REFRESH_DEFAULT = false;
    static final boolean PERSIST_DEFAULT = false;
    static final boolean ENCRYPT_DEFAULT = false;
    private static final int IMAGE_CACHE_DEFAULT = 30;
    private static final int IMAGE_MODE_DEFAULT = 1; //1 = cache enabled / 0 = no cache
    private static final int MEMORY_MANAGER_TIMER = 2; //seconds between memory manager runs.
    private String localAuthCacheKey = null; //key used for LocalAuth cache

    /**
     * singleton - no public constructor.
     *
     * Creates the map of screen caches, the image cache and the authenticated screen map, and schedules the
     * memory manager task.
     */
    private DSResponseCacheManager()
    {
        //Authenticated screens are stored without encryption
        myCaches = new ThreadSafeCache<CacheBase<DataServerResponse>>(MAIN_CACHE);
        myImageCache = new ThreadSafeCache<DataServerResponse>(IMAGE_CACHE);
        // false turns off encryption for the stored authenticated screens.
        myAuthenticatedScreens = new FileSystemCacheMap<>(AUTHENSCREENS, false);
        myProfiler = new Profiler();
        // The memory check starts at once and repeats every MEMORY_MANAGER_TIMER seconds for the
        // life of the executor. Nothing here cancels it.
        AppController.getPublicScheduledExecutor().scheduleAtFixedRate(new MemoryManagerTask(), 0L, (long) MEMORY_MANAGER_TIMER, TimeUnit.SECONDS);
        this.Init();
    }

    public static DSResponseCacheManager Instance()
    {
    	// The first call builds the caches, starts the memory task and sizes the image cache
    	// through Init.
    	if (mySelf == null)
    	{
    		mySelf = new DSResponseCacheManager();
    	}
        return mySelf;
    }

    public boolean registerCache(CacheBase<DataServerResponse> cache)
    {
        boolean result = false;
        if (cache == null || cache.getCacheKey() == null)
        {
            PyxisLog.e("Pyxis", "Register Cache called with null input.  Not adding");
            result = false;
        }
        else
        {
            // This is true only when put returns null. A cache already under the key is replaced
            // but reported as false.
            result = myCaches.put(cache) == null;
        }
        return result;
    }

    /**
     * Returns the Screen specific cache, creating it if necessary.
     * @param cacheId - the cache key for the cache to retrieve.
     * @param type - request type to allow for LocalAuth handling
     * @return the cache, or null if it could not be created
     */
    private ICache<DataServerResponse> getOrCreateCache(String cacheId, Enums.ERequestType type)
    {
        CacheBase<DataServerResponse> toReturn = myCaches.get(cacheId);
        if (toReturn == null)
        {
            if (type == Enums.ERequestType.LOGIN) {
                toReturn = createCacheForLocalAuth(cacheId);
            } else {
                toReturn = createCacheForScreen(cacheId);
            }
        }
        return toReturn;
    }

    private CacheBase<DataServerResponse> createCacheForLocalAuth(String id)
    {
        // Recording the id lets clearDataCache and isLocalAuthCache treat this cache as the local
        // auth cache. A later LOGIN with another id replaces the recorded key.
        localAuthCacheKey = id;
        // This cache holds a single entry, is always encrypted and never auto-refreshes.
        int maxSize = 1;
        int cacheItemLifetime = DBConfig.getInstance().getAppPropertyInt(132);
        boolean isAutoRefresh = false, encrypt = true;
        CacheBase<DataServerResponse> toReturn = new PersistentCache<>(
                id, maxSize, cacheItemLifetime, isAutoRefresh, encrypt);
        PyxisLog.d("Pyxis", "Registering Local Auth Persistant Cache.");
        registerCache(toReturn);
        return toReturn;
    }

    private CacheBase<DataServerResponse> createCacheForScreen(String id)
    {
        CacheBase<DataServerResponse> toReturn;
        boolean isPersist = false, encrypt, isAutoRefresh = false;
        // These match SIZE_DEFAULT and LIFETIME_DEFAULT and apply when the screen has no readable
        // config.
        int maxSize = SIZE_DEFAULT, cacheItemLifetime = LIFETIME_DEFAULT;

        // Only numeric ids can be screen caches. Any other id yields null and is not registered.
        if (Utilities.isInt(id))
        {
            Screen screenConfig = null;
            try
            {
                screenConfig = DBConfig.getInstance().getScreenConfig(Utilities.IntValue(id));
            } catch (Exception e){//in case no config

            }

            // The encryption setting is app-wide, not per screen.
            if (DBConfig.getInstance().getAppPropertyInt(AppProperty.ENCRYPT_DATA) > 0)
            {
                encrypt = true;
            }
            else
            {
                encrypt = false;
            }

            if (screenConfig != null) {
                maxSize = screenConfig.getCacheDepth();
                cacheItemLifetime = screenConfig.getCacheAge();
                isPersist = screenConfig.isPersistCache();
                isAutoRefresh = screenConfig.isCacheRefresh();
            }
            if (isPersist)
            {
                // The depth is passed as both size arguments.
                toReturn = new HybridPersistentCache<DataServerResponse>(
                        id, maxSize, maxSize, cacheItemLifetime, isAutoRefresh, encrypt);
                PyxisLog.d("Pyxis", "Registering New Persistant Cache With id: " + toReturn.getCacheKey() + ", encryption = " + encrypt);
            }
            else
            {
                toReturn = new ThreadSafeCache<DataServerResponse>(id, maxSize, cacheItemLifetime, isAutoRefresh);
                PyxisLog.d("Pyxis", "Registering New Transient Cache With id: " + toReturn.getCacheKey());
            }
            registerCache(toReturn);
        }
        else
        {
            toReturn = null;
            PyxisLog.w("Pyxis", "Tried to create a cache but don't know parameters: " + id);
        }
        return toReturn;
    }


    public boolean deregisterCache(String cacheId)
    {
        // This only persists a persistable cache. It leaves the cache registered and always
        // returns true.
        ICache<DataServerResponse> toRemove = getCache(cacheId);
        if (toRemove != null && toRemove instanceof IPersistableCache)
        {
            ((IPersistableCache) toRemove).persist();
        }
        return true;
    }

    /**
     * Gets the registered cache with the given id.
     * @param cacheId - id of the cache
     * @return the cache, or null if none is registered
     */
    ICache<DataServerResponse> getCache(String cacheId)
    {
        ICache<DataServerResponse> cachedObj = null;
        // Unlike getOrCreateCache, this never creates a cache.
        if (myCaches != null  && myCaches.contains(cacheId))
        {
            cachedObj = myCaches.get(cacheId);
        }
        return cachedObj;
    }


    /**
     *
     * Checks if the specified DataServer response exists in the cache.
     *
     * Returns the response if it is found in the cache.
     *
     * If not, a null is returned from this method and the calling function is responsible for
     * retrieving the data from the server.
     */
    public DataServerResponse getCachedResponse(String cacheId, Enums.ERequestType type, String cacheKey)
    {
        String operationId = "CacheGet:" + cacheKey;
        myProfiler.start(operationId);
        DataServerResponse toReturn = null;
        // Image lookups ignore cacheId and use cacheKey directly in the shared image cache.
        if (type == Enums.ERequestType.DIRECT) //Async Image
        {
            toReturn = myImageCache.get(cacheKey);
        }
        else  //MDM screens are all cached based on the screen ID
        {
            // A miss on an MDM or LOGIN request still creates and registers an empty cache as a
            // side effect.
            ICache<DataServerResponse> screenCache = getOrCreateCache(cacheId, type);
            if (screenCache != null)
            {
                toReturn = screenCache.get(cacheKey);
            }
        }
        myProfiler.stop(operationId);
        PyxisLog.d("Pyxis", "Response was in Cache? - " + (toReturn != null));
        myProfiler.logStats(operationId);

		return toReturn;
    }

    /**
     * Executes a simple image look-up using the message digest of the URL, which, in turn, looks up the response in the
     * image cache.
     * @param imageURL - URL of the AsyncImage request.
     * @return the cached response, if one exists
     */
    public DataServerResponse getCachedAsyncImage(String imageURL)
    {
        // The key is the URL's message hash, so the lookup hits only if the stored response is
        // keyed the same way.
        String hash = DataServerRequest.createMsgHash(imageURL);
        return myImageCache.get(hash);
    }

    /**
     *
     * Stores a response received from the server.  If the response should be kept based on the request's cache rules,
     * it is saved in the image cache (AsyncImage) or in the screen/local auth specific cache.
     *
     *  @param envelope - data server response envelope, including the request itself.
     *
     */
    public void addCacheResponse(MessageEnvelope envelope)
    {
        DataServerResponse response = envelope.getDataServerResponse();
        DataServerRequest request = envelope.getDataServerRequest();
        String operationId = "CachePut:" + request.getMessageDigest();
        myProfiler.start(operationId);
        if (shouldKeepCachedData(request))
        {
            Enums.ERequestType type = request.getRequestType();
            if (type == Enums.ERequestType.DIRECT)
            {
                //Grab the config to determine the cache mode, but if there's an error use the default mode.
                int imageCacheMode = IMAGE_MODE_DEFAULT;
                try
                {
                    imageCacheMode = DBConfig.getInstance().getAppPropertyInt(AppProperty.IMAGE_CACHING_MODE);
                }
                catch (Exception e)
                {
                    PyxisLog.w("Pyxis", "Bad config, could not get image cache mode, defaulting to:" + IMAGE_MODE_DEFAULT);
                }
                if (imageCacheMode > 0)
                {
                    myImageCache.put(response); //(AsyncImage)
                }

            }
            else if (type == Enums.ERequestType.MDM || type == Enums.ERequestType.LOGIN)
            {
                ICache<DataServerResponse> screenCache = getOrCreateCache(request.getScreenID(), request.getRequestType());
                if (screenCache != null)
                {
                    screenCache.put(response);
                }
                // A LOGIN response is cast to LoginResponse, so LOGIN requests must always carry
                // one. Logout responses are stored but do not mark the user as cached.
                if (type == Enums.ERequestType.LOGIN && !(((LoginResponse)response).isLogoutResponse()))
                {
                    User.userIsCachedForLocalAuth(true);
                }
            }
        }
        myProfiler.stop(operationId);
        PyxisLog.d("Pyxis", "Added response to Cache? - " + request.getMessageDigest() + ".");
        myProfiler.logStats(operationId);
    }

    /**
     * Determine if the request should be cached based on cache strategy.
     * @param dsr - request being examined
     * @return true if it should be cached, else false
     */
    private boolean shouldKeepCachedData(DataServerRequest dsr)
    {
        boolean result = false;
        // Shared data is cached whatever its cache policy. Otherwise only NO_CACHE is excluded.
        if (dsr.isSharedDataRequest())
            result = true;
        else
        {

            switch (dsr.getCachePolicy())
            {
                case NO_CACHE:
                    result = false;
                    break;
                default:
                    result = true;
            }
        }
        return result;
    }

    /**
     * Clears the system DATA caches.
     */
    public void clearDataCache()
    {
        //The local auth cache is kept; every other cache is emptied and removed.
        for (CacheBase<DataServerResponse> c : myCaches.getAll())
        {
            String cacheKey = c.getCacheKey();
            if (!isLocalAuthCache(cacheKey))
            {
                c.removeAll();
                myCaches.remove(cacheKey);
            }
        }
        myImageCache.removeAll();
    }

    /**
     * Clears the local authentication cache and preferences.
     */
    public void clearLocalAuthCache()
    {
        String localAuthPolicy = DBConfig.getInstance().getAppPropertyString(AppProperty.LOCAL_AUTH_MODE);
        Enums.ELocalAuthMode localAuthMode = Enums.ELocalAuthMode.convert(localAuthPolicy);

        // Nothing is cleared when local auth is OFF. Use forceResetLocalAuthCache to clear
        // regardless.
        if (localAuthMode != Enums.ELocalAuthMode.OFF)
        {
            //remove the local auth cache
            if (localAuthCacheKey != null && myCaches.contains(localAuthCacheKey))
            {
                CacheBase<DataServerResponse> localAuthCache = myCaches.remove(localAuthCacheKey);
                localAuthCache.removeAll();
            }

           //remove the local auth preference file
            AppPreferences.getInstance(AppPreferences.AUTH_PREFERENCE_STORE).removeAllPreferences();
            localAuthCacheKey = null;
        }
    }

    /**
     * force clear this regardless of whether local auth is enabled.
     */
    public void forceResetLocalAuthCache()
    {
        //remove the local auth cache
        if (localAuthCacheKey != null && myCaches.contains(localAuthCacheKey))
        {
            CacheBase<DataServerResponse> localAuthCache = myCaches.remove(localAuthCacheKey);
            localAuthCache.removeAll();
        }

        //remove the local auth preference file
        AppPreferences.getInstance(AppPreferences.AUTH_PREFERENCE_STORE).removeAllPreferences();
        localAuthCacheKey = null;
    }

    /**
     * Clears the Content Auth screens, so that any that are now cached must re-apply the auth keys.
     */
    public void clearContentAuthScreens()
    {
       myAuthenticatedScreens.clear();
    }

    /**
     * adds authorized screen to the map and records the time it was authorized.
     * @param protectingScreenID - screen ID for the screen being added
     */
    public void addAuthScreen(Integer protectingScreenID)
    {
        //adding time user authorize screen
        myAuthenticatedScreens.put(Integer.toString(protectingScreenID), new ContentAuthScreen(protectingScreenID, new Date()));
    }

    /**
     * checks whether the authenticated screen map contains the requested screen id.
     * @param protectingScreen - the screen to check for.
     * @return true if the autheniated map contains key, else false
     */
    public boolean containsAuthScreenWithOutUpdate(int protectingScreen){
        return myAuthenticatedScreens.containsKey(Integer.toString(protectingScreen));
    }

    /**
     * Checks whether the authenticated screen map contains the requested screen id.  If so, and if has not timed out,
     * update the most recently viewed time and return true.  If the screen has timed out, clear the system cache
     * and return false.
     * @param protectingScreenID - screen ID to look for
     * @return true if the screen exists and has not timed out, else false
     */
    public boolean containsAuthScreen(Integer protectingScreenID){
        boolean result;
        if (containsAuthScreenWithOutUpdate(protectingScreenID))
        {   //check to see whether it has timed out.
            if (!hasAuthScreenTimedOut(protectingScreenID))
            {
                ContentAuthScreen authScreen = myAuthenticatedScreens.get(Integer.toString(protectingScreenID));
                // Refreshing the date makes the timeout run from the last view, not from first
                // authorization. The put writes the updated date back to the map.
                authScreen.setLastModifiedDate(new Date());
                myAuthenticatedScreens.put(Integer.toString(protectingScreenID), authScreen);
                result = true;
            }
            else
            {
                // A timeout clears the whole system data cache, not just this screen.
                AppController.getInstance().clearSystemCache(Enums.EClearDataPolicy.CACHE);
                result = false;
            }
        }
        else
        {
            result = false;
        }
        return result;
    }

    /**
     * removes authorized screen with screen id from cached collection
     * @param protectingScreenID - screen ID being removed.
     * @return the removed screen ID, or null if it was not present
     */
    public Integer removeAuthScreen(Integer protectingScreenID)
    {
        ContentAuthScreen authScreen = myAuthenticatedScreens.remove(Integer.toString(protectingScreenID));
        return authScreen != null ? authScreen.getScreenID() : null;
    }

    /**
     * Determines whether the cache associated with the specified cacheKey is the cache used for local authorization.
     * @param cacheKey - the cache key to check.
     * @return true if the cache key is not null and matches the local auth cache key.
     */
    public boolean isLocalAuthCache(String cacheKey)
    {
        // A null key never matches, even while no local auth cache exists.
        return (cacheKey != null && cacheKey.equals(localAuthCacheKey));
    }

    public String [] getAllCacheKeys()
    {

        return myCaches.getKeys();
    }

    public void Init()
    {
        int imageCacheSize = 0;
        try
        {
            imageCacheSize = DBConfig.getInstance().getAppPropertyInt(AppProperty.IMAGE_CACHING_DEPTH);
        }
        catch (Exception e)
        {
            PyxisLog.w("Pyxis", "Bad config, could not set image cache size, defaulting to:" + IMAGE_CACHE_DEFAULT);
        }
        // A read failure leaves 0, so a failed read and any value below 1 both fall back to
        // IMAGE_CACHE_DEFAULT.
        if(imageCacheSize < 1)
        {
            imageCacheSize = IMAGE_CACHE_DEFAULT;
        }
        myImageCache.setMaxSize(imageCacheSize);
        
    }


    public boolean hasAuthScreenTimedOut(int protectingScreenID)
    {
    	boolean result;
    	final int protectScreenTimeout = DBConfig.getInstance().getScreenConfig(protectingScreenID).getContentAuthTimeout();
    	
    	// The timeout is in minutes, and 0 means never. Example: a timeout of 15 at 10:30 gives a
    	// cutoff of 10:15, so a screen last viewed at 10:14 has timed out.
    	if(protectScreenTimeout==0) // doesn't timeout
    	{
    		result = false;
    	}
    	else
    	{
    		final Calendar adjustedTime = new GregorianCalendar();
    		adjustedTime.add(Calendar.MINUTE, protectScreenTimeout*-1);
    		final ContentAuthScreen authScreen = myAuthenticatedScreens.get(Integer.toString(protectingScreenID));
    		// A screen that was never authorized counts as not timed out. Callers check membership
    		// first.
    		if(authScreen != null)
		    {
			    result = authScreen.getLastModifiedDate().before(adjustedTime.getTime()); // Check to see if the latest authenticated time is before the expired time
		    }
		    else
		    {
			    result = false;
		    }
    	}
		return result;
    }

    /**
     *  MemoryManagerTask is a function to go through and prune caches when memory is low.
     */
    public class MemoryManagerTask implements Runnable
    {
        private static final int MB_TO_B = 1048576;
        private static final int KB_TO_B = 1024;
        private static final int PADDING = 4000000;
        private static final double MAX_THRESHOLD_PERC = .9;
        private static final double MIN_THRESHOLD_PERC = .6;
        private  int maxMemThreshold, minMemThreshold, lastMemoryUsed;
        private  Debug.MemoryInfo memoryInfo;

        public MemoryManagerTask()
        {
	        ActivityManager activityManager = ((ActivityManager) AppController.getAppContext().getSystemService(Context.ACTIVITY_SERVICE));
	        int heapSize = activityManager.getMemoryClass();
	        // Worked example: a memory class of 64 gives 64 * 1048576 + 4000000 = 71108864, so max
	        // is 63997977 and min is 42665318 bytes. The int cast truncates the fraction.
	        maxMemThreshold = (int) ((heapSize * MB_TO_B + PADDING) * MAX_THRESHOLD_PERC); //90% of allocation
	        minMemThreshold = (int) ((heapSize * MB_TO_B + PADDING) * MIN_THRESHOLD_PERC); //60% of allocation
	        memoryInfo = new Debug.MemoryInfo();
        }

        @Override
        public void run()
        {
            try
            {
                Debug.getMemoryInfo(memoryInfo);
                // getTotalPrivateDirty reports kilobytes, so multiplying by KB_TO_B gives an
                // approximate byte count to compare with the byte thresholds.
                int memoryUsed = memoryInfo.getTotalPrivateDirty() * KB_TO_B;
                if (memoryUsed > maxMemThreshold)
                {
                    // Pruning aims to bring usage back down to the 60% mark, not just under 90%.
                    // With the example thresholds, 65000000 bytes used means about 22334682 bytes
                    // must be freed.
                    int memToBeCleared = memoryUsed - minMemThreshold;

	                int i;
	                //first prune the image cache, then the other caches.
                        int imageSize = myImageCache.size();
                        // Images are dropped first, in the order findOldestMembers returns. The
                        // method returns as soon as the estimate is met, so screen caches are
                        // touched only if the whole image cache did not free enough.
                        String [] imageKeys = myImageCache.findOldestMembers(imageSize);
                        for (i = 0; i < imageSize; i++)
                        {
	                        DataServerResponse dataServerResponse = myImageCache.remove(imageKeys[i]);
	                        if (dataServerResponse instanceof AsyncImageResponse)
	                        {
		                        Bitmap bitmap = ((AsyncImageResponse)dataServerResponse).getBitmap();
		                        if(bitmap != null)
		                        {
			                        // Each pixel counts as one unit toward the target, and other
			                        // responses count as raw length * 2. Both are estimates, so
			                        // the loop may stop before or after real usage reaches the
			                        // target.
			                        memToBeCleared = memToBeCleared - (bitmap.getHeight() * bitmap.getWidth());
		                        }
	                        }
	                        else
	                        {
		                        byte[] rawResponse = dataServerResponse.getRawResponse();
		                        if(rawResponse != null)
		                        {
			                        memToBeCleared = memToBeCleared - (rawResponse.length *2);
		                        }
	                        }
                            if (memToBeCleared <= 0)
                            {
                                PyxisLog.d("Pyxis", "Cache was pruned to free memory");
                                System.gc();
                                return;
                            }
                        }

	                int cacheSize = myCaches.size();
	                String[] keys = myCaches.findOldestMembers(cacheSize);
	                for (i = 0; i < cacheSize; i++)
	                {
		                // Whole caches are taken out of the map and emptied entry by entry. Like
		                // clearDataCache, this loop skips the local auth cache.
		                // getOrCreateCache rebuilds any removed cache on its next use.
		                if (isLocalAuthCache(keys[i]))
		                {
			                continue;
		                }
		                CacheBase<DataServerResponse> cache = myCaches.remove(keys[i]);
		                Set<String> messageDigests = cache.getKeySet();
		                for (String key : messageDigests)
		                {
			                DataServerResponse dataServerResponse = cache.remove(key);
			                byte[] rawResponse = dataServerResponse.getRawResponse();
			                if(rawResponse != null)
			                {
				                memToBeCleared = memToBeCleared - (rawResponse.length *2);
			                }
			                if (memToBeCleared <= 0)
			                {
				                PyxisLog.d("Pyxis", "Cache was pruned to free memory");
				                System.gc();
				                return;
			                }
		                }
	                }

	                // When even a full prune falls short, gc runs only if usage changed since the
	                // last such pass. This stops a steady high reading from forcing gc every two
	                // seconds.
	                if(lastMemoryUsed != memoryUsed)
	                {
		                PyxisLog.d("Pyxis", "Cache was pruned to free memory");
		                lastMemoryUsed = memoryUsed;
		                System.gc();
	                }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
