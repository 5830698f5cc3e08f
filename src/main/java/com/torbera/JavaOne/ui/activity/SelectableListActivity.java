/*
 * Hosts a pick list for a data control on a form screen, tracking which entries are selected. The
 * form control is found through the calling activity and the "ParentControlID" intent extra. Once
 * it is stored, the subclass seeds the current and original selection maps and the base setup
 * runs. The map pair drives the dirty check that guards Back with a save prompt. Most other
 * methods forward to the stored control. Subclasses decide how selections change and what save()
 * writes.
 */
package com.torbera.JavaOne.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.torbera.JavaOne.configobjects.StyleConfig;
import com.torbera.JavaOne.datatable.DataTable;
import com.torbera.JavaOne.ui.PyxDialog;
import com.torbera.JavaOne.ui.ScreenFlowManager;
import com.torbera.JavaOne.ui.controls.AbstractFormElement;
import com.torbera.JavaOne.ui.controls.IDataControl;
import com.torbera.JavaOne.ui.views.SelectableListView;
import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.util.Utilities;

import java.util.HashMap;
import java.util.Map;

public abstract class SelectableListActivity extends BaseActivity
{
	/**
	 * The form control this list edits; set only in loadDataFromPreviousActivity and nulled by
	 * dispose, so every forwarding getter below needs it set.
	 */
	protected IDataControl mDataControl;
	protected SelectableListView mView;
	
	/**
	 * Selections keyed by ID; isDirty only compares keys, so the values play no part in change
	 * detection.
	 */
	protected HashMap<String, String> mCurrentSelections;
	protected HashMap<String, String> mOriginalSelections;
	
	@Override
	protected void loadDataFromPreviousActivity()
	{
		BaseActivity activity = ScreenFlowManager.getCallingActivity();
		// The calling activity is read once and cleared at once, so a later screen cannot pick up
		// this stale reference.
		ScreenFlowManager.setCallingActivity(null);

		if (activity instanceof IFormActivity)
		{
			IFormActivity formActivity = (IFormActivity) activity;

			Intent intent = this.getIntent();
			Bundle bundle = intent.getExtras();

			// The parent control's ID arrives as a string extra and is turned into an int for the
			// form lookup.
			int controlID = Utilities.IntValue(bundle.getString("ParentControlID"));
			
			AbstractFormElement control = formActivity.getFormControlByID(controlID);
			
			if (control instanceof IDataControl)
			{
				mDataControl = (IDataControl) control;
				// Selections are seeded before super.loadDataFromPreviousActivity, so the base
				// setup already sees filled maps; on either failure path the base call is skipped
				// entirely.
				onCreateSetSelections();
				super.loadDataFromPreviousActivity();
			}
			else
			{
				// This should never happen, unless something is messed up with our programming, 
				//	or the designer lets users create combination TextBoxes / Lists 
				PyxisLog.e("Pyxis", "A selectable list screen was navigated to from a non-data control.  The behavior will be erroneous.");
			}
		}
		else
		{
			// This should never happen, unless something is messed up with our programming, 
			//	or the designer lets users give a Form screen a selectable list data panel
			PyxisLog.e("Pyxis", "A selectable list screen was navigated to from a non-form screen.  The behavior will be erroneous.");
		}
	}
	
	@Override
	public synchronized void dispose()
	{
		// The flag is raised before fields are nulled, so code checking isDisposed stops using
		// them.
		isDisposed =true;
		
		mDataControl = null;
		mView = null;
		
		if (mCurrentSelections != null)
		{
			mCurrentSelections.clear();
		}
		mCurrentSelections = null;
		
		if (mOriginalSelections != null)
		{
			mOriginalSelections.clear();
		}
		mOriginalSelections = null;

		super.dispose();
	}
	
	@Override
	public SelectableListView create(int viewID)
	{
		// Reads the multiselect mode from mDataControl, so this relies on
		// loadDataFromPreviousActivity having stored the control first.
		mView = new SelectableListView(this, screenConfig, viewID, mDataControl.isMultiselect());
		
		return mView;
	}

