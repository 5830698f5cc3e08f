/*
 * Abstract base for form controls that gives default, mostly empty, implementations of the form
 * element, communication and menu donor interfaces, so subclasses override only what they need.
 * The shared view field value is returned as both the inner layout and the inner control, and
 * padding and the right bound go through it, so it must exist before those are called. By default
 * a control reports its layout as finished, is unconstrained, donates no menus and is not sent in
 * post data.
 */
package com.torbera.JavaOne.ui.controls;

import android.view.View;

import com.torbera.JavaOne.communications.ICommunicable;
import com.torbera.JavaOne.configobjects.Control;
import com.torbera.JavaOne.configobjects.StyleConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.data.MessageEnvelope;
import com.torbera.JavaOne.ui.StyleFactory;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.activity.IMenuDonor;
import com.torbera.JavaOne.ui.menus.BaseMenuItem;
import com.torbera.JavaOne.ui.views.RelativeDataView;

import java.util.EnumMap;

public abstract class FormControl extends AbstractFormElement implements
		IFormElement,ICommunicable,IMenuDonor {
	
	public FormControl(BaseActivity activity, Control controlConfig,
			RelativeDataView parentDataView) {
		super(activity, controlConfig, parentDataView);
	}
	
	public FormControl(BaseActivity activity) {
		super(activity);
	}

	@Override
	public void init() {
	}

	public boolean sendInPostData() {
		return false;
	}

	@Override
	public void onDataResponseSuccess(MessageEnvelope envelope) {
		
	}

	@Override
	public void onDataResponseError(MessageEnvelope envelope) {
		
	}

	@Override
	public void setGravity(int gravity) {
		
	}
	
	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		StyleFactory.setPadding(this.value,left, top, right, bottom);
	}
	
	// make me accessible to all controls
	public Control getControlConfig() {
		return this.controlConfig;
	}
	
	public void setStyle(StyleConfig config) {
		this.styleConfig = config;
	}

	public void setControlId(int id){
		this.controlId =id;
	}

	 @Override
	 public View getInnerLayout() {
	  return this.value;
	 }

	 @Override
	 public View getInnerControl() {
	  return this.value;
	 }
	 
	 public FormRegion getParentRegion(){
			// A section control id of 0 means no owning section, so null is returned; otherwise
			// the lookup goes to the parent data view, which must then be non-null.
			if(this.controlConfig!=null && this.controlConfig.getSectionControlID()!=0){
				return parentDataView.getFormRegionById(this.controlConfig.getSectionControlID());
			}
			return null;
		}

	@Override
	public EnumMap<Enums.EMenuCommand, BaseMenuItem> getValidMenus() {
		return null;
	}

	@Override
	public boolean shouldAlign() {
		// Alignment is asked for only when the control has no label view.
		return this.getLabelView() == null;
	}

	@Override
	public void onControlTouched(int controlID) {
		
	}

	@Override
	public RelativeDataView getParentDataView() {
		return this.parentDataView;
	}
	

	@Override
	public boolean isFinishedLayout(){
		return true;
	}
	
	@Override
	public boolean isConstrained(){
		return false;
	}
	
	@Override
	public int getInnerLayoutRightBound(){
		return this.getInnerLayout().getRight();
	}
}
