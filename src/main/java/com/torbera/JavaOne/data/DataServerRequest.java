package com.torbera.JavaOne.data;

import android.widget.Toast;

import com.torbera.JavaOne.common.User;
import com.torbera.JavaOne.communications.ICommunicable;
import com.torbera.JavaOne.config.BaseConfig;
import com.torbera.JavaOne.constant.Enums;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.http.message.BasicNameValuePair;

/**
 * One request to the data server: the page (service) it asks for, how it is sent (type,
 * direction, priority), how its answer may be cached, and its parameters.
 * <p>
 * The URL is the page appended to BaseConfig.getBaseURI(); a service that is already an http(s)
 * URL (DIRECT requests, e.g. async images) is used as it is. Every request except a DIRECT one
 * carries the user's "UserID" among its parameters and, on the wire only, a "MessageID" unique to
 * this request object. Uploads (direction UP) and logins send their parameters as a form-encoded
 * POST body; all other requests send them in the query string, with any explicit post parameters
 * in the body. The message digest (cache key) hashes the page URL and the sorted parameters,
 * without the message ID, so equal requests share a key. Whether the answer is an image, and
 * whether it is kept, is decided by the response object and the cache policy, so persistResponse
 * and isImage are not kept.
 */
public class DataServerRequest implements Serializable
{
	private static final long serialVersionUID = 2946617722341931781L;

	private static final String MESSAGE_ID_PARAM = "MessageID";
	private static final String USER_ID_PARAM = "UserID";

	private final String service;
	private final Enums.ERequestType requestType;
	private final Enums.EDataDirection direction;
	private final Enums.EMessagePriority priority;
	private Enums.ECachePolicy cachePolicy;
	private boolean forceRefresh;
	private boolean forceCache;
	private boolean sharedDataRequest;

	private final String messageID;
	private final LinkedHashMap<String, String> requestParams = new LinkedHashMap<String, String>();
	private final LinkedHashMap<String, String> headerParams = new LinkedHashMap<String, String>();
	private final ArrayList<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();

	private String viewId;
	private String title;
	private byte[] icon;

	/** The requestor and its toast are live UI objects; a stored request has neither. */
	private transient ICommunicable requestor;
	private transient Toast toast;

	private volatile boolean liveRequestReturned;
	private volatile boolean liveRequestCompletedSuccessfully;
	private volatile boolean cachedRequestCompletedSuccessfully;

	public DataServerRequest(String service, Enums.ERequestType type, Enums.EDataDirection direction,
			Enums.EMessagePriority priority, Enums.ECachePolicy cachePolicy, boolean forceRefresh,
			boolean persistResponse, boolean isImage, ICommunicable requestor)
	{
		this.service = service == null ? "" : service;
		this.requestType = type;
		this.direction = direction;
		this.priority = priority;
		this.cachePolicy = cachePolicy;
		this.forceRefresh = forceRefresh;
		this.requestor = requestor;
		this.messageID = UUID.randomUUID().toString();
		if (type != Enums.ERequestType.DIRECT) {
			addRequestParam(USER_ID_PARAM, User.Current().getUserID());
		}
	}

	/* ---------------------------------------------------------------- parameters */

	/** Adds or replaces a parameter; a null value is sent as an empty one. */
	public void addRequestParam(String name, String value)
	{
		if (name != null) {
			requestParams.put(name, value == null ? "" : value);
		}
	}

	public void addRequestParam(String name, int value)
	{
		addRequestParam(name, Integer.toString(value));
	}

