package com.torbera.JavaOne.sqlite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A SQL text and the values bound to its '?' placeholders, in placeholder order.
 */
public class QueryAndBinds
{
	private final String query;
	private final List<String> binds;

	/**
	 * A null bind list means the query has no placeholders.
	 */
	public QueryAndBinds(String query, ArrayList<String> binds)
	{
		this.query = query;
		this.binds = binds == null ? Collections.<String>emptyList() : Collections.unmodifiableList(binds);
	}

	public String getQuery()
	{
		return query;
	}

	/**
	 * Never null: an empty list when there is nothing to bind.
	 */
	public List<String> getBinds()
	{
		return binds;
	}
}
