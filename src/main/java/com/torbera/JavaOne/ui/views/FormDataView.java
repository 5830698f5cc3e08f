package com.torbera.JavaOne.ui.views;

import android.graphics.Rect;
import android.view.FocusFinder;
import android.view.View;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.torbera.JavaOne.common.Encrypt;
import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.datatable.DataTable;
import com.torbera.JavaOne.datatable.IContextValues;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.controls.AbstractFormElement;
import com.torbera.JavaOne.ui.controls.AssociationControl;
import com.torbera.JavaOne.ui.controls.FormControl;
import com.torbera.JavaOne.ui.controls.IFormElement;

import java.util.HashMap;

/**
 * Data view for form screens. It tracks dirty controls, builds upload maps from them, and can lay
 * a shade over itself while a load is in progress.
 */
public class FormDataView extends RelativeDataView
{
	final protected FormView formView;

	private volatile boolean waitingForEnable;
	private View disabledShadow;


	public FormDataView(BaseActivity context, FormView formView, Screen screenConfig, ViewConfig viewConfig) 
	{
		super(context, formView, screenConfig, viewConfig);
		this.formView = formView;
		waitingForEnable = false;
	}

	@Override
	protected void onPrepareFinish()
	{
		// A table restored for this view config is applied before cleaning, so restored values
		// start out clean.
		DataTable table = baseView.getRestoredTableForView(viewConfig.getID());
		if (null != table)
		{
			updateData(table);
		}

		if(formView.thisIsAFormScreen())
		{
			//this clears all the formcontrols of any edit states and resets
			//them to read only
			cleanFields();
		}
	}

	@Override
	public void updateData(IContextValues contextValues)
	{
		super.updateData(contextValues);



		// Cleaning after super.updateData makes the freshly loaded values the clean baseline, so
		// only later edits count as dirty.
		if(formView.thisIsAFormScreen())
		{
			//this clears all the formcontrols of any edit states and resets
			//them to read only
			cleanFields();
		}

		// If the content view has not yet been
		// added to the view heirarchy in createContentView() method,
		// then the requestFocus method won't work because the editfields
		// have not been measured or laid out.  Therefore, set a
		// boolean flag here so that the requestFocusOnScreenAfterLoad
		// method will request focus as soon as the content view is added to
		// the view heirarchy.
		if ( formView.host == null ) {
			setRequestFocusFlag();
		}

	}

	@Override
	public boolean isDirty()
	{
		if(formControls == null) return false;

		for(AbstractFormElement ctrl : formControls)
		{
			// Collapsible and QR fields are never counted as dirty, cleaned or uploaded anywhere
			// in this class.
			if (ctrl.getType() == Enums.EControlType.COLLAPSIBLE_FIELD || ctrl.getType() == Enums.EControlType.QR_FIELD)
			{
				continue;
			}

			if (ctrl.isDirty())
			{
				return true;
			}
		}
		return false;
	}

	public AbstractFormElement[] getFormControls()
	{
		return this.formControls;
	}

	public void cleanFields()
	{
		for(AbstractFormElement ctrl : formControls)
		{
			if (ctrl.getType() == Enums.EControlType.COLLAPSIBLE_FIELD || ctrl.getType() == Enums.EControlType.QR_FIELD)
			{
				continue;
			}

			ctrl.setClean();
		}
	}

	//take the current data and based on whether each field is dirty or not (has been changed)
	//  add it to the list of values
	protected void addIDValuePairs(HashMap<String, String> targetValues)
	{
		String currentValue;
		for(FormControl ctrl : formControls)
		{
			Enums.EControlType type = ctrl.getType();
			if (type == Enums.EControlType.COLLAPSIBLE_FIELD || type == Enums.EControlType.QR_FIELD)
			{
				continue;
			}

			// A field is sent when it is dirty, marked send-on-upload, or a required date field,
			// even if untouched. Fields that go in post data are left to getUploadPostData, so the
			// two maps never share a control.
			if (ctrl.isDirty() || ctrl.getControlConfig().isSendOnUpload() || (type == Enums.EControlType.DATE_FIELD && ctrl.getControlConfig().getEditable() == Enums.EEditableType.REQUIRED) )
			{
				if (!ctrl.sendInPostData())
				{

					currentValue = ctrl.getValue();

					// Only non-empty values are encrypted; a null value is stored as "" below.
					if (currentValue != null && currentValue.length() > 0 && ctrl.isEncryptedControl()) {
						currentValue = Encrypt.getInstance().encrypt(currentValue, true);
					}
					if (currentValue != null )
					{
						targetValues.put(String.valueOf(ctrl.getID()), currentValue);
					}
					else
						//put an empty string instead of null, PUI cant have a null value
					{
						targetValues.put(String.valueOf(ctrl.getID()), "");	
					}
				}
			}
		}
	}


	// add the ID value pairs that contain old values of associated fields
	protected void addOldIDValuePairs(HashMap<String, String> targetValues)
	{
		String currentValue = null;
		for(FormControl ctrl : formControls)
		{	
			Enums.EControlType type = ctrl.getType();
			if (type == Enums.EControlType.COLLAPSIBLE_FIELD || type == Enums.EControlType.QR_FIELD)
			{
				continue;
			}
			if (ctrl.isDirty() || ctrl.getControlConfig().isSendOnUpload() || (type == Enums.EControlType.DATE_FIELD && ctrl.getControlConfig().getEditable() == Enums.EEditableType.REQUIRED) )
			{
				if (!ctrl.sendInPostData())
				{
					// Association controls supply their own old value. Other controls read it from
					// the context values under the control name.
					currentValue = null;
					if (type == Enums.EControlType.ASSOCIATION) {
						currentValue = ((AssociationControl)ctrl).getOldValue();
					}
					else if (mContextValues != null)
					{
						currentValue = mContextValues.getValue(ctrl.getControlName());
					}

					if (currentValue != null && currentValue.length() > 0 && ctrl.isEncryptedControl()) {
						currentValue = Encrypt.getInstance().encrypt(currentValue, true);
					}
					if (currentValue != null )
					{
						// Old values go under "<id>_old", e.g. control 42 gives "42_old". Null old
						// values are left out rather than sent as "".
						targetValues.put(ctrl.getID() + "_old", currentValue);
					}
				}
			}
		}
	}

