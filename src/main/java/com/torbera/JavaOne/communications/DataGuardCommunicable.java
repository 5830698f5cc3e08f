/*
 * Callback for data guard requests: success does nothing (CommWorker already reset the tick
 * count), while any error disables data guard and then calls executeDataGuard.
 */
package com.torbera.JavaOne.communications;

import com.torbera.JavaOne.controller.AppController;
import com.torbera.JavaOne.data.MessageEnvelope;

public class DataGuardCommunicable implements ICommunicable {
	
	public DataGuardCommunicable() {
	}
	
	public boolean isDisposed() {
		return false;
	}

	@Override
	public void onDataResponseSuccess(MessageEnvelope envelope) {
		
	}

	@Override
	public void onDataResponseError(MessageEnvelope envelope) {
		AppController.getInstance().setDataGuardEnabled(false);
		AppController.getInstance().executeDataGuard();
		
	}

}
