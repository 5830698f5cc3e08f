/*
 * Drives a single-record form screen. requestData picks where the data comes from based on the
 * screen's data behavior, and updateData pushes loaded rows into the current FormDataView and
 * reruns the view's onLoad Lua script. Saving runs saveFormData (with an optional contact-picker
 * detour), then areFieldsValid, then an optional confirm dialog, then a background thread that
 * runs the onSave script, then saveData, which hands the upload to DataServer. The response
 * callbacks clear lockSaving and move on through navigateToNextScreen, using the targets stored
 * earlier by setNextNavigation. dataView is replaced on view switches and nulled by dispose, so
 * the posted UI-thread runnables check it before use.
 */
package com.torbera.JavaOne.ui.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.torbera.JavaOne.common.Device;
import com.torbera.JavaOne.common.ErrorMessage;
import com.torbera.JavaOne.common.NameValuePair;
import com.torbera.JavaOne.communications.CommManager;
import com.torbera.JavaOne.communications.ILocalDataCommunicable;
import com.torbera.JavaOne.configobjects.ArrayConfigCollection;
import com.torbera.JavaOne.configobjects.Control;
import com.torbera.JavaOne.configobjects.Entity;
import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.Script;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.controller.AppController;
import com.torbera.JavaOne.data.DataServer;
import com.torbera.JavaOne.data.DataServerRequest;
import com.torbera.JavaOne.data.DataServerResponse;
import com.torbera.JavaOne.data.MessageEnvelope;
import com.torbera.JavaOne.datatable.ContextValues;
import com.torbera.JavaOne.datatable.DataTable;
import com.torbera.JavaOne.datatable.DataTableRow;
import com.torbera.JavaOne.datatable.IContextValues;
import com.torbera.JavaOne.scripting.IScriptEngine;
import com.torbera.JavaOne.scripting.LuaScriptEngine;
import com.torbera.JavaOne.ui.FormFactory;
import com.torbera.JavaOne.ui.PyxDialog;
import com.torbera.JavaOne.ui.PyxisGestureListener;
import com.torbera.JavaOne.ui.ScreenFlowManager;
import com.torbera.JavaOne.ui.activity.ActivityCallback;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.activity.ContactAccessor;
import com.torbera.JavaOne.ui.activity.FormActivity;
import com.torbera.JavaOne.ui.activity.GNBActivity;
import com.torbera.JavaOne.ui.activity.R;
import com.torbera.JavaOne.ui.controls.AbstractFormElement;
import com.torbera.JavaOne.ui.controls.AssociationControl;
import com.torbera.JavaOne.ui.controls.DataControl;
import com.torbera.JavaOne.ui.controls.DatePickerControl;
import com.torbera.JavaOne.ui.controls.FormControl;
import com.torbera.JavaOne.ui.controls.ListBuilderControl;
import com.torbera.JavaOne.ui.controls.LookupControl;
import com.torbera.JavaOne.ui.controls.ScreenHostControl;
import com.torbera.JavaOne.ui.menus.BaseMenuItem;
import com.torbera.JavaOne.ui.menus.SystemMenuItem;
import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.util.Utilities;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

public class FormView extends BaseView implements ILocalDataCommunicable, IFindResultsView, IFormView {
	/**
	 * The data view for the currently selected view config; onViewSelectionChanged reassigns it
	 * and dispose sets it to null.
	 */
	protected FormDataView dataView;
	/**
	 * Tells navigateToNextScreen that the navigation follows a save; set through setNextNavigation
	 * or setIsSave.
	 */
	private boolean myIsSave;
	private ContextValues mNavContextValues;
	private Hashtable<String, String> myNavExtras;
	/**
	 * Target screen and view for the next navigation. Screen IDs below 10 count as having no
	 * forward target (see isNavigatingBack and navigateToNextScreen).
	 */
	private int myNavTargetScreen;
	private int myNavTargetView;
	/**
	 * Passed to activity.markForDeath when navigating; add and authentication screens force it to
	 * true.
	 */
	private boolean myKillMeAfterNav = false;
	/**
	 * True from init until onPostCreate, so controls are disabled only while the first data load
	 * is running.
	 */
	private boolean initializing = false;
	/**
	 * Cleared for the length of onResume so that requestData(boolean) does not also refresh the
	 * hosted sub-screens.
	 */
	private boolean refreshSubScreens = true;
	/**
	 * Values carried in the "US_OriginalValues" intent extra; saveData reads the primary-key value
	 * from here in the local-update/server-insert case.
	 */
	protected HashMap<String, String> originalValues = null;
	/**
	 * Set only when the activity is the upload status activity; saveData then keeps it only if the
	 * screen is an ADD screen.
	 */
	protected boolean isLocalUpdateServerInsert = false;
	private boolean shouldWeDial;
	/**
	 * Re-entry guard for saveData. It is set on entry and cleared by onDataResponseSuccess,
	 * onDataResponseError and onLocalDataError.
	 */
	private boolean lockSaving;
	/**
	 * When true, saveFormData starts the save thread without showing the configured confirm text.
	 */
	private boolean saveConfirmed;
	/**
	 * Last quick-find query; requestData forwards it to hosted views that support quick find.
	 */
	private String quickFindQuery;
	private boolean navigatingBack;

	private PyxisGestureListener myDetector;

	public FormView(BaseActivity context, Screen config, int viewID, ScreenHostControl host) {
		super(context, config, viewID, host);
		init();
	}

	@Override
	public synchronized void dispose() {
		isDisposed = true;
		if (dataView != null) {
			dataView.getContentView().setOnTouchListener(null);
			dataView.dispose();
		}
		dataView = null;
		mNavContextValues = null;
		myDetector = null;

		super.dispose();
	}

	/**
	 * Must run after the super constructor because it reads the activity's intent. The unchecked
	 * cast assumes the extra, if present, is a HashMap of strings.
	 */
	private void init() {
		// controls get disabled for the first data load; reset in onPostCreate().
		initializing = true;
		myDetector = new PyxisGestureListener(null);
		// carry the original values over for the upload status screen (local update, server insert case)
		Bundle myExtras = getActivity().getIntent().getExtras();
		if (myExtras != null) {
			originalValues = (HashMap<String, String>) myExtras.get("US_OriginalValues");
			isLocalUpdateServerInsert = getActivity().isUploadStatusActivity();
		}
	}

