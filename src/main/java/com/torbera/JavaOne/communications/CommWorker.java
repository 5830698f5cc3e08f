/*
 * Runs one queued data-server request on its own thread and reports the outcome to the
 * CommManager, the cache and the requestor. run() times the work with a Profiler, calls
 * executeRequest(true) and then notifies the manager. executeRequest either records a
 * no-connection error or calls submitAndProcess, which builds an Apache HttpClient GET or POST,
 * applies timeouts, optional NTLM credentials, headers and WebView cookies, and fills the
 * envelope's DataServerResponse with the body or an ErrorMessage. executeRequest then branches on
 * whether that error is set, caches eligible results and calls the requestor unless it is
 * disposed. The envelope is the state shared by every step.
 */
package com.torbera.JavaOne.communications;

import android.net.UrlQuerySanitizer;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.torbera.JavaOne.cache.DSResponseCacheManager;
import com.torbera.JavaOne.common.Device;
import com.torbera.JavaOne.common.ErrorMessage;
import com.torbera.JavaOne.common.User;
import com.torbera.JavaOne.communications.ntlm.NTLMSchemeFactory;
import com.torbera.JavaOne.config.BaseConfig;
import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.AppProperty;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.controller.AppController;
import com.torbera.JavaOne.data.DataServer;
import com.torbera.JavaOne.data.DataServerRequest;
import com.torbera.JavaOne.data.DataServerResponse;
import com.torbera.JavaOne.data.DataSyncResponse;
import com.torbera.JavaOne.data.MessageEnvelope;
import com.torbera.JavaOne.ui.ScreenFlowManager;
import com.torbera.JavaOne.ui.activity.R;
import com.torbera.JavaOne.util.Profiler;
import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.util.Utilities;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class CommWorker extends Thread {
	protected static Random random = new Random();
	/**
	 * Sampled once in the constructor, so a connection change between construction and run() is
	 * not seen by executeRequest.
	 */
	private boolean commIsAvailable;
	/**
	 * Profiler key; the constructor replaces this default with one that includes the envelope's
	 * cache key.
	 */
	private String myTask = "CommWorkerGet";
	private MessageEnvelope envelope = null;
	private CommManager manager;

	private Profiler myProfiler;

    public static final boolean ACCEPT_GZIP = true;
    
	//if not overwritten from the configdb these are the defaults for the timeouts
	private static final int DOWNLOAD_DEFAULT_TIMEOUT = 120000;
	/**
	 * Both values are milliseconds (120000 ms = 2 minutes) and are used by
	 * setUpConnectionParameters when the configured seconds value is zero or negative.
	 */
	private static final int UPLOAD_DEFAULT_TIMEOUT = 120000;

	/**
	 * The thread name carries the request's message digest and the profiler task carries the cache
	 * key, so log and profiler lines can be matched to one request.
	 */
	public CommWorker(MessageEnvelope messageEnvelope, CommManager commManager) {
		envelope = messageEnvelope;  
		myProfiler = new Profiler();
		setName("CommWorker For: "+messageEnvelope.getDataServerRequest().getMessageDigest());
		manager = commManager;
		commIsAvailable = Device.getInstance().isCommAvailable();			
		myTask = "CommWorkerGet:"+messageEnvelope.getCacheKey();
	}

	@Override
	public void run(){
		myProfiler.start(myTask);
		// Passing true routes the outcome to manager.setUploadFailed or setUploadSucceeded; with
		// false only a log line is written.
		executeRequest(true);
		myProfiler.stop(myTask);
		myProfiler.logStats(myTask);
		// Called last, so the manager is notified only after cache writes and requestor callbacks
		// have finished.
		this.manager.notifyCommMgr();	
	}

	/**
     * Sends the envelope's request (or records a no-connection error), reports the
     * outcome to the comm manager and the requestor, and returns whether it succeeded.
     */
	public boolean executeRequest(boolean pendingCommManagerUpload) {
		boolean success = false;
		DataServerRequest dataServerRequest = envelope.getDataServerRequest();
		DataServerResponse dataServerResponse = envelope.getDataServerResponse();
	
		// With no connection no HTTP call is made; error code 1 with the localized no-connection
		// text sends the flow into the error branch below.
		if (!commIsAvailable){
			dataServerResponse.setError(new ErrorMessage(1, AppController.getString(R.string.no_comm_error)));								
		}else{						
			submitAndProcess();
		}
		
		// Set on both paths, since this response came from the network rather than the local
		// cache.
		envelope.setResponseFromCache(false);

		ICommunicable myRequester = dataServerRequest.getRequestor();
		// Success is judged only by whether an error was set; submitAndProcess sets one for every
		// non-200 status except a 401 on a logoff POST, and for any exception, so that 401 case
		// counts as success here.
		ErrorMessage myError = dataServerResponse.getError();

		if (  myError != null) {
			PyxisLog.w("Pyxis", "Encountered error: " + myError);
			if (pendingCommManagerUpload) {
				PyxisLog.w("Pyxis", "Asynchronous Upload Failed!");
				manager.setUploadFailed(envelope); //mark upload cache operation failed
			}else{
				PyxisLog.w("Pyxis", "Synchronous Upload Failed!");
			}
			// Marked before the callback in both branches, so the requestor already sees the
			// request as returned.
			dataServerRequest.setLiveRequestReturned(true);
			// A null or disposed requestor gets no callback, so a closed screen is not updated.
			if (myRequester != null && !myRequester.isDisposed()) {
				myRequester.onDataResponseError(envelope);
			}
			success = false;
		}else{			
			// A successful response resets the data guard tick count to 0, but only while data
			// guard is enabled.
			if(AppController.getInstance().isDataGuardEnabled()){
				AppController.getInstance().setDataguardTickCount(0);
			}
			// Downloads with any caching policy are stored under the envelope's own key; an upload
			// whose response names a different view or screen than the request goes to
			// handleConfirmationCase instead.
			if (dataServerRequest.getCachePolicy() != Enums.ECachePolicy.NO_CACHE && dataServerRequest.getDirection()==Enums.EDataDirection.DOWN) { // uploads are not written to the local cache
                PyxisLog.v("Pyxis", "Adding response to cache.");
				DSResponseCacheManager.Instance().addCacheResponse(envelope);
			}else if (dataServerRequest.getDirection()==Enums.EDataDirection.UP &&dataServerResponse.getResponseViewID() !=null && !dataServerResponse.getResponseViewID().equals("")){
				//if the response isn't what the request was make a data request to store in cache
				if(!Utilities.equals(dataServerRequest.getViewId(), dataServerResponse.getResponseViewID()) || !Utilities.equals(dataServerRequest.getScreenID(), dataServerResponse.getResponseScreenID())){
					handleConfirmationCase(dataServerResponse);
				}
			}
			if (pendingCommManagerUpload) {
                PyxisLog.w("Pyxis", "Asynchronous Upload Succeeded!");
				manager.setUploadSucceeded(envelope);
			}else{
                PyxisLog.w("Pyxis", "Synchronous Upload Succeeded!");
			}
			dataServerRequest.setLiveRequestReturned(true);
			if (myRequester != null && !myRequester.isDisposed()) {
				myRequester.onDataResponseSuccess(envelope);
			}
			success = true;
		}
		
		return success;
	}
	
	/**
	 * Rebuilds a DOWN, CACHE-policy MDM request from the response URL's service and query
	 * parameters and stores the upload's response under that request's message digest and screen
	 * ID, so it is keyed like a download of that URL.
	 */
	private void handleConfirmationCase(DataServerResponse dataServerResponse) {
		String responseURL = dataServerResponse.getResponseURL();

		DataServerRequest dataRequest = new DataServerRequest(Utilities.parseServiceFromURL(responseURL), Enums.ERequestType.MDM,Enums.EDataDirection.DOWN,
				Enums.EMessagePriority.USER, Enums.ECachePolicy.CACHE, false, false, false, null);
		for(UrlQuerySanitizer.ParameterValuePair par : Utilities.getAttributesFromURL(responseURL)){
			// Null parameter pairs are skipped rather than added as empty parameters.
			if(par!=null){
				dataRequest.addRequestParam(par.mParameter, par.mValue);	
			}			
		}

		MessageEnvelope myEnvelope = new MessageEnvelope(dataRequest, dataServerResponse);
		// The response object is the same one held by the original envelope, so these setters also
		// change the key and category seen through that envelope.
		dataServerResponse.setCachekey(dataRequest.getMessageDigest());
		dataServerResponse.setCacheCategory(dataRequest.getScreenID());
		DSResponseCacheManager.Instance().addCacheResponse(myEnvelope);
	}
	
	public static String IMAGE_TYPE = "image/png";
	
	/**
	 * Writes its outcome only into the envelope's DataServerResponse, through setResponse on HTTP
	 * 200 or setError otherwise; it does not throw, because every Exception is caught and turned
	 * into error code -1.
	 */
	private void submitAndProcess() {
		DataServerRequest dataServerRequest = envelope.getDataServerRequest();
		String URL = dataServerRequest.getFullURL();
		String legacyURL = dataServerRequest.getLegacyURL();
		// A fresh client per request, so the timeouts and NTLM credentials configured below apply
		// to this request alone.
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpParams params = httpclient.getParams();
		setUpConnectionParameters(params);
		try {
			if(BaseConfig.getAuthType() == Enums.EAuthType.INTEGRATED){
				String userName = "";
				String domain = "";
				// Splits the user ID on a single backslash (the regex "\\\\"): "DOM\name" gives
				// domain "DOM" and user "name", while "name" alone leaves the domain empty; any
				// parts after the second are ignored.
				String [] userIDandDomain = User.Current().getUserID().split("\\\\");
				if(userIDandDomain.length > 1){
					domain = userIDandDomain[0];
					userName = userIDandDomain[1];
				}else{
					userName = userIDandDomain[0];
				}
				httpclient.getAuthSchemes().register("ntlm", new NTLMSchemeFactory());
				// Credentials apply to any host, port and realm, with the base URI passed as the
				// workstation.
				httpclient.getCredentialsProvider().setCredentials( AuthScope.ANY, new NTCredentials( userName,
						User.Current().getPassword(), BaseConfig.getBaseURI(), domain));

			}
									
			HttpRequestBase httpRequest;  // (GET or POST, set below)

			List<BasicNameValuePair> postParameters = dataServerRequest.getPostParmeters();
			// POST is chosen only when at least one form parameter exists; a null or empty list
			// yields a GET.
			boolean postData = (postParameters != null && postParameters.size() > 0);

			// For POST requests, set values for creating POST data
			if (postData) {
	    		HttpPost tHttpPost = new HttpPost(URL);
	    		// Disables Expect: 100-continue so the body goes out with the headers instead of
	    		// waiting for an interim server reply.
	    		tHttpPost.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
				try {
	    			UrlEncodedFormEntity tFormEntity = new UrlEncodedFormEntity(postParameters, HTTP.UTF_8);
	    			tHttpPost.setEntity(tFormEntity);                 
				} catch (UnsupportedEncodingException e) {
	    			// After an encoding failure the POST is still sent, but without a body.
	    			PyxisLog.e("Pyxis", "Error sending POST data, Unsupported encoding: " + e.getMessage());
				}
				httpRequest = tHttpPost;
			} else {  // GET request
				httpRequest = new HttpGet(URL);
			}

            // Process request header parameters
            for (BasicNameValuePair keyValuePair : dataServerRequest.getHeaderParameters()) {
			    // setHeader replaces any earlier header of the same name, so for duplicate names
			    // in the list the last value wins; the gzip Accept-Encoding set next overrides any
			    // custom one.
			    httpRequest.setHeader(keyValuePair.getName(), keyValuePair.getValue());
            }

			//request gzip stream
			httpRequest.setHeader("Accept-Encoding", "gzip");
			
			// Cookies are read from Android's WebView CookieManager for this URL, so requests
			// share the cookie jar used by web content.
			String existingCookies =CookieManager.getInstance().getCookie(URL);
			 
			if(existingCookies!=null && existingCookies.length()>0){
				httpRequest.addHeader("Cookie",existingCookies);
			}
			
			// The elapsed time logged below covers execute, cookie handling and opening the body
			// stream.
			long beforeSendTime = System.currentTimeMillis();
			HttpResponse response = httpclient.execute(httpRequest);
			
			// Set-Cookie and Set-Cookie2 values are stored back only when cookies are enabled, and
			// sync() runs only if at least one arrived, flushing them to persistent storage.
			if (AppController.getInstance().areCookiesEnabled()) {
				Header[] cookies = response.getHeaders("Set-Cookie");
	 
				for (Header cookie : cookies) {
					CookieManager.getInstance().setCookie(URL, cookie.getValue());
				}
				Header[] cookies2 = response.getHeaders("Set-Cookie2");
	 
				for (Header cookie : cookies2) {
					CookieManager.getInstance().setCookie(URL, cookie.getValue());
				}
				if (cookies.length > 0 || cookies2.length > 0) {
					CookieSyncManager.getInstance().sync();
				}
			}
			
			HttpEntity entity = response.getEntity();

			// The body stream is opened before the status is checked; on 200 it is handed on
			// unread, which is why the connection is not shut down for that status.
			InputStream is = response.getEntity().getContent();			
			// getContentLength returns -1 when the length is unknown, so the size shown can be
			// negative, e.g. -1/1024 logs as -0.001 kb.
			PyxisLog.i("Pyxis", String.format("[%.3f kb/%d ms]-GotHTTP: %s",(double)entity.getContentLength()/1024.0,(System.currentTimeMillis() - beforeSendTime), legacyURL));
			StatusLine status = response.getStatusLine();
			int sc = status.getStatusCode();
			
			switch (sc) {
			case HttpStatus.SC_OK:

				// An unknown length reaches setResponse as -1.
				int contentLen = (int)entity.getContentLength();
				boolean contentEncoded = false;
				Header contentEncoding = entity.getContentEncoding();
				if(contentEncoding!=null){
					// Only a Content-Encoding of gzip, in any letter case, sets the flag;
					// setResponse receives the raw stream plus this flag.
					contentEncoded  = "gzip".equalsIgnoreCase(contentEncoding.getValue());
				}
				
				DataServer.setSendEulaResponse(false);
				envelope.getDataServerResponse().setResponse(is, contentLen, contentEncoded);
				break;
			case HttpStatus.SC_UNAUTHORIZED:
				boolean quickLogin = false;
				// BasicNameValuePair compares name and value, so this matches only a logoff
				// parameter whose value is exactly "true"; such a 401 records no error.
				if(postParameters != null && postParameters.contains(new BasicNameValuePair("logoff", "true"))){
					quickLogin = true;
				}
				if(!quickLogin){	
					// For a data sync the attempt flag is raised before the unauthorized handling
					// runs; DataSyncCommunicable clears it on success.
					if(envelope.getDataServerResponse() instanceof DataSyncResponse){
						ScreenFlowManager.setDataSyncAttemptInProgress(true);
					}
					ScreenFlowManager.getInstance().handleUnauthorizedResponse(false, true);	
					envelope.getDataServerResponse().setError(new ErrorMessage(sc, status.getReasonPhrase()));
				}
				break;
			// 408 and 404 get localized messages; every other non-200 status uses the server's
			// reason phrase.
			case HttpStatus.SC_REQUEST_TIMEOUT:
				envelope.getDataServerResponse().setError(new ErrorMessage(sc, AppController.getString(R.string.connection_timed_out)));
				break;
			case HttpStatus.SC_NOT_FOUND:
				envelope.getDataServerResponse().setError(new ErrorMessage(sc,AppController.getString(R.string.file_not_found)));
				break;
			default:
				envelope.getDataServerResponse().setError(new ErrorMessage(sc, status.getReasonPhrase()));
				break;
			}
			// Non-200 responses release the client's connections here; a 200 keeps them open
			// because the body stream is still to be read.
			if (sc != HttpStatus.SC_OK) {
				httpclient.getConnectionManager().shutdown();
			}
			
		} catch (Exception e) {
            // The message is the localized text, a newline and the exception message, which prints
            // as "null" when the exception carries none.
            envelope.getDataServerResponse().setError(new ErrorMessage(-1, AppController.getString(R.string.connection_failed)+":\n"+e.getMessage()));
            PyxisLog.w("Pyxis", "Exception for URL: "+URL, e);
            httpclient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Reads the timeout in seconds from config and multiplies by 1000; 30 gives 30000 ms, while 0
	 * or a negative value falls back to 120000 ms. Connect and socket timeouts always get the same
	 * value.
	 */
	private void setUpConnectionParameters(HttpParams params){
		int timeoutConnection = 0;
		int timeoutSocket = 0;
		if (envelope.getDataServerRequest().getDirection() == Enums.EDataDirection.UP){
			// app property 159: upload timeout in seconds
			timeoutConnection = timeoutSocket = DBConfig.getInstance().getAppPropertyInt(AppProperty.CONNECTION_TIMEOUT_UPLOAD)*1000;
			timeoutConnection = (timeoutConnection <= 0) ? UPLOAD_DEFAULT_TIMEOUT:timeoutConnection;
			timeoutSocket = timeoutConnection;
		}else{
			// app property 160: download timeout in seconds
			timeoutConnection = timeoutSocket = DBConfig.getInstance().getAppPropertyInt(AppProperty.CONNECTION_TIMEOUT_DOWNLOAD)*1000;
			timeoutConnection = (timeoutConnection <= 0) ? DOWNLOAD_DEFAULT_TIMEOUT:timeoutConnection;
			timeoutSocket = timeoutConnection;
		}
		HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
		HttpConnectionParams.setSoTimeout(params, timeoutSocket);
		
	}
}
