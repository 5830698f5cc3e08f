package com.torbera.JavaOne.data;

import android.net.UrlQuerySanitizer;

import com.torbera.JavaOne.communications.ICommunicable;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.util.Utilities;

/**
 * This is a specialized Data Server Request that is used when a URL has been
 * specified as the entry point of the generator.
 */
public class DataServerDirectRequest extends DataServerRequest
{
	private static final long serialVersionUID = -1458898879767892074L;

	public DataServerDirectRequest(String URL, Enums.ERequestType type,
			Enums.EDataDirection direction, Enums.EMessagePriority priority,
			Enums.ECachePolicy cachePolicy, boolean forceRefresh,
			boolean persistResponse, boolean isImage, ICommunicable requestor)
	{
		// The service comes from the URL, and its query pairs become request parameters. For
		// "...?MessageID=7&id=3" only id=3 is added.
		super(Utilities.parseServiceFromURL(URL), type, direction, priority,
				cachePolicy, forceRefresh, persistResponse, isImage, requestor);
		for (UrlQuerySanitizer.ParameterValuePair p : Utilities.getAttributesFromURL(URL))
		{
			// The match is exact and case-sensitive, so "messageid" would still be added.
			if ("MessageID".equals(p.mParameter))
			{
				continue;
			}
			addRequestParam(p.mParameter, p.mValue);
		}
	}
}
