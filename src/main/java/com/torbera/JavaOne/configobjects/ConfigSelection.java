/*
 * Describes one filter that ConfigCollection adds to its WHERE clause as "conditional column
 * operator ?", with value bound as the argument; filters whose isValid() is false are skipped.
 */
package com.torbera.JavaOne.configobjects;

public class ConfigSelection 
{

	private String conditional;
	private String column;
	private String operator;
	private String value;
	
	public ConfigSelection(String conditional, String column, String operator, String value)
	{
		this.column = column;
		this.value = value;
		// Only AND or OR (any case) and "=" are kept; anything else stays null and makes isValid()
		// false. A null conditional or operator throws here.
		if(conditional.compareToIgnoreCase("AND") == 0 || conditional.compareToIgnoreCase("OR") == 0)
		{
			this.conditional = conditional;
		}
		if(operator.compareToIgnoreCase("=") == 0)
		{
			this.operator = operator;
		}
	}
	
	public String getConditional() 
	{
		return this.conditional;
	}

	
	public String getColumn() 
	{
		return this.column;
	}


	public String getOperator() 
	{
		return this.operator;
	}


	public String getValue() {
		return value;
	}
	
	public boolean isValid()
	{
		return conditional != null && conditional.length() > 0 && 
			operator != null && operator.length() > 0;
	}
}
