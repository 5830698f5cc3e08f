package com.torbera.JavaOne.common;

/**
 * A choice: the name shown to the user and the value behind it. toString() gives the name, which
 * is what an ArrayAdapter shows.
 */
public class NameValuePair
{
	private String name;
	private String value;

	public NameValuePair()
	{
	}

	public NameValuePair(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	@Override
	public String toString()
	{
		return name != null ? name : "";
	}
}
