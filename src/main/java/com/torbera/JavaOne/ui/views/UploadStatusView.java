/*
 * Lists upload records from the comm manager, filtered by an upload state chosen from the current
 * view name, and opens a record for editing when its row is tapped. requestData refills a map from
 * message ID to record and passes the same list, as a data table, to updateData. The click
 * listener reads the row's US_MessageID and looks it up in that map, so taps only resolve to
 * records loaded by the latest requestData.
 */
package com.torbera.JavaOne.ui.views;

import android.view.View;
import android.widget.AdapterView;

import com.torbera.JavaOne.communications.CommManager;
import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.data.DataServer;
import com.torbera.JavaOne.data.UploadStatusRecord;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.activity.UploadStatusActivity;
import com.torbera.JavaOne.ui.controls.ScreenHostControl;

import java.util.ArrayList;
import java.util.HashMap;

public class UploadStatusView extends ListGridView
{	
	private final UploadStatusActivity uploadStatusActivity;
	private final HashMap<String,UploadStatusRecord>uploadStatusRecords;
	
	public UploadStatusView(BaseActivity activity, Screen screenConfig, int initialViewID, ScreenHostControl screenHostControl, boolean hasDataControl)
	{
		super(activity, screenConfig, initialViewID, screenHostControl, hasDataControl);

		uploadStatusActivity = (UploadStatusActivity)activity;
		uploadStatusRecords = new HashMap<String,UploadStatusRecord>(0);
		
		// override the itemClickListener with null so no other events take place, and we can define our own.
		itemClickListener = null;
		// Replaces the inherited listener. The tapped view is cast to IListRow, and editUpload is
		// called only when canEditUpload allows it.
		itemClickListener = new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) 
			{
				String sMessageID = ((IListRow)view).getDataRow().getValue("US_MessageID");
				UploadStatusRecord uploadStatusRecord = getUploadStatusRecord(sMessageID);
					
				if (uploadStatusRecord.canEditUpload())
					uploadStatusActivity.editUpload(uploadStatusRecord);
			}
		};
	}
	
	@Override
	public void requestData(boolean refreshGraphs)
	{
		hideRefreshAfterSnapshot();
		CommManager comm = DataServer.Instance().getCommManager();
		
		// This stays null when the view name ends in none of the three suffixes. For example,
		// "Uploads_Failed" selects FAILED.
		Enums.EUploadCacheState status = null;
		// pick the upload state from the view name suffix
		String currentViewName = getCurrentViewConfig().getViewName();
		
		if (currentViewName.endsWith("_Success"))
		{
			status = Enums.EUploadCacheState.SUCCEEDED; 
		}
		else if (currentViewName.endsWith("_Pending"))
		{
			status = Enums.EUploadCacheState.PENDING; 
		}
		else if (currentViewName.endsWith("_Failed"))
		{
			status = Enums.EUploadCacheState.FAILED; 
		}
		
		ArrayList<UploadStatusRecord> messages = comm.getUploads(status);
		
		// Cleared first so records from an earlier state do not linger. Null entries are skipped,
		// and for a repeated message ID the later record wins.
		uploadStatusRecords.clear();
		
		for (UploadStatusRecord uploadStatus : messages) 
		{
			 if (uploadStatus != null)
			 {
				 uploadStatusRecords.put(uploadStatus.getMessageID(), uploadStatus);
			 }
		}
		
		updateData(CommManager.uploadStatusRecordsToDataTable(messages));
	}
	
	public UploadStatusRecord getUploadStatusRecord(String messageID)
	{
		// Returns null when the message ID was not loaded.
		return uploadStatusRecords.containsKey(messageID) ? uploadStatusRecords.get(messageID) : null;
	}
}
