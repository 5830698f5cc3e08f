package com.torbera.JavaOne.data;

import com.torbera.JavaOne.datatable.DataTable;

/**
 * The answer to a query on the local database (PyxisData.db): the table is set directly, there
 * is no HTTP body. Local answers are never cached.
 */
public class LocalDataResponse extends DataServerResponse
{
	private static final long serialVersionUID = -2296262430359719542L;

	public LocalDataResponse()
	{
	}

	public void setParsedResponse(DataTable table)
	{
		parsedResponse = table;
	}
}
