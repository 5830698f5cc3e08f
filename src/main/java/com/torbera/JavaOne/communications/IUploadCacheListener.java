package com.torbera.JavaOne.communications;

/**
 * The callback carries no details of what changed in the upload cache.
 */
public interface IUploadCacheListener {
	// This will be called when the upload cache changes
	public abstract void onUploadCacheChanged();
}