	//take the current data and based on whether each field is dirty or not (has been changed)
	//  add it to the list of values
	public HashMap<String, String> getUploadPostData()
	{
		String currentValue;

		HashMap<String, String> uploadPostData = new HashMap<String, String>();

		for(FormControl ctrl : formControls)
		{	
			if (ctrl.getType() == Enums.EControlType.COLLAPSIBLE_FIELD || ctrl.getType() == Enums.EControlType.QR_FIELD)
			{
				continue;
			}
			// Unlike addIDValuePairs, required date fields are not forced in here; only dirty or
			// send-on-upload controls qualify.
			if (ctrl.isDirty()|| ctrl.getControlConfig().isSendOnUpload())
			{
				//only grab fields marked as sendPost
				if (ctrl.sendInPostData())
				{
					currentValue = ctrl.getValue();
					if (currentValue != null && currentValue.length() > 0 && ctrl.isEncryptedControl()) {
						currentValue = Encrypt.getInstance().encrypt(currentValue, true);
					}
					if (currentValue != null )
					{

						uploadPostData.put(String.valueOf(ctrl.getID()), currentValue);
					}
					else
						//put an empty string instead of null, PUI cant have a null value
					{
						uploadPostData.put(String.valueOf(ctrl.getID()), "");	
					}
				}
			}
		}

		// Callers get null, not an empty map, when no control qualifies.
		if (uploadPostData.isEmpty())
		{
			uploadPostData = null;	
		}

		return uploadPostData;
	}

	public synchronized void disableControlsForLoad()
	{
		if(null == formControls)
		{
			throw new RuntimeException("Disable controls called with null FormControls");
		}

		// Repeated calls while already disabled do nothing, so the shade is added only once per
		// load.
		if(!waitingForEnable)
		{
			waitingForEnable = true;

			for(IFormElement control : formElementsArray)
			{
				if(control != null)
				{
					control.disableForFormLoad();
				}
			}

			if(null == disabledShadow)
			{
				disabledShadow = new View(activity);
				// The shade is half-transparent gray (alpha 0x80) over the whole view.
				// bringToFront keeps it above controls that were added earlier.
				disabledShadow.setBackgroundColor(0x80AAAAAA);
			}
			addView(disabledShadow, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
			disabledShadow.bringToFront();
		}
	}

	public synchronized void enableControlsWithLoad()
	{
		if(null == formControls)
		{
			throw new RuntimeException("Disable controls called with null FormControls");
		}

		// Only undoes a preceding disableControlsForLoad; a call without one does nothing.
		if(waitingForEnable)
		{
			waitingForEnable = false;

			for(IFormElement control : formElementsArray)
			{
				if(control != null)
				{
					control.enableFromFormLoad();
				}
			}


			if(disabledShadow != null)
			{
				ViewParent parent = disabledShadow.getParent();

				// The shade is removed only while it is still a child of this view, and it is kept
				// for reuse by the next disable.
				if(null != parent && parent == this)
				{
					removeView(disabledShadow);
				}
			}
		}

	}

	@Override
	//overridden here to get the keyboard to focus on the first editbox like we want
	protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) 
	{
		// Forward and backward are mapped to down and up so that FocusFinder searches by screen
		// position.
		if (direction == FOCUS_FORWARD) 
		{
			direction = FOCUS_DOWN;
		}
		else if (direction == FOCUS_BACKWARD)
		{
			direction = FOCUS_UP;
		}

		View view;

		if (previouslyFocusedRect == null) 
		{
			view = FocusFinder.getInstance().findNextFocus(this, null, direction);
		}
		else 
		{
			view = FocusFinder.getInstance().findNextFocusFromRect(this, previouslyFocusedRect, direction);
		}

		if (view == null) 
		{
			return false;
		}

		View immediateChild = view;
		ViewParent parent;

		// Climb to the ancestor that is a direct child of this view, whose bottom gives its
		// position within this layout.
		while ( true ) {
			parent = immediateChild.getParent();
			if ( parent != null && parent != this && parent instanceof View )  {
				immediateChild = (View)parent;
			}
			else {
				break;
			}
		}

		//Check to make sure view is visible
		int parentBottom = ((View)getParent()).getHeight();
		// Focus is refused when that child ends below the visible area, e.g. scrollY 0, parent
		// height 800 and child bottom 950 returns false.
		if ( immediateChild.getBottom() > getScrollY() + parentBottom ) {
			return false;
		}

		return view.requestFocus(direction, previouslyFocusedRect);
	}

	public boolean isSaveAndDialActionConfigured() {
		int len = this.formControls.length;
		for(int i = 0;i< len;i++){
			AbstractFormElement control = this.formControls[i];
			// Any control whose click behaviour is save-and-dial counts, and the first match
			// returns true.
			if(control.getControlConfig().getOnClickBehavior() == Enums.EMenuCommand.COMMAND_SAVE_AND_DIAL  ) return true;
		}
		return false;
	}
}
