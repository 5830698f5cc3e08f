package com.torbera.JavaOne.data;

import android.content.ContentUris;
import android.provider.ContactsContract;

import com.torbera.JavaOne.cache.Cacheable;
import com.torbera.JavaOne.common.ErrorMessage;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.controller.AppController;
import com.torbera.JavaOne.datatable.DataTable;
import com.torbera.JavaOne.datatable.DataTableRow;
import com.torbera.JavaOne.ui.activity.ContactAccessor;
import com.torbera.JavaOne.ui.activity.R;
import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.util.Utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * The answer to one DataServerRequest, and what the caches keep of it.
 * <p>
 * The default handling reads an mpData XML body through XMLResponseHandler: a status of 0 gives
 * the parsed DataTable, any other status an ErrorMessage with the server's code. The body is kept
 * as it arrived (rawResponse, gzipped when isRawResponseCompressed) because a DataTable is not
 * serializable: a response read back from a persistent cache parses it again. The reply's url
 * attribute ("mdmController.aspx?action=S&amp;ViewID=V") names the screen and view the data is for,
 * and its cnsid/cnvid attributes the screen and view to open next (conditional navigation).
 * Subclasses with another kind of body override setResponse.
 */
public abstract class DataServerResponse implements Cacheable
{
	private static final long serialVersionUID = -4034164127738313411L;

	/** A column of this name holds the device contact ID a row belongs to. */
	private static final String CONTACT_ID_COLUMN = "DEVICE_INTEGRATION_CONTACT_ID_COLUMN";

	/** The cache (screen ID) and the key within it. */
	protected String cacheCategory;
	protected String cacheKey;
	protected Enums.ECachePolicy cachePolicy;

	/** What the request asked, so an expired cache entry can be asked for again. */
	protected String requestService;
	protected HashMap<String, String> requestParams = new HashMap<String, String>();
	protected HashMap<String, String> requestHeaders = new HashMap<String, String>();
	protected boolean sharedDataRequest;

	protected byte[] rawResponse;
	protected boolean isRawResponseCompressed;

	/** Rebuilt from rawResponse after deserialization. */
	protected transient DataTable parsedResponse;

	private ErrorMessage error;
	private String responseURL;
	private int conditionalNavScreenId = -1;
	private int conditionalNavViewId = -1;
	/** rawResponse holds an mpData body that readObject parses again. */
	private boolean rawResponseIsXml;

	public DataServerResponse()
	{
	}

	/**
	 * Reads the HTTP body. The default reads mpData XML; isCompressed tells whether it is gzipped.
	 */
	public void setResponse(InputStream respStream, int length, boolean isCompressed)
	{
		isRawResponseCompressed = isCompressed;
		parseResponse(respStream, length);
	}

	/**
	 * Reads the whole stream (length is the Content-Length, or -1 when unknown, and is not relied
	 * on) and parses it as mpData XML, gunzipping it first when isRawResponseCompressed is set.
	 */
	public void parseResponse(InputStream respStream, int length)
	{
		parsedResponse = null;
		responseURL = null;
		conditionalNavScreenId = -1;
		conditionalNavViewId = -1;
		try {
			rawResponse = readFully(respStream);
			rawResponseIsXml = true;
			parseRawResponse();
		} catch (IOException e) {
			PyxisLog.e("Pyxis", "Error reading response", e);
			setError(new ErrorMessage(-1, AppController.getString(R.string.connection_failed), e.toString()));
		}
	}

	private void parseRawResponse()
	{
		XMLResponseHandler handler = new XMLResponseHandler();
		try {
			InputStream in = new ByteArrayInputStream(rawResponse);
			if (isRawResponseCompressed) {
				in = new GZIPInputStream(in);
			}
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// The handler tells elements apart by their local name, which needs namespace support.
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(new InputSource(in), handler);
		} catch (Exception e) {
			PyxisLog.e("Pyxis", "Error parsing response", e);
			setError(new ErrorMessage(-1, AppController.getString(R.string.indecipherable_response), e.toString()));
			return;
		}
		responseURL = handler.getResponseURL();
		conditionalNavScreenId = handler.getConditionalNavScreenId();
		conditionalNavViewId = handler.getConditionalNavViewId();
		ErrorMessage parseError = handler.getError();
		if (parseError != null) {
			setError(parseError);
		} else {
			parsedResponse = handler.getParsedData();
		}
	}

