/*
 * Adds a separate callback for errors reported from local data.
 */
package com.torbera.JavaOne.communications;

public interface ILocalDataCommunicable extends ICommunicable {

	public abstract void onLocalDataError(String errorMessage);
	
}
