/*
 * Lists queued and failed uploads and lets the user act on each one or on all of them. The view
 * reloads its data on every resume. A long press on a row builds a context menu from the row's
 * upload record. Each menu item calls the comm manager by cache key and then refreshes the screen.
 * Editing reopens the original upload screen with its intent rebuilt from the stored record.
 */
package com.torbera.JavaOne.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import com.torbera.JavaOne.common.PyxIntent;
import com.torbera.JavaOne.communications.CommManager;
import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.data.DataServer;
import com.torbera.JavaOne.data.UploadStatusRecord;
import com.torbera.JavaOne.datatable.ContextValues;
import com.torbera.JavaOne.ui.PyxDialog;
import com.torbera.JavaOne.ui.ScreenFlowManager;
import com.torbera.JavaOne.ui.menus.BaseMenuItem;
import com.torbera.JavaOne.ui.menus.SystemMenuItem;
import com.torbera.JavaOne.ui.views.IListRow;
import com.torbera.JavaOne.ui.views.ListGridView;
import com.torbera.JavaOne.ui.views.UploadStatusView;

import java.util.ArrayList;

public class UploadStatusActivity extends ListActivity
{
	protected UploadStatusView statView;
	
	/**
	 * Bulk actions built once per activity with empty names; each, when run, acts on every upload
	 * through the comm manager, then refreshes.
	 */
	protected final RetryAllUploadsMenuItem retryAllUploads = new RetryAllUploadsMenuItem(Enums.EMenuCommand.COMMAND_RETRY_ALL_UPLOADS, "");
    protected final DeleteAllUploadsMenuItem deleteAllUploads = new DeleteAllUploadsMenuItem(Enums.EMenuCommand.COMMAND_DELETE_ALL_UPLOADS, "");
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public UploadStatusView create(int viewID)
	{
		statView = new UploadStatusView(this, screenConfig, viewID, null, false);
		return statView;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		if (statView != null)
		{
			// Reloading on every resume makes a retried, deleted or re-edited upload show its new
			// status when the user returns here.
			statView.requestData(true);
		}
	}

	/**
	 * Reopens the screen that produced the upload, prefilled with the values it sent. The edit
	 * screen gets the record's cache key and original values as extras.
	 */
	public void editUpload(final UploadStatusRecord record)
	{
		PyxIntent pxIntent = record.getUploadIntent();
		Intent intent = pxIntent.getAndroidIntent();
		intent.putExtra("UPLD_STAT_EXTRA_INTENT", record.getCacheKey()); 
		intent.putExtra("US_OriginalValues", record.getUploadValues());
		
		Bundle bundle = intent.getExtras();
		ContextValues contextValuesOriginal = null;
		
		// Any context values already in the stored intent are kept as the base for the merged set
		// below.
		if (bundle != null && bundle.containsKey(contextValuesKey))
		{
			contextValuesOriginal = (ContextValues) bundle.get(contextValuesKey);
		}
		
		int nScreenID = pxIntent.getScreenID();
		Screen uploadScreenConfig = DBConfig.getInstance().getScreenConfig(nScreenID);
		
		int nViewID = pxIntent.getViewID();
		ViewConfig vc = uploadScreenConfig.getView(nViewID);
		// The new context merges the stored context, the record's upload values and the target
		// view's config. It replaces the old entry under the same key.
		ContextValues cv = new ContextValues(contextValuesOriginal, record.getUploadValues(), vc);
		
		intent.putExtra(contextValuesKey, (Parcelable) cv);

		// The record's own activity tag is passed so the edit screen is tagged like the one that
		// created the upload.
		ScreenFlowManager.getInstance().startActivity(intent, 0, false, record.getActivityTag());
	}
	
	@Override
	public ArrayList<BaseMenuItem> getSystemMenuItems()
	{
		// Only the refresh item is offered as a system menu here.
		ArrayList<BaseMenuItem> systemMenus = new ArrayList<BaseMenuItem>();
	    systemMenus.add(refreshScreen);
		
		return systemMenus;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Do nothing to its children if this activity is being destroyed
		synchronized(this)
		{
			if (isDisposed)
			{
				return;
			}
		}
		
		// Prepare the context menu to allow starting the context menu from a list item
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// adapterMenuInfo.targetView is going to be whatever row you long-pressed
		if(adapterMenuInfo.targetView instanceof IListRow)
		{
			IListRow rowView = (IListRow) adapterMenuInfo.targetView;
			// The row's "US_MessageID" value is the key the view uses to find the matching upload
			// record.
			String sMessageID = rowView.getDataRow().getValue("US_MessageID");
			
			UploadStatusRecord uploadStatusRecord = null;
			
			ListGridView grid = rowView.getListView();
			if(grid instanceof UploadStatusView)
			{
				UploadStatusView uploadStatusView = (UploadStatusView) grid;
				uploadStatusRecord = uploadStatusView.getUploadStatusRecord(sMessageID);
			}
			
			// make sure the data row we found has a status record
			if (uploadStatusRecord != null)
			{
				// Edit and retry are offered only when the record allows them. Delete is offered
				// for any row whose record was found.
				if (uploadStatusRecord.canEditUpload())
				{
					menuController.addMenuItem(menu, new EditUploadMenuItem(Enums.EMenuCommand.COMMAND_EDIT_UPLOAD, uploadStatusRecord, this));
				}
				
				if (uploadStatusRecord.canRetryUpload())
				{
					menuController.addMenuItem(menu, new RetryUploadMenuItem(Enums.EMenuCommand.COMMAND_RETRY_UPLOAD, uploadStatusRecord, this));
				}
				
				menuController.addMenuItem(menu, new DeleteUploadMenuItem(Enums.EMenuCommand.COMMAND_DELETE_UPLOAD, uploadStatusRecord, this));
			}
		}
	}
	