	static byte[] readFully(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		if (rawResponseIsXml && rawResponse != null) {
			parseRawResponse();
		}
	}

	/** Runs when a stored response is handed out again; the default has nothing to redo. */
	public void postParseResponse()
	{
	}

	/**
	 * When the table has a DEVICE_INTEGRATION_CONTACT_ID_COLUMN, each row's empty cells are filled
	 * from the device contact with that ID (its fields are looked up by the table's column names).
	 */
	public void applyDeviceContactIntegration()
	{
		DataTable table = parsedResponse;
		if (table == null || !table.hasColumn(CONTACT_ID_COLUMN)) {
			return;
		}
		ArrayList<String> names = table.getColumnNames();
		for (DataTableRow row : table.getAllRows()) {
			long contactId = Utilities.longValue(row.getValue(CONTACT_ID_COLUMN));
			if (contactId <= 0) {
				continue;
			}
			HashMap<String, String> contact = ContactAccessor.getInstance().loadContact(
					AppController.getAppContext().getContentResolver(),
					ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId), names);
			if (contact == null) {
				continue;
			}
			for (String name : names) {
				String deviceValue = contact.get(name);
				String value = row.getValue(name);
				if (deviceValue != null && (value == null || value.length() == 0)) {
					row.setValue(name, deviceValue);
				}
			}
		}
	}

	/* ---------------------------------------------------------------- the answer */

	public DataTable getParsedResponse()
	{
		return parsedResponse;
	}

	public ErrorMessage getError()
	{
		return error;
	}

	public void setError(ErrorMessage error)
	{
		this.error = error;
	}

	public byte[] getRawResponse()
	{
		return rawResponse;
	}

	public String getResponseURL()
	{
		return responseURL;
	}

	/** The "action" parameter of the reply's url, or null. */
	public String getResponseScreenID()
	{
		return urlParameter(responseURL, "action");
	}

	/** The "ViewID" parameter of the reply's url, or null. */
	public String getResponseViewID()
	{
		return urlParameter(responseURL, "ViewID");
	}

	/** True when the reply names a configured screen (ID 10 or more) and has a row for its context. */
	public boolean containsConditionalNavigation()
	{
		return conditionalNavScreenId >= 10 && parsedResponse != null && parsedResponse.getRowCount() > 0;
	}

	public int getConditionalNavScreenId()
	{
		return conditionalNavScreenId;
	}

	public int getConditionalNavViewId()
	{
		return conditionalNavViewId;
	}

	private static String urlParameter(String url, String name)
	{
		if (url == null) {
			return null;
		}
		int query = url.indexOf('?');
		for (String pair : url.substring(query + 1).split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			if (key.equalsIgnoreCase(name)) {
				try {
					return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				} catch (Exception e) {
					return pair.substring(eq + 1);
				}
			}
		}
		return null;
	}

	/* ---------------------------------------------------------------- caching */

	@Override
	public String getCacheKey()
	{
		return cacheKey;
	}

	public void setCachekey(String cacheKey)
	{
		this.cacheKey = cacheKey;
	}

	public String getCacheCategory()
	{
		return cacheCategory;
	}

	public void setCacheCategory(String cacheCategory)
	{
		this.cacheCategory = cacheCategory;
	}

	public String getRequestService()
	{
		return requestService;
	}

	public Map<String, String> getRequestParams()
	{
		return requestParams;
	}

	public Map<String, String> getRequestHeaders()
	{
		return requestHeaders;
	}

	public boolean isSharedDataRequest()
	{
		return sharedDataRequest;
	}
}
