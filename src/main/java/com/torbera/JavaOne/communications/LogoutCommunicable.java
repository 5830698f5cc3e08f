/*
 * Callback for logout requests that ignores both outcomes and never reports itself disposed.
 */
package com.torbera.JavaOne.communications;

import com.torbera.JavaOne.data.MessageEnvelope;

public class LogoutCommunicable extends Object implements ICommunicable {

	public LogoutCommunicable() {

	}

	@Override
	public synchronized boolean isDisposed() {
		return false;
	}

	@Override
	public void onDataResponseError(MessageEnvelope envelope) {
	}

	@Override
	public void onDataResponseSuccess(MessageEnvelope envelope) {
	}


}
