/*
 * Runs a search form on RelativeDataView. After preparation, each edit text is given a search IME
 * action that calls FindActivity.performFind, and the fields are filled according to the screen's
 * data behaviour. validate reports the first required field left empty. getFindParams collects
 * values into a map keyed by control ID string, adding extra entries with the LOOKUP_HACK suffix
 * for lookup display values, and setFindParams reads such a map back, setting dependent choice
 * fields only after all the others.
 */
package com.torbera.JavaOne.ui.views;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.datatable.IContextValues;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.activity.FindActivity;
import com.torbera.JavaOne.ui.activity.R;
import com.torbera.JavaOne.ui.controls.AbstractFormElement;
import com.torbera.JavaOne.ui.controls.DatePickerControl;
import com.torbera.JavaOne.ui.controls.FormControl;
import com.torbera.JavaOne.ui.controls.LookupControl;
import com.torbera.JavaOne.ui.controls.StyledEditText;
import com.torbera.JavaOne.ui.controls.TextControl;
import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FindDataView extends RelativeDataView {
	/**
	 * Appended to a control ID key to mark the entry holding a lookup's display value;
	 * setFindParams strips exactly this many characters to recover the ID.
	 */
	public static final String LOOKUP_HACK = "_2094387543198571";
	
	public FindDataView(BaseActivity activity, BaseView baseView, Screen screenConfig, ViewConfig viewConfig)
	{
		super(activity, baseView, screenConfig, viewConfig);
		
		// These checks run after the superclass constructor, which has already received the
		// configs.
		if (screenConfig == null)
		{
			throw new NullPointerException("Screen config is null");
		}
		if (viewConfig == null)
		{
			throw new NullPointerException("View config is null");
		}
	}

	@Override
	protected void onPrepareFinish() {
		for (AbstractFormElement control : formControls) {
			if (control instanceof TextControl) {
				TextView text = ((TextControl)control).getTextView();
				if (text instanceof StyledEditText) {
					StyledEditText editText = (StyledEditText)text;
					int inputType = editText.getInputType();
					// OR-ing keeps the existing input class and flags and only adds the
					// no-suggestions flag.
					inputType |= EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
					editText.setInputType(inputType);
					editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
					editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							// Only a FindActivity host runs the search, but the action is reported
							// as handled in every case.
							if (activity instanceof FindActivity) {
								((FindActivity)activity).performFind();
							}
							return true;
						}
					});
				}	
			}
		}
		
		// Fields are filled only after the edit-text listeners are attached.
		initializeFields();
	}
	
	protected void initializeFields() {
		// Behaviours are compared by ordinal; anything other than the two named cases falls
		// through to updateData with null.
		if (screenConfig.getDataBehavior().ordinal() == Enums.EFindDataBehavior.PREFILL_FROM_PREVIOUS.ordinal()) {
			PyxisLog.d("Pyxis", "Prefilling find screen from previous screen.");
			IContextValues contextValues = activity.getParentContextValues();
			updateData(contextValues);
		} else if (screenConfig.getDataBehavior().ordinal() == Enums.EFindDataBehavior.USE_PREVIOUS_SEARCH.ordinal()) {
			setFindParams(activity.getFindParams());
		} else {
			updateData((IContextValues)null);
		}
	}


	public void clearAllFields() {
		for (FormControl formControl : formControls) {
			formControl.setValue(null);
		}
	}


	public String validate() {
		for (AbstractFormElement control : formControls) {
			// Layout and display elements carry no value and are skipped.
			if (notIncluded(control))
				continue;
			
			if (control.isRequired()) {
				// A required lookup that is using location passes without a typed value.
				if (LookupControl.isLookupControl(control.getControlConfig()) && ((LookupControl)control).isUsingLocation()) {
					continue;
				}
				String value = control.getValue();
				
				if (value == null || value.trim().length() == 0) {
					// Stops at the first failing control; the message is the enter-a-value string,
					// a space and the control's label.
					return activity.getString(R.string.enter_a_value) + " " + control.getLabel();	
				}
			}
		}
		
		return null;
	}
	
	public HashMap<String, String> getFindParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		
		for (AbstractFormElement control : formControls) {
			
			if (notIncluded(control))
				continue;
	
			String value = null;
			if (control instanceof DatePickerControl){
				DatePickerControl c = (DatePickerControl) control;
				// A date picker contributes only when it reports a value, so an untouched picker
				// adds no key.
				if( c != null && c.hasValue() )
					value = control.getValue();
			}
			else
				value = control.getValue();
			
			if (value == null)
				continue;
			String key = String.valueOf(control.getID());
				
			// Whitespace is trimmed, so "  abc " is stored as "abc" and a value of only spaces
			// adds no entry.
			value = value.trim();
			if (value.length() > 0)
				params.put(key, value);
			
			if (control instanceof LookupControl) {
				LookupControl lookup = (LookupControl)control;
				// Example: lookup control 12 with value "42" and display "Paris" yields "12" to
				// "42" and "12" plus the suffix to "Paris".
				key += FindDataView.LOOKUP_HACK;
				value = lookup.getDisplayValue();
				if (value.length() > 0)
					params.put(key, value);
			}
		}	
			
		return params;
	}
		
	public void setFindParams(HashMap<String, String> params) {
		if (params == null)
			return;
		
		// save pointers to dependant column fields for final update after parent values are set.
		ArrayList<Integer> postProcessDependantControlIDs = new ArrayList<Integer>();
		
		for (Map.Entry<String,String> entry : params.entrySet()) {
			String key = entry.getKey();
			if (key.endsWith(LOOKUP_HACK)) {
				
				// Example: "12" plus the suffix gives "12", then ID 12; non-positive IDs are
				// ignored.
				int id = Utilities.IntValue(key.substring(0, key.length() - LOOKUP_HACK.length()));
				if (id > 0) {
					AbstractFormElement control = getFormControlById(id);
					if (control instanceof LookupControl) {
						// Only search-only lookups take their stored display value back; other
						// lookups ignore the suffixed entry.
						if (((LookupControl)control).getLookupMode() == Enums.ELookupMode.SEARCH_ONLY)
							control.setValue(entry.getValue());
					}
					else {
						// Also logged when the ID resolves to a control that is not a lookup, not
						// only when none is found.
						PyxisLog.d("Pyxis", "Could not find control #" + id + " on view #" + viewConfig.getID());
					}					
					
				}
			
			} else {
				int id = Utilities.IntValue(key);
				if (id > 0) {
					AbstractFormElement control = getFormControlById(id);
					// avoid adding search only lookup fields - works whether or not they are added before the hack
					if (control instanceof LookupControl && ((LookupControl)control).getLookupMode() == Enums.ELookupMode.SEARCH_ONLY) {
						continue;
					}

					// cached the dependent values for update once the parent values have been set.
					if (control != null && control.getType() == Enums.EControlType.DEPENDENT_CHOICE_FIELD) {
						// this needed to be delayed otherwise we get cascade deselect
						postProcessDependantControlIDs.add(id);
					} else if (control != null) {
						control.setValue(entry.getValue());
					} else {
						PyxisLog.d("Pyxis", "Could not find control #" + id + " on view #" + viewConfig.getID());
					}					
				}
			}
		}
		
		// Run a final update on dependant columns, which won't stick on initial control updates
		if (postProcessDependantControlIDs.size() > 0) {
			// The second pass reads each dependent field's value from the map by its ID string.
			for (Integer currentID : postProcessDependantControlIDs) {
				String value = params.get(currentID.toString());
				
				AbstractFormElement control = getFormControlById(currentID);
				if (control != null) {
					control.setValue(value);
				} else {
					PyxisLog.d("Pyxis", "Could not find control #" + currentID + " on view #" + viewConfig.getID());
				}
								
			}
		}
	}
	
	
	/**
	 * True for collapsible fields, QR fields, screen containers, empty rows, separators, titles,
	 * images and buttons, which are left out of validation and search parameters.
	 */
	private static final boolean notIncluded(AbstractFormElement control) {
		
		Enums.EControlType type = control.getType();

		return (type == Enums.EControlType.COLLAPSIBLE_FIELD  ||
			    type == Enums.EControlType.QR_FIELD ||
			    type == Enums.EControlType.SCREEN_CONTAINER ||
			    type == Enums.EControlType.EMPTY_ROW ||
				type == Enums.EControlType.SEPARATOR ||
				type == Enums.EControlType.TITLE ||
				type == Enums.EControlType.IMAGE ||
				type == Enums.EControlType.BUTTON);
	}

}
