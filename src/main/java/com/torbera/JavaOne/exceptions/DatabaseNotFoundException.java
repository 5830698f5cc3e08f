package com.torbera.JavaOne.exceptions;

/**
 * Thrown when a database can't be found.
 */
public class DatabaseNotFoundException extends Exception
{
	/**
	 * Fixed serial version so serialized instances stay readable after this class is recompiled.
	 */
	private static final long serialVersionUID = 1L;
}
