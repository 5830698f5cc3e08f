/*
 * Describes one join that ConfigCollection adds to its query as "type table ON table.column =
 * section.column"; joins whose isValid() is false are skipped.
 */
package com.torbera.JavaOne.configobjects;

public class ConfigJoins 
{

	private String tableToJoin;
	private String columnToJoin;
	private String joinType;
	
	public ConfigJoins(String joinType, String tableToJoin, String columnToJoin)
	{
		this.tableToJoin = tableToJoin;
		this.columnToJoin = columnToJoin;
		// Only "INNER JOIN" in any case is kept; any other type or null leaves joinType null, so
		// isValid() is false.
		if(joinType != null && joinType.compareToIgnoreCase("INNER JOIN") == 0)
		{
			this.joinType = joinType;
		}
	}
	
	public boolean isValid()
	{
		return joinType != null && joinType.length() > 0;
	}
	
	public String getJoinType()
	{
		return joinType;
	}
	
	public String getTableToJoin() 
	{
		return tableToJoin;
	}
	
	public String getColumnToJoin() 
	{
		return columnToJoin;
	}
}
