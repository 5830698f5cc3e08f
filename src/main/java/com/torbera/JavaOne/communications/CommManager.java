package com.torbera.JavaOne.communications;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torbera.JavaOne.common.ErrorMessage;
import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.Control;
import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.controller.AppController;
import com.torbera.JavaOne.data.DataServer;
import com.torbera.JavaOne.data.MessageEnvelope;
import com.torbera.JavaOne.data.UploadStatusRecord;
import com.torbera.JavaOne.datatable.DataTable;
import com.torbera.JavaOne.datatable.DataTableColumn;
import com.torbera.JavaOne.datatable.DataTableRow;
import com.torbera.JavaOne.ui.ScreenFlowManager;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Sends the requests DataServer submits. Envelopes wait in one queue and are handed to CommWorkers
 * by priority (USER, then UPLOAD, then BATCH; first come first served within one), at most
 * MAX_WORKERS at a time.
 * <p>
 * Asynchronous uploads (ASYNC_UPLOAD) are also kept, under their envelope's cache key, with their
 * state for the upload-status screen: PENDING until sent, then SUCCEEDED or FAILED. They go one at
 * a time, in the order they were made. A failed upload stays until it is retried or deleted, and
 * raises the failed-upload notification; one that found no connection stays PENDING and is sent
 * again when a connection comes. Uploads are kept in memory for the life of the process.
 */
public class CommManager
{
	private static final int MAX_WORKERS = 4;

	/** Error code CommWorker gives a request that found no connection. */
	private static final int NO_CONNECTION_ERROR = 1;

	private final ArrayList<MessageEnvelope> queue = new ArrayList<MessageEnvelope>();
	private final LinkedHashMap<String, MessageEnvelope> uploads = new LinkedHashMap<String, MessageEnvelope>();
	/** Kept uploads that found no connection; notifyCommMgr sends them again once there is one. */
	private final HashSet<MessageEnvelope> waitingForConnection = new HashSet<MessageEnvelope>();
	private int runningWorkers;
	private MessageEnvelope uploadInFlight;
	/** False while the application is paused: queued envelopes then wait. */
	private boolean active;

	public CommManager()
	{
	}

	/** Starts sending. */
	public void start()
	{
		init();
	}

	/** (Re)starts sending after a pause, with whatever is queued. */
	public void init()
	{
		synchronized (this) {
			active = true;
		}
		dispatch();
	}

	/** Holds back queued envelopes until init(); requests already sent finish. */
	public synchronized void onApplicationPaused()
	{
		active = false;
	}

	/**
	 * Called when a worker has finished or a connection has come: when the device is connected,
	 * uploads waiting for a connection go back into the queue; then what can be sent is sent.
	 */
	public void notifyCommMgr()
	{
		synchronized (this) {
			// Not Device.isCommAvailable(): that can call back here through DataServer.notifyConnected.
			if (!waitingForConnection.isEmpty() && isConnected()) {
				// Kept uploads go back in the order they were made, ahead of none made after them.
				for (MessageEnvelope envelope : uploads.values()) {
					if (waitingForConnection.contains(envelope)) {
						requeue(envelope);
					} else if (queue.remove(envelope)) {
						queue.add(envelope);
					}
				}
				waitingForConnection.clear();
			}
		}
		dispatch();
	}

