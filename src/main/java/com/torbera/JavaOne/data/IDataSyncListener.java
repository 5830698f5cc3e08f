package com.torbera.JavaOne.data;

/**
 * Waits for the running data sync (snapshot) to end. DataServer calls each registered listener
 * once, then forgets it.
 */
public interface IDataSyncListener {

	public abstract void onDataSyncEnded(boolean success);

}
