package com.torbera.JavaOne.communications;

import com.torbera.JavaOne.data.MessageEnvelope;

// Used for background requests where we don't expect the results to show up on a screen

public class EmptyCommunicable implements ICommunicable {

	/**
	 * Never disposed, so CommWorker always makes these no-op calls. The result reaches only the
	 * cache and the comm manager.
	 */
	@Override
	public boolean isDisposed() {
		return false;
	}

	@Override
	public void onDataResponseSuccess(MessageEnvelope envelope) {
	}

	@Override
	public void onDataResponseError(MessageEnvelope envelope) {
	}

}