	/**
	 * Retries one failed upload by its cache key, then refreshes so the list shows the new state.
	 */
	protected final class RetryUploadMenuItem extends SystemMenuItem
	{
		private final UploadStatusRecord mUploadStatusRecord;
		
		public RetryUploadMenuItem(Enums.EMenuCommand menuCommandID, UploadStatusRecord usRecord, BaseActivity activity)
		{
			super(menuCommandID, "", activity, null, 0, null);
			this.mUploadStatusRecord = usRecord;
		}

		@Override
		public void run()
		{
			final CommManager comm = DataServer.Instance().getCommManager();
			String sCacheKey = this.mUploadStatusRecord.getCacheKey();
			comm.retryFailedUpload(sCacheKey);
			UploadStatusActivity.this.refreshScreen();
		}
	}
	
	protected final class EditUploadMenuItem extends SystemMenuItem
	{
		private final UploadStatusRecord mUploadStatusRecord;
		
		public EditUploadMenuItem(Enums.EMenuCommand menuCommandID, UploadStatusRecord usRecord, BaseActivity activity)
		{
			super(menuCommandID, "", activity, null, 0, null);
			this.mUploadStatusRecord = usRecord;
		}

		@Override
		public void run()
		{
			// Permission is checked again at run time because the record may have changed since
			// the menu was built.
			if (mUploadStatusRecord.canEditUpload())
			{ 
				UploadStatusActivity.this.editUpload(this.mUploadStatusRecord);
			}
		}		
	}
		
	protected final class DeleteUploadMenuItem extends SystemMenuItem
	{
		private final UploadStatusRecord mUploadStatusRecord;
		
		public DeleteUploadMenuItem(Enums.EMenuCommand menuCommandID, UploadStatusRecord usRecord, BaseActivity activity)
		{
			super(menuCommandID, "", activity, null, 0, null);
			this.mUploadStatusRecord = usRecord;
		}

		@Override
		public void run()
		{
			if (mUploadStatusRecord != null)
			{
				// Local-data uploads need confirmation before deletion. The message depends on
				// whether the record is an add or an update; others are deleted without asking.
				if(mUploadStatusRecord.isLocalData())
				{
					String uploadDialogDeleteMessage;
					if(mUploadStatusRecord.isAdd())
					{
						uploadDialogDeleteMessage = UploadStatusActivity.this.getString(R.string.localdata_delete_insert);
					}
					else
					{
						uploadDialogDeleteMessage = UploadStatusActivity.this.getString(R.string.localdata_delete_update);
					}
					
					PyxDialog.ResultListener uploadDialogDeleteListener = new PyxDialog.ResultListener()
					{
						@Override
						public void onResult(DialogInterface dlg, int result)
						{
							// Only the positive button deletes; any other result leaves the upload
							// in place.
							if (result == DialogInterface.BUTTON_POSITIVE)
							{
								DeleteUploadMenuItem.this.deleteUpload();
							}
						}
					};
					
					UploadStatusActivity.this.showYesNoDialog("", uploadDialogDeleteMessage, uploadDialogDeleteListener);
				}
				else
				{
					deleteUpload();
				}
			}
		}
		
		/**
		 * Deletes by cache key through the comm manager, then refreshes so the row disappears.
		 */
		private void deleteUpload()
		{
			final CommManager comm = DataServer.Instance().getCommManager();
			String sCacheKey = mUploadStatusRecord.getCacheKey();
			comm.deleteUpload(sCacheKey, true);
			UploadStatusActivity.this.refreshScreen();
		}
	}
	
	protected final class RetryAllUploadsMenuItem extends SystemMenuItem
	{
		public RetryAllUploadsMenuItem(Enums.EMenuCommand menuCommandID, String name)
		{
			super(menuCommandID, name);
		}
		
		@Override
		public void run()
		{
			final CommManager comm = DataServer.Instance().getCommManager();
			comm.retryAllFailedUploads();
			UploadStatusActivity.this.refreshScreen();
		}
	}
	
	protected final class DeleteAllUploadsMenuItem extends SystemMenuItem
	{
		public DeleteAllUploadsMenuItem(Enums.EMenuCommand menuCommandID, String name)
		{
			super(menuCommandID, name);
		}

		@Override
		public void run()
		{
			final CommManager comm = DataServer.Instance().getCommManager();
			comm.deleteAllUploads();
            UploadStatusActivity.this.refreshScreen();
		}
	}
}
