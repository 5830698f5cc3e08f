/*
 * Builds a response whose cache category, key and policy come from the originating request,
 * falling back to "N/A" and cache-and-refresh when the request leaves any of them null. It also
 * copies the request's service, unfiltered parameters, headers and shared-data flag. Parsing
 * rejects a zero-length body with error code -3, then delegates to the inherited parser and
 * applies device contact integration.
 */
package com.torbera.JavaOne.data;

import com.torbera.JavaOne.common.ErrorMessage;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.controller.AppController;
import com.torbera.JavaOne.ui.activity.R;
import com.torbera.JavaOne.util.PyxisLog;

import java.io.InputStream;

/**
 * Data Response class
 */
public class DataResponse extends DataServerResponse
{
	private static final String DEFAULT = "N/A";
	private static final long serialVersionUID = -1637147857281917986L;
	
	private static final Enums.ECachePolicy DEFAULT_POLICY = Enums.ECachePolicy.CACHE_AND_REFRESH;

	/**
	 * Category and key are both "N/A" here, so every response built this way shares one cache
	 * slot.
	 */
	public DataResponse()
	{
		// this constructor should be used with extreme caution
		cacheCategory = DEFAULT;
		cacheKey = DEFAULT;
		cachePolicy = DEFAULT_POLICY;
	}

	/**
	 * With a null request nothing is assigned, so every field keeps its inherited value.
	 */
	public DataResponse(DataServerRequest dsRequest)
	{
		if(dsRequest != null)
		{
			if(dsRequest.getScreenID() != null)
			{
				cacheCategory = dsRequest.getScreenID();
			}
			else
			{
				cacheCategory = DEFAULT;
				PyxisLog.e("Pyxis", "Error, DataResponse called with null screen, using default");
			}
			if(dsRequest.getMessageDigest() != null)
			{
				cacheKey = dsRequest.getMessageDigest();
			}
			else
			{
				cacheKey = DEFAULT;
				PyxisLog.e("Pyxis", "Error, DataResponse called with null parameters, using default");
			}
			if(dsRequest.getCachePolicy() != null)
			{
				cachePolicy = dsRequest.getCachePolicy();
			}
			else
			{
				cachePolicy = DEFAULT_POLICY;
				PyxisLog.e("Pyxis", "Error, DataResponse called with null policy, using default");
			}
			requestService = dsRequest.getService();
			requestParams.putAll(dsRequest.getUnfilteredParameters());
			requestHeaders.putAll(dsRequest.getUnfilteredHeaders());
			
			sharedDataRequest = dsRequest.isSharedDataRequest();
		}

	}


	/**
	 * @param respStream
	 * @param length
	 * @see com.torbera.JavaOne.data.DataServerResponse#parseResponse(java.io.InputStream, int)
	 */
	@Override
	public void parseResponse(InputStream respStream, int length)
	{
		// An empty body is reported without reading the stream, so contact integration never runs
		// on it.
		if (length == 0) {
			setError(new ErrorMessage(-3, AppController.getString(R.string.empty_response)));
			return;
		}
		super.parseResponse (respStream, length);
		applyDeviceContactIntegration();
	}

}
