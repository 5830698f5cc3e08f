package com.torbera.JavaOne.cache;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.torbera.JavaOne.common.Device;
import com.torbera.JavaOne.common.User;
import com.torbera.JavaOne.communications.ICommunicable;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.controller.AppController;
import com.torbera.JavaOne.data.DataServer;
import com.torbera.JavaOne.data.DataServerResponse;
import com.torbera.JavaOne.data.ImageResponse;
import com.torbera.JavaOne.data.MessageEnvelope;
import com.torbera.JavaOne.ui.ScreenFlowManager;
import com.torbera.JavaOne.util.Profiler;
import com.torbera.JavaOne.util.PyxisLog;

import java.util.Vector;

/**
 * This service handles invalidating data server responses on a per-cache
 * basis when they are older than the max age defined for that particular
 * cache.
 */
public class CacheMaintenanceService extends Service {
	private static final String TASK_NAME = "CacheServiceTask";
	/**
	 * 3,600,000 ms per hour; ages are widened to long before multiplying, so a large hour count
	 * doesn't overflow int.
	 */
	private static final int HRS_TO_MS = 60 *60 *1000;
	private Profiler myProfiler;


	/**
	 * Start-only service; binding is refused by returning null.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		// Not binding allowed. Just start method.
		return null;
	}

	@Override
	public void onCreate() {
		myProfiler = new Profiler();
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {

		// The work runs on its own thread, off the main thread; START_NOT_STICKY means the system
		// does not restart the service after killing it.
		ClearCaches runnable = new ClearCaches();
		Thread thread = new Thread(runnable, "CacheClearThread");
		thread.start();
		return START_NOT_STICKY;
	}

	/**
	 * Called from the worker's finally block, so the service stops itself even after an exception.
	 */
	private void finishSevice() {
		myProfiler.stop(TASK_NAME);
		myProfiler.logAllStats();
		stopSelf();
	}

	private class ClearCaches implements Runnable {
		@Override
		public void run() {
			myProfiler.start(TASK_NAME);
			try {
				Device device = Device.getInstance();

				// Without comms, authentication and background comm permission, nothing is
				// cleared, but the service still stops.
				if (device.isCommAvailable()
						&& User.Current().isAuthenticated()
						&& Device.getInstance().isBackgroundCommAllowed()) {


					// as soon as we know we have comm available, we see if the service is running.
					boolean servicesStarted = !AppController.getInstance().areServicesRunning();

					// Captured before the re-requests and handed to stopServicesConditionally
					// afterwards.
					long launchTime = ScreenFlowManager.getInstance().getLastStartTicks();

					updateCaches(servicesStarted);
					// the services were not running before, so stop them again if allowed
					if (servicesStarted) {
						AppController.getInstance().stopServicesConditionally(launchTime);
					}
				}
			} catch (Exception e) {
				PyxisLog.e("Pyxis", "Error in Cache Service!\n" + e);
			} finally {
				finishSevice();
			}
		}

		/**
		 * Goes through every cache we've ever cached and clears ones that are too old,
		 * to make sure the caches are as up to date as possible.
		 */
		protected void updateCaches(boolean isInBackground)
		{
			int cachesLookedAt = 0;
			int itemsRemoved = 0;
			int itemsRequested = 0;

			DSResponseCacheManager cacheMgr = DSResponseCacheManager.Instance();
			// listener for the re-requests; the client never knows we did this.
			BackgroundResponseListener listener = new BackgroundResponseListener();

			ICache<DataServerResponse> cache;


			for (String screen : cacheMgr.getAllCacheKeys())
			{
				cache = cacheMgr.getCache(screen);
				if (cache != null)
				{
					cachesLookedAt++;
					// Get the max age on this cache, use that to invalidate it
					// if need be.
					int cacheAge = cache.getMaxAge();
					
					// if maxAge is 0, no expiry on this cache.
					if (cacheAge > 0) {
						// Convert to ms
						long deleteOlderThanAge = System.currentTimeMillis() - ((long) cacheAge * HRS_TO_MS);
	
						// Invalidate the too old items. But request new versions of them
						int startSize = cache.size();
						Vector<DataServerResponse> responses = cache.deleteOlderThan(deleteOlderThanAge);
						// Counted from the size change, because the returned vector is empty
						// unless the cache is marked for refresh.
						itemsRemoved += startSize - cache.size();
						// reset the local auth cache, if the cache we cleared was the local auth cache
						if (cache.size() < startSize && cacheMgr.isLocalAuthCache(screen)) {
							cacheMgr.forceResetLocalAuthCache();
						}
						
						if (responses != null && responses.size() > 0) {
							PyxisLog.d("Pyxis", "Re-requesting: " + responses.size() + " requests.");
							itemsRequested += responses.size();
						}
	
						// for each item that we can re-request, re-request it
						for (DataServerResponse response : responses) {
							if (response != null) {
								// Each expired response is re-requested as AUTO_REFRESH with its
								// original service, params and headers, reporting to the
								// background listener.
								DataServer.Instance().requestDataForCache(Enums.ECacheType.AUTO_REFRESH,
										true,
										response.getRequestService(),
										response.getRequestParams(),
										response.getRequestHeaders(), response.isSharedDataRequest(), 
										response instanceof ImageResponse, listener);
							}
						}
					}
				}
			}

			String msg = String.format("Service Complete: Inspected %1$d caches, deleted %2$d entries, re-requested %3$d items",
					cachesLookedAt, itemsRemoved, itemsRequested);
			PyxisLog.d("Pyxis", msg);
		}

	}
	
	static class BackgroundResponseListener implements ICommunicable {

		@Override
		public void onDataResponseError(MessageEnvelope msg) {
			// nothing to do here
		}

		@Override
		public void onDataResponseSuccess(MessageEnvelope msg) {
			// On success, the cache for the request's screen is deregistered.
			DSResponseCacheManager.Instance().deregisterCache(msg.getDataServerRequest().getScreenID());
		}

		@Override
		public synchronized boolean isDisposed() {
			return false;
		}

	}

}
