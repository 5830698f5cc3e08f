/*
 * Runs a single-record form screen: create builds the FormView, and most actions here hand off to
 * it for dirty checks, navigation targets and saving. Save prompts go through onCreateDialog,
 * where the chosen button decides between saving, moving on without saving, or staying put. The
 * menu item set is rebuilt only when a state string changes; that string joins the base state with
 * the hash of the current context values. Next and previous navigation uses the row list of the
 * calling list screen, which is read from ScreenFlowManager's static slot on arrival and put back
 * there before moving to a neighbouring row.
 */
package com.torbera.JavaOne.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;

import com.torbera.JavaOne.R;
import com.torbera.JavaOne.configobjects.ConfigCollection;
import com.torbera.JavaOne.configobjects.MenuConfig;
import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.datatable.ContextValues;
import com.torbera.JavaOne.datatable.IContextValues;
import com.torbera.JavaOne.datatable.IDataTableRow;
import com.torbera.JavaOne.ui.PyxDialog;
import com.torbera.JavaOne.ui.ScreenFlowManager;
import com.torbera.JavaOne.ui.controls.AbstractFormElement;
import com.torbera.JavaOne.ui.menus.BaseMenuItem;
import com.torbera.JavaOne.ui.menus.SystemMenuItem;
import com.torbera.JavaOne.ui.views.FormDataView;
import com.torbera.JavaOne.ui.views.FormView;
import com.torbera.JavaOne.ui.views.IListRow;
import com.torbera.JavaOne.util.Utilities;

import java.util.EnumMap;
import java.util.Hashtable;

public class FormActivity extends BaseActivity implements IFormActivity {
	// menu
	protected IDataTableRow[] mCallingScreenListData; // need this for next/prev
	/**
	 * State string that menuItems was last built for; null forces a rebuild on the next
	 * getValidMenuItems call.
	 */
	protected String mLastMenuUpdateState;
	/**
	 * Cached result of getValidMenuItems, replaced on each rebuild and cleared in dispose.
	 */
	private EnumMap<Enums.EMenuCommand, BaseMenuItem> menuItems;

	@Override
	protected void loadDataFromPreviousActivity() {

		// The list is taken only for screens that support next/previous; on other screens any
		// value left in ScreenFlowManager is not read or cleared here.
		if (screenConfig.supportsNextPrevious()) {
			// next and previous will be supported if the screen flow manager
			// has calling view data
			mCallingScreenListData = ScreenFlowManager.getCallingViewsData();
			// clear it once we're done with it!
			ScreenFlowManager.setCallingViewsData(null);
		}

		super.loadDataFromPreviousActivity();
	}

	@Override
	public synchronized void dispose() {

		// The flag is set first, under the same lock that onCreateContextMenu takes, so a
		// context-menu request during teardown returns before it reaches the nulled fields.
		isDisposed = true;

		formView = null;
		mLastMenuUpdateState = null;
		// menuItems is still null if getValidMenuItems never ran.
		if (menuItems != null)
			menuItems.clear();
		menuItems = null;

		mCallingScreenListData = null;
		super.dispose();
	}

	protected FormView formView;

	@Override
	public FormView create(int initialViewID) {

		formView = new FormView(this, screenConfig, initialViewID, null);

		// did we have an error passed to us (i.e. from failed save?)
		Intent intent = this.getIntent();
		// A non-empty error extra opens an error dialog with an empty title; a missing intent, a
		// missing extra or an empty string shows nothing.
		if (intent != null) {
			String error = intent
					.getStringExtra("com.torbera.JavaOne.extra.Error");
			if (error != null && !"".equals(error)) {
				showErrorDialog("", error);
			}
		}

		return formView;
	}

	@Override
	public FormView getFormView() {
		return formView;
	}

