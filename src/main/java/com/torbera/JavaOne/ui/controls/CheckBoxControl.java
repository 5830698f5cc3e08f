/*
 * Shows a two-state checkbox whose value lives in mData, as the string that the checked-change
 * listener or setValue last stored. The checkbox takes no clicks or focus itself; clicks on the
 * control go through onClickAction, which toggles it, marks the form dirty and runs the on-change
 * script once. After the base class creates the fields, a left-aligned checkbox gets the box at
 * the top-left and the label to its right. labelSuffix picks separators from app properties by
 * required and editable state.
 */
package com.torbera.JavaOne.ui.controls;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.AppProperty;
import com.torbera.JavaOne.configobjects.Control;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.views.RelativeDataView;
import com.torbera.JavaOne.util.Utilities;

/** 
 * This control implements a checkbox with two values.
 *
 */
public class CheckBoxControl extends FormControlContainer {

    /**
     * Raw value: "1" or "0" after a checked change, or whatever string setValue received; null
     * until either happens.
     */
    protected CheckBox mCheckBox;
    protected String mData = null;
    protected boolean isLeft; // this is a configurable param
    
    public CheckBoxControl(BaseActivity activity) {
        super(activity);
    }
    
    /**
     * controlConfig must be non-null here, because the left alignment and label mode are read from
     * it.
     */
    public CheckBoxControl(BaseActivity activity, Control controlConfig,
            RelativeDataView parentDataView) {
        super(activity, controlConfig, parentDataView);
        isLeft = controlConfig.getType() == Enums.EControlType.CHECKBOX_FIELD_LEFT;
        labelMode = controlConfig.getShowLabel();
    }
    
    @Override
    public synchronized void dispose(){
        // Detaches the change listener before dropping the checkbox, so the checkbox no longer
        // refers back to this control.
        isDisposed = true;
        if (mCheckBox != null){
        mCheckBox.setOnCheckedChangeListener(null);
        }
        mCheckBox = null;
        super.dispose();
    }
    
    public boolean isLeftAligned() {
        return isLeft;
    }
    
    public void setLeftAligned(boolean isLeft) {
        this.isLeft = isLeft;
    }
    
    @Override
    protected View createInnerField() {
        mCheckBox = new CheckBox(activity);
        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The checked state maps to "1" or "0", overwriting any other string stored by
                // setValue.
                mData = isChecked?"1":"0";
                
            }});
        
        // The box draws the parent layout's pressed and focused state instead of tracking its own.
        mCheckBox.setDuplicateParentStateEnabled(true);
        mCheckBox.setEnabled(isEditable());
     // The checkbox is neither focusable nor clickable on its own so that
        // click events are delivered to the control's listeners.
        mCheckBox.setFocusable(false);
        mCheckBox.setClickable(false);
        
        mCheckBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                runFocusScript(hasFocus);
            }});
        return mCheckBox;
    }

    /**
     * With a config and an existing value view, the view is removed, updated and re-added after
     * the base update, and the layout is asked to re-measure. Without a config only the enabled
     * state changes.
     */
    @Override
    public void setEditable(boolean iseditable) {
        if (controlConfig == null) {
            super.setEditable(iseditable);
            if (value != null) {
                value.setEnabled(iseditable);
                
            }
        } else if (value != null) {
            mInnerLayout.removeView(value);
            value.setEnabled(iseditable);
            super.setEditable(iseditable);
            addValueView();
            mInnerLayout.requestLayout();
        } else {
            super.setEditable(iseditable);
        }
    };
    
    // The editable suffix is left out for vertical labels and left-aligned checkboxes.
    @Override
    protected String labelSuffix() {
        // The alignment is recomputed from the config rather than the isLeft field. E.g. required
        // and editable with a horizontal label gives the required and then the editable separator;
        // the same on a left-aligned box gives only the required separator; neither required nor
        // editable gives only the default separator.
        boolean isLeft = (controlConfig != null && controlConfig.getType() == Enums.EControlType.CHECKBOX_FIELD_LEFT);
        boolean isVertical = (controlConfig != null && controlConfig.getShowLabel() == Enums.EShowLabelMode.SHOWVERTICAL);
        String suffix = "";
        if (isRequired()) {
            String indicator = DBConfig.getInstance().getAppPropertyString(AppProperty.REQUIRED_FIELD_SEPARATOR);
            suffix += indicator;
        }
        if (isEditable()) { 
            String indicator =DBConfig.getInstance().getAppPropertyString(AppProperty.EDITABLE_FIELD_SEPARATOR);
            if (!isVertical && !isLeft) {
                suffix += indicator;
            }
        }
        if (!isRequired() && !isEditable()) {
            String indicator = DBConfig.getInstance().getAppPropertyString(AppProperty.DEFAULT_FIELD_SEPARATOR);
            suffix += indicator;
        }
        return suffix;
    }

    /**
     * null stays null; any other stored string is normalised to "1" or "0" through
     * Utilities.BooleanValue.
     */
    @Override
    public String getValue() {
        return mData!=null?Utilities.BooleanValue(mData)?"1":"0":null;
    }

    /**
     * Returns the raw stored string without normalising, and "0" instead of null when nothing is
     * stored.
     */
    @Override
    public String getDisplayValue() {
        return mData!=null?mData:"0";
    }
    
    @Override
    public void setValue(String data) {
        // mData keeps the given string as it is; if setChecked changes the checked state, the
        // listener then replaces it with "1" or "0".
        mData = data;
        boolean b = Utilities.BooleanValue(data);
        mCheckBox.setChecked(b);
    }

    /**
     * Both creation paths reapply the left layout after the base class has built the label and
     * value views.
     */
    @Override
    protected void createFieldsFromConfig() {
        super.createFieldsFromConfig();
        applyLeftLayoutParams(isLeft, isTopLabel());
    }
    
    @Override
    protected void createFields() {
        super.createFields();
        applyLeftLayoutParams(isLeft, isTopLabel());
    }

    private void applyLeftLayoutParams(boolean isLeft, boolean makeVertical) {
        // Only a left-aligned box with a horizontal label gets these rules; the label fills the
        // width right of the box, is centred vertically, and stops left of the decorator when
        // there is one.
        if (isLeft && !makeVertical && label != null) {
            RelativeLayout.LayoutParams paddingLabelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            RelativeLayout.LayoutParams checkBoxParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            checkBoxParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            checkBoxParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            paddingLabelParams.addRule(RelativeLayout.RIGHT_OF,controlId);
            paddingLabelParams.addRule(RelativeLayout.CENTER_VERTICAL);
            if(mDecorator != null) {
                paddingLabelParams.addRule(RelativeLayout.LEFT_OF, decoratorId);
            }
            label.setLayoutParams(paddingLabelParams);
            value.setLayoutParams(checkBoxParams);
        }
 }
    
    @Override
    public void setGravity(int justification) {
        mCheckBox.setGravity(justification);
    }
    
    @Override
    protected View createRightImage() {
        // checkboxes have no right image
        return null;
    }
    
    @Override
    protected void onClickAction() {
        // skipped when the control is in a header
        if (!isInHeader()) {
            // performClick toggles the box, whose listener updates mData before the form is marked
            // dirty and the on-change script is allowed to run once.
            mCheckBox.performClick();
            setDirty();
            allowOnChangeOnce();
            runOnChangeScript();
        }
    }
}
