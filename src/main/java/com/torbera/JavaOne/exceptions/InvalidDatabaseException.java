package com.torbera.JavaOne.exceptions;

/**
 * Thrown when a database exists but is not valid.
 */
public class InvalidDatabaseException extends Exception
{
	private static final long serialVersionUID = -7508032633290633875L;
	/**
	 * The message becomes the exception's detail message unchanged.
	 */
	public InvalidDatabaseException(String str)
	{
		super(str);
	}
}