	public boolean thisIsAFormScreen() {
		return screenConfig.getScreenType() == Enums.EScreenType.FORM;
	}

	public boolean thisIsAnAddScreen() {
		return screenConfig.getScreenType() == Enums.EScreenType.ADD;
	}

	@Override
	public FormDataView getCurrentDataView() {
		return dataView;
	}

	@Override
	public IContentView createContentView(ViewConfig config) {
		dataView = new FormDataView(activity, this, screenConfig, config);
		dataView.paneTypeToUse = paneType;
		dataView.setScrollable(true);
		dataView.prepare();
		dataView.getContentView().setOnTouchListener(myDetector);
		return dataView;
	}

	@Override
	public boolean hasDynamicMaps() {
		AbstractFormElement[] controls = dataView.getFormControls();

		for (AbstractFormElement control : controls) {
			if (control instanceof ScreenHostControl) {
				ScreenHostControl host = (ScreenHostControl) control;
				if (host.getBaseView() != null && host.getBaseView().hasDynamicMaps()) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public EnumMap<Enums.EMenuCommand, BaseMenuItem> getValidMenus() {
		if (dataView == null) {return null;}

		AbstractFormElement[] controls = dataView.getFormControls();

		if (controls == null) {return null;}

		EnumMap<Enums.EMenuCommand, BaseMenuItem> result = new EnumMap<Enums.EMenuCommand, BaseMenuItem>(Enums.EMenuCommand.class);
		EnumMap<Enums.EMenuCommand, BaseMenuItem> formControlMenus;

		for (AbstractFormElement fc : controls) {
			if (fc != null) {
				formControlMenus = fc.getValidMenus();
				if (formControlMenus != null) {
					result.putAll(formControlMenus);
				}
			}
		}

		return result;
	}

	@Override
	public void performFind(boolean isFromFindDialog) {
	}

	@Override
	public void performQuickFind(String query, boolean force) {
		this.quickFindQuery = query;
		if (globalSearchBar != null) {
			globalSearchBar.setSearchText(query);
		}
		requestData(force, true, true);
	}

	@Override
	public void requestData(boolean forceRefresh) {
		hideRefreshAfterSnapshot();
		requestData(forceRefresh, false, refreshSubScreens);
	}

	/**
	 * Dispatches on the data behavior. For LOCAL, SERVER and SHARE_VIEW_DATA on a non-add screen
	 * it disables controls (first load only) and defers to the base request; the data comes back
	 * through updateData(DataTable). Add screens under those behaviors run only the onLoad script.
	 * PREFILL fills the form from the context and runs the script. For example,
	 * PREFILL_AND_REFRESH on an edit screen first shows the prefilled context values and then
	 * requests fresh data.
	 */
	public void requestData(boolean forceRefresh, boolean quickFind, boolean updateSubScreens) {
		hideRefreshAfterSnapshot();

		// decide which data we load in for this view, and from where,
		// based on the screen config.
		boolean isAddScreen = thisIsAnAddScreen();
		boolean isUploadStatusScreen = activity.isUploadStatusActivity();

		IContextValues contextToUse;

		// A hosting control's request context takes precedence over the parent activity's context
		// values.
		if (host != null && host.getRequestContextValues() != null) {
			contextToUse = host.getRequestContextValues();
		} else {
			contextToUse = activity.getParentContextValues();
		}

		// On the upload status screen, local edit data is reloaded from storage, and other
		// behaviors are filled straight from the context.
		if (isUploadStatusScreen) {
			// If this is the upload status screen, then we'll always replace
			// those values if they're available in this activity's context values.
			if (!(isAddScreen) && (getScreenConfig().getDataBehavior() == Enums.EDataBehavior.LOCAL || getScreenConfig().getDataBehavior() == Enums.EDataBehavior.PREFILL_AND_LOCAL)) {
				if (initializing) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (dataView != null) {
								PyxisLog.d("Pyxis", "Disabling form controls");
								dataView.disableControlsForLoad();
							}
						}
					});
				}

				if (getScreenConfig().getDataBehavior() == Enums.EDataBehavior.PREFILL_AND_LOCAL) {
					dataView.updateData(contextToUse);
				}

				super.requestData(forceRefresh);
			} else {
				dataView.updateData(contextToUse);
			}

			// need to change the "Dirty" flag of the controls to indicate that they
			// are modified and should upload
			for (String name : activity.getParentContextValues().getAllColumnNames()) {
				for (AbstractFormElement fc : dataView.getFormControls()) {
					if (TextUtils.equals(fc.getControlName(), name)) {fc.setDirty();}
				}
			}
		} else {
			switch (getScreenConfig().getDataBehavior()) {
				case LOCAL:
					if (!(isAddScreen)) {
						if (initializing) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (dataView != null) {
										PyxisLog.d("Pyxis", "Disabling form controls");
										dataView.disableControlsForLoad();
									}
								}
							});
						}

						super.requestData(forceRefresh);
					} else {
						// for an add screen only the onLoad script is run.
						runOnLoadScript();

					}

					break;
				case SERVER:
					if (!(isAddScreen)) {
						if (initializing) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (dataView != null) {
										PyxisLog.d("Pyxis", "Disabling form controls");
										dataView.disableControlsForLoad();
									}
								}
							});
						}

						super.requestData(forceRefresh);
					} else {
						// for an add screen only the onLoad script is run.
						runOnLoadScript();

					}

					break;
				case PREFILL:
					dataView.updateData(contextToUse);

					// a prefill only screen runs the onLoad script right away.
					runOnLoadScript();

					break;
				case PREFILL_AND_REFRESH:
				case PREFILL_AND_LOCAL:
					dataView.updateData(contextToUse);

					if (!(isAddScreen)) {
						super.requestData(forceRefresh);
					} else {
						// for an add screen only the onLoad script is run.
						runOnLoadScript();

					}

					break;
				case SHARE_VIEW_DATA:
					if (!(isAddScreen)) {
						if (initializing) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (dataView != null) {
										PyxisLog.d("Pyxis", "Disabling form controls");
										dataView.disableControlsForLoad();
									}
								}
							});
						}

						super.requestData(forceRefresh);
					} else {
						// for an add screen only the onLoad script is run.
						runOnLoadScript();

					}

					break;
				default: // EDataBehavior.NONE
					dataView.updateData((IContextValues) null);

					// the screen has no datasource, but it may still have an onLoad script.
					runOnLoadScript();

					break;
			}
		}

		// Runs for every behavior after the dispatch above, to start location lookups and refresh
		// the controls that load their own data.
		ViewConfig vc = getCurrentViewConfig();
		if (vc != null) {
			// When the view needs GPS and the device is not sharing a global fix, a request is
			// queued to run once a location arrives, with a waiting message shown meanwhile.
			if (vc.isGPSEnabled() && !Device.getInstance().isUsingGlobalGPS()) {
				setViewGPSState(vc.getID(), GPSState.MAKE_REQUEST_AFTER_RECV_LOCATION);
				showProgress(vc.getGpsWaitingMessage());
				getCurrentLocation(vc, false);
			}
			ArrayConfigCollection<Control> controls = vc.getControls();
			for (Iterator<Control> i = controls.iterator(); i.hasNext();) {
				Control control = i.next();
				Enums.EControlType type = control.getType();
				if (type == Enums.EControlType.ASSOCIATION || (type == Enums.EControlType.EDIT_FIELD && LookupControl.isLookupControl(control))) {
					// The cast assumes every ASSOCIATION or lookup EDIT_FIELD in the config has a
					// matching DataControl in the data view.
					DataControl dataControl = (DataControl) dataView.getFormControlById(control.getID());
					dataControl.refreshData(forceRefresh);
				} else if (updateSubScreens && type == Enums.EControlType.SCREEN_CONTAINER) {
					// refresh the screen hosted by this ScreenHostControl.
					ScreenHostControl shc = (ScreenHostControl) dataView.getFormControlById(control.getID());
					// Hidden or missing hosts are skipped with a warning rather than refreshed.
					if (shc == null || shc.getVisibility() == View.GONE || shc.getBaseView() == null) {
						PyxisLog.w("Pyxis", "Screen host \"" + control.getControlName() + "\" was not found or was hidden; skipping refresh");
						continue;
					}

					BaseView bv = shc.getBaseView();

					// if this is a quickfind, then perform a quickfind on anything that can.
					if (quickFind && bv instanceof IFindResultsView && bv.getScreenConfig().isQuickFindOrHasQuickFindChild()) {
						bv.performQuickFind(this.quickFindQuery, forceRefresh);
					} else if (!(isAddScreen)) {
						// otherwise this is just a normal requestData request.
						bv.requestData(forceRefresh);
					}
				}
			}
		}
	}

	@Override
	public synchronized void updateData(final DataTable newDataTable) {
		if (newDataTable != null && newDataTable.getRowCount() > 0 || host == null || getVisibility() == View.GONE || selectorView != null || !host.getControlConfig().IsHideIfEmpty()) {
			// A view that an earlier empty load hid is shown again once rows arrive, as long as
			// the host itself is visible.
			if (host != null && getVisibility() != View.VISIBLE && host.isVisible()) {
				setVisibility(View.VISIBLE);
				host.getParentDataView().relayout();
			}

			setTitleOverriden(false);

			// the onLoad script is re-run once the data has been loaded.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The view may have been disposed between posting and running, so the work is
					// abandoned when dataView or the gesture listener is null.
					if (dataView == null || myDetector == null) {return;}
					PyxisLog.d("Pyxis", "Enabling form controls");
					// Re-enables the controls disabled during the first load before filling them.
					// The onLoad script then sees the new values, and the shortcut legend is
					// rebuilt from the new context.
					dataView.enableControlsWithLoad();
					dataView.updateData(newDataTable);
					runOnLoadScript();
					// update the shortcut legend for this screen
					myDetector.setMenuItems(activity.menuController.getShortcutsForScreen(screenConfig.getID(), dataView.getContextValues(), dataView.getViewConfig()));
				}

			});
		} else {
			setVisibility(View.GONE);
			host.getParentDataView().relayout();
			runOnLoadScript();
		}
	}

	/**
	 * Always posted to the UI thread. No follow-up runnable is passed, unlike the onSave call in
	 * saveFormData.
	 */
	private void runOnLoadScript() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LuaScriptEngine.getInstance().runScript(getCurrentViewConfig().getOnLoadScript(), FormView.this, null);
			}
		});
	}

	@Override
	public boolean isDirty() {
		return dataView == null ? false : dataView.isDirty();
	}

	public boolean isSaveShown() {
		// The Save action is also offered on a clean form when the screen config enables save
		// unconditionally.
		return isDirty() || screenConfig.isEnableSaveUnconditionally();
	}

	public boolean shouldPromptToSave() {
		// Authentication screens never prompt to save, even when dirty.
		return isDirty() && !screenConfig.isAuthenticationScreen();
	}

	/**
	 * Builds the post parameters and hands the upload to DataServer; the outcome arrives through
	 * this view's data callbacks. "op" is "I" for ADD screens and "U" otherwise.
	 */
	private void saveData() {
		if (!lockSaving) {
			lockSaving = true;
		} else {
			return;
		}

		HashMap<String, String> postParams = new HashMap<String, String>();
		HashMap<String, String> idValues = new HashMap<String, String>();
		boolean isInsert = false;

		if (screenConfig.getScreenType() == Enums.EScreenType.ADD) {
			isInsert = true;
		}

		// Keeps the local-update/server-insert mode only for ADD screens.
		isLocalUpdateServerInsert &= isInsert;

		dataView.addIDValuePairs(idValues);
		postParams.put("op", isInsert ? "I" : "U");

		// get the parent entity's primary column
		String colName = null;
		String id = null;

		// An insert takes its key from the parent entity's primary column, read from the parent
		// activity. If that value is missing, an error dialog is shown and nothing is uploaded.
		if (isInsert && !isLocalUpdateServerInsert) {
			// for an insert, the key comes from the cross reference parent entity's primary column.
			Entity parentEntity = screenConfig.getParentEntity();

			if (parentEntity != null) {
				colName = parentEntity.getPrimaryColumn();
				id = activity.getValueFromParent(colName);
				if (id == null) {
					final String missingColumn = colName;
					activity.runOnUiThread(new Runnable() {

						public void run() {
							activity.dismissProgressDialog();
							activity.showErrorDialog("Error", "Unable to save: missing value for parent entity primary column: " + missingColumn);
						}

					});
					return;
				}
			}

		} else { // update
			// An update keys on this entity's primary column, read from the loaded context values
			// first and from the parent activity second. The old ID pairs are also added to the
			// post parameters.
			colName = screenConfig.getEntity().getPrimaryColumn();
			IContextValues cv = dataView.getContextValues();

			dataView.addOldIDValuePairs(postParams);

			if (cv != null) {id = cv.getValue(colName);}

			if (id == null) { // fall back to the parent's value
				id = activity.getValueFromParent(colName);
			}
		}


		// In local-update/server-insert mode the key value comes from originalValues captured in
		// init, not from the form.
		if (isLocalUpdateServerInsert) {
			postParams.put(colName, this.originalValues.get(colName));
		} else {
			if (id != null) {
				postParams.put(colName, id);
			}
		}

		//add unique id to postParams
		postParams.put("pyxUploadID", getUniqueUploadID());

		HashMap<String, String> uploadPostData = dataView.getUploadPostData();
		String title = getTitleText();
		// The screen icon is preferred as the upload's image; the entity's client image is the
		// fallback.
		byte[] imgData = screenConfig.getScreenIcon() == null ? screenConfig.getEntity().getClientImage() : screenConfig.getScreenIcon();
		boolean shouldBypassOffline = screenConfig.isAuthenticationScreen();

		Intent uploadOrigin = null;
		String uploadActivityTag = null;

		// keep the originating screen for inserts and locally stored data,
		// unless the screen is action only.
		if (screenConfig.getEditMode() != Enums.EEditMode.ACTION_ONLY && (isInsert || dataView.getScreenConfig().getDataBehavior() == Enums.EDataBehavior.LOCAL || dataView.getScreenConfig().getDataBehavior() == Enums.EDataBehavior.PREFILL_AND_LOCAL)) {
			uploadOrigin = activity.getIntent();
			uploadActivityTag = getActivity().getActivityTag();
		}

		// When re-saving from the upload status screen, the queued upload being viewed is removed
		// first, so the new upload takes its place.
		if (activity.isUploadStatusActivity()) {
			String uploadId = activity.getUploadStatusCacheKey();
			CommManager commMgr = DataServer.Instance().getCommManager();
			commMgr.removeUpload(uploadId);
		}

		DataServer.Instance()
				.uploadData(screenConfig, getCurrentViewConfig(), title, imgData, uploadOrigin, uploadActivityTag, postParams, idValues, uploadPostData, shouldBypassOffline,
						this.location, this, activity.isUploadStatusActivity());

	}

	@Override
	public synchronized void onViewSelectionChanged(int viewID) {
		dataView = (FormDataView) getContentViewForConfig(viewID);

		int index = this.indexOfViewConfig(viewID);
		if (contentViewNeedsUIUpdated[index]) {
			clearUIData(false);
			contentViewNeedsUIUpdated[index] = false;
		}

		super.onViewSelectionChanged(viewID);
	}

	@Override
	public void onPostCreate() {
		super.onPostCreate();
		dataView.onPostCreate();

		initializing = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		dataView.onPause();
	}

	@Override
	public void onResume() {
		refreshSubScreens = false;
		super.onResume();
		dataView.onResume();
		refreshSubScreens = true;
	}

	@Override
	public boolean shouldRefreshOnResume() {
		// if there are any unsaved changes then don't refresh the screen.
		return this.isDirty() ? false : super.shouldRefreshOnResume();
	}

	@Override
	public void onDisplayChanged() {
		super.onDisplayChanged();
		dataView.onDisplayChanged();
	}

	@Override
	public void onPrepareFinish() {
		super.onPrepareFinish();

		if (!preventRequest) {
			if (host != null) { // hosted screens get their data requested by the host control
			} else {
				// either perform a quick find with the query passed into this activity,
				// or a normal data request.
				String query = activity.getIntent().getStringExtra("QuickFindQuery");
				if (query != null) {
					performQuickFind(query, true);
				} else {
					requestData(false);
				}
			}
		} else {
			preventRequest = false;
		}
	}

	/**
	 * The ID is the screen ID with the millisecond clock appended as text; for example, screen 42
	 * at clock value 1000 gives "421000".
	 */
	private String getUniqueUploadID() {
		String uploadID = String.valueOf(this.screenConfig.getID());
		uploadID += System.currentTimeMillis();
		return uploadID;
	}

	/**
	 * @return the saveConfirmed
	 */
	public boolean isSaveConfirmed() {
		return saveConfirmed;
	}

	/**
	 * @param saveConfirmed
	 *            the saveConfirmed to set
	 */
	public void setSaveConfirmed(boolean saveConfirmed) {
		this.saveConfirmed = saveConfirmed;
	}

	/**
	 * Checks run in a fixed order, and the first failure shows an error dialog and returns false.
	 * The order is list-builder row minimums, association ordinality, required values, required
	 * lookups still loading, the parent key on ADD screens, and finally the date bounds.
	 * Collapsible and QR fields are skipped.
	 */
	public boolean areFieldsValid() {
		if (getCurrentViewConfig() == null) {
			return true;
		}

		if (getCurrentViewConfig().getControls() != null) {

			for (Control control : this.getCurrentViewConfig().getControls()) {
				if (control != null && control.getType() != Enums.EControlType.COLLAPSIBLE_FIELD && control.getType() != Enums.EControlType.QR_FIELD) {
					AbstractFormElement formControl = this.dataView.getFormControlById(control.getID());

					if (formControl != null) {
						if (formControl instanceof ListBuilderControl) {
							ListBuilderControl lControl = (ListBuilderControl) formControl;

							if (!lControl.isMinCardinalityMet()) {
								activity.showErrorDialog("Missing Required Field", "The minimum number of rows have not been added.  Unable to save data.");
								return false;
							}
						}

						if (formControl instanceof AssociationControl) {
							AssociationControl aControl = (AssociationControl) formControl;

							if (!aControl.validateOrdinality(aControl.getCurrentSelections())) {
								activity.showErrorDialog("Missing Required Association", "You must make an association for: " + aControl.getLabel());
								return false;
							}
						}

						String value = formControl.getValue();
						// An empty required lookup that uses location is let through because it
						// may still be filled in. Any other empty required field takes focus
						// before the error is shown.
						if (formControl.isRequired() && (value == null || value.equals(""))) {
							// if this is a lookup control, and they want to use Location,
							// then we're going to let them slide, since they may not have any
							// value yet; in which case we should try to fill it in.
							if (LookupControl.isLookupControl(control) && ((LookupControl) formControl).isUsingLocation()) {
								continue;
							}

							formControl.getInnerControl().requestFocus();
							activity.showErrorDialog("Missing Required Field", "You must enter a value for: " + formControl.getLabel());
							return false;
						}

						// check required lookups for waiting for data
						if (formControl.isRequired() && LookupControl.isLookupControl(formControl.getControlConfig()) && ((LookupControl) formControl).isWaitingForData()) {
							activity.showErrorDialog("Required Lookup in Progress",
									String.format("Values for %s field are not fully populated. Please wait. If there is an error, then discard your changes and re-try.", formControl.getLabel()));
							return false;
						}
					}
				}
			}

			// check for a parent primary key value if this is an add screen
			if (screenConfig.getScreenType() == Enums.EScreenType.ADD) {
				Entity parentEntity = this.screenConfig.getParentEntity();

				if (parentEntity != null) {
					String key = parentEntity.getPrimaryColumn();
					String value = activity.getValueFromParent(key);
					if (value == null) {
						activity.showErrorDialog("Bad Configuration", String.format("The value for, %s, was not available.", key));
						return false;
					}
				}
			}

			// Date bounds are checked only when the view config has a control list; a view without
			// one returns true without reaching this check.
			return runDateTimeControlValidation();
		}

		return true;
	}

	/**
	 * Checks each date picker against its configured minimum and maximum tick values. The bounds
	 * may contain macros, which are resolved against all current form values; when replacement
	 * returns null, the raw bound is used. For example, a resolved minimum of 2000 with a field
	 * value of 1500 fails with the "must be after" message.
	 */
	private boolean runDateTimeControlValidation() {

		AbstractFormElement[] currentControls = getCurrentDataView().getFormControls();
		if (currentControls == null) {
			return true;
		}

		HashMap<String, String> values = new HashMap<String, String>();
		populateValues(values);

		for (AbstractFormElement rec : currentControls) {
			if (rec instanceof DatePickerControl) {
				DatePickerControl control = (DatePickerControl) rec;

				String min = control.getControlConfig().getMinValue();
				String max = control.getControlConfig().getMaxValue();
				String name = control.getControlName();
				String label = control.getLabel();

				// -1 marks "not yet read", so the field value is parsed only once even when both
				// bounds are set.
				long fieldTicks = -1;

				if (min != null && !min.equals("")) {
					fieldTicks = Utilities.longValue(values.get(name));

					String minBound = FormFactory.applyDateMacroReplacement(min, values);
					if (minBound == null) {
						minBound = min;
					}

					long minTicks = Utilities.longValue(minBound);

					if (minTicks > fieldTicks) {
						String endTime = control.getTicksAsFormattedString(minTicks);

						Context context = AppController.getAppContext();
						String validationText = context.getString(R.string.must_be_after, label, endTime);
						String errorTitle = AppController.getAppContext().getString(R.string.invalid_date_title);
						activity.showErrorDialog(errorTitle, validationText);
						return false;
					}
				}

				if (max != null && !max.equals("")) {

					if (fieldTicks == -1) {
						fieldTicks = Utilities.longValue(values.get(name));
					}

					String maxBound = FormFactory.applyDateMacroReplacement(max, values);
					if (maxBound == null) {
						maxBound = max;
					}

					long maxTicks = Utilities.longValue(maxBound);

					if (maxTicks < fieldTicks) {
						String endTime = control.getTicksAsFormattedString(maxTicks);

						Context context = AppController.getAppContext();
						String validationText = context.getString(R.string.must_be_before, label, endTime);
						String errorTitle = AppController.getAppContext().getString(R.string.invalid_date_title);
						activity.showErrorDialog(errorTitle, validationText);
						return false;
					}
				}
			}
		}

		return true;
	}

	private void populateValues(HashMap<String, String> values) {
		// Controls with a null value are left out of the map.
		AbstractFormElement[] controls = getCurrentDataView().getFormControls();
		for (AbstractFormElement element : controls) {
			String value = element.getValue();
			if (value != null) {
				values.put(element.getControlName(), value);
			}
		}
	}

	/**
	 * Offers a single-choice list of the contact's numbers. Each entry shows elements 2 and 0 of
	 * its array and stores element 1. Picking one resumes the save with that whole array;
	 * cancelling just closes the dialog and does not save.
	 */
	private void showPhoneNumberSelectionDialog(final HashMap<String, String> contactInfo, final ArrayList<String[]> phoneNumbers) {
		final ArrayList<NameValuePair> adapterList = new ArrayList<NameValuePair>(phoneNumbers.size());
		for (int i = 0; i < phoneNumbers.size(); i++) {
			String[] phoneNumberSet = phoneNumbers.get(i);
			NameValuePair pair = new NameValuePair();
			pair.setValue(phoneNumberSet[1]);
			String displayText = String.format("%s:\t%s", phoneNumberSet[2], phoneNumberSet[0]);
			pair.setName(displayText);
			adapterList.add(pair);
		}

		// Rows are forced to black text on white, whatever the dialog theme.
		ArrayAdapter<NameValuePair> adapter = new ArrayAdapter<NameValuePair>(activity, android.R.layout.simple_list_item_single_choice, adapterList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View result = super.getView(position, convertView, parent);
				if (result instanceof TextView) {
					TextView textView = (TextView) result;
					textView.setBackgroundColor(Color.WHITE);
					textView.setTextColor(Color.BLACK);
				}
				return result;
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.select_a_number);
		builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				String[] phoneNumberSet = phoneNumbers.get(item);
				saveFormData(contactInfo, phoneNumberSet);
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		alert.show();
	}

	public void saveFormData() {
		// The public entry point. Null contact data makes contact screens start the contact picker
		// first.
		saveFormData(null, null);
	}

	/**
	 * On contact screens this runs twice. The first call launches the pick or add contact activity
	 * and returns. PickContactCallback then calls back with the contact's fields and a chosen
	 * phone number, which are copied into the matching controls and marked dirty so they upload.
	 */
	private void saveFormData(HashMap<String, String> contactInfo, String[] phoneNumberSet) {
		if (screenConfig.isContactScreen()) {
			if (contactInfo == null || phoneNumberSet == null) {
				Intent intent;
				if (screenConfig.isContactPicker()) {
					intent = ContactAccessor.getInstance().getPickContactIntent();
				} else {
					intent = ContactAccessor.getInstance().getAddContactIntent();
				}
				activity.startActivityForResult(intent, new PickContactCallback());
				return;
			} else {
				ContactAccessor.getInstance().setPhoneNumber(phoneNumberSet, contactInfo);
				for (Control control : this.getCurrentViewConfig().getControls()) {
					String value = contactInfo.get(control.getControlName());
					if (value != null) {
						FormControl formControl = this.dataView.getFormControlById(control.getID());
						if (formControl != null) {
							formControl.setValue(value);
							formControl.setDirty();
						}
					}
				}
			}
		}

		if (this.areFieldsValid()) {
			final FormView view = this;
			// Runs on a separate "SaveFormThread". The onSave script receives savedFormRunnable as
			// its continuation; when runScript reports no script, the runnable is called directly.
			// The save is skipped if the script engine's status is SaveCancelled.
			Runnable saveRunner = new Runnable() {
				public void run() {
					// run any onsave script.
					Script onSave = getCurrentViewConfig().getOnSaveScript();
					Runnable savedFormRunnable = new Runnable() {
						public void run() {
							IScriptEngine scriptEngine = LuaScriptEngine.getInstance();
							if (scriptEngine.getStatus() != IScriptEngine.ScriptStatus.SaveCancelled) {
								activity.showProgressDialog(getCurrentViewConfig().getWaitingText());
								saveData();
							}
						}
					};

					boolean hasScript = LuaScriptEngine.getInstance().runScript(onSave, view, savedFormRunnable);

					if (!hasScript) {
						savedFormRunnable.run();
					}
				}
			};

			// show the confirm dialog here and only push the data into the outbox if ok is pressed.
			String title = "";
			String text = getCurrentViewConfig().getConfirmText();
			Thread th = new Thread(saveRunner, "SaveFormThread");

			// Saving starts immediately when already confirmed or when the view has no confirm
			// text. Otherwise the thread is handed to the confirm dialog and started only on OK.
			if (saveConfirmed || text == null || "".equals(text)) {
				th.start(); //start the new thread
			} else {
				String displayText = text;
				// only run the macro replacement if the text has a replacement in it.
				if (displayText.indexOf("#") >= 0) { displayText = Utilities.replaceMacros(text, dataView.getContextValues(), 0, null); }
				if (displayText != null && !"".equals(displayText)) {
					activity.showConfirmDialog(title, displayText, th, null, null, null);
				}
			}
		}
	}

	public void setNextNavigation(int screenID, int viewID, Hashtable<String, String> initParams, ContextValues navContextValues, boolean killSelf, boolean isSave) {
		// this is a quick overload to call the method below.
		setNextNavigation(screenID, viewID, initParams, navContextValues, killSelf, isSave, false);
	}

	/**
	 * Only records the navigation target and flags; navigateToNextScreen acts on them after a save
	 * succeeds.
	 */
	public void setNextNavigation(int screenID, int viewID, Hashtable<String, String> initParams, ContextValues navContextValues, boolean killSelf, boolean isSave, boolean isBackNav) {
		myNavTargetScreen = screenID;
		myNavTargetView = viewID;
		mNavContextValues = navContextValues;
		myNavExtras = initParams;
		myKillMeAfterNav = killSelf;
		myIsSave = isSave;
		navigatingBack = isBackNav;
	}

	/**
	 * Cleans the fields first so the form is no longer dirty. After a save, a back navigation
	 * (except on authentication screens) runs the flow manager's after-save callback. A forward
	 * save to a screen that is a root of the global navigation activity flags that root for
	 * refresh. The final step is, in order of precedence, auth success, navigation to a target
	 * screen ID of 10 or more, or finishing the activity. For example, an ADD screen saved with
	 * target 0 counts as navigating back, is marked for death and finishes.
	 */
	public void navigateToNextScreen() {

		dataView.cleanFields();
		ScreenFlowManager sfm = ScreenFlowManager.getInstance();

		Enums.EEditMode editMode = this.screenConfig.getEditMode();

		if (myIsSave && this.isNavigatingBack() && !this.screenConfig.isAuthenticationScreen()) {
			sfm.afterSaveCallback();
		} else if (myIsSave && !this.isNavigatingBack()) {
			// if the target screen is a GNB root, tell the GNB to refresh that screen
			// the next time it is shown.
			GNBActivity gnbActivity = ScreenFlowManager.getInstance().getGNBActivity();
			if (gnbActivity != null) {
				ArrayList<String> roots = gnbActivity.getGNBRoots();
				String targetGNB = GNBActivity.createGNBTag(myNavTargetScreen, myNavTargetView, 0);
				if (roots != null && roots.contains(targetGNB)) {
					sfm.setRefreshForGNBRoot(true);
				}
			}
		}

		// Authentication screens have their target reset after the back-navigation test above, so
		// they never take the forward-navigation branch below.
		if (this.screenConfig.isAuthenticationScreen()) {
			myNavTargetScreen = 0;
			myNavTargetView = 0;
		}

		// set the kill after the nav set above.
		if (this.screenConfig.isAuthenticationScreen() || this.screenConfig.getScreenType() == Enums.EScreenType.ADD) {
			myKillMeAfterNav = true;
		}

		// "ACTION_ONLY" screens should NOT mark themselves for death.
		if (editMode != Enums.EEditMode.ACTION_ONLY) {this.activity.markForDeath(myKillMeAfterNav);}

		if (this.screenConfig.isAuthenticationScreen() && !ScreenFlowManager.getInstance().isHandlingUnAuthResponse()) {
			sfm.finishContentAuthSuccess(screenConfig.getID());
		} else if (myNavTargetScreen >= 10) {
			sfm.navigateToNextScreen(myNavTargetScreen, myNavTargetView, myNavExtras, mNavContextValues, true, null);
		} else if (editMode != Enums.EEditMode.ACTION_ONLY) { // "Action Only" screens don't close here
			activity.finish();
		}
	}

	@Override
	public void onDataResponseSuccess(final MessageEnvelope envelope) {
		lockSaving = false;
		if (envelope.getDataServerRequest().getDirection() == Enums.EDataDirection.UP) {
			final DataServerRequest dataServerRequest = envelope.getDataServerRequest();
			synchronized (dataServerRequest) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						Enums.EUploadMode messageBehavior = getCurrentViewConfig().getUploadMode();
						// Under BEST_AVAILABLE and SYNCHRONOUS upload modes no success toast is
						// shown.
						if (messageBehavior != Enums.EUploadMode.BEST_AVAILABLE && messageBehavior != Enums.EUploadMode.SYNCHRONOUS) {
							showUploadSuccessToast(envelope.getDataServerResponse().getParsedResponse());
						}
						String number = null;
						// The dial number is taken from the first valid dial menu item while the
						// context values are still loaded.
						if (shouldWeDial) {
							ArrayList<SystemMenuItem> list = activity.menuController.getValidClickToItems(Enums.EMenuCommand.COMMAND_DIAL, dataView.getContextValues(),
									getCurrentViewConfig(), true);
							if (list != null && list.size() > 0) {
								number = list.get(0).getFieldValue();
							}
						}
						dataView.cleanFields();
						activity.dismissProgressDialog();
						// Recording success lets a later error callback on the same request skip
						// its error dialog.
						dataServerRequest.setLiveRequestCompletedSuccessfully(true);
						DataServerResponse response = envelope.getDataServerResponse();
						// A conditional navigation in the response takes priority. The first row
						// of the parsed response becomes the next screen's context, and this
						// activity is marked for death.
						if (response.containsConditionalNavigation()) {
							if (screenConfig.isAuthenticationScreen()) {
								ScreenFlowManager.getInstance().setCurrentAuthScreen(screenConfig.getID());
							}
							DataTable table = response.getParsedResponse();
							ArrayList<DataTableRow> allRows = table.getAllRows();
							activity.markForDeath(true);
							ContextValues initValues = new ContextValues(allRows.get(0), null, null, null, null);
							ScreenFlowManager
									.getInstance()
									.navigateToNextScreen(response.getConditionalNavScreenId(), response.getConditionalNavViewId(), null, initValues, false, null);
						} else if (ScreenFlowManager.getInstance().getCurrentAuthScreen() > 0) {
							activity.markForDeath(true);
							ScreenFlowManager.getInstance().finishContentAuthSuccess(ScreenFlowManager.getInstance().getCurrentAuthScreen());
						} else {
							navigateToNextScreen();
							if (shouldWeDial && number != null && number.length() > 0) {
								activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
							}
						}
					}
				});
			}
		} else {
			super.onDataResponseSuccess(envelope);
		}
	}

	/**
	 * Shows the first column of the first response row; with no response table, the view's
	 * queued-upload text is shown instead. Empty messages produce no toast.
	 */
	private void showUploadSuccessToast(DataTable response) {
		String message = "";
		if (response != null) {
			IContextValues responseRow = response.getRow(0);
			if (responseRow != null) {
				message = responseRow.getValue(0);
			}
		} else {
			message = getCurrentViewConfig().getQueueUploadText();
		}
		activity.dismissProgressDialog();
		if (message != null && message.length() > 0) {
			activity.showToast(message);
		}
	}

	@Override
	public void onDataResponseError(final MessageEnvelope envelope) {
		lockSaving = false;
		if (envelope.getDataServerRequest().getDirection() == Enums.EDataDirection.UP) {
			final DataServerRequest dataServerRequest = envelope.getDataServerRequest();
			synchronized (dataServerRequest) {
				if (!dataServerRequest.isLiveRequestCompletedSuccessfully()) {
					activity.dismissProgressDialog();
					activity.showErrorDialog(envelope.getDataServerResponse().getError());
					dataServerRequest.setLiveRequestCompletedSuccessfully(false);
				}
			}
		} else {
			super.onDataResponseError(envelope);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isDisposed()) {
						dataView.updateData(dataView.getContextValues());
					}
				}
			});
		}
	}

	@Override
	public void onLocalDataError(String message) {
		lockSaving = false;
		activity.dismissProgressDialog();
		ErrorMessage response;
		if (message == null || message.trim().length() < 1) {
			response = new ErrorMessage(AppController.getAppContext().getString(R.string.localdata_error_insertupdate));
		} else {
			response = new ErrorMessage(message);
		}
		activity.showErrorDialog(response);

	}

	@Override
	public boolean onPreNavigate(final int position, final View tabLayout) {
		// tabLayout is either a DynamicTabHost or a DropDownView
		FormActivity formActivity = (FormActivity) activity;
		boolean handled = false;

		if (shouldPromptToSave()) {
			PyxDialog.ResultListener listener = new PyxDialog.ResultListener() {

				@Override
				public void onResult(DialogInterface dialog, int which) {
					FormActivity fa = (FormActivity) activity;

					if (which == DialogInterface.BUTTON_NEGATIVE) { // cancel navigation
						if (tabLayout instanceof DropDownView) {
							((DropDownView) tabLayout).setSelection(((DropDownView) tabLayout).getCurrentViewID(), false);
						}
					} else if (which == DialogInterface.BUTTON_POSITIVE) { // save and navigate
						FormView fv = FormView.this;

						ViewConfig config;
						if (tabLayout instanceof SelectorView.DynamicTabHost) {
							// Tab-host positions are one higher than view-config indexes, so 1 is
							// subtracted.
							config = fv.getViewConfigAt(position - 1); // index is offset by 1, compensate
						} else {
							config = fv.getViewConfigAt(position);
						}

						String entityName = fa.getEntityPrimaryKey();
						String primaryKey = fa.getCurrentViewEntityPrimaryKeyValue();
						IContextValues navContextValues = fv.getCurrentDataView().getContextValues();
						ContextValues savedForm = null;
						if (navContextValues != null) {
							savedForm = navContextValues.getContextValuesObject(fv.getCurrentDataView().getViewConfig().getDefaultValues(), entityName, primaryKey, fa.getScreenConfig());
						}
						fv.setNextNavigation(fa.getScreenConfig().getID(), config.getID(), null, savedForm, true, true);
						fv.saveFormData();
					} else { // navigate without saving

						if (tabLayout instanceof SelectorView.DynamicTabHost) {
							((SelectorView.DynamicTabHost) tabLayout).setSuperCurrentTab(position);
						} else if (tabLayout instanceof DropDownView) {
							((DropDownView) tabLayout).finishOnSelectorChanged(position, true);
						}
					}
				}
			};

			formActivity.createSaveDialog(listener).show();
			handled = true;
		}

		return handled;
	}

	@Override
	protected void reloadAfterSnapshot() {
		FormActivity fa = (FormActivity) activity;
		// if we are not saving data or the back button is not configured to "Save and Dial"
		// then we'll show the normal save prompt.
		if (this.shouldPromptToSave() && !fa.isSaveAndDialConfigured()) {
			String savePromptText = this.getCurrentViewConfig().getSavePromptText();
			// if we've got something in the prompt, then build the normal dialog.
			// else - just use the super's implementation.
			if (savePromptText != null && savePromptText.length() > 0) {fa.showDialog(PyxDialog.SAVE_ON_REFRESH_DIALOG);}
			else {super.reloadAfterSnapshot();}
		} else {
			super.reloadAfterSnapshot();
		}
	}

	public void setIsSave(boolean value) {
		this.myIsSave = value;
	}

	/**
	 * True when flagged as back navigation, or when the target screen ID is below 10; for example,
	 * a target of 0 counts as going back.
	 */
	public boolean isNavigatingBack() {
		return navigatingBack || myNavTargetScreen < 10;
	}

	@Override
	public String getCurrentViewEntityPrimaryKeyValue() {
		String pkEntityValue = null;
		ViewConfig config = this.getCurrentViewConfig();
		if (config != null) {
			String pkColumnName = activity.getEntityPrimaryKey();
			int primaryKeyID = -1;
			for (int i = 0; i < config.getControls().size(); i++) {
				Control control = config.getControls().getItemAt(i);
				if (TextUtils.equals(control.getControlName(), pkColumnName)) {
					primaryKeyID = control.getID();
					break;
				}
			}

			if (primaryKeyID < 10) {
				return null;
			}

			FormControl pkControl = this.dataView.getFormControlById(primaryKeyID);
			if (pkControl != null) {
				pkEntityValue = pkControl.getValue();
			} else {
				// Get the value from the data context values.
				IContextValues values = this.dataView.getContextValues();
				if (values != null) {
					pkEntityValue = values.getValue(pkColumnName);
				}
			}
		}

		return pkEntityValue;
	}

	/**
	 * We don't want the default search bar for Add screens.
	 */
	@Override
	protected void addSearchView() {
		if (!thisIsAnAddScreen()) {
			super.addSearchView();
		}
	}

	/**
	 * Receives the result of the contact pick or add activity. When no data intent comes back, the
	 * newest contact is used. The contact's values are loaded for every control name in the view.
	 * One phone number saves directly, several show the chooser, and none only shows a toast.
	 */
	private class PickContactCallback implements ActivityCallback {

		@Override
		public void onActivityResult(BaseActivity sender, int resultCode, Intent data) {
			if (resultCode == Activity.RESULT_OK) {
				Uri contactUri;
				if (data != null) {
					contactUri = data.getData();
				} else {
					contactUri = Utilities.getNewestContactUri();
				}

				if (null == contactUri) {
					// let the user know that the contact they were trying to access
					// does not exist.
					Toast.makeText(activity.getApplicationContext(), R.string.contact_does_not_exist, Toast.LENGTH_LONG).show();
					return;
				}

				ArrayList<String> pyxisFieldNames = new ArrayList<String>();
				for (Control control : getCurrentViewConfig().getControls()) {
					pyxisFieldNames.add(control.getControlName());
				}

				HashMap<String, String> contactInfo = ContactAccessor.getInstance().loadContact(activity.getContentResolver(), contactUri, pyxisFieldNames);
				long contactID = Long.valueOf(contactInfo.get("DEVICE_INTEGRATION_CONTACT_ID_COLUMN"));
				ArrayList<String[]> phoneNumbers = ContactAccessor.getInstance().loadPhoneNumbers(contactID, activity);

				if (phoneNumbers.size() == 1) {
					saveFormData(contactInfo, phoneNumbers.get(0));
				} else if (phoneNumbers.size() > 1) {
					showPhoneNumberSelectionDialog(contactInfo, phoneNumbers);
				} else {
					Toast.makeText(activity.getApplicationContext(), R.string.contact_has_no_phone_numbers, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	public void setShouldDial(boolean b) {
		shouldWeDial = b;
	}

	@Override
	public void clearUIData(boolean doRemoveCache) {
		PyxisLog.d("Pyxis", "Removing FormView's UI data.");
		this.updateData(new DataTable());

		// propagate this to the screens embedded in ScreenContainer controls.
		if (this.dataView != null) {

			ArrayList<ScreenHostControl> shcArray = this.dataView.getHosts();

			if (shcArray != null) {
				for (ScreenHostControl shc : shcArray) {
					if (shc != null) {
						BaseView shcView = shc.getBaseView();
						if (shcView != null) {
							shcView.clearUIData(doRemoveCache);
						}
					}
				}
			}
		}

		super.clearUIData(doRemoveCache);
	}

	@Override
	public View getFocusChild() {
		// grab the first control if it exists.
		return (this.dataView != null && this.dataView.formControls != null && this.dataView.formControls.length > 0) ? this.dataView.formControls[0]
				.getInnerControl() : null;
	}
}
