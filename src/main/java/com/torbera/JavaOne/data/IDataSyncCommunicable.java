package com.torbera.JavaOne.data;

import com.torbera.JavaOne.communications.ICommunicable;

/**
 * A requestor of local data that is also told when a manual data sync (snapshot) that its query
 * ran beside begins and ends, so it can show and clear its "sync in progress" state.
 */
public interface IDataSyncCommunicable extends ICommunicable {

	public abstract void onDataSyncBegin();

	public abstract void onDataSyncEnded();

}