	@Override
	protected void initOptionsMenu(Menu menu) {
		menuController.setOptionsMenu(menu);
		menuController.clearMenu(menu);
		// Entries are chosen against the current data view's context values and view config.
		menuController.populateMenuForScreen(screenConfig.getID(), menu,
				formView.getCurrentDataView().getContextValues(),
				formView.getCurrentViewConfig(), true);
		// Records the state the menu was built for, in the "base:hash" form produced by
		// createCurrentStateString.
		lastOptionsMenuState = createCurrentStateString();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// 2: save changes prompt
		if (id == PyxDialog.SAVE_DIALOG) {
			// Positive marks the save as confirmed and saves; any other button that is not
			// negative clears the save flag and goes to the target already set with
			// setNextNavigation; negative does nothing and leaves the user on the form.
			PyxDialog.ResultListener formSaveListener = new PyxDialog.ResultListener() {
				public void onResult(DialogInterface dialog, int which) {
					// negative: not saving, not navigating, just go back
					if (which != DialogInterface.BUTTON_NEGATIVE) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							formView.setSaveConfirmed(true);
							formView.saveFormData();
						} else {
							// not saving, but want to navigate to next screen
							formView.setIsSave(false);
							formView.navigateToNextScreen();
						}
					}
				}// onResult
			};