	public HashMap<String, String> getCurrentSelections()
	{
		return mCurrentSelections;
	}

	/**
	 * Returns true when the current selection set differs from the original by key. Both maps must
	 * be non-null.
	 */
	public boolean isDirty()
	{
		boolean isDirty;
		
		// if they are different sizes, then they are definitely dirty
		if (mCurrentSelections.size() != mOriginalSelections.size())
		{
			isDirty = true;
		}
		else
		{
			// look for any differences between current and original selections	
			//	assumes the tables are the same size
			isDirty = false;
			
			// Equal sizes plus every current key being present means the key sets match. Original
			// {A,B} and current {B,A} is clean; current {A,C} fails on C and is dirty.
			HashMap<String, String> originalSelections = mOriginalSelections;
			for (Map.Entry<String, String> currentSelection : mCurrentSelections.entrySet())
			{
				String key = currentSelection.getKey();
				if (!originalSelections.containsKey(key))
				{
					// currently selected value was not previously selected, this is dirty!!!
					isDirty = true;
					break;
				}
			}
		}

		return isDirty;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch(id)
		{
			case PyxDialog.SAVE_DIALOG:

				dialog = PyxDialog.create(this, 
								this.getString(R.string.alert_save_title), 
								this.getString(R.string.alert_save_text), 
								PyxDialog.MESSAGE_ALERT,
								PyxDialog.DIALOG_YES_NO_CANCEL,
								new PyxDialog.ResultListener()
								{
									@Override
									public void onResult(DialogInterface dlg, int result)
									{
										switch (result)
										{
											// A negative result only closes the dialog, leaving
											// the user on the list with unsaved selections.
											case DialogInterface.BUTTON_NEGATIVE :
												break;
											case DialogInterface.BUTTON_POSITIVE :
												save();
												break;
											// Any result other than positive or negative closes
											// the screen without saving.
											default:
												finish();
												break;
										}
									}
									
								});
				break;
				
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}

	@Override
	public void onBackPressed()
	{
		// check for changes before finish()
		if (isDirty())
		{
			// user attempting to close out of the search screen without saving changes
			showDialog(PyxDialog.SAVE_DIALOG);
		}
		else
		{
			// Only a clean list leaves directly; a dirty one waits for the dialog's choice.
			super.onBackPressed();
		}
	}
	
	/**
	 * Each method from here forwards to mDataControl and fails once dispose has nulled it.
	 */
	public DataTable getControlDataTable()
	{
		return mDataControl.getDataTable();
	}
	
	public void determineColumnNames(DataTable dataTable)
	{
		mDataControl.determineColumnNames(dataTable);
	}

	public String getNameColumnName()
	{
		return mDataControl.getNameColumnName();
	}
	
	public String getIDColumnName()
	{
		return mDataControl.getIDColumnName();
	}
	
	public boolean isEditable()
	{
		return mDataControl.isEditable();
	}
	
	public String getDataControlTitle()
	{
		return mDataControl.getTitle();
	}
	
	public String getDataControlHintText()
	{
		return mDataControl.getHintText();
	}
	
	public boolean isAutoSuggest()
	{
		return mDataControl.isAutoSuggest();
	}
	
	public String getLastSearchValue()
	{
		return mDataControl.getLastSearchValue();
	}
	
	public void setLastSearchValue(String newtext)
	{
		mDataControl.setLastSearchValue(newtext);
	}
	
	public StyleConfig getStyle()
	{
		return mDataControl.getStyleConfig();
	}
	
	public HashMap<String, String> getDataControlParams() throws Exception
	{
		return mDataControl.getRequestParams();
	}
	
	public abstract void save();
	/**
	 * Called once the data control is known; must fill mCurrentSelections and mOriginalSelections,
	 * which isDirty reads without null checks.
	 */
	protected abstract void onCreateSetSelections();
	public abstract boolean isSearchBar();
	public abstract void selectionChanged();
}
