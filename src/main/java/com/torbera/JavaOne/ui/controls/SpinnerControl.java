/*
 * Form field for picking one entry from a choice list. It shows a Spinner while editable and a
 * StyledTextView holding the chosen display name otherwise. onCreationFinished fills mChoices from
 * a ChoiceList and binds it to a ChoiceFieldAdapter. Each row of mChoices holds the stored value,
 * the display name and a child choice-list ID, and getValue, getDisplayValue and the lookup
 * helpers all read from it. On a selection change, updateChildren passes the matching child list
 * ID to each dependent SpinnerControl through parentChanged, which rebuilds that child's choices
 * and re-applies its value.
 */
package com.torbera.JavaOne.ui.controls;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.torbera.JavaOne.adapter.ChoiceFieldAdapter;
import com.torbera.JavaOne.common.NameValuePair;
import com.torbera.JavaOne.configobjects.Choice;
import com.torbera.JavaOne.configobjects.ChoiceList;
import com.torbera.JavaOne.configobjects.Control;
import com.torbera.JavaOne.ui.FormFactory;
import com.torbera.JavaOne.ui.StyleFactory;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.views.ListExplodingRowView;
import com.torbera.JavaOne.ui.views.RelativeDataView;
import com.torbera.JavaOne.util.Utilities;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SpinnerControl extends FormControlContainer implements IListControl, AdapterView.OnItemSelectedListener {

	protected Spinner spin;
	protected StyledTextView mTextView;
	
	protected ChoiceFieldAdapter choiceAdapter;
	
	/**
	 * ChoiceList objects keyed by list ID, created lazily by populateAdapterWithChoiceList so a
	 * list seen before is reused when a parent switches back to it.
	 */
	protected HashMap<Integer, ChoiceList> mChoiceListConfigs;
	
	/**
	 * Starts empty so an adapter can still be built when there is no config; rows built by
	 * populateAdapterWithChoiceList have three columns: value, display name and child list ID.
	 */
	protected String[][] mChoices = new String[0][2];
	
	/**
	 * When showDefault is true, the row at DEFAULT_VALUE (position 0) counts as a placeholder, and
	 * getValue and getDisplayValue return null for it.
	 */
	protected boolean showDefault = true;
	protected int DEFAULT_VALUE = 0;
	
	public SpinnerControl(BaseActivity activity) {
		super(activity);
	}
	
	public SpinnerControl(BaseActivity activity, Control controlConfig, RelativeDataView parentDataView) {
		super(activity, controlConfig, parentDataView);
	}

	@Override
	public synchronized void dispose() {
		isDisposed = true;
		choiceAdapter = null;
		if(spin!=null)
			spin.setOnItemSelectedListener(null);
		spin = null;
		mTextView = null;
		mChoices = null;
		if(mChoiceListConfigs!=null)
			mChoiceListConfigs.clear();
		mChoiceListConfigs = null;
		
		super.dispose();
	}

	public String[][] getChoices() {
		return mChoices;
	}

	public void setChoices(String[][] choices) {
		mChoices = choices;
	}
	
	public boolean isShowDefault() {
		return showDefault;
	}

	public void setShowDefault(boolean showDefault) {
		this.showDefault = showDefault;
	}

	@Override
	protected View createInnerField() {

		// Both views are always built so setEditable can swap one for the other later; neither
		// takes focus or clicks itself, because taps reach the spinner through onClickAction.
		mTextView = new StyledTextView(activity, styleConfig, rolloverStyleConfig);
		mTextView.setFocusable(false);
		mTextView.setClickable(false);
		
		spin = new Spinner(activity);
		
		// Lets the spinner mirror the pressed and selected state of its parent layout.
		spin.setDuplicateParentStateEnabled(true);
		spin.setFocusable(false);
		spin.setClickable(false);
		if(controlConfig!=null){
			String label = controlConfig.getLabel();
			if(label!=null && label.length()>0)
				spin.setPrompt(label);
		}
		return isEditable() ? spin : mTextView;
	}
	
	@Override
	public void setEditable(boolean iseditable) {
		// The old flag is read before the superclass changes it, so only a real switch swaps the
		// value view; while mTextView is null, createInnerField has not run and nothing is
		// swapped.
		boolean wasEditable = editable;
		super.setEditable(iseditable);
		if(mTextView!=null){
			if(wasEditable && !iseditable){
				mInnerLayout.removeView(spin);
				value = mTextView;
				addValueView();
				mInnerLayout.requestLayout();
			}
			else if(!wasEditable && iseditable){
				mInnerLayout.removeView(mTextView);
				value = spin;
				addValueView();
				mInnerLayout.requestLayout();
			}
		}
		
	}
	
	@Override
	public void setLabel(String label) {
		super.setLabel(label);
		spin.setPrompt(label);
	}
	
	@Override
	protected void applyValueStyle() {
		if(styleConfig != null){
			applyStyleToView(styleConfig, rolloverStyleConfig, mTextView, normalImage, rollOverImage);
			FormFactory.setTextStyle(spin, styleConfig, rolloverStyleConfig);

			// The spinner's own vertical padding is split evenly: for example, top 5 plus bottom 8
			// gives 13, so 6 goes on top and 7 on the bottom. Each side then takes the larger of
			// that share and the style's padding.
			int verticalPadding = spin.getPaddingTop() + spin.getPaddingBottom();
			int spinPT = (int)Math.floor(verticalPadding/2.0);
			int spinPB = (int)Math.ceil(verticalPadding/2.0);

			int pL = Math.max(styleConfig.getPaddingLeft(), spin.getPaddingLeft()); 
			int pT = Math.max(styleConfig.getPaddingTop(), spinPT); 
			int pR = Math.max(styleConfig.getPaddingRight(), (spin.getPaddingRight()));
			int pB = Math.max(styleConfig.getPaddingBottom(), spinPB);
			
			// Shift one pixel of padding from the top to the bottom
			if(pT>0 && pB>0){
				pB++;
				pT--;
			}
			
			StyleFactory.setPadding(spin, 
					pL,
					pT,
					pR, 
					pB);
		}
	}	
	
	@Override
	public void onCreationFinished() {
		super.onCreationFinished();
		if(controlConfig != null){
			// A dependent field starts with list 0 and gets its real list later, when its parent
			// calls parentChanged.
			int choiceListID = 0;
			if(!isDependantChoiceList())
				choiceListID = controlConfig.getInputMask();
			populateAdapterWithChoiceList(choiceListID);
		}
		
		if(spin!=null){
			// Built only after mChoices has been populated, so the adapter starts with the rows
			// for the current list.
			choiceAdapter = new ChoiceFieldAdapter(activity, mChoices, styleConfig, rolloverStyleConfig, showDefault, true);
	
			spin.setAdapter(choiceAdapter);
			spin.setSelection(DEFAULT_VALUE, false);
		}
	}
	
	@Override
	public String getValue() {
		String itemValue;
		if(this.isEditable()) {
			int pos = spin.getSelectedItemPosition();
			NameValuePair nvp = choiceAdapter.getItem(pos);
			// An empty adapter slot or the placeholder row gives null instead of a value.
			if (nvp == null || (showDefault && pos == DEFAULT_VALUE)) {
				itemValue = null;
			}
			else {
				itemValue = nvp.getValue();
			}
		}
		else{
			// In read-only mode the value is recovered by matching the shown text against the
			// display names in mChoices, where the first match wins.
			String itemName = mTextView.getText().toString();
			itemValue = getValueByDisplayName(itemName);
		}

		return itemValue;
	}

	@Override
	public String getDisplayValue() {
		String displayValue;
		if(this.isEditable()) {
			int pos = spin.getSelectedItemPosition();
			NameValuePair nvp = choiceAdapter.getItem(pos);
			if (nvp == null || (showDefault && pos == DEFAULT_VALUE)) {
				displayValue = null;
			}
			else {
				displayValue = nvp.getName();
			}
		}
		else
			displayValue = mTextView.getText().toString();
		return displayValue;
	}

	public void setSelection(int position) {
		if(this.isEditable())
			spin.setSelection(position, true);
	}

	@Override
	public void setValue(String itemValue) {
		setValue(itemValue, false);
	}

	@Override
	public void setValue(String itemValue, boolean isName) {
		if (spin != null) {
			int position;
			if (isName)
				position = ((ChoiceFieldAdapter)spin.getAdapter()).getPositionByName(itemValue);
			else
				position = ((ChoiceFieldAdapter)spin.getAdapter()).getPosition(itemValue);
			
			if (position < 0) {
				if (controlConfig != null) {
					position = ((ChoiceFieldAdapter)spin.getAdapter()).getPositionByName(controlConfig.getUploadDefault());
				}
				if (position < 0)
					position = 0;
			}
			// Moves the spinner only while editable; the text view below is updated either way, so
			// read-only mode shows the new entry.
			setSelection(position);
		}
		if(mTextView!=null){
			if(isName)
				mTextView.setText(itemValue);
			else
				mTextView.setText(getDisplayNameByValue(itemValue));
		}
		// Dependent children are refreshed even when there is no spinner.
		updateChildren();
	}
	
	@Override
	public void setChangeListener() {
		spin.setOnItemSelectedListener(this);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,	long id) {
		if(this.isEditable()){
			setDirty();
			if(mTextView!=null){
				NameValuePair itemValue = (NameValuePair)parent.getItemAtPosition(position);
				mTextView.setText(getDisplayNameByValue(itemValue.getValue()));
			}
			//Gather up the child fields if any and pass the value to them
			updateChildren();
			runOnChangeScript();
			if (parentDataView != null && parentDataView instanceof ListExplodingRowView && !stopUpdateAdapter) {
				((ListExplodingRowView)parentDataView).updateAdapterValues();
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	private void updateChildren(){
		
		// Only child controls that are dependent SpinnerControls are updated. A null value, such
		// as the placeholder row, sends list ID 0; otherwise the third column of the matching row
		// is sent, converted by Utilities.IntValue.
		if(controlConfig != null){
			ArrayList<Control> childControls = parentDataView.getViewConfig().getChildControls(controlConfig.getID());
			if(childControls!= null && childControls.size()>0){
				for(int i=0;i<childControls.size();i++){
					Control childControlConfig = childControls.get(i);
					AbstractFormElement childControl = parentDataView.getFormControlById(childControlConfig.getID());
					if(childControl instanceof SpinnerControl){
						if(((SpinnerControl)childControl).isDependantChoiceList()){
							String itemValue = getValue();
							int childChoiceListID = 0;
							if(itemValue != null)
								childChoiceListID = Utilities.IntValue(getChildChoiceListIDByValue(itemValue));
							((SpinnerControl)childControl).parentChanged(childChoiceListID);
						}
					}
				}
			}
		}
		
	}
	
	public boolean isDependantChoiceList() {
		// A parent control ID of 10 or more marks this field as dependent on another spinner;
		// smaller IDs mean it is not.
		return controlConfig.getParentControlID() >= 10;
	}
	
	public void parentChanged(int childChoiceListID) {
		// The current value is read before the choices are replaced, then re-applied. If that
		// value is missing from the new list, setValue falls back to the upload default or to
		// position 0.
		String currentValue = getValue();
		populateAdapterWithChoiceList(childChoiceListID);
		
		if(choiceAdapter!=null){
			choiceAdapter.setChoices(mChoices);
			setValue(currentValue);
		}
	}
	
	private void populateAdapterWithChoiceList(int choiceListID) {
		if(mChoiceListConfigs == null)
			mChoiceListConfigs = new HashMap<Integer, ChoiceList>();
		
		ChoiceList choiceListConfig = mChoiceListConfigs.get(choiceListID);
		if(choiceListConfig == null){
			choiceListConfig = new ChoiceList(choiceListID);
			if(choiceListConfig != null)
				mChoiceListConfigs.put(new Integer(choiceListID), choiceListConfig);
		}
		
		if(choiceListConfig != null){
			Iterator<Choice> it = choiceListConfig.iterator();

			mChoices = new String[choiceListConfig.size()][3];
			int i = 0;
			while(it.hasNext()){
				Choice c = it.next();
				
				// A choice without a display name shows its raw value instead.
				String s = c.getDisplayName() == null ? c.getChoiceValue(): c.getDisplayName();
				
				mChoices[i][0] = c.getChoiceValue();
				mChoices[i][1] = s;
				// The child list ID is stored as text and is converted back to a number in
				// updateChildren.
				mChoices[i][2] = String.valueOf(c.getChildChoiceListID());
				i++;
			}
		}
		else
			mChoices = new String[0][3];
	}
	
	private String getDisplayNameByValue(String itemValue){
		
		// Linear scan where the first matching row wins; it returns null for null input, for a
		// missing value, or after dispose.
		if(mChoices != null && itemValue != null){
			for(int i=0;i<mChoices.length;i++){
				if(itemValue.equals(mChoices[i][0]))
					return mChoices[i][1];
				
			}
		}
		return null;
	}
	
	private String getValueByDisplayName(String itemName){		
		if(mChoices != null && itemName != null){
			for(int i=0;i<mChoices.length;i++){
				if(itemName.equals(mChoices[i][1]))
					return mChoices[i][0];
				
			}
		}
		return null;
	}
	
	private String getChildChoiceListIDByValue(String itemValue){
		
		if(mChoices != null && itemValue != null){
			for(int i=0;i<mChoices.length;i++){
				if(itemValue.equals(mChoices[i][0]))
					return mChoices[i][2];
				
			}
		}
		return null;
	}

	@Override
	public void setPyxisFocused(boolean hasFocus) {
		// Carries the focus highlight to the decorator, the text view style and the spinner's
		// selected state before the superclass handles focus.
		if(mDecorator != null)
			mDecorator.setSelected(hasFocus);
		if(mTextView != null)
			mTextView.setStyle(hasFocus);
		if(spin != null)
			spin.setSelected(hasFocus);
		super.setPyxisFocused(hasFocus);
	}
	
	@Override
	protected View createRightImage() {
		return null;
	}
	
	@Override
	protected void onClickAction(){
		// An editable field outside a header calls allowOnChangeOnce and then opens the dropdown.
		// A read-only field outside a header defers to the superclass, and a click in a header
		// does nothing.
		boolean isInHeader = isInHeader();
		if(isEditable() && !isInHeader){
			allowOnChangeOnce();
			spin.performClick();
		}
		else if(!isInHeader)
			super.onClickAction();
	}
	
	@Override
	protected void setWidthAndHeightParams(ViewGroup.LayoutParams params) {
		// Height comes from the config and defaults to wrap content; width comes from the config
		// and defaults to fill parent.
		params.height = getConfigHeight(activity, baseConfigHeight, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.width = FormFactory.getConfigWidth(activity, baseConfigWidth, controlConfig, ViewGroup.LayoutParams.FILL_PARENT);
	}
}
