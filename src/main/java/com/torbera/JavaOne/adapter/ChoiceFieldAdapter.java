/*
 * Backs an Android spinner with name/value pairs built from a two-column string array, where
 * column 0 becomes the value and column 1 the shown name. The list can start with a prompt entry
 * whose value is "NULL_CHOICE_VALUE". getView restyles each closed-spinner view from the two style
 * configs, and the lookup methods map a value or a name back to its position.
 */
package com.torbera.JavaOne.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torbera.JavaOne.common.NameValuePair;
import com.torbera.JavaOne.configobjects.StyleConfig;
import com.torbera.JavaOne.controller.AppController;
import com.torbera.JavaOne.ui.FormFactory;
import com.torbera.JavaOne.ui.StyleFactory;
import com.torbera.JavaOne.ui.activity.R;

public class ChoiceFieldAdapter extends ArrayAdapter<NameValuePair>{
	
	private StyleConfig styleConfig;
	private StyleConfig rolloverStyleConfig;
	private boolean includeDefault;
	private boolean textMultipleLines;
	
	/**
	 * Turns on both the prompt entry and multi-line text.
	 */
	public ChoiceFieldAdapter(Context context, String[][] choices, final StyleConfig styleConfig, StyleConfig rollover) {
		this(context, choices, styleConfig, rollover, true, true);
	}
	public ChoiceFieldAdapter(Context mActivity, String[][] choices, final StyleConfig styleConfig, StyleConfig rollover, boolean includeDefault, boolean textMultipleLines) {
		super(mActivity, android.R.layout.simple_spinner_item);
		this.styleConfig = styleConfig;
		rolloverStyleConfig = rollover;
		this.includeDefault = includeDefault;
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.textMultipleLines = textMultipleLines;
		// A null array leaves the adapter empty, because setChoices reads choices.length without a
		// check.
		if (choices != null) {
			setChoices(choices);
		}
	}
	
	public void setChoices(String[][] choices) {
		// Clearing first makes each call replace the list. With includeDefault on, the prompt goes
		// back at position 0, so real choices start at position 1.
		clear();
		if (includeDefault) {
			NameValuePair nullChoice = new NameValuePair();
			nullChoice.setName(AppController.getString(R.string.spinner_prompt));
			nullChoice.setValue("NULL_CHOICE_VALUE");
			add(nullChoice);
		}
		
		// Each row needs at least two elements. For example, {"7","Seven"} gives value "7" and
		// shown name "Seven".
		for (int rowIndex = 0; rowIndex < choices.length; rowIndex++) {
			NameValuePair item = new NameValuePair();
			item.setName(choices[rowIndex][1]);
			item.setValue(choices[rowIndex][0]);
			add(item);
		}
	}
	
	/**
	 * Only the closed spinner view is styled here. Drop-down rows keep the platform dropdown
	 * layout set in the constructor.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View spinnerView = super.getView(position, convertView, parent);
		if (spinnerView instanceof TextView) {
			TextView textView = (TextView)spinnerView;
			
			if (textMultipleLines) {
				textView.setSingleLine(false);
			}
			StyleFactory.setBaseLineFontSize(textView);
			FormFactory.setStyle(textView, styleConfig, rolloverStyleConfig, null, null, false);
			FormFactory.setTextStyle(textView, styleConfig, rolloverStyleConfig);

		}

		
		return spinnerView;
	}
	
	/**
	 * Returns the first position whose value equals data, or -1 if none does. With the prompt
	 * present, {"7","Seven"} as the first choice gives position 1.
	 */
	public int getPosition(String data) {
		
		int pos = -1;
		
		for (int rowIndex = 0; rowIndex < getCount(); rowIndex++) {
			NameValuePair item = getItem(rowIndex);
			if (item.getValue().equals(data)) {
				pos = rowIndex;
				break;
			}
		}
		
		return pos;
	}
	
	public int getPositionByName(String itemName) {
		int pos = -1;
		
		for (int rowIndex = 0; rowIndex < getCount(); rowIndex++) {
			NameValuePair item = getItem(rowIndex);
			if (item.getName().equals(itemName)) {
				pos = rowIndex;
				break;
			}
		}
		
		// Falls back to matching by value, so a stored code also resolves. Both "Seven" and "7"
		// give the same position.
		if (pos < 0) {
			for (int rowIndex = 0; rowIndex < getCount(); rowIndex++) {
				NameValuePair item = getItem(rowIndex);
				if (item.getValue().equals(itemName)) {
					pos = rowIndex;
					break;
				}
			}
		}
		
		return pos;
	}

}