			dialog = createSaveDialog(formSaveListener);
		}

		// 11: save before refresh prompt
		else if (id == PyxDialog.SAVE_ON_REFRESH_DIALOG) {
			// Same three-way choice as the save prompt, except that the branch that does not save
			// reloads the screen through refreshScreen instead of navigating.
			PyxDialog.ResultListener formRefreshListener = new PyxDialog.ResultListener() {
				public void onResult(DialogInterface dialog, int which) {
					if (which != DialogInterface.BUTTON_NEGATIVE) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							formView.setSaveConfirmed(true);
							formView.saveFormData();
						} else {
							refreshScreen();
						}
					}
				}// onResult
			};

			dialog = createSaveDialog(formRefreshListener);
		} else {
			// Any other dialog id falls through to the base activity.
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Each of these three queries forwards to formView, so create must have run first.
	 */
	public boolean isDirty() {
		return formView.isDirty();
	}

	public boolean shouldPromptToSave() {
		return formView.shouldPromptToSave();
	}

	public boolean isSaveShown() {
		return formView.isSaveShown();
	}

	@Override
	public void onBackPressed() {
		// When save-and-dial is configured, the save prompt is skipped and default back handling
		// runs.
		if (formView.shouldPromptToSave() && !isSaveAndDialConfigured()) {
			// Target 0/0 with isSave true is stored before either the prompt or the direct
			// navigation uses it.
			formView.setNextNavigation(0, 0, null, null, false, true);
			// A null or empty prompt text skips the dialog and navigates at once.
			if (formView.getCurrentViewConfig().getSavePromptText() != null
					&& formView.getCurrentViewConfig().getSavePromptText()
							.length() > 0)
				showDialog(PyxDialog.SAVE_DIALOG); // show prompt
			else
				formView.navigateToNextScreen();
		} else
			super.onBackPressed();
	}

	public boolean isSaveAndDialConfigured() {
		ConfigCollection<MenuConfig> menus = screenConfig.getMenus();

		boolean configured = false;

		// Menus configured on the screen are checked first; the data view is asked only when none
		// of them carries the save-and-dial command.
		for (MenuConfig menuConfig : menus) {
			if (menuConfig.getCommandID() == Enums.EMenuCommand.COMMAND_SAVE_AND_DIAL) {
				configured = true;
				break;
			}
		}

		if (!configured)
			configured = formView.getCurrentDataView()
					.isSaveAndDialActionConfigured();

		return configured;
	}

	public Dialog createSaveDialog(PyxDialog.ResultListener formSaveListener) {
		String messageToShow = formView.getCurrentViewConfig()
				.getSavePromptText();
		// Macros are expanded only when the prompt contains a '#'. A null prompt
		// becomes "" and then falls back to the alert_save_text string.
		if ((messageToShow != null) && (messageToShow.indexOf("#") >= 0))
			messageToShow = Utilities.replaceMacros(messageToShow,
					formView.getCurrentDataView().getContextValues(), 0, null);

		if (messageToShow == null) {
			messageToShow = "";
		}
		// The listener passed in receives the button choice; onCreateDialog supplies a different
		// one for the save and the refresh prompts.
		return PyxDialog
				.create(this, getString(R.string.alert_save_title),
						messageToShow.length() > 0 ? messageToShow
								: getString(R.string.alert_save_text),
						PyxDialog.MESSAGE_ALERT, PyxDialog.DIALOG_YES_NO_CANCEL,
						formSaveListener);
	}

	/**
	 * Forwards unchanged to formView; the menu items below set a target with the same arguments
	 * before they save or navigate.
	 */
	public void setNextNavigation(int screenId, int viewId,
			Hashtable<String, String> extras, ContextValues contextValues,
			boolean markMeForDeath, boolean isSave) {
		formView.setNextNavigation(screenId, viewId, extras, contextValues,
				markMeForDeath, isSave);
	}

	@Override
	public EnumMap<Enums.EMenuCommand, BaseMenuItem> getValidMenuItems() {
		// The map is rebuilt only when the state string differs, so repeated calls for the same
		// data view and context values return the cached map.
		String currentState = createCurrentStateString();

		if (!currentState.equals(mLastMenuUpdateState)) {

			boolean isUploadStatusActivity = isUploadStatusActivity();

			mLastMenuUpdateState = currentState;

			EnumMap<Enums.EMenuCommand, BaseMenuItem> workingSet;

			// Upload-status screens start from an empty map instead of the base items and get only
			// the Save item.
			if (isUploadStatusActivity) {
				workingSet = new EnumMap<Enums.EMenuCommand, BaseMenuItem>(
						Enums.EMenuCommand.class);
			} else
				workingSet = super.getValidMenuItems();

			IContextValues contextValues = null;
			FormDataView fdv = formView.getCurrentDataView();
			if (fdv != null)
				contextValues = fdv.getContextValues();

			if (isUploadStatusActivity) {
				SaveMenuItem save = new SaveMenuItem(this, contextValues);
				workingSet.put(save.getCommand(), save);
			} else {
				SaveMenuItem save = new SaveMenuItem(this, contextValues);
				workingSet.put(save.getCommand(), save);

				addNextPrevItems(workingSet);

				SaveAndDialMenuItem saveAndDial = new SaveAndDialMenuItem(this,
						contextValues);
				workingSet.put(saveAndDial.getCommand(), saveAndDial);

				// Form view items are merged last, so for a command present in both they replace
				// the Save, next/previous or save-and-dial entry added above.
				EnumMap<Enums.EMenuCommand, BaseMenuItem> formItems = formView
						.getValidMenus();
				if (formItems != null)
					workingSet.putAll(formItems);

			}

			menuItems = workingSet;
		}

		return menuItems;
	}

	@Override
	protected String createCurrentStateString() {
		String base = super.createCurrentStateString();

		StringBuilder sb = new StringBuilder();

		// With base "S", no context values give "S:-4", while values whose hashCode is 17 give
		// "S:17".
		int dataRowCode = -4; // arbitrary number
		FormDataView fdv = formView.getCurrentDataView();
		if (fdv != null) {

			IContextValues contextValues = fdv.getContextValues();
			if (contextValues != null)
				dataRowCode = contextValues.hashCode();

		}
		sb.append(base).append(":").append(dataRowCode);

		return sb.toString();
	}

	// next/prev logic
	protected void addNextPrevItems(
			EnumMap<Enums.EMenuCommand, BaseMenuItem> menuitems) {
		// Items are offered only when parent context values exist; their row index is where the
		// search for neighbours starts.
		if (mParentContextValues != null) {

			IDataTableRow next = getAdjacentRow(1,
					mParentContextValues.getRowIndex());
			IDataTableRow previous = getAdjacentRow(-1,
					mParentContextValues.getRowIndex());

			addNextPreviousIfValid(menuitems, next,
					Enums.EMenuCommand.COMMAND_NEXT);
			addNextPreviousIfValid(menuitems, previous,
					Enums.EMenuCommand.COMMAND_PREVIOUS);
		}
	}

	/**
	 * Steps by offset from index, and skips a row whose PyxFreezeRow column holds "1" by searching
	 * again from that row. Example: index 2, offset 1, row 3 frozen and row 4 not, so row 4 is
	 * returned; if row 4 lay past the end, null. An absent list also gives null.
	 */
	protected IDataTableRow getAdjacentRow(int offset, int index) {
		if (mCallingScreenListData == null)
			return null;

		int newIndex = (index + offset);

		if (newIndex > -1 && newIndex < mCallingScreenListData.length) {

			// look at the freeze column to see if we need to skip this record
			IDataTableRow adjRow = mCallingScreenListData[newIndex];
			// A row with no table is not checked for freezing and is returned as it is.
			if ((adjRow != null) && (adjRow.getTable() != null)) {

				if (adjRow.getTable().hasColumn("PyxFreezeRow")) {
					String stickyValue = adjRow.getValue("PyxFreezeRow");
					if (stickyValue != null && stickyValue.equals("1")) {
						// keep searching...
						return getAdjacentRow(offset, newIndex);
					}
				}
			}

			return mCallingScreenListData[newIndex];
		} else {
			return null;
		}

	}

	/**
	 * No item is added for a missing row, nor when the item reports that its navigation is not
	 * valid.
	 */
	private void addNextPreviousIfValid(
			EnumMap<Enums.EMenuCommand, BaseMenuItem> menuitems,
			IContextValues contextValues, Enums.EMenuCommand commandType) {
		if (contextValues != null) {
			NextPrevMenuItem npmi = new NextPrevMenuItem(commandType, this,
					contextValues, screenID, formView.getCurrentViewID());
			if (npmi.isNavigationValid())
				menuitems.put(npmi.getCommand(), npmi);
		}

	}

	/**
	 * Reopens this same screen and view with the neighbouring row's context values.
	 */
	protected final class NextPrevMenuItem extends SystemMenuItem {

		protected final IContextValues mContextValues;

		public NextPrevMenuItem(Enums.EMenuCommand command,
				BaseActivity activity, IContextValues contextValues,
				int targetScreenID, int targetViewID) {

			super(command, '\0', "", activity);

			this.mContextValues = contextValues;
			// set these since they won't be calculated and we need them for the
			// nav.
			this.targetScreenID = targetScreenID;
			this.targetViewID = targetViewID;

			this.setupMenuItem(contextValues);
		}

		@Override
		public void run() {
			// The current activity is always marked for removal when moving to a neighbouring
			// record.
			boolean markMeForDeath = true;

			String primaryKey = mActivity.getEntityPrimaryKey();
			String primaryKeyValue = mActivity
					.getCurrentViewEntityPrimaryKeyValue();

			ContextValues contextValues = null;
			if (this.mContextValues != null)
				contextValues = this.mContextValues.getContextValuesObject(
						mActivity.getRootBaseView().getDefaultValues(),
						primaryKey, primaryKeyValue, getTargetScreenConfig());

			// put the calling views data in the screen flow manager so it lives
			// for one more activity
			ScreenFlowManager
					.setCallingViewsData(FormActivity.this.mCallingScreenListData);

			// isSave is false: this only moves to the same screen and view with the new row's
			// values.
			formView.setNextNavigation(FormActivity.this.screenConfig.getID(),
					formView.getCurrentViewID(), null, contextValues,
					markMeForDeath, false);

			// Unsaved changes raise the save prompt; choosing there to continue without saving
			// still goes to the target set just above.
			if (formView.getCurrentDataView().isDirty()) {
				FormActivity.this.showDialog(PyxDialog.SAVE_DIALOG);
			} else {
				formView.navigateToNextScreen();
			}

		}
	}

	/**
	 * Saves the form, then moves to the item's own target when navValid is set; otherwise the
	 * target stays 0/0.
	 */
	protected final class SaveMenuItem extends SystemMenuItem {

		protected final IContextValues mContextValues;

		public SaveMenuItem(BaseActivity activity,
				IContextValues contextValues) {

			super(Enums.EMenuCommand.COMMAND_SAVE, '\0', "", activity);

			this.mContextValues = contextValues;

			this.setupMenuItem(contextValues);
		}

		@Override
		public void run() {

			int targetScreen = 0;
			int targetView = 0;

			if (this.navValid) {
				targetScreen = this.getTargetScreenID();
				targetView = this.getTargetViewID();
			}

			boolean markMeForDeath = false;
			// On an authentication screen the activity is also marked for removal.
			if (FormActivity.this.screenConfig != null
					&& FormActivity.this.screenConfig.isAuthenticationScreen()) {
				markMeForDeath = true;
			}

			String primaryKey = mActivity.getEntityPrimaryKey();
			String primaryKeyValue = mActivity
					.getCurrentViewEntityPrimaryKeyValue();

			ContextValues contextValues = null;
			if (this.mContextValues != null)
				contextValues = this.mContextValues.getContextValuesObject(
						mActivity.getRootBaseView().getDefaultValues(),
						primaryKey, primaryKeyValue, getTargetScreenConfig());

			formView.setNextNavigation(targetScreen, targetView, null,
					contextValues, markMeForDeath, true);

			formView.saveFormData();

		}
	}

	/**
	 * Same flow as SaveMenuItem, except that the dial flag is raised on formView before the target
	 * is set and the save runs.
	 */
	protected final class SaveAndDialMenuItem extends SystemMenuItem {

		protected final IContextValues mContextValues;

		public SaveAndDialMenuItem(BaseActivity activity,
				IContextValues contextValues) {

			super(Enums.EMenuCommand.COMMAND_SAVE_AND_DIAL, '\0', "", activity);

			this.mContextValues = contextValues;

			this.setupMenuItem(contextValues);
		}

		@Override
		public void run() {

			int targetScreen = 0;
			int targetView = 0;

			if (this.navValid) {
				targetScreen = this.getTargetScreenID();
				targetView = this.getTargetViewID();
			}

			boolean markMeForDeath = false;
			if (FormActivity.this.screenConfig != null
					&& FormActivity.this.screenConfig.isAuthenticationScreen()) {
				markMeForDeath = true;
			}

			String primaryKey = mActivity.getEntityPrimaryKey();
			String primaryKeyValue = mActivity
					.getCurrentViewEntityPrimaryKeyValue();

			ContextValues contextValues = null;
			if (this.mContextValues != null)
				contextValues = this.mContextValues.getContextValuesObject(
						mActivity.getRootBaseView().getDefaultValues(),
						primaryKey, primaryKeyValue, getTargetScreenConfig());

			// Raised before saveFormData, so the flag is already set when the save begins.
			formView.setShouldDial(true);
			formView.setNextNavigation(targetScreen, targetView, null,
					contextValues, markMeForDeath, true);
			formView.saveFormData();

		}
	}

	@Override
	public AbstractFormElement getFormControlByID(int controlID) {
		// Searches in order: the current data view, the screen hosts inside it, then the lookup
		// control; without a data view the result is null and the lookup control is not tried.
		FormDataView dataView = formView.getCurrentDataView();

		AbstractFormElement formControl;

		if (dataView == null)
			formControl = null;
		else {
			formControl = dataView.getFormControlById(controlID);
			if (formControl == null)
				formControl = dataView.findFormControlWithinScreenHosts(controlID);
			if (formControl == null)
				formControl = (AbstractFormElement) getLookupControl();
		}

		return formControl;
	}

	@Override
	// context menu support
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		synchronized (this) {
			if (isDisposed)
				return;
		}

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Only list rows carry data; any other view, or missing menu info, leaves the menu
		// untouched.
		if (info != null && info.targetView != null
				&& (info.targetView instanceof IListRow)) {
			IListRow listRow = (IListRow) info.targetView;

			IDataTableRow dataRow = listRow.getDataRow();
			Screen screenConfig = listRow.getScreenConfig();
			ViewConfig viewConfig = listRow.getViewConfig();

			// set the menu's header title
			String nameColumn = screenConfig.getEntity().getNameColumn();
			if (nameColumn != null) {
				String name = dataRow.valueAtColumn(nameColumn);
				if (name != null && name.length() > 0)
					menu.setHeaderTitle(name);
			}

			// populate the items
			menuController.populateMenuForScreen(screenConfig.getID(), menu,
					dataRow, viewConfig, true);
		}
	}

}
