package com.torbera.JavaOne.data;

import android.content.Intent;

import com.torbera.JavaOne.cache.Cacheable;
import com.torbera.JavaOne.common.PyxIntent;
import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.util.Utilities;
import com.torbera.JavaOne.util.mpTime;

import java.util.Map;

/**
 * MessageEnvelope is a class that acts as a wrapper for connected pairs of message entities. A message envelope can
 * be packaged up and exchanged between Activity instances that have responsibility for submitting and responding to
 * particular request entities. This provides a useful means by which requests can be cached or submitted for execution.
 */
public class MessageEnvelope implements Cacheable
{	
	private static final long serialVersionUID = -8713160102287800025L;
	private DataServerRequest dataserverRequest = null;
	private DataServerResponse dataserverResponse = null;
	private int attemptCount = 0;
	private boolean responseFromCache;
	private long lastAttempt;
	/**
	 * New envelopes start as PENDING.
	 */
	private Enums.EUploadCacheState uploadCacheState = Enums.EUploadCacheState.PENDING;
    /**
     * Starts true. setDontRetry is the only way to change it, and it can't be turned back on.
     */
    private boolean retryAfterFailure = true;
    private String requestorHash = null;

    /**
     * For uploads ONLY.  This field is for storing the Intent that launched the upload from the UI
     */
    private PyxIntent uploadIntent;
    /**
     * For uploads ONLY.  This is the tag of the activity that the request was initiated by
     */
    private String activityTag;

	public MessageEnvelope( DataServerRequest request, DataServerResponse response )
	{
		dataserverRequest = request;
		dataserverResponse = response;
		
		// A freshly wrapped response does not come from the cache.
		responseFromCache = false;
	}

    /**
     * This is the constructor for storing an upload request, together with upload specific
     * data such as the original Intent that launched the upload from the UI and the Activity tag of the activity
     * that initiated the request
     * 
     * @param request the upload DataServerRequest
     * @param response the DataServerResponse tied to the upload
     * @param uploadIntent (nullable) the original Intent that launched this upload
     * @param activityTag (nullable) the Activity tag of the activity that the user was on when the request was initiated
     */
    public MessageEnvelope(DataServerRequest request, DataServerResponse response, Intent uploadIntent, String activityTag) {
        // Delegating resets responseFromCache. The Intent is kept wrapped in a PyxIntent, not as
        // the Android Intent itself.
        this(request, response);
        if (uploadIntent != null) {
            this.uploadIntent = new PyxIntent(uploadIntent);
        } else {
            this.uploadIntent = null;
        }
        this.activityTag = activityTag;
    }
	
    /**
     * Preps the message envelope for re-use.
     *
     */
    public void reInitialize() {
        // Clearing the live-request flag lets the same request be submitted again. With no
        // request, this does nothing.
        if (dataserverRequest != null) {
            dataserverRequest.setLiveRequestReturned(false);
        }
    }
    
	public DataServerRequest getDataServerRequest()
	{
		return dataserverRequest;	
	}
	
	public DataServerResponse getDataServerResponse()
	{
		return dataserverResponse;
	}
	
	public boolean isResponseFromCache()
	{
		return responseFromCache;
	}
	
	public void setResponseFromCache( boolean responseFromCache )
	{
		this.responseFromCache = responseFromCache;
	}

	/**
	 * The key is the request's message digest followed by the requestor's hashCode. The same
	 * request from two requestors is cached under two keys. With no request, the key is "".
	 */
	@Override
	public String getCacheKey()
	{
		String hash = "";
		if( this.dataserverRequest != null )
        {
            // The requestor part is computed once and then reused. A later change of requestor
            // does not change the key. A null requestor gives "", which is also kept.
            if (requestorHash == null) {
                requestorHash = this.dataserverRequest.getRequestor() != null ? String.valueOf(this.dataserverRequest.getRequestor().hashCode()) : ""; 
            }
			hash = this.dataserverRequest.getMessageDigest() + requestorHash;
        }
		
		return hash;
	}
	
    public void setDontRetry() {
        this.retryAfterFailure = false;
    }

    public boolean isRetryAfterFailure() {
        return retryAfterFailure;
    }

    public long getLastAttemptTime() {
        return lastAttempt;
    }

    public void setLastAttemptTime(long time) {
        this.lastAttempt = time;
    }
    
    public int getAttemptCount() {
        return attemptCount;
    }
    
    /**
     * The time is stored in mpTime ticks, not milliseconds. UploadStatusRecord converts it back
     * for display.
     */
    public void incrementAttempts() {
        this.attemptCount++;
        long ticks = mpTime.getTimeInTicks(System.currentTimeMillis());
        this.setLastAttemptTime(ticks);
    }
    
    public Enums.EUploadCacheState getUploadCacheState() {
        return uploadCacheState;
    }
    
    public void setUploadCacheStateFailed() {
        this.uploadCacheState = Enums.EUploadCacheState.FAILED;
    }

    public void setUploadCacheStateSucceeded() {
        // After success the upload can no longer be edited, because records built from this
        // envelope report canEditUpload false.
        this.uploadCacheState = Enums.EUploadCacheState.SUCCEEDED;
        uploadIntent = null;
    }
    
    public void setUploadCacheStatePending() {
        this.uploadCacheState = Enums.EUploadCacheState.PENDING;
    }
    
	public PyxIntent getUploadIntent() {
	    return uploadIntent;
	}
	
	public String getActivityTag() {
	    return activityTag;
	}
	
	/**
	 * Indicates if this MessageEnvelop holds a local data request.
	 * 
	 * @return true if this is a local data request. False otherwise. 
	 */
	public boolean isLocalData() {
		// Assumes the envelope holds a request. Screen IDs that are non-numeric or below 10 are
		// never local data.
		String screenID = dataserverRequest.getScreenID();
		int screenIntID = Utilities.IntValue(screenID);
		if( screenIntID >= 10 )  //this is to exclude native screens, as they will have screenID < 10
		{
			Screen screenConfig =  DBConfig.getInstance().getScreenConfig(screenIntID);
			// A screen with no config counts as server data.
			if( screenConfig != null 
					&& (screenConfig.getDataBehavior() == Enums.EDataBehavior.LOCAL || screenConfig.getDataBehavior() == Enums.EDataBehavior.PREFILL_AND_LOCAL ) )
			{
				return true;
			}
		}
		return false;	
	}
	
	
	/**
	 * Indicates if this MessageEnvelope holds an add data request.
	 * 
	 * @return true if this is an add request. False otherwise. 
	 */
	public boolean isAdd() {
		boolean addRequest = false;
		Map<String, String> unfilteredParameters = dataserverRequest.getUnfilteredParameters();
		String sOperation = unfilteredParameters.get("op");
		// Only an op of exactly "I" counts as an add. The match is case-sensitive, and a missing
		// op is not an add.
		if (sOperation != null && sOperation.equals("I")) {
			addRequest = true;
		}
		return addRequest;	
	}

}
