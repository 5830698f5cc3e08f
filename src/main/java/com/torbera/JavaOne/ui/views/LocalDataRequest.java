package com.torbera.JavaOne.ui.views;

import com.torbera.JavaOne.communications.ICommunicable;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.data.DataServerRequest;

/**
 * The request behind an answer from the local database (PyxisData.db) for a LOCAL or
 * PREFILL_AND_LOCAL screen. Nothing is sent: DataServer runs the view's client-side SQL and hands
 * the table back to the requestor in an envelope with this request, which names the view the data
 * is for (so the base view shows it only while that view is current). Never cached.
 */
public class LocalDataRequest extends DataServerRequest
{
	private static final long serialVersionUID = 1L;

	/** Service name of local queries. */
	private static final String LOCAL_SERVICE = "PyxisData.db";

	public LocalDataRequest(ICommunicable requestor, ViewConfig view)
	{
		super(LOCAL_SERVICE, Enums.ERequestType.MDM, Enums.EDataDirection.DOWN, Enums.EMessagePriority.USER,
				Enums.ECachePolicy.NO_CACHE, true, false, false, requestor);
		if (view != null)
		{
			setViewId(String.valueOf(view.getID()));
		}
	}
}