	public void addAllRequestParams(Map<String, String> params)
	{
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				addRequestParam(entry.getKey(), entry.getValue());
			}
		}
	}

	public void addHeaderParam(String name, String value)
	{
		if (name != null) {
			headerParams.put(name, value == null ? "" : value);
		}
	}

	public void addHeaderParam(String name, int value)
	{
		addHeaderParam(name, Integer.toString(value));
	}

	public void addAllHeaderParams(Map<String, String> headers)
	{
		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				addHeaderParam(entry.getKey(), entry.getValue());
			}
		}
	}

	/** Adds a value that always goes in the POST body. */
	public void addPostParameter(String name, String value)
	{
		if (name != null) {
			postParams.add(new BasicNameValuePair(name, value == null ? "" : value));
		}
	}

	/** A copy of every parameter the request carries (UserID included, MessageID not). */
	public HashMap<String, String> getUnfilteredParameters()
	{
		return new HashMap<String, String>(requestParams);
	}

	public HashMap<String, String> getUnfilteredHeaders()
	{
		return new HashMap<String, String>(headerParams);
	}

	public ArrayList<BasicNameValuePair> getHeaderParameters()
	{
		return toPairs(headerParams);
	}

	/**
	 * The form body: every parameter (MessageID included) for an upload or login, followed by the
	 * explicit post parameters. Empty for a plain GET.
	 */
	public ArrayList<BasicNameValuePair> getPostParmeters()
	{
		ArrayList<BasicNameValuePair> result = new ArrayList<BasicNameValuePair>();
		if (paramsInBody()) {
			result.addAll(toPairs(getWireParams()));
		}
		result.addAll(postParams);
		return result;
	}

	/* ---------------------------------------------------------------- URLs and keys */

	/** The page URL without a query: the base URI joined to the service. */
	public String buildBaseURL()
	{
		if (isAbsolute(service)) {
			return service;
		}
		String base = BaseConfig.getBaseURI();
		if (base == null) {
			base = "";
		}
		if (base.length() > 0 && !base.endsWith("/") && !service.startsWith("/")) {
			base = base + "/";
		} else if (base.endsWith("/") && service.startsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		return base + service;
	}

	/** The URL requested: the page URL plus, unless the parameters go in the body, the query. */
	public String getFullURL()
	{
		return paramsInBody() ? buildBaseURL() : appendQuery(buildBaseURL(), getWireParams());
	}

	/** The request written as one GET URL with every parameter in its query (for the log). */
	public String getLegacyURL()
	{
		LinkedHashMap<String, String> all = getWireParams();
		for (BasicNameValuePair pair : postParams) {
			all.put(pair.getName(), pair.getValue());
		}
		return appendQuery(buildBaseURL(), all);
	}

	/** Hash of the page URL and the parameters in name order; the message ID is left out. */
	public String getMessageDigest()
	{
		return createMsgHash(appendQuery(buildBaseURL(), new TreeMap<String, String>(requestParams)));
	}

	/** Lower-case hex MD5 of the UTF-8 text. */
	public static String createMsgHash(String text)
	{
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] digest = md5.digest((text == null ? "" : text).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private boolean paramsInBody()
	{
		return direction == Enums.EDataDirection.UP || requestType == Enums.ERequestType.LOGIN;
	}

	private LinkedHashMap<String, String> getWireParams()
	{
		LinkedHashMap<String, String> wire = new LinkedHashMap<String, String>(requestParams);
		if (requestType != Enums.ERequestType.DIRECT) {
			wire.put(MESSAGE_ID_PARAM, messageID);
		}
		return wire;
	}

	private static boolean isAbsolute(String url)
	{
		String lower = url.toLowerCase(java.util.Locale.ROOT);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	private static String appendQuery(String url, Map<String, String> params)
	{
		if (params.isEmpty()) {
			return url;
		}
		StringBuilder sb = new StringBuilder(url);
		char separator = url.indexOf('?') >= 0 ? '&' : '?';
		for (Map.Entry<String, String> entry : params.entrySet()) {
			sb.append(separator).append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
			separator = '&';
		}
		return sb.toString();
	}

	private static String encode(String text)
	{
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static ArrayList<BasicNameValuePair> toPairs(Map<String, String> map)
	{
		ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>(map.size());
		for (Map.Entry<String, String> entry : map.entrySet()) {
			pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		return pairs;
	}

	/* ---------------------------------------------------------------- what the request is */

	public String getService()
	{
		return service;
	}

	public Enums.ERequestType getRequestType()
	{
		return requestType;
	}

	public Enums.EDataDirection getDirection()
	{
		return direction;
	}

	/** The queue rank: CommManager sends USER requests before UPLOAD ones, and those before BATCH. */
	public Enums.EMessagePriority getPriority()
	{
		return priority;
	}

	/**
	 * The screen the request is for: its "action" parameter; a login without one uses its page
	 * name (the local-auth cache), any other request "0" (a native screen).
	 */
	public String getScreenID()
	{
		String action = requestParams.get("action");
		if (action != null) {
			return action;
		}
		return requestType == Enums.ERequestType.LOGIN ? service : "0";
	}

	/** The view set with setViewId (when the ID is not sent), else the "ViewID" parameter. */
	public String getViewId()
	{
		return viewId != null ? viewId : requestParams.get("ViewID");
	}

	public void setViewId(String viewId)
	{
		this.viewId = viewId;
	}

	public String getMessageID()
	{
		return messageID;
	}

	public ICommunicable getRequestor()
	{
		return requestor;
	}

	public Enums.ECachePolicy getCachePolicy()
	{
		return cachePolicy;
	}

	public void setCachePolicy(Enums.ECachePolicy cachePolicy)
	{
		this.cachePolicy = cachePolicy;
	}

	public boolean isForceRefresh()
	{
		return forceRefresh;
	}

	public void setForceRefresh(boolean forceRefresh)
	{
		this.forceRefresh = forceRefresh;
	}

	public boolean isForceCache()
	{
		return forceCache;
	}

	public void setForceCache(boolean forceCache)
	{
		this.forceCache = forceCache;
	}

	public boolean isSharedDataRequest()
	{
		return sharedDataRequest;
	}

	public void setSharedDataRequest(boolean sharedDataRequest)
	{
		this.sharedDataRequest = sharedDataRequest;
	}

	/* ---------------------------------------------------------------- upload-status display */

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public byte[] getIcon()
	{
		return icon;
	}

	public void setIcon(byte[] icon)
	{
		this.icon = icon;
	}

	public Toast getToast()
	{
		return toast;
	}

	public void setToast(Toast toast)
	{
		this.toast = toast;
	}

	/* ---------------------------------------------------------------- progress of the request */

	public boolean isLiveRequestReturned()
	{
		return liveRequestReturned;
	}

	public void setLiveRequestReturned(boolean returned)
	{
		this.liveRequestReturned = returned;
	}

	public boolean isLiveRequestCompletedSuccessfully()
	{
		return liveRequestCompletedSuccessfully;
	}

	public void setLiveRequestCompletedSuccessfully(boolean success)
	{
		this.liveRequestCompletedSuccessfully = success;
	}

	public boolean isCachedRequestCompletedSuccessfully()
	{
		return cachedRequestCompletedSuccessfully;
	}

	public void setCachedRequestCompletedSuccessfully(boolean success)
	{
		this.cachedRequestCompletedSuccessfully = success;
	}
}
