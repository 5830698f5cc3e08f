package com.torbera.JavaOne.common;

import java.io.Serializable;

/**
 * An error from a request or a local operation: a code and a message, with an optional extended
 * message. Codes: the server's status code, an HTTP status, or a local code (-1 general, 1 no
 * connection, -3 empty response, -4 no location, -5 silent, -7 ...).
 */
public class ErrorMessage implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** The code of an error that names none. */
	private static final int GENERAL_ERROR = -1;

	private final int errorCode;
	private final String errorMessage;
	private final String extendedMessage;

	public ErrorMessage(String message)
	{
		this(GENERAL_ERROR, message, null);
	}

	public ErrorMessage(int code, String message)
	{
		this(code, message, null);
	}

	public ErrorMessage(int code, String message, String extendedMessage)
	{
		this.errorCode = code;
		this.errorMessage = message;
		this.extendedMessage = extendedMessage;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	@Override
	public String toString()
	{
		String text = errorCode + ": " + errorMessage;
		if (extendedMessage != null && extendedMessage.length() > 0) {
			text += " (" + extendedMessage + ")";
		}
		return text;
	}
}
