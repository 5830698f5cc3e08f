/*
 * Shows a read-only, multi-select association field. It requests a list of associable rows from
 * the data server and treats rows with a non-empty "Selected" column as chosen. It shows the
 * chosen names joined by "; ". Original and current selections are id-to-name maps kept in
 * insertion order, and setClean copies current into original. When the control is editable and not
 * in a header, a click launches an association list screen through a navigation menu item;
 * setCurrentSelections merges the returned selections, marks the control dirty and forces the
 * on-change script. restoreUserSelections must be called before requestData for stored keys to be
 * re-marked when the response arrives.
 */
package com.torbera.JavaOne.ui.controls;

import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.BadConfigException;
import com.torbera.JavaOne.configobjects.Control;
import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.data.DataServer;
import com.torbera.JavaOne.data.DataServerResponse;
import com.torbera.JavaOne.data.MessageEnvelope;
import com.torbera.JavaOne.datatable.DataTable;
import com.torbera.JavaOne.datatable.DataTableColumn;
import com.torbera.JavaOne.datatable.DataTableRow;
import com.torbera.JavaOne.ui.PyxDialog;
import com.torbera.JavaOne.ui.ScreenFlowManager;
import com.torbera.JavaOne.ui.activity.AssociationListActivity;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.activity.R;
import com.torbera.JavaOne.ui.menus.NavigationMenuItem;
import com.torbera.JavaOne.ui.views.RelativeDataView;
import com.torbera.JavaOne.util.PyxisLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class AssociationControl extends DataControl {
	
	/**
	 * Shows the joined selection names. It is created in createInnerField and nulled in dispose,
	 * which is why setDisplayString and getDisplayValue test it for null.
	 */
	private StyledTextView mAssociationListTextView;
	/**
	 * Selections as last loaded or last marked clean, keyed by primary key with the display name
	 * as value. It stays null until a response with at least one row arrives.
	 */
	private LinkedHashMap<String, String> mOriginalSelections;
	/**
	 * Working selection set, with the same keys and values as the original map.
	 * setCurrentSelections reads it without a null check, so it relies on a response having filled
	 * it first.
	 */
	private LinkedHashMap<String, String> mCurrentSelections;
	/**
	 * Comma-separated primary keys waiting to be applied to the next response;
	 * restoreUserSelectionsInDataTable consumes it and resets it to null.
	 */
	private String mRestoreUserSelections;
	
	public AssociationControl(BaseActivity activity, Control controlConfig, RelativeDataView parentDataView) {
		super(activity, controlConfig, parentDataView);
	}
	
	@Override
	protected View createInnerField() {
		// Both maps are reset to null, so a recreated field has no selections until data arrives
		// again.
		super.initalizeMemberVariables();
		
		mOriginalSelections = null;
		mCurrentSelections = null;
		mAssociationListTextView = new StyledTextView(activity, styleConfig, rolloverStyleConfig);
		return mAssociationListTextView;
	}
	
	@Override
	public synchronized void dispose() {
		isDisposed = true;
		
		// Remove everything that might hold a reference to an activity
		
		if (mDecorator instanceof ImageView) {
			((ImageView) mDecorator).setImageDrawable(null);
		}
		// Maps are emptied before being dropped, and all of this happens before super.dispose
		// runs.
		if (mOriginalSelections != null) {
			mOriginalSelections.clear();
		}
		mOriginalSelections = null;
		if (mCurrentSelections != null) {
			mCurrentSelections.clear();
		}
		mCurrentSelections = null;
		mAssociationListTextView = null;
		super.dispose();
	}
	
	@Override
	protected View createRightImage() {
		// A borderless, unpadded "more" button serves as the right-hand image.
		ImageButton moreButton = new ImageButton(activity);
		moreButton.setBackgroundDrawable(null);
		moreButton.setImageResource(R.drawable.btn_more);
		moreButton.setPadding(0, 0, 0, 0);
		return moreButton;
	}
	
	@Override
	public void onCreationFinished() {
		super.onCreationFinished();
		// Data is requested as soon as the control is built, so the display moves from waiting
		// text to the loaded selections.
		loadData();
		
		// Set the focusable/clickable flags
		
		value.setClickable(VALUE_FOCUSABLE);
		value.setFocusable(VALUE_FOCUSABLE);
		
		mInnerLayout.setClickable(LAYOUT_FOCUSABLE);
		mInnerLayout.setFocusable(LAYOUT_FOCUSABLE);
		
		if (mDecorator != null) {
			mDecorator.setClickable(DECORATOR_FOCUSABLE);
			mDecorator.setFocusable(DECORATOR_FOCUSABLE);
		}
		if (label != null) {
			label.setClickable(LABEL_FOCUSABLE);
			label.setFocusable(LABEL_FOCUSABLE);
		}
		
		// The value view loses its touch listener, and touches on the inner layout instead notify
		// the parent data view; returning false leaves the event unconsumed, so the click
		// listeners set below still fire.
		value.setOnTouchListener(null);
		mInnerLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int controlID = getID();
				if (parentDataView != null) {
					parentDataView.onControlTouched(controlID);
				}
				return false;
			}
		});
		
		// Setup the editable field if it is going to be used
		if (LAYOUT_FOCUSABLE) {
			mInnerLayout.setOnClickListener(mOnClickListener);
		}
		
		if (VALUE_FOCUSABLE) {
			value.setOnClickListener(mOnClickListener);
		}
		
		if (LABEL_FOCUSABLE && label != null) {
			label.setOnClickListener(mOnClickListener);
		}
		
		if (DECORATOR_FOCUSABLE && mDecorator != null) {
			mDecorator.setOnClickListener(mOnClickListener);
		}
	}
	
	@Override
	public void applyStyle() {
		super.applyStyle();
		mAssociationListTextView.setStyle(false);
	}
	
	@Override
	public String getValue() {
		// Returns null when nothing has loaded, but "" when the map exists and is empty; for
		// {12→"A", 7→"B"} the result is "12,7", in insertion order.
		String value = null;
		
		if (mCurrentSelections != null) {
			StringBuilder sb = new StringBuilder();
			
			Iterator<Map.Entry<String, String>> it = mCurrentSelections.entrySet().iterator();
			Map.Entry<String, String> selection;
			while (it.hasNext()) {
				selection = it.next();
				if (sb.toString().length() > 0) {
					sb.append(",");
				}
				sb.append(selection.getKey());
			}
			value = sb.toString();
		}
		
		return value;
	}
	
	@Override
	public void setValue(String newValue) {
		// Selections change only through a data response or setCurrentSelections.
		return; // Read only
	}
	
	@Override
	public void updateRules() {
		// This is ignored for the list control.
	}
	
	public String getOldValue() {
		// Unlike getValue, this yields "" rather than null when nothing has loaded.
		String value = "";
		
		if (mOriginalSelections == null) {
			value = "";
		} else {
			StringBuilder sb = new StringBuilder();
			
			Iterator<Map.Entry<String, String>> it = mOriginalSelections.entrySet().iterator();
			Map.Entry<String, String> selection;
			while (it.hasNext()) {
				selection = it.next();
				if (sb.toString().length() > 0) {
					sb.append(",");
				}
				sb.append(selection.getKey());
			}
			value = sb.toString();
		}
		return value;
	}
	
	@Override
	public void setClean() {
		super.setClean();
		
		if (mCurrentSelections == null) {
			mOriginalSelections = null;
		} else {
			// A copy is taken so that later edits to the current map leave the original intact.
			mOriginalSelections = new LinkedHashMap<String, String>(mCurrentSelections);
		}
	}
	
	/**
	 * Picks the text in three cases. With no response yet, it uses waiting text: the launch view's
	 * waiting text, else the upload default, else a string resource. With no rows or no
	 * selections, it uses the upload default or "Associate", shown as "<Associate>" when editable.
	 * Otherwise it joins the names, for example "Red; Blue".
	 */
	private void setDisplayString() {
		
		String newValue = null;
		
		if (mDataTable == null) {
			ViewConfig view = getLaunchView();
			if (view != null) {
				newValue = view.getWaitingText();
			}
			
			if (newValue == null || newValue.length() < 1) {
				newValue = controlConfig.getUploadDefault();
			}
			
			if (newValue == null || newValue.length() < 1) {
				newValue = activity.getString(R.string.default_waiting_text);
			}
			
		} else if (mDataTable.getRowCount() < 1 || (mCurrentSelections == null || mCurrentSelections.size() == 0)) {
			newValue = controlConfig.getUploadDefault();
			if (newValue == null || newValue.length() < 1) {
				newValue = "Associate";
			}
			
			if (isEditable()) {
				newValue = String.format("<%s>", newValue);
			}
		} else if (mCurrentSelections != null && mCurrentSelections.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (String name : mCurrentSelections.values()) {
				if (sb.toString().length() > 0) {
					sb.append("; ");
				}
				sb.append(name);
			}
			newValue = sb.toString();
		}
		if (mAssociationListTextView != null) {
			mAssociationListTextView.setText(newValue, TextView.BufferType.SPANNABLE);
		}
	}
	
	@Override
	public void setEditable(boolean iseditable) {
		super.setEditable(iseditable);
		// Refreshed because the angle-bracket form depends on editability.
		setDisplayString();
	}
	
	@Override
	public String getDisplayValue() {
		// Returns exactly what is shown, which may be waiting text or "<Associate>" rather than
		// selected names.
		return mAssociationListTextView == null ? "" : mAssociationListTextView.getText().toString();
	}
	
	//
	// Data Control Start
	//
	
	@Override
	public void requestData(DataControl associationControl) {
		
		// Any exception is logged and swallowed; if it happens before the server call, no request
		// goes out and the display keeps its previous text.
		try {
			PyxisLog.d("Pyxis", String.format("Associations request data. Control:%d", getID()));
			int screenID = controlConfig.getLaunchScreenID();
			HashMap<String, String> assocParams = getRequestParams();
			HashMap<String, String> findParams = getFindParams();
			
			// Show the launchview/waiting text
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Posted to the UI thread because the text view is changed there; on the first
					// request mDataTable is null, so this shows the waiting text, while a later
					// refresh redraws the current selections.
					setDisplayString();
				}
			});
			
			// Association is passed only the control that launched us.
			Screen screenConfig = DBConfig.getInstance().getScreenConfig(screenID);
			DataServer server = DataServer.Instance();
			
			server.requestData(-1, screenConfig, screenConfig.getView(getLaunchViewID()), parentDataView.getViewConfig()
					.getCacheType(), mNextRequestForceRefresh, assocParams, findParams, associationControl);
		} catch (Exception e) {
			PyxisLog.e("Pyxis", String.format("Error requesting associations. Control:%d", getID()), e);
		}
	}
	
	@Override
	public HashMap<String, String> getRequestParams() throws Exception {
		
		// Starts from the parent base view's parameters for the parent screen, then writes the
		// "op" and "SelectedType" keys into that same map.
		HashMap<String, String> associationParams = parentDataView.getParentBaseView().getRequestParams(
				parentDataView.getScreenConfig());
		addAssociationOpCode(associationParams);
		addAssociationEntityID(associationParams);
		return associationParams;
	}
	
	public HashMap<String, String> getFindParams() throws Exception {
		return parentDataView.getParentBaseView().getFindParams();
	}
	
	//
	// Data Control End
	//
	
	@Override
	public void onDataResponseSuccess(MessageEnvelope msgEnv) {
		PyxisLog.d("Pyxis",
				String.format("Associations recieved successful response. Control:%d", getID()));
		
		DataServerResponse dsResponse = msgEnv.getDataServerResponse();
		// determineColumnNames runs here, before the UI runnable whose setSelections reads
		// mEntityNameColumnName and mEntityPKColumnName.
		mDataTable = dsResponse.getParsedResponse();
		determineColumnNames(mDataTable);
		
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Order matters: restored keys are written into the Selected column first, so
				// setSelections records them as both original and current before the text is
				// rebuilt.
				restoreUserSelectionsInDataTable();
				setSelections();
				setDisplayString();
			}
		});
	}
	
	@Override
	public void onDataResponseError(MessageEnvelope msgEnv) {
		PyxisLog.d("Pyxis",
				String.format("Association recieved error response. Control:%d", getID()));
		final DataServerResponse dsResponse = msgEnv.getDataServerResponse();
		// Every error except code -5 is shown in the root view's status.
		if (dsResponse.getError().getErrorCode() != -5) {
			synchronized (dsResponse) {
				activity.getRootBaseView().setStatus(dsResponse.getError().getErrorMessage());
			}
		}
		// An empty table replaces the data, so setDisplayString leaves the waiting branch and,
		// with zero rows, shows the default text such as "<Associate>".
		mDataTable = new DataTable();
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				setDisplayString();
			}
		});
	}
	
	private void addAssociationOpCode(HashMap<String, String> assocParams) {
		// op = A for Add screen, E for form/find screen, V otherwise
		Screen screen = parentDataView.getScreenConfig();
		String op = "V";
		Enums.EScreenType screenType = screen.getScreenType();
		
		if (screenType == Enums.EScreenType.ADD) {
			op = "A";
		} else if (screenType == Enums.EScreenType.FORM || screenType == Enums.EScreenType.FIND) {
			op = "E";
		}
		
		assocParams.put("op", op);
	}
	
	private void addAssociationEntityID(HashMap<String, String> assocParams) {
		Screen screen = parentDataView.getScreenConfig();
		// The parent screen's entity ID is sent as a decimal string, so 42 becomes "42".
		assocParams.put("SelectedType", new Integer(screen.getEntityID()).toString());
	}
	
	private void setSelections() {
		// With a missing or empty table, both maps keep their previous contents and dirty is
		// untouched.
		if (mDataTable != null && mDataTable.getRowCount() > 0) {
			if (mOriginalSelections == null) {
				mOriginalSelections = new LinkedHashMap<String, String>();
			} else {
				mOriginalSelections.clear();
			}
			
			if (mCurrentSelections == null) {
				mCurrentSelections = new LinkedHashMap<String, String>();
			} else {
				mCurrentSelections.clear();
			}
			
			DataTable dt = mDataTable;
			int rowCount = dt.getRowCount();
			for (int i = 0; i < rowCount; i++) {
				// Check Selected column.
				String isSelected = dt.getColumnValue("Selected", i);
				// Any non-empty value counts as selected, including "0".
				if (!(isSelected == null || isSelected.length() <= 0)) {
					String name = dt.getColumnValue(mEntityNameColumnName, i);
					String id = dt.getColumnValue(mEntityPKColumnName, i);
					
					// Keyed by primary key, so rows sharing a key leave one entry, placed at the
					// first row's position but holding the last row's name.
					mOriginalSelections.put(id, name);
					mCurrentSelections.put(id, name);
				}
			}
			
			// There are no differences in selections - but
			// we may get here after dirty is set
			dirty = false;
		}
	}
	
	/**
	 * Returns true only when the list navigation was actually run; a missing response, missing
	 * context, or invalid navigation is logged and returns false.
	 */
	public Boolean changeAssociations() {
		String listTitle = controlConfig.getUploadDefault();
		Boolean started = false;
		
		if (mDataTable == null) {
			PyxisLog.d("Pyxis",
					String.format(
							"Unable to show the %s assocation list because the association response has not been recieved.",
							listTitle));
		} else {
			// Require the entity information to build the list
			Screen screen = parentDataView.getScreenConfig();
			// On an ADD screen this proceeds even when mContextValues is null; other screen types
			// need the context values.
			if (mContextValues != null || (screen != null && screen.getScreenType() == Enums.EScreenType.ADD)) {
				
				NavigationMenuItem associationList = activity.menuController.getNavigationItem(mContextValues,
						listTitle, controlConfig.getLaunchScreenID(), getLaunchViewID());
				associationList.setupMenuItem(mContextValues);
				
				// Flag this as an association call
				Hashtable<String, String> extras = new Hashtable<String, String>(2);
				extras.put("association", String.valueOf(true));
				extras.put("ParentControlID", String.valueOf(controlConfig.getID()));
				associationList.setExtras(extras);
				
				if (associationList.isNavigationValid()) {
					associationList.run();
					started = true;
				} else {
					PyxisLog.d("Pyxis",
							String.format(
									"Unable to show the %s assocation list because required fields are missing.",
									listTitle));
				}
			} else {
				// Cannot run association without a context
				PyxisLog.d("Pyxis",
						String.format(
								"Unable to show the %s assocation list because the form response has not been recieved.",
								listTitle));
			}
		}
		
		return started;
	}
	
	public HashMap<String, String> getCurrentSelections() {
		// Returns the live map rather than a copy, so a caller's changes alter the control
		// directly; it is null before data loads.
		return mCurrentSelections;
	}
	
	/**
	 * Merges in two passes: it adds keys not yet present, leaving existing names as they are, then
	 * removes keys absent from the argument. Removals are collected first because removing during
	 * entry-set iteration would throw ConcurrentModificationException. For example, current {1,2}
	 * and new {2,3} end as {2,3} with dirty set. The argument must be non-null.
	 */
	public void setCurrentSelections(HashMap<String, String> selections) {
		
		Iterator<Map.Entry<String, String>> it = selections.entrySet().iterator();
		Map.Entry<String, String> selection;
		
		// add any newly selected items
		// The new selections came from a valid selection so we are not honoring
		// max column selections
		while (it.hasNext()) {
			selection = it.next();
			if (!mCurrentSelections.containsKey(selection.getKey())) {
				mCurrentSelections.put(selection.getKey(), selection.getValue());
				dirty = true;
			}
		}
		
		// check the other way - for anything that is no longer selected
		ArrayList<String> itemsToRemove = new ArrayList<String>();
		
		it = mCurrentSelections.entrySet().iterator();
		while (it.hasNext()) {
			selection = it.next();
			if (!selections.containsKey(selection.getKey())) {
				itemsToRemove.add(selection.getKey());
				dirty = true;
			}
		}
		
		Iterator<String> removeIt = itemsToRemove.iterator();
		while (removeIt.hasNext()) {
			String pk = removeIt.next();
			mCurrentSelections.remove(pk);
		}
		
		setDisplayString();
		// Called immediately before runOnChangeScript, which runs even when no entry changed.
		allowOnChangeOnce();
		
		// Force a change
		runOnChangeScript();
	}
	
	@Override
	public boolean isMultiselect() {
		return true;
	}
	
	@Override
	public String getTitle() {
		// The title falls back from the upload default, to the label, to "Associate".
		String title = controlConfig.getUploadDefault();
		if (title == null || title.length() < 1) {
			title = getLabel();
		}
		if (title == null || title.length() < 1) {
			title = "Associate";
		}
		return title;
	}
	
	@Override
	public String getHintText() {
		return null;
	}
	
	@Override
	public boolean isAutoSuggest() {
		return false;
	}
	
	@Override
	public String getLastSearchValue() {
		return null;
	}
	
	@Override
	public void setLastSearchValue(String newtext) {
	}
	
	public int getMinOrdinality() {
		return controlConfig.getMinOrdinality();
	}
	
	public int getMaxOrdinality() {
		return controlConfig.getMaxOrdinality();
	}
	
	@Override
	public int getLaunchViewID() {
		// is this a reserved view id?
		int launchViewID = controlConfig.getLaunchViewID();
		// IDs below 10 are treated as reserved and replaced by the ID of the launch screen's first
		// view; for example, 3 becomes that view's ID. A screen with no views throws
		// BadConfigException.
		if (launchViewID < 10) {
			
			// Reserved view lookup
			Screen screen = DBConfig.getInstance().getScreenConfig(controlConfig.getLaunchScreenID());
			if (screen.getViews() == null || screen.getViews().size() <= 0) {
				throw new BadConfigException("There are no views for " + screen);
			}
			
			ViewConfig v = screen.getViews().getItemAt(0);
			launchViewID = v.getID();
		}
		return launchViewID;
	}
	
	private ViewConfig getLaunchView() {
		int launchViewId = getLaunchViewID();
		
		Screen screen = DBConfig.getInstance().getScreenConfig(controlConfig.getLaunchScreenID());
		ViewConfig viewConfig = screen.getViewOrDefault(launchViewId);
		return viewConfig;
	}
	
	@Override
	public void onClickAction() {
		// In a header a click does nothing; otherwise an editable control opens the list and a
		// read-only one defers to the base action.
		boolean isInHeader = isInHeader();
		if (isEditable() && !isInHeader) {
			changeAssociations();
		} else if (!isInHeader) {
			super.onClickAction();
		}
	}
	
	@Override
	public boolean isActionable() {
		return true;
	}
	
	/**
	 * Call before requestData to update mDataTable with past user selection
	 * information NOTE: must be called before every requestData that requires
	 * user selections to be re-honored. It defaults to off, so only use this
	 * when data must be preserved.
	 * 
	 * @param userSelectionList comma separated primary key values to select
	 */
	public void restoreUserSelections(String userSelectionList) {
		mRestoreUserSelections = userSelectionList;
	}
	
	/**
	 * Rebuilds the Selected column for every row: each cell is cleared to null, then set to "1"
	 * where the row's ID column matches a listed key. For "5,,9", the empty entry is skipped and
	 * only rows 5 and 9 get "1". The pending list is then reset to null, so it applies to one
	 * response only.
	 */
	private void restoreUserSelectionsInDataTable() {
		if (mRestoreUserSelections != null && mDataTable != null) {
			
			boolean addedSelectedColumn = false;
			
			// The column is added when the response lacks it; every row then needs a new cell,
			// otherwise the existing cells are overwritten.
			if (!mDataTable.getColumnNames().contains("Selected")) {
				DataTableColumn selectedCol = mDataTable.newColumn();
				selectedCol.setName("Selected");
				selectedCol.setLabel("Selected");
				selectedCol.setDataType("String");
				addedSelectedColumn = true;
			}
			
			String[] pkValuesToSelect = mRestoreUserSelections.split(",");
			for (int nRow = 0; nRow < mDataTable.getRowCount(); nRow++) {
				DataTableRow row = mDataTable.getRow(nRow);
				// Guard over possibly being called to restore user selections
				// just once
				if (addedSelectedColumn) {
					// Need to insert 'selected' on the cell at all
					row.newCell("Selected").setValue(null);
				} else {
					// Reuse the existing selected cell
					row.setValue("Selected", null);
				}
				String currentPKValue = mDataTable.getColumnValue(getIDColumnName(), nRow);
				
				for (int j = 0; j < pkValuesToSelect.length; j++) {
					String pkValueToSelect = pkValuesToSelect[j];
					if (pkValueToSelect != null && pkValueToSelect.length() >= 1) {
						if (pkValueToSelect.equals(currentPKValue)) {
							// set row 'selected' value
							row.setValue("Selected", "1");
							break;
						}
					}
				}
			}
			
			mRestoreUserSelections = null;
		}
	}
	
	/**
	 * A null map counts as zero selections, and a negative bound disables that check. Because min
	 * is tested first, it wins when both fail. With min 1, max 3 and 4 selections, the result is
	 * false and the max message is used. A dialog appears only on an association list activity
	 * with a known entity name, but the result is false regardless.
	 */
	public boolean validateOrdinality(HashMap<String, String> currentSelections) {
		BaseActivity currentActivity = ScreenFlowManager.getInstance().getCurrentActivity();
		String entityDisplayName = null;
		boolean showErrorDialog = false;
		int nSelections = 0;
		if (currentSelections != null) {
			nSelections = currentSelections.size();
		}
		
		boolean rc = true;
		
		int minOrdinality = getMinOrdinality(), maxOrdinality = getMaxOrdinality();
		
		if (currentActivity.getEntity() != null) {
			entityDisplayName = currentActivity.getEntity().getDisplayName();
		}
		if (currentActivity instanceof AssociationListActivity) {
			showErrorDialog = true;
		}
		
		if (minOrdinality > nSelections && minOrdinality >= 0) {
			if (showErrorDialog && currentActivity != null && entityDisplayName != null) {
				// this needs to be displayed by the calling activity
				currentActivity.showErrorDialog(currentActivity.getString(R.string.error),
						String.format(currentActivity.getString(R.string.ordinality_select_min), minOrdinality,
								entityDisplayName), new PyxDialog.ResultListener() {
							
							@Override
							public void onResult(DialogInterface dialog, int result) {
								// Do nothing on result.
							}
						});
			}
			rc = false;
		} else if (maxOrdinality < nSelections && maxOrdinality >= 0) {
			if (showErrorDialog && currentActivity != null && entityDisplayName != null) {
				// this needs to be displayed by the calling activity
				currentActivity.showErrorDialog(currentActivity.getString(R.string.error),
						String.format(currentActivity.getString(R.string.ordinality_select_max), maxOrdinality,
								entityDisplayName), new PyxDialog.ResultListener() {
							
							@Override
							public void onResult(DialogInterface dialog, int result) {
								// Do nothing on result.
							}
						});
			}
			rc = false;
		}
		return rc;
	}
}