	private static boolean isConnected()
	{
		ConnectivityManager cm = (ConnectivityManager) AppController.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	public void submitRequest(MessageEnvelope envelope)
	{
		synchronized (this) {
			if (isAsyncUpload(envelope)) {
				envelope.setUploadCacheStatePending();
				uploads.put(envelope.getCacheKey(), envelope);
			}
			queue.add(envelope);
		}
		dispatch();
	}

	/** Starts workers for the best queued envelopes while there is room. */
	private void dispatch()
	{
		ArrayList<MessageEnvelope> toStart = new ArrayList<MessageEnvelope>();
		synchronized (this) {
			while (active && runningWorkers < MAX_WORKERS) {
				MessageEnvelope next = null;
				for (MessageEnvelope candidate : queue) {
					if (isAsyncUpload(candidate) && uploadInFlight != null) {
						continue;
					}
					// EMessagePriority is declared USER, UPLOAD, BATCH: a lower ordinal goes first.
					if (next == null || candidate.getDataServerRequest().getPriority().ordinal()
							< next.getDataServerRequest().getPriority().ordinal()) {
						next = candidate;
					}
				}
				if (next == null) {
					break;
				}
				queue.remove(next);
				runningWorkers++;
				if (isAsyncUpload(next)) {
					uploadInFlight = next;
					next.incrementAttempts();
				}
				toStart.add(next);
			}
		}
		// Outside the lock: a worker checks connectivity when it is made, which can call back here.
		for (MessageEnvelope envelope : toStart) {
			startWorker(envelope);
		}
	}

	private void startWorker(final MessageEnvelope envelope)
	{
		final boolean upload = isAsyncUpload(envelope);
		final CommWorker worker = new CommWorker(envelope, this);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (upload) {
						// The worker's own run: it marks the upload and then notifies this manager.
						worker.run();
					} else {
						worker.executeRequest(false);
					}
				} finally {
					workerFinished(envelope);
				}
			}
		}, worker.getName());
		thread.start();
	}

	private void workerFinished(MessageEnvelope envelope)
	{
		synchronized (this) {
			runningWorkers--;
			if (uploadInFlight == envelope) {
				uploadInFlight = null;
			}
		}
		dispatch();
	}

	private static boolean isAsyncUpload(MessageEnvelope envelope)
	{
		return envelope.getDataServerRequest().getRequestType() == Enums.ERequestType.ASYNC_UPLOAD;
	}

	/* ---------------------------------------------------------------- outcome of an upload */

	/**
	 * A kept upload that found no connection waits (PENDING) for one, and its requester is told
	 * now that it is queued: a reply with no response, its live request completed, so the error
	 * reply CommWorker gives next is passed over. Any other failure marks it FAILED and raises the
	 * failed-upload notification.
	 */
	public void setUploadFailed(MessageEnvelope envelope)
	{
		int failed = 0;
		ErrorMessage error = envelope.getDataServerResponse().getError();
		synchronized (this) {
			if (uploads.get(envelope.getCacheKey()) != envelope) {
				return;
			}
			if (error != null && error.getErrorCode() == NO_CONNECTION_ERROR && envelope.isRetryAfterFailure()) {
				envelope.setUploadCacheStatePending();
				waitingForConnection.add(envelope);
				ICommunicable requestor = envelope.getDataServerRequest().getRequestor();
				if (requestor != null && !requestor.isDisposed()) {
					envelope.getDataServerRequest().setLiveRequestCompletedSuccessfully(true);
					requestor.onDataResponseSuccess(envelope);
				}
				return;
			}
			envelope.setUploadCacheStateFailed();
			for (MessageEnvelope kept : uploads.values()) {
				if (kept.getUploadCacheState() == Enums.EUploadCacheState.FAILED) {
					failed++;
				}
			}
		}
		BaseActivity activity = ScreenFlowManager.getInstance().getCurrentActivity();
		if (activity != null) {
			activity.notifyUploadFailed(failed, error == null ? null : error.getErrorMessage());
		}
	}

	public synchronized void setUploadSucceeded(MessageEnvelope envelope)
	{
		if (uploads.get(envelope.getCacheKey()) == envelope) {
			envelope.setUploadCacheStateSucceeded();
		}
	}

	/* ---------------------------------------------------------------- the upload-status screen */

	/** The kept uploads in the given state (all of them for null), oldest first. */
	public synchronized ArrayList<UploadStatusRecord> getUploads(Enums.EUploadCacheState state)
	{
		ArrayList<UploadStatusRecord> records = new ArrayList<UploadStatusRecord>();
		for (MessageEnvelope envelope : uploads.values()) {
			if (state == null || envelope.getUploadCacheState() == state) {
				records.add(new UploadStatusRecord(envelope));
			}
		}
		return records;
	}

	public synchronized boolean areFailedOrPendingUploads()
	{
		for (MessageEnvelope envelope : uploads.values()) {
			if (envelope.getUploadCacheState() != Enums.EUploadCacheState.SUCCEEDED) {
				return true;
			}
		}
		return false;
	}

	public void retryFailedUpload(String cacheKey)
	{
		synchronized (this) {
			MessageEnvelope envelope = uploads.get(cacheKey);
			if (envelope != null && envelope.getUploadCacheState() == Enums.EUploadCacheState.FAILED) {
				requeue(envelope);
			}
		}
		dispatch();
	}

	public void retryAllFailedUploads()
	{
		synchronized (this) {
			for (MessageEnvelope envelope : uploads.values()) {
				if (envelope.getUploadCacheState() == Enums.EUploadCacheState.FAILED) {
					requeue(envelope);
				}
			}
		}
		dispatch();
	}

	/** Back to PENDING and into the queue, with the last attempt's error cleared. */
	private void requeue(MessageEnvelope envelope)
	{
		envelope.reInitialize();
		envelope.getDataServerResponse().setError(null);
		envelope.setUploadCacheStatePending();
		queue.add(envelope);
	}

	/**
	 * Forgets an upload. With undoLocalData, an upload of a local-data screen that has not reached
	 * the server also has its change to the local database undone: the undo writes the values it
	 * is given, so each control sent goes back to its "_old" value (null when it had none), while
	 * associations and list builders keep the value sent, which the undo swaps with their "_old".
	 */
	public void deleteUpload(String cacheKey, boolean undoLocalData)
	{
		MessageEnvelope envelope = forget(cacheKey);
		if (envelope != null && undoLocalData && envelope.getUploadCacheState() != Enums.EUploadCacheState.SUCCEEDED
				&& envelope.isLocalData()) {
			HashMap<String, String> values = envelope.getDataServerRequest().getUnfilteredParameters();
			Screen screen = DBConfig.getInstance().getScreenConfig(Utilities.IntValue(values.get("action")));
			ViewConfig view = screen == null ? null : screen.getView(Utilities.IntValue(values.get("ViewID")));
			if (view != null) {
				HashMap<String, String> previous = new HashMap<String, String>(values);
				for (Control control : view.getControls()) {
					String key = Integer.toString(control.getID());
					if (values.containsKey(key) && control.getType() != Enums.EControlType.ASSOCIATION
							&& control.getType() != Enums.EControlType.LIST_BUILDER) {
						previous.put(key, values.get(key + "_old"));
					}
				}
				DataServer.Instance().undoInsertOrUpdate(screen, view, previous, values);
			}
		}
	}

	/** Forgets an upload (it is being saved again from the upload-status screen). */
	public void removeUpload(String cacheKey)
	{
		forget(cacheKey);
	}

	public synchronized void deleteAllUploads()
	{
		queue.removeAll(uploads.values());
		uploads.clear();
		waitingForConnection.clear();
	}

	/** Drops the uploads waiting for a connection. */
	public synchronized void clearUploadWaitingCache()
	{
		for (MessageEnvelope envelope : waitingForConnection) {
			uploads.remove(envelope.getCacheKey());
		}
		waitingForConnection.clear();
	}

	/** Removes a kept upload and, if it has not been sent yet, its place in the queue. */
	private synchronized MessageEnvelope forget(String cacheKey)
	{
		MessageEnvelope envelope = uploads.remove(cacheKey);
		if (envelope != null) {
			queue.remove(envelope);
			waitingForConnection.remove(envelope);
		}
		return envelope;
	}

	/**
	 * The rows of the upload-status list: US_MessageID and US_URL (hidden; the ID matches a row to
	 * its record), US_Title, US_Status, US_LastAttemptTime, US_AttemptCount and US_ErrorMessage.
	 */
	public static DataTable uploadStatusRecordsToDataTable(List<UploadStatusRecord> records)
	{
		String[] names = { "US_MessageID", "US_Title", "US_Status", "US_LastAttemptTime", "US_AttemptCount", "US_ErrorMessage", "US_URL" };
		DataTable table = new DataTable();
		for (String name : names) {
			DataTableColumn column = table.newColumn();
			column.setName(name);
			column.setLabel(name);
			column.setDataType(DataTableColumn.TYPE_STRING);
			column.setRawWidth(name.equals("US_MessageID") || name.equals("US_URL") ? "0" : "R");
		}
		if (records != null) {
			for (UploadStatusRecord record : records) {
				if (record == null) {
					continue;
				}
				DataTableRow row = table.newRow();
				row.setValue("US_MessageID", record.getMessageID());
				row.setValue("US_Title", record.getScreenTitle());
				row.setValue("US_Status", String.valueOf(record.getStatus()));
				row.setValue("US_LastAttemptTime", record.getLastAttemptTime());
				row.setValue("US_AttemptCount", Integer.toString(record.getAttemptCount()));
				row.setValue("US_ErrorMessage", record.getErrorMessage());
				row.setValue("US_URL", record.getUrl());
			}
		}
		table.setRowCount(table.getRowCount());
		table.onCompleted();
		return table;
	}
}
