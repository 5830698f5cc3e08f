/*
 * Callback contract for request outcomes; CommWorker skips both callbacks whenever isDisposed
 * returns true.
 */
package com.torbera.JavaOne.communications;

import com.torbera.JavaOne.data.MessageEnvelope;

public interface ICommunicable {
	
	public abstract boolean isDisposed();
	
	public abstract void onDataResponseSuccess(MessageEnvelope envelope);
	
	public abstract void onDataResponseError(MessageEnvelope envelope);

}
